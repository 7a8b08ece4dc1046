package com.brileza.ui;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.stage.FileChooser;

import com.brileza.core.archive.ArchiveCatalog;

/**
 * The BrileZa desktop window.
 *
 * <p>Three steps, top to bottom:</p>
 * <ol>
 *   <li>Choose what to read (folders, files and/or drives);</li>
 *   <li>Scan it;</li>
 *   <li>Organize the result in the plan pane, then write the archives.</li>
 * </ol>
 *
 * <p>Scan and write both run on a background thread; the log area shows
 * what is being read and written.</p>
 */
public final class MainApp extends Application {

    private static final int TRIAL_CAP = 100;
    /** Oldest licence version this app accepts. */
    private static final int MIN_LICENSE_VERSION = 1;
    private static final com.brileza.core.license.LicenseProduct licenseProduct =
            com.brileza.core.license.LicenseProduct.PRODUCT;
    // Read from the package manifest; falls back when the manifest has no
    // version. The -SNAPSHOT suffix is stripped so the UI shows a clean number.
    private static final String APP_VERSION =
            MainApp.class.getPackage().getImplementationVersion() == null
                    ? "0.0.1"
                    : MainApp.class.getPackage().getImplementationVersion().replace("-SNAPSHOT", "");

    /** A source path, with an optional label shown in front of it. */
    record SourceEntry(String path, String label) {
        @Override public String toString() {
            // An empty label shows the path alone. addSource() always passes "".
            return label.isEmpty() ? path : label + "  —  " + path;
        }
    }

    /** Labels whose text wraps; pinned to their measured height by {@link #buildUi}. */
    private final List<Label> wrappedLabels = new ArrayList<>();

    private final ListView<SourceEntry> sourceList = new ListView<>();
    private final TextField outputField = new TextField();
    private final TextArea logArea = new TextArea();
    private final LogTextSink progressTracker = new LogTextSink(logArea);
    private final Label summaryLabel = new Label();

    private final ProgressIndicator spinner = new ProgressIndicator();
    private final Label activityLabel = new Label();
    // Run timer: refreshed once a second while busy, so the user sees that the
    // app is alive even when long stretches of input give no log output.
    private javafx.animation.Timeline ticker;
    private long startNanos;
    // The app's most recent progress line; the once-a-second ticker rewrites the
    // elapsed timer but must not wipe it back to nothing.
    private volatile String lastProgress = "";

    private final Label licenseStatusLabel = new Label();
    private final Button runButton = new Button();
    private final Button cancelButton = new Button();
    private final Button enterLicenseButton = new Button();
    // Opens the online store.
    private final Button buyButton = new Button();
    private javafx.stage.Stage stage;
    // Kept so the trial banner can hide/show itself when a licence is
    // entered, and so the rest of the screen can be laid out around the
    // part that is being worked on.
    private javafx.scene.layout.HBox trialBanner;
    private javafx.scene.layout.VBox sourcesCard;
    private javafx.scene.layout.VBox runCard;
    private javafx.scene.layout.HBox runRow;
    private javafx.scene.layout.VBox planCard;
    private javafx.scene.layout.HBox planButtons;

    // The plan panel shown between scanning and writing, and the open
    // archive that writing reads back from.
    private OrganizePanel planPane;
    private ArchiveCatalog archiver;
    private int pendingTrialCap;
    // The archive the cancel button acts on; cleared once the run ends.
    private volatile ArchiveCatalog activeArchive;

    private volatile Thread workerThread;
    private boolean busy;

    /** Stores and reads the licence key. */
    private final com.brileza.core.license.LicenseManager licenseManager =
            new com.brileza.core.license.LicenseManager();
    private com.brileza.core.license.LicenseManager.LicenseInfo license;
    /** Passwords typed for protected source archives during a run. */
    private final PathContentCache passwordCache = new PathContentCache();

    @Override
    public void start(javafx.stage.Stage primaryStage) {
        AppLogger.installCrashLogging(APP_VERSION);
        // Temporary files are swept on a daemon thread. Start-up does not wait for it, and it does
        // not keep the JVM alive.
        Thread sweeper = new Thread(ArchiveCatalog::sweepTempFiles,
                "brileza-temp-sweep");
        sweeper.setDaemon(true);
        sweeper.start();
        com.brileza.core.i18n.LanguagePacks.init();
        this.stage = primaryStage;
        buildUi(primaryStage);
    }

    private void buildUi(javafx.stage.Stage stage) {
        // buildUi() runs again after each language switch. The list is emptied so labels from the
        // old layout are no longer measured or bound.
        wrappedLabels.clear();
        // Only the first build finds the stage without a scene. Listeners on the long-lived fields
        // are added then alone, so rebuilds do not pile up copies of them.
        boolean firstBuild = stage.getScene() == null;
        // The icons are cleared so a rebuild does not add the same icons again.
        stage.getIcons().clear();
        stage.setTitle("BrileZa " + APP_VERSION);
        // Every bundled icon size is added; the platform picks the closest match. Image is given
        // the URL, so it opens and closes the stream itself.
        for (int size : new int[] {16, 20, 24, 32, 40, 48, 64, 128, 256}) {
            java.net.URL icon = getClass().getResource("icon-" + size + ".png");
            if (icon != null) {
                stage.getIcons().add(new javafx.scene.image.Image(icon.toExternalForm()));
            }
        }
        // Fixed ids, independent of the language.
        sourceList.setId("sources");
        outputField.setId("output");
        logArea.setId("log");
        runButton.setId("run");
        summaryLabel.setId("summary");
        licenseStatusLabel.setId("licenseStatus");
        enterLicenseButton.setId("enterLicense");
        // Texts are set here, not at field initialisation, so a rebuild after a
        // language switch picks up the new language.
        runButton.setText(com.brileza.core.i18n.Translations.text("ui.scan"));
        cancelButton.setText(com.brileza.core.i18n.Translations.text("ui.cancel"));
        enterLicenseButton.setText(com.brileza.core.i18n.Translations.text("ui.enterLicense"));
        buyButton.setId("buyLicense");
        buyButton.setText(com.brileza.core.i18n.Translations.text("ui.buy"));

        // ----- Title bar: logo, name, site link, feedback, manual, language ---------
        // Loaded at 80 px and shown at 40 px so it stays crisp on HiDPI screens.
        javafx.scene.image.ImageView logo = new javafx.scene.image.ImageView(
                new javafx.scene.image.Image(
                        getClass().getResource("icon-256.png").toExternalForm(),
                        /*requestedWidth*/  80, /*requestedHeight*/ 80,
                        /*preserveRatio*/   true, /*smooth*/      true));
        logo.setFitWidth(40);
        logo.setFitHeight(40);
        logo.setSmooth(true);
        // Two-tone wordmark.
        Label titlePrimary = new Label("Brile");
        titlePrimary.getStyleClass().add("h-title");
        Label titleAccent = new Label("Za");
        titleAccent.getStyleClass().add("h-title-accent");
        javafx.scene.layout.HBox titleLabel = new javafx.scene.layout.HBox(0, titlePrimary, titleAccent);
        titleLabel.setAlignment(javafx.geometry.Pos.CENTER_LEFT);

        Button helpButton = new Button(com.brileza.core.i18n.Translations.text("ui.manual"));
        helpButton.setOnAction(e -> ManualWindow.show(this.stage, this::openBuyPage));

        Button feedbackButton = new Button(com.brileza.core.i18n.Translations.text("ui.feedback"));
        feedbackButton.setOnAction(e -> {
            try {
                getHostServices().showDocument(
                        "mailto:feedback@mailbox.example?subject=BrileZa%20feedback");
            } catch (Exception ignored) {
                // No mail client registered.
            }
        });

        Button languageButton = new Button(
                com.brileza.core.i18n.Translations.currentName(), languageIcon());
        languageButton.setId("language");
        languageButton.setGraphicTextGap(7);
        languageButton.setTooltip(new Tooltip(
                "Language · Sprache · Langue · Idioma · 言語"));
        languageButton.setOnAction(e -> showLanguageDialog());
        // Shown only when the language packs ask for it.
        javafx.scene.control.Hyperlink siteHint = new javafx.scene.control.Hyperlink(
                com.brileza.core.i18n.Translations.text("lang.site"), languageIcon());
        siteHint.setId("siteHint");
        siteHint.setGraphicTextGap(6);
        siteHint.setOnAction(e -> openSiteHome());
        boolean showSiteHint = com.brileza.core.i18n.LanguagePacks.showSiteHint();
        siteHint.setVisible(showSiteHint);
        siteHint.setManaged(showSiteHint);

        javafx.scene.layout.Region titleSpacer = new javafx.scene.layout.Region();
        javafx.scene.layout.HBox.setHgrow(titleSpacer, javafx.scene.layout.Priority.ALWAYS);
        javafx.scene.layout.HBox header = new javafx.scene.layout.HBox(12,
                logo, titleLabel, titleSpacer, siteHint, feedbackButton, helpButton, languageButton);
        header.setAlignment(javafx.geometry.Pos.CENTER_LEFT);

        Label tagline = new Label(com.brileza.core.i18n.Translations.text("ui.tagline"));
        tagline.getStyleClass().add("tagline");
        tagline.setWrapText(true);
        wrappedLabels.add(tagline);

        // ---------- Card 1: what to archive ----------
        sourceList.setPrefHeight(260);
        javafx.scene.layout.VBox.setVgrow(sourceList, javafx.scene.layout.Priority.ALWAYS);
        sourceList.setPlaceholder(new Label(com.brileza.core.i18n.Translations.text("ui.sources.empty")));
        sourceList.setCellFactory(listView -> new SourceCell(this));

        Button add = new Button(com.brileza.core.i18n.Translations.text("ui.addFolder"));
        add.setOnAction(e -> {
            javafx.stage.DirectoryChooser chooser = new javafx.stage.DirectoryChooser();
            chooser.setTitle(com.brileza.core.i18n.Translations.text("ui.addFolder.title"));
            java.io.File dir = chooser.showDialog(stage);
            if (dir != null) {
                addSource(dir.getAbsolutePath());
            }
        });
        Button addArchive = new Button(com.brileza.core.i18n.Translations.text("ui.addFiles"));
        addArchive.setOnAction(e -> {
            javafx.stage.FileChooser chooser = new javafx.stage.FileChooser();
            chooser.setTitle(com.brileza.core.i18n.Translations.text("ui.addFiles.title"));
            chooser.getExtensionFilters().add(new javafx.stage.FileChooser.ExtensionFilter(
                    com.brileza.core.i18n.Translations.text("ui.addFiles.filter"),
                    "*.pst", "*.ost", "*.mbox", "*.eml", "*.msg",
                    "*.zip", "*.rar", "*.7z",
                    "*.tar", "*.tgz", "*.tar.gz", "*.tbz2", "*.tar.bz2",
                    "*.txz", "*.tar.xz", "*.gz", "*.bz2", "*.xz"));
            List<java.io.File> files = chooser.showOpenMultipleDialog(stage);
            if (files != null) {
                files.forEach(f -> addSource(f.getAbsolutePath()));
            }
        });
        Button addDrive = new Button(com.brileza.core.i18n.Translations.text("ui.addDrive"));
        addDrive.setOnAction(e -> addDrives());
        javafx.scene.layout.HBox sourceButtons =
                new javafx.scene.layout.HBox(8, addDrive, add, addArchive);
        sourcesCard = card(kicker(com.brileza.core.i18n.Translations.text("ui.step1")),
                tagline(com.brileza.core.i18n.Translations.text("ui.step1.sub")),
                sourceList, sourceButtons);

        // ---------- Trial banner, hidden once a licence is in place ----------
        license = licenseManager.current();
        // On this first call trialBanner is either still null or the banner from the previous
        // build. The second call, once the new banner is built, is what sets its visibility.
        refreshLicenseStatus();
        licenseStatusLabel.getStyleClass().add("tagline");
        // Opens the input modal; on success the refreshLicenseStatus()
        // call hides the banner with this button.
        enterLicenseButton.setOnAction(e -> promptLicense());
        // When licensed, both buttons are hidden together with the banner.
        javafx.scene.layout.Region bannerSpacer = new javafx.scene.layout.Region();
        javafx.scene.layout.HBox.setHgrow(bannerSpacer, javafx.scene.layout.Priority.ALWAYS);
        buyButton.setOnAction(e -> openBuyPage());
        trialBanner = new javafx.scene.layout.HBox(8,
                licenseStatusLabel, bannerSpacer, buyButton, enterLicenseButton);
        trialBanner.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
        refreshLicenseStatus();

        // ---------- Scan ----------
        runButton.getStyleClass().add("primary");
        runButton.setOnAction(e -> startScan());
        if (firstBuild) {
            sourceList.getItems().addListener(
                    (javafx.collections.ListChangeListener<SourceEntry>) c -> updateRunButton());
            outputField.textProperty().addListener((o, a, b) -> updateRunButton());
        }
        updateRunButton();
        cancelButton.setVisible(false);
        cancelButton.setManaged(false);
        cancelButton.setOnAction(e -> {
            // activeArchive is volatile and is cleared when a run ends, so it is read once into a
            // local. That way the null check and the cancel() call use the same object.
            ArchiveCatalog inUse = activeArchive;
            if (inUse != null) {
                // cancel() marks the archive as cancelled. The interrupt that follows wakes a
                // worker blocked on a wait, such as the password prompt above.
                inUse.cancel();
                Thread thread = workerThread;
                if (thread != null) {
                    thread.interrupt();
                }
                // The button is disabled to stop repeated clicks. showResult() enables it again
                // for the next run.
                cancelButton.setDisable(true);
                summaryLabel.setText(com.brileza.core.i18n.Translations.text("ui.cancelling"));
            }
        });
        runRow = new javafx.scene.layout.HBox(12, runButton, cancelButton);
        runRow.setAlignment(javafx.geometry.Pos.CENTER);

        // ---------- Plan card, shown once the scan is done ----------
        // The pane itself is built per scan; here we only set up the
        // host card and button row.
        Button build = new Button(com.brileza.core.i18n.Translations.text("ui.createArchive"));
        build.getStyleClass().add("primary");
        build.setOnAction(e -> confirmPlan());
        Button restart = new Button(com.brileza.core.i18n.Translations.text("ui.startOver"));
        restart.setOnAction(e -> startOver());
        planButtons = new javafx.scene.layout.HBox(10, build, restart);
        planButtons.setAlignment(javafx.geometry.Pos.CENTER);
        planCard = new javafx.scene.layout.VBox(12);
        planCard.setVisible(false);
        planCard.setManaged(false);

        // ---------- Progress & log ----------
        summaryLabel.getStyleClass().add("summary");
        summaryLabel.setWrapText(true);
        wrappedLabels.add(summaryLabel);
        // A fixed small size (20 px) so the spinner sits in line with the summary text.
        spinner.setId("spinner");
        spinner.setMinSize(20, 20);
        spinner.setPrefSize(20, 20);
        spinner.setMaxSize(20, 20);
        spinner.setVisible(false);
        spinner.setManaged(false);
        javafx.scene.layout.HBox progressRow = new javafx.scene.layout.HBox(8, spinner, summaryLabel);
        progressRow.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
        activityLabel.setId("activity");
        activityLabel.getStyleClass().add("activity");
        activityLabel.setTextOverrun(javafx.scene.control.OverrunStyle.CENTER_ELLIPSIS);
        activityLabel.setVisible(false);
        activityLabel.setManaged(false);

        logArea.setEditable(false);
        logArea.setPrefHeight(200);
        javafx.scene.layout.VBox progressCard = card(
                kicker(com.brileza.core.i18n.Translations.text("ui.progress")), progressRow, activityLabel, logArea);
        // Never wider than its card, so long text is ellipsized instead of overflowing.
        activityLabel.maxWidthProperty().bind(progressCard.widthProperty().subtract(34));
        javafx.scene.layout.VBox.setVgrow(logArea, javafx.scene.layout.Priority.ALWAYS);

        // ---------- Footer ----------
        Label footer = new Label(com.brileza.core.i18n.Translations.text("ui.footer", APP_VERSION));
        footer.getStyleClass().add("tagline");
        footer.setStyle("-fx-font-size: 11px;");
        footer.setId("version");
        javafx.scene.layout.HBox footerRow = new javafx.scene.layout.HBox(footer);
        footerRow.setAlignment(javafx.geometry.Pos.CENTER);

        // ---------- Step 2 header + run row, kept as a unit (VBox) ----------
        // The header sits above the run buttons, so they always hide and
        // show together as a block.
        Label step2Header = kicker(com.brileza.core.i18n.Translations.text("ui.step2"));
        runCard = new javafx.scene.layout.VBox(6, step2Header, runRow);
        runCard.setAlignment(javafx.geometry.Pos.CENTER);

        javafx.scene.layout.VBox root = new javafx.scene.layout.VBox(14, header, tagline, sourcesCard, planCard,
                trialBanner, runCard, progressCard, footerRow);
        root.setPadding(new javafx.geometry.Insets(22));
        // The sources, plan and progress cards share the spare vertical room.
        javafx.scene.layout.VBox.setVgrow(sourcesCard, javafx.scene.layout.Priority.ALWAYS);
        javafx.scene.layout.VBox.setVgrow(planCard, javafx.scene.layout.Priority.ALWAYS);
        javafx.scene.layout.VBox.setVgrow(progressCard, javafx.scene.layout.Priority.ALWAYS);

        javafx.scene.Scene scene = new javafx.scene.Scene(root, 760, 1000);
        // A label with a bound maxWidth wraps, but may keep an earlier
        // height from a wider line. Every width or text change re-measures
        // each wrapped label and pins both minHeight and prefHeight to it.
        Runnable reflow = () -> {
            for (Label l : wrappedLabels) {
                // Drop the pin so the label can re-measure at its current
                // wrap width, then pin both heights to the measured value.
                // The wrap width is the label's maxWidth, bound below.
                l.setMinHeight(-1);
                l.setPrefHeight(-1);
                double w = l.getMaxWidth();
                // A maxWidth that is unset (a negative sentinel) or unbounded gives no wrap width.
                // In that case the label's current width is used instead.
                if (w <= 0 || w >= Double.MAX_VALUE) {
                    w = l.getWidth();
                }
                double h = l.prefHeight(w);
                l.setMinHeight(h);
                l.setPrefHeight(h);
            }
        };
        // Bind every wrapped label's maxWidth to (parent width - padding) and
        // re-measure whenever the parent width or the text changes.
        for (Label l : wrappedLabels) {
            // Only labels that already sit in a Region get the bound width. That is why this loop
            // runs after root has been assembled.
            if (l.getParent() instanceof javafx.scene.layout.Region parent) {
                l.maxWidthProperty().bind(javafx.beans.binding.Bindings.createDoubleBinding(
                        () -> Math.max(1, parent.getWidth() - 34),
                        parent.widthProperty()));
                parent.widthProperty().addListener((o, a, b) -> reflow.run());
            }
            // The reflow is deferred so it measures after the new text has been applied. The
            // summary label outlives a rebuild and keeps its first listener.
            if (firstBuild || l != summaryLabel) {
                l.textProperty().addListener((o, a, b) -> Platform.runLater(reflow));
            }
        }
        scene.widthProperty().addListener((o, a, b) -> reflow.run());
        // The first reflow runs after show(), when the widths are known.
        Platform.runLater(reflow);
        scene.getStylesheets().add(getClass().getResource("app.css").toExternalForm());
        stage.setScene(scene);
        stage.setMinWidth(640);
        stage.setMinHeight(760);
        stage.show();
    }

    /** The language picker: installed languages plus the installer. */
    private void showLanguageDialog() {
        javafx.scene.control.Dialog<String> dialog = new javafx.scene.control.Dialog<>();
        dialog.initOwner(stage);
        java.net.URL css = getClass().getResource("app.css");
        if (css != null) {
            dialog.getDialogPane().getStylesheets().add(css.toExternalForm());
        }
        // --- The howto block at the top of the modal --------------------
        // Three numbered steps: (1) get a language pack from the site,
        // (2) install it, (3) use it.
        javafx.scene.control.Hyperlink siteLink = new javafx.scene.control.Hyperlink(
                com.brileza.core.i18n.Translations.text("lang.site"));
        siteLink.setId("languageSite");
        siteLink.setOnAction(e -> openSiteHome());
        javafx.scene.layout.HBox howHeader = new javafx.scene.layout.HBox(8, badge(1),
                languageIcon(), siteLink);
        howHeader.setAlignment(javafx.geometry.Pos.CENTER_LEFT);

        javafx.scene.control.Label dialogHeaderLabel = new javafx.scene.control.Label();
        dialogHeaderLabel.setWrapText(true);
        dialogHeaderLabel.setMaxWidth(440);
        dialogHeaderLabel.setStyle("-fx-font-size: 14px;");

        javafx.scene.layout.VBox headerBox = new javafx.scene.layout.VBox(8, howHeader, dialogHeaderLabel);
        headerBox.setPadding(new javafx.geometry.Insets(14, 16, 6, 16));
        dialog.getDialogPane().setHeader(headerBox);

        // --- Language list ---------------------------------------------
        // One row per installed pack; selecting one shows the dialog's
        // texts in that language.
        javafx.scene.control.ListView<com.brileza.core.i18n.LanguagePacks.LanguagePack> list =
                new javafx.scene.control.ListView<>();
        list.setId("languages");
        list.setPrefHeight(200);
        list.setCellFactory(cells -> new LanguageCell());

        // --- Live status row and hint ----------------------------------
        // installStatus shows the result of the last install attempt.
        // It is empty until the user touches the install button.
        javafx.scene.control.Label installStatus = new javafx.scene.control.Label();
        installStatus.setWrapText(true);
        installStatus.getStyleClass().add("summary");
        installStatus.setMaxWidth(440);

        javafx.scene.control.Button install = new javafx.scene.control.Button(
                com.brileza.core.i18n.Translations.text("lang.install"), badge(2));
        install.setId("installPack");
        install.setGraphicTextGap(8);

        javafx.scene.control.Label hint = new javafx.scene.control.Label(
                com.brileza.core.i18n.Translations.text("lang.hint"));
        hint.setWrapText(true);
        hint.getStyleClass().add("tagline");
        hint.setMaxWidth(440);

        // --- Modal buttons ---------------------------------------------
        javafx.scene.control.ButtonType use = new javafx.scene.control.ButtonType(
                com.brileza.core.i18n.Translations.text("lang.use"), javafx.scene.control.ButtonBar.ButtonData.OK_DONE);
        javafx.scene.control.ButtonType cancel = new javafx.scene.control.ButtonType(
                com.brileza.core.i18n.Translations.text("lang.cancel"), javafx.scene.control.ButtonBar.ButtonData.CANCEL_CLOSE);
        dialog.getDialogPane().getButtonTypes().addAll(use, cancel);
        javafx.scene.control.Button useButton =
            (javafx.scene.control.Button) dialog.getDialogPane().lookupButton(use);
        useButton.setId("useLanguage");
        // Give the use-button the same number badge as the install button
        // so the picker reads as a little how-to: site → install → use.
        useButton.setGraphic(badge(3));
        useButton.setGraphicTextGap(8);
        // Uniform sizing is turned off and the minimum width follows the preferred size, so the
        // badge and the text are not truncated.
        javafx.scene.control.ButtonBar.setButtonUniformSize(useButton, false);
        useButton.setMinWidth(javafx.scene.layout.Region.USE_PREF_SIZE);
        javafx.scene.control.Button cancelButton =
            (javafx.scene.control.Button) dialog.getDialogPane().lookupButton(cancel);

        // Refresh every always-visible string in ONE place, parameterised
        // by the language being previewed; re-called on every selection
        // change so the user reads the texts in the target language
        // BEFORE committing.
        java.util.function.Consumer<String> applyTexts = code -> {
            dialog.setTitle(com.brileza.core.i18n.LanguagePacks.translate(code, "lang.title"));
            dialogHeaderLabel.setText(com.brileza.core.i18n.LanguagePacks.translate(code, "lang.header"));
            install.setText(com.brileza.core.i18n.LanguagePacks.translate(code, "lang.install"));
            hint.setText(com.brileza.core.i18n.LanguagePacks.translate(code, "lang.hint"));
            useButton.setText(com.brileza.core.i18n.LanguagePacks.translate(code, "lang.use"));
            cancelButton.setText(com.brileza.core.i18n.LanguagePacks.translate(code, "lang.cancel"));
        };
        // Switch the modal's always-visible text to the language the user
        // just selected. The list cells are rendered by the cell factory,
        // so they stay unchanged.
        list.getSelectionModel().selectedItemProperty().addListener((o, a, b) -> {
            // b is null while reload() replaces the items, and there is then nothing to preview.
            if (b != null) {
                applyTexts.accept(b.code());
            }
        });

        // Called again after each install.
        Runnable reload = () -> {
            list.getItems().setAll(com.brileza.core.i18n.LanguagePacks.available());
            // Pre-select the current language.
            String current = com.brileza.core.i18n.Translations.currentCode();
            list.getItems().stream()
                    .filter(pack -> pack.code().equals(current))
                    .findFirst()
                    .ifPresent(pack -> list.getSelectionModel().select(pack));
        };
        reload.run();
        // With nothing selected, the texts are shown in English.
        if (list.getSelectionModel().getSelectedItem() == null) {
            applyTexts.accept("en");
        }

        install.setOnAction(e -> {
            var sel = list.getSelectionModel().getSelectedItem();
            // The language being previewed also decides the language of the chooser and of any
            // error message.
            String chosen = sel == null ? "en" : sel.code();
            FileChooser chooser = new FileChooser();
            chooser.setTitle(com.brileza.core.i18n.LanguagePacks.translate(chosen, "lang.install.title"));
            chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(
                    com.brileza.core.i18n.LanguagePacks.translate(chosen, "lang.install.filter"), "*.lang"));
            java.io.File file = chooser.showOpenDialog(
                    dialog.getDialogPane().getScene().getWindow());
            if (file == null) {
                return;
            }
            try {
                com.brileza.core.i18n.LanguagePacks.LanguagePack pack =
                        com.brileza.core.i18n.LanguagePacks.load(file.toPath());
                // Selecting the newly installed pack fires the selection listener, which switches
                // the dialog's texts to that pack.
                reload.run();
                list.getItems().stream()
                        .filter(x -> x.code().equals(pack.code()))
                        .findFirst()
                        .ifPresent(x -> list.getSelectionModel().select(x));
                installStatus.setText(com.brileza.core.i18n.LanguagePacks.translate(pack.code(), "lang.installed", pack.name()));
            } catch (com.brileza.core.i18n.LanguagePacks.PackException ex) {
                // A detail on the exception picks the "other app" message and passes the detail
                // in. Without one, the generic invalid-pack text is shown.
                installStatus.setText(ex.detail() != null
                    ? com.brileza.core.i18n.LanguagePacks.translate(chosen, "lang.otherApp",
                    ex.detail())
                    : com.brileza.core.i18n.LanguagePacks.translate(chosen, "lang.invalid"));
            } catch (Exception ex) {
                installStatus.setText(com.brileza.core.i18n.LanguagePacks.translate(chosen, "lang.invalid"));
            }
        });

        javafx.scene.layout.VBox column = new javafx.scene.layout.VBox(10, list, install, hint, installStatus);
        column.setPrefWidth(460);
        dialog.getDialogPane().setContent(column);
        // Cancel, or Use with nothing selected, gives null. ifPresent then skips applyLanguage.
        dialog.setResultConverter(type ->
                type == use && list.getSelectionModel().getSelectedItem() != null
                        ? list.getSelectionModel().getSelectedItem().code() : null);
        dialog.showAndWait().ifPresent(this::applyLanguage);
    }

    /** Opens the store page named by the current translation. */
    private void openBuyPage() {
        try {
            // Locale.ROOT keeps lower-casing independent of the user's locale. Turkish rules, for
            // example, would change "I" into a dotless i.
            getHostServices().showDocument("https://" +
                    com.brileza.core.i18n.Translations.text("ui.buy.page")
                            .toLowerCase(java.util.Locale.ROOT));
        } catch (Exception ignored) {
        }
    }

    /** Opens the home page of the site named by the current translation. */
    private void openSiteHome() {
        try {
            getHostServices().showDocument("https://"
                    + com.brileza.core.i18n.Translations.text("lang.site")
                            .toLowerCase(java.util.Locale.ROOT) + "/");
        } catch (Exception ignored) {
        }
    }

    /**
     * Selects the language and rebuilds the window in it, but only while no
     * run is busy and no plan is on screen; otherwise the user is told that
     * the language applies after a restart.
     */
    void applyLanguage(String code) {
        com.brileza.core.i18n.LanguagePacks.select(code);
        if (code.equals(com.brileza.core.i18n.Translations.currentCode())) {
            return;
        }
        // A rebuild creates new cards and would throw away a running job or an open plan. In those
        // cases the new language waits for a restart.
        if (busy || planPane != null) {
            javafx.scene.control.Alert restart =
                    new javafx.scene.control.Alert(javafx.scene.control.Alert.AlertType.INFORMATION);
            restart.initOwner(stage);
            restart.setTitle(com.brileza.core.i18n.LanguagePacks.translate(code, "lang.title"));
            restart.setHeaderText(com.brileza.core.i18n.LanguagePacks.translate(code,
                    "lang.restart", com.brileza.core.i18n.LanguagePacks.languageName(code)));
            restart.setContentText(null);
            restart.showAndWait();
            return;
        }
        // This runs before buildUi(), because every text that buildUi() reads comes through
        // Translations.
        com.brileza.core.i18n.LanguagePacks.init();
        // buildUi() sets a new 760×1000 Scene, which would resize the stage. The user's size is
        // saved here and restored after the rebuild.
        double width = stage.getWidth();
        double height = stage.getHeight();
        buildUi(stage);
        stage.setWidth(width);
        stage.setHeight(height);
    }

    /** A small globe, for the title bar and the picker's header. */
    private static javafx.scene.Node languageIcon() {
        javafx.scene.shape.SVGPath globe = new javafx.scene.shape.SVGPath();
        globe.setContent("M8 1.5a6.5 6.5 0 1 0 0 13a6.5 6.5 0 1 0 0-13M1.5 8h13M3.2 4.9h9.6M3.2 11.1h9.6M8 1.5c-3.2 2.6-3.2 10.4 0 13M8 1.5c3.2 2.6 3.2 10.4 0 13");
        globe.setFill(javafx.scene.paint.Color.TRANSPARENT);
        globe.setStroke(javafx.scene.paint.Color.web("#1f3a5f"));
        globe.setStrokeWidth(1.3);
        return globe;
    }

    /** A navy numbered badge for the picker's steps. */
    private static javafx.scene.Node badge(int n) {
        javafx.scene.shape.Circle circle = new javafx.scene.shape.Circle(8, javafx.scene.paint.Color.web("#1f3a5f"));
        javafx.scene.text.Text number = new javafx.scene.text.Text(Integer.toString(n));
        number.setFill(javafx.scene.paint.Color.WHITE);
        number.setFont(javafx.scene.text.Font.font("System", javafx.scene.text.FontWeight.BOLD, 10));
        javafx.scene.layout.StackPane badge = new javafx.scene.layout.StackPane(circle, number);
        badge.setMinSize(16, 16);
        badge.setPrefSize(16, 16);
        badge.setMaxSize(16, 16);
        return badge;
    }

    /** Offers every mounted volume/drive as an archive source. */
    private void addDrives() {
        List<String> mounted = new ArrayList<>();
        for (java.io.File root : java.io.File.listRoots()) {
            String kind;
            try {
                // This name comes from Swing's FileSystemView. If the lookup throws, the root path
                // is used instead.
                kind = javax.swing.filechooser.FileSystemView.getFileSystemView()
                        .getSystemDisplayName(root);
            } catch (Exception e) {
                kind = root.getPath();
            }
            // Integer division by 2^30 rounds down. For example, 536870912000 bytes shows as 500
            // GB. Volumes under 1 GB, or with an unknown size of 0, show no size.
            long gigabytes = root.getTotalSpace() / (1024L * 1024 * 1024);
            // addDrives() cuts the path back out of this text at the "  —" separator, so the two
            // must stay in step.
            mounted.add(root.getPath() + "  —  " + kind
                    + (gigabytes > 0 ? "  (" + gigabytes + " GB)" : ""));
        }
        javafx.scene.control.ChoiceDialog<String> pick =
                new javafx.scene.control.ChoiceDialog<>(
                        mounted.isEmpty() ? null : mounted.getFirst(), mounted);
        pick.setTitle(com.brileza.core.i18n.Translations.text("ui.drive.title"));
        pick.setHeaderText(com.brileza.core.i18n.Translations.text("ui.drive.header"));
        pick.setContentText(com.brileza.core.i18n.Translations.text("ui.drive.label"));
        pick.showAndWait().ifPresent(choice -> addSource(choice.substring(0, choice.indexOf("  —"))));
    }

    private void addSource(String path) {
        // Paths that differ only in letter case count as the same source.
        boolean known = sourceList.getItems().stream().anyMatch(s -> s.path().equalsIgnoreCase(path));
        if (known) {
            summaryLabel.setText(com.brileza.core.i18n.Translations.text("ui.alreadyAdded", path));
            return;
        }
        sourceList.getItems().add(new SourceEntry(path, ""));
    }

    /**
     * Recomputes the trial-or-licensed banner. Called on start-up and after
     * a successful activation, so the window never shows a stale "trial"
     * banner over a licensed version.
     */
    private void refreshLicenseStatus() {
        boolean mismatched = false;
        // A licence for another product, or one older than
        // #MIN_LICENSE_VERSION, is dropped with a message saying why.
        if (license != null && !license.coversProduct(licenseProduct.productId())) {
            licenseStatusLabel.setText(com.brileza.core.i18n.Translations.text(
                    "ui.license.wrongProduct", licenseProduct.productName()));
            license = null;
            // mismatched keeps the reason text from being replaced by the plain trial text below.
            mismatched = true;
        } else if (license != null && license.version(licenseProduct) < MIN_LICENSE_VERSION) {
            // The product matches; it is the licence version that is too old.
            licenseStatusLabel.setText(com.brileza.core.i18n.Translations.text(
                    "ui.license.oldVersion", license.version(licenseProduct), MIN_LICENSE_VERSION));
            license = null;
            mismatched = true;
        }
        boolean licensed = license != null;
        if (licensed) {
            licenseStatusLabel.setText(com.brileza.core.i18n.Translations.text("ui.license.licensed", license.holder()));
        } else if (!mismatched) {
            licenseStatusLabel.setText(com.brileza.core.i18n.Translations.text("ui.license.trial", com.brileza.core.i18n.Translations.formatNumber(TRIAL_CAP)));
        }
        if (stage != null) {
            stage.setTitle(licensed
                    ? "BrileZa " + APP_VERSION + "  —  " + com.brileza.core.i18n.Translations.text("ui.title.licensed", license.holder())
                    : "BrileZa " + APP_VERSION);
        }
        if (trialBanner != null) {
            trialBanner.setVisible(!licensed);
            trialBanner.setManaged(!licensed);
        }
    }

    /** Shows an input modal for a license key. Closing/Cancel is a no-op. */
    private void promptLicense() {
        javafx.scene.control.TextInputDialog dialog = new javafx.scene.control.TextInputDialog();
        dialog.setTitle(com.brileza.core.i18n.Translations.text("ui.license.dialogTitle"));
        dialog.setHeaderText(com.brileza.core.i18n.Translations.text("ui.license.dialogHeader"));
        dialog.setContentText(com.brileza.core.i18n.Translations.text("ui.license.dialogLabel"));
        dialog.showAndWait().ifPresent(key -> {
            try {
                licenseManager.activate(key);
                license = licenseManager.current();
                refreshLicenseStatus();
                summaryLabel.setText(com.brileza.core.i18n.Translations.text("ui.license.accepted"));
            } catch (Exception ex) {
                summaryLabel.setText(com.brileza.core.i18n.Translations.text("ui.license.rejected", ex.getMessage()));
            }
        });
    }

    private javafx.scene.layout.VBox card(javafx.scene.Node... children) {
        javafx.scene.layout.VBox box = new javafx.scene.layout.VBox(10, children);
        box.getStyleClass().add("card");
        return box;
    }

    private Label kicker(String text) {
        Label label = new Label(text);
        label.getStyleClass().add("kicker");
        return label;
    }

    private Label tagline(String text) {
        Label label = new Label(text);
        label.getStyleClass().add("tagline");
        label.setWrapText(true);
        wrappedLabels.add(label);
        return label;
    }

    private void updateRunButton() {
        runButton.setDisable(busy || sourceList.getItems().isEmpty());
    }

    // ---- The run: scan ----

    private void startScan() {
        if (sourceList.getItems().isEmpty()) {
            summaryLabel.setText(com.brileza.core.i18n.Translations.text("ui.addSourceFirst"));
            return;
        }
        if (outputField.getText().isBlank()) {
            // A default suggestion only; the plan sets the actual folder later.
            outputField.setText(java.nio.file.Path.of(System.getProperty("user.home"), "Documents", com.brileza.core.i18n.Translations.text("ui.defaultFolder")).toString());
        }

        // busy is set before the worker starts, so the run button is already disabled when the
        // thread begins.
        busy = true;
        updateRunButton();
        cancelButton.setDisable(false);
        cancelButton.setVisible(true);
        cancelButton.setManaged(true);
        summaryLabel.setText(com.brileza.core.i18n.Translations.text("ui.scanning"));
        progressTracker.clear();
        startTimer();

        // The source list is copied into an immutable list on the FX thread. The worker then never
        // touches the ObservableList, and edits made during the scan do not affect it.
        List<ArchiveCatalog.SourceItem> items = sourceList.getItems().stream()
                .map(e -> new ArchiveCatalog.SourceItem(
                        java.nio.file.Path.of(e.path()), e.label()))
                .toList();
        java.nio.file.Path output = java.nio.file.Path.of(outputField.getText());
        // A licensed run passes 0 and a trial run passes TRIAL_CAP (100). The cap is fixed when
        // the scan starts, and showPlan keeps it in pendingTrialCap, so a licence entered while
        // the plan is open does not change this run.
        int cap = license != null ? 0 : TRIAL_CAP;

        ArchiveCatalog archive = new ArchiveCatalog();
        // Passwords are kept only for one run. Every new scan starts with an empty cache.
        passwordCache.reset();
        archive.setPasswordPrompt(this::askArchivePassword);
        // Any phase of the run can announce its current step; the ticker
        // shows it next to the running time, so the panel never looks
        // frozen over a long stretch without log lines.
        archive.setProgressListener(this::onProgress);
        // activeArchive is what the cancel button acts on. archiver stays set while the plan is
        // open so that confirmPlan can write from the same archive and closeArchive can close it.
        activeArchive = archive;
        archiver = archive;
        javafx.concurrent.Task<List<ArchiveCatalog.ArchiveEntry>> scan = new javafx.concurrent.Task<>() {
            @Override
            protected List<ArchiveCatalog.ArchiveEntry> call() throws Exception {
                return archive.scan(items, progressTracker);
            }
        };
        // This runs on the FX thread. A cancelled scan ends here without showing a plan, even if
        // it returned entries.
        scan.setOnSucceeded(e -> {
            if (archive.cancelled()) {
                showResult(com.brileza.core.i18n.Translations.text("ui.cancelledBeforeOrganize"));
                return;
            }
            List<ArchiveCatalog.ArchiveEntry> job = scan.getValue();
            if (job.isEmpty()) {
                showResult(com.brileza.core.i18n.Translations.text("ui.noMail"));
            } else {
                // busy stays true while the plan is on screen. The run button therefore stays
                // disabled, and applyLanguage refuses to rebuild the window.
                showPlan(archive, job, output, cap);
            }
        });
        scan.setOnFailed(e -> showResult(com.brileza.core.i18n.Translations.text("ui.failedScanning", scan.getException())));

        // The thread is a daemon so that closing the window does not leave the JVM running for an
        // unfinished scan.
        Thread worker = new Thread(scan, "brileza-plan");
        worker.setDaemon(true);
        // The thread is kept so the cancel button can interrupt it.
        workerThread = worker;
        worker.start();
    }

    private void startWrite(ArchiveCatalog archive, OrganizePanel.OrganizePlan plan, int cap) {
        summaryLabel.setText(com.brileza.core.i18n.Translations.text("ui.building"));
        startTimer();

        busy = true;
        activeArchive = archive;
        updateRunButton();
        cancelButton.setDisable(false);
        cancelButton.setVisible(true);
        cancelButton.setManaged(true);

        javafx.concurrent.Task<ArchiveCatalog.WriteResult> task = new javafx.concurrent.Task<>() {
            @Override
            protected ArchiveCatalog.WriteResult call() throws Exception {
                return archive.write(plan.sources(), plan.targets(),
                        plan.mainFolder(), progressTracker, cap);
            }
        };
        task.setOnSucceeded(e -> {
            ArchiveCatalog.WriteResult result = task.getValue();
            if (archive.cancelled()) {
                // A cancelled write still returns a result, and its elapsed time is reported.
                showResult(com.brileza.core.i18n.Translations.text("ui.cancelledAfter", com.brileza.core.i18n.Translations.formatNumber(result.elapsed())));
                return;
            }
            String cappedNote = result.trialCapReached()
                    ? " " + com.brileza.core.i18n.Translations.text("ui.trialCapNote",
                            com.brileza.core.i18n.Translations.formatNumber(result.trialCap()))
                            + " " + com.brileza.core.i18n.Translations.text("ui.trialCapBuy")
                    : "";
            int archives = result.writtenPaths().size();
            showResult(com.brileza.core.i18n.Translations.text("ui.done",
                    com.brileza.core.i18n.Translations.formatNumber(result.sourceBytes()),
                    com.brileza.core.i18n.Translations.formatNumber(result.elapsed()),
                    com.brileza.core.i18n.Translations.formatNumber(result.archiveBytes()),
                    result.fileCount(),
                    archives,
                    com.brileza.core.i18n.Translations.text(archives == 1
                            ? "word.archive.one" : "word.archive.many"),
                    cappedNote));
            logArea.appendText("\n" + com.brileza.core.i18n.Translations.text("ui.archivesWritten") + "\n");
            for (java.nio.file.Path written : result.writtenPaths()) {
                logArea.appendText("  " + written.resolve("archive") + "\n");
            }
        });
        task.setOnFailed(e -> showResult(com.brileza.core.i18n.Translations.text(
                "ui.failed", task.getException())));

        Thread worker = new Thread(task, "brileza-write");
        worker.setDaemon(true);
        workerThread = worker;
        worker.start();
    }

    // ---- Organizing and building the archive ----

    /** Shows the plan panel in place of the sources card and run row. */
    private void showPlan(ArchiveCatalog archive, List<ArchiveCatalog.ArchiveEntry> job,
                          java.nio.file.Path defaultRoot, int cap) {
        archiver = archive;
        pendingTrialCap = cap;
        // A new OrganizePanel is built for every scan. setAll below replaces any earlier one.
        planPane = new OrganizePanel(job, defaultRoot, stage);
        javafx.scene.layout.VBox.setVgrow(planPane.getCard(), javafx.scene.layout.Priority.ALWAYS);
        planCard.getChildren().setAll(planPane.getCard(), planButtons);
        setSourcesVisible(false);
        planCard.setVisible(true);
        planCard.setManaged(true);
        // The timer stops because the app is now waiting on the user, not working.
        stopTimer();
        summaryLabel.setText(com.brileza.core.i18n.Translations.text(
                job.size() == 1 ? "ui.found.one" : "ui.found.many",
                job.size()));
    }

    private void confirmPlan() {
        if (planPane == null) {
            return;
        }
        OrganizePanel.OrganizePlan plan = planPane.buildPlan();
        // A null plan means no destination was chosen. The plan stays open so the user can fix
        // that.
        if (plan == null) {
            summaryLabel.setText(com.brileza.core.i18n.Translations.text("ui.needDestination"));
            return;
        }
        // The field is set to the folder the plan actually chose.
        outputField.setText(plan.mainFolder().toString());
        // hidePlan() sets planPane to null. setSourcesVisible(true) brings back the run card that
        // holds the cancel button, and startWrite then shows that button.
        hidePlan();
        setSourcesVisible(true);
        startWrite(archiver, plan, pendingTrialCap);
    }

    /** Backs out of the plan and back to an empty list, so a new run can start. */
    private void startOver() {
        // The archive is closed and activeArchive is cleared before the list is emptied, so
        // nothing from the abandoned scan is left behind.
        hidePlan();
        closeArchive();
        activeArchive = null;
        setSourcesVisible(true);
        busy = false;
        updateRunButton();
        summaryLabel.setText("");
        progressTracker.clear();
        sourceList.getItems().clear();
        outputField.clear();
    }

    private void closeArchive() {
        // archiver is set to null after closing, so a second call does nothing.
        if (archiver != null) {
            archiver.close();
            archiver = null;
        }
    }

    private void hidePlan() {
        planCard.setVisible(false);
        planCard.setManaged(false);
        planCard.getChildren().clear();
        planPane = null;
    }

    /** The sources card and run row give way while a plan is on screen. */
    private void setSourcesVisible(boolean visible) {
        // The sources card and the run row hide/show in one go; hiding
        // also hides the cancel button.
        sourcesCard.setVisible(visible);
        sourcesCard.setManaged(visible);
        runCard.setVisible(visible);
        runCard.setManaged(visible);
        // Hiding also hides the cancel button. Showing does not bring it back; startWrite() does
        // that.
        if (!visible) {
            cancelButton.setVisible(false);
            cancelButton.setManaged(false);
        }
    }

    /**
     * Asks for the password to open a protected source archive. A password
     * already kept this run is reused, and whatever is typed is kept as well.
     * Called on the worker thread, which blocks until the dialog on the FX
     * thread is answered.
     */
    private char[] askArchivePassword(java.nio.file.Path archive, boolean retry) {
        // A password kept earlier in this run is returned without asking. The retry flag goes to
        // the cache so it can tell a first request apart from one after a rejected password.
        PathContentCache.CachedContent remembered =
                passwordCache.get(archive, retry);
        if (remembered != null) {
            return remembered.chars;
        }
        // These are one-element arrays because the lambda can only capture effectively final
        // locals. They are written on the FX thread and read here only after await(), and the
        // latch makes those writes visible.
        char[][] asked = {null};
        boolean[] forAll = {false};
        java.util.concurrent.CountDownLatch answer = new java.util.concurrent.CountDownLatch(1);
        Platform.runLater(() -> {
            try {
                javafx.scene.control.Dialog<char[]> dialog = new javafx.scene.control.Dialog<>();
                dialog.initOwner(stage);
                dialog.setTitle(com.brileza.core.i18n.Translations.text("ui.zip.title"));
                dialog.setHeaderText(com.brileza.core.i18n.Translations.text(
                        retry ? "ui.zip.wrong" : "ui.zip.header",
                        archive.getFileName()));
                dialog.getDialogPane().setId("archivePassword");

                javafx.scene.control.PasswordField entered = new javafx.scene.control.PasswordField();
                entered.setId("archivePasswordField");
                entered.setPromptText(com.brileza.core.i18n.Translations.text("ui.zip.prompt"));
                javafx.scene.control.TextField shown = new javafx.scene.control.TextField();
                shown.setId("archivePasswordShown");
                shown.setPromptText(com.brileza.core.i18n.Translations.text("ui.zip.prompt"));
                // Both fields always hold the same text, so turning "show" on or off never loses
                // what was typed. The result is always read from the entered field.
                shown.textProperty().bindBidirectional(entered.textProperty());
                shown.setVisible(false);
                shown.setManaged(false);
                javafx.scene.control.CheckBox showTyping =
                        new javafx.scene.control.CheckBox(com.brileza.core.i18n.Translations.text("ui.zip.show"));
                showTyping.setId("archivePasswordShow");
                showTyping.selectedProperty().addListener((o, was, now) -> {
                    entered.setVisible(!now);
                    entered.setManaged(!now);
                    shown.setVisible(now);
                    shown.setManaged(now);
                    // Keep typing in the field that is now shown, caret at the end.
                    javafx.scene.control.TextField focused = now ? shown : entered;
                    focused.requestFocus();
                    focused.end();
                });

                javafx.scene.control.CheckBox rememberAll =
                        new javafx.scene.control.CheckBox(com.brileza.core.i18n.Translations.text("ui.zip.all"));
                rememberAll.setId("archivePasswordAll");

                // The folder this archive sits in.
                javafx.scene.control.Label where = new javafx.scene.control.Label(
                        String.valueOf(archive.toAbsolutePath().getParent()));
                where.setId("archivePasswordWhere");
                where.setWrapText(true);
                where.setMaxWidth(420);
                where.setStyle("-fx-opacity: 0.7; -fx-font-size: 0.9em;");

                dialog.getDialogPane().setContent(
                        new javafx.scene.layout.VBox(8, where, entered, shown, showTyping, rememberAll));
                javafx.scene.control.ButtonType unlock = new javafx.scene.control.ButtonType(
                        com.brileza.core.i18n.Translations.text("ui.zip.unlock"), javafx.scene.control.ButtonBar.ButtonData.OK_DONE);
                javafx.scene.control.ButtonType skip = new javafx.scene.control.ButtonType(
                        com.brileza.core.i18n.Translations.text("ui.zip.skip"), javafx.scene.control.ButtonBar.ButtonData.CANCEL_CLOSE);
                dialog.getDialogPane().getButtonTypes().addAll(unlock, skip);
                // Unlock stays disabled while the password field is empty.
                dialog.getDialogPane().lookupButton(unlock).disableProperty()
                        .bind(entered.textProperty().isEmpty());
                dialog.setResultConverter(button ->
                        button == unlock ? entered.getText().toCharArray() : null);
                // This is queued rather than called directly because showAndWait() blocks. The
                // queued focus request runs once the dialog's nested event loop is running, so the
                // field already exists on screen.
                Platform.runLater(entered::requestFocus);

                char[] result = dialog.showAndWait().orElse(null);
                // An empty result means the same as Skip and becomes null. Unlock is already
                // disabled while the field is empty.
                asked[0] = result == null || result.length == 0 ? null : result;
                forAll[0] = rememberAll.isSelected();
            } finally {
                // Counting down in finally releases the waiting worker even when building or
                // showing the dialog throws. In that case the answer stays null, which is treated
                // as a skip.
                answer.countDown();
            }
        });
        try {
            // The worker thread parks here until the FX thread has answered the dialog. Calling
            // this method on the FX thread would block forever, because the runLater task queued
            // above could never run.
            answer.await();
        } catch (InterruptedException e) {
            // The cancel button interrupts the worker thread, which ends this wait early with no
            // answer. The interrupt flag is set again so the scan or write loop can still see it.
            Thread.currentThread().interrupt();
        }
        // The answer is stored even when it is null. forAll comes from the "remember for all" box.
        passwordCache.put(archive, asked[0], forAll[0]);
        return asked[0];
    }

    private void startTimer() {
        startNanos = System.nanoTime();
        // This clears the previous run's progress line so it does not appear next to the new
        // timer.
        lastProgress = "";
        spinner.setVisible(true);
        spinner.setManaged(true);
        activityLabel.setVisible(true);
        activityLabel.setManaged(true);
        refreshElapsed();
        // Only one ticker is created, and it is reused for every scan, write and rebuild.
        if (ticker == null) {
            ticker = new javafx.animation.Timeline(
                    new javafx.animation.KeyFrame(javafx.util.Duration.seconds(1), e -> refreshElapsed()));
            ticker.setCycleCount(javafx.animation.Animation.INDEFINITE);
        }
        // playFromStart() restarts the cycle, so the first tick comes one full second after the
        // start.
        ticker.playFromStart();
    }

    private void stopTimer() {
        if (ticker != null) {
            ticker.stop();
        }
        spinner.setVisible(false);
        spinner.setManaged(false);
        activityLabel.setVisible(false);
        activityLabel.setManaged(false);
        activityLabel.setText("");
    }

    /**
     * This is called from the worker thread. The volatile field takes the text at once, and the
     * label itself is updated only on the FX thread.
     */
    private void onProgress(String progress) {
        lastProgress = progress;
        Platform.runLater(this::refreshElapsed);
    }

    private void refreshElapsed() {
        // After stopTimer() the label is hidden. Updates queued late by the worker are dropped
        // here so they cannot fill the label again.
        if (!activityLabel.isVisible()) {
            return;
        }
        String now = lastProgress;
        activityLabel.setText(now.isEmpty() ? elapsedText() : elapsedText() + "  ·  " + now);
    }

    private String elapsedText() {
        // The nanoTime difference is cut down to whole seconds. For example, 125 s shows as "2:05"
        // and 3725 s shows as "1:02:05". Math.max keeps the value at 0 or above.
        long seconds = Math.max(0, (System.nanoTime() - startNanos) / 1_000_000_000L);
        String clock = seconds >= 3600
                ? String.format("%d:%02d:%02d", seconds / 3600, seconds % 3600 / 60, seconds % 60)
                : String.format("%d:%02d", seconds / 60, seconds % 60);
        return com.brileza.core.i18n.Translations.text("ui.elapsed", clock);
    }

    private void showResult(String result) {
        stopTimer();
        // activeArchive is cleared before the archive is closed, so a late click on cancel finds
        // nothing to act on.
        activeArchive = null;
        closeArchive();
        cancelButton.setDisable(false);
        cancelButton.setVisible(false);
        cancelButton.setManaged(false);
        busy = false;
        updateRunButton();
        summaryLabel.setText(result);
    }

    /** Entry point. */
    public static void main(String[] args) {
        launch(args);
    }
}

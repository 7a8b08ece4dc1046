package com.brileza.ui;

import java.io.File;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.Window;

import com.brileza.core.archive.ArchiveCatalog;
import com.brileza.core.cleanup.FolderCleanup;

/**
 * Step 3 of the wizard: the folder/category organizer. Lists every mailbox
 * found during the scan, lets the user assign each a category, and shows one
 * destination field per assigned category (pre-filled from
 * {@link CategoryStore}) plus a main folder for uncategorised mailboxes.
 *
 * <p>The panel keeps its own state maps; {@link #buildPlan()} reads the
 * current UI values into a plan.</p>
 */
final class OrganizePanel {

    private final VBox card;

    private final ObservableList<MailboxRow> rows = FXCollections.observableArrayList();
    private final Map<String, List<String>> sourcesByMailbox = new LinkedHashMap<>();
    private final Map<String, TextField> folderFields = new LinkedHashMap<>();
    private final Path defaultDir;
    private TextField mainFolderField;
    private final Map<String, Label> noteLabels = new LinkedHashMap<>();

    private ObservableList<String> categories;
    /**
     * Applies to both the typed-text filter and sanitizeName, so a category never exceeds 40
     * characters.
     */
    static final int MAX_NAME_LENGTH = 40;
    private static final String INVALID_CHARS = "\\/:*?\"<>|";

    /**
     * Sanitise a category or folder-name segment: strip control characters and
     * characters that can't appear in Windows folder names, collapse
     * whitespace, cap the length, drop trailing dots and escape reserved names.
     */
    static String sanitizeName(String s) {
        // Never returns null; the result can be empty, for example for "..." or only invalid
        // characters, so callers check isEmpty.
        if (s == null) return "";
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            // Drops every char below 32 (tabs, newlines and other control characters) as well as
            // the listed characters.
            if (c >= 32 && INVALID_CHARS.indexOf(c) < 0) sb.append(c);
        }
        String clean = sb.toString().replaceAll("\\s+", " ").trim();
        if (clean.length() > MAX_NAME_LENGTH) {
            // Trims again because the cut can end on a space.
            clean = clean.substring(0, MAX_NAME_LENGTH).trim();
        }
        // Strip trailing dots (Windows doesn't allow them in folder names)
        while (clean.endsWith(".")) clean = clean.substring(0, clean.length() - 1).trim();
        // Reserved Windows names
        if (clean.matches("(?i)(con|prn|aux|nul|com[1-9]|lpt[1-9])")) {
            // Only an exact match, in any case, is changed: "con" becomes "con_", but "con.txt" is
            // left alone. This check runs after trailing dots are stripped, so "con." also becomes
            // "con_".
            clean = clean + "_";
        }
        return clean;
    }

    /**
     * TextFormatter filter: strips invalid characters from the inserted text
     * and caps the TOTAL length (text already in the field minus the replaced
     * range plus the inserted text) to {@link #MAX_NAME_LENGTH}.
     */
    static TextFormatter.Change sanitizeChange(TextFormatter.Change c) {
        // Caret and selection moves pass through unchanged.
        if (!c.isContentChange()) return c;
        String added = c.getText();
        StringBuilder sb = new StringBuilder();
        for (char ch : added.toCharArray()) {
            if (ch >= 32 && INVALID_CHARS.indexOf(ch) < 0) sb.append(ch);
        }
        String clean = sb.toString();
        // Example: the field holds 38 chars and a 3-char selection is replaced by a 10-char paste,
        // so remaining = 40 - (38 - 3) = 5 and only 5 chars are inserted.
        int currentLen = c.getControlText().length();
        int removed = c.getRangeEnd() - c.getRangeStart();
        int remaining = MAX_NAME_LENGTH - (currentLen - removed);
        // remaining is negative when the field already holds more than 40 chars; the max keeps
        // substring from throwing and inserts nothing.
        if (clean.length() > remaining) clean = clean.substring(0, Math.max(0, remaining));
        // Whitespace collapsing, trailing dots and reserved names are left to sanitizeName when
        // the value is applied.
        if (!clean.equals(c.getText())) {
            c.setText(clean);
            // Puts the caret right after the shortened insertion, not where the full text would
            // have ended.
            c.selectRange(c.getRangeStart() + clean.length(), c.getRangeStart() + clean.length());
        }
        return c;
    }

    /** A row in the mailbox table: the mailbox name, its source count, and a category picker. */
    static final class MailboxRow {
        final String mailbox;
        final int sourceCount;
        /**
         * Starts as "" and is only ever set to sanitized or copied non-null values, so callers can
         * call trim() without a null check.
         */
        final StringProperty category = new SimpleStringProperty("");
        MailboxRow(String mailbox, int sourceCount) {
            this.mailbox = mailbox; this.sourceCount = sourceCount;
        }
    }

    /**
     * The result of the organize step: which mailbox lands in which physical
     * folder, plus the main folder for uncategorised mailboxes.
     * Source paths and target folders are derived from the current selection.
     */
    record OrganizePlan(LinkedHashSet<Path> sources, Map<String, Path> targets,
                        Path mainFolder) {}

    OrganizePanel(List<ArchiveCatalog.ArchiveEntry> archives, Path defaultDir,
                  Window ownerWindow) {
        this.defaultDir = defaultDir;

        // Populate data from scanned archives
        for (ArchiveCatalog.ArchiveEntry f : archives) {
            // A mailbox name that appears twice gives two rows, but both share the sources of the
            // later entry.
            rows.add(new MailboxRow(f.mailbox(), f.sourceCount()));
            sourcesByMailbox.put(f.mailbox(), f.sources());
        }
        Map<String, String> savedFolders = CategoryStore.readCategories();
        Map<String, String> savedCats = CategoryStore.readMailboxCategories();
        categories = FXCollections.observableArrayList();
        // Pool order: saved folder keys, then saved assignments, then bundle suggestions. Each
        // entry appears once.
        for (String k : savedFolders.keySet()) {
            String sane = sanitizeName(k);
            if (!sane.isEmpty() && !categories.contains(sane)) categories.add(sane);
        }
        for (String v : savedCats.values()) {
            String sane = sanitizeName(v);
            if (!sane.isEmpty() && !categories.contains(sane)) categories.add(sane);
        }
        // Suggestions from the message bundle
        String suggestionLine = com.brileza.core.i18n.Translations.text("organize.suggest");
        // The pipe is escaped because split takes a regex. Suggestions are only trimmed, not
        // passed through sanitizeName.
        for (String s : suggestionLine.split("\\|")) {
            if (!s.isBlank() && !categories.contains(s.trim())) categories.add(s.trim());
        }
        // Apply saved assignments to match previous session
        for (MailboxRow r : rows) {
            // Saved assignments for mailboxes not in this scan are ignored. They are applied
            // before the listeners exist, so they do not trigger a rebuild per row.
            String cat = savedCats.get(r.mailbox);
            if (cat != null) r.category.set(sanitizeName(cat));
        }

        // Build the UI
        Label title = new Label(com.brileza.core.i18n.Translations.text("organize.step3"));
        title.getStyleClass().add("kicker");

        Label sub = new Label(com.brileza.core.i18n.Translations.text("organize.sub"));
        sub.getStyleClass().add("tagline");
        sub.setWrapText(true);

        TableView<MailboxRow> table = new TableView<>(rows);
        table.setEditable(true);
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        table.setPrefHeight(220);
        table.setMinHeight(115);
        VBox.setVgrow(table, Priority.SOMETIMES);

        TableColumn<MailboxRow, String> cMailbox = new TableColumn<>(
                com.brileza.core.i18n.Translations.text("organize.col.mailbox"));
        cMailbox.setCellValueFactory(data ->
                new javafx.beans.property.SimpleStringProperty(data.getValue().mailbox));
        cMailbox.setEditable(false);
        cMailbox.setStyle("-fx-alignment: CENTER-LEFT;");

        TableColumn<MailboxRow, String> cSources = new TableColumn<>(
                com.brileza.core.i18n.Translations.text("organize.col.sources"));
        cSources.setCellValueFactory(data ->
                new javafx.beans.property.SimpleStringProperty(
                        String.valueOf(data.getValue().sourceCount)));
        cSources.setEditable(false);
        cSources.setMaxWidth(90);
        cSources.setStyle("-fx-alignment: CENTER;");

        TableColumn<MailboxRow, String> cCategory = new TableColumn<>(
                com.brileza.core.i18n.Translations.text("organize.col.category"));
        // Returns the row's own property, so the cell redraws whenever the category changes.
        cCategory.setCellValueFactory(data -> data.getValue().category);
        cCategory.setCellFactory(col -> new CategoryCell());
        cCategory.setSortable(false);

        table.getColumns().add(cMailbox);
        table.getColumns().add(cSources);
        table.getColumns().add(cCategory);

        // ── Category → folder mapping plus the main folder ──
        Label destTitle = new Label(com.brileza.core.i18n.Translations.text("organize.destTitle"));
        destTitle.getStyleClass().add("kicker");

        VBox mappingList = new VBox(6);
        String savedMainFolder = CategoryStore.readMainDestination();
        mainFolderField = new TextField(
                savedMainFolder != null ? savedMainFolder : defaultDir.toString());
        HBox.setHgrow(mainFolderField, Priority.ALWAYS);

        Label lblMain = new Label(com.brileza.core.i18n.Translations.text("organize.noCategory"));
        lblMain.setMinWidth(120);
        lblMain.setMaxWidth(120);

        Button mainBrowse = new Button(com.brileza.core.i18n.Translations.text("organize.browse"));
        mainBrowse.setOnAction(e -> {
            DirectoryChooser dir = new DirectoryChooser();
            dir.setTitle(com.brileza.core.i18n.Translations.text("organize.mainFolder.title"));
            File d = dir.showDialog(ownerWindow);
            if (d != null) mainFolderField.setText(d.getAbsolutePath());
        });
        HBox mainRow = new HBox(8, lblMain, mainFolderField, mainBrowse);
        mainRow.setAlignment(Pos.CENTER_LEFT);
        // Only the main folder note gets an id.
        VBox mainBox = new VBox(2, mainRow, createNote(mainFolderField, "outputNote"));

        // Rebuild the category→folder mapping whenever assignments change
        Runnable rebuild = () -> {
            // Each category appears once, in the row order where it is first used.
            LinkedHashSet<String> actualCats = new LinkedHashSet<>();
            for (MailboxRow r : rows) {
                String c = r.category.get().trim();
                if (!c.isEmpty()) actualCats.add(c);
            }

            mappingList.getChildren().clear();
            mappingList.getChildren().add(mainBox);

            for (String cat : actualCats) {
                // One field per category is kept across rebuilds, so a typed path survives
                // unassigning and reassigning. Fields for categories no longer in use stay in the
                // map but are not shown.
                TextField tf = folderFields.computeIfAbsent(cat,
                        k -> new TextField(
                                savedFolders.getOrDefault(k, defaultDir.resolve(k).toString())));
                HBox.setHgrow(tf, Priority.ALWAYS);
                Label lbl = new Label(cat);
                lbl.setMinWidth(120);
                lbl.setMaxWidth(120);

                Button btn = new Button(com.brileza.core.i18n.Translations.text("organize.browse"));
                btn.setOnAction(e -> {
                    DirectoryChooser dir = new DirectoryChooser();
                    dir.setTitle(com.brileza.core.i18n.Translations.text("organize.destFor", cat));
                    File d = dir.showDialog(ownerWindow);
                    if (d != null) tf.setText(d.getAbsolutePath());
                });
                HBox row = new HBox(8, lbl, tf, btn);
                row.setAlignment(Pos.CENTER_LEFT);
                // Reused per category because createNote adds a text listener on every call;
                // creating a new note on each rebuild would pile up listeners.
                Label note = noteLabels.computeIfAbsent(cat, k -> createNote(tf, null));
                mappingList.getChildren().add(new VBox(2, row, note));
            }
        };
        // Listeners are added only to the rows present at construction.
        rows.forEach(r -> r.category.addListener((oo, o, n) -> rebuild.run()));
        rebuild.run();

        // Scroll container: height adapts to length; the view scrolls when
        // content exceeds the viewport cap.
        ScrollPane destScroll = new ScrollPane(mappingList);
        destScroll.setId("destScroll");
        destScroll.setFitToWidth(true);
        destScroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        destScroll.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        destScroll.setStyle("-fx-background-color: transparent; -fx-background: -attic-card; -fx-padding: 0;");
        destScroll.setMinHeight(118);
        // +4 leaves a little room around the content.
        destScroll.maxHeightProperty().bind(Bindings.createDoubleBinding(
                () -> mappingList.getHeight() + 4, mappingList.heightProperty()));
        VBox.setVgrow(destScroll, Priority.ALWAYS);
        // The viewport follows the content height, capped at 230px.
        destScroll.prefViewportHeightProperty().bind(Bindings.createDoubleBinding(
                () -> Math.min(mappingList.getHeight(), 230.0),
                mappingList.heightProperty()));
        // keep content clear of the scrollbar
        mappingList.setPadding(new Insets(0, 14, 0, 0));

        card = new VBox(12, title, sub, table, destTitle, destScroll);
        card.getStyleClass().add("card");
        // Rewrap the tagline (and collapse its reserved height) as the card
        // width changes when the window resizes.
        Runnable fitTagline = () -> {
            // Math.max keeps the width at least 1 on a card that has not been laid out yet.
            double w = Math.max(1, card.getWidth() - 34);
            sub.setMaxWidth(w);
            // -1 is USE_COMPUTED_SIZE. The min height is reset, then pinned to the wrapped height
            // for w, so the text neither clips nor keeps a height left over from a narrower width.
            sub.setMinHeight(-1);
            sub.setMinHeight(sub.prefHeight(w));
        };
        card.widthProperty().addListener((oo, o, n) -> fitTagline.run());
    }

    /** Creates the note label under a folder field, kept in sync with the field's text. */
    private static Label createNote(TextField field, String id) {
        Label note = new Label();
        if (id != null) note.setId(id);
        note.getStyleClass().addAll("tagline", "folder-note");
        note.setWrapText(true);
        // aligns with the text field, past the label column
        note.setPadding(new Insets(0, 0, 0, 128));
        // Every edit, including each keystroke, starts a new check thread.
        field.textProperty().addListener((oo, o, n) -> refreshNote(note, n));
        refreshNote(note, field.getText());
        return note;
    }

    /**
     * Fills the note under a folder field: a description of the folder's
     * state (new, a file, an archive library, empty or other), or the
     * problem reported for the folder. The checks run on a background thread;
     * a result is only shown if the field still holds the same path.
     */
    static void refreshNote(Label note, String folder) {
        String path = folder == null ? "" : folder.trim();
        // Records the latest requested path. Older threads that finish later compare against it
        // and are dropped. An empty path also discards pending results.
        note.setUserData(path);
        if (path.isEmpty()) { note.setText(""); return; }
        Thread thread = new Thread(() -> {
            String plain;
            try {
                Path dir = Path.of(path);
                // The order matters: a missing path, then a file, then a library marker, then a
                // plain folder.
                if (!java.nio.file.Files.exists(dir)) {
                    plain = com.brileza.core.i18n.Translations.text("ui.folder.new");
                } else if (!java.nio.file.Files.isDirectory(dir)) {
                    plain = com.brileza.core.i18n.Translations.text("ui.folder.file");
                } else if (java.nio.file.Files.isRegularFile(
                        dir.resolve(".brileza-index"))) {
                    long years;
                    // Counts the subfolders of "archive". If that folder is missing the count is
                    // 0. try-with-resources closes the directory stream.
                    Path lib = dir.resolve("archive");
                    try (var s = java.nio.file.Files.isDirectory(lib)
                            ? java.nio.file.Files.list(lib) : java.util.stream.Stream.<Path>empty()) {
                        years = s.filter(java.nio.file.Files::isDirectory).count();
                    }
                    plain = com.brileza.core.i18n.Translations.text(years == 1L
                            ? "ui.folder.library.one" : "ui.folder.library",
                            com.brileza.core.i18n.Translations.formatNumber(years));
                } else {
                    boolean empty;
                    try (var s = java.nio.file.Files.list(dir)) {
                        // One entry is enough to decide empty versus non-empty.
                        empty = s.findAny().isEmpty();
                    }
                    plain = com.brileza.core.i18n.Translations.text(empty
                            ? "ui.folder.empty" : "ui.folder.other");
                }
            } catch (Exception ignored) {
                // unreadable folder: no note
                plain = "";
            }
            // Only a folder whose state could be read is checked for problems.
            FolderCleanup.CleanupReport problem =
                    plain.isEmpty() ? null : FolderCleanup.findProblem(Path.of(path));
            boolean isProblem = problem != null;
            // A reported problem replaces the state text and is shown in the error colour.
            // Otherwise the style is cleared.
            String text = isProblem ? FolderIssueTexts.folderMessage(problem) : plain;
            // Label changes must happen on the FX thread.
            Platform.runLater(() -> {
                if (path.equals(note.getUserData())) {
                    note.setText(text);
                    note.setStyle(isProblem ? "-fx-text-fill: -attic-error;" : "");
                }
            });
        }, "brileza-folder-note");
        // A daemon thread so a pending check never keeps the JVM alive.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Carries another panel's mapping over to this one: categories,
     * assignments and destination folders of the other panel are merged in.
     * Mailboxes that are not part of this scan are ignored — only the pool of
     * available categories grows.
     */
    void mergeFrom(OrganizePanel source) {
        for (String c : source.categories) {
            if (!categories.contains(c)) categories.add(c);
        }
        for (MailboxRow mine : rows) {
            for (MailboxRow theirs : source.rows) {
                if (theirs.mailbox.equals(mine.mailbox)) {
                    // Each set runs rebuild through the row listener, which creates folder fields
                    // for categories new to this panel.
                    mine.category.set(theirs.category.get());
                }
            }
        }
        // Must run after the assignment loop so those new fields exist. Categories not assigned
        // here have no field and are skipped.
        source.folderFields.forEach((cat, tf) -> {
            TextField mine = folderFields.get(cat);
            if (mine != null) mine.setText(tf.getText());
        });
        // also copy the main folder
        mainFolderField.setText(source.mainFolderField.getText());
    }

    VBox getCard() { return card; }

    /**
     * Reads the UI state and builds the plan: validates that no category
     * has an empty destination, saves the folder paths, category assignments
     * and main folder to CategoryStore, and returns all source paths +
     * destination folders.
     *
     * @return plan, or {@code null} when a category is missing a destination
     */
    OrganizePlan buildPlan() {
        LinkedHashSet<Path> sources = new LinkedHashSet<>();
        Map<String, Path> targets = new LinkedHashMap<>();
        Map<String, String> toSave = new LinkedHashMap<>();
        Map<String, String> assignments = new LinkedHashMap<>();
        String mainText = mainFolderField.getText().trim();
        // An empty main folder falls back to defaultDir.
        Path mainFolder = mainText.isEmpty() ? defaultDir : Path.of(mainText);
        for (MailboxRow r : rows) {
            String cat = r.category.get().trim();
            assignments.put(r.mailbox, cat);
            Path target;
            if (cat.isEmpty()) {
                target = mainFolder;
            } else {
                // rebuild creates a field for every assigned category, so the fallback to
                // defaultDir/category only applies if none exists.
                TextField tf = folderFields.get(cat);
                String dest = tf != null ? tf.getText().trim()
                        : defaultDir.resolve(cat).toString();
                // Returns before anything is saved, so settings stay untouched on failure.
                if (dest.isEmpty()) return null;   // empty destination
                // Path.of throws InvalidPathException for text it cannot convert, and that
                // exception reaches the caller.
                target = Path.of(dest);
                toSave.put(cat, dest);
            }
            targets.put(r.mailbox, target);
            // gather original source archive paths
            List<String> origFiles = sourcesByMailbox.get(r.mailbox);
            // Every row has an entry, put there by the constructor.
            for (String filePath : origFiles) {
                sources.add(Path.of(filePath));
            }
        }
        // Only assigned categories are saved. The main folder is saved even when it is the
        // default.
        CategoryStore.saveCategories(toSave);
        CategoryStore.saveMailboxCategories(assignments);
        CategoryStore.saveMainDestination(mainFolder.toString());   // save main folder
        return new OrganizePlan(sources, targets, mainFolder);
    }

    /**
     * Cell with an editable ComboBox for category input. Assigns an id per
     * row (category-0, category-1 …).
     */
    private final class CategoryCell
            extends TableCell<MailboxRow, String> {
        /**
         * All cells share one list, so a category added in one row appears in every row's
         * drop-down.
         */
        private final ComboBox<String> cb = new ComboBox<>(categories);
        /**
         * Set while updateItem loads the box, so the listeners below do not write the row's value
         * back, or write it to another row after cell reuse.
         */
        private boolean updating;
        CategoryCell() {
            cb.setEditable(true);
            // Caps the box's edit field.
            cb.getEditor().setTextFormatter(new TextFormatter<>(OrganizePanel::sanitizeChange));
            cb.setMaxWidth(Double.MAX_VALUE);   // fill the cell
            cb.setPromptText(com.brileza.core.i18n.Translations.text("organize.categoryPrompt"));
            cb.getStyleClass().add("category-box");
            cb.valueProperty().addListener((o, old, v) -> {
                if (!updating) applyCategory(v);
            });
            // typed values land in the field when focus leaves
            cb.getEditor().focusedProperty().addListener((o, was, focused) -> {
                // Commits typed text when focus leaves, even without Enter.
                if (!focused && !updating)
                    applyCategory(cb.getEditor().getText());
            });
            setText(null);
        }

        /**
         * Sanitizes the entered/selected value, writes it to the row and adds
         * it to the pool of categories.
         */
        private void applyCategory(String text) {
            MailboxRow row = getTableRow() == null
                    ? null : getTableRow().getItem();
            // A cell not bound to a row (empty or being reused) ignores the input.
            if (row == null) return;
            String value = OrganizePanel.sanitizeName(text);
            // Only changed values are written, which avoids a needless rebuild. An empty value
            // makes the mailbox uncategorised.
            if (!value.equals(row.category.get())) row.category.set(value);
            if (!value.isEmpty() && !categories.contains(value))
                categories.add(value);
        }
        @Override
        protected void updateItem(String text, boolean empty) {
            super.updateItem(text, empty);
            MailboxRow row = getTableRow() == null
                    ? null : getTableRow().getItem();
            if (empty || row == null) {
                setGraphic(null);
                return;
            }
            updating = true;
            try {
                String value = (text == null) ? "" : text;
                // null rather than "" so the prompt text shows.
                cb.setValue(value.isEmpty() ? null : value);
                cb.getEditor().setText(value);
                // The id follows the row's position in rows, not the cell's index.
                cb.setId("category-" + rows.indexOf(row));
            } finally {
                updating = false;
            }
            setGraphic(cb);
        }
    }
}

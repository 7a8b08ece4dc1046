/*
 * Builds the user manual as a new, non-modal window owned by the caller's window, filled top to
 * bottom with a title, headings and paragraphs whose texts all come from Translations keys. The
 * three private helpers each append one styled node to a shared VBox, so the order of calls in
 * show is the order on screen. An optional callback adds a purchase link within the trial section.
 * The content sits in a width-fitting scroll pane and is scrolled to the top once the window
 * appears.
 */
package com.brileza.ui;

import java.util.Locale;

import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.Image;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

import com.brileza.core.i18n.Translations;

/**
 * Builds and shows the user manual, with every text taken from Translations so it
 * is in the user's language like the rest of the app.
 */
final class ManualWindow {

    /**
     * Holds only static methods, so it is never instantiated.
     */
    private ManualWindow() {
    }

    /**
     * Opens the manual, non-modal, with no purchase link.
     *
     * @param parent the window that owns the manual
     */
    static void show (Window parent) {
        // A null callback leaves out the purchase link.
        show(parent, null);
    }

    /**
     * Opens the manual, non-modal.
     *
     * @param onBuy opens the shop, or null for no purchase link
     */
    static void show (Window parent, Runnable onBuy) {
        // Each call makes a fresh Stage, so calling twice opens two manual windows.
        Stage stage = new Stage();
        stage.initOwner(parent);
        stage.initModality(Modality.NONE);
        stage.setTitle(Translations.text("manual.windowTitle"));
        // Sizes that have no icon file are skipped. Image is given the URL, so it opens and closes
        // the stream itself.
        for (int size : new int[] {16, 20, 24, 32, 48, 64, 128, 256}) {
            // Every size found is added, and the platform picks which icon to use where.
            java.net.URL icon = ManualWindow.class.getResource(
                    "icon-" + size + ".png");
            if (icon != null) {
                stage.getIcons().add(new Image(icon.toExternalForm()));
            }
        }

        VBox content = new VBox(4);
        // Padding is 26 at the top and 30 on the other sides; nodes are 4 pixels apart.
        content.setPadding(new Insets(26, 30, 30, 30));
        content.setFillWidth(true);

        // The order of these calls is the reading order of the manual; headings carry their own
        // top padding, so sections stand apart without extra spacers.
        addTitle(content, Translations.text("manual.title"));
        addParagraph(content, Translations.text("manual.intro"));

        addHeading(content, Translations.text("manual.quick.h"));
        addParagraph(content, Translations.text("manual.quick.1"));
        addParagraph(content, Translations.text("manual.quick.2"));
        addParagraph(content, Translations.text("manual.quick.3"));

        addHeading(content, Translations.text("manual.read.h"));
        addParagraph(content, Translations.text("manual.read.1"));
        addParagraph(content, Translations.text("manual.read.2"));
        addParagraph(content, Translations.text("manual.read.3"));

        addHeading(content, Translations.text("manual.organized.h"));
        addParagraph(content, Translations.text("manual.organized.1"));
        addParagraph(content, Translations.text("manual.organized.2"));

        addHeading(content, Translations.text("manual.later.h"));
        addParagraph(content, Translations.text("manual.later.1"));

        addHeading(content, Translations.text("manual.free.h"));
        addParagraph(content, Translations.text("manual.free.1"));
        addParagraph(content, Translations.text("manual.free.2"));
        addParagraph(content, Translations.text("manual.free.3"));

        addHeading(content, Translations.text("manual.locked.h"));
        addParagraph(content, Translations.text("manual.locked.1"));
        addParagraph(content, Translations.text("manual.locked.2"));
        addParagraph(content, Translations.text("manual.locked.3"));

        addHeading(content, Translations.text("manual.trial.h"));
        addParagraph(content, Translations.text("manual.trial.1"));
        addParagraph(content, Translations.text("manual.trial.buy"));
        // The link sits between the trial.buy paragraph and trial.2, and is left out when there is
        // no callback.
        if (onBuy != null) {
            Hyperlink shop = new Hyperlink(
                    "https://" + Translations.text("ui.buy.page").toLowerCase(Locale.ROOT));
            // The id lets stylesheets and node lookups find this link.
            shop.setId("manualBuyLink");
            shop.setOnAction(e -> onBuy.run());
            content.getChildren().add(shop);
        }
        addParagraph(content, Translations.text("manual.trial.2"));
        addParagraph(content, Translations.text("manual.trial.3"));

        addHeading(content, Translations.text("manual.languages.h"));
        addParagraph(content, Translations.text("manual.languages.1"));

        addHeading(content, Translations.text("manual.privacy.h"));
        addParagraph(content, Translations.text("manual.privacy.1"));

        addHeading(content, Translations.text("manual.where.h"));
        addParagraph(content, Translations.text("manual.where.1"));

        addHeading(content, Translations.text("manual.trouble.h"));
        addParagraph(content, Translations.text("manual.trouble.1"));
        addParagraph(content, Translations.text("manual.trouble.2"));
        addParagraph(content, Translations.text("manual.trouble.3"));
        addParagraph(content, Translations.text("manual.trouble.4"));
        addParagraph(content, Translations.text("manual.trouble.5"));

        addHeading(content, Translations.text("manual.help.h"));
        addParagraph(content, Translations.text("manual.help.1"));
        addParagraph(content, Translations.text("manual.help.2"));

        // A paragraph holding a single space adds a blank line before the footer.
        addParagraph(content, " ");
        addParagraph(content, Translations.text("manual.footer"));

        ScrollPane scroll = new ScrollPane(content);
        // Fitting to width makes the TextFlows wrap to the visible width instead of scrolling
        // sideways.
        scroll.setFitToWidth(true);

        Scene scene = new Scene(scroll, 720, 780);
        // Without app.css the default styling stays, and the -attic-text colour used by paragraphs
        // resolves only when a loaded stylesheet defines it.
        java.net.URL css = ManualWindow.class.getResource("app.css");
        if (css != null) {
            scene.getStylesheets().add(css.toExternalForm());
        }
        stage.setScene(scene);
        stage.setMinWidth(520);
        stage.setOnShown(e -> {
            // Start at the top, with focus on the content.
            content.requestFocus();
            scroll.setVvalue(0);
            // The second reset runs on a later pulse, after layout, in case showing the window
            // moved the scroll position.
            javafx.application.Platform.runLater(() -> scroll.setVvalue(0));
        });
        stage.show();
    }

    /**
     * Titles use the kicker class at 22px with 6 pixels below.
     */
    private static void addTitle (VBox content, String text) {
        Label label = new Label(text);
        label.getStyleClass().add("kicker");
        label.setStyle("-fx-font-size: 22px; -fx-padding: 0 0 6 0;");
        content.getChildren().add(label);
    }

    /**
     * Headings share the kicker class at 15px, with 16 pixels above to separate sections.
     */
    private static void addHeading (VBox content, String text) {
        Label label = new Label(text);
        label.getStyleClass().add("kicker");
        label.setStyle("-fx-font-size: 15px; -fx-padding: 16 0 2 0;");
        content.getChildren().add(label);
    }

    /**
     * Text inside a TextFlow wraps to the available width, which a bare Text node would not; line
     * spacing adds 2 pixels.
     */
    private static void addParagraph (VBox content, String text) {
        Text body = new Text(text);
        body.setStyle("-fx-fill: -attic-text; -fx-font-size: 13px;");
        TextFlow flow = new TextFlow(body);
        flow.setLineSpacing(2);
        content.getChildren().add(flow);
    }

}

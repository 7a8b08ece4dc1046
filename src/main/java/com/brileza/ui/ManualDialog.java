/*
 * Opens the user manual as a scrollable window built from translated text. Each call creates a new
 * owned, non-modal Stage. The content is a VBox filled in a fixed order with one heading, then
 * subheadings and paragraphs, each looked up by a key through Translations.text. The three private
 * helpers differ only in their node type and inline style. An optional callback adds a clickable
 * buy link inside the trial section.
 */
package com.brileza.ui;

import java.net.URL;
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
 * The user manual: a scrollable window of translated headings and paragraphs.
 */
final class ManualDialog {
    /**
     * Private so the class is used only through its static methods.
     */
    private ManualDialog() {
    }

    /** Opens the manual in its own modeless window; several can be open at once. */
    static void showManual(Window owner) {
        // Passes null, so the trial section shows no buy link.
        showManual(owner, null);
    }

    /**
     * Opens the manual like {@link #showManual(Window)}; when {@code onBuy} is
     * given, a buy link that runs it is added to the trial section.
     */
    static void showManual(Window owner, Runnable onBuy) {
        // A fresh Stage on every call means repeated calls open separate windows. The owner ties
        // each window to the caller's window, and Modality.NONE leaves that window usable.
        Stage stage = new Stage();
        stage.initOwner(owner);
        stage.initModality(Modality.NONE);
        stage.setTitle(Translations.text("manual.windowTitle"));
        // Icons are looked up beside this class; any missing size is skipped. Image is given the
        // URL, so it opens and closes the stream itself.
        for (int size : new int[] {16, 20, 24, 32, 48, 64, 128, 256}) {
            URL icon = ManualDialog.class.getResource("icon-" + size + ".png");
            if (icon != null) {
                stage.getIcons().add(new Image(icon.toExternalForm()));
            }
        }

        // Children are stacked 4 pixels apart; extra gaps between sections come from the
        // subheading padding.
        VBox content = new VBox(4);
        content.setPadding(new Insets(26, 30, 30, 30));
        content.setFillWidth(true);

        // ---- A short introduction -----------------------------------------------------
        addHeading(content, Translations.text("manual.title"));
        addParagraph(content, Translations.text("manual.intro"));

        // ---- How to use the app -------------------------------------------------------
        addSubheading(content, Translations.text("manual.quick.h"));
        addParagraph(content, Translations.text("manual.quick.1"));
        addParagraph(content, Translations.text("manual.quick.2"));
        addParagraph(content, Translations.text("manual.quick.3"));

        addSubheading(content, Translations.text("manual.read.h"));
        addParagraph(content, Translations.text("manual.read.1"));
        addParagraph(content, Translations.text("manual.read.2"));
        addParagraph(content, Translations.text("manual.read.3"));

        addSubheading(content, Translations.text("manual.organized.h"));
        addParagraph(content, Translations.text("manual.organized.1"));
        addParagraph(content, Translations.text("manual.organized.2"));

        addSubheading(content, Translations.text("manual.later.h"));
        addParagraph(content, Translations.text("manual.later.1"));

        addSubheading(content, Translations.text("manual.locked.h"));
        addParagraph(content, Translations.text("manual.locked.1"));
        addParagraph(content, Translations.text("manual.locked.2"));
        addParagraph(content, Translations.text("manual.locked.3"));

        addSubheading(content, Translations.text("manual.trial.h"));
        addParagraph(content, Translations.text("manual.trial.1"));
        addParagraph(content, Translations.text("manual.trial.buy"));
        // The link is added only when a callback exists. It sits right after the buy paragraph and
        // before the remaining trial paragraphs. Its text is a secure web prefix plus the
        // translated page name, lowercased with Locale.ROOT so the result does not depend on the
        // default locale.
        if (onBuy != null) {
            Hyperlink link = new Hyperlink("https://"
                    + Translations.text("ui.buy.page").toLowerCase(Locale.ROOT));
            link.setId("manualBuyLink");
            // Clicking only runs the callback; the dialog itself opens nothing.
            link.setOnAction(e -> onBuy.run());
            content.getChildren().add(link);
        }
        addParagraph(content, Translations.text("manual.trial.2"));
        addParagraph(content, Translations.text("manual.trial.3"));

        addSubheading(content, Translations.text("manual.languages.h"));
        addParagraph(content, Translations.text("manual.languages.1"));

        // ---- Privacy summary -----------------------------------------------------------
        addSubheading(content, Translations.text("manual.privacy.h"));
        addParagraph(content, Translations.text("manual.privacy.1"));

        // ---- Where things go ---------------------------------------------------------
        addSubheading(content, Translations.text("manual.where.h"));
        addParagraph(content, Translations.text("manual.where.1"));

        // ---- Troubleshooting -----------------------------------------------------------
        addSubheading(content, Translations.text("manual.trouble.h"));
        addParagraph(content, Translations.text("manual.trouble.1"));
        addParagraph(content, Translations.text("manual.trouble.2"));
        addParagraph(content, Translations.text("manual.trouble.3"));
        addParagraph(content, Translations.text("manual.trouble.4"));
        addParagraph(content, Translations.text("manual.trouble.5"));

        // ---- Help & support -------------------------------------------------------------
        addSubheading(content, Translations.text("manual.help.h"));
        addParagraph(content, Translations.text("manual.help.1"));
        addParagraph(content, Translations.text("manual.help.2"));
        // A paragraph holding a single space adds one blank line of height before the footer.
        addParagraph(content, " ");
        addParagraph(content, Translations.text("manual.footer"));

        // fitToWidth makes the content as wide as the viewport, so the TextFlow paragraphs wrap
        // instead of scrolling sideways.
        ScrollPane scrollPane = new ScrollPane(content);
        scrollPane.setFitToWidth(true);
        // The window opens at 720 by 780; it can be resized down to the 520 minimum width set
        // below.
        Scene scene = new Scene(scrollPane, 720, 780);
        // The stylesheet is optional. Without it the kicker class has no rules, but the inline
        // sizes and colours set by the helpers still apply.
        URL stylesheetUrl = ManualDialog.class.getResource("app.css");
        if (stylesheetUrl != null) {
            scene.getStylesheets().add(stylesheetUrl.toExternalForm());
        }
        stage.setScene(scene);
        stage.setMinWidth(520);
        stage.show();
    }

    // ---- Small styled-text helpers ---------------------------------------------

    private static void addHeading(VBox box, String text) {
        // The kicker class gives the heading its stylesheet look; the inline style sets the larger
        // 22px size and a bottom gap.
        Label heading = new Label(text);
        heading.getStyleClass().add("kicker");
        heading.setStyle("-fx-font-size: 22px; -fx-padding: 0 0 6 0;");
        box.getChildren().add(heading);
    }

    /**
     * Same as addHeading but at 15px, with 16 pixels of top padding that separates each section
     * from the one before.
     */
    private static void addSubheading(VBox box, String text) {
        Label heading = new Label(text);
        heading.getStyleClass().add("kicker");
        heading.setStyle("-fx-font-size: 15px; -fx-padding: 16 0 2 0;");
        box.getChildren().add(heading);
    }

    /**
     * The text is wrapped in a TextFlow so long translated paragraphs break across lines within
     * the VBox width; the colour and size are fixed inline.
     */
    private static void addParagraph(VBox box, String text) {
        Text paragraph = new Text(text);
        paragraph.setStyle("-fx-fill: #35302a; -fx-font-size: 13px;");
        TextFlow flow = new TextFlow(paragraph);
        flow.setLineSpacing(2);
        box.getChildren().add(flow);
    }
}

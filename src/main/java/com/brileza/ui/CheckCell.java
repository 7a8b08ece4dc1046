/*
 * Renders each row of a list as a wrapped note or as a file entry with name, tag and folder lines,
 * optionally beside a checkbox. Text widths come from the list width or from the shared textWidth
 * binding, not from the labels' own content. A row's checkbox is bound both ways to the row's
 * checked property, so ticking it changes the row itself.
 */
package com.brileza.ui;

import java.nio.file.Path;
import java.util.List;

import javafx.geometry.Pos;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import com.brileza.core.i18n.Messages;

final class CheckCell extends ListCell<MainApp.FreeRow> {

    private final ListView<MainApp.FreeRow> view;

    private final javafx.beans.binding.DoubleBinding textWidth;

    CheckCell(ListView<MainApp.FreeRow> view,
              javafx.beans.binding.DoubleBinding textWidth) {
        this.view = view;
        this.textWidth = textWidth;
        // A zero preferred width keeps the cell from asking for the width of its content; the
        // bindings in updateItem set how wide the text may grow.
        setPrefWidth(0);
    }

    @Override
    protected void updateItem(MainApp.FreeRow row, boolean empty) {
        super.updateItem(row, empty);
        setText(null);
        if (empty || row == null) { setGraphic(null); return; }
        // Rows carrying a second message or a note show only their toString text, wrapped to the
        // list width less 56 pixels.
        if (row.getMessage2() != null || row.getNote() != null) {
            Label note = new Label(row.toString());
            note.setWrapText(true);
            note.maxWidthProperty().bind(view.widthProperty().subtract(56));
            setGraphic(note);
            return;
        }
        Path p = row.path();
        Path fileName = p.getFileName();
        Path parent = p.getParent();

        // getFileName is null for a root such as "/", so the whole path is shown instead.
        Label name = new Label(fileName == null ? p.toString() : fileName.toString());
        name.setStyle("-fx-font-weight: bold;");

        // A partial result's own text takes precedence over the description of the source kind.
        String tag = row.getPartial() != null
                ? row.getPartial().text() : Messages.describe(row.getSource().kind());
        Label tagLabel = new Label(tag);

        Label folderLabel = new Label(parent == null ? "" : parent.toString());
        folderLabel.setStyle("-fx-font-size: 0.88em; -fx-opacity: 0.7;");

        for (Label l : List.of(name, tagLabel, folderLabel)) {
            l.setWrapText(true);
            l.setMaxWidth(Double.MAX_VALUE);
        }

        VBox info = new VBox(2, name, tagLabel, folderLabel);
        info.prefWidthProperty().bind(textWidth);
        info.maxWidthProperty().bind(textWidth);
        info.setMinWidth(0);

        HBox line;
        // The extra 32 equals the 24-pixel checkbox column plus the HBox gap of 8, so with
        // textWidth at 300 the text here gets 332.
        if (row.getLevel() == MainApp.SafetyLevel.STAY) {
            // No checkbox column here, so the text also takes its width.
            info.prefWidthProperty().unbind();
            info.maxWidthProperty().unbind();
            info.prefWidthProperty().bind(
                    textWidth.add(32));
            info.maxWidthProperty().bind(
                    textWidth.add(32));
            line = new HBox(info);
        } else {
            StackPane boxHolder = new StackPane();
            // Fixed-width column for the checkbox.
            boxHolder.setMinWidth(24);
            boxHolder.setPrefWidth(24);
            boxHolder.setMaxWidth(24);
            boxHolder.setAlignment(Pos.TOP_LEFT);
            // Rows with no checked property keep the empty 24-pixel column, so their text still
            // lines up with rows that have a checkbox.
            if (row.checkedProperty() != null) {
                CheckBox check = new CheckBox();
                if (row.getLevel() == MainApp.SafetyLevel.PARTIAL) {
                    check.getStyleClass().add("kept-tick");
                }
                check.selectedProperty().bindBidirectional(row.checkedProperty());
                boxHolder.getChildren().add(check);
            }
            line = new HBox(8, boxHolder, info);
        }
        line.setAlignment(Pos.TOP_LEFT);
        setGraphic(line);
    }
}

/*
 * Shows each source folder entry as its text with a remove button pushed to the right edge;
 * clicking the button removes that entry from the list's items. The label, spacer, button and row
 * are built once per cell and reused, and updateItem only swaps the label text.
 */
package com.brileza.ui;

import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;

import com.brileza.core.i18n.Translations;

/**
 * One source folder in the list, with a small ✕ to remove just that folder.
 */
final class SourceCell extends ListCell<MainApp.SourceEntry> {

    private final Label label = new Label();

    private final Region spacer = new Region();

    private final Button removeButton = new Button("✕");

    private final HBox row = new HBox(8, label, spacer, removeButton);

    SourceCell(MainApp app) {
        label.setWrapText(false);
        label.setStyle("-fx-text-fill: -attic-text;");

        removeButton.getStyleClass().add("row-remove");
        // Left out of focus traversal, so Tab skips it and a click does not pull focus from the
        // list.
        removeButton.setFocusTraversable(false);
        Tooltip.install(removeButton, new Tooltip(
                Translations.text("ui.sources.remove")));

        // The spacer pushes the remove button to the right edge.
        HBox.setHgrow(spacer, Priority.ALWAYS);
        row.setAlignment(Pos.CENTER_LEFT);

        // The item is read at click time, since a reused cell may show another entry than when the
        // handler was set; List.remove drops the first equal element.
        removeButton.setOnAction(e -> {
            MainApp.SourceEntry item = getItem();
            if (item != null) {
                getListView().getItems().remove(item);
            }
        });
    }

    @Override
    protected void updateItem(MainApp.SourceEntry item, boolean empty) {
        super.updateItem(item, empty);
        if (empty || item == null) {
            setGraphic(null);
        } else {
            label.setText(item.toString());
            setGraphic(row);
        }
    }
}

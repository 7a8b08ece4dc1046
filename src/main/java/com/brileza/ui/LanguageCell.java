/*
 * Shows each language pack in a JavaFX list cell by its name and leaves empty cells blank.
 */
package com.brileza.ui;

import javafx.scene.control.ListCell;

import com.brileza.core.i18n.LanguagePacks.LanguagePack;

/** Shows a language by its display name. */
final class LanguageCell extends ListCell<LanguagePack> {
    @Override
    protected void updateItem(LanguagePack language, boolean empty) {
        super.updateItem(language, empty);
        // Cells are reused, so an empty cell must clear the text left by an earlier item.
        setText(empty || language == null ? null : language.name());
    }
}

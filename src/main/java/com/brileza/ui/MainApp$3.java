package com.brileza.ui;

import javafx.scene.control.ListCell;

import com.brileza.core.i18n.LanguageRegistry.Language;

/** Shows a language by its display name. */
final class LanguageCell extends ListCell<Language> {
    @Override
    protected void updateItem(Language language, boolean empty) {
        super.updateItem(language, empty);
        // Cells are reused, so an empty cell must set its text back to null.
        setText(empty || language == null ? null : language.displayName());
    }
}

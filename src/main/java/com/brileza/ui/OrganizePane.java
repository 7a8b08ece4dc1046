/*
 * Builds the panel where each archived mailbox gets an optional category, each used category gets
 * a destination folder, and mailboxes without a category go to a main folder. The constructor
 * loads saved categories, mailbox assignments and the main folder from CategoryStore to fill the
 * table and fields. Any change to a row's category fires a listener that rebuilds the list of
 * destination rows; text fields are cached per category name, so paths typed there survive the
 * rebuilds. buildPlan reads the table and fields into an OrganizePlan and saves the choices back
 * to CategoryStore.
 */
package com.brileza.ui;

import java.io.File;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.ComboBoxTableCell;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.Window;
import com.brileza.core.archive.ArchiveCatalog;
import com.brileza.core.i18n.Translations;

final class OrganizePane {
    /**
     * sources is the union of every row's source paths; destinations maps each mailbox name to its
     * target folder.
     */
    record OrganizePlan(LinkedHashSet<Path> sources, Map<String, Path> destinations, Path mainFolder) {}

    /**
     * One table row; category is the property the editable column shows, and an empty string means
     * no category.
     */
    static final class MailboxRow {
        final String mailbox;
        final int sourceCount;
        final StringProperty category = new SimpleStringProperty("");

        MailboxRow(String mailbox, int sourceCount) {
            this.mailbox = mailbox;
            this.sourceCount = sourceCount;
        }
    }

    private final VBox root;
    private final ObservableList<MailboxRow> rows = FXCollections.observableArrayList();
    /**
     * Filled from the same entries as rows. If two entries share a mailbox name, the later source
     * list replaces the earlier one here while both rows remain.
     */
    private final Map<String, List<String>> sourcesByMailbox = new LinkedHashMap<>();
    /**
     * Entries are never removed, so a category that is cleared and later chosen again gets back
     * the same field with its text.
     */
    private final Map<String, TextField> categoryFields = new LinkedHashMap<>();
    private final Path defaultFolder;
    private TextField mainFolderField;

    OrganizePane(List<ArchiveCatalog.ArchiveEntry> entries, Path defaultFolder, Window window) {
        this.defaultFolder = defaultFolder;
        for (ArchiveCatalog.ArchiveEntry entry : entries) {
            rows.add(new MailboxRow(entry.mailbox(), entry.sourceCount()));
            sourcesByMailbox.put(entry.mailbox(), entry.sources());
        }
        // remembered supplies both the suggestion names and the starting text of new category
        // fields.
        LinkedHashMap<String, String> remembered = CategoryStore.readCategories();
        LinkedHashMap<String, String> rememberedMailboxes = CategoryStore.readMailboxCategories();
        // Remembered category names in sorted order come first, followed by categories that appear
        // only in saved mailbox assignments. The list is shared by every combo cell, so a name
        // added once shows up in all rows.
        ObservableList<String> suggestions = FXCollections.observableArrayList(remembered.keySet());
        for (String category : rememberedMailboxes.values()) {
            if (category != null && !category.isBlank() && !suggestions.contains(category)) {
                suggestions.add(category);
            }
        }
        // Saved assignments apply only to mailboxes present in this catalog; others are ignored.
        for (MailboxRow row : rows) {
            String category = rememberedMailboxes.get(row.mailbox);
            if (category != null) {
                row.category.set(category);
            }
        }

        Label step3Label = new Label(Translations.text("organize.step3"));
        step3Label.getStyleClass().add("kicker");
        Label sub = new Label(Translations.text("organize.sub"));
        sub.getStyleClass().add("tagline");
        sub.setWrapText(true);

        TableView<MailboxRow> table = new TableView<>(rows);
        table.setEditable(true);
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        table.setPrefHeight(220);
        VBox.setVgrow(table, Priority.ALWAYS);

        TableColumn<MailboxRow, String> mailboxCol = new TableColumn<>(Translations.text("organize.col.mailbox"));
        mailboxCol.setCellValueFactory(d -> new SimpleStringProperty(d.getValue().mailbox));
        mailboxCol.setEditable(false);
        TableColumn<MailboxRow, String> sourcesCol = new TableColumn<>(Translations.text("organize.col.sources"));
        sourcesCol.setCellValueFactory(d -> new SimpleStringProperty(String.valueOf(d.getValue().sourceCount)));
        sourcesCol.setEditable(false);
        sourcesCol.setMaxWidth(90);
        sourcesCol.setStyle("-fx-alignment: CENTER;");
        TableColumn<MailboxRow, String> categoryCol = new TableColumn<>(Translations.text("organize.col.category"));
        // The cell shows the row's own property, and the listener added later watches that same
        // property.
        categoryCol.setCellValueFactory(d -> d.getValue().category);
        categoryCol.setCellFactory(col -> {
            ComboBoxTableCell<MailboxRow, String> cell = new ComboBoxTableCell<>(suggestions);
            cell.setComboBoxEditable(true);
            return cell;
        });
        categoryCol.setEditable(true);
        // Commits are trimmed, and null becomes "". Typing " Work " stores "Work" and adds it to
        // the suggestions if it is new.
        categoryCol.setOnEditCommit(event -> {
            String committed = event.getNewValue() == null ? "" : event.getNewValue().trim();
            event.getRowValue().category.set(committed);
            if (!committed.isEmpty() && !suggestions.contains(committed)) {
                suggestions.add(committed);
            }
        });
        table.getColumns().add(mailboxCol);
        table.getColumns().add(sourcesCol);
        table.getColumns().add(categoryCol);

        Label destLabel = new Label(Translations.text("organize.destTitle"));
        destLabel.getStyleClass().add("kicker");
        VBox destinations = new VBox(6);
        String rememberedMainFolder = CategoryStore.readMainDestination();
        // A saved main folder wins; otherwise the default folder is shown.
        mainFolderField = new TextField(rememberedMainFolder != null ? rememberedMainFolder : defaultFolder.toString());
        HBox.setHgrow(mainFolderField, Priority.ALWAYS);
        Label mainLabel = new Label(Translations.text("organize.noCategory"));
        mainLabel.setMinWidth(120);
        mainLabel.setMaxWidth(120);
        Button mainBrowse = new Button(Translations.text("organize.browse"));
        mainBrowse.setOnAction(event -> {
            DirectoryChooser chooser = new DirectoryChooser();
            chooser.setTitle(Translations.text("organize.mainFolder.title"));
            File chosen = chooser.showDialog(window);
            if (chosen != null) {
                mainFolderField.setText(chosen.getAbsolutePath());
            }
        });
        HBox mainRow = new HBox(8, mainLabel, mainFolderField, mainBrowse);
        mainRow.setAlignment(Pos.CENTER_LEFT);

        // Rebuilds the destinations box with the main row first, then one row per distinct
        // non-blank category in table order. A field is reused from categoryFields; a new one
        // starts with the remembered path or defaultFolder plus the category name, so "Work" under
        // /out becomes "/out/Work".
        Runnable refreshDestinations = () -> {
            LinkedHashSet<String> usedCategories = new LinkedHashSet<>();
            for (MailboxRow row : rows) {
                String category = row.category.get().trim();
                if (!category.isEmpty()) {
                    usedCategories.add(category);
                }
            }
            destinations.getChildren().clear();
            destinations.getChildren().add(mainRow);
            for (String category : usedCategories) {
                TextField field = categoryFields.computeIfAbsent(category,
                        name -> new TextField(remembered.getOrDefault(name, defaultFolder.resolve(name).toString())));
                HBox.setHgrow(field, Priority.ALWAYS);
                Label categoryLabel = new Label(category);
                categoryLabel.setMinWidth(120);
                categoryLabel.setMaxWidth(120);
                Button browse = new Button(Translations.text("organize.browse"));
                browse.setOnAction(event -> {
                    DirectoryChooser chooser = new DirectoryChooser();
                    chooser.setTitle(Translations.text("organize.destFor", category));
                    File chosen = chooser.showDialog(window);
                    if (chosen != null) {
                        field.setText(chosen.getAbsolutePath());
                    }
                });
                HBox row = new HBox(8, categoryLabel, field, browse);
                row.setAlignment(Pos.CENTER_LEFT);
                destinations.getChildren().add(row);
            }
        };
        // Rows are added only in the constructor, so one listener per row covers every later edit.
        rows.forEach(row -> row.category.addListener((obs, oldValue, newValue) -> refreshDestinations.run()));
        // Runs once now so remembered assignments show their destination rows at once.
        refreshDestinations.run();

        root = new VBox(12, step3Label, sub, table, destLabel, destinations);
        root.getStyleClass().add("card");
        // Keep the long description wrapping to the pane width as it changes.
        Runnable fitWrap = () -> {
            // The label's height is recomputed for the current width: the minimum is reset before
            // measuring, then set to the preferred height at width w so every wrapped line stays
            // visible.
            double w = Math.max(1, root.getWidth() - 34);
            sub.setMaxWidth(w);
            sub.setMinHeight(-1);
            sub.setMinHeight(sub.prefHeight(w));
        };
        root.widthProperty().addListener((obs, o, n) -> fitWrap.run());
    }

    VBox getRoot() {
        return root;
    }

    /**
     * Returns null as soon as a used category's folder field is blank, before anything is saved. A
     * blank main field falls back to defaultFolder. Otherwise it saves the used categories, every
     * row's assignment (a blank one clears the saved entry) and the main folder, then returns the
     * plan.
     */
    OrganizePlan buildPlan() {
        LinkedHashSet<Path> selectedSources = new LinkedHashSet<>();
        Map<String, Path> destinations = new LinkedHashMap<>();
        LinkedHashMap<String, String> usedCategories = new LinkedHashMap<>();
        LinkedHashMap<String, String> mailboxCategories = new LinkedHashMap<>();
        String mainText = mainFolderField.getText().trim();
        Path mainFolder = mainText.isEmpty() ? defaultFolder : Path.of(mainText);
        for (MailboxRow row : rows) {
            String category = row.category.get().trim();
            mailboxCategories.put(row.mailbox, category);
            Path destination;
            if (category.isEmpty()) {
                destination = mainFolder;
            } else {
                TextField field = categoryFields.get(category);
                // Uses the category's field when it exists; otherwise it falls back to
                // defaultFolder plus the category name.
                String text = field != null ? field.getText().trim() : defaultFolder.resolve(category).toString();
                if (text.isEmpty()) {
                    return null;
                }
                destination = Path.of(text);
                usedCategories.put(category, text);
            }
            destinations.put(row.mailbox, destination);
            // The LinkedHashSet keeps the first order and drops any source path listed under more
            // than one mailbox.
            for (String source : sourcesByMailbox.get(row.mailbox)) {
                selectedSources.add(Path.of(source));
            }
        }
        // Choices are saved on every successful build, so the next pane starts from them.
        CategoryStore.saveCategories(usedCategories);
        CategoryStore.saveMailboxCategories(mailboxCategories);
        CategoryStore.saveMainDestination(mainFolder.toString());
        return new OrganizePlan(selectedSources, destinations, mainFolder);
    }
}

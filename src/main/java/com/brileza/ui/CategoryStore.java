/*
 * Keeps three pieces of GUI state between runs in a folder under the user's home directory: a map
 * from category to destination folder, a map from mailbox to category, and a single main
 * destination path. The two maps are stored as Properties files, and each save first reads the
 * current file, merges the new entries into it and rewrites the whole file, so entries that are
 * not mentioned survive. Every read and write swallows its exceptions. A missing or unreadable
 * file reads as empty or null, and a failed write is dropped without notice.
 */
package com.brileza.ui;

import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Disk persistence for the small pieces of state the GUI remembers between
 * runs: category destinations, per-mailbox category assignments, and the main
 * destination folder. Kept as plain {@code Properties}/plain-text files under
 * the user's home directory.
 */
final class CategoryStore {
    /**
     * Resolved once, when the class loads, from the user.home system property; all three files sit
     * directly inside this folder.
     */
    private static final Path appDir = Path.of(System.getProperty("user.home"), ".brileza");
    private static final Path categoriesFile = appDir.resolve("categories.properties");
    private static final Path mailboxCategoriesFile = appDir.resolve("mailbox-categories.properties");
    private static final Path mainDestinationFile = appDir.resolve("main-destination.txt");

    private CategoryStore() {}

    /**
     * Returns the trimmed file text, or null when the file is absent, blank or unreadable, so
     * callers treat null as nothing remembered; a file holding "  /data/mail \n" yields
     * "/data/mail".
     */
    static String readMainDestination() {
        try {
            if (!Files.exists(mainDestinationFile)) {
                return null;
            }
            String text = Files.readString(mainDestinationFile).trim();
            return text.isBlank() ? null : text;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * A null or blank path returns early, so it never overwrites a saved path; the folder is
     * created first because it may not exist on the first run.
     */
    static void saveMainDestination(String path) {
        if (path == null || path.isBlank()) {
            return;
        }
        try {
            Files.createDirectories(appDir);
            Files.writeString(mainDestinationFile, path.trim());
        } catch (Exception ignored) {
            // best effort
        }
    }

    static LinkedHashMap<String, String> readCategories() {
        return readProperties(categoriesFile);
    }

    /**
     * An empty map leaves the file untouched. Saved entries are kept, and entries with a blank key
     * or value are skipped; keys are trimmed, values are stored as given. With {Work=/a} on disk
     * and the input {" Home "="/b", "X"=""}, the result is {Work=/a, Home=/b}.
     */
    static void saveCategories(Map<String, String> categoryToDestination) {
        if (categoryToDestination.isEmpty()) {
            return;
        }
        LinkedHashMap<String, String> merged = readProperties(categoriesFile);
        categoryToDestination.forEach((category, destination) -> {
            if (category != null && !category.isBlank() && destination != null && !destination.isBlank()) {
                merged.put(category.trim(), destination);
            }
        });
        writeProperties(categoriesFile, merged, "BrileZa remembered category destinations");
    }

    static LinkedHashMap<String, String> readMailboxCategories() {
        return readProperties(mailboxCategoriesFile);
    }

    /**
     * Unlike saveCategories, a null or blank category removes the mailbox's entry, so clearing a
     * category in the table also forgets it. Mailbox keys are stored untrimmed, categories
     * trimmed.
     */
    static void saveMailboxCategories(Map<String, String> mailboxToCategory) {
        if (mailboxToCategory.isEmpty()) {
            return;
        }
        LinkedHashMap<String, String> merged = readProperties(mailboxCategoriesFile);
        mailboxToCategory.forEach((mailbox, category) -> {
            if (mailbox == null || mailbox.isBlank()) {
                return;
            }
            if (category == null || category.isBlank()) {
                merged.remove(mailbox);
            } else {
                merged.put(mailbox, category.trim());
            }
        });
        writeProperties(mailboxCategoriesFile, merged, "BrileZa remembered mailbox categories");
    }

    /**
     * Properties keeps no order, so keys are sorted alphabetically and the LinkedHashMap hands
     * that order to callers. Entries are copied only after a successful load, so a load failure
     * yields an empty map.
     */
    private static LinkedHashMap<String, String> readProperties(Path file) {
        LinkedHashMap<String, String> result = new LinkedHashMap<>();
        try {
            if (Files.exists(file)) {
                Properties properties = new Properties();
                try (Reader reader = Files.newBufferedReader(file)) {
                    properties.load(reader);
                }
                properties.stringPropertyNames().stream()
                        .sorted()
                        .forEach(name -> result.put(name, properties.getProperty(name)));
            }
        } catch (Exception ignored) {
            // start empty if remembered choices are unreadable
        }
        return result;
    }

    /**
     * Creates the parent folder, copies every entry into a Properties object and stores it with
     * the comment as the file's header line.
     */
    private static void writeProperties(Path file, Map<String, String> values, String comment) {
        try {
            Files.createDirectories(file.getParent());
            Properties properties = new Properties();
            values.forEach(properties::setProperty);
            try (Writer writer = Files.newBufferedWriter(file)) {
                properties.store(writer, comment);
            }
        } catch (Exception ignored) {
            // best effort
        }
    }
}

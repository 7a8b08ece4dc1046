/*
 * Turns a folder cleanup report into wording in the user's language, one short form and one for
 * the blocked screen, each picked by the report's issue kind through Translations keys. Both
 * methods work out the path name the same way, and only the not-a-folder and missing-drive texts
 * pass it on as an argument. A helper also shortens long path strings for display.
 */
package com.brileza.ui;

import com.brileza.core.cleanup.FolderCleanup.CleanupReport;
import com.brileza.core.cleanup.FolderCleanup.IssueKind;
import com.brileza.core.i18n.Translations;

/**
 * The wording that explains a problem with a folder, in one place and the user's
 * own language.
 */
final class FolderIssueTexts {

    private FolderIssueTexts () {
        // nothing to build
    }

    /** The short wording for a folder problem. */
    static String folderMessage (CleanupReport report) {
        // A null path gives an empty name; NOT_FOLDER uses only the last element, so
        // /data/notes.txt becomes notes.txt, while other kinds, and root paths with no file name,
        // keep the full path.
        String name = report.path() == null ? ""
                : report.kind() == IssueKind.NOT_FOLDER
                        && report.path().getFileName() != null
                        ? report.path().getFileName().toString()
                        : report.path().toString();
        // The switch expression has no default, so every IssueKind constant needs a case here, and
        // a new constant stops compilation until one is added.
        return switch (report.kind()) {
            case BLOCKED -> Translations.text("ui.folder.blocked");
            case NOT_FOLDER -> Translations.text("ui.folder.notFolder", name);
            case READ_ONLY -> Translations.text("ui.folder.readOnly");
            case NO_DRIVE -> Translations.text("ui.folder.noDrive", name);
            case NO_PERMISSION -> Translations.text("ui.folder.noPermission");
            case FULL -> Translations.text("ui.folder.full");
            case TOO_LONG -> Translations.text("ui.folder.tooLong");
            case OTHER_PROBLEM -> Translations.text("ui.folder.otherProblem");
        };
    }

    /** The blocked-screen wording, in the user's own language. */
    static String blockedMessage (CleanupReport report) {
        String name = report.path() == null ? ""
                : report.kind() == IssueKind.NOT_FOLDER
                        && report.path().getFileName() != null
                        ? report.path().getFileName().toString()
                        : report.path().toString();
        return switch (report.kind()) {
            case BLOCKED ->
                    Translations.text("ui.blocked.body");
            case NOT_FOLDER ->
                    Translations.text("ui.blocked.notFolder", name);
            case READ_ONLY ->
                    Translations.text("ui.blocked.readOnly");
            case NO_DRIVE ->
                    Translations.text("ui.blocked.noDrive", name);
            case NO_PERMISSION ->
                    Translations.text("ui.blocked.noPermission");
            case FULL ->
                    Translations.text("ui.blocked.full");
            case TOO_LONG ->
                    Translations.text("ui.blocked.tooLong");
            // String.valueOf turns a null log directory into the text "null" rather than throwing.
            case OTHER_PROBLEM ->
                    Translations.text("ui.blocked.otherProblem",
                            String.valueOf(AppLogger.logDirectory()));
        };
    }

    /**
     * Shortens a long path for display, keeping its start and its end.
     */
    static String abbreviate (String path) {
        // Null and paths of 160 characters or fewer come back unchanged; a 200-character path
        // keeps characters 0–69 and 130–199, giving 143 characters with the joiner.
        if (path == null || path.length() <= 160) {
            return path;
        }
        return path.substring(0, 70) + " … " + path.substring(path.length() - 70);
    }
}

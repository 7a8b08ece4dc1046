package com.brileza.core.cleanup;

import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;

/**
 * Tells whether an archive can be written into a folder, existing or still to be created, and
 * if not, the first thing in the way.
 */
public final class FolderCleanup {

    /** What keeps an archive from being written. */
    public enum IssueKind {
        BLOCKED, NOT_FOLDER, READ_ONLY, NO_DRIVE, NO_PERMISSION, FULL, TOO_LONG, OTHER_PROBLEM
    }

    /** The problem found and the path it concerns (for NOT_FOLDER the file in the way). */
    public record CleanupReport(Path path, IssueKind kind) {
    }

    /** Most file systems take names of at most 255 characters. */
    private static final int MAX_NAME = 255;
    /** Without long-path support Windows stops at 260 characters; Linux and macOS take far more. */
    private static final int MAX_PATH =
            System.getProperty("os.name", "").startsWith("Windows") ? 260 : 4096;
    /** Less than this free and even a few messages would not fit. */
    private static final long MIN_FREE = 1024L * 1024;

    private FolderCleanup() {
    }

    /** Null when an archive can be written in folder, else the first problem found. */
    public static CleanupReport findProblem(Path folder) {
        try {
            Path target = folder.toAbsolutePath().normalize();
            Path root = target.getRoot();
            if (root == null || !Files.exists(root)) {
                return new CleanupReport(folder, IssueKind.NO_DRIVE);
            }
            // Walks down from the drive to the nearest folder that exists; anything below it is
            // created when the archive is written.
            Path existing = root;
            for (Path name : target) {
                Path next = existing.resolve(name);
                if (!Files.exists(next)) {
                    break;
                }
                if (!Files.isDirectory(next)) {
                    return new CleanupReport(next, IssueKind.NOT_FOLDER);
                }
                existing = next;
            }
            for (Path name : target) {
                if (name.toString().length() > MAX_NAME) {
                    return new CleanupReport(folder, IssueKind.TOO_LONG);
                }
            }
            if (target.toString().length() > MAX_PATH) {
                return new CleanupReport(folder, IssueKind.TOO_LONG);
            }
            if (!Files.isReadable(existing) || !Files.isExecutable(existing)) {
                return new CleanupReport(folder, IssueKind.NO_PERMISSION);
            }
            FileStore store = Files.getFileStore(existing);
            if (store.isReadOnly() || !Files.isWritable(existing)) {
                return new CleanupReport(folder, IssueKind.READ_ONLY);
            }
            // The permissions allow writing, so a refusal here comes from elsewhere, such as
            // security software guarding the folder.
            try {
                Files.delete(Files.createTempFile(existing, ".brileza-probe", ".tmp"));
            } catch (AccessDeniedException e) {
                return new CleanupReport(folder, IssueKind.BLOCKED);
            }
            if (store.getUsableSpace() < MIN_FREE) {
                return new CleanupReport(folder, IssueKind.FULL);
            }
            return null;
        } catch (IOException | InvalidPathException | SecurityException e) {
            return new CleanupReport(folder, IssueKind.OTHER_PROBLEM);
        }
    }
}

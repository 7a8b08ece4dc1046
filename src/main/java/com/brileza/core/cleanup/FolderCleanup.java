package com.brileza.core.cleanup;

import java.nio.file.Path;

/** SKELETON: being filled in. */
public final class FolderCleanup {
    public enum IssueKind { BLOCKED, NOT_FOLDER, READ_ONLY, NO_DRIVE, NO_PERMISSION, FULL, TOO_LONG, OTHER_PROBLEM }
    public record CleanupReport(Path path, IssueKind kind) { }
    public static CleanupReport findProblem(Path folder) { return null; }
}

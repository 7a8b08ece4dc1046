/*
 * Tests FolderCleanup.findProblem, which returns null when a path can take an archive. Otherwise
 * it returns a CleanupReport naming the offending path and an IssueKind. The tests cover a
 * writable folder, a folder still to be made, a regular file in the way, and names or paths that
 * are too long.
 */
package com.brileza.core.cleanup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.brileza.core.cleanup.FolderCleanup.CleanupReport;
import com.brileza.core.cleanup.FolderCleanup.IssueKind;

class FolderCleanupTest {

    @TempDir
    Path dir;

    @Test
    void existingAndNewFoldersCanTakeAnArchive() throws Exception {
        assertNull(FolderCleanup.findProblem(dir));
        // A path whose folders do not exist yet is also accepted.
        assertNull(FolderCleanup.findProblem(dir.resolve("new").resolve("deeper")));
        // The probe file is gone again.
        try (var left = Files.list(dir)) {
            // The temp folder is empty afterwards, so neither the probe nor the new/deeper folders
            // stay behind.
            assertEquals(0, left.count());
        }
    }

    @Test
    void aFileOnTheWayIsNamed() throws Exception {
        Path file = Files.writeString(dir.resolve("notes.txt"), "x");
        assertEquals(new CleanupReport(file, IssueKind.NOT_FOLDER), FolderCleanup.findProblem(file));
        // For a path below a file, the report names the file in the way, not the requested path.
        assertEquals(new CleanupReport(file, IssueKind.NOT_FOLDER),
                FolderCleanup.findProblem(file.resolve("archive").resolve("2020")));
    }

    @Test
    void overlongNamesAndPathsAreTooLong() {
        // A single name of 256 characters.
        Path longName = dir.resolve("n".repeat(256));
        assertEquals(IssueKind.TOO_LONG, FolderCleanup.findProblem(longName).kind());
        Path longPath = dir;
        // Twenty names of 250 characters each, about 5000 characters in all: each name alone is
        // accepted, but the whole path is too long.
        for (int i = 0; i < 20; i++) {
            longPath = longPath.resolve("d".repeat(250));
        }
        assertEquals(IssueKind.TOO_LONG, FolderCleanup.findProblem(longPath).kind());
    }
}

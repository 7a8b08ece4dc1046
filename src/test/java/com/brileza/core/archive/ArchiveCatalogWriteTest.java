/*
 * Runs ArchiveCatalog scan and then write on one catalog, over a sources folder in a temp dir.
 * Each run collects the scanned entries' sources into an ordered set and passes them to write with
 * a map from mailbox name to target folder, plus a default folder. write returns a WriteResult
 * with the written paths, the file count and the trial-cap state. A second run into the same
 * folders checks that mail already written is not written again.
 */
package com.brileza.core.archive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Scan, then write, as the window runs them one after the other on one catalog. */
class ArchiveCatalogWriteTest {

    @TempDir
    Path dir;

    /**
     * n must be a single digit because it fills the last digit of the minute: n = 3 gives
     * 10:03:00. The Message-ID differs for each n, which keeps the messages distinct.
     */
    private static String mail(int n) {
        return "From: a@b.example\nMessage-ID: <" + n + "@b.example>\nSubject: Note " + n
                + "\nDate: Mon, 1 Jan 2018 10:0" + n + ":00 +0000\n\nbody " + n + "\n";
    }

    /** One catalog's scan of the sources, then its write; the catalog is closed after. */
    private ArchiveCatalog.WriteResult run(int cap, boolean cancelAtFirstMessage) throws Exception {
        ArchiveCatalog catalog = new ArchiveCatalog();
        try {
            List<String> log = new ArrayList<>();
            List<ArchiveCatalog.ArchiveEntry> found = catalog.scan(
                    List.of(new ArchiveCatalog.SourceItem(dir.resolve("sources"), "")), log::add);
            // A LinkedHashSet drops a path listed by two entries and keeps the scan order.
            LinkedHashSet<Path> sources = new LinkedHashSet<>();
            found.forEach(entry -> entry.sources().forEach(s -> sources.add(Path.of(s))));
            if (cancelAtFirstMessage) {
                // Cancels on the first progress step, so the write stops after one message.
                catalog.setProgressListener(step -> catalog.cancel());
            }
            // Mailbox work goes to Work, and any other mailbox, here private, goes to Main. A cap
            // of 0 sets no limit, as the three-file first run shows.
            return catalog.write(sources, Map.of("work", dir.resolve("Work")), dir.resolve("Main"),
                    log::add, cap);
        } finally {
            catalog.close();
        }
    }

    @Test
    void eachMailboxGoesToItsFolderAndASecondRunAddsNothing() throws Exception {
        Files.createDirectories(dir.resolve("sources/private"));
        Files.writeString(dir.resolve("sources/work.mbox"),
                "From x\n" + mail(1) + "\nFrom x\n" + mail(2), StandardCharsets.UTF_8);
        Files.writeString(dir.resolve("sources/private/3.eml"), mail(3), StandardCharsets.UTF_8);

        ArchiveCatalog.WriteResult first = run(0, false);
        // The folder of .eml files sorts before work.mbox, so its mailbox is written first.
        assertEquals(List.of(dir.resolve("Main"), dir.resolve("Work")), first.writtenPaths());
        // Two messages come from the mbox and one from the eml, all dated 2018, hence the
        // archive/2018 folders checked below.
        assertEquals(3, first.fileCount());
        assertFalse(first.trialCapReached());
        try (var work = Files.list(dir.resolve("Work/archive/2018"));
             var main = Files.list(dir.resolve("Main/archive/2018"))) {
            assertEquals(2, work.count());
            assertEquals(1, main.count());
        }

        // A fresh catalog over the same sources and folders writes nothing, since every message is
        // already in its target.
        assertEquals(0, run(0, false).fileCount());
    }

    @Test
    void trialCapAndCancelStopTheWriteWithTheResultSoFar() throws Exception {
        Files.createDirectories(dir.resolve("sources"));
        Files.writeString(dir.resolve("sources/work.mbox"),
                "From x\n" + mail(1) + "\nFrom x\n" + mail(2) + "\nFrom x\n" + mail(3),
                StandardCharsets.UTF_8);

        // Cap 1 over three messages gives one file, sets the cap flag and echoes the cap back.
        ArchiveCatalog.WriteResult capped = run(1, false);
        assertEquals(1, capped.fileCount());
        assertTrue(capped.trialCapReached());
        assertEquals(1, capped.trialCap());

        ArchiveCatalog.WriteResult cancelled = run(0, true);
        // Cancel keeps the file written before it, and does not count as reaching the cap.
        assertEquals(1, cancelled.fileCount());
        assertFalse(cancelled.trialCapReached());
    }
}

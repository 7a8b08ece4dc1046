package com.brileza.core.archive;

import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Finds the mailboxes in the chosen folders, drives, mail files and compressed archives (scan),
 * then writes their mail into archive folders (write). SKELETON: being filled in.
 */
public final class ArchiveCatalog {

    /** A folder, drive or file the user added, with the label shown in front of it. */
    public record SourceItem(Path path, String label) {
    }

    /** One mailbox found by the scan, with the paths of its sources. */
    public record ArchiveEntry(String mailbox, int sourceCount, List<String> sources) {
    }

    /** The figures of one write run. */
    public record WriteResult(long sourceBytes, double elapsed, long archiveBytes, int fileCount,
                              List<Path> writtenPaths, boolean trialCapReached, int trialCap) {
    }

    /** Asks for the password of an encrypted archive; null skips that archive. */
    @FunctionalInterface
    public interface PasswordPrompt {
        char[] ask(Path archive, boolean retry);
    }

    public void setPasswordPrompt(PasswordPrompt prompt) {
        throw new UnsupportedOperationException("skeleton");
    }

    public void setProgressListener(Consumer<String> listener) {
        throw new UnsupportedOperationException("skeleton");
    }

    public List<ArchiveEntry> scan(List<SourceItem> items, Consumer<String> log) throws Exception {
        throw new UnsupportedOperationException("skeleton");
    }

    public WriteResult write(Collection<Path> sources, Map<String, Path> destinations, Path mainFolder,
                             Consumer<String> log, int cap) throws Exception {
        throw new UnsupportedOperationException("skeleton");
    }

    public void cancel() {
        throw new UnsupportedOperationException("skeleton");
    }

    public boolean cancelled() {
        throw new UnsupportedOperationException("skeleton");
    }

    public void close() {
        throw new UnsupportedOperationException("skeleton");
    }

    public static void sweepTempFiles() {
        throw new UnsupportedOperationException("skeleton");
    }
}

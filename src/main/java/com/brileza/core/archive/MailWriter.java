package com.brileza.core.archive;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Writes the messages of one write run into archive folders. SKELETON: being filled in.
 */
final class MailWriter {

    MailWriter(Consumer<String> log, Consumer<String> progress, BooleanSupplier cancelled, int cap) {
        throw new UnsupportedOperationException("skeleton");
    }

    /**
     * Writes every message of one source (a .pst/.ost/.mbox file, a folder holding .eml/.msg
     * files, or one .eml/.msg file) into folder; returns false when the run must stop (cap
     * reached or cancelled).
     */
    boolean writeSource(Path source, Path folder) throws IOException {
        throw new UnsupportedOperationException("skeleton");
    }

    long sourceBytes() { throw new UnsupportedOperationException("skeleton"); }
    long archiveBytes() { throw new UnsupportedOperationException("skeleton"); }
    int fileCount() { throw new UnsupportedOperationException("skeleton"); }
    List<Path> writtenPaths() { throw new UnsupportedOperationException("skeleton"); }
    boolean capReached() { throw new UnsupportedOperationException("skeleton"); }
}

package com.brileza.core.archive;

import com.brileza.core.i18n.Translations;
import com.github.junrar.exception.UnsupportedRarV5Exception;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UncheckedIOException;
import java.nio.channels.ClosedByInterruptException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Stream;

/**
 * Finds the mailboxes in the chosen folders, drives, mail files and compressed archives (scan),
 * then writes their mail into archive folders (write).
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

    private static final String TEMP_PREFIX = "brileza-";

    private volatile boolean cancelled;
    private volatile PasswordPrompt prompt;
    private volatile Consumer<String> progress = step -> { };
    private volatile Path tempDir;
    // Kept from scan for write, which sends each source to its mailbox's folder.
    private final Map<Path, String> mailboxes = new HashMap<>();
    private final Map<String, List<String>> found = new LinkedHashMap<>();
    // An unpacked archive's folder has a made-up name, so mail at its top takes the archive's.
    private final Map<Path, String> unpackRoots = new HashMap<>();
    private Consumer<String> log = line -> { };
    private int unpacked;

    public void setPasswordPrompt(PasswordPrompt prompt) {
        this.prompt = prompt;
    }

    public void setProgressListener(Consumer<String> listener) {
        progress = listener == null ? step -> { } : listener;
    }

    public List<ArchiveEntry> scan(List<SourceItem> items, Consumer<String> log) throws Exception {
        this.log = log;
        for (SourceItem item : items) {
            if (cancelled) {
                break;
            }
            Path path = item.path().toAbsolutePath().normalize();
            if (Files.isDirectory(path)) {
                walk(path);
            } else if (Files.isRegularFile(path)) {
                take(path, true);
            } else {
                log.accept(Translations.text("archive.missing", path));
            }
        }
        List<ArchiveEntry> entries = new ArrayList<>();
        found.forEach((box, paths) -> entries.add(new ArchiveEntry(box, paths.size(), List.copyOf(paths))));
        return entries;
    }

    private void walk(Path dir) {
        progress.accept(Translations.text("archive.reading", dir));
        List<Path> children;
        try (Stream<Path> list = Files.list(dir)) {
            children = list.sorted().toList();
        } catch (IOException | UncheckedIOException e) {
            if (!cancelled) {
                log.accept(Translations.text("archive.unreadable", dir, why(e)));
            }
            return;
        }
        for (Path child : children) {
            if (cancelled) {
                return;
            }
            // Links to folders are not followed, so a link back up cannot loop forever.
            if (Files.isDirectory(child, LinkOption.NOFOLLOW_LINKS)) {
                walk(child);
            } else if (isMessage(child)) {
                add(dir, unpackRoots.getOrDefault(dir, nameOf(dir)));
            } else if (Files.isRegularFile(child)) {
                take(child, false);
            }
        }
    }

    private void take(Path file, boolean item) {
        String name = file.getFileName().toString();
        String lower = name.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".pst") || lower.endsWith(".ost") || lower.endsWith(".mbox")) {
            add(file, name.substring(0, name.lastIndexOf('.')));
        } else if (item && isMessage(file)) {
            add(file, nameOf(file.getParent()));
        } else if (Unpacker.suffix(name) != null) {
            unpack(file, name);
        }
    }

    private void unpack(Path archive, String name) {
        progress.accept(Translations.text("archive.unpacking", name));
        Path into;
        try {
            if (tempDir == null) {
                tempDir = Files.createTempDirectory(tmp(), TEMP_PREFIX).toAbsolutePath();
            }
            into = Files.createDirectory(tempDir.resolve(String.valueOf(++unpacked)));
            Unpacker unpacker = new Unpacker(into, this::cancelled, log);
            for (char[] password = null; ; ) {
                try {
                    unpacker.unpack(archive, password);
                    break;
                } catch (Unpacker.PasswordNeeded e) {
                    PasswordPrompt ask = prompt;
                    // A first password is asked with retry false, every later one after a wrong one.
                    password = ask == null || cancelled ? null : ask.ask(archive, password != null);
                    if (password == null || cancelled) {
                        if (!cancelled) {
                            log.accept(Translations.text("archive.skipped", name));
                        }
                        return;
                    }
                    // What a wrong password unpacked is garbage.
                    delete(into);
                    Files.createDirectories(into);
                }
            }
        } catch (UnsupportedRarV5Exception e) {
            log.accept(Translations.text("archive.rar5", name));
            return;
        } catch (Exception e) {
            // A cancel breaks off the I/O; that is no damage to report.
            if (!cancelled) {
                log.accept(Translations.text("archive.failed", name, why(e)));
            }
            return;
        }
        if (!cancelled) {
            unpackRoots.put(into, Unpacker.baseName(name));
            walk(into);
        }
    }

    private void add(Path source, String mailbox) {
        if (mailboxes.putIfAbsent(source, mailbox) == null) {
            found.computeIfAbsent(mailbox, box -> new ArrayList<>()).add(source.toString());
            log.accept(Translations.text("archive.found", mailbox, source));
        }
    }

    static boolean isMessage(Path file) {
        String lower = file.getFileName().toString().toLowerCase(Locale.ROOT);
        return lower.endsWith(".eml") || lower.endsWith(".msg");
    }

    // A drive root has no file name; its own text (C:\ or /) stands in.
    private static String nameOf(Path dir) {
        return dir.getFileName() == null ? dir.toString() : dir.getFileName().toString();
    }

    static String why(Exception e) {
        return e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
    }

    public WriteResult write(Collection<Path> sources, Map<String, Path> destinations, Path mainFolder,
                             Consumer<String> log, int cap) throws Exception {
        long start = System.nanoTime();
        MailWriter writer = new MailWriter(log, progress, this::cancelled, cap);
        try {
            for (Path source : sources) {
                String mailbox = mailboxes.get(source);
                Path folder = mailbox == null ? null : destinations.get(mailbox);
                if (!writer.writeSource(source, folder == null ? mainFolder : folder)) {
                    break;
                }
            }
        } catch (ClosedByInterruptException | InterruptedIOException e) {
            // the cancel button's interrupt: the result so far stands
        } catch (Exception e) {
            if (!cancelled) {
                throw e;
            }
        }
        double elapsed = Math.round((System.nanoTime() - start) / 1e8) / 10.0;
        return new WriteResult(writer.sourceBytes(), elapsed, writer.archiveBytes(), writer.fileCount(),
                writer.writtenPaths(), writer.capReached(), cap);
    }

    public void cancel() {
        cancelled = true;
    }

    public boolean cancelled() {
        return cancelled;
    }

    public void close() {
        Path dir = tempDir;
        tempDir = null;
        if (dir != null) {
            delete(dir);
        }
    }

    /** Deletes what earlier runs left in the temporary folder when they did not end cleanly. */
    public static void sweepTempFiles() {
        long dayAgo = System.currentTimeMillis() - 24L * 60 * 60 * 1000;
        try (Stream<Path> list = Files.list(tmp())) {
            list.filter(p -> p.getFileName().toString().startsWith(TEMP_PREFIX)
                            && Files.isDirectory(p, LinkOption.NOFOLLOW_LINKS)
                            && p.toFile().lastModified() < dayAgo)
                    .forEach(ArchiveCatalog::delete);
        } catch (IOException | RuntimeException e) {
            // quietly: the next start tries again
        }
    }

    // Read each time, not cached as Files.createTempDirectory(prefix) does, so the sweep and the
    // catalog always agree on the folder.
    private static Path tmp() {
        return Path.of(System.getProperty("java.io.tmpdir"));
    }

    private static void delete(Path root) {
        try (Stream<Path> all = Files.walk(root)) {
            all.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException | UncheckedIOException e) {
            // quietly: what is left goes with a later sweep
        }
    }
}

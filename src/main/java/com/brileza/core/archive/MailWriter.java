package com.brileza.core.archive;

import static com.brileza.core.i18n.Translations.text;

import com.pff.PSTException;
import com.pff.PSTFile;
import com.pff.PSTFolder;
import com.pff.PSTMessage;
import com.pff.PSTObject;
import jakarta.mail.internet.MimeMessage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.stream.Stream;

/**
 * Writes the messages of one write run into archive folders as .eml files under archive/&lt;year&gt;
 * or archive/undated; the folder's index keeps each archived message's key, so that a later run
 * over the same sources only adds new mail.
 */
final class MailWriter {

    private static final String INDEX = ".brileza-index";
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss");
    private static final long PROGRESS_NANOS = 250_000_000L;

    private final Consumer<String> log;
    private final Consumer<String> progress;
    private final BooleanSupplier cancelled;
    private final int cap;
    /** The keys of each folder's index, read once: several mailboxes may share one folder. */
    private final Map<Path, Set<String>> indexes = new HashMap<>();
    private final Set<Path> written = new LinkedHashSet<>();
    private long sourceBytes;
    private long archiveBytes;
    private int fileCount;
    private boolean capReached;

    // the source being written
    private Path folder;
    private Set<String> known;
    private String name;
    private int count;
    private long lastProgress;

    MailWriter(Consumer<String> log, Consumer<String> progress, BooleanSupplier cancelled, int cap) {
        this.log = log;
        this.progress = progress;
        this.cancelled = cancelled;
        this.cap = cap;
    }

    /**
     * Writes every message of one source (a .pst/.ost/.mbox file, a folder holding .eml/.msg
     * files, or one .eml/.msg file) into folder; returns false when the run must stop (cap
     * reached or cancelled).
     */
    boolean writeSource(Path source, Path folder) throws IOException {
        Files.createDirectories(folder);
        Path index = folder.resolve(INDEX);
        if (Files.notExists(index)) {
            Files.createFile(index);
        }
        this.folder = folder;
        known = indexes.get(folder);
        if (known == null) {
            known = new HashSet<>(Files.readAllLines(index, StandardCharsets.UTF_8));
            indexes.put(folder, known);
        }
        name = source.getFileName().toString();
        count = 0;
        lastProgress = System.nanoTime() - PROGRESS_NANOS;
        boolean go = true;
        if (Files.isDirectory(source)) {
            List<Path> files;
            try (Stream<Path> list = Files.list(source)) {
                files = list.filter(p -> Files.isRegularFile(p) && ArchiveCatalog.isMessage(p))
                        .sorted(Comparator.comparing(p -> p.getFileName().toString())).toList();
            }
            for (Path file : files) {
                sourceBytes += Files.size(file);
            }
            for (int i = 0; go && i < files.size(); i++) {
                go = single(files.get(i));
            }
        } else {
            sourceBytes += Files.size(source);
            go = is(source, ".pst") || is(source, ".ost") ? pst(source)
                    : is(source, ".mbox") ? mbox(source) : single(source);
        }
        log.accept(text("write.source", name, count));
        return go;
    }

    long sourceBytes() {
        return sourceBytes;
    }

    long archiveBytes() {
        return archiveBytes;
    }

    int fileCount() {
        return fileCount;
    }

    List<Path> writtenPaths() {
        return new ArrayList<>(written);
    }

    boolean capReached() {
        return capReached;
    }

    private static boolean is(Path file, String extension) {
        return file.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(extension);
    }

    /** One .msg file, converted, or one .eml file as it is. */
    private boolean single(Path file) throws IOException {
        return next(() -> is(file, ".msg") ? MimeConverter.fromMsg(file) : Files.readAllBytes(file));
    }

    private boolean pst(Path source) throws IOException {
        PSTFile pst = null;
        try {
            pst = new PSTFile(source.toFile());
            return folder(pst.getRootFolder());
        } catch (PSTException e) {
            throw new IOException(e.getMessage(), e);
        } finally {
            if (pst != null) {
                pst.close(); // frees its RandomAccessFile, which would keep the file locked on Windows
            }
        }
    }

    /**
     * Writes the mail of one PST folder and its subfolders. Some folders of real files (search
     * folders, damaged ones) throw while being read: only that folder is skipped, not the file.
     */
    private boolean folder(PSTFolder pstFolder) throws IOException {
        while (true) {
            PSTObject item = read(pstFolder, pstFolder::getNextChild);
            if (item == null) {
                break;
            }
            if (item instanceof PSTMessage m && m.getMessageClass().regionMatches(true, 0, "IPM.Note", 0, 8)
                    && !next(() -> MimeConverter.fromPst(m))) {
                return false;
            }
        }
        List<PSTFolder> subFolders = read(pstFolder, pstFolder::getSubFolders);
        for (PSTFolder sub : subFolders == null ? List.<PSTFolder>of() : subFolders) {
            if (!folder(sub)) {
                return false;
            }
        }
        return true;
    }

    /** What read gives, or null after logging when the folder cannot be read. */
    private <T> T read(PSTFolder pstFolder, Callable<T> read) {
        try {
            return read.call();
        } catch (Exception e) {
            log.accept(text("write.folderFailed", name, pstFolder.getDisplayName(), ArchiveCatalog.why(e)));
            return null;
        }
    }

    /**
     * Splits an mbox file on its "From " lines and undoes the quoting of body lines that began
     * with "From " (one '&gt;' less on each ^&gt;+From line). Read as a stream: mbox files can be
     * larger than memory.
     */
    private boolean mbox(Path source) throws IOException {
        try (InputStream in = new BufferedInputStream(Files.newInputStream(source), 1 << 16)) {
            ByteArrayOutputStream message = null;
            for (byte[] line; (line = line(in)) != null; ) {
                String text = new String(line, StandardCharsets.ISO_8859_1);
                if (text.startsWith("From ")) {
                    if (message != null && !next(separated(message))) {
                        return false;
                    }
                    message = new ByteArrayOutputStream();
                } else if (message != null) {
                    int skip = text.matches("(?s)>+From .*") ? 1 : 0;
                    message.write(line, skip, line.length - skip);
                }
            }
            return message == null || next(separated(message));
        }
    }

    /** The message without the blank line that separates it from the next one in the mbox. */
    private static Callable<byte[]> separated(ByteArrayOutputStream message) {
        byte[] b = message.toByteArray();
        int n = b.length;
        int cut = n < 2 || b[n - 1] != '\n' ? 0 : b[n - 2] == '\n' ? 1
                : n > 3 && b[n - 2] == '\r' && b[n - 3] == '\n' ? 2 : 0;
        return () -> Arrays.copyOf(b, n - cut);
    }

    /** The next line with its line break, or null at the end. */
    private static byte[] line(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream(128);
        int b;
        while ((b = in.read()) != -1) {
            line.write(b);
            if (b == '\n') {
                break;
            }
        }
        return line.size() == 0 ? null : line.toByteArray();
    }

    /**
     * Reads one message and writes it unless the index knows it; a message that cannot be read
     * is logged and skipped. False when the run must stop.
     */
    private boolean next(Callable<byte[]> read) throws IOException {
        if (cancelled.getAsBoolean()) {
            return false;
        }
        byte[] raw;
        String key;
        Date date;
        String subject;
        try {
            raw = read.call();
            MimeMessage message = new MimeMessage(MimeConverter.SESSION, new ByteArrayInputStream(raw));
            String id = message.getMessageID();
            key = id == null || id.isBlank() ? "sha256:" + HexFormat.of().formatHex(
                    MessageDigest.getInstance("SHA-256").digest(raw)) : id.replaceAll("\\s+", "");
            date = message.getSentDate();
            subject = message.getSubject();
        } catch (Exception e) {
            log.accept(text("write.messageFailed", name, ArchiveCatalog.why(e)));
            return true;
        }
        if (known.contains(key)) {
            return true;
        }
        if (cap > 0 && fileCount >= cap) {
            capReached = true;
            return false;
        }
        Path dir = folder.resolve("archive");
        String base = safe(subject);
        if (date == null) {
            dir = dir.resolve("undated");
        } else {
            var local = date.toInstant().atZone(ZoneId.systemDefault());
            dir = dir.resolve(String.valueOf(local.getYear()));
            base = STAMP.format(local) + " " + base;
        }
        Files.createDirectories(dir);
        Path file = dir.resolve(base + ".eml");
        for (int n = 2; Files.exists(file); n++) {
            file = dir.resolve(base + " (" + n + ").eml");
        }
        Files.write(file, raw, StandardOpenOption.CREATE_NEW);
        Files.writeString(folder.resolve(INDEX), key + "\n", StandardCharsets.UTF_8, StandardOpenOption.APPEND);
        known.add(key);
        written.add(folder);
        archiveBytes += raw.length;
        fileCount++;
        count++;
        if (System.nanoTime() - lastProgress >= PROGRESS_NANOS) {
            lastProgress = System.nanoTime();
            progress.accept(text("write.progress", name, count));
        }
        return true;
    }

    /**
     * The subject as a file name on every system: no characters Windows forbids, no control
     * characters, one space between words, at most 60 characters, no trailing dot or space.
     */
    private static String safe(String subject) {
        String s = subject == null ? "" : subject.replaceAll("\\s+", " ")
                .replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "").replaceAll(" {2,}", " ").strip();
        if (s.length() > 60) {
            s = s.substring(0, Character.isHighSurrogate(s.charAt(59)) ? 59 : 60);
        }
        s = s.replaceAll("[. ]+$", "");
        return s.isEmpty() ? "no subject" : s;
    }
}

package com.brileza.ui;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

/**
 * Application-wide file logging helper. Creates a new log file per run in
 * {@code ~/.brileza/logs/} (or the {@code attic.logDir} directory) and
 * prunes old logs automatically.
 */
final class AppLogger {

    /**
     * The newly opened file counts among the 30 kept.
     */
    private static final int MAX_LOG_FILES = 30;
    /**
     * Lexical order of this stamp equals time order, which pruneOldLogs relies on. Two runs in the
     * same second share one file.
     */
    private static final DateTimeFormatter FILE_STAMP_FORMAT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss");
    private static final DateTimeFormatter TIME_FORMAT =
            DateTimeFormatter.ofPattern("HH:mm:ss");

    /**
     * Guarded by the class lock. reopen starts true so the first write opens a file.
     */
    private static Writer writer;
    private static boolean reopen = true;

    private AppLogger() { }

    /** Resolves the log directory ({@code attic.logDir} property or default). */
    static Path logDirectory() {
        String dir = System.getProperty("attic.logDir");
        if (dir != null && !dir.isBlank()) return Path.of(dir);
        return Path.of(System.getProperty("user.home"), ".brileza", "logs");
    }

    /**
     * Installs a default uncaught-exception handler that appends to the
     * current run log and then hands over to the previous handler.
     */
    static void installCrashLogging(String version) {
        appVersion = version;
        // The previous handler is captured before being replaced and still runs after logging.
        Thread.UncaughtExceptionHandler previous =
                Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            logError("uncaught on thread " + t.getName(), e);
            if (previous != null) previous.uncaughtException(t, e);
        });
    }

    private static String appVersion = "";

    /** Forces a new log file on the next write. */
    static synchronized void resetWriter() { closeWriter(); reopen = true; }

    /**
     * Synchronized so lines from different threads never interleave. Each line is flushed so a
     * crash leaves the log complete.
     */
    static synchronized void writeLine(String line) {
        try {
            Writer w = openWriter();
            if (w != null) {
                w.write(TIME_FORMAT.format(LocalDateTime.now())
                        + "  " + line + System.lineSeparator());
                w.flush();
            }
        } catch (IOException ignored) {
            // logging failures are ignored
        }
    }

    /** Writes a stack trace to the run log (throwable may be null). */
    static void logError(String context, Throwable error) {
        if (error == null) { writeLine("ERROR " + context); return; }
        StringWriter trace = new StringWriter();
        error.printStackTrace(new PrintWriter(trace));
        // The whole trace goes through one writeLine, so it stays in one block.
        writeLine("ERROR " + context + System.lineSeparator() + trace);
    }

    static void logError(Throwable error) { logError("run failed", error); }

    // Opens the log file lazily on the first write (or after a reset) and
    // writes a header line with version, OS and Java version.
    private static Writer openWriter() throws IOException {
        if (writer != null && !reopen) return writer;
        closeWriter();
        // If opening fails below, writer stays null, so the next write tries again.
        reopen = false;
        Path dir = logDirectory();
        Files.createDirectories(dir);
        Path logFile = dir.resolve(
                "run-" + FILE_STAMP_FORMAT.format(LocalDateTime.now()) + ".log");
        // APPEND keeps a same-second file from being truncated.
        writer = Files.newBufferedWriter(logFile, StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        writer.write("BrileZa " + appVersion
                + "  |  " + System.getProperty("os.name")
                + " " + System.getProperty("os.version")
                + "  |  Java " + System.getProperty("java.version")
                + "  |  " + LocalDateTime.now() + System.lineSeparator());
        // Runs after the new file exists, so the current run is never pruned.
        pruneOldLogs(dir);
        return writer;
    }

    private static void closeWriter() {
        if (writer != null) {
            try { writer.close(); } catch (IOException ignored) { }
            writer = null;
        }
    }

    /** Deletes the oldest run logs, keeping the newest {@value #MAX_LOG_FILES}. */
    private static void pruneOldLogs(Path dir) {
        // Only run-*.log files count, newest first by name. Example: with 32 files the two oldest
        // are deleted. An IOException stops any further deletions.
        try (var stream = Files.list(dir)) {
            List<Path> runs = stream
                    .filter(p -> p.getFileName().toString().startsWith("run-")
                            && p.getFileName().toString().endsWith(".log"))
                    .sorted(java.util.Comparator
                            .comparing((Path p) -> p.getFileName().toString())
                            .reversed())
                    .toList();
            for (int i = MAX_LOG_FILES; i < runs.size(); i++) {
                Files.deleteIfExists(runs.get(i));
            }
        } catch (IOException ignored) { }
    }
}

package com.brileza.ui;

import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.scene.control.TextArea;

/**
 * Routes reported lines into the log area of the window and the log file.
 *
 * Lines may be reported from any thread, and the log area may only be touched
 * from the interface thread, so each line is handed over rather than written
 * directly. Lines are gathered and flushed in a batch rather than scheduled one
 * each, so a flood of lines does not flood the interface thread with work.
 */
final class LogTextSink implements Consumer<String> {

    /** How much log to keep on screen. Old lines fall off the top. */
    static final int MAX_LINES = 2000;

    private final TextArea area;

    private final StringBuilder pending = new StringBuilder();

    private boolean scheduled;

    private int lineCount;

    LogTextSink (TextArea area) {
        this.area = area;
    }

    @Override
    public void accept (String text) {
        // The file gets every line at once, on the caller's thread, and only the screen is
        // batched.
        AppLogger.writeLine(text);
        synchronized (pending) {
            pending.append(text).append('\n');
            if (scheduled) {
                return;
            }
            // At most one flush is queued at a time, and later lines join the pending text until
            // it runs.
            scheduled = true;
        }
        // Queued outside the lock, so the caller does not hold it while handing the flush over.
        Platform.runLater(this::flush);
    }

    /** Empties the screen and resets the log writer. */
    void clear () {
        AppLogger.resetWriter();
        synchronized (pending) {
            pending.setLength(0);
        }
        area.clear();
        lineCount = 0;
    }

    /** Runs on the interface thread - the only thread allowed to touch the area. */
    private void flush () {
        String batch;
        synchronized (pending) {
            batch = pending.toString();
            pending.setLength(0);
            // Reset inside the lock, so a line that arrives after this point queues a fresh flush.
            scheduled = false;
        }
        // Empty when clear() ran after this flush was queued.
        if (batch.isEmpty()) {
            return;
        }
        int added = countLines(batch);
        if (added >= MAX_LINES) {
            // One batch alone is bigger than the whole limit - keep its tail.
            area.setText(batch.substring(indexBeforeLines(batch, MAX_LINES)));
            lineCount = MAX_LINES;
            return;
        }
        area.appendText(batch);
        lineCount += added;
        if (lineCount > MAX_LINES) {
            // With 2000 lines on screen and a 5-line batch, the count is 2005, so the first 5
            // lines are deleted.
            area.deleteText(0, indexAfterLines(area.getText(), lineCount - MAX_LINES));
            lineCount = MAX_LINES;
        }
    }

    private static int countLines (String text) {
        int n = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\n') {
                n++;
            }
        }
        return n;
    }

    /** The offset just past the Nth line break (or the end, if there are fewer). */
    private static int indexAfterLines (String text, int lines) {
        // With zero lines the loop never runs and the offset is 0.
        int offset = -1;
        for (int i = 0; i < lines; i++) {
            offset = text.indexOf('\n', offset + 1);
            if (offset < 0) {
                return text.length();
            }
        }
        return offset + 1;
    }

    /** The offset that keeps roughly {@code lines} lines counting from the end. */
    private static int indexBeforeLines (String text, int lines) {
        // Starts on the batch's closing line break. For a 2500-line batch this leaves the offset
        // just after the 2001st break from the end, which keeps the last 2000 lines.
        int offset = text.length() - 1;
        for (int i = 0; i < lines; i++) {
            offset = text.lastIndexOf('\n', offset - 1);
            if (offset < 0) {
                return 0;
            }
        }
        return offset + 1;
    }
}

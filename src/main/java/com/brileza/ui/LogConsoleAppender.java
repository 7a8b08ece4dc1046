package com.brileza.ui;

import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.scene.control.TextArea;

/**
 * Appends formatted log lines to the GUI's log console. Callers may invoke it
 * from any thread: lines are queued and flushed on the JavaFX thread, with only
 * one flush scheduled at a time.
 *
 * The console is capped to the most recent {@link #MAX_LINES} lines; older
 * text is deleted from the start.
 */
final class LogConsoleAppender implements Consumer<String> {
    static final int MAX_LINES = 2000;

    private final TextArea textArea;
    private final StringBuilder pending = new StringBuilder();
    private boolean flushScheduled;
    private int lineCount;

    LogConsoleAppender(TextArea textArea) {
        this.textArea = textArea;
    }

    @Override
    public void accept(String formattedMessage) {
        // flushScheduled shares the pending lock, so at most one flush is queued; a line arriving
        // after flush takes its batch schedules a new one.
        synchronized (pending) {
            pending.append(formattedMessage).append('\n');
            if (flushScheduled) {
                return;
            }
            flushScheduled = true;
        }
        Platform.runLater(this::flush);
    }

    /** Empties the console and any queued lines. */
    void clear() {
        synchronized (pending) {
            pending.setLength(0);
        }
        // textArea and lineCount are touched outside the lock, so this must run on the JavaFX
        // thread, as flush does.
        textArea.clear();
        lineCount = 0;
    }

    private void flush() {
        String batch;
        synchronized (pending) {
            batch = pending.toString();
            pending.setLength(0);
            flushScheduled = false;
        }
        if (batch.isEmpty()) {
            return;
        }

        int newLines = countLines(batch);
        if (newLines >= MAX_LINES) {
            // The burst alone fills the window: replacing wholesale is cheapest.
            textArea.setText(batch.substring(startOfLastLines(batch, MAX_LINES)));
            lineCount = MAX_LINES;
            return;
        }

        textArea.appendText(batch);
        lineCount += newLines;
        // E.g. 1990 lines plus 25 new makes 2015: the first 15 lines, through the 15th newline,
        // are deleted.
        if (lineCount > MAX_LINES) {
            int excess = lineCount - MAX_LINES;
            int cutEnd = endOfFirstLines(textArea.getText(), excess);
            textArea.deleteText(0, cutEnd);
            lineCount = MAX_LINES;
        }
    }

    private static int countLines(String text) {
        int count = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\n') {
                count++;
            }
        }
        return count;
    }

    /** Offset just past the first {@code lines} newline characters (or the end). */
    private static int endOfFirstLines(String text, int lines) {
        int i = -1;
        for (int k = 0; k < lines; k++) {
            i = text.indexOf('\n', i + 1);
            if (i < 0) {
                return text.length();
            }
        }
        return i + 1;
    }

    /** Offset where the last {@code lines} lines begin (or 0). */
    private static int startOfLastLines(String text, int lines) {
        // Starts on the batch's trailing newline and searches before it, so that newline ends the
        // last line rather than starting one: "a\nb\nc\n" with 2 lines gives offset 2, "b\nc\n".
        int i = text.length() - 1;
        for (int k = 0; k < lines; k++) {
            i = text.lastIndexOf('\n', i - 1);
            if (i < 0) {
                return 0;
            }
        }
        return i + 1;
    }
}

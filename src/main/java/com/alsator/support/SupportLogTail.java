package com.alsator.support;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

/**
 * The relevant tail of a log file, read from a bounded window at its end.
 *
 * <p>Lines are only matched with {@code String.contains}; nothing here interprets a line as more
 * than text.</p>
 */
public final class SupportLogTail {
    private SupportLogTail() {
    }

    /**
     * What a bounded read produced: notes about the read itself, kept apart from the matched
     * entries.
     */
    public record Result(List<String> notes, List<String> matches) {
    }

    /**
     * Read the last {@code maxBytes} of {@code log} and return the relevant entries.
     *
     * <p>Only the final {@code maxEntries} matches are returned; a note says how many earlier ones
     * were omitted.</p>
     *
     * @throws IOException if the file cannot be opened or read.
     */
    public static Result read(Path log, long maxBytes, int maxEntries, String... markers) throws IOException {
        long size;
        String text;
        try (SeekableByteChannel channel = Files.newByteChannel(log, StandardOpenOption.READ)) {
            size = channel.size();
            long start = Math.max(0, size - maxBytes);
            ByteBuffer window = ByteBuffer.allocate((int) (size - start));
            channel.position(start);
            while (window.hasRemaining() && channel.read(window) > 0) {
                // keep reading until the window is full or the file is exhausted
            }
            // Malformed UTF-8 is replaced rather than thrown.
            text = new String(window.array(), 0, window.position(), StandardCharsets.UTF_8);
        }

        String[] lines = text.split("\r?\n");
        // Whatever precedes the first newline may be the tail of a line we were not given.
        int first = (size > maxBytes && lines.length > 0) ? 1 : 0;

        List<String> found = new ArrayList<>();
        for (int i = first; i < lines.length; i++) {
            if (relevant(lines[i], markers) && severe(lines[i])) {
                found.add(lines[i]);
            }
        }

        List<String> notes = new ArrayList<>();
        if (size > maxBytes) {
            notes.add("(searched the last " + (maxBytes >= (1 << 20)
                    ? (maxBytes >> 20) + " MB" : maxBytes + " bytes") + " of the log)");
        }
        int shown = Math.max(0, found.size() - maxEntries);
        if (shown > 0) {
            notes.add("... " + shown + " earlier entries omitted ...");
        }
        return new Result(notes, List.copyOf(found.subList(shown, found.size())));
    }

    /** Whether the line contains any of the markers. */
    private static boolean relevant(String line, String[] markers) {
        for (String marker : markers) {
            if (line.contains(marker)) {
                return true;
            }
        }
        return false;
    }

    /** Warnings, errors, exception lines and create_stats stack frames. */
    private static boolean severe(String line) {
        return line.contains("/ERROR") || line.contains("/WARN")
                || line.contains("Exception") || line.contains("\tat com.alsator");
    }
}

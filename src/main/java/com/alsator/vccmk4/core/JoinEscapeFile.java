/*
 * Turns the raw lines of the join escape file into at most MAX command strings, with the caller
 * doing all reading and writing. Each line is stripped, loses a leading byte-order mark, is
 * skipped if blank or a comment, loses its leading slashes and is length-checked before it is
 * kept. NAME and DEFAULT give the caller the file name and the text to write when it creates the
 * file.
 */
package com.alsator.vccmk4.core;

import java.util.ArrayList;
import java.util.List;

/**
 * The join escape file's semantics, free of any file IO.
 *
 * <p>The file is a plain list of commands. While it exists the client sends sneak — which
 * gets the player off a seat — followed by each command, on join.</p>
 *
 * <p>Blank lines and {@code #} comments are ignored. Leading slashes are stripped, so a line
 * can read as the command the player types or without it. Only the first {@link #MAX}
 * commands count.</p>
 */
public final class JoinEscapeFile {

    /**
     * The loop breaks as soon as MAX commands are kept, so later lines are never looked at.
     */
    static final int MAX = 4;

    /** Lines longer than this are skipped. */
    static final int MAX_LENGTH = 256;

    private JoinEscapeFile() {
    }

    /**
     * The commands a file asks for, in order. An empty list means the escape stays off.
     */
    public static List<String> commands(List<String> lines) {
        List<String> out = new ArrayList<>();
        if (lines == null) return out;
        for (String line : lines) {
            if (line == null) continue;
            // Strip before testing, or a BOM hides the comment after it.
            String command = line.strip();
            // The text is stripped again after the mark is removed, so a line of the mark, spaces
            // and "# note" is still treated as a comment.
            if (command.startsWith("\uFEFF")) command = command.substring(1).strip();
            if (command.isEmpty() || command.startsWith("#")) continue;
            while (command.startsWith("/")) command = command.substring(1).strip();
            // Length is measured after stripping. A skipped overlong line does not count toward
            // MAX.
            if (command.isEmpty() || command.length() > MAX_LENGTH) continue;
            out.add(command);
            if (out.size() >= MAX) break;
        }
        return out;
    }

    /** The file's name, and its default contents. */
    public static final String NAME = "create_stats-join-escape.txt";
    /**
     * Read through commands, this text yields just "spawn", because its first three lines are
     * comments.
     */
    public static final String DEFAULT = """
            # Create: Stats & Power join escape.
            # While this file exists, joining any server presses sneak (off a seat) and sends these commands at once.
            # One command a line, no slash needed. Delete this file to turn the escape off.
            spawn
            """;
}

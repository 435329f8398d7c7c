package com.alsator.battle.console;

/**
 * What the frame around a console panel provides: text measuring,
 * translation, names, sending and the click sound.
 */
public interface ConsoleHost {

    /** Pixel width of a string in the host's font. */
    int width(String s);

    /** Translates a key with format arguments. */
    String tr(String key, Object... args);

    /** Resolves a display name. */
    String name(String raw);

    /** Sends a request to the host. */
    void send(int action, int a, int b, String text);

    /** The click sound every control plays on press. */
    void click();
}

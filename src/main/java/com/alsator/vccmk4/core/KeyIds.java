/*
 * Lays out the integer space used for bound inputs. 0 means unbound, 1..9 are bindings, 1032..1348
 * are keys (1000 plus the GLFW key code) and 2002..2007 are mouse buttons (2000 plus the button
 * number). The ranges never overlap, so one id tells its own kind.
 */
package com.alsator.vccmk4.core;

/**
 * Turns a bound key on this client into a number the wire can carry: keys and mouse
 * buttons are offset from their GLFW codes into ranges of their own.
 *
 * <p>Zero is "unbound". Bindings take the low numbers 1..9, so a key or a button can
 * never collide with a binding.</p>
 */
public final class KeyIds {

    public static final int NONE = 0;
    public static final int KEY_BASE = 1_000;
    public static final int MOUSE_BASE = 2_000;

    /**
     * Both ends are inclusive. Key ids span 1032..1348 and mouse ids span 2002..2007.
     */
    public static final int FIRST_KEY = 32;   // space
    public static final int LAST_KEY = 348;   // menu
    public static final int FIRST_MOUSE = 2;  // first extra button
    public static final int LAST_MOUSE = 7;

    private KeyIds() {
    }

    /** Ids 1..9 name bindings rather than keys or buttons. */
    public static boolean isBinding(int id) {
        return id >= 1 && id <= 9;
    }

    public static boolean isKey(int id) {
        return id >= KEY_BASE + FIRST_KEY && id <= KEY_BASE + LAST_KEY;
    }

    public static boolean isMouse(int id) {
        return id >= MOUSE_BASE + FIRST_MOUSE && id <= MOUSE_BASE + LAST_MOUSE;
    }

    public static boolean valid(int id) {
        return id == NONE || isBinding(id) || isKey(id) || isMouse(id);
    }

    /**
     * The stored id for a slot, or {@link #NONE} when it is not a valid id.
     */
    public static int sane(int id) {
        // Keymap's setters pass every incoming id through here. Example: 1500 falls in no range
        // and becomes 0.
        return valid(id) ? id : NONE;
    }

    /** The id for a GLFW key code; {@link #NONE} when it is not a key worth binding. */
    public static int key(int glfwKey) {
        // Example: GLFW key 65 gives 1065, which is kept. Key code 10 gives 1010, below 1032, so
        // the result is NONE.
        int id = KEY_BASE + glfwKey;
        return isKey(id) ? id : NONE;
    }

    /**
     * Buttons 0 and 1 map to 2000 and 2001, below the range, so only buttons 2..7 get an id.
     */
    public static int mouse(int glfwButton) {
        int id = MOUSE_BASE + glfwButton;
        return isMouse(id) ? id : NONE;
    }

    /** GLFW key code for an id; only meaningful for {@link #isKey}. */
    public static int glfwKey(int id) {
        // No range check is made, so a non-key id yields a meaningless code.
        return id - KEY_BASE;
    }

    public static int mouseButton(int id) {
        return id - MOUSE_BASE;
    }
}

/*
 * Turns display key names into short labels, using a table of whole names and then prefix and word
 * rewrites.
 */
package com.alsator.vccmk4.console;

/** Shortens key names for labels. */
final class KeyText {

  private KeyText() {}

  /** A short form of a key name: known long names first, then common prefixes and words. */
  static String shortName(String name) {
    // A null or empty name shows as a single dash, never as an empty label.
    if (name == null || name.isEmpty()) return "-";
    // The whole-name table is checked first, so "Left Arrow" becomes "Left" rather than "L.Arrow".
    for (String[] p : WHOLE) if (name.equals(p[0])) return p[1];
    String s = name;
    // The rewrites stack: "Left Control" becomes "L.Control" here and then "L.Ctrl" below.
    if (s.startsWith("Left ")) s = "L." + s.substring(5);
    else if (s.startsWith("Right ")) s = "R." + s.substring(6);
    if (s.startsWith("Keypad ")) s = "Num " + s.substring(7);
    if (s.startsWith("Button ")) s = "Mouse " + s.substring(7);
    // The replacements apply anywhere in the name, so "Keypad Enter" becomes "Num Ent".
    return s.replace("Control", "Ctrl").replace("Enter", "Ent");
  }

  private static final String[][] WHOLE = {
    {"Up Arrow", "Up"}, {"Down Arrow", "Down"}, {"Left Arrow", "Left"}, {"Right Arrow", "Right"},
    {"Page Up", "PgUp"}, {"Page Down", "PgDn"}, {"Backspace", "Bksp"}, {"Caps Lock", "Caps"},
    {"Scroll Lock", "ScrLk"}, {"Num Lock", "NumLk"}, {"Print Screen", "PrtSc"}, {"Insert", "Ins"},
    {"Delete", "Del"}, {"Escape", "Esc"},
  };

}

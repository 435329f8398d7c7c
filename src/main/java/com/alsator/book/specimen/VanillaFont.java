package com.alsator.book.specimen;

/**
 * Advances of the game's default font for the printable ASCII range, so that specimen pages can lay
 * text out off screen without a running client. Characters outside the table count as 6 pixels, the
 * usual glyph advance; bold text adds one pixel to every glyph but a space.
 */
public final class VanillaFont {

    private VanillaFont() {
    }

    public static int width(String s) {
        int w = 0;
        for (int i = 0; i < s.length(); i++) {
            w += advance(s.charAt(i));
        }
        return w;
    }

    public static int boldWidth(String s) {
        int w = width(s);
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) != ' ') {
                w++;
            }
        }
        return w;
    }

    private static int advance(char c) {
        return switch (c) {
            case 'i', '!', '.', ',', ':', ';', '|', '\'' -> 2;
            case 'l', '`' -> 3;
            case ' ', 'I', 't', '[', ']', '"', '(', ')', '*' -> 4;
            case 'f', 'k', '<', '>', '{', '}' -> 5;
            case '@', '~' -> 7;
            default -> 6;
        };
    }
}

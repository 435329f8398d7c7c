package com.alsator.book.layout;

/** A rectangle on the book's pages: top-left corner and size, in GUI pixels. */
public record Rect(int x, int y, int w, int h) {

    public int right() {
        return x + w;
    }

    public int bottom() {
        return y + h;
    }

    /** The rectangle with the given margins taken off its left, top, right and bottom. */
    public Rect inset(int left, int top, int right, int bottom) {
        return new Rect(x + left, y + top, w - left - right, h - top - bottom);
    }
}

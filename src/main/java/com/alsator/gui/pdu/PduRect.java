package com.alsator.gui.pdu;

/** A screen rectangle of the PDU-style screens: top-left corner and size, in GUI pixels. */
public record PduRect(int x, int y, int w, int h) {

    public int right() {
        return x + w;
    }

    public int bottom() {
        return y + h;
    }

    public int centerX() {
        return x + w / 2;
    }

    public int centerY() {
        return y + h / 2;
    }

    /** Half-open: the right and bottom edges are outside. */
    public boolean contains(double px, double py) {
        return px >= x && px < x + w && py >= y && py < y + h;
    }

    /** The same pad taken off every side. */
    public PduRect inset(int pad) {
        return inset(pad, pad, pad, pad);
    }

    public PduRect inset(int left, int top, int right, int bottom) {
        return new PduRect(x + left, y + top, w - left - right, h - top - bottom);
    }
}

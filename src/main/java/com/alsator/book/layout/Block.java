/*
 * Base of every laid-out piece of content: the layout asks a block for its height at a width,
 * where to split it and how much space follows it, then calls paint with the position it chose.
 * The defaults describe a plain block that cannot be deferred, cannot be split and is not a page
 * break, so subclasses override only what applies to them.
 */
package com.alsator.book.layout;

import java.util.function.Supplier;

/**
 * One block of reading. The layout decides where each block goes and the block draws where it is told.
 */
public abstract class Block {

    /** Height the block takes at the given inner width. */
    public abstract int height(Ctx c, int width);

    /** Draws within {@code y..y+height(w)}. */
    public abstract void paint(Ctx c, int x, int y, int w);

    /** Whether layout may defer the block. */
    public boolean deferrable() {
        return false;
    }

    /**
     * Splits into a piece that fits {@code available} and the remainder, or null when nothing sensible fits.
     */
    public Block[] split(Ctx c, int width, int available) {
        // With this default a block is never split unless a subclass overrides it.
        return null;
    }

    /** Space after the block. */
    public int gap() {
        // Nine pixels by default.
        return 9;
    }

    // Page breaks and their bands.

    public boolean isBreak() {
        return false;
    }

    public int breakBefore() {
        // The defaults here all describe a block that is not a break.
        return Integer.MAX_VALUE;
    }

    public String bandKey() {
        return null;
    }

    public Supplier<Object[]> bandArgs() {
        return null;
    }

    /** True when the break continues on a left page. */
    public boolean breaksToLeft() {
        return false;
    }
}

/*
 * Immutable rectangle value used for all layout and hit testing. Every operation returns a new
 * Rect. The constructor clamps width and height to at least zero, so insets, slices and
 * intersections never produce negative sizes, while x and y are kept as given.
 */
package com.alsator.statsmk3.ui;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/** Immutable x/y/w/h rect with containment + inset/layout helpers. */
@OnlyIn(Dist.CLIENT)
public final class Rect {

    public static final Rect EMPTY = new Rect(0, 0, 0, 0);

    public final float x;
    public final float y;
    public final float w;
    public final float h;

    public Rect(float x, float y, float w, float h) {
        this.x = x;
        this.y = y;
        this.w = Math.max(0, w);
        this.h = Math.max(0, h);
    }

    public static Rect of(float x, float y, float w, float h) {
        return new Rect(x, y, w, h);
    }

    public float right() {
        return x + w;
    }

    public float bottom() {
        return y + h;
    }

    public float centerX() {
        return x + w * 0.5f;
    }

    public float centerY() {
        return y + h * 0.5f;
    }

    public boolean contains(double mx, double my) {
        // Half-open on the right and bottom edges, so a point on a shared border belongs to only
        // one of two adjacent rects.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    public Rect inset(float d) {
        // Insetting too far collapses the rect to zero size while the origin still moves. Example:
        // width 100 inset by 60 gives x + 60 and width 0.
        return new Rect(x + d, y + d, w - d * 2f, h - d * 2f);
    }

    public Rect inset(float dl, float dt, float dr, float db) {
        return new Rect(x + dl, y + dt, w - dl - dr, h - dt - db);
    }

    public Rect offset(float dx, float dy) {
        return new Rect(x + dx, y + dy, w, h);
    }

    public Rect withHeight(float nh) {
        return new Rect(x, y, w, nh);
    }

    public Rect withWidth(float nw) {
        return new Rect(x, y, nw, h);
    }

    /** Top slice (a header band). */
    public Rect top(float th) {
        return new Rect(x, y, w, Math.min(th, h));
    }

    /** Everything below a top slice (e.g. content beneath a header). */
    public Rect below(float th) {
        // The slice is capped at the height, so for a non-negative th, top(th) and below(th)
        // together cover this rect exactly; left and afterLeft do the same horizontally.
        float t = Math.min(th, h);
        return new Rect(x, y + t, w, h - t);
    }

    /** Left slice. */
    public Rect left(float tw) {
        return new Rect(x, y, Math.min(tw, w), h);
    }

    /** Everything right of a left slice. */
    public Rect afterLeft(float tw) {
        float t = Math.min(tw, w);
        return new Rect(x + t, y, w - t, h);
    }

    /** Overlap of two rects (EMPTY when they do not touch). */
    public Rect intersect(Rect o) {
        float nx = Math.max(x, o.x);
        float ny = Math.max(y, o.y);
        float nr = Math.min(right(), o.right());
        float nb = Math.min(bottom(), o.bottom());
        // Edges that only touch give the shared EMPTY instance. Example: (0,0,10,10) with
        // (5,5,10,10) overlap in (5,5,5,5).
        return nr <= nx || nb <= ny ? EMPTY : new Rect(nx, ny, nr - nx, nb - ny);
    }

    public boolean isEmpty() {
        return w <= 0 || h <= 0;
    }

    @Override
    public String toString() {
        return "Rect[" + x + ", " + y + ", " + w + " x " + h + "]";
    }
}

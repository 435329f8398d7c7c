/*
 * Animates a rectangle with one UI spring per component. to sets new targets, step advances all
 * four by the same dt, and get builds the current Rect, whose constructor clamps any negative size
 * from overshoot to zero. jump snaps without animating, and settled needs all four springs to pass
 * their check at 0.5.
 */
package com.alsator.statsmk3.ui;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/** Four spring-animated scalars that ease a rect toward assigned targets. */
@OnlyIn(Dist.CLIENT)
public final class RectSpring {

    private final Spring x = Spring.ui(0f);
    private final Spring y = Spring.ui(0f);
    private final Spring w = Spring.ui(0f);
    private final Spring h = Spring.ui(0f);

    public void to(Rect target) {
        x.set(target.x);
        y.set(target.y);
        w.set(target.w);
        h.set(target.h);
    }

    public void jump(Rect target) {
        x.jump(target.x);
        y.jump(target.y);
        w.jump(target.w);
        h.jump(target.h);
    }

    public void step(float dt) {
        x.step(dt);
        y.step(dt);
        w.step(dt);
        h.step(dt);
    }

    public Rect get() {
        return new Rect(x.value(), y.value(), w.value(), h.value());
    }

    public boolean settled() {
        return x.settled(0.5f) && y.settled(0.5f) && w.settled(0.5f) && h.settled(0.5f);
    }
}

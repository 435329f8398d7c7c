/*
 * Builds timed scene instructions that move world sections and a parrot on each tick of a ponder
 * scene. Follow re-applies a tick-to-offset function to one linked section. Glide eases a section
 * from the offset or rotation it had in begin by a fixed delta. Treadmill adds hidden sections
 * built from selections, scrolls them through a window between left and right, wraps and fades
 * them, and slides and fades an optional plate. Pilot carries a parrot along the ship's offset.
 * Each class overrides KitInstruction's begin and step hooks and keeps in its fields the state
 * that step reads.
 */
package com.alsator.client.ponder;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntFunction;
import java.util.function.Supplier;

import net.createmod.ponder.api.element.ElementLink;
import net.createmod.ponder.api.element.ParrotElement;
import net.createmod.ponder.api.element.WorldSectionElement;
import net.createmod.ponder.api.scene.Selection;
import net.createmod.ponder.foundation.PonderScene;
import net.createmod.ponder.foundation.element.WorldSectionElementImpl;
import net.minecraft.world.phys.Vec3;

public final class Motion {

    private Motion() {}

    /**
     * Follows the rig's ship section by rig.shipOffset, with sway on so that each step also calls
     * rig.shown with the tick.
     */
    public static KitInstruction ship(FlightRig rig, int x0, int len) {
        // rig::ship is a supplier, so the link is fetched again on every step rather than fixed
        // when the instruction is built.
        return new Follow(x0, len, rig, rig::ship, rig::shipOffset, true);
    }

    public static KitInstruction world(FlightRig rig, ElementLink<WorldSectionElement> link, boolean teeter, int x0, int len) {
        // The link is captured once, and teeter is handed to worldOffset on every tick.
        return new Follow(x0, len, rig, () -> link, x -> rig.worldOffset(x, teeter), false);
    }

    /**
     * Moves the section by any tick-to-offset function, with no sway call.
     */
    public static KitInstruction offsets(FlightRig rig, ElementLink<WorldSectionElement> link, IntFunction<Vec3> offset, int x0, int len) {
        return new Follow(x0, len, rig, () -> link, offset, false);
    }

    private static final class Follow extends KitInstruction {

        private final FlightRig rig;
        private final Supplier<ElementLink<WorldSectionElement>> link;
        private final IntFunction<Vec3> offset;
        private final boolean sway;
        /**
         * Stays false until the first offset is written, and that first write is the only one that
         * passes true to setAnimatedOffset, so the section is placed directly at its starting
         * offset.
         */
        private boolean placed;

        Follow(int x0, int len, FlightRig rig, Supplier<ElementLink<WorldSectionElement>> link,
               IntFunction<Vec3> offset, boolean sway) {
            super(x0, len);
            this.rig = rig;
            this.link = link;
            this.offset = offset;
            this.sway = sway;
        }

        @Override
        protected void begin(PonderScene scene) {
            // Reset so a scene that runs this instruction again forces its first placement again.
            placed = false;
        }

        @Override
        protected void step(PonderScene scene, int time, boolean last) {
            // This runs before the null check, so shown is still called on ticks when the section
            // cannot be resolved.
            if (sway) rig.shown(time);
            WorldSectionElement part = part(scene);
            // An unresolved tick leaves placed false, so the forced write moves to the first tick
            // that does resolve.
            if (part == null) return;
            part.setAnimatedOffset(offset.apply(time), !placed);
            placed = true;
        }

        private WorldSectionElement part(PonderScene scene) {
            ElementLink<WorldSectionElement> handle = link.get();
            return handle == null ? null : scene.resolve(handle);
        }
    }

    public static KitInstruction glide(ElementLink<WorldSectionElement> link, Vec3 delta, Ease ease, int x0, int len) {
        return new Glide(x0, len, link, delta, ease, false);
    }

    public static KitInstruction turn(ElementLink<WorldSectionElement> link, Vec3 degrees, Ease ease, int x0, int len) {
        return new Glide(x0, len, link, degrees, ease, true);
    }

    private static final class Glide extends KitInstruction {

        private final ElementLink<WorldSectionElement> link;
        private final Vec3 delta;
        private final Ease ease;
        private final boolean rotate;
        /**
         * If the link does not resolve in begin, the glide starts from the origin.
         */
        private Vec3 from = Vec3.ZERO;

        Glide(int x0, int len, ElementLink<WorldSectionElement> link, Vec3 delta, Ease ease, boolean rotate) {
            super(x0, len);
            this.link = link;
            this.delta = delta;
            this.ease = ease;
            this.rotate = rotate;
        }

        @Override
        protected void begin(PonderScene scene) {
            WorldSectionElement part = scene.resolve(link);
            // Captures the current rotation or offset so that delta is added to it and does not
            // replace it; a turn of (0, 90, 0) adds 90 to whatever rotation was there.
            if (part != null) from = rotate ? part.getAnimatedRotation() : part.getAnimatedOffset();
        }

        @Override
        protected void step(PonderScene scene, int time, boolean last) {
            WorldSectionElement part = scene.resolve(link);
            if (part == null) return;
            // The +1 makes the first tick move already and the last tick reach 1: with start 10
            // and totalTicks 4, ticks 10 to 13 give 0.25, 0.5, 0.75 and 1.0 before easing.
            double t = ease.clamped((double) (time - start + 1) / totalTicks);
            Vec3 at = from.add(delta.scale(t));
            if (rotate) part.setAnimatedRotation(at, false);
            else part.setAnimatedOffset(at, false);
        }
    }

    public static KitInstruction treadmill(FlightRig rig, ElementLink<WorldSectionElement> plate, int plateLen, List<Selection> selections,
                                           int originX, int gap, int left, int right, int x0, int len) {
        return new Treadmill(x0, len, rig, plate, plateLen, selections, originX, gap, left, right);
    }

    private static final class Treadmill extends KitInstruction {

        /**
         * Number of ticks a chunk or the plate takes to fade in or out.
         */
        private static final int FADE = 12;

        private final FlightRig rig;
        private final ElementLink<WorldSectionElement> plate;
        private final int plateLen;
        private final List<Selection> selections;
        private final int originX;
        private final int gap;
        private final int left;
        private final int right;
        /**
         * Rebuilt in every begin; fadeOut is -1 until the plate starts fading, and after that it
         * counts ticks.
         */
        private final List<Chunk> chunks = new ArrayList<>();
        private int fadeOut = -1;

        Treadmill(int x0, int len, FlightRig rig, ElementLink<WorldSectionElement> plate, int plateLen,
                  List<Selection> selections, int originX, int gap, int left, int right) {
            super(x0, len);
            this.rig = rig;
            this.plate = plate;
            this.plateLen = plateLen;
            this.selections = selections;
            this.originX = originX;
            this.gap = gap;
            this.left = left;
            this.right = right;
        }

        /**
         * Holds one scrolling section: base is its home x, loops counts how many times it wrapped,
         * fade counts up while fading in and down while fading out (0 when idle), and on records
         * whether it is inside the window.
         */
        private final class Chunk {
            final WorldSectionElementImpl part;
            final int base;
            int loops;
            int fade;
            boolean on;

            Chunk(WorldSectionElementImpl part, int base) {
                this.part = part;
                this.base = base;
            }

            void step(double horizontal, double vertical, int period) {
                // Example with 3 selections and gap 8, so period 24: base 0, horizontal 30 and
                // loops 0 give x = -30; with left 0 the loop below runs once, so loops becomes 1
                // and x becomes -6.
                double x = base - horizontal + (double) loops * period;
                boolean wrapped = false;
                // Chunks that scrolled past the left edge wrap around to the back of the belt
                while (x + gap < left - 2 && !on && fade == 0) {
                    loops++;
                    x += period;
                    wrapped = true;
                }
                // The offset is relative to base, and a wrap passes true so the jump of a whole
                // period is applied at once.
                part.setAnimatedOffset(new Vec3(x - base, -vertical, 0), wrapped);
                // The chunk spans x to x + gap, and it counts as inside when that span crosses the
                // open interval from left to right.
                boolean overlap = x < right && x + gap > left;
                // State changes only while fade is 0, so a chunk finishes the fade it has started
                // before it can reverse.
                if (overlap && !on && fade == 0) {
                    part.setVisible(true);
                    part.setFadeVec(new Vec3(-0.5, 0, 0));
                    fade = 1;
                    on = true;
                } else if (!overlap && on && fade == 0) {
                    part.setFadeVec(new Vec3(0.5, 0, 0));
                    fade = -1;
                    on = false;
                }
                // A fade-in runs fade from 1 to FADE through OUT_CUBIC and then drops to idle; a
                // fade-out runs from -1 to -FADE through 1 minus IN_CUBIC and then hides the part.
                if (fade > 0) {
                    float t = Math.min(1f, fade / (float) FADE);
                    part.setFade((float) Ease.OUT_CUBIC.at(t));
                    fade = fade >= FADE ? 0 : fade + 1;
                } else if (fade < 0) {
                    float t = Math.min(1f, -fade / (float) FADE);
                    part.setFade(1f - (float) Ease.IN_CUBIC.at(t));
                    if (-fade >= FADE) {
                        part.setVisible(false);
                        fade = 0;
                    } else fade--;
                }
            }
        }

        @Override
        protected void begin(PonderScene scene) {
            // Each begin adds new elements to the scene; they start hidden at zero fade, and chunk
            // i sits at originX + i * gap.
            chunks.clear();
            fadeOut = -1;
            for (int i = 0; i < selections.size(); i++) {
                WorldSectionElementImpl part = new WorldSectionElementImpl(selections.get(i));
                scene.addElement(part);
                part.setVisible(false);
                part.forceApplyFade(0);
                chunks.add(new Chunk(part, originX + i * gap));
            }
        }

        @Override
        protected void step(PonderScene scene, int time, boolean last) {
            double horizontal = rig.along(time);
            double vertical = rig.frame(time);
            // One full belt length, shared by all chunks, so a chunk that wraps lands behind the
            // last one.
            int period = selections.size() * gap;
            for (Chunk chunk : chunks) chunk.step(horizontal, vertical, period);
            WorldSectionElement part = plate == null ? null : scene.resolve(plate);
            if (part == null) return;
            part.setAnimatedOffset(new Vec3(-horizontal, -vertical, 0), false);
            // Fires once, when the plate's trailing end passes the left edge: with plateLen 40 and
            // left 0 that happens once horizontal goes above 40.
            if (fadeOut < 0 && plateLen - horizontal < left) {
                fadeOut = 0;
                part.setFadeVec(new Vec3(0.5, 0, 0));
            }
            if (fadeOut >= 0 && fadeOut <= FADE) {
                // Opacity is (1 - n / FADE) squared for n from 0 to FADE, so it drops from 1 to 0
                // over 13 ticks and the plate is hidden on the last of them; after that fadeOut
                // has passed FADE and this block no longer runs.
                float t = 1f - fadeOut / (float) FADE;
                part.setFade(t * t);
                if (fadeOut == FADE) part.setVisible(false);
                fadeOut++;
            }
        }
    }

    public static KitInstruction pilot(FlightRig rig, ElementLink<ParrotElement> parrot, Vec3 offset, int transit, int x0, int len) {
        return new Pilot(x0, len, rig, parrot, offset, transit);
    }

    private static final class Pilot extends KitInstruction {

        private final FlightRig rig;
        private final ElementLink<ParrotElement> link;
        private final Vec3 from;
        private final int transit;

        Pilot(int x0, int len, FlightRig rig, ElementLink<ParrotElement> link, Vec3 from, int transit) {
            super(x0, len);
            this.rig = rig;
            this.link = link;
            this.from = from;
            // A negative transit is treated as 0, which puts the parrot straight at its end
            // position.
            this.transit = Math.max(0, transit);
        }

        @Override
        protected void step(PonderScene scene, int time, boolean last) {
            ParrotElement parrot = scene.resolve(link);
            // The position is forced on the first two ticks, when age is 0 or 1.
            if (parrot != null) parrot.setPositionOffset(position(time), time - start < 2);
        }

        private Vec3 position(int time) {
            Vec3 dock = rig.shipOffset(time);
            int age = time - start;
            // After the transit, or when there is none, the parrot holds at the ship's offset
            // minus from.
            if (transit == 0 || age >= transit) return dock.subtract(from);
            // During transit the result is dock - from * t, plus a lift in y of sin(pi t) * 1.2 *
            // (1 - t). The lift is 0 at both ends; at t = 0.5 it is 1 * 1.2 * 0.5 = 0.6.
            double t = Ease.OUT_CUBIC.at((double) age / transit);
            Vec3 follow = from.scale(-t);
            double rise = Math.sin(Math.PI * t) * 1.2 * (1 - t);
            return dock.add(follow.x, follow.y + rise, follow.z);
        }
    }
}

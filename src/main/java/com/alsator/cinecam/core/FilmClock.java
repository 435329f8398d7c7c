/*
 * Schedules film frames against game time. Frame n falls at frameAtStart + n * ticksPerFrame
 * ticks, and timeOf and frameAt convert both ways. draws is the core: from the last frame drawn
 * and this draw's place in the tick, it picks the frames to draw now, each with its partial tick
 * and skipped count. plan and catchUp wrap it with fixed arguments, and callers feed the last
 * returned frame back as lastDrawn. smoothFps, repeatsBefore and seconds size the draw rate and
 * the padding when drawing falls behind.
 */
package com.alsator.cinecam.core;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Frame timing for filming: which frames a draw shows, how far through the tick each lies, and how
 * many repeats catch the output up.
 */
public final class FilmClock {

    private FilmClock() {}

    /** Longest stretch, in seconds, a written frame is repeated for. */
    public static final int MAX_HOLD_SECONDS = 2;

    /** Tolerance for floating-point round-off. */
    private static final double EPS = 1e-6;

    /** Margin on the time left in the tick when deciding how many frames to leave for later. */
    static final double STEP_MARGIN = 1.5;

    /** Headroom over the frame rate the speed needs. */
    static final double SMOOTH_MARGIN = 1.25;

    /** Game ticks per output frame at a frame rate and speed. */
    public static double ticksPerFrame(int fps, double speed) {
        // A rate of 0 or less counts as 1. Example: 24 fps at speed 1 is about 0.833 ticks per
        // frame, and at speed 10 about 8.33.
        return 20.0 * speed / Math.max(1, fps);
    }

    /** The tick at which frame {@code frame} falls. */
    public static double timeOf(double frameAtStart, long frame, double ticksPerFrame) {
        return frameAtStart + frame * ticksPerFrame;
    }

    /**
     * Which frame a time lies in. {@code -1} means the film has not reached its first one.
     */
    public static long frameAt(double frameAtStart, double gameTime, double ticksPerFrame) {
        double seconds = gameTime - frameAtStart;
        // EPS lets a time a hair before the start count as frame 0, and keeps round-off just under
        // a boundary from dropping a frame. Example: start 10, time 12 and 0.5 ticks per frame
        // give frame 4.
        if (seconds < -EPS) return -1;
        return (long) Math.floor(seconds / ticksPerFrame + EPS);
    }

    /**
     * One frame to draw. {@code missed} is how many frames were skipped since the previous one;
     * {@code late} marks a frame whose boundary lay in the tick just left.
     */
    public record Plan(long frame, float partial, long missed, boolean late) {
        public Plan(long frame, float partial, long missed) {
            // Plans built this way are never late; draws sets late only for the carried-over frame
            // before the tick.
            this(frame, partial, missed, false);
        }
    }

    /**
     * The first frame of {@link #draws} with at most one frame, or {@code null} when there is none.
     */
    @Nullable
    public static Plan plan(double frameAtStart, double ticksPerFrame, long lastDrawn, long frame, float partial, double ticksPerSecond) {
        List<Plan> draws = draws(frameAtStart, ticksPerFrame, lastDrawn, frame, partial, ticksPerSecond, 1);
        return draws.isEmpty() ? null : draws.get(0);
    }

    /**
     * The frames this draw owes, at most {@code maxHolds} of them, each with its fraction through the
     * tick and the frames skipped before it.
     *
     * @param lastDrawn the frame drawn last, {@code -1} before the first
     * @param frame     the current game tick
     * @param partial   this draw's fraction through the tick
     */
    public static List<Plan> draws(double frameAtStart, double ticksPerFrame, long lastDrawn, long frame, float partial, double ticksPerSecond, int maxHolds) {
        // This draw covers the tick from frame - 1 to frame, and reached is the point partial of
        // the way through it.
        double engage = frame - 1;
        double reached = engage + partial;

        long first = lastDrawn + 1;

        // next is the first frame at or after the tick start; over is the frame holding the tick's
        // end, the last one this call may draw.
        long next = (long) Math.ceil((engage - frameAtStart) / ticksPerFrame - EPS);
        long over = frameAt(frameAtStart, frame, ticksPerFrame);

        // Frames left for later draws, in proportion to the time still left in the tick.
        double budget = (ticksPerSecond - reached) * STEP_MARGIN;
        // allow counts frames left for later draws in this tick. When budget is at or below EPS,
        // none are left; catchUp always hits this case, because it passes frame as ticksPerSecond
        // and 1 as partial, which makes budget 0.
        long allow = budget > EPS ? Math.max(0, (long) Math.floor((frame - reached) / budget - EPS)) : 0;

        long exit = -1;
        // Frames between lastDrawn and the tick start are skipped, and their count appears in the
        // next plan's missed.
        if (first < next) {
            // The frame before the tick may still be shown when its time lies within half a frame of it.
            boolean boundary = engage - timeOf(frameAtStart, next - 1, ticksPerFrame) <= ticksPerFrame / 2 + EPS;
            if (boundary) exit = next - 1;
            first = next;
        }
        long ran = Math.max(0, over - first + 1);

        // Drop that earlier frame when it would not fit in the holds.
        if (exit >= 0 && ran + 1 - allow > maxHolds) exit = -1;

        long total = ran + (exit >= 0 ? 1 : 0);
        if (total == 0) return List.of();

        // Show the first due frame anyway once its time has been reached.
        boolean showEntered = exit >= 0 || timeOf(frameAtStart, first, ticksPerFrame) <= reached + EPS;

        long held = total - allow;
        // held is the number owed now. If everything can wait (held below 1), one frame is still
        // drawn when showEntered holds.
        int shown = (int) (held >= 1 ? Math.min(maxHolds, held) : (showEntered ? 1 : 0));

        List<Plan> plans = new ArrayList<>(shown);
        long last = lastDrawn;
        for (int k = 0; k < shown; k++) {
            boolean atExit = exit >= 0 && k == 0;
            long f;
            float t;
            if (atExit) {
                f = exit;
                t = 0;
            } else {
                // When an earlier frame occupies index 0, the due frames shift by one, so index 1
                // is first.
                f = first + k - (exit >= 0 ? 1 : 0);
                double seconds = timeOf(frameAtStart, f, ticksPerFrame) - engage;
                // t is the frame's offset from the tick start, in ticks, held to [0, 1]; frames
                // before the tick start get 0.
                t = (float) Math.max(0.0, Math.min(1.0, seconds));
            }
            // missed counts frames jumped since the previous plan, or since lastDrawn for the
            // first plan.
            plans.add(new Plan(f, t, f - last - 1, atExit));
            last = f;
        }
        return plans;
    }

    /** {@link #draws} with the whole tick elapsed. */
    public static List<Plan> catchUp(double frameAtStart, double ticksPerFrame, long lastDrawn, long frame, int maxHolds) {
        // Example: frameAtStart 0, 0.5 ticks per frame, lastDrawn -1, frame 1 and maxHolds 3 give
        // frames 0, 1 and 2 at partials 0, 0.5 and 1, none missed.
        return draws(frameAtStart, ticksPerFrame, lastDrawn, frame, 1f, frame, maxHolds);
    }

    /**
     * The draw rate needed for a base frame rate at a speed: whole frames per tick, scaled by the speed
     * in slow motion, plus {@link #SMOOTH_MARGIN}.
     */
    public static int smoothFps(int baseRate, double speed, boolean slow) {
        // steps is the number of draws per tick needed to cover the base rate, at least 1. At 30
        // fps and speed 1 that is 2, so 2 * 20 * 1.25 = 50. At speed 0.5 in slow motion it is 3,
        // and 3 * 10 * 1.25 = 37.5 rounds up to 38.
        double steps = Math.max(1.0, Math.ceil(baseRate / (20.0 * speed) - EPS));
        return (int) Math.ceil(steps * (20.0 * (slow && speed < 1.0 ? speed : 1.0)) * SMOOTH_MARGIN - EPS);
    }

    /**
     * How many times the last written frame is repeated before the clock frame, at most two seconds'
     * worth; none before anything was written.
     */
    public static long repeatsBefore(long written, long clockFrame, int rate) {
        // The 2 is written out here rather than read from MAX_HOLD_SECONDS. Example: written 10
        // and clockFrame 15 give 4 repeats (frames 11 to 14); at 30 fps the cap is 60.
        return written < 0 ? 0 : Math.min(2L * rate, Math.max(0, clockFrame - written - 1));
    }

    /** The duration a run of frames lasts at a rate. */
    public static double seconds(long frames, int rate) {
        // The double cast keeps the division fractional; for example, 90 frames at 30 fps is 3.0
        // seconds.
        return (double) frames / rate;
    }
}

/*
 * Replays a fixed-length ponder scene tick by tick through the charge logic and keeps every tick
 * as an immutable frame, then derives caption cues from those frames. The schedule constants drive
 * each replayed tick: lines land UNSPOOL ticks after they start, the breaker opens at CUT and
 * closes at RESTORE, and the target jumps to PICKS stations at PICK. frames() builds the list once
 * and shares it. firstHolding, firstDark and firstClosed scan it for event ticks, and cues()
 * places captions after those ticks in order.
 */
package com.alsator.chunkloader.ponder;

import com.alsator.chunkloader.core.CrownHold;
import com.alsator.chunkloader.core.CrownLaw;
import com.alsator.chunkloader.core.CrownRegion;
import com.alsator.chunkloader.core.CrownState;
import com.alsator.chunkloader.look.CrownMotion;
import com.alsator.power.WireTier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Replays the ponder scene through the real {@link CrownHold} and {@link CrownLaw},
 * one {@link Frame} per tick, and derives the caption cues from those frames.
 */
public final class CrownPonderScript {

    public static final CrownLaw LAW = CrownLaw.DEFAULT;

    /** FE per tick delivered by one landed line. */
    public static final int LINE_RATE = 8192 * WireTier.HV.multiplier();

    public static final int BUILT = 40;
    /**
     * With BUILT at 40, the first line starts at tick 100 and the second at 112, so by landed()
     * they count as landed from ticks 120 and 132.
     */
    public static final int LINE_A = BUILT + 60;
    public static final int LINE_B = LINE_A + 12;
    /** Ticks between a line starting and it counting as landed. */
    public static final int UNSPOOL = 20;

    public static final int MAP = 270;
    public static final int PICK = 300;

    public static final int CUT = 690;
    public static final int RESTORE = 910;
    public static final int LENGTH = 1250;

    /** Stations picked from {@link #PICK} on. */
    public static final int PICKS = 25;

    /** Ticks per pulse of the spiral. */
    static final int HEARTBEAT_TICKS = 40;
    /** Ticks between refreshes of the reached mask. */
    static final int TICKING_TICKS = 10;

    /**
     * Built lazily by frames() and then shared; index i holds the frame for tick i, because
     * replay() appends one frame per tick starting at 0.
     */
    private static List<Frame> frames;

    private CrownPonderScript() {
    }

    public static boolean landed(int line, int tick) {
        return tick >= (line == 0 ? LINE_A : LINE_B) + UNSPOOL;
    }

    public static boolean closed(int tick) {
        return tick < CUT || tick >= RESTORE;
    }

    public static int picks(int tick) {
        return tick >= PICK ? PICKS : 1;
    }

    /** Tile coordinates of spiral slot {@code i} around the origin. */
    public static int[] tile(int i) {
        long packed = CrownRegion.spiralAt(0, 0, i);
        return new int[]{CrownRegion.x(packed), CrownRegion.z(packed)};
    }

    /** One replayed tick: the state plus which lines are landed, whether the breaker is closed and the FE offered. */
    public record Frame(int tick, CrownState state, boolean lineA, boolean lineB, boolean closed, int offered) {
    }

    /**
     * Synchronized so concurrent first calls build the replay only once; later callers all get the
     * same unmodifiable list.
     */
    public static synchronized List<Frame> frames() {
        if (frames == null) {
            frames = Collections.unmodifiableList(replay());
        }
        return frames;
    }

    public static Frame at(int tick) {
        var fs = frames();
        // Out-of-range ticks are clamped to the ends: tick -5 gives frame 0 and tick 2000 gives
        // the last frame, tick 1250.
        return fs.get(Math.max(0, Math.min(fs.size() - 1, tick)));
    }

    /**
     * Returns the first tick at or after from whose held count equals count exactly, or -1; a
     * count that is skipped or never reached yields -1.
     */
    public static int firstHolding(int count, int from) {
        for (var f : frames()) {
            if (f.tick >= from && f.state.held() == count) {
                return f.tick;
            }
        }
        return -1;
    }

    public static int firstDark(int from) {
        for (var f : frames()) {
            if (f.tick >= from && f.state.held() == 0) {
                return f.tick;
            }
        }
        return -1;
    }

    private static List<Frame> replay() {
        var out = new ArrayList<Frame>(LENGTH + 1);
        CrownHold hold = new CrownHold();
        int held = 0;
        int pulsePos = 0;
        int pulses = 0;
        int reachedMask = 0;

        for (int t = 0; t <= LENGTH; t++) {
            boolean w0 = landed(0, t);
            boolean w1 = landed(1, t);
            boolean shut = closed(t);
            int picks = picks(t);
            long cap = LAW.storeCapacity(picks);
            // FE offered by the landed lines while the breaker is closed.
            int line = shut ? (w0 ? LINE_RATE : 0) + (w1 ? LINE_RATE : 0) : 0;

            // Intake is capped at twice the larger of the single-station and target draw.
            int acquired = LAW.totalDraw(held);
            int next = LAW.totalDraw(1);
            int targetDraw = LAW.totalDraw(picks);
            int intake = Math.min(line, 2 * Math.max(next, targetDraw));
            // accept runs before step on every tick, so the verdict already sees this tick's
            // intake; acquired is the draw of the stations held before this tick's verdict.
            hold.accept(intake, cap, acquired);

            var v = hold.step(held, picks, LAW, true);
            // At most one station is added per tick and held never exceeds picks; RELEASE_ALL
            // drops every station at once.
            if (v == CrownHold.Verdict.ACQUIRE && held < picks) {
                held++;
            } else if (v == CrownHold.Verdict.RELEASE_ALL) {
                held = 0;
            }

            // Count pulses while anything is held.
            if (held > 0 && ++pulsePos >= HEARTBEAT_TICKS) {
                pulsePos = 0;
                pulses++;
            }
            // The mask is refreshed only every TICKING_TICKS, so a newly held station stays hidden
            // until the next multiple of 10: going from 3 to 4 held at tick 123 shows bit 3 from
            // tick 130.
            if (t % TICKING_TICKS == 0) {
                // Java shift counts wrap (1 << 32 is 1), so from 31 held the mask is set to all
                // bits instead.
                reachedMask = held >= 31 ? -1 : (1 << held) - 1;
            }

            // Masking by the current held count hides dropped stations at once, even between
            // refreshes.
            int visible = held >= 31 ? reachedMask : reachedMask & ((1 << held) - 1);
            int sideBits = (w0 ? 0b01 : 0) | (w1 ? 0b10 : 0);
            float fill = cap <= 0 ? 0f : (float) Math.min(1.0, hold.stored() / (double) cap);

            // Several slots repeat held and picks; lastArrived is clamped to the int range, and
            // the reason is NO_POWER exactly when nothing is held.
            var state = new CrownState(
                    held, picks, held, visible, hold.phase(),
                    fill, hold.stored(), cap,
                    LAW.totalDraw(held), LAW.totalDraw(picks),
                    (int) Math.min(Integer.MAX_VALUE, hold.lastArrived()),
                    LAW.nextPrice(picks), picks, LAW.maxPerStation(), LAW.maxPerPlayer(),
                    sideBits, w0 ? LINE_RATE : 0, w1 ? LINE_RATE : 0,
                    pulses, LAW.lightLevel(held),
                    held > 0 ? CrownState.Reason.NONE : CrownState.Reason.NO_POWER,
                    0L, false, 0, 0, 0, "", 0, 0);

            out.add(new Frame(t, state, w0, w1, shut, line));
        }
        return out;
    }

    /**
     * A null target marks a free cue, which then carries FREE_Y as its freeY; cues with a world
     * target get 0.
     */
    public record Cue(String name, int tick, int hold, double[] target, int freeY, boolean keyframe) {
        public boolean free() {
            return target == null;
        }
    }

    // ═══ Geometry — relative to the scene. ═══

    public static final int[] CROWN = {5, 1, 7};
    public static final int[] CONNECTOR_A = {4, 2, 4};
    public static final int[] CONNECTOR_B = {6, 2, 4};
    public static final int[] BREAKER = {5, 1, 2};
    public static final int[] MAP_CENTRE = {9, 1, 3};

    public static final int PLATE = 12;

    public static final float SCALE = 0.6f;
    public static final float OFFSET_Y = 0f;
    public static final int FREE_Y = 40;

    public static final double[] TAG_AT = {CROWN[0] + 0.5, CROWN[1] + 3.2, CROWN[2] + 0.5};
    public static final int TAG_DX = -76, TAG_DY = -14;

    /**
     * Rebuilt on every call; when an event is never reached its tick is -1, and add still pushes
     * the cue to after the previous one.
     */
    public static List<Cue> cues() {
        var out = new ArrayList<Cue>();
        double[] crownTop = {CROWN[0] + 0.5, CROWN[1] + 1.2, CROWN[2] + 0.5};
        double[] mapFront = {MAP_CENTRE[0] + 0.5, MAP_CENTRE[1] + 0.1, MAP_CENTRE[2] + 0.5};

        int firstLit = firstHolding(1, 0);
        int heartbeatConnect = firstHolding(4, 300);
        int carrying = firstHolding(21, 300);
        int ultimate = firstHolding(25, 300);
        int dark = firstDark(CUT);
        int drained = firstHolding(3, RESTORE);

        add(out, "what", 52, 70, crownTop, true);
        add(out, "lines", firstLit + 8, 70, null, true);
        add(out, "map", MAP + 8, 70, null, true);
        add(out, "price", heartbeatConnect + 8, 90, null, false);
        add(out, "lines_carry", carrying + 8, 80, null, false);
        // Waits for both a held count of 25 and the replayed motion's ultimate, whichever comes
        // later.
        add(out, "ultimate", Math.max(ultimate, firstClosed()) + 6, 80, null, true);
        add(out, "ride", 700, 80, null, true);
        add(out, "all_go", dark + 8, 90, mapFront, true);
        add(out, "comeback", drained + 8, 100, null, true);
        return out;
    }

    /** The first tick at which the replayed motion reaches its ultimate; -1 if never. */
    public static int firstClosed() {
        var m = new CrownMotion();
        for (Frame f : frames()) {
            m.tick(f.state());
            if (m.ultimate()) {
                return f.tick;
            }
        }
        return -1;
    }

    private static void add(List<Cue> out, String name, int tick, int hold, double[] to, boolean keyframe) {
        // A cue never starts before the previous one has finished plus a short gap.
        int prevEnd = out.isEmpty() ? 0 : out.get(out.size() - 1).tick() + out.get(out.size() - 1).hold() + 4;
        // For example, "what" at tick 52 holding 70 ends at 122, so the next cue starts no earlier
        // than 126 even if its event comes sooner.
        out.add(new Cue(name, Math.max(tick, prevEnd), hold, to, to == null ? FREE_Y : 0, keyframe));
    }

    /**
     * Rebuilds the full cue list on each lookup and throws IllegalArgumentException for an unknown
     * name.
     */
    public static Cue cue(String name) {
        for (Cue c : cues()) {
            if (c.name().equals(name)) {
                return c;
            }
        }
        throw new IllegalArgumentException("no cue " + name);
    }
}

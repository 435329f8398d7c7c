/*
 * Replays the Storm Coil's ponder scene tick by tick through the coil's real stores, law and aim
 * rhythm, keeps every tick as an immutable frame, then derives caption cues from those frames. The
 * schedule constants drive each replayed tick: the wires count as wired WIRE_GROW ticks after they
 * start, the Height setting climbs a stage every STAGE_EVERY ticks from RAISE, husks stand from
 * MOBS until KILL_VOLLEYS volleys have hit them, the storm covers STORM..CALM, and one bolt lands
 * at STRIKE. frames() builds the list once and shares it; cues() places captions after the events
 * in order.
 */
package com.alsator.stormcoil.ponder;

import com.alsator.blockentity.InductionRangeBE;
import com.alsator.power.WireTier;
import com.alsator.stormcoil.CoilAim;
import com.alsator.stormcoil.CoilCatch;
import com.alsator.stormcoil.CoilLaw;
import com.alsator.stormcoil.CoilStage;
import com.alsator.stormcoil.CoilStores;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Replays the ponder scene through the real {@link CoilStores}, {@link CoilLaw}
 * and {@link CoilAim}, one {@link Frame} per tick, and derives the caption
 * cues from those frames.
 */
public final class CoilPonderScript {

    /** The tuning value, the connectors' default: one strike banks 9,830,400 FE. */
    public static final int BASE = CoilLaw.DEFAULT_BASE;

    /** IN is wired with the tier a full stage-four fight needs (shielded); OUT with copper. */
    public static final WireTier IN_WIRE_TIER = CoilLaw.inWire(CoilStage.FOUR, BASE);
    public static final WireTier OUT_WIRE_TIER = WireTier.COPPER;

    /** Wires start at these ticks and count as wired WIRE_GROW ticks later, when their span lands. */
    public static final int IN_AT = 70;
    public static final int OUT_AT = 200;
    public static final int WIRE_GROW = 21;

    /** The Height setting goes up one stage every STAGE_EVERY ticks from RAISE, 1 to 4. */
    public static final int RAISE = 340;
    public static final int STAGE_EVERY = 30;

    /** The husks and the pig appear here; a husk dies after this many volleys. */
    public static final int MOBS = 560;
    public static final int KILL_VOLLEYS = 4;

    /** Corona is on while it rains (the coil re-tests the storm on tick 3 of every 20). */
    public static final int STORM = 703;
    public static final int CALM = 1023;
    /** The called bolt lands on the crown. */
    public static final int STRIKE = 830;
    public static final int LENGTH = 1120;

    /** The range on OUT draws at its highest setting. */
    public static final int RANGE_DRAW = InductionRangeBE.drawFor(3);

    /**
     * Built lazily by frames() and then shared; index i holds the frame for tick i.
     */
    private static List<Frame> frames;

    private CoilPonderScript() {
    }

    public static boolean inWired(int tick) {
        return tick >= IN_AT + WIRE_GROW;
    }

    public static boolean outWired(int tick) {
        return tick >= OUT_AT + WIRE_GROW;
    }

    /** The Height setting at a tick: 1 before RAISE, then up one stage every STAGE_EVERY ticks. */
    public static int stage(int tick) {
        return tick < RAISE ? 1 : Math.min(4, 2 + (tick - RAISE) / STAGE_EVERY);
    }

    /**
     * One replayed tick: the coil's stage, stores and flows, its wires, the storm, and the last
     * strike, zap and aim ({@code Long.MIN_VALUE} for never or none).
     */
    public record Frame(int tick, int stage, int capacitor, int capacitorSize, int bank, int bankSize,
            int in, int out, boolean inWired, boolean outWired, boolean corona, boolean primed,
            long lastStrike, long lastZap, int volley, long aimAt) {
    }

    /**
     * Synchronized so concurrent first calls build the replay only once.
     */
    public static synchronized List<Frame> frames() {
        if (frames == null) {
            frames = Collections.unmodifiableList(replay());
        }
        return frames;
    }

    /** Out-of-range ticks are clamped to the ends. */
    public static Frame at(int tick) {
        var fs = frames();
        return fs.get(Math.max(0, Math.min(fs.size() - 1, tick)));
    }

    /** When the live aim at this tick began its windup, or {@code Long.MIN_VALUE} for none. */
    public static long aimAt(int tick) {
        return at(tick).aimAt();
    }

    /** The tick of the volley that finished the husks, or -1 if they never fell. */
    public static int lastVolley() {
        int volleys = 0;
        for (Frame f : frames()) {
            if (f.lastZap() == f.tick() && ++volleys == KILL_VOLLEYS) return f.tick();
        }
        return -1;
    }

    private static List<Frame> replay() {
        var out = new ArrayList<Frame>(LENGTH + 1);
        CoilStores stores = new CoilStores();
        CoilAim aim = new CoilAim();
        long lastStrike = Long.MIN_VALUE;
        long lastZap = Long.MIN_VALUE;
        int volley = 0;
        int volleys = 0;

        for (int t = 0; t <= LENGTH; t++) {
            CoilStage s = CoilStage.of(stage(t));
            // Hostile mode: zaps are always wanted.
            CoilStores.Terms terms = CoilLaw.terms(s, true, BASE);
            boolean corona = t >= STORM && t < CALM;
            if (t == STRIKE) {
                stores.strike(terms);
                lastStrike = t;
            }
            // IN is offered its wire's full rate once wired; OUT is asked for the range's draw.
            int in = inWired(t) ? stores.receiveIn(BASE * IN_WIRE_TIER.multiplier(), false, t, terms) : 0;
            int given = outWired(t)
                    ? stores.extractOut(Math.min(RANGE_DRAW, BASE * OUT_WIRE_TIER.multiplier()), false, t, terms) : 0;

            // The two husks stand from MOBS until the last volley; the pig is never a target.
            int husks = t >= MOBS && volleys < KILL_VOLLEYS ? 2 : 0;
            switch (aim.step(t)) {
                case LOOK -> {
                    if (husks > 0 && stores.canPay(s.zapCost)) aim.aim(t, new int[husks]);
                    else aim.nothing(t);
                }
                case FIRE -> {
                    int fired = 0;
                    while (fired < Math.min(Math.min(s.targets(), husks), aim.ids().length)
                            && stores.payZap(s.zapCost)) {
                        fired++;
                    }
                    aim.fired(t, fired);
                    if (fired > 0) {
                        volley = fired;
                        lastZap = t;
                        volleys++;
                    }
                }
                default -> { }
            }

            out.add(new Frame(t, s.number(), stores.capacitor(), s.capacitorSize(), stores.bank(),
                    CoilLaw.bankSize(BASE), in, given, inWired(t), outWired(t), corona,
                    corona && CoilCatch.primed(t, STRIKE), lastStrike, lastZap, volley,
                    aim.aiming() ? aim.aimAt() : Long.MIN_VALUE));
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

    // ═══ Geometry — relative to the scene (a 9 × 9 plate, the coil facing east). ═══

    /** The coil; facing east, both studs sit on its north face. */
    public static final int[] COIL = {4, 1, 5};
    /** IN's connector stands on a post north-east of the coil, fed from the breaker. */
    public static final int[] IN_CONNECTOR = {6, 2, 3};
    /** OUT's connector stands on the range it feeds, north-west of the coil. */
    public static final int[] OUT_CONNECTOR = {2, 2, 3};
    public static final int[] RANGE = {2, 1, 3};
    public static final int[] BREAKER = {7, 1, 1};

    /** Feet of the two husks and the pig, all within stage one's reach. */
    public static final double[][] HUSK_AT = {{2.2, 1, 7.4}, {6.8, 1, 7.2}};
    public static final double[] PIG_AT = {7.4, 1, 4.6};

    public static final int FREE_Y = 40;

    /** Rebuilt on every call; a cue never starts before the previous one has finished. */
    public static List<Cue> cues() {
        var out = new ArrayList<Cue>();
        double[] coilTop = {COIL[0] + 0.5, COIL[1] + 0.9, COIL[2] + 0.5};
        double[] inTop = {IN_CONNECTOR[0] + 0.5, IN_CONNECTOR[1] + 0.4, IN_CONNECTOR[2] + 0.5};
        double[] outTop = {OUT_CONNECTOR[0] + 0.5, OUT_CONNECTOR[1] + 0.4, OUT_CONNECTOR[2] + 0.5};
        double[] range = {RANGE[0] + 0.5, RANGE[1] + 0.9, RANGE[2] + 0.5};

        add(out, "what", 24, 42, coilTop, true);
        add(out, "in", IN_AT, 90, inTop, true);
        add(out, "out", OUT_AT, 90, outTop, true);
        add(out, "height", RAISE - 6, 80, null, true);
        add(out, "hostile", first(f -> f.lastZap() != Long.MIN_VALUE) + 4, 90, null, true);
        add(out, "storm", STORM + 10, 90, null, true);
        add(out, "bank", STRIKE + 8, 80, null, true);
        add(out, "out_gives", first(f -> f.lastStrike() != Long.MIN_VALUE && f.out() > 0) + 4, 100, range, true);
        return out;
    }

    /** The first replayed tick that matches, or -1. */
    private static int first(java.util.function.Predicate<Frame> test) {
        for (Frame f : frames()) {
            if (test.test(f)) return f.tick();
        }
        return -1;
    }

    private static void add(List<Cue> out, String name, int tick, int hold, double[] to, boolean keyframe) {
        // A cue never starts before the previous one has finished plus a short gap.
        int prevEnd = out.isEmpty() ? 0 : out.get(out.size() - 1).tick() + out.get(out.size() - 1).hold() + 4;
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

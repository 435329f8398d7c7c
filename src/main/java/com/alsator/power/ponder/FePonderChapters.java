/*
 * Scripts the timing of a set of live-demo chapters, from fixed beats to moments found in
 * simulation runs. Each chapter class holds constants for fixed beats. Most also have a replay
 * method that runs an FePonderPlant, FePonderGrid, FePonderController or FePonderDeal simulation
 * and searches the trace for the ticks where things happen. A Warp is then built around those
 * ticks, mapping episode ticks to trace ticks and compressing the dull stretches. The sheet method
 * then turns fixed beats, plus warp.scene of the found trace ticks, into named Cues. A sheet must
 * use the warp built from the same recording, because scene converts plant ticks back to episode
 * ticks through that warp.
 */
package com.alsator.power.ponder;

import com.alsator.power.FeBankMerge;
import com.alsator.power.FeBoardDeal;
import com.alsator.power.FePriority;
import com.alsator.power.FeReserveBand;
import com.alsator.power.FeReserveReport;
import com.alsator.power.PduMode;
import com.alsator.power.WireTension;

import java.util.ArrayList;
import java.util.List;

/**
 * The timing of the live-demo chapters.
 *
 * Every moment a scene depends on is a named {@link Cue} in a chapter's {@link Sheet}, and a scene looks a cue up by name,
 * so a missing cue fails loudly instead of quietly showing the wrong beat. Animated values are read from a real simulation
 * trace ({@link FePonderPlant}), and long stretches of that trace are played compressed through a {@link Warp}.
 */
public final class FePonderChapters {
    /**
     * Holds only static members and nested types, so it is never instantiated.
     */
    private FePonderChapters() {}

    // ---- the hero bench -------------------------------------------------------------------------------------------

    /** Machines on the showcase bench, in slot order. */
    public static final int FAN = 0, REPELLER = 1, RANGE = 2, MILL = 3, LAMP = 4, MACHINES = 5;

    /** Dynamos on the showcase shaft. */
    public static final int DYNAMOS = 3;

    /** Full RPM on the hero shaft. */
    public static final int FULL_RPM = 256;

    /** Wire ceiling of the bench. */
    public static final int WIRE_CEILING = 0x10000 * 5 / 8;

    /** Feed ceiling of the bench. */
    public static final int FEED_CEILING = 16_384;

    /**
     * The five machines of the showcase bench, in slot order. {@code powered} starts them with full buffers;
     * {@code prioritized} gives them the {@link #TIERS}, otherwise they all get the default priority.
     */
    public static List<FePonderPlant.Machine> hero(boolean powered, boolean prioritized) {
        // When prioritized is false, every machine takes the ordinal of the default priority, so
        // all five share one tier.
        int normal = FePriority.DEFAULT.ordinal();
        List<FePonderPlant.Machine> line = new ArrayList<>();
        // Argument order, per the inline labels: name, priority, need, buffer, rate, kind, initial
        // charge. Powered machines start with the initial charge equal to their buffer, 64,000 for
        // the fan. TIERS is declared further down but is set during class initialisation, before
        // hero can run.
        line.add(new FePonderPlant.Machine("fan", prioritized ? TIERS[0] : normal, /* need: */ 288, /* buffer: */ 64_000,
            /* rate */ 576, FePonderPlant.Kind.MOTOR, /* initial: */ powered ? 64_000 : 0));
        // Same argument order as the fan. A powered repeller starts at its 32,768 buffer; an
        // unpowered one starts at 0.
        line.add(new FePonderPlant.Machine("repeller", prioritized ? TIERS[1] : normal, 64, 32_768, 2_048, FePonderPlant.Kind.REPELLER, powered ? 32_768 : 0));
        line.add(new FePonderPlant.Machine("range", prioritized ? TIERS[2] : normal, 256, 2_000, 512, FePonderPlant.Kind.RANGE, powered ? 2_000 : 0));
        // The mill shares the fan's MOTOR kind and 64,000 buffer but needs 72 per tick instead of
        // 288.
        line.add(new FePonderPlant.Machine("mill", prioritized ? TIERS[3] : normal, 72, 64_000, 144, FePonderPlant.Kind.MOTOR, powered ? 64_000 : 0));
        line.add(new FePonderPlant.Machine("lamp", prioritized ? TIERS[4] : normal, 1, 100, 64, FePonderPlant.Kind.LAMP, powered ? 100 : 0));
        // A new ArrayList is built on every call, so a caller may change its copy without touching
        // anyone else's.
        return line;
    }

    /** Priority tiers of the hero bench, highest first. */
    public static final int[] TIERS = {
        FePriority.CRITICAL.ordinal(), FePriority.HIGH.ordinal(), FePriority.NORMAL.ordinal(),
        FePriority.LOW.ordinal(), FePriority.OPTIONAL.ordinal()
    };

    /**
     * A compressed-time mapping from episode tick to plant tick. {@code playTo} advances one plant tick per episode tick,
     * {@code lapseTo} covers a stretch of plant time in few episode ticks, {@code hold} keeps the plant still. Immutable once
     * built.
     */
    public static final class Warp {
        /** Episode ticks a lapse takes to speed up, and again to slow down. */
        public static final int RAMP = 12;

        /**
         * ep[i] is recorded before tick i's advance is added, so it is the plant position at the
         * start of episode tick i, and ep[i + 1] equals ep[i] + pt[i].
         */
        private final double[] ep; // plant tick at each episode tick
        private final double[] pt; // plant ticks advanced at each episode tick

        /**
         * Only Builder.build calls this, passing freshly allocated arrays, so no other code holds
         * a reference to them.
         */
        private Warp(double[] ep, double[] pt) { this.ep = ep; this.pt = pt; }

        /**
         * Length in episode ticks; ep and pt always have the same length.
         */
        public int length() { return ep.length; }

        /** The plant tick at an episode tick (clamped to the warp). */
        public double at(int episodeTick) { return ep[Math.max(0, Math.min(ep.length - 1, episodeTick))]; }

        /** The whole plant tick a scene draws at an episode tick. */
        public int tick(int episodeTick) { return (int) Math.floor(at(episodeTick) + 1e-9); }

        /** Plant ticks per episode tick at this episode tick (clamped to the warp). */
        public double factor(int episodeTick) { return pt[Math.max(0, Math.min(pt.length - 1, episodeTick))]; }

        /** The first episode tick whose plant sample is at least {@code plantTick}, or the last one. */
        public int scene(int plantTick) {
            // Linear search using the floored sample. For example, hold(3).playTo(5) gives ep =
            // 0,0,0,0,1,2,3,4, so scene(2) returns 5 and scene(0) returns 0.
            for (int i = 0; i < pt.length; i++) if (tick(i) >= plantTick) return i;
            // A plant tick past the end of the warp maps to the last episode tick, so cues for
            // events the warp never reaches collect at the end.
            return pt.length - 1;
        }

        public static Builder builder() { return new Builder(); }

        public static final class Builder {
            /**
             * Parallel lists: episode holds each tick's starting plant position, and plant holds
             * that tick's advance.
             */
            private final List<Double> episode = new ArrayList<>();
            private final List<Double> plant = new ArrayList<>();
            /**
             * The running plant position reached so far; it may be fractional after a lapse.
             */
            private double at;

            /**
             * The position is recorded before the advance, which gives the invariant described for
             * ep.
             */
            private void push(double rate) { episode.add(at); plant.add(rate); at += rate; }

            /** The plant sits still for {@code episodeTicks}. */
            public Builder hold(int episodeTicks) {
                // A zero or negative count adds nothing.
                for (int i = 0; i < episodeTicks; i++) push(0);
                return this;
            }

            /** Play at 1:1 up to plant {@code target}. */
            public Builder playTo(int target) {
                while (at < target - 1e-9) push(1);
                // The loop stops within 1e-9 of target, so a fractional position left by a lapse
                // does not cost an extra tick. If at already reaches target nothing is added, so
                // playTo never moves backwards.
                return this;
            }

            /** Play at 1:1 until the warp is {@code episodeTick} episode ticks long. */
            public Builder playUntilScene(int episodeTick) {
                while (episode.size() < episodeTick) push(1);
                // Counts episode ticks rather than plant ticks. This places a fixed beat such as
                // CHARGE_FROM at an exact episode tick whatever came before it. If the warp is
                // already that long, nothing is added.
                return this;
            }

            /**
             * Compress the plant up to {@code landing} into about {@code maxEpisodeTicks} episode ticks (at least
             * {@code 2 * RAMP + 1}), easing in and out over {@link #RAMP} ticks each. A stretch too short to gain from it is
             * played at 1:1 instead.
             */
            public Builder lapseTo(int landing, int maxEpisodeTicks) {
                // Plant ticks left to cover. This can be small or negative when the landing is at
                // or behind the current position.
                double need = landing - at;
                // The lapse length in episode ticks. It never drops below 25, so two 12-tick ramps
                // and at least one plateau tick fit.
                int floor = Math.max(RAMP * 2 + 1, maxEpisodeTicks);
                // Plateau speed. Smoothstep sampled at tick midpoints is symmetric, so each ramp's
                // samples sum to exactly RAMP/2 and a ramp covers RAMP/2 * (1 + rate). The lapse
                // therefore covers RAMP + rate * (floor - RAMP), and solving that for need gives
                // this line. Example: need 1,000 and maxEpisodeTicks 70 give rate 988 / 58 ≈
                // 17.03, and 12 + 17.03 * 58 ≈ 1,000.
                double rate = (need - RAMP) / (floor - RAMP);
                // Below 1.5× the compression gains little; for instance need 30 over 70 ticks
                // gives a negative rate and plays 30 ticks 1:1. This branch also catches a landing
                // already passed, where playTo adds nothing.
                if (rate <= 1.5) return playTo(landing);
                // Ease in: the first sample is just above 1 and the last just below rate.
                for (int i = 0; i < RAMP; i++) push(1 + (rate - 1) * smooth((i + 0.5) / RAMP));
                // Plateau ticks at full rate fill the span between the two ramps.
                for (int i = 0; i < floor - 2 * RAMP; i++) push(rate);
                // Ease out mirrors the ramp in, so speed returns to nearly 1 before the following
                // 1:1 play.
                for (int i = 0; i < RAMP; i++) push(1 + (rate - 1) * smooth(1 - (i + 0.5) / RAMP));
                if (at > landing) { // the ramps quantise: trim the overshoot out of the final tick
                    double trim = at - landing;
                    // Snaps the position exactly onto landing so the following playTo adds
                    // nothing.
                    at = landing;
                    // Only the last advance shrinks; its episode entry was recorded before the
                    // advance, so no ep value changes. The clamp keeps the advance non-negative.
                    plant.set(plant.size() - 1, Math.max(0, plant.get(plant.size() - 1) - trim));
                }
                // Covers any shortfall left by floating-point rounding with 1:1 ticks.
                return playTo(landing);
            }

            public Warp build() {
                // Copies into new arrays, so the builder can keep growing after build without
                // changing a warp already made.
                double[] ep = new double[episode.size()], pt = new double[plant.size()];
                for (int i = 0; i < ep.length; i++) { ep[i] = episode.get(i); pt[i] = plant.get(i); }
                return new Warp(ep, pt);
            }

            private static double smooth(double x) {
                // Clamped so that inputs outside 0..1 cannot push the ramp past 1 or below rate.
                double t = Math.max(0, Math.min(1, x));
                return t * t * (3 - 2 * t); // smoothstep: zero slope at both ends, so the ramps join their plateaus without a kink
            }
        }
    }

    /**
     * One moment a scene keys off: a MOTION cue's episode tick, or a CAPTION cue's start, hold, keyframe flag and the prop
     * ({@code about}) it is for.
     */
    public enum CueKind { MOTION, CAPTION }

    /**
     * Ticks are episode ticks. Motion cues carry hold 0, keyframe false and a null about.
     */
    public record Cue(CueKind kind, String name, int tick, int hold, boolean keyframe, String about) {
        public static Cue motion(String name, int tick) {
            return new Cue(CueKind.MOTION, name, tick, 0, false, null);
        }

        public static Cue caption(String name, int tick, int hold, boolean keyframe, String about) {
            return new Cue(CueKind.CAPTION, name, tick, hold, keyframe, about);
        }
    }

    /** A chapter's cues by name; {@link #get} throws for a missing name. */
    public record Sheet(String chapter, int length, List<Cue> cues) {
        /**
         * Returns the first cue with the name, so a duplicate name hides any later cue. A missing
         * name throws, naming the chapter.
         */
        public Cue get(String name) {
            for (Cue cue : cues) if (cue.name().equals(name)) return cue;
            throw new IllegalArgumentException(chapter + " has no cue " + name);
        }

        /**
         * Throws like get when the name is missing.
         */
        public int tick(String name) { return get(name).tick(); }

        /**
         * Caption cues in sheet order, in a new list; motion cues are skipped.
         */
        public List<Cue> captions() {
            List<Cue> out = new ArrayList<>();
            for (Cue cue : cues) if (cue.kind() == CueKind.CAPTION) out.add(cue);
            return out;
        }
    }

    // ==============================================================================================================
    //  Chapter fe_cables
    // ==============================================================================================================

    public static final class Cables {
        public static final double[] GRADE = {0.5, 1.0, 2.0, 4.0};

        // Episode ticks of the chapter's beats.
        public static final int LAY = 60;
        /**
         * The cue ticks below are all episode ticks; this chapter has no warp and no recording.
         */
        public static final int ANCHOR = 66;
        public static final int ROUTE = 100;
        public static final int SPIN = 200;
        public static final int GAUGE = 320;
        public static final int LADDER = 460;
        public static final int LAMP = 600;
        public static final int GOGGLES = 700;
        public static final int GOGGLES_END = 800;
        public static final int DYE = 810;
        public static final int RIP = 910;
        public static final int RIPPED = 916;
        public static final int LAMP_COAST = 100;
        /**
         * Sheet length in episode ticks; the rest cue sits 20 ticks before it.
         */
        public static final int END = 1020;

        private Cables() {}

        public static Sheet sheet() {
            // Each caption starts 8 ticks after its motion cue and holds for 80 to 90 ticks.
            return new Sheet("fe_cables", END, List.of(
                Cue.motion("build", 0),
                Cue.motion("anchor", ANCHOR), Cue.caption("lay_caption", ANCHOR + 8, 90, true, "anchor"),
                Cue.motion("route", ROUTE),
                Cue.motion("power", SPIN), Cue.caption("flow_caption", SPIN + 8, 80, true, "power"),
                Cue.motion("gauge", GAUGE), Cue.caption("gauge_caption", GAUGE + 8, 90, false, "gauge"),
                Cue.motion("ladder", LADDER), Cue.caption("ladder_caption", LADDER + 8, 90, true, "ladder"),
                Cue.motion("lamp", LAMP), Cue.caption("lamp_caption", LAMP + 8, 80, true, "lamp"),
                Cue.motion("goggles", GOGGLES), Cue.caption("goggles_caption", GOGGLES + 8, 80, false, "goggles"),
                Cue.motion("dye", DYE), Cue.caption("dye_caption", DYE + 8, 90, true, "dye"),
                Cue.motion("rip", RIP), Cue.caption("rip_caption", RIP + 8, 80, true, "rip"),
                Cue.motion("rest", END - 20)));
        }

        /**
         * Per-tick FE a dynamo at full RPM feeds the fan, limited by the dynamo's buffer and rate and by the fan's rate and
         * free buffer; the fan uses up its need whenever it has it.
         */
        public static int[] flow(FePonderPlant.Tuning tuning, int length) {
            // One entry per tick; a length of 0 gives an empty array.
            int[] out = new int[length];
            // carry is FE pulled from the dynamo but not yet pushed. burst tracks how full the
            // fan's buffer is.
            int carry = 0, burst = 0;
            for (int t = 0; t < length; t++) {
                // The same RPM and tuning every tick, so the potential is constant through the
                // run.
                int availHw = FePonderPlant.potentialOf(FULL_RPM, tuning);
                // The pull is capped at the dynamo's buffer.
                int pull = Math.min(tuning.dynamoBuffer(), carry + availHw);
                // 576 and 64,000 match the fan's rate and buffer in hero, so the push never
                // overfills the fan.
                int allowance = Math.min(tuning.dynamoRate(), Math.min(576, 64_000 - burst));
                int push = Math.min(pull, allowance);
                carry = pull - push;
                burst += push;
                // 288 is the fan's need in hero. It is taken at most once per tick and only while
                // the buffer holds that much. With potential 1,000, dynamo buffer 5,000 and dynamo
                // rate 2,000, tick 0 pushes 576 and leaves carry 424 and burst 288. The buffer
                // keeps filling by 288 a tick until 64,000 - burst caps the push at about 288.
                if (burst >= 288) burst -= 288;
                out[t] = push;
            }
            return out;
        }
    }

    // ==============================================================================================================
    //  Chapter fe_pdu
    // ==============================================================================================================

    public static final class Pdu {
        private Pdu() {}

        /**
         * Episode ticks of the build beats; they fall inside the REPLAY hold, so the plant stands
         * still while they play.
         */
        public static final int PLACE = 70;

        /** Wires out to the five machines: each takes {@code WIRE_TICKS} episode ticks, {@code WIRE_GAP} apart. */
        public static final int LEGS = 180;

        public static final int WIRE_TICKS = 22;
        /**
         * The fifth wire starts at LEGS + 4 * 16 = 244 and lands 22 ticks later, at 266, the
         * legs_done cue.
         */
        public static final int WIRE_GAP = 16;

        /**
         * Inside Pdu this int hides the outer TIERS array; hero still reads the array because hero
         * belongs to the outer class.
         */
        public static final int TIERS = 340;

        /** Episode ticks the plant is held still before the replay plays. */
        public static final int REPLAY = 440;

        public static final int POWER_AT = 20;   // the dynamos spin up
        public static final int LEVER_AT = 700;  // two dynamos stop
        /**
         * Plant ticks recorded by the script.
         */
        public static final int LENGTH = 1500;
        /**
         * PAYOFF and SCREEN are episode-tick offsets from the triage scene, not plant ticks.
         */
        public static final int PAYOFF = 100;    // after the triage
        public static final int SCREEN = 190;    // after the triage
        public static final int TAIL = 310;      // plant ticks played after the triage

        /** Trace of the manual-mode bench: all dynamos spin up, then two stop at the lever. */
        public static FePonderPlant.Recording replay(FePonderPlant.Tuning tuning) {
            // An unpowered, prioritized bench with three dynamos. The zero is the slot Auto fills
            // with the bank's starting charge.
            FePonderPlant.Setup bench = new FePonderPlant.Setup(FePonderChapters.hero(false, true),
                DYNAMOS, WIRE_CEILING, FEED_CEILING, 0,
                PduMode.MANUAL, tuning);
            FePonderPlant.Script s = new FePonderPlant.Script(LENGTH);
            // Every dynamo reaches full RPM at plant tick POWER_AT.
            for (int i = 0; i < DYNAMOS; i++) s.rpm(POWER_AT, i, FULL_RPM);
            // Dynamos 1 and 2 stop at the lever, leaving dynamo 0 running.
            s.rpm(LEVER_AT, 1, 0).rpm(LEVER_AT, 2, 0);
            return FePonderPlant.run(bench, s);
        }

        /** The tick every machine is first on at once. */
        public static int allOn(FePonderPlant.Recording rec) {
            int on = POWER_AT;
            // Takes the latest first on-flip across the five machines, so the result is never
            // earlier than POWER_AT.
            for (int m = 0; m < MACHINES; m++) on = Math.max(on, rec.flip(m, true, POWER_AT));
            return on;
        }

        /** The tick the range first goes off after the lever. */
        public static int triage(FePonderPlant.Recording rec) { return rec.flip(RANGE, false, LEVER_AT); }

        public static Sheet sheet(FePonderPlant.Recording rec, Warp warp) {
            // The warp holds plant tick 0 for 440 episode ticks and then plays 1:1, so POWER_AT 20
            // maps to episode tick 460.
            int poweredScene = warp.scene(POWER_AT);
            int leverScene = warp.scene(LEVER_AT);
            int triageScene = warp.scene(triage(rec));
            // Fixed beats such as PLACE and TIERS are episode ticks. The beats found in the trace
            // go through warp.scene.
            return new Sheet("fe_pdu", warp.length(), List.of(
                Cue.motion("build", 0),
                Cue.motion("place", PLACE), Cue.caption("place_caption", PLACE + 10, 80, true, "place"),
                Cue.motion("legs", LEGS), Cue.caption("legs_caption", LEGS + 8, 90, false, "legs"),
                Cue.motion("legs_done", LEGS + 4 * WIRE_GAP + WIRE_TICKS),
                Cue.motion("tiers", TIERS), Cue.caption("tiers_caption", TIERS + 8, 90, true, "tiers"),
                Cue.motion("power", poweredScene), Cue.caption("power_caption", poweredScene + 8, 90, true, "power"),
                Cue.motion("range_on", warp.scene(rec.flip(RANGE, true, POWER_AT))),
                Cue.motion("lamp_on", warp.scene(rec.flip(LAMP, true, POWER_AT))),
                Cue.motion("charge", warp.scene(allOn(rec) + 40)),
                Cue.motion("lever", leverScene),
                Cue.motion("drain", leverScene + 60),
                Cue.motion("triage", triageScene), Cue.caption("triage_caption", triageScene + 8, 90, true, "triage"),
                Cue.motion("payoff", triageScene + PAYOFF),
                Cue.caption("payoff_caption", triageScene + PAYOFF + 8, 70, false, "payoff"),
                Cue.motion("screen", triageScene + SCREEN),
                Cue.caption("screen_caption", triageScene + SCREEN + 8, 80, true, "screen"),
                Cue.motion("rest", warp.length() - 20)));
        }

        /** Dilation plan for the replay: the held build, the charge at 1:1, then lapses to the lever and to the triage. */
        public static Warp warp(FePonderPlant.Recording rec) {
            // Computed once so the warp and the sheet place their beats from the same ticks.
            int allOn = allOn(rec), triage = triage(rec);
            // Plan: hold 440 episode ticks, play 1:1 to 40 past allOn, lapse to 30 before the
            // lever in about 70 ticks, and play 1:1 to 60 past the lever. Then lapse to 30 before
            // triage in about 60 ticks and play TAIL ticks, capped at the last recorded tick. If
            // allOn + 40 is already past LEVER_AT - 30, that lapse adds nothing.
            return Warp.builder()
                .hold(REPLAY)
                .playTo(allOn + 40)
                .lapseTo(LEVER_AT - 30, 70).playTo(LEVER_AT + 60)
                .lapseTo(triage - 30, 60).playTo(Math.min(rec.length - 1, triage + TAIL))
                .build();
        }
    }

    // ==============================================================================================================
    //  Chapter fe_pdu_auto
    // ==============================================================================================================

    public static final class Auto {
        private Auto() {}

        /**
         * Episode ticks the plant is held still at tick 0 before the replay plays.
         */
        public static final int REPLAY = 70;
        public static final int STRIP = 80;
        /**
         * Plant tick. With a 70-tick hold then 1:1, it maps to episode 230, while lined_up at
         * LEVER_AT - 32 is the fixed episode tick 128.
         */
        public static final int LEVER_AT = 160;  // two dynamos stop
        public static final int BACK_AT = 1700;  // the two dynamos spin up again
        public static final int LENGTH = 2300;
        /**
         * Fraction of tuning.bufferCapacity the bank starts with.
         */
        public static final float START_FILL = 0.80f; // the bank's starting charge
        public static final int PAYOFF = 70;     // after the restore
        public static final int LOCKS = 150;     // after the restore
        public static final int TAIL = 270;      // plant ticks played after the restore

        /** Trace of the auto-mode bench from a charged bank: two dynamos stop at the lever and come back later. */
        public static FePonderPlant.Recording replay(FePonderPlant.Tuning tuning) {
            // A powered bench starts every machine with a full buffer, and the bank starts at 80%
            // of capacity, rounded.
            FePonderPlant.Setup bench = new FePonderPlant.Setup(FePonderChapters.hero(true, true),
                DYNAMOS, WIRE_CEILING, FEED_CEILING, Math.round(tuning.bufferCapacity() * START_FILL),
                PduMode.AUTO, tuning);
            FePonderPlant.Script s = new FePonderPlant.Script(LENGTH);
            // Unlike Pdu, the dynamos run from plant tick 0.
            for (int i = 0; i < DYNAMOS; i++) s.rpm(0, i, FULL_RPM);
            s.rpm(LEVER_AT, 1, 0).rpm(LEVER_AT, 2, 0);
            // Dynamos 1 and 2 return to full RPM at BACK_AT.
            s.rpm(BACK_AT, 1, FULL_RPM).rpm(BACK_AT, 2, FULL_RPM);
            return FePonderPlant.run(bench, s);
        }

        /** The tick the range first goes off after the lever. */
        public static int mark(FePonderPlant.Recording rec) { return rec.flip(RANGE, false, LEVER_AT); }

        /** The tick the lamp goes off after that. */
        public static int deeper(FePonderPlant.Recording rec) { return rec.flip(LAMP, false, mark(rec)); }

        /** The tick the range comes back on after the dynamos return. */
        public static int restored(FePonderPlant.Recording rec) { return rec.flip(RANGE, true, BACK_AT); }

        public static Sheet sheet(FePonderPlant.Recording rec, Warp warp) {
            // Each scene maps a found plant tick to the episode tick that first shows it.
            int leverScene = warp.scene(LEVER_AT);
            int markScene = warp.scene(mark(rec));
            int deeperScene = warp.scene(deeper(rec));
            int backScene = warp.scene(BACK_AT);
            int restoredScene = warp.scene(restored(rec));
            // skip and sink are episode offsets from markScene. They fall in the 1:1 stretch after
            // mark only while that stretch is long enough.
            return new Sheet("fe_pdu_auto", warp.length(), List.of(
                Cue.motion("build", 0),
                Cue.motion("running", REPLAY), Cue.motion("strip", STRIP),
                Cue.caption("strip_caption", STRIP + 8, 90, true, "strip"),
                Cue.motion("lined_up", LEVER_AT - 32),
                Cue.motion("lever", leverScene),
                Cue.caption("ride_caption", leverScene + 8, 80, false, "lever"),
                Cue.motion("ride", leverScene + 40),
                Cue.motion("mark", markScene),
                Cue.caption("mark_caption", markScene + 8, 90, true, "mark"),
                Cue.motion("skip", markScene + 100),
                Cue.caption("skip_caption", markScene + 108, 90, false, "skip"),
                Cue.motion("sink", markScene + 200),
                Cue.motion("deeper", deeperScene), Cue.caption("deeper_caption", deeperScene + 8, 80, true, "deeper"),
                Cue.motion("back", backScene), Cue.motion("refill", backScene + 40),
                Cue.motion("restored", restoredScene),
                Cue.caption("restored_caption", restoredScene + 8, 90, true, "restored"),
                Cue.motion("payoff", restoredScene + PAYOFF),
                Cue.motion("locks", restoredScene + LOCKS),
                Cue.caption("locks_caption", restoredScene + LOCKS + 8, 80, true, "locks"),
                Cue.motion("rest", warp.length() - 20)));
        }

        /** Dilation plan: 1:1 around the lever, each shed and the return, lapses in between. */
        public static Warp warp(FePonderPlant.Recording rec) {
            // The searches chain: deeper searches from mark, so the lamp's shed is found after the
            // range's.
            int mark = mark(rec), deeper = deeper(rec), back = BACK_AT, restored = restored(rec);
            // Plant time plays 1:1 around the lever, each shed and the return. Lapses of about 70,
            // 70, 24 and 50 episode ticks bridge the gaps, and TAIL ticks after the restore are
            // capped at the recording's end.
            return Warp.builder()
                .hold(REPLAY)
                .playTo(LEVER_AT + 60)
                .lapseTo(mark - 40, 70)
                .playTo(mark + 200)
                .lapseTo(deeper - 40, 70)
                .playTo(deeper + 110)
                .lapseTo(back - 20, 24)
                .playTo(back + 40)
                .lapseTo(restored - 40, 50)
                .playTo(Math.min(rec.length - 1, restored + TAIL))
                .build();
        }
    }

    // ==============================================================================================================
    //  Chapter fe_wires
    // ==============================================================================================================

    public static final class Spans {
        private Spans() {}

        /**
         * Episode ticks. This chapter has no warp, and the script uses the same numbers as plant
         * ticks.
         */
        public static final int STRING = 50;
        public static final int CLICK_B = 80;
        public static final int SPAN_TICKS = 22;
        public static final int POWER = 150;
        public static final int GOGGLES = 250;
        public static final int CARD_OFF = 600;
        public static final int CARD_GONE = 1080;

        /** Episode tick the second span starts. */
        public static final int SECOND = 350;

        /** Episode tick the third span starts. */
        public static final int THIRD = 450;

        public static final int GRADES = 610;
        public static final int PAIR = 740;
        public static final int JOIN = 830;
        public static final int JOIN_TICKS = 12;
        public static final int TENSION = 900;
        /**
         * Episode tick from which tensionAt starts stepping through REHUNG.
         */
        public static final int REHANG = 910;    // the rehung tensions step in from here
        public static final int REHANG_STEP = 25;
        public static final WireTension[] REHUNG = {WireTension.SLACK, WireTension.TAUT, WireTension.DRUM, WireTension.STANDARD};
        public static final int STRIP = 1010;
        public static final int STRIPPED = 1020;
        public static final int LENGTH = 1130;
        /**
         * Span indexes accepted by landed.
         */
        public static final int DYNAMO = 0, RANGE = 1, LAMP = 2;

        /** Episode tick span {@code span} has landed. */
        public static int landed(int span) {
            // Hard-coded landing ticks. Any index other than 0 or 1 gives 498, which is the lamp's
            // span.
            return switch (span) {
                case DYNAMO -> 106;
                case RANGE -> 398;
                default -> 498;
            };
        }

        /** Episode tick the joined span has landed. */
        public static int joined() { return 856; }

        /** Trace of the wire chapter: the dynamo, range and lamp linked in as their spans land, the range cut at the strip. */
        public static FePonderGrid.Recording replay(FePonderPlant.Tuning tuning) {
            // Parts are indexed dynamo 0, range 1, lamp 2. The dynamo links at 0, the range links
            // when span 0 lands at 106, and the dynamo spins up at POWER. The lamp links at 856
            // and the range is unlinked at STRIPPED.
            return FePonderGrid.run(List.of(
                new FePonderGrid.Part("dynamo", FePonderGrid.Kind.DYNAMO, tuning.dynamoBuffer(), tuning.dynamoRate(), 0, 0),
                new FePonderGrid.Part("range", FePonderGrid.Kind.MACHINE, 2_000, 512, 256, 0),
                new FePonderGrid.Part("lamp", FePonderGrid.Kind.MACHINE, 100, 64, 1, 0)), new FePonderGrid.Script(LENGTH)
                    .link(0, 0, true)
                    .link(landed(0), 1, true)
                    .rpm(POWER, 0, FULL_RPM)
                    .link(joined(), 2, true)
                    .link(STRIPPED, 1, false), tuning.fePerRpm());
        }

        /** Tension at {@code t}: standard until the rehang, then one {@link #REHUNG} step every {@link #REHANG_STEP} ticks. */
        public static WireTension tensionAt(int t) {
            if (t < REHANG) return WireTension.STANDARD;
            // Example: t = 960 gives (960 - 910) / 25 = 2, DRUM. From 985 on the clamp keeps the
            // last entry, STANDARD.
            return REHUNG[Math.min(REHUNG.length - 1, (t - REHANG) / REHANG_STEP)];
        }

        /** Spans up at {@code t}: one per landed span, none once stripped. */
        public static int spansAt(int t) {
            // Stripping overrides landing, so every tick from 1020 reports no spans.
            if (t >= STRIPPED) return 0;
            int n = 0;
            for (int i = 0; i < 3; i++) {
                // Example: t = 400 passes 106 and 398 but not 498, giving 2.
                if (t >= landed(i)) n++;
            }
            return n;
        }

        public static Sheet sheet() {
            // Every tick here is a constant, so the sheet is the same on every call.
            return new Sheet("fe_wires", LENGTH, List.of(
                Cue.motion("build", 0),
                Cue.motion("string", STRING), Cue.caption("string_caption", STRING + 8, 90, true, "string"),
                Cue.motion("click_b", CLICK_B), Cue.motion("power", POWER),
                Cue.caption("power_caption", POWER + 8, 80, true, "power"),
                Cue.motion("goggles", GOGGLES), Cue.caption("goggles_caption", GOGGLES + 8, 90, true, "goggles"),
                Cue.motion("second", SECOND), Cue.motion("second_span", landed(1)),
                Cue.caption("second_caption", landed(1) + 8, 90, false, "second_span"),
                Cue.motion("third", THIRD), Cue.motion("third_span", landed(2)),
                Cue.caption("third_caption", landed(2) + 8, 90, false, "third_span"),
                Cue.motion("grades", GRADES),
                Cue.caption("grades_caption", GRADES + 8, 100, true, "grades"),
                Cue.motion("pair", PAIR), Cue.caption("pair_caption", PAIR + 8, 90, false, "pair"),
                Cue.motion("join", JOIN),
                Cue.motion("tension", TENSION), Cue.caption("tension_caption", TENSION + 8, 90, false, "tension"),
                Cue.motion("strip", STRIP), Cue.caption("strip_caption", STRIP + 8, 80, true, "strip"),
                Cue.motion("rest", LENGTH - 20)));
        }
    }

    // ==============================================================================================================
    //  Chapter fe_capacitor_bank
    // ==============================================================================================================

    public static final class Bank {
        private Bank() {}

        /**
         * Block i is placed at PLACE + PLACE_GAP * i, so at 60, 68, 76 and 84.
         */
        public static final int PLACE = 60;
        public static final int PLACE_GAP = 8;
        /**
         * Block counts standing after each placement, ascending.
         */
        public static final int[] BUILT = {1, 2, 4, 8};
        public static final int BLOCKS = 8;
        public static final int POWER = 170;
        public static final int CHARGE_FROM = 200;
        public static final int CHARGE_TICKS = 130;
        public static final int STOP = 360;
        public static final int DRAIN_FROM = 400;
        public static final int DRAIN_TICKS = 100;
        public static final int NEVER = 560;
        public static final int BREAK = 720;
        public static final int MERGE = 820;
        public static final int LENGTH = 930;
        /**
         * Plant ticks the charge stretch reaches; the charge lapse lands 30 short of CHARGE_REPLAY
         * + POWER.
         */
        public static final int CHARGE_REPLAY = 58_000;
        public static final int SETTLE = 40;
        /**
         * Part indexes, matching the order in parts.
         */
        public static final int DYNAMO = 0, RANGE = 1, BANK = 2, SPARE = 3;

        public record Stock(int blockCapacity, double exponent, int transferRate) {
            /**
             * Defaults: 1,024,000 per block, exponent 1.10, transfer rate 32,768.
             */
            public static Stock defaults() { return new Stock(256_000 * 4, 1.10, 32_768); }

            /** Bank capacity at {@code blocks} merged blocks. */
            public int capacity(int blocks) { return FeBankMerge.capacity(blocks, blockCapacity, exponent); }
        }

        /**
         * stopped and empty are plant ticks: where the dynamo stops and where the bank first reads
         * zero.
         */
        public record Run(FePonderGrid.Recording rec, Warp warp, int stopped, int empty) {}

        /** Episode tick the last block is placed. */
        public static int placed() { return PLACE + PLACE_GAP * (BUILT.length - 1); }

        /** Blocks standing at episode tick {@code t} while the bank is built up. */
        public static int builtAt(int t) {
            int built = 0;
            for (int i = 0; i < BUILT.length; i++) {
                // BUILT is ascending, so the last threshold reached wins. builtAt(70) is 2, and
                // any t below 60 gives 0.
                if (t >= PLACE + PLACE_GAP * i) built = BUILT[i];
            }
            return built;
        }

        private static List<FePonderGrid.Part> parts(FePonderPlant.Tuning tuning, Stock stock) {
            // The bank is sized for BLOCKS and starts empty. The spare holds one block and starts
            // full.
            return List.of(
                new FePonderGrid.Part("dynamo", FePonderGrid.Kind.DYNAMO, tuning.dynamoBuffer(), tuning.dynamoRate(), 0, 0),
                new FePonderGrid.Part("range", FePonderGrid.Kind.MACHINE, 2_000, 512, 256, 0),
                new FePonderGrid.Part("bank", FePonderGrid.Kind.BANK, stock.capacity(BLOCKS), stock.transferRate(), 0, 0),
                new FePonderGrid.Part("spare", FePonderGrid.Kind.BANK, stock.capacity(1), stock.transferRate(), 0,
                    stock.capacity(1)));
        }

        /** Warp up to the drain: the charge lapsed to land 30 ticks before {@code chargedAt}. */
        private static Warp.Builder charged(int chargedAt) {
            // Plays 1:1 for 200 episode ticks, so episode and plant ticks agree up to CHARGE_FROM.
            // The charge then lapses in about 130 ticks, ending near episode 330, and plays 1:1
            // until episode 400.
            return Warp.builder().playUntilScene(CHARGE_FROM).lapseTo(chargedAt - 30, CHARGE_TICKS).playUntilScene(DRAIN_FROM);
        }

        private static FePonderGrid.Script script(int length, int stopAt) {
            // The bank links at placed() and the dynamo spins up at POWER. Both work as plant
            // ticks because the warp is 1:1 there.
            return new FePonderGrid.Script(length).link(0, DYNAMO, true).link(0, RANGE, true).link(placed(), BANK, true)
                .rpm(POWER, 0, FULL_RPM).rpm(stopAt, 0, 0);
        }

        /**
         * Replays the bank: a first run finds the tick the bank runs empty after the dynamo stops, the warp is built around
         * it, and a second run adds the spare bank at the never and break beats.
         */
        public static Run replay(FePonderPlant.Tuning tuning, Stock stock) {
            List<FePonderGrid.Part> parts = parts(tuning, stock);
            // Only the warp prefix is needed to read STOP. The lapse lands on 58,140 at about
            // episode 330, and 1:1 play reaches 58,170 at episode 360.
            int stopped = charged(CHARGE_REPLAY + POWER).build().tick(STOP);
            FePonderGrid.Recording probe = FePonderGrid.run(parts,
                script(stopped + stock.capacity(BLOCKS) / 256 + 400, stopped), tuning.fePerRpm());
            // If the bank never reaches zero, the last probe tick stands in for empty.
            int empty = probe.length - 1;
            for (int t = stopped; t < probe.length; t++) {
                if (probe.energy[BANK][t] == 0) {
                    empty = t;
                    break;
                }
            }
            // Rebuilds the same prefix, so STOP still shows stopped. It then lapses the drain to
            // SETTLE past empty in about 100 ticks and plays 1:1 to LENGTH.
            Warp warp = charged(CHARGE_REPLAY + POWER).lapseTo(empty + SETTLE, DRAIN_TICKS).playUntilScene(LENGTH).build();
            // The run length covers the last plant tick the warp shows. NEVER and BREAK go through
            // warp.tick, which turns episode beats into plant ticks.
            FePonderGrid.Script script = script(warp.tick(LENGTH - 1) + 1, stopped)
                .link(warp.tick(NEVER), SPARE, true)
                .link(warp.tick(BREAK), SPARE, false);
            // The same parts list serves both runs; the spare's links are the only change.
            return new Run(FePonderGrid.run(parts, script, tuning.fePerRpm()), warp, stopped, empty);
        }

        public static Sheet sheet(Run run) {
            // empty is the only cue taken from the run.
            return new Sheet("fe_capacitor_bank", LENGTH, List.of(
                Cue.motion("build", 0),
                Cue.motion("place", PLACE), Cue.caption("place_caption", PLACE + 8, 90, true, "place"),
                Cue.motion("power", POWER), Cue.caption("power_caption", POWER + 8, 90, true, "power"),
                Cue.motion("charge", CHARGE_FROM),
                Cue.motion("stop", STOP), Cue.caption("stop_caption", STOP + 8, 90, true, "stop"),
                Cue.motion("drain", DRAIN_FROM), Cue.motion("empty", run.warp().scene(run.empty())),
                Cue.motion("never", NEVER), Cue.caption("never_caption", NEVER + 8, 100, false, "never"),
                Cue.motion("break", BREAK), Cue.caption("break_caption", BREAK + 8, 90, true, "break"),
                Cue.motion("merge", MERGE), Cue.caption("merge_caption", MERGE + 8, 80, true, "merge"),
                Cue.motion("rest", LENGTH - 20)));
        }
    }

    // ==============================================================================================================
    //  Chapter fe_battery_controller
    // ==============================================================================================================

    public static final class Controller {
        private Controller() {}

        public static final int TERMINALS = 60;
        public static final int WIRES = 170;
        public static final int WIRE_GAP = 12;
        /**
         * wired(i) = 170 + 12i + 14, so the six wires connect at episode 184 through 244, before
         * POWER at 290.
         */
        public static final int WIRE_TICKS = 14;
        public static final int POWER = 290;
        public static final int FLOOR = 400;
        public static final int CHARGE_FROM = 420;
        public static final int CHARGE_TICKS = 80;
        public static final int STOP = 540;
        public static final int DRAIN_FROM = 560;
        public static final int DRAIN_TICKS = 60;
        public static final int DROOP = 630;
        public static final int DROOP_TICKS = 100;
        public static final int DREGS = 745;
        public static final int DREGS_TICKS = 90;
        public static final int REFILL = 850;
        public static final int SCREEN = 950;
        public static final int LENGTH = 1060;
        public static final int SETTLE = 40;
        /**
         * Percentages of bank capacity: starting fill, lamp floor and the drain thresholds
         * searched in replay.
         */
        public static final int START_PCT = 65;
        public static final int FLOOR_PCT = 70;
        public static final int DROOP_PCT = 15;
        public static final int REFILL_PCT = 6;
        /**
         * Output indexes, matching the order of outputs in setup.
         */
        public static final int RANGE = 0, CRITICAL_LAMP = 1, FLOORED_LAMP = 2;

        public record Stock(int bankCapacity, int bankRate, int busCapacity, int portRate, int wireRate,
                FeReserveBand.Band band, int rideTicks, int claimPct) {
            public static Stock defaults() {
                // Defaults: bank capacity 1,024,000, bank rate 32,768, bus 64,000, port 32,768,
                // wire 8,192, the default band, ride 1,200 and claim 60.
                return new Stock(1_024_000, 32_768, 64_000, 32_768, 8_192, FeReserveBand.Band.DEFAULT, 1_200, 60);
            }
        }

        /**
         * Every int is a plant tick found in a probe or in the warp.
         */
        public record Run(FePonderController.Recording rec, Warp warp, int back, int stopped, int droop, int critical,
                int low, int refilled) {}

        /** Two banks starting at {@link #START_PCT}, feeding a range, a critical lamp and a lamp floored at {@link #FLOOR_PCT}. */
        public static FePonderController.Setup setup(FePonderPlant.Tuning tuning, Stock stock) {
            // The long multiply keeps the product out of int overflow. With defaults this gives
            // 665,600 per bank.
            int start = (int) (stock.bankCapacity() * (long) START_PCT / 100L);
            // Math.min of port and wire rate is 8,192 with the defaults.
            return new FePonderController.Setup(new int[]{stock.bankCapacity(), stock.bankCapacity()}, new int[]{start, start},
                stock.bankRate(), tuning.dynamoBuffer(), tuning.dynamoRate(), tuning.fePerRpm(),
                stock.busCapacity(), Math.min(stock.portRate(), stock.wireRate()), stock.portRate(), stock.band(),
                stock.rideTicks(), stock.claimPct(), List.of(
                    new FePonderController.Output(FePonderController.Load.RANGE, FePriority.NORMAL, 0),
                    new FePonderController.Output(FePonderController.Load.LAMP, FePriority.CRITICAL, 0),
                    new FePonderController.Output(FePonderController.Load.LAMP, FePriority.NORMAL, FLOOR_PCT)));
        }

        /** Episode tick wire {@code i} is connected. */
        public static int wired(int i) { return WIRES + WIRE_GAP * i + WIRE_TICKS; }

        private static FePonderController.Script wiring(int length) {
            FePonderController.Script script = new FePonderController.Script(length);
            // Wire i connects at wired(i), using the same episode ticks as the sheet, since the
            // warp plays 1:1 before CHARGE_FROM.
            for (int i = 0; i < 6; i++) script.wire(wired(i), i);
            return script;
        }

        /**
         * Replays the controller: probe runs find when the floored lamp first lights and how the banks drain after the
         * dynamo stops, the warp is built around those ticks, and the final run adds the refill.
         */
        public static Run replay(FePonderPlant.Tuning tuning, Stock stock) {
            FePonderController.Setup setup = setup(tuning, stock);
            // First probe, 30,000 plant ticks with the dynamo never stopped: finds when the
            // floored lamp first lights.
            int back = firstLit(FePonderController.run(setup, wiring(30_000).rpm(POWER, FULL_RPM)), FLOORED_LAMP, POWER);
            // Only the warp prefix up to DRAIN_FROM is built. The final warp starts the same way,
            // so STOP shows this same plant tick there.
            int stopped = Warp.builder().playUntilScene(CHARGE_FROM).lapseTo(back + SETTLE, CHARGE_TICKS)
                .playUntilScene(DRAIN_FROM).build().tick(STOP);
            FePonderController.Recording probe = FePonderController.run(setup,
                wiring(stopped + 30_000).rpm(POWER, FULL_RPM).rpm(stopped, 0));
            int droop = firstBelow(probe, DROOP_PCT, stopped);
            // A negative result, meaning no critical stance was found, is replaced by the probe's
            // last tick.
            int critical = probe.firstStance(FeReserveReport.Stance.CRITICAL, droop);
            if (critical < 0) critical = probe.length - 1;
            // The search starts from critical, so low is never before it.
            int low = firstBelow(probe, REFILL_PCT, critical);
            // Each lapse lands on a found tick, and playUntilScene pins the next fixed beat to its
            // episode tick.
            Warp warp = Warp.builder().playUntilScene(CHARGE_FROM).lapseTo(back + SETTLE, CHARGE_TICKS)
                .playUntilScene(DRAIN_FROM).lapseTo(droop, DRAIN_TICKS).playUntilScene(DROOP)
                .lapseTo(critical + SETTLE, DROOP_TICKS).playUntilScene(DREGS)
                .lapseTo(low, DREGS_TICKS).playUntilScene(LENGTH).build();
            // Reads the plant tick at episode REFILL to restart the dynamo there.
            int refilled = warp.tick(REFILL);
            // The final run adds the restart at refilled and is long enough for the whole warp.
            FePonderController.Recording rec = FePonderController.run(setup,
                wiring(warp.tick(LENGTH - 1) + 1).rpm(POWER, FULL_RPM).rpm(stopped, 0).rpm(refilled, FULL_RPM));
            return new Run(rec, warp, back, stopped, droop, critical, low, refilled);
        }

        /** The first tick from {@code from} output {@code output} has a level, or the last tick. */
        static int firstLit(FePonderController.Recording rec, int output, int from) {
            // A negative from is treated as 0. If nothing is found, the last tick is returned.
            for (int t = Math.max(0, from); t < rec.length; t++) {
                if (rec.level[output][t] > 0) return t;
            }
            return rec.length - 1;
        }

        /** The first tick from {@code from} the charge is below {@code pct} percent, or the last tick. */
        static int firstBelow(FePonderController.Recording rec, int pct, int from) {
            for (int t = Math.max(0, from); t < rec.length; t++) {
                // Strictly below: a charge equal to pct does not count.
                if (rec.socPct[t] < pct) return t;
            }
            return rec.length - 1;
        }

        public static Sheet sheet(Run run) {
            // The droop caption holds for the gap to the critical scene, clamped to 60..90. A gap
            // of 70 gives 70, 200 gives 90 and 20 gives 60.
            int criticalScene = run.warp().scene(run.critical());
            return new Sheet("fe_battery_controller", LENGTH, List.of(
                Cue.motion("build", 0),
                Cue.motion("terminals", TERMINALS), Cue.caption("terminals_caption", TERMINALS + 8, 90, true, "terminals"),
                Cue.motion("wires", WIRES), Cue.caption("wires_caption", WIRES + 8, 100, false, "wires"),
                Cue.motion("power", POWER), Cue.caption("power_caption", POWER + 8, 90, true, "power"),
                Cue.motion("floor", FLOOR), Cue.caption("floor_caption", FLOOR + 8, 100, false, "floor"),
                Cue.motion("charge", CHARGE_FROM),
                Cue.motion("back", run.warp().scene(run.back())),
                Cue.motion("stop", STOP), Cue.caption("stop_caption", STOP + 8, 80, true, "stop"),
                Cue.motion("drain", DRAIN_FROM),
                Cue.motion("droop", DROOP),
                Cue.caption("droop_caption", DROOP + 8, Math.max(60, Math.min(90, criticalScene - DROOP)), false, "droop"),
                Cue.motion("critical", criticalScene),
                Cue.caption("critical_caption", criticalScene + 8, 90, false, "critical"),
                Cue.motion("dregs", DREGS),
                Cue.motion("refill", REFILL), Cue.caption("refill_caption", REFILL + 8, 90, true, "refill"),
                Cue.motion("screen", SCREEN), Cue.caption("screen_caption", SCREEN + 8, 80, true, "screen"),
                Cue.motion("rest", LENGTH - 20)));
        }
    }

    // ==============================================================================================================
    //  Chapter fe_board_and_reserve
    // ==============================================================================================================

    public static final class Deal {
        private Deal() {}

        public static final int ASK = 70;
        public static final int ANSWER = 190;
        public static final int FORECAST = 300;
        public static final int HELD_AT = 60;
        public static final int PLAY = 410;
        public static final int SHARE_FROM = 590;
        public static final int SHARE_TICKS = 80;
        public static final int FLOOR_FROM = 760;
        public static final int FLOOR_TICKS = 90;
        public static final int FEED = 110;
        public static final int LENGTH = 1110;
        public static final int SETTLE = 30;
        public static final int START_PCT = 55;
        /**
         * Board and device indexes, matching device order in setup: board 1 lists range then lamp,
         * board 2 lamp then range.
         */
        public static final int BOARD_1 = 0, BOARD_2 = 1;
        public static final int RANGE_1 = 0, LAMP_1 = 1;
        public static final int LAMP_2 = 0, RANGE_2 = 1;

        public record Run(FePonderDeal.Recording rec, Warp warp, int split, int lamp, int floor) {}

        /** Two banks starting at {@link #START_PCT} and two boards, each with a critical and a normal device. */
        public static FePonderDeal.Setup setup(FePonderPlant.Tuning tuning, Controller.Stock stock, long controller,
                long board1, long board2) {
            // As in Controller.setup, the long multiply keeps the start charge from overflowing
            // int.
            int start = (int) (stock.bankCapacity() * (long) START_PCT / 100L);
            // The controller and board values pass straight through to FePonderDeal.
            return new FePonderDeal.Setup(controller, new int[]{stock.bankCapacity(), stock.bankCapacity()},
                new int[]{start, start}, stock.bankRate(), stock.busCapacity(),
                Math.min(stock.portRate(), stock.wireRate()), stock.portRate(), stock.band(), stock.rideTicks(),
                stock.claimPct(), tuning, stock.wireRate(), stock.wireRate(), List.of(
                    new FePonderDeal.Board(board1, List.of(
                        new FePonderDeal.Device(FePonderDeal.Load.RANGE, FePriority.CRITICAL),
                        new FePonderDeal.Device(FePonderDeal.Load.LAMP, FePriority.NORMAL))),
                    new FePonderDeal.Board(board2, List.of(
                        new FePonderDeal.Device(FePonderDeal.Load.LAMP, FePriority.CRITICAL),
                        new FePonderDeal.Device(FePonderDeal.Load.RANGE, FePriority.NORMAL)))));
        }

        /** Replays the deal and builds the warp around the first sheds and the first floor refusal. */
        public static Run replay(FePonderPlant.Tuning tuning, Controller.Stock stock, long controller, long board1,
                long board2) {
            // A single run of 12,000 plant ticks; unlike Controller, the warp needs no probe.
            FePonderDeal.Recording rec = FePonderDeal.run(setup(tuning, stock, controller, board1, board2), 12_000);
            // Clamped to at least 61, which also replaces a negative "not found" result.
            int split = Math.max(HELD_AT + 1, rec.firstShed(BOARD_2, RANGE_2, 0));
            int lamp = rec.firstShed(BOARD_1, LAMP_1, split);
            // A negative result is replaced by the tick after split, so later searches start
            // somewhere.
            if (lamp < 0) lamp = split + 1;
            int floor = rec.firstReason(BOARD_1, FeBoardDeal.Reason.FLOOR, lamp);
            if (floor < 0) floor = lamp + 1;
            // Plays 1:1 to plant 60, then holds 350 ticks so episode PLAY (410) still shows plant
            // 60. It then lapses to 20 before split in about 40 ticks, with two more lapses pinned
            // by SHARE_FROM and FLOOR_FROM.
            Warp warp = Warp.builder().playTo(HELD_AT).hold(PLAY - HELD_AT).lapseTo(split - 20, 40)
                .playUntilScene(SHARE_FROM).lapseTo(lamp + SETTLE, SHARE_TICKS)
                .playUntilScene(FLOOR_FROM).lapseTo(floor + SETTLE, FLOOR_TICKS)
                .playUntilScene(LENGTH).build();
            return new Run(rec, warp, split, lamp, floor);
        }

        public static Sheet sheet(Run run) {
            int splitScene = run.warp().scene(run.split());
            int floorScene = run.warp().scene(run.floor());
            // The lamp cue is clamped to 591..759 so it stays between the share and floor lapses.
            return new Sheet("fe_board_and_reserve", LENGTH, List.of(
                Cue.motion("build", 0),
                Cue.motion("ask", ASK), Cue.caption("ask_caption", ASK + 8, 100, true, "ask"),
                Cue.motion("answer", ANSWER), Cue.caption("answer_caption", ANSWER + 8, 90, false, "answer"),
                Cue.motion("forecast", FORECAST), Cue.caption("forecast_caption", FORECAST + 8, 100, true, "forecast"),
                Cue.motion("play", PLAY),
                Cue.motion("split", splitScene), Cue.caption("split_caption", splitScene + 8, 110, true, "split"),
                Cue.motion("share", SHARE_FROM),
                Cue.motion("lamp", Math.max(SHARE_FROM + 1, Math.min(FLOOR_FROM - 1, run.warp().scene(run.lamp())))),
                Cue.motion("floor_lapse", FLOOR_FROM),
                Cue.motion("floor", floorScene), Cue.caption("floor_caption", floorScene + 8, 90, false, "floor"),
                Cue.motion("feed", floorScene + FEED),
                Cue.caption("feed_caption", floorScene + FEED + 8, 80, true, "feed"),
                Cue.motion("rest", LENGTH - 20)));
        }
    }
}

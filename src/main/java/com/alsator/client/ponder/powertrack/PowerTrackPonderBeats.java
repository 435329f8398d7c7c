/*
 * Supplies the tick timings, pointer positions, narration cues and scripted rail stories for four
 * power track ponder scenes, one nested class per scene. Each scene class fixes its event ticks,
 * works out when the track and rail finish from the stage geometry, and lists Cue records whose
 * after tick is the event the caption waits for. Its story method builds a RailStory from
 * stations, feeder entries, dial settings and, in three scenes, a car. Scenes with a car play that
 * story once into cached frames, and some cue ticks are read from those frames, so building their
 * cues plays the whole scene. FE rates come from PortableFeLadder, measured against the section
 * ceiling at the FeRates base rate.
 */
package com.alsator.client.ponder.powertrack;

import com.alsator.client.ponder.seismic.SlowMotion;
import com.alsator.power.FeRates;
import com.alsator.power.PortableFeLadder;
import com.alsator.powertrack.core.FeederPlan;
import com.alsator.powertrack.core.RailLayout;
import com.alsator.powertrack.core.RailPower;

import java.util.List;
import java.util.function.IntUnaryOperator;

/**
 * Timings, cue placements and scripted rail stories for the power track ponder scenes.
 */
public final class PowerTrackPonderBeats {

    /** The independent value given to free cues. */
    public static final int UPPER = 40;

    /** A full station bank in FE. */
    public static final int BANK_FE = 1024000;

    public static final int CASCADE = 2;

    public static final int CAR_STEP = 4;

    private PowerTrackPonderBeats() {}

    /** A narration cue: caption tick and hold, the tick it waits for, and an optional pointer position. */
    public record Cue(String name, int tick, int hold, int after, double[] at, int independent, boolean key) {
        /**
         * A free cue has no pointer, so at is null, and it carries UPPER as its independent value,
         * while at() always passes 0.
         */
        static Cue free(final String name, final int tick, final int hold, final int after, final boolean key) {
            return new Cue(name, tick, hold, after, null, UPPER, key);
        }

        static Cue at(final String name, final int tick, final int hold, final int after, final double[] at,
                      final boolean key) {
            return new Cue(name, tick, hold, after, at, 0, key);
        }

        /**
         * The tick the caption stops showing: the Laying intro cue, at 48 held for 80, ends at
         * 128.
         */
        public int end() {
            return tick + hold;
        }
    }

    /**
     * Every derived rate in this class starts here, so a change to the base rate moves the ceiling
     * and both dial rates below.
     */
    public static int base() {
        return FeRates.base();
    }

    /** The section ceiling at the base rate. */
    public static int ceiling() {
        return RailPower.sectionCeiling(base());
    }

    /** The FE rate of the default dial setting. */
    public static int defaultDialFe() {
        // The default dial is picked for the ceiling and then turned back into FE, so the result
        // is the ladder's rate at that dial rather than a free number.
        return PortableFeLadder.feAt(PortableFeLadder.defaultDial(ceiling()), ceiling());
    }

    /** The FE rate of the dial setting for twice the car rate. */
    public static int trainDialFe() {
        // The requested rate is twice the car rate at the base rate, but it passes through dialFor
        // and back through feAt. The result is the FE of whichever dial dialFor picks, which can
        // differ from the requested figure.
        return PortableFeLadder.feAt(
            PortableFeLadder.dialFor(2 * RailPower.carRate(base(), 2), ceiling()), ceiling());
    }

    /** The dial value a given mode and FE rate print as. */
    public static int dialValue(final FeederPlan.Mode mode, final int fe) {
        // Each mode gets its own band of span dial numbers, offset by its row. If maxDial were 15,
        // span would be 16, and a mode on row 2 with dial 5 would print as 2 * 16 + 5 = 37.
        final int span = PortableFeLadder.maxDial(ceiling()) + 1;
        return mode.row() * span + PortableFeLadder.dialFor(fe, ceiling());
    }

    public static double[] p(final double x, final double y, final double z) {
        return new double[]{x, y, z};
    }

    /** Just above the lantern on the given block. */
    public static double[] lantern(final int[] cell) {
        // Centred on the block in x and z, and lifted 0.1 above an offset of 1.0625 over the
        // block's base.
        return p(cell[0] + 0.5, cell[1] + 1.0625 + 0.1, cell[2] + 0.5);
    }

    /** The dial face on a door. */
    public static double[] dial(final int[] cell) {
        // This point and the two window points share the same last offset of 0.24375 and differ
        // only in the first two door offsets.
        return PowerTrackStage.onDoor(cell, 0.50, 0.50, 0.24375);
    }

    public static double[] dialWindow(final int[] cell) {
        return PowerTrackStage.onDoor(cell, 0.28125, 0.28125, 0.24375);
    }

    public static double[] floorWindow(final int[] cell) {
        return PowerTrackStage.onDoor(cell, 0.65625, 0.28125, 0.24375);
    }

    /** Near the bottom of the door. */
    public static double[] underDoor(final int[] cell) {
        return PowerTrackStage.onDoor(cell, 0.50, 0.05, 0.2);
    }

    /** Just above the cable anchor. */
    public static double[] cableTop(final int[] anchor) {
        return p(anchor[0] + 0.5, anchor[1] + 0.15, anchor[2] + 0.5);
    }

    /** A point just above the rail at the given x on row z. */
    public static double[] railAt(final double x, final int z) {
        return p(x, 1.35, z + 0.5);
    }

    /** One of the two faces of a pilot lamp. */
    public static double[] lamp(final int[] port, final int depth) {
        // Depth 0 gives the face at 4/16 of the block along x, and any other depth gives the face
        // at 12/16. The height is fixed at 0.98125 above the port's base.
        final double surface = depth == 0 ? 4.0 : 12.0;
        return p(port[0] + surface / 16.0, port[1] + 0.98125, port[2] + 0.5);
    }

    /** The first scene: track goes down, then chairs and rail, then a feeder. */
    public static final class Laying {

        public static final int TRACK = 6;
        public static final int CHAIRS = 40;
        public static final double CHAIR_SPEED = 0.75;
        public static final int RAIL = 50;
        public static final double RAIL_SPEED = 0.6;
        public static final int INTRO = 48;
        public static final int CHAIRS_CAPTION = 136;
        public static final int FEEDER_CUE = 214;
        public static final int FEEDER = 236;
        /**
         * The supply setting in story() takes effect here, four ticks after the feeder goes down
         * at 236, so the tap lands on a feeder that already exists.
         */
        public static final int TAP = FEEDER + 4;
        public static final int FEEDER_CAPTION = 246;
        public static final int CABLE = 334;
        public static final int BANK = 340;
        public static final int WIRED = 344;
        public static final int WIRE_CAPTION = 348;
        public static final int LIVE_CAPTION = 416;
        public static final int FIGURES = 504;
        public static final int DIAL_CUE = 584;
        public static final int SCROLL_CUE = 612;
        public static final int MODE_TAG = 600;
        public static final int MODE_TAG_END = 720;
        /**
         * This works out to 628, which falls after SCROLL_CUE at 612, the tick the dial cue waits
         * for.
         */
        public static final int DIAL_CAPTION = MODE_TAG_END - 92;
        public static final int GOGGLES = 716;
        /**
         * The scene runs 810 ticks, which leaves 94 ticks after the goggles caption starts.
         */
        public static final int LENGTH = GOGGLES + 94;

        private Laying() {}

        /**
         * The track takes two ticks per block between the two line ends, so a 10 block line would
         * finish at tick 6 + 20 = 26.
         */
        public static int trackDone() {
            return TRACK + 2 * (PowerTrackStage.LINE_X[1] - PowerTrackStage.LINE_X[0]);
        }

        public static int railDone() {
            // Rounding up gives the first whole tick by which railFront has covered the full line.
            // A 12 block line at 0.6 blocks a tick needs 20 ticks and finishes at 70.
            return RAIL + (int) Math.ceil(PowerTrackStage.lineLength() / RAIL_SPEED);
        }

        /** The chair plan's front at a given tick. */
        public static double chairFront(final double tick) {
            // The front stays at 0 before CHAIRS, then moves 0.75 blocks a tick, so at tick 60 it
            // stands at 7.5.
            return Math.max(0.0, (tick - CHAIRS) * CHAIR_SPEED);
        }

        public static double railFront(final double tick) {
            return Math.max(0.0, (tick - RAIL) * RAIL_SPEED);
        }

        public static List<Cue> cues() {
            final int[] feederA = PowerTrackStage.FEEDER_A;
            // Each after value ties a caption to the event it explains: chairs waits for the rail
            // to finish, wire waits for the bank and live waits for WIRED.
            return List.of(
                Cue.free("intro", INTRO, 80, 40, true),
                Cue.at("chairs", CHAIRS_CAPTION, 70, railDone(),
                    railAt(PowerTrackStage.LINE_X[0] + 2.25, 7), false),
                Cue.at("feeder", FEEDER_CAPTION, 80, FEEDER, railAt(feederA[0] + 0.5, 7), true),
                Cue.at("wire", WIRE_CAPTION, 60, BANK, cableTop(PowerTrackStage.CABLE_A), false),
                Cue.at("live", LIVE_CAPTION, 80, WIRED, lantern(feederA), true),
                Cue.free("figures", FIGURES, 70, WIRED, false),
                Cue.free("dial", DIAL_CAPTION, 80, SCROLL_CUE, true),
                Cue.at("goggles", GOGGLES, 70, trackDone(),
                    railAt(PowerTrackStage.LINE_X[1] - 2.5, 7), false));
        }

        public static PowerTrackStage.Stage stage() {
            return PowerTrackStage.line(false);
        }

        /** No carriage: one station and one feeder. */
        public static RailStory story(final RailLayout layout) {
            // A single station is given BANK_FE for both values, and feeder 0 enters at the line
            // position of feeder A at WIRED. The only setting switches it to supply at TAP with
            // the default dial rate, and the car argument is null, so nothing runs on the track.
            return new RailStory(layout,
                List.of(new RailStory.Station(BANK_FE, BANK_FE)),
                List.of(new RailStory.FeederIn(0, 1, 2,
                    PowerTrackStage.lineAt(PowerTrackStage.FEEDER_A[0]), WIRED)),
                List.of(new RailStory.Setting(TAP, 0, FeederPlan.Mode.SUPPLY, defaultDialFe(), 50)),
                null, 2, 7, base());
        }
    }

    /** A car on the line drawing from one feeder and giving to the other. */
    public static final class Collector {

        public static final int TRACK = 4;
        public static final int RAIL = 36;
        public static final double RAIL_SPEED = 0.75;

        public static final int STATION_A = 40;
        public static final int INSULATOR = 50;
        public static final int STATION_B = 54;
        /**
         * The car arrives at tick 70, and the hang, bogie, first glide, charge and standing ticks
         * are all offsets from it: 96, 184, 260, 330 and 428.
         */
        public static final int CAR = STATION_B + 16;
        public static final int HANG = CAR + 26;

        public static final int BOGIE = CAR + 114;
        public static final int GLIDE_1 = CAR + 190;
        public static final double GLIDE_1_BLOCKS = 6.0;
        public static final int GLIDE_2 = 480;
        public static final double GLIDE_2_BLOCKS = 7.0;

        public static final int CHARGE = CAR + 260;
        public static final int STANDING = CAR + 358;

        /**
         * The slow motion spans ticks 502 to 530, easing in over 502 to 507 and out over 523 to
         * 530. This falls inside the second glide, which starts at 480, and the insulator caption
         * at 510 shows while it runs.
         */
        public static final int SLOW_IN = CHARGE + 172;
        public static final int SLOW_FULL = SLOW_IN + 5;
        public static final int SLOW_OUT = CHARGE + 193;
        public static final int SLOW_END = SLOW_OUT + 7;
        public static final int SLOW = 4;
        public static final int INSULATOR_CAPTION = SLOW_IN + 8;
        public static final int GIVE = 560;
        /**
         * The scene runs 800 ticks, 320 after the second glide starts.
         */
        public static final int LENGTH = GLIDE_2 + 320;

        private Collector() {}

        public static final double CAR_START = 0.30;
        public static final int FLOOR_B = 40;

        public static int railDone() {
            return RAIL + (int) Math.ceil(PowerTrackStage.lineLength() / RAIL_SPEED);
        }

        public static double railFront(final double tick) {
            return Math.max(0.0, (tick - RAIL) * RAIL_SPEED);
        }

        public static CarRun run() {
            // The car starts at 0.0 and moves 6 blocks from GLIDE_1, then 7 more from GLIDE_2.
            // cues() reads the car position and glide lengths from a fresh run each time, so it
            // must match the run handed to the story.
            return new CarRun(0.0).glide(GLIDE_1, GLIDE_1_BLOCKS).glide(GLIDE_2, GLIDE_2_BLOCKS);
        }

        /** The slow-motion ramp around the insulator crossing. */
        public static IntUnaryOperator slow() {
            return SlowMotion.ramp(SLOW_IN, SLOW_FULL, SLOW_OUT, SLOW_END, SLOW);
        }

        public static List<Cue> cues() {
            final int[] feederB = PowerTrackStage.FEEDER_B;
            // The pointer x is the car's position at CHARGE, plus the first collector offset, plus
            // 0.5 to centre on the block and a further 0.33.
            final double standX = 0.0 + run().at(CHARGE) + PowerTrackStage.CAR_COLLECTORS[0] + 0.5 + 0.33;
            return List.of(
                Cue.at("hang", HANG, 80, CAR + 4,
                    p(PowerTrackStage.CAR_COLLECTORS[0] + 0.5, 2.35, 7.5), true),
                Cue.free("bogie", BOGIE, 70, CAR + 12, false),
                Cue.free("charge", CHARGE, 90, GLIDE_1 + run().glides().get(0).ticks(), true),
                Cue.at("standing", STANDING, 60, GLIDE_1 + run().glides().get(0).ticks(),
                    railAt(standX, 7), false),
                Cue.free("insulator", INSULATOR_CAPTION, 44, SLOW_IN, true),
                Cue.at("give", GIVE, 70, GLIDE_2 + run().glides().get(1).ticks(),
                    dial(feederB), false),
                Cue.free("floor", floorCaption(), 70, floorReached(), false));
        }

        /** Holds the floor caption until at least eight ticks after the floor is reached. */
        public static int floorCaption() {
            // The fixed part is 560 + 2 + 40 + 32 = 634, so the caption stays at 634 unless the
            // floor is reached after tick 626.
            return Math.max(GIVE + 2 + FLOOR_B + 32, floorReached() + 8);
        }

        /** The tick after the car last moves power. */
        public static int floorReached() {
            // Starting from GLIDE_2 means the result is 481 if no frame shows power moving through
            // the car. Otherwise every frame with nonzero carFlow overwrites at, so the last such
            // tick wins.
            int at = GLIDE_2;
            for (final RailStory.Frame frame : frames()) {
                if (frame.carFlow() != 0) {
                    at = frame.tick();
                }
            }
            return at + 1;
        }

        public static PowerTrackStage.Stage stage() {
            return PowerTrackStage.line(true);
        }

        /**
         * Shared by every caller. frames() is synchronized, so the story plays only once even if
         * several threads ask first.
         */
        private static List<RailStory.Frame> cached;

        public static synchronized List<RailStory.Frame> frames() {
            if (cached == null) {
                // The story plays for the whole scene length, so every tick a cue might look up is
                // covered.
                cached = story(stage().layout()).play(LENGTH);
            }
            return cached;
        }

        public static RailStory story(final RailLayout layout) {
            // Feeder A enters at tick 46 and feeder B at tick 60, on either side of the insulator
            // tick. Both settings apply from tick 0 at the train dial rate. BANK_FE * 3 / 10
            // multiplies first, giving 3,072,000 / 10 = 307,200, which stays within int range.
            return new RailStory(layout,
                List.of(new RailStory.Station(BANK_FE, BANK_FE), new RailStory.Station(BANK_FE, 0)),
                List.of(
                    new RailStory.FeederIn(0, 1, 2, PowerTrackStage.lineAt(PowerTrackStage.FEEDER_A[0]), INSULATOR - 4),
                    new RailStory.FeederIn(1, 1, 2, PowerTrackStage.lineAt(PowerTrackStage.FEEDER_B[0]), INSULATOR + 10)),
                List.of(new RailStory.Setting(0, 0, FeederPlan.Mode.SUPPLY, trainDialFe(), 50),
                    new RailStory.Setting(0, 1, FeederPlan.Mode.COLLECT, trainDialFe(), FLOOR_B)),
                new RailStory.CarIn(BANK_FE, BANK_FE * 3 / 10, 0, PowerTrackStage.CAR_COLLECTORS, run(), CAR),
                2, 7, base());
        }
    }

    /** One car runs back and forth between two feeders, which later switch to automatic. */
    public static final class Feeder {

        public static final int TRACK = 4;
        public static final int RAIL = 36;
        public static final double RAIL_SPEED = 0.75;
        public static final int STATION_A = 40;
        public static final int INSULATOR = 50;
        public static final int STATION_B = 54;
        public static final int CAR = 70;
        public static final int FLOOR_A_SUPPLY = 80;
        public static final int FLOOR_B = 40;
        public static final int FLOOR_AUTO = 40;

        /**
         * The intro starts at 66, four ticks before the car arrives at 70.
         */
        public static final int INTRO = CAR - 4;
        public static final int SUPPLY_CUE = 150;

        public static final int SUPPLY_CAPTION = SUPPLY_CUE + 16;

        public static final int FLOOR_CAPTION = SUPPLY_CAPTION + 66;
        public static final int COLLECT_CUE = 410;
        public static final int COLLECT_CAPTION = COLLECT_CUE + 16;

        public static final int AUTO_FLOOR_CUE = 530;
        /**
         * Both feeders switch to automatic 30 and 56 ticks after the floor cue, at 560 and 586,
         * and each one's cue comes four ticks earlier.
         */
        public static final int AUTO_A = AUTO_FLOOR_CUE + 30;
        public static final int AUTO_B = AUTO_FLOOR_CUE + 56;
        public static final int AUTO_A_CUE = AUTO_A - 4;
        public static final int AUTO_B_CUE = AUTO_B - 4;

        public static final int GLIDE_1 = CAR + 270;
        public static final int GLIDE_2 = 600;
        public static final int GLIDE_3 = 760;

        public static final int AUTO_CAPTION = GLIDE_2 + 68;

        public static final int NEEDLE_CAPTION = GLIDE_3 + 78;
        public static final int LANTERN_CAPTION = NEEDLE_CAPTION + 88;

        /**
         * The later captions work out to 668, 838 and 926, and the scene runs 1040 ticks.
         */
        public static final int LENGTH = LANTERN_CAPTION + 114;

        public static final double CAR_START = 0.30;

        /** The car starts at feeder A. */
        public static final double AT_A = PowerTrackStage.LINE_X[0];
        /** Blocks covered by each glide. */
        public static final double TRIP = 7.0;

        private Feeder() {}

        public static int railDone() {
            return RAIL + (int) Math.ceil(PowerTrackStage.lineLength() / RAIL_SPEED);
        }

        public static double railFront(final double tick) {
            return Math.max(0.0, (tick - RAIL) * RAIL_SPEED);
        }

        public static CarRun run() {
            // The glide distances are signed: the car goes 7 blocks forward from feeder A, 7 back,
            // then 7 forward again.
            return new CarRun(AT_A)
                .glide(GLIDE_1, TRIP)
                .glide(GLIDE_2, -TRIP)
                .glide(GLIDE_3, TRIP);
        }

        /** The first tick after B goes automatic at which the car draws power. */
        public static int autoCharging() {
            // This looks only at frames after feeder B goes automatic at 586 and returns the first
            // one in which the car draws power. If none does, it falls back to the end of the
            // second glide.
            for (final RailStory.Frame frame : frames()) {
                if (frame.tick() > AUTO_B && frame.carFlow() > 0) {
                    return frame.tick();
                }
            }
            return GLIDE_2 + run().glides().get(1).ticks();
        }

        /** The first tick at which feeder A holds its floor. */
        public static int floorHeld() {
            // This scans from the first frame. If feeder A never holds its floor, the result falls
            // back to the supply caption tick, 166.
            for (final RailStory.Frame frame : frames()) {
                if (frame.feeders()[0].floorHolding()) {
                    return frame.tick();
                }
            }
            return SUPPLY_CAPTION;
        }

        public static List<Cue> cues() {
            final int[] feederA = PowerTrackStage.FEEDER_A;
            final int[] feederB = PowerTrackStage.FEEDER_B;
            return List.of(
                Cue.free("intro", INTRO, 80, 60, true),
                Cue.free("supply", SUPPLY_CAPTION, 60, SUPPLY_CUE, true),
                Cue.at("floor", FLOOR_CAPTION, 70, floorHeld(), lantern(feederA), false),
                Cue.free("collect", COLLECT_CAPTION, 80, COLLECT_CUE, true),
                Cue.free("auto", AUTO_CAPTION, 100, autoCharging(), true),
                Cue.at("needle", NEEDLE_CAPTION, 80,
                    GLIDE_3 + run().glides().get(2).ticks(), dial(feederB), false),
                Cue.at("lantern", LANTERN_CAPTION, 70,
                    GLIDE_3 + run().glides().get(2).ticks(), lantern(feederA), false));
        }

        public static PowerTrackStage.Stage stage() {
            return PowerTrackStage.line(true);
        }

        /**
         * This cache belongs to Feeder alone, apart from the one in Collector, and it is filled
         * lazily and under a lock in the same way.
         */
        private static List<RailStory.Frame> cached;

        public static synchronized List<RailStory.Frame> frames() {
            if (cached == null) {
                cached = story(stage().layout()).play(LENGTH);
            }
            return cached;
        }

        public static RailStory story(final RailLayout layout) {
            // The first two settings hold from tick 0, supply on A with an 80 floor and collect on
            // B with a 40 floor. They are then replaced by automatic mode with a 40 floor, on
            // feeder 0 at 560 and feeder 1 at 586.
            return new RailStory(layout,
                List.of(new RailStory.Station(BANK_FE, BANK_FE), new RailStory.Station(BANK_FE, 0)),
                List.of(
                    new RailStory.FeederIn(0, 1, 2, PowerTrackStage.lineAt(PowerTrackStage.FEEDER_A[0]), INSULATOR - 4),
                    new RailStory.FeederIn(1, 1, 2, PowerTrackStage.lineAt(PowerTrackStage.FEEDER_B[0]), INSULATOR + 10)),
                List.of(
                    new RailStory.Setting(0, 0, FeederPlan.Mode.SUPPLY, trainDialFe(), FLOOR_A_SUPPLY),
                    new RailStory.Setting(0, 1, FeederPlan.Mode.COLLECT, trainDialFe(), FLOOR_B),
                    new RailStory.Setting(AUTO_A, 0, FeederPlan.Mode.AUTO, trainDialFe(), FLOOR_AUTO),
                    new RailStory.Setting(AUTO_B, 1, FeederPlan.Mode.AUTO, trainDialFe(), FLOOR_AUTO)),
                new RailStory.CarIn(BANK_FE, BANK_FE * 3 / 10, 0, PowerTrackStage.CAR_COLLECTORS, run(), CAR),
                2, 7, base());
        }
    }

    /** The yard layout with its insulated gaps, junction, points and slopes. */
    public static final class Gaps {

        public static final int TRACK = 4;
        public static final int BRANCH = 50;
        public static final int SLOPE = BRANCH + 4;
        /**
         * The rail begins after the slope, at 54 + 36 = 90.
         */
        public static final int RAIL = SLOPE + 2 * 18;
        public static final double RAIL_SPEED = 0.6;
        public static final int STATION_A = 96;
        public static final int INSULATOR = 110;

        public static final int INSULATOR_CAPTION = INSULATOR + 30;

        public static final int STATION_B = 236;
        public static final int JUNCTION = 330;
        public static final int POINTS = 428;
        public static final int GRADE = 520;
        public static final int SLOPE_CAPTION = GRADE + 98;
        public static final int CAR = 700;
        public static final int TAGS = CAR + 40;
        public static final int GAP_CAPTION = CAR + 50;
        /**
         * The gap caption starts at 750 and the end caption at 848, and the scene runs 950 ticks.
         */
        public static final int END = GAP_CAPTION + 98;
        public static final int LENGTH = END + 102;

        public static final int LAMP_CAPTION = STATION_B + 16;

        private static PowerTrackStage.Stage cachedStage;
        private static List<RailStory.Frame> cached;

        private Gaps() {}

        public static double railFront(final double tick) {
            return Math.max(0.0, (tick - RAIL) * RAIL_SPEED);
        }

        public static int slopeDone() {
            // The slope takes two ticks per block, from the low slope start x to the high slope
            // end x.
            return SLOPE + 2 * (PowerTrackStage.YARD_SLOPE_HIGH[1] - PowerTrackStage.YARD_SLOPE_LOW[0]);
        }

        public static int railDone() {
            // The rail timing covers only the x span between yard nodes 2 and 3, rounded up to a
            // whole tick at 0.6 blocks a tick.
            return RAIL + (int) Math.ceil((PowerTrackStage.yardNode(3)[0] - PowerTrackStage.yardNode(2)[0]) / RAIL_SPEED);
        }

        public static CarRun run() {
            // No glides are added, so the car stays at 0.0 for the whole scene.
            return new CarRun(0.0);
        }

        public static List<Cue> cues() {
            // The cached stage is used so that these pointer positions come from the same layout
            // as the frames.
            final PowerTrackStage.Stage stage = stage();
            final int[] insulator = PowerTrackStage.YARD_INSULATOR;
            final RailLayout.Shape grade = stage.layout().shape(7, 8);
            final RailLayout.Shape junction = stage.layout().shape(1, 2);
            final RailLayout.Shape points = stage.layout().shape(2, 4);
            final RailLayout.Shape slope = stage.layout().shape(4, 5);
            // The junction pointer sits 0.2 past the end of the second rail piece on that shape,
            // so the shape must have at least two pieces.
            final double[] jAt = junction.point(stage.layout().sections().pieces(junction.lo(), junction.hi()).get(1).railTo() + 0.2);
            final double[] pAt = points.point(stage.layout().sections().pieces(points.lo(), points.hi()).get(0).railFrom());
            final double[] gAt = grade.point(0.2);
            final double[] eDp = grade.point(grade.length() / 2.0);
            // The end pointer sits 0.2 before the rail end of the first piece on the slope, and
            // the slope pointer sits at the midpoint of the grade.
            final double[] eAt = slope.point(stage.layout().sections().pieces(slope.lo(), slope.hi()).get(0).railTo() - 0.2);
            return List.of(
                Cue.at("insulator", INSULATOR_CAPTION, 90, INSULATOR,
                    p(insulator[0] + 0.5, insulator[1] + 0.95, insulator[2] + 0.5), true),
                Cue.at("lamp", LAMP_CAPTION, 70, STATION_B + 6, lamp(insulator, 1), false),
                Cue.at("junction", JUNCTION, 90, railDone(),
                    p(jAt[0], jAt[1] + 0.20, jAt[2] + 0.25), true),
                Cue.at("points", POINTS, 80, railDone(),
                    p(pAt[0], pAt[1] + 0.30, pAt[2]), false),
                Cue.at("grade", GRADE, 90, railDone(),
                    p(gAt[0], gAt[1] + 0.30, gAt[2]), true),
                Cue.at("slope", SLOPE_CAPTION, 80, railDone(),
                    p(eDp[0], eDp[1] + 0.35, eDp[2]), false),
                Cue.free("gap", GAP_CAPTION, 90, TAGS, true),
                Cue.at("end", END, 70, railDone(),
                    p(eAt[0], eAt[1] + 0.30, eAt[2]), false));
        }

        public static synchronized PowerTrackStage.Stage stage() {
            if (cachedStage == null) {
                // Built once, because cues() and frames() must both see the same layout.
                cachedStage = PowerTrackStage.yard();
            }
            return cachedStage;
        }

        public static synchronized List<RailStory.Frame> frames() {
            if (cached == null) {
                // stage() is called while this lock is held. It is a separate synchronized method
                // on the same class, so the lock is simply entered again.
                cached = story(stage().layout()).play(LENGTH);
            }
            return cached;
        }

        public static RailStory story(final RailLayout layout) {
            // Each dial setting applies at its station tick, 96 and 236, and each feeder enters
            // ten ticks later, at 106 and 246. The car starts with half a bank, 512,000 FE.
            return new RailStory(layout,
                List.of(new RailStory.Station(BANK_FE, BANK_FE), new RailStory.Station(BANK_FE, 0)),
                List.of(
                    new RailStory.FeederIn(0, 1, 2, PowerTrackStage.yardWestAt(PowerTrackStage.YARD_FEEDER_A[0]), STATION_A + 10),
                    new RailStory.FeederIn(1, 2, 3, PowerTrackStage.yardEastAt(PowerTrackStage.YARD_FEEDER_B[0]), STATION_B + 10)),
                List.of(new RailStory.Setting(STATION_A, 0, FeederPlan.Mode.SUPPLY, trainDialFe(), 50),
                    new RailStory.Setting(STATION_B, 1, FeederPlan.Mode.COLLECT, trainDialFe(), 40)),
                new RailStory.CarIn(BANK_FE, BANK_FE / 2, 6,
                    PowerTrackStage.CAR_COLLECTORS, run(), CAR),
                2, 7, base());
        }
    }
}

/*
 * Fixes the timeline of the three seismic ponder scenes as tick constants, caption cues and rig
 * scripts, with helpers that turn rig-space sixteenths into stage points. Setup works mostly from
 * fixed ticks, and only its ready caption comes from playing its hero script. Survey and Reading
 * build the scene's ground with SeismicPonderSurvey.survey, play a hero RigScript over it and read
 * back the impact tick. They then add the ground's echo and listening delays. Later Survey ticks
 * chain off earlier ones, so lengthening one hold shifts every beat after it and the scene length.
 */
package com.alsator.client.ponder.seismic;

import com.alsator.client.ponder.fe.FePaths;
import com.alsator.power.CableTier;
import com.alsator.seismic.SeismicCharge;
import com.alsator.seismic.SeismicRig;

import java.util.List;
import java.util.function.IntUnaryOperator;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/**
 * The beats of the seismic ponder scenes: scene ticks, caption cues and the rig
 * scripts they play against.
 */
public final class SeismicPonderBeats {

    /** Independent span given to captions that float free of any point. */
    public static final int UPPER = 40;
    public static final int DWELL_TICKS = 10;
    /**
     * Alias of DWELL_TICKS, handed to SlowMotion.ramp as its final argument in Survey.slow.
     */
    public static final int SLOW = DWELL_TICKS;

    private SeismicPonderBeats() {}

    /**
     * A caption: when it shows, how long it holds, the tick it follows and,
     * for anchored cues, the stage point it points at.
     */
    public record Cue(String name, int tick, int hold, int after, double[] at, int independent,
            boolean key) {

        /**
         * Floating caption: it has no point, and its independent span is always UPPER (40).
         */
        static Cue free(String name, int tick, int hold, int after, boolean key) {
            return new Cue(name, tick, hold, after, null, UPPER, key);
        }

        /**
         * Anchored caption: it carries the stage point and an independent span of 0.
         */
        static Cue at(String name, int tick, int hold, int after, double[] at, boolean key) {
            return new Cue(name, tick, hold, after, at, 0, key);
        }

        /**
         * Tick at which the caption stops holding; the setup intro shows at 26 for 90 ticks and so
         * ends at 116.
         */
        public int end() {
            return tick + hold;
        }
    }

    /** Rig space (x/16) to stage coordinates. */
    public static double[] onRig(int[] origin, double dx, double dy, double dz) {
        // Offsets are sixteenths of a block added to the integer block origin; origin {3, 3, 3}
        // with (8, 22, 4) gives {3.5, 4.375, 3.25}, so offsets above 16 reach past the block.
        return new double[] {origin[0] + dx / 16.0, origin[1] + dy / 16.0, origin[2] + dz / 16.0};
    }

    /** Where the rig's lever sits in stage space. */
    public static double[] lever(int[] origin) {
        // With the pad rig at {3, 3, 3} this lands at {3.95625, 3.7875, 3.35}, close to the
        // block's high-x edge.
        return onRig(origin, 15.3, 12.6, 5.6);
    }

    /** Where the hand takes the grip in stage space. */
    public static double[] grip(int[] origin) {
        // At 22 sixteenths up, the grip sits 0.375 above the top of the rig block.
        return onRig(origin, 8.0, 22.0, 4.0);
    }

    /** The setup scene: arriving at the kit, tuning, feeding and hoisting the rig. */
    public static final class Setup {

        /**
         * Scene ticks, ascending from DIRT to LENGTH (830); several feed the caption cues
         * directly, and LENGTH also bounds both rig scripts.
         */
        public static final int DIRT = 6;
        public static final int GRASS = 9;
        public static final int RIG = 14;
        public static final int INTRO = 26;
        public static final int DECOY = 126;
        public static final int RED = 142;
        public static final int NATURAL = 230;
        public static final int DECOY_OUT = 310;
        public static final int HOLD = 336;
        public static final int HUB = 342;
        public static final int TUNE = 350;
        public static final int PICK = 362;
        public static final int SCROLL = 412;
        public static final int R48 = 418;
        public static final int RANGE = 422;
        public static final int R64 = 444;
        public static final int RELEASE = 486;
        public static final int COST = 496;
        public static final int BANK = 576;
        public static final int CABLE = 582;
        public static final int FEED = 588;
        public static final int FEED_CAPTION = 596;
        public static final int HOIST = 664;
        public static final int LENGTH = 830;
        public static final int HUB_DX = -100;

        private Setup() {}

        /** The rig's lamp in stage space, tracked from the rig. */
        static double[] lamp(int[] origin) {
            // At 27.05 sixteenths up the lamp sits well above the rig block, and it anchors the
            // ready caption.
            return onRig(origin, 13.85, 27.05, 5.875);
        }

        /** Centre of the plank block. */
        static double[] plank() {
            // For PAD_PLANK {5, 1, 1} this is {5.5, 1.5, 1.5}, the anchor of the red caption.
            return new double[] {SeismicStage.PAD_PLANK[0] + 0.5,
                    SeismicStage.PAD_PLANK[1] + 0.5, SeismicStage.PAD_PLANK[2] + 0.5};
        }

        public static double[] dogs() {
            // For PAD_RIG {3, 3, 3} this is {3.78125, 4.875, 3.375}, nearly two blocks above the
            // rig block's base.
            return onRig(SeismicStage.PAD_RIG, 12.5, 30.0, 6.0);
        }

        /** Top centre of the rig block. */
        public static double[] hub() {
            // For PAD_RIG {3, 3, 3} this is {3.5, 4.0, 3.5}.
            return new double[] {SeismicStage.PAD_RIG[0] + 0.5,
                    SeismicStage.PAD_RIG[1] + 1.0, SeismicStage.PAD_RIG[2] + 0.5};
        }

        /** Screen offsets of the cell and dogs tags. */
        public static final int[] CELL_TAG = {-18, 0};
        public static final int[] DOGS_TAG = {-62, -4};

        public static double[] cell() {
            // For the pad rig this is {3.21875, 3.125, 3.034375}, low on the block and just inside
            // its low-z face.
            return onRig(SeismicStage.PAD_RIG, 3.5, 2.0, 0.55);
        }

        /** The cable run from the bank, over the cable block, into the rig. */
        public static FePaths.Path run() {
            // Starts at the bank block's high-x face (x 2.0 for PAD_BANK) and passes over the
            // single cable block at PAD_CABLE. It ends 5/16 into the rig block at x 3.3125, all at
            // the rig's floor height and with the surface cable tier.
            return FePaths.floorRun(
                    new Vec3(SeismicStage.PAD_BANK[0] + 1.0, SeismicStage.PAD_RIG[1],
                            SeismicStage.PAD_BANK[2] + 0.5),
                    new BlockPos[] {new BlockPos(SeismicStage.PAD_CABLE[0], SeismicStage.PAD_CABLE[1],
                            SeismicStage.PAD_CABLE[2])},
                    new Vec3(SeismicStage.PAD_RIG[0] + 0.3125, SeismicStage.PAD_RIG[1],
                            SeismicStage.PAD_RIG[2] + 0.5),
                    CableTier.SURFACE);
        }

        /** Just above the floor of the cable block. */
        public static double[] cable() {
            // For PAD_CABLE this is {2.5, 3.15, 3.5}, the anchor of the feed caption.
            return new double[] {SeismicStage.PAD_CABLE[0] + 0.5,
                    SeismicStage.PAD_CABLE[1] + 0.15, SeismicStage.PAD_CABLE[2] + 0.5};
        }

        public static List<Cue> cues() {
            // Lower and upper ground corners; the natural caption takes x from the lower one and y
            // and z from the upper.
            int[] gl = SeismicStage.PAD_GROUND[0];
            int[] gh = SeismicStage.PAD_GROUND[1];
            // Cues run in tick order. The feed cue's tick FEED + 8 is 596, equal to FEED_CAPTION,
            // which the hoist cue follows. The natural cue anchors at {1.5, 2.9, 3.5} for the pad
            // ground. The ready cue plays the hero script twice, once through readyCaption and
            // once through ready.
            return List.of(
                    Cue.free("intro", INTRO, 90, 17,
                            true),
                    Cue.at("red", RED, 80, 133,
                            plank(), true),
                    Cue.at("natural", NATURAL, 70, 9,
                            new double[] {gl[0] + 0.5, gh[1] + 0.9, gh[2] - 0.5}, false),
                    Cue.free("tune", TUNE, 62, 336,
                            true),
                    Cue.free("range", RANGE, 60, 412,
                            false),
                    Cue.free("cost", COST, 70, 486,
                            true),
                    Cue.at("feed", FEED + 8, 62, FEED,
                            cable(), true),
                    Cue.free("hoist", HOIST, 60, FEED_CAPTION,
                            false),
                    Cue.at("ready", readyCaption(), 80, ready(),
                            lamp(SeismicStage.PAD_RIG), true));
        }

        /** Tuned to iron at release and fed from the bank. */
        public static RigScript hero() {
            // Tuned at RELEASE (486) to iron at level 64, fed 4096 at FEED (588) and played
            // through LENGTH (830), so ready() searches from the feed up to the scene's end.
            return RigScript.of("", 32, 0)
                    .tune(RELEASE, SeismicPonderSurvey.IRON, 64)
                    .feed(FEED, 4096)
                    .play(LENGTH);
        }

        public static RigScript decoy() {
            // Same start as hero, but uncoupled, never tuned or fed, and played for the same 830
            // ticks.
            return RigScript.of("", 32, 0).uncoupled().play(LENGTH);
        }

        /** First tick after the feed at which the hero rig is ready. */
        public static int ready() {
            // Replays the whole hero script on every call.
            return hero().first(SeismicRig.State.READY, FEED);
        }

        /** Shortly after the rig is ready, but never before tick 730. */
        public static int readyCaption() {
            // A ready tick of 700 gives 730, while 725 gives 733.
            return Math.max(ready() + 8, 730);
        }
    }

    /** The survey scene: the bowl, the pull, the echoes and the reading. */
    public static final class Survey {

        public static final int FIRST_LAYER = 6;
        public static final int LAYER_STEP = 3;

        public static final int RIG = 26;
        /**
         * 36, ten ticks after the rig appears.
         */
        public static final int WITNESS = RIG + 10;
        public static final int CUT = 48;

        public static final int BOWL = 56;

        /**
         * 100, which is 52 ticks after CUT (48).
         */
        public static final int RECORDER = CUT + 52;

        public static final int LEVER = 132;
        /**
         * The lever is pulled at 148 and the drop caption shows at 154. That caption holds until
         * one tick after the last echo.
         */
        public static final int PULL = LEVER + 16;

        public static final int DROP_CAPTION = PULL + 6;

        /**
         * Also used as the follow tick of the coal caption.
         */
        public static final int RECORDER_SPAN = 48;

        public static final int PEN_HOLD = 34;
        public static final int ECHO_HOLD = 70;
        public static final int READING_HOLD = 66;

        public static final int COAL_HOLD = 66;

        public static final int LABELS_HOLD = 70;
        public static final int BACK_HOLD = 80;

        /** The camera orbit: its sweep and its duration. */
        public static final float ORBIT_DEGREES = -24.0f;

        public static final int ORBIT_TICKS = 40;

        /** How long the hero rig script plays. */
        static final int PLAY = 1200;

        private Survey() {}

        /** Tick at which the last vein's echo arrives. */
        static int lastEchoTick() {
            // Adds the ground's largest per-vein echo delay to the impact tick; with no veins the
            // delay is 0 and this equals the impact.
            return impact() + ground().lastEcho();
        }

        public static int penCaption() {
            // One tick past the last echo, which is where the drop caption ends, plus a four-tick
            // gap.
            return lastEchoTick() + 1 + 4;
        }

        public static int echoCaption() {
            return penCaption() + PEN_HOLD + 4;
        }

        /** After the echo caption, and no earlier than just after the reading. */
        public static int readingCaption() {
            // With a last echo at 200, pen shows at 205 and echo at 243. This then yields max(317,
            // reading() + 6), so a reading tick of 330 gives 336.
            return Math.max(echoCaption() + ECHO_HOLD + 4, reading() + 6);
        }

        public static int orbit() {
            // Twenty ticks after the reading caption; 356 in the example above.
            return readingCaption() + 20;
        }

        public static int coalCaption() {
            return readingCaption() + READING_HOLD + 4;
        }

        public static int labelsCaption() {
            return coalCaption() + COAL_HOLD + 4;
        }

        public static int back() {
            return labelsCaption() + LABELS_HOLD + 8;
        }

        public static int backCaption() {
            return back() + 8;
        }

        public static int length() {
            // Continuing the example, coal shows at 406, labels at 476 and back at 554. The back
            // caption shows at 562 and the scene lasts 664 ticks.
            return backCaption() + BACK_HOLD + 22;
        }

        /** How long the reading stays up: until just after its caption ends. */
        public static int readingTicks() {
            // The reading starts at reading() and ends eight ticks after its caption does; with
            // reading() 330 and the caption at 336 it lasts 80 ticks, ending at 410.
            return readingCaption() + READING_HOLD - reading() + 8;
        }

        public static List<Cue> cues() {
            // The helpers below each rebuild the ground and replay the hero script, so this method
            // runs the survey several times.
            var ground = ground();
            int impact = impact();
            int lastReply = lastEchoTick();
            int[] coal = SeismicStage.RIG_COAL[0];
            // Survey veins are sorted nearest first, so this is the nearest vein; the ground must
            // hold at least one vein or get(0) throws.
            var vein = ground.veins().get(0);
            double[] vc = vein.centre();
            // The coal caption anchors at {4.02, 4.5, 1.5}, just past the low-x face of the first
            // coal block. The labels caption sits 0.6 above the nearest vein's centre.
            return List.of(
                    Cue.free("bowl", BOWL, 76, 48, true),
                    // Held until the last echo has arrived.
                    Cue.free("drop", DROP_CAPTION, lastReply + 1 - DROP_CAPTION, PULL, true),
                    Cue.free("pen", penCaption(), PEN_HOLD, impact, false),
                    Cue.free("echo", echoCaption(), ECHO_HOLD, lastReply, true),
                    Cue.free("reading", readingCaption(), READING_HOLD, reading(), false),
                    Cue.at("coal", coalCaption(), COAL_HOLD, RECORDER_SPAN,
                            new double[] {coal[0] + 0.02, coal[1] + 0.5, coal[2] + 0.5}, false),
                    Cue.at("labels", labelsCaption(), LABELS_HOLD, lastReply,
                            new double[] {vc[0], vc[1] + 0.6, vc[2]}, false),
                    Cue.free("back", backCaption(), BACK_HOLD, back(), true));
        }

        /** Iron at level 64 with its own burst, pulled at {@link #PULL}. */
        public static RigScript hero(SeismicPonderSurvey.Survey ground) {
            // Same iron target and level 64 as the ground, with the burst the charge gives that
            // level.
            return RigScript.of(SeismicPonderSurvey.IRON, 64, SeismicCharge.burstFor(64))
                    .ground(ground).pull(PULL).play(PLAY);
        }

        public static SeismicPonderSurvey.Survey ground() {
            // Scans from the rig seat at level 64 over every rig vein cell, flattened into one
            // list.
            return SeismicPonderSurvey.survey(SeismicStage.RIG, 64,
                    SeismicStage.ore(SeismicStage.RIG_VEINS));
        }

        public static int impact() {
            // Reads the impact tick from the script's state at tick 1199, the last one played.
            return hero(ground()).at(PLAY - 1).impactTick();
        }

        /** Slow motion from the pull through the echoes, easing out after the last one. */
        public static IntUnaryOperator slow() {
            int impact = impact();
            int lastReply = impact + ground().lastEcho();
            int rollStart = PULL;
            int rollEnd = lastReply + 3; // last answer plus a beat
            // An impact at 160 with a last echo delay of 40 puts the roll end at 203 and the
            // ease-out at 215; the ramp starts at the pull, 148.
            return SlowMotion.ramp(rollStart, impact, rollEnd, rollEnd + 12, SLOW);
        }

        /** Tick at which the survey's listening window closes. */
        public static int reading() {
            // The listening span depends only on the ground's reach and is added to the impact
            // tick.
            return impact() + ground().readingTick();
        }
    }

    /** The reading scene on the strip: captions, rings and the walk along it. */
    public static final class Reading {

        /** The layer pass, one chunk at a time. */
        public static final int CHUNK = 6;
        public static final int FIRST_CHUNK = 6;
        public static final int CHUNK_STEP = 3;

        public static final int RIG = 26;
        public static final int PARROT = 34;
        public static final int YOU = 42;
        public static final int RECORDER = 44;
        public static final int LEVER = 44;
        /**
         * Pulled at 62, and the witness caption follows at 80.
         */
        public static final int PULL = 62;

        public static final int WITNESS_CAPTION = PULL + 18;

        public static final int OVERVIEW_CAPTION = 156;

        public static final int DRAIN_CAPTION = 220;

        public static final int RINGS = 284;
        public static final int RINGS_CAPTION = 290;

        public static final int WALK = 366;
        public static final int WALK_CAPTION = 374;

        public static final int TIP_RING = 632;
        public static final int TIP_CAPTION = TIP_RING + 8;

        /**
         * 640 + 80 + 24 = 744 ticks.
         */
        public static final int LENGTH = TIP_CAPTION + 80 + 24;

        public static final int WITNESS_RING = RECORDER + 10;
        /**
         * The witness ring spans ticks 54 to 154.
         */
        public static final int WITNESS_RING_END = WITNESS_RING + 100;

        /** The walker turns to look at the rig from {@link #LOOK} to the end. */
        public static final int LOOK_END = LENGTH;
        /**
         * 744 - 214 = 530, with the look caption at 548.
         */
        public static final int LOOK = LOOK_END - 214;
        public static final int LOOK_CAPTION = LOOK + 18;

        /** Walk endpoints on the strip, as (x, z). */
        public static final double[] START = {34.6, 5.6};
        /**
         * The walk covers 33.1 blocks in x at a constant z of 5.6.
         */
        public static final double[] END = {1.5, 5.6};

        public static final int RECORDER_SPAN = 60;

        private Reading() {}

        public static List<Cue> cues() {
            // Recomputes ground and impact on each call. The witness cue follows the first vein's
            // echo, which is the nearest because survey veins are sorted. The drain cue follows
            // 100 ticks after the last echo.
            int impact = impact();
            int lastReply = impact + ground().lastEcho();
            return List.of(
                    Cue.free("witness", WITNESS_CAPTION, 70,
                            impact + ground().veins().get(0).echo(), true),
                    Cue.free("overview", OVERVIEW_CAPTION, 60,
                            lastReply, false),
                    Cue.free("drain", DRAIN_CAPTION, 62,
                            lastReply + 100, true),
                    Cue.free("rings", RINGS_CAPTION, 70, RINGS,
                            true),
                    Cue.free("walk", WALK_CAPTION, 70,
                            WALK, false),
                    Cue.free("look", LOOK_CAPTION, 80,
                            LOOK + 10, true),
                    Cue.free("tip", TIP_CAPTION, 80,
                            TIP_RING, true));
        }

        public static SeismicPonderSurvey.Survey ground() {
            return SeismicPonderSurvey.survey(SeismicStage.STRIP_RIG, 64,
                    SeismicStage.ore(SeismicStage.STRIP_VEINS));
        }

        public static RigScript hero(SeismicPonderSurvey.Survey ground) {
            return RigScript.of(SeismicPonderSurvey.IRON, 64, SeismicCharge.burstFor(64))
                    .ground(ground).pull(PULL).play(LENGTH);
        }

        public static int impact() {
            // Read at tick 743, the last of the scene's 744.
            return hero(ground()).at(LENGTH - 1).impactTick();
        }

        public static int walkEnd() {
            // The walk's duration comes from Walker.Walk.ticksFor over the 33.1-block x distance
            // between START and END.
            return WALK + Walker.Walk.ticksFor(START[0] - END[0]);
        }

        /** Stand at the start, walk to the end, then look back at the rig. */
        public static Walker.Walk walk() {
            // One above the top layer of the strip ground, giving y 5.
            double floor = SeismicStage.STRIP_GROUND[1][1] + 1;
            var rig = SeismicStage.STRIP_RIG;
            // Top centre of the strip rig: {33.5, 6, 4.5}.
            Vec3 lookAt = new Vec3(rig[0] + 0.5, rig[1] + 1, rig[2] + 0.5);
            // Ticks 0, WALK, walkEnd() and LENGTH pair with START, START, END and END. The walker
            // holds at START until 366, reaches END at walkEnd(), then stays there. The look runs
            // from LOOK (530) to the end.
            return new Walker.Walk(floor, new int[] {0, WALK, walkEnd(), LENGTH},
                            new double[][] {START, START, END, END})
                    .look(lookAt, LOOK, LENGTH);
        }
    }
}

/*
 * Builds four Ponder scenes that teach Power Track: laying a powered line, a car collecting
 * current, the three feeder modes, and the gaps where the rail stops. Each scene gets a list of
 * RailStory frames indexed by tick and hands it to long-running instructions (RailPicture,
 * BlockDriver, CarDriver, bead and bank animations, overlay tags). Those instructions read the
 * frame for the current tick, while the scene method itself only reveals blocks and shows captions
 * at fixed ticks. A private Clock counts the ticks idled so far, so every reveal and caption can
 * be written against an absolute tick, and cues must be issued in rising order. The stage, frames
 * and cue list for each scene come from PowerTrackPonderBeats, so the tick numbers here and there
 * must agree.
 */
package com.alsator.client.ponder.powertrack;

import com.alsator.CreateStats;
import com.alsator.blockentity.TrackFeederBE;
import com.alsator.client.ponder.KitInstruction;
import com.alsator.client.ponder.fe.FeBanks;
import com.alsator.client.ponder.fe.FeFlow;
import com.alsator.client.ponder.fe.FePaths;
import com.alsator.client.ponder.seismic.SlowMotion;
import com.alsator.power.CableTier;
import com.alsator.power.FeRates;
import com.alsator.power.ponder.FePonderChapters;
import com.alsator.powertrack.core.FeederPlan;
import com.alsator.powertrack.core.RailLayout;
import com.alsator.powertrack.core.RailPower;
import com.alsator.powertrack.core.SectionGraph;
import com.alsator.registry.ModBlocks;
import com.simibubi.create.foundation.ponder.CreateSceneBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.IntUnaryOperator;

import net.createmod.catnip.math.Pointing;
import net.createmod.ponder.api.PonderPalette;
import net.createmod.ponder.api.element.ElementLink;
import net.createmod.ponder.api.element.TextElementBuilder;
import net.createmod.ponder.api.element.WorldSectionElement;
import net.createmod.ponder.api.scene.SceneBuilder;
import net.createmod.ponder.api.scene.SceneBuildingUtil;
import net.createmod.ponder.api.scene.Selection;
import net.createmod.ponder.foundation.PonderScene;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

/**
 * Ponder scenes for Power Track: laying a line, collectors, feeders and the
 * gaps in the rail, drawn with the laws of {@link RailPower} and the rendered
 * rail of {@link RailPicture}.
 */
public final class PowerTrackScenes {

    /**
     * Holds only static scene builders and is never instantiated.
     */
    private PowerTrackScenes() {}

    /** Scene clock: cues are written as ticks and the clock warns if one is in the past. */
    private static final class Clock {
        /**
         * Ticks idled so far in this scene; starts at zero and only grows through idle.
         */
        int now;

        /**
         * Idles the scene and advances the clock by the same amount, so now equals the scene's
         * elapsed ticks as long as every wait in a scene goes through this clock.
         */
        void idle(CreateSceneBuilder scene, int ticks) {
            scene.idle(ticks);
            now += ticks;
        }

        void until(CreateSceneBuilder scene, int tick) {
            // A cue earlier than now cannot be honoured: it is logged and the caller's next
            // instruction runs at the current tick, so it appears late rather than out of order.
            if (tick < now) {
                CreateStats.LOGGER.warn("[Ponder] power track cue {} is behind the scene clock {}", tick, now);
                return;
            }
            // An equal tick idles nothing; otherwise the gap is idled, e.g. with now at 340 a cue
            // at 584 idles 244 ticks.
            if (tick > now) {
                idle(scene, tick - now);
            }
        }
    }

    /**
     * Creates the Create builder for a scene and applies title, base plate, view scale and
     * vertical offset in one place, so the four scenes differ only by these arguments.
     */
    private static CreateSceneBuilder stage(SceneBuilder scene, String id, String title, int width, int depth,
            float scaleView, float offsetY) {
        CreateSceneBuilder builder = new CreateSceneBuilder(scene);
        builder.title(id, title);
        builder.configureBasePlate(width, 0, depth);
        builder.scaleSceneView(scaleView);
        builder.setSceneOffsetY(offsetY);
        return builder;
    }

    /**
     * Reads the array as x, y, z; an array shorter than three throws
     * ArrayIndexOutOfBoundsException.
     */
    private static BlockPos pos(int[] xyz) {
        return new BlockPos(xyz[0], xyz[1], xyz[2]);
    }

    private static Vec3 vec(double[] p) {
        return new Vec3(p[0], p[1], p[2]);
    }

    /**
     * Both corners are inclusive, since fromTo selects the whole cuboid between them.
     */
    private static Selection box(SceneBuildingUtil util, int x0, int y0, int z0, int x1, int y1, int z1) {
        return util.select().fromTo(x0, y0, z0, x1, y1, z1);
    }

    /**
     * Prefixes the key, so ui("floor", 40) looks up create_stats.ponder.powertrack.floor with 40
     * as its argument; getString resolves it in the client's current language when the scene is
     * built.
     */
    private static String ui(String key, Object... args) {
        return Component.translatable("create_stats.ponder.powertrack." + key, args).getString();
    }

    /** Sets the camera's pitch and yaw at once. */
    private static KitInstruction camera(float pitch, float yaw) {
        return new KitInstruction(0, 1) {
            @Override
            protected void step(PonderScene scene, int index, boolean parallel) {
                // Both rotations are set in the instruction's single step, so the view starts at
                // this angle rather than turning toward it.
                scene.getTransform().xRotation.startWithValue(pitch);
                scene.getTransform().yRotation.startWithValue(yaw);
            }
        };
    }

    /**
     * Linear search by name; a cue missing from the list throws IllegalArgumentException while the
     * scene is built, so a misspelt name fails at once instead of silently dropping a caption.
     */
    private static PowerTrackPonderBeats.Cue cue(List<PowerTrackPonderBeats.Cue> cues, String name) {
        for (PowerTrackPonderBeats.Cue cue : cues) {
            if (cue.name().equals(name)) {
                return cue;
            }
        }
        throw new IllegalArgumentException("no cue " + name);
    }

    /** The single ponder text emitter of the chapter. */
    private static TextElementBuilder say(CreateSceneBuilder scene, Clock clock,
            PowerTrackPonderBeats.Cue cue) {
        // Waiting for the cue's own tick keeps captions on the timeline defined with the cues, not
        // wherever the previous step left the clock.
        clock.until(scene, cue.tick());
        TextElementBuilder text = scene.overlay().showText(cue.hold());
        // A cue with no anchor point gets a free-floating caption placed by its independent value;
        // otherwise the caption points at the anchor position.
        text = cue.at() == null ? text.independent(cue.independent()) : text.pointAt(vec(cue.at()));
        // Key cues become keyframes the viewer can jump to; the builder is returned so the caller
        // adds the text and colour.
        return cue.key() ? text.attachKeyFrame() : text;
    }

    /** Reveal a row of blocks along x one at a time, for construction shots. */
    private static void cascadeX(CreateSceneBuilder scene, Clock clock, SceneBuildingUtil util,
            int x0, int x1, int y, int z, int startTick) {
        // Each column appears two ticks after the one before: x0 3 to x1 5 from startTick 6
        // reveals at ticks 6, 8 and 10; if x1 is below x0 nothing is revealed and the clock is
        // untouched.
        for (int x = x0; x <= x1; x++) {
            clock.until(scene, startTick + 2 * (x - x0));
            scene.world().showSection(util.select().position(x, y, z), Direction.DOWN);
        }
    }

    /** Bring a station in: cabinet, then cable, then its banks. */
    private static void station(CreateSceneBuilder scene, Clock clock, SceneBuildingUtil util,
            int[] feeder, int[] cable, int[] bank, int tick) {
        // The three blocks drop in three ticks apart, so a station at tick 40 shows cabinet, cable
        // and bank at 40, 43 and 46 and leaves the clock at 46.
        clock.until(scene, tick);
        scene.world().showSection(util.select().position(pos(feeder)), Direction.DOWN);
        clock.until(scene, tick + 3);
        scene.world().showSection(util.select().position(pos(cable)), Direction.DOWN);
        clock.until(scene, tick + 6);
        scene.world().showSection(util.select().position(pos(bank)), Direction.DOWN);
    }

    /** Assemble a car: bogies first, shoes merged into them, then the hull. */
    private static ElementLink<WorldSectionElement> car(CreateSceneBuilder scene, Clock clock,
            SceneBuildingUtil util, int x, int z, int tick, boolean shoes) {
        clock.until(scene, tick);
        // Without shoes the whole car, bogie row at y 2 and hull row at y 3, seven blocks long
        // from x, drops as one section in a single step.
        if (!shoes) {
            return scene.world().showIndependentSection(box(util, x, 2, z, x + 7 - 1, 3, z),
                    Direction.DOWN);
        }
        // Starts null and grows by add, so the first bogie's selection seeds the union.
        Selection bogies = null;
        for (int bogie : PowerTrackStage.CAR_BOGIES) {
            Selection next = util.select().position(x + bogie, 2, z);
            bogies = bogies == null ? next : bogies.add(next);
        }
        // The link is the car's movable element; shoes and hull are merged into it so CarDriver
        // moves all of them as one.
        ElementLink<WorldSectionElement> link = scene.world().showIndependentSection(bogies, Direction.DOWN);
        clock.until(scene, tick + 4);
        for (int c : PowerTrackStage.CAR_COLLECTORS) {
            scene.world().showSectionAndMerge(util.select().position(x + c, 2, z), Direction.DOWN, link);
        }
        // With tick 70 the bogies show at 70, the shoes at 74 and the hull at 78, the tick at
        // which the collector scene brings the car's bank to life.
        clock.until(scene, tick + 8);
        scene.world().showSectionAndMerge(box(util, x, 3, z, x + 7 - 1, 3, z),
                Direction.DOWN, link);
        return link;
    }

    /**
     * Bogie block positions at y 2 for a car at x and z; callers must pass the same x and z as to
     * car, so CarDriver's bogies line up with the blocks shown.
     */
    private static BlockPos[] bogies(int x, int z) {
        BlockPos[] out = new BlockPos[PowerTrackStage.CAR_BOGIES.length];
        for (int i = 0; i < out.length; i++) {
            out[i] = new BlockPos(x + PowerTrackStage.CAR_BOGIES[i], 2, z);
        }
        return out;
    }

    /**
     * Joins the mode glyph, a space, the translated mode name, a comma and the dial value
     * formatted as a per-tick rate.
     */
    private static String modeText(FeederPlan.Mode mode, int dial) {
        return TrackFeederBE.glyph(mode) + " "
                + Component.translatable(TrackFeederBE.modeKey(mode)).getString()
                + ", " + FeRates.perTick(dial);
    }

    private static String floorText(int pct) {
        return ui("floor", pct);
    }

    private static int modeRgb(FeederPlan.Mode mode) {
        return TrackFeederBE.onDark(mode);
    }

    /**
     * Point centred over the cabinet block, 1.35 above its base, where the mode tag is anchored.
     */
    private static Vec3 overFeeder(int[] feeder) {
        return new Vec3(feeder[0] + 0.5, feeder[1] + 1.35, feeder[2] + 0.5);
    }

    private static Vec3 underDoor(int[] feeder) {
        return vec(PowerTrackPonderBeats.underDoor(feeder));
    }

    /**
     * Midpoint of two blocks in x and z, shifted to block centre by 0.5, at a's height: (2,1,4)
     * and (2,1,6) give (2.5, 1, 5.5).
     */
    private static Vec3 between(int[] a, int[] b) {
        return new Vec3((a[0] + b[0]) / 2.0 + 0.5, a[1], (a[2] + b[2]) / 2.0 + 0.5);
    }

    private static KitInstruction beads(String key, int[] feeder, int[] cable, int[] bank,
            List<RailStory.Frame> frames, int stream, int from, int duration) {
        // Both streams run over the single cable block: the feed from the station side, between
        // cable and bank, to the door, between cabinet and cable; the return over the same path
        // reversed.
        Vec3 station = between(cable, bank);
        Vec3 door = between(feeder, cable);
        BlockPos[] path = new BlockPos[]{pos(cable)};
        FePaths.Path feed = FePaths.floorRun(station, path, door, CableTier.SURFACE);
        FePaths.Path ret = FePaths.floorRun(door, path, station, CableTier.SURFACE);
        // Positive circuit flow runs the feed stream, negative flow the return stream.
        FeFlow.Rate feeds =
                t -> t >= 0 && t < frames.size() ? Math.max(0, frames.get(t).feeders()[stream].circuitFlow()) : 0;
        // Ticks outside the frame list give zero, so the beads stop flowing there instead of
        // throwing.
        FeFlow.Rate gives =
                t -> t >= 0 && t < frames.size() ? Math.max(0, -frames.get(t).feeders()[stream].circuitFlow()) : 0;
        // Both streams share one key, colour and time window; stream picks which entry of each
        // frame's feeders array drives them.
        return FeFlow.beads(key, List.of(new FeFlow.Stream(feed, feeds), new FeFlow.Stream(ret, gives)),
                0x58DC7A, from, duration);
    }

    /** Stations charging as a story says. */
    private static KitInstruction bankFaces(List<RailStory.Frame> frames, List<BlockPos> banks,
            List<IntUnaryOperator> live, List<IntUnaryOperator> fill, List<IntUnaryOperator> openness,
            int from, int duration) {
        // Each bank is its own single-block pool, so live, fill and openness must each hold one
        // entry per bank, in the same order as banks.
        List<FeBanks.Pool> pools = new ArrayList<>();
        for (BlockPos bank : banks) {
            pools.add(new FeBanks.Pool(new BlockPos[]{bank}, 0));
        }
        return FeBanks.charge(pools, live, fill, openness, FePonderChapters.Bank.Stock.defaults(), from, duration);
    }

    /** A live-threshold curve that turns on at a tick. */
    private static IntUnaryOperator from(int tick) {
        // Step curve: from(78) is 0 at tick 77 and 1 from tick 78 on.
        return t -> t >= tick ? 1 : 0;
    }

    private static int[] translate(int[] p, int dx) {
        return new int[]{p[0] + dx, p[1], p[2]};
    }

    public static void laying(SceneBuilder scene, SceneBuildingUtil util) {
        CreateSceneBuilder builder = stage(scene, "power_track_laying", "Electrifying a line", 6, 15, 0.6f, -1f);
        Clock clock = new Clock();
        PowerTrackStage.Stage stage = PowerTrackPonderBeats.Laying.stage();
        // The story is played for 810 ticks, the length of the scene, giving the frames every
        // driver below indexes by tick.
        List<RailStory.Frame> frames = PowerTrackPonderBeats.Laying.story(stage.layout()).play(810);
        List<PowerTrackPonderBeats.Cue> cue = PowerTrackPonderBeats.Laying.cues();
        int[] feeder = PowerTrackStage.FEEDER_A;

        builder.addInstruction(camera(-30f, 145f));
        // One-element holder handed to RailPicture.show; the scenes with a car pass the same array
        // to CarDriver, so both work on one picture.
        RailPicture[] picture = new RailPicture[1];
        builder.addInstruction(RailPicture.show("power_track_rail", stage, new RailPicture.Reveal() {
            // Chair and rail positions are revealed as functions of distance along the line from
            // the laying beats, the same for every set.
            @Override public double chairs(int set, double along) { return PowerTrackPonderBeats.Laying.chairFront(along); }
            @Override public double rail(int set, double along) { return PowerTrackPonderBeats.Laying.railFront(along); }
            // Set 0 gets tick 240, four ticks after the feeder cabinet drops in at 236; every
            // other set gets a tick far past the 810-tick scene, so it is never reached.
            @Override public int tapAt(int set) { return set == 0 ? 240 : Integer.MAX_VALUE / 2; }
        }, picture, 0, 810));
        // There is no insulator in this scene, hence null; the only feeder is index 0 of each
        // frame, and every bank level in these scenes uses the same divisor on the stored value.
        builder.addInstruction(new BlockDriver(frames, stage.layout().sections(),
                List.of(new BlockDriver.FeederAt(pos(feeder), 0)), null,
                List.of(new BlockDriver.BankAt(pos(PowerTrackStage.BANK_A), t -> frames.get(t).feeders()[0].stationStored()
                        / 1.024E06)), 0, 810));

        // Floor bounds are sizes, so one is taken off for fromTo's inclusive corners: sizes 6 and
        // 15 would select x 0 to 5 and z 0 to 14.
        builder.world().showSection(box(util, 0, 0, 0, PowerTrackStage.LINE_FLOOR[0] - 1, 0, PowerTrackStage.LINE_FLOOR[1] - 1),
                Direction.UP);
        // Track row at y 1, z 7, revealed column by column from tick 6.
        cascadeX(builder, clock, util, PowerTrackStage.LINE_X[0], PowerTrackStage.LINE_X[1], 1, 7, 6);

        say(builder, clock, cue(cue, "intro"))
                .text("Power Track is Create's track with a centre conductor rail: lay it like any track")
                .colored(PonderPalette.BLUE);
        say(builder, clock, cue(cue, "chairs"))
                .text("The rail rides on porcelain chairs, clear of every bogie: only a shoe touches it")
                .colored(PonderPalette.WHITE);

        // The click with a Track Feeder is shown on the rail at the feeder's x at 214, 22 ticks
        // before the cabinet itself drops in at 236.
        clock.until(builder, 214);
        builder.overlay().showControls(vec(PowerTrackPonderBeats.railAt(feeder[0] + 0.5, 7)), Pointing.DOWN, 30)
                .rightClick().withItem(ModBlocks.TRACK_FEEDER.asStack());
        clock.until(builder, 236);
        builder.world().showSection(util.select().position(pos(feeder)), Direction.DOWN);
        say(builder, clock, cue(cue, "feeder"))
                .text("Click the track with a Track Feeder, then stand the cabinet beside the line")
                .colored(PonderPalette.INPUT);

        // Cable at 334 and bank at 340; the beads and bank faces below start at clock.now, 340,
        // and run 470 ticks to the scene end at 810.
        clock.until(builder, 334);
        builder.world().showSection(util.select().position(pos(PowerTrackStage.CABLE_A)), Direction.DOWN);
        clock.until(builder, 340);
        builder.world().showSection(util.select().position(pos(PowerTrackStage.BANK_A)), Direction.DOWN);
        builder.addInstruction(beads("power_track_feed_a", feeder, PowerTrackStage.CABLE_A, PowerTrackStage.BANK_A, frames,
                0, clock.now, 810 - clock.now));
        // Bank A is live from 340; its fill follows the station store and its openness the circuit
        // flow with its sign flipped, the opposite of the sign that drives the feed stream.
        builder.addInstruction(bankFaces(frames, List.of(pos(PowerTrackStage.BANK_A)),
                List.of(from(clock.now)), List.of(t -> frames.get(t).feeders()[0].stationStored()),
                List.of(t -> -frames.get(t).feeders()[0].circuitFlow()), clock.now, 810 - clock.now));
        say(builder, clock, cue(cue, "wire"))
                .text("Wire its back like any machine: a cable to the station's banks")
                .colored(PonderPalette.INPUT);
        say(builder, clock, cue(cue, "live"))
                .text("The section is live: the lantern says so. The needle rests at zero until a train comes")
                .colored(PonderPalette.GREEN);
        // Both figures are computed by RailPower from the same base settings, so the caption
        // follows any change to those laws.
        say(builder, clock, cue(cue, "figures"))
                .text("A section carries up to %s; each shoe on a car takes %s",
                        FeRates.perTick(RailPower.sectionCeiling(PowerTrackPonderBeats.base())),
                        FeRates.perTick(RailPower.collectorRate(PowerTrackPonderBeats.base())))
                .colored(PonderPalette.WHITE);

        // A right-click at 584 and a scroll at 612 on the rate window frame the mode tag that
        // appears between them at 600.
        clock.until(builder, 584);
        builder.overlay().showControls(vec(PowerTrackPonderBeats.dialWindow(feeder)), Pointing.DOWN, 24).rightClick();
        clock.until(builder, 600);
        Vec3 top = overFeeder(feeder);
        // The tag reads mode and dial from frame t, so it changes as the story switches modes; it
        // runs from 600 for 120 ticks, to 720.
        builder.addInstruction(PowerTrackOverlays.tag(p -> top,
                t -> modeText(frames.get(t).feeders()[0].mode(), frames.get(t).feeders()[0].dialFe()), t -> modeRgb(frames.get(t).feeders()[0].mode()),
                0, -14, clock.now, 720 - clock.now));
        clock.until(builder, 612);
        builder.overlay().showControls(vec(PowerTrackPonderBeats.dialWindow(feeder)), Pointing.DOWN, 24).scroll();
        say(builder, clock, cue(cue, "dial"))
                .text("Hold use on the rate window to pick Supply, Collect or Auto, and scroll the rate")
                .colored(PonderPalette.INPUT);

        say(builder, clock, cue(cue, "goggles"))
                .text("Goggles on the track read the section, and name every gap in the rail")
                .colored(PonderPalette.WHITE);
        // Idles to 810 so the scene lasts exactly as long as the played story and the drivers.
        clock.until(builder, 810);
    }

    public static void collector(SceneBuilder scene, SceneBuildingUtil util) {
        CreateSceneBuilder builder = stage(scene, "power_track_collector", "A train on the rail", 6, 15, 0.6f, -1f);
        Clock clock = new Clock();
        PowerTrackStage.Stage stage = PowerTrackPonderBeats.Collector.stage();
        // Frames come ready-made from the beats here instead of being played from a story; the
        // bank lambdas index them by tick as in laying.
        List<RailStory.Frame> frames = PowerTrackPonderBeats.Collector.frames();
        List<PowerTrackPonderBeats.Cue> cue = PowerTrackPonderBeats.Collector.cues();
        int[] feederA = PowerTrackStage.FEEDER_A, feederB = PowerTrackStage.FEEDER_B;

        builder.addInstruction(camera(-30f, 145f));
        RailPicture[] picture = new RailPicture[1];
        // Rail set 0 appears at tick 40 and set 1 at 54, the ticks at which stations A and B are
        // brought in below.
        builder.addInstruction(RailPicture.show("power_track_rail", stage,
                RailPicture.together(36, 0.75, set -> set == 0 ? 40.0 : 54.0),
                picture, 0, 800));
        // The insulator is placed on the line at its own x, as lineAt reports it.
        BlockDriver.InsulatorAt insulator = new BlockDriver.InsulatorAt(pos(PowerTrackStage.INSULATOR), 1, 2,
                PowerTrackStage.lineAt(PowerTrackStage.INSULATOR[0]));
        // Bank carried by the car: x 3, y 3, z 7 is inside the hull row of the car built at x 0 to
        // 6, z 7.
        BlockPos carBank = new BlockPos(3, 3, 7);
        // Feeder indices 0 and 1 match the positions in each frame's feeders array; the car bank
        // reads carStored.
        builder.addInstruction(new BlockDriver(frames, stage.layout().sections(),
                List.of(new BlockDriver.FeederAt(pos(feederA), 0), new BlockDriver.FeederAt(pos(feederB), 1)), insulator,
                List.of(new BlockDriver.BankAt(pos(PowerTrackStage.BANK_A), t -> frames.get(t).feeders()[0].stationStored()
                        / 1.024E06),
                        new BlockDriver.BankAt(pos(PowerTrackStage.BANK_B), t -> frames.get(t).feeders()[1].stationStored()
                        / 1.024E06),
                        new BlockDriver.BankAt(carBank, t -> frames.get(t).carStored() / 1.024E06)),
                0, 800));

        builder.world().showSection(box(util, 0, 0, 0, PowerTrackStage.LINE_FLOOR[0] - 1, 0, PowerTrackStage.LINE_FLOOR[1] - 1),
                Direction.UP);
        // Same track row as laying, revealed from tick 4.
        cascadeX(builder, clock, util, PowerTrackStage.LINE_X[0], PowerTrackStage.LINE_X[1], 1, 7, 4);

        // Station A, then the insulator, then station B.
        station(builder, clock, util, feederA, PowerTrackStage.CABLE_A, PowerTrackStage.BANK_A, 40);
        // Station A lands at 40, 43 and 46, the insulator at 50, station B at 54, 57 and 60, so
        // the streams below start at 60 and run 740 ticks to 800.
        clock.until(builder, 50);
        builder.world().showSection(util.select().position(pos(PowerTrackStage.INSULATOR)), Direction.DOWN);
        station(builder, clock, util, feederB, PowerTrackStage.CABLE_B, PowerTrackStage.BANK_B, 54);
        builder.addInstruction(beads("power_track_feed_a", feederA, PowerTrackStage.CABLE_A, PowerTrackStage.BANK_A, frames,
                0, clock.now, 800 - clock.now));
        builder.addInstruction(beads("power_track_feed_b", feederB, PowerTrackStage.CABLE_B, PowerTrackStage.BANK_B, frames,
                1, clock.now, 800 - clock.now));
        // Station banks go live at 60; the car bank waits until 78, when the hull holding it has
        // merged in. The car's openness is its own flow, without the sign flip used for stations.
        builder.addInstruction(bankFaces(frames,
                List.of(pos(PowerTrackStage.BANK_A), pos(PowerTrackStage.BANK_B), carBank),
                List.of(from(clock.now), from(clock.now), from(78)),
                List.of(t -> frames.get(t).feeders()[0].stationStored(),
                        t -> frames.get(t).feeders()[1].stationStored(), t -> frames.get(t).carStored()),
                List.of(t -> -frames.get(t).feeders()[0].circuitFlow(),
                        t -> -frames.get(t).feeders()[1].circuitFlow(), t -> frames.get(t).carFlow()),
                clock.now, 800 - clock.now));

        // Car at x 0, z 7 with shoes, built from tick 70; the hook, bogie positions and car bank
        // all use this same origin.
        ElementLink<WorldSectionElement> link = car(builder, clock, util, 0, 7, 70, true);
        // The hook ties the car's collector offsets to the rail layout at x 0, y 2, z 7; moving
        // the car means changing all of these together.
        SceneRailHook hook = new SceneRailHook(stage.layout(), 0, 2, 7, PowerTrackStage.CAR_COLLECTORS);
        // CarDriver moves the linked car through the frames from 78, once the hull has merged, to
        // 800.
        builder.addInstruction(new CarDriver(link, frames, hook, picture, bogies(0, 7),
                clock.now, 800 - clock.now));

        say(builder, clock, cue(cue, "hang"))
                .text("Hang a Current Collector under a car, a block above the track, centred or a block aside")
                .colored(PonderPalette.BLUE);
        say(builder, clock, cue(cue, "bogie"))
                .text("Two or three blocks from a bogie the shoe follows curves best; two shoes a car count")
                .colored(PonderPalette.WHITE);
        say(builder, clock, cue(cue, "charge"))
                .text("On a live section the car's banks charge, %s a shoe; the sparks mean current",
                        FeRates.perTick(RailPower.collectorRate(PowerTrackPonderBeats.base())))
                .colored(PonderPalette.GREEN);
        say(builder, clock, cue(cue, "standing"))
                .text("Standing or rolling, a shoe on live metal charges the car")
                .colored(PonderPalette.WHITE);

        // The arcs at the insulator play in slow motion.
        clock.until(builder, 502);
        // The slow curve is applied from 502 for 28 ticks; the note shows while its factor is
        // above 1, within a window that runs 12 ticks past the slowdown, to 540.
        IntUnaryOperator slow = PowerTrackPonderBeats.Collector.slow();
        builder.addInstruction(SlowMotion.slow(slow, clock.now, 530 - clock.now));
        builder.addInstruction(PowerTrackOverlays.note(ui("slow", 4),
                t -> slow.applyAsInt(t) > 1, clock.now, 540 - clock.now));

        say(builder, clock, cue(cue, "insulator"))
                .text("At an insulator the rail stops: the shoe drops to its stop, then arcs as it lands beyond")
                .colored(PonderPalette.WHITE);
        say(builder, clock, cue(cue, "give"))
                .text("On a collecting section the car gives, down to that feeder's floor")
                .colored(PonderPalette.GREEN);
        say(builder, clock, cue(cue, "floor"))
                .text("At the floor the car keeps its charge: the sparks stop and the needle rests")
                .colored(PonderPalette.WHITE);
        // Idles to 800 so the scene ends with the drivers.
        clock.until(builder, 800);
    }

    public static void feeder(SceneBuilder scene, SceneBuildingUtil util) {
        CreateSceneBuilder builder = stage(scene, "power_track_feeder", "Supply, Collect and Auto", 6, 15, 0.6f, -1f);
        Clock clock = new Clock();
        PowerTrackStage.Stage stage = PowerTrackPonderBeats.Feeder.stage();
        List<RailStory.Frame> frames = PowerTrackPonderBeats.Feeder.frames();
        List<PowerTrackPonderBeats.Cue> cue = PowerTrackPonderBeats.Feeder.cues();
        int[] feederA = PowerTrackStage.FEEDER_A, feederB = PowerTrackStage.FEEDER_B;

        builder.addInstruction(camera(-30f, 145f));
        RailPicture[] picture = new RailPicture[1];
        // Same rail timing as the collector scene: sets at 40 and 54, with the two stations.
        builder.addInstruction(RailPicture.show("power_track_rail", stage,
                RailPicture.together(36, 0.75, set -> set == 0 ? 40.0 : 54.0),
                picture, 0, 1040));
        BlockDriver.InsulatorAt insulator = new BlockDriver.InsulatorAt(pos(PowerTrackStage.INSULATOR), 1, 2,
                PowerTrackStage.lineAt(PowerTrackStage.INSULATOR[0]));
        // Same car bank as the collector scene, inside the hull at x 0 to 6.
        BlockPos carBank = new BlockPos(3, 3, 7);
        builder.addInstruction(new BlockDriver(frames, stage.layout().sections(),
                List.of(new BlockDriver.FeederAt(pos(feederA), 0), new BlockDriver.FeederAt(pos(feederB), 1)), insulator,
                List.of(new BlockDriver.BankAt(pos(PowerTrackStage.BANK_A), t -> frames.get(t).feeders()[0].stationStored()
                        / 1.024E06),
                        new BlockDriver.BankAt(pos(PowerTrackStage.BANK_B), t -> frames.get(t).feeders()[1].stationStored()
                        / 1.024E06),
                        new BlockDriver.BankAt(carBank, t -> frames.get(t).carStored() / 1.024E06)),
                0, 1040));

        builder.world().showSection(box(util, 0, 0, 0, PowerTrackStage.LINE_FLOOR[0] - 1, 0, PowerTrackStage.LINE_FLOOR[1] - 1),
                Direction.UP);
        cascadeX(builder, clock, util, PowerTrackStage.LINE_X[0], PowerTrackStage.LINE_X[1], 1, 7, 4);
        station(builder, clock, util, feederA, PowerTrackStage.CABLE_A, PowerTrackStage.BANK_A, 40);
        clock.until(builder, 50);
        builder.world().showSection(util.select().position(pos(PowerTrackStage.INSULATOR)), Direction.DOWN);
        station(builder, clock, util, feederB, PowerTrackStage.CABLE_B, PowerTrackStage.BANK_B, 54);
        builder.addInstruction(beads("power_track_feed_a", feederA, PowerTrackStage.CABLE_A, PowerTrackStage.BANK_A, frames,
                0, clock.now, 1040 - clock.now));
        builder.addInstruction(beads("power_track_feed_b", feederB, PowerTrackStage.CABLE_B, PowerTrackStage.BANK_B, frames,
                1, clock.now, 1040 - clock.now));
        // Car bank live from 70: without shoes the whole car drops in at tick 70.
        builder.addInstruction(bankFaces(frames,
                List.of(pos(PowerTrackStage.BANK_A), pos(PowerTrackStage.BANK_B), carBank),
                List.of(from(clock.now), from(clock.now), from(70)),
                List.of(t -> frames.get(t).feeders()[0].stationStored(),
                        t -> frames.get(t).feeders()[1].stationStored(), t -> frames.get(t).carStored()),
                List.of(t -> -frames.get(t).feeders()[0].circuitFlow(),
                        t -> -frames.get(t).feeders()[1].circuitFlow(), t -> frames.get(t).carFlow()),
                clock.now, 1040 - clock.now));

        // Shoes false: the car is shown as one section at 70 with no staged merges.
        ElementLink<WorldSectionElement> link = car(builder, clock, util, 0, 7, 70, false);
        SceneRailHook hook = new SceneRailHook(stage.layout(), 0, 2, 7, PowerTrackStage.CAR_COLLECTORS);
        builder.addInstruction(new CarDriver(link, frames, hook, picture, bogies(0, 7),
                clock.now, 1040 - clock.now));

        say(builder, clock, cue(cue, "intro"))
                .text("A Track Feeder ties a section of rail to an FE circuit, like a Portable Power Interface")
                .colored(PonderPalette.BLUE);

        // Anchor points for each feeder's two tags: the mode over the cabinet, the floor under its
        // door.
        Vec3 topA = overFeeder(feederA), floorA = underDoor(feederA);
        Vec3 topB = overFeeder(feederB), floorB = underDoor(feederB);

        // Feeder A's tags start at 150 with the scroll on its rate window and stay to the end; the
        // mode tag is offset 0, -14 and the floor tag 0, 4 in a fixed colour.
        clock.until(builder, 150);
        builder.overlay().showControls(vec(PowerTrackPonderBeats.dialWindow(feederA)), Pointing.DOWN, 24).scroll();
        builder.addInstruction(PowerTrackOverlays.tag(p -> topA, t -> modeText(frames.get(t).feeders()[0].mode(), frames.get(t).feeders()[0].dialFe()),
                t -> modeRgb(frames.get(t).feeders()[0].mode()), 0, -14, clock.now, 1040 - clock.now));
        builder.addInstruction(PowerTrackOverlays.tag(p -> floorA, t -> floorText(frames.get(t).feeders()[0].floorPct()),
                t -> 0xE8E8E8, 0, 4, clock.now, 1040 - clock.now));
        say(builder, clock, cue(cue, "supply"))
                .text("Supply puts the station's power on the rail, and never drains it below the floor")
                .colored(PonderPalette.INPUT);
        say(builder, clock, cue(cue, "floor"))
                .text("At the floor the feeder holds: the lantern goes dark and the needle rests at zero")
                .colored(PonderPalette.WHITE);

        // Feeder B's tags follow at 410 in the same way, reading index 1.
        clock.until(builder, 410);
        builder.overlay().showControls(vec(PowerTrackPonderBeats.dialWindow(feederB)), Pointing.DOWN, 24).scroll();
        builder.addInstruction(PowerTrackOverlays.tag(p -> topB, t -> modeText(frames.get(t).feeders()[1].mode(), frames.get(t).feeders()[1].dialFe()),
                t -> modeRgb(frames.get(t).feeders()[1].mode()), 0, -14, clock.now, 1040 - clock.now));
        builder.addInstruction(PowerTrackOverlays.tag(p -> floorB, t -> floorText(frames.get(t).feeders()[1].floorPct()),
                t -> 0xE8E8E8, 0, 4, clock.now, 1040 - clock.now));
        say(builder, clock, cue(cue, "collect"))
                .text("Collect takes power off passing trains, leaving each one its floor's charge")
                .colored(PonderPalette.INPUT);

        // Scrolls on A's floor window, A's rate window and B's rate window come at 530, 556 and
        // 582, 26 ticks apart, before the auto cue.
        clock.until(builder, 530);
        builder.overlay().showControls(vec(PowerTrackPonderBeats.floorWindow(feederA)), Pointing.DOWN, 24).scroll();
        clock.until(builder, 556);
        builder.overlay().showControls(vec(PowerTrackPonderBeats.dialWindow(feederA)), Pointing.DOWN, 24).scroll();
        clock.until(builder, 582);
        builder.overlay().showControls(vec(PowerTrackPonderBeats.dialWindow(feederB)), Pointing.DOWN, 24).scroll();

        say(builder, clock, cue(cue, "auto"))
                .text("Auto supplies above the floor and collects below it: trains carry power where it is short")
                .colored(PonderPalette.GREEN);
        say(builder, clock, cue(cue, "needle"))
                .text("The needle swings right while a feeder supplies and left while it collects")
                .colored(PonderPalette.WHITE);
        say(builder, clock, cue(cue, "lantern"))
                .text("The lantern shows the rail: green energised, amber collecting, dark when nothing feeds it")
                .colored(PonderPalette.WHITE);
        // Idles to 1040, the end of every driver in this scene.
        clock.until(builder, 1040);
    }

    public static void gaps(SceneBuilder scene, SceneBuildingUtil util) {
        CreateSceneBuilder builder = stage(scene, "power_track_gaps", "Where the rail stops", 3, 15, 0.5f, -1.5f);
        Clock clock = new Clock();
        PowerTrackStage.Stage stage = PowerTrackPonderBeats.Gaps.stage();
        List<RailStory.Frame> frames = PowerTrackPonderBeats.Gaps.frames();
        List<PowerTrackPonderBeats.Cue> cue = PowerTrackPonderBeats.Gaps.cues();
        // Yard feeders and banks replace the line's; frame feeder 0 is yard A and 1 is yard B.
        int[] feederA = PowerTrackStage.YARD_FEEDER_A, feederB = PowerTrackStage.YARD_FEEDER_B;

        builder.addInstruction(camera(-32f, 160f));
        RailPicture[] picture = new RailPicture[1];
        // Rail sets appear at 96 and 236, the ticks of the two yard stations.
        builder.addInstruction(RailPicture.show("power_track_rail", stage,
                RailPicture.together(90, 0.6, set -> set == 0 ? 96.0 : 236.0),
                picture, 0, 950));
        // The insulator sits on the yard's west line at its own x, as yardWestAt reports it.
        BlockDriver.InsulatorAt insulator = new BlockDriver.InsulatorAt(pos(PowerTrackStage.YARD_INSULATOR), 1, 2,
                PowerTrackStage.yardWestAt(PowerTrackStage.YARD_INSULATOR[0]));
        // Car bank at x 9, y 3, z 7 lies inside the hull of the car built at x 6 to 12.
        BlockPos carBank = new BlockPos(9, 3, 7);
        builder.addInstruction(new BlockDriver(frames, stage.layout().sections(),
                List.of(new BlockDriver.FeederAt(pos(feederA), 0), new BlockDriver.FeederAt(pos(feederB), 1)), insulator,
                List.of(new BlockDriver.BankAt(pos(PowerTrackStage.YARD_BANK_A), t -> frames.get(t).feeders()[0].stationStored()
                        / 1.024E06),
                        new BlockDriver.BankAt(pos(PowerTrackStage.YARD_BANK_B), t -> frames.get(t).feeders()[1].stationStored()
                        / 1.024E06),
                        new BlockDriver.BankAt(carBank, t -> frames.get(t).carStored() / 1.024E06)),
                0, 950));

        builder.world().showSection(box(util, 0, 0, 0, PowerTrackStage.YARD_FLOOR[0] - 1, 0, PowerTrackStage.YARD_FLOOR[1] - 1),
                Direction.UP);
        cascadeX(builder, clock, util, PowerTrackStage.YARD_X[0], PowerTrackStage.YARD_X[1], 1, 7, 4);

        // Branch: turnout block at 50, branch end two ticks later at 52, then the low slope row at
        // y 1, z 12 from tick 54.
        clock.until(builder, 50);
        builder.world().showSection(util.select().position(pos(PowerTrackStage.YARD_TURN_TO)), Direction.DOWN);
        clock.idle(builder, 2);
        builder.world().showSection(util.select().position(pos(PowerTrackStage.YARD_BRANCH_END)), Direction.DOWN);
        cascadeX(builder, clock, util, PowerTrackStage.YARD_SLOPE_LOW[0], PowerTrackStage.YARD_SLOPE_LOW[1], 1, 12, 54);
        // Rising part: one block every two ticks, each one higher than the last, starting at y 1
        // on the first x of YARD_SLOPE_RISE.
        for (int i = 0; i <= PowerTrackStage.YARD_SLOPE_RISE[1] - PowerTrackStage.YARD_SLOPE_RISE[0]; i++) {
            clock.idle(builder, 2);
            builder.world().showSection(util.select().position(PowerTrackStage.YARD_SLOPE_RISE[0] + i, 1 + i, 12), Direction.DOWN);
        }
        // High row at y 5, z 12, also two ticks apart; idle rather than until, so it follows
        // wherever the rise left the clock.
        for (int x = PowerTrackStage.YARD_SLOPE_HIGH[0]; x <= PowerTrackStage.YARD_SLOPE_HIGH[1]; x++) {
            clock.idle(builder, 2);
            builder.world().showSection(util.select().position(x, 5, 12), Direction.DOWN);
        }

        // Station A lands at 96, 99 and 102; its bank goes live at 102 in the bank faces below,
        // the tick its block shows.
        station(builder, clock, util, feederA, PowerTrackStage.YARD_CABLE_A, PowerTrackStage.YARD_BANK_A, 96);
        builder.addInstruction(beads("power_track_feed_a", feederA, PowerTrackStage.YARD_CABLE_A, PowerTrackStage.YARD_BANK_A,
                frames, 0, clock.now, 950 - clock.now));
        // Insulator at 110, with its caption cue after it.
        clock.until(builder, 110);
        builder.world().showSection(util.select().position(pos(PowerTrackStage.YARD_INSULATOR)), Direction.DOWN);
        say(builder, clock, cue(cue, "insulator"))
                .text("A Section Insulator ends a section: nothing crosses its gap; each lamp shows its own side")
                .colored(PonderPalette.BLUE);
        // Station B lands at 236, 239 and 242, leaving the clock at 242, where B's beads and all
        // bank faces start and run 708 ticks to 950.
        station(builder, clock, util, feederB, PowerTrackStage.YARD_CABLE_B, PowerTrackStage.YARD_BANK_B, 236);
        builder.addInstruction(beads("power_track_feed_b", feederB, PowerTrackStage.YARD_CABLE_B, PowerTrackStage.YARD_BANK_B,
                frames, 1, clock.now, 950 - clock.now));
        // Bank B goes live six ticks after it appears, at 248; the car bank at 708, when the hull
        // of the car built from 700 shows.
        builder.addInstruction(bankFaces(frames,
                List.of(pos(PowerTrackStage.YARD_BANK_A), pos(PowerTrackStage.YARD_BANK_B), carBank),
                List.of(from(102), from(clock.now + 6), from(708)),
                List.of(t -> frames.get(t).feeders()[0].stationStored(),
                        t -> frames.get(t).feeders()[1].stationStored(), t -> frames.get(t).carStored()),
                List.of(t -> -frames.get(t).feeders()[0].circuitFlow(),
                        t -> -frames.get(t).feeders()[1].circuitFlow(), t -> frames.get(t).carFlow()),
                clock.now, 950 - clock.now));
        say(builder, clock, cue(cue, "lamp"))
                .text("A feeder on the far side lights its lamp for that section alone")
                .colored(PonderPalette.GREEN);

        say(builder, clock, cue(cue, "junction"))
                .text("A junction keeps the section: the rail stops clear of the points and jumpers carry it on")
                .colored(PonderPalette.WHITE);
        say(builder, clock, cue(cue, "points"))
                .text("The gap is as long as the points: a gentle turnout takes longer to clear than a sharp one")
                .colored(PonderPalette.WHITE);
        // Locale.ROOT keeps the decimal point in 1.5 whatever the client's locale.
        say(builder, clock, cue(cue, "grade"))
                .text("At a change of grade the rail stops %s blocks short each side, clear of a pitching bogie",
                        String.format(Locale.ROOT, "%s", 1.5))
                .colored(PonderPalette.WHITE);
        say(builder, clock, cue(cue, "slope"))
                .text("The slope keeps its own rail between the two ramps; a slope too short for one gets none")
                .colored(PonderPalette.WHITE);

        // Car at x 6 with shoes: bogies at 700, shoes at 704, hull at 708; hook and bogie
        // positions use the same x 6.
        ElementLink<WorldSectionElement> link = car(builder, clock, util, 6, 7, 700, true);
        SceneRailHook hook = new SceneRailHook(stage.layout(), 6, 2, 7, PowerTrackStage.CAR_COLLECTORS);
        builder.addInstruction(new CarDriver(link, frames, hook, picture, bogies(6, 7),
                clock.now, 950 - clock.now));

        clock.until(builder, 740);
        // Shapes from node 1 to 2 and from 2 to 3 of the layout; the junction gap lies between the
        // end of the first one's rail and the start of the second's.
        RailLayout.Shape sectionA = stage.layout().shape(1, 2), sectionB = stage.layout().shape(2, 3);
        // The second piece of section A holds where its rail ends and the first piece of section B
        // where its rail starts; the get calls need those lists to hold
        // SectionGraph.Piece objects, at least two and one of them.
        double endA = stage.layout().sections().pieces(sectionA.lo(), sectionA.hi()).get(1).railTo();
        double startB = stage.layout().sections().pieces(sectionB.lo(), sectionB.hi()).get(0).railFrom();
        Vec3 insulatorPoint = new Vec3(PowerTrackStage.YARD_INSULATOR[0] + 0.5, 1.4, 7.5);
        // The junction marker's x is the mean of the two rail ends' x; y 1.4 and z 7.5 place it
        // over the main line, like the insulator marker.
        Vec3 junctionPoint = new Vec3((sectionA.point(endA)[0] + sectionB.point(startB)[0]) / 2.0, 1.4, 7.5);
        // The grade marker sits over yard node 7's x on the slope row, z 12.5.
        Vec3 gradePoint = new Vec3(PowerTrackStage.yardNode(7)[0], 1.4, 12.5);
        // The three gap tags appear at 740, 744 and 748 and all end at 950, since each duration
        // shrinks by the same offset as its start.
        builder.addInstruction(PowerTrackOverlays.tag(p -> insulatorPoint, t -> ui("gap.insulated"), t -> 0xFFC860,
                0, -12, clock.now, 950 - clock.now));
        builder.addInstruction(PowerTrackOverlays.tag(p -> junctionPoint, t -> ui("gap.junction"), t -> 0xFFC860,
                0, -12, clock.now + 4, 950 - clock.now - 4));
        builder.addInstruction(PowerTrackOverlays.tag(p -> gradePoint, t -> ui("gap.grade"), t -> 0xFFC860,
                0, -12, clock.now + 8, 950 - clock.now - 8));
        say(builder, clock, cue(cue, "gap"))
                .text("A shoe in any gap hangs on its stop and charges nothing: the goggles name each gap")
                .colored(PonderPalette.RED);
        say(builder, clock, cue(cue, "end"))
                .text("Where the line ends, or ordinary track begins, the rail stops in a plain ramp")
                .colored(PonderPalette.WHITE);
        // Idles to 950, the end of every driver in this scene.
        clock.until(builder, 950);
    }

}

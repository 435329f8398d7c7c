/*
 * Builds the Ponder tutorial scenes for the FE power chain, one public method per scene. Each
 * scene makes a CreateSceneBuilder through stage and replays a simulation under the viewer's
 * tuning, falling back to defaults. From the replay it takes a Sheet of named cue ticks and, where
 * there is one, a Warp that maps scene ticks to recording ticks. It then reveals blocks through
 * build and queues long-running instructions whose lambdas index the recording as
 * run.at(warp.tick(t)) on every frame. Each scene owns one Clock, and every wait goes through it,
 * so the absolute start ticks handed to addInstruction match what has been idled.
 */
package com.alsator.client;

import com.alsator.CreateStats;
import com.alsator.ModConfiguration;
import com.alsator.block.CableBlock;
import com.alsator.block.LampBlock;
import com.alsator.blockentity.BatteryControllerBE;
import com.alsator.blockentity.CapacitorBankBE;
import com.alsator.client.ponder.Labels;
import com.alsator.client.ponder.Machines;
import com.alsator.client.ponder.fe.FeBanks;
import com.alsator.client.ponder.fe.FeDash;
import com.alsator.client.ponder.fe.FeFaces;
import com.alsator.client.ponder.fe.FeFlow;
import com.alsator.client.ponder.fe.FeGauge;
import com.alsator.client.ponder.fe.FeGoggles;
import com.alsator.client.ponder.fe.FeLabels;
import com.alsator.client.ponder.fe.FeLayout;
import com.alsator.client.ponder.fe.FePaths;
import com.alsator.client.ponder.fe.FeProps;
import com.alsator.client.ponder.fe.FeStage;
import com.alsator.client.ponder.fe.FeWires;
import com.alsator.gui.pdu.PduGlyphs;
import com.alsator.power.CableTier;
import com.alsator.power.ConnectorTier;
import com.alsator.power.FeGoggle;
import com.alsator.power.FePriority;
import com.alsator.power.FeRates;
import com.alsator.power.WireTension;
import com.alsator.power.WireTier;
import com.alsator.power.ponder.FePonderChapters;
import com.alsator.power.ponder.FePonderController;
import com.alsator.power.ponder.FePonderDeal;
import com.alsator.power.ponder.FePonderGrid;
import com.alsator.power.ponder.FePonderPlant;
import com.alsator.registry.ModBlocks;
import com.alsator.registry.ModItems;
import com.simibubi.create.foundation.ponder.CreateSceneBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.IntFunction;
import java.util.function.IntPredicate;
import java.util.function.IntToDoubleFunction;
import java.util.function.IntUnaryOperator;

import net.createmod.catnip.math.Pointing;
import net.createmod.ponder.api.PonderPalette;
import net.createmod.ponder.api.level.PonderLevel;
import net.createmod.ponder.api.scene.SceneBuilder;
import net.createmod.ponder.api.scene.SceneBuildingUtil;
import net.createmod.ponder.api.scene.Selection;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;

/**
 * The Ponder scenes of the FE power chain, one entry point per scene.
 *
 * <h2>Every effect is read from a recording</h2>
 *
 * <p>Each chapter replays the engine under the viewer's own tuning and takes its cues and numbers
 * from that recording, so what the scene shows is what the engine produced.
 *
 * <h2>One clock, never reset</h2>
 *
 * <p>{@link CreateSceneBuilder#addInstruction} takes a duration it does not track, so {@link Clock}
 * counts the ticks it spends and every duration is derived from a named cue.
 *
 * @see FeLayout
 * @see FePonderChapters
 */
public final class FeScenes {

    /** Tag colours: inputs, outputs, a controller's answer, and a warning. */
    private static final int INPUT_TAG = 0x9ECFE8;

    /**
     * Used only for the battery controller's "outputs" tag. INPUT_TAG also colours each board's
     * ask as it travels up its feed.
     */
    private static final int OUTPUT_TAG = 0xE0A060;
    /**
     * Colours the controller's reply as it travels down each board's feed in the board scene.
     */
    private static final int ANSWER_TAG = 0x8CBA51;

    /**
     * Shared by the reason flags under the machine chips and by the board scene's shortage and
     * floor replies.
     */
    private static final int WARN_TAG = 0xD9A441;

    /**
     * The scene's running tick.
     *
     * <p>The scene states its cues as ticks and this derives every wait from the tick it has
     * already spent. A cue that falls behind the clock is logged and skipped.
     */
    private static final class Clock {
        /**
         * Total ticks queued so far. It starts at zero because each scene makes its own Clock, and
         * only idle raises it, so it never goes backwards.
         */
        int now;

        /** Waits exactly {@code ticks}. */
        void idle(final CreateSceneBuilder scene, final int ticks) {
            // The builder is asked to idle before the count moves, so now always equals the total
            // idle queued through this clock. Calling scene.idle directly anywhere else would
            // leave the clock behind the real timeline.
            scene.idle(ticks);
            now += ticks;
        }

        /** Waits until {@code tick}. */
        void until(final CreateSceneBuilder scene, final int tick) {
            // A cue earlier than now cannot be reached, so it is logged and ignored rather than
            // waited for. Whatever follows then starts at now, not at the cue. Example: with now =
            // 70, until(60) logs and returns, until(70) does nothing, and until(90) idles 20
            // ticks.
            if (tick < now) {
                CreateStats.LOGGER.warn("[Ponder] FE chapter cue {} is behind the scene clock {}", tick, now);
                return;
            }

            // When the tick equals now, no zero-length idle is queued.
            if (tick > now) idle(scene, tick - now);
        }
    }

    /**
     * Only static entry points; never instantiated.
     */
    private FeScenes() {
    }

    /** A titled scene on a square base plate; the twelve-block plate is viewed at a smaller scale. */
    private static CreateSceneBuilder stage(final SceneBuilder builder, final String id, final String title, final int plate) {
        CreateSceneBuilder scene = new CreateSceneBuilder(builder);
        scene.title(id, title);
        scene.configureBasePlate(0, 0, plate);
        // Only a plate of exactly 12 gets the smaller 0.62 scale. The 9-block scenes, and any
        // other size, use 0.8.
        scene.scaleSceneView(plate == 12 ? 0.62f : 0.8f);
        // The same downward offset is used for every scene, whatever its plate size.
        scene.setSceneOffsetY(-1.5f);

        return scene;
    }

    private static Selection plate(final SceneBuildingUtil util, final int plate) {
        // Selects the floor layer at y = 0 from corner (0, 0) to (plate - 1, plate - 1), which
        // matches the base plate set up in stage.
        return util.select().fromTo(0, 0, 0, plate - 1, 0, plate - 1);
    }

    private static Selection at(final SceneBuildingUtil util, final BlockPos... positions) {
        // At least one position is required: positions[0] is read unconditionally, so an empty
        // array throws ArrayIndexOutOfBoundsException. The rest are merged into one Selection with
        // add.
        Selection selection = util.select().position(positions[0]);

        for (int i = 1; i < positions.length; i++) {
            selection = selection.add(util.select().position(positions[i]));
        }

        return selection;
    }

    /** A block's centre. */
    private static Vec3 centre(final BlockPos at) {
        // Adds half a block on every axis, e.g. (3, 1, 4) becomes (3.5, 1.5, 4.5).
        return new Vec3(at.getX() + 0.5, at.getY() + 0.5, at.getZ() + 0.5);
    }

    /** A point above the middle of a block. */
    private static Vec3 top(final BlockPos at, final double above) {
        // The height is measured from the block's bottom face, so top(pos, 1.3) sits 0.3 above the
        // block's upper face and top(pos, 0.3) sits inside the block.
        return new Vec3(at.getX() + 0.5, at.getY() + above, at.getZ() + 0.5);
    }

    /**
     * The tuning the viewer has configured, so the scene replays this plant rather than a default
     * one. Falls back to the defaults when the configuration cannot be read.
     */
    static FePonderPlant.Tuning tuning() {
        // Any RuntimeException thrown while reading the configuration values, not just a missing
        // config, falls through to the defaults below.
        try {
            final ModConfiguration.Common c = ModConfiguration.COMMON;

            // The arguments are positional and must follow Tuning's parameter order. The idle
            // drain is divided by 20 on the way in, and the observed decay percentage becomes a
            // fraction, so 5 becomes 0.05f.
            return new FePonderPlant.Tuning(
                    c.pduBufferCapacity.get(), c.pduReserveFloorPct.get(), c.pduRestoreSocPct.get(),
                    c.pduBurstMarginPct.get(), c.pduDwellTicks.get(), c.pduRestoreIntervalTicks.get(),
                    c.pduRideHorizonTicks.get(), c.pduSupplyReadIntervalTicks.get(),
                    c.pduIdleDrain.get() / 20, c.pduObservedDecayPct.get() / 100f,
                    c.dynamoFePerRpm.get(), c.dynamoBufferCapacity.get(), c.dynamoTransferRate.get());
        } catch (final RuntimeException e) {
            return FePonderPlant.Tuning.defaults();
        }
    }

    /** A rate per tick, as the game formats it. */
    private static String fe(final int value) {
        // Every rate that appears in a caption or tag is formatted here, so the text matches the
        // game's own display.
        return FeRates.perTick(value);
    }

    /** A tier reads in its own colour. */
    private static int tierColour(final int ordinal) {
        // Masking to the low 24 bits removes any alpha byte, so the chip gets a plain RGB value
        // like the tag constants above.
        return PduGlyphs.tierColour(FePriority.byOrdinal(ordinal)) & 0xFFFFFF;
    }

    /** One stream per dynamo along the trunk, each at the rate the recording gives it. */
    private static List<FeFlow.Stream> trunk(final FePonderPlant.Recording run, final FePonderChapters.Warp warp) {
        // Builds one stream per FeStage.DYNAMOS entry, in array order, each running along its own
        // FeLayout.trunk path.
        final List<FeFlow.Stream> out = new ArrayList<>();

        for (int d = 0; d < FeStage.DYNAMOS.length; d++) {
            // A copy of the loop index, because the lambda needs an effectively final variable.
            final int dynamo = d;
            // On each frame the lambda turns its scene tick into a recording tick through
            // warp.tick, into a sample index through run.at, and then asks FeLayout.trunkRate for
            // that dynamo's rate at that index.
            out.add(new FeFlow.Stream(
                    FeLayout.trunk(d),
                    warped -> FeLayout.trunkRate(run, dynamo, run.at(warp.tick(warped)))));
        }

        return out;
    }

    /**
     * Power actually delivered to each machine, one stream per leg.
     *
     * <p>This is what the leg feeds, not what the machine asks for.
     */
    private static List<FeFlow.Stream> legs(final BlockGetter against, final FePonderPlant.Recording run,
            final FePonderChapters.Warp warp) {
        // Each leg's path is routed against the live world from the PDU's north face, from
        // FeStage.STUD[leg] to FeStage.LEG_END[leg], so the beads follow the wires unspooled in
        // pdu.
        final List<FeFlow.Stream> out = new ArrayList<>();

        for (int leg = 0; leg < FeStage.MACHINE.length; leg++) {
            // Captured so the lambda reads run.fed for this machine rather than the loop variable.
            final int machine = leg;
            // Legs are always drawn as copper, and the enable predicate is always true. A leg that
            // carries nothing shows no beads only if FeFlow.Stream.wire makes it so from a zero
            // rate.
            out.add(FeFlow.Stream.wire(
                    FePaths.leg(against, FeStage.PDU, Direction.NORTH, FeStage.STUD[leg], FeStage.LEG_END[leg]),
                    warped -> run.fed[machine][run.at(warp.tick(warped))],
                    WireTier.COPPER, warped -> true));
        }

        return out;
    }

    /** Where a machine's priority chip floats. */
    private static Vec3 chipPoint(final int machine) {
        // A thin wrapper, so chip placement changes only in FeStage.
        return FeStage.chipPoint(machine);
    }

    private static Vec3[] chipPoints() {
        // The result has one entry per machine, indexed like FeStage.MACHINE, and is handed to the
        // dashboard models.
        final Vec3[] out = new Vec3[FeStage.MACHINE.length];

        for (int m = 0; m < out.length; m++) out[m] = chipPoint(m);

        return out;
    }

    /** A tier chip per machine, each appearing three ticks after the one before. */
    private static void tierChips(final CreateSceneBuilder scene, final FePonderPlant.Recording run,
            final FePonderChapters.Warp warp, final int first, final int end, final IntPredicate ticked) {
        // Chip m starts at first + 3m and lasts end - first - 3m ticks, so every chip disappears
        // at end together. Example: first = 100, end = 400 gives chip 2 a start of 106 and a
        // length of 294.
        for (int m = 0; m < FeStage.MACHINE.length; m++) {
            final int machine = m;
            final Vec3 at = chipPoint(m);

            // The colour lambda gets the displayed short name, not the ordinal, so tierOf turns
            // the text back into a tier to pick its colour.
            scene.addInstruction(Labels.chip(
                t -> at,
                // Until its tier is given, a machine shows the default tier.
                t -> FePriority.byOrdinal(ticked.test(t)
                        ? run.tier[machine][run.at(warp.tick(t))] : FePriority.DEFAULT.ordinal()).getShortName(),
                name -> tierColour(tierOf(name)),
                first + 3 * m, end - first - 3 * m));
        }
    }

    /**
     * A linear search over FePriority.values(). If two tiers shared a short name, the first one
     * declared would win. A name that matches none is coloured as the default tier.
     */
    private static int tierOf(final String name) {
        for (final FePriority priority : FePriority.values()) {
            if (priority.getShortName().equals(name)) return priority.ordinal();
        }

        return FePriority.DEFAULT.ordinal();
    }

    /** Why each machine is (or is not) running, read off the recording, in the warning colour. */
    private static void reasons(final CreateSceneBuilder scene, final FePonderPlant.Recording run,
            final FePonderChapters.Warp warp, final int first, final int end) {
        // One warning flag per machine, showing the recorded reason at the warped tick.
        for (int m = 0; m < FeStage.MACHINE.length; m++) {
            final int machine = m;
            // Just below the chip.
            final Vec3 at = chipPoint(m).add(0, -0.05, 0);
            // FeLayout.REASON[m] has at least three entries. Entries 0 and 1 are passed to the
            // flag unchanged, and entry 2 chooses the builder: exactly 1 selects flagLeft, and any
            // other value selects flag.
            final int[] meets = FeLayout.REASON[m];
            // Recomputed every frame, so the flag's text changes whenever the recorded reason
            // changes.
            final IntFunction<String> text =
                    t -> FeLabels.reason(run, machine, run.at(warp.tick(t)));

            // The third entry picks which side the flag hangs on.
            scene.addInstruction(meets[2] == 1
                    ? FeLabels.flagLeft(t -> at, text, t -> WARN_TAG, meets[0], meets[1], first, end - first)
                    : FeLabels.flag(t -> at, text, t -> WARN_TAG, meets[0], meets[1], first, end - first));
        }
    }

    // --- The scenes. Each owns one clock and spends every tick on it. ---

    /** Laying a cable run, what it carries, its grades, dyeing it and taking it back. */
    public static void cables(final SceneBuilder builder, final SceneBuildingUtil util) {
        // The cable scene's cues come from a fixed sheet, not from a replay, so its ticks do not
        // depend on tuning. Tuning only shapes the flow curve.
        final CreateSceneBuilder scene = stage(builder, "fe_cables", "Laying cable", 9);
        final Clock clock = new Clock();

        // Read once, and used for the flow curve below.
        final FePonderPlant.Tuning tuning = tuning();
        final FePonderChapters.Sheet chapter = FePonderChapters.Cables.sheet();
        final Map<String, Vec3> a = FeLayout.cables();

        // The cue ticks are read from the sheet once and then used both as clock targets and as
        // start ticks for instructions.
        final int power = chapter.tick("power");
        final int gauge = chapter.tick("gauge");
        final int ladder = chapter.tick("ladder");
        final int goggles = chapter.tick("goggles");
        final int end = chapter.length();

        // The curve is indexed from the power cue: t = power + 1 reads index 0, and any later tick
        // past the array clamps to the last sample. power_flow below returns 0 when t ≤ power or t
        // ≥ 916, the tick at which the run is hidden.
        final int[] power_curve = FePonderChapters.Cables.flow(tuning, end);

        // The surface cable's rating is the gauge's denominator, the tag's right-hand figure and
        // the goggles capacity.
        final int surface = FeRates.cable(CableTier.SURFACE);

        // The run's flow: nothing before power comes on or once the run is taken up at 916.
        final IntUnaryOperator power_flow = t ->
                t > power && t < 916 ? power_curve[Math.min(power_curve.length - 1, t - power - 1)] : 0;

        // The plate rises first, and 10 ticks pass before the bench is revealed.
        scene.world().showSection(plate(util, 9), Direction.UP);
        clock.idle(scene, 10);
        // The bench build idles through the clock, so its length counts toward the 60-tick cue
        // below. A build longer than 60 ticks makes that cue log and skip.
        build(scene, util, clock, FeLayout.benchBuild());

        clock.until(scene, 60);
        final Vec3 held = FeLayout.benchAnchor();

        // The click hint lasts 30 ticks, starting at tick 60.
        scene.overlay().showControls(held, Pointing.DOWN, 30).rightClick().withItem(ModBlocks.SURFACE_CABLE.asStack());
        // The first cable block appears at the anchor cue, after the click hint starts.
        clock.until(scene, chapter.tick("anchor"));
        // Only the first block of the run: the rest is laid by the second click.
        scene.world().showSection(at(util, FeStage.BENCH_RUN[0]), Direction.DOWN);
        // The lay caption is held for as long as the sheet entry says.
        clock.until(scene, chapter.tick("lay_caption"));
        scene.overlay().showText(chapter.get("lay_caption").hold())
                .text("Click a face to start a run, then click the machine: the route is laid at once")
                .pointAt(a.get("lay_caption")).colored(PonderPalette.INPUT).attachKeyFrame();

        final Vec3 sink = FeLayout.benchMachine();
        // The second click hint starts 8 ticks before the route cue, so the click is visible
        // before the route appears.
        clock.until(scene, chapter.tick("route") - 8);

        scene.overlay().showControls(sink, Pointing.DOWN, 30).rightClick().withItem(ModBlocks.SURFACE_CABLE.asStack());
        clock.until(scene, chapter.tick("route"));
        // The rest of the run is revealed step by step, each step waiting as long as its Reveal
        // asks.
        build(scene, util, clock, FeLayout.benchRoute());

        clock.until(scene, power);

        // Equals the power cue unless the clock was already past it, in which case everything
        // below starts at the later tick.
        final int start = clock.now;

        // The motor and dynamo spin from start itself, while the fan pair tests t > start and so
        // begins one tick later. All four keep spinning until the scene ends.
        scene.addInstruction(FeProps.spin(List.of(
                new FeProps.Spin(FeStage.BENCH_MOTOR, t -> t >= start ? 256 : 0),
                new FeProps.Spin(FeStage.BENCH_DYNAMO, t -> t >= start ? 256 : 0),
                new FeProps.Spin(FeStage.BENCH_FAN_MOTOR, t -> t > start ? 128 : 0),
                new FeProps.Spin(FeStage.BENCH_FAN, t -> t > start ? 128 : 0)),
                start, end - start));

        final FePaths.Path run = FeLayout.benchRun();
        // The beads stop at 916, the same tick at which power_flow drops to zero and the run is
        // hidden.
        scene.addInstruction(FeFlow.beads("fe_bench_flow",
                List.of(new FeFlow.Stream(run, power_flow::applyAsInt)), 0x58DC7A, start, 916 - start));

        clock.until(scene, chapter.tick("flow_caption"));
        scene.overlay().showText(chapter.get("flow_caption").hold())
                .text("The cable carries the dynamo's power to the machine")
                .pointAt(a.get("flow_caption"))
                .colored(PonderPalette.GREEN).attachKeyFrame();

        // The gauge, its tag and the caption all key off the gauge cue.
        clock.until(scene, gauge);
        final Vec3 from = FeStage.GAUGE_FROM;
        final Vec3 to = FeStage.GAUGE_TO;
        // The gauge fraction is flow divided by rating as a double, e.g. a flow of 64 on a rating
        // of 1,024 reads 0.0625. The bar ends at 910, when the sneak-click hint appears.
        final Vec3 across = new Vec3(0, 0, 1);

        // The gauge reads the cable's load against its rating.
        scene.addInstruction(FeGauge.bar("fe_bench_gauge", from, to, across,
                t -> (double) power_flow.applyAsInt(t) / surface,
                gauge, 910 - gauge));
        // The tag starts 6 ticks after the gauge and ends at 910 with it. %,d under Locale.ROOT
        // groups thousands with commas, so a flow of 1200 reads "1,200 / " followed by the
        // formatted rating.
        scene.addInstruction(Labels.tag(t -> from.add(0.1, 0, 0),
                t -> String.format(Locale.ROOT, "%,d / %s", power_flow.applyAsInt(t), fe(surface)), t -> 0x58DC7A,
                6, -5, gauge + 6, 910 - gauge - 6));
        // This caption floats freely rather than pointing at a block.
        clock.until(scene, chapter.tick("gauge_caption"));
        scene.overlay().showText(chapter.get("gauge_caption").hold())
                .text("Surface Cable carries up to %s: one dynamo is less than a tenth of it", fe(surface)).independent(40)
                .colored(PonderPalette.WHITE);

        // The ladder of grades follows the gauge.
        clock.until(scene, ladder);
        // One row per cable grade, each tagged with its rating.
        final CableTier[] tiers = CableTier.values();

        // One pass per CableTier in declaration order. Each pass reveals a row, queues its tag and
        // idles 6 ticks, so n tiers take 6n ticks.
        for (int t = 0; t < tiers.length; t++) {
            // FeLayout.ladderRow(t) must yield at least one position, because at requires one.
            scene.world().showSection(at(util, FeLayout.ladderRow(t).toArray(BlockPos[]::new)), Direction.UP);
            final Vec3 point = FeLayout.ladderTag(t);
            final String value = fe(FeRates.cable(tiers[t]));

            // The tag appears 4 ticks after its row and lasts until the goggles cue. With
            // clock.now = 500 and goggles = 700, it runs from 504 to 700. Its lambdas name their
            // argument t2 because t is the loop index.
            scene.addInstruction(Labels.tag(t2 -> point, t2 -> value, t2 -> 0xE4E9EF, 4, -5, clock.now + 4,
                    goggles - clock.now - 4));
            clock.idle(scene, 6);
        }

        // The ladder caption follows the last row's 6-tick wait.
        clock.until(scene, chapter.tick("ladder_caption"));
        scene.overlay().showText(chapter.get("ladder_caption").hold())
                .text("Four grades, each carrying twice the one before").pointAt(a.get("ladder_caption"))
                .colored(PonderPalette.BLUE).attachKeyFrame();

        // The lamp section follows the ladder caption.
        clock.until(scene, chapter.tick("lamp"));
        // The lamp's base goes in first so the lamp reads as set on something.
        scene.world().showSection(at(util, FeStage.BENCH_LAMP_BASE), Direction.DOWN);
        // Waits 3 ticks between the base and the lamp so they drop in one after the other.
        clock.idle(scene, 3);

        scene.world().showSection(at(util, FeStage.BENCH_LAMP), Direction.DOWN);
        // The lamp is lit only after it has settled, 3 ticks after it appears.
        clock.idle(scene, 3);

        // Only states that have LIT are changed, so a different block at that position is left as
        // it is.
        scene.addInstruction(FeProps.setState(FeStage.BENCH_LAMP,
                state -> state.hasProperty(LampBlock.LIT) ? state.setValue(LampBlock.LIT, true) : state,
                clock.now));
        // Constant-rate beads on the lamp's own run, ending at 916 like the main run's beads.
        scene.addInstruction(FeFlow.beads("fe_bench_lamp",
                List.of(new FeFlow.Stream(FeLayout.benchLampRun(), t -> 1)),
                0x58DC7A, clock.now, 916 - clock.now));
        // Out again once the run has been taken up.
        if (1016 < end) {
            // Queued only when tick 1016 falls inside the scene. It turns the lamp off 100 ticks
            // after the run is taken up at 916.
            scene.addInstruction(FeProps.setState(FeStage.BENCH_LAMP,
                    state -> state.hasProperty(LampBlock.LIT) ? state.setValue(LampBlock.LIT, false) : state,
                    1016));
        }

        // The lamp caption points at its anchor from FeLayout.cables().
        clock.until(scene, chapter.tick("lamp_caption"));
        scene.overlay().showText(chapter.get("lamp_caption").hold())
                .text("Most machines set against a run draw from it too").pointAt(a.get("lamp_caption"))
                .colored(PonderPalette.GREEN).attachKeyFrame();

        // The goggles card comes next.
        clock.until(scene, goggles);
        final Vec3 by_the_run = FeLayout.benchGoggles();

        // The card's lines are rebuilt every frame from power_flow, so the carrying figure follows
        // the curve. The card runs until 800.
        scene.addInstruction(FeGoggles.card(t -> by_the_run, t -> List.of(
                FeGoggle.title(CableTier.SURFACE.getDisplayName()),
                FeGoggle.carrying(power_flow.applyAsInt(t), surface), FeGoggle.capacity(surface)),
                clock.now, 800 - clock.now));

        // The goggles caption follows the card.
        clock.until(scene, chapter.tick("goggles_caption"));
        scene.overlay().showText(chapter.get("goggles_caption").hold())
                .text("Engineer's Goggles show what a run carries against its rating")
                .pointAt(a.get("goggles_caption"))
                .colored(PonderPalette.WHITE);

        // The dye hint starts at the dye cue.
        clock.until(scene, chapter.tick("dye"));

        // Dye is applied in the middle of the run and recolours all of it.
        final Vec3 by_the_coil = top(FeStage.BENCH_RUN[FeStage.BENCH_RUN.length / 2], 0.3);
        // Points at the middle block, index length / 2, so a run of 7 blocks gets the hint over
        // index 3.
        scene.overlay().showControls(by_the_coil, Pointing.DOWN, 30)
                .rightClick().withItem(new ItemStack(Items.BLUE_DYE));

        // The recolour lands 6 ticks after the click hint.
        clock.idle(scene, 6);
        // Every block of the run is recoloured at once, and only states that have COLOR change.
        scene.world().modifyBlocks(at(util, FeStage.BENCH_RUN),
                state -> state.hasProperty(CableBlock.COLOR) ? state.setValue(CableBlock.COLOR, DyeColor.BLUE) : state,
                false);

        // The dye caption follows the recolour.
        clock.until(scene, chapter.tick("dye_caption"));
        scene.overlay().showText(chapter.get("dye_caption").hold())
                .text("Dye recolours the whole run: runs of different colours stay apart").independent(40)
                .colored(PonderPalette.INPUT).attachKeyFrame();

        // An absolute tick: the gauge and its tag end here as the sneak-click hint begins.
        clock.until(scene, 910);
        // Sneak-clicking one block takes the whole run.
        final Vec3 by_the_end = top(FeStage.BENCH_RUN[1], 0.3);
        // The hint sits over the run's second block and is shown while sneaking.
        scene.overlay().showControls(by_the_end, Pointing.DOWN, 30)
                .rightClick().withItem(ModBlocks.SURFACE_CABLE.asStack()).whileSneaking();

        // Hidden at 916, where power_flow and both bead streams already stop.
        clock.until(scene, 916);
        scene.world().hideSection(at(util, FeStage.BENCH_RUN), Direction.UP);

        // One stack for the whole run, its count set to the number of cable blocks, so the drop
        // matches what was laid.
        final ItemStack onceMore = ModBlocks.SURFACE_CABLE.asStack();
        onceMore.setCount(FeStage.BENCH_RUN.length);
        // Spawned where the sneak-click was shown, with a small upward and backward motion.
        scene.world().createItemEntity(by_the_end, new Vec3(0, 0.2, -0.05), onceMore);

        // The rip caption follows the drop.
        clock.until(scene, chapter.tick("rip_caption"));
        scene.overlay().showText(chapter.get("rip_caption").hold())
                .text("Sneak-click a run to take all of its cable back at once").independent(40)
                .colored(PonderPalette.INPUT).attachKeyFrame();

        // Ends with the clock exactly at end. If end - 20 is already behind, that cue is skipped
        // but the final 20 ticks are still spent.
        clock.until(scene, end - 20);
        clock.idle(scene, 20);
    }

    /**
     * The Power Distribution Unit: placing it, wiring its legs, tiering its machines, and how it
     * triages in Manual.
     *
     * <p>Every number here is read from the recording, replayed with the viewer's own tuning.
     */
    public static void pdu(final SceneBuilder builder, final SceneBuildingUtil util) {
        // A 12-block plate, so stage views it at the smaller scale.
        final CreateSceneBuilder scene = stage(builder, "fe_pdu", "The Power Distribution Unit", 12);
        final Clock clock = new Clock();

        // The viewer's tuning is tried first.
        FePonderPlant.Recording replayed = FePonderChapters.Pdu.replay(tuning());
        // A recording in which triage is never reached is replaced by one under the default tuning.
        if (FePonderChapters.Pdu.triage(replayed) < 0) {
            replayed = FePonderChapters.Pdu.replay(FePonderPlant.Tuning.defaults());
        }
        // A final copy so the lambdas below can capture whichever recording was kept.
        final FePonderPlant.Recording run = replayed;
        // Both the warp and the sheet come from the replay, so every cue tick below moves with the
        // viewer's tuning.
        final FePonderChapters.Warp warp = FePonderChapters.Pdu.warp(run);
        final FePonderChapters.Sheet chapter = FePonderChapters.Pdu.sheet(run, warp);
        final Map<String, Vec3> a = FeLayout.pdu();

        // The scene length is taken from the sheet built on the kept recording.
        final int end = chapter.length();

        final int place = chapter.tick("place");

        // The legs cue is named punch here; the leg timings below are offsets from it.
        final int punch = chapter.tick("legs");
        final int tier = chapter.tick("tiers");
        final int power = chapter.tick("power");
        final int lever = chapter.tick("lever");

        // No legs strung from the first frame.
        scene.addInstruction(FeWires.unstrung(FeStage.PDU, FeStage.LEG_END, 0));

        // The plate rises first, and 10 ticks pass before the plant is revealed.
        scene.world().showSection(plate(util, 12), Direction.UP);
        clock.idle(scene, 10);

        // false is passed through to FeLayout.plant; the auto scene passes true.
        buildPlant(scene, util, clock, false);
        clock.until(scene, place);

        // The PDU drops in at the place cue.
        scene.world().showSection(at(util, FeStage.PDU), Direction.DOWN);
        // The face counts strung legs with strung(t, punch, 22, 16), the same start, gap and
        // duration as the unspool loop below, so its count matches the wires. Example: punch = 200
        // finishes leg 0 at 222 and leg 1 at 238. Tiers count as given from tier + 20, the same
        // threshold tierChips uses.
        scene.addInstruction(FeFaces.pdu(FeStage.PDU, run, warp,
                // How many legs are strung so far, and whether the tiers have been given.
                t -> strung(t, punch, 22, 16), t -> t >= tier + 20,
                place, end - place));

        // The place caption follows the PDU.
        clock.until(scene, chapter.tick("place_caption"));
        scene.overlay().showText(chapter.get("place_caption").hold())
                .text("Feed the Power Distribution Unit through either side")
                .pointAt(a.get("place_caption"))
                .colored(PonderPalette.INPUT).placeNearTarget().attachKeyFrame();

        clock.until(scene, punch);
        // The north face centre, reused for the tier click and the screen click.
        final Vec3 slate = FePaths.faceCentre(FeStage.PDU, Direction.NORTH);
        // The click hint floats 1.3 above the PDU's base, over the studs on top.
        scene.overlay().showControls(top(FeStage.PDU, 1.3), Pointing.DOWN, 40).rightClick().withItem(ModItems.COPPER_WIRE.asStack());

        // The legs are strung one after another, sixteen ticks apart.
        for (int leg = 0; leg < FeStage.MACHINE.length; leg++) {
            // Leg n starts at punch + 16n and takes 22 ticks. Changing either number here also
            // needs the strung call above, or the face will count legs that are not yet drawn.
            scene.addInstruction(FeWires.unspool("fe_leg_" + leg, FeStage.PDU, Direction.NORTH,
                    FeStage.STUD[leg], FeStage.LEG_END[leg], WireTier.COPPER, punch + 16 * leg, 22));
        }

        // The legs caption follows the unspool instructions.
        clock.until(scene, chapter.tick("legs_caption"));
        scene.overlay().showText(chapter.get("legs_caption").hold())
                .text("Run a wire from a stud on top to each machine: each wire is a leg")
                .pointAt(a.get("legs_caption")).colored(PonderPalette.INPUT);

        clock.until(scene, tier);
        // An empty-handed click on the face, with no item shown.
        scene.overlay().showControls(slate, Pointing.DOWN, 30).rightClick();

        // The chips read the default tier until tier + 20, matching the face's tier flag.
        tierChips(scene, run, warp, tier, end, t -> t >= tier + 20);

        // The tiers caption follows the chips.
        clock.until(scene, chapter.tick("tiers_caption"));
        scene.overlay().showText(chapter.get("tiers_caption").hold())
                .text("Open it and give each machine a tier, from Critical down to Optional")
                .pointAt(a.get("tiers_caption")).colored(PonderPalette.BLUE).attachKeyFrame();

        // The Manual dashboard, read off the recording.
        clock.until(scene, power - 10);
        // The dashboard and the moving parts start 10 ticks before the power cue. The model's flag
        // is false here and true in auto.
        scene.addInstruction(FeDash.show(new FeDash.Model(run, warp, false, chipPoints()),
                clock.now, clock.now, end - clock.now));

        // The drive line, the motors and the appliances all read the recording through the same
        // warp, from here to the end of the scene.
        scene.addInstruction(FeProps.spin(FeProps.driveLine(run, warp), clock.now, end - clock.now));
        scene.addInstruction(FeProps.spin(FeProps.motors(run, warp), clock.now, end - clock.now));
        scene.addInstruction(FeProps.appliances(run, warp, clock.now, end - clock.now));

        // The trunk starts together with the dashboard, 10 ticks before the power cue.
        scene.addInstruction(FeFlow.beads("fe_trunk", trunk(run, warp),
                0x58DC7A, clock.now, end - clock.now));

        // The reason flags are queued now but start at the power cue.
        reasons(scene, run, warp, power, end);

        clock.until(scene, power);
        // The leg beads start 2 ticks after the power cue, after the trunk.
        clock.idle(scene, 2);

        // The Ponder world serves as the BlockGetter, so the legs are routed against the blocks
        // actually placed.
        scene.addInstruction(FeFlow.beads("fe_legs", legs(scene.getScene().getWorld(), run, warp),
                0x58DC7A, clock.now, end - clock.now));

        // The power caption follows the leg beads.
        clock.until(scene, chapter.tick("power_caption"));
        scene.overlay().showText(chapter.get("power_caption").hold())
                .text("It serves Critical first, and each tier below only from what is left").independent(40)
                .colored(PonderPalette.GREEN).attachKeyFrame();

        // The lever hint appears 12 ticks before the lever is thrown.
        clock.until(scene, lever - 12);
        scene.overlay().showControls(top(FeStage.LEVER, 0.4), Pointing.DOWN, 24).rightClick();

        clock.until(scene, lever);
        // The lever flips at exactly the lever cue.
        scene.addInstruction(FeProps.lever(true, lever));

        // The triage caption follows the lever.
        clock.until(scene, chapter.tick("triage_caption"));
        scene.overlay().showText(chapter.get("triage_caption").hold())
                .text("In Manual it spends its whole buffer first, then cuts the tiers it cannot feed").independent(40)
                .colored(PonderPalette.WHITE).attachKeyFrame();

        clock.until(scene, chapter.tick("payoff"));
        // A single sparkle at the fan motor's centre, at the payoff cue.
        scene.addInstruction(Machines.sparkle(t -> centre(FeStage.FAN_MOTOR), clock.now));

        // The payoff caption follows the sparkle.
        clock.until(scene, chapter.tick("payoff_caption"));
        scene.overlay().showText(chapter.get("payoff_caption").hold())
                .text("Critical keeps running on what still comes in").independent(40)
                .colored(PonderPalette.GREEN);

        clock.until(scene, chapter.tick("screen"));
        // The same face-centre click as the tier step.
        scene.overlay().showControls(slate, Pointing.DOWN, 30).rightClick();

        // The screen caption follows the click.
        clock.until(scene, chapter.tick("screen_caption"));
        scene.overlay().showText(chapter.get("screen_caption").hold())
                .text("Its screen also switches the mode, and has a breaker for every leg").independent(40)
                .colored(PonderPalette.INPUT).attachKeyFrame();

        // Ends with the clock on end, as in every scene.
        clock.until(scene, end - 20);
        clock.idle(scene, 20);
    }

    /**
     * Hanging wire between connectors, how spans add up, the grades, and stripping.
     *
     * <p>The recording drives every rate and the goggles card.
     */
    public static void wires(final SceneBuilder builder, final SceneBuildingUtil util) {
        // A 9-block plate at the default scale.
        final CreateSceneBuilder scene = stage(builder, "fe_wires", "Hanging wire and connectors", 9);
        final Clock clock = new Clock();

        // The grid recording's lambdas below call run.at(t) without a warp, so it is indexed
        // straight from scene ticks. The sheet has no replay argument, so its cues are fixed.
        final FePonderGrid.Recording run = FePonderChapters.Spans.replay(tuning());
        final FePonderChapters.Sheet chapter = FePonderChapters.Spans.sheet();
        final Map<String, Vec3> a = FeLayout.wires();

        final int end = chapter.length();
        // Used to work out where spans attach on their blocks.
        final PonderLevel level = scene.getScene().getWorld();

        final BlockPos a0 = FeStage.SPANS_A[0];
        // a0 is the first source connector and b0 is the shared far connector that every early
        // span ends on.
        final BlockPos b0 = FeStage.SPANS_B;

        // One stack shared by every hint. The dropped wires are copies of it.
        final ItemStack copper = ModItems.COPPER_WIRE.asStack();

        // The rack's connectors start with no wires.
        final BlockPos[] fillable = new BlockPos[FeStage.RACK_EAST.length * 2];

        // Interleaves the rack's two ends: east at even indices and west at odd, so index 2 is
        // RACK_EAST[1]. The array has twice as many entries as RACK_EAST.
        for (int i = 0; i < FeStage.RACK_EAST.length; i++) {
            fillable[2 * i] = FeStage.RACK_EAST[i];
            fillable[2 * i + 1] = FeStage.RACK_WEST[i];
        }
        // Cleared from tick 0 so the rack connectors show no wires before their spans are hung.
        scene.addInstruction(FeWires.cleared(fillable, 0));

        scene.world().showSection(plate(util, 9), Direction.UP);
        clock.idle(scene, 10);
        // The bench build idles through the clock before the absolute cue at 50.
        build(scene, util, clock, FeLayout.spansBuild());

        clock.until(scene, 50);
        // The first click, on the source connector.
        scene.overlay().showControls(top(a0, 0.8), Pointing.DOWN, 30).rightClick().withItem(copper);

        // The string caption follows the first click.
        clock.until(scene, chapter.tick("string_caption"));
        scene.overlay().showText(chapter.get("string_caption").hold())
                .text("Right-click a connector with wire, then another: a span hangs between them").pointAt(a.get("string_caption")).colored(PonderPalette.INPUT)
                .attachKeyFrame();

        // The second click, on the far port, comes at 80.
        clock.until(scene, 80);
        final Vec3 port = top(b0, 0.8);
        scene.overlay().showControls(port, Pointing.DOWN, 30).rightClick().withItem(copper);

        // The span hangs just after the second click.
        clock.idle(scene, 4);
        // The span is hung 4 ticks after the second click and takes 22 ticks to hang.
        scene.addInstruction(FeWires.span("fe_span_0", a0, b0, WireTier.COPPER, WireTension.STANDARD, clock.now, 22));

        clock.until(scene, 150);
        // The start tick for everything that runs on power.
        final int live = clock.now;

        // Both spin at a fixed 256 from live to the end; only the far machines follow the
        // recording.
        scene.addInstruction(FeProps.spin(List.of(
                new FeProps.Spin(FeStage.SPANS_MOTOR, t -> t >= live ? 256 : 0),
                new FeProps.Spin(FeStage.SPANS_DYNAMO, t -> t >= live ? 256 : 0)),
                live, end - live));

        // Each machine at the far end works only while the recording says it does.
        scene.addInstruction(FeProps.worked(List.of(
                new FeProps.Worked(FeStage.SPANS_RANGE, FePonderPlant.Kind.RANGE,
                        t -> run.working[1][run.at(t)]),
                new FeProps.Worked(FeStage.SPANS_LAMP, FePonderPlant.Kind.LAMP,
                        t -> run.working[2][run.at(t)])),
                live, end - live));

        // The worked flags read run.working[1] for the range and [2] for the lamp. Span beads
        // follow a catenary between the two attachment points, sagging by the span's own tension
        // slack.
        scene.addInstruction(FeFlow.beads("fe_spans", FeLayout.spanStreams((from, end2, tension) ->
                        new FePaths.Path(FePaths.catenary(FePaths.attach(level, from), FePaths.attach(level, end2),
                                tension.slack()))
                , run), 0x58DC7A, live, end - live));

        // The power caption follows the span beads.
        clock.until(scene, chapter.tick("power_caption"));
        scene.overlay().showText(chapter.get("power_caption").hold()).text("Power rides the span to the block the far connector is bolted to").pointAt(a.get("power_caption"))
                .colored(PonderPalette.GREEN).attachKeyFrame();

        clock.until(scene, 250);
        // The base rate goes into every goggles card built by connectorLines.
        final int base = FeRates.base();

        final Vec3 fallback = FeLayout.spansGoggles();
        // The card's lines are rebuilt every frame, so its span count and flow change as spans are
        // added. It runs from 250 to 600.
        scene.addInstruction(FeGoggles.card(t -> fallback, t -> connectorLines(run, base, t), clock.now, 600 - clock.now));

        // The goggles caption follows the card.
        clock.until(scene, chapter.tick("goggles_caption"));
        scene.overlay().showText(chapter.get("goggles_caption").hold())
                .text("A connector feeds its block what its wires add up to, up to its own rating").independent(40)
                .colored(PonderPalette.WHITE).attachKeyFrame();

        clock.until(scene, 350);

        // The second source connector appears at 350.
        scene.world().showSection(at(util, FeStage.SPANS_A[1]), Direction.DOWN);
        clock.until(scene, 356);

        // The click pair follows the first span's pattern: source at 356, port at 372, span at
        // 376, each hint lasting 16 ticks.
        scene.overlay().showControls(top(FeStage.SPANS_A[1], 0.8), Pointing.DOWN, 16).rightClick().withItem(copper);
        clock.until(scene, 372);
        scene.overlay().showControls(port, Pointing.DOWN, 16).rightClick().withItem(copper);
        clock.until(scene, 376);

        // Its timing matches the first span's 22-tick hang.
        scene.addInstruction(FeWires.span("fe_span_1", FeStage.SPANS_A[1], b0, WireTier.COPPER, WireTension.STANDARD,
                clock.now, 22));

        // The second caption follows span 1.
        clock.until(scene, chapter.tick("second_caption"));
        scene.overlay().showText(chapter.get("second_caption").hold())
                .text("A second span adds its rating: two Copper spans fill a Power Connector").independent(40)
                .colored(PonderPalette.WHITE);

        clock.until(scene, 450);

        // The third source repeats the second's pattern, 100 ticks later.
        scene.world().showSection(at(util, FeStage.SPANS_A[2]), Direction.DOWN);
        clock.until(scene, 456);
        scene.overlay().showControls(top(FeStage.SPANS_A[2], 0.8), Pointing.DOWN, 16).rightClick().withItem(copper);
        clock.until(scene, 472);
        scene.overlay().showControls(port, Pointing.DOWN, 16).rightClick().withItem(copper);
        clock.until(scene, 476);

        // Span 2 also ends on b0, so three spans now share the port.
        scene.addInstruction(FeWires.span("fe_span_2", FeStage.SPANS_A[2], b0, WireTier.COPPER, WireTension.STANDARD,
                clock.now, 22));

        // The third caption follows span 2.
        clock.until(scene, chapter.tick("third_caption"));
        scene.overlay().showText(chapter.get("third_caption").hold())
                .text("A third adds nothing: no connector feeds its block more than its own grade").independent(40)
                .colored(PonderPalette.WHITE);

        clock.until(scene, 610);
        // The rack's start tick, taken before its build spends any ticks.
        final int rack_at = clock.now;
        // The rack build idles through the clock, so rack_at is earlier than the clock after it.
        build(scene, util, clock, FeLayout.rack());

        // A span between the two ends of every grade, each grade ten ticks after the one before.
        final WireTier[] grades = WireTier.values();
        // Used only to measure tag widths in pixels.
        final Font knot = Minecraft.getInstance().font;

        // WireTier.values() must hold at least as many grades as RACK_EAST has pairs, since
        // grades[g] is read for each.
        for (int g = 0; g < FeStage.RACK_EAST.length; g++) {
            // Pair g hangs at rack_at + 15 + 10g, so with rack_at = 610 the first two pairs hang
            // at 625 and 635.
            final int pair_at = rack_at + 15 + 10 * g;
            scene.addInstruction(FeWires.span("fe_rack_" + g, FeStage.RACK_EAST[g], FeStage.RACK_WEST[g], grades[g],
                    WireTension.STANDARD, pair_at, 22));

            // The wire's tag ends just left of its point, the connector's starts just right of it.
            final String cable = FeLayout.rackWireWords(g);
            // An x offset of -6 minus the text width makes the wire's tag end 6 pixels left of its
            // point.
            final Vec3 cable_at = FeLayout.rackWireTag(g);
            // Each tag appears once its span is hung, at pair_at + 22, and all of them end at 740.
            scene.addInstruction(Labels.tag(t -> cable_at, t -> cable,
                    t -> 0xE4E9EF, -6 - knot.width(cable), -5, pair_at + 22, 740 - pair_at - 22));

            final String grade = FeLayout.rackConnectorWords(g);
            // A null label means no connector tag is shown for that grade.
            if (grade != null) {
                final Vec3 grade_at = FeLayout.rackConnectorTag(g);
                // A +6 offset starts this tag 6 pixels right of the point, opposite the wire's
                // tag.
                scene.addInstruction(Labels.tag(t -> grade_at, t -> grade,
                        t -> 0xB8C4D0, 6, -5, pair_at + 22, 740 - pair_at - 22));
            }
        }

        // The grades caption follows the rack tags.
        clock.until(scene, chapter.tick("grades_caption"));
        scene.overlay().showText(chapter.get("grades_caption").hold())
                .text("Each grade doubles the last, and each connector matches one grade of wire").pointAt(a.get("grades_caption"))
                .colored(PonderPalette.BLUE).attachKeyFrame();

        clock.until(scene, 740);
        // The pair build starts at 740, as the rack tags end.
        build(scene, util, clock, FeLayout.pair());

        // The pair caption follows the pair build.
        clock.until(scene, chapter.tick("pair_caption"));
        scene.overlay().showText(chapter.get("pair_caption").hold()).text("Two connectors side by side share nothing until a wire joins them").pointAt(a.get("pair_caption"))
                .colored(PonderPalette.WHITE);

        clock.until(scene, 752);
        // A span from a0 to SPANS_D.
        scene.addInstruction(FeWires.span("fe_span_d", a0, FeStage.SPANS_D, WireTier.COPPER, WireTension.STANDARD,
                clock.now, 22));

        clock.until(scene, 830);

        final Vec3 lost = top(FeStage.SPANS_D, 0.8);
        // The hint over SPANS_D lasts only 10 ticks, leading into the click on SPANS_C.
        scene.overlay().showControls(lost, Pointing.DOWN, 10).rightClick().withItem(copper);

        clock.until(scene, 840);
        final Vec3 at = top(FeStage.SPANS_C, 0.8);
        scene.overlay().showControls(at, Pointing.DOWN, 16).rightClick().withItem(copper);

        clock.until(scene, 844);
        // The joining span takes 12 ticks rather than 22.
        scene.addInstruction(FeWires.span("fe_span_join", FeStage.SPANS_D, FeStage.SPANS_C, WireTier.COPPER,
                WireTension.STANDARD, clock.now, 12));

        clock.until(scene, 900);
        // An empty-handed click held for 80 ticks. A second goggles card runs from 900 to 1080.
        scene.overlay().showControls(top(a0, 0.8), Pointing.DOWN, 80).rightClick();
        scene.addInstruction(FeGoggles.card(t -> fallback, t -> connectorLines(run, base, t), clock.now, 1080 - clock.now));

        // The tension caption follows the second card.
        clock.until(scene, chapter.tick("tension_caption"));
        scene.overlay().showText(chapter.get("tension_caption").hold())
                .text("Tension changes how a span hangs, never what it carries: hold use empty-handed to set it")
                .independent(40)
                .colored(PonderPalette.WHITE);

        // The first span is rehung at each tension in turn, twenty-five ticks apart.
        final WireTension[] holds = FePonderChapters.Spans.REHUNG;

        // Each tension is applied at 910 + 25h, so the third setting lands at 960.
        for (int h = 0; h < holds.length; h++) {
            scene.addInstruction(FeWires.tension(a0, b0, holds[h], 910 + 25 * h));
        }

        clock.until(scene, 1010);
        // A sneak-click with wire on the shared port.
        scene.overlay().showControls(top(b0, 0.8), Pointing.DOWN, 20).rightClick().withItem(copper).whileSneaking();

        // The strip caption follows the sneak-click.
        clock.until(scene, chapter.tick("strip_caption"));
        scene.overlay().showText(chapter.get("strip_caption").hold())
                .text("Sneak-right-click a connector with wire to strip it: the wires drop back")
                .independent(40)
                .colored(PonderPalette.INPUT).attachKeyFrame();

        clock.until(scene, 1020);

        // All three spans come off the connector they share, and drop as wire.
        final int strip_at = clock.now;

        // Strips b0 at strip_at.
        scene.addInstruction(FeWires.strip(b0, strip_at));
        // Three copies, one for each span hung on b0, with x motions of -0.04, 0 and 0.04 to
        // spread them apart.
        for (int leg = 0; leg < 3; leg++) {
            scene.world().createItemEntity(top(b0, 0.6), new Vec3(0.04 * (leg - 1), 0.18, -0.05), copper.copy());
        }

        // Ends with the clock on end.
        clock.until(scene, end - 20);
        clock.idle(scene, 20);
    }

    /**
     * Capacitor banks: merging, charging from what the machines leave, covering them when the
     * generator stops, and losing their charge when broken. Every figure comes from the recording.
     */
    public static void bank(final SceneBuilder builder, final SceneBuildingUtil util) {
        final CreateSceneBuilder scene = stage(builder, "fe_capacitor_bank", "Storing power", 9);
        final Clock clock = new Clock();

        // The same Stock is used for the replay and for the charge display.
        final FePonderChapters.Bank.Stock stock = bankStock();

        final FePonderChapters.Bank.Run sim = FePonderChapters.Bank.replay(tuning(), stock);

        // The recording, the warp and the sheet all come from the same replay.
        final FePonderGrid.Recording run = sim.rec();
        final FePonderChapters.Warp warp = sim.warp();
        final FePonderChapters.Sheet chapter = FePonderChapters.Bank.sheet(sim);

        final int end = chapter.length();
        // The second Pool argument is 2 here and 3 for the spare; the other scenes use 0 and 1.
        final FeBanks.Pool merged = new FeBanks.Pool(FeStage.BANK_BLOCKS, 2);

        // A single bank standing on its own.
        final FeBanks.Pool spare = new FeBanks.Pool(new BlockPos[] { FeStage.SPARE }, 3);
        // The shared bank stack; drops use copies of it.
        final ItemStack block = ModBlocks.CAPACITOR_BANK.asStack();

        scene.world().showSection(plate(util, 9), Direction.UP);
        clock.idle(scene, 10);
        // The bank build idles through the clock before tick 60.
        build(scene, util, clock, FeLayout.bankBuild());

        clock.until(scene, 60);
        // Starts at 60, the same tick as the first layer's click. The charge display's built
        // functions are FePonderChapters.Bank::builtAt for the merged pool and 1-until-720 for the
        // spare, which matches the spare's destruction at 720.
        scene.addInstruction(FeDash.banks(new FeDash.Banks(warp, FeLayout.bankRows(sim, stock)), clock.now, end - clock.now));
        // The spare bank exists until it is broken at 720.
        scene.addInstruction(FeBanks.charge(List.of(merged, spare),
                List.of((IntUnaryOperator) FePonderChapters.Bank::builtAt, (IntUnaryOperator) t -> t < 720 ? 1 : 0),
                run, warp, stock, clock.now, end - clock.now));

        // Layer 0 is placed before the caption, so the caption appears over a bank that has
        // started.
        bankClick(scene, util, clock, merged, stock, block, 0);

        clock.until(scene, chapter.tick("place_caption"));
        scene.overlay().showText(chapter.get("place_caption").hold())
                .text("Banks placed together merge into one, and a merged bank holds more than its blocks")
                .independent(40)
                .colored(PonderPalette.WHITE).attachKeyFrame();

        // Layer b is placed at 60 + 8b. The clock already stands at the place caption's cue, so
        // any layer whose tick is earlier is logged and placed late.
        for (int b = 1; b < FePonderChapters.Bank.BUILT.length; b++) bankClick(scene, util, clock, merged, stock, block, b);

        // The scroll hint starts 12 ticks before the motor spins up.
        clock.until(scene, 158);

        scene.overlay().showControls(top(FeStage.BANK_MOTOR, 0.6), Pointing.DOWN, 12).scroll();
        clock.until(scene, 170);

        // The motor and dynamo follow run.rpm[0] through the warp.
        final IntToDoubleFunction spin = t -> run.rpm[0][run.at(warp.tick(t))];
        // Both blocks share the same speed function.
        scene.addInstruction(FeProps.spin(List.of(
                        new FeProps.Spin(FeStage.BANK_MOTOR, spin),
                        new FeProps.Spin(FeStage.BANK_DYNAMO, spin)),
                clock.now, end - clock.now));
        // Lit only while the recording says the range is working.
        scene.addInstruction(FeProps.worked(List.of(new FeProps.Worked(FeStage.BANK_RANGE, FePonderPlant.Kind.RANGE,
                        t -> run.working[1][run.at(warp.tick(t))])),
                clock.now, end - clock.now));
        // The bank bead streams start with the motors.
        scene.addInstruction(FeFlow.beads("fe_bank_flow", FeLayout.bankStreams(sim), 0x58DC7A, clock.now, end - clock.now));
        // The power caption follows the flow.
        clock.until(scene, chapter.tick("power_caption"));
        scene.overlay().showText(chapter.get("power_caption").hold())
                .text("Machines are served first: only what is left over charges the bank").independent(40)
                .colored(PonderPalette.GREEN).attachKeyFrame();

        // A second scroll on the motor at 348.
        clock.until(scene, 348);

        scene.overlay().showControls(top(FeStage.BANK_MOTOR, 0.6), Pointing.DOWN, 12).scroll();
        // The stop caption follows the scroll.
        clock.until(scene, chapter.tick("stop_caption"));
        scene.overlay().showText(chapter.get("stop_caption").hold())
                .text("Stop the generator and the bank covers exactly what the machines draw").independent(40)
                .colored(PonderPalette.WHITE).attachKeyFrame();

        clock.until(scene, 548);

        final ItemStack cable = ModBlocks.SURFACE_CABLE.asStack();
        // The hint floats 1.1 above the base of the link.
        scene.overlay().showControls(top(FeStage.SPARE_LINK_BASE, 1.1), Pointing.DOWN, 12).rightClick().withItem(cable);
        clock.until(scene, 560);
        // The link is revealed and then replaced with a cable whose DOWN is set.
        scene.world().showSection(at(util, FeStage.SPARE_LINK), Direction.DOWN);
        // A cable connected downwards, linking the spare bank to the merged one.
        scene.world().setBlock(FeStage.SPARE_LINK,
                ModBlocks.SURFACE_CABLE.get().defaultBlockState().setValue(CableBlock.DOWN, true), false);

        // The never caption follows the link.
        clock.until(scene, chapter.tick("never_caption"));
        scene.overlay().showText(chapter.get("never_caption").hold())
                .text("A bank never charges another: the full one runs the range, the empty one stays empty")
                .independent(40)
                .colored(PonderPalette.WHITE);

        clock.until(scene, 708);

        // The left-click hint starts 12 ticks before the spare breaks at 720.
        scene.overlay().showControls(top(FeStage.SPARE, 1), Pointing.DOWN, 12).leftClick();
        clock.until(scene, 720);
        // The spare is destroyed at the same tick at which its built function returns 0.
        scene.world().destroyBlock(FeStage.SPARE);
        // The drop is a copy, so the shared stack's count is never changed.
        scene.world().createItemEntity(top(FeStage.SPARE, 0.5), new Vec3(0, 0.2, -0.04), block.copy());

        // The break caption follows the drop.
        clock.until(scene, chapter.tick("break_caption"));
        scene.overlay().showText(chapter.get("break_caption").hold())
                .text("Break a bank and its charge is gone: it drops as an empty block").independent(40)
                .colored(PonderPalette.RED).attachKeyFrame();

        clock.until(scene, chapter.tick("merge"));
        // The hint sits on top of the merged bank.
        scene.overlay().showControls(FeLayout.bankTop(), Pointing.DOWN, 30).rightClick().withItem(block.copy());

        // Read as the merge cue is reached, for the caption's three figures.
        final int[] grown = bankSize();

        clock.until(scene, chapter.tick("merge_caption"));
        // grown[0] fills both footprint slots, so 3 and 6 give "up to 3 by 3 and 6 high".
        scene.overlay().showText(chapter.get("merge_caption").hold())
                .text("Banks merge up to %s by %s and %s high: one cable serves them all", grown[0], grown[0], grown[1])
                .independent(40)
                .colored(PonderPalette.INPUT).attachKeyFrame();

        // Ends with the clock on end.
        clock.until(scene, end - 20);
        clock.idle(scene, 20);
    }

    /** The largest merged bank's footprint and height, with a fallback when they cannot be read. */
    static int[] bankSize() {
        // Any RuntimeException returns a footprint of 3 and a height of 6.
        try {
            return new int[] { CapacitorBankBE.maxFootprint(), CapacitorBankBE.maxHeight() };
        } catch (final RuntimeException e) {

            return new int[] { 3, 6 };
        }
    }

    /** Places the next layer of the merged bank, eight ticks after the one before. */
    private static void bankClick(final CreateSceneBuilder scene, final SceneBuildingUtil util, final Clock clock,
                                  final FeBanks.Pool merged, final FePonderChapters.Bank.Stock stock,
                                  final ItemStack block, final int layer) {
        // Layer n is clicked at 60 + 8n, so layer 2 lands at 76.
        clock.until(scene, 60 + 8 * layer);

        // BUILT holds running totals of blocks, so each layer reveals BANK_BLOCKS[was, now). For
        // BUILT = {2, 4}, layer 1 reveals indices 2 and 3, and the hint points at index 2, the
        // first block of the new slice.
        final int was = layer == 0 ? 0 : FePonderChapters.Bank.BUILT[layer - 1];
        final int now = FePonderChapters.Bank.BUILT[layer];

        scene.overlay().showControls(top(FeStage.BANK_BLOCKS[was], 1), Pointing.DOWN, 8).rightClick().withItem(block);
        scene.world().showSection(at(util, Arrays.copyOfRange(FeStage.BANK_BLOCKS, was, now)), Direction.DOWN);

        // The pool receives the same slice bounds as the reveal.
        scene.addInstruction(FeBanks.place(merged, was, now, stock, clock.now));
    }

    /** The viewer's own storage tuning, with a fallback when it cannot be read. */
    static FePonderChapters.Bank.Stock bankStock() {
        // Any RuntimeException while reading the bank's figures falls back to Stock.defaults().
        try {
            return new FePonderChapters.Bank.Stock(
                    CapacitorBankBE.blockCapacity(), CapacitorBankBE.mergeExponent(), CapacitorBankBE.transferRate());
        } catch (final RuntimeException e) {
            return FePonderChapters.Bank.Stock.defaults();
        }
    }

    /**
     * Two boards, each with its own bank, and a controller that answers what each board asks for,
     * Critical first.
     */
    public static void board(final SceneBuilder builder, final SceneBuildingUtil util) {
        // A 12-block plate with two boards and a controller.
        final CreateSceneBuilder scene = stage(builder, "fe_board_and_reserve", "A board and its reserve", 12);
        final Clock clock = new Clock();

        // The controller and board positions are passed packed as longs.
        final FePonderChapters.Deal.Run run = FePonderChapters.Deal.replay(tuning(), controllerStock(),
                FeStage.YC.asLong(), FeStage.BOARDS[0].asLong(), FeStage.BOARDS[1].asLong());

        final FePonderDeal.Recording recording = run.rec();
        final FePonderChapters.Warp warp = run.warp();
        final FePonderChapters.Sheet chapter = FePonderChapters.Deal.sheet(run);

        final int end = chapter.length();
        // Used to find where spans attach.
        final PonderLevel world = scene.getScene().getWorld();

        // Scene tick to recording index in one step, used by every lambda below.
        final IntUnaryOperator tick = t -> recording.at(warp.tick(t));

        // Spans hang from a port to where they attach on the far block; legs run from a board's stud.
        final FeLayout.PortHang port = (anchor, terminus) -> new FePaths.Path(FePaths.catenary(anchor,
                FePaths.attach(world, terminus), WireTension.STANDARD.slack()));
        // Spans sag by standard slack; legs leave the board's north face at its stud. The
        // parameter is named end_ to avoid the local end.
        final FeLayout.LegHang leg =
                (host, stud, end_) -> FePaths.leg(world, host, Direction.NORTH, stud, end_);

        scene.world().showSection(plate(util, 12), Direction.UP);
        clock.idle(scene, 10);
        // The yard build idles through the clock.
        build(scene, util, clock, FeLayout.yardBuild());

        // The controller's face runs from here to the end.
        scene.addInstruction(FeFaces.dealController(FeStage.YC, recording, warp, clock.now, end - clock.now));
        // Both boards get their own face, with machines from BOARD_MACHINES[b] and the index array
        // {0, 1}.
        for (int b = 0; b < 2; b++) {
            scene.addInstruction(FeFaces.board(FeStage.BOARDS[b], recording, b, FeStage.BOARD_MACHINES[b],
                    new int[] { 0, 1 }, warp, clock.now, end - clock.now));
        }

        // Each board's own bank.
        scene.addInstruction(FeBanks.charge(List.of(
                        new FeBanks.Pool(new BlockPos[] { FeStage.YARD_BANKS[0] }, 0),
                        new FeBanks.Pool(new BlockPos[] { FeStage.YARD_BANKS[1] }, 1)),
                List.of((IntUnaryOperator) t -> 1, (IntUnaryOperator) t -> 1),
                List.of((IntUnaryOperator) t -> recording.bank[0][tick.applyAsInt(t)],
                        (IntUnaryOperator) t -> recording.bank[1][tick.applyAsInt(t)]),
                List.of((IntUnaryOperator) t -> recording.bankFlow[0][tick.applyAsInt(t)],
                        (IntUnaryOperator) t -> recording.bankFlow[1][tick.applyAsInt(t)]),
                bankStock(), clock.now, end - clock.now));

        // The banks above are always present and read their charge and flow from recording.bank
        // and bankFlow. Board 0's range is its slot 0 and shows level 3 while working and 0
        // otherwise; its plug predicate is always false.
        scene.addInstruction(FeProps.range(FeStage.BOARD_MACHINES[0][0], t -> recording.working[0][0][tick.applyAsInt(t)] ? 3 : 0,
                plug -> false, clock.now, end - clock.now));
        // Board 1's range is its slot 1; the lamps take the opposite slots.
        scene.addInstruction(FeProps.range(FeStage.BOARD_MACHINES[1][1], t -> recording.working[1][1][tick.applyAsInt(t)] ? 3 : 0,
                plug -> false, clock.now, end - clock.now));
        // Each lamp is lit only while its recorded working flag is set.
        scene.addInstruction(FeProps.worked(
                List.of(new FeProps.Worked(FeStage.BOARD_MACHINES[0][1], FePonderPlant.Kind.LAMP,
                                t -> recording.working[0][1][tick.applyAsInt(t)]),
                        new FeProps.Worked(FeStage.BOARD_MACHINES[1][0], FePonderPlant.Kind.LAMP,
                                t -> recording.working[1][0][tick.applyAsInt(t)])),
                clock.now, end - clock.now));

        // The yard's flow uses the same span and leg shapes as the feeds.
        scene.addInstruction(FeFlow.beads("fe_yard_flow", FeLayout.yardStreams(port, leg, run), 0x58DC7A, clock.now, end - clock.now));
        // The bank dashboard's rows come from the replay.
        scene.addInstruction(FeDash.banks(new FeDash.Banks(warp, FeLayout.yardRows(run)), clock.now, end - clock.now));

        // Each board's ask travels up its feed to the controller.
        clock.until(scene, 70);
        // Sampled once at 70, so the ask text stays fixed during its 70-tick trip.
        final int tries = tick.applyAsInt(clock.now);

        // The path is reversed so the ask climbs from the board to the controller; b == 1 is
        // passed as the flag for board 1.
        for (int b = 0; b < 2; b++) {
            scene.addInstruction(FeLabels.travel(FeLayout.reversed(FeLayout.boardFeed(port, b)), askWords(recording, b, tries),
                    INPUT_TAG, b == 1, clock.now, 70));
        }

        // The ask caption follows the asks.
        clock.until(scene, chapter.tick("ask_caption"));
        scene.overlay().showText(chapter.get("ask_caption").hold())
                .text("Each board asks for three things: its Critical, what else it runs, what it would restore").independent(40)
                .colored(PonderPalette.WHITE).attachKeyFrame();

        // And the answer travels back down.
        clock.until(scene, 190);
        // Sampled once at 190 for both boards.
        final int answer = tick.applyAsInt(clock.now);

        // The forward path carries the answer back down.
        for (int b = 0; b < 2; b++) {
            scene.addInstruction(FeLabels.travel(FeLayout.boardFeed(port, b), recording.reason[b][answer].sentence(),
                    ANSWER_TAG, b == 1, clock.now, 70));
        }

        // The answer caption follows the replies.
        clock.until(scene, chapter.tick("answer_caption"));
        scene.overlay().showText(chapter.get("answer_caption").hold())
                .text("The controller answers each board with a share and a reason, Critical served first").independent(40)
                .colored(PonderPalette.WHITE);

        // The forecast caption follows.
        clock.until(scene, chapter.tick("forecast_caption"));
        scene.overlay().showText(chapter.get("forecast_caption").hold())
                .text("It runs its own policy forward, and its face says when a board will go short").independent(40)
                .colored(PonderPalette.BLUE).attachKeyFrame();

        clock.until(scene, chapter.tick("split"));
        // The answer is read two ticks after the cue.
        final int short_at = tick.applyAsInt(clock.now + 2);
        // Sampled two ticks after the split cue. Only board 1 gets a 90-tick warning reply.
        scene.addInstruction(FeLabels.travel(FeLayout.boardFeed(port, 1), recording.reason[1][short_at].sentence(),
                WARN_TAG, true, clock.now, 90));

        // The split caption follows the warning.
        clock.until(scene, chapter.tick("split_caption"));
        scene.overlay().showText(chapter.get("split_caption").hold())
                .text("Short of both, it shares Critical first: board 2's range stops, board 1's runs on").independent(40)
                .colored(PonderPalette.WHITE).attachKeyFrame();

        clock.until(scene, chapter.tick("floor"));
        // Read two ticks after the cue, as above.
        for (int b = 0; b < 2; b++) {
            // Each board's reply is sampled at its own index, two ticks after the floor cue.
            scene.addInstruction(FeLabels.travel(FeLayout.boardFeed(port, b), recording.reason[b][tick.applyAsInt(clock.now + 2)].sentence(),
                    WARN_TAG, b == 1, clock.now, 90));
        }

        // The floor caption follows the replies.
        clock.until(scene, chapter.tick("floor_caption"));
        scene.overlay().showText(chapter.get("floor_caption").hold())
                .text("Under the floor it answers Critical only, and each board keeps its own Critical running")
                .independent(40)
                .colored(PonderPalette.WHITE);

        clock.until(scene, chapter.tick("feed"));
        // The hint floats 0.7 above board 0's feed connector.
        scene.overlay().showControls(top(FeStage.BOARD_FEEDS[0], 0.7), Pointing.DOWN, 30).rightClick().withItem(ModItems.COPPER_WIRE.asStack());

        // The feed caption follows the hint.
        clock.until(scene, chapter.tick("feed_caption"));
        scene.overlay().showText(chapter.get("feed_caption").hold())
                .text("Wire an output to a connector on a board's side to give that board a reserve").independent(40)
                .colored(PonderPalette.INPUT).attachKeyFrame();

        // Ends with the clock on end.
        clock.until(scene, end - 20);
        clock.idle(scene, 20);
    }

    /** What a board asked its controller for at {@code tick}; the restore part only when there is one. */
    private static String askWords(final FePonderDeal.Recording recording, final int board, final int tick) {
        // %,d groups thousands, so 1200 and 300 read "Critical 1,200, running 300". Example: a
        // restore of 50 adds ", restore 50"; zero or a negative restore adds nothing.
        String words = String.format(Locale.ROOT, "Critical %,d, running %,d", recording.askCritical[board][tick],
                recording.askRunning[board][tick]);

        if (recording.askRestore[board][tick] > 0) {
            words += String.format(Locale.ROOT, ", restore %,d", recording.askRestore[board][tick]);
        }

        return words;
    }

    /**
     * The battery controller: banks on its inputs, circuits on its outputs, and how it spends the
     * reserve as the charge falls.
     */
    public static void controller(final SceneBuilder builder, final SceneBuildingUtil util) {
        // A 9-block plate for the controller scene.
        final CreateSceneBuilder scene = stage(builder, "fe_battery_controller", "A reserve with a policy", 9);
        final Clock clock = new Clock();

        // The recording, warp and sheet below all come from this one replay.
        final FePonderChapters.Controller.Run sim = FePonderChapters.Controller.replay(tuning(), controllerStock());

        final FePonderController.Recording run = sim.rec();
        final FePonderChapters.Warp warp = sim.warp();
        final FePonderChapters.Sheet chapter = FePonderChapters.Controller.sheet(sim);

        final int end = chapter.length();
        final PonderLevel world = scene.getScene().getWorld();

        // Scene tick to recording index, used by every lambda below.
        final IntUnaryOperator tick = t -> run.at(warp.tick(t));

        final ItemStack copper = ModItems.COPPER_WIRE.asStack();

        scene.world().showSection(plate(util, 9), Direction.UP);
        clock.idle(scene, 10);
        // The controller build idles through the clock.
        build(scene, util, clock, FeLayout.controllerBuild());

        // The terminal tags: inputs in one colour, outputs in another.
        clock.until(scene, 60);

        // Used only to measure the outputs tag's width.
        final Font font = Minecraft.getInstance().font;
        final Vec3 input_tag = FeLayout.inputsTag();
        final Vec3 output_tag = FeLayout.outputsTag();
        // The terminal tags end at 290, when the generator spins up.
        final int tags_end = 290;

        // The inputs tag starts 8 pixels right of its point.
        scene.addInstruction(Labels.tag(t -> input_tag, t -> "inputs A B C", t -> INPUT_TAG,
                8, -5, clock.now, tags_end - clock.now));

        // An offset of -12 minus the text width ends the outputs tag 12 pixels left of its point.
        scene.addInstruction(Labels.tag(t -> output_tag, t -> "outputs 1 2 3", t -> OUTPUT_TAG,
                -12 - font.width("outputs 1 2 3"), -5, clock.now, tags_end - clock.now));

        // The terminals caption follows the tags.
        clock.until(scene, chapter.tick("terminals_caption"));
        scene.overlay().showText(chapter.get("terminals_caption").hold())
                .text("Inputs A, B and C take generators and banks, outputs 1, 2 and 3 each feed a circuit")
                .independent(40).colored(PonderPalette.WHITE).attachKeyFrame();

        final int wires_cue = 170;
        clock.until(scene, wires_cue);
        // Each wire leaves its own terminal for the device behind it, twelve ticks apart.
        scene.overlay().showControls(top(FeStage.BC, 1.4), Pointing.DOWN, 72).rightClick().withItem(copper);

        // Terminal n is wired at 170 + 12n for 14 ticks, so the sixth finishes at 244, just after
        // the 72-tick hint ends at 242.
        for (int terminal = 0; terminal < 6; terminal++) {
            scene.addInstruction(FeWires.port("fe_bc_" + terminal, FeStage.BC, terminal,
                    FeStage.terminal(terminal), FeStage.BC_ENDS[terminal], WireTier.COPPER, wires_cue + 12 * terminal, 14));
        }

        // The controller's face runs from the wiring cue to the end.
        scene.addInstruction(FeFaces.controller(FeStage.BC, run, warp, clock.now, end - clock.now));

        // The banks' charge, shown on the banks themselves.
        scene.addInstruction(FeBanks.charge(List.of(
                        new FeBanks.Pool(new BlockPos[] { FeStage.BC_DEVICES[1] }, 0),
                        new FeBanks.Pool(new BlockPos[] { FeStage.BC_DEVICES[2] }, 1)),
                List.of((IntUnaryOperator) t -> 1, (IntUnaryOperator) t -> 1),
                List.of((IntUnaryOperator) t -> run.bank[0][tick.applyAsInt(t)],
                        (IntUnaryOperator) t -> run.bank[1][tick.applyAsInt(t)]),
                List.of((IntUnaryOperator) t -> run.bankFlow[0][tick.applyAsInt(t)],
                        (IntUnaryOperator) t -> run.bankFlow[1][tick.applyAsInt(t)]),
                bankStock(), clock.now, end - clock.now));

        // The devices on the outputs read their level straight from the recording.
        scene.addInstruction(FeProps.range(FeStage.BC_DEVICES[3], t -> run.level[0][tick.applyAsInt(t)],
                t -> run.starved[0][tick.applyAsInt(t)], clock.now, end - clock.now));
        // BC_DEVICES[1] and [2] hold the banks and [3] the range, which reads level[0] and
        // starved[0]. Devices 4 and 5 are lamps, lit when level[1] or level[2] is above zero.
        scene.addInstruction(FeProps.worked(
                List.of(new FeProps.Worked(FeStage.BC_DEVICES[4], FePonderPlant.Kind.LAMP,
                                t -> run.level[1][tick.applyAsInt(t)] > 0),
                        new FeProps.Worked(FeStage.BC_DEVICES[5], FePonderPlant.Kind.LAMP,
                                t -> run.level[2][tick.applyAsInt(t)] > 0)),
                clock.now, end - clock.now));

        // The spans hang at standard slack, as in the board scene.
        scene.addInstruction(FeFlow.beads("fe_bc_flow", FeLayout.controllerStreams(
                (anchor, terminus) -> new FePaths.Path(
                        FePaths.catenary(anchor, FePaths.attach(world, terminus), WireTension.STANDARD.slack()))
                , sim), 0x58DC7A, clock.now, end - clock.now));

        // The bank dashboard's rows come from the replay.
        scene.addInstruction(FeDash.banks(new FeDash.Banks(warp, FeLayout.controllerRows(sim)), clock.now, end - clock.now));

        // The wires caption follows the dashboard.
        clock.until(scene, chapter.tick("wires_caption"));
        scene.overlay().showText(chapter.get("wires_caption").hold())
                .text("Give every bank its own input: nothing is in series, and the reserve is one number")
                .independent(40)
                .colored(PonderPalette.WHITE);

        clock.until(scene, 278);
        // The scroll hint starts 12 ticks before the spin.
        scene.overlay().showControls(top(FeStage.BC_MOTOR, 0.6), Pointing.DOWN, 12).scroll();

        clock.until(scene, 290);
        // run.rpm is a single series here, unlike the bank scene's rpm[0].
        final IntToDoubleFunction rpm = t -> run.rpm[tick.applyAsInt(t)];
        scene.addInstruction(FeProps.spin(List.of(
                        new FeProps.Spin(FeStage.BC_MOTOR, rpm),
                        new FeProps.Spin(FeStage.BC_DYNAMO, rpm)),
                clock.now, end - clock.now));

        // The power caption follows the spin.
        clock.until(scene, chapter.tick("power_caption"));
        scene.overlay().showText(chapter.get("power_caption").hold())
                .text("Generation is spent on the circuits first, and what is left charges the banks").independent(40)
                .colored(PonderPalette.GREEN).attachKeyFrame();

        // Output 3's floor.
        clock.until(scene, 400);
        // The floor tag runs from 400 to 540.
        final Vec3 floor_at = FeLayout.floorTag();
        scene.addInstruction(Labels.tag(t -> floor_at, t -> "floor 70%", t -> 0xFF6A3C,
                8, -5, clock.now, 540 - clock.now));

        // The floor caption follows the tag.
        clock.until(scene, chapter.tick("floor_caption"));
        scene.overlay().showText(chapter.get("floor_caption").hold())
                .text("Output 3 has a 70% floor: below it that circuit stays off, even with generation to spare")
                .independent(40)
                .colored(PonderPalette.WHITE);

        // The generator is stopped.
        clock.until(scene, 528);
        // The scroll hint stops the generator.
        scene.overlay().showControls(top(FeStage.BC_MOTOR, 0.6), Pointing.DOWN, 12).scroll();

        // The stop caption follows the scroll.
        clock.until(scene, chapter.tick("stop_caption"));
        scene.overlay().showText(chapter.get("stop_caption").hold())
                .text("Off generation it spends the reserve, freely while the charge is deep").independent(40)
                .colored(PonderPalette.WHITE).attachKeyFrame();

        // The droop caption follows.
        clock.until(scene, chapter.tick("droop_caption"));
        scene.overlay().showText(chapter.get("droop_caption").hold())
                .text("Lower down it lets out less and less, and the range browns out rather than switching off")
                .independent(40)
                .colored(PonderPalette.WHITE);

        clock.until(scene, chapter.tick("critical_caption"));
        final Vec3 critical_at = FeLayout.criticalTag();
        // The Critical tag appears together with its caption and stays until 850.
        scene.addInstruction(Labels.tag(t -> critical_at, t -> "Critical", t -> 0xFF4A4A,
                8, -5, clock.now, 850 - clock.now));

        // Shown at the same tick as the tag above.
        scene.overlay().showText(chapter.get("critical_caption").hold())
                .text("Under the floor it is Critical: only a trickle comes out, and the Critical lamp stays lit")
                .independent(40)
                .colored(PonderPalette.WHITE);

        clock.until(scene, 838);
        // A third scroll, at 838, restarts the generator.
        scene.overlay().showControls(top(FeStage.BC_MOTOR, 0.6), Pointing.DOWN, 12).scroll();

        // The refill caption follows the restart.
        clock.until(scene, chapter.tick("refill_caption"));
        scene.overlay().showText(chapter.get("refill_caption").hold())
                .text("Back on generation, part of it refills the banks first: output 1 reads Recharging reserve")
                .independent(40)
                .colored(PonderPalette.BLUE).attachKeyFrame();

        clock.until(scene, chapter.tick("screen"));
        // The hint sits on the controller's north face.
        scene.overlay().showControls(FePaths.faceCentre(FeStage.BC, Direction.NORTH), Pointing.DOWN, 30).rightClick();

        // The screen caption follows the hint.
        clock.until(scene, chapter.tick("screen_caption"));
        scene.overlay().showText(chapter.get("screen_caption").hold())
                .text("On its screen, drag an output's floor, cap its rate, or feed it surplus only").independent(40)
                .colored(PonderPalette.INPUT).attachKeyFrame();

        // Ends with the clock on end.
        clock.until(scene, end - 20);
        clock.idle(scene, 20);
    }

    /** The controller's and banks' configured figures, with a fallback when they cannot be read. */
    static FePonderChapters.Controller.Stock controllerStock() {
        try {
            FePonderChapters.Controller.Stock.defaults();

            // Positional arguments in Stock's order. The copper wire rate comes from FeRates. Any
            // RuntimeException here returns Stock.defaults().
            return new FePonderChapters.Controller.Stock(
                    CapacitorBankBE.blockCapacity(), CapacitorBankBE.transferRate(),
                    BatteryControllerBE.busCapacity(), BatteryControllerBE.portRate(), FeRates.wire(WireTier.COPPER),
                    BatteryControllerBE.band(), BatteryControllerBE.rideTicks(), BatteryControllerBE.chargeClaimPct());
        } catch (final RuntimeException e) {

            return FePonderChapters.Controller.Stock.defaults();
        }
    }

    /** The goggles card for the power connector at {@code t}: its rating, its flow and its spans. */
    private static List<Component> connectorLines(final FePonderGrid.Recording run, final int base, final int t) {
        // One COPPER entry for each span on the connector at t, as counted by
        // FePonderChapters.Spans.spansAt.
        final List<WireTier> wires = new ArrayList<>();
        for (int w = 0; w < FePonderChapters.Spans.spansAt(t); w++) wires.add(WireTier.COPPER);

        // The flow is clamped at zero, so a negative recorded value reads 0. The index is
        // run.at(t), with no warp.
        return FeGoggles.connector(ConnectorTier.POWER, base, Math.max(0, run.flow[1][run.at(t)]), wires);
    }

    /**
     * How many legs are fully strung at tick {@code t}, when leg {@code n} starts at
     * {@code start + n * gap} and takes {@code cost} ticks.
     */
    private static int strung(final int t, final int start, final int cost, final int gap) {
        // Counts the legs whose finish tick, start + leg * gap + cost, is at or before t. Example:
        // start 200, cost 22, gap 16 and t = 240 finishes legs 0 (222) and 1 (238) but not 2
        // (254), giving 2.
        int count = 0;

        for (int leg = 0; leg < FeStage.MACHINE.length; leg++) {
            if (t >= start + leg * gap + cost) count++;
        }

        return count;
    }

    /** The PDU scenes' plant. */
    private static void buildPlant(final CreateSceneBuilder scene, final SceneBuildingUtil util, final Clock clock, final boolean named) {
        // Passes named straight to FeLayout.plant: false in the PDU scene, true in Active Auto.
        build(scene, util, clock, FeLayout.plant(named));
    }

    /**
     * Reveals a {@link FeLayout} build, waiting after each step for as long as it asks.
     */
    private static void build(final CreateSceneBuilder scene, final SceneBuildingUtil util, final Clock clock,
            final List<FeLayout.Reveal> plan) {

        // Each step drops in from above. A step whose then() is zero or negative waits nothing, so
        // it appears on the same tick as the next one.
        for (final FeLayout.Reveal reveal : plan) {
            scene.world().showSection(at(util, reveal.array()), Direction.DOWN);

            if (reveal.then() > 0) clock.idle(scene, reveal.then());
        }
    }

    /**
     * Active Auto: the plant lines its machines up by tier, rides its buffer when short, sheds what
     * does not fit past the restore mark and restarts machines once it is back.
     */
    public static void auto(final SceneBuilder builder, final SceneBuildingUtil util) {
        // A 12-block plate for Active Auto.
        final CreateSceneBuilder scene = stage(builder, "fe_pdu_auto", "Active Auto", 12);
        final Clock clock = new Clock();

        // Replayed under the viewer's tuning first.
        FePonderPlant.Recording run = FePonderChapters.Auto.replay(tuning());

        // A recording that never reaches the mark, sheds deeper or restores is replaced by one under
        // the default tuning.
        if (FePonderChapters.Auto.mark(run) < 0 || FePonderChapters.Auto.deeper(run) < 0
                || FePonderChapters.Auto.restored(run) < 0) {
            // The fallback is not re-checked.
            run = FePonderChapters.Auto.replay(FePonderPlant.Tuning.defaults());
        }

        // A final copy for the lambdas below.
        final FePonderPlant.Recording settled = run;
        final FePonderChapters.Warp warp = FePonderChapters.Auto.warp(settled);
        // The cue ticks follow the kept recording.
        final FePonderChapters.Sheet chapter = FePonderChapters.Auto.sheet(settled, warp);
        final int end = chapter.length();

        final int running = chapter.tick("running");
        final int lever = chapter.tick("lever");
        final int back = chapter.tick("back");

        scene.world().showSection(plate(util, 12), Direction.UP);
        clock.idle(scene, 10);
        // true is passed through to FeLayout.plant.
        buildPlant(scene, util, clock, true);

        // The running cue starts everything below.
        clock.until(scene, running);
        // Already running, with every leg strung and every tier given.
        scene.addInstruction(FeFaces.pdu(FeStage.PDU, settled, warp, t -> FeStage.MACHINE.length, plug -> true,
                running, end - running));
        // The drive line, motors and appliances run from the running cue to the end.
        scene.addInstruction(FeProps.spin(FeProps.driveLine(settled, warp), running, end - running));
        scene.addInstruction(FeProps.spin(FeProps.motors(settled, warp), running, end - running));
        scene.addInstruction(FeProps.appliances(settled, warp, running, end - running));

        // The trunk and legs both run from the running cue.
        scene.addInstruction(FeFlow.beads("fe_trunk", trunk(settled, warp),
                0x58DC7A, running, end - running));

        scene.addInstruction(FeFlow.beads("fe_legs", legs(scene.getScene().getWorld(), settled, warp),
                0x58DC7A, running, end - running));

        // The model's flag is true here and false in the PDU scene.
        final FeDash.Model model = new FeDash.Model(settled, warp, true, chipPoints());
        // Passed the strip cue and queued from running + 2 to the end.
        scene.addInstruction(FeDash.show(model, chapter.tick("strip"), running + 2, end - running - 2));

        // The chips and reasons appear with the strip.
        clock.until(scene, chapter.tick("strip"));
        // The chips and flags start at the clock's tick, not at the cue, so a late clock delays
        // them.
        tierChips(scene, settled, warp, clock.now, end, plug -> true);
        // The always-true predicate above makes the chips show recorded tiers from the start.
        reasons(scene, settled, warp, clock.now, end);

        clock.until(scene, chapter.tick("strip_caption"));
        scene.overlay().showText(chapter.get("strip_caption").hold())
                .text("Active Auto lines every machine up by tier, Critical first, as on its screen").independent(40)
                .colored(PonderPalette.BLUE).attachKeyFrame();

        // The lever hint appears 12 ticks before the lever is thrown.
        clock.until(scene, lever - 12);
        scene.overlay().showControls(top(FeStage.LEVER, 0.4), Pointing.DOWN, 24).rightClick();

        clock.until(scene, lever);
        // The lever is thrown at exactly the lever cue.
        scene.addInstruction(FeProps.lever(true, lever));

        // The ride caption follows the lever.
        clock.until(scene, chapter.tick("ride_caption"));
        scene.overlay().showText(chapter.get("ride_caption").hold())
                .text("Short of power, it first rides its buffer and keeps everything running").independent(40)
                .colored(PonderPalette.WHITE);

        // The mark caption follows.
        clock.until(scene, chapter.tick("mark_caption"));
        scene.overlay().showText(chapter.get("mark_caption").hold())
                .text("At the restore mark it keeps only what supply and a slow draw on the buffer can run").independent(40)
                .colored(PonderPalette.RED).attachKeyFrame();

        // The skip caption follows.
        clock.until(scene, chapter.tick("skip_caption"));
        scene.overlay().showText(chapter.get("skip_caption").hold())
                .text("What does not fit is skipped, and the smaller machines after it keep running").independent(40)
                .colored(PonderPalette.WHITE);

        // The deeper caption follows.
        clock.until(scene, chapter.tick("deeper_caption"));
        scene.overlay().showText(chapter.get("deeper_caption").hold())
                .text("As the buffer falls, less fits, and the least important go first").independent(40)
                .colored(PonderPalette.WHITE).attachKeyFrame();

        // The lever hint appears 12 ticks before the lever goes back.
        clock.until(scene, back - 12);
        scene.overlay().showControls(top(FeStage.LEVER, 0.4), Pointing.DOWN, 24).rightClick();
        clock.until(scene, back);
        // The lever returns at exactly the back cue.
        scene.addInstruction(FeProps.lever(false, back));

        // The restored caption follows the lever.
        clock.until(scene, chapter.tick("restored_caption"));
        scene.overlay().showText(chapter.get("restored_caption").hold())
                .text("Back past the mark, it restarts them one at a time, most important first").independent(40)
                .colored(PonderPalette.GREEN).attachKeyFrame();

        clock.until(scene, chapter.tick("payoff"));
        // A single sparkle above the PDU, at the payoff cue.
        scene.addInstruction(Machines.sparkle(t -> top(FeStage.PDU, 1.2), clock.now));

        // The screen can also lock a machine on or off.
        clock.until(scene, chapter.tick("locks"));
        // The same face-centre click as in the PDU scene.
        scene.overlay().showControls(FePaths.faceCentre(FeStage.PDU, Direction.NORTH), Pointing.DOWN, 30).rightClick();

        // The locks caption follows the click.
        clock.until(scene, chapter.tick("locks_caption"));
        scene.overlay().showText(chapter.get("locks_caption").hold())
                .text("On its screen, lock a machine on so it is never shed, or off so it never runs").independent(40)
                .colored(PonderPalette.INPUT).attachKeyFrame();

        // Ends with the clock on end.
        clock.until(scene, end - 20);
        clock.idle(scene, 20);
    }
}

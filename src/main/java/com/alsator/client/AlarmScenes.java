/*
 * Scripts four Ponder guide scenes for the alarm blocks, one public method per block. Each method
 * takes the SceneBuilder and SceneBuildingUtil that Ponder passes in and wraps the builder in a
 * CreateSceneBuilder. Every scene sets a title id, a 9-by-9 base plate, a reduced zoom and a
 * lowered view, then steps through reveals, control overlays and captions separated by idle
 * pauses, so the order of calls is the playback order. Captions, selections and the base reveal go
 * through helpers on CreateStatsPonderScenes. The Klaxon and Sentry scenes clear the stage and
 * place their own blocks, while the Stats Alarm and clock scenes switch block state flags by hand
 * to act out an alarm firing and clearing.
 */
package com.alsator.client;

import com.alsator.block.LampBlock;
import com.alsator.block.StatsAlarmBlock;
import com.alsator.block.TableAlarmClockBlock;
import com.alsator.registry.ModBlocks;
import com.alsator.registry.ModItems;
import com.simibubi.create.foundation.ponder.CreateSceneBuilder;

import net.createmod.catnip.math.Pointing;
import net.createmod.ponder.api.PonderPalette;
import net.createmod.ponder.api.scene.SceneBuilder;
import net.createmod.ponder.api.scene.SceneBuildingUtil;
import net.createmod.ponder.api.scene.Selection;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/** The "How It Works" storyboards for the alarm blocks. */
public class AlarmScenes {

    /** Clear everything above the base plate. */
    private static void clearStage(CreateSceneBuilder scene, SceneBuildingUtil util) {
        // Layer 0 is the base plate, so selecting from layer 1 upward keeps the floor and empties
        // everything the schematic put above it, leaving room for a guide to place its own blocks.
        scene.world().replaceBlocks(util.select().layersFrom(1), Blocks.AIR.defaultBlockState(), false);
    }

    /**
     * Plays the Stats Alarm walkthrough: the alarm appears, and captions cover panel watching,
     * antenna range and redstone output. The alarm and lamp are then switched on and back off by
     * hand to show a trip and its automatic clear.
     */
    public static void statsAlarmGuide(SceneBuilder builder, SceneBuildingUtil util) {
        CreateSceneBuilder scene = new CreateSceneBuilder(builder);
        // The first argument is the scene id and the second is the title shown to the player.
        scene.title("stats_alarm_threshold_alert", "Stats Alarm: threshold alert");
        // The plate starts at x 0, z 0 and is 9 blocks wide, so grid positions 0 to 8 lie on it;
        // the 0.72 scale and the -1 offset shrink and lower the view.
        scene.configureBasePlate(0, 0, 9);
        scene.scaleSceneView(0.72f);
        scene.setSceneOffsetY(-1f);

        // The alarm and the lamp each sit one block up on a support at y 1, side by side along x,
        // so each is paired with the block below it.
        BlockPos alarm = util.grid().at(4, 2, 4);
        BlockPos alarmPillar = util.grid().at(4, 1, 4);
        BlockPos lamp = util.grid().at(5, 2, 4);
        BlockPos lampPillar = util.grid().at(5, 1, 4);

        // Each selection bundles a block with its support so that both are revealed as one piece.
        Selection alarmSel = CreateStatsPonderScenes.select(util, alarm, alarmPillar);
        Selection lampSel = CreateStatsPonderScenes.select(util, lamp, lampPillar);

        CreateStatsPonderScenes.showBase(scene, util);
        // Only the alarm is revealed first; the lamp stays hidden until the redstone caption.
        scene.world().showSection(alarmSel, Direction.DOWN);
        // idle counts game ticks, so 10 gives half a second at 20 ticks per second before the
        // first overlay.
        scene.idle(10);

        // This overlay shows the alarm item against the south face and stays for 60 ticks, three
        // seconds.
        scene.overlay().showControls(util.vector().blockSurface(alarm, Direction.SOUTH), Pointing.RIGHT, 60)
                .withItem(ModBlocks.STATS_ALARM.asStack());
        CreateStatsPonderScenes.say(scene, util, "The Stats Alarm watches the channels on a nearby Stats Display Panel "
                + "and reacts the moment one of them goes into alert", alarm, PonderPalette.BLUE, 100);
        scene.overlay().showControls(util.vector().blockSurface(alarm, Direction.SOUTH), Pointing.UP, 50)
                .withItem(ModItems.SMALL_SIGNAL_ANTENNA.asStack());
        CreateStatsPonderScenes.say(scene, util, "It only needs to sit near the panel, add an antenna to stretch "
                + "its watch range across larger builds", alarm, PonderPalette.INPUT, 110);
        scene.idle(8);

        scene.world().showSection(lampSel, Direction.DOWN);
        scene.idle(6);
        CreateStatsPonderScenes.say(scene, util, "Its side face is a redstone source, wire the output to lamps, "
                + "doors or contraptions", alarm, PonderPalette.OUTPUT, 110);
        scene.idle(8);

        // The trip is acted out by setting block state directly, ACTIVE on the alarm and LIT on
        // the lamp, with no redstone actually computed, so both flags must be reset by hand below.
        scene.world().modifyBlock(alarm, s -> s.setValue(StatsAlarmBlock.ACTIVE, true), false);
        scene.world().modifyBlock(lamp, s -> s.setValue(BlockStateProperties.LIT, true), false);
        scene.effects().indicateRedstone(alarm);
        CreateStatsPonderScenes.say(scene, util, "When a watched channel trips its limit it lights up, "
                + "sounds an alarm and emits a full redstone signal", alarm, PonderPalette.RED, 120);
        scene.idle(10);

        // Both flags are cleared in the same step; leaving LIT set would show a lit lamp beside an
        // idle alarm.
        scene.world().modifyBlock(alarm, s -> s.setValue(StatsAlarmBlock.ACTIVE, false), false);
        scene.world().modifyBlock(lamp, s -> s.setValue(BlockStateProperties.LIT, false), false);
        scene.effects().indicateSuccess(alarm);
        CreateStatsPonderScenes.say(scene, util, "As soon as that channel leaves its alert range the alarm clears itself "
                + "automatically", alarm, PonderPalette.GREEN, 110);
        scene.idle(8);

        CreateStatsPonderScenes.say(scene, util, "Pick its alarm sound, particles and whether it drives redstone; "
                + "the above or below limit itself is set on the panel's channel", alarm, PonderPalette.WHITE, 100);
        scene.effects().indicateSuccess(alarm);
        scene.idle(12);
    }

    /**
     * Plays the Klaxon Alarm walkthrough on an emptied stage, with the alarm standing on the floor
     * at y 1 and a lamp two blocks east. The alert is conveyed only through effects, overlays and
     * captions, never through block state changes.
     */
    public static void klaxonAlarmGuide(SceneBuilder builder, SceneBuildingUtil util) {
        CreateSceneBuilder scene = new CreateSceneBuilder(builder);
        scene.title("klaxon_alarm_wired_annunciator", "Klaxon Alarm: the wired annunciator");
        scene.configureBasePlate(0, 0, 9);
        scene.scaleSceneView(0.72f);
        scene.setSceneOffsetY(-1f);

        BlockPos alarm = util.grid().at(4, 1, 4);
        BlockPos lamp = util.grid().at(6, 1, 4);

        // The alarm is two blocks tall, so its selection includes the block above.
        Selection alarmSel = CreateStatsPonderScenes.select(util, alarm, alarm.above());
        // The lamp stands directly on the floor, so its selection is the single block.
        Selection lampSel = CreateStatsPonderScenes.select(util, lamp);

        // The stage is wiped before placing, so that no schematic blocks remain around the new
        // ones; both blocks are set while still hidden and then revealed by the showSection calls.
        clearStage(scene, util);
        scene.world().setBlock(alarm, ModBlocks.KLAXON_ALARM.getDefaultState(), false);
        // The lamp is given FACING UP explicitly instead of relying on the orientation held by its
        // default state.
        scene.world().setBlock(lamp, ModBlocks.CAGED_BULKHEAD_LAMP.getDefaultState()
                .setValue(LampBlock.FACING, Direction.UP), false);

        CreateStatsPonderScenes.showBase(scene, util);
        scene.world().showSection(alarmSel, Direction.DOWN);
        scene.idle(10);

        scene.overlay().showControls(util.vector().blockSurface(alarm, Direction.SOUTH), Pointing.RIGHT, 60)
                .withItem(ModBlocks.KLAXON_ALARM.asStack());
        CreateStatsPonderScenes.say(scene, util, "The Klaxon Alarm is two blocks tall, so leave the space above it "
                + "clear when you place one", alarm, PonderPalette.BLUE, 100);
        CreateStatsPonderScenes.say(scene, util, "Run a cable to it and it watches the whole circuit, at any "
                + "distance, with no aerial and no scan radius", alarm, PonderPalette.INPUT, 110);
        scene.idle(8);
        CreateStatsPonderScenes.say(scene, util, "That is what being wired buys: it can watch battery bank charge, "
                + "demand, shortfall and endurance, which no amount of scanning range can reach",
                alarm, PonderPalette.INPUT, 120);
        scene.idle(8);

        scene.world().showSection(lampSel, Direction.DOWN);
        scene.idle(6);
        CreateStatsPonderScenes.say(scene, util, "Right-click the panel to add rules; each one is a source, a "
                + "comparison and a threshold", alarm, PonderPalette.WHITE, 110);
        scene.idle(8);

        // Only the redstone indicator marks the trip here; the alarm's block state is left
        // untouched for the whole scene.
        scene.effects().indicateRedstone(alarm);
        CreateStatsPonderScenes.say(scene, util, "When a rule trips, the lamp flashes fast, the lens spins and the "
                + "bell rings until somebody deals with it", alarm, PonderPalette.RED, 120);
        scene.idle(10);
        // A plain right-click prompt on the south face stands for pressing the ACK paddle
        // described in the next caption.
        scene.overlay().showControls(util.vector().blockSurface(alarm, Direction.SOUTH), Pointing.RIGHT, 50)
                .rightClick();
        CreateStatsPonderScenes.say(scene, util, "Press the red ACK paddle on the plinth: the bell stops, the lens "
                + "stops turning and the lamp goes steady", alarm, PonderPalette.OUTPUT, 120);
        scene.idle(10);
        CreateStatsPonderScenes.say(scene, util, "Steady means somebody has seen it and it is still happening, so "
                + "the redstone output stays on", alarm, PonderPalette.OUTPUT, 110);
        scene.idle(8);
        scene.effects().indicateSuccess(alarm);
        CreateStatsPonderScenes.say(scene, util, "If a fault comes and goes while you are away, the lamp is left "
                + "flashing slowly instead; that is a ringback, and only the brass RESET key clears it",
                alarm, PonderPalette.GREEN, 130);
        scene.idle(12);
    }

    /**
     * Plays the Sentry Alarm walkthrough: a single two-block-tall alarm on an emptied stage,
     * followed by captions on reach, antenna, screen, rule tiles and switches, with no lamp and no
     * state changes.
     */
    public static void sentryAlarmGuide(SceneBuilder builder, SceneBuildingUtil util) {
        CreateSceneBuilder scene = new CreateSceneBuilder(builder);
        scene.title("sentry_alarm_wireless_annunciator", "Sentry Alarm: the wireless annunciator");
        scene.configureBasePlate(0, 0, 9);
        scene.scaleSceneView(0.72f);
        scene.setSceneOffsetY(-1f);

        BlockPos alarm = util.grid().at(4, 1, 4);
        // As with the Klaxon, the selection includes the block above so the upper half is revealed
        // together with the base.
        Selection alarmSel = CreateStatsPonderScenes.select(util, alarm, alarm.above());

        clearStage(scene, util);
        scene.world().setBlock(alarm, ModBlocks.SENTRY_ALARM.getDefaultState(), false);

        CreateStatsPonderScenes.showBase(scene, util);
        scene.world().showSection(alarmSel, Direction.DOWN);
        scene.idle(10);

        scene.overlay().showControls(util.vector().blockSurface(alarm, Direction.SOUTH), Pointing.RIGHT, 60)
                .withItem(ModBlocks.SENTRY_ALARM.asStack());
        CreateStatsPonderScenes.say(scene, util, "The Sentry Alarm needs no wiring at all, it simply watches "
                + "whatever is within reach", alarm, PonderPalette.BLUE, 100);
        // The antenna prompt points at the top face, unlike the south-face prompts used elsewhere
        // in this file.
        scene.overlay().showControls(util.vector().blockSurface(alarm, Direction.UP), Pointing.UP, 50)
                .withItem(ModItems.SMALL_SIGNAL_ANTENNA.asStack());
        CreateStatsPonderScenes.say(scene, util, "Add an antenna to widen that reach; it trades the Klaxon's "
                + "whole-circuit view for not needing a cable", alarm, PonderPalette.INPUT, 120);
        scene.idle(8);

        CreateStatsPonderScenes.say(scene, util, "Its screen names the rule that tripped and shows what it "
                + "currently reads, so you know which one before you walk over", alarm, PonderPalette.WHITE, 120);
        scene.idle(8);
        CreateStatsPonderScenes.say(scene, util, "The eight small tiles under the screen are your eight rules, "
                + "each lit in its own colour; one glance tells you which are angry", alarm, PonderPalette.OUTPUT, 130);
        scene.idle(10);
        // This caption uses the MEDIUM palette entry, which sets it apart from the colours of the
        // other captions in the scene.
        CreateStatsPonderScenes.say(scene, util, "A purple tile means that rule's source cannot be read at all, "
                + "which is a different problem from a rule that has tripped", alarm, PonderPalette.MEDIUM, 120);
        scene.idle(10);
        scene.effects().indicateSuccess(alarm);
        CreateStatsPonderScenes.say(scene, util, "ACK, RESET and the ARMED, MUTED and TEST switch work exactly as "
                + "they do on the Klaxon; TEST lights everything at once to prove the hardware still works",
                alarm, PonderPalette.GREEN, 130);
        scene.idle(12);
    }

    /**
     * Plays the Table Alarm Clock walkthrough with the same raised clock-and-lamp layout as the
     * Stats Alarm scene. The clock's ACTIVE flag and the lamp's LIT flag are switched on to show
     * ringing, then off again after the sneak prompt.
     */
    public static void tableAlarmClockGuide(SceneBuilder builder, SceneBuildingUtil util) {
        CreateSceneBuilder scene = new CreateSceneBuilder(builder);
        scene.title("table_alarm_clock_alarm_timer", "Table Alarm Clock: alarm & timer");
        scene.configureBasePlate(0, 0, 9);
        scene.scaleSceneView(0.72f);
        scene.setSceneOffsetY(-1f);

        // The positions mirror the Stats Alarm scene: clock at x 4 and lamp at x 5, both on
        // supports at y 1.
        BlockPos clock = util.grid().at(4, 2, 4);
        BlockPos clockBase = util.grid().at(4, 1, 4);
        BlockPos lamp = util.grid().at(5, 2, 4);
        BlockPos lampBase = util.grid().at(5, 1, 4);

        Selection clockSel = CreateStatsPonderScenes.select(util, clock, clockBase);
        Selection lampSel = CreateStatsPonderScenes.select(util, lamp, lampBase);

        CreateStatsPonderScenes.showBase(scene, util);
        scene.world().showSection(clockSel, Direction.DOWN);
        scene.idle(10);

        scene.overlay().showControls(util.vector().blockSurface(clock, Direction.SOUTH), Pointing.RIGHT, 60)
                .withItem(ModBlocks.TABLE_ALARM_CLOCK.asStack());
        CreateStatsPonderScenes.say(scene, util, "A desk clock for your base: alarm, countdown timer, stopwatch and "
                + "a shared calendar", clock, PonderPalette.BLUE, 100);
        scene.overlay().showControls(util.vector().blockSurface(clock, Direction.SOUTH), Pointing.DOWN, 50)
                .rightClick();
        CreateStatsPonderScenes.say(scene, util, "Right-click to open it and set an alarm time, a countdown, or "
                + "start the stopwatch", clock, PonderPalette.INPUT, 110);
        scene.idle(8);

        scene.world().showSection(lampSel, Direction.DOWN);
        scene.idle(6);
        CreateStatsPonderScenes.say(scene, util, "Its side face is a redstone source, hook it up to wake your machines "
                + "on schedule", clock, PonderPalette.OUTPUT, 110);
        scene.idle(8);

        // As in the Stats Alarm scene, state is set directly, so the lamp lights only because LIT
        // is changed here.
        scene.world().modifyBlock(clock, s -> s.setValue(TableAlarmClockBlock.ACTIVE, true), false);
        scene.world().modifyBlock(lamp, s -> s.setValue(BlockStateProperties.LIT, true), false);
        scene.effects().indicateRedstone(clock);
        CreateStatsPonderScenes.say(scene, util, "When the time comes it rings, lights up and powers its redstone "
                + "output until you stop it", clock, PonderPalette.RED, 120);
        scene.idle(10);

        // A sneak right-click prompt is shown here for silencing, matching the text.
        scene.overlay().showControls(util.vector().blockSurface(clock, Direction.SOUTH), Pointing.DOWN, 50)
                .rightClick().whileSneaking();
        // The flags are cleared right after the sneak prompt appears with no idle between, so the
        // shutdown plays while the prompt is still on screen.
        scene.world().modifyBlock(clock, s -> s.setValue(TableAlarmClockBlock.ACTIVE, false), false);
        scene.world().modifyBlock(lamp, s -> s.setValue(BlockStateProperties.LIT, false), false);
        scene.effects().indicateSuccess(clock);
        CreateStatsPonderScenes.say(scene, util, "Sneak right-click to silence it, the ring and the redstone signal "
                + "switch off", clock, PonderPalette.GREEN, 110);
        scene.idle(8);

        // The last caption describes calendar mode, which the scene does not act out; the success
        // indicator that follows closes it.
        CreateStatsPonderScenes.say(scene, util, "Switch to Calendar mode to plan dated events and invite other "
                + "players by name; the schedule is saved on the server", clock, PonderPalette.WHITE, 100);
        scene.effects().indicateSuccess(clock);
    }
}

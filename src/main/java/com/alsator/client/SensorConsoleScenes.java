/*
 * Builds four Ponder tutorial scenes for the sensor blocks. Each scene shows a base plate and a
 * block, reveals nearby structures with outlines and narration, then fakes live readings by
 * setting the block's ACTIVE state and rewriting its block entity NBT between idle pauses. Every
 * scene wraps the Ponder scene in a CreateSceneBuilder, uses layout and narration helpers from
 * CreateStatsPonderScenes, and ends with a success effect. Private injectors write the NBT: one
 * hologram channel for both projectors, a list of linked observers for the battle screen, and
 * baseline block counts for the damage observer.
 */
package com.alsator.client;

import com.alsator.block.BattleScreenDisplayBlock;
import com.alsator.block.HolographicProjectorBlock;
import com.alsator.blockentity.BattleScreenDisplayBE;
import com.alsator.blockentity.DamageObserverBE;
import com.alsator.blockentity.HolographicProjectorBE;
import com.alsator.holomk3.HoloProjectorMk3BE;
import com.alsator.holomk3.HoloProjectorMk3Block;
import com.alsator.registry.ModBlocks;
import com.simibubi.create.foundation.ponder.CreateSceneBuilder;

import net.createmod.catnip.math.Pointing;
import net.createmod.ponder.api.PonderPalette;
import net.createmod.ponder.api.scene.SceneBuilder;
import net.createmod.ponder.api.scene.SceneBuildingUtil;
import net.createmod.ponder.api.scene.Selection;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/**
 * Ponder scenes for the Sensor Console hardware blocks:
 * {@link #holographicProjectorGuide}, {@link #holoProjectorMk3Guide}, {@link #damageObserverGuide} and
 * {@link #battleScreenDisplayGuide}.
 */
public class SensorConsoleScenes {

    // ---- Holographic Projector ----

    /** Guided tour of the Holographic Projector: place it, link data sources, live projection. */
    public static void holographicProjectorGuide(SceneBuilder scene, SceneBuildingUtil util) {
        // Every later step is queued through this wrapper in call order, so the order of
        // statements below is the order the viewer sees them.
        CreateSceneBuilder builder = new CreateSceneBuilder(scene);

        builder.title("holographic_projector_data_hologram", "Holographic Projector: live data hologram");
        // A 9x9 plate from the origin covers x and z 0 to 8, so (4, 1, 4) below is the centre
        // column, one block above the plate.
        builder.configureBasePlate(0, 0, 9);
        builder.scaleSceneView(0.6f);
        builder.setSceneOffsetY(-1f);

        // The chest sits two blocks west of the projector and the tank column two blocks east,
        // stacked at y 1 and 2.
        BlockPos projector = util.grid().at(4, 1, 4);
        BlockPos dataChest = util.grid().at(2, 1, 4);
        BlockPos dataTankLow = util.grid().at(6, 1, 4);
        BlockPos dataTankHigh = util.grid().at(6, 2, 4);
        Selection projectorSel = util.select().position(projector);

        CreateStatsPonderScenes.showBase(builder, util);
        builder.world().showSection(projectorSel, Direction.DOWN);
        builder.idle(8);
        // A 50-tick overlay above the top face shows the projector item, so the reader sees which
        // block was placed.
        builder.overlay().showControls(
                util.vector().blockSurface(projector, Direction.UP),
                Pointing.DOWN, 50).withItem(ModBlocks.HOLOGRAPHIC_PROJECTOR.asStack());
        CreateStatsPonderScenes.say(builder, util,
                "The Holographic Projector beams a floating 3D data graph into the air above it",
                projector, PonderPalette.BLUE, 95);

        // Two data sources around it
        builder.world().showSection(util.select().position(dataChest), Direction.EAST);
        builder.world().showSection(
                CreateStatsPonderScenes.select(util, dataTankLow, dataTankHigh), Direction.WEST);
        builder.idle(8);
        // The second argument is the outline's key; the chest and tank use different keys
        // (dataChest, dataTankHigh), so both outlines can show at the same time instead of one
        // replacing the other.
        builder.overlay().showOutline(PonderPalette.INPUT, dataChest, util.select().position(dataChest), 80);
        builder.overlay().showOutline(PonderPalette.INPUT, dataTankHigh,
                CreateStatsPonderScenes.select(util, dataTankLow, dataTankHigh), 80);
        CreateStatsPonderScenes.say(builder, util,
                "It scans neighbouring machines automatically, or you can link distant sources and display links",
                projector, PonderPalette.INPUT, 95);

        // Projection builds up: hologram blooms from nothing over several samples
        builder.world().modifyBlock(projector,
                s -> s.setValue(HolographicProjectorBlock.ACTIVE, true), false);
        // The first injection holds six samples ending at 58, and the LastText "58%" is passed to
        // match that last value by hand.
        builder.world().modifyBlockEntityNBT(projectorSel, HolographicProjectorBE.class,
                nbt -> injectHologramChannel(nbt, "net_stress", "Stress %", "STRESS_PERCENT",
                        new float[]{18f, 30f, 42f, 38f, 50f, 58f}, "58%"));
        builder.idle(18);
        CreateStatsPonderScenes.say(builder, util,
                "Live readings stream in and a translucent hologram blooms above the projector",
                projector, PonderPalette.GREEN, 95);

        // The fourteen-value array begins with the same six samples as before, so the plot seems
        // to grow rather than restart; the buffer capacity becomes 14 because the injector sizes
        // it to the array length.
        builder.world().modifyBlockEntityNBT(projectorSel, HolographicProjectorBE.class,
                nbt -> injectHologramChannel(nbt, "net_stress", "Stress %", "STRESS_PERCENT",
                        new float[]{18f, 30f, 42f, 38f, 50f, 58f, 54f, 66f, 72f, 68f, 80f, 86f, 82f, 90f}, "90%"));
        builder.idle(20);
        CreateStatsPonderScenes.say(builder, util,
                "Every sample is plotted over time, so rising or falling trends are obvious at a glance",
                projector, PonderPalette.OUTPUT, 95);

        // Settings + threshold
        builder.overlay().showControls(util.vector().blockSurface(projector, Direction.UP),
                Pointing.DOWN, 50).rightClick();
        CreateStatsPonderScenes.say(builder, util,
                "Right-click for settings: switch between line and bar styles, colour themes, height and spin speed",
                projector, PonderPalette.BLUE, 95);
        builder.idle(8);
        // Keyed by the projector position, so this red outline is separate from the two input
        // outlines shown earlier.
        builder.overlay().showOutline(PonderPalette.RED, projector, projectorSel, 80);
        CreateStatsPonderScenes.say(builder, util,
                "It can also fire a redstone signal whenever a tracked value crosses a threshold you set",
                projector, PonderPalette.RED, 95);

        CreateStatsPonderScenes.say(builder, util,
                "A dramatic, readable overview of your whole factory floating in mid-air",
                projector, PonderPalette.GREEN, 90);

        // Closes the scene with a success indicator on the projector.
        builder.effects().indicateSuccess(projector);
    }

    // ---- Projector Mark III ----

    /**
     * Tour of the measurement-volume projector. Same data inputs as the original projector.
     */
    public static void holoProjectorMk3Guide(SceneBuilder scene, SceneBuildingUtil util) {
        // The layout below matches the first projector scene, with a slightly smaller view scale
        // of 0.55.
        CreateSceneBuilder builder = new CreateSceneBuilder(scene);

        builder.title("holographic_projector_mk3_volume", "Holographic Projector Mk III: a measurement volume");
        builder.configureBasePlate(0, 0, 9);
        builder.scaleSceneView(0.55f);
        builder.setSceneOffsetY(-1f);

        BlockPos projector = util.grid().at(4, 1, 4);
        BlockPos dataChest = util.grid().at(2, 1, 4);
        BlockPos dataTankLow = util.grid().at(6, 1, 4);
        BlockPos dataTankHigh = util.grid().at(6, 2, 4);
        Selection projectorSel = util.select().position(projector);

        CreateStatsPonderScenes.showBase(builder, util);
        builder.world().showSection(projectorSel, Direction.DOWN);
        builder.idle(8);
        builder.overlay().showControls(
            util.vector().blockSurface(projector, Direction.UP),
            Pointing.DOWN, 50).withItem(ModBlocks.HOLOGRAPHIC_PROJECTOR_MK3.asStack());
        CreateStatsPonderScenes.say(builder, util,
            "The Mk III projector stands a measurement volume in the air between its four posts",
            projector, PonderPalette.BLUE, 95);

        builder.world().showSection(util.select().position(dataChest), Direction.EAST);
        builder.world().showSection(
            CreateStatsPonderScenes.select(util, dataTankLow, dataTankHigh), Direction.WEST);
        builder.idle(8);
        // Only the chest is outlined here, although the tank column is also shown.
        builder.overlay().showOutline(PonderPalette.INPUT, dataChest, util.select().position(dataChest), 80);
        CreateStatsPonderScenes.say(builder, util,
            "It takes data the three ways the old projector does: a Display Link, a cargo link, or its own nearby scan",
            projector, PonderPalette.INPUT, 95);

        // One channel alone: the block spins up, the projection locks on.
        builder.world().modifyBlock(projector,
            s -> s.setValue(HoloProjectorMk3Block.ACTIVE, true), false);
        // The twelve samples are injected in one step rather than in two stages, and LastText
        // "86%" matches the final value 86.
        builder.world().modifyBlockEntityNBT(projectorSel, HoloProjectorMk3BE.class,
            nbt -> injectHologramChannel(nbt, "net_stress", "Stress %", "STRESS_PERCENT",
                new float[]{18f, 30f, 42f, 38f, 50f, 58f, 54f, 66f, 72f, 68f, 80f, 86f}, "86%"));
        builder.idle(18);
        CreateStatsPonderScenes.say(builder, util,
            "The projection runs an alignment pattern, then locks on and draws the channel",
            projector, PonderPalette.GREEN, 95);

        CreateStatsPonderScenes.say(builder, util,
            "Several channels stack in depth, so walking round the block changes which trace is in front",
            projector, PonderPalette.OUTPUT, 95);
        builder.idle(10);

        builder.overlay().showControls(util.vector().blockSurface(projector, Direction.UP),
            Pointing.DOWN, 50).rightClick();
        CreateStatsPonderScenes.say(builder, util,
            "Right-click opens the console: five render treatments, two layouts, and a volume you size in blocks",
            projector, PonderPalette.BLUE, 95);
        builder.idle(8);

        // A shorter 40-tick overlay adds the sneak modifier to the same right-click.
        builder.overlay().showControls(util.vector().blockSurface(projector, Direction.UP),
            Pointing.DOWN, 40).rightClick().whileSneaking();
        CreateStatsPonderScenes.say(builder, util,
            "Sneak-right-click steps the style in place, so you can compare them against your own data",
            projector, PonderPalette.WHITE, 95);

        // Reuses the projector as the outline key, as in the first scene.
        builder.overlay().showOutline(PonderPalette.RED, projector, projectorSel, 80);
        CreateStatsPonderScenes.say(builder, util,
            "Like the old projector it can drive redstone from any channel it holds",
            projector, PonderPalette.RED, 95);

        builder.effects().indicateSuccess(projector);
    }

    /** Replaces a projector BE's saved {@code Channels} list with one live channel. */
    private static void injectHologramChannel(CompoundTag tag, String id, String label, String metricType,
                                              float[] values, String lastText) {
        // Builds Channels -> one channel {Id, Label, Store {Buffer {Capacity, Data}, MetricType},
        // LastText}; a fresh list is made on each call, so any channels already in the tag are
        // dropped.
        ListTag channels = new ListTag();
        CompoundTag channel = new CompoundTag();
        channel.putString("Id", id);
        channel.putString("Label", label);
        CompoundTag store = new CompoundTag();
        CompoundTag buffer = new CompoundTag();
        // Capacity is the sample count clamped to at least 1: six values give 6, and an empty
        // array gives 1 with an empty Data list.
        buffer.putInt("Capacity", Math.max(1, values.length));
        net.minecraft.nbt.ListTag data = new net.minecraft.nbt.ListTag();
        // Samples are added as FloatTags in array order.
        for (float v : values) {
            data.add(net.minecraft.nbt.FloatTag.valueOf(v));
        }
        buffer.put("Data", data);
        store.put("Buffer", buffer);
        store.putString("MetricType", metricType);
        channel.put("Store", store);
        // LastText is taken as given and never derived from the values, so callers keep it in step
        // with the last sample.
        channel.putString("LastText", lastText);
        channels.add(channel);
        // put replaces any existing Channels entry; keys not written here stay in the tag
        // unchanged.
        tag.put("Channels", channels);
        // Both flags are set true on every call, whatever the sample count.
        tag.putBoolean("HasData", true);
        tag.putBoolean("StockpileMetricsV2", true);
    }

    // ---- Battle Screen Display ----

    /** Tactical-screen guide: observer grid -> live tactical hologram that turns red on damage. */
    public static void battleScreenDisplayGuide(SceneBuilder scene, SceneBuildingUtil util) {
        CreateSceneBuilder builder = new CreateSceneBuilder(scene);

        builder.title("battle_screen_display_tactical_hologram", "Battle Screen: tactical command hologram");
        builder.configureBasePlate(0, 0, 9);
        builder.scaleSceneView(0.6f);
        builder.setSceneOffsetY(-1f);

        BlockPos console = util.grid().at(4, 1, 4);
        Selection consoleSel = util.select().position(console);
        // Four blocks: three across at y 1 on the z = 1 row, plus one on top of the middle at (4,
        // 2, 1).
        Selection observerHull = CreateStatsPonderScenes.select(util,
                util.grid().at(3, 1, 1), util.grid().at(4, 1, 1), util.grid().at(5, 1, 1),
                util.grid().at(4, 2, 1));

        CreateStatsPonderScenes.showBase(builder, util);
        builder.world().showSection(consoleSel, Direction.DOWN);
        builder.idle(8);
        builder.overlay().showControls(
                util.vector().blockSurface(console, Direction.UP),
                Pointing.DOWN, 50).withItem(ModBlocks.BATTLE_SCREEN_DISPLAY.asStack());
        CreateStatsPonderScenes.say(builder, util,
                "The Battle Screen is a tactical command console for your warships",
                console, PonderPalette.BLUE, 95);

        builder.world().showSection(observerHull, Direction.SOUTH);
        builder.idle(8);
        // The outline is keyed by the top block (4, 2, 1) but covers all four hull blocks.
        builder.overlay().showOutline(PonderPalette.INPUT, util.grid().at(4, 2, 1), observerHull, 80);
        CreateStatsPonderScenes.say(builder, util,
                "Damage Observers watch each section of the hull and its weapons, then feed this console",
                console, PonderPalette.INPUT, 95);

        // Pips come online
        builder.world().modifyBlock(console,
                s -> s.setValue(BattleScreenDisplayBlock.ACTIVE, true), false);
        // Five observers at 100% health with 0 missing blocks each, the healthy starting state.
        builder.world().modifyBlockEntityNBT(consoleSel, BattleScreenDisplayBE.class,
                nbt -> injectBattleObservers(nbt, 5, 100.0, 0));
        builder.idle(20);
        CreateStatsPonderScenes.say(builder, util,
                "Link them and a live battle hologram rises, green rings and pips mean all systems nominal",
                console, PonderPalette.GREEN, 95);

        // Damage flares the hologram amber
        builder.world().modifyBlockEntityNBT(consoleSel, BattleScreenDisplayBE.class,
                nbt -> injectBattleObservers(nbt, 5, 62.0, 3));
        // The injection just above gives each of the five observers 62% health and 3 missing
        // blocks; PresentBaselineBlocks becomes round(62.0) = 62.
        builder.idle(18);
        CreateStatsPonderScenes.say(builder, util,
                "Take a hit and the hologram flares amber as sections report missing armour",
                console, PonderPalette.OUTPUT, 95);

        // Heavy losses turn it red
        builder.world().modifyBlockEntityNBT(consoleSel, BattleScreenDisplayBE.class,
                nbt -> injectBattleObservers(nbt, 5, 28.0, 9));
        // The preceding injection drops each observer to 28% health with 9 missing blocks, so
        // PresentBaselineBlocks becomes 28.
        builder.idle(18);
        CreateStatsPonderScenes.say(builder, util,
                "Critical losses turn it red, so you read your fleet's condition at a glance",
                console, PonderPalette.RED, 95);

        // Open the tactical screen for full control
        builder.overlay().showControls(util.vector().blockSurface(console, Direction.UP),
                Pointing.DOWN, 50).rightClick();
        CreateStatsPonderScenes.say(builder, util,
                "Right-click to open the tactical screen: aim and fire autocannons, enable auto-aim, or bind a linked controller",
                console, PonderPalette.BLUE, 100);
        builder.idle(8);

        // Recovers once repaired
        builder.world().modifyBlockEntityNBT(consoleSel, BattleScreenDisplayBE.class,
                nbt -> injectBattleObservers(nbt, 5, 100.0, 0));
        // The injection just above repeats the first call (5, 100.0, 0), returning the block
        // entity to its opening state.
        builder.idle(12);
        CreateStatsPonderScenes.say(builder, util,
                "Repair the hull and the hologram returns to a calm, healthy green",
                console, PonderPalette.GREEN, 90);

        builder.effects().indicateSuccess(console);
    }

    /** Injects {@code count} named observers at the given aggregate health percent. */
    private static void injectBattleObservers(CompoundTag tag, int count, double health, int missingEach) {
        // A new list is built on each call; a count of 0 writes an empty LinkedObservers list.
        net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
        for (int index = 0; index < count; index++) {
            CompoundTag entry = new CompoundTag();
            entry.putString("Name", "Section " + (index + 1));
            // SourcePos x is 20 + index, so five entries sit at x 20 to 24, y 64, z 20; each
            // Anchor is two blocks further along z, at z 22.
            entry.putLong("SourcePos", new BlockPos(20 + index, 64, 20).asLong());
            entry.putLong("Anchor", new BlockPos(20 + index, 64, 22).asLong());
            entry.putInt("Diameter", 5);
            // Volume 125 equals Diameter cubed, 5 * 5 * 5.
            entry.putInt("Volume", 125);
            entry.putInt("Distance", 6);
            entry.putString("Dimension", "minecraft:overworld");
            entry.putLong("LastSeenTick", 1L);
            // Every entry gets the same health, so the aggregate and each section show the same
            // percent.
            entry.putDouble("HealthPercent", health);
            entry.putInt("WatchedBlocks", 100);
            entry.putInt("BaselineBlocks", 100);
            // With BaselineBlocks fixed at 100, rounding the percent gives a block count directly:
            // 62.0 becomes 62 of 100.
            entry.putInt("PresentBaselineBlocks", (int) Math.round(health));
            entry.putInt("MissingBlocks", missingEach);
            list.add(entry);
        }
        // put replaces any LinkedObservers list already in the tag.
        tag.put("LinkedObservers", list);
    }

    // ---- Damage Observer ----

    /** Sentry guide: calibrate a baseline, detect missing blocks, report health to displays. */
    public static void damageObserverGuide(SceneBuilder scene, SceneBuildingUtil util) {
        CreateSceneBuilder builder = new CreateSceneBuilder(scene);

        builder.title("damage_observer_hull_sentry", "Damage Observer: structural sentry");
        builder.configureBasePlate(0, 0, 9);
        builder.scaleSceneView(0.65f);
        builder.setSceneOffsetY(-1f);

        BlockPos observer = util.grid().at(4, 1, 4);
        Selection observerSel = util.select().position(observer);
        // A 3x3 wall on the z = 1 row, x 3 to 5 and y 1 to 3, giving the nine blocks that the
        // baseline below counts.
        Selection hull = CreateStatsPonderScenes.select(util,
                util.grid().at(3, 1, 1), util.grid().at(4, 1, 1), util.grid().at(5, 1, 1),
                util.grid().at(3, 2, 1), util.grid().at(4, 2, 1), util.grid().at(5, 2, 1),
                util.grid().at(3, 3, 1), util.grid().at(4, 3, 1), util.grid().at(5, 3, 1));

        CreateStatsPonderScenes.showBase(builder, util);
        builder.world().showSection(observerSel, Direction.DOWN);
        builder.idle(8);
        builder.overlay().showControls(
                util.vector().blockSurface(observer, Direction.UP),
                Pointing.DOWN, 50).withItem(ModBlocks.DAMAGE_OBSERVER.asStack());
        CreateStatsPonderScenes.say(builder, util,
                "The Damage Observer is a sentry that watches a structure for damage",
                observer, PonderPalette.BLUE, 90);

        // Aim at a structure
        builder.world().showSection(hull, Direction.SOUTH);
        builder.idle(8);
        // The outline is keyed by the wall's centre block but covers all nine.
        builder.overlay().showOutline(PonderPalette.INPUT, util.grid().at(4, 2, 1), hull, 80);
        CreateStatsPonderScenes.say(builder, util,
                "Point it at a hull section and it scans the whole volume in front of it",
                observer, PonderPalette.INPUT, 90);

        // Calibrate baseline
        builder.world().modifyBlockEntityNBT(observerSel, DamageObserverBE.class,
                nbt -> injectObserverScan(nbt, 9, 9, 0));
        // The injection just above records a calibrated baseline of 9 watched blocks, all 9
        // present and 0 missing.
        builder.idle(16);
        CreateStatsPonderScenes.say(builder, util,
                "Right-click to calibrate: it memorises every block as a healthy baseline",
                observer, PonderPalette.GREEN, 90);

        // Damage occurs: strip the side columns (removed block becomes AIR + redstone pulse)
        BlockPos[] hitBlocks = new BlockPos[]{
                util.grid().at(3, 1, 1), util.grid().at(5, 1, 1),
                util.grid().at(3, 2, 1), util.grid().at(5, 2, 1),
                util.grid().at(3, 3, 1), util.grid().at(5, 3, 1)};
        // Only the x = 3 and x = 5 columns are cleared, six blocks in all, leaving the middle
        // column of three standing; each removal also shows a redstone indicator at that spot.
        for (BlockPos hit : hitBlocks) {
            builder.world().modifyBlock(hit, s -> net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), false);
            builder.effects().indicateRedstone(hit);
        }
        // The counts (9 baseline, 3 present, 6 missing) match the six blocks just removed from the
        // nine-block wall.
        builder.world().modifyBlockEntityNBT(observerSel, DamageObserverBE.class,
                nbt -> injectObserverScan(nbt, 9, 3, 6));
        builder.idle(18);
        CreateStatsPonderScenes.say(builder, util,
                "When blocks are blasted away it reports the missing count instantly and its lens turns red",
                observer, PonderPalette.RED, 95);

        // Feed a display
        builder.overlay().showOutline(PonderPalette.OUTPUT, observer, observerSel, 70);
        CreateStatsPonderScenes.say(builder, util,
                "It feeds live health and damage to Battle Screens and to displays through a display link",
                observer, PonderPalette.OUTPUT, 100);

        // Repair the structure
        builder.idle(8);
        // The same six positions are refilled with iron blocks in the same order they were
        // cleared.
        for (BlockPos hit : hitBlocks) {
            builder.world().modifyBlock(hit,
                    s -> net.minecraft.world.level.block.Blocks.IRON_BLOCK.defaultBlockState(), false);
        }
        // Writes the same counts as the calibration step, so the observer reads full health again.
        builder.world().modifyBlockEntityNBT(observerSel, DamageObserverBE.class,
                nbt -> injectObserverScan(nbt, 9, 9, 0));
        builder.idle(12);
        CreateStatsPonderScenes.say(builder, util,
                "Repair the structure and the baseline is met again, back to a healthy green",
                observer, PonderPalette.GREEN, 90);

        builder.effects().indicateSuccess(observer);
    }

    /** Injects a baseline-calibrated scan result for {@code baseline} blocks. */
    private static void injectObserverScan(CompoundTag tag, int baseline, int present, int missing) {
        // Only these five keys are written, and BaselineCalibrated is always set true; for (9, 3,
        // 6), WatchedBlocks and BaselineBlocks are both 9.
        tag.putBoolean("BaselineCalibrated", true);
        tag.putInt("WatchedBlocks", baseline);
        tag.putInt("BaselineBlocks", baseline);
        tag.putInt("PresentBaselineBlocks", present);
        tag.putInt("MissingBlocks", missing);
    }
}

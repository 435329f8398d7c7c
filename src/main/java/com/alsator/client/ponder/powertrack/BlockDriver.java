/*
 * Each tick of its span, this instruction takes the frame for that tick and pushes it into the
 * scene's blocks. Feeders and the optional insulator are handled the same way: the entity's
 * current tag is saved, the frame's keys are overwritten, and the tag is loaded back. Capacitor
 * banks instead get a new block state, chosen from the bank's fill function with some hysteresis.
 * `shownLevel` is the only state kept between ticks, and `begin` resets it so every replay starts
 * fresh.
 */
package com.alsator.client.ponder.powertrack;

import com.alsator.CreateStats;
import com.alsator.block.CapacitorBankBlock;
import com.alsator.blockentity.TrackFeederBE;
import com.alsator.client.ponder.KitInstruction;
import com.alsator.powertrack.SectionInsulatorBE;
import com.alsator.powertrack.SectionView;
import com.alsator.powertrack.core.SectionGraph;

import java.util.Arrays;
import java.util.List;
import java.util.function.IntToDoubleFunction;

import net.createmod.ponder.api.element.WorldSectionElement;
import net.createmod.ponder.foundation.PonderScene;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/// Writes each frame's feeder, insulator and capacitor bank state into the scene's blocks. Block entities get one
/// compound per frame, applied with `loadCustomOnly`.
final class BlockDriver extends KitInstruction {
    private final List<RailStory.Frame> frames;
    private final SectionGraph sections;
    private final List<FeederAt> feeders;
    private final InsulatorAt insulator;
    private final List<BankAt> banks;
    /**
     * The level last chosen for each bank, at the same index as in `banks`, or -1 before the first
     * choice.
     */
    private final int[] shownLevel;

    record FeederAt(BlockPos pos, int index) {
    }

    record InsulatorAt(BlockPos pos, int lo, int hi, double cutAt) {
    }

    /**
     * `fill` is given the tick, and its result is clamped to 0..1 before use.
     */
    record BankAt(BlockPos pos, IntToDoubleFunction fill) {
    }

    BlockDriver(List<RailStory.Frame> frames, SectionGraph sections, List<FeederAt> feeders,
                InsulatorAt insulator, List<BankAt> banks, int start, int total) {
        super(start, total);
        this.frames = frames;
        this.sections = sections;
        this.feeders = feeders;
        this.insulator = insulator;
        this.banks = banks;
        // The array is sized once here, so `banks` must keep the same length for the life of the
        // instruction.
        this.shownLevel = new int[banks.size()];
    }

    @Override
    protected void begin(PonderScene scene) {
        // With no level shown yet, the first valid tick always picks the level nearest the fill,
        // without hysteresis.
        Arrays.fill(shownLevel, -1);
    }

    @Override
    protected void step(PonderScene scene, int tick, boolean last) {
        // Ticks beyond the last frame do nothing, so a span longer than the frame list simply
        // holds the final state.
        if (tick < 0 || tick >= frames.size()) return;
        RailStory.Frame frame = frames.get(tick);

        for (FeederAt at : feeders) {
            // A position that has no feeder entity is skipped, but `at.index` must still be a
            // valid index into the frame's feeder array.
            if (scene.getWorld().getBlockEntity(at.pos) instanceof TrackFeederBE feeder)
                write(scene, feeder, frame.feeders()[at.index]);
        }

        if (insulator != null && scene.getWorld().getBlockEntity(insulator.pos) instanceof SectionInsulatorBE ins) {
            // The tag starts from the entity's own saved data, so any key not overwritten below
            // keeps its present value.
            CompoundTag data = ins.saveWithoutMetadata(scene.getWorld().registryAccess());
            data.putByte("Status", (byte) SectionInsulatorBE.Status.WORKING.ordinal());
            // `Lamp0` takes the view with `first` true and `Lamp1` the view with it false, both
            // for the same lo, hi and cut.
            data.put("Lamp0", RailStory.lampView(frame.sections(), sections, insulator.lo(), insulator.hi(),
                    insulator.cutAt(), true).write());
            data.put("Lamp1", RailStory.lampView(frame.sections(), sections, insulator.lo(), insulator.hi(),
                    insulator.cutAt(), false).write());
            data.putBoolean("Oriented", true);
            load(scene, ins, data);
        }

        boolean lit = false;
        for (int i = 0; i < banks.size(); i++) {
            BankAt at = banks.get(i);
            BlockState state = scene.getWorld().getBlockState(at.pos);
            // Blocks that are not capacitor banks are skipped, so their hysteresis slot stays
            // unchanged.
            if (!state.hasProperty(CapacitorBankBlock.LEVEL)) continue;
            // Example: a fill of 0.4 gives 3.2 eighths and rounds to 3. If 4 is shown, the gap is
            // 0.8, so the level drops to 3. A fill of 0.45 gives 3.6, a gap of only 0.4, so 4 is
            // kept.
            float eighths = (float) (Math.max(0.0, Math.min(1.0, at.fill.applyAsDouble(tick))) * 8.0);
            int level = Math.max(0, Math.min(8, Math.round(eighths)));
            // Keeps the shown level unless the fill has moved at least 0.65 of a step away from it, so jitter
            // between two adjacent steps does not cause a block update every tick.
            if (shownLevel[i] >= 0 && Math.abs(eighths - shownLevel[i]) < 0.65f) level = shownLevel[i];
            if (level == shownLevel[i]) continue;
            shownLevel[i] = level;
            // `shownLevel` records the choice even when the block already holds that level; only a
            // real change sets the block and asks for a redraw.
            if (state.getValue(CapacitorBankBlock.LEVEL) != level) {
                scene.getWorld().setBlock(at.pos, state.setValue(CapacitorBankBlock.LEVEL, level), Block.UPDATE_CLIENTS);
                lit = true;
            }
        }

        // Redraw the scene's sections only when a bank level actually changed.
        if (lit) scene.forEach(WorldSectionElement.class, WorldSectionElement::queueRedraw);
    }

    /**
     * Copies one feeder frame into the feeder's tag keys. For example, `FloorSetting` takes
     * `floorPct` in tens, so 55 becomes 5, and 100 is capped at 9.
     */
    private static void write(PonderScene scene, TrackFeederBE feeder, RailStory.FeederFrame frame) {
        CompoundTag data = feeder.saveWithoutMetadata(scene.getWorld().registryAccess());
        data.putInt("Energy", frame.buffer());
        data.putBoolean("FloorHolding", frame.floorHolding());
        data.putBoolean("AutoSupplying", frame.autoSupplying());
        data.putInt("Reason", frame.reason().ordinal());
        data.putInt("RailFlow", frame.railFlow());
        data.putInt("Lamp", frame.lamp());
        data.put("Section", frame.view().write());
        data.putInt("ScrollValue", PowerTrackPonderBeats.dialValue(frame.mode(), frame.dialFe()));
        data.putInt("FloorSetting", Math.max(0, Math.min(9, frame.floorPct() / 10)));
        load(scene, feeder, data);
    }

    /**
     * Any RuntimeException from loading is logged and swallowed, so one block that fails does not
     * stop the other blocks or later ticks from being written.
     */
    private static void load(PonderScene scene, BlockEntity be, CompoundTag data) {
        try {
            be.loadCustomOnly(data, scene.getWorld().registryAccess());
        } catch (RuntimeException e) {
            CreateStats.LOGGER.warn("[Ponder] a Power Track block could not be written: {}", e.toString());
        }
    }

    /**
     * Builds the same view this driver writes to `Lamp0` when `first` is true, or to `Lamp1` when
     * it is false.
     */
    static SectionView lamp(RailStory.Frame frame, SectionGraph sections, InsulatorAt at, boolean first) {
        return RailStory.lampView(frame.sections(), sections, at.lo(), at.hi(), at.cutAt(), first);
    }
}

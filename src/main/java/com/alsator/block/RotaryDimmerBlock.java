/*
 * The Rotary Dimmer (dial or puck): a single-gang switch on a girder whose knob also sets a dimming
 * level. LEVELS is the number of wiper positions, one per lamp dimming step (LampBlock.DIM_FRACTION),
 * so SwitchBE can hand its level straight to linked lamps. turn steps the wiper by the delta a
 * player's scroll sends (DimmerTurnPacket) and clicks when it moves.
 */
package com.alsator.block;

import com.alsator.blockentity.SwitchBE;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A dimmer switch: contacts like a switch, plus a wiper that dims its linked lamps. */
public class RotaryDimmerBlock extends SwitchBlock {

    /** Wiper positions, one per lamp dimming step. */
    public static final int LEVELS = LampBlock.DIM_FRACTION.length;

    /** The knob: a dial or a flat puck. */
    public enum Kind { DIAL, PUCK }

    private final Kind kind;

    public RotaryDimmerBlock(BlockBehaviour.Properties properties, VoxelShape upShape, Kind kind) {
        super(properties, upShape, false, Click.ROCKER);
        this.kind = kind;
    }

    public Kind kind() {
        return kind;
    }

    /** Steps the wiper by {@code delta}; server side. */
    public void turn(Level level, BlockPos pos, int delta) {
        if (level.isClientSide() || !(level.getBlockEntity(pos) instanceof SwitchBE be)) return;
        if (be.stepDimLevel(delta)) {
            level.playSound(null, pos, SoundEvents.UI_BUTTON_CLICK.value(), SoundSource.BLOCKS, 0.2f, 1.4f + 0.05f * be.dimLevel());
        }
    }
}

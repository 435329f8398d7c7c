/*
 * Gives the Flight Deck's right half a block entity that owns nothing. Each call recomputes the
 * master position from this block's own state and delegates to the AerialBE found there, returning
 * null or false when none is present.
 */
package com.alsator.vccmk4.air;

import com.alsator.aerial.AerialCommand;
import com.alsator.aerial.AerialSnapshot;
import com.alsator.aerial.AerialTelemetrySource;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Block entity of the Flight Deck's right half. It holds no state of its own and forwards telemetry
 * and commands to the master ({@link AerialBE}) in the left half.
 */
public class AerialDeckPartBE extends BlockEntity implements AerialTelemetrySource {

    public AerialDeckPartBE(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** The master block entity this half belongs to, or {@code null} if it is not present. */
    @Nullable
    public AerialBE master() {
        // Each step can fail: no level, a block that is no longer a deck, or a master that is not
        // an AerialBE. Any failure gives null instead of a stored reference.
        if (level == null) return null;
        BlockState self = getBlockState();
        if (!(self.getBlock() instanceof AerialDeckBlock)) return null;
        BlockPos masterPos = AerialDeckBlock.master(self, worldPosition);
        return level.getBlockEntity(masterPos) instanceof AerialBE aerial ? aerial : null;
    }

    /** Returns the master's snapshot. */
    @Override
    @Nullable
    public AerialSnapshot aerialSnapshot() {
        AerialBE master = master();
        return master == null ? null : master.aerialSnapshot();
    }

    /** Forwards the command to the master. */
    @Override
    public boolean onAerialCommand(AerialCommand command) {
        AerialBE master = master();
        // Reports false when there is no master, so a command never counts as handled without one.
        return master != null && master.onAerialCommand(command);
    }
}

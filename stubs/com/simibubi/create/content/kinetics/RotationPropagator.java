// Stands in for Create's com.simibubi.create.content.kinetics.RotationPropagator.
package com.simibubi.create.content.kinetics;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public class RotationPropagator {

    public static boolean isConnected(KineticBlockEntity from, KineticBlockEntity to) {
        if (from == null || to == null)
            return false;
        BlockPos diff = to.getBlockPos().subtract(from.getBlockPos());
        return Math.abs(diff.getX()) + Math.abs(diff.getY()) + Math.abs(diff.getZ()) == 1;
    }

    public static void handleAdded(Level worldIn, BlockPos pos, KineticBlockEntity addedTE) {
    }

    public static void handleRemoved(Level worldIn, BlockPos pos, KineticBlockEntity removedBE) {
        if (removedBE != null && removedBE.hasNetwork()) {
            KineticNetwork network = removedBE.getOrCreateNetwork();
            if (network != null)
                network.remove(removedBE);
        }
    }
}

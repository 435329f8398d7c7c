/*
 * Finds the supplies standing behind an instrument's input: the members of the networks on that
 * side plus any plain block entity there. Each member is resolved to the block entity it stands
 * for, as the distribution board resolves its members (an attachment to its machine, a connector
 * to the block behind it, a cable to a dynamo or capacitor bank beside it, anything else to
 * itself). Forecasting supplies are kept, the instrument itself left out, each position once.
 * The walk is cached per game tick in the instrument's Memo, which also breaks loops of
 * instruments: a walk re-entered through a loop finds nothing behind.
 */
package com.alsator.power;

import com.alsator.block.PowerConnectorBlock;
import com.alsator.blockentity.CableBE;
import com.alsator.blockentity.CapacitorBankBE;
import com.alsator.blockentity.KineticDynamoBE;
import com.alsator.blockentity.PowerConnectorBE;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

/** The upstream walk of relaying instruments. */
public final class FeForecastWalk {

    private FeForecastWalk() {
    }

    /** An instrument's cache of its last walk, and its guard against walking into itself. */
    public static final class Memo {
        private long tick = Long.MIN_VALUE;
        @Nullable
        private FeForecastRelay.Upstream upstream;
        private boolean walking;

        public Memo() {
        }
    }

    public static FeForecastRelay.Upstream behind(@Nullable Level level, Memo memo, BlockEntity self,
                                                  Supplier<List<FeWireNetwork>> networks,
                                                  Supplier<List<BlockEntity>> bare) {
        if (level == null || memo.walking) return FeForecastRelay.Upstream.ABSENT;
        long tick = level.getGameTime();
        if (memo.upstream != null && memo.tick == tick) return memo.upstream;
        memo.walking = true;
        try {
            List<BlockEntity> found = new ArrayList<>();
            Set<FeWireNetwork> seenNetworks = new HashSet<>();
            for (FeWireNetwork network : networks.get()) {
                if (network == null || !seenNetworks.add(network)) continue;
                for (FeGridMember member : network.members()) {
                    BlockEntity resolved = resolve(level, member);
                    if (resolved != null) found.add(resolved);
                }
            }
            found.addAll(bare.get());
            Set<BlockPos> seen = new HashSet<>();
            List<FeForecastingSource> sources = new ArrayList<>();
            for (BlockEntity be : found) {
                if (be == self || !(be instanceof FeForecastingSource source) || !(be instanceof FeSupply)) continue;
                if (seen.add(be.getBlockPos())) sources.add(source);
            }
            FeForecastRelay.Upstream upstream = sources.isEmpty() ? FeForecastRelay.Upstream.ABSENT : new FeForecastRelay.Upstream(sources);
            memo.tick = tick;
            memo.upstream = upstream;
            return upstream;
        } finally {
            memo.walking = false;
        }
    }

    @Nullable
    private static BlockEntity resolve(Level level, FeGridMember member) {
        if (member instanceof FeAttachment attachment) return level.getBlockEntity(attachment.machine());
        if (member instanceof PowerConnectorBE connector) {
            Direction facing = connector.getBlockState().hasProperty(PowerConnectorBlock.FACING)
                    ? connector.getBlockState().getValue(PowerConnectorBlock.FACING) : Direction.UP;
            return level.getBlockEntity(connector.getBlockPos().relative(facing.getOpposite()));
        }
        if (member instanceof CableBE cable) {
            for (Direction direction : Direction.values()) {
                BlockEntity neighbour = level.getBlockEntity(cable.getBlockPos().relative(direction));
                if (neighbour instanceof KineticDynamoBE || neighbour instanceof CapacitorBankBE) return neighbour;
            }
        }
        return member instanceof BlockEntity entity ? entity : null;
    }
}

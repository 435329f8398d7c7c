/*
 * Decides whether a display link may connect two positions once signal antennas are taken into
 * account. It finds the tier fitted at a block, looking through panels and dispatch boards to
 * their controller and through the upper half of two-block-tall blocks. That tier is then combined
 * with AntennaRange checks. The client cannot see other dimensions, so it answers permissively
 * when the tier is unknown. The server looks up the target level and reads the target's own tier
 * when its chunk is loaded.
 */
package com.alsator.antenna;

import com.alsator.blockentity.DispatchBoardBE;
import com.alsator.blockentity.StatsDisplayPanelBE;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

import org.jetbrains.annotations.Nullable;

/** Dimension-aware antenna-gated range checks. */
public final class AntennaLinkHelper {
    private AntennaLinkHelper() {}

    public static AntennaTier getAttachedTier(@Nullable BlockEntity blockEntity) {
        // Panels and dispatch boards are tested before RangeAttachment, so they always report
        // their controller's tier.
        if (blockEntity instanceof StatsDisplayPanelBE panel) {
            return panel.getControllerBE().getAntennaTier();
        }
        if (blockEntity instanceof DispatchBoardBE dispatchBoard) {
            return dispatchBoard.getControllerBE().getAntennaTier();
        }
        if (blockEntity instanceof RangeAttachment attachment) {
            return attachment.getAntennaTier();
        }
        return AntennaTier.NONE;
    }

    public static AntennaTier getAttachedTier(@Nullable Level level, @Nullable BlockPos linkedPos) {
        if (level == null || linkedPos == null) {
            return AntennaTier.NONE;
        }
        BlockEntity blockEntity = level.getBlockEntity(linkedPos);
        // When the linked position has no block entity of its own and is the upper half of a
        // double block, the tier is read from the block entity one block below.
        if (blockEntity == null) {
            BlockState state = level.getBlockState(linkedPos);
            if (state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)
                    && state.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) == DoubleBlockHalf.UPPER) {
                blockEntity = level.getBlockEntity(linkedPos.below());
            }
        }
        return getAttachedTier(blockEntity);
    }

    public static boolean canUseDisplayLinkAntenna(Level level,
                                                   BlockPos fromPos,
                                                   BlockPos toPos,
                                                   ResourceLocation toDimension,
                                                   double baseRange) {
        // A null tier means the caller does not know it. On the server the target's tier is then
        // read, and if the target chunk is not loaded the check fails.
        return canUseDisplayLinkAntenna(level, fromPos, toPos, toDimension, baseRange, null);
    }

    public static boolean canUseDisplayLinkAntenna(Level level,
                                                   BlockPos fromPos,
                                                   BlockPos toPos,
                                                   ResourceLocation toDimension,
                                                   double baseRange,
                                                   @Nullable AntennaTier attachedTier) {
        if (level == null || fromPos == null || toPos == null || toDimension == null) {
            return false;
        }
        ResourceLocation fromDimension = level.dimension().location();
        boolean crossDimension = !toDimension.equals(fromDimension);
        // A TRT tier known up front links the Overworld and the Nether at once, with no range or
        // chunk checks.
        boolean dimensionBridge = crossDimension
            && attachedTier != null
            && AntennaRange.crossDimEligible(attachedTier, true)
            && AntennaRange.isOverworldNetherPair(fromDimension, toDimension);
        if (dimensionBridge) {
            return true;
        }

        if (level.isClientSide()) {
            if (crossDimension) {
                // The client cannot inspect the target dimension; an unknown tier is allowed
                // here and the server makes the final decision.
                return attachedTier == null || attachedTier.isCrossDimensional()
                    && AntennaRange.isOverworldNetherPair(fromDimension, toDimension);
            }
            // With no known tier the widest one is assumed, so the client does not reject links an
            // antenna could reach. For example, base 16 with a TRT multiplier of 32 gives 512, or
            // 64 when starting in the Nether.
            AntennaTier sameDimensionTier = attachedTier != null ? attachedTier : AntennaTier.TRT;
            boolean fromNether = Level.NETHER.location().equals(fromDimension);
            return AntennaRange.withinRangeSq(fromPos.distSqr(toPos), baseRange, sameDimensionTier, fromNether);
        }

        if (level instanceof ServerLevel fromServerLevel && fromServerLevel.getServer() != null) {
            ServerLevel toServerLevel = fromServerLevel.getServer()
                .getLevel(ResourceKey.create(Registries.DIMENSION, toDimension));
            if (toServerLevel == null) {
                return false;
            }
            // If the target chunk is loaded, the tier fitted at the target decides. Otherwise the
            // caller's tier stands in, and with neither the link is refused.
            boolean chunkLoaded = AntennaRange.isChunkLoaded(toServerLevel, toPos);
            AntennaTier remoteTier = chunkLoaded
                ? getAttachedTier(toServerLevel, toPos)
                : attachedTier;
            if (remoteTier == null) {
                return false;
            }
            // A target reporting NONE is overridden by an attached tier passed by the caller. For
            // example, a caller-side SMALL with a bare target still gets the SMALL multiplier.
            if (remoteTier == AntennaTier.NONE && attachedTier != null && attachedTier.isAttached()) {
                remoteTier = attachedTier;
            }
            // Target chunk not loaded: only a cross-dimensional tier between Overworld and
            // Nether can still reach it.
            if (!chunkLoaded && crossDimension) {
                return remoteTier.isCrossDimensional()
                    && AntennaRange.isOverworldNetherPair(fromServerLevel.dimension(), toServerLevel.dimension());
            }
            // Cross-dimension links ignore baseRange, since canReach only checks tier, dimension
            // pair and loading there. Same-dimension links compare the squared distance with the
            // scaled baseRange.
            return crossDimension
                ? AntennaRange.canReach(fromServerLevel, fromPos, toServerLevel, toPos, remoteTier)
                : AntennaRange.canReach(fromServerLevel, fromPos, toServerLevel, toPos, remoteTier, baseRange);
        }

        // Reached only by a server-side level that is not a ServerLevel or has no server.
        return false;
    }

    /**
     * This is only a distance test: true when the squared distance exceeds baseRange squared, e.g.
     * base 16 at distance 20 gives 400 > 256. The dimension is not considered, and any null
     * argument gives false.
     */
    public static boolean requiresAntennaForSameDimension(Level level,
                                                          BlockPos fromPos,
                                                          BlockPos toPos,
                                                          double baseRange) {
        return level != null && fromPos != null && toPos != null && fromPos.distSqr(toPos) > baseRange * baseRange;
    }
}

/*
 * Attributes a display link to the production detector it points at by resolving the link's
 * target, possibly in another dimension, and reporting the link's own dimension and position to
 * that detector. announce returns true whenever there is nothing to do and false only when the
 * target position is not loaded, so a caller can tell an unloaded target apart from a finished or
 * pointless announce.
 */
package com.alsator.display;

import com.alsator.blockentity.ProductionDetectorBE;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

/**
 * Links display-link feeders to the {@link ProductionDetectorBE} their link targets,
 * so the detector knows which feeders are upstream of it.
 */
public final class InventoryFeeders {

    /**
     * Static helpers only; the private constructor stops instantiation.
     */
    private InventoryFeeders() {
    }

    /**
     * Resolves the announcing feeder's link target and records that feeder as
     * upstream of the target detector. Returns false only when the target position
     * is not loaded.
     */
    public static boolean announce(DisplayLinkBlockEntity link) {
        // Client-side and virtual links are skipped and reported as done.
        if (!(link.getLevel() instanceof ServerLevel feederLevel) || link.isVirtual()) {
            return true;
        }

        ServerLevel level = feederLevel;
        BlockPos targetPos = null;
        ResourceLocation dim = null;
        // A stored target and dimension from the extension take precedence; getTargetPosition is
        // used only when no stored position exists.
        if (link instanceof DisplayLinkDimensionExtension ext) {
            targetPos = ext.createStats$getStoredTargetPos();
            dim = ext.createStats$getTargetDimension();
        }
        if (targetPos == null) {
            targetPos = link.getTargetPosition();
        }
        if (targetPos == null || targetPos.equals(link.getBlockPos())) {
            return true; // no (non-self) target
        }
        // level is swapped to the target dimension, but feederLevel keeps the link's own
        // dimension, which is what acceptFeeder records.
        if (dim != null && !dim.equals(level.dimension().location())) {
            if (level.getServer() == null) {
                return true;
            }
            level = level.getServer().getLevel(ResourceKey.create(Registries.DIMENSION, dim));
            if (level == null) {
                return true; // target dimension missing; nothing to attribute
            }
        }
        if (!level.isLoaded(targetPos)) {
            return false; // target chunk not loaded
        }

        BlockState targetState = level.getBlockState(targetPos);
        // A target on the upper half of a two-block-tall block is moved down one, so the
        // detector's block entity is found from either half.
        if (targetState.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)
                && targetState.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) == DoubleBlockHalf.UPPER) {
            targetPos = targetPos.below();
        }
        // A target that is not a detector still returns true.
        if (level.getBlockEntity(targetPos) instanceof ProductionDetectorBE detector) {
            detector.acceptFeeder(feederLevel.dimension(), link.getBlockPos());
        }
        return true;
    }
}

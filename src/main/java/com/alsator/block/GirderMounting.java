/*
 * Decides whether a block can carry a hanging fixture: it can if its face on the given side is
 * sturdy, or if it is a Create girder whose kind and shaft axis allow that side. The Fixture
 * interface lets a backing block ask whether a neighbouring fixture depends on it, with the side
 * reversed between the two views.
 */
package com.alsator.block;

import com.simibubi.create.content.decoration.girder.GirderBlock;
import com.simibubi.create.content.decoration.girder.GirderEncasedShaftBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * The rule for what fixtures hang on: sturdy faces and Create girders. Fixtures implement
 * {@link Fixture} so they can all be asked the same question about their backing.
 */
public final class GirderMounting {
    private GirderMounting() {}

    /** A block that hangs on a backing block. */
    public interface Fixture {
        /**
         * Is this fixture backed by the block on {@code side}?
         */
        boolean isBackedBy(BlockState state, Direction side);
    }

    /** Which kind of girder a block is, if any. */
    public enum Kind { NONE, GIRDER, ENCASED_SHAFT }

    /** Does {@code pos} hold something that can carry a fixture on {@code side}? */
    public static boolean holds(BlockGetter level, BlockPos pos, Direction side) {
        BlockState state = level.getBlockState(pos);
        // A sturdy face holds everything.
        if (state.isFaceSturdy(level, pos, side)) return true;
        return holdsOnGirder(state, side);
    }

    /**
     * Does the girder side {@code side} hold a fixture?
     */
    public static boolean holdsOnGirder(BlockState girder, Direction side) {
        Kind kind = kindOf(girder);
        // Only an encased shaft carries a shaft axis.
        Direction.Axis axis = kind == Kind.ENCASED_SHAFT
                ? girder.getValue(GirderEncasedShaftBlock.HORIZONTAL_AXIS) : null;
        return faceHolds(kind, axis, side);
    }

    /**
     * Whether a girder of this kind holds a fixture on {@code side}: a plain girder holds on every
     * face, an encased shaft on every face except those along its shaft axis.
     */
    public static boolean faceHolds(Kind kind, @Nullable Direction.Axis axis, Direction side) {
        return switch (kind) {
            // Not a girder: holds nothing.
            case NONE -> false;
            case GIRDER -> true;
            // Example: a shaft along X holds on UP, DOWN, NORTH and SOUTH, but not on EAST or
            // WEST.
            case ENCASED_SHAFT -> side.getAxis().isVertical() || side.getAxis() != axis;
        };
    }

    public static Kind kindOf(BlockState state) {
        // The encased shaft test comes first, so it wins if a block would match both.
        if (state.getBlock() instanceof GirderEncasedShaftBlock) return Kind.ENCASED_SHAFT;
        if (state.getBlock() instanceof GirderBlock) return Kind.GIRDER;
        return Kind.NONE;
    }

    /** Is {@code state} a fixture backed by the block on the side opposite {@code backing}? */
    public static boolean fixtureOn(BlockState state, Direction backing) {
        // backing is the direction from the backing block to the fixture, which is why its
        // opposite is passed. fixtureOn(level, pos, EAST) reads pos.east() and asks whether that
        // block is backed on its WEST side, which is pos.
        return state.getBlock() instanceof Fixture fixture
                && fixture.isBackedBy(state, backing.getOpposite());
    }

    /** Is the block on {@code side} of {@code pos} a fixture backed by {@code pos}? */
    public static boolean fixtureOn(BlockGetter level, BlockPos pos, Direction side) {
        return fixtureOn(level.getBlockState(pos.relative(side)), side);
    }
}

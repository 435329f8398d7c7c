// Stands in for Create's com.simibubi.create.content.decoration.girder.GirderBlock.
package com.simibubi.create.content.decoration.girder;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.Property;

public class GirderBlock extends Block {

    public static final BooleanProperty X = BooleanProperty.create("x");
    public static final BooleanProperty Z = BooleanProperty.create("z");

    public GirderBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /** The girder's state once a block beside it changed: the beam along that side's axis joins a girder on either end. */
    public static BlockState updateState(LevelAccessor level, BlockPos pos, BlockState state, Direction side) {
        if (side.getAxis().isVertical() || !state.hasProperty(X) || !state.hasProperty(Z)) {
            return state;
        }
        boolean joined = level.getBlockState(pos.relative(side)).getBlock() instanceof GirderBlock
                || level.getBlockState(pos.relative(side.getOpposite())).getBlock() instanceof GirderBlock;
        return state.setValue(side.getAxis() == Direction.Axis.X ? X : Z, joined);
    }

    /** The girder's state once the block above or below changed: that end's property follows whether a girder stands there. */
    public static BlockState updateVerticalProperty(LevelAccessor level, BlockPos pos, BlockState state,
            Property<Boolean> property, BlockState sideState, Direction side) {
        return state.hasProperty(property) ? state.setValue(property, sideState.getBlock() instanceof GirderBlock) : state;
    }
}

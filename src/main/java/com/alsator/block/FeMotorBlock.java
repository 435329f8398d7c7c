/*
 * A directional kinetic motor block whose behaviour is fixed by the MotorTier passed at
 * construction. The block state's FACING value drives most of what follows: it picks one of six
 * fixed outline shapes, names the only face with a shaft, and gives the rotation axis. When the
 * block is replaced by a different block, the FeMotorBE is first told to drop its wires and
 * unlink, and then the base class finishes the removal. The tier feeds both the tooltip numbers
 * and the codec, so decoded blocks keep the tier of the instance that produced the codec.
 */
package com.alsator.block;

import com.alsator.blockentity.FeMotorBE;
import com.alsator.power.MotorTier;
import com.alsator.registry.ModBlockEntities;
import com.mojang.serialization.MapCodec;
import com.simibubi.create.content.kinetics.base.DirectionalKineticBlock;
import com.simibubi.create.foundation.block.IBE;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class FeMotorBlock extends DirectionalKineticBlock implements IBE<FeMotorBE> {

    /**
     * Outline for FACING NORTH, built as the union of five boxes in sixteenths of a block; the
     * other five shapes hold the same boxes turned to their own facing.
     */
    private static final VoxelShape NORTH_SHAPE = Shapes.or(
            Block.box(1.0, 0.0, 2.0, 15.0, 1.2, 14.0),
            Block.box(3.5, 1.2, 3.2, 12.5, 3.9, 12.8),
            Block.box(3.3, 3.7, 2.6, 12.7, 12.6, 14.0),
            Block.box(3.0, 2.9, 1.1, 13.0, 12.9, 2.8),
            Block.box(9.4, 11.3, 3.6, 14.5, 13.9, 7.0)
    );

    /**
     * Turned 180 degrees about the vertical axis from NORTH_SHAPE, so each x and z range maps to
     * 16 minus its ends. For example, the north top box at x 9.4–14.5, z 3.6–7.0 becomes x
     * 1.5–6.6, z 9.0–12.4 here.
     */
    private static final VoxelShape SOUTH_SHAPE = Shapes.or(
            Block.box(1.0, 0.0, 2.0, 15.0, 1.2, 14.0),
            Block.box(3.5, 1.2, 3.2, 12.5, 3.9, 12.8),
            Block.box(3.3, 3.7, 2.0, 12.7, 12.6, 13.4),
            Block.box(3.0, 2.9, 13.2, 13.0, 12.9, 14.9),
            Block.box(1.5, 11.3, 9.0, 6.6, 13.9, 12.4)
    );

    /**
     * A quarter turn of NORTH_SHAPE in which the new x is 16 minus the old z and the new z is the
     * old x, so the top box's z 3.6–7.0 becomes x 9.0–12.4.
     */
    private static final VoxelShape EAST_SHAPE = Shapes.or(
            Block.box(2.0, 0.0, 1.0, 14.0, 1.2, 15.0),
            Block.box(3.2, 1.2, 3.5, 12.8, 3.9, 12.5),
            Block.box(2.0, 3.7, 3.3, 13.4, 12.6, 12.7),
            Block.box(13.2, 2.9, 3.0, 14.9, 12.9, 13.0),
            Block.box(9.0, 11.3, 9.4, 12.4, 13.9, 14.5)
    );

    private static final VoxelShape WEST_SHAPE = Shapes.or(
            Block.box(2.0, 0.0, 1.0, 14.0, 1.2, 15.0),
            Block.box(3.2, 1.2, 3.5, 12.8, 3.9, 12.5),
            Block.box(2.6, 3.7, 3.3, 14.0, 12.6, 12.7),
            Block.box(1.1, 2.9, 3.0, 2.8, 12.9, 13.0),
            Block.box(3.6, 11.3, 1.5, 7.0, 13.9, 6.6)
    );

    private static final VoxelShape UP_SHAPE = Shapes.or(
            Block.box(1.0, 2.0, 0.0, 15.0, 14.0, 1.2),
            Block.box(3.5, 3.2, 1.2, 12.5, 12.8, 3.9),
            Block.box(3.3, 2.0, 3.7, 12.7, 13.4, 12.6),
            Block.box(3.0, 13.2, 2.9, 13.0, 14.9, 12.9),
            Block.box(9.4, 9.0, 11.3, 14.5, 12.4, 13.9)
    );

    private static final VoxelShape DOWN_SHAPE = Shapes.or(
            Block.box(1.0, 2.0, 14.8, 15.0, 14.0, 16.0),
            Block.box(3.5, 3.2, 12.1, 12.5, 12.8, 14.8),
            Block.box(3.3, 2.6, 3.4, 12.7, 14.0, 12.3),
            Block.box(3.0, 1.1, 3.1, 13.0, 2.8, 13.1),
            Block.box(9.4, 3.6, 2.1, 14.5, 7.0, 4.7)
    );

    /**
     * Set once per block instance; the tooltip reads it and codec() captures it.
     */
    private final MotorTier tier;

    public FeMotorBlock(BlockBehaviour.Properties properties, MotorTier tier) {
        super(properties);
        this.tier = tier;
    }

    public MotorTier tier() {
        return tier;
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter getter, BlockPos pos, CollisionContext context) {
        // FACING is a full six-way direction, so all six shapes are reachable; NORTH is served by
        // the default branch.
        return switch (state.getValue(FACING)) {
            case SOUTH -> SOUTH_SHAPE;
            case EAST -> EAST_SHAPE;
            case WEST -> WEST_SHAPE;
            case UP -> UP_SHAPE;
            case DOWN -> DOWN_SHAPE;
            default -> NORTH_SHAPE;
        };
    }

    @Override
    public boolean hasShaftTowards(LevelReader world, BlockPos pos, BlockState state, Direction face) {
        // Only the front face takes a shaft; the back and the four sides refuse shaft connections.
        return face == state.getValue(FACING);
    }

    @Override
    public Direction.Axis getRotationAxis(BlockState state) {
        // FACING EAST and FACING WEST both give the X axis, so the motor turns about the line
        // through its shaft.
        return state.getValue(FACING).getAxis();
    }

    @Override
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean isMoving) {
        // This is skipped when only the state changes on the same block, such as a FACING change,
        // so the wires stay in place. It runs before super.onRemove, so the block entity is looked
        // up before the base removal.
        if (!state.is(newState.getBlock())) {
            BlockEntity be = level.getBlockEntity(pos);
            if (be instanceof FeMotorBE motorBE) {
                motorBE.dropWiresAndUnlinkAll();
            }
        }
        super.onRemove(state, level, pos, newState, isMoving);
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip,
                                TooltipFlag flag) {
        // Rated RPM and stress capacity fill the translation's two arguments, and the base block's
        // lines come after this one.
        tooltip.add(Component.translatable("block.create_stats.fe_motor.tooltip",
                        tier.ratedRpm(), tier.stressCapacitySu())
                .withStyle(ChatFormatting.GRAY));
        super.appendHoverText(stack, context, tooltip, flag);
    }

    @Override
    public MapCodec<? extends FeMotorBlock> codec() {
        // The lambda captures this block's tier, because the codec itself carries only block
        // properties.
        return simpleCodec(props -> new FeMotorBlock(props, tier));
    }

    @Override
    public Class<FeMotorBE> getBlockEntityClass() {
        return FeMotorBE.class;
    }

    @Override
    public BlockEntityType<? extends FeMotorBE> getBlockEntityType() {
        return ModBlockEntities.FE_MOTOR.get();
    }
}

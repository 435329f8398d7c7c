/*
 * A security sensor (motion, tamper, fire or water; one block per SensorKind). It mounts on any face
 * and FACING points away from its mount, the way its lens looks. The block carries its kind, which
 * the SecuritySensorBE reads back through kindOf for its range and load priority. Only the server
 * ticks the block entity.
 */
package com.alsator.block;

import com.alsator.blockentity.SecuritySensorBE;
import com.alsator.registry.ModBlockEntities;
import com.alsator.security.SensorKind;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DirectionalBlock;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public class SecuritySensorBlock extends DirectionalBlock implements EntityBlock {

    /** The sensor body as drawn looking up from a floor mount, turned to FACING by LampShapes. */
    private static final VoxelShape UP_SHAPE = Block.box(4, 0, 4, 12, 5, 12);

    private final SensorKind kind;

    public SecuritySensorBlock(BlockBehaviour.Properties props, SensorKind kind) {
        super(props);
        this.kind = kind;
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.UP));
    }

    public SensorKind kind() {
        return kind;
    }

    /** The kind of the sensor in this state, or null when it is no sensor. */
    @Nullable
    public static SensorKind kindOf(BlockState state) {
        return state.getBlock() instanceof SecuritySensorBlock sensor ? sensor.kind : null;
    }

    @Override
    protected MapCodec<? extends DirectionalBlock> codec() {
        return simpleCodec(p -> new SecuritySensorBlock(p, kind));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        return defaultBlockState().setValue(FACING, ctx.getClickedFace());
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return LampShapes.rotate(UP_SHAPE, state.getValue(FACING));
    }

    @Override
    @Nullable
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new SecuritySensorBE(ModBlockEntities.SECURITY_SENSOR.get(), pos, state);
    }

    @Override
    @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        if (level.isClientSide() || type != ModBlockEntities.SECURITY_SENSOR.get()) return null;
        return (lvl, p, st, be) -> ((SecuritySensorBE) be).tick();
    }
}

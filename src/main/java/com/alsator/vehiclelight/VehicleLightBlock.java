/*
 * Defines the placeable lamp block: one class covers every VehicleLightKind, and its state carries
 * a facing and a glow. The glow drives the light level through the kind's emission values.
 * Placement points the lamp out of the clicked face, and its shape is the kind's cached upward
 * shape rotated to that facing. On the server, a block entity of the VEHICLE_LIGHT type is ticked
 * through its serverTick method.
 */
package com.alsator.vehiclelight;

import com.alsator.block.LampShapes;
import com.alsator.registry.ModBlockEntities;
import com.alsator.util.CreateStatsTooltipHelper;
import com.simibubi.create.content.equipment.wrench.IWrenchable;

import java.util.List;
import java.util.function.ToIntFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * A vehicle lamp. One block class serving every kind through a {@link
 * VehicleLightKind}.
 *
 * <p>Its light level follows the {@code glow} property.
 */
public class VehicleLightBlock extends Block implements EntityBlock, IWrenchable {

    public static final DirectionProperty FACING = BlockStateProperties.FACING;
    /**
     * Serialised as off, dim or bright through VehicleLightGlow's names.
     */
    public static final EnumProperty<VehicleLightGlow> GLOW = EnumProperty.create("glow", VehicleLightGlow.class);

    /**
     * Fixed at construction; each block instance stands for one kind, and both shape and light
     * depend on it.
     */
    private final VehicleLightKind kind;

    public VehicleLightBlock(BlockBehaviour.Properties properties, VehicleLightKind kind) {
        super(properties);
        this.kind = kind;
        // New blocks start facing up and unlit; placement changes only the facing, so GLOW stays
        // OFF until something else sets it.
        registerDefaultState(defaultBlockState().setValue(FACING, Direction.UP).setValue(GLOW, VehicleLightGlow.OFF));
    }

    /** The light level function for blocks of this kind. */
    public static ToIntFunction<BlockState> emission(VehicleLightKind kind) {
        // The function reads GLOW, so it expects states of this block; e.g. a WHITE state with
        // GLOW DIM yields 10, with BRIGHT 14.
        return state -> kind.emission(state.getValue(GLOW));
    }

    public VehicleLightKind kind() {
        return kind;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, GLOW);
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return defaultBlockState().setValue(FACING, context.getClickedFace());
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Rotating one up-facing shape per kind keeps every facing consistent with the geometry in
        // VehicleLightKind.
        return LampShapes.rotate(VehicleLightShapes.up(kind), state.getValue(FACING));
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return ModBlockEntities.VEHICLE_LIGHT.create(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // No ticker on the client, so serverTick runs only on the server.
        if (level.isClientSide()) return null;
        // The type check guards the cast; any other block entity type gets no ticker.
        return type == ModBlockEntities.VEHICLE_LIGHT.get()
                ? (lvl, pos, st, be) -> ((VehicleLightBE) be).serverTick()
                : null;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        // The tooltip is keyed by the item's description id, not by the kind.
        CreateStatsTooltipHelper.addStageLightTooltip(tooltip, stack.getItem().getDescriptionId());
    }
}

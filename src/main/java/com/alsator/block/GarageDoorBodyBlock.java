/*
 * Defines the curtain cell placed below a garage door header: a thin slab whose shape, collision,
 * pathing and light all follow the OPEN state property. Clicks and goggle lookups are forwarded to
 * GarageDoorHeaderBlock, which finds the controlling GarageDoorBE. The cell drops nothing and
 * takes its piston reaction from SecurityImmobility.
 */
package com.alsator.block;

import com.alsator.blockentity.GarageDoorBE;
import com.alsator.security.SecurityImmobility;
import com.mojang.serialization.MapCodec;
import com.simibubi.create.api.equipment.goggles.IProxyHoveringInformation;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A cell of the garage door's curtain below the header. The body owns no
 * state of its own: right-click and goggle information are delegated to the
 * controller found through {@link GarageDoorHeaderBlock}, and its push
 * reaction is {@link com.alsator.security.SecurityImmobility#REACTION}.
 */
public class GarageDoorBodyBlock extends HorizontalDirectionalBlock implements IProxyHoveringInformation {

    /**
     * Rebuilds the block from its properties alone, since FACING and OPEN live in the block state
     * rather than in codec fields.
     */
    public static final MapCodec<GarageDoorBodyBlock> CODEC = simpleCodec(GarageDoorBodyBlock::new);

    /** Whether the curtain is open; an open cell has no shape. */
    public static final BooleanProperty OPEN = BooleanProperty.create("open");

    /** Curtain slab depth range within the cell, in texels. */
    public static final float CURTAIN_Z0 = 6.0F;
    public static final float CURTAIN_Z1 = 10.0F;

    /**
     * Built once, for the four horizontal facings only; getShape looks up by FACING, which
     * HorizontalDirectionalBlock keeps horizontal.
     */
    private static final Map<Direction, VoxelShape> SHUT = new EnumMap<>(Direction.class);
    static {
        for (Direction plane : Direction.Plane.HORIZONTAL) {
            SHUT.put(plane, rotate(CURTAIN_Z0, CURTAIN_Z1, plane));
        }
    }

    /** The closed curtain slab, turned to the facing. */
    private static VoxelShape rotate(double z0, double z1, Direction facing) {
        // With CURTAIN_Z0 at 6 and CURTAIN_Z1 at 10, the slab spans texels 6..10 on the depth
        // axis. SOUTH mirrors this to 16-10..16-6, which is the same 6..10, and WEST and EAST
        // place it on the x axis. The slab therefore always sits in the middle of the cell and
        // covers its full width and height.
        return switch (facing) {
            case SOUTH -> Block.box(  0,   0, 16 - z1, 16, 16, 16 - z0);
            case WEST  -> Block.box(      z0, 0,     0,      z1, 16, 16);
            case EAST  -> Block.box(16 - z1, 0,     0, 16 - z0, 16, 16);
            default    -> Block.box(  0,   0,       z0, 16, 16,       z1);
        };
    }

    public GarageDoorBodyBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Closed by default.
        registerDefaultState(stateDefinition.any()
            .setValue(FACING, Direction.NORTH)
            .setValue(OPEN, false));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Both properties must be declared here, or the setValue calls in the constructor would be
        // rejected as unknown properties.
        builder.add(FACING, OPEN);
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return state.getValue(OPEN) ? Shapes.empty() : SHUT.get(state.getValue(FACING));
    }

    @Override
    public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        // Collision reuses the outline, so an open cell, whose shape is empty, lets entities walk
        // through the doorway.
        return getShape(state, level, pos, ctx);
    }

    /** Mobs may path through only an open curtain. */
    @Override
    protected boolean isPathfindable(BlockState state, PathComputationType type) {
        return state.getValue(OPEN);
    }

    // A closed curtain blocks light; an open one lets it through.
    @Override
    protected int getLightBlock(BlockState state, BlockGetter level, BlockPos pos) {
        return state.getValue(OPEN) ? 0 : 15;
    }

    @Override
    protected boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos) {
        // Skylight passes only while the curtain is open, matching getLightBlock's 0 versus 15.
        return state.getValue(OPEN);
    }

    /** The body drops nothing. */
    @Override
    public List<ItemStack> getDrops(BlockState state, LootParams.Builder params) {
        return List.of();
    }

    /** Goggle information comes from the controller, if one is found. */
    @Override
    public BlockPos getInformationSource(Level level, BlockPos pos, BlockState state) {
        GarageDoorBE be = GarageDoorHeaderBlock.controllerFrom(level, pos, state);
        // Without a controller the cell names its own position, so goggles then look at this cell
        // itself.
        return be == null ? pos : be.getBlockPos();
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // Every cell answers a click through the header's use with its own position and state, so
        // clicks on the curtain take the same path as clicks on the header.
        return GarageDoorHeaderBlock.use(level, pos, state, player);
    }

    @Override
    public PushReaction getPistonPushReaction(BlockState state) {
        return SecurityImmobility.REACTION;
    }

}

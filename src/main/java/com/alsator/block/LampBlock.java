/*
 * Defines a lamp block whose state records which way it points, whether it is lit, a dye colour
 * and a dimming step, plus a quarter-turn spin for the Spun subclass. Placing it points the lamp
 * away from the clicked face, dyes recolour it on the server, and a wrench advances the spin. The
 * hitbox comes from one shape authored pointing up, which LampShapes turns to the current facing
 * and spin. Light output is derived from LIT and DIM through emission, and a server-only ticker
 * drives LampBE.
 */
package com.alsator.block;

import com.alsator.blockentity.LampBE;
import com.alsator.power.FeRates;
import com.alsator.registry.ModBlockEntities;
import com.alsator.util.CreateStatsTooltipHelper;
import com.simibubi.create.content.equipment.wrench.IWrenchable;

import java.util.List;
import java.util.function.ToIntFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.DyeItem;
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
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * A mountable, dyeable, dimmable lamp. It faces away from the surface it was placed on, and its
 * block entity ticks on the server.
 *
 * <p>A {@link Spun} variant carries a {@link #SPIN} property for fittings that can also turn
 * about their mount axis; the wrench turns them a quarter at a time.</p>
 */
public class LampBlock extends Block implements EntityBlock, IWrenchable, GirderMounting.Fixture {

    public static final DirectionProperty FACING = BlockStateProperties.FACING;
    public static final BooleanProperty LIT = BlockStateProperties.LIT;
    public static final EnumProperty<DyeColor> COLOR = EnumProperty.create("color", DyeColor.class);

    /**
     * Dimming step, an index into {@link #DIM_FRACTION}.
     */
    public static final IntegerProperty DIM = IntegerProperty.create("level", 0, 9);

    /**
     * Spin quarter for lamps that turn about the mount axis. Only {@link Spun} carries
     * the property. The shape is authored at spin 0; {@link #getShape} rotates it.
     */
    public static final IntegerProperty SPIN = IntegerProperty.create("spin", 0, 3);

    /** Brightness fraction for each {@link #DIM level}. */
    public static final float[] DIM_FRACTION = {
            0.10f, 0.20f, 0.30f, 0.40f, 0.50f, 0.60f, 0.70f, 0.80f, 0.90f, 1.00f};

    /** Light level of a lamp with the given full brightness: 0 when unlit, otherwise at least 1. */
    public static ToIntFunction<BlockState> emission(int max) {
        // Math.round on a float returns an int, and the floor of 1 keeps a lit lamp at its lowest
        // step from going dark: with max 4 at step 0, round(0.4) = 0 is raised to 1, while with
        // max 15, step 0 gives round(1.5) = 2 and step 9 gives 15.
        return state -> {
            if (!state.getValue(LIT)) return 0;
            return Math.max(1, Math.round(max * DIM_FRACTION[state.getValue(DIM)]));
        };
    }

    /** Brightness fraction of an arbitrary state, or 1 when it carries no dimming property. */
    public static float dimFraction(BlockState state) {
        // The hasProperty guard lets callers pass any block's state, since getValue on a property
        // the state lacks would throw.
        return state.hasProperty(DIM) ? DIM_FRACTION[state.getValue(DIM)] : 1f;
    }

    /** Spin quarter, or 0 for lamps that carry no spin property. */
    public static int spin(BlockState state) {
        return state.hasProperty(SPIN) ? state.getValue(SPIN) : 0;
    }

    /**
     * Hitbox for the UP facing at spin 0; LampShapes derives and caches every other orientation
     * per shape instance, so reusing a LampShapes constant shares one table.
     */
    private final VoxelShape upShape;

    public LampBlock(Properties props, VoxelShape upShape, int light) {
        super(props);
        this.upShape = upShape;
        // The default is an upright, unlit, white lamp at the last DIM step, which maps to full
        // brightness (1.00).
        registerDefaultState(defaultBlockState().setValue(FACING, Direction.UP).setValue(LIT, false)
                .setValue(COLOR, DyeColor.WHITE).setValue(DIM, DIM_FRACTION.length - 1));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
        b.add(FACING, LIT, COLOR, DIM);
    }

    @Override
    public @Nullable BlockState getStateForPlacement(BlockPlaceContext ctx) {
        Direction face = ctx.getClickedFace();
        // Facing is the clicked face, so a lamp clicked onto a ceiling's underside faces DOWN and
        // one on a floor faces UP.
        BlockState state = defaultBlockState().setValue(FACING, face).setValue(LIT, false);
        // Only Spun states carry SPIN, and setting it on a plain lamp's state would throw, so
        // plain lamps return here.
        if (!state.hasProperty(SPIN)) return state;
        // The starting spin is computed by MountedPart.spinTowards from the clicked face and the
        // horizontal direction pointing back toward the placer.
        return state.setValue(SPIN, MountedPart.spinTowards(face, ctx.getHorizontalDirection().getOpposite()));
    }

    // Wrenching turns the lamp a quarter about its mount axis, whichever face was targeted.
    @Override
    public BlockState getRotatedBlockState(BlockState state, Direction ignored) {
        if (!state.hasProperty(SPIN)) return state;
        // Cycles 0, 1, 2, 3 and back to 0, so four wrench uses return the lamp to where it
        // started.
        return state.setValue(SPIN, (state.getValue(SPIN) + 1) % 4);
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return LampShapes.rotate(upShape, state.getValue(FACING), spin(state));
    }

    @Override
    public boolean isBackedBy(BlockState state, Direction backing) {
        // A lamp is backed by the face it is mounted against: one facing UP sits on the block
        // below, so only DOWN backs it.
        return state.getValue(FACING) == backing.getOpposite();
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level,
                                              BlockPos pos, Player player, InteractionHand hand,
                                              BlockHitResult hit) {
        if (stack.getItem() instanceof DyeItem dye) {
            // A dye matching the current colour passes on, so no dye is spent for no change.
            if (state.getValue(COLOR) == dye.getDyeColor()) return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
            // Only the server writes the new state and takes the dye; UPDATE_ALL sends the change
            // to clients and notifies neighbours.
            if (!level.isClientSide()) {
                level.setBlock(pos, state.setValue(COLOR, dye.getDyeColor()), Block.UPDATE_ALL);
                if (!player.getAbilities().instabuild) stack.shrink(1);
            }
            // sidedSuccess gives SUCCESS on the client, which swings the arm, and CONSUME on the
            // server.
            return ItemInteractionResult.sidedSuccess(level.isClientSide());
        }
        return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return ModBlockEntities.LAMP.create(pos, state);
    }

    @Override
    public @Nullable <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // There is no ticker on the client and none for any other block entity type, so the cast
        // below only sees entities of the LAMP type.
        if (level.isClientSide() || type != ModBlockEntities.LAMP.get()) return null;
        return (lvl, p, st, be) -> ((LampBE) be).tick();
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext ctx, List<Component> tip, TooltipFlag flag) {
        // The tooltip line shows the lamp's power draw, formatted per tick by FeRates from
        // LampBE.drawPerTick().
        CreateStatsTooltipHelper.addBlockTooltip(tip, stack.getItem().getDescriptionId(),
                List.of(CreateStatsTooltipHelper.spec("tooltip.create_stats.lamp_draw",
                        FeRates.perTick(LampBE.drawPerTick()))));
    }

    /** A lamp that also turns about the mount axis. */
    public static class Spun extends LampBlock {
        public Spun(Properties props, VoxelShape upShape, int light) {
            super(props, upShape, light);
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
            super.createBlockStateDefinition(b);
            // SPIN is added on top of the parent's properties, which is why LampBlock checks
            // hasProperty(SPIN) before reading or setting it.
            b.add(SPIN);
        }
    }
}

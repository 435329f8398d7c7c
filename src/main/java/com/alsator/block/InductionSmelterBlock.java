/*
 * Runs a furnace-like block with a horizontal facing and two boolean states, HOT and WORKING,
 * while the inventory, damper and batch progress live in InductionSmelterBE. A right-click is
 * routed by where it lands: a hit inside a small rectangle on the front face cycles the damper on
 * the server, and any other hit opens the block entity's menu for a server player. Comparator
 * output follows the block entity's batch fraction. Client particles and sounds read only the HOT
 * and WORKING states, and the ticker sends client and server ticks to separate block entity
 * methods.
 */
package com.alsator.block;

import com.alsator.blockentity.InductionSmelterBE;
import com.alsator.registry.ModBlockEntities;
import com.alsator.util.CreateStatsTooltipHelper;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Induction smelter.
 *
 * <p><b>Controls:</b> <b>Right-click the front lever</b> to cycle the air damper;
 * right-clicking anywhere else opens the GUI.
 */
public class InductionSmelterBlock extends Block implements EntityBlock {

    /** Heated. */
    public static final BooleanProperty HOT = BooleanProperty.create("hot");
    /** Working; raises the light level and the effects while hot. */
    public static final BooleanProperty WORKING = BooleanProperty.create("working");

    public InductionSmelterBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The default state faces north, cold and idle; placement changes only the facing, so a
        // new smelter always starts cold.
        registerDefaultState(
                defaultBlockState().setValue(HorizontalDirectionalBlock.FACING, Direction.NORTH)
                        .setValue(HOT, false).setValue(WORKING, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(HorizontalDirectionalBlock.FACING, HOT, WORKING);
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The front faces back toward the placing player, so the lever side is the one they were
        // looking at.
        return defaultBlockState().setValue(HorizontalDirectionalBlock.FACING,
                context.getHorizontalDirection().getOpposite());
    }

    /** Light level: 0 when cold, 5 when hot, 9 while hot and working. */
    public static int getLight(BlockState state) {
        // WORKING is ignored while cold, so a state with WORKING true and HOT false still gives 0.
        if (!state.getValue(HOT))
            return 0;
        return state.getValue(WORKING) ? 9 : 5;
    }

    // Front lever hit zone in 1/16 block units, measured in the north-facing frame.
    private static final double[] LEVER_ZONE = { 11.5, 4, 16, 9.5 }; // xMin,yMin,xMax,yMax

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        // With no block entity of this type there is no damper or menu, so the click passes.
        if (!(level.getBlockEntity(pos) instanceof InductionSmelterBE smelter))
            return InteractionResult.PASS;

        // Lever on the front: cycle the damper.
        if (onLever(state, pos, hit)) {
            // The client only reports success; the damper changes on the server, which plays the
            // click for everyone nearby.
            if (level.isClientSide)
                return InteractionResult.SUCCESS;
            int phase = smelter.cycleDamper();
            // Pitch rises with the returned phase, for example 0.7 at phase 0 and 1.14 at phase 2.
            level.playSound(null, pos, SoundEvents.LEVER_CLICK, SoundSource.BLOCKS, 0.6F, 0.7F + 0.22F * phase);
            return InteractionResult.CONSUME;
        }

        if (level.isClientSide)
            return InteractionResult.SUCCESS;

        // The menu is opened only for a server player, and the block position is handed to it with
        // the menu.
        if (player instanceof ServerPlayer sp)
            sp.openMenu(smelter, pos);
        return InteractionResult.CONSUME;
    }

    /** Whether the hit lands on the lever zone of the front face. */
    private static boolean onLever(BlockState state, BlockPos pos, BlockHitResult hit) {
        Direction facing = state.getValue(HorizontalDirectionalBlock.FACING);
        // Only the face the block points toward can hold the lever, so hits on the sides, top or
        // back never count.
        if (hit.getDirection() != facing)
            return false;
        // The hit point is made relative to the block's lower corner, giving components from 0 to
        // 1.
        Vec3 l = hit.getLocation().subtract(Vec3.atLowerCornerOf(pos));
        // Centre x/z on the block, then turn back to the north-facing frame one quarter turn per step.
        double sx = l.x * 16 - 8, sz = l.z * 16 - 8;
        // Each step turns (sx, sz) into (sz, -sx). For an east-facing block, a hit at z 0.8 on the
        // east face gives sz 4.8, one step turns that into sx 4.8, and rx becomes 12.8, which lies
        // inside the lever range.
        int rot = facing == Direction.SOUTH ? 2 : facing == Direction.WEST ? 3 : facing == Direction.EAST ? 1 : 0;
        for (int i = 0; i < rot; i++) {
            double t = sx;
            sx = sz;
            sz = -t;
        }
        // Height needs no turning because the rotation is about the vertical axis, so ry is simply
        // the hit height in sixteenths.
        double rx = sx + 8, ry = l.y * 16;
        // All four bounds are inclusive.
        return rx >= LEVER_ZONE[0] && rx <= LEVER_ZONE[2] && ry >= LEVER_ZONE[1] && ry <= LEVER_ZONE[3];
    }

    @Override
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // Contents drop only when the block changes type, so FACING, HOT or WORKING updates never
        // empty the inventory.
        if (state.getBlock() != newState.getBlock() && level.getBlockEntity(pos) instanceof InductionSmelterBE be)
            be.dropContents();
        // The drop runs before super, because the vanilla removal discards the block entity when
        // the block type changes.
        super.onRemove(state, level, pos, newState, moved);
    }

    // ---- comparator / analog output (batch progress) ----

    @Override
    public boolean hasAnalogOutputSignal(BlockState state) {
        return true;
    }

    @Override
    public int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos) {
        if (!(level.getBlockEntity(pos) instanceof InductionSmelterBE be))
            return 0;
        float frac = be.batchFraction();
        // No progress gives 0, and anything above 0 maps to 1 through 15: a fraction of 0.5 gives
        // 8, 1.0 gives 15, and a tiny fraction still gives 1.
        return frac <= 0f ? 0 : 1 + Math.round(frac * 14f);
    }

    // ---- client effects while hot / working ----

    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        // A cold smelter shows no effects at all.
        if (!state.getValue(HOT))
            return;
        boolean working = state.getValue(WORKING);
        double cx = pos.getX() + 0.5;
        double cz = pos.getZ() + 0.5;
        double top = pos.getY() + 1.0;

        // Rising smoke from the top; denser when actively working.
        if (random.nextInt(working ? 3 : 8) == 0) {
            // Smoke appears on one in three animate ticks while working and one in eight
            // otherwise, within 0.16 of the centre, rising at 0.015 to 0.035.
            level.addParticle(ParticleTypes.SMOKE,
                    cx + (random.nextDouble() - 0.5) * 0.32, top,
                    cz + (random.nextDouble() - 0.5) * 0.32,
                    0, 0.015 + random.nextDouble() * 0.02, 0);
        }

        // Furnace crackle while working.
        if (working && random.nextInt(9) == 0) {
            // A local sound only, heard on this client, on about one in nine animate ticks.
            level.playLocalSound(cx, pos.getY() + 0.6, cz, SoundEvents.BLASTFURNACE_FIRE_CRACKLE,
                    SoundSource.BLOCKS, 0.22F, 1.6F, false);
        }
    }

    // ---- block entity wiring ----

    @Override
    @Nullable
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // The block entity comes from the registered INDUCTION_SMELTER type.
        return ModBlockEntities.INDUCTION_SMELTER.create(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
                                                                  BlockEntityType<T> type) {
        // Other block entity types get no ticker, which also makes the casts below match the type.
        if (type != ModBlockEntities.INDUCTION_SMELTER.get())
            return null;
        if (level.isClientSide)
            return (lv, p, st, be) -> ((InductionSmelterBE) be).clientTick();
        return (lv, p, st, be) -> ((InductionSmelterBE) be).tick();
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        // The tooltip uses a fixed translation key, not the stack's own description id.
        CreateStatsTooltipHelper.addBlockTooltip(tooltip, "block.create_stats.induction_smelter");
    }
}

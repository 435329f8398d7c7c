/*
 * Thin wall-mounted calculator panel whose block entity links into a larger multiblock controller;
 * a click on the front face becomes a normalized position across the whole wall, which resolves to
 * either the display or a button. Placement and removal both notify the block entity so the wall
 * is detected again. Sneak-placing extends a single row or column of panels, drawing blocks from
 * the player's inventory unless in creative mode. The shared projection dotAlongAxis lets
 * placement, fill and hit resolution all measure positions along the wall the same way.
 */
package com.alsator.block;

import com.alsator.blockentity.CalculatorBE;
import com.alsator.item.StatsConfiguratorItem;
import com.alsator.registry.ModBlockEntities;
import com.alsator.util.CalculatorLayout;
import com.alsator.util.ClientScreenAccess;
import com.alsator.util.CreateStatsTooltipHelper;
import com.mojang.serialization.MapCodec;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * One face of a fused calculator wall. The real calculator lives in the controller block-entity.
 */
public class CalculatorBlock extends HorizontalDirectionalBlock implements EntityBlock {

    /**
     * Reuses the inherited horizontal facing property, so the state definition and placement logic
     * share one property.
     */
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;

    /**
     * Each shape is a 3-pixel slab pressed against the block side named by the facing; NORTH, for
     * example, occupies z 0 to 3.
     */
    private static final VoxelShape SHAPE_NORTH = Block.box(0, 0, 0, 16, 16, 3);
    private static final VoxelShape SHAPE_SOUTH = Block.box(0, 0, 13, 16, 16, 16);
    private static final VoxelShape SHAPE_EAST = Block.box(13, 0, 0, 16, 16, 16);
    private static final VoxelShape SHAPE_WEST = Block.box(0, 0, 0, 3, 16, 16);

    /** How far, in blocks, a sneak-placed panel looks across a gap for the next panel of its line. */
    private static final int FILL_REACH = 8;

    public CalculatorBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return simpleCodec(CalculatorBlock::new);
    }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Facing is the player's horizontal look direction, so the slab sits on the far side of
        // the block and its inner surface faces the player.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection());
    }

    @Override public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return switch (state.getValue(FACING)) {
            case SOUTH -> SHAPE_SOUTH;
            case EAST -> SHAPE_EAST;
            case WEST -> SHAPE_WEST;
            default -> SHAPE_NORTH;
        };
    }

    @Override protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level,
            BlockPos pos, Player player, InteractionHand hand, BlockHitResult result) {
        // Letting the configurator pass through keeps its own item handling in charge instead of
        // pressing a button.
        if (stack.getItem() instanceof StatsConfiguratorItem) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }

        // Only the side pointing back toward the player counts as the front; hits on the edges or
        // back fall through, as do positions whose block entity is not a CalculatorBE.
        if (result.getDirection() != state.getValue(FACING).getOpposite() || !(level.getBlockEntity(pos) instanceof CalculatorBE be)) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }

        // All layout maths and button presses go through the controller, so any panel in the wall
        // acts on the same calculator.
        CalculatorBE controllerBE = be.getControllerBE();

        CalculatorLayout.FaceTarget target = resolveFaceTarget(controllerBE, pos, result.getLocation(),
                state.getValue(FACING));
        // The sound plays on the server with a null player so every nearby client hears it, while
        // the screen opens only on the client with this panel's block entity.
        if (target.isDisplay()) {
            if (!level.isClientSide()) {
                level.playSound(null, controllerBE.getBlockPos(), SoundEvents.STONE_BUTTON_CLICK_ON,
                        SoundSource.BLOCKS, 0.25f, 1.35f);
            }
            if (level.isClientSide()) {
                ClientScreenAccess.openCalculator(be);
            }
            return ItemInteractionResult.sidedSuccess(level.isClientSide());
        }

        if (!target.isButton()) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }

        // The press is applied only on the server; when the controller refuses it, the player sees
        // a red action-bar message and the interaction fails without a click sound.
        if (!level.isClientSide()) {
            if (!controllerBE.pressFaceButton(target.getToken())) {
                player.displayClientMessage(Component.translatable("message.create_stats.calculator.controller_unavailable")
                        .withStyle(ChatFormatting.RED), true);
                return ItemInteractionResult.FAIL;
            }

            level.playSound(null, controllerBE.getBlockPos(), SoundEvents.STONE_BUTTON_CLICK_ON,
                    SoundSource.BLOCKS, 0.3f, 1.7f);
        }

        return ItemInteractionResult.sidedSuccess(level.isClientSide());
    }

    /**
     * Maps a hit to wall-relative coordinates: u runs along the facing's clockwise direction from
     * the controller position and v runs upward from it, both in blocks, with the hit's fraction
     * inside the block added. Each is divided by the wall size, and v is flipped so 0 is the top;
     * clamping below 1 keeps the far edge inside the layout. Example: width 3, height 2, a hit
     * halfway across the panel one block along, 0.25 up the upper row gives u 1.5 so 0.5, and v
     * 1.25 so 1 minus 0.625 = 0.375.
     */
    private static CalculatorLayout.FaceTarget resolveFaceTarget(CalculatorBE be, BlockPos pos, Vec3 hit,
            Direction facing) {
        Direction horizontal = facing.getClockWise();
        BlockPos origin = be.getControllerPos();
        int originHorizontal = dotAlongAxis(origin, horizontal);
        double u = (dotAlongAxis(pos, horizontal) - originHorizontal)
                + fractionAlongAxis(hit, pos, horizontal);
        double v = (pos.getY() - origin.getY()) + (hit.y - pos.getY());
        double width = be.getMultiblockWidth();
        double height = be.getMultiblockHeight();
        return CalculatorLayout.resolve(
                Mth.clamp(u / width, 0, 0.999999),
                Mth.clamp(1.0 - v / height, 0, 0.999999));
    }

    /**
     * Returns how far the hit lies into the block in the given direction, flipping the local
     * coordinate for NORTH and WEST so the fraction grows the same way dotAlongAxis does. The
     * default branch covers vertical directions, which a clockwise turn of a horizontal facing
     * never yields.
     */
    private static double fractionAlongAxis(Vec3 hit, BlockPos pos, Direction horizontal) {
        double localX = hit.x - pos.getX();
        double localZ = hit.z - pos.getZ();
        return switch (horizontal) {
            case SOUTH -> localZ;
            case NORTH -> 1.0 - localZ;
            case EAST -> localX;
            case WEST -> 1.0 - localX;
            default -> 0;
        };
    }

    @Override public void appendHoverText(ItemStack stack, Item.TooltipContext context,
            List<Component> tooltip, TooltipFlag flag) {
        CreateStatsTooltipHelper.addBlockTooltip(tooltip, "block.create_stats.calculator");
    }

    @Nullable @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new CalculatorBE(ModBlockEntities.CALCULATOR.get(), pos, state);
    }

    /**
     * Skipping same-block replacements means only a real placement, not a state change, triggers
     * multiblock detection, and only on the server.
     */
    @Override protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean moved) {
        super.onPlace(state, level, pos, oldState, moved);
        if (level.isClientSide() || state.is(oldState.getBlock())) {
            return;
        }
        if (level.getBlockEntity(pos) instanceof CalculatorBE be) {
            be.detectAndFormMultiblock();
        }
    }

    /**
     * Sneak-placing by a player starts an auto-fill of the row or column the new panel joins;
     * other placers and non-sneaking placement do nothing extra.
     */
    @Override public void setPlacedBy(Level level, BlockPos pos, BlockState state,
            @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        if (level.isClientSide() || !(placer instanceof Player player)) {
            return;
        }
        if (!player.isShiftKeyDown()) {
            return;
        }

        Direction facing = state.getValue(FACING);
        Direction horizontal = facing.getClockWise();

        // Walk the panels this calculator lines up with: every horizontal/vertical neighbour
        // sharing the same facing, including those past a replaceable gap.
        Set<BlockPos> region = new HashSet<>();
        Queue<BlockPos> frontier = new LinkedList<>();
        region.add(pos);
        frontier.add(pos);
        // Breadth-first flood over the four in-plane directions, stepping over replaceable
        // positions closer than FILL_REACH; the region set doubles as the visited set, so each
        // position is added once.
        while (!frontier.isEmpty()) {
            BlockPos current = frontier.poll();
            for (Direction direction : new Direction[] {
                    horizontal, horizontal.getOpposite(), Direction.UP, Direction.DOWN }) {
                BlockPos neighbour = current.relative(direction);
                while (current.distManhattan(neighbour) < FILL_REACH && !region.contains(neighbour)
                        && !(level.getBlockEntity(neighbour) instanceof CalculatorBE)
                        && level.getBlockState(neighbour).canBeReplaced()) {
                    neighbour = neighbour.relative(direction);
                }
                if (region.contains(neighbour)) {
                    continue;
                }
                BlockEntity neighbourBE = level.getBlockEntity(neighbour);
                if (!(neighbourBE instanceof CalculatorBE)) {
                    continue;
                }
                BlockState neighbourState = neighbourBE.getBlockState();
                // Neighbours facing another way count as a different wall and are not followed.
                if (!neighbourState.hasProperty(FACING) || neighbourState.getValue(FACING) != facing) {
                    continue;
                }
                region.add(neighbour);
                frontier.add(neighbour);
            }
        }

        // A lone panel has no row or column to extend.
        if (region.size() < 2) {
            return;
        }

        // Bounding box of the gathered panels.
        BlockPos anchor = region.iterator().next();
        // Any member works as the anchor because only offsets relative to it are used; offsets
        // along the wall come from dotAlongAxis, so they grow in the clockwise direction.
        int anchorH = dotAlongAxis(anchor, horizontal);
        int anchorY = anchor.getY();
        int minH = Integer.MAX_VALUE;
        int maxH = Integer.MIN_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxY = Integer.MIN_VALUE;
        for (BlockPos member : region) {
            int offsetH = dotAlongAxis(member, horizontal) - anchorH;
            int offsetY = member.getY() - anchorY;
            minH = Math.min(minH, offsetH);
            maxH = Math.max(maxH, offsetH);
            minY = Math.min(minY, offsetY);
            maxY = Math.max(maxY, offsetY);
        }
        // flat means a single row; the guard after it stops when the region spans more than one
        // row and more than one column at once.
        boolean flat = minY == maxY;
        if (!(minH == maxH || minY == maxY)) {
            return; // only a single row or column is auto-filled
        }

        // Replaceable gaps within the span of the row or column.
        List<BlockPos> spots = new ArrayList<>();
        // Candidates are the positions within the row's or column's span that are not already
        // panels and are replaceable, listed in increasing offset order.
        if (flat) {
            for (int h = minH; h <= maxH; h++) {
                BlockPos candidate = anchor.relative(horizontal, h).above(minY);
                if (!region.contains(candidate) && level.getBlockState(candidate).canBeReplaced()) {
                    spots.add(candidate);
                }
            }
        } else {
            for (int y = minY; y <= maxY; y++) {
                BlockPos candidate = anchor.relative(horizontal, minH).above(y);
                if (!region.contains(candidate) && level.getBlockState(candidate).canBeReplaced()) {
                    spots.add(candidate);
                }
            }
        }

        if (spots.isEmpty()) {
            return;
        }

        // The budget equals the number of spots in creative mode; otherwise it is the total count
        // of this block's item across all inventory slots.
        ItemStack blockStack = new ItemStack(this);
        boolean creative = player.getAbilities().instabuild;
        int budget = creative ? spots.size() : 0;
        if (!creative) {
            for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
                ItemStack inSlot = player.getInventory().getItem(slot);
                if (inSlot.getItem() == blockStack.getItem()) {
                    budget += inSlot.getCount();
                }
            }
        }

        int filled = 0;
        for (BlockPos spot : spots) {
            // The run ends at the first spot that is no longer replaceable rather than skipping
            // it, and also once the budget is used up.
            if (filled >= budget || !level.getBlockState(spot).canBeReplaced()) {
                break;
            }
            // Each new panel takes the placed panel's facing so it joins the same wall.
            level.setBlock(spot, defaultBlockState().setValue(FACING, facing), Block.UPDATE_ALL);
            if (!creative) {
                // Each spot takes one item from the first slot holding this block, and an emptied
                // stack is replaced with the empty stack.
                for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
                    ItemStack inSlot = player.getInventory().getItem(slot);
                    if (inSlot.getItem() == blockStack.getItem()) {
                        inSlot.shrink(1);
                        if (inSlot.isEmpty()) {
                            player.getInventory().setItem(slot, ItemStack.EMPTY);
                        }
                        break;
                    }
                }
            }
            filled++;
        }

        // The action-bar message reports how many panels were placed; forming again from the
        // placed position picks up the new members.
        if (filled > 0) {
            player.displayClientMessage(
                    Component.translatable("message.create_stats.calculator.auto_filled", filled)
                            .withStyle(ChatFormatting.GREEN)
                            .append(Component.translatable("message.create_stats.calculator.auto_fill_hint")
                                    .withStyle(ChatFormatting.GRAY)),
                    true);
            // Re-derive the now larger wall.
            if (level.getBlockEntity(pos) instanceof CalculatorBE formedBE) {
                formedBE.detectAndFormMultiblock();
            }
        }
    }

    @Override protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // onRemoved runs only when the block turns into a different block, and it runs before
        // super.onRemove while the block entity can still be fetched from the level.
        if (!state.is(newState.getBlock()) && level.getBlockEntity(pos) instanceof CalculatorBE be) {
            be.onRemoved();
        }
        super.onRemove(state, level, pos, newState, moved);
    }

    /**
     * Projects a position onto a horizontal direction: EAST gives x, WEST minus x, SOUTH z and
     * NORTH minus z, so larger values always mean further along that direction.
     */
    private static int dotAlongAxis(BlockPos pos, Direction direction) {
        return pos.getX() * direction.getStepX() + pos.getZ() * direction.getStepZ();
    }
}

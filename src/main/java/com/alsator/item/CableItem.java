/*
 * Lays cable runs by routing between clicks, instead of placing one block at a time.
 * CablePlacement holds each player's anchor step, which is a position plus the face the cable sits
 * on, and useOn reads it to choose a mode. With no anchor, a click places or picks up a cable and
 * sets the anchor. With an anchor, the next click is routed from it, paid for from the held stack
 * and laid; the anchor then moves to the new end, or is cleared at an energy block. Sneaking
 * either drops the anchor or removes linked cables and refunds them. Routing, placing and removal
 * run only on the server.
 */
package com.alsator.item;

import com.alsator.block.CableBlock;
import com.alsator.blockentity.CableBE;
import com.alsator.power.CablePlacement;
import com.alsator.power.CableRoute;
import com.alsator.power.CableRun;
import com.alsator.power.FeRates;
import com.alsator.util.CreateStatsTooltipHelper;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;

/**
 * Places a {@link CableBlock} of one tier.
 *
 * <ul>
 *   <li>Placing a cable, or clicking an existing one, starts a run.</li>
 *   <li>With a run in progress, clicking lays cable along a route to the clicked spot; clicking a
 *       block with energy storage ends the run there.</li>
 *   <li>Sneaking cancels a run in progress, or on a cable rips up every cable linked to it and
 *       gives the items back.</li>
 * </ul>
 */
public class CableItem extends BlockItem {

    public CableItem(CableBlock block, Item.Properties props) {
        super(block, props);
    }

    private CableBlock cable() {
        return (CableBlock) getBlock();
    }

    @Override
    public InteractionResult useOn(UseOnContext ctx) {
        Player player = ctx.getPlayer();
        Level level = ctx.getLevel();
        // Without a player there is no anchor to track, so the item acts as a plain block item.
        if (player == null) return super.useOn(ctx);

        BlockPos clicked = ctx.getClickedPos();
        Direction face = ctx.getClickedFace();

        // Sneaking is checked first, so sneaking with a run open cancels the run instead of
        // extending it.
        if (player.isShiftKeyDown()) return sneak(ctx, player, level, clicked);
        if (CablePlacement.anchorOf(player) != null) {
            // Routing and placing happen on the server only.
            if (level.isClientSide()) return InteractionResult.SUCCESS;
            // anchorOf is known to be non-null here, and extendRun relies on that.
            return extendRun(ctx, player, level, clicked, face);
        }
        return startRun(ctx, player, level, clicked, face);
    }

    /**
     * Cancels a run in progress; otherwise rips up the cables linked to a clicked cable.
     */
    private InteractionResult sneak(UseOnContext ctx, Player player, Level level, BlockPos clicked) {
        if (CablePlacement.anchorOf(player) != null) {
            if (!level.isClientSide()) {
                CablePlacement.clear(player);
                say(player, "message.create_stats.cable.cancelled", ChatFormatting.GRAY);
            }
            // sidedSuccess gives SUCCESS on the client and CONSUME on the server.
            return InteractionResult.sidedSuccess(level.isClientSide());
        }
        if (!(level.getBlockState(clicked).getBlock() instanceof CableBlock)) {
            // Not a cable: place normally.
            return super.useOn(ctx);
        }
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        return ripUp(player, level, clicked);
    }

    /**
     * Removes every cable linked to the clicked one and gives the items back to the player,
     * dropping what doesn't fit.
     */
    private InteractionResult ripUp(Player player, Level level, BlockPos clicked) {
        // Gathers the cables linked to the clicked one with CableRun.collect, walking CableBlock's
        // link view.
        List<BlockPos> cables = CableRun.collect(CableBlock.linkViewOf(level), clicked, 1024);
        int recovered = 0;
        for (BlockPos pos : cables) {
            BlockState state = level.getBlockState(pos);
            // Positions whose block is not a cable at this point are skipped.
            if (!(state.getBlock() instanceof CableBlock b)) continue;
            // One item back per occupied face.
            int pieces = 0;
            // Example: a block carrying cable on its floor and on one wall counts 2 and gives back
            // two items.
            for (Direction d : Direction.values()) if (CableBlock.hasFace(state, d)) pieces++;
            // The block is cleared before the refund, with full neighbour and client updates.
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            for (int i = 0; i < pieces; i++) {
                // Items that don't fit are dropped as a fresh stack. recovered counts these too,
                // so the message reports every piece, whether kept or dropped.
                if (!player.getInventory().add(new ItemStack(b.asItem()))) {
                    player.drop(new ItemStack(b.asItem()), false);
                }
                recovered++;
            }
        }
        // When nothing was counted, for example cable blocks with no faces, the click is left
        // unused.
        if (recovered == 0) return InteractionResult.PASS;
        player.displayClientMessage(
                Component.translatable("message.create_stats.cable.ripped", recovered).withStyle(ChatFormatting.GREEN),
                true);
        return InteractionResult.CONSUME;
    }

    private InteractionResult startRun(UseOnContext ctx, Player player, Level level, BlockPos clicked, Direction face) {
        // Clicking an existing cable resumes a run from it.
        if (level.getBlockState(clicked).getBlock() instanceof CableBlock) {
            if (level.isClientSide()) return InteractionResult.SUCCESS;
            // The face to resume from is derived from the clicked face by mountedFaceOf.
            Direction seat = mountedFaceOf(level.getBlockState(clicked), face);
            // No face to continue from.
            if (seat == null) return InteractionResult.PASS;
            CablePlacement.setAnchor(player, new CableRoute.Step(clicked.immutable(), seat));
            say(player, "message.create_stats.cable.resumed", ChatFormatting.AQUA);
            return InteractionResult.CONSUME;
        }

        // Otherwise place the first block normally.
        InteractionResult placed = super.useOn(ctx);
        // If the block was not placed, no run is started and the result is passed on unchanged.
        if (!placed.consumesAction()) return placed;

        if (level.isClientSide()) return placed;

        // Anchor the run at the cable just placed: beside the clicked face, or in the clicked block itself.
        for (BlockPos around : new BlockPos[]{ clicked.relative(face), clicked }) {
            if (level.getBlockState(around).getBlock() instanceof CableBlock) {
                CablePlacement.setAnchor(player, new CableRoute.Step(around.immutable(), face.getOpposite()));
                say(player, "message.create_stats.cable.anchored", ChatFormatting.AQUA);
                break;
            }
        }
        return placed;
    }

    private InteractionResult extendRun(UseOnContext ctx, Player player, Level level, BlockPos target, Direction face) {
        CableRoute.Step anchor = CablePlacement.anchorOf(player);
        // endpointFor turns the clicked block, the clicked face and the exact hit point into the
        // step the run should end on.
        CableRoute.Step end = CablePlacement.endpointFor(level, target, face, ctx.getClickLocation());
        // Clicking the anchor step again lays nothing and keeps the run open.
        if (anchor.equals(end)) return InteractionResult.SUCCESS;

        List<CableRoute.Step> path = CablePlacement.route(level, anchor, end);
        if (path.isEmpty()) {
            say(player, "message.create_stats.cable.no_route", ChatFormatting.RED);
            return InteractionResult.FAIL;
        }

        // The item cost of the route is worked out before anything is placed, so a stack that is
        // too small places nothing.
        int cost = CablePlacement.cost(level, path, cable());

        // Creative players need no stock.
        ItemStack held = ctx.getItemInHand();
        // Example: a cost of 12 with 8 in hand is refused and shows 12 and 8. In creative, stock
        // is set to the cost, so the check always passes.
        int stock = player.getAbilities().instabuild ? cost : held.getCount();
        if (stock < cost) {
            player.displayClientMessage(
                    Component.translatable("message.create_stats.cable.short", cost, stock)
                            .withStyle(ChatFormatting.RED), true);
            return InteractionResult.FAIL;
        }

        // The run keeps the colour of the cable it continues.
        int laid = CablePlacement.place(level, path, cable(), runColour(level, anchor), cost);
        // The stack shrinks by the amount place reports as laid, not by the quoted cost.
        if (!player.getAbilities().instabuild) held.shrink(laid);

        // Reaching a block with energy storage ends the run.
        if (isPowerTerminal(level, target)) {
            CablePlacement.clear(player);
            say(player, "message.create_stats.cable.connected", ChatFormatting.GREEN);
        } else {
            // Otherwise the next click continues the run from the new end.
            CablePlacement.setAnchor(player, end);
            player.displayClientMessage(
                    Component.translatable("message.create_stats.cable.run", laid).withStyle(ChatFormatting.GREEN),
                    true);
        }
        return InteractionResult.SUCCESS;
    }

    /** What colour to lay a new run in: that of the anchor cable, else orange. */
    private static DyeColor runColour(Level level, CableRoute.Step anchor) {
        BlockState state = level.getBlockState(anchor.pos());
        // Reads the anchor block's COLOR property. If the anchor is no longer a cable, orange is
        // used.
        return state.getBlock() instanceof CableBlock
                ? state.getValue(CableBlock.COLOR)
                : DyeColor.ORANGE;
    }

    /**
     * The cable face to continue from: the one opposite the clicked face if present, else any
     * face the block has.
     */
    private static Direction mountedFaceOf(BlockState host, Direction clicked) {
        // Example: clicking the top face (UP) of a floor cable checks DOWN first and finds it.
        // Otherwise the first face found in Direction order (DOWN, UP, NORTH, SOUTH, WEST, EAST)
        // is used.
        if (CableBlock.hasFace(host, clicked.getOpposite())) return clicked.getOpposite();
        for (Direction d : Direction.values()) if (CableBlock.hasFace(host, d)) return d;
        return null; // no cable face
    }

    /** True for blocks exposing energy storage on any side, false for cables. */
    private static boolean isPowerTerminal(Level level, BlockPos pos) {
        // Cable block entities are excluded first, so a cable that exposes energy storage never
        // ends a run.
        if (level.getBlockEntity(pos) instanceof CableBE) return false;
        for (Direction d : Direction.values()) {
            if (level.getCapability(Capabilities.EnergyStorage.BLOCK, pos, d) != null) return true;
        }
        // Falls back to the query without a side when no face answered.
        return level.getCapability(Capabilities.EnergyStorage.BLOCK, pos, null) != null;
    }

    @Override
    protected BlockState getPlacementState(BlockPlaceContext ctx) {
        // The placement state is chosen by the cable block rather than by the default block-item
        // lookup.
        return cable().getStateForPlacement(ctx);
    }

    private static void say(Player player, String key, ChatFormatting color) {
        // Shown on the action bar.
        player.displayClientMessage(Component.translatable(key).withStyle(color), true);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        // The rate line shows the per-tick rate that FeRates gives for this cable's tier.
        CreateStatsTooltipHelper.addBlockTooltip(tooltip, this.getDescriptionId(),
                List.of(CreateStatsTooltipHelper.spec("tooltip.create_stats.wire_rate", FeRates.perTick(FeRates.cable(cable().tier())))),
                List.of(
                        CreateStatsTooltipHelper.note("tooltip.create_stats.cable.assist"),
                        CreateStatsTooltipHelper.note("tooltip.create_stats.cable.colour")));
    }
}

/*
 * Creates and removes bore links through blocks that are in the way, using BoreLinks for every
 * lookup and change. A click is turned into a host position and a direction. The direction points
 * into the clicked face, away from the player. The host is the bore-capable block on the player's
 * side of the clicked block, or else the clicked block itself. A plain click searches that way for
 * a partner and joins the two, while a sneaking click removes the host's bore in that direction.
 * Both sides find the host, but only the server changes anything and plays sounds and particles.
 */
package com.alsator.item;

import com.alsator.power.BoreLinks;
import com.alsator.util.CreateStatsTooltipHelper;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Bores a link through the blocks between a cable and a matching cable further along the same
 * axis, so power can pass through. Shift-click pulls a bore again.
 */
public class CableBoreItem extends Item {

    public CableBoreItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext ctx) {
        Player player = ctx.getPlayer();
        Level level = ctx.getLevel();
        if (player == null) return InteractionResult.PASS;

        // Example: clicking the west face of stone at (5,64,0) gives EAST, so the bore runs from
        // the player's side through the stone toward larger x.
        Direction axis = ctx.getClickedFace().getOpposite();
        // Continuing that example, a host at (4,64,0), in front of the west face, is tried first,
        // and then the stone's own position.
        BlockPos host = nearEnd(level, ctx.getClickedPos(), ctx.getClickedFace());
        if (host == null) {
            // Tell the player why nothing happened.
            if (level.isClientSide()) say(player, "Point at what is in the way, with cable behind you.", true);
            return InteractionResult.FAIL;
        }

        // Once a host exists the client stops with SUCCESS; joining and pulling happen on the
        // server.
        if (level.isClientSide()) return InteractionResult.SUCCESS;

        return player.isShiftKeyDown() ? pull(level, player, host, axis) : cut(level, player, host, axis);
    }

    /**
     * The bore host in front of the clicked face, else the clicked block itself.
     */
    @Nullable
    private static BlockPos nearEnd(Level level, BlockPos clicked, Direction face) {
        BlockPos beyond = clicked.relative(face);
        if (BoreLinks.hostAt(level, beyond) != null) return beyond;
        if (BoreLinks.hostAt(level, clicked) != null) return clicked;
        return null;
    }

    private static InteractionResult cut(Level level, Player player, BlockPos host, Direction axis) {
        // Each bore is stored by its far end. The direction from the host's anchor for that end to
        // the end itself tells which way the bore runs, and this check allows only one bore per
        // direction.
        if (BoreLinks.hostAt(level, host) instanceof BoreLinks.Host found
                && found.bores().stream().anyMatch(b -> BoreLinks.axisBetween(found.boreAnchorFor(b), b) == axis)) {
            say(player, "Already bored that way.", true);
            return InteractionResult.FAIL;
        }

        // A null result means no partner was found in that direction; the player is told it as a
        // range of 8 blocks.
        BlockPos other = BoreLinks.findPartner(level, host, axis);
        if (other == null) {
            say(player, String.format(Locale.ROOT,
                    "No matching cable within %d blocks that way.", 8), true);
            return InteractionResult.FAIL;
        }

        // A false result from join is reported as having nothing to bore through.
        if (!BoreLinks.join(level, host, other)) {
            say(player, "Nothing to bore through.", true);
            return InteractionResult.FAIL;
        }

        level.playSound(null, host, SoundEvents.GRINDSTONE_USE, SoundSource.BLOCKS, 0.7f, 1.4f);

        // When ends returns positions, the first two are used as the endpoints for the effects;
        // when it is empty, the host and the partner are used instead.
        List<BlockPos> ends = BoreLinks.ends(level, host, other);
        BlockPos from = ends.isEmpty() ? host : ends.get(0);
        BlockPos to = ends.isEmpty() ? other : ends.get(1);
        // The crossed blocks are counted for the message, which uses the singular only for exactly
        // one: 1 gives "1 block" and 3 gives "3 blocks".
        List<BlockPos> through = BoreLinks.crossings(from, to);
        showCut(level, from, to, through);

        say(player, String.format(Locale.ROOT, "Bored through %d block%s.",
                through.size(), through.size() == 1 ? "" : "s"), true);
        return InteractionResult.CONSUME;
    }

    private static InteractionResult pull(Level level, Player player, BlockPos host, Direction axis) {
        BoreLinks.Host found = BoreLinks.hostAt(level, host);
        if (found == null) return InteractionResult.FAIL;

        // Iterates a copy because part may change the host's bore set while the loop runs. Only
        // the first bore along the axis that part accepts is removed before returning.
        for (BlockPos otherEnd : List.copyOf(found.bores())) {
            BlockPos anchor = found.boreAnchorFor(otherEnd);
            if (BoreLinks.axisBetween(anchor, otherEnd) != axis) continue;
            if (BoreLinks.part(level, anchor, otherEnd)) {
                level.playSound(null, host, SoundEvents.ITEM_FRAME_REMOVE_ITEM, SoundSource.BLOCKS, 0.8f, 0.8f);
                if (level instanceof ServerLevel server) {
                    // crossings needs only the two positions, so the smoke can still be placed
                    // after the link is gone.
                    for (BlockPos c : BoreLinks.crossings(anchor, otherEnd)) {
                        server.sendParticles(ParticleTypes.SMOKE, c.getX() + 0.5, c.getY() + 0.5, c.getZ() + 0.5,
                                4, 0.2, 0.2, 0.2, 0.0);
                    }
                }
                say(player, "Bore pulled.", true);
                return InteractionResult.CONSUME;
            }
        }
        say(player, "No bore that way.", true);
        return InteractionResult.FAIL;
    }

    /**
     * Block particles at each crossed block and sparks at both ends.
     */
    private static void showCut(Level level, BlockPos from, BlockPos to, List<BlockPos> through) {
        // Particles are sent from the server only; on a client level nothing is shown.
        if (!(level instanceof ServerLevel server)) return;
        for (BlockPos c : through) {
            // Each burst uses the current state of the crossed block, so it looks like that block.
            // The +0.5 offsets centre the particles in the block.
            server.sendParticles(new BlockParticleOption(
                            ParticleTypes.BLOCK, server.getBlockState(c)),
                    c.getX() + 0.5, c.getY() + 0.5, c.getZ() + 0.5, 12, 0.3, 0.3, 0.3, 0.0);
        }
        for (BlockPos end : List.of(from, to)) {
            server.sendParticles(ParticleTypes.ELECTRIC_SPARK,
                    end.getX() + 0.5, end.getY() + 0.5, end.getZ() + 0.5, 6, 0.2, 0.2, 0.2, 0.02);
        }
    }

    /**
     * Every caller here passes true, so all messages land on the action bar.
     */
    private static void say(Player player, String message, boolean actionBar) {
        player.displayClientMessage(Component.literal(message).withStyle(ChatFormatting.GRAY), actionBar);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        CreateStatsTooltipHelper.addBlockTooltip(tooltip, "item.create_stats.cable_bore", List.of(),
                List.of(CreateStatsTooltipHelper.note("item.create_stats.cable_bore.tooltip.use")));
    }
}

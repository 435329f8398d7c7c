/*
 * Connects a machine to a wall socket in two server-side clicks, and remembers for each player
 * which socket is waiting to be connected. A plain click on a WallOutletBE stores its position in
 * PENDING. The next click on any other block looks that position up again and asks the outlet to
 * accept the clicked block as its target. A sneaking click on a socket unplugs it instead. The
 * client only predicts whether the click will be handled, and every message goes to the player's
 * action bar.
 */
package com.alsator.item;

import com.alsator.blockentity.WallOutletBE;
import com.alsator.util.CreateStatsTooltipHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.Capabilities;

/**
 * Plugs a machine into a wall socket.
 *
 * <p>Two clicks: click a {@link WallOutletBE} to take its socket, then click the machine to plug
 * it in. Shift-clicking the socket unplugs it.
 */
public class ApplianceCordItem extends Item {

    /**
     * Sockets taken but not yet plugged in, by player. Only filled on the server.
     */
    private static final Map<UUID, BlockPos> PENDING = new HashMap<>();

    public ApplianceCordItem(Properties properties) {
        super(properties);
    }

    /**
     * Drops the player's pending socket, if any.
     */
    public static void clearPending(UUID playerId) {
        // Removes the entry whether or not one exists, so calling it for a player with nothing
        // pending does nothing.
        PENDING.remove(playerId);
    }

    @Override
    public InteractionResult useOn(UseOnContext ctx) {
        Player player = ctx.getPlayer();
        Level level = ctx.getLevel();
        BlockPos pos = ctx.getClickedPos();
        // Without a player there is no key for PENDING, so the click is passed on.
        if (player == null) return InteractionResult.PASS;

        // The client only predicts whether the click is one the cord handles; the server does the work.
        if (level.isClientSide()) {
            return isCordTarget(level, pos) ? InteractionResult.SUCCESS : InteractionResult.PASS;
        }

        if (level.getBlockEntity(pos) instanceof WallOutletBE outlet) {
            // Any click on a socket starts over. A plain click replaces whatever socket was held
            // with this one, and a sneaking click drops the held socket and unplugs this one.
            return player.isShiftKeyDown() ? unplug(player, outlet, ctx.getClickLocation()) : take(player, pos);
        }

        BlockPos taken = PENDING.get(player.getUUID());
        if (taken == null) {
            // No socket held: leave the click alone.
            return InteractionResult.PASS;
        }
        // Every other block goes to plug, whether or not it has energy storage; the outlet decides
        // whether it accepts the target.
        return plug(player, level, taken, pos, ctx.getItemInHand());
    }

    /**
     * Whether a click on this block is one the cord deals with: a socket, or anything with an
     * energy capability.
     */
    private static boolean isCordTarget(Level level, BlockPos pos) {
        return level.getBlockEntity(pos) instanceof WallOutletBE
                || level.getCapability(Capabilities.EnergyStorage.BLOCK, pos, null) != null;
    }

    private static InteractionResult take(Player player, BlockPos socket) {
        // immutable() keeps the stored key from changing if the context handed over a mutable
        // position. A second take overwrites the first, so each player holds at most one socket.
        PENDING.put(player.getUUID(), socket.immutable());
        say(player, "Socket held. Click the machine to plug it in.");
        return InteractionResult.CONSUME;
    }

    private static InteractionResult unplug(Player player, WallOutletBE outlet, Vec3 hitAt) {
        // The held socket is dropped even when nothing turns out to be plugged in.
        PENDING.remove(player.getUUID());
        if (!outlet.unplug(hitAt)) {
            say(player, "Nothing is plugged into that socket.");
            return InteractionResult.FAIL;
        }

        Level level = outlet.getLevel();
        // A block entity can report no level, and then the sound is skipped.
        if (level != null) {
            level.playSound(null, outlet.getBlockPos(),
                    SoundEvents.ITEM_FRAME_REMOVE_ITEM, SoundSource.BLOCKS, 0.6f, 1.1f);
        }
        say(player, "Unplugged.");
        return InteractionResult.CONSUME;
    }

    private static InteractionResult plug(Player player, Level level, BlockPos socket, BlockPos target, ItemStack stack) {
        // The held socket may have been removed or unloaded since it was taken.
        if (!level.isLoaded(socket) || !(level.getBlockEntity(socket) instanceof WallOutletBE outlet)) {
            PENDING.remove(player.getUUID());
            say(player, "That socket is gone.");
            return InteractionResult.FAIL;
        }

        // plugIn answers null on success, or with the text to show the player. On a refusal the
        // socket stays held, so another machine can be tried with the next click.
        String refusal = outlet.plugIn(target);
        if (refusal != null) {
            say(player, refusal);
            return InteractionResult.FAIL;
        }

        PENDING.remove(player.getUUID());
        // Creative players keep the cord; otherwise one cord is used up per successful plug.
        if (!player.getAbilities().instabuild) stack.shrink(1);

        level.playSound(null, target, SoundEvents.WOODEN_BUTTON_CLICK_ON, SoundSource.BLOCKS, 0.7f, 0.8f);
        say(player, String.format(Locale.ROOT, "Plugged in. %d FE/t through the socket.", 512));
        return InteractionResult.CONSUME;
    }

    private static void say(Player player, String message) {
        // The true flag sends the text to the action bar rather than to chat.
        player.displayClientMessage(Component.literal(message).withStyle(ChatFormatting.GRAY), true);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        CreateStatsTooltipHelper.addBlockTooltip(tooltip, "item.create_stats.appliance_cord", List.of(),
                List.of(CreateStatsTooltipHelper.note("item.create_stats.appliance_cord.tooltip.use")));
    }
}

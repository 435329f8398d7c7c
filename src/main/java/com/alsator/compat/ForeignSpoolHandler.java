/*
 * Intercepts item use on blocks, before the block handles it, so that foreign spools, the
 * empty-spool remover and our copper wire can link our wire terminals with foreign connectors.
 * onUseItemOnBlock sends each click to one of three handlers: a foreign connector, a coupler seam
 * that closes a pending coupler end, or one of our terminals or stud panels. Two kinds of
 * half-built wire exist. One is an end of ours, held in CopperWireItem's pending state. The other
 * is a bridge begun on a foreign connector, held here in PENDING_BRIDGE until finishBridge or
 * clearPending ends it. Every finished link passes refuse and then strike, and finish turns the
 * handler's result into an event cancellation.
 */
package com.alsator.compat;

import com.alsator.block.UniversalPowerCouplerBlock;
import com.alsator.blockentity.PowerConnectorBE;
import com.alsator.blockentity.UniversalPowerCouplerBE;
import com.alsator.item.CopperWireItem;
import com.alsator.power.CouplerSockets;
import com.alsator.power.FeStudPanel;
import com.alsator.power.FeWireTerminal;
import com.alsator.power.ForeignTerminalNode;
import com.alsator.power.PduStudWiring;
import com.alsator.power.WireTier;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.UseItemOnBlockEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Foreign wiring items (CreateAddition and Create: New Age spools) and our copper wire used on
 * foreign connectors and on our own terminals. A bridge started on a foreign connector is held
 * per player as a pending {@link BlockPos}, keyed by {@link UUID}.
 */
@EventBusSubscriber(modid = "create_stats")
public final class ForeignSpoolHandler {

    /**
     * Keyed by player UUID with at most one foreign start per player. Entries are only written on
     * the logical server, since every handler returns early on the client. An entry stays until
     * the bridge is finished, cancelled by clicking the same connector again, found gone in
     * finishBridge, or cleared through clearPending.
     */
    private static final Map<UUID, BlockPos> PENDING_BRIDGE = new HashMap<>();

    private ForeignSpoolHandler() {}

    /** Forget any unfinished bridge for this player. */
    public static void clearPending(final UUID player) {
        PENDING_BRIDGE.remove(player);
    }

    /** Whether {@code player} has started a bridge on a foreign connector and not yet finished it. */
    public static boolean hasPendingBridge(@Nullable final Player player) {
        // A null player has no entry, so callers may pass a possibly absent player.
        return player != null && PENDING_BRIDGE.containsKey(player.getUUID());
    }

    @SubscribeEvent
    public static void onUseItemOnBlock(final UseItemOnBlockEvent event) {
        // Only the phase before the block's own use is handled, so a cancelled event keeps the
        // clicked block from reacting to the wiring item.
        if (event.getUsePhase() != UseItemOnBlockEvent.UsePhase.ITEM_BEFORE_BLOCK) return;
        final Player user = event.getPlayer();
        if (user == null) return;
        final ItemStack stack = event.getItemStack();
        final ForeignSpools.Spool spool = ForeignSpools.of(stack);
        final boolean remover = ForeignSpools.isRemover(stack);
        final boolean ourSpool = stack.getItem() instanceof CopperWireItem;
        // Any item that is not a known filled spool, the remover or our copper wire leaves the
        // event untouched.
        if (spool == null && !remover && !ourSpool) return;
        final Level level = event.getLevel();
        final BlockPos pos = event.getPos();
        // Foreign connectors are checked first, so a click on one is never treated as a seam or as
        // one of our terminals.
        if (ForeignTerminalNode.isBridgeTarget(level, pos)) {
            // A foreign spool only acts on a foreign connector when one of our ends is waiting.
            if (!ourSpool && (spool == null || CopperWireItem.pendingOf(user.getUUID()) == null)) return;
            // Our copper wire always gets here and may start a bridge. A filled foreign spool only
            // gets here with one of our ends pending. The remover alone never gets here.
            finish(event, onForeignConnector(event.getUseOnContext(), level, pos, user, stack, ourSpool));
            return;
        }
        // Seam closing comes before the item test below, so our copper wire can also close a
        // pending coupler end on a seam.
        if (!remover && finishesCouplerSeam(level, pos, user)) {
            finish(event, closeCouplerSeam(event.getUseOnContext(), level, pos, user, stack, ourSpool));
            return;
        }
        // Our copper wire stops here when it is used on anything else, leaving the event to the
        // rest of the game.
        if (spool == null && !remover) return;
        if (!isOurWiring(level, pos)) return;
        finish(event, onOurTerminal(event.getUseOnContext(), level, pos, user, stack, remover));
    }

    private static boolean isOurWiring(final Level level, final BlockPos pos) {
        final BlockEntity be = level.getBlockEntity(pos);
        return be instanceof FeWireTerminal || be instanceof FeStudPanel;
    }

    /** A pending non-stud end on a coupler, clicked onto a coupler seam target. */
    private static boolean finishesCouplerSeam(final Level level, final BlockPos pos, final Player user) {
        final PduStudWiring.Endpoint pending = CopperWireItem.pendingOf(user.getUUID());
        if (pending == null || pending.isStud()) return false;
        // The pending end must still be a coupler in the world. A coupler broken since the first
        // click makes this false, and the click falls through.
        return level.getBlockEntity(BlockPos.of(pending.pos())) instanceof UniversalPowerCouplerBE
                && UniversalPowerCouplerBE.isSeamTarget(level, pos);
    }

    private static InteractionResult closeCouplerSeam(
            final UseOnContext context, final Level level, final BlockPos pos,
            final Player user, final ItemStack stack, final boolean ourSpool) {
        // The client returns at once. All link state and messages change only on the server.
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        final PduStudWiring.Endpoint pending = CopperWireItem.pendingOf(user.getUUID());
        if (pending != null && level.getBlockEntity(BlockPos.of(pending.pos())) instanceof FeWireTerminal first) {
            // The pending socket is checked before anything else. A refusing socket discards the
            // whole pending end, whereas a refusal from refuse keeps it so the player can try
            // another target.
            final String held = CouplerSockets.refusalKey(CopperWireItem.pendingSocketOf(user.getUUID()), true, false);
            if (held != null) {
                CopperWireItem.clearPending(user.getUUID());
                actionBar(user, Component.translatable(held));
                return InteractionResult.CONSUME;
            }
            final Component why = refuse(level, first, pos);
            if (why != null) { actionBar(user, why); return InteractionResult.CONSUME; }
            strike(level, user, first, pos, tierInHand(stack, ourSpool), stockInHand(stack, ourSpool), context.getItemInHand());
            CopperWireItem.clearPending(user.getUUID());
            actionBar(user, bridged(level, first, pos));
            return InteractionResult.CONSUME;
        }
        // Reached when the first end no longer holds a FeWireTerminal. The end is dropped rather
        // than left pointing at nothing.
        CopperWireItem.clearPending(user.getUUID());
        actionBar(user, Component.translatable("message.create_stats.copper_wire.lost_first"));
        return InteractionResult.CONSUME;
    }

    /** A foreign spool or the remover used on one of our terminals or stud panels. */
    private static InteractionResult onOurTerminal(
            final UseOnContext context, final Level level, final BlockPos pos,
            final Player user, final ItemStack stack, final boolean remover) {
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        if (remover) {
            return CopperWireItem.useWith(context, WireTier.COPPER, ForeignSpoolHandler::spendNothing, true);
        }
        final WireTier tier = ForeignSpools.tierOf(stack);
        // Unreachable for the remover, which returns above. A null tier here means the item is not
        // a filled spool.
        if (tier == null) return InteractionResult.PASS;
        final BiConsumer<Player, ItemStack> stock = ForeignSpools.stockFor(stack);
        // A spool carrying a foreign connector's anchor links straight to that connector.
        final BlockPos anchor = ForeignAnchorReader.peek(stack);
        if (anchor != null && ForeignTerminalNode.isBridgeTarget(level, anchor)) {
            final Component socketWhy = refuseForeignEnd(level, pos, context);
            if (socketWhy != null) { actionBar(user, socketWhy); return InteractionResult.CONSUME; }
            if (level.getBlockEntity(pos) instanceof FeWireTerminal terminal) {
                final Component why = refuse(level, terminal, anchor);
                if (why != null) { actionBar(user, why); return InteractionResult.CONSUME; }
                // Name the spool before paying for the wire, which may empty the stack.
                final Component spoolName = stack.getHoverName();
                strike(level, user, terminal, anchor, tier, stock, context.getItemInHand());
                // The anchor is cleared and any pending end of ours is dropped, so the spool
                // cannot reuse the same anchor. This runs after strike, because strike may empty
                // the stack.
                ForeignAnchorReader.clear(stack);
                CopperWireItem.clearPending(user.getUUID());
                actionBar(user, Component.translatable("message.create_stats.foreign_wire.adopted",
                        spoolName, nameOf(level, anchor)));
                return InteractionResult.CONSUME;
            }
            // A stud panel, or anything that is not a FeWireTerminal, cannot take a link from a
            // foreign anchor.
            actionBar(user, Component.translatable("message.create_stats.foreign_wire.stud_no_bridge"));
            return InteractionResult.CONSUME;
        }
        // With no anchor, the spool behaves like our wire of the carried tier, paid for by its
        // family's rule. For example, a gold_spool acts as INSULATED wire and hands back an empty
        // spool.
        return CopperWireItem.useWith(context, tier, stock, user.isShiftKeyDown());
    }

    /** The coupler socket clicked at {@code pos}, if it refuses a foreign wire. */
    @Nullable
    private static Component refuseForeignEnd(final Level level, final BlockPos pos, final UseOnContext context) {
        final BlockState state = level.getBlockState(pos);
        // Only a coupler block has sockets to refuse. Every other terminal returns null here.
        if (!(state.getBlock() instanceof UniversalPowerCouplerBlock)) return null;
        final CouplerSockets.End end = CouplerSockets.endAt(state, pos, context.getClickLocation(), context.getClickedFace());
        // A click that lands on no socket is judged as the GRID end.
        final String key = CouplerSockets.refusalKey(end == null ? CouplerSockets.End.GRID : end, true, true);
        return key == null ? null : Component.translatable(key);
    }

    @Nullable
    private static Component refuseForeignSocket(final Level level, final FeWireTerminal terminal, final UseOnContext context) {
        // Same socket test as refuseForeignEnd, but read from the terminal's own state and
        // position rather than from the clicked position.
        if (!(terminal instanceof UniversalPowerCouplerBE coupler)) return null;
        final CouplerSockets.End end = CouplerSockets.endAt(coupler.getBlockState(), coupler.getBlockPos(),
                context.getClickLocation(), context.getClickedFace());
        final String key = CouplerSockets.refusalKey(end == null ? CouplerSockets.End.GRID : end, true, true);
        return key == null ? null : Component.translatable(key);
    }

    // ── A foreign connector ─────────────────────────────────────────────────────────────────────
    //
    // With one of our ends pending, clicking a foreign connector finishes the wire there.
    // Otherwise our copper wire starts a bridge on the foreign connector, finished later on one of
    // our terminals by finishBridge.

    private static InteractionResult onForeignConnector(
            final UseOnContext context, final Level level, final BlockPos pos,
            final Player user, final ItemStack stack, final boolean ourSpool) {
        if (level.isClientSide()) return InteractionResult.SUCCESS;

        // One of our ends already holds the wire: finish it here, on the foreign connector.
        final PduStudWiring.Endpoint pending = CopperWireItem.pendingOf(user.getUUID());
        if (pending != null) {
            // A pending stud end never has a FeWireTerminal behind it, so it gets the stud
            // message. Any other missing end gets lost_first. Either way the pending end is
            // cleared.
            if (!(level.getBlockEntity(BlockPos.of(pending.pos())) instanceof FeWireTerminal first)) {
                CopperWireItem.clearPending(user.getUUID());
                actionBar(user, Component.translatable(pending.isStud()
                        ? "message.create_stats.foreign_wire.stud_no_bridge"
                        : "message.create_stats.copper_wire.lost_first"));
                return InteractionResult.CONSUME;
            }
            // A held socket that refuses a foreign wire drops the pending end.
            final String held = CouplerSockets.refusalKey(CopperWireItem.pendingSocketOf(user.getUUID()), true, false);
            if (held != null) {
                CopperWireItem.clearPending(user.getUUID());
                actionBar(user, Component.translatable(held));
                return InteractionResult.CONSUME;
            }
            final Component why = refuse(level, first, pos);
            if (why != null) { actionBar(user, why); return InteractionResult.CONSUME; }
            // The wire paid for is the item in hand. A foreign spool uses its carried tier and
            // family rule, and our copper wire uses its own tier and spends one.
            strike(level, user, first, pos, tierInHand(stack, ourSpool), stockInHand(stack, ourSpool), context.getItemInHand());
            CopperWireItem.clearPending(user.getUUID());
            actionBar(user, bridged(level, first, pos));
            return InteractionResult.CONSUME;
        }
        // A foreign spool with nothing pending cannot start a bridge, and PASS leaves the event
        // alone.
        if (!ourSpool) return InteractionResult.PASS; // only our copper wire starts a bridge

        // First click: begin at the foreign connector.
        final BlockPos held = PENDING_BRIDGE.get(user.getUUID());
        if (held != null) {
            // A second click on the same connector cancels the bridge.
            if (held.equals(pos)) {
                PENDING_BRIDGE.remove(user.getUUID());
                actionBar(user, Component.translatable("message.create_stats.copper_wire.cancelled"));
                return InteractionResult.CONSUME;
            }
            // A click on a different foreign connector keeps the first start, because two foreign
            // connectors cannot be bridged together.
            actionBar(user, Component.translatable("message.create_stats.foreign_wire.both_foreign"));
            return InteractionResult.CONSUME;
        }
        // The position is made immutable before it is stored, since the event's position object
        // might be reused after this call.
        PENDING_BRIDGE.put(user.getUUID(), pos.immutable());
        level.playSound(null, pos, SoundEvents.CHAIN_HIT, SoundSource.BLOCKS, 0.6F, 1.4F);
        actionBar(user, Component.translatable("message.create_stats.foreign_wire.attached",
                nameOf(level, pos)));
        return InteractionResult.CONSUME;
    }

    /** Finishes a pending bridge on one of our terminals; {@code PASS} when none is pending. */
    public static InteractionResult finishBridge(final UseOnContext context, final Player user, final Level level,
                                                 final FeWireTerminal terminal, final WireTier tier,
                                                 final BiConsumer<Player, ItemStack> stock) {
        final BlockPos foreign = PENDING_BRIDGE.get(user.getUUID());
        if (foreign == null) return InteractionResult.PASS;
        // The start is dropped if its chunk has unloaded or the connector is gone. An unloaded
        // position is not inspected.
        if (!level.isLoaded(foreign) || !ForeignTerminalNode.isBridgeTarget(level, foreign)) {
            PENDING_BRIDGE.remove(user.getUUID());
            actionBar(user, Component.translatable("message.create_stats.copper_wire.lost_first"));
            return InteractionResult.CONSUME;
        }
        // Socket and link refusals leave the pending bridge in place, so the player can finish on
        // another terminal. It is removed only after strike succeeds.
        final Component socketWhy = refuseForeignSocket(level, terminal, context);
        if (socketWhy != null) { actionBar(user, socketWhy); return InteractionResult.CONSUME; }
        final Component why = refuse(level, terminal, foreign);
        if (why != null) { actionBar(user, why); return InteractionResult.CONSUME; }
        strike(level, user, terminal, foreign, tier, stock, context.getItemInHand());
        PENDING_BRIDGE.remove(user.getUUID());
        actionBar(user, bridged(level, terminal, foreign));
        return InteractionResult.CONSUME;
    }

    /** A stud cannot finish a bridge: tells the player so when one is pending. */
    public static boolean refuseBridgeFromStud(final Player user) {
        // Returns false with no pending bridge, so the caller goes on with its normal stud
        // handling. True means the click was answered here.
        if (!hasPendingBridge(user)) return false;
        actionBar(user, Component.translatable("message.create_stats.foreign_wire.stud_no_bridge"));
        return true;
    }

    @Nullable
    private static Component refuse(final Level level, final FeWireTerminal terminal, final BlockPos target) {
        // The tests run in a fixed order: duplicate, capacity, the terminal's own rule, range,
        // then target validity. A duplicate on a full terminal therefore reports already_linked
        // rather than full.
        if (terminal.links().contains(target)) {
            return Component.translatable("message.create_stats.copper_wire.already_linked");
        }
        if (terminal.links().size() >= terminal.maxLinks()) {
            return Component.translatable("message.create_stats.copper_wire.full");
        }
        final Component own = terminal.refuseLink(level, target);
        if (own != null) return own;
        // Distances are compared as squares. With a range of 16 the limit is 256, so a target 10
        // blocks away on every axis gives 300 and is refused. Casting to double before multiplying
        // keeps a large range from overflowing int.
        final int range = PowerConnectorBE.wireRange();
        if (terminal.terminalPos().distSqr(target) > (double) range * range) {
            return Component.translatable("message.create_stats.copper_wire.too_far", range);
        }
        // The target must be either a foreign node accepting a COPPER wire or a coupler seam.
        // Anything else is reported as a lost end.
        if (ForeignTerminalNode.at(level, target, WireTier.COPPER) == null
                && !UniversalPowerCouplerBE.isSeamTarget(level, target)) {
            return Component.translatable("message.create_stats.copper_wire.lost_first");
        }
        return null;
    }

    private static WireTier tierInHand(final ItemStack stack, final boolean ourSpool) {
        // Our copper wire carries its own tier. An item with no known tier falls back to COPPER.
        if (ourSpool && stack.getItem() instanceof CopperWireItem copper) return copper.tier();
        final WireTier tier = ForeignSpools.tierOf(stack);
        return tier == null ? WireTier.COPPER : tier;
    }

    /**
     * The function returned is called by strike after the link has been added.
     */
    private static java.util.function.BiConsumer<Player, ItemStack> stockInHand(final ItemStack stack, final boolean ourSpool) {
        // Our copper wire spends one; a foreign spool pays by its own family's rule.
        return ourSpool ? ForeignSpoolHandler::spendOne : ForeignSpools.stockFor(stack);
    }

    /** Spends one item unless the player is in creative. */
    private static void spendOne(final Player user, final ItemStack stack) {
        // In creative mode, instabuild is set and nothing is spent.
        if (user.getAbilities().instabuild) return;
        stack.shrink(1);
    }

    /**
     * Used for the remover, which never pays.
     */
    private static void spendNothing(final Player user, final ItemStack stack) {}

    private static void strike(final Level level, final Player user, final FeWireTerminal first,
                               final BlockPos target, final WireTier tier,
                               final java.util.function.BiConsumer<Player, ItemStack> stock,
                               final ItemStack held) {
        // The link is added before payment, and the target is made immutable because the terminal
        // keeps it.
        first.addLink(target.immutable(), tier);
        // Payment may shrink the held stack to empty, which is why callers read the stack's name
        // first.
        stock.accept(user, held);
        level.playSound(null, target, SoundEvents.CHAIN_PLACE, SoundSource.BLOCKS, 0.8F, 1.1F);
    }

    private static Component bridged(final Level level, final FeWireTerminal terminal, final BlockPos target) {
        final Component built = Component.translatable("message.create_stats.foreign_wire.bridged",
                nameOf(level, target));
        // A coupler in pull mode bridged to a New Age connector with no pull source gets no power
        // yet; the message says so.
        if (terminal instanceof com.alsator.blockentity.UniversalPowerCouplerBE coupler
                && coupler.mode() == com.alsator.power.PowerCouplerMode.PULL) {
            // The warning needs all three conditions: our terminal is a coupler in PULL mode, the
            // target is an electrical connector, and that connector reports no pull source. In
            // every other case the plain bridged message is used.
            final var be = level.getBlockEntity(target);
            if (NewAgeCompatHelper.isElectricalConnector(be)
                    && NewAgeCompatHelper.pullSourceCount(be) <= 0) {
                return Component.translatable("message.create_stats.foreign_wire.bridged_needs_pull",
                        nameOf(level, target));
            }
        }
        return built;
    }

    private static Component nameOf(final Level level, final BlockPos pos) {
        // Shows the block's name rather than its position, so the message names the connector
        // type.
        return level.getBlockState(pos).getBlock().getName();
    }

    private static void actionBar(final Player user, final Component message) {
        // The message is copied before styling so the caller's component is not recoloured. The
        // true flag shows it in the action bar instead of chat.
        user.displayClientMessage(message.copy().withStyle(net.minecraft.ChatFormatting.GOLD), true);
    }

    /** Cancels the event with the matching item result; {@code PASS} leaves the event alone. */
    private static void finish(final UseItemOnBlockEvent event, final InteractionResult result) {
        // Each handler result maps to the item result of the same name, and the event is cancelled
        // with it.
        switch (result) {
            case SUCCESS -> event.cancelWithResult(ItemInteractionResult.SUCCESS);
            case CONSUME -> event.cancelWithResult(ItemInteractionResult.CONSUME);
            case CONSUME_PARTIAL -> event.cancelWithResult(ItemInteractionResult.CONSUME_PARTIAL);
            case FAIL -> event.cancelWithResult(ItemInteractionResult.FAIL);
            // PASS and any other result leave the event uncancelled, so normal item and block use
            // goes on.
            default -> {}
        }
    }
}

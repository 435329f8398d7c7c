/*
 * Turns right-clicks on a time-switch block into dial edits on the client. onUse sorts the first
 * press by where the crosshair falls on the dial: a pin, a mode detent, the hub or the dead zone.
 * onTick then carries that press on each tick while the use key stays down. A pin press starts a
 * stroke that paints or clears every pin swept over. A hub press becomes a status readout on
 * release, or the ring screen after a short hold. Edits go to TimeSwitchView first, then to the
 * server as a TimeSwitchEditPacket, and the static fields are the state that both handlers share.
 */
package com.alsator.client.timeswitch;

import com.alsator.block.TimeSwitchBlock;
import com.alsator.blockentity.SwitchBE;
import com.alsator.network.TimeSwitchEditPacket;
import com.alsator.timeswitch.TimeSwitchDial;
import com.alsator.timeswitch.TimeSwitchProgram;
import com.alsator.timeswitch.TimeSwitchText;
import com.simibubi.create.AllItems;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * The client half of the wall-switch dial: pin strokes, mode detents, the hub hold that opens the ring,
 * and the aim prompt.
 */
@EventBusSubscriber(modid = "create_stats", value = Dist.CLIENT)
public final class TimeSwitchInput {

    /**
     * Ticks that the status readout holds the action bar before hover prompts may write there
     * again.
     */
    private static final int STATUS_TICKS = 50;
    /**
     * Consecutive ticks the use key must stay down on the hub before the ring opens.
     */
    private static final int HOLD_TICKS = 6;
    /**
     * Ticks after which an unchanged hover prompt is sent to the action bar again.
     */
    private static final int HOVER_REFRESH = 40;

    /**
     * The block of the running stroke: set by a pin press and cleared when the key is released or
     * the aim leaves that block.
     */
    @Nullable private static BlockPos strokePos;
    private static boolean paint;            // what this stroke carries: paint on or map off
    /**
     * The last pin this stroke touched, or -1 for none, so the next pin can fill the whole move
     * between the two.
     */
    private static int lastPin = -1;

    /**
     * The block whose hub is being held; held counts the ticks of that hold.
     */
    @Nullable private static BlockPos holdPos;
    private static int held;

    /**
     * False from the moment the ring opens or closes until onTick sees the use key up, so a key
     * still down from the ring cannot start a new press.
     */
    private static boolean armed = true;

    /**
     * The hover state, the quiet window and the hold counter are all measured in this class's own
     * ticks counter, not in game time.
     */
    private static String lastHover = "";
    private static long hoverAt;
    private static long quietUntil;
    private static long ticks;

    private TimeSwitchInput() { }

    @SubscribeEvent
    public static void onUse(InputEvent.InteractionKeyMappingTriggered event) {
        // Only main-hand use presses are handled here; every other trigger passes through
        // untouched.
        if (!event.isUseItem() || event.getHand() != InteractionHand.MAIN_HAND) return;
        Minecraft mc = Minecraft.getInstance();
        SwitchBE be = target(mc);
        // Nothing is cancelled unless the crosshair is on a switch and takes() accepts the
        // main-hand item.
        if (be == null || !takes(mc)) return;
        event.setCanceled(true); // the block must not open, the item must not be used
        // Repeated use triggers during a stroke or hold, or before the key has been released after
        // the ring, are swallowed with no effect.
        if (strokePos != null || holdPos != null || !armed) {
            event.setSwingHand(false); // no swing while a stroke or hold is running
            return;
        }
        event.setSwingHand(true);

        BlockPos pos = be.getBlockPos().immutable();

        // With a wrench in hand and a preset picked in TimeSwitchWrenchPanel for this block, the
        // click applies that preset instead of working the dial.
        TimeSwitchProgram.Preset picked = TimeSwitchWrenchPanel.picked(pos);
        if (picked != null && AllItems.WRENCH.isIn(mc.player.getMainHandItem())) {
            PacketDistributor.sendToServer(TimeSwitchEditPacket.preset(pos, picked));
            TimeSwitchWrenchPanel.applied();
            return;
        }

        TimeSwitchDial.Aim aim = TimeSwitchView.aimNow(be);
        switch (aim.kind()) {
            case PIN -> {
                // Paint from the map actually shown: the first pin decides whether the stroke sets or clears.
                paint = !TimeSwitchProgram.isIn(TimeSwitchView.shownPins(be), aim.index());
                strokePos = pos;
                lastPin = aim.index();
                // Only the first pin is sent here; stroke() adds the rest on later ticks while the
                // key stays down.
                send(be, TimeSwitchProgram.bit(aim.index()), paint);
            }
            case MODE -> {
                TimeSwitchProgram.Mode picked_mode = TimeSwitchProgram.Mode.byId(aim.index());
                // Choosing the mode already shown sends nothing.
                if (picked_mode == TimeSwitchView.shownMode(be)) return;
                TimeSwitchView.sentMode(be, picked_mode);
                PacketDistributor.sendToServer(TimeSwitchEditPacket.mode(pos, picked_mode));
            }
            case HUB -> {
                // Not the menu yet: a short tap shows the status, a hold opens the ring.
                holdPos = pos;
                held = 0;
            }
            default -> status(mc, be); // dead zone: the status is the whole reply
        }
    }

    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post event) {
        // ticks advances even with no world loaded, so every timer keeps running.
        ticks++;
        Minecraft mc = Minecraft.getInstance();
        TimeSwitchView.tick(mc.level);
        // Leaving the world drops any stroke or hold, so none carries over into the next world.
        if (mc.player == null || mc.level == null) {
            strokePos = null;
            holdPos = null;
            return;
        }
        boolean rmb = mc.options.keyUse.isDown();
        // Seeing the use key up is the only thing that re-arms onUse.
        if (!rmb) armed = true;
        if (mc.screen != null) { // the hand is busy elsewhere, the held button farms nothing
            strokePos = null;
            holdPos = null;
            return;
        }

        SwitchBE be = target(mc);
        // The stroke and the hold advance with this tick's key state before the hover prompt is
        // chosen.
        stroke(be, rmb);
        hold(mc, be, rmb);
        hover(mc, be);
    }

    private static void stroke(@Nullable SwitchBE be, boolean rmb) {
        if (strokePos == null) return;
        // Releasing the key, looking away or moving to another switch ends the stroke.
        if (!rmb || be == null || !be.getBlockPos().equals(strokePos)) {
            strokePos = null;
            lastPin = -1;
            return;
        }
        TimeSwitchDial.Aim aim = TimeSwitchView.aimNow(be);
        if (!aim.isPin()) {
            lastPin = -1; // dead zone: the wrist rests here, the stroke does not break
            return;
        }
        int pin = aim.index();
        if (pin == lastPin) return; // spare the packets
        // For the first pin after a press or a dead zone, only that pin; otherwise the mask
        // TimeSwitchDial.sweep returns for the move from lastPin to pin.
        int span = lastPin < 0 ? TimeSwitchProgram.bit(pin) : TimeSwitchDial.sweep(lastPin, pin);
        // Only send the pins whose shown state the stroke actually changes.
        int current = TimeSwitchView.shownPins(be);
        // Example: painting with span 0b0110 over shown 0b0100 applies 0b0010; clearing with the
        // same span applies 0b0100.
        int apply = paint ? (span & ~current) : (span & current);
        if (apply != 0) send(be, apply, paint);
        // lastPin moves on even when nothing was sent, so the next sweep starts from this pin.
        lastPin = pin;
    }

    private static void hold(Minecraft mc, @Nullable SwitchBE be, boolean rmb) {
        if (holdPos == null) return;
        // Aiming at another block, or at none, cancels the hold with no status.
        if (be == null || !be.getBlockPos().equals(holdPos)) {
            holdPos = null;
            return;
        }
        if (!rmb) {
            // A short tap on the hub asks for the status.
            holdPos = null;
            status(mc, be);
            return;
        }
        if (TimeSwitchView.aimNow(be).kind() != TimeSwitchDial.Kind.HUB) {
            holdPos = null; // the hand slipped off: a drag was never an ask
            return;
        }
        // held starts at 0 in onUse, so the ring opens on the sixth tick spent on the hub with the
        // key down.
        if (++held >= HOLD_TICKS) {
            holdPos = null;
            armed = false; // the button is still down under the open screen
            mc.setScreen(new TimeSwitchScreen(be.getBlockPos()));
        }
    }

    private static void hover(Minecraft mc, @Nullable SwitchBE be) {
        // Prompts appear only with an empty hand and outside the quiet window after a status.
        if (be == null || !mc.player.getMainHandItem().isEmpty() || ticks < quietUntil) {
            // Looking away forgets the last line, so coming back to the same spot shows it at
            // once; the other early exits keep it.
            if (be == null) lastHover = "";
            return;
        }
        TimeSwitchDial.Aim aim = TimeSwitchView.aimNow(be);
        Component line = switch (aim.kind()) {
            // A pin line reports whether that pin is lit in the shown map; a detent line reports
            // whether it is the shown mode.
            case PIN -> TimeSwitchText.pin(aim.index(), TimeSwitchProgram.isIn(TimeSwitchView.shownPins(be), aim.index()));
            case MODE -> TimeSwitchText.detent(TimeSwitchProgram.Mode.byId(aim.index()), aim.index() == TimeSwitchView.shownMode(be).id());
            case HUB -> Component.translatable("create_stats.time_switch.hover.hub");
            default -> null;
        };
        if (line == null) {
            lastHover = "";
            return;
        }
        // Lines are compared as plain text, so a change in style alone does not count as new.
        String flat = line.getString();
        // Same text refreshes only on the timer: the action bar is read, not watched.
        if (!flat.equals(lastHover) || ticks - hoverAt >= HOVER_REFRESH) {
            mc.player.displayClientMessage(line.copy().withStyle(ChatFormatting.GRAY), true);
            lastHover = flat;
            hoverAt = ticks;
        }
    }

    private static void status(Minecraft mc, SwitchBE be) {
        if (mc.player == null || mc.level == null) return;
        // The readout takes pins and mode from TimeSwitchView rather than the block entity, like
        // the rest of this class.
        mc.player.displayClientMessage(TimeSwitchText.status(
                be.isClosed(),
                TimeSwitchView.shownPins(be),
                TimeSwitchView.shownMode(be),
                mc.level.getDayTime()).copy().withStyle(ChatFormatting.GRAY), true);
        quietUntil = ticks + STATUS_TICKS; // the hover must not stomp the answer one frame later
        // Clearing lastHover lets the first hover line after the quiet window show at once.
        lastHover = "";
    }

    private static void send(SwitchBE be, int mask, boolean set) {
        // sentPins records the edit in the client view before the packet goes out; stroke() reads
        // shownPins to decide what still needs sending.
        TimeSwitchView.sentPins(be, mask, set);
        PacketDistributor.sendToServer(TimeSwitchEditPacket.pins(be.getBlockPos(), mask, set));
    }

    /** The ring closed and the button may still be down: nothing that was aimed over is an ask left. */
    static void ringClosed() {
        armed = false;
        holdPos = null;
    }

    @Nullable
    static SwitchBE target(Minecraft mc) {
        if (mc.player == null || mc.level == null || mc.player.isSpectator()) return null;
        if (!(mc.hitResult instanceof BlockHitResult hit) || hit.getType() != HitResult.Type.BLOCK) return null;
        BlockPos pos = hit.getBlockPos();
        // The block and its block entity must both match; a switch block whose entity is not a
        // SwitchBE gives null.
        if (!(mc.level.getBlockState(pos).getBlock() instanceof TimeSwitchBlock)) return null;
        return mc.level.getBlockEntity(pos) instanceof SwitchBE be ? be : null;
    }

    private static boolean takes(Minecraft mc) {
        ItemStack held = mc.player.getMainHandItem();
        // Empty hand or an unsneaking wrench works the dial; sneaking with a wrench leaves the click to the wrench.
        return held.isEmpty() || (AllItems.WRENCH.isIn(held) && !mc.player.isShiftKeyDown());
    }
}

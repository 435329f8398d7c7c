/*
 * Carries one menu action from the client to the server and applies it to the controller behind
 * the player's open menu. Every action shares the same record fields: a container id, the action,
 * an optional target UUID, a double value and a short text. Each action reads only the fields it
 * needs. On the server, handle moves to the main thread, then checks the player, a per-player rate
 * window and the open menu before switching on the action. Numeric selectors such as row indices
 * and airframe ordinals travel in value and are rounded to int.
 */
package com.alsator.vccmk3.network;

import com.alsator.vccmk3.VccMk3BlockEntity;
import com.alsator.vccmk3.VccMk3Menu;
import com.alsator.vccmk3.model.Airframe;
import com.alsator.vccmk3.model.ControlAxis;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Serverbound: a client action against the controller hosting the open menu. The controller is
 * located through the player's open menu, which must match the packet's container id.
 */
public record VccMk3ActionPacket(int containerId, Action action, @Nullable UUID targetId,
                                 double value, String text) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<VccMk3ActionPacket> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("create_stats", "vcc_mk3_action"));

    public static final StreamCodec<RegistryFriendlyByteBuf, VccMk3ActionPacket> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeVarInt(p.containerId);
                buf.writeEnum(p.action);
                // The flag tells the reader whether a UUID follows, so decoding must read the
                // flag, then the UUID, in the same order.
                buf.writeBoolean(p.targetId != null);
                if (p.targetId != null) buf.writeUUID(p.targetId);
                buf.writeDouble(p.value);
                // A null text is written as an empty string, so a decoded packet's text is never
                // null; both sides cap it at 64 characters.
                buf.writeUtf(p.text == null ? "" : p.text, 64);
            },
            buf -> new VccMk3ActionPacket(
                    buf.readVarInt(),
                    buf.readEnum(Action.class),
                    buf.readBoolean() ? buf.readUUID() : null,
                    buf.readDouble(),
                    buf.readUtf(64)));

    /**
     * writeEnum sends the ordinal, so client and server must share the same constant order.
     */
    public enum Action {
        SET_ARMED, SET_CRAFT_NAME, TOGGLE_LINK_ROW, SET_AXIS, CENTRE_AXES, RESCAN, SET_AIRFRAME,
        ASSIGN_SLOT, CLEAR_SLOT, SET_MANUAL_OVERRIDE, CLEAR_MANUAL_OVERRIDES, SET_FLIP_GUARD,
        TOGGLE_RX_ROW, BIND_RX_AXIS, TOGGLE_DEVICE_ENABLED,
        SET_AUTOPILOT, SET_HUD_PIN,
        CYCLE_AUTO_SOURCE
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    // ---- per-player rate limit -------------------------------------------------------------

    private static final int BURST = 120;
    private static final long WINDOW_MS = 1000L;
    /**
     * Keyed by player UUID; each array holds the window start in milliseconds and the number of
     * packets counted in that window.
     */
    private static final Map<UUID, long[]> RATE = new ConcurrentHashMap<>(); // {windowStart, count}

    /**
     * Fixed-window limiter: the first packet more than WINDOW_MS after the window start opens a
     * new window, and up to BURST packets pass in each window. For example, with 121 packets
     * inside one second, the first 120 return true and the 121st returns false.
     */
    private static boolean allow(ServerPlayer player) {
        long now = System.currentTimeMillis();
        long[] w = RATE.computeIfAbsent(player.getUUID(), u -> new long[]{now, 0});
        // Locking the player's array makes the reset and the increment one step for concurrent
        // callers.
        synchronized (w) {
            if (now - w[0] > WINDOW_MS) {
                w[0] = now;
                w[1] = 0;
            }
            return ++w[1] <= BURST;
        }
    }

    // ---- dispatch --------------------------------------------------------------------------

    public static void handle(VccMk3ActionPacket packet, IPayloadContext context) {
        // The work runs on the main server thread through enqueueWork, so the block entity is only
        // changed from that thread.
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            if (!allow(player)) return;
            // Drops packets aimed at a menu the player no longer has open, such as one sent just
            // before the screen closed and another menu opened with a new id.
            if (!(player.containerMenu instanceof VccMk3Menu menu)
                    || menu.containerId != packet.containerId) return;
            VccMk3BlockEntity cc = menu.controller();
            if (cc == null || cc.isRemoved()) return;

            switch (packet.action) {
                // Booleans travel in value, and anything above 0.5 counts as true, so 1.0 arms and
                // 0.0 disarms.
                case SET_ARMED -> cc.setArmed(packet.value > 0.5);
                case SET_CRAFT_NAME -> cc.setCraftName(sanitiseLabel(packet.text));
                case TOGGLE_LINK_ROW -> cc.toggleLinkRow((int) Math.round(packet.value));
                // The axis name comes in text and is passed to safeValueOf with null as its second
                // argument.
                case SET_AXIS -> cc.setAxisDemand(ControlAxis.safeValueOf(packet.text, null), packet.value);
                case CENTRE_AXES -> cc.centreAllAxes();
                case RESCAN -> cc.rescan();
                case SET_AIRFRAME -> {
                    // setAirframe returns a count; the notice picks the wording by it. For
                    // example, 1 gives "1 assignment … was dropped" and 3 gives "3 assignments …
                    // were dropped", while 0 sets no notice.
                    int dropped = cc.setAirframe(Airframe.byOrdinal((int) Math.round(packet.value)));
                    if (dropped > 0) {
                        cc.setNotice(dropped + (dropped == 1
                                ? " assignment did not exist on this airframe and was dropped."
                                : " assignments did not exist on this airframe and were dropped."));
                    }
                }
                case ASSIGN_SLOT -> cc.assignToSlot(packet.targetId, packet.text);
                case CLEAR_SLOT -> cc.clearSlot(packet.text);
                case SET_MANUAL_OVERRIDE -> {
                    // This action needs a target; a packet without a UUID does nothing.
                    if (packet.targetId != null) cc.setManualOverride(packet.targetId, (int) Math.round(packet.value));
                }
                case CLEAR_MANUAL_OVERRIDES -> cc.clearManualOverrides();
                case SET_FLIP_GUARD -> cc.setFlipGuardDegrees(packet.value);
                case TOGGLE_RX_ROW -> cc.toggleRxRow((int) Math.round(packet.value));
                case BIND_RX_AXIS -> cc.bindRxAxis((int) Math.round(packet.value),
                        ControlAxis.safeValueOf(packet.text, null));
                case TOGGLE_DEVICE_ENABLED -> {
                    if (packet.targetId != null) cc.toggleDeviceEnabled(packet.targetId);
                }
                case SET_AUTOPILOT -> cc.setAutoPilotEngaged(packet.value > 0.5);
                // This is the only action that passes the sending player to the controller.
                case SET_HUD_PIN -> cc.setHudSubscribed(player, packet.value > 0.5);
                case CYCLE_AUTO_SOURCE -> cc.cycleAutoSource();
            }
        });
    }

    /** Drops control characters and section signs, caps the result at 32 characters and trims it. */
    static String sanitiseLabel(String s) {
        if (s == null) return "";
        StringBuilder out = new StringBuilder(s.length());
        // The loop stops once 32 characters are kept, and trimming comes after that cap, so the
        // result can be shorter than 32.
        for (int i = 0; i < s.length() && out.length() < 32; i++) {
            char c = s.charAt(i);
            // Keeps characters from space upward, except DEL and the section sign that starts
            // formatting codes.
            if (c >= 0x20 && c != 0x7F && c != '\u00A7') out.append(c);
        }
        return out.toString().trim();
    }
}

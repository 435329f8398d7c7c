/*
 * Receives a player's LED bar throttle and warning bits and relays them to the players tracking
 * that player. handle runs on the main thread and drops the frame unless the sender is a server
 * player wearing a helmet whose visor is closed and whose theme glows. It then rate-limits per
 * player through a shared UUID-to-time map, clamps the throttle, masks the state, and sends a
 * HelmetGlowSync carrying the player's entity id.
 */
package com.alsator.driverhelmet;

import io.netty.buffer.ByteBuf;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Helmet → server: the LED bar's drive. The server re-checks the helmet,
 * paces the stream, and relays the frame through {@link HelmetGlowSync} to
 * everyone tracking the player.
 */
public record HelmetGlowPacket(int throttle, int state) implements CustomPacketPayload {

    /** State bits, matching {@link LedBar.Warning}. */
    public static final int SPIN = 1;
    /**
     * Both warning bits set gives 3, which lies inside WARNING_MASK but matches neither SPIN nor
     * LOCK.
     */
    public static final int LOCK = 2;
    /**
     * Covers bits 0 and 1, the warning value.
     */
    public static final int WARNING_MASK = 3;
    /** The welcome sweep bit. */
    public static final int WELCOME = 4;

    /** Minimum gap between relayed frames of one player. */
    private static final long MIN_GAP_NANOS = 150_000_000L;

    /** Player UUID to the nanos of the last relayed frame. */
    private static final Map<UUID, Long> LAST = new ConcurrentHashMap<>();

    /**
     * Payload id; it must match what the client registers.
     */
    public static final Type<HelmetGlowPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("create_stats", "driver_helmet_glow"));

    /**
     * Both fields travel as VarInts, so negative throttles are legal but take five bytes each.
     */
    public static final StreamCodec<ByteBuf, HelmetGlowPacket> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, HelmetGlowPacket::throttle,
            ByteBufCodecs.VAR_INT, HelmetGlowPacket::state,
            HelmetGlowPacket::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Every check below must pass before LAST is updated, so a rejected frame does not use up the
     * player's time slot.
     */
    public static void handle(HelmetGlowPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            // Only frames from a server player are relayed; any other sender is dropped.
            if (!(context.player() instanceof ServerPlayer player)) {
                return;
            }
            // Re-checked on the server so a forged packet lights nobody.
            ItemStack helmet = DriverHelmets.worn(player);
            // An empty stack means no helmet is worn, so nothing is relayed.
            if (helmet.isEmpty()) {
                return;
            }
            // The visor state comes from the worn stack on the server, not from the packet, so
            // closing the visor or switching to a non-glowing theme stops the relay.
            HelmetVisor visor = DriverHelmetItem.visor(helmet);
            if (visor.open() || !HudTheme.of(visor.theme()).glows()) {
                return;
            }
            // A frame that arrives less than 150 ms after the last relayed one is dropped, not
            // queued. Frames at 0, 100 and 160 ms relay the first and the third.
            long now = System.nanoTime();
            Long last = LAST.get(player.getUUID());
            if (last != null && now - last < MIN_GAP_NANOS) {
                return;
            }
            LAST.put(player.getUUID(), now);
            // Throttle is clamped to -100..100 and state keeps only bits 0 to 2. For example,
            // throttle 250 with state 13 relays 100 and 5.
            PacketDistributor.sendToPlayersTrackingEntity(player, new HelmetGlowSync(
                    player.getId(),
                    Math.max(-100, Math.min(100, packet.throttle())),
                    packet.state() & (WARNING_MASK | WELCOME)),
                    new CustomPacketPayload[0]);
        });
    }
}

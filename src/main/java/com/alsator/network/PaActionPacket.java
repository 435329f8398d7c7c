/*
 * Carries one announcement-console action from client to server: a block position, a verb, an
 * optional key and value string, and an optional float. The server handler checks the packet
 * against the sender and the world, then passes the whole packet to PaConsoleRequests.apply. The
 * of overloads fill every unused field with an empty string or 0, so the codec never has a null to
 * write.
 */
package com.alsator.network;

import com.alsator.blockentity.AnnouncementComputerBE;
import com.alsator.pa.PaConsoleRequests;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client -> server: an announcement-console action, applied by
 * {@link PaConsoleRequests}.
 */
public record PaActionPacket(BlockPos pos, String verb, String key, String value, float number)
        implements CustomPacketPayload {

    public static final Type<PaActionPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("create_stats", "pa_action"));

    /**
     * Field order on the wire is position, verb, key, value, number, and encode and decode must
     * keep that order in step.
     */
    public static final StreamCodec<FriendlyByteBuf, PaActionPacket> STREAM_CODEC =
            StreamCodec.of(PaActionPacket::encode, PaActionPacket::decode);

    public static PaActionPacket of(BlockPos pos, String verb) {
        return new PaActionPacket(pos, verb, "", "", 0f);
    }

    public static PaActionPacket of(BlockPos pos, String verb, String key) {
        return new PaActionPacket(pos, verb, key, "", 0f);
    }

    public static PaActionPacket of(BlockPos pos, String verb, String key, String value) {
        return new PaActionPacket(pos, verb, key, value, 0f);
    }

    public static PaActionPacket of(BlockPos pos, String verb, String key, float number) {
        return new PaActionPacket(pos, verb, key, "", number);
    }

    /**
     * The length caps (32 for verb, 64 for key, 32 for value) are given to writeUtf and readUtf
     * alike, so a longer string fails on either side rather than being cut short.
     */
    private static void encode(FriendlyByteBuf buf, PaActionPacket p) {
        buf.writeBlockPos(p.pos);
        buf.writeUtf(p.verb, 32);
        buf.writeUtf(p.key, 64);
        buf.writeUtf(p.value, 32);
        buf.writeFloat(p.number);
    }

    private static PaActionPacket decode(FriendlyByteBuf buf) {
        return new PaActionPacket(buf.readBlockPos(),
                buf.readUtf(32), buf.readUtf(64), buf.readUtf(32), buf.readFloat());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(PaActionPacket p, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer sp)) return;
            // The loaded check runs before getBlockEntity, so positions in unloaded chunks are
            // dropped. The reach test compares block positions, so 64 blocks means any squared
            // distance above 4096 is refused.
            if (!sp.level().isLoaded(p.pos)
                    || sp.blockPosition().distSqr(p.pos) > 64.0 * 64.0) return;
            if (sp.level().getBlockEntity(p.pos) instanceof AnnouncementComputerBE be) {
                PaConsoleRequests.apply(sp, be, p);
            }
        });
    }
}

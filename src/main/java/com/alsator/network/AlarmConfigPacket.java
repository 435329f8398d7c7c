/*
 * Sends a complete AlarmSettings object for the Stats Alarm at one block position from client to
 * server. The server applies it in one call. AlarmSettings writes and reads its own fields after
 * the position. The handler runs on the main thread and checks reach before it touches the block
 * entity.
 */
package com.alsator.network;

import com.alsator.blockentity.AlarmSettings;
import com.alsator.blockentity.StatsAlarmBE;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client → server: apply a full set of {@link AlarmSettings} to a Stats Alarm.
 */
public class AlarmConfigPacket implements CustomPacketPayload {

    public static final Type<AlarmConfigPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("create_stats", "alarm_config"));

    public static final StreamCodec<FriendlyByteBuf, AlarmConfigPacket> STREAM_CODEC =
        StreamCodec.of(
            (buf, pkt) -> pkt.encode(buf),
            AlarmConfigPacket::new
        );

    /**
     * Position of the target alarm. It is read before the settings, matching the order in encode.
     */
    private final BlockPos pos;
    private final AlarmSettings settings;

    public AlarmConfigPacket(BlockPos pos, AlarmSettings settings) {
        this.pos = pos;
        this.settings = settings;
    }

    /**
     * Decoding constructor used by STREAM_CODEC. It must read fields in the same order that encode
     * writes them.
     */
    public AlarmConfigPacket(FriendlyByteBuf buf) {
        this.pos = buf.readBlockPos();
        this.settings = AlarmSettings.decode(buf);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeBlockPos(pos);
        settings.encode(buf);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(AlarmConfigPacket packet, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            ServerPlayer sp = (ServerPlayer) ctx.player();
            if (sp == null) return;

            // The squared distance from the player to the block centre must be at most 64, which
            // means within 8 blocks. For example, a player 9 blocks away gives 81 and the packet
            // is dropped.
            if (sp.distanceToSqr(packet.pos.getX() + 0.5, packet.pos.getY() + 0.5,
                    packet.pos.getZ() + 0.5) > 64) return;

            // If the block entity is missing or is not a StatsAlarmBE, the packet is ignored
            // without an error.
            if (sp.level().getBlockEntity(packet.pos) instanceof StatsAlarmBE be) {
                be.setAlarmSettings(packet.settings);
            }
        });
    }
}

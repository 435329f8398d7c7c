/*
 * Handles a client's request for the stations a tuner can see. The payload is just the tuner's
 * block position. On the server thread, the handler applies the same player checks as
 * TunerApplyPacket.reach. If those pass, it replies only to that player with a TunerStationsPacket
 * built from the host's survey.
 */
package com.alsator.network;

import com.alsator.tuner.TunerHost;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client → server: asks for the stations around this tuner. If the player can reach it, the
 * server answers with a {@link TunerStationsPacket} built from TunerHost#surveyStations.
 */
public record TunerSurveyPacket(BlockPos pos) implements CustomPacketPayload {
    public static final Type<TunerSurveyPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath(
            "create_stats", "tuner_survey"));
    /**
     * The only field is the block position, so the wire form is a single packed BlockPos.
     */
    public static final StreamCodec<FriendlyByteBuf, TunerSurveyPacket> STREAM_CODEC = StreamCodec.of(
            (buf, packet) -> buf.writeBlockPos(packet.pos),
            buf -> new TunerSurveyPacket(buf.readBlockPos())
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(TunerSurveyPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) {
                return;
            }
            // Spectators, dead players, unloaded positions, targets farther than 8 blocks and
            // non-tuner blocks all yield null here.
            TunerHost host = TunerApplyPacket.reach(player, packet.pos);
            if (host != null) {
                // If the checks fail, no reply is sent at all. A survey longer than 96 stations is
                // cut by the TunerStationsPacket encoder.
                PacketDistributor.sendToPlayer(player,
                        new TunerStationsPacket(packet.pos, host.surveyStations(player)));
            }
        });
    }
}

/*
 * Reports two client flags to the server: whether the player is looking at the surveyor view and
 * whether the board is shown. The server passes them to PathwaySync.ping on its main thread. The
 * packet holds only those two booleans.
 */
package com.alsator.surveyor.network;

import com.alsator.surveyor.PathwaySync;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Tells the server whether the player is looking at the surveyor view and whether the board
 * is shown; the server hands both to {@link PathwaySync#ping}.
 *
 * <p>State, not a toggle: a repeated packet sets the same state again.
 */
public record SurveyorViewPacket(boolean looking, boolean board) implements CustomPacketPayload {

  public static final Type<SurveyorViewPacket> TYPE =
      new Type<>(ResourceLocation.fromNamespaceAndPath("create_stats", "surveyor_view"));

  public static final StreamCodec<FriendlyByteBuf, SurveyorViewPacket> STREAM_CODEC =
      StreamCodec.of(
          (buf, p) -> {
            // Each boolean takes one byte, and the reader takes them in this same order: looking
            // first, then board.
            buf.writeBoolean(p.looking);
            buf.writeBoolean(p.board);
          },
          buf -> new SurveyorViewPacket(buf.readBoolean(), buf.readBoolean()));

  @Override
  public Type<? extends CustomPacketPayload> type() {
    return TYPE;
  }

  /**
   * enqueueWork moves the ping onto the main thread. Packets whose context player is not a
   * ServerPlayer are dropped without effect.
   */
  public static void handle(SurveyorViewPacket pkt, IPayloadContext ctx) {
    ctx.enqueueWork(() -> {
      if (ctx.player() instanceof ServerPlayer player) {
        PathwaySync.ping(player, pkt.looking, pkt.board);
      }
    });
  }
}

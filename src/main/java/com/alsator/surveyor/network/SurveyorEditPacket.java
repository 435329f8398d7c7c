/*
 * Carries one pathway edit from client to server as a flat record in which the op code decides
 * which of the shared fields matter. The static factories fill the fields an op does not use with
 * neutral values. The codec writes every field in a fixed order and reads them back in the same
 * order, so both directions must change together. On the server, handle defers the work to the
 * main thread and passes the packet to PathwayOps.apply only when the sender is a ServerPlayer.
 */
package com.alsator.surveyor.network;

import com.alsator.surveyor.PathwayOps;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * One pathway edit, client &rarr; server; the server applies it through {@link PathwayOps}.
 *
 * <p>One packet type for every op: each op reads only the fields it needs and ignores the rest.
 */
public record SurveyorEditPacket(
    int op, UUID pathway, long version,
    int node, double x, double y, double z,
    int a, String text, byte[] data) implements CustomPacketPayload {

  // -- ops ---------------------------------------------------------------------------------
  public static final int CREATE = 0;
  /**
   * These numbers are what travels on the wire as the op var int, so renumbering or reusing one
   * changes what already-built packets mean; a new op takes the next free value.
   */
  public static final int APPEND = 1;
  public static final int APPEND_STROKE = 2;
  public static final int CLOSE_LOOP = 3;
  public static final int END_ONE_WAY = 4;
  public static final int MOVE_NODE = 5;
  public static final int INSERT_AFTER = 6;
  public static final int DELETE_NODE = 7;
  public static final int SET_SPEED = 8;
  public static final int SET_CORNER = 9;
  public static final int SET_NODE_NAME = 10;
  public static final int SET_STOP = 11;
  public static final int SET_NAME = 12;
  public static final int SET_COLOUR = 13;
  public static final int SET_KIND = 14;
  public static final int SET_CRUISE = 15;
  public static final int SET_COMFORT = 16;
  public static final int SET_SHARED = 17;
  public static final int DELETE_PATHWAY = 18;
  public static final int REVERSE = 19;
  public static final int UNDO = 20;
  public static final int STEP_SPEED = 21;
  public static final int STEP_CORNER = 22;
  public static final int FAIR = 23;
  public static final int FIX = 24;
  public static final int SET_AMPHIBIOUS = 25;
  public static final int STEP_STOP = 26;
  public static final int SPLIT = 27;
  public static final int JOIN = 28;
  public static final int DUPLICATE = 29;
  public static final int SIMPLIFY = 30;
  public static final int SMOOTH = 31;
  public static final int MOVE_LINE = 32;
  public static final int REDO = 33;
  public static final int MAKE_JUNCTION = 34;

  /**
   * The payload id under which NeoForge routes this packet to its codec and handler.
   */
  public static final CustomPacketPayload.Type<SurveyorEditPacket> TYPE =
      new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("create_stats", "surveyor_edit"));

  public static final StreamCodec<FriendlyByteBuf, SurveyorEditPacket> STREAM_CODEC =
      StreamCodec.of(
          (buf, p) -> {
            // Write order must mirror the decoder's argument order field for field. Var ints keep
            // small ops and node indices short, but the -1 that the of factory puts in node still
            // costs five bytes.
            buf.writeVarInt(p.op);
            buf.writeUUID(p.pathway);
            buf.writeVarLong(p.version);
            buf.writeVarInt(p.node);
            buf.writeDouble(p.x);
            buf.writeDouble(p.y);
            buf.writeDouble(p.z);
            buf.writeVarInt(p.a);
            // writeUtf refuses text longer than its limit, so the compact constructor cuts text to
            // the same 64 characters that MAX_TEXT records before it can reach this call.
            buf.writeUtf(p.text, 64);
            // Writing puts no cap on the array, but the reader accepts at most MAX_DATA (32768)
            // bytes, so callers must keep data within that size.
            buf.writeByteArray(p.data);
          },
          buf -> new SurveyorEditPacket(
              buf.readVarInt(), buf.readUUID(), buf.readVarLong(),
              buf.readVarInt(), buf.readDouble(), buf.readDouble(), buf.readDouble(),
              buf.readVarInt(), buf.readUtf(64), buf.readByteArray(SurveyorEditPacket.MAX_DATA)));

  /** Largest {@code data} array accepted from the wire. */
  public static final int MAX_DATA = 32768;
  /** Longest {@code text} carried; longer text is cut. */
  public static final int MAX_TEXT = 64;

  /**
   * The constructor puts this all-zero UUID in place of a null pathway, so writeUUID always has a
   * value to write.
   */
  public static final UUID NONE = new UUID(0, 0);

  /**
   * Normalises input so encoding never meets a null: a null pathway becomes NONE, null text
   * becomes empty, and null data becomes an empty array. Text longer than 64 characters keeps only
   * its first 64, so a 70-character name arrives with its last 6 dropped.
   */
  public SurveyorEditPacket {
    if (pathway == null) pathway = NONE;
    if (text == null) text = "";
    if (text.length() > 64) text = text.substring(0, 64);
    if (data == null) data = new byte[0];
  }

  /** An edit carrying only the op, pathway and version. */
  public static SurveyorEditPacket of(int op, UUID pathway, long version) {
    // Every other payload field takes a neutral value: node is -1, the position and a are zero,
    // and text and data are empty.
    return new SurveyorEditPacket(op, pathway, version, -1, 0, 0, 0, 0, "", null);
  }

  /** An edit carrying a node and a position. */
  public static SurveyorEditPacket at(int op, UUID pathway, long version,
                                      int node, double x, double y, double z) {
    return new SurveyorEditPacket(op, pathway, version, node, x, y, z, 0, "", null);
  }

  /** An edit carrying a node and one int. */
  public static SurveyorEditPacket arg(int op, UUID pathway, long version, int node, int a) {
    return new SurveyorEditPacket(op, pathway, version, node, 0, 0, 0, a, "", null);
  }

  /** An edit carrying a node and a scalar. The double rides x. */
  public static SurveyorEditPacket value(int op, UUID pathway, long version, int node, double v) {
    // y, z and a stay zero, so the receiving op must read its scalar from x.
    return new SurveyorEditPacket(op, pathway, version, node, v, 0, 0, 0, "", null);
  }

  /** An edit carrying a node and a name. */
  public static SurveyorEditPacket named(int op, UUID pathway, long version, int node, String text) {
    return new SurveyorEditPacket(op, pathway, version, node, 0, 0, 0, 0, text, null);
  }

  /** An edit carrying a node and a byte blob. */
  public static SurveyorEditPacket bytes(int op, UUID pathway, long version, int node, byte[] data) {
    return new SurveyorEditPacket(op, pathway, version, node, 0, 0, 0, 0, "", data);
  }

  @Override
  public Type<? extends CustomPacketPayload> type() {
    return TYPE;
  }

  /**
   * Payload handlers can run off the main thread, so enqueueWork defers the edit to it. A context
   * whose player is not a ServerPlayer makes the edit a silent no-op.
   */
  public static void handle(SurveyorEditPacket pkt, IPayloadContext ctx) {
    ctx.enqueueWork(() -> {
      if (ctx.player() instanceof ServerPlayer player) {
        PathwayOps.apply(player, pkt);
      }
    });
  }
}

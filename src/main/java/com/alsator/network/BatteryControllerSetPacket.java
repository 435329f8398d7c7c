/*
 * Sends every Battery Controller GUI edit from the client to the server in one shape: position,
 * action code, index and value, all written as varints. After a loaded-chunk check and a 64-block
 * distance check, handle picks the block entity setter from the action. index chooses which
 * output, input, band edge or band cap is changed, and value carries the new setting. Some actions
 * ignore one or both fields. The setters receive these values as sent, so any range checking
 * happens inside the block entity.
 */
package com.alsator.network;

import com.alsator.blockentity.BatteryControllerBE;
import com.alsator.power.BatteryOutputMode;
import com.alsator.power.FeBandSettings;
import com.alsator.power.FePriority;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client -> server config updates for the Battery Controller GUI.
 * One packet type handles every battery config field with a small
 * action/index/value envelope.
 */
public record BatteryControllerSetPacket(BlockPos pos, int action, int index, int value)
        implements CustomPacketPayload {

    /**
     * The numbers are wire codes, so changing them breaks older clients. Codes 0 to 5 are
     * per-output or per-input, and 6 to 9 affect the band.
     */
    public static final int ACTION_OUTPUT_ENABLED = 0;
    public static final int ACTION_OUTPUT_MODE = 1;
    public static final int ACTION_OUTPUT_LIMIT = 2;
    public static final int ACTION_OUTPUT_FLOOR = 3;
    public static final int ACTION_OUTPUT_PRIORITY = 4;
    public static final int ACTION_INPUT_ENABLED = 5;
    public static final int ACTION_BAND_UNIT = 6;
    public static final int ACTION_BAND_EDGE = 7;
    public static final int ACTION_BAND_CAP = 8;
    public static final int ACTION_BAND_DEFAULTS = 9;

    public static final Type<BatteryControllerSetPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("create_stats", "battery_controller_set"));

    public static final StreamCodec<FriendlyByteBuf, BatteryControllerSetPacket> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeBlockPos(p.pos());
                buf.writeVarInt(p.action());
                buf.writeVarInt(p.index());
                buf.writeVarInt(p.value());
            },
            buf -> new BatteryControllerSetPacket(
                    buf.readBlockPos(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt()));

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(final BatteryControllerSetPacket packet, final IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            // 64.0 * 64.0 is the squared form of a 64-block reach. Unloaded positions are rejected
            // before the block entity is looked up.
            if (!player.level().isLoaded(packet.pos()) || player.distanceToSqr(
                    packet.pos().getX() + 0.5,
                    packet.pos().getY() + 0.5,
                    packet.pos().getZ() + 0.5) > 64.0 * 64.0) return;
            if (!(player.level().getBlockEntity(packet.pos()) instanceof BatteryControllerBE be)) return;
            switch (packet.action()) {
                // Boolean actions treat any non-zero value as true.
                case ACTION_OUTPUT_ENABLED -> be.setOutputEnabled(packet.index(), packet.value() != 0);
                case ACTION_OUTPUT_MODE -> be.setOutputMode(packet.index(), BatteryOutputMode.byOrdinal(packet.value()));
                case ACTION_OUTPUT_LIMIT -> be.setOutputLimit(packet.index(), packet.value());
                case ACTION_OUTPUT_FLOOR -> be.setOutputFloorPct(packet.index(), packet.value());
                case ACTION_OUTPUT_PRIORITY -> be.setOutputPriority(packet.index(), priorityByOrdinal(packet.value()));
                case ACTION_INPUT_ENABLED -> be.setInputEnabled(packet.index(), packet.value() != 0);
                // Only the PERCENT ordinal selects PERCENT, and every other value, out-of-range
                // ones included, selects MINUTES. index is ignored here.
                case ACTION_BAND_UNIT -> be.setBandUnit(packet.value() == FeBandSettings.Unit.PERCENT.ordinal()
                        ? FeBandSettings.Unit.PERCENT
                        : FeBandSettings.Unit.MINUTES);
                case ACTION_BAND_EDGE -> be.setBandEdge(packet.index(), packet.value());
                case ACTION_BAND_CAP -> be.setBandCap(packet.index(), packet.value());
                // Resets the whole band and ignores both index and value.
                case ACTION_BAND_DEFAULTS -> be.resetBand();
                // Unknown action codes are dropped silently.
                default -> {}
            }
        });
    }

    /**
     * Turns an ordinal from the client into a priority and falls back to NORMAL when it is out of
     * range. For example, -1 or values.length both give NORMAL.
     */
    private static FePriority priorityByOrdinal(int ordinal) {
        FePriority[] values = FePriority.values();
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : FePriority.NORMAL;
    }
}

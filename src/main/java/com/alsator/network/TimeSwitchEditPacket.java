/*
 * Describes one edit to a time switch block as an action byte, an argument byte and a 24-bit pin
 * mask. The packets are built through the pins, mode and preset factories. On the server thread
 * the handler ignores players who are not server players or are spectators. It also ignores
 * unloaded positions, blocks more than 8 blocks from the player, and blocks that are not a
 * TimeSwitchBlock. It then sends the action to setPins, setMode or applyPreset. Unknown actions
 * and out-of-range ids have no effect.
 */
package com.alsator.network;

import com.alsator.block.TimeSwitchBlock;
import com.alsator.timeswitch.TimeSwitchProgram;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client -> server time switch edit. The server re-checks that the block is loaded and within reach. */
public record TimeSwitchEditPacket(BlockPos pos, byte action, byte arg, int mask) implements CustomPacketPayload {

    /**
     * Action codes written as the action byte and matched in handle's switch.
     */
    public static final byte PINS = 0;
    public static final byte MODE = 1;
    public static final byte PRESET = 2;

    public static final CustomPacketPayload.Type<TimeSwitchEditPacket> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("create_stats", "time_switch_edit"));

    public static final StreamCodec<FriendlyByteBuf, TimeSwitchEditPacket> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeBlockPos(p.pos);
                buf.writeByte(p.action);
                buf.writeByte(p.arg);
                // Only the low 24 bits are sent, so a mask of 0x1ABCDEF goes out as 0xABCDEF.
                buf.writeVarInt(p.mask & 0xffffff);
            },
            buf -> new TimeSwitchEditPacket(buf.readBlockPos(), buf.readByte(), buf.readByte(), buf.readVarInt()));

    /** Sets the pins selected by #mask to #value. */
    public static TimeSwitchEditPacket pins(BlockPos pos, int mask, boolean value) {
        // The argument byte carries the boolean: 1 sets the selected pins and 0 clears them.
        return new TimeSwitchEditPacket(pos, PINS, (byte) (value ? 1 : 0), mask & 0xffffff);
    }

    public static TimeSwitchEditPacket mode(BlockPos pos, TimeSwitchProgram.Mode m) {
        // Mode and preset edits do not use the mask, so they send 0.
        return new TimeSwitchEditPacket(pos, MODE, (byte) m.id(), 0);
    }

    public static TimeSwitchEditPacket preset(BlockPos pos, TimeSwitchProgram.Preset p) {
        return new TimeSwitchEditPacket(pos, PRESET, (byte) p.id(), 0);
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(TimeSwitchEditPacket pkt, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer player) || player.isSpectator()) return;
            Level level = player.level();
            BlockPos pos = pkt.pos;
            if (!level.isLoaded(pos)) return;
            if (player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) > 64.0) return;
            if (!(level.getBlockState(pos).getBlock() instanceof TimeSwitchBlock block)) return;

            switch (pkt.action) {
                // The mask is cut to 24 bits again because the decoded varint can hold any int.
                case PINS -> block.setPins(level, pos, pkt.mask & 0xffffff, pkt.arg != 0);
                case MODE -> {
                    // Bytes are signed, so a value above 127 reads back as negative. Both bounds
                    // are checked before byId, which keeps the id between 0 and the enum's length
                    // minus 1.
                    if (pkt.arg >= 0 && pkt.arg < TimeSwitchProgram.Mode.values().length) {
                        block.setMode(level, pos, TimeSwitchProgram.Mode.byId(pkt.arg));
                    }
                }
                case PRESET -> {
                    if (pkt.arg >= 0 && pkt.arg < TimeSwitchProgram.Preset.values().length) {
                        block.applyPreset(level, pos, TimeSwitchProgram.Preset.byId(pkt.arg));
                    }
                }
                default -> { }
            }
        });
    }
}

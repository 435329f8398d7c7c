/*
 * Sends a block position and an NBT state tag from the client to the server, so a table alarm
 * clock block entity can take on state the client edited. On the server thread the handler drops
 * the packet when the tag is null or the player is more than 8 blocks from the block centre.
 * Otherwise it passes the tag to applyClientState, but only if the block entity at that position
 * is a TableAlarmClockBE.
 */
package com.alsator.network;

import com.alsator.blockentity.TableAlarmClockBE;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class TableAlarmClockStatePacket implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<TableAlarmClockStatePacket> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("create_stats", "table_alarm_clock_state"));

    public static final StreamCodec<FriendlyByteBuf, TableAlarmClockStatePacket> STREAM_CODEC =
            StreamCodec.of((buf, pkt) -> pkt.encode(buf), TableAlarmClockStatePacket::new);

    private final BlockPos pos;
    private final CompoundTag stateTag;

    public TableAlarmClockStatePacket(BlockPos pos, CompoundTag stateTag) {
        this.pos = pos;
        this.stateTag = stateTag;
    }

    public TableAlarmClockStatePacket(FriendlyByteBuf buf) {
        this.pos = buf.readBlockPos();
        // readNbt can return null, and the handler drops such packets.
        this.stateTag = buf.readNbt();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeBlockPos(pos);
        buf.writeNbt(stateTag);
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(TableAlarmClockStatePacket pkt, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            ServerPlayer player = (ServerPlayer) ctx.player();
            if (player == null || pkt.stateTag == null) return;
            // 64.0 is the squared distance, which means 8 blocks from the block centre. A player 9
            // blocks away gives 81, which is more than 64, so the packet is ignored.
            if (player.distanceToSqr(pkt.pos.getX() + 0.5, pkt.pos.getY() + 0.5, pkt.pos.getZ() + 0.5)
                    > 64.0) {
                return;
            }
            // The instanceof test also skips positions where the clock has been removed or
            // replaced.
            if (player.level().getBlockEntity(pkt.pos) instanceof TableAlarmClockBE table) {
                table.applyClientState(pkt.stateTag);
            }
        });
    }
}

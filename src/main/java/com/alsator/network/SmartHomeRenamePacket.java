/*
 * Carries a client's request to rename one entry of a smart home panel's house model. The factory
 * methods pick the kind and fill the unused fields, and the codec writes every field in a fixed
 * order. On the server, handle runs on the main thread and rejects senders that are not server
 * players, panels in unloaded chunks, players too far away, and positions without a panel. It then
 * applies the rename that matches the kind, marks the panel dirty, and sends a fresh dashboard
 * snapshot back to the sender.
 */
package com.alsator.network;

import com.alsator.blockentity.SmartHomePanelBE;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Renames an entry in the house model: a row's custom name, a room, a scene,
 * or the panel's title.
 *
 * <p>The server only applies it when the panel is loaded and the sender is
 * within eight blocks of it.
 */
public record SmartHomeRenamePacket(
        BlockPos panelPos,
        int kind,           // ROW / ROOM / SCENE / HOUSE
        BlockPos target,    // row anchor, when kind == ROW
        int id,             // room or scene id
        String name) implements CustomPacketPayload {

    /**
     * These values are the only ones the switch in handle acts on. Any other kind renames nothing,
     * but the panel is still marked changed and a snapshot is still sent back.
     */
    public static final int ROW = 0, ROOM = 1, SCENE = 2, HOUSE = 3;

    /**
     * The same cap is passed to both writeUtf and readUtf, so a name longer than 48 characters is
     * refused on both sides of the wire.
     */
    private static final int MAX_LENGTH = 48;

    public static final CustomPacketPayload.Type<SmartHomeRenamePacket> TYPE =
            new CustomPacketPayload.Type<>(
                    ResourceLocation.fromNamespaceAndPath("create_stats", "smart_home_rename"));

    public static final StreamCodec<FriendlyByteBuf, SmartHomeRenamePacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, msg) -> {
                        // The order of these writes must match the reads in the decoder lambda
                        // below field for field, or every later field is misread.
                        buf.writeBlockPos(msg.panelPos());
                        buf.writeVarInt(msg.kind());
                        buf.writeBlockPos(msg.target());
                        buf.writeVarInt(msg.id());
                        buf.writeUtf(msg.name(), MAX_LENGTH);
                    },
                    buf -> new SmartHomeRenamePacket(
                            buf.readBlockPos(), buf.readVarInt(), buf.readBlockPos(),
                            buf.readVarInt(), buf.readUtf(MAX_LENGTH)));

    public static SmartHomeRenamePacket row(BlockPos panel, BlockPos anchor, String name) {
        return new SmartHomeRenamePacket(panel, ROW, anchor, 0, name);
    }

    public static SmartHomeRenamePacket room(BlockPos panel, int id, String name) {
        // The target position is always encoded, so kinds that do not use it fill it with the
        // panel position rather than leaving it null.
        return new SmartHomeRenamePacket(panel, ROOM, panel, id, name);
    }

    public static SmartHomeRenamePacket scene(BlockPos panel, int id, String name) {
        return new SmartHomeRenamePacket(panel, SCENE, panel, id, name);
    }

    public static SmartHomeRenamePacket house(BlockPos panel, String name) {
        return new SmartHomeRenamePacket(panel, HOUSE, panel, 0, name);
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(SmartHomeRenamePacket packet, final IPayloadContext context) {
        context.enqueueWork(() -> {
            // The payload can arrive from a context whose player is not a server player, and such
            // packets are dropped.
            if (!(context.player() instanceof ServerPlayer player)) return;

            BlockPos pos = packet.panelPos();
            // Checking that the chunk is loaded before the block entity lookup means a request for
            // a far-off position cannot make the server touch an unloaded chunk.
            if (!player.level().isLoaded(pos)) return;
            // The limit of 64.0 is eight blocks squared, measured to the centre of the panel
            // block. A player 8 blocks away gives 64.0 and passes, while one 8.1 blocks away gives
            // about 65.6 and is refused.
            if (player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) > 64.0) return;
            if (!(player.level().getBlockEntity(pos) instanceof SmartHomePanelBE be)) return;

            switch (packet.kind()) {
                case ROW -> be.setCustomName(packet.target(), packet.name());
                case ROOM -> be.house().renameRoom(packet.id(), packet.name());
                case SCENE -> be.house().renameScene(packet.id(), packet.name());
                case HOUSE -> be.setTitle(packet.name());
                default -> { }
            }

            // This runs for every kind that reached this point, so the block entity is flagged for
            // saving even when the kind was unknown.
            be.setChanged();

            // Echo the fresh model back to the sender so its screen updates.
            PacketDistributor.sendToPlayer(player,
                    SmartHomeSyncPacket.of(be, -1, false));
        });
    }
}

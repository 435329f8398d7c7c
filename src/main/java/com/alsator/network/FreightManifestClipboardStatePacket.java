/*
 * Carries a freight clipboard's state from server to client: the block position, the manifest, the
 * station cargo view, the delivery board view, and two flags about a save request. The codec calls
 * encode and the buffer constructor, so both must handle the fields in the same order: position,
 * manifest, cargo view, board, then the two booleans. On receipt, handle defers to the main thread
 * and passes every field unchanged to StatsClientHooks.
 */
package com.alsator.network;

import com.alsator.train.manifest.DeliveryOrderBoardView;
import com.alsator.train.manifest.FreightManifest;
import com.alsator.train.manifest.FreightStationCargoView;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server -> client: carries the manifest snapshot, cargo view and delivery board
 * for the freight clipboard at the given position, plus the result of a save request.
 */
public class FreightManifestClipboardStatePacket implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<FreightManifestClipboardStatePacket> TYPE =
        new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("create_stats", "freight_manifest_clipboard_state"));

    /**
     * Both directions go through instance code: writing calls encode, and reading calls the buffer
     * constructor, so any new field has to be added to both in the same position.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, FreightManifestClipboardStatePacket> STREAM_CODEC =
        StreamCodec.of(
            (b, p) -> p.encode(b),
            b -> new FreightManifestClipboardStatePacket(b)
        );

    private final BlockPos pos;
    private final FreightManifest manifest;
    private final FreightStationCargoView cargoView;
    private final DeliveryOrderBoardView deliveryBoard;
    /**
     * The four-argument constructor sets both flags to false, which is the form used for ordinary
     * refreshes such as the reply after a delivery order action; saveAccepted holds the outcome
     * when the packet answers a save.
     */
    private final boolean saveReply;
    private final boolean saveAccepted;

    public FreightManifestClipboardStatePacket(BlockPos pos,
                                                FreightManifest manifest,
                                                FreightStationCargoView cargoView,
                                                DeliveryOrderBoardView deliveryBoard) {
        this(pos, manifest, cargoView, deliveryBoard, false, false);
    }

    public FreightManifestClipboardStatePacket(BlockPos pos,
                                                FreightManifest manifest,
                                                FreightStationCargoView cargoView,
                                                DeliveryOrderBoardView deliveryBoard,
                                                boolean saveReply,
                                                boolean saveAccepted) {
        // The manifest and cargo view are stored from their copy() results while the delivery
        // board is kept as passed; all three must be non-null because copy() and later encode()
        // are called on them.
        this.pos = pos;
        this.manifest = manifest.copy();
        this.cargoView = cargoView.copy();
        this.deliveryBoard = deliveryBoard;
        this.saveReply = saveReply;
        this.saveAccepted = saveAccepted;
    }

    /**
     * The read order must match encode exactly; reading the booleans before the board, for
     * example, would misread every byte after the manifest and cargo view.
     */
    public FreightManifestClipboardStatePacket(RegistryFriendlyByteBuf buf) {
        this.pos = buf.readBlockPos();
        this.manifest = FreightManifest.decode(buf);
        this.cargoView = FreightStationCargoView.decode(buf);
        this.deliveryBoard = DeliveryOrderBoardView.decode(buf);
        this.saveReply = buf.readBoolean();
        this.saveAccepted = buf.readBoolean();
    }

    public void encode(RegistryFriendlyByteBuf buf) {
        buf.writeBlockPos(pos);
        manifest.encode(buf);
        cargoView.encode(buf);
        deliveryBoard.encode(buf);
        buf.writeBoolean(saveReply);
        buf.writeBoolean(saveAccepted);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(FreightManifestClipboardStatePacket pkt, IPayloadContext ctx) {
        // The work is queued onto the main client thread so the hook can touch client state; the
        // packet's fields are read inside the lambda, after decoding has finished.
        ctx.enqueueWork(() ->
            StatsClientHooks.handleFreightManifestClipboardState(
                pkt.pos, pkt.manifest, pkt.cargoView, pkt.deliveryBoard, pkt.saveReply, pkt.saveAccepted));
    }
}

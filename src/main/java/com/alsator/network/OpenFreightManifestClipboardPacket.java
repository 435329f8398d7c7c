/*
 * Carries the freight manifest clipboard's contents from server to client: the position, station
 * link, manifest, cargo view, delivery board and an edit flag. Each part writes itself through its
 * own encode, and the buffer constructor reads the parts back through the matching static decode
 * methods in that same order. On the client the handler passes every field to
 * ClientScreenAccess.openFreightManifestClipboard on the main thread.
 */
package com.alsator.network;

import com.alsator.train.manifest.DeliveryOrderBoardView;
import com.alsator.train.manifest.FreightManifest;
import com.alsator.train.manifest.FreightStationCargoView;
import com.alsator.train.manifest.FreightStationLink;
import com.alsator.util.ClientScreenAccess;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Same layout as the dispatch board packet without the train roster. The two wire formats differ
 * after the delivery board.
 */
public class OpenFreightManifestClipboardPacket implements CustomPacketPayload {

    public static final Type<OpenFreightManifestClipboardPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("create_stats", "open_freight_manifest_clipboard"));

    public static final StreamCodec<RegistryFriendlyByteBuf, OpenFreightManifestClipboardPacket> STREAM_CODEC =
            StreamCodec.of((b, p) -> p.encode(b), OpenFreightManifestClipboardPacket::new);

    private final BlockPos pos;
    private final FreightStationLink stationLink;
    private final FreightManifest manifest;
    private final FreightStationCargoView cargoView;
    private final DeliveryOrderBoardView deliveryBoard;
    private final boolean canEdit;

    public OpenFreightManifestClipboardPacket(BlockPos pos, FreightStationLink stationLink, FreightManifest manifest,
                                              FreightStationCargoView cargoView, DeliveryOrderBoardView deliveryBoard,
                                              boolean canEdit) {
        this.pos = pos;
        // copy() is called on the link, manifest and cargo view, so a null for any of them fails
        // here.
        this.stationLink = stationLink.copy();
        this.manifest = manifest.copy();
        this.cargoView = cargoView.copy();
        // The delivery board keeps the caller's reference, so edits made before encoding are what
        // gets sent.
        this.deliveryBoard = deliveryBoard;
        this.canEdit = canEdit;
    }

    public OpenFreightManifestClipboardPacket(RegistryFriendlyByteBuf buf) {
        this.pos = buf.readBlockPos();
        this.stationLink = FreightStationLink.decode(buf);
        this.manifest = FreightManifest.decode(buf);
        this.cargoView = FreightStationCargoView.decode(buf);
        this.deliveryBoard = DeliveryOrderBoardView.decode(buf);
        // Read last because encode writes canEdit after the delivery board.
        this.canEdit = buf.readBoolean();
    }

    public void encode(RegistryFriendlyByteBuf buf) {
        buf.writeBlockPos(pos);
        stationLink.encode(buf);
        manifest.encode(buf);
        cargoView.encode(buf);
        deliveryBoard.encode(buf);
        buf.writeBoolean(canEdit);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(OpenFreightManifestClipboardPacket pkt, IPayloadContext ctx) {
        // Runs on the client main thread. canEdit reaches the screen exactly as the sender set it.
        ctx.enqueueWork(() -> ClientScreenAccess.openFreightManifestClipboard(pkt.pos, pkt.stationLink, pkt.manifest,
                pkt.cargoView, pkt.deliveryBoard, pkt.canEdit));
    }
}

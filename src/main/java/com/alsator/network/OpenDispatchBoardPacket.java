/*
 * Carries everything the dispatch board screen needs from server to client: the position, station
 * link, manifest, cargo view, delivery board, train roster and an edit flag. Each part writes
 * itself through its own encode, and the buffer constructor reads the parts back through the
 * matching static decode methods in the same order. Adding or reordering a field therefore means
 * changing both. On the client the handler passes every field to
 * DispatchBoardClientHooks.openDispatchBoard on the main thread.
 */
package com.alsator.network;

import com.alsator.train.manifest.DeliveryOrderBoardView;
import com.alsator.train.manifest.FreightManifest;
import com.alsator.train.manifest.FreightStationCargoView;
import com.alsator.train.manifest.FreightStationLink;
import com.alsator.train.manifest.StationTrainRoster;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * The handler only opens a client screen. Instances are therefore built with the seven-argument
 * constructor on the sending side and rebuilt from the buffer on the receiving side.
 */
public class OpenDispatchBoardPacket implements CustomPacketPayload {

    public static final Type<OpenDispatchBoardPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("create_stats", "open_dispatch_board"));

    public static final StreamCodec<RegistryFriendlyByteBuf, OpenDispatchBoardPacket> STREAM_CODEC =
            StreamCodec.of((b, p) -> p.encode(b), OpenDispatchBoardPacket::new);

    private final BlockPos pos;
    private final FreightStationLink stationLink;
    private final FreightManifest manifest;
    private final FreightStationCargoView cargoView;
    private final DeliveryOrderBoardView deliveryBoard;
    private final StationTrainRoster stationRoster;
    private final boolean canEdit;

    public OpenDispatchBoardPacket(BlockPos pos, FreightStationLink stationLink, FreightManifest manifest,
                                   FreightStationCargoView cargoView, DeliveryOrderBoardView deliveryBoard,
                                   StationTrainRoster stationRoster, boolean canEdit) {
        this.pos = pos;
        // copy() is called on the link, manifest, cargo view and roster, so none of these may be
        // null.
        this.stationLink = stationLink.copy();
        this.manifest = manifest.copy();
        this.cargoView = cargoView.copy();
        // The delivery board is stored as given, without copy(). Changes the caller makes before
        // encoding show up in what is sent.
        this.deliveryBoard = deliveryBoard;
        this.stationRoster = stationRoster.copy();
        this.canEdit = canEdit;
    }

    public OpenDispatchBoardPacket(RegistryFriendlyByteBuf buf) {
        this.pos = buf.readBlockPos();
        this.stationLink = FreightStationLink.decode(buf);
        this.manifest = FreightManifest.decode(buf);
        this.cargoView = FreightStationCargoView.decode(buf);
        this.deliveryBoard = DeliveryOrderBoardView.decode(buf);
        this.stationRoster = StationTrainRoster.decode(buf);
        // canEdit is read last because encode writes it after all the structured parts.
        this.canEdit = buf.readBoolean();
    }

    public void encode(RegistryFriendlyByteBuf buf) {
        buf.writeBlockPos(pos);
        stationLink.encode(buf);
        manifest.encode(buf);
        cargoView.encode(buf);
        deliveryBoard.encode(buf);
        stationRoster.encode(buf);
        buf.writeBoolean(canEdit);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(OpenDispatchBoardPacket pkt, IPayloadContext ctx) {
        // canEdit is passed straight through. Nothing in this packet re-checks it on the client.
        ctx.enqueueWork(() -> DispatchBoardClientHooks.openDispatchBoard(pkt.pos, pkt.stationLink, pkt.manifest,
                pkt.cargoView, pkt.deliveryBoard, pkt.stationRoster, pkt.canEdit));
    }
}

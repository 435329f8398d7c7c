/*
 * Server-to-client snapshot of one dispatch board: its position, freight manifest, station cargo
 * view, delivery order board and train roster. Each part writes and reads itself in a fixed order
 * through a RegistryFriendlyByteBuf. On receipt, the parts are passed on the main thread to
 * DispatchBoardClientHooks, which reaches the client handler only on the client distribution.
 */
package com.alsator.network;

import com.alsator.train.manifest.DeliveryOrderBoardView;
import com.alsator.train.manifest.FreightManifest;
import com.alsator.train.manifest.FreightStationCargoView;
import com.alsator.train.manifest.StationTrainRoster;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class DispatchBoardStatePacket implements CustomPacketPayload {
    public static final Type<DispatchBoardStatePacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("create_stats", "dispatch_board_state"));

    public static final StreamCodec<RegistryFriendlyByteBuf, DispatchBoardStatePacket> STREAM_CODEC =
            StreamCodec.of((buf, pkt) -> pkt.encode(buf), DispatchBoardStatePacket::new);

    private final BlockPos pos;
    private final FreightManifest manifest;
    private final FreightStationCargoView cargoView;
    private final DeliveryOrderBoardView deliveryOrderBoard;
    private final StationTrainRoster stationRoster;

    /**
     * The manifest, cargo view and roster are stored through their copy() methods. The delivery
     * order board is kept as passed.
     */
    public DispatchBoardStatePacket(BlockPos pos, FreightManifest manifest, FreightStationCargoView cargoView,
                                    DeliveryOrderBoardView deliveryOrderBoard, StationTrainRoster stationRoster) {
        this.pos = pos;
        this.manifest = manifest.copy();
        this.cargoView = cargoView.copy();
        this.deliveryOrderBoard = deliveryOrderBoard;
        this.stationRoster = stationRoster.copy();
    }

    /**
     * Reads must follow encode's order exactly: position, manifest, cargo view, delivery board,
     * then roster. Swapping any two would misread every later byte.
     */
    public DispatchBoardStatePacket(RegistryFriendlyByteBuf buf) {
        this.pos = buf.readBlockPos();
        this.manifest = FreightManifest.decode(buf);
        this.cargoView = FreightStationCargoView.decode(buf);
        this.deliveryOrderBoard = DeliveryOrderBoardView.decode(buf);
        this.stationRoster = StationTrainRoster.decode(buf);
    }

    public void encode(RegistryFriendlyByteBuf buf) {
        buf.writeBlockPos(pos);
        manifest.encode(buf);
        cargoView.encode(buf);
        deliveryOrderBoard.encode(buf);
        stationRoster.encode(buf);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(DispatchBoardStatePacket pkt, IPayloadContext ctx) {
        // enqueueWork runs the hook on the main thread rather than the network thread.
        ctx.enqueueWork(() -> DispatchBoardClientHooks.handleDispatchBoardState(pkt.pos, pkt.manifest,
                pkt.cargoView, pkt.deliveryOrderBoard, pkt.stationRoster));
    }
}

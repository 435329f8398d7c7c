/*
 * Carries a server-to-client snapshot of what a handheld link device should show: which hand holds
 * it, what kind of target it is linked to, the link state, three display strings, a signal-bar
 * count and up to three optional data payloads. Servers build it through one of three factories,
 * and each factory fixes which of the optional payloads is set. The stream codec writes the packet
 * with encode and rebuilds it with the buffer constructor. handle then passes the decoded packet
 * to the client hooks on the main thread. Decoder and encoder must keep the same field order,
 * because the buffer carries no field names.
 */
package com.alsator.network;

import com.alsator.data.TimeSeriesStore;
import com.alsator.item.HandheldLinkData;
import com.alsator.train.manifest.DeliveryOrderBoardView;
import com.alsator.train.manifest.FreightStationCargoView;

import javax.annotation.Nullable;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class HandheldStatePacket implements CustomPacketPayload {

    /**
     * Payload id that the networking layer uses to match incoming bytes to this codec, so both
     * sides must use the same namespace and path.
     */
    public static final Type<HandheldStatePacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("create_stats", "handheld_state"));

    /**
     * Encoding delegates to the instance method and decoding to the buffer constructor, so the
     * field order in those two is the whole wire format.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, HandheldStatePacket> STREAM_CODEC = StreamCodec.of(
            (buf, packet) -> packet.encode(buf),
            HandheldStatePacket::new);

    private final InteractionHand hand;
    private final HandheldLinkData.TargetType targetType;
    private final ConnectionState connectionState;
    private final String targetName;
    private final String metricLabel;
    private final String statusText;
    private final int signalBars;
    /**
     * Set only by graph and null for status and dispatch packets; when absent it is sent as a
     * single false flag.
     */
    @Nullable
    private final TimeSeriesStore store;
    /**
     * cargoView and deliveryBoard are set together only by dispatch, but a decoded packet may
     * still carry either one alone, because each has its own presence flag.
     */
    @Nullable
    private final FreightStationCargoView cargoView;
    @Nullable
    private final DeliveryOrderBoardView deliveryBoard;

    /**
     * Private so callers go through the factories, which decide which optional payloads are
     * filled.
     */
    private HandheldStatePacket(
            InteractionHand hand,
            HandheldLinkData.TargetType targetType,
            ConnectionState connectionState,
            String targetName,
            String metricLabel,
            String statusText,
            int signalBars,
            @Nullable TimeSeriesStore store,
            @Nullable FreightStationCargoView cargoView,
            @Nullable DeliveryOrderBoardView deliveryBoard) {
        this.hand = hand;
        this.targetType = targetType;
        this.connectionState = connectionState;
        this.targetName = targetName;
        this.metricLabel = metricLabel;
        this.statusText = statusText;
        this.signalBars = signalBars;
        this.store = store;
        this.cargoView = cargoView;
        this.deliveryBoard = deliveryBoard;
    }

    public static HandheldStatePacket status(
            InteractionHand hand,
            HandheldLinkData.TargetType targetType,
            ConnectionState connectionState,
            String targetName,
            String metricLabel,
            String statusText,
            int signalBars) {
        return new HandheldStatePacket(hand, targetType, connectionState, targetName, metricLabel, statusText,
                signalBars, null, null, null);
    }

    public static HandheldStatePacket graph(
            InteractionHand hand,
            HandheldLinkData.TargetType targetType,
            ConnectionState connectionState,
            String targetName,
            String metricLabel,
            String statusText,
            int signalBars,
            TimeSeriesStore store) {
        return new HandheldStatePacket(hand, targetType, connectionState, targetName, metricLabel, statusText,
                signalBars, store, null, null);
    }

    /**
     * Dispatch packets always report DISPATCH_BOARD and LIVE and send an empty metric label, so
     * this factory cannot describe a dispatch board in any other connection state.
     */
    public static HandheldStatePacket dispatch(
            InteractionHand hand,
            String targetName,
            String statusText,
            int signalBars,
            FreightStationCargoView cargoView,
            DeliveryOrderBoardView deliveryBoard) {
        return new HandheldStatePacket(hand, HandheldLinkData.TargetType.DISPATCH_BOARD, ConnectionState.LIVE,
                targetName, "", statusText, signalBars, null, cargoView, deliveryBoard);
    }

    /**
     * Reads fields in exactly the order encode writes them. Each optional payload is preceded by a
     * boolean flag, and a false flag skips it entirely and leaves the field null.
     */
    public HandheldStatePacket(RegistryFriendlyByteBuf buf) {
        // readEnum maps the wire ordinal back to a constant, so both ends must share the same
        // constant order in InteractionHand, TargetType and ConnectionState.
        this.hand = buf.readEnum(InteractionHand.class);
        this.targetType = buf.readEnum(HandheldLinkData.TargetType.class);
        this.connectionState = buf.readEnum(ConnectionState.class);
        this.targetName = buf.readUtf();
        this.metricLabel = buf.readUtf();
        this.statusText = buf.readUtf();
        this.signalBars = buf.readVarInt();
        this.store = buf.readBoolean() ? TimeSeriesStore.readFromBuf(buf) : null;
        this.cargoView = buf.readBoolean() ? FreightStationCargoView.decode(buf) : null;
        this.deliveryBoard = buf.readBoolean() ? DeliveryOrderBoardView.decode(buf) : null;
    }

    public void encode(RegistryFriendlyByteBuf buf) {
        buf.writeEnum(hand);
        buf.writeEnum(targetType);
        buf.writeEnum(connectionState);
        buf.writeUtf(targetName);
        buf.writeUtf(metricLabel);
        buf.writeUtf(statusText);
        buf.writeVarInt(signalBars);
        // Presence flag first, then the payload. For example, a graph packet writes true here
        // followed by the store, then false and false for the two views.
        buf.writeBoolean(store != null);
        if (store != null) {
            store.writeToBuf(buf);
        }
        buf.writeBoolean(cargoView != null);
        if (cargoView != null) {
            cargoView.encode(buf);
        }
        buf.writeBoolean(deliveryBoard != null);
        if (deliveryBoard != null) {
            deliveryBoard.encode(buf);
        }
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Payload handlers may run off the main thread, so the client update is queued with
     * enqueueWork instead of touching client state directly.
     */
    public static void handle(HandheldStatePacket packet, IPayloadContext context) {
        context.enqueueWork(() -> StatsClientHooks.handleHandheldState(packet));
    }

    public InteractionHand getHand() {
        return hand;
    }

    public HandheldLinkData.TargetType getTargetType() {
        return targetType;
    }

    public ConnectionState getConnectionState() {
        return connectionState;
    }

    public String getTargetName() {
        return targetName;
    }

    public String getMetricLabel() {
        return metricLabel;
    }

    public String getStatusText() {
        return statusText;
    }

    public int getSignalBars() {
        return signalBars;
    }

    @Nullable
    public TimeSeriesStore getStore() {
        return store;
    }

    @Nullable
    public FreightStationCargoView getCargoView() {
        return cargoView;
    }

    @Nullable
    public DeliveryOrderBoardView getDeliveryBoard() {
        return deliveryBoard;
    }

    /**
     * Sent by ordinal, so adding, removing or reordering constants changes what each number on the
     * wire means for both sides at once.
     */
    public enum ConnectionState {
        LIVE,
        NO_DATA,
        OUT_OF_RANGE,
        WRONG_DIMENSION,
        MISSING
    }
}

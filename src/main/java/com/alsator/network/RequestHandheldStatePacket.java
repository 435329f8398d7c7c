/*
 * Answers a client's request for the current state of whatever the stats handheld in one hand is
 * linked to, replying with a HandheldStatePacket. The handler runs on the server thread and
 * re-reads the held item and its link. It resolves the target block entity through resolveTarget,
 * then hands off by target type to handleDisplay, handleRecorder or handleDispatch. Each of those
 * checks the block entity type, then reach, and sends one reply: a status-only message, a graph
 * with a preview of the time series, or a dispatch summary. Reach means the local interaction
 * range in the same dimension and an antenna link across dimensions, and signal strength comes
 * from signalBars.
 */
package com.alsator.network;

import com.alsator.antenna.AntennaRange;
import com.alsator.antenna.AntennaTier;
import com.alsator.antenna.RangeAttachment;
import com.alsator.blockentity.DispatchBoardBE;
import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.blockentity.StatsRecorderBE;
import com.alsator.data.TimeSeriesStore;
import com.alsator.item.HandheldLinkData;
import com.alsator.item.StatsHandheldItem;
import com.alsator.registry.ModItems;
import com.alsator.util.StatsDisplayChannelHelper;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client -> server request for fresh handheld state for the specified hand.
 */
public class RequestHandheldStatePacket implements CustomPacketPayload {
    public static final Type<RequestHandheldStatePacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("create_stats", "request_handheld_state")
    );

    /**
     * Encoding writes only the hand enum and the buffer constructor reads only that, so the two
     * must change together.
     */
    public static final StreamCodec<FriendlyByteBuf, RequestHandheldStatePacket> STREAM_CODEC = StreamCodec.of(
            (buf, packet) -> packet.encode(buf),
            RequestHandheldStatePacket::new
    );

    /**
     * Names which hand's item the server inspects; every reply carries the same hand back.
     */
    private final InteractionHand hand;

    public RequestHandheldStatePacket(InteractionHand hand) {
        this.hand = hand;
    }

    public RequestHandheldStatePacket(FriendlyByteBuf buf) {
        this.hand = buf.readEnum(InteractionHand.class);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeEnum(hand);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(RequestHandheldStatePacket packet, IPayloadContext context) {
        // Queued onto the main server thread so that the inventory, levels and block entities are
        // touched from the game thread.
        context.enqueueWork(() -> {
            ServerPlayer player = (ServerPlayer) context.player();
            if (player == null) {
                return;
            }

            // The item is read from the server-side inventory, so if the player has since swapped
            // items no reply is sent.
            ItemStack stack = player.getItemInHand(packet.hand);
            if (!stack.is(ModItems.STATS_HANDHELD.get())) {
                return;
            }

            HandheldLinkData link = StatsHandheldItem.getLinkData(stack);
            // An unlinked handheld gets no reply at all, unlike a failed lookup below.
            if (!link.isLinked()) {
                return;
            }

            TargetLookup lookup = resolveTarget(player, link);
            // A non-null statusText marks a failed lookup; the reply carries its connection state
            // with an empty source and zero signal bars.
            if (lookup.statusText != null) {
                PacketDistributor.sendToPlayer(player, HandheldStatePacket.status(
                        packet.hand, link.getTargetType(), lookup.connectionState, link.getTargetName(), "",
                        lookup.statusText, 0));
                return;
            }

            // There is no default branch, so a target type without a case here produces no reply.
            switch (link.getTargetType()) {
                case STATS_DISPLAY -> handleDisplay(packet.hand, player, lookup, link);
                case STATS_RECORDER -> handleRecorder(packet.hand, player, lookup, link);
                case DISPATCH_BOARD -> handleDispatch(packet.hand, player, lookup, link);
            }
        });
    }

    private static void handleDisplay(InteractionHand hand, ServerPlayer player, TargetLookup lookup, HandheldLinkData link) {
        // The block at the linked position may have been replaced by another kind, which is
        // reported as MISSING.
        if (!(lookup.blockEntity instanceof StatsDisplayPanelBE display)) {
            PacketDistributor.sendToPlayer(player, HandheldStatePacket.status(
                    hand, HandheldLinkData.TargetType.STATS_DISPLAY, HandheldStatePacket.ConnectionState.MISSING,
                    link.getTargetName(), "", "Linked display is missing.", 0));
            return;
        }

        // Tier, range and reach are taken from the multiblock controller rather than the linked
        // member.
        StatsDisplayPanelBE controller = display.getControllerBE();
        AntennaTier tier = controller.getAntennaTier();
        // Displays start from a base range of 64, which directRange adjusts for the target
        // dimension and antenna tier.
        double range = AntennaRange.directRange(lookup.targetLevel.dimension(), 64.0, tier);
        if (!canReach(player, lookup.targetLevel, controller.getBlockPos(), tier, range,
                controller.isPlayerInInteractionRange(player))) {
            PacketDistributor.sendToPlayer(player, HandheldStatePacket.status(
                    hand, HandheldLinkData.TargetType.STATS_DISPLAY, HandheldStatePacket.ConnectionState.OUT_OF_RANGE,
                    link.getTargetName(), "", "Display is out of range.", 0));
            return;
        }

        StatsDisplayPanelBE.DataChannel channel = StatsDisplayChannelHelper.selectPrimaryChannel(controller);
        // In the same dimension, bars come from the squared distance to the nearest panel member;
        // across dimensions they are fixed at 4.
        int signalBars = lookup.crossDimensional ? 4 : signalBars(
                StatsDisplayChannelHelper.getNearestMemberDistanceSqr(player, controller),
                range);
        // A reachable panel with no primary channel or no samples reports NO_DATA but still shows
        // its signal bars.
        if (channel == null || channel.getStore().getSampleCount() == 0) {
            PacketDistributor.sendToPlayer(player, HandheldStatePacket.status(
                    hand, HandheldLinkData.TargetType.STATS_DISPLAY, HandheldStatePacket.ConnectionState.NO_DATA,
                    link.getTargetName(), controller.getSourceType(), "Waiting for panel data.", signalBars));
            return;
        }

        // An empty last text falls back to the controller's source type for the status line.
        String statusLine = channel.getLastText().isEmpty() ? controller.getSourceType() : channel.getLastText();
        PacketDistributor.sendToPlayer(player, HandheldStatePacket.graph(
                hand, HandheldLinkData.TargetType.STATS_DISPLAY, HandheldStatePacket.ConnectionState.LIVE,
                link.getTargetName(), channel.getLabel(), statusLine, signalBars, copyStore(channel.getStore())));
    }

    private static void handleRecorder(InteractionHand hand, ServerPlayer player, TargetLookup lookup, HandheldLinkData link) {
        if (!(lookup.blockEntity instanceof StatsRecorderBE recorder)) {
            PacketDistributor.sendToPlayer(player, HandheldStatePacket.status(
                    hand, HandheldLinkData.TargetType.STATS_RECORDER, HandheldStatePacket.ConnectionState.MISSING,
                    link.getTargetName(), "", "Linked recorder is missing.", 0));
            return;
        }

        AntennaTier tier = recorder.getAntennaTier();
        double range = AntennaRange.directRange(lookup.targetLevel.dimension(), 128.0, tier);
        // Across dimensions the distance is set to 0, so the local range test passes; canReach
        // ignores that test there anyway and uses the antenna check.
        double distanceSqr = lookup.crossDimensional ? 0.0 : player.distanceToSqr(targetCenter(recorder.getBlockPos())[0],
                targetCenter(recorder.getBlockPos())[1], targetCenter(recorder.getBlockPos())[2]);
        // Recorders use a base range of 128 in squared form; for example, an unadjusted range of
        // 128 accepts any squared distance up to 16384.
        if (!canReach(player, lookup.targetLevel, recorder.getBlockPos(), tier, range, distanceSqr <= range * range)) {
            PacketDistributor.sendToPlayer(player, HandheldStatePacket.status(
                    hand, HandheldLinkData.TargetType.STATS_RECORDER, HandheldStatePacket.ConnectionState.OUT_OF_RANGE,
                    link.getTargetName(), recorder.getSourceSummary(), "Recorder is out of range.", 0));
            return;
        }

        int signalBars = lookup.crossDimensional ? 4 : signalBars(distanceSqr, range);

        // With no samples the reply is NO_DATA and shows the recorder's state name as its status.
        if (recorder.getStore().getSampleCount() == 0) {
            PacketDistributor.sendToPlayer(player, HandheldStatePacket.status(
                    hand, HandheldLinkData.TargetType.STATS_RECORDER, HandheldStatePacket.ConnectionState.NO_DATA,
                    link.getTargetName(), recorder.getSourceSummary(), recorder.getStateDisplayName(), signalBars));
            return;
        }

        String statusLine = recorder.getLastDisplayText().isEmpty() ? recorder.getStateDisplayName() : recorder.getLastDisplayText();
        PacketDistributor.sendToPlayer(player, HandheldStatePacket.graph(
                hand, HandheldLinkData.TargetType.STATS_RECORDER, HandheldStatePacket.ConnectionState.LIVE,
                link.getTargetName(), recorder.getSourceSummary(), statusLine, signalBars, copyStore(recorder.getStore())));
    }

    private static void handleDispatch(InteractionHand hand, ServerPlayer player, TargetLookup lookup, HandheldLinkData link) {
        if (!(lookup.blockEntity instanceof DispatchBoardBE dispatch)) {
            PacketDistributor.sendToPlayer(player, HandheldStatePacket.status(
                    hand, HandheldLinkData.TargetType.DISPATCH_BOARD, HandheldStatePacket.ConnectionState.MISSING,
                    link.getTargetName(), "", "Linked dispatch board is missing.", 0));
            return;
        }

        DispatchBoardBE controller = dispatch.getControllerBE();
        AntennaTier tier = controller.getAntennaTier();
        double range = AntennaRange.directRange(lookup.targetLevel.dimension(), 64.0, tier);
        if (!canReach(player, lookup.targetLevel, controller.getBlockPos(), tier, range,
                controller.isPlayerInInteractionRange(player))) {
            PacketDistributor.sendToPlayer(player, HandheldStatePacket.status(
                    hand, HandheldLinkData.TargetType.DISPATCH_BOARD, HandheldStatePacket.ConnectionState.OUT_OF_RANGE,
                    link.getTargetName(), "", "Cargo dashboard is out of range.", 0));
            return;
        }

        // Refreshed before the summary status, cargo view and delivery board are read, so the
        // reply reflects the current state.
        controller.refreshSummary();
        // If the controller lists no members, the distance stays at Double.MAX_VALUE and
        // signalBars returns 0.
        double nearestDistanceSqr = Double.MAX_VALUE;
        for (BlockPos member : controller.getMultiblockMembers()) {
            nearestDistanceSqr = Math.min(nearestDistanceSqr, player.distanceToSqr(
                    member.getX() + 0.5, member.getY() + 0.5, member.getZ() + 0.5));
        }

        int signalBars = lookup.crossDimensional ? 4 : signalBars(nearestDistanceSqr, range);
        PacketDistributor.sendToPlayer(player, HandheldStatePacket.dispatch(
                hand, link.getTargetName(), controller.getSummaryStatus(), signalBars,
                controller.getCargoView(), controller.getDeliveryBoard()));
    }

    /**
     * Checks run in a fixed order: position, dimension id, level, chunk, block entity, then
     * cross-dimensional antenna link. Each failure returns a status-only lookup with the state the
     * caller will report.
     */
    private static TargetLookup resolveTarget(ServerPlayer player, HandheldLinkData link) {
        BlockPos targetPos = link.getTargetPos();
        if (targetPos == null) {
            return TargetLookup.status(HandheldStatePacket.ConnectionState.MISSING, "Linked target is missing.");
        }

        ResourceLocation dimensionId = link.getDimensionId();
        if (dimensionId == null || player.getServer() == null) {
            return TargetLookup.status(HandheldStatePacket.ConnectionState.MISSING, "Linked target dimension is missing.");
        }

        ResourceKey<Level> targetDimension = ResourceKey.create(Registries.DIMENSION, dimensionId);
        ServerLevel targetLevel = player.getServer().getLevel(targetDimension);
        if (targetLevel == null) {
            return TargetLookup.status(HandheldStatePacket.ConnectionState.WRONG_DIMENSION, "Target dimension is not available.");
        }

        // Checked before getBlockEntity so that the lookup only reads chunks that are already
        // loaded.
        if (!AntennaRange.isChunkLoaded(targetLevel, targetPos)) {
            return TargetLookup.status(HandheldStatePacket.ConnectionState.MISSING, "Target chunk is not loaded.");
        }

        BlockEntity blockEntity = targetLevel.getBlockEntity(targetPos);
        if (blockEntity == null) {
            return TargetLookup.status(HandheldStatePacket.ConnectionState.MISSING, "Linked target is missing.");
        }

        boolean crossDimensional = !targetLevel.dimension().location().equals(player.level().dimension().location());
        // A target in another dimension needs its own TRT antenna and a TRT-tier link from the
        // player's position. The handlers still run canReach with their tier and range afterwards.
        if (crossDimensional && !(hasTrtAntenna(blockEntity)
                && player.level() instanceof ServerLevel playerLevel
                && AntennaRange.canReach(playerLevel, player.blockPosition(), targetLevel, targetPos, AntennaTier.TRT))) {
            return TargetLookup.status(HandheldStatePacket.ConnectionState.WRONG_DIMENSION,
                    "Target needs a loaded TRT antenna link.");
        }

        // A successful lookup leaves connectionState and statusText null, which is what handle
        // tests to tell success from failure.
        return new TargetLookup(blockEntity, targetLevel, crossDimensional, null, null);
    }

    /**
     * In the same dimension the caller's localRangeOk decides the result alone. Otherwise the
     * player must be in a ServerLevel and AntennaRange.canReach must accept the tier and range.
     */
    private static boolean canReach(ServerPlayer player, ServerLevel targetLevel, BlockPos targetPos,
                                    AntennaTier requiredTier, double range, boolean localRangeOk) {
        if (targetLevel.dimension().location().equals(player.level().dimension().location())) {
            return localRangeOk;
        }

        return player.level() instanceof ServerLevel playerLevel
                && AntennaRange.canReach(playerLevel, player.blockPosition(), targetLevel, targetPos, requiredTier, range);
    }

    /**
     * Displays and dispatch boards report their controller's tier, and these checks come before
     * the RangeAttachment check, so for them the controller's tier wins.
     */
    private static boolean hasTrtAntenna(BlockEntity blockEntity) {
        if (blockEntity instanceof StatsDisplayPanelBE display) {
            return display.getControllerBE().getAntennaTier() == AntennaTier.TRT;
        }
        if (blockEntity instanceof DispatchBoardBE dispatch) {
            return dispatch.getControllerBE().getAntennaTier() == AntennaTier.TRT;
        }
        if (blockEntity instanceof RangeAttachment attachment) {
            return attachment.getAntennaTier() == AntennaTier.TRT;
        }
        return false;
    }

    private static double[] targetCenter(BlockPos pos) {
        return new double[]{pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5};
    }

    /**
     * Maps distance to 0–4 bars. The remaining fraction of range is multiplied by 4 and rounded
     * up. For example, with range 64 and distance 16 the ratio is 0.75, which gives 3 bars.
     * Distance 63 gives ceil(0.0625) = 1, and distance 64 or more gives 0.
     */
    private static int signalBars(double distanceSqr, double maxRange) {
        double distance = Math.sqrt(Math.max(0.0, distanceSqr));
        double ratio = Math.max(0.0, 1.0 - (distance / maxRange));
        if (ratio <= 0.0) {
            return 0;
        }
        return Math.max(1, Math.min(4, (int) Math.ceil(ratio * 4.0)));
    }

    /**
     * The reply carries the result of copyPreview(180) rather than the live store.
     */
    private static TimeSeriesStore copyStore(TimeSeriesStore source) {
        return source.copyPreview(180);
    }

    /**
     * Holds either a found target (block entity, level and dimension flag) or a failure
     * (connection state and status text), never both.
     */
    private record TargetLookup(BlockEntity blockEntity, ServerLevel targetLevel, boolean crossDimensional,
                                HandheldStatePacket.ConnectionState connectionState, String statusText) {
        private static TargetLookup status(HandheldStatePacket.ConnectionState state, String statusText) {
            return new TargetLookup(null, null, false, state, statusText);
        }
    }
}

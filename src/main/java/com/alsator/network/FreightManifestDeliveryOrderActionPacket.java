/*
 * Handles a client request to apply a delivery order action either to one manifest line or, when
 * no line id is sent, to every line. The server checks that the request came from a clipboard or a
 * dispatch board within reach, finds the linked station in its dimension, checks ownership, and
 * refreshes the station's evaluation before acting. Persistent lines change on the persistent
 * order board, and other lines change on the visit board only while the present train's visit is
 * active. Any change adds history, marks the saved data dirty, and is followed by a fresh state
 * packet back to the same player for the screen that sent the request.
 */
package com.alsator.network;

import com.alsator.blockentity.DispatchBoardBE;
import com.alsator.blockentity.FreightManifestClipboardBE;
import com.alsator.train.manifest.DeliveryOrderAction;
import com.alsator.train.manifest.DeliveryOrderBoard;
import com.alsator.train.manifest.DeliveryOrderHistoryType;
import com.alsator.train.manifest.DeliveryOrderLineState;
import com.alsator.train.manifest.DeliveryOrderResetMode;
import com.alsator.train.manifest.FreightManifest;
import com.alsator.train.manifest.FreightManifestLine;
import com.alsator.train.manifest.FreightManifestLogic;
import com.alsator.train.manifest.FreightManifestSavedData;
import com.alsator.train.manifest.FreightManifestStationResolver;
import com.alsator.train.manifest.FreightManifestStationState;
import com.alsator.train.manifest.FreightStationLink;
import com.simibubi.create.content.trains.entity.Train;
import com.simibubi.create.content.trains.station.GlobalStation;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client -> server request to apply a delivery order action to one order line, or to all lines
 * when no line is given, sent from a freight clipboard or a dispatch board.
 */
public class FreightManifestDeliveryOrderActionPacket implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<FreightManifestDeliveryOrderActionPacket> TYPE =
        new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("create_stats", "freight_manifest_delivery_order_action"));

    public static final StreamCodec<FriendlyByteBuf, FreightManifestDeliveryOrderActionPacket> STREAM_CODEC =
        StreamCodec.of(
            (b, p) -> p.encode(b),
            b -> new FreightManifestDeliveryOrderActionPacket(b)
        );

    private final BlockPos pos;
    /**
     * Null means a bulk action over all lines; on the wire it is a presence boolean followed by
     * the UUID only when present.
     */
    @Nullable private final UUID lineId;
    private final DeliveryOrderAction action;

    public FreightManifestDeliveryOrderActionPacket(BlockPos pos, @Nullable UUID lineId, DeliveryOrderAction action) {
        this.pos = pos;
        this.lineId = lineId;
        this.action = action;
    }

    public FreightManifestDeliveryOrderActionPacket(FriendlyByteBuf buf) {
        this.pos = buf.readBlockPos();
        // The presence flag is read first so that the buffer stays aligned whether or not a UUID
        // follows; encode writes them in the same order.
        this.lineId = buf.readBoolean() ? buf.readUUID() : null;
        this.action = buf.readEnum(DeliveryOrderAction.class);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeBlockPos(pos);
        buf.writeBoolean(lineId != null);
        if (lineId != null) buf.writeUUID(lineId);
        buf.writeEnum(action);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(FreightManifestDeliveryOrderActionPacket pkt, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // The handler is registered for the server side, so the player is a ServerPlayer; a
            // null player ends the request with no effect.
            ServerPlayer player = (ServerPlayer) ctx.player();
            if (player == null) return;
            if (!player.level().isLoaded(pkt.pos)) return;

            BlockEntity blockEntity = player.level().getBlockEntity(pkt.pos);
            FreightStationLink stationLink;
            boolean fromDispatchController = false;
            DispatchBoardBE controller = null;
            if (blockEntity instanceof FreightManifestClipboardBE clipboardBe) {
                // The limit compares squared distance from the block centre, so 64 means 8 blocks;
                // a player standing at (x+8.5, y, z) is still accepted, while one at (x+9.5, y, z)
                // is rejected.
                if (player.distanceToSqr(pkt.pos.getX() + 0.5, pkt.pos.getY() + 0.5, pkt.pos.getZ() + 0.5) > 64) return;
                stationLink = clipboardBe.getStationLink();
            } else if (blockEntity instanceof DispatchBoardBE dispatchBoardBe) {
                // A dispatch board defers to its controller for range checks, the station link and
                // the state it sends back; fromDispatchController later picks
                // DispatchBoardStatePacket over the clipboard packet.
                controller = dispatchBoardBe.getControllerBE();
                if (!controller.isPlayerInInteractionRange(player)) return;
                stationLink = controller.getStationLink();
                fromDispatchController = true;
            } else {
                return;
            }
            // The link must carry both a dimension and a station id, since the next steps build a
            // dimension key and resolve the live station from them.
            if (!stationLink.isLinked() || stationLink.getStationDimension() == null || stationLink.getStationId() == null) return;

            ServerLevel level = player.server.getLevel(ResourceKey.create(Registries.DIMENSION, stationLink.getStationDimension()));
            if (level == null) return;

            // The live station id can differ from the stored one, so all saved-data lookups below
            // use the resolved id.
            UUID stationId = FreightManifestStationResolver.resolveLiveStationId(level, stationLink);
            if (stationId == null) return;

            FreightManifestSavedData data = FreightManifestSavedData.get(level);
            FreightManifest liveManifest = data.getManifest(stationId);
            // A missing or empty manifest leaves nothing to act on, so the request is dropped
            // without telling the player.
            if (liveManifest == null || liveManifest.isEmpty()) return;
            // An owned manifest can be changed only by its owner or by a player with permission
            // level 2 or higher; unowned manifests are open to anyone who passed the range check.
            if (liveManifest.getOwnerId() != null
                    && !liveManifest.getOwnerId().equals(player.getUUID())
                    && !player.hasPermissions(2)) {
                player.displayClientMessage(
                    Component.translatable("message.create_stats.freight_manifest.no_permission")
                        .withStyle(ChatFormatting.RED),
                    false);
                return;
            }

            FreightManifestStationState stationState = data.getOrCreateStationState(stationId);
            GlobalStation station = FreightManifestStationResolver.resolveStation(level, stationLink);
            // With no resolvable station, or no train present, evaluation runs with a null train
            // and the arrival board below stays null.
            Train evaluationTrain = station == null ? null : station.getPresentTrain();
            long gameTime = level.getGameTime();
            // The station is evaluated first so the action works on the current manifest and
            // boards rather than on stale state from the last tick that evaluated it.
            FreightManifestLogic.evaluateStation(
                data,
                stationId,
                evaluationTrain,
                gameTime,
                FreightManifestLogic.findActiveManifestContext(evaluationTrain));
            // From here on the manifest comes from the station state and not from liveManifest, so
            // line lookups match the boards that evaluation just refreshed.
            FreightManifest manifest = stationState.getManifest();

            FreightManifestLine targetLine = pkt.lineId == null ? null : findLine(manifest, pkt.lineId);
            // An id that matches no line, for example a line deleted after the client's screen
            // opened, drops the request.
            if (pkt.lineId != null && targetLine == null) return;

            boolean changed = false;
            DeliveryOrderBoard persistentBoard = stationState.getMutablePersistentOrders();
            // The visit board is used only when the present train's visit is the active one;
            // otherwise non-persistent lines cannot be changed.
            DeliveryOrderBoard arrivalBoard = evaluationTrain != null && stationState.isVisitActive(evaluationTrain.id)
                ? stationState.getMutableVisitOrders()
                : null;

            if (pkt.lineId == null) {
                // A bulk action runs over the persistent board and, when a visit is active, the
                // visit board too, and the counts are added, so 2 orders on one and 3 on the other
                // are logged as "5 orders".
                int affected = FreightManifestLogic.applyBulkOrderAction(manifest, persistentBoard, pkt.action, gameTime);
                if (arrivalBoard != null) {
                    affected += FreightManifestLogic.applyBulkOrderAction(manifest, arrivalBoard, pkt.action, gameTime);
                }
                changed = affected > 0;
                if (changed) {
                    appendBulkHistory(stationState, pkt.action, affected, gameTime);
                    data.setDirty();
                }
            } else if (targetLine.getResetMode().isPersistent()) {
                // getOrCreate makes an order state for a line that has none yet, using the current
                // game time.
                DeliveryOrderLineState orderState = persistentBoard.getOrCreate(pkt.lineId, gameTime);
                boolean orderChanged = FreightManifestLogic.applyOrderAction(targetLine, orderState, pkt.action, gameTime);
                changed = orderChanged;
                if (orderChanged) {
                    appendHistory(stationState, targetLine, orderState, pkt.action, gameTime);
                    data.setDirty();
                }
            } else {
                // Non-persistent lines can only be changed while a train is visiting
                if (arrivalBoard == null) {
                    player.displayClientMessage(
                        Component.translatable("message.create_stats.freight_manifest.arrival_only_locked")
                            .withStyle(ChatFormatting.RED),
                        false);
                    return;
                }
                DeliveryOrderLineState orderState = arrivalBoard.getOrCreate(pkt.lineId, gameTime);
                boolean orderChanged = FreightManifestLogic.applyOrderAction(targetLine, orderState, pkt.action, gameTime);
                changed = orderChanged;
                if (orderChanged) {
                    appendHistory(stationState, targetLine, orderState, pkt.action, gameTime);
                    data.setDirty();
                }
            }
            // When nothing changed, no history was written and no state packet is sent, so the
            // client keeps its current view.
            if (!changed) return;

            // Finished one-shot orders are retired only after a real change, and the data is
            // marked dirty again only if something was removed.
            if (stationState.retireCompletedOnceOrders()) {
                data.setDirty();
            }

            if (fromDispatchController) {
                if (controller != null) {
                    controller.refreshSummary();
                    controller.refreshRosterForScreenIfStale();
                    // The controller's summary and roster are refreshed before it is read, so the
                    // reply shows the order change just made.
                    PacketDistributor.sendToPlayer(player, new DispatchBoardStatePacket(
                        pkt.pos,
                        controller.getManifest(),
                        controller.getCargoView(),
                        controller.getDeliveryBoard(),
                        controller.getStationRoster()
                    ));
                }
            } else {
                // The clipboard reply is built from a fresh capture of the station view, not from
                // the manifest changed above.
                var view = FreightManifestStationResolver.captureStationView(level, stationLink);
                PacketDistributor.sendToPlayer(player, new FreightManifestClipboardStatePacket(
                    pkt.pos, view.manifest(), view.cargoView(), view.deliveryBoard()));
            }
        });
    }

    @Nullable
    private static FreightManifestLine findLine(FreightManifest manifest, UUID lineId) {
        for (FreightManifestLine line : manifest.getLines()) {
            if (line.getLineId().equals(lineId)) return line;
        }
        return null;
    }

    /**
     * Adds one history entry per changed order line: a completion notes the visiting train's name
     * when there is one, a ONCE line is logged as archived, and a dismiss toggle is logged by its
     * new state, read after the action ran. Other actions add no entry.
     */
    private static void appendHistory(FreightManifestStationState stationState,
                                      FreightManifestLine line,
                                      DeliveryOrderLineState orderState,
                                      DeliveryOrderAction action,
                                      long gameTime) {
        switch (action) {
            case MARK_COMPLETE -> stationState.addHistory(
                DeliveryOrderHistoryType.MANUAL_COMPLETE,
                gameTime,
                line.getResetMode() == DeliveryOrderResetMode.ONCE ? "One-shot Archived" : "Marked Complete",
                FreightManifestLogic.describeLine(line) + (stationState.getVisitTrainName().isEmpty() ? "" : " | " + stationState.getVisitTrainName())
            );
            case RESET_CYCLE -> stationState.addHistory(
                DeliveryOrderHistoryType.MANUAL_RESET,
                gameTime,
                "Manual Reset",
                FreightManifestLogic.describeLine(line)
            );
            case TOGGLE_DISMISSED -> stationState.addHistory(
                orderState.isDismissed() ? DeliveryOrderHistoryType.HIDDEN : DeliveryOrderHistoryType.SHOWN,
                gameTime,
                orderState.isDismissed() ? "Hidden" : "Shown",
                FreightManifestLogic.describeLine(line)
            );
            default -> {
            }
        }
    }

    /**
     * Adds one history entry for a bulk action, whose details give the count with a matching noun,
     * so 1 gives "1 order" and 3 gives "3 orders". Bulk actions without a case here add no entry.
     */
    private static void appendBulkHistory(FreightManifestStationState stationState,
                                          DeliveryOrderAction action,
                                          int affected,
                                          long gameTime) {
        String details = affected + (affected == 1 ? " order" : " orders");
        switch (action) {
            case HIDE_COMPLETED -> stationState.addHistory(
                DeliveryOrderHistoryType.HIDDEN,
                gameTime,
                "Hide Completed",
                details
            );
            case SHOW_HIDDEN -> stationState.addHistory(
                DeliveryOrderHistoryType.SHOWN,
                gameTime,
                "Show Hidden",
                details
            );
            case RESET_COMPLETED -> stationState.addHistory(
                DeliveryOrderHistoryType.MANUAL_RESET,
                gameTime,
                "Reset Completed",
                details
            );
            default -> {
            }
        }
    }
}

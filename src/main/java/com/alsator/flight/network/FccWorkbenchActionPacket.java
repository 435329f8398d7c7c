/*
 * Carries one edit action from the client's flight-control-computer workbench to the server. The
 * codec sends the menu's containerId, the action's ordinal, two optional UUIDs each behind a
 * presence flag, and a text argument capped at 128 characters. On the server, handle queues work
 * on the main thread and then runs a chain of guards before dispatching to one
 * FlightControlComputerBE method. The sender must be a ServerPlayer with a matching, still-valid
 * FlightControlComputerMenu open, the controller must not be removed, and the player must be
 * within the rate limit. Each action uses its own subset of the two ids and the text.
 */
package com.alsator.flight.network;

import com.alsator.flight.blockentity.FlightControlComputerBE;
import com.alsator.flight.menu.FlightControlComputerMenu;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record FccWorkbenchActionPacket(
        int containerId,
        Action action,
        @Nullable UUID primaryId,
        @Nullable UUID secondaryId,
        String text
) implements CustomPacketPayload {
    /**
     * Payload id used on both sides to route these bytes to STREAM_CODEC.
     */
    public static final CustomPacketPayload.Type<FccWorkbenchActionPacket> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("create_stats", "fcc_workbench_action"));

    public static final StreamCodec<RegistryFriendlyByteBuf, FccWorkbenchActionPacket> STREAM_CODEC = StreamCodec.of(
            (buf, packet) -> {
                buf.writeVarInt(packet.containerId);
                // Only the ordinal is sent. Reordering or inserting Action constants changes what
                // existing ordinals mean, so both sides must share the same enum order.
                buf.writeEnum(packet.action);
                // A presence flag precedes each UUID, so a null id costs one byte and decodes back
                // to null.
                buf.writeBoolean(packet.primaryId != null);
                if (packet.primaryId != null) {
                    buf.writeUUID(packet.primaryId);
                }
                buf.writeBoolean(packet.secondaryId != null);
                if (packet.secondaryId != null) {
                    buf.writeUUID(packet.secondaryId);
                }
                // Null text is sent as an empty string, so decoded text is never null. The decoder
                // enforces the same 128-character limit.
                buf.writeUtf(packet.text == null ? "" : packet.text, 128);
            },
            buf -> new FccWorkbenchActionPacket(
                    buf.readVarInt(),
                    buf.readEnum(Action.class),
                    buf.readBoolean() ? buf.readUUID() : null,
                    buf.readBoolean() ? buf.readUUID() : null,
                    buf.readUtf(128)
            )
    );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(FccWorkbenchActionPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            // Only server-side players can trigger edits. Any other context drops the packet.
            if (!(context.player() instanceof ServerPlayer player)) {
                return;
            }

            if (!(player.containerMenu instanceof FlightControlComputerMenu menu)) {
                return;
            }

            // A containerId from a menu the player has since closed or replaced no longer matches,
            // so stale actions never reach the new menu.
            if (menu.containerId != packet.containerId) {
                return;
            }

            // Rechecks the menu's own validity rule for this player at the moment the action runs.
            if (!menu.stillValid(player)) {
                return;
            }

            FlightControlComputerBE controller = menu.getController();
            // A controller block entity that has been removed from the world is never mutated.
            if (controller.isRemoved()) {
                return;
            }

            // Rate limiting comes after all other guards, so only packets that would otherwise act
            // consume the player's budget.
            if (rateLimited(player)) {
                return;
            }

            // Arms that need ids return early when a required id is null, leaving the controller
            // untouched. The text is forwarded as a raw string to the controller methods.
            switch (packet.action) {
                case RENAME_DEVICE -> {
                    if (packet.primaryId == null) {
                        return;
                    }
                    controller.renameWorkbenchDevice(packet.primaryId, packet.text);
                }
                // Group creation uses only the text, so both ids are ignored.
                case CREATE_GROUP -> controller.createWorkbenchGroup(packet.text);
                case ASSIGN_DEVICE_TO_GROUP -> {
                    if (packet.primaryId == null || packet.secondaryId == null) {
                        return;
                    }
                    controller.assignWorkbenchDeviceToGroup(packet.primaryId, packet.secondaryId);
                }
                case RENAME_GROUP -> {
                    if (packet.primaryId == null) {
                        return;
                    }
                    controller.renameWorkbenchGroup(packet.primaryId, packet.text);
                }
                case DELETE_GROUP -> {
                    if (packet.primaryId == null) {
                        return;
                    }
                    controller.deleteWorkbenchGroup(packet.primaryId);
                }
                case UNASSIGN_DEVICE_FROM_GROUP -> {
                    if (packet.primaryId == null || packet.secondaryId == null) {
                        return;
                    }
                    controller.unassignWorkbenchDeviceFromGroup(packet.primaryId, packet.secondaryId);
                }
                case CREATE_CONTROL -> controller.createWorkbenchControl(packet.text);
                case RENAME_CONTROL -> {
                    if (packet.primaryId == null) {
                        return;
                    }
                    controller.renameWorkbenchControl(packet.primaryId, packet.text);
                }
                case CYCLE_CONTROL_WIDGET -> {
                    if (packet.primaryId == null) {
                        return;
                    }
                    controller.cycleWorkbenchControlWidget(packet.primaryId);
                }
                case DELETE_CONTROL -> {
                    if (packet.primaryId == null) {
                        return;
                    }
                    controller.deleteWorkbenchControl(packet.primaryId);
                }
                case ADD_ROUTE_TO_CONTROL -> {
                    if (packet.primaryId == null || packet.secondaryId == null) {
                        return;
                    }
                    controller.addWorkbenchRoute(packet.primaryId, packet.secondaryId, packet.text);
                }
                case DELETE_ROUTE -> {
                    if (packet.primaryId == null) {
                        return;
                    }
                    controller.deleteWorkbenchRoute(packet.primaryId);
                }
                case CYCLE_ROUTE_OUTPUT -> {
                    if (packet.primaryId == null) {
                        return;
                    }
                    controller.cycleWorkbenchRouteOutput(packet.primaryId);
                }
                case TOGGLE_ROUTE_INVERT -> {
                    if (packet.primaryId == null) {
                        return;
                    }
                    controller.toggleWorkbenchRouteInvert(packet.primaryId);
                }
                case ADJUST_ROUTE_SCALE -> {
                    if (packet.primaryId == null) {
                        return;
                    }
                    controller.adjustWorkbenchRouteScale(packet.primaryId, packet.text);
                }
                case CYCLE_DEVICE_CATEGORY -> {
                    if (packet.primaryId == null) {
                        return;
                    }
                    controller.cycleWorkbenchDeviceCategory(packet.primaryId);
                }
                // Applying the template takes no argument from the packet.
                case APPLY_ZEPPELIN_TEMPLATE -> controller.applyZeppelinTemplate();
                case TOGGLE_RACK_ROW_MODE -> {
                    try {
                        // Trims then parses the text as a row number, so " 3 " gives row 3.
                        // Non-numeric or empty text silently does nothing.
                        controller.toggleRackRowMode(Integer.parseInt(packet.text.trim()));
                    } catch (NumberFormatException ignored) {
                    }
                }
                case ASSIGN_PAYLOAD_LINK -> {
                    if (packet.primaryId == null) {
                        return;
                    }
                    controller.assignWorkbenchPayloadLink(packet.primaryId, packet.text);
                }
                case ASSIGN_DEVICE_TO_DIAGRAM_ZONE -> {
                    if (packet.primaryId == null) {
                        return;
                    }
                    controller.assignWorkbenchDeviceToDiagramZone(packet.primaryId, packet.text);
                }
                case SYNC_DIAGRAM_COCKPIT -> controller.syncWorkbenchDiagramCockpit();
                case RESET_DIAGRAM -> controller.resetWorkbenchDiagram();
                case ADJUST_CONTROL_VALUE -> {
                    if (packet.primaryId == null) {
                        return;
                    }
                    controller.adjustWorkbenchControlValue(packet.primaryId, packet.text);
                }
                case CENTER_CONTROL_VALUE -> {
                    if (packet.primaryId == null) {
                        return;
                    }
                    controller.centerWorkbenchControlValue(packet.primaryId);
                }
                case SET_CONTROL_VALUE -> {
                    if (packet.primaryId == null) {
                        return;
                    }
                    controller.setWorkbenchControlValue(packet.primaryId, packet.text);
                }
                // The remaining four actions pass only the text and need no ids.
                case SET_LINKED_CONTROLLER_INTERVAL -> controller.setLinkedControllerRampInterval(packet.text);
                case RECALIBRATE_BATTLE_BASELINE -> controller.recalibrateBattleBaseline();
                case SET_NAV_TABLE_SPEED -> controller.setNavTableMaxSpeed(packet.text);
                case SET_PATHFINDER_LOOKAHEAD_SCALE -> controller.setPathfinderLookaheadScale(packet.text);
            }
        });
    }

    /**
     * Keyed by player UUID. Slot 0 holds the current window's start time in milliseconds, and slot
     * 1 holds the actions still allowed in that window.
     */
    private static final Map<UUID, long[]> ACTION_RATE = new ConcurrentHashMap<>();
    private static final int ACTION_BURST = 120;
    private static final long ACTION_WINDOW_MS = 1_000L;

    // Allows up to ACTION_BURST actions per player within each ACTION_WINDOW_MS window.
    private static boolean rateLimited(ServerPlayer player) {
        long now = System.currentTimeMillis();
        // A player's first action creates a full budget stamped with the current time.
        long[] state = ACTION_RATE.computeIfAbsent(player.getUUID(), k -> new long[]{now, ACTION_BURST});
        // The window is fixed, not sliding. For example, after 120 actions within the first 1000
        // ms, action 121 is dropped until 1000 ms after the window start, when the budget refills
        // to 120.
        if (now - state[0] >= ACTION_WINDOW_MS) {
            state[0] = now;
            state[1] = ACTION_BURST;
        }
        // A dropped action does not decrement the count, so it stays at zero until the window
        // resets.
        if (state[1] <= 0) {
            return true;
        }
        state[1]--;
        return false;
    }

    /**
     * The ordinal of each constant is its wire form, so this order is part of the packet format.
     */
    public enum Action {
        RENAME_DEVICE,
        CREATE_GROUP,
        ASSIGN_DEVICE_TO_GROUP,
        RENAME_GROUP,
        DELETE_GROUP,
        UNASSIGN_DEVICE_FROM_GROUP,
        CREATE_CONTROL,
        RENAME_CONTROL,
        CYCLE_CONTROL_WIDGET,
        DELETE_CONTROL,
        ADD_ROUTE_TO_CONTROL,
        DELETE_ROUTE,
        CYCLE_ROUTE_OUTPUT,
        TOGGLE_ROUTE_INVERT,
        ADJUST_ROUTE_SCALE,
        CYCLE_DEVICE_CATEGORY,
        APPLY_ZEPPELIN_TEMPLATE,
        TOGGLE_RACK_ROW_MODE,
        ASSIGN_PAYLOAD_LINK,
        ASSIGN_DEVICE_TO_DIAGRAM_ZONE,
        SYNC_DIAGRAM_COCKPIT,
        RESET_DIAGRAM,
        ADJUST_CONTROL_VALUE,
        CENTER_CONTROL_VALUE,
        SET_CONTROL_VALUE,
        SET_LINKED_CONTROLLER_INTERVAL,
        RECALIBRATE_BATTLE_BASELINE,
        SET_NAV_TABLE_SPEED,
        SET_PATHFINDER_LOOKAHEAD_SCALE
    }
}

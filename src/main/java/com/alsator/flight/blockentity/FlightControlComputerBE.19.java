/*
 * Server-side block entity for a flight control computer that holds composite-control values,
 * per-row RPM overrides, governor bindings and route status, and pushes them to clients. Snapshots
 * and telemetry go to players whose open menu points at this exact instance and to HUD subscribers
 * for this block position. Each player receives one copy, and subscribers without the menu open
 * are addressed with container id 0. Override packets from the GUI rewrite the parallel override
 * lists, which getEffectiveRpmCommand then reads per row. Loading control values from NBT depends
 * on the controls list already being filled, since only stored values whose id matches a current
 * control are kept.
 */
package com.alsator.flight.blockentity;
import com.alsator.flight.bridge.SableBridge;
import com.alsator.flight.control.SensorDiscovery;
import com.alsator.flight.menu.FlightControlComputerMenu;
import com.alsator.flight.network.FccGuiSnapshot;
import com.alsator.flight.network.FccGuiSnapshotPacket;
import com.alsator.flight.network.FccOverrideCommandPacket;
import com.alsator.flight.runtime.FccHudSubscriptionState;
import com.alsator.flight.workbench.FccCompositeControl;
import com.alsator.flight.workbench.FccControlRole;
import com.alsator.flight.workbench.FccWidgetType;
import com.alsator.power.FeConsumer;
import com.alsator.power.FeProfiles;
import com.alsator.power.IFeConsumer;
import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Serves at once as menu provider, goggle tooltip source and FE consumer; all power figures shown
 * in the tooltip come from the feConsumer delegate.
 */
public class FlightControlComputerBE extends BlockEntity implements MenuProvider, IHaveGoggleInformation, IFeConsumer {
    // -------------------------------------------------------------------------
    // FE consumer
    // -------------------------------------------------------------------------

    private final FeConsumer feConsumer = FeConsumer.forBlockEntity(this, FeProfiles.settings("fcc"));

    /**
     * While this is null, releaseAllOwnedGovernors returns at once and releases nothing.
     */
    @Nullable
    private UUID fccUuid;

    // -------------------------------------------------------------------------
    // Composite-control workbench state
    // -------------------------------------------------------------------------
    /** All composite controls, in order. */
    private final List<FccCompositeControl> controls       = new ArrayList<>();
    /**
     * Current value of each control, keyed by control id; on load it is rebuilt in the order of
     * controls, with each value clamped to that control's input range.
     */
    private final Map<UUID, Double>         controlValues = new LinkedHashMap<>();
    /** Binding row index → last BlockPos bound. Cleared by {@link #releaseAllOwnedGovernors()}. */
    private final BlockPos[] lastBoundGovernors = new BlockPos[31];

    // -------------------------------------------------------------------------
    // Pathfinder route state shown in the goggle tooltip
    // -------------------------------------------------------------------------
    private String pathfinderRouteStatus = "No Pathfinder linked";
    /**
     * Zero values hide their tooltip lines: the confidence, waypoint and distance lines appear
     * only when the value is above zero.
     */
    private float pathfinderRouteConfidence;
    private int pathfinderRouteWaypointCount;
    private double pathfinderRouteDistance;
    /**
     * Zero-based; the tooltip shows it plus one, so index 2 of 5 waypoints reads Waypoint: 3 / 5.
     */
    private int pathfinderRouteWaypointIndex;

    /**
     * Mirror of the per-row override slots. Updated whenever a
     * {@link FccOverrideCommandPacket} is applied.
     */
    private final java.util.List<Integer> emanuelOverrideRpm    = new java.util.ArrayList<>();
    /**
     * Parallel to emanuelOverrideRpm: every resize in applyOverrideCommands touches both lists
     * together, so slot i in one pairs with slot i in the other.
     */
    private final java.util.List<Boolean> emanuelOverrideActive = new java.util.ArrayList<>();

    // -------------------------------------------------------------------------
    // Sensors and linked-controller levels
    // -------------------------------------------------------------------------
    @Nullable
    private SensorDiscovery sensors;
    /**
     * On load, yaw and thrust are reset to 0 and only the levitation level is restored, from the
     * control labelled Levitation Dial, within -15 to 15.
     */
    private int linkedControllerYawLevel;
    private int linkedControllerThrustLevel;
    private int linkedControllerLevitationLevel;

    // -------------------------------------------------------------------------
    // Direct telemetry sampling
    // -------------------------------------------------------------------------

    @Nullable
    private DirectTelemetrySample sampleDirectTelemetry() {
        // Without sub-level access there is nothing to sample, so callers get null rather than a
        // partial sample.
        var access = SableBridge.subLevelAccessOf(this);
        if (access == null) return null;

        Quaterniond orientation = SableBridge.bodyOrientation(access);
        Vector3d gravity = SableBridge.gravityWorld(this);
        // A near-zero gravity vector is rejected because it cannot be normalized into a usable up
        // direction.
        if (orientation == null || gravity == null || gravity.length() < 1e-6) return null;

        // World up is the opposite of gravity; gravity (0, -9.8, 0) gives up (0, 1, 0).
        Vector3d up = new Vector3d(gravity).normalize().mul(-1);
        // The inverse orientation expresses world up in the body frame, so a level body gets
        // upBody (0, 1, 0).
        Vector3d upBody = new Quaterniond(orientation).invert().transform(new Vector3d(up));

        Vector3d nose = switch (getNoseAxis()) {
            case POS_X -> new Vector3d(1, 0, 0);
            case NEG_X -> new Vector3d(-1, 0, 0);
            case POS_Z -> new Vector3d(0, 0, 1);
            case NEG_Z -> new Vector3d(0, 0, -1);
        };
        Vector3d yAxis = new Vector3d(0, 1, 0);
        // Right is body up crossed with the nose; nose (0, 0, 1) gives right (1, 0, 0).
        Vector3d rightAxis = new Vector3d(yAxis).cross(nose).normalize();
        double dot = upBody.dot(yAxis);

        // Pitch and roll measure how far body-frame up leans toward the nose and toward the right,
        // each against its vertical part. A level body gives 0 for both, and up lying fully along
        // -nose with no vertical part gives pitch 90.
        float pitchDeg = (float) Math.toDegrees(Math.atan2(-upBody.dot(nose), dot));
        float rollDeg = (float) Math.toDegrees(Math.atan2(upBody.dot(rightAxis), dot));

        // Altitude in the sample is the Y coordinate of this position.
        Vector3d position = currentContraptionWorldPosition();

        Vector3d velocity = SableBridge.linearVelocityWorld(this);
        // Climb rate falls back to 0 when no velocity is available, so a sample is still produced.
        float climbRate = velocity != null ? (float) velocity.y : 0.0F;

        // The nose is rotated into world space and its component along up is removed, which leaves
        // the horizontal direction the heading is taken from.
        Vector3d forwardWorld = new Quaterniond(orientation).transform(new Vector3d(nose));
        double dotUp = forwardWorld.dot(up);
        Vector3d horizontal = new Vector3d(forwardWorld).sub(new Vector3d(up).mul(dotUp));
        float headingDeg;
        // A nose pointing straight up or down has no horizontal direction, so heading is fixed at
        // 0 instead of taking atan2 of near-zero values.
        if (horizontal.lengthSquared() < 1.0e-8) {
            headingDeg = 0.0F;
        } else {
            // atan2(x, z) measures from world +Z toward +X: forward (0, 0, 1) gives 0 and (1, 0,
            // 0) gives 90, and the result then passes through wrapDegrees.
            headingDeg = (float) wrapDegrees(Math.toDegrees(Math.atan2(horizontal.x, horizontal.z)));
        }

        return new DirectTelemetrySample(position.y, climbRate, headingDeg, pitchDeg, rollDeg);
    }

    /**
     * One sample: altitude as world Y, vertical velocity, and heading, pitch and roll in degrees.
     */
    private record DirectTelemetrySample(double altitude, float climbRate, float headingDeg, float pitchDeg, float rollDeg) {
    }

    /**
     * Returns null in several cases: a null block entity, a class name lacking the fixed package
     * prefix, a getLerpedAngle(float) that cannot be found or invoked, or a non-numeric result. A
     * numeric result is narrowed to float.
     */
    @Nullable
    private static Float readWheelMountSteeringAngleDeg(@Nullable BlockEntity blockEntity) {
        if (blockEntity == null) return null;
        String className = blockEntity.getClass().getName();
        if (!className.contains("dev.ryanhcode.offroad.content.blocks.wheel_mount")) return null;
        try {
            var method = blockEntity.getClass().getMethod("getLerpedAngle", float.class);
            Object result = method.invoke(blockEntity, 1.0F);
            if (result instanceof Number number) return (float) number.doubleValue();
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
        return null;
    }

    // -------------------------------------------------------------------------
    // Broadcast snapshot + telemetry to open-menu players and HUD subscribers
    // -------------------------------------------------------------------------

    /**
     * Server-side: send a fresh GUI snapshot to every player with this
     * controller's menu OR subscribed for HUD push.
     */
    public void broadcastSnapshot() {
        // Menus and subscriptions exist only on the server, so client-side instances return at
        // once.
        if (!(this.level instanceof ServerLevel)) return;
        // The block update is sent even when nobody is watching, because it runs before the early
        // return below.
        syncClientVisualState();
        List<ServerPlayerWithMenu> menuPlayers = openMenuPlayers();
        List<ServerPlayer> subscribers = new ArrayList<>();
        for (Player p : this.level.players()) {
            if (p instanceof ServerPlayer sp
                    && FccHudSubscriptionState.isSubscribed(
                            sp.getUUID(), this.getBlockPos())) {
                subscribers.add(sp);
            }
        }
        // buildSnapshot is skipped entirely when there is no recipient.
        if (menuPlayers.isEmpty() && subscribers.isEmpty()) return; // nobody's watching
        // One snapshot object is built and shared by every recipient, so all players see the same
        // state for this broadcast.
        FccGuiSnapshot snap = buildSnapshot();
        for (ServerPlayerWithMenu p : menuPlayers) {
            PacketDistributor.sendToPlayer(p.player,
                    new FccGuiSnapshotPacket(p.containerId, snap), new CustomPacketPayload[0]);
        }
        // HUD subscribers (if they're not also in the menu — avoid double-send)
        for (ServerPlayer sp : subscribers) {
            // Players already reached through their menu are matched by reference and skipped. The
            // rest receive the snapshot with container id 0, since none of their open menus is
            // this computer's.
            boolean already = false;
            for (ServerPlayerWithMenu p : menuPlayers) {
                if (p.player == sp) { already = true; break; }
            }
            if (!already)
                PacketDistributor.sendToPlayer(sp, new FccGuiSnapshotPacket(0, snap), new CustomPacketPayload[0]);
        }
    }

    private void syncClientVisualState() {
        if (this.level instanceof ServerLevel serverLevel) {
            // Flag 3 both notifies neighbours and sends the change to clients; old and new states
            // are identical, so clients simply refresh this block.
            serverLevel.sendBlockUpdated(this.worldPosition, this.getBlockState(), this.getBlockState(), 3);
        }
    }

    /**
     * Follows broadcastSnapshot, but builds telemetry per recipient because each packet carries
     * that player's container id, and it sends no block update.
     */
    private void broadcastTelemetry() {
        if (!(this.level instanceof ServerLevel)) return;
        List<ServerPlayerWithMenu> menuPlayers = openMenuPlayers();
        List<ServerPlayer> subscribers = new ArrayList<>();
        for (Player p : this.level.players()) {
            if (p instanceof ServerPlayer sp
                    && FccHudSubscriptionState.isSubscribed(
                            sp.getUUID(), this.getBlockPos())) {
                subscribers.add(sp);
            }
        }
        if (menuPlayers.isEmpty() && subscribers.isEmpty()) return;
        for (ServerPlayerWithMenu p : menuPlayers) {
            PacketDistributor.sendToPlayer(p.player, buildTelemetry(p.containerId), new CustomPacketPayload[0]);
        }
        for (ServerPlayer sp : subscribers) {
            boolean already = false;
            for (ServerPlayerWithMenu p : menuPlayers) {
                if (p.player == sp) { already = true; break; }
            }
            if (!already)
                PacketDistributor.sendToPlayer(sp, buildTelemetry(0), new CustomPacketPayload[0]);
        }
    }

    // -------------------------------------------------------------------------
    // Override state — applied from FccOverrideCommandPacket
    // -------------------------------------------------------------------------

    /**
     * Apply a packet of override commands received from the client GUI.
     * Packets whose arrays differ in length are ignored.
     */
    public void applyOverrideCommands(FccOverrideCommandPacket pkt) {
        int[] rows = pkt.bindingRowIndices();
        int[] rpms = pkt.overrideRpmCommands();
        boolean[] actives = pkt.overrideActive();
        // Rows cannot be paired with RPMs and flags when the lengths differ, so the whole packet
        // is dropped and the lists keep their previous contents.
        if (rows.length != rpms.length || rpms.length != actives.length) return;

        // Ensure mirror lists are sized to at least rows.length
        while (emanuelOverrideActive.size() < rows.length) {
            // Both lists end up exactly rows.length long: new slots start inactive at 0 RPM, and
            // surplus slots are removed from the end.
            emanuelOverrideActive.add(false);
            emanuelOverrideRpm.add(0);
        }
        // Trim extras
        while (emanuelOverrideActive.size() > rows.length) {
            emanuelOverrideActive.remove(emanuelOverrideActive.size() - 1);
            emanuelOverrideRpm.remove(emanuelOverrideRpm.size() - 1);
        }

        for (int i = 0; i < rows.length; i++) {
            int row = rows[i];
            // Row values index the resized lists, so anything outside 0 to rows.length minus 1 is
            // skipped. With rows {0, 5}, the size becomes 2, row 5 is ignored, and slot 1 keeps
            // its earlier or default content.
            if (row < 0 || row >= emanuelOverrideActive.size()) continue;
            emanuelOverrideActive.set(row, actives[i]);
            // RPMs pass through clampRpm before storage, so getEffectiveRpmCommand only ever hands
            // out stored clamped values.
            emanuelOverrideRpm.set(row, clampRpm(rpms[i]));
        }
    }

    /**
     * Override RPM for {@code row}, or {@code -1} if the override is
     * inactive or the row is out of range.
     */
    public int getEffectiveRpmCommand(int row) {
        // -1 serves as the no-override signal for both cases, so callers cannot tell an inactive
        // row from an out-of-range one.
        if (row < 0 || row >= emanuelOverrideActive.size()) return -1;
        if (!emanuelOverrideActive.get(row)) return -1;
        return emanuelOverrideRpm.get(row);
    }

    /** ServerPlayer + the containerId of an open FCC menu owned by that player. */
    private record ServerPlayerWithMenu(net.minecraft.server.level.ServerPlayer player, int containerId) {}

    private List<ServerPlayerWithMenu> openMenuPlayers() {
        if (!(this.level instanceof ServerLevel level)) return Collections.emptyList();
        List<ServerPlayerWithMenu> list = new ArrayList<>();
        for (Player p : level.players()) {
            if (!(p instanceof ServerPlayer sp)) continue;
            // Matching is by identity with this instance, so a menu opened on another computer, or
            // on another block entity object at this position, is left out.
            if (sp.containerMenu instanceof FlightControlComputerMenu m && m.getController() == this) {
                list.add(new ServerPlayerWithMenu(sp, m.containerId));
            }
        }
        return list;
    }


    /** Releases every governor bound to this computer and resets sensor discovery (server side only). */
    public void releaseAllOwnedGovernors() {
        // On the client, without a level, or without fccUuid, nothing happens and
        // lastBoundGovernors keeps its entries.
        if (this.level == null || this.level.isClientSide || fccUuid == null) return;
        // Walks all 31 slots; each bound position is released and then cleared, so a second call
        // finds nothing left to release.
        for (int i = 0; i < 31; i++) {
            BlockPos pos = lastBoundGovernors[i];
            if (pos != null) {
                releaseGovernor(pos);
                lastBoundGovernors[i] = null;
            }
        }
        // Sensor discovery is reset only after every binding has been released.
        if (sensors != null) sensors.reset();
    }

    // -------------------------------------------------------------------------
    // Goggle tooltip
    // -------------------------------------------------------------------------

    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        tooltip.add(Component.literal("  ").append(
                Component.literal("Flight Control Computer").withStyle(ChatFormatting.GRAY)
        ));
        if (feConsumer.requiresPower()) {
            int pct = Math.round(feConsumer.fillPct());
            // Colour is red when unpowered, gold in brownout and green otherwise; an unpowered
            // state also replaces the figures with the OFFLINE text.
            ChatFormatting color = !feConsumer.isPowered()
                    ? ChatFormatting.RED
                    : (feConsumer.isBrownout() ? ChatFormatting.GOLD : ChatFormatting.GREEN);
            // Locale.ROOT makes the %,d grouping separators independent of the server's default
            // locale.
            String powerLine = feConsumer.isPowered()
                    ? String.format(Locale.ROOT, "Power: %d %% (%,d / %,d FE)",
                    pct, feConsumer.getEnergyStored(), feConsumer.getMaxEnergyStored())
                    : "Power: OFFLINE (buffer empty)";
            tooltip.add(Component.literal("    ").append(
                    Component.literal(powerLine).withStyle(color)
            ));
        }
        String routeStatus = pathfinderRouteStatus;
        // A null or blank status falls back to the default text, so this line is never empty.
        if (routeStatus == null || routeStatus.isBlank()) routeStatus = "No Pathfinder linked";
        tooltip.add(Component.literal("    ").append(
                Component.literal(routeStatus).withStyle(ChatFormatting.WHITE)
        ));
        int routeWaypoints = pathfinderRouteWaypointCount;
        int routeIndex = pathfinderRouteWaypointIndex;
        if (routeWaypoints > 0) {
            tooltip.add(Component.literal("    ").append(
                    Component.literal(String.format(Locale.ROOT, "Waypoint: %d / %d", routeIndex + 1, routeWaypoints))
                            .withStyle(ChatFormatting.AQUA)
            ));
        }
        if (pathfinderRouteDistance > 0.0) {
            tooltip.add(Component.literal("    ").append(
                    Component.literal(String.format(Locale.ROOT, "Distance: %.0f m", pathfinderRouteDistance))
                            .withStyle(ChatFormatting.YELLOW)
            ));
        }
        if (pathfinderRouteConfidence > 0.0f) {
            // Confidence is scaled as a 0 to 1 fraction: 0.8 becomes 80 and shows green, 0.6 shows
            // yellow and 0.4 shows red.
            int confidence = Math.round(pathfinderRouteConfidence * 100.0f);
            tooltip.add(Component.literal("    ").append(
                    Component.literal(String.format(Locale.ROOT, "Confidence: %d %%", confidence))
                            .withStyle(confidence >= 75 ? ChatFormatting.GREEN : confidence >= 50 ? ChatFormatting.YELLOW : ChatFormatting.RED)
            ));
        }
        // Returning true reports that this block added lines to the goggle tooltip.
        return true;
    }

    // -------------------------------------------------------------------------
    // MenuProvider
    // -------------------------------------------------------------------------

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.create_stats.flight_control_computer");
    }

    @Nullable
    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory playerInventory, Player player) {
        // The menu is created on both sides, but only a ServerPlayer also gets packets pushed to
        // it.
        FlightControlComputerMenu menu = new FlightControlComputerMenu(containerId, playerInventory, this);
        if (player instanceof net.minecraft.server.level.ServerPlayer sp) {
            // Send an initial snapshot and telemetry so the menu has data immediately
            PacketDistributor.sendToPlayer(sp, new FccGuiSnapshotPacket(containerId, buildSnapshot()), new CustomPacketPayload[0]);
            // Telemetry carries the same container id as the snapshot, so the client can match
            // both to this menu.
            PacketDistributor.sendToPlayer(sp, buildTelemetry(containerId), new CustomPacketPayload[0]);
        }
        return menu;
    }

    // -------------------------------------------------------------------------
    // Player interaction range
    // -------------------------------------------------------------------------

    public boolean isPlayerInInteractionRange(Player player) {
        return SableBridge.isPlayerInInteractionRangeFor(this, player);
    }

    // -------------------------------------------------------------------------
    // NBT helpers
    // -------------------------------------------------------------------------

    private void loadWorkbenchControlValues(CompoundTag tag) {
        // Previous values are discarded: the map is cleared first and refilled only for controls
        // currently in the list.
        controlValues.clear();
        Map<UUID, Double> stored = new LinkedHashMap<>();
        // 9 = list tag, 10 = compound tag
        if (tag.contains("WorkbenchControlValues", 9)) {
            ListTag list = tag.getList("WorkbenchControlValues", 10);
            for (int index = 0; index < list.size(); index++) {
                CompoundTag entry = list.getCompound(index);
                // Entries lacking an Id UUID or a Value are skipped, and non-finite values such as
                // NaN are dropped, so those controls load at their neutral value.
                if (!entry.hasUUID("Id") || !entry.contains("Value")) {
                    continue;
                }
                double value = entry.getDouble("Value");
                if (Double.isFinite(value)) {
                    stored.put(entry.getUUID("Id"), value);
                }
            }
        }
        // Stored ids with no matching control are discarded. A stored 0.7 for a control whose
        // input range is -1 to 0.5 loads as 0.5, unless the reset rule forces neutral.
        for (FccCompositeControl control : controls) {
            double value = stored.getOrDefault(control.id(), control.neutralValue());
            if (shouldResetWorkbenchControlValueOnLoad(control)) {
                value = control.neutralValue();
            }
            controlValues.put(control.id(), clampDouble(value, control.inputMin(), control.inputMax()));
        }
        // Linked-controller levels are recomputed at the end of every load rather than read from
        // the tag.
        restoreLinkedControllerLevelsFromControls();
    }

    private boolean shouldResetWorkbenchControlValueOnLoad(FccCompositeControl control) {
        // Buttons always return to neutral, and a LIFT control keeps its saved value even when
        // spring-centred. Any other control resets only when spring-centred.
        if (control.widgetType() == FccWidgetType.BUTTON) {
            return true;
        }
        if (control.role() == FccControlRole.LIFT) {
            return false;
        }
        return control.springCentered();
    }

    private void restoreLinkedControllerLevelsFromControls() {
        linkedControllerYawLevel = 0;
        linkedControllerThrustLevel = 0;
        linkedControllerLevitationLevel = linkedControllerLevelFromControlValue("Levitation Dial");
    }

    private int linkedControllerLevelFromControlValue(String label) {
        var control = findControlByLabel(label);
        if (control == null) {
            return 0;
        }
        // The signed normalized value is scaled to whole steps and clamped. For example, 0.5 gives
        // round(7.5) = 8, and 1.2 gives 18, clamped to 15; a missing label gives 0.
        return Math.max(-15, Math.min(15, (int) Math.round(normalizeControlSigned(control) * 15.0)));
    }

}

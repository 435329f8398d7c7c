/*
 * Turns composite control values into outputs for a flight contraption and keeps a set of Create
 * redstone link transmitters and receivers in step with the frequency items in its two
 * inventories. A control's stored value is shaped into a signed fraction by shapedControlInput,
 * passed through a route with routeValue, and then sent to a gyro tilt vector or merged into
 * per-row redstone strengths. Those strengths reach the network through applyRedstoneLinkSignals,
 * which refreshes transmitters first. The devices, groups and controls lists are the shared
 * configuration that every lookup scans, and the transmitter and receiver maps are keyed by row (0
 * to 30) and channel (0 to 7).
 */
package com.alsator.flight.blockentity;
import com.alsator.DebugLogging;
import com.alsator.flight.NoseAxis;
import com.alsator.flight.bridge.SableBridge;
import com.alsator.flight.workbench.FccCompositeControl;
import com.alsator.flight.workbench.FccControlRole;
import com.alsator.flight.workbench.FccControlRoute;
import com.alsator.flight.workbench.FccDevice;
import com.alsator.flight.workbench.FccDeviceCategory;
import com.alsator.flight.workbench.FccGroup;
import com.alsator.flight.workbench.FccOutputType;
import com.alsator.power.IFeConsumer;
import com.simibubi.create.Create;
import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;
import com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.createmod.catnip.data.Couple;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.items.ItemStackHandler;
import org.joml.Vector3d;

/**
 * Holds the workbench configuration and its live redstone network members, and also acts as a menu
 * provider, a goggle information source and an FE consumer.
 */
public class FlightControlComputerBE extends BlockEntity implements MenuProvider, IHaveGoggleInformation, IFeConsumer {
    /**
     * Holds the frequency items for redstone rows, read at the slots given by
     * getPropellerSlotIndex and getGovernorSlotIndex for each row.
     */
    private final ItemStackHandler inventory;
    /**
     * Holds two frequency slots per linked controller channel, selected by the boolean argument of
     * getLinkedControllerSlotIndex.
     */
    private final ItemStackHandler linkedControllerInventory;

    private final List<FccDevice> devices = new ArrayList<>();
    private final List<FccGroup> groups = new ArrayList<>();
    private final List<FccCompositeControl> controls = new ArrayList<>();
    /**
     * Keyed by control id; a control with no entry reads as its neutralValue in
     * shapedControlInput.
     */
    private final Map<UUID, Double> controlValues = new LinkedHashMap<>();
    private final Map<Integer, FccRedstoneTransmitter> redstoneTransmitters = new LinkedHashMap<>();
    private final Map<Integer, FccLinkedControllerReceiver> linkedControllerReceivers = new LinkedHashMap<>();
    /**
     * One received strength per linked controller channel, so the index range matches the eight
     * channels scanned in refreshLinkedControllerReceivers.
     */
    private final int[] linkedControllerReceivedStrengths = new int[8];

    private NoseAxis noseAxis = NoseAxis.POS_Z;
    /**
     * Compared against stored tick stamps in hasServerTickElapsed.
     */
    private long serverTickCount = 0L;
    /**
     * Set when removing a receiver clears a nonzero received strength.
     */
    private boolean linkedControllerSignalDirty = false;

    /**
     * Device ids split into left, right and lift lists by buildTemplatePropGroups.
     */
    private record TemplatePropGroups(List<UUID> left, List<UUID> right, List<UUID> lift) {
    }

    /**
     * True only for RPM_DELTA routes whose target group's name contains a left or right term; an
     * unknown group falls back to an empty name, which matches neither.
     */
    private static boolean isYawRpmRoute(FccControlRoute route, Map<UUID, String> groupNames) {
        if (route.outputType() != FccOutputType.RPM_DELTA) {
            return false;
        }
        String lower = groupNames.getOrDefault(route.targetGroupId(), "");
        return looksLeftLabel(lower) || looksRightLabel(lower);
    }

    /**
     * An explicit THRUST role wins; otherwise the normalized label is searched for thrust or
     * throttle.
     */
    private static boolean isThrustControl(FccCompositeControl control) {
        if (control.role() == FccControlRole.THRUST) {
            return true;
        }
        String lower = normalizeDiagramToken(control.label());
        return lower.contains("thrust") || lower.contains("throttle");
    }

    /**
     * Accepts either RPM output type, then decides by the target group's name alone.
     */
    private static boolean isThrustRpmRoute(FccControlRoute route, Map<UUID, String> groupNames) {
        if (!isRpmRoute(route.outputType())) {
            return false;
        }
        String lower = groupNames.getOrDefault(route.targetGroupId(), "");
        return looksThrustLabel(lower);
    }

    private static boolean isRpmRoute(FccOutputType outputType) {
        return outputType == FccOutputType.RPM_DELTA || outputType == FccOutputType.RPM_SCALE;
    }

    /**
     * Probes the route with -1 when the control can go below neutral and +1 when it can go above,
     * using 0 for a side it cannot reach. For example, a control running only from neutral
     * upwards, with scale 1, offset 0 and no invert, gives min(0, 1) = 0, so the result is false;
     * with invert set and a minClamp of -1 or lower it gives -1, so the result is true.
     */
    private static boolean canRouteCommandReverse(FccCompositeControl control, FccControlRoute route) {
        if (!isRpmRoute(route.outputType())) {
            return false;
        }
        double negativeInput = control.inputMin() < control.neutralValue() ? -1.0D : 0.0D;
        double positiveInput = control.inputMax() > control.neutralValue() ? 1.0D : 0.0D;
        double minOutput = Math.min(routeValue(negativeInput, route), routeValue(positiveInput, route));
        // The small tolerance keeps rounding noise near zero from counting as reverse.
        return minOutput < -1.0e-6D;
    }

    /**
     * Folds the invert flag into the sign of the scale, so the result can be negative.
     */
    private static double effectiveRouteScale(FccControlRoute route) {
        return route.scale() * (route.invert() ? -1.0D : 1.0D);
    }

    /**
     * Matching is by case-insensitive substring, so a label only needs to contain one of the
     * terms.
     */
    private static boolean looksLeftLabel(String label) {
        String lower = label.toLowerCase(Locale.ROOT);
        return lower.contains("left") || lower.contains("lft") || lower.contains("port");
    }

    private static boolean looksRightLabel(String label) {
        String lower = label.toLowerCase(Locale.ROOT);
        return lower.contains("right") || lower.contains("rght") || lower.contains("rgt") || lower.contains("starboard");
    }

    /**
     * Any label containing main matches, with or without a front or back prefix.
     */
    private static boolean looksThrustLabel(String label) {
        String lower = label.toLowerCase(Locale.ROOT);
        return lower.contains("thrust")
                || lower.contains("prop")
                || lower.contains("engine")
                || lower.contains("front main")
                || lower.contains("back main")
                || lower.contains("main");
    }

    private static boolean looksLiftLabel(String label) {
        String lower = label.toLowerCase(Locale.ROOT);
        return lower.contains("lift")
                || lower.contains("levitat")
                || lower.contains("upward")
                || lower.contains("hover");
    }

    /**
     * Linear scan that returns the first control with this id, or null when none matches;
     * findGroup and findDevice below work the same way.
     */
    @Nullable
    private FccCompositeControl findControl(UUID id) {
        for (FccCompositeControl control : controls) {
            if (control.id().equals(id)) {
                return control;
            }
        }
        return null;
    }

    @Nullable
    private FccGroup findGroup(UUID id) {
        for (FccGroup group : groups) {
            if (group.id().equals(id)) {
                return group;
            }
        }
        return null;
    }

    @Nullable
    private FccDevice findDevice(UUID id) {
        for (FccDevice device : devices) {
            if (device.id().equals(id)) {
                return device;
            }
        }
        return null;
    }

    /**
     * Device ids in the group that no longer resolve to a device are skipped instead of failing
     * the check.
     */
    private boolean groupHasRedstoneLinkDevice(UUID groupId) {
        FccGroup group = findGroup(groupId);
        if (group == null) {
            return false;
        }
        for (UUID deviceId : group.deviceIds()) {
            FccDevice device = findDevice(deviceId);
            if (device != null && device.category() == FccDeviceCategory.REDSTONE_LINK) {
                return true;
            }
        }
        return false;
    }

    /**
     * Maps the stored value to a signed fraction in [-1, 1]. Each side of neutral uses its own
     * span, so both ends reach ±1 even when neutral is not centred. For example, with min 0,
     * neutral 0, max 10, deadzone 0.1 and a value of 5.5: normalized is 0.55, rescaled is (0.55 -
     * 0.1) / 0.9 = 0.5, and the result is 0.5 for LINEAR, 0.25 for SOFT, about 0.707 for
     * AGGRESSIVE and 0.5 for S_CURVE.
     */
    private double shapedControlInput(FccCompositeControl control) {
        double raw = controlValues.getOrDefault(control.id(), control.neutralValue());
        double clipped = Math.max(control.inputMin(), Math.min(control.inputMax(), raw));
        double signed = clipped - control.neutralValue();
        // The 1e-6 floor prevents a division by zero when neutral sits on one of the bounds.
        double span = signed >= 0.0D
                ? Math.max(1.0e-6D, control.inputMax() - control.neutralValue())
                : Math.max(1.0e-6D, control.neutralValue() - control.inputMin());
        double normalized = signed / span;
        // The deadzone is capped at 0.95, so the rescale divisor below never drops under 0.05.
        double deadzone = Math.max(0.0D, Math.min(0.95D, control.deadzone()));
        double absolute = Math.abs(normalized);
        if (absolute <= deadzone) {
            return 0.0D;
        }

        double rescaled = (absolute - deadzone) / Math.max(1.0e-6D, 1.0D - deadzone);
        double curved = switch (control.curveType()) {
            case LINEAR -> rescaled;
            case SOFT -> rescaled * rescaled;
            case AGGRESSIVE -> Math.sqrt(rescaled);
            case S_CURVE -> rescaled * rescaled * (3.0D - 2.0D * rescaled);
        };
        // The curve works on the magnitude, so copySign restores the direction, and min caps any
        // curve overshoot at 1.
        return Math.copySign(Math.min(1.0D, curved), normalized);
    }

    /**
     * Applies invert, then scale, then offset, and clamps to the route's limits. For example,
     * input 0.5 with invert, scale 200 and offset 10 gives -90 before clamping. A non-finite
     * product becomes 0, and if minClamp exceeds maxClamp the result is always minClamp.
     */
    private static double routeValue(double input, FccControlRoute route) {
        double directed = route.invert() ? -input : input;
        double raw = directed * route.scale() + route.offset();
        if (!Double.isFinite(raw)) {
            return 0.0D;
        }
        return Math.max(route.minClamp(), Math.min(route.maxClamp(), raw));
    }

    /**
     * Returns false when the position holds no gyro, when the angle is not finite (Math.max and
     * Math.min pass NaN through, so the length check rejects it), or when the bridge write reports
     * failure.
     */
    private boolean writeGyroRoute(ServerLevel level, BlockPos gyroPos, FccOutputType outputType, double desiredAngleDegrees) {
        BlockEntity targetBe = SableBridge.getBlockEntityOnContraption(level, gyroPos);
        SableBridge.PropData targetGyro = SableBridge.readProp(targetBe);
        if (targetGyro == null || !targetGyro.isGyro()) {
            return false;
        }

        // The tilt is limited to ±80 degrees.
        var angle = Math.toRadians(Math.max(-80.0D, Math.min(80.0D, desiredAngleDegrees)));
        var origZ = new Vector3d(0.0D, 0.0D, 1.0D);
        // Rotating unit Z about Y reduces to (sin a, 0, cos a); at 30 degrees that is (0.5, 0,
        // about 0.866).
        var c = Math.cos(angle);
        var s = Math.sin(angle);
        // Rotate origZ around Y by the clamped tilt angle
        var newX = origZ.x * c + origZ.z * s;
        var newY = origZ.y;
        var newZ = origZ.z * c - origZ.x * s;
        var len = Math.sqrt(newX * newX + newY * newY + newZ * newZ);
        if (len < 1.0e-9D || !Double.isFinite(len)) {
            return false;
        }
        return SableBridge.writeGyroTiltVector(targetBe, newX / len, newY / len, newZ / len);
    }

    /**
     * Keeps RPM values within -256 to 256.
     */
    private static int clampRpm(int value) {
        return Math.max(-256, Math.min(256, value));
    }

    /**
     * Keeps values within the 0 to 15 redstone range.
     */
    private static int clampSignal(int value) {
        return Math.max(0, Math.min(15, value));
    }

    /**
     * Transmitters are refreshed first so that they reflect the current frequency items before
     * strengths are set. Rows absent from the map are driven to 0. Only transmitters whose
     * setTransmittedStrength reports a change push a network update, and a failed update still
     * counts toward the returned change flag.
     */
    private boolean applyRedstoneLinkSignals(ServerLevel level, Map<Integer, Integer> rowStrengths) {
        refreshRedstoneTransmitters(level);

        int beforeMask = getRedstonePoweredRowMask();
        boolean changed = false;
        // Iterates over a copy of the transmitters so that changes to the map during network calls
        // cannot break the loop.
        for (FccRedstoneTransmitter transmitter : new ArrayList<>(redstoneTransmitters.values())) {
            int desired = clampSignal(rowStrengths.getOrDefault(transmitter.row(), 0));
            if (!transmitter.setTransmittedStrength(desired)) {
                continue;
            }

            try {
                Create.REDSTONE_LINK_NETWORK_HANDLER.updateNetworkOf(level, transmitter);
            } catch (RuntimeException | LinkageError exception) {
                DebugLogging.fccDebug("[FCC@{}] Failed to update redstone link row {}", getBlockPos(), transmitter.row(), exception);
            }
            changed = true;
        }

        // A snapshot goes out only when the set of powered rows differs from the set before the
        // update.
        if (beforeMask != getRedstonePoweredRowMask()) {
            broadcastSnapshot();
        }
        return changed;
    }

    /**
     * Scans rows 0 to 30. A row without a complete key is treated as inactive, a transmitter whose
     * key still matches is kept, and one whose key changed is removed and replaced.
     */
    private void refreshRedstoneTransmitters(ServerLevel level) {
        Set<Integer> activeRows = new LinkedHashSet<>();
        for (int row = 0; row < 31; row++) {
            Couple<RedstoneLinkNetworkHandler.Frequency> key = redstoneNetworkKeyForRow(row);
            if (key == null) {
                continue;
            }

            activeRows.add(row);
            FccRedstoneTransmitter existing = redstoneTransmitters.get(row);
            if (existing != null && existing.matches(key)) {
                continue;
            }

            if (existing != null) {
                removeRedstoneTransmitter(row);
            }

            FccRedstoneTransmitter transmitter = new FccRedstoneTransmitter(row, key);
            redstoneTransmitters.put(row, transmitter);
            try {
                Create.REDSTONE_LINK_NETWORK_HANDLER.addToNetwork(level, transmitter);
            } catch (RuntimeException | LinkageError exception) {
                // If the network rejects the transmitter, it leaves the map, so the next refresh
                // tries to add it again.
                redstoneTransmitters.remove(row);
                DebugLogging.fccDebug("[FCC@{}] Failed to add redstone link row {}", getBlockPos(), row, exception);
            }
        }

        // Stale rows are gathered first and removed afterwards, because removing while iterating
        // the key set would fail.
        List<Integer> stale = new ArrayList<>();
        for (Integer row : redstoneTransmitters.keySet()) {
            if (!activeRows.contains(row)) {
                stale.add(row);
            }
        }
        for (Integer row : stale) {
            removeRedstoneTransmitter(row);
        }
    }

    /**
     * The transmitter is always marked dead, but it is only taken off the network when a server
     * level is present.
     */
    private void removeRedstoneTransmitter(int row) {
        FccRedstoneTransmitter transmitter = redstoneTransmitters.remove(row);
        if (transmitter == null) {
            return;
        }

        transmitter.markDead();
        if (level == null || level.isClientSide) {
            return;
        }

        try {
            Create.REDSTONE_LINK_NETWORK_HANDLER.removeFromNetwork(level, transmitter);
        } catch (RuntimeException | LinkageError exception) {
            DebugLogging.fccDebug("[FCC@{}] Failed to remove redstone link row {}", getBlockPos(), row, exception);
        }
    }

    private void removeAllRedstoneTransmitters() {
        for (Integer row : new ArrayList<>(redstoneTransmitters.keySet())) {
            removeRedstoneTransmitter(row);
        }
    }

    /**
     * Works like the transmitter refresh, but for linked controller channels 0 to 7.
     */
    private void refreshLinkedControllerReceivers(ServerLevel level) {
        Set<Integer> activeChannels = new LinkedHashSet<>();
        for (int channel = 0; channel < 8; channel++) {
            Couple<RedstoneLinkNetworkHandler.Frequency> key = linkedControllerNetworkKey(channel);
            if (key == null) {
                continue;
            }

            activeChannels.add(channel);
            FccLinkedControllerReceiver existing = linkedControllerReceivers.get(channel);
            if (existing != null && existing.matches(key)) {
                continue;
            }

            if (existing != null) {
                removeLinkedControllerReceiver(channel);
            }

            FccLinkedControllerReceiver receiver = new FccLinkedControllerReceiver(channel, key);
            linkedControllerReceivers.put(channel, receiver);
            try {
                Create.REDSTONE_LINK_NETWORK_HANDLER.addToNetwork(level, receiver);
            } catch (RuntimeException | LinkageError exception) {
                linkedControllerReceivers.remove(channel);
                DebugLogging.fccDebug("[FCC@{}] Failed to add linked controller receiver {}", getBlockPos(), channel, exception);
            }
        }

        List<Integer> stale = new ArrayList<>();
        for (Integer channel : linkedControllerReceivers.keySet()) {
            if (!activeChannels.contains(channel)) {
                stale.add(channel);
            }
        }
        for (Integer channel : stale) {
            removeLinkedControllerReceiver(channel);
        }
    }

    /**
     * Clears the channel's received strength and flags the change even when no receiver was
     * registered; the bounds check protects the array from out-of-range channel numbers.
     */
    private void removeLinkedControllerReceiver(int channel) {
        FccLinkedControllerReceiver receiver = linkedControllerReceivers.remove(channel);
        if (channel >= 0 && channel < linkedControllerReceivedStrengths.length && linkedControllerReceivedStrengths[channel] != 0) {
            linkedControllerReceivedStrengths[channel] = 0;
            linkedControllerSignalDirty = true;
        }
        if (receiver == null) {
            return;
        }

        receiver.markDead();
        if (level == null || level.isClientSide) {
            return;
        }

        try {
            Create.REDSTONE_LINK_NETWORK_HANDLER.removeFromNetwork(level, receiver);
        } catch (RuntimeException | LinkageError exception) {
            DebugLogging.fccDebug("[FCC@{}] Failed to remove linked controller receiver {}", getBlockPos(), channel, exception);
        }
    }

    /**
     * After the receivers are removed, all eight strengths are zeroed directly, including channels
     * that had no receiver.
     */
    private void removeAllLinkedControllerReceivers() {
        for (Integer channel : new ArrayList<>(linkedControllerReceivers.keySet())) {
            removeLinkedControllerReceiver(channel);
        }
        for (int channel = 0; channel < linkedControllerReceivedStrengths.length; channel++) {
            linkedControllerReceivedStrengths[channel] = 0;
        }
    }

    @Nullable
    private Couple<RedstoneLinkNetworkHandler.Frequency> redstoneNetworkKeyForRow(int row) {
        if (!isRedstonePairComplete(row)) {
            return null;
        }

        ItemStack first = inventory.getStackInSlot(getPropellerSlotIndex(row));
        ItemStack second = inventory.getStackInSlot(getGovernorSlotIndex(row));
        ItemStack frequencyA = singleFrequencyStack(first);
        ItemStack frequencyB = singleFrequencyStack(second);
        if (frequencyA.isEmpty() && !frequencyB.isEmpty()) {
            frequencyA = frequencyB;
            frequencyB = ItemStack.EMPTY;
        }
        return Couple.create(
                RedstoneLinkNetworkHandler.Frequency.of(frequencyA),
                RedstoneLinkNetworkHandler.Frequency.of(frequencyB)
        );
    }

    /**
     * Returns a one-item copy, so the inventory stack itself is never modified.
     */
    private static ItemStack singleFrequencyStack(ItemStack stack) {
        if (stack.isEmpty()) {
            return ItemStack.EMPTY;
        }
        ItemStack one = stack.copy();
        one.setCount(1);
        return one;
    }

    /**
     * Builds a channel's key in the same way as the row key, including the shift of a lone second
     * item into first position.
     */
    @Nullable
    private Couple<RedstoneLinkNetworkHandler.Frequency> linkedControllerNetworkKey(int channel) {
        if (!isLinkedControllerButtonConfigured(channel)) {
            return null;
        }

        ItemStack first = singleFrequencyStack(linkedControllerInventory.getStackInSlot(getLinkedControllerSlotIndex(channel, false)));
        ItemStack second = singleFrequencyStack(linkedControllerInventory.getStackInSlot(getLinkedControllerSlotIndex(channel, true)));
        if (first.isEmpty() && !second.isEmpty()) {
            first = second;
            second = ItemStack.EMPTY;
        }

        return Couple.create(
                RedstoneLinkNetworkHandler.Frequency.of(first),
                RedstoneLinkNetworkHandler.Frequency.of(second)
        );
    }

    /**
     * Returns -1 for devices that are not redstone links and for links with no Row entry in their
     * config.
     */
    private int redstoneDeviceRow(FccDevice device) {
        if (device.category() != FccDeviceCategory.REDSTONE_LINK) {
            return -1;
        }
        CompoundTag config = device.config();
        return config.contains("Row") ? config.getInt("Row") : -1;
    }

    /**
     * Returns false for rows outside 0 to 30, for incomplete rows and for output types with no
     * redstone meaning. Several routes on the same row add together and are capped, so 10 plus 8
     * on one row gives 15.
     */
    private boolean mergeRedstoneRouteCommand(
            FccDevice device,
            FccOutputType outputType,
            double commandValue,
            Map<Integer, Integer> rowStrengths
    ) {
        int row = redstoneDeviceRow(device);
        if (row < 0 || row >= 31 || !isRedstonePairComplete(row)) {
            return false;
        }

        int signal = redstoneSignalForRoute(outputType, commandValue);
        if (signal < 0) {
            return false;
        }

        rowStrengths.merge(row, signal, (left, right) -> clampSignal(left + right));
        return true;
    }

    /**
     * SIGNAL_LEVEL rounds directly, so 7.6 becomes 8. Toggle and pulse outputs switch fully on at
     * 0.5 or above. RPM outputs map the range [0, 1] onto 0 to 15, so 0.4 becomes 6 and negative
     * values become 0. Angle outputs return -1 to mark that they have no redstone signal.
     */
    private static int redstoneSignalForRoute(FccOutputType outputType, double commandValue) {
        return switch (outputType) {
            case SIGNAL_LEVEL -> clampSignal((int) Math.round(commandValue));
            case TOGGLE_STATE, PULSE_EVENT -> commandValue >= 0.5D ? 15 : 0;
            case RPM_DELTA, RPM_SCALE -> {
                double normalized = Math.max(0.0D, Math.min(1.0D, commandValue));
                yield clampSignal((int) Math.round(normalized * 15.0D));
            }
            case ANGLE_TARGET, ANGLE_OFFSET -> -1;
        };
    }

    /**
     * Produces a replacement for a route, for use by mutateWorkbenchRoute.
     */
    private interface RouteMutation {
        FccControlRoute apply(FccControlRoute route);
    }

    private static double clampDouble(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Long.MIN_VALUE marks an action that has never run, so it counts as elapsed without computing
     * the subtraction, which would overflow.
     */
    private boolean hasServerTickElapsed(long lastTick, long intervalTicks) {
        return lastTick == Long.MIN_VALUE || serverTickCount - lastTick >= intervalTicks;
    }

    /**
     * Only the first route with a matching id is replaced. Because the control's route list is
     * copied, the control is rebuilt with the same label and widget type and written back at its
     * index. Returns false when no route has this id.
     */
    private boolean mutateWorkbenchRoute(UUID routeId, RouteMutation mutation) {
        for (int controlIndex = 0; controlIndex < controls.size(); controlIndex++) {
            FccCompositeControl control = controls.get(controlIndex);
            List<FccControlRoute> routes = new ArrayList<>(control.routes());
            for (int routeIndex = 0; routeIndex < routes.size(); routeIndex++) {
                FccControlRoute route = routes.get(routeIndex);
                if (route.id().equals(routeId)) {
                    routes.set(routeIndex, mutation.apply(route));
                    controls.set(controlIndex, copyControl(control, control.label(), control.widgetType(), routes));
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Keeps every field except the output type, scale and invert flag.
     */
    private static FccControlRoute copyRoute(FccControlRoute route, FccOutputType outputType, double scale, boolean invert) {
        return new FccControlRoute(
                route.id(),
                route.targetGroupId(),
                outputType,
                scale,
                route.offset(),
                route.minClamp(),
                route.maxClamp(),
                invert,
                route.reverseAllowed(),
                route.angleLimitOverride(),
                route.rateLimitOverride(),
                route.note(),
                route.routeKind(),
                route.systemOwned()
        );
    }

    /**
     * Resets the route to the defaults of the new output type: offset 0, no invert, no reverse and
     * no overrides. The id, target, note, kind and system ownership are kept.
     */
    private static FccControlRoute copyRouteWithOutputDefaults(FccControlRoute route, FccOutputType outputType) {
        return new FccControlRoute(
                route.id(),
                route.targetGroupId(),
                outputType,
                defaultRouteScale(outputType),
                0.0D,
                defaultMinClamp(outputType),
                defaultMaxClamp(outputType),
                false,
                false,
                null,
                null,
                route.note(),
                route.routeKind(),
                route.systemOwned()
        );
    }

    /**
     * Changes only the reverseAllowed flag and copies every other field.
     */
    private static FccControlRoute copyRouteReverseAllowed(FccControlRoute route, boolean reverseAllowed) {
        return new FccControlRoute(
                route.id(),
                route.targetGroupId(),
                route.outputType(),
                route.scale(),
                route.offset(),
                route.minClamp(),
                route.maxClamp(),
                route.invert(),
                reverseAllowed,
                route.angleLimitOverride(),
                route.rateLimitOverride(),
                route.note(),
                route.routeKind(),
                route.systemOwned()
        );
    }

    /**
     * Keeps device order and skips repeated ids; the contains check makes this quadratic in the
     * number of devices.
     */
    private List<UUID> collectTemplateDeviceIds(FccDeviceCategory category) {
        List<UUID> ids = new ArrayList<>();
        for (FccDevice device : devices) {
            if (device.category() == category && !ids.contains(device.id())) {
                ids.add(device.id());
            }
        }
        return ids;
    }

    /**
     * Sorts props by label, ignoring case, so the fallback split below is repeatable.
     */
    private TemplatePropGroups buildTemplatePropGroups() {
        List<FccDevice> props = new ArrayList<>();
        for (FccDevice device : devices) {
            if (device.category() == FccDeviceCategory.REGULAR_PROP || device.category() == FccDeviceCategory.WHEEL_MOUNT) {
                props.add(device);
            }
        }
        props.sort(Comparator.comparing(FccDevice::label, String.CASE_INSENSITIVE_ORDER));

        List<UUID> left = new ArrayList<>();
        List<UUID> right = new ArrayList<>();
        List<UUID> lift = new ArrayList<>();
        for (FccDevice device : props) {
            int side = templateLateralSide(device);
            // Negative lateral offsets go to the left list, positive ones to the right list, and
            // devices exactly on the centreline go to the lift list.
            if (side < 0) {
                left.add(device.id());
            } else if (side > 0) {
                right.add(device.id());
            } else {
                lift.add(device.id());
            }
        }

        // When one side ends up empty and there are at least two props, sorted order replaces
        // position: the first half goes left, the rest goes right, and lift is left empty. For
        // example, five props on the centreline give two left and three right.
        if (left.isEmpty() || right.isEmpty()) {
            if (props.size() >= 2) {
                left.clear();
                right.clear();
                lift.clear();
                int split = props.size() / 2;
                for (int i = 0; i < props.size(); i++) {
                    if (i < split) {
                        left.add(props.get(i).id());
                    } else {
                        right.add(props.get(i).id());
                    }
                }
            }
        }

        return new TemplatePropGroups(left, right, lift);
    }

    /**
     * The lateral axis is the forward step rotated to (-stepZ, stepX), and the device's X/Z offset
     * from this block is projected onto it. For a forward step of (0, 0, 1), the axis is (-1, 0),
     * so a device 3 blocks toward +X gives -3 and is treated as left.
     */
    private int templateLateralSide(FccDevice device) {
        Direction forward = noseAxis.asDirection();
        int lateralX = -forward.getStepZ();
        int lateralZ = forward.getStepX();
        BlockPos origin = getBlockPos();
        int delta = (device.primaryPos().getX() - origin.getX()) * lateralX
                + (device.primaryPos().getZ() - origin.getZ()) * lateralZ;
        return Integer.compare(delta, 0);
    }
}

/*
 * Carries one immutable picture of a flight controller's state, covering flight mode, sensor
 * bindings, calibration, devices, groups, controls, routes, redstone and linked-controller masks,
 * pathfinder route, battle mass and power, so a screen can draw it from one object. The compact
 * constructor runs on every construction, including from decode, so any snapshot a screen receives
 * already has its lists copied and its numeric fields clamped. encode writes every component to a
 * RegistryFriendlyByteBuf in a fixed order, and decode reads them back in exactly that order and
 * rebuilds the record through the constructor. Adding, removing or reordering a field means
 * changing encode, decode and the constructor argument list together, or every later field is read
 * from the wrong bytes.
 */
package com.alsator.flight.network;

import com.alsator.flight.FlightMode;
import com.alsator.flight.NoseAxis;
import com.alsator.flight.SensorRequirement;
import com.alsator.flight.workbench.FccDiagramProfile;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;

/**
 * Display state for the tabbed FCC GUI, written to and read from a buffer.
 * The canonical constructor normalizes null strings and lists and clamps the
 * route, speed and FE values to their valid ranges.
 */
public record FccGuiSnapshot(
        BlockPos fccPos,
        FlightMode mode,
        NoseAxis noseAxis,
        FccDiagramProfile diagramProfile,
        double targetAlt,
        double climbRate,
        double descendFloor,
        EnumSet<SensorRequirement> availableSensors,
        boolean sensorsWarmedUp,
        int boundRowCount,
        int resolvedBindingCount,
        int activeRowMask,
        int resolvedRowMask,
        int duplicateRowMask,
        String lastWarning,
        @Nullable BlockPos effectiveGimbalPos,
        @Nullable BlockPos effectiveAltitudePos,
        @Nullable BlockPos effectiveVelocityPos,
        @Nullable BlockPos effectiveNavPos,
        int manualSensorMask,
        int calStateOrdinal,
        int calProgressPercent,
        int calCurrentProp,
        String calResultSummary,
        int readinessFlags,
        int calibrationGainCount,
        int deviceCount,
        int groupCount,
        int controlCount,
        int ungroupedDeviceCount,
        List<String> overviewLines,
        List<String> deviceLines,
        List<String> groupLines,
        List<FccGuiDeviceEntry> deviceEntries,
        List<FccGuiGroupEntry> groupEntries,
        List<FccGuiControlEntry> controlEntries,
        List<FccGuiRouteEntry> routeEntries,
        int redstoneRowMask,
        int redstoneActiveRowMask,
        int redstonePoweredRowMask,
        int linkedControllerConfiguredMask,
        int linkedControllerInputMask,
        int linkedControllerSignalPack,
        int linkedControllerRampIntervalTicks,
        @Nullable BlockPos pathfinderComputerPos,
        String pathfinderRouteName,
        String pathfinderRouteStatus,
        boolean pathfinderRouteAccepted,
        float pathfinderRouteConfidence,
        int pathfinderRouteWaypointIndex,
        int pathfinderRouteWaypointCount,
        double pathfinderRouteDistance,
        int pathfinderRouteHazardFlags,
        List<BlockPos> pathfinderRoutePreview,
        boolean pathfinderSystemsEnabled,
        boolean battleBaselineReady,
        boolean battleBaselineStale,
        double battleBaselineMass,
        double battleCurrentMass,
        int battleIntegrityPercent,
        float navTableMaxSpeed,
        double airshipAutoRequestedSpeedCap,
        double airshipAutoReachableSpeedCap,
        double airshipAutoEffectiveSpeedCap,
        String airshipAutoReachabilityReason,
        float pathfinderLookaheadScale,
        // Local FCC-side FE charge state; the buffer percentage is clamped
        // to 0..100 and falls back to 100 when not finite.
        boolean fePowered,
        float feBufferPct
) {
    // Each readiness constant is a distinct single bit (1, 2, 4, 8), so several can be OR-ed into
    // one int such as readinessFlags and tested separately with a bitwise AND.
    public static final int READY_NO_BINDINGS = 1 << 0;
    public static final int READY_BMATRIX_INVALID = 1 << 1;
    public static final int READY_ZERO_YAW_AUTHORITY = 1 << 2;
    public static final int READY_UNKNOWN_SPIN = 1 << 3;
    // Length limit passed to every writeUtf and readUtf call here; writer and reader must use the
    // same limit for the strings to round-trip.
    private static final int MAX_SNAPSHOT_TEXT = 2048;
    // Upper bound on route preview positions, applied both when a snapshot is built and when one
    // is read from the buffer.
    private static final int MAX_ROUTE_PREVIEW_POINTS = 96;

    // Normalizes in place before the fields are assigned: null lists become empty immutable lists
    // and null strings become "". List.copyOf also detaches each list from the caller's mutable
    // one, and it rejects null elements, so callers must not put nulls in these lists.
    public FccGuiSnapshot {
        overviewLines = overviewLines == null ? List.of() : List.copyOf(overviewLines);
        deviceLines = deviceLines == null ? List.of() : List.copyOf(deviceLines);
        groupLines = groupLines == null ? List.of() : List.copyOf(groupLines);
        deviceEntries = deviceEntries == null ? List.of() : List.copyOf(deviceEntries);
        groupEntries = groupEntries == null ? List.of() : List.copyOf(groupEntries);
        controlEntries = controlEntries == null ? List.of() : List.copyOf(controlEntries);
        routeEntries = routeEntries == null ? List.of() : List.copyOf(routeEntries);
        // calResultSummary is not normalized here and may stay null; encode substitutes "" for it
        // when writing.
        lastWarning = lastWarning == null ? "" : lastWarning;

        pathfinderRouteName = pathfinderRouteName == null ? "" : pathfinderRouteName;
        pathfinderRouteStatus = pathfinderRouteStatus == null ? "" : pathfinderRouteStatus;
        // A negative waypoint count becomes 0, and the index is then forced into 0..count-1; for
        // example count 5 with index 7 gives min(7, 4) = 4, and count 0 always gives index 0.
        pathfinderRouteWaypointCount = Math.max(0, pathfinderRouteWaypointCount);
        if (pathfinderRouteWaypointCount <= 0) pathfinderRouteWaypointIndex = 0;
        else pathfinderRouteWaypointIndex = Math.max(0, Math.min(pathfinderRouteWaypointIndex, pathfinderRouteWaypointCount - 1));
        // Confidence is held to 0..1, so 1.4 becomes 1 and -0.2 becomes 0; a NaN input comes out
        // of Math.min and Math.max still NaN.
        pathfinderRouteConfidence = Math.max(0f, Math.min(1f, pathfinderRouteConfidence));
        pathfinderRouteDistance = Math.max(0d, pathfinderRouteDistance);
        // Unlike the other lists, the preview is trimmed to MAX_ROUTE_PREVIEW_POINTS and has null
        // entries dropped rather than rejected.
        pathfinderRoutePreview = copyRoutePreview(pathfinderRoutePreview);
        // Clamped to 1..32: 0.2 becomes 1 and 40 becomes 32.
        navTableMaxSpeed = Math.max(1f, Math.min(32f, navTableMaxSpeed));
        // The three airship caps share one rule, so a missing or non-positive cap is carried as
        // NaN rather than as a number the screen might display.
        airshipAutoRequestedSpeedCap = sanitizeAirshipSpeed(airshipAutoRequestedSpeedCap);
        airshipAutoReachableSpeedCap = sanitizeAirshipSpeed(airshipAutoReachableSpeedCap);
        airshipAutoEffectiveSpeedCap = sanitizeAirshipSpeed(airshipAutoEffectiveSpeedCap);
        airshipAutoReachabilityReason = airshipAutoReachabilityReason == null ? "" : airshipAutoReachabilityReason;
        // Lookahead scale is held to 0.5..3, so 0.1 becomes 0.5 and 5 becomes 3.
        pathfinderLookaheadScale = Math.max(0.5f, Math.min(3f, pathfinderLookaheadScale));
        // For example -5 becomes 0, 140 becomes 100, and NaN or infinity become 100.
        feBufferPct = Float.isFinite(feBufferPct) ? Math.max(0f, Math.min(100f, feBufferPct)) : 100f;
    }

    /** NaN when the value is not finite and positive; otherwise clamped to 1..32. */
    private static double sanitizeAirshipSpeed(double value) {
        // Worked cases: 0 and -3 give NaN, NaN and infinity give NaN, 0.5 is raised to 1, 12 stays
        // 12, and 50 is cut to 32.
        return Double.isFinite(value) && value > 0d ? Math.max(1d, Math.min(32d, value)) : Double.NaN;
    }

    // Produces an immutable list with at most MAX_ROUTE_PREVIEW_POINTS entries and no nulls; an
    // empty or null input gives an empty list.
    private static List<BlockPos> copyRoutePreview(List<BlockPos> positions) {
        if (positions == null || positions.isEmpty()) return List.of();
        // Only the first 96 slots are examined, so 120 input points yield at most 96, and any null
        // among those slots shrinks the result further, e.g. 96 slots with 2 nulls yield 94.
        int count = Math.min(MAX_ROUTE_PREVIEW_POINTS, positions.size());
        List<BlockPos> out = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            BlockPos pos = positions.get(i);
            // immutable() turns each position into a fixed BlockPos, so later changes to a mutable
            // position passed in do not reach the snapshot.
            if (pos != null) out.add(pos.immutable());
        }
        return List.copyOf(out);
    }

    // A presence boolean precedes the position, so null round-trips as false with no position
    // bytes following.
    private static void writeNullablePos(RegistryFriendlyByteBuf buf, @Nullable BlockPos pos) {
        buf.writeBoolean(pos != null);
        if (pos != null) buf.writeBlockPos(pos);
    }

    // Must mirror writeNullablePos: the position is read only when the flag is true, keeping the
    // buffer aligned for the next field.
    private static @Nullable BlockPos readNullablePos(RegistryFriendlyByteBuf buf) {
        return buf.readBoolean() ? buf.readBlockPos() : null;
    }

    // Writes a count followed by that many strings; a null list is written as count 0 and each
    // null element as "".
    private static void writeStringList(RegistryFriendlyByteBuf buf, List<String> values) {
        List<String> safe = values == null ? List.of() : values;
        buf.writeVarInt(safe.size());
        for (String value : safe) buf.writeUtf(value == null ? "" : value, MAX_SNAPSHOT_TEXT);
    }

    // Reads the count and then that many strings, each under the same length limit used when
    // writing.
    private static List<String> readStringList(RegistryFriendlyByteBuf buf) {
        int n = buf.readVarInt();
        List<String> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) out.add(buf.readUtf(MAX_SNAPSHOT_TEXT));
        return out;
    }

    // Routes through copyRoutePreview so the written count is the trimmed, null-free size and
    // always matches the number of positions that follow.
    private static void writeBlockPosList(RegistryFriendlyByteBuf buf, List<BlockPos> positions) {
        List<BlockPos> safe = copyRoutePreview(positions);
        buf.writeVarInt(safe.size());
        for (BlockPos pos : safe) buf.writeBlockPos(pos);
    }

    // Reads every position the sender wrote but keeps only the first MAX_ROUTE_PREVIEW_POINTS, so
    // a longer list from the buffer is still consumed fully.
    private static List<BlockPos> readBlockPosList(RegistryFriendlyByteBuf buf) {
        // A negative count is treated as 0, so no positions are read and the loop body never runs.
        int n = Math.max(0, buf.readVarInt());
        int keep = Math.min(MAX_ROUTE_PREVIEW_POINTS, n);
        List<BlockPos> out = new ArrayList<>(keep);
        // The loop runs over all n positions, not just the kept ones; stopping at keep would leave
        // unread bytes and misread every field after the preview.
        for (int i = 0; i < n; i++) {
            BlockPos pos = buf.readBlockPos();
            if (i < keep) out.add(pos);
        }
        return out;
    }

    // Writes every component in declaration order; decode depends on exactly this sequence, so
    // both methods must change together.
    public void encode(RegistryFriendlyByteBuf buf) {
        buf.writeBlockPos(fccPos);
        buf.writeEnum(mode);
        buf.writeEnum(noseAxis);
        buf.writeEnum(diagramProfile);
        buf.writeDouble(targetAlt);
        buf.writeDouble(climbRate);
        buf.writeDouble(descendFloor);
        // Packs the sensor set into one int, one bit per enum constant at its ordinal; a set
        // holding ordinals 0 and 3 gives 1 | 8 = 9.
        int mask = 0;
        for (SensorRequirement r : availableSensors) mask |= 1 << r.ordinal();
        buf.writeVarInt(mask);
        buf.writeBoolean(sensorsWarmedUp);
        buf.writeVarInt(boundRowCount);
        buf.writeVarInt(resolvedBindingCount);
        buf.writeVarInt(activeRowMask);
        buf.writeVarInt(resolvedRowMask);
        buf.writeVarInt(duplicateRowMask);
        // lastWarning is never null here because the constructor replaced null with "".
        buf.writeUtf(lastWarning, MAX_SNAPSHOT_TEXT);
        writeNullablePos(buf, effectiveGimbalPos);
        writeNullablePos(buf, effectiveAltitudePos);
        writeNullablePos(buf, effectiveVelocityPos);
        writeNullablePos(buf, effectiveNavPos);
        buf.writeVarInt(manualSensorMask);
        buf.writeVarInt(calStateOrdinal);
        buf.writeVarInt(calProgressPercent);
        buf.writeVarInt(calCurrentProp);
        // calResultSummary gets a null guard here because the constructor leaves it unnormalized.
        buf.writeUtf(calResultSummary == null ? "" : calResultSummary, MAX_SNAPSHOT_TEXT);
        buf.writeVarInt(readinessFlags);
        buf.writeVarInt(calibrationGainCount);
        buf.writeVarInt(deviceCount);
        buf.writeVarInt(groupCount);
        buf.writeVarInt(controlCount);
        buf.writeVarInt(ungroupedDeviceCount);
        writeStringList(buf, overviewLines);
        writeStringList(buf, deviceLines);
        writeStringList(buf, groupLines);
        // Each entry list is written as its size followed by the entries, each entry encoding its
        // own fields; decode reads the size first to know how many entries to decode.
        buf.writeVarInt(deviceEntries.size());
        for (FccGuiDeviceEntry entry : deviceEntries) entry.encode(buf);
        buf.writeVarInt(groupEntries.size());
        for (FccGuiGroupEntry entry : groupEntries) entry.encode(buf);
        buf.writeVarInt(controlEntries.size());
        for (FccGuiControlEntry entry : controlEntries) entry.encode(buf);
        buf.writeVarInt(routeEntries.size());
        for (FccGuiRouteEntry entry : routeEntries) entry.encode(buf);
        buf.writeVarInt(redstoneRowMask);
        buf.writeVarInt(redstoneActiveRowMask);
        buf.writeVarInt(redstonePoweredRowMask);
        buf.writeVarInt(linkedControllerConfiguredMask);
        buf.writeVarInt(linkedControllerInputMask);
        buf.writeVarInt(linkedControllerSignalPack);
        buf.writeVarInt(linkedControllerRampIntervalTicks);
        writeNullablePos(buf, pathfinderComputerPos);
        buf.writeUtf(pathfinderRouteName == null ? "" : pathfinderRouteName, MAX_SNAPSHOT_TEXT);
        buf.writeUtf(pathfinderRouteStatus == null ? "" : pathfinderRouteStatus, MAX_SNAPSHOT_TEXT);
        buf.writeBoolean(pathfinderRouteAccepted);
        buf.writeFloat(pathfinderRouteConfidence);
        buf.writeVarInt(pathfinderRouteWaypointIndex);
        buf.writeVarInt(pathfinderRouteWaypointCount);
        buf.writeDouble(pathfinderRouteDistance);
        buf.writeVarInt(pathfinderRouteHazardFlags);
        // The preview goes through writeBlockPosList, which trims it again so the count sent never
        // exceeds MAX_ROUTE_PREVIEW_POINTS.
        writeBlockPosList(buf, pathfinderRoutePreview);
        buf.writeBoolean(pathfinderSystemsEnabled);
        buf.writeBoolean(battleBaselineReady);
        buf.writeBoolean(battleBaselineStale);
        buf.writeDouble(battleBaselineMass);
        buf.writeDouble(battleCurrentMass);
        buf.writeVarInt(battleIntegrityPercent);
        buf.writeFloat(navTableMaxSpeed);
        buf.writeDouble(airshipAutoRequestedSpeedCap);
        buf.writeDouble(airshipAutoReachableSpeedCap);
        buf.writeDouble(airshipAutoEffectiveSpeedCap);
        buf.writeUtf(airshipAutoReachabilityReason, MAX_SNAPSHOT_TEXT);
        buf.writeFloat(pathfinderLookaheadScale);
        buf.writeBoolean(fePowered);
        // feBufferPct is the last field written, so decode reads it last.
        buf.writeFloat(feBufferPct);
    }

    // Reads fields in the same order encode wrote them and passes them to the canonical
    // constructor, so decoded values get the same null handling and clamping as locally built
    // ones.
    public static FccGuiSnapshot decode(RegistryFriendlyByteBuf buf) {
        BlockPos fccPos = buf.readBlockPos();
        FlightMode mode = buf.readEnum(FlightMode.class);
        NoseAxis axis = buf.readEnum(NoseAxis.class);
        FccDiagramProfile profile = buf.readEnum(FccDiagramProfile.class);
        double targetAlt = buf.readDouble();
        double climbRate = buf.readDouble();
        double descendFloor = buf.readDouble();
        int mask = buf.readVarInt();
        // Rebuilds the sensor set by testing each constant's ordinal bit; bits with no matching
        // constant are ignored, so mask 9 gives back the constants at ordinals 0 and 3.
        EnumSet<SensorRequirement> sensors = EnumSet.noneOf(SensorRequirement.class);
        for (SensorRequirement r : SensorRequirement.values()) {
            if ((mask & (1 << r.ordinal())) != 0) sensors.add(r);
        }
        boolean sensorsWarmedUp = buf.readBoolean();
        int boundRowCount = buf.readVarInt();
        int resolvedBindingCount = buf.readVarInt();
        int activeRowMask = buf.readVarInt();
        int resolvedRowMask = buf.readVarInt();
        int duplicateRowMask = buf.readVarInt();
        String lastWarning = buf.readUtf(MAX_SNAPSHOT_TEXT);
        BlockPos effectiveGimbalPos = readNullablePos(buf);
        BlockPos effectiveAltitudePos = readNullablePos(buf);
        BlockPos effectiveVelocityPos = readNullablePos(buf);
        BlockPos effectiveNavPos = readNullablePos(buf);
        int manualSensorMask = buf.readVarInt();
        int calStateOrdinal = buf.readVarInt();
        int calProgressPercent = buf.readVarInt();
        int calCurrentProp = buf.readVarInt();
        // readUtf returns a string here, so a summary that was null before encode comes back as
        // "".
        String calResultSummary = buf.readUtf(MAX_SNAPSHOT_TEXT);
        int readinessFlags = buf.readVarInt();
        int calibrationGainCount = buf.readVarInt();
        int deviceCount = buf.readVarInt();
        int groupCount = buf.readVarInt();
        int controlCount = buf.readVarInt();
        int ungroupedDeviceCount = buf.readVarInt();
        List<String> overviewLines = readStringList(buf);
        List<String> deviceLines = readStringList(buf);
        List<String> groupLines = readStringList(buf);
        // Each count read here is the size encode wrote just before that list's entries, and it
        // sets how many times the entry type's decode is called.
        int deviceEntryCount = buf.readVarInt();
        List<FccGuiDeviceEntry> deviceEntries = new ArrayList<>(deviceEntryCount);
        for (int i = 0; i < deviceEntryCount; i++) deviceEntries.add(FccGuiDeviceEntry.decode(buf));
        int groupEntryCount = buf.readVarInt();
        List<FccGuiGroupEntry> groupEntries = new ArrayList<>(groupEntryCount);
        for (int i = 0; i < groupEntryCount; i++) groupEntries.add(FccGuiGroupEntry.decode(buf));
        int controlEntryCount = buf.readVarInt();
        List<FccGuiControlEntry> controlEntries = new ArrayList<>(controlEntryCount);
        for (int i = 0; i < controlEntryCount; i++) controlEntries.add(FccGuiControlEntry.decode(buf));
        int routeEntryCount = buf.readVarInt();
        List<FccGuiRouteEntry> routeEntries = new ArrayList<>(routeEntryCount);
        for (int i = 0; i < routeEntryCount; i++) routeEntries.add(FccGuiRouteEntry.decode(buf));
        int redstoneRowMask = buf.readVarInt();
        int redstoneActiveRowMask = buf.readVarInt();
        int redstonePoweredRowMask = buf.readVarInt();
        int linkedControllerConfiguredMask = buf.readVarInt();
        int linkedControllerInputMask = buf.readVarInt();
        int linkedControllerSignalPack = buf.readVarInt();
        int linkedControllerRampIntervalTicks = buf.readVarInt();
        BlockPos pathfinderComputerPos = readNullablePos(buf);
        String pathfinderRouteName = buf.readUtf(MAX_SNAPSHOT_TEXT);
        String pathfinderRouteStatus = buf.readUtf(MAX_SNAPSHOT_TEXT);
        boolean pathfinderRouteAccepted = buf.readBoolean();
        float pathfinderRouteConfidence = buf.readFloat();
        int pathfinderRouteWaypointIndex = buf.readVarInt();
        int pathfinderRouteWaypointCount = buf.readVarInt();
        double pathfinderRouteDistance = buf.readDouble();
        int pathfinderRouteHazardFlags = buf.readVarInt();
        // Trims to MAX_ROUTE_PREVIEW_POINTS while still consuming every position the sender wrote.
        List<BlockPos> pathfinderRoutePreview = readBlockPosList(buf);
        boolean pathfinderSystemsEnabled = buf.readBoolean();
        boolean battleBaselineReady = buf.readBoolean();
        boolean battleBaselineStale = buf.readBoolean();
        double battleBaselineMass = buf.readDouble();
        double battleCurrentMass = buf.readDouble();
        int battleIntegrityPercent = buf.readVarInt();
        float navTableMaxSpeed = buf.readFloat();
        double airshipAutoRequestedSpeedCap = buf.readDouble();
        double airshipAutoReachableSpeedCap = buf.readDouble();
        double airshipAutoEffectiveSpeedCap = buf.readDouble();
        String airshipAutoReachabilityReason = buf.readUtf(MAX_SNAPSHOT_TEXT);
        float pathfinderLookaheadScale = buf.readFloat();
        boolean fePowered = buf.readBoolean();
        float feBufferPct = buf.readFloat();
        // Arguments follow the record's component order exactly; passing two same-typed values in
        // swapped positions would compile but mix up the fields.
        return new FccGuiSnapshot(
                fccPos,
                mode,
                axis,
                profile,
                targetAlt,
                climbRate,
                descendFloor,
                sensors,
                sensorsWarmedUp,
                boundRowCount,
                resolvedBindingCount,
                activeRowMask,
                resolvedRowMask,
                duplicateRowMask,
                lastWarning,
                effectiveGimbalPos,
                effectiveAltitudePos,
                effectiveVelocityPos,
                effectiveNavPos,
                manualSensorMask,
                calStateOrdinal,
                calProgressPercent,
                calCurrentProp,
                calResultSummary,
                readinessFlags,
                calibrationGainCount,
                deviceCount,
                groupCount,
                controlCount,
                ungroupedDeviceCount,
                overviewLines,
                deviceLines,
                groupLines,
                deviceEntries,
                groupEntries,
                controlEntries,
                routeEntries,
                redstoneRowMask,
                redstoneActiveRowMask,
                redstonePoweredRowMask,
                linkedControllerConfiguredMask,
                linkedControllerInputMask,
                linkedControllerSignalPack,
                linkedControllerRampIntervalTicks,
                pathfinderComputerPos,
                pathfinderRouteName,
                pathfinderRouteStatus,
                pathfinderRouteAccepted,
                pathfinderRouteConfidence,
                pathfinderRouteWaypointIndex,
                pathfinderRouteWaypointCount,
                pathfinderRouteDistance,
                pathfinderRouteHazardFlags,
                pathfinderRoutePreview,
                pathfinderSystemsEnabled,
                battleBaselineReady,
                battleBaselineStale,
                battleBaselineMass,
                battleCurrentMass,
                battleIntegrityPercent,
                navTableMaxSpeed,
                airshipAutoRequestedSpeedCap,
                airshipAutoReachableSpeedCap,
                airshipAutoEffectiveSpeedCap,
                airshipAutoReachabilityReason,
                pathfinderLookaheadScale,
                fePowered,
                feBufferPct);
    }
}

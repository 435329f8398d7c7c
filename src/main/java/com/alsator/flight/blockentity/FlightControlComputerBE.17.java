/*
 * Block entity for a flight control computer. It holds the workbench configuration (devices,
 * groups, composite controls and their live values), per-row calibration, the flight mode with its
 * parameters, and a set of safety states, and it sends RPM commands to governors through
 * SableBridge. Control values are read as on/off or signed amounts, and wheel-zone commands are
 * averaged for vehicles. Flip prevention samples tilt on each update, latches with hysteresis, and
 * forces lift. Warnings share one slot, and each change calls setChanged and broadcastSnapshot so
 * clients see it. Battle integrity compares current craft mass with a stored baseline.
 */
package com.alsator.flight.blockentity;
import com.alsator.DebugLogging;
import com.alsator.flight.FccBinding;
import com.alsator.flight.FlightMode;
import com.alsator.flight.NoseAxis;
import com.alsator.flight.SensorRequirement;
import com.alsator.flight.bridge.SableBridge;
import com.alsator.flight.control.SensorDiscovery;
import com.alsator.flight.workbench.FccCompositeControl;
import com.alsator.flight.workbench.FccControlRoute;
import com.alsator.flight.workbench.FccDevice;
import com.alsator.flight.workbench.FccGroup;
import com.alsator.power.IFeConsumer;
import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.joml.Quaterniond;
import org.joml.Vector3d;

public class FlightControlComputerBE extends BlockEntity implements MenuProvider, IHaveGoggleInformation, IFeConsumer {
    private static final String MSG_DISABLED_BUILD = "Mode disabled in this build";

    /**
     * Workbench configuration. Groups refer to devices by UUID, which findDevice resolves, and the
     * enabled devices with a secondaryPos are the governors that receive commands.
     */
    private final List<FccDevice> devices = new ArrayList<>();
    private final List<FccGroup> groups = new ArrayList<>();
    private final List<FccCompositeControl> controls = new ArrayList<>();
    /**
     * Current input per control id, in insertion order. A control with no entry reads as its
     * neutralValue everywhere below.
     */
    private final Map<UUID, Double> controlValues = new LinkedHashMap<>();
    private long lastWorkbenchRuntimeLogTick = Long.MIN_VALUE;

    /**
     * These five arrays are parallel and indexed by row 0 to 30. A row's K, yaw factor, prop and
     * governor only count while rowCalibrationValid is true for it.
     */
    private final boolean[] rowCalibrationValid = new boolean[31];
    private final double[] rowCalibratedK = new double[31];
    private final double[] rowYawFactor = new double[31];
    private final BlockPos[] rowCalibratedProps = new BlockPos[31];
    private final BlockPos[] rowCalibratedGovernors = new BlockPos[31];
    /**
     * NaN means no baseline. hasBattleBaseline also rejects values at or below 1e-6.
     */
    private double battleBaselineMass = Double.NaN;
    private long battleBaselineAssemblyFingerprint = 0L;

    private NoseAxis noseAxis = NoseAxis.POS_Z;
    private FlightMode mode = FlightMode.OFF;
    private CompoundTag modeParams = new CompoundTag();
    /**
     * A value of 0 is treated as unknown by isBattleBaselineStale, so a zero on either side never
     * marks the baseline stale.
     */
    private long assemblyFingerprint = 0L;

    /**
     * Null until sensors are discovered. requestModeChange then treats the validated sensor set as
     * empty.
     */
    @Nullable
    private SensorDiscovery sensors;

    private boolean flipPreventionActive = false;
    /**
     * NaN means there is no previous sample, so the first finite sample can never count as rising
     * and cannot engage the latch.
     */
    private double lastFlipPreventionTiltDeg = Double.NaN;
    private long lastFlipPreventionSoundTick = Long.MIN_VALUE;
    @Nullable private String lastFlipPreventionWarning;

    private record DiagramZoneSpec(String key, String label, int colorArgb, String note, String... aliases) {
        private String switchLabel() {
            return label + " Switch";
        }
    }

    /**
     * Averages the commands over every governor in the zone. A governor with no entry in commands
     * counts as 0, so commands 100 and 50 plus one missing give 150/3 = 50, which is then clamped
     * to ±256. An empty zone returns 0.
     */
    private int vehicleZoneCommandAverage(String zoneKey, Map<BlockPos, Integer> commands) {
        List<BlockPos> positions = vehicleZoneGovernorPositions(zoneKey);
        if (positions.isEmpty()) {
            return 0;
        }
        int sum = 0;
        int count = 0;
        for (BlockPos pos : positions) {
            sum += commands.getOrDefault(pos, 0).intValue();
            count++;
        }
        return count <= 0 ? 0 : clampVehicleRpm((int) Math.round((double) sum / count));
    }

    // Maps a signed steering amount in [-1, 1] to a signed redstone-style signal.
    private static int vehicleSteerSignalForTelemetry(double steer) {
        // The magnitude is scaled to 0..15 and rounded, so a steer below about 0.033 becomes 0.
        // For example -0.4 gives 6, passes through clampSignal, and is then negated.
        int signal = clampSignal((int) Math.round(Math.abs(steer) * 15.0));
        if (signal == 0) {
            return 0;
        }
        return steer > 0.0 ? signal : -signal;
    }

    /**
     * Front, mid and rear pairs map to slots 0 to 5, with left on even slots and right on odd
     * ones. Any other zone key gives -1.
     */
    private static int vehicleWheelTelemetryIndex(String zoneKey) {
        switch (zoneKey) {
            case "FRONT_LEFT_WHEEL":
                return 0;
            case "FRONT_RIGHT_WHEEL":
                return 1;
            case "MID_LEFT_WHEEL":
                return 2;
            case "MID_RIGHT_WHEEL":
                return 3;
            case "REAR_LEFT_WHEEL":
                return 4;
            case "REAR_RIGHT_WHEEL":
                return 5;
            default:
                return -1;
        }
    }

    private record SteeringRows(int leftRow, int rightRow) {
        /**
         * Both side rows must be found. A negative index on either side means steering isn't
         * ready.
         */
        private boolean ready() {
            return leftRow >= 0 && rightRow >= 0;
        }
    }

    private boolean isVehicleWheelGroup(FccGroup group) {
        // resolveDiagramZoneForGroup can return null for a group with no matching zone, and that
        // case counts as not a wheel group.
        DiagramZoneSpec spec = resolveDiagramZoneForGroup(group);
        return spec != null && isOtomobilDiagramZone(spec);
    }

    private boolean isVehicleZoneActive(FccGroup group) {
        return isZoneRouteEnabled(group) || isVehicleWheelGroup(group);
    }

    /**
     * Only the first control with this label is checked. It is active when its value is at or
     * above the midpoint of its input range, so a 0..15 control needs at least 7.5.
     */
    private boolean isControlActive(String label) {
        FccCompositeControl control = findControlByLabel(label);
        if (control == null) {
            return false;
        }
        return controlValues.getOrDefault(control.id(), control.neutralValue()).doubleValue()
                >= control.inputMin() + (control.inputMax() - control.inputMin()) * 0.5;
    }

    /**
     * Fuzzy match on normalised tokens: a control matches when the tokens are equal or either one
     * contains the other. The first matching control that is at or past its midpoint returns true.
     */
    private boolean isControlActiveAny(String... labels) {
        List<String> tokens = new ArrayList<>();
        for (String label : labels) {
            String token = normalizeDiagramToken(label);
            // Empty tokens are dropped because every string contains the empty string, so one
            // empty token would match every control.
            if (!token.isEmpty()) {
                tokens.add(token);
            }
        }
        if (tokens.isEmpty()) {
            return false;
        }
        for (FccCompositeControl control : controls) {
            String controlToken = normalizeDiagramToken(control.label());
            // Skipped for the same reason: an empty control token would be contained in every
            // requested token.
            if (controlToken.isEmpty()) {
                continue;
            }
            boolean matches = false;
            for (String token : tokens) {
                if (controlToken.equals(token) || controlToken.contains(token) || token.contains(controlToken)) {
                    matches = true;
                    break;
                }
            }
            if (matches && controlValues.getOrDefault(control.id(), control.neutralValue()).doubleValue()
                    >= control.inputMin() + (control.inputMax() - control.inputMin()) * 0.5) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true as soon as the primary label or any alias matches a control that is at or past
     * its midpoint. The last loop runs the containment test for each alias against every control.
     */
    private boolean isVehicleControlActive(String primaryLabel, String... aliases) {
        if (isControlActiveAny(primaryLabel)) {
            return true;
        }
        for (String alias : aliases) {
            if (isControlActiveAny(alias)) {
                return true;
            }
        }
        for (FccCompositeControl control : controls) {
            String controlToken = normalizeDiagramToken(control.label());
            if (controlToken.isEmpty()) {
                continue;
            }
            boolean matches = false;
            for (String alias : aliases) {
                String aliasToken = normalizeDiagramToken(alias);
                if (!aliasToken.isEmpty() && (controlToken.contains(aliasToken) || aliasToken.contains(controlToken))) {
                    matches = true;
                    break;
                }
            }
            if (matches && controlValues.getOrDefault(control.id(), control.neutralValue()).doubleValue()
                    >= control.inputMin() + (control.inputMax() - control.inputMin()) * 0.5) {
                return true;
            }
        }
        return false;
    }

    // Maps the control value to [-1, 1] relative to its neutral point.
    private double normalizeControlSigned(FccCompositeControl control) {
        // Above and below neutral are scaled separately, so uneven ranges still reach ±1 at their
        // ends. With min 0, neutral 5 and max 15, a value of 10 gives 0.5 and a value of 0 gives
        // -1. A span of 1e-9 or less, meaning neutral sits at that end, gives 0 instead of
        // dividing by zero.
        double value = controlValues.getOrDefault(control.id(), control.neutralValue()).doubleValue();
        if (value >= control.neutralValue()) {
            double span = control.inputMax() - control.neutralValue();
            return span <= 1e-09 ? 0.0 : clampDouble((value - control.neutralValue()) / span, -1.0, 1.0);
        }
        double span = control.neutralValue() - control.inputMin();
        return span <= 1e-09 ? 0.0 : clampDouble((value - control.neutralValue()) / span, -1.0, 1.0);
    }

    private static int clampVehicleRpm(int rpm) {
        return Math.max(-256, Math.min(256, rpm));
    }

    private Set<BlockPos> collectWorkbenchGovernorPositions() {
        // The LinkedHashSet removes a governor that appears both as a binding and as a device
        // output, and keeps bindings first.
        Set<BlockPos> positions = new LinkedHashSet<>();
        for (FccBinding binding : getBindings()) {
            positions.add(binding.governor());
        }
        for (FccDevice device : devices) {
            if (device.enabled() && device.secondaryPos() != null) {
                positions.add(device.secondaryPos());
            }
        }
        return positions;
    }

    private void stopWorkbenchGovernors(ServerLevel level) {
        // Each governor is sent a 0 command tagged with this block's position and UUID. Positions
        // that don't resolve to an RpmGovernorBE on the contraption are skipped.
        UUID ownerId = getOrCreateUuid();
        for (BlockPos pos : collectWorkbenchGovernorPositions()) {
            if (SableBridge.getBlockEntityOnContraption(level, pos) instanceof RpmGovernorBE governor) {
                governor.setCommand(getBlockPos(), ownerId, 0);
            }
        }
    }

    /**
     * Returns whether flip prevention overrides this update. It engages only when tilt exceeds 25°
     * and rose by more than 0.15° since the last sample, and once engaged it holds until tilt is
     * 10° or less. For example, 24.9° then 26° engages, and 30° then 30.1° does not.
     */
    private boolean updateFlipPrevention(ServerLevel level) {
        if (!isFlipPreventionEnabled()) {
            clearFlipPreventionState();
            return false;
        }
        double tiltDeg = sampleContraptionTiltDeg();
        // An unreadable tilt keeps the current latch and leaves the previous sample untouched, so
        // a brief loss of body data neither releases nor engages.
        if (!Double.isFinite(tiltDeg)) {
            return flipPreventionActive;
        }
        double previousTiltDeg = this.lastFlipPreventionTiltDeg;
        boolean rising = Double.isFinite(previousTiltDeg) && tiltDeg > previousTiltDeg + 0.15;
        this.lastFlipPreventionTiltDeg = tiltDeg;
        if (flipPreventionActive) {
            if (tiltDeg <= 10.0) {
                DebugLogging.fccInfo("[FCC@{}] flip-prevention release tiltDeg={}", getBlockPos(),
                        String.format(Locale.ROOT, "%.2f", Double.valueOf(tiltDeg)));
                clearFlipPreventionState();
                return false;
            }
            emitFlipPreventionWarning(level, tiltDeg, false);
            return true;
        }
        if (tiltDeg > 25.0 && rising) {
            flipPreventionActive = true;
            DebugLogging.fccInfo("[FCC@{}] flip-prevention engage tiltDeg={} previousTiltDeg={}", getBlockPos(),
                    String.format(Locale.ROOT, "%.2f", Double.valueOf(tiltDeg)),
                    String.format(Locale.ROOT, "%.2f", Double.valueOf(previousTiltDeg)));
            emitFlipPreventionWarning(level, tiltDeg, true);
            return true;
        }
        return false;
    }

    /**
     * Resets the whole latch, including the sound timer. The shown warning is cleared only if it
     * is still this feature's text, because clearSafetyWarning compares it with lastWarning.
     */
    private void clearFlipPreventionState() {
        flipPreventionActive = false;
        lastFlipPreventionTiltDeg = Double.NaN;
        lastFlipPreventionSoundTick = Long.MIN_VALUE;
        if (lastFlipPreventionWarning != null) {
            clearSafetyWarning(lastFlipPreventionWarning);
            lastFlipPreventionWarning = null;
        }
    }

    // Angle in degrees between the body's up axis and the world up direction (opposite gravity).
    private double sampleContraptionTiltDeg() {
        Object subLevel = SableBridge.subLevelAccessOf(this);
        if (subLevel == null) {
            return Double.NaN;
        }
        Quaterniond orientation = SableBridge.bodyOrientation(subLevel);
        Vector3d gravity = SableBridge.gravityWorld(this);
        if (orientation == null || gravity == null || gravity.length() < 1e-06) {
            return Double.NaN;
        }
        Vector3d worldUp = new Vector3d(gravity).normalize().mul(-1.0);
        // The body's local +Y is rotated into world space. An upright body gives dot 1 and 0°, a
        // body on its side gives 90°, and an inverted one gives 180°. The clamp keeps rounding
        // error from pushing acos outside its domain.
        Vector3d bodyUp = new Quaterniond(orientation).transform(new Vector3d(0.0, 1.0, 0.0));
        if (bodyUp.length() < 1e-06) {
            return Double.NaN;
        }
        bodyUp.normalize();
        return Math.toDegrees(Math.acos(clampDouble(bodyUp.dot(worldUp), -1.0, 1.0)));
    }

    private void emitFlipPreventionWarning(ServerLevel level, double tiltDeg, boolean engaged) {
        long now = level.getGameTime();
        // The bell plays when flip prevention engages and then at most once every 20 game ticks
        // while it stays active.
        boolean playSound = engaged || lastFlipPreventionSoundTick == Long.MIN_VALUE
                || now - lastFlipPreventionSoundTick >= 20L;
        if (playSound) {
            lastFlipPreventionSoundTick = now;
            level.playSound(null, getBlockPos(), SoundEvents.BELL_BLOCK, SoundSource.BLOCKS, 0.85F, 1.55F);
        }
        // Between chimes the warning text isn't rewritten, so the tilt figure refreshes only at
        // the sound rate. recordSafetyWarning also ignores text equal to the current warning.
        if (!playSound && lastFlipPreventionWarning != null) {
            return;
        }
        String warning = String.format(Locale.ROOT, "FLIP PREVENTION active (%.0f deg tilt), levitation only.",
                Double.valueOf(tiltDeg));
        lastFlipPreventionWarning = warning;
        recordSafetyWarning(warning);
    }

    /**
     * Raises every enabled device output in a lift-labelled group to at least the fixed target,
     * where round(184.32) is 184 before clampRpm. merge with max keeps any higher command already
     * set. The return counts device visits, so a device in two lift groups is counted twice.
     */
    private int forceFlipPreventionLift(Map<BlockPos, Integer> commands) {
        int forced = 0;
        int target = clampRpm((int) Math.round(184.32));
        for (FccGroup group : groups) {
            if (!looksLiftLabel(group.label())) {
                continue;
            }
            for (UUID deviceId : group.deviceIds()) {
                FccDevice device = findDevice(deviceId);
                if (device != null && device.enabled() && device.secondaryPos() != null) {
                    commands.merge(device.secondaryPos(), target, Math::max);
                    forced++;
                }
            }
        }
        // Logging is throttled to once per 20 ticks against lastWorkbenchRuntimeLogTick.
        if (forced > 0 && hasServerTickElapsed(lastWorkbenchRuntimeLogTick, 20L)) {
            DebugLogging.fccInfo("[FCC@{}] flip-prevention forced lift target={} devices={}", getBlockPos(), target,
                    forced);
        }
        return forced;
    }

    private static boolean isFlipPreventionLiftRoute(FccGroup group, FccControlRoute route) {
        return isRpmRoute(route.outputType()) && looksLiftLabel(group.label());
    }

    /**
     * A single warning slot shared by mode requests, safety alerts and flip prevention. Whichever
     * writes last is the one shown.
     */
    @Nullable private String lastWarning = null;

    private int sensorLossPersistTicks = 0;
    private static final int SENSOR_LOSS_HYSTERESIS_TICKS = 3;

    /**
     * Applies the nose axis, mode and parameters, and broadcasts once only if something changed. A
     * mode disabled in this build is dropped, but the axis and parameters are still applied. A
     * mode other than OFF is refused with a warning when the validated sensors don't cover it.
     * Re-requesting the current mode clears any pending warning.
     */
    public void requestModeChange(FlightMode newMode, NoseAxis newAxis, double targetAlt, double climbRate, double descendFloor) {
        if (level == null || level.isClientSide) return;
        boolean dirty = false;
        if (newAxis != null && newAxis != noseAxis) { noseAxis = newAxis; dirty = true; }
        if (newMode != null && !newMode.isEnabledInCurrentBuild()) {
            if (lastWarning == null || !lastWarning.equals(MSG_DISABLED_BUILD)) {
                lastWarning = MSG_DISABLED_BUILD;
                dirty = true;
            }
            newMode = null;
        }
        if (newMode != null && newMode != mode) {
            EnumSet<SensorRequirement> validated = sensors != null ? sensors.validatedSet() : EnumSet.noneOf(SensorRequirement.class);
            if (newMode != FlightMode.OFF && !newMode.isAvailable(validated)) {
                lastWarning = "Mode unavailable: missing sensor(s)";
                dirty = true;
            } else {
                mode = newMode;
                lastWarning = null;
                dirty = true;
            }
        } else if (newMode != null && newMode == mode && lastWarning != null) {
            lastWarning = null;
            dirty = true;
        }
        double oldTargetAlt = getTargetAlt();
        double oldClimbRate = getClimbRate();
        double oldDescendFloor = getDescendFloor();
        // All three parameters are written together whenever any one of them differs from its
        // stored or default value.
        if (oldTargetAlt != targetAlt || oldClimbRate != climbRate || oldDescendFloor != descendFloor) {
            modeParams.putDouble("TargetAlt", targetAlt);
            modeParams.putDouble("ClimbRate", climbRate);
            modeParams.putDouble("DescendFloor", descendFloor);
            dirty = true;
        }
        if (dirty) { setChanged(); broadcastSnapshot(); }
    }

    public double getTargetAlt() {
        // Defaults to this block's Y, and getDescendFloor defaults to 32 below it. The defaults
        // hold until the first request that stores explicit values.
        return modeParams.contains("TargetAlt") ? modeParams.getDouble("TargetAlt") : worldPosition.getY();
    }

    public double getClimbRate() {
        return modeParams.contains("ClimbRate") ? modeParams.getDouble("ClimbRate") : 1.0;
    }

    public double getDescendFloor() {
        return modeParams.contains("DescendFloor") ? modeParams.getDouble("DescendFloor") : worldPosition.getY() - 32;
    }

    @Nullable private String lastWarningSeen = null;

    /**
     * Game tick of the last chat alert, used to space alerts at least 100 ticks apart.
     */
    private long lastSafetyAlertTick = Long.MIN_VALUE;

    /**
     * Null, empty or repeated text is ignored, so the same warning raised every tick does not
     * cause a broadcast every tick. lastWarningSeen keeps the text even after the warning is
     * cleared.
     */
    public void recordSafetyWarning(String warning) {
        if (warning == null || warning.isEmpty()) return;
        if (warning.equals(lastWarning)) return;
        lastWarning = warning;
        lastWarningSeen = warning;
        setChanged();
        broadcastSnapshot();
    }


    /**
     * Clears the warning only if it is still the current one, so one source cannot wipe out a
     * newer warning from another.
     */
    public void clearSafetyWarning(@Nullable String warning) {
        if (warning == null) {
            return;
        }
        if (!warning.equals(lastWarning)) {
            return;
        }
        lastWarning = null;
        setChanged();
        broadcastSnapshot();
    }

    public void triggerOverrideStandby(BlockPos governorPos) {
        if (level == null || level.isClientSide) {
            return;
        }
        long now = level.getGameTime();
        boolean cooldownActive = lastSafetyAlertTick != Long.MIN_VALUE && now - lastSafetyAlertTick < 100L;
        String msg = "External input detected at governor "
            + governorPos.getX() + "," + governorPos.getY() + "," + governorPos.getZ()
            + ", Standby mode enabled.";
        // The mode change comes first because switching modes clears lastWarning. Recording the
        // message afterwards makes sure it is what remains shown.
        requestModeChange(FlightMode.STANDBY, getNoseAxis(), getTargetAlt(), getClimbRate(), getDescendFloor());
        recordSafetyWarning(msg);
        // The warning is recorded on every call, but the chat message to the nearest player within
        // 32 blocks is sent at most once per 100 ticks.
        if (!cooldownActive) {
            lastSafetyAlertTick = now;
            Player nearby = level.getNearestPlayer(
                worldPosition.getX() + 0.5,
                worldPosition.getY() + 0.5,
                worldPosition.getZ() + 0.5,
                32.0,
                false);
            if (nearby != null) {
                nearby.displayClientMessage(Component.literal("[FCC] " + msg), false);
            }
        }
    }

    @Nullable
    public String getLastWarning() {
        return lastWarning;
    }

    private void clearCalibrationRows() {
        for (int i = 0; i < rowCalibrationValid.length; i++) {
            rowCalibrationValid[i] = false;
            rowCalibratedK[i] = 0.0;
            rowYawFactor[i] = 0.0;
            rowCalibratedProps[i] = null;
            rowCalibratedGovernors[i] = null;
        }
    }

    /**
     * Captures the current mass and assembly fingerprint as the full-health reference. With no
     * finite positive mass, the old baseline is kept and a warning is shown instead.
     */
    public void recalibrateBattleBaseline() {
        double mass = SableBridge.mass(this);
        if (!Double.isFinite(mass) || mass <= 1.0e-6) {
            recordSafetyWarning("Battle calibration needs a loaded Aeronautics craft mass.");
            broadcastSnapshot();
            return;
        }
        this.battleBaselineMass = mass;
        this.battleBaselineAssemblyFingerprint = assemblyFingerprint;
        setChanged();
        broadcastSnapshot();
    }

    private boolean hasBattleBaseline() {
        return Double.isFinite(battleBaselineMass) && battleBaselineMass > 1.0e-6;
    }

    private double currentBattleMass() {
        double mass = SableBridge.mass(this);
        return Double.isFinite(mass) && mass > 1.0e-6 ? mass : Double.NaN;
    }

    /**
     * Stale only when both fingerprints are known (non-zero) and differ, meaning the craft was
     * rebuilt after calibration.
     */
    private boolean isBattleBaselineStale() {
        return hasBattleBaseline()
            && battleBaselineAssemblyFingerprint != 0L
            && assemblyFingerprint != 0L
            && battleBaselineAssemblyFingerprint != assemblyFingerprint;
    }

    /**
     * Current mass over baseline, clamped to 0..1 and shown as a percent. A baseline of 400 with a
     * current mass of 300 gives 75, and a gain of mass shows 100. With no baseline or an invalid
     * mass the result is 0.
     */
    private int battleIntegrityPercent(double currentMass) {
        if (!hasBattleBaseline() || !Double.isFinite(currentMass) || currentMass <= 0.0) {
            return 0;
        }
        return (int) Math.round(Math.max(0.0, Math.min(1.0, currentMass / battleBaselineMass)) * 100.0);
    }

}

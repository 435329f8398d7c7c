/*
 * Drives a split shaft whose output speed is scaled against its input so that the measured network
 * stress stays inside a configured band, within minimum and maximum RPM limits. Each server tick
 * counts a dirty timer and a fallback timer, refreshes a stress snapshot, recomputes
 * targetModifier, then moves currentModifier toward it: at once when lowering, in fixed steps with
 * a cooldown when raising. Every applied change detaches and reattaches the kinetics so the
 * network re-reads the speed scale. Network callbacks update the snapshot and mark the state
 * dirty, and a rebuild requested inside onSpeedChanged is deferred to the next tick. The client
 * side only eases the stress dial toward the synced target.
 */
package com.alsator.blockentity;

import com.alsator.CreateStats;
import com.alsator.block.AutoTransmissionClutchBlock;
import com.alsator.block.SplitShaftValueBoxTransform;
import com.simibubi.create.content.kinetics.base.IRotate;
import com.simibubi.create.content.kinetics.transmission.SplitShaftBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BehaviourType;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.ValueSettingsBehaviour;

import java.util.List;
import java.util.function.Consumer;

import net.createmod.catnip.theme.Color;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The per-face speed scale comes from getRotationSpeedModifier, which returns currentModifier
 * (capped by the RPM limit) for every face except the input.
 */
public class AutoTransmissionClutchBE extends SplitShaftBlockEntity {

    /**
     * Set by recalculateTarget from the expected output RPM: NORMAL at or above the minimum RPM,
     * CONCERNING from half the minimum up to it (the target is raised to the minimum),
     * VERY_CONCERNING below half (the ideal target is kept).
     */
    public enum AlarmState {
        NORMAL,
        CONCERNING,
        VERY_CONCERNING
    }

    /**
     * A recalculation is forced at least this often, even when nothing marked the state dirty.
     */
    private static final int FALLBACK_CHECK_INTERVAL = 20;
    /**
     * After markDirty a recalculation waits this many ticks; each markDirty call restarts the
     * count, so the fallback interval also bounds the wait when callbacks arrive every tick.
     */
    private static final int RECALC_INTERVAL_DIRTY = 3;
    private static final int MAX_SETTLE_TICKS = 20;

    /**
     * Hard output ceiling that applies even when the configured maximum RPM is higher (see
     * getEffectiveMaxRPM).
     */
    private static final float MAX_OUTPUT_RPM = 256.0f;
    /**
     * Upward increase per step before RPM snapping: going from 0.5 to 1.0 takes 0.62, 0.74, 0.86,
     * 0.98, then 1.0, because the remaining 0.02 is within one step.
     */
    private static final float STEP_SIZE = 0.12f;
    private static final float MODIFIER_NEUTRAL = 1.0f;
    /**
     * Tolerance for the neutral checks, the lowest value getMaxAllowedModifier returns, and the
     * base used when scaling up from a near-zero modifier.
     */
    private static final float MODIFIER_EPSILON = 0.01f;

    /**
     * Raising steps wait this many ticks before the next step, and lowering steps wait
     * DOWN_STEP_COOLDOWN_TICKS.
     */
    private static final int STEP_COOLDOWN_TICKS = 10;
    private static final int DOWN_STEP_COOLDOWN_TICKS = 20;

    /**
     * Keeps the projected stress at 95 percent of capacity in getMaxAllowedModifier.
     */
    private static final float STRESS_SAFETY_MARGIN = 0.95f;

    /**
     * Replaced as a whole by setSettings; editSettings edits a copy, so the current object is not
     * changed in place.
     */
    private AutoTransmissionClutchSettings settings = new AutoTransmissionClutchSettings();

    /**
     * Output RPM divided by input RPM. currentModifier is the value applied to the network;
     * targetModifier is where recalculateTarget wants it to go.
     */
    private float currentModifier = MODIFIER_NEUTRAL;
    private float targetModifier = MODIFIER_NEUTRAL;
    private AlarmState alarmState = AlarmState.NORMAL;

    /**
     * dirty asks for a recalculation after RECALC_INTERVAL_DIRTY ticks and is cleared once
     * currentModifier reaches the target.
     */
    private boolean dirty = false;
    private int dirtyTimer = 0;
    private int fallbackTimer = 0;
    private int settleTicksRemaining = 0;
    private int stepCooldown = 0;

    /**
     * Neighbours are told about a comparator change only when the signal differs from this value.
     */
    private int lastComparatorLevel = 0;
    /**
     * Persisted input face, used when getSourceFacing yields nothing; the tick clears it whenever
     * there is no source.
     */
    private Direction lastKnownInputFacing = null;

    /**
     * inModifierChange blocks re-entry during a rebuild; inNetworkCallback makes
     * applyModifierChange defer the rebuild by setting pendingModifierRebuild.
     */
    private boolean inModifierChange = false;
    private boolean inNetworkCallback = false;
    private boolean pendingModifierRebuild = false;
    private boolean beingRemoved = false;

    /**
     * Snapshot of the last network reading; calculations use it instead of querying the network
     * each time.
     */
    private float lastStressPercent = 0f;
    private float lastStressSU = 0f;
    private float lastCapacitySU = 0f;
    private boolean lastOverstressed = false;
    private float lastSourceSpeed = 0f;

    /**
     * Client-rendered dial: dialState eases toward dialTarget, and prevDialState holds last tick's
     * value.
     */
    public float dialTarget = 0f;
    public float dialState = 0f;
    public float prevDialState = 0f;
    public int dialColor = 0x000000;

    /**
     * Separate behaviour type keys, so the three value boxes can coexist on one block entity.
     */
    private static final BehaviourType<SettingsValueBox> LOAD_BOX = new BehaviourType<>();
    private static final BehaviourType<SettingsValueBox> MIN_BOX = new BehaviourType<>();
    private static final BehaviourType<SettingsValueBox> MAX_BOX = new BehaviourType<>();

    /**
     * Rows 0 to 2 of the load box select a band of plus or minus 5, 10 or 15 percent around the
     * set point. ROW_OFF is the row after them and means disabled, matching the fourth label.
     */
    private static final int[] BAND_HALF_WIDTH = {5, 10, 15};
    private static final int ROW_OFF = BAND_HALF_WIDTH.length;

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        super.addBehaviours(behaviours);

        // Load box: the row picks the band width (or Off), and the value picks the centre
        // percentage.
        behaviours.add(new SettingsValueBox(
                Component.translatableWithFallback("create_stats.auto_transmission_clutch.box.load", "Target Load"),
                this,
                new SplitShaftValueBoxTransform(SplitShaftValueBoxTransform.Slot.VARIATOR_LOAD),
                LOAD_BOX,
                1,
                "VariableClutchLoad",
                95,
                10,
                List.of(
                        Component.translatableWithFallback("create_stats.auto_transmission_clutch.box.tight", "Tight"),
                        Component.translatableWithFallback("create_stats.auto_transmission_clutch.box.normal", "Normal"),
                        Component.translatableWithFallback("create_stats.auto_transmission_clutch.box.wide", "Wide"),
                        Component.translatableWithFallback("create_stats.auto_transmission_clutch.box.off", "Off (1:1)")
                ),
                this::loadBoxSettings,
                (player, entry) -> editSettings(editable -> {
                    // The Off row only disables the settings and leaves the stored band untouched.
                    editable.setEnabled(entry.row() != ROW_OFF);

                    if (entry.row() != ROW_OFF) {
                        int halfWidth = BAND_HALF_WIDTH[Math.min(entry.row(), BAND_HALF_WIDTH.length - 1)];
                        // The set point is raised to at least 10. For example, row 1 with value 60
                        // gives a band of 50 to 70. Value 5 on row 2 becomes set point 10 and
                        // sends minus 5 to 25; only bandText clamps the displayed range to 1 to
                        // 100.
                        int setPoint = Math.max(10, entry.value());
                        editable.setPercentageBand(setPoint - halfWidth, setPoint + halfWidth);
                    }
                }),
                entry -> entry.row() == ROW_OFF
                        ? Component.translatableWithFallback("create_stats.auto_transmission_clutch.box.off", "Off (1:1)")
                        : Component.literal(
                        bandText(
                                Math.max(10, entry.value()),
                                BAND_HALF_WIDTH[Math.min(entry.row(), BAND_HALF_WIDTH.length - 1)]
                        )
                ),
                this::loadBoxLabel
        ));

        // Minimum RPM box; values are written as at least 1 and read back on row 0.
        behaviours.add(new SettingsValueBox(
                Component.translatableWithFallback("create_stats.auto_transmission_clutch.box.min", "Min RPM"),
                this,
                new SplitShaftValueBoxTransform(SplitShaftValueBoxTransform.Slot.VARIATOR_MIN),
                MIN_BOX,
                2,
                "VariableClutchMinRpm",
                256,
                32,
                List.of(Component.translatableWithFallback("create_stats.auto_transmission_clutch.box.floor", "Floor")),
                () -> new ValueSettingsBehaviour.ValueSettings(0, Math.round(settings.getMinimumRPM())),
                (player, entry) -> editSettings(editable -> editable.setMinimumRPM(Math.max(1, entry.value()))),
                entry -> Component.literal(Math.max(1, entry.value()) + " RPM"),
                () -> settings == null ? "" : Math.round(settings.getMinimumRPM()) + " RPM"
        ));

        // Maximum RPM box, handled the same way; getEffectiveMaxRPM still caps the result at 256.
        behaviours.add(new SettingsValueBox(
                Component.translatableWithFallback("create_stats.auto_transmission_clutch.box.max", "Max RPM"),
                this,
                new SplitShaftValueBoxTransform(SplitShaftValueBoxTransform.Slot.VARIATOR_MAX),
                MAX_BOX,
                3,
                "VariableClutchMaxRpm",
                256,
                32,
                List.of(Component.translatableWithFallback("create_stats.auto_transmission_clutch.box.cap", "Cap")),
                () -> new ValueSettingsBehaviour.ValueSettings(0, Math.round(settings.getMaximumRPM())),
                (player, entry) -> editSettings(editable -> editable.setMaximumRPM(Math.max(1, entry.value()))),
                entry -> Component.literal(Math.max(1, entry.value()) + " RPM"),
                () -> settings == null ? "" : Math.round(settings.getMaximumRPM()) + " RPM"
        ));
    }

    /**
     * Maps the stored band back to a box entry: the centre of the band becomes the value, and the
     * row is the nearest half-width. For example, 40 to 62 has a half-width of 11, so row 1 is
     * chosen (distance 1 against 4).
     */
    private ValueSettingsBehaviour.ValueSettings loadBoxSettings() {
        float lowerPercent = settings.getPercentageLowerBound();
        float upperPercent = settings.getPercentageUpperBound();
        int centre = Math.round((lowerPercent + upperPercent) / 2f);

        if (!settings.isEnabled()) {
            return new ValueSettingsBehaviour.ValueSettings(ROW_OFF, centre);
        }

        float currentHalfWidth = (upperPercent - lowerPercent) / 2f;
        int row = 0;

        // Pick the row whose band half-width is closest to the configured band
        for (int i = 1; i < BAND_HALF_WIDTH.length; i++) {
            // The strict comparison keeps the lower row on ties; a half-width of 7.5 stays on row
            // 0.
            if (Math.abs(BAND_HALF_WIDTH[i] - currentHalfWidth) < Math.abs(BAND_HALF_WIDTH[row] - currentHalfWidth)) {
                row = i;
            }
        }

        return new ValueSettingsBehaviour.ValueSettings(row, centre);
    }

    /**
     * Shows the band in SU when the limit mode is SU, and in percent otherwise.
     */
    private String loadBoxLabel() {
        if (settings == null) {
            return "";
        }
        if (!settings.isEnabled()) {
            return Component.translatableWithFallback("create_stats.auto_transmission_clutch.box.off", "Off (1:1)").getString();
        }
        if (settings.getLimitMode() == AutoTransmissionClutchSettings.LimitMode.SU) {
            return Math.round(settings.getLowerBound()) + "-" + Math.round(settings.getUpperBound()) + " SU";
        }
        return Math.round(settings.getPercentageLowerBound()) + "-"
                + Math.round(settings.getPercentageUpperBound()) + "%";
    }

    /**
     * Clamps only the displayed range; for example, centre 95 with half-width 10 shows 85-100%.
     */
    private static String bandText(int centre, int halfWidth) {
        return Math.max(1, centre - halfWidth) + "-" + Math.min(100, centre + halfWidth) + "%";
    }

    /**
     * The save and load round trip produces a copy, so the edit takes effect only through
     * setSettings and its recalculation and rebuild.
     */
    private void editSettings(Consumer<AutoTransmissionClutchSettings> edit) {
        AutoTransmissionClutchSettings editable = AutoTransmissionClutchSettings.load(settings.save());
        edit.accept(editable);
        setSettings(editable);
    }

    /**
     * The status line uses the first matching case: disabled, then the alarms, then idle,
     * boosting, throttling, and finally pass-through.
     */
    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        tooltip.add(Component.literal("    ")
                .append(Component.translatable("block.create_stats.auto_transmission_clutch")
                        .withStyle(ChatFormatting.GRAY)));

        MutableComponent statusText;
        if (!settings.isEnabled()) {
            statusText = Component.translatable("create_stats.auto_transmission_clutch.display.state.disabled");
        } else if (alarmState == AlarmState.CONCERNING) {
            statusText = Component.translatable("create_stats.auto_transmission_clutch.display.state.min_rpm");
        } else if (alarmState == AlarmState.VERY_CONCERNING) {
            statusText = Component.translatable("create_stats.auto_transmission_clutch.display.state.emergency");
        } else if (!isNetworkRunning()) {
            statusText = Component.translatable("create_stats.auto_transmission_clutch.display.state.idle");
        } else if (isBoosting()) {
            statusText = Component.translatable("create_stats.auto_transmission_clutch.display.state.boosting");
        } else if (isActive()) {
            statusText = Component.translatable("create_stats.auto_transmission_clutch.display.state.throttling");
        } else {
            statusText = Component.translatable("create_stats.auto_transmission_clutch.display.state.pass_through");
        }

        tooltip.add(Component.literal("    ").append(statusText));
        // Input RPM, output RPM and the modifier as a percentage; for example, 0.75 shows as 75.
        tooltip.add(Component.literal("    ").append(Component.translatable(
                "create_stats.auto_transmission_clutch.display.io",
                String.format("%.0f", getSourceSpeed()),
                String.format("%.0f", getTransmittedSpeed()),
                String.format("%.0f", currentModifier * 100f)
        )));

        if (isPlayerSneaking) {
            tooltip.add(Component.literal("    ").append(Component.translatable(
                    "create_stats.auto_transmission_clutch.display.band",
                    String.format("%.0f", settings.getLowerBound()),
                    String.format("%.0f", settings.getUpperBound()),
                    settings.getLimitMode().getDisplayName(),
                    String.format("%.0f", settings.getMinimumRPM()),
                    String.format("%.0f", settings.getMaximumRPM())
            )));
        }

        return true;
    }

    public AutoTransmissionClutchBE(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /**
     * The input face, or an unknown input, gets a neutral scale. Other faces get currentModifier,
     * capped so that the output does not exceed the effective maximum: with a 200 RPM source, a
     * 256 cap and a modifier of 1.5, this returns 1.28.
     */
    public float getRotationSpeedModifier(Direction fromDirection) {
        Direction inputDirection = getEffectiveInputFacing();
        if (inputDirection == null || fromDirection == inputDirection) {
            return MODIFIER_NEUTRAL;
        }

        float sourceRpm = Math.abs(getTheoreticalSpeed());
        return sourceRpm > 0f ? Math.min(currentModifier, getEffectiveMaxRPM() / sourceRpm) : currentModifier;
    }

    /**
     * Uses the live source face when it is available, and otherwise the remembered one.
     */
    private Direction getEffectiveInputFacing() {
        if (hasSource()) {
            Direction current = getSourceFacing();
            if (current != null) {
                return current;
            }
        }
        return lastKnownInputFacing;
    }

    @Override
    public void tick() {
        // On the server, a clutch that is no longer in the world does nothing; the client always
        // runs the dial animation below.
        if (level != null && !level.isClientSide() && !isLiveClutch()) {
            return;
        }

        super.tick();

        prevDialState = dialState;
        // The dial moves one eighth of the remaining distance each tick. Above 1 (the overstressed
        // target is 9/8) it is randomly pulled back, which makes the needle shake.
        dialState += (dialTarget - dialState) * 0.125f;
        if (dialState > 1f && level != null && level.random.nextFloat() < 0.5f) {
            dialState -= (dialState - 1f) * level.random.nextFloat();
        }

        if (level == null || level.isClientSide()) {
            return;
        }

        // Runs a rebuild deferred from a network callback before doing anything else this tick.
        processPendingModifierRebuild();

        // Without a source everything returns to neutral. Data is saved and sent only when
        // something actually changed, to avoid a packet every tick.
        if (!hasSource()) {
            boolean changed = currentModifier != MODIFIER_NEUTRAL
                    || targetModifier != MODIFIER_NEUTRAL
                    || lastKnownInputFacing != null
                    || alarmState != AlarmState.NORMAL;

            if (changed) {
                currentModifier = MODIFIER_NEUTRAL;
                targetModifier = MODIFIER_NEUTRAL;
                alarmState = AlarmState.NORMAL;
                lastKnownInputFacing = null;
                dialTarget = 0f;
                setChanged();
                sendData();
            }

            updateBlockStateVisuals();
            updateComparatorOutput();
            return;
        }

        // A changed input face means different faces are scaled, so the snapshot is refreshed and
        // a recalculation is queued.
        if (hasSource()) {
            Direction freshSource = getSourceFacing();
            if (freshSource != null) {
                if (lastKnownInputFacing == null) {
                    lastKnownInputFacing = freshSource;
                } else if (freshSource != lastKnownInputFacing) {
                    lastKnownInputFacing = freshSource;
                    refreshNetworkSnapshot();
                    markDirty();
                }
            }
        }

        // When disabled, a non-neutral modifier is forced back to 1 and the kinetics are rebuilt;
        // the timers stop advancing.
        if (!settings.isEnabled()) {
            if (currentModifier != MODIFIER_NEUTRAL) {
                float oldModifier = currentModifier;
                currentModifier = MODIFIER_NEUTRAL;
                targetModifier = MODIFIER_NEUTRAL;
                alarmState = AlarmState.NORMAL;
                applyModifierChange(oldModifier);
            }
            updateBlockStateVisuals();
            updateComparatorOutput();
            return;
        }

        fallbackTimer++;

        boolean shouldRecalculate = false;

        if (dirty) {
            dirtyTimer++;
            if (dirtyTimer >= RECALC_INTERVAL_DIRTY) {
                shouldRecalculate = true;
                dirtyTimer = 0;
            }
        }

        if (fallbackTimer >= FALLBACK_CHECK_INTERVAL) {
            shouldRecalculate = true;
            fallbackTimer = 0;
        }

        // The snapshot is refreshed first, so recalculateTarget works from current stress figures.
        if (shouldRecalculate) {
            refreshNetworkSnapshot();
            recalculateTarget();
        }

        if (stepCooldown > 0) {
            stepCooldown--;
        }

        // Capacity or source speed may have changed since the last step, so both modifiers are
        // clamped to the current maximum and snapped to a whole-number RPM every tick.
        float sourceRpm = getSourceSpeed();
        float dynamicMax = getMaxAllowedModifier(sourceRpm);
        float safeCurrent = snapToIntegerRPM(Math.max(0f, Math.min(dynamicMax, currentModifier)), sourceRpm);
        float safeTarget = snapToIntegerRPM(Math.max(0f, Math.min(dynamicMax, targetModifier)), sourceRpm);

        // If clamping lowered the applied modifier, the change is applied at once and the next
        // step waits for the raising cooldown.
        if (Float.compare(safeCurrent, currentModifier) != 0 || Float.compare(safeTarget, targetModifier) != 0) {
            float oldModifier = currentModifier;
            currentModifier = safeCurrent;
            targetModifier = safeTarget;
            if (Float.compare(oldModifier, currentModifier) != 0) {
                applyModifierChange(oldModifier);
                stepCooldown = STEP_COOLDOWN_TICKS;
            }
        }

        // Steps happen only when the cooldown has expired; a longer cooldown after a drop gives
        // the network time to settle before it is raised again.
        if (currentModifier != targetModifier) {
            if (stepCooldown <= 0) {
                float oldModifier = currentModifier;
                boolean stepDown = currentModifier > targetModifier;

                // Drop to the target at once, but ramp up in fixed steps
                if (stepDown) {
                    currentModifier = targetModifier;
                } else if (Math.abs(currentModifier - targetModifier) <= STEP_SIZE) {
                    currentModifier = targetModifier;
                } else {
                    currentModifier += STEP_SIZE;
                }

                // Steps are clamped and snapped again, so a step can land slightly off STEP_SIZE.
                // With a 64 RPM source, 0.62 becomes 40 RPM, which is 0.625.
                currentModifier = Math.max(0f, Math.min(dynamicMax, currentModifier));
                currentModifier = snapToIntegerRPM(currentModifier, sourceRpm);

                if (oldModifier != currentModifier) {
                    applyModifierChange(oldModifier);
                    stepCooldown = stepDown ? DOWN_STEP_COOLDOWN_TICKS : STEP_COOLDOWN_TICKS;
                }

                // Reaching the target ends the dirty cycle; later recalculations then come from
                // new dirty marks or the fallback timer.
                if (currentModifier == targetModifier) {
                    dirty = false;
                    dirtyTimer = 0;
                }
            }

            if (settleTicksRemaining > 0) {
                settleTicksRemaining--;
            }
        }

        updateBlockStateVisuals();
        updateComparatorOutput();
    }

    /**
     * Computes targetModifier and alarmState from the snapshot, the band and the RPM limits,
     * without applying anything; tick moves currentModifier toward the result.
     */
    private void recalculateTarget() {
        // A stopped network that is overstressed still gets a target, so the clutch can reduce its
        // load.
        if (!hasNetwork() || (getSpeed() == 0f && !isOverStressed())) {
            targetModifier = MODIFIER_NEUTRAL;
            alarmState = AlarmState.NORMAL;
            return;
        }

        float sourceRpm = Math.abs(getTheoreticalSpeed());
        if (sourceRpm == 0f) {
            targetModifier = MODIFIER_NEUTRAL;
            alarmState = AlarmState.NORMAL;
            return;
        }

        float lower = settings.getLowerBound();
        float upper = settings.getUpperBound();

        // PERCENTAGE mode compares stress as a percentage of capacity; the other mode compares raw
        // SU, against bounds in the same unit.
        float metric = settings.getLimitMode() == AutoTransmissionClutchSettings.LimitMode.PERCENTAGE
                ? lastStressPercent
                : lastStressSU;

        // Scale the modifier so the measured load lands back inside the band
        float idealModifier;
        // The modifier is scaled proportionally. With a band of 45 to 55, stress at 80 percent and
        // a modifier of 1.0, the ideal is 55/80 = 0.6875. With stress at 20 percent it would be
        // 2.25, which is then limited by the allowed maximum.
        if (metric <= 0f) {
            idealModifier = currentModifier;
        } else if (metric > upper && upper > 0f) {
            // The MODIFIER_EPSILON floor lets a modifier of zero grow again, since scaling zero
            // would stay zero.
            idealModifier = Math.max(currentModifier, MODIFIER_EPSILON) * (upper / metric);
        } else if (metric < lower) {
            idealModifier = Math.max(currentModifier, MODIFIER_EPSILON) * (lower / metric);
        } else {
            idealModifier = currentModifier;
        }

        idealModifier = Math.max(0f, Math.min(getMaxAllowedModifier(sourceRpm), idealModifier));
        idealModifier = snapToIntegerRPM(idealModifier, sourceRpm);

        CreateStats.LOGGER.debug(
                "[AVC] recalc: metric={} [{}-{}] cur={} ideal={} overStressed={}",
                String.format("%.2f", metric),
                String.format("%.1f", lower),
                String.format("%.1f", upper),
                String.format("%.3f", currentModifier),
                String.format("%.3f", idealModifier),
                isOverStressed()
        );

        // With a minimum of 32 RPM, a 64 RPM source and an ideal of 0.4, the output is 25.6 RPM.
        // That is at least 16, so the state is CONCERNING and the target becomes 0.5 (32 RPM).
        float expectedOutput = sourceRpm * idealModifier;
        float minRpm = settings.getMinimumRPM();

        if (expectedOutput >= minRpm) {
            alarmState = AlarmState.NORMAL;
            targetModifier = idealModifier;
        } else if (expectedOutput >= minRpm / 2f) {
            alarmState = AlarmState.CONCERNING;
            targetModifier = Math.max(0f, Math.min(getMaxAllowedModifier(sourceRpm), minRpm / sourceRpm));
        } else {
            alarmState = AlarmState.VERY_CONCERNING;
            targetModifier = idealModifier;
        }

        targetModifier = Math.max(0f, Math.min(getMaxAllowedModifier(sourceRpm), targetModifier));
        targetModifier = snapToIntegerRPM(targetModifier, sourceRpm);

        // settleTicksRemaining is reset whenever the new target differs from the applied modifier.
        if (targetModifier != currentModifier) {
            settleTicksRemaining = MAX_SETTLE_TICKS;
        }
    }

    private void markDirty() {
        dirty = true;
        dirtyTimer = 0;
    }

    public AutoTransmissionClutchSettings getSettings() {
        return settings;
    }

    public float getCurrentModifier() {
        return currentModifier;
    }

    public float getTargetModifier() {
        return targetModifier;
    }

    public AlarmState getAlarmState() {
        return alarmState;
    }

    public float getSourceSpeed() {
        return Math.abs(getTheoreticalSpeed());
    }

    public float getTransmittedSpeed() {
        return Math.min(getEffectiveMaxRPM(), getSourceSpeed() * currentModifier);
    }

    /**
     * Takes the smaller of the RPM-cap modifier and the stress projection. Stress is assumed to
     * scale linearly with the modifier: a modifier of 1.0 with 800 of 1000 SU allows 1.0 × 1.25 ×
     * 0.95 = 1.1875. The result is never below MODIFIER_EPSILON.
     */
    private float getMaxAllowedModifier(float sourceRpm) {
        if (sourceRpm <= 0f) {
            return MODIFIER_NEUTRAL;
        }

        float maxByRPM = VariableClutchPlan.rpmCapModifier(getEffectiveMaxRPM(), sourceRpm);
        float dominantSU = lastStressSU;

        // Keep the projected stress below the network capacity
        if (lastCapacitySU > 0f && dominantSU > 0f && currentModifier > MODIFIER_EPSILON) {
            float directCapacityLimit = currentModifier * (lastCapacitySU / dominantSU) * STRESS_SAFETY_MARGIN;
            maxByRPM = Math.min(maxByRPM, directCapacityLimit);
        }

        return Math.max(MODIFIER_EPSILON, maxByRPM);
    }

    // Rounds the modifier so that the output speed is a whole number of RPM
    private float snapToIntegerRPM(float modifier, float sourceRpm) {
        if (sourceRpm < 1f) {
            return modifier;
        }
        return Math.round(sourceRpm * modifier) / sourceRpm;
    }

    public float getEffectiveMaxRPM() {
        return Math.min(MAX_OUTPUT_RPM, settings.getMaximumRPM());
    }

    public float getLastStressPercent() {
        return lastStressPercent;
    }

    public float getLastStressSU() {
        return lastStressSU;
    }

    public float getLastCapacitySU() {
        return lastCapacitySU;
    }

    public boolean isLastOverstressed() {
        return lastOverstressed;
    }

    public boolean hasStressNetwork() {
        return hasNetwork();
    }

    /**
     * Running means attached to a network with a non-zero input speed, whatever the output speed
     * is.
     */
    public boolean isNetworkRunning() {
        return hasNetwork() && getTheoreticalSpeed() != 0f;
    }

    /**
     * The neutral checks use MODIFIER_EPSILON, so 1.005 counts as neither boosting nor throttling.
     */
    public boolean isActive() {
        return settings.isEnabled() && Math.abs(currentModifier - MODIFIER_NEUTRAL) > MODIFIER_EPSILON;
    }

    public boolean isBoosting() {
        return settings.isEnabled() && currentModifier > MODIFIER_NEUTRAL + MODIFIER_EPSILON;
    }

    public boolean isThrottling() {
        return settings.isEnabled() && currentModifier < MODIFIER_NEUTRAL - MODIFIER_EPSILON;
    }

    /**
     * A modifier of 1.0 gives 15 and 0.5 gives 8. Any boost above 1 is clamped to 15.
     */
    public int getAnalogOutputSignal() {
        return Math.max(0, Math.min(15, Math.round(currentModifier * 15f)));
    }

    /**
     * On the server, new settings refresh the snapshot and queue a recalculation. Disabling snaps
     * to neutral; enabling only clamps the modifiers down to the new maximum, and raising is left
     * to the tick. notifyUpdate runs on both sides.
     */
    public void setSettings(AutoTransmissionClutchSettings newSettings) {
        this.settings = newSettings;

        if (level != null && !level.isClientSide()) {
            refreshNetworkSnapshot();
            markDirty();

            if (!this.settings.isEnabled()) {
                float oldModifier = currentModifier;
                currentModifier = MODIFIER_NEUTRAL;
                targetModifier = MODIFIER_NEUTRAL;
                alarmState = AlarmState.NORMAL;
                applyModifierChange(oldModifier);
            } else {
                float sourceRpm = getSourceSpeed();
                if (sourceRpm > 0f) {
                    float dynamicMax = getMaxAllowedModifier(sourceRpm);
                    boolean changed = false;
                    float oldModifier = currentModifier;

                    if (currentModifier > dynamicMax) {
                        currentModifier = dynamicMax;
                        changed = true;
                    }
                    if (targetModifier > dynamicMax) {
                        targetModifier = dynamicMax;
                    }
                    if (changed) {
                        applyModifierChange(oldModifier);
                    }
                }
            }
        }

        notifyUpdate();
    }

    /**
     * Asks the network to recompute, then re-reads its stress figures. With no network the dial is
     * zeroed.
     */
    public void syncNetworkState() {
        if (level == null || level.isClientSide()) {
            return;
        }
        if (!isLiveClutch()) {
            return;
        }

        if (hasNetwork()) {
            getOrCreateNetwork().updateNetwork();
        } else {
            dialTarget = 0f;
        }

        refreshNetworkSnapshot();
        updateComparatorOutput();
    }

    /**
     * Runs only on the server, for a live clutch, outside an ongoing rebuild. A call made inside
     * onSpeedChanged only sets the pending flag for the next tick.
     */
    private void applyModifierChange(float oldModifier) {
        if (level == null || level.isClientSide()) {
            return;
        }
        if (!isLiveClutch()) {
            return;
        }

        if (inModifierChange) {
            return;
        }

        // Rebuilding during a network callback is deferred to the next tick
        if (inNetworkCallback) {
            pendingModifierRebuild = true;
            // Sends the new modifier to clients even though the rebuild itself waits.
            notifyUpdate();
            return;
        }

        performModifierRebuild();
    }

    private void processPendingModifierRebuild() {
        if (!pendingModifierRebuild) {
            return;
        }

        if (!isLiveClutch()) {
            return;
        }

        pendingModifierRebuild = false;
        performModifierRebuild();
    }

    /**
     * Detaching and reattaching forces the network to re-read getRotationSpeedModifier. The flag
     * stops nested calls triggered by the reattach from starting another rebuild, and finally
     * clears it even if a step throws.
     */
    private void performModifierRebuild() {
        inModifierChange = true;
        try {
            detachKinetics();
            attachKinetics();
            syncNetworkState();
            notifyUpdate();
        } finally {
            inModifierChange = false;
        }
    }

    /**
     * Writes the block state only when the active flag or the visual state differs, then notifies
     * neighbours and comparators of the new state.
     */
    private void updateBlockStateVisuals() {
        if (level == null || level.isClientSide()) {
            return;
        }

        boolean active = isActive();
        boolean storedActive = getBlockState().getValue(AutoTransmissionClutchBlock.ACTIVE);
        AutoTransmissionClutchBlock.VisualState desiredVisualState = getVisualState();
        AutoTransmissionClutchBlock.VisualState storedVisualState = getBlockState().getValue(AutoTransmissionClutchBlock.VISUAL_STATE);

        if (storedActive != active || storedVisualState != desiredVisualState) {
            level.setBlock(
                    worldPosition,
                    getBlockState()
                            .setValue(AutoTransmissionClutchBlock.ACTIVE, active)
                            .setValue(AutoTransmissionClutchBlock.VISUAL_STATE, desiredVisualState),
                    3
            );
            level.updateNeighborsAt(worldPosition, getBlockState().getBlock());
            level.updateNeighbourForOutputSignal(worldPosition, getBlockState().getBlock());
        }
    }

    private AutoTransmissionClutchBlock.VisualState getVisualState() {
        if (isBoosting()) {
            return AutoTransmissionClutchBlock.VisualState.BOOST;
        }
        if (isThrottling()) {
            return AutoTransmissionClutchBlock.VisualState.THROTTLE;
        }
        return AutoTransmissionClutchBlock.VisualState.NEUTRAL;
    }

    /**
     * Only a changed signal level triggers a neighbour update.
     */
    private void updateComparatorOutput() {
        if (level == null || level.isClientSide()) {
            return;
        }

        int output = getAnalogOutputSignal();
        if (output != lastComparatorLevel) {
            lastComparatorLevel = output;
            level.updateNeighbourForOutputSignal(worldPosition, getBlockState().getBlock());
        }
    }

    /**
     * Reads the stress and capacity fields inherited from the kinetic block entity; with no
     * network the snapshot is zeroed.
     */
    private void refreshNetworkSnapshot() {
        if (!hasStressNetwork()) {
            storeSnapshot(0f, 0f, false);
            return;
        }

        storeSnapshot(stress, capacity, isOverStressed());
    }

    /**
     * For example, 800 SU of 1000 gives 80 percent. With zero capacity the percentage is 0, not a
     * division by zero.
     */
    private void storeSnapshot(float stressSU, float capacitySU, boolean overstressed) {
        lastStressSU = stressSU;
        lastCapacitySU = capacitySU;
        lastOverstressed = overstressed;
        lastStressPercent = capacitySU > 0f ? (stressSU / capacitySU) * 100f : 0f;
    }

    /**
     * The network pushes new totals here. They are stored, drive the dial, and mark the state
     * dirty, so the recalculation follows a few ticks later.
     */
    @Override
    public void updateFromNetwork(float maxStress, float currentStress, int networkSize) {
        super.updateFromNetwork(maxStress, currentStress, networkSize);

        if (!isLiveClutch()) {
            return;
        }

        boolean overstressed = isOverStressed();
        storeSnapshot(currentStress, maxStress, overstressed);
        updateDialTarget(maxStress, currentStress, overstressed);

        updateComparatorOutput();
        markDirty();

        if (level != null && !level.isClientSide()) {
            sendData();
        }

        setChanged();
    }

    /**
     * The network callback flag stays set for the whole body, so any rebuild requested here is
     * deferred. A stopped output only marks the state dirty. Otherwise the modifiers are clamped
     * to the new maximum and the dial is updated.
     */
    @Override
    public void onSpeedChanged(float previousSpeed) {
        inNetworkCallback = true;
        try {
            super.onSpeedChanged(previousSpeed);

            if (!isLiveClutch()) {
                return;
            }

            if (getSpeed() == 0f) {
                if (inModifierChange) {
                    return;
                }

                if (isOverStressed()) {
                    markDirty();
                } else {
                    markDirty();
                }
                return;
            }

            if (inModifierChange) {
                return;
            }

            float sourceRpm = getSourceSpeed();
            if (sourceRpm > 0f) {
                float dynamicMax = getMaxAllowedModifier(sourceRpm);
                boolean changed = false;
                float oldModifier = currentModifier;

                if (currentModifier > dynamicMax) {
                    currentModifier = dynamicMax;
                    changed = true;
                }
                if (targetModifier > dynamicMax) {
                    targetModifier = dynamicMax;
                }
                if (changed) {
                    applyModifierChange(oldModifier);
                }
            }

            markDirty();

            if (level != null && !level.isClientSide() && hasNetwork()) {
                updateDialTarget(capacity, stress, isOverStressed());
                sendData();
                setChanged();
            }
        } finally {
            inNetworkCallback = false;
        }
    }

    @Override
    public void remove() {
        // The flag is set before super.remove, so callbacks fired during removal already see the
        // clutch as not live.
        beingRemoved = true;
        super.remove();
    }

    /**
     * Live means not removed, and the world at this position still holds this very entity and a
     * clutch block; this rejects stale or replaced entities.
     */
    private boolean isLiveClutch() {
        return !beingRemoved
                && !isRemoved()
                && level != null
                && level.getBlockEntity(worldPosition) == this
                && level.getBlockState(worldPosition).getBlock() instanceof AutoTransmissionClutchBlock;
    }

    /**
     * Overstress pushes the target to 9/8, past full scale. Otherwise the target is the
     * stress-to-capacity ratio, coloured green to yellow up to 0.5 and yellow to red up to 1. For
     * example, 0.75 mixes yellow and red at 0.5.
     */
    private void updateDialTarget(float maxStress, float currentStress, boolean overstressed) {
        if (!IRotate.StressImpact.isEnabled()) {
            dialTarget = 0f;
            dialColor = 0;
            return;
        }

        if (overstressed) {
            dialTarget = 9f / 8f;
        } else {
            dialTarget = maxStress == 0f ? 0f : currentStress / maxStress;
        }

        if (dialTarget <= 0f) {
            dialColor = 0;
            return;
        }

        if (dialTarget < 0.5f) {
            dialColor = Color.mixColors(0x00FF00, 0xFFFF00, dialTarget * 2f);
        } else if (dialTarget < 1f) {
            dialColor = Color.mixColors(0xFFFF00, 0xFF0000, dialTarget * 2f - 1f);
        } else {
            dialColor = 0xFF0000;
        }
    }

    /**
     * The snapshot and dial values are saved too, so clients and reloaded worlds show them before
     * the next network update; the input face is written only when known.
     */
    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);

        tag.put("TransmissionSettings", settings.save());
        tag.putFloat("CurrentModifier", currentModifier);
        tag.putFloat("TargetModifier", targetModifier);
        tag.putString("AlarmState", alarmState.name());
        tag.putFloat("LastStressPct", lastStressPercent);
        tag.putFloat("LastStressSU", lastStressSU);
        tag.putFloat("LastCapacitySU", lastCapacitySU);
        tag.putBoolean("LastOverstressed", lastOverstressed);
        tag.putFloat("DialTarget", dialTarget);
        tag.putInt("DialColor", dialColor);

        if (lastKnownInputFacing != null) {
            tag.putInt("InputFacing", lastKnownInputFacing.get3DDataValue());
        }
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);

        if (tag.contains("TransmissionSettings")) {
            settings = AutoTransmissionClutchSettings.load(tag.getCompound("TransmissionSettings"));
        }

        // A missing key reads as 0, so the key check separates a saved 0 from an absent value, and
        // only the absent value becomes neutral.
        currentModifier = tag.getFloat("CurrentModifier");
        if (currentModifier == 0f && !tag.contains("CurrentModifier")) {
            currentModifier = MODIFIER_NEUTRAL;
        }

        targetModifier = tag.getFloat("TargetModifier");
        if (targetModifier == 0f && !tag.contains("TargetModifier")) {
            targetModifier = MODIFIER_NEUTRAL;
        }

        // An empty or unknown name makes valueOf throw, which falls back to NORMAL.
        try {
            alarmState = AlarmState.valueOf(tag.getString("AlarmState"));
        } catch (Exception ignored) {
            alarmState = AlarmState.NORMAL;
        }

        lastStressPercent = tag.getFloat("LastStressPct");
        lastStressSU = tag.getFloat("LastStressSU");
        lastCapacitySU = tag.getFloat("LastCapacitySU");
        lastOverstressed = tag.getBoolean("LastOverstressed");
        dialTarget = tag.getFloat("DialTarget");
        dialColor = tag.getInt("DialColor");

        // Without the key, the face already held in memory is kept.
        if (tag.contains("InputFacing")) {
            lastKnownInputFacing = Direction.from3DDataValue(tag.getInt("InputFacing"));
        }

        // Primes the comparator cache, so the first tick after loading does not notify neighbours
        // for an unchanged signal.
        lastComparatorLevel = getAnalogOutputSignal();
    }
}

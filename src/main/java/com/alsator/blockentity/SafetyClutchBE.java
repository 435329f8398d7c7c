/*
 * Runs a Create split shaft that cuts its output side when the kinetic network's stress use
 * reaches a set percentage, then re-arms either by hand or automatically. Stress data arrives in
 * two ways: through updateFromNetwork, and through a snapshot taken on every second server tick.
 * Both feed evaluateThreshold, which calls tripClutch, while resetClutch undoes a trip. Trip state
 * is copied into the block's TRIPPED property, and getRotationSpeedModifier reads that property to
 * stop the output face. Changes to the kinetic graph requested during a network callback are held
 * in pending flags and applied at the start of the next tick. Two value boxes edit copies of the
 * settings, and the dial fields are eased every tick for display.
 */
package com.alsator.blockentity;

import com.alsator.block.SafetyClutchBlock;
import com.alsator.block.SplitShaftValueBoxTransform;
import com.simibubi.create.content.kinetics.RotationPropagator;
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
import net.minecraft.world.ticks.TickPriority;

public class SafetyClutchBE extends SplitShaftBlockEntity {

    /**
     * Server checks run on every second tick, so the cooldown counters below are reduced by this
     * amount to keep counting in real ticks.
     */
    private static final int CHECK_INTERVAL = 2;
    /**
     * Wait after a latch-mode trip; while it runs, the tick skips every later check, including
     * clearing a trip on bypass.
     */
    private static final int TRIP_COOLDOWN_TICKS = 40;
    /**
     * Wait after an auto-reset trip before re-arming is tried; getAutoResetRetrySeconds reports it
     * as 100 / 20 = 5.0 seconds.
     */
    private static final int AUTO_RESET_RETRY_TICKS = 100;
    /**
     * Ticks after a reset during which the threshold is not tested, so the reconnected network can
     * report its stress first.
     */
    private static final int RESET_SETTLE_TICKS = 10;

    private SafetyClutchSettings settings = new SafetyClutchSettings();
    private int checkTimer;
    private boolean tripped;
    private int tripCooldown;
    private int resetSettleTicks;
    /**
     * Last comparator signal sent to neighbours, so the output-signal update fires only when the
     * value changes.
     */
    private int lastComparatorLevel;
    /**
     * True only while updateFromNetwork runs; trip and reset check it to defer graph changes to
     * the next tick.
     */
    private boolean inNetworkCallback;
    /**
     * The two pending flags exclude each other: setting one clears the other, so only the latest
     * request is carried out.
     */
    private boolean pendingTripDisconnect;
    private boolean pendingResetReconnect;

    /**
     * Snapshot of the network, filled only by storeSnapshot; it is saved and synced so clients can
     * show it.
     */
    private float lastStressPercent;
    private float lastStressSU;
    private float lastCapacitySU;
    private boolean lastOverstressed;

    /**
     * dialTarget is the stress ratio, or 1.125 when overstressed; dialState eases toward it every
     * tick, and prevDialState keeps the previous tick's value.
     */
    public float dialTarget;
    public float dialState;
    public float prevDialState;
    public int dialColor;

    private static final BehaviourType<SettingsValueBox> TRIP_BOX = new BehaviourType<>();
    private static final BehaviourType<SettingsValueBox> GAP_BOX = new BehaviourType<>();
    /**
     * Row indices of the trip box: the row encodes the mode, and the bypass row means the clutch
     * is disabled.
     */
    private static final int ROW_LATCH = 0;
    private static final int ROW_AUTO_RESET = 1;
    private static final int ROW_BYPASS = 2;

    public SafetyClutchBE(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        super.addBehaviours(behaviours);
        // Trip box: its current row is bypass when the clutch is disabled and otherwise follows
        // the mode, and its value is the rounded threshold.
        behaviours.add(new SettingsValueBox(
                Component.translatableWithFallback("create_stats.safety_clutch.box.trip", "Trip Threshold"), this,
                new SplitShaftValueBoxTransform(SplitShaftValueBoxTransform.Slot.SAFETY_TRIP),
                TRIP_BOX, 1, "SafetyClutchTrip", 100, 10,
                List.of(Component.translatable("create_stats.safety_clutch.mode.latch"), Component.translatable("create_stats.safety_clutch.mode.auto_reset"), Component.translatableWithFallback("create_stats.safety_clutch.mode.bypass", "Bypass")),
                () -> new ValueSettingsBehaviour.ValueSettings(!settings.isEnabled() ? ROW_BYPASS : settings.getMode() == SafetyClutchSettings.ClutchMode.LATCH ? ROW_LATCH : ROW_AUTO_RESET, Math.round(settings.getThreshold())),
                (player, value) -> editSettings(s -> {
                    // Choosing bypass only disables the clutch and leaves the mode as it was, so
                    // picking a mode row later brings back that mode.
                    s.setEnabled(value.row() != ROW_BYPASS);
                    if (value.row() != ROW_BYPASS) {
                        s.setMode(value.row() == ROW_LATCH ? SafetyClutchSettings.ClutchMode.LATCH : SafetyClutchSettings.ClutchMode.AUTO_RESET);
                    }
                    // The threshold is written even for the bypass row. setThreshold raises values
                    // under 5, so 2 becomes 5, which is why the label shows max(5, value).
                    s.setThreshold((float) value.value());
                }),
                value -> value.row() == ROW_BYPASS ? Component.translatableWithFallback("create_stats.safety_clutch.mode.bypass", "Bypass") : Component.literal(Math.max(5, value.value()) + "%"),
                () -> settings == null ? "" : !settings.isEnabled() ? Component.translatableWithFallback("create_stats.safety_clutch.mode.bypass", "Bypass").getString() : Math.round(settings.getThreshold()) + "%"));
        // Gap box: sets the hysteresis, shown as an offset below the trip value. For example, with
        // a threshold of 80 and a gap of 5, auto-reset re-arms below 75%.
        behaviours.add(new SettingsValueBox(
                Component.translatableWithFallback("create_stats.safety_clutch.box.gap", "Re-arm Gap"), this,
                new SplitShaftValueBoxTransform(SplitShaftValueBoxTransform.Slot.SAFETY_GAP),
                GAP_BOX, 2, "SafetyClutchGap", 20, 5,
                List.of(Component.translatableWithFallback("create_stats.safety_clutch.box.gap_row", "Below trip")),
                () -> new ValueSettingsBehaviour.ValueSettings(0, Math.round(settings.getHysteresis())),
                (player, value) -> editSettings(s -> s.setHysteresis((float) value.value())),
                value -> Component.literal("-" + value.value() + "%"),
                () -> settings == null ? "" : "-" + Math.round(settings.getHysteresis()) + "%"));
    }

    /**
     * Edits a save/load copy and hands it to setSettings, so every edit goes through the
     * re-evaluation and sync in setSettings instead of changing the live object in place.
     */
    private void editSettings(Consumer<SafetyClutchSettings> editor) {
        SafetyClutchSettings updated = SafetyClutchSettings.load(settings.save());
        editor.accept(updated);
        setSettings(updated);
    }

    @Override
    public float getRotationSpeedModifier(Direction face) {
        // With no source, or on the source face, speed passes unchanged; only the other face is
        // stopped. It reads the block state, so clients with a synced state agree.
        if (!hasSource() || face == getSourceFacing()) return 1f;
        return getBlockState().getValue(SafetyClutchBlock.TRIPPED) ? 0f : 1f;
    }

    @Override
    public void tick() {
        super.tick();
        prevDialState = dialState;
        // Moves 1/8 of the remaining distance each tick; for example, from 0 toward a target of
        // 0.8 the dial reaches 0.1 after one tick.
        dialState += (dialTarget - dialState) * 0.125f;
        // Above full (the overstressed target is 1.125), on about half of the ticks the dial is
        // pulled back by a random fraction of the overshoot, so it jitters past 1.
        if (dialState > 1f && level != null && level.random.nextFloat() < 0.5f) {
            dialState -= (dialState - 1f) * level.random.nextFloat();
        }

        if (level == null || level.isClientSide()) return;

        // A disconnect or reconnect deferred from a network callback is applied here, before the
        // checks, one tick after it was requested.
        processPendingKineticMutation();

        // Everything below runs only on every CHECK_INTERVAL-th tick.
        if (++checkTimer < CHECK_INTERVAL) return;
        checkTimer = 0;
        refreshNetworkSnapshot();

        // Counts down by 2 per check, so a cooldown of 40 lasts 20 checks. If it reaches zero
        // during this check, the code falls through to the other checks at once.
        if (tripCooldown > 0) {
            tripCooldown = Math.max(0, tripCooldown - CHECK_INTERVAL);
            if (tripCooldown > 0) {
                updateComparatorOutput();
                return;
            }
        }

        // Returns even on the check where the counter reaches zero, so threshold tests resume on
        // the following check.
        if (resetSettleTicks > 0) {
            resetSettleTicks = Math.max(0, resetSettleTicks - CHECK_INTERVAL);
            updateComparatorOutput();
            return;
        }

        // Bypass clears any trip immediately and skips all threshold logic.
        if (!settings.isEnabled()) {
            if (tripped) {
                resetClutch();
            }
            updateComparatorOutput();
            return;
        }

        if (tripped) {
            // Auto-reset re-arms only when the network is not overstressed and stress is strictly
            // below threshold minus gap. With 80 and 5, 74.9% re-arms and 75.0% does not. Latch
            // mode stays tripped until manualReset or bypass.
            if (settings.getMode() == SafetyClutchSettings.ClutchMode.AUTO_RESET && !lastOverstressed && lastStressPercent < settings.getRearmBelow()) {
                resetClutch();
                refreshNetworkSnapshot();
            }
            updateComparatorOutput();
            return;
        }

        // When armed, this trips if the fresh snapshot is at or above the threshold; the snapshot
        // is then taken again after any disconnect.
        evaluateThreshold();
        refreshNetworkSnapshot();
        updateComparatorOutput();
    }

    public SafetyClutchSettings getSettings() { return settings; }
    public boolean isTripped() { return tripped; }
    public float getLastStressPercent() { return lastStressPercent; }
    public float getLastStressSU() { return lastStressSU; }
    public float getLastCapacitySU() { return lastCapacitySU; }
    /**
     * Reports the full retry period, not the time remaining.
     */
    public float getAutoResetRetrySeconds() { return AUTO_RESET_RETRY_TICKS / 20f; }
    public boolean isLastOverstressed() { return lastOverstressed; }
    public boolean hasStressNetwork() { return hasNetwork(); }
    /**
     * Counts as running only when attached to a network with a non-zero theoretical speed.
     */
    public boolean isNetworkRunning() { return hasNetwork() && getTheoreticalSpeed() != 0f; }

    public int getAnalogOutputSignal() {
        // Maps stress percent onto 0 to 15 and caps the result. For example, 80% gives round(12.0)
        // = 12, and 110% gives round(16.5) = 17, which is capped to 15.
        return Math.min(15, Math.round(lastStressPercent / 100f * 15f));
    }

    /**
     * Replaces the settings. On the server it retakes the snapshot, then either clears a trip when
     * bypassed, or fits the cooldown to the mode and trips at once if stress already exceeds the
     * new threshold.
     */
    public void setSettings(SafetyClutchSettings settings) {
        this.settings = settings;

        if (level != null && !level.isClientSide()) {
            refreshNetworkSnapshot();
            if (!this.settings.isEnabled()) {
                if (tripped) {
                    resetClutch();
                }
            } else {
                syncTripCooldownToMode();
                if (!tripped) {
                    evaluateThreshold();
                    refreshNetworkSnapshot();
                }
                updateComparatorOutput();
            }
        }
        // Runs on both sides, after any trip or reset above.
        notifyUpdate();
    }

    public void manualReset() {
        if (!tripped) return;
        resetClutch();
    }

    public void manualTrip() {
        if (tripped) return;
        tripClutch();
    }

    /**
     * With a network, asks it to recompute, which leads back into updateFromNetwork. Without one,
     * it only zeroes the dial.
     */
    public void syncNetworkState() {
        if (level == null || level.isClientSide()) return;
        if (hasNetwork()) {
            getOrCreateNetwork().updateNetwork();
        } else {
            dialTarget = 0f;
        }
        refreshNetworkSnapshot();
        updateComparatorOutput();
    }

    /**
     * Ignores repeat calls. Both the cooldown and the block state are set before the disconnect,
     * so that getRotationSpeedModifier already returns 0 when the network propagates again.
     */
    private void tripClutch() {
        if (tripped) return;
        tripped = true;
        // Auto-reset gets the longer retry wait and latch gets the shorter cooldown.
        tripCooldown = settings.getMode() == SafetyClutchSettings.ClutchMode.AUTO_RESET ? AUTO_RESET_RETRY_TICKS : TRIP_COOLDOWN_TICKS;
        // Clears any remaining settle time, so a trip right after a reset is not held back by it.
        resetSettleTicks = 0;
        updateBlockState();
        if (level != null && !level.isClientSide()) {
            // The kinetic network can't be changed while it is calling us; defer to the next tick
            if (inNetworkCallback) {
                pendingTripDisconnect = true;
                pendingResetReconnect = false;
            } else {
                performTripDisconnect();
            }
        }
        notifyUpdate();
    }

    /**
     * Ignores repeat calls. It starts the settle wait and sets the inherited updateSpeed flag
     * before reconnecting or deferring.
     */
    private void resetClutch() {
        if (!tripped) return;
        tripped = false;
        tripCooldown = 0;
        resetSettleTicks = RESET_SETTLE_TICKS;
        updateSpeed = true;
        updateBlockState();
        if (level != null && !level.isClientSide()) {
            if (inNetworkCallback) {
                pendingResetReconnect = true;
                pendingTripDisconnect = false;
            } else {
                performResetReconnect();
            }
        }
        notifyUpdate();
    }

    /**
     * Handles at most one pending request per tick; since the flags exclude each other, the early
     * return loses nothing.
     */
    private void processPendingKineticMutation() {
        if (level == null || level.isClientSide()) return;
        if (pendingTripDisconnect) {
            pendingTripDisconnect = false;
            performTripDisconnect();
            notifyUpdate();
            return;
        }
        if (pendingResetReconnect) {
            pendingResetReconnect = false;
            performResetReconnect();
            notifyUpdate();
        }
    }

    /**
     * Removes this block from rotation propagation and then refreshes the snapshot and dial
     * through syncNetworkState.
     */
    private void performTripDisconnect() {
        RotationPropagator.handleRemoved(level, worldPosition, this);
        syncNetworkState();
    }

    /**
     * Detaches first, then schedules a block tick one game tick later at the highest priority.
     */
    private void performResetReconnect() {
        RotationPropagator.handleRemoved(level, worldPosition, this);
        level.scheduleTick(worldPosition, getBlockState().getBlock(), 1,
                TickPriority.EXTREMELY_HIGH);
    }

    /**
     * Writes the block only when TRIPPED differs. Flag 3 notifies neighbours and sends the change
     * to clients, and comparators are told to re-read.
     */
    private void updateBlockState() {
        if (level == null || level.isClientSide()) return;
        if (getBlockState().getValue(SafetyClutchBlock.TRIPPED) != tripped) {
            level.setBlock(worldPosition, getBlockState().setValue(SafetyClutchBlock.TRIPPED, tripped), 3);
            level.updateNeighborsAt(worldPosition, getBlockState().getBlock());
            level.updateNeighbourForOutputSignal(worldPosition, getBlockState().getBlock());
        }
    }

    /**
     * Sends a comparator update only when the rounded signal level has changed.
     */
    private void updateComparatorOutput() {
        if (level == null || level.isClientSide()) return;
        int signal = getAnalogOutputSignal();
        if (signal != lastComparatorLevel) {
            lastComparatorLevel = signal;
            level.updateNeighbourForOutputSignal(worldPosition, getBlockState().getBlock());
        }
    }

    /**
     * Takes the inherited stress and capacity fields; with no network everything becomes zero and
     * not overstressed.
     */
    private void refreshNetworkSnapshot() {
        if (!hasStressNetwork()) {
            storeSnapshot(0f, 0f, false);
            return;
        }
        storeSnapshot(stress, capacity, isOverStressed());
    }

    /**
     * Switching to auto-reset while tripped starts a full retry wait only if none is running;
     * switching to latch clears the wait.
     */
    private void syncTripCooldownToMode() {
        if (!tripped) return;
        if (settings.getMode() == SafetyClutchSettings.ClutchMode.AUTO_RESET) {
            if (tripCooldown <= 0) tripCooldown = AUTO_RESET_RETRY_TICKS;
        } else {
            tripCooldown = 0;
        }
    }

    /**
     * Trips at or above the threshold, so 80.0% trips at 80, and also whenever the network is
     * overstressed, even below the threshold.
     */
    private void evaluateThreshold() {
        float threshold = settings.getThreshold();
        if (!tripped && (lastStressPercent >= threshold || lastOverstressed)) {
            tripClutch();
        }
    }

    /**
     * A capacity of zero gives 0% instead of dividing by zero. For example, 384 SU used of 512
     * gives 75%.
     */
    private void storeSnapshot(float stressSU, float capacitySU, boolean overstressed) {
        lastStressSU = stressSU;
        lastCapacitySU = capacitySU;
        lastOverstressed = overstressed;
        lastStressPercent = capacitySU > 0f ? (stressSU / capacitySU) * 100f : 0f;
    }

    /**
     * Sets inNetworkCallback for the whole call, so trips and resets started here are deferred;
     * the finally block clears the flag even if the call throws.
     */
    @Override
    public void updateFromNetwork(float maxStress, float currentStress, int networkSize) {
        inNetworkCallback = true;
        try {
            super.updateFromNetwork(maxStress, currentStress, networkSize);
            boolean overStressed = isOverStressed();
            storeSnapshot(currentStress, maxStress, overStressed);
            updateDialTarget(maxStress, currentStress, overStressed);
            if (!settings.isEnabled()) {
                if (tripped) {
                    resetClutch();
                }
            } else {
                evaluateThreshold();
            }
            updateComparatorOutput();
            if (level != null && !level.isClientSide()) {
                sendData();
            }
            setChanged();
        } finally {
            inNetworkCallback = false;
        }
    }

    /**
     * At zero speed the dial drops to 0 and clients are told. Otherwise the server recomputes the
     * dial from the inherited capacity and stress.
     */
    @Override
    public void onSpeedChanged(float prevSpeed) {
        super.onSpeedChanged(prevSpeed);

        if (getSpeed() == 0) {
            dialTarget = 0f;
            setChanged();
            if (level != null && !level.isClientSide()) {
                sendData();
            }
            return;
        }

        if (level != null && !level.isClientSide() && hasNetwork()) {
            updateDialTarget(capacity, stress, isOverStressed());
            sendData();
            setChanged();
        }
    }

    /**
     * The dial is zero when stress impact is turned off. Below 0.5 the colour goes from green to
     * yellow (0.25 gives a half mix), from 0.5 to 1 it goes from yellow to red (0.75 gives a half
     * mix), and at 1 or above it is red.
     */
    private void updateDialTarget(float stressCapacity, float stressRequirement, boolean overStressed) {
        if (!IRotate.StressImpact.isEnabled()) {
            dialTarget = 0f;
            dialColor = 0;
            return;
        }

        if (overStressed) {
            dialTarget = 1.125f;
        } else if (stressCapacity == 0) {
            dialTarget = 0f;
        } else {
            dialTarget = stressRequirement / stressCapacity;
        }

        if (dialTarget <= 0) {
            dialColor = 0;
        } else if (dialTarget < .5f) {
            dialColor = Color.mixColors(0x00FF00, 0xFFFF00, dialTarget * 2);
        } else if (dialTarget < 1f) {
            dialColor = Color.mixColors(0xFFFF00, 0xFF0000, dialTarget * 2 - 1);
        } else {
            dialColor = 0xFF0000;
        }
    }

    /**
     * Status order is disabled, tripped, idle, then armed. Sneaking adds raw SU use and capacity,
     * the mode, and whether the network is live.
     */
    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        tooltip.add(Component.literal("    ").append(Component.translatable("block.create_stats.safety_clutch").withStyle(ChatFormatting.GRAY)));
        MutableComponent status = !settings.isEnabled() ? Component.translatable("gui.create_stats.safety_clutch.status.disabled")
                : tripped ? Component.translatable("gui.create_stats.safety_clutch.status.tripped")
                : !isNetworkRunning() ? Component.translatable("gui.create_stats.safety_clutch.status.idle")
                : Component.translatable("gui.create_stats.safety_clutch.status.armed");
        tooltip.add(Component.literal("    ").append(status));
        tooltip.add(Component.literal("    ")
                .append(Component.translatable("create_stats.safety_clutch.display.live", String.format("%.1f", lastStressPercent), String.format("%.0f", settings.getThreshold()))));

        Component reason = !settings.isEnabled() ? Component.translatable("create_stats.safety_clutch.display.reason.disabled")
                : tripped ? (settings.getMode() == SafetyClutchSettings.ClutchMode.AUTO_RESET
                ? Component.translatable("create_stats.safety_clutch.display.reason.retrying", String.format("%.1f", getAutoResetRetrySeconds()))
                : Component.translatable("create_stats.safety_clutch.display.reason.manual"))
                : isNetworkRunning() ? Component.translatable("create_stats.safety_clutch.display.reason.armed")
                : Component.translatable("create_stats.safety_clutch.display.reason.waiting");
        tooltip.add(Component.literal("    ").append(reason.copy().withStyle(ChatFormatting.DARK_GRAY)));

        if (isPlayerSneaking) {
            tooltip.add(Component.literal("    ")
                    .append(Component.translatable("create_stats.safety_clutch.display.su", String.format("%.0f", lastStressSU), String.format("%.0f", lastCapacitySU))));
            tooltip.add(Component.literal("    ")
                    .append(Component.translatable("create_stats.safety_clutch.display.mode", settings.getMode().getDisplayName(),
                            Component.translatable(isNetworkRunning() ? "create_stats.safety_clutch.display.network.live" : "create_stats.safety_clutch.display.network.idle"))));
        }
        return true;
    }

    /**
     * Saves settings, trip state, snapshot and dial. Cooldowns, timers and pending flags are not
     * saved, so they start at zero after loading.
     */
    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        tag.put("ClutchSettings", settings.save());
        tag.putBoolean("Tripped", tripped);
        tag.putFloat("LastStressPct", lastStressPercent);
        tag.putFloat("LastStressSU", lastStressSU);
        tag.putFloat("LastCapacitySU", lastCapacitySU);
        tag.putBoolean("LastOverstressed", lastOverstressed);
        tag.putFloat("DialTarget", dialTarget);
        tag.putInt("DialColor", dialColor);
    }

    /**
     * A missing settings tag keeps the current settings. The comparator level is set from the
     * loaded percent, so the first check does not send an update that is not needed.
     */
    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        if (tag.contains("ClutchSettings")) {
            settings = SafetyClutchSettings.load(tag.getCompound("ClutchSettings"));
        }
        tripped = tag.getBoolean("Tripped");
        lastStressPercent = tag.getFloat("LastStressPct");
        lastStressSU = tag.getFloat("LastStressSU");
        lastCapacitySU = tag.getFloat("LastCapacitySU");
        lastOverstressed = tag.getBoolean("LastOverstressed");
        dialTarget = tag.getFloat("DialTarget");
        dialColor = tag.getInt("DialColor");
        lastComparatorLevel = getAnalogOutputSignal();
    }
}

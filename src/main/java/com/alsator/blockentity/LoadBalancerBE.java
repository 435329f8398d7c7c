/*
 * Splits incoming rotation between a left and a right output and keeps changing each output's
 * speed modifier so the stress each branch draws stays inside budgets taken from the settings. On
 * the server, network callbacks and setting changes mark the block dirty. A timed pass in tick
 * then refreshes the stress snapshot, walks the discovered kinetic graph to measure each branch,
 * and lets recalculateTargets set target modifiers. Tick moves the live modifiers toward those
 * targets in rate-limited steps. Every change to a live modifier goes through applyModifierChange,
 * which detaches and reattaches the block so the new speeds spread, and defers that rebuild when
 * it happens inside onSpeedChanged. The result is shown through the goggle tooltip, the comparator
 * level and the casing block state.
 */
package com.alsator.blockentity;

import com.alsator.ModConfiguration;
import com.alsator.block.LoadBalancerBlock;
import com.alsator.block.LoadBalancerValueBoxTransform;
import com.alsator.topology.NetworkDiscovery;
import com.alsator.topology.NetworkGraph;
import com.alsator.topology.NodeType;
import com.alsator.topology.TopologyEdge;
import com.alsator.topology.TopologyNode;
import com.alsator.util.CopyableSettings;
import com.simibubi.create.content.kinetics.base.IRotate;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.content.kinetics.transmission.SplitShaftBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollValueBehaviour;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class LoadBalancerBE extends SplitShaftBlockEntity implements CopyableSettings {
    /**
     * Recalculation also runs on this fixed interval, so targets refresh even when no network
     * callback has marked the block dirty.
     */
    private static final int FALLBACK_CHECK_INTERVAL = 20;
    /**
     * While dirty, recalculation runs at most once per this many ticks, so a burst of callbacks
     * leads to one topology walk.
     */
    private static final int RECALC_INTERVAL_DIRTY = 4;
    /**
     * A newly observed source direction must hold for this many consecutive ticks before
     * hasConfirmedSideInput accepts it.
     */
    private static final int SOURCE_DIRECTION_CONFIRM_TICKS = 10;
    /**
     * Hard ceiling on output RPM; getEffectiveMaxRPM uses the lower of this and the configured
     * maximum.
     */
    private static final float MAX_OUTPUT_RPM = 256f;
    private static final float MODIFIER_NEUTRAL = 1.0f;
    /**
     * Tolerance under which a modifier, stress or RPM is treated as zero, and within which a
     * modifier counts as neutral.
     */
    private static final float MODIFIER_EPSILON = 0.0001f;
    /**
     * Largest rise of a modifier in one step. Falls are not limited and jump straight to the
     * target in stepTowardsModifier.
     */
    private static final float STEP_SIZE = 0.12f;
    private static final int STEP_COOLDOWN_TICKS = 10;
    /**
     * Falls wait longer before the next step than rises do, which gives the network time to settle
     * after output is cut.
     */
    private static final int DOWN_STEP_COOLDOWN_TICKS = 20;
    /**
     * Output RPM given to a branch that can't be measured yet or draws no stress, so it turns and
     * shows a stress to measure next pass.
     */
    private static final float PILOT_RPM = 8.0f;

    private LoadBalancerSettings settings = new LoadBalancerSettings();
    private ScrollValueBehaviour splitDial;
    /**
     * True only while syncSplitDial writes the dial, so onSplitDialChanged ignores that write
     * instead of treating it as a player edit.
     */
    private boolean syncingSplitDial;

    /**
     * The current modifiers are what getRotationSpeedModifier reports to the network. The targets
     * are what tick steps toward. Both start neutral, which means pass-through at source speed.
     */
    private float currentModifierLeft = MODIFIER_NEUTRAL;
    private float currentModifierRight = MODIFIER_NEUTRAL;
    private float targetModifierLeft = MODIFIER_NEUTRAL;
    private float targetModifierRight = MODIFIER_NEUTRAL;

    /**
     * Set by markDirty; cleared in tick only when both current modifiers have reached their
     * targets, so recalculation keeps running until convergence.
     */
    private boolean dirty;
    private int dirtyTimer;
    private int fallbackTimer;
    private int stepCooldown;

    /**
     * Comparator level last announced, so neighbours are notified only when the level changes.
     */
    private int lastComparatorLevel;
    /**
     * True for the duration of performModifierRebuild; it blocks nested rebuilds and the
     * speed-preservation logic in onSpeedChanged while the block reattaches itself.
     */
    private boolean inModifierChange;
    private boolean inNetworkCallback; // True during onSpeedChanged — modifier rebuilds are deferred
    /**
     * Set when a rebuild is requested inside onSpeedChanged; consumed at the start of the next
     * tick.
     */
    private boolean pendingModifierRebuild;

    /**
     * Source direction seen on recent ticks and how many consecutive ticks it has held, capped at
     * SOURCE_DIRECTION_CONFIRM_TICKS.
     */
    private Direction observedSourceFacing;
    private int observedSourceTicks;
    /**
     * Output RPM per side at the end of the previous tick. It is the reference the overstress
     * guard halves to pick a recovery speed.
     */
    private float lastKnownOutputRPMLeft;
    private float lastKnownOutputRPMRight;

    /**
     * Network-wide figures copied by storeSnapshot, either from updateFromNetwork or from the
     * inherited stress and capacity fields.
     */
    private float lastStressPercent;
    private float lastStressSU;
    private float lastCapacitySU;
    private boolean lastOverstressed;
    /**
     * Per-branch results of the last measurement. The budgets are the per-side upper bounds used
     * as targets, after borrowing.
     */
    private float lastLeftStressSU;
    private float lastRightStressSU;
    private float lastBaseStressSU;
    private float lastLeftBudgetSU;
    private float lastRightBudgetSU;
    private boolean leftBranchAttached;
    private boolean rightBranchAttached;
    /**
     * Node count of the last graph walk and the configured node limit, both saved so the display
     * can show them.
     */
    private int lastTopologyNodeCount = 0;
    private int topologyNodeLimit = ModConfiguration.COMMON.topologyMaxNodes.get();
    private TopologyStatus topologyStatus = TopologyStatus.NO_SOURCE;

    /**
     * Visual and text severity of a reported state. The variant number is written into the block's
     * VISUAL_STATUS property. OK and NOTICE share variant 1, so the casing only differs for
     * incomplete, fault and limit states.
     */
    public enum Severity {
        OK(1, ChatFormatting.GREEN),
        NOTICE(1, ChatFormatting.GRAY),
        INCOMPLETE(2, ChatFormatting.YELLOW),
        FAULT(3, ChatFormatting.RED),
        LIMIT(4, ChatFormatting.RED);

        private final int casingVariant;
        private final ChatFormatting formatting;

        Severity(int casingVariant, ChatFormatting formatting) {
            this.casingVariant = casingVariant;
            this.formatting = formatting;
        }

        public int casingVariant() {
            return casingVariant;
        }

        public ChatFormatting formatting() {
            return formatting;
        }
    }

    /**
     * Player-facing state derived from the enabled flag and the topology status. The id is the
     * suffix of both translation keys, e.g. BALANCING gives
     * "create_stats.load_balancer.display.state.balancing".
     */
    public enum ReportedState {
        DISABLED("disabled", Severity.NOTICE),
        IDLE("idle", Severity.NOTICE),
        PASS_THROUGH("pass_through", Severity.OK),
        BALANCING("balancing", Severity.OK),
        NO_BRANCHES("no_branches", Severity.INCOMPLETE),
        ONE_BRANCH("one_branch", Severity.INCOMPLETE),
        TOPOLOGY_LIMIT("topology_limit", Severity.LIMIT),
        WRONG_INPUT("wrong_input", Severity.FAULT),
        MERGED("merged", Severity.FAULT),
        BRANCH_SOURCE("branch_source", Severity.FAULT);

        private final String id;
        private final Severity severity;

        ReportedState(String id, Severity severity) {
            this.id = id;
            this.severity = severity;
        }

        public Severity severity() {
            return severity;
        }

        public String stateKey() {
            return "create_stats.load_balancer.display.state." + id;
        }

        public String hintKey() {
            return "create_stats.load_balancer.hint." + id;
        }
    }

    public LoadBalancerBE(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /**
     * Adds the split dial next to the inherited behaviours. Its 0 to 100 value is the left share
     * in percent, and the right share is the remainder, so 30 is shown as "L 30 / R 70".
     */
    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        super.addBehaviours(behaviours);
        this.splitDial = new ScrollValueBehaviour(
                Component.translatable("create_stats.load_balancer.split_dial"),
                this,
                new LoadBalancerValueBoxTransform());
        this.splitDial.between(0, 100);
        this.splitDial.withFormatter(value -> "L " + value + " / R " + (100 - value));
        this.splitDial.withCallback(this::onSplitDialChanged);
        behaviours.add(this.splitDial);
    }

    /**
     * Handles a player edit of the dial. The stored share is rounded before the comparison, so a
     * stored 33.4 and a dial value of 33 count as equal and change nothing. On the server, marking
     * dirty makes targets recompute within RECALC_INTERVAL_DIRTY ticks instead of waiting for the
     * fallback interval.
     */
    private void onSplitDialChanged(int value) {
        if (this.syncingSplitDial || this.settings == null) {
            return;
        }

        float current = Math.round(this.settings.getLeftSharePct());
        if (current == value) {
            return;
        }

        this.settings.setLeftSharePct(value);
        if (this.level != null && !this.level.isClientSide) {
            refreshNetworkSnapshot();
            markDirty();
        }
        notifyUpdate();
    }

    /**
     * Pushes the stored left share into the dial. The flag is reset in finally, so an exception
     * from setValue can't leave later player edits ignored.
     */
    private void syncSplitDial() {
        if (this.splitDial == null || this.settings == null) {
            return;
        }

        this.syncingSplitDial = true;
        try {
            this.splitDial.setValue(Math.round(this.settings.getLeftSharePct()));
        } finally {
            this.syncingSplitDial = false;
        }
    }

    /**
     * Create asks this for each face when spreading speed. The input face always passes through
     * unchanged, and faces other than input and outputs return 0 so no rotation leaves through
     * them.
     */
    @Override
    public float getRotationSpeedModifier(Direction face) {
        if (face == getInputFacing()) {
            return MODIFIER_NEUTRAL;
        }
        if (face == getLeftOutputFacing()) {
            return clampOutputModifierLive(this.currentModifierLeft);
        }
        if (face == getRightOutputFacing()) {
            return clampOutputModifierLive(this.currentModifierRight);
        }
        return 0.0f;
    }

    /**
     * Live cap applied on every query. With a source of 64 RPM and a maximum of 256, the cap is
     * 4.0, so a stored modifier of 5.0 is reported as 4.0. At zero source speed nothing is divided
     * and the modifier is returned as is.
     */
    private float clampOutputModifierLive(float modifier) {
        float sourceSpeed = Math.abs(getTheoreticalSpeed());
        if (sourceSpeed <= 0.0f) {
            return modifier;
        }

        // Cap the live modifier so the output never exceeds the effective maximum RPM.
        return Math.min(modifier, getEffectiveMaxRPM() / sourceSpeed);
    }

    @Override
    public void tick() {
        super.tick();
        if (this.level == null || this.level.isClientSide) {
            return;
        }

        trackObservedSourceFacing();
        processPendingModifierRebuild();

        // While disabled, status and attachment are still refreshed for the display, and any
        // non-neutral modifier is forced back to neutral with one rebuild. Timers and stepping are
        // skipped entirely.
        if (!this.settings.isEnabled()) {
            this.topologyStatus = hasSource() ? TopologyStatus.OK : TopologyStatus.NO_SOURCE;
            this.leftBranchAttached = hasPhysicalBranch(getLeftOutputFacing());
            this.rightBranchAttached = hasPhysicalBranch(getRightOutputFacing());
            float oldLeftP = this.currentModifierLeft;
            float oldRightP = this.currentModifierRight;

            if (Float.compare(this.currentModifierLeft, MODIFIER_NEUTRAL) != 0
                    || Float.compare(this.currentModifierRight, MODIFIER_NEUTRAL) != 0
                    || Float.compare(this.targetModifierLeft, MODIFIER_NEUTRAL) != 0
                    || Float.compare(this.targetModifierRight, MODIFIER_NEUTRAL) != 0) {
                this.currentModifierLeft = MODIFIER_NEUTRAL;
                this.currentModifierRight = MODIFIER_NEUTRAL;
                this.targetModifierLeft = MODIFIER_NEUTRAL;
                this.targetModifierRight = MODIFIER_NEUTRAL;
                applyModifierChange(oldLeftP, oldRightP);
            }

            updateComparatorOutput();
            return;
        }

        // The fallback timer counts every enabled tick; the dirty timer counts only while dirty.
        // Either one reaching its interval triggers one recalculation, and each resets only its
        // own counter.
        this.fallbackTimer++;

        boolean shouldRecalculate = false;
        if (this.dirty) {
            this.dirtyTimer++;
            if (this.dirtyTimer >= RECALC_INTERVAL_DIRTY) {
                shouldRecalculate = true;
                this.dirtyTimer = 0;
            }
        }

        if (this.fallbackTimer >= FALLBACK_CHECK_INTERVAL) {
            shouldRecalculate = true;
            this.fallbackTimer = 0;
        }

        if (shouldRecalculate) {
            // Status and attachment from before the pass are kept so a client packet is sent only
            // when something shown actually changed.
            TopologyStatus passStatus = this.topologyStatus;
            boolean passLeft = this.leftBranchAttached;
            boolean passRight = this.rightBranchAttached;
            refreshNetworkSnapshot();
            recalculateTargets();

            // Sync topology display to client only when it actually changed.
            if (passStatus != this.topologyStatus
                    || passLeft != this.leftBranchAttached
                    || passRight != this.rightBranchAttached) {
                sendData();
            }

            // Update casing glow based on topology health
            updateVisualStatus();
        }

        if (this.stepCooldown > 0) {
            this.stepCooldown--;
        }

        // Clamp pass: current and target modifiers are re-capped against this tick's source speed
        // and overstress guard, then snapped to whole output RPM. A lowered current modifier is
        // applied at once, ignoring stepCooldown, and starts a fresh cooldown.
        float sourceSpeed = getSourceSpeed();
        float baseMaxModifier = getMaxAllowedModifier(sourceSpeed);
        // Each side gets its own guard, because the guard depends on that side's last known output
        // RPM.
        float maxModifierLeft = getGuardedMaxAllowedModifier(sourceSpeed, baseMaxModifier,
                resolveGuardReferenceOutputRPM(this.lastKnownOutputRPMLeft, sourceSpeed, this.currentModifierLeft));
        float maxModifierRight = getGuardedMaxAllowedModifier(sourceSpeed, baseMaxModifier,
                resolveGuardReferenceOutputRPM(this.lastKnownOutputRPMRight, sourceSpeed, this.currentModifierRight));
        float cappedCurrentLeft = clampModifier(this.currentModifierLeft, sourceSpeed, maxModifierLeft);
        float cappedCurrentRight = clampModifier(this.currentModifierRight, sourceSpeed, maxModifierRight);
        float cappedTargetLeft = clampModifier(this.targetModifierLeft, sourceSpeed, maxModifierLeft);
        float cappedTargetRight = clampModifier(this.targetModifierRight, sourceSpeed, maxModifierRight);

        if (Float.compare(cappedCurrentLeft, this.currentModifierLeft) != 0
                || Float.compare(cappedCurrentRight, this.currentModifierRight) != 0
                || Float.compare(cappedTargetLeft, this.targetModifierLeft) != 0
                || Float.compare(cappedTargetRight, this.targetModifierRight) != 0) {
            float oldLeftClamp = this.currentModifierLeft;
            float oldRightClamp = this.currentModifierRight;
            this.currentModifierLeft = cappedCurrentLeft;
            this.currentModifierRight = cappedCurrentRight;
            this.targetModifierLeft = cappedTargetLeft;
            this.targetModifierRight = cappedTargetRight;

            if (Float.compare(oldLeftClamp, this.currentModifierLeft) != 0
                    || Float.compare(oldRightClamp, this.currentModifierRight) != 0) {
                applyModifierChange(oldLeftClamp, oldRightClamp);
                this.stepCooldown = STEP_COOLDOWN_TICKS;
            }
        }

        // Stepping pass, run only once the cooldown has expired. Both sides step together, and the
        // cooldown is armed only if a modifier actually moved after snapping.
        if (Float.compare(this.currentModifierLeft, this.targetModifierLeft) != 0
                || Float.compare(this.currentModifierRight, this.targetModifierRight) != 0) {
            if (this.stepCooldown <= 0) {
                float oldLeft = this.currentModifierLeft;
                float oldRight = this.currentModifierRight;
                // If either side is lowering, the longer DOWN_STEP_COOLDOWN_TICKS is used even
                // when the other side is rising.
                boolean stepDown = this.currentModifierLeft > this.targetModifierLeft
                        || this.currentModifierRight > this.targetModifierRight;

                this.currentModifierLeft = stepTowardsModifier(this.currentModifierLeft, this.targetModifierLeft,
                        sourceSpeed, maxModifierLeft);
                this.currentModifierRight = stepTowardsModifier(this.currentModifierRight, this.targetModifierRight,
                        sourceSpeed, maxModifierRight);

                if (Float.compare(oldLeft, this.currentModifierLeft) != 0
                        || Float.compare(oldRight, this.currentModifierRight) != 0) {
                    applyModifierChange(oldLeft, oldRight);
                    this.stepCooldown = stepDown ? DOWN_STEP_COOLDOWN_TICKS : STEP_COOLDOWN_TICKS;
                }

                // Dirty is cleared only on exact equality after snapping. Both values pass through
                // the same clampModifier, so equality is reachable.
                if (Float.compare(this.currentModifierLeft, this.targetModifierLeft) == 0
                        && Float.compare(this.currentModifierRight, this.targetModifierRight) == 0) {
                    this.dirty = false;
                    this.dirtyTimer = 0;
                }
            }
        }

        // Recorded after all changes this tick, so the next tick's guard and onSpeedChanged use
        // the speeds actually sent out.
        rememberLastKnownOutputRPMs(sourceSpeed);
        updateComparatorOutput();
    }

    public LoadBalancerSettings getSettings() {
        return this.settings;
    }

    /**
     * Settings count as equal when their saved tags are equal, so pasting an identical copy
     * triggers no refresh or rebuild. Disabling resets the modifiers at once instead of waiting
     * for the next tick. The dial is resynced on both sides.
     */
    public void setSettings(LoadBalancerSettings settings) {
        if (this.settings.save().equals(settings.save())) {
            return;
        }

        this.settings = settings;
        if (this.level != null && !this.level.isClientSide) {
            refreshNetworkSnapshot();
            markDirty();
            if (!this.settings.isEnabled()) {
                float oldLeft = this.currentModifierLeft;
                float oldRight = this.currentModifierRight;
                this.currentModifierLeft = MODIFIER_NEUTRAL;
                this.currentModifierRight = MODIFIER_NEUTRAL;
                this.targetModifierLeft = MODIFIER_NEUTRAL;
                this.targetModifierRight = MODIFIER_NEUTRAL;
                applyModifierChange(oldLeft, oldRight);
            }
        }
        syncSplitDial();
        notifyUpdate();
    }

    @Override
    public String settingsKey() {
        return "create_stats:load_balancer";
    }

    @Override
    public void writeSettings(CompoundTag tag, HolderLookup.Provider registries) {
        tag.put("LoadBalancerSettings", this.settings.save());
    }

    @Override
    public boolean applySettings(CompoundTag tag, HolderLookup.Provider registries, @Nullable Player player, boolean simulate) {
        if (!tag.contains("LoadBalancerSettings")) {
            return false;
        }
        if (!simulate) {
            setSettings(LoadBalancerSettings.load(tag.getCompound("LoadBalancerSettings")));
        }
        return true;
    }

    @Override
    public void writeSafe(CompoundTag tag, HolderLookup.Provider registries) {
        super.writeSafe(tag, registries);
        writeFreshDefaults(tag);
        writeSettings(tag, registries);
    }

    public float getCurrentModifierLeft() {
        return this.currentModifierLeft;
    }

    public float getCurrentModifierRight() {
        return this.currentModifierRight;
    }

    public float getTargetModifierLeft() {
        return this.targetModifierLeft;
    }

    public float getTargetModifierRight() {
        return this.targetModifierRight;
    }

    /**
     * Magnitude only; direction is never used in the modifier math of this class.
     */
    public float getSourceSpeed() {
        return Math.abs(getTheoreticalSpeed());
    }

    /**
     * Source speed times the live modifier, capped at the effective maximum, e.g. 64 RPM at 1.5
     * gives 96 RPM. It does not apply the guard or snapping; those act on the stored modifier.
     */
    public float getTransmittedSpeedLeft() {
        return Math.min(getEffectiveMaxRPM(), getSourceSpeed() * this.currentModifierLeft);
    }

    public float getTransmittedSpeedRight() {
        return Math.min(getEffectiveMaxRPM(), getSourceSpeed() * this.currentModifierRight);
    }

    public boolean hasStressNetwork() {
        return hasNetwork();
    }

    public boolean isNetworkRunning() {
        return hasNetwork() && getTheoreticalSpeed() != 0.0f;
    }

    /**
     * A detached side never counts, even if its modifier is off neutral, which keeps a lone branch
     * from being reported as balancing.
     */
    public boolean isBalancing() {
        if (!this.settings.isEnabled()) {
            return false;
        }
        boolean leftAdjusting = this.leftBranchAttached && Math.abs(this.currentModifierLeft - MODIFIER_NEUTRAL) > MODIFIER_EPSILON;
        boolean rightAdjusting = this.rightBranchAttached && Math.abs(this.currentModifierRight - MODIFIER_NEUTRAL) > MODIFIER_EPSILON;
        return leftAdjusting || rightAdjusting;
    }

    /**
     * Maps stress percent to 0 to 15: 50 % gives 7.5, which rounds to 8. Overstress above 100 %
     * clamps to 15.
     */
    public int getAnalogOutputSignal() {
        return Mth.clamp(Math.round(this.lastStressPercent / 100.0f * 15.0f), 0, 15);
    }

    public float getLastStressPercent() {
        return this.lastStressPercent;
    }

    public float getLastStressSU() {
        return this.lastStressSU;
    }

    public float getLastCapacitySU() {
        return this.lastCapacitySU;
    }

    public boolean isLastOverstressed() {
        return this.lastOverstressed;
    }

    public float getLastLeftStressSU() {
        return this.lastLeftStressSU;
    }

    public float getLastRightStressSU() {
        return this.lastRightStressSU;
    }

    public float getLastLeftBudgetSU() {
        return this.lastLeftBudgetSU;
    }

    public float getLastRightBudgetSU() {
        return this.lastRightBudgetSU;
    }

    public float getLastBaseStressSU() {
        return this.lastBaseStressSU;
    }

    public boolean isLeftBranchAttached() {
        return this.leftBranchAttached;
    }

    public boolean isRightBranchAttached() {
        return this.rightBranchAttached;
    }

    public TopologyStatus getTopologyStatus() {
        return this.topologyStatus;
    }

    public int getLastTopologyNodeCount() {
        return this.lastTopologyNodeCount;
    }

    public int getTopologyNodeLimit() {
        return this.topologyNodeLimit;
    }

    public ReportedState getReportedState() {
        // Disabled overrides every topology status. An OK topology is split further: a missing
        // branch gives ONE_BRANCH, otherwise the choice depends on whether either modifier is off
        // neutral.
        if (!this.settings.isEnabled()) {
            return ReportedState.DISABLED;
        }

        return switch (this.topologyStatus) {
            case NO_SOURCE -> ReportedState.IDLE;
            case NO_BRANCHES -> ReportedState.NO_BRANCHES;
            case SIDE_INPUT -> ReportedState.WRONG_INPUT;
            case MERGED_BRANCHES -> ReportedState.MERGED;
            case BRANCH_SOURCE -> ReportedState.BRANCH_SOURCE;
            case TRUNCATED -> ReportedState.TOPOLOGY_LIMIT;
            case OK -> {
                if (!this.leftBranchAttached || !this.rightBranchAttached) {
                    yield ReportedState.ONE_BRANCH;
                }
                yield isBalancing() ? ReportedState.BALANCING : ReportedState.PASS_THROUGH;
            }
        };
    }

    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        ReportedState state = getReportedState();

        // Header format: indent 2 for block name, 4 for details
        tooltip.add(Component.literal("  ").append(
                Component.translatable("block.create_stats.load_balancer").withStyle(ChatFormatting.GRAY)));

        // Line 1: State
        tooltip.add(Component.literal("    ").append(
                Component.translatable(state.stateKey())));

        // Line 2: Split + Mode
        tooltip.add(Component.literal("    ").append(
                Component.translatable("create_stats.load_balancer.display.split",
                        fmt0(this.settings.getLeftSharePct()),
                        fmt0(this.settings.getRightSharePct()),
                        this.settings.getSharingMode().getDisplayName())));

        // Lines 3+4: branch diagnostics, shown when at least one branch is attached
        if (this.leftBranchAttached || this.rightBranchAttached) {
            tooltip.add(Component.literal("    ").append(
                    Component.translatable("create_stats.load_balancer.display.lr",
                            fmt0(getTransmittedSpeedLeft()),
                            fmt0(getTransmittedSpeedRight()),
                            fmt0(this.lastLeftStressSU),
                            fmt0(this.lastRightStressSU))));

            tooltip.add(Component.literal("    ").append(
                    Component.translatable("create_stats.load_balancer.display.load",
                            String.format(Locale.ROOT, "%.1f", this.lastStressPercent),
                            fmt0(this.lastLeftBudgetSU),
                            fmt0(this.lastRightBudgetSU))));
        }

        // Line 5: Hint — only for non-OK states
        if (state.severity() != Severity.OK) {
            tooltip.add(Component.literal("    ").append(
                    Component.translatable(state.hintKey()).withStyle(state.severity().formatting())));
        }
        return true;
    }

    private static String fmt0(float value) {
        return String.format(Locale.ROOT, "%.0f", value);
    }

    private void updateVisualStatus() {
        // Runs on the server and writes the block state only when the variant changes. Flag 2
        // sends the change to clients without a neighbour update. A block state without the
        // property is left alone.
        if (this.level == null || this.level.isClientSide()) return;
        BlockState state = getBlockState();
        if (!state.hasProperty(LoadBalancerBlock.VISUAL_STATUS)) return;
        int newStatus = computeVisualStatus();
        if (state.getValue(LoadBalancerBlock.VISUAL_STATUS) != newStatus) {
            this.level.setBlock(this.worldPosition, state.setValue(LoadBalancerBlock.VISUAL_STATUS, newStatus), 2);
        }
    }

    private int computeVisualStatus() {
        return getReportedState().severity().casingVariant();
    }

    /**
     * Recomputes targets from a fresh measurement. Physical attachment is checked first, so the
     * early returns still leave the display's attachment flags current. The node limit is re-read
     * from config on every pass.
     */
    private void recalculateTargets() {
        this.leftBranchAttached = hasPhysicalBranch(getLeftOutputFacing());
        this.rightBranchAttached = hasPhysicalBranch(getRightOutputFacing());
        this.topologyNodeLimit = ModConfiguration.COMMON.topologyMaxNodes.get();

        // A stopped network still goes on when it is overstressed, so it reaches the
        // theoretical-speed check and the guard can lower outputs. The NO_SOURCE returns clear
        // figures but leave the targets untouched.
        if (!hasNetwork() || (getSpeed() == 0.0f && !isOverStressed())) {
            this.topologyStatus = TopologyStatus.NO_SOURCE;
            this.lastLeftStressSU = 0.0f;
            this.lastRightStressSU = 0.0f;
            this.lastBaseStressSU = 0.0f;
            this.lastLeftBudgetSU = 0.0f;
            this.lastRightBudgetSU = 0.0f;
            this.lastTopologyNodeCount = 0;
            return;
        }

        float sourceSpeed = getSourceSpeed();
        if (sourceSpeed <= 0.0f) {
            this.topologyStatus = TopologyStatus.NO_SOURCE;
            this.lastLeftStressSU = 0.0f;
            this.lastRightStressSU = 0.0f;
            this.lastBaseStressSU = 0.0f;
            this.lastLeftBudgetSU = 0.0f;
            this.lastRightBudgetSU = 0.0f;
            this.lastTopologyNodeCount = 0;
            return;
        }

        // A confirmed side input parks both targets at neutral so rotation passes through
        // unchanged. Branch stress values are left as last measured.
        if (hasConfirmedSideInput()) {
            this.topologyStatus = TopologyStatus.SIDE_INPUT;
            this.targetModifierLeft = MODIFIER_NEUTRAL;
            this.targetModifierRight = MODIFIER_NEUTRAL;
            this.lastLeftBudgetSU = 0.0f;
            this.lastRightBudgetSU = 0.0f;
            this.lastTopologyNodeCount = 0;
            return;
        }

        BranchSnapshot snapshot = measureBranches();
        this.topologyStatus = snapshot.status;
        this.leftBranchAttached = snapshot.leftAttached;
        this.rightBranchAttached = snapshot.rightAttached;
        this.lastLeftStressSU = snapshot.leftStress;
        this.lastRightStressSU = snapshot.rightStress;
        this.lastBaseStressSU = snapshot.baseStress;

        // With no branch attached, both targets drop to zero, which stops both outputs; the other
        // uncontrollable states keep neutral instead.
        if (snapshot.status == TopologyStatus.NO_BRANCHES) {
            this.targetModifierLeft = 0.0f;
            this.targetModifierRight = 0.0f;
            this.lastLeftBudgetSU = 0.0f;
            this.lastRightBudgetSU = 0.0f;
            return;
        }

        if (!snapshot.status.isControllable()) {
            this.targetModifierLeft = MODIFIER_NEUTRAL;
            this.targetModifierRight = MODIFIER_NEUTRAL;
            this.lastLeftBudgetSU = 0.0f;
            this.lastRightBudgetSU = 0.0f;
            return;
        }

        // The network's own capacity is preferred; the capacity summed from the graph is used only
        // when the snapshot has none. In percentage mode with no capacity, targets are frozen at
        // the current modifiers.
        float totalCapacity = this.lastCapacitySU > 0.0f ? this.lastCapacitySU : snapshot.totalCapacity;
        float lowerBoundSU;
        float upperBoundSU;
        // Percentage example: capacity 1000 with bounds 20 and 80 gives 200 SU to 800 SU. In the
        // other mode the bounds are used as SU directly.
        if (this.settings.getLimitMode() == LoadBalancerSettings.LimitMode.PERCENTAGE) {
            if (totalCapacity <= 0.0f) {
                this.targetModifierLeft = this.currentModifierLeft;
                this.targetModifierRight = this.currentModifierRight;
                return;
            }
            lowerBoundSU = totalCapacity * this.settings.getLowerBound() / 100.0f;
            upperBoundSU = totalCapacity * this.settings.getUpperBound() / 100.0f;
        } else {
            lowerBoundSU = this.settings.getLowerBound();
            upperBoundSU = this.settings.getUpperBound();
        }

        // Bounds are split by the dial share: a 60 % left share of an 800 SU upper bound gives
        // left 480 SU and right 320 SU.
        float leftShare = this.settings.getLeftSharePct() / 100.0f;
        float rightShare = 1.0f - leftShare;
        float leftLowerBoundSU = lowerBoundSU * leftShare;
        float rightLowerBoundSU = lowerBoundSU * rightShare;
        float leftUpperBoundSU = upperBoundSU * leftShare;
        float rightUpperBoundSU = upperBoundSU * rightShare;

        // Borrowing lets a side use whatever the rest of the network leaves free. With upper 800,
        // base 100 and right stress 150, the left side may use 550, above its 480 share. A side
        // keeps its own share when that is larger.
        if (this.settings.isBorrowingEnabled()) {
            float leftOpen = Math.max(0.0f, upperBoundSU - snapshot.baseStress - snapshot.rightStress);
            float rightOpen = Math.max(0.0f, upperBoundSU - snapshot.baseStress - snapshot.leftStress);
            leftUpperBoundSU = Math.max(leftUpperBoundSU, leftOpen);
            rightUpperBoundSU = Math.max(rightUpperBoundSU, rightOpen);
        }

        this.lastLeftBudgetSU = leftUpperBoundSU;
        this.lastRightBudgetSU = rightUpperBoundSU;

        // Guards use the same reference RPMs as tick, so the targets computed here survive tick's
        // clamp pass unchanged.
        float maxAllowed = getMaxAllowedModifier(sourceSpeed);
        float referenceLeftRPM = resolveGuardReferenceOutputRPM(this.lastKnownOutputRPMLeft, sourceSpeed, this.currentModifierLeft);
        float referenceRightRPM = resolveGuardReferenceOutputRPM(this.lastKnownOutputRPMRight, sourceSpeed, this.currentModifierRight);
        float maxAllowedLeft = getGuardedMaxAllowedModifier(sourceSpeed, maxAllowed, referenceLeftRPM);
        float maxAllowedRight = getGuardedMaxAllowedModifier(sourceSpeed, maxAllowed, referenceRightRPM);

        boolean allowBorrow = this.settings.isBorrowingEnabled();
        float desiredLeft = solveBranchTarget(this.currentModifierLeft, snapshot.leftAttached, snapshot.leftMeasured,
                snapshot.leftStress, leftLowerBoundSU, leftUpperBoundSU, sourceSpeed, allowBorrow);
        float desiredRight = solveBranchTarget(this.currentModifierRight, snapshot.rightAttached, snapshot.rightMeasured,
                snapshot.rightStress, rightLowerBoundSU, rightUpperBoundSU, sourceSpeed, allowBorrow);

        // Raw clamp without snapping, so the stress prediction below works on the capped but
        // unrounded value.
        desiredLeft = clampRawModifier(desiredLeft, maxAllowedLeft);
        desiredRight = clampRawModifier(desiredRight, maxAllowedRight);

        // Scales both targets down together when the predicted branch total would exceed the room
        // left by base stress. With predictions of 500 and 400 and 700 SU available, both are
        // multiplied by 700/900, about 0.78.
        float predictedLeft = predictBranchStress(snapshot.leftMeasured, snapshot.leftStress, this.currentModifierLeft, desiredLeft);
        float predictedRight = predictBranchStress(snapshot.rightMeasured, snapshot.rightStress, this.currentModifierRight, desiredRight);
        float availableBranchCapacity = Math.max(0.0f, upperBoundSU - snapshot.baseStress);
        if (predictedLeft + predictedRight > availableBranchCapacity && predictedLeft + predictedRight > 0.0f) {
            float scale = availableBranchCapacity / (predictedLeft + predictedRight);
            desiredLeft *= scale;
            desiredRight *= scale;
        }

        // A detached side always targets 0. The final clamp snaps the attached side to whole
        // output RPM.
        this.targetModifierLeft = snapshot.leftAttached
                ? clampModifier(desiredLeft, sourceSpeed, maxAllowedLeft)
                : 0.0f;
        this.targetModifierRight = snapshot.rightAttached
                ? clampModifier(desiredRight, sourceSpeed, maxAllowedRight)
                : 0.0f;
    }

    /**
     * Solves one side's modifier, in this order: detached or no budget gives 0; unmeasured gives
     * the pilot; no stress gives at least the pilot; over budget scales down; with borrowing,
     * under budget scales up; under the minimum scales up; otherwise the modifier is kept.
     */
    private float solveBranchTarget(float currentModifier, boolean attached, boolean measured, float branchStressSU,
            float minBudgetSU, float maxBudgetSU, float sourceSpeed, boolean allowBorrow) {
        if (!attached || maxBudgetSU <= MODIFIER_EPSILON) {
            return 0.0f;
        }

        if (!measured) {
            return getPilotModifier(sourceSpeed);
        }

        // A stopped side starts from the pilot modifier, so the proportional rules below have a
        // nonzero base.
        float effectiveModifier = currentModifier > MODIFIER_EPSILON ? currentModifier : getPilotModifier(sourceSpeed);
        if (branchStressSU <= MODIFIER_EPSILON) {
            return Math.max(effectiveModifier, getPilotModifier(sourceSpeed));
        }

        // Assumes stress grows linearly with the modifier. With modifier 1.0, stress 300 and
        // budget 240, the result is 0.8.
        if (branchStressSU > maxBudgetSU && maxBudgetSU > 0.0f) {
            return effectiveModifier * (maxBudgetSU / branchStressSU);
        }

        // With borrowing enabled, a branch below its budget is scaled up to reach it.
        if (allowBorrow && branchStressSU < maxBudgetSU && maxBudgetSU > 0.0f) {
            return effectiveModifier * (maxBudgetSU / branchStressSU);
        }

        // Only reached without borrowing: stress 50 against a minimum of 100 at modifier 0.5 gives
        // 1.0.
        if (branchStressSU < minBudgetSU && minBudgetSU > 0.0f) {
            return effectiveModifier * (minBudgetSU / branchStressSU);
        }

        return effectiveModifier;
    }

    /**
     * Estimates a branch's stress at the target modifier, assuming stress scales linearly with the modifier.
     */
    private float predictBranchStress(boolean measured, float measuredStress, float currentModifier, float targetModifier) {
        // No stress is predicted for an unmeasured branch, a negligible stress or a zero target.
        // From a zero modifier the measured stress is used unscaled, because no ratio exists.
        if (!measured || measuredStress <= MODIFIER_EPSILON || targetModifier <= MODIFIER_EPSILON) {
            return 0.0f;
        }
        if (currentModifier <= MODIFIER_EPSILON) {
            return measuredStress;
        }
        return measuredStress * (targetModifier / currentModifier);
    }

    /**
     * Walks the network from this block and sorts nodes into the left and right branch. Overlap or
     * a forbidden node ends measurement with a fault status and zero branch stress. The measured
     * flags report whether each root position is a node in the graph.
     */
    private BranchSnapshot measureBranches() {
        this.topologyNodeLimit = ModConfiguration.COMMON.topologyMaxNodes.get();
        if (!this.leftBranchAttached && !this.rightBranchAttached) {
            this.lastTopologyNodeCount = 0;
            return new BranchSnapshot(false, false, false, false, 0.0f, 0.0f, 0.0f, 0.0f, TopologyStatus.NO_BRANCHES);
        }

        // Node count is recorded before any early return, so the display shows the walk size even
        // for truncated graphs.
        NetworkGraph graph = NetworkDiscovery.discover(this.level, this.worldPosition);
        this.lastTopologyNodeCount = graph.getNodes().size();
        // An empty graph still reports OK but with both branches unmeasured, so solveBranchTarget
        // gives attached sides the pilot modifier.
        if (graph.isEmpty()) {
            return new BranchSnapshot(this.leftBranchAttached, this.rightBranchAttached, false, false,
                    0.0f, 0.0f, Math.max(0.0f, this.lastStressSU), this.lastCapacitySU, TopologyStatus.OK);
        }
        // Truncated means the walk hit the node limit. The status is not controllable, so
        // recalculateTargets keeps the outputs neutral.
        if (graph.isTruncated()) {
            return new BranchSnapshot(this.leftBranchAttached, this.rightBranchAttached, false, false,
                    0.0f, 0.0f, Math.max(0.0f, this.lastStressSU), graph.getTotalCapacity(), TopologyStatus.TRUNCATED);
        }

        BlockPos leftRoot = this.worldPosition.relative(getLeftOutputFacing());
        BlockPos rightRoot = this.worldPosition.relative(getRightOutputFacing());
        // Edges are made undirected so a branch can be walked from its root whatever direction the
        // edges were recorded in.
        Map<BlockPos, Set<BlockPos>> adjacency = buildAdjacency(graph.getEdges());

        Set<BlockPos> leftNodes = this.leftBranchAttached
                ? collectBranchNodes(leftRoot, graph.getNodes(), adjacency)
                : Collections.emptySet();
        Set<BlockPos> rightNodes = this.rightBranchAttached
                ? collectBranchNodes(rightRoot, graph.getNodes(), adjacency)
                : Collections.emptySet();

        // Any node reachable from both roots means the branches join again past the balancer.
        // Per-side budgets are then meaningless, so the status becomes MERGED_BRANCHES.
        Set<BlockPos> overlap = new LinkedHashSet<>(leftNodes);
        overlap.retainAll(rightNodes);
        if (!overlap.isEmpty()) {
            return new BranchSnapshot(this.leftBranchAttached, this.rightBranchAttached,
                    graph.getNodes().containsKey(leftRoot), graph.getNodes().containsKey(rightRoot),
                    0.0f, 0.0f, Math.max(0.0f, this.lastStressSU), graph.getTotalCapacity(), TopologyStatus.MERGED_BRANCHES);
        }

        // A source-like node or a speed controller inside a branch also changes speed or stress on
        // its own, so such branches are reported as BRANCH_SOURCE and not controlled.
        if (containsForbiddenNode(leftNodes, graph.getNodes()) || containsForbiddenNode(rightNodes, graph.getNodes())) {
            return new BranchSnapshot(this.leftBranchAttached, this.rightBranchAttached,
                    graph.getNodes().containsKey(leftRoot), graph.getNodes().containsKey(rightRoot),
                    0.0f, 0.0f, Math.max(0.0f, this.lastStressSU), graph.getTotalCapacity(), TopologyStatus.BRANCH_SOURCE);
        }

        float leftStress = sumStress(leftNodes, graph.getNodes());
        float rightStress = sumStress(rightNodes, graph.getNodes());
        // Prefer the network's reported stress; fall back to the graph's total when none is known.
        float actualNetworkStress = this.lastStressSU > 0.0f ? this.lastStressSU : graph.getTotalStress();
        // Base stress is whatever the network carries outside both branches, e.g. 900 total minus
        // 300 and 200 gives 400. It is floored at zero when the branch sums exceed the reported
        // total.
        float baseStress = Math.max(0.0f, actualNetworkStress - leftStress - rightStress);
        return new BranchSnapshot(this.leftBranchAttached, this.rightBranchAttached,
                graph.getNodes().containsKey(leftRoot), graph.getNodes().containsKey(rightRoot),
                leftStress, rightStress, baseStress, graph.getTotalCapacity(), TopologyStatus.OK);
    }

    private Map<BlockPos, Set<BlockPos>> buildAdjacency(List<TopologyEdge> edges) {
        Map<BlockPos, Set<BlockPos>> adjacency = new HashMap<>();
        for (TopologyEdge edge : edges) {
            adjacency.computeIfAbsent(edge.getFrom(), ignored -> new LinkedHashSet<>()).add(edge.getTo());
            adjacency.computeIfAbsent(edge.getTo(), ignored -> new LinkedHashSet<>()).add(edge.getFrom());
        }
        return adjacency;
    }

    private Set<BlockPos> collectBranchNodes(BlockPos start, Map<BlockPos, TopologyNode> nodes, Map<BlockPos, Set<BlockPos>> adjacency) {
        // Breadth-first walk from a branch root. This block's own position is never entered, so
        // the walk cannot cross to the other output through the balancer. Positions absent from
        // the node map are skipped. A root that isn't a node yields an empty set.
        if (!nodes.containsKey(start)) {
            return Collections.emptySet();
        }

        Set<BlockPos> visited = new LinkedHashSet<>();
        Deque<BlockPos> queue = new ArrayDeque<>();
        queue.addLast(start);
        visited.add(start);

        while (!queue.isEmpty()) {
            BlockPos pos = queue.removeFirst();
            for (BlockPos next : adjacency.getOrDefault(pos, Collections.emptySet())) {
                if (next.equals(this.worldPosition) || !nodes.containsKey(next)) {
                    continue;
                }
                if (visited.add(next)) {
                    queue.addLast(next);
                }
            }
        }

        return visited;
    }

    private boolean containsForbiddenNode(Set<BlockPos> branchNodes, Map<BlockPos, TopologyNode> nodes) {
        // Positions missing from the node map are skipped rather than treated as forbidden.
        for (BlockPos pos : branchNodes) {
            TopologyNode node = nodes.get(pos);
            if (node == null) {
                continue;
            }
            if (node.isSourceLike() || node.getType() == NodeType.SPEED_CONTROLLER) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sums the stress impact recorded on each node of the branch. Positions without a node add
     * nothing, so an empty set gives 0.
     */
    private float sumStress(Set<BlockPos> branchNodes, Map<BlockPos, TopologyNode> nodes) {
        float stress = 0.0f;
        for (BlockPos pos : branchNodes) {
            TopologyNode node = nodes.get(pos);
            if (node != null) {
                stress += node.getStressImpact();
            }
        }
        return stress;
    }

    /**
     * A branch counts as attached only if both this block and the neighbour are rotating blocks
     * with a shaft facing across the shared face. A kinetic block entity next to it that has no
     * shaft there is ignored.
     */
    private boolean hasPhysicalBranch(Direction face) {
        if (this.level == null) {
            return false;
        }
        BlockPos otherPos = this.worldPosition.relative(face);
        BlockEntity other = this.level.getBlockEntity(otherPos);
        if (!(other instanceof KineticBlockEntity)) {
            return false;
        }
        BlockState selfState = getBlockState();
        BlockState otherState = other.getBlockState();
        if (!(selfState.getBlock() instanceof IRotate selfRotate) || !(otherState.getBlock() instanceof IRotate otherRotate)) {
            return false;
        }
        return selfRotate.hasShaftTowards(this.level, this.worldPosition, selfState, face)
                && otherRotate.hasShaftTowards(this.level, otherPos, otherState, face.getOpposite());
    }

    /**
     * Largest modifier that keeps output within the effective maximum: 256 over 64 RPM gives 4.0.
     * At zero source speed it returns neutral, since no ratio exists.
     */
    private float getMaxAllowedModifier(float sourceSpeed) {
        if (sourceSpeed <= 0.0f) {
            return MODIFIER_NEUTRAL;
        }
        return Math.max(0.0f, getEffectiveMaxRPM() / sourceSpeed);
    }

    /**
     * Uses the side's last recorded output RPM when it is nonzero, otherwise the RPM the given
     * modifier would produce now.
     */
    private float resolveGuardReferenceOutputRPM(float lastKnownOutputRPM, float sourceSpeed, float fallbackModifier) {
        if (lastKnownOutputRPM > MODIFIER_EPSILON) {
            return lastKnownOutputRPM;
        }
        return getOutputRPMForSource(fallbackModifier, sourceSpeed);
    }

    /**
     * Without overstress the base cap applies. While overstressed, output is limited to half the
     * reference RPM, rounded up: from 100 RPM the recovery RPM is 50, so at 64 RPM source the cap
     * becomes 0.78125. A zero reference gives a cap of 0, which stops that side.
     */
    private float getGuardedMaxAllowedModifier(float sourceSpeed, float baseMaxAllowed, float lastKnownOutputRPM) {
        if (!this.lastOverstressed || sourceSpeed <= 0.0f) {
            return baseMaxAllowed;
        }

        float recoveryRPM = Mth.clamp((float) Math.ceil(lastKnownOutputRPM * 0.5f), 0.0f, getEffectiveMaxRPM());
        if (recoveryRPM <= 0.0f) {
            return 0.0f;
        }
        return Math.min(baseMaxAllowed, recoveryRPM / sourceSpeed);
    }

    private void rememberLastKnownOutputRPMs(float sourceSpeed) {
        this.lastKnownOutputRPMLeft = getOutputRPMForSource(this.currentModifierLeft, sourceSpeed);
        this.lastKnownOutputRPMRight = getOutputRPMForSource(this.currentModifierRight, sourceSpeed);
    }

    private float clampRawModifier(float modifier, float maxAllowed) {
        return Math.max(0.0f, Math.min(maxAllowed, modifier));
    }

    /**
     * The only clamp that also snaps, used wherever a value becomes a stored modifier.
     */
    private float clampModifier(float modifier, float sourceSpeed, float maxAllowed) {
        return snapToIntegerRPM(clampRawModifier(modifier, maxAllowed), sourceSpeed);
    }

    /**
     * Modifiers within epsilon of zero, or a stopped source, give 0 RPM. Otherwise the product is
     * clamped to the effective maximum.
     */
    private float getOutputRPMForSource(float modifier, float sourceSpeed) {
        if (modifier <= MODIFIER_EPSILON || sourceSpeed <= 0.0f) {
            return 0.0f;
        }
        return Mth.clamp(sourceSpeed * modifier, 0.0f, getEffectiveMaxRPM());
    }

    /**
     * Preserves a branch's output RPM across a source speed change by rescaling its modifier
     * to the new source speed.
     */
    private float preserveOutputModifier(float modifier, float newSourceSpeed, float sourceSpeed, float maxAllowed) {
        // Example: a side at modifier 2.0 under the old 32 RPM ran at 64 RPM; at the new 64 RPM it
        // becomes 1.0, keeping 64 RPM. A zero old speed gives no output to preserve, so only the
        // clamp is applied. A zero new speed gives 0.
        if (sourceSpeed <= 0.0f) {
            return 0.0f;
        }
        if (newSourceSpeed <= 0.0f) {
            return clampModifier(modifier, sourceSpeed, maxAllowed);
        }
        float outputRPM = getOutputRPMForSource(modifier, newSourceSpeed);
        if (outputRPM <= MODIFIER_EPSILON) {
            return 0.0f;
        }
        return clampModifier(outputRPM / sourceSpeed, sourceSpeed, maxAllowed);
    }

    /**
     * Rises move by at most STEP_SIZE: from 0.5 toward 1.0 the next value is 0.62. Falls jump to
     * the target at once. The result is snapped, so a small step may round back to the same whole
     * RPM and leave the modifier unchanged.
     */
    private float stepTowardsModifier(float current, float target, float sourceSpeed, float maxAllowed) {
        float stepped = current;
        if (current > target) {
            stepped = target;
        } else if (current < target) {
            stepped = Math.abs(target - current) <= STEP_SIZE ? target : current + STEP_SIZE;
        }
        return clampModifier(stepped, sourceSpeed, maxAllowed);
    }

    /**
     * Rounds output to whole RPM: a 48 RPM source at 0.3 gives 14.4, which rounds to 14, stored as
     * 14/48, about 0.2917. Sources under 1 RPM are returned unrounded, since rounding would push
     * most outputs to 0.
     */
    private float snapToIntegerRPM(float modifier, float sourceSpeed) {
        if (modifier <= MODIFIER_EPSILON) {
            return 0.0f;
        }
        if (sourceSpeed < 1.0f) {
            return modifier;
        }
        float outputRPM = Mth.clamp(Math.round(sourceSpeed * modifier), 0.0f, getEffectiveMaxRPM());
        if (outputRPM <= 0.0f) {
            return 0.0f;
        }
        return outputRPM / sourceSpeed;
    }

    /**
     * Modifier that yields PILOT_RPM, or the effective maximum if that is lower: at 64 RPM it is
     * 8/64 = 0.125.
     */
    private float getPilotModifier(float sourceSpeed) {
        if (sourceSpeed <= 0.0f) {
            return 0.0f;
        }
        return snapToIntegerRPM(Math.min(PILOT_RPM, getEffectiveMaxRPM()) / sourceSpeed, sourceSpeed);
    }

    /**
     * Debounces the source direction. A direction counts only while the block has a source and is
     * turning. A change restarts the count at 1, and losing the source resets it to 0.
     */
    private void trackObservedSourceFacing() {
        Direction candidate = null;
        if (hasSource() && getSpeed() != 0.0f) {
            candidate = getSourceFacing();
        }

        if (candidate == this.observedSourceFacing) {
            if (candidate == null) {
                this.observedSourceTicks = 0;
            } else if (this.observedSourceTicks < SOURCE_DIRECTION_CONFIRM_TICKS) {
                this.observedSourceTicks++;
            }
            return;
        }

        this.observedSourceFacing = candidate;
        this.observedSourceTicks = candidate == null ? 0 : 1;
    }

    /**
     * Input from any face other than the input facing is accepted only after holding for
     * SOURCE_DIRECTION_CONFIRM_TICKS, so a brief disturbance during a rebuild does not flag
     * WRONG_INPUT.
     */
    private boolean hasConfirmedSideInput() {
        return this.observedSourceFacing != null
                && this.observedSourceFacing != getInputFacing()
                && this.observedSourceTicks >= SOURCE_DIRECTION_CONFIRM_TICKS;
    }

    public float getEffectiveMaxRPM() {
        return Math.min(MAX_OUTPUT_RPM, this.settings.getMaximumRPM());
    }

    /**
     * Updates the network when one exists, then pulls fresh stress figures into the snapshot and
     * the comparator level.
     */
    public void syncNetworkState() {
        if (this.level == null || this.level.isClientSide()) {
            return;
        }
        if (hasNetwork()) {
            getOrCreateNetwork().updateNetwork();
        }
        refreshNetworkSnapshot();
        updateComparatorOutput();
    }

    private void markDirty() {
        this.dirty = true;
        this.dirtyTimer = 0;
    }

    private void applyModifierChange(float previousLeft, float previousRight) {
        // Does nothing on the client or during a rebuild already in progress. Inside
        // onSpeedChanged it only flags the rebuild, saves and syncs, leaving the actual reattach
        // to processPendingModifierRebuild.
        if (this.level == null || this.level.isClientSide() || this.inModifierChange) {
            return;
        }

        if (this.inNetworkCallback) {
            // Inside a network callback: defer the rebuild to the next tick.
            this.pendingModifierRebuild = true;
            setChanged();
            notifyUpdate();
            return;
        }

        performModifierRebuild();
    }

    private void processPendingModifierRebuild() {
        if (!this.pendingModifierRebuild) {
            return;
        }
        this.pendingModifierRebuild = false;
        performModifierRebuild();
    }

    /**
     * The flag stays set for the whole sequence, so onSpeedChanged triggered by reattaching skips
     * its own adjustments and any nested applyModifierChange returns early. The source observation
     * is reset because reattaching can change the observed source direction. Targets are then
     * recalculated against the rebuilt network.
     */
    private void performModifierRebuild() {
        this.inModifierChange = true;
        try {
            // Reattach to the kinetic network so the new modifiers propagate.
            detachKinetics();
            attachKinetics();
            this.observedSourceFacing = null;
            this.observedSourceTicks = 0;
            syncNetworkState();
            recalculateTargets();
            notifyUpdate();
        } finally {
            this.inModifierChange = false;
        }
    }

    private void refreshNetworkSnapshot() {
        // Reads the inherited stress and capacity fields. Without a network the snapshot is zeroed
        // and not overstressed.
        if (!hasStressNetwork()) {
            storeSnapshot(0.0f, 0.0f, false);
            return;
        }
        storeSnapshot(stress, capacity, isOverStressed());
    }

    private void storeSnapshot(float stressSU, float capacitySU, boolean overstressed) {
        this.lastStressSU = stressSU;
        this.lastCapacitySU = capacitySU;
        this.lastOverstressed = overstressed;
        // For example, 600 SU on 800 SU capacity gives 75 %. Zero capacity gives 0 instead of
        // dividing by zero.
        this.lastStressPercent = capacitySU > 0.0f ? stressSU / capacitySU * 100.0f : 0.0f;
    }

    private void updateComparatorOutput() {
        if (this.level == null || this.level.isClientSide()) {
            return;
        }

        int newLevel = getAnalogOutputSignal();
        if (newLevel == this.lastComparatorLevel) {
            return;
        }

        this.lastComparatorLevel = newLevel;
        // Lets comparators next to the block read the new level from getAnalogOutputSignal.
        this.level.updateNeighbourForOutputSignal(this.worldPosition, getBlockState().getBlock());
    }

    private Direction getInputFacing() {
        return LoadBalancerBlock.getInputFacing(getBlockState());
    }

    private Direction getLeftOutputFacing() {
        return LoadBalancerBlock.getLeftOutputFacing(getBlockState());
    }

    private Direction getRightOutputFacing() {
        return LoadBalancerBlock.getRightOutputFacing(getBlockState());
    }

    @Override
    public void updateFromNetwork(float maxStress, float currentStress, int networkSize) {
        float oldStressSU = this.lastStressSU;
        float oldCapacitySU = this.lastCapacitySU;
        boolean oldOverstressed = this.lastOverstressed;

        super.updateFromNetwork(maxStress, currentStress, networkSize);
        storeSnapshot(currentStress, maxStress, isOverStressed());
        markDirty();
        updateComparatorOutput();

        boolean changed = Float.compare(oldStressSU, this.lastStressSU) != 0
                || Float.compare(oldCapacitySU, this.lastCapacitySU) != 0
                || oldOverstressed != this.lastOverstressed;
        if (changed) {
            // Only sync data here; the network is not rebuilt from inside this callback.
            if (this.level != null && !this.level.isClientSide() && !this.inModifierChange) {
                sendData();
            }
            setChanged();
        }
    }

    @Override
    public void onSpeedChanged(float previousSpeed) {
        this.inNetworkCallback = true;
        try {
            super.onSpeedChanged(previousSpeed);
            if (this.inModifierChange) {
                return;
            }

            if (this.level != null && !this.level.isClientSide()) {
                // A stopped, non-overstressed network is reported as idle.
                if (getSpeed() == 0.0f && !isOverStressed()) {
                    this.topologyStatus = TopologyStatus.NO_SOURCE;
                }
            }

            // Both current and target modifiers are rescaled so each side keeps its previous
            // output RPM under the new source speed, capped by the guarded limits. Only a change
            // in the current modifiers requests a rebuild and restarts the step cooldown.
            float currentSpeed = Math.abs(previousSpeed);
            float sourceSpeed = getSourceSpeed();
            if (sourceSpeed > 0.0f) {
                float baseMaxAllowed = getMaxAllowedModifier(sourceSpeed);
                float currentMaxAllowedLeft = getGuardedMaxAllowedModifier(sourceSpeed, baseMaxAllowed,
                        resolveGuardReferenceOutputRPM(this.lastKnownOutputRPMLeft, sourceSpeed, this.currentModifierLeft));
                float currentMaxAllowedRight = getGuardedMaxAllowedModifier(sourceSpeed, baseMaxAllowed,
                        resolveGuardReferenceOutputRPM(this.lastKnownOutputRPMRight, sourceSpeed, this.currentModifierRight));
                float oldLeft = this.currentModifierLeft;
                float oldRight = this.currentModifierRight;

                this.currentModifierLeft = preserveOutputModifier(this.currentModifierLeft, currentSpeed, sourceSpeed, currentMaxAllowedLeft);
                this.currentModifierRight = preserveOutputModifier(this.currentModifierRight, currentSpeed, sourceSpeed, currentMaxAllowedRight);
                this.targetModifierLeft = preserveOutputModifier(this.targetModifierLeft, currentSpeed, sourceSpeed, currentMaxAllowedLeft);
                this.targetModifierRight = preserveOutputModifier(this.targetModifierRight, currentSpeed, sourceSpeed, currentMaxAllowedRight);

                if (Float.compare(oldLeft, this.currentModifierLeft) != 0
                        || Float.compare(oldRight, this.currentModifierRight) != 0) {
                    applyModifierChange(oldLeft, oldRight);
                    this.stepCooldown = STEP_COOLDOWN_TICKS;
                }
            }

            // Runs even when the source stopped, so the recorded output RPMs drop to zero and the
            // guard fallback takes over.
            rememberLastKnownOutputRPMs(sourceSpeed);
            setChanged();
        } finally {
            this.inNetworkCallback = false;
        }
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        tag.put("LoadBalancerSettings", this.settings.save());
        tag.putFloat("CurrentModifierLeft", this.currentModifierLeft);
        tag.putFloat("CurrentModifierRight", this.currentModifierRight);
        tag.putFloat("TargetModifierLeft", this.targetModifierLeft);
        tag.putFloat("TargetModifierRight", this.targetModifierRight);
        tag.putFloat("LastStressPct", this.lastStressPercent);
        tag.putFloat("LastStressSU", this.lastStressSU);
        tag.putFloat("LastCapacitySU", this.lastCapacitySU);
        tag.putBoolean("LastOverstressed", this.lastOverstressed);
        tag.putFloat("LastLeftStressSU", this.lastLeftStressSU);
        tag.putFloat("LastRightStressSU", this.lastRightStressSU);
        tag.putFloat("LastBaseStressSU", this.lastBaseStressSU);
        tag.putFloat("LastLeftBudgetSU", this.lastLeftBudgetSU);
        tag.putFloat("LastRightBudgetSU", this.lastRightBudgetSU);
        tag.putBoolean("LeftBranchAttached", this.leftBranchAttached);
        tag.putBoolean("RightBranchAttached", this.rightBranchAttached);
        tag.putInt("LastTopologyNodeCount", this.lastTopologyNodeCount);
        tag.putInt("TopologyNodeLimit", this.topologyNodeLimit);
        if (clientPacket) {
            tag.putString("TopologyStatus", this.topologyStatus.name());
        }
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        // Keep the current settings when the tag carries none.
        if (tag.contains("LoadBalancerSettings")) {
            this.settings = LoadBalancerSettings.load(tag.getCompound("LoadBalancerSettings"));
        }
        this.currentModifierLeft = tag.contains("CurrentModifierLeft") ? tag.getFloat("CurrentModifierLeft") : MODIFIER_NEUTRAL;
        this.currentModifierRight = tag.contains("CurrentModifierRight") ? tag.getFloat("CurrentModifierRight") : MODIFIER_NEUTRAL;
        this.targetModifierLeft = tag.contains("TargetModifierLeft") ? tag.getFloat("TargetModifierLeft") : MODIFIER_NEUTRAL;
        this.targetModifierRight = tag.contains("TargetModifierRight") ? tag.getFloat("TargetModifierRight") : MODIFIER_NEUTRAL;
        this.lastStressPercent = tag.getFloat("LastStressPct");
        this.lastStressSU = tag.getFloat("LastStressSU");
        this.lastCapacitySU = tag.getFloat("LastCapacitySU");
        this.lastOverstressed = tag.getBoolean("LastOverstressed");
        this.lastLeftStressSU = tag.getFloat("LastLeftStressSU");
        this.lastRightStressSU = tag.getFloat("LastRightStressSU");
        this.lastBaseStressSU = tag.getFloat("LastBaseStressSU");
        this.lastLeftBudgetSU = tag.getFloat("LastLeftBudgetSU");
        this.lastRightBudgetSU = tag.getFloat("LastRightBudgetSU");
        this.leftBranchAttached = tag.getBoolean("LeftBranchAttached");
        this.rightBranchAttached = tag.getBoolean("RightBranchAttached");
        this.lastTopologyNodeCount = tag.getInt("LastTopologyNodeCount");
        this.topologyNodeLimit = tag.contains("TopologyNodeLimit")
                ? tag.getInt("TopologyNodeLimit")
                : ModConfiguration.COMMON.topologyMaxNodes.get();
        if (clientPacket) {
            // An unknown or empty status name falls back to NO_SOURCE instead of failing the whole
            // read.
            try {
                this.topologyStatus = TopologyStatus.valueOf(tag.getString("TopologyStatus"));
            } catch (Exception ignored) {
                this.topologyStatus = TopologyStatus.NO_SOURCE;
            }
        }
        // Seeding the stored level from the loaded stress percent means the first
        // updateComparatorOutput after loading notifies neighbours only on a real change.
        this.lastComparatorLevel = getAnalogOutputSignal();
        syncSplitDial();
    }

    /**
     * Only OK and NO_BRANCHES are controllable. Every other status makes recalculateTargets park
     * both targets at neutral, and NO_BRANCHES is handled earlier by setting both targets to zero.
     */
    public enum TopologyStatus {
        OK("Ready", true),
        NO_SOURCE("Idle", false),
        NO_BRANCHES("No branches", true),
        SIDE_INPUT("Wrong input", false),
        MERGED_BRANCHES("Merged branches", false),
        BRANCH_SOURCE("Branch source", false),
        TRUNCATED("Topology limit", false);

        private final String displayName;
        private final boolean controllable;

        TopologyStatus(String displayName, boolean controllable) {
            this.displayName = displayName;
            this.controllable = controllable;
        }

        public String getDisplayName() {
            return displayName;
        }

        public boolean isControllable() {
            return controllable;
        }
    }

    /**
     * Result of one branch measurement. Attached comes from the shaft check, measured from whether
     * the branch root is a node in the graph. Capacity is the graph's total, used only when the
     * network snapshot has none.
     */
    private static final class BranchSnapshot {
        private final boolean leftAttached;
        private final boolean rightAttached;
        private final boolean leftMeasured;
        private final boolean rightMeasured;
        private final float leftStress;
        private final float rightStress;
        private final float baseStress;
        private final float totalCapacity;
        private final TopologyStatus status;

        private BranchSnapshot(boolean leftAttached, boolean rightAttached, boolean leftMeasured, boolean rightMeasured,
                float leftStress, float rightStress, float baseStress, float totalCapacity, TopologyStatus status) {
            this.leftAttached = leftAttached;
            this.rightAttached = rightAttached;
            this.leftMeasured = leftMeasured;
            this.rightMeasured = rightMeasured;
            this.leftStress = leftStress;
            this.rightStress = rightStress;
            this.baseStress = baseStress;
            this.totalCapacity = totalCapacity;
            this.status = status;
        }
    }
}

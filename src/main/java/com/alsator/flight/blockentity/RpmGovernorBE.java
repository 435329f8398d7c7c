/*
 * Makes a Create split shaft turn all its faces except the input at a commanded RPM, running on
 * the server. It does this by setting a rotation-speed modifier equal to the target divided by the
 * input speed. One commander, identified by UUID, sets the target with setCommand and keeps
 * ownership with heartbeat. Each tick increments a heartbeat counter and zeroes the target once
 * the counter reaches the timeout. applyRpmStepIfNeeded recomputes the modifier each tick and, at
 * most once per two game ticks, detaches and reattaches the kinetics so the network sees it. Speed
 * callbacks and nested rebuilds only set a pending flag, which tick later services.
 */
package com.alsator.flight.blockentity;

import com.alsator.CreateStats;
import com.alsator.DebugLogging;
import com.alsator.flight.block.RpmGovernorBlock;
import com.simibubi.create.content.kinetics.transmission.SplitShaftBlockEntity;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Split shaft whose non-input faces turn at a commanded RPM. The modifier is derived from the current
 * input speed and applied by rebuilding the block's kinetic connections.
 */
public class RpmGovernorBE extends SplitShaftBlockEntity {
    /**
     * Ticks without a heartbeat after which the owner counts as stale: tick zeroes the target and
     * raises fail-safe, and setCommand accepts a different UUID.
     */
    private static final int OWNER_TIMEOUT_TICKS = 10;
    /**
     * Minimum game-tick gap between two rebuilds, compared against lastModifierRebuildTick in
     * canRebuildNow.
     */
    private static final long MODIFIER_REBUILD_STEP = 2;

    /**
     * Target from the commander, kept within -256..256 by setCommand. It is zeroed on timeout, on
     * release, on a failed rebuild and on a load from disk.
     */
    private int commandedRpm;
    /**
     * Output last applied: the rounded input speed times the modifier, e.g. input 64 with modifier
     * 1.5 gives 96.
     */
    private int appliedRpm;

    @Nullable
    private UUID commanderUuid;
    @Nullable
    private BlockPos commanderPos;
    private int ticksSinceHeartbeat;
    private boolean failSafeActive;

    /**
     * Reentry guards: inModifierRebuild covers the whole detach/reattach and inNetworkCallback
     * covers onSpeedChanged. Either one makes rebuildOutputBranch defer by setting
     * pendingModifierRebuild.
     */
    private boolean inModifierRebuild;
    private boolean inNetworkCallback;
    private boolean pendingModifierRebuild;
    /**
     * Long.MIN_VALUE marks "never rebuilt". canRebuildNow tests for it before subtracting, so the
     * subtraction cannot overflow.
     */
    private long lastModifierRebuildTick = Long.MIN_VALUE;
    @Nullable
    private Direction lastKnownInputFacing;

    private float currentModifier;
    /**
     * Always written together with currentModifier, so the two hold the same value after any
     * rebuild or load.
     */
    private float targetModifier;

    public RpmGovernorBE(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /**
     * The input face returns 1 so the source speed passes through unchanged; every other face
     * returns currentModifier. While no input face is known, every face returns 1.
     */
    @Override
    public float getRotationSpeedModifier(Direction face) {
        Direction inputFacing = getInputFacing();
        if (inputFacing != null && face != inputFacing) {
            return currentModifier;
        }
        return 1f;
    }

    /**
     * Returns the value of the first DirectionProperty named "facing" in the state, or null if the
     * block has none.
     */
    @Nullable
    private static Direction directionFromState(BlockState state) {
        for (Property<?> property : state.getProperties()) {
            if (property instanceof DirectionProperty directionProperty
                && "facing".equals(directionProperty.getName())) {
                return state.getValue(directionProperty);
            }
        }
        return null;
    }

    /**
     * Prefers the live source face and falls back to lastKnownInputFacing when there is no source
     * or its facing is null.
     */
    @Nullable
    private Direction getInputFacing() {
        if (hasSource()) {
            Direction sourceFacing = getSourceFacing();
            if (sourceFacing != null) {
                return sourceFacing;
            }
        }
        return lastKnownInputFacing;
    }

    /**
     * Opposite of the input face, or null when that face is unknown; used here only in the rebuild
     * log line.
     */
    @Nullable
    private Direction getOutputFacing() {
        Direction inputFacing = getInputFacing();
        return inputFacing == null ? null : inputFacing.getOpposite();
    }

    /**
     * Server-side only. A command from another UUID is refused while the current owner's heartbeat
     * is under 10 ticks old. A command from the same owner, or one arriving after the owner goes
     * stale, is accepted and takes ownership. Returns true on acceptance even when nothing
     * changed; the target becomes output only on a later tick.
     */
    public boolean setCommand(BlockPos commanderPos, UUID commanderUuid, int rpm) {
        if (level == null || level.isClientSide || commanderUuid == null) {
            return false;
        }
        if (this.commanderUuid != null && !this.commanderUuid.equals(commanderUuid) && !isOwnerStale()) {
            return false;
        }

        boolean changed = false;
        if (!commanderUuid.equals(this.commanderUuid)) {
            this.commanderUuid = commanderUuid;
            changed = true;
        }
        if (!commanderPos.equals(this.commanderPos)) {
            this.commanderPos = commanderPos;
            changed = true;
        }
        // Any accepted command also counts as a heartbeat and lifts fail-safe.
        this.ticksSinceHeartbeat = 0;
        if (failSafeActive) {
            failSafeActive = false;
            changed = true;
        }

        // Out-of-range values are pinned, e.g. 300 becomes 256 and -400 becomes -256.
        int clamped = clamp(rpm);
        if (clamped != commandedRpm) {
            commandedRpm = clamped;
            changed = true;
            DebugLogging.rpmGovernorInfo(
                    "[RPMGov] command pos={} owner={} ownerPos={} target={} applied={} speed={} sourceFace={} network={}",
                    worldPosition,
                    shortId(commanderUuid),
                    commanderPos,
                    clamped,
                    appliedRpm,
                    fmt(getSpeed()),
                    getInputFacing(),
                    network
            );
        }
        // Syncs and saves only when something observable changed, so repeating the same command
        // sends no packet.
        if (changed) {
            sendData();
            setChanged();
        }
        return true;
    }

    /**
     * Only the current owner may refresh the timer and update its recorded position. A heartbeat
     * never claims ownership, clears fail-safe or restores a target zeroed by timeout; only
     * setCommand does those.
     */
    public boolean heartbeat(BlockPos commanderPos, UUID commanderUuid) {
        if (level == null || level.isClientSide || commanderUuid == null || !commanderUuid.equals(this.commanderUuid)) {
            return false;
        }
        this.commanderPos = commanderPos;
        this.ticksSinceHeartbeat = 0;
        return true;
    }

    /**
     * Ignored unless the given UUID matches the current owner.
     */
    public void releaseOwnership(UUID commanderUuid) {
        if (level == null || level.isClientSide) {
            return;
        }
        if (commanderUuid == null || !commanderUuid.equals(this.commanderUuid)) {
            return;
        }
        clearOwnershipAndZero();
    }

    public int getCommandedRpm() {
        return commandedRpm;
    }

    public int getAppliedRpm() {
        return appliedRpm;
    }

    /**
     * True while the output differs from the target. This happens while a rebuild is throttled or
     * deferred, or when the ±32 modifier cap makes the target unreachable.
     */
    public boolean isRamping() {
        return commandedRpm != appliedRpm;
    }

    @Nullable
    public UUID getCommanderUuid() {
        return commanderUuid;
    }

    @Nullable
    public BlockPos getCommanderPos() {
        return commanderPos;
    }

    public boolean isFailSafeActive() {
        return failSafeActive;
    }

    private boolean isOwnerStale() {
        return ticksSinceHeartbeat >= OWNER_TIMEOUT_TICKS;
    }

    private static int clamp(int rpm) {
        return Math.max(-256, Math.min(256, rpm));
    }

    /**
     * Has two paths. With no source, or an input speed below 1e-4, it drives the output and
     * modifiers to zero with one rebuild. Otherwise it computes the modifier that yields the
     * target and rebuilds only if the rounded output or the modifier differs. A throttled call
     * sets pendingModifierRebuild so tick retries it.
     */
    private void applyRpmStepIfNeeded() {
        float inputSpeed = getSpeed();
        // Refreshes the remembered input face before a rebuild can remove the source.
        if (hasSource()) {
            lastKnownInputFacing = getSourceFacing();
        }
        if (Math.abs(inputSpeed) < 1.0E-4f || !hasSource()) {
            if ((appliedRpm != 0 || currentModifier != 0f || targetModifier != 0f)) {
                int oldRpm = appliedRpm;
                float oldModifier = currentModifier;
                if (!canRebuildNow()) {
                    pendingModifierRebuild = true;
                    return;
                }
                if (rebuildOutputBranch(oldRpm, 0, oldModifier, 0f, "no-source")) {
                    updateVisualState();
                    sendData();
                    setChanged();
                }
            }
            return;
        }

        float desiredModifier = computeModifierForOutput(commandedRpm, inputSpeed);
        // Example: a target of 100 at input 32 gives modifier 3.125 and output round(32 × 3.125) =
        // 100. At input 2 the modifier caps at 32, so the output is only 64.
        int desiredApplied = Math.round(inputSpeed * desiredModifier);
        if (desiredApplied != appliedRpm || desiredModifier != currentModifier) {
            if (!canRebuildNow()) {
                pendingModifierRebuild = true;
                return;
            }
            if (rebuildOutputBranch(appliedRpm, desiredApplied, currentModifier, desiredModifier, "step")) {
                updateVisualState();
                sendData();
                setChanged();
            }
        }
    }

    /**
     * With a step of 2, a rebuild at game tick 100 allows the next one at tick 102.
     */
    private boolean canRebuildNow() {
        if (level == null) {
            return false;
        }
        long gameTime = level.getGameTime();
        return lastModifierRebuildTick == Long.MIN_VALUE || gameTime - lastModifierRebuildTick >= MODIFIER_REBUILD_STEP;
    }

    /**
     * Moves current toward target by at most maxStep (at least 1) without overshooting: (5, 10, 3)
     * gives 8 and (9, 10, 3) gives 10.
     */
    private static int stepTowards(int current, int target, int maxStep) {
        int step = Math.max(1, maxStep);
        if (current < target) {
            return Math.min(target, current + step);
        }
        if (current > target) {
            return Math.max(target, current - step);
        }
        return current;
    }

    /**
     * Output divided by input, bounded to ±32; a near-zero input or a non-finite ratio gives 0. A
     * negative result reverses direction, e.g. -128 at 64 gives -2. A target of 256 at input 4
     * would be 64 and caps at 32.
     */
    private static float computeModifierForOutput(int outputRpm, float inputSpeed) {
        if (Math.abs(inputSpeed) < 1.0E-4f) {
            return 0f;
        }
        float modifier = outputRpm / inputSpeed;
        if (!Float.isFinite(modifier)) {
            return 0f;
        }
        if (modifier > 32f) {
            return 32f;
        }
        if (modifier < -32f) {
            return -32f;
        }
        return modifier;
    }

    /**
     * Returns true only when the rebuild completes. Inside a speed callback or another rebuild it
     * refuses and defers. While it runs, its guard makes speed changes caused by the reattach
     * defer rather than re-enter.
     */
    private boolean rebuildOutputBranch(int oldRpm, int newRpm, float oldModifier, float newModifier, String reason) {
        if (level == null || level.isClientSide) {
            return false;
        }
        if (inNetworkCallback) {
            pendingModifierRebuild = true;
            return false;
        }
        if (inModifierRebuild) {
            pendingModifierRebuild = true;
            return false;
        }
        inModifierRebuild = true;
        try {
            // Faces, network id and speed are captured before the detach changes them; they feed
            // only the log line.
            Direction sourceFacing = getInputFacing();
            Direction outputFacing = getOutputFacing();
            Long oldNetwork = this.network;
            float inputSpeed = getSpeed();

            // Detach and reattach so the kinetic network picks up the new modifier.
            detachKinetics();
            removeSource();
            // The new values are set between detach and attach, so the reattach reads the new
            // modifier through getRotationSpeedModifier.
            appliedRpm = newRpm;
            currentModifier = newModifier;
            targetModifier = newModifier;
            attachKinetics();

            // The throttle timestamp is stamped only after a successful attach.
            lastModifierRebuildTick = level.getGameTime();
            DebugLogging.rpmGovernorInfo(
                    "[RPMGov] rebuild pos={} reason={} rpm {}->{} mod {}->{} speed={} sourceFace={} outputFace={} network={}",
                    worldPosition,
                    reason,
                    oldRpm,
                    newRpm,
                    fmt(oldModifier),
                    fmt(newModifier),
                    fmt(inputSpeed),
                    sourceFacing,
                    outputFacing,
                    oldNetwork
            );
            return true;
        } catch (RuntimeException e) {
            // On failure, zeroes the target, output and modifiers and raises fail-safe. The
            // timestamp is also stamped, so the next attempt still waits the throttle gap.
            commandedRpm = 0;
            appliedRpm = 0;
            currentModifier = 0f;
            targetModifier = 0f;
            failSafeActive = true;
            lastModifierRebuildTick = level.getGameTime();
            CreateStats.LOGGER.error(
                    "[RPMGov] rebuild failed pos={} reason={} oldRpm={} newRpm={} oldMod={} newMod={}, zeroing governor",
                    worldPosition,
                    reason,
                    oldRpm,
                    newRpm,
                    fmt(oldModifier),
                    fmt(newModifier),
                    e
            );
            // Reattaches with a zero modifier; a second failure is logged instead of thrown, so
            // the block keeps ticking.
            try {
                attachKinetics();
            } catch (RuntimeException attachError) {
                CreateStats.LOGGER.error("[RPMGov] zero reattach failed pos={}", worldPosition, attachError);
            }
            updateVisualState();
            sendData();
            setChanged();
            return false;
        } finally {
            // Runs on success, on failure and on every return, so the guard never stays set.
            inModifierRebuild = false;
        }
    }

    /**
     * Drops the owner and zeroes the target, then runs a step right away. The output therefore
     * goes to 0 now if the throttle allows, or is left pending otherwise. Fail-safe is cleared
     * because a release is deliberate, not a timeout.
     */
    private void clearOwnershipAndZero() {
        boolean hadOwner = commanderUuid != null || commanderPos != null;
        commanderUuid = null;
        commanderPos = null;
        boolean changed = false;
        // A nonzero output alone also counts as changed, so the visual state is refreshed.
        if (commandedRpm != 0 || appliedRpm != 0) {
            commandedRpm = 0;
            changed = true;
        }
        applyRpmStepIfNeeded();
        ticksSinceHeartbeat = 0;
        failSafeActive = false;
        if (changed || hadOwner) {
            updateVisualState();
            sendData();
        }
        setChanged();
    }

    /**
     * IDLE when unowned or at zero output, ACTIVE otherwise. The block state is written with flag
     * 2 only when it differs, and skipped if the block is not an RpmGovernorBlock.
     */
    private void updateVisualState() {
        if (level == null || level.isClientSide) {
            return;
        }
        BlockState state = getBlockState();
        if (!(state.getBlock() instanceof RpmGovernorBlock)) {
            return;
        }
        RpmGovernorBlock.VisualState target = commanderUuid == null || appliedRpm == 0
                ? RpmGovernorBlock.VisualState.IDLE
                : RpmGovernorBlock.VisualState.ACTIVE;
        if (state.getValue(RpmGovernorBlock.VISUAL_STATE) != target) {
            level.setBlock(worldPosition, state.setValue(RpmGovernorBlock.VISUAL_STATE, target), 2);
        }
    }

    /**
     * Order matters: the timeout check first, then a step, then one retry of a deferred rebuild.
     * On timeout the owner is kept but the target goes to 0. The same owner's heartbeats can then
     * refresh the timer, but the target stays 0 until a new setCommand.
     */
    @Override
    public void tick() {
        super.tick();
        if (level == null || level.isClientSide) {
            return;
        }

        if (commanderUuid != null) {
            ticksSinceHeartbeat++;
            if (ticksSinceHeartbeat >= OWNER_TIMEOUT_TICKS) {
                boolean oldFailSafe = failSafeActive;
                failSafeActive = true;
                boolean changed = false;
                if (commandedRpm != 0) {
                    commandedRpm = 0;
                    changed = true;
                }
                if (changed || !oldFailSafe) {
                    sendData();
                    setChanged();
                }
            }
        }

        applyRpmStepIfNeeded();
        // Consumes pending requests from onSpeedChanged or from a throttled first call. If the
        // first call just rebuilt, the throttle is closed and the request waits for a later tick.
        if (pendingModifierRebuild && canRebuildNow()) {
            pendingModifierRebuild = false;
            applyRpmStepIfNeeded();
        }
    }

    @Override
    public void initialize() {
        super.initialize();
        if (level != null && !level.isClientSide) {
            updateVisualState();
        }
    }

    /**
     * The owner goes into both saves and client packets; the output and fail-safe go only into
     * client packets. The target is never written.
     */
    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        if (commanderUuid != null) {
            tag.putUUID("CommanderUuid", commanderUuid);
        }
        if (commanderPos != null) {
            tag.putInt("CommanderX", commanderPos.getX());
            tag.putInt("CommanderY", commanderPos.getY());
            tag.putInt("CommanderZ", commanderPos.getZ());
        }
        if (clientPacket) {
            tag.putInt("AppliedRpm", appliedRpm);
            tag.putBoolean("FailSafe", failSafeActive);
        }
    }

    /**
     * A disk load keeps the owner but resets the target, output, modifiers and fail-safe to zero.
     * The governor therefore restarts idle until its commander sends a new command, and the zeroed
     * counter gives that owner 10 ticks. Client packets update only the output and fail-safe.
     */
    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        commanderUuid = tag.hasUUID("CommanderUuid") ? tag.getUUID("CommanderUuid") : null;
        commanderPos = tag.contains("CommanderX")
                ? new BlockPos(tag.getInt("CommanderX"), tag.getInt("CommanderY"), tag.getInt("CommanderZ"))
                : null;

        if (clientPacket) {
            appliedRpm = tag.getInt("AppliedRpm");
            failSafeActive = tag.getBoolean("FailSafe");
        } else {
            commandedRpm = 0;
            appliedRpm = 0;
            ticksSinceHeartbeat = 0;
            failSafeActive = false;
            currentModifier = 0f;
            targetModifier = 0f;
        }
    }

    /**
     * Sets the callback window so any rebuild reached from the superclass handling defers. It then
     * records the input face and requests a recompute on the next tick, unless the change came
     * from this block's own rebuild.
     */
    @Override
    public void onSpeedChanged(float previousSpeed) {
        inNetworkCallback = true;
        try {
            super.onSpeedChanged(previousSpeed);
            if (level == null || level.isClientSide) {
                return;
            }
            if (hasSource()) {
                lastKnownInputFacing = getSourceFacing();
            }
            DebugLogging.rpmGovernorInfo(
                    "[RPMGov] speed changed pos={} prev={} now={} sourceFace={} command={} applied={} mod={} network={}",
                    worldPosition,
                    fmt(previousSpeed),
                    fmt(getSpeed()),
                    getInputFacing(),
                    commandedRpm,
                    appliedRpm,
                    fmt(currentModifier),
                    network
            );
            if (!inModifierRebuild) {
                pendingModifierRebuild = true;
            }
        } finally {
            inNetworkCallback = false;
        }
    }

    /**
     * The first 8 characters of the UUID string, or "null"; used in log lines.
     */
    private static String shortId(UUID uuid) {
        return uuid == null ? "null" : uuid.toString().substring(0, 8);
    }

    /**
     * Formats to three decimal places for log lines.
     */
    private static String fmt(float value) {
        return String.format("%.3f", value);
    }

    /**
     * Appends a title, the applied RPM, the owner's short id or an unowned line, and a fail-safe
     * line when active. Returns true so the goggle overlay shows them.
     */
    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        super.addToGoggleTooltip(tooltip, isPlayerSneaking);

        tooltip.add(Component.literal(" ")
                .append(Component.translatable("block.create_stats.rpm_governor.goggle.title").withStyle(ChatFormatting.GRAY)));
        tooltip.add(Component.literal("    ")
                .append(Component.translatable("block.create_stats.rpm_governor.goggle.applied", appliedRpm)
                        .withStyle(ChatFormatting.AQUA)));

        if (commanderUuid != null) {
            String ownerShort = commanderUuid.toString().substring(0, 8);
            tooltip.add(Component.literal("    ")
                    .append(Component.translatable("block.create_stats.rpm_governor.goggle.owned_by", ownerShort)
                            .withStyle(ChatFormatting.DARK_AQUA)));
        } else {
            tooltip.add(Component.literal("    ")
                    .append(Component.translatable("block.create_stats.rpm_governor.goggle.unowned")
                            .withStyle(ChatFormatting.DARK_GRAY)));
        }

        if (failSafeActive) {
            tooltip.add(Component.literal("    ")
                    .append(Component.translatable("block.create_stats.rpm_governor.goggle.failsafe")
                            .withStyle(ChatFormatting.RED)));
        }
        return true;
    }
}

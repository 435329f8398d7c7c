/*
 * Gear shift block entity whose output speed is set by a redstone-chosen stage rather than a fixed
 * ratio. Each server tick reads the strongest neighbour signal as targetStage, and once any
 * cooldown has expired applyTargetStage turns it into currentModifier: the ratio at which source
 * RPM times the modifier lands on that stage's entry in STAGE_TARGET_RPMS, with stage 0 passing
 * through at 1.0. getRotationSpeedModifier applies that ratio to every face except the input, so a
 * new ratio needs a detach/attach of the kinetics. A change raised inside onSpeedChanged is
 * flagged and replayed on the next tick, while inModifierChange stops a rebuild from starting
 * another. The tick also eases dial values and refreshes the block state and comparator output.
 */
package com.alsator.blockentity;

import com.alsator.block.SmartGearshiftBlock;
import com.simibubi.create.content.kinetics.transmission.SplitShaftBlockEntity;

import net.createmod.catnip.theme.Color;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class SmartGearshiftBE extends SplitShaftBlockEntity {
    /**
     * Output ceiling shared by the modifier cap, the RPM snapping, the transmitted-speed limit and
     * dial normalization.
     */
    private static final float MAX_STAGE_RPM = 256.0F;
    /** Multiplier representing neutral gearing (1:1 — no speed change). */
    private static final float MODIFIER_NEUTRAL = 1.0F;
    /**
     * Minimum allowed modifier when computing targetKineticSpeed = source * modifier.
     * Kept very small so the gearbox can throttle extremely low RPMs,
     * while still avoiding zero/negative ratios.
     */
    private static final float MODIFIER_EPSILON = 0.0001F;
    /** Game ticks to wait between successive stage steps (prevents rapid modifier oscillation). */
    private static final int STAGE_COOLDOWN_TICKS = 10;
    /**
     * Stage n uses entry n−1, so stage 1 targets 8 RPM and stage 15 targets 256. The 15 entries
     * cover the whole 1–15 redstone range.
     */
    private static final int[] STAGE_TARGET_RPMS = {
        8, 16, 32, 48, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256
    };

    /** Gearshift stage -> comparator level (0-15), driven only by redstone input. */
    private int targetStage;
    /**
     * Stage whose modifier is actually in force. It trails targetStage while the cooldown runs and
     * doubles as the comparator output.
     */
    private int currentStage;
    private int lastRedstoneSignal;
    /**
     * Speed multiplier applied to the kinetic source.
     * &gt; 1 = boost, 1 = neutral, 0 &lt; x &lt; 1 = throttle.
     * Initialized to 1.0 (neutral) so the gear starts in pass-through mode.
     */
    private float currentModifier = MODIFIER_NEUTRAL;

    /**
     * Cached input facing, used when no live source facing is available.
     * Cleared when the source is removed.
     */
    private Direction lastKnownInputFacing;
    /** Ticks remaining before the next stage change may be applied. */
    private int stageCooldown;
    /**
     * Level last reported to neighbours, kept so they are only notified when the level changes.
     */
    private int lastComparatorLevel;
    /**
     * Re-entrancy guard for applyModifierChange(). When true, the caller is
     * already inside a detach/attach cycle and must not start a nested one.
     */
    private boolean inModifierChange;
    /**
     * True while Create's network propagation is invoking our
     * onSpeedChanged() callback. Set before super.onSpeedChanged(speed)
     * and cleared after. Used to defer modifier-change rebuilds to tick().
     */
    private boolean pendingModifierRebuildUnused_placeholder_do_not_use;
    private boolean inNetworkCallback;
    /**
     * One-shot flag set by applyModifierChange() when called during a
     * network callback; the deferred rebuild then runs in tick().
     */
    private boolean pendingModifierRebuild;

    /**
     * Dial target: normalized transmitted speed (0..1),
     * recomputed each tick from the displayed output RPM.
     */
    public float dialTarget;
    /**
     * Smoothed dial value (0..1). Lerped toward {@link #dialTarget}
     * every tick so gauge steps ease slowly; purely cosmetic, never
     * feeding simulation math.
     */
    public float dialState;
    /**
     * Previous-tick dial value. Kept so the renderer can lerp
     * between {@code prevDialState} and {@code dialState} for sub-tick smoothing.
     */
    public float prevDialState;
    /** Dial accent color derived from the normalized output speed. */
    public int dialColor;

    public SmartGearshiftBE(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /**
     * Per-side gearing modifier. The input side stays at 1.0; every other
     * side gets the current modifier, capped so the output never exceeds
     * {@link #MAX_STAGE_RPM}.
     */
    @Override
    public float getRotationSpeedModifier(Direction face) {
        // Until an input side is known, every face runs 1:1.
        Direction connectedShaft = getEffectiveInputFacing();
        if (connectedShaft == null) {
            return 1.0F;
        }
        if (face == connectedShaft) {
            return 1.0F;
        }
        // Caps against the current theoretical speed, so a modifier computed for an older source
        // speed still cannot exceed 256 RPM. For example, at 64 RPM with modifier 8 the result is
        // min(8, 256/64) = 4.
        float sourceSpeed = Math.abs(getTheoreticalSpeed());
        if (sourceSpeed > 0.0F) {
            float maxAllowed = MAX_STAGE_RPM / sourceSpeed;
            return Math.min(currentModifier, maxAllowed);
        }
        return currentModifier;
    }

    /**
     * Returns the input facing used for the current kinetic contract.
     *
     * <p>Prefers Create's live source once it exists, falling back to the
     * saved {@link #lastKnownInputFacing}.
     */
    private Direction getEffectiveInputFacing() {
        if (hasSource()) {
            Direction liveSource = getSourceFacing();
            if (liveSource != null) {
                return liveSource;
            }
        }
        // No live source facing, so the cached side is used; it is null when no source has been
        // seen or after a source was removed.
        return lastKnownInputFacing;
    }

    @Override
    public void tick() {
        super.tick();

        // Runs before the client check so client and server both keep the dial eased.
        updateDialVisuals();

        if (level == null || level.isClientSide) {
            return;
        }

        // Track the live input side; when it changes, recompute the modifier
        // for the new source.
        if (hasSource()) {
            Direction liveSourceFacing = getSourceFacing();
            if (liveSourceFacing != null) {
                // A first sighting only records the side. A recompute happens only when a known
                // side switches to another.
                if (lastKnownInputFacing == null) {
                    lastKnownInputFacing = liveSourceFacing;
                } else if (liveSourceFacing != lastKnownInputFacing) {
                    lastKnownInputFacing = liveSourceFacing;
                    recomputeModifierForCurrentSource();
                }
            }
        }
        // Counts down before the stage check, so a stage change can apply on the tenth tick after
        // the last rebuild.
        if (stageCooldown > 0) {
            stageCooldown--;
        }
        // Deferred rebuilds from onSpeedChanged run here, outside Create's propagation, before
        // this tick can queue a new change.
        processPendingModifierRebuild();
        int rs = Mth.clamp(level.getBestNeighborSignal(worldPosition), 0, 15);
        if (rs != lastRedstoneSignal) {
            lastRedstoneSignal = rs;
            // Saving and syncing only happen when the target itself changes.
            if (targetStage != rs) {
                targetStage = rs;
                setChanged();
                sendData();
            }
        }
        // The stage jumps straight to the target: a signal going from 0 to 15 applies stage 15 at
        // once. The cooldown only limits how often that can happen.
        if (targetStage != currentStage && stageCooldown <= 0) {
            applyTargetStage();
        }
        // Runs after any stage change so the block state and comparator reflect it in the same
        // tick.
        updateBlockStateVisuals();
        updateComparatorOutput();
    }

    private void updateDialVisuals() {
        dialTarget = computeDialTarget();
        dialColor = computeDialColor(dialTarget);
        prevDialState = dialState;
        // Closes one eighth of the remaining gap per tick, so a step from 0 to 1 is about half
        // done after 5 ticks. The snap below 0.0005 ends the otherwise endless approach.
        dialState += (dialTarget - dialState) * 0.125F;
        if (Math.abs(dialTarget - dialState) < 0.0005F) {
            dialState = dialTarget;
        }
    }

    private float computeDialTarget() {
        float out = getDisplayedOutputSpeed();
        // For example, 128 RPM maps to 0.5 and anything at or above 256 to 1.
        return Mth.clamp(out / MAX_STAGE_RPM, 0.0F, 1.0F);
    }

    /** Blue-to-green below half of max RPM, amber-to-red above; 0 when stopped. */
    private int computeDialColor(float normalized) {
        if (normalized <= 0.0F) return 0;
        if (normalized < 0.5F) {
            // Each half of the range is stretched to a full 0–1 blend factor: normalized × 2 below
            // half, normalized × 2 − 1 above it.
            return Color.mixColors(0x3F7BFF, 0x42C7A5, normalized * 2.0F);
        }
        return Color.mixColors(0xD9A441, 0xD8572A, normalized * 2.0F - 1.0F);
    }

    private void applyTargetStage() {
        float src = getSourceSpeed();
        float prev = currentModifier;
        // The stage is recorded even when no rebuild follows, so a later nonzero source speed is
        // matched to it in onSpeedChanged.
        currentStage = targetStage;
        currentModifier = getModifierForStage(currentStage, src);

        // With no moving source, or with an unchanged ratio, there is nothing to rebuild, so the
        // state is only saved and synced. No cooldown starts, so the next change can follow
        // immediately.
        if (src <= 0.0F || !hasSource() || Float.compare(prev, currentModifier) == 0) {
            setChanged();
            sendData();
            return;
        }

        applyModifierChange(prev);
        // The cooldown starts only after a real kinetic change.
        stageCooldown = STAGE_COOLDOWN_TICKS;
    }

    /**
     * Recomputes the stage modifier for the current source speed after the
     * input side has changed, rebuilding the kinetics if it differs.
     */
    private void recomputeModifierForCurrentSource() {
        if (level == null || level.isClientSide) {
            return;
        }
        float src = getSourceSpeed();
        // With a stopped source the existing modifier is kept, because getModifierForStage would
        // only return neutral.
        if (src <= 0.0F) {
            return;
        }
        float newModifier = getModifierForStage(currentStage, src);
        if (Float.compare(newModifier, currentModifier) != 0) {
            float prev = currentModifier;
            currentModifier = newModifier;
            applyModifierChange(prev);
            stageCooldown = STAGE_COOLDOWN_TICKS;
        }
    }

    public int getTargetStage() {
        return targetStage;
    }

    public int getCurrentStage() {
        return currentStage;
    }

    public float getCurrentModifier() {
        return currentModifier;
    }

    public float getSourceSpeed() {
        // Magnitude only, so rotation direction never affects stage math.
        return Math.abs(getTheoreticalSpeed());
    }

    /** Output RPM the receiving shaft will actually see, including stress knock-out. */
    public float getTransmittedSpeed() {
        float src = getSourceSpeed();
        // A stopped or overstressed network transmits nothing, whatever the stage.
        if (src <= 0.0F || isOverStressed()) {
            return 0.0F;
        }
        // Stage 0 passes the source through without the 256 cap; a 300 RPM input reports 300,
        // which the dial clamps to 1.
        if (currentStage == 0) {
            return src;
        }
        // For example, a 64 RPM source at stage 9 (128 RPM) has modifier 2.0 and transmits 128.
        return Math.min(MAX_STAGE_RPM, src * currentModifier);
    }

    /** Alias used for the dial; identical to {@link #getTransmittedSpeed()}. */
    public float getDisplayedOutputSpeed() {
        return getTransmittedSpeed();
    }

    public boolean isBoosting() {
        // Tolerance bands keep a modifier that rounds near 1.0 in the neutral visual state.
        return currentModifier > 1.0001F;
    }

    public boolean isThrottling() {
        return currentModifier < 0.9999F;
    }

    public int getAnalogOutputSignal() {
        return Mth.clamp(currentStage, 0, 15);
    }

    // --- Network refresh coordination -------------------------------------
    // syncKineticState() is called after every modifier change so the
    // network is updated, and a plain setChanged()+sendData() refreshes
    // comparators/renderers.
    public void syncKineticState() {
        if (level == null || level.isClientSide) {
            return;
        }
        // The network is only updated when one is attached; the comparator and client sync happen
        // either way.
        if (hasNetwork()) {
            getOrCreateNetwork().updateNetwork();
        }
        updateComparatorOutput();
        setChanged();
        sendData();
    }

    @Override
    public void onSpeedChanged(float previousSpeed) {
        // Any modifier-change rebuild triggered below happens from inside
        // Create's network propagation and is deferred to tick().
        inNetworkCallback = true;
        try {
            super.onSpeedChanged(previousSpeed);

            // The zero-speed cases are told apart: a zero from our own detach/attach, a zero from
            // an overstressed network, or a zero because the source is gone.
            if (getSpeed() == 0.0F) {
                // Ignore the intermediate zero speed of our own
                // detach/attach cycle.
                if (inModifierChange) {
                    return;
                }
                if (isOverStressed()) {
                    // Stress-induced cutoff: preserve the configured
                    // stage and modifier.
                    if (level != null && !level.isClientSide) {
                        sendData();
                    }
                    setChanged();
                    return;
                }
                // Source removed: clear the cached input facing so a new
                // source is picked up fresh.
                lastKnownInputFacing = null;
                if (level != null && !level.isClientSide) {
                    sendData();
                }
                setChanged();
                return;
            }

            // Skip when we're inside our own modifier-change cycle;
            // otherwise recompute the modifier from the live source speed.
            if (inModifierChange) {
                return;
            }
            // A new source speed changes the ratio needed for the same stage. For example, going
            // from 32 to 64 RPM at stage 9 (128 RPM) moves the modifier from 4 to 2. Because
            // inNetworkCallback is set, applyModifierChange only flags the rebuild here, yet the
            // cooldown still starts now.
            float src = getSourceSpeed();
            float newModifier = getModifierForStage(currentStage, src);
            if (Float.compare(newModifier, currentModifier) != 0) {
                float prev = currentModifier;
                currentModifier = newModifier;
                applyModifierChange(prev);
                stageCooldown = STAGE_COOLDOWN_TICKS;
            }
            if (level != null && !level.isClientSide) {
                sendData();
            }
            setChanged();
        } finally {
            // Cleared in finally, so every early return inside the try also resets the flag.
            inNetworkCallback = false;
        }
    }

    /**
     * Stages above 15 clamp to 256 RPM; stage 0 or below means no target.
     */
    public static int getTargetRPMForStage(int stage) {
        if (stage <= 0) {
            return 0;
        }
        int idx = Mth.clamp(stage, 1, STAGE_TARGET_RPMS.length);
        return STAGE_TARGET_RPMS[idx - 1];
    }

    /**
     * Example: stage 4 (48 RPM) at 100 RPM gives 0.48, which is under the 2.56 cap and snaps to
     * 48/100. At 3 RPM, stage 15 gives 256/3 ≈ 85.33, which equals the cap and rounds back to 256
     * RPM.
     */
    private float getModifierForStage(int stage, float src) {
        if (stage <= 0 || src <= 0.0F) {
            return MODIFIER_NEUTRAL;
        }
        float rawModifier = getTargetRPMForStage(stage) / src;
        // The lower bound keeps the ratio positive. Since every target is at least 8 RPM, it only
        // matters for sources above 80,000 RPM.
        float clampedModifier = Mth.clamp(rawModifier, MODIFIER_EPSILON, getMaxAllowedModifier(stage, src));
        return snapToIntegerRPM(clampedModifier, src);
    }

    /** Largest modifier that keeps targetKineticSpeed within MAX_STAGE_RPM. */
    private float getMaxAllowedModifier(int stage, float src) {
        if (stage <= 0 || src <= 0.0F) {
            return MODIFIER_NEUTRAL;
        }
        // For example, a 512 RPM source allows at most 0.5.
        return Math.max(MODIFIER_EPSILON, MAX_STAGE_RPM / src);
    }

    /** Snap modifier so src * modifier resolves to a whole RPM between 1 and MAX_STAGE_RPM. */
    private float snapToIntegerRPM(float modifier, float src) {
        // Sources below 1 RPM skip snapping and keep the clamped ratio.
        if (src < 1.0F) {
            return modifier;
        }
        int targetRounded = Math.round(src * modifier);
        // Rounding then clamping keeps the output between 1 and 256 whole RPM. For example, at 7
        // RPM with modifier 8/7, round(8) = 8, giving back 8/7.
        targetRounded = Mth.clamp(targetRounded, 1, (int) MAX_STAGE_RPM);
        return targetRounded / src;
    }

    /**
     * Rebuilds the kinetic graph after a modifier change.
     *
     * <p>When already inside a network callback (e.g. from onSpeedChanged),
     * the rebuild is deferred to {@link #tick()}.
     */
    private void applyModifierChange(float previousModifier) {
        if (level == null || level.isClientSide) {
            return;
        }
        // Nested calls during a rebuild are no-ops.
        if (inModifierChange) {
            return;
        }
        // Inside a network callback: mark for a deferred rebuild in tick().
        if (inNetworkCallback) {
            // A rebuild cannot run during propagation, so only the flag is set. notifyUpdate still
            // pushes the new modifier to clients before the graph is rebuilt.
            pendingModifierRebuild = true;
            setChanged();
            notifyUpdate();
            return;
        }
        performModifierRebuild();
    }

    /**
     * Called from {@link #tick()} to complete a deferred modifier
     * rebuild. One-shot: flag resets immediately.
     */
    private void processPendingModifierRebuild() {
        if (!pendingModifierRebuild) {
            return;
        }
        // The flag is cleared before the rebuild, so each request runs exactly once.
        pendingModifierRebuild = false;
        performModifierRebuild();
    }

    /**
     * Non-reentrant rebuild of the kinetic graph.
     */
    private void performModifierRebuild() {
        // While this is set, the onSpeedChanged calls that detach and attach cause return early,
        // and applyModifierChange does nothing.
        inModifierChange = true;
        try {
            // Detach tears the shaft out of its network; attachKinetics
            // then rebuilds it with the new modifier.
            detachKinetics();
            // Detach must come first so the shaft rejoins with the ratios getRotationSpeedModifier
            // now returns.
            attachKinetics();
            syncKineticState();
            notifyUpdate();
        } finally {
            // Reset in finally so a failing rebuild cannot leave the entity ignoring all later
            // changes.
            inModifierChange = false;
        }
    }

    // --- block rendering helpers -------------------------------------------

    private Direction getOutputFacing() {
        Direction input = getEffectiveInputFacing();
        return input != null ? input.getOpposite() : null;
    }

    private void updateBlockStateVisuals() {
        if (level == null || level.isClientSide) {
            return;
        }
        SmartGearshiftBlock.VisualState visual = getVisualState();
        // The block is only set when the visual state differs, which avoids a full block update on
        // every tick.
        if (getBlockState().getValue(SmartGearshiftBlock.VISUAL_STATE) != visual) {
            level.setBlock(
                worldPosition,
                getBlockState().setValue(SmartGearshiftBlock.VISUAL_STATE, visual),
                Block.UPDATE_ALL
            );
            // Neighbours and comparators are told about the changed block state.
            level.updateNeighborsAt(worldPosition, getBlockState().getBlock());
            level.updateNeighbourForOutputSignal(worldPosition, getBlockState().getBlock());
        }
    }

    private SmartGearshiftBlock.VisualState getVisualState() {
        if (isBoosting()) {
            return SmartGearshiftBlock.VisualState.BOOST;
        }
        if (isThrottling()) {
            return SmartGearshiftBlock.VisualState.THROTTLE;
        }
        return SmartGearshiftBlock.VisualState.NEUTRAL;
    }

    private void updateComparatorOutput() {
        if (level == null || level.isClientSide) {
            return;
        }
        int nextLevel = getAnalogOutputSignal();
        if (nextLevel != lastComparatorLevel) {
            lastComparatorLevel = nextLevel;
            level.updateNeighbourForOutputSignal(worldPosition, getBlockState().getBlock());
        }
    }

    // --- persistence ---------------------------------------------------------

    @Override
    protected void write(CompoundTag compound, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(compound, registries, clientPacket);
        // dialState and prevDialState are not written, so a receiver keeps its own smoothed value
        // and eases toward the synced target.
        compound.putInt("TargetStage", targetStage);
        compound.putInt("CurrentStage", currentStage);
        compound.putInt("LastRedstoneSignal", lastRedstoneSignal);
        compound.putFloat("CurrentModifier", currentModifier);
        compound.putFloat("DialTarget", dialTarget);
        compound.putInt("DialColor", dialColor);
        // The facing is only written when known. Because read leaves the field alone when the key
        // is absent, a packet without it never clears a cached side.
        if (lastKnownInputFacing != null) {
            compound.putInt("InputFacing", lastKnownInputFacing.get3DDataValue());
        }
    }

    @Override
    protected void read(CompoundTag compound, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(compound, registries, clientPacket);
        // Clamping keeps stages from out-of-range saved data within the redstone range.
        targetStage = Mth.clamp(compound.getInt("TargetStage"), 0, 15);
        currentStage = Mth.clamp(compound.getInt("CurrentStage"), 0, 15);
        lastRedstoneSignal = Mth.clamp(compound.getInt("LastRedstoneSignal"), 0, 15);
        // A missing key loads as neutral.
        currentModifier = compound.contains("CurrentModifier")
            ? compound.getFloat("CurrentModifier")
            : MODIFIER_NEUTRAL;
        // Stage 0 is always neutral; any active stage must have a
        // positive modifier.
        if (currentStage > 0) {
            currentModifier = Math.max(MODIFIER_EPSILON, currentModifier);
        } else {
            currentModifier = MODIFIER_NEUTRAL;
        }
        dialTarget = compound.getFloat("DialTarget");
        dialColor = compound.getInt("DialColor");
        if (compound.contains("InputFacing")) {
            lastKnownInputFacing = Direction.from3DDataValue(compound.getInt("InputFacing"));
        }
        // Seeded from the loaded stage so the first tick does not notify neighbours of an
        // unchanged level.
        lastComparatorLevel = getAnalogOutputSignal();
    }
}

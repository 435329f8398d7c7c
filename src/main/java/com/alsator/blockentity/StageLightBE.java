/*
 * Models a mounted spotlight whose beam is aimed by two angles, pan and tilt, measured off its
 * facing axis. Operator setters clamp each value and call markUpdated, which saves the block and
 * pushes its data to clients; the LIT block-state property switches the light on and off
 * separately. Each server tick first asks the FE consumer for power. With power, it steers the
 * gimbal toward a locked entity or ship by inverting computeBeamDirection, and keeps an invisible
 * light block at the cell where the beam lands. Redstone on the tangent sides overrides the
 * hand-set angles and hands them back on release, and every setting round-trips through clamped
 * NBT.
 */
package com.alsator.blockentity;

import com.alsator.block.ProjectedLightBlock;
import com.alsator.block.StageLightBlock;
import com.alsator.dynlight.ClientLightOwners;
import com.alsator.flight.bridge.SableBridge;
import com.alsator.power.FeConsumer;
import com.alsator.power.FePowerFx;
import com.alsator.power.FeProfiles;
import com.alsator.power.IFeConsumer;
import com.alsator.registry.ModBlocks;
import com.alsator.util.StageLightColors;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

import org.joml.Vector3d;
import org.joml.Vector3f;

/**
 * The movable stage light's block entity: pointing state plus the shared beam description.
 * <p>
 * Holds pan/tilt (degrees off the block's forward axis), the beam range/brightness/focus
 * character and its effects, and produces {@link #computeBeamDirection()} from a single
 * formula. State syncs via the usual save/load NBT and block-update packets.
 */
public class StageLightBE extends SmartBlockEntity implements IFeConsumer {

    /** Per-block FE demand policy ({@link FeProfiles#settings(String) "stageLight"}). */
    protected final FeConsumer feConsumer =
            FeConsumer.forBlockEntity(this, FeProfiles.settings("stageLight"));

    /**
     * Exposes the same per-instance consumer that tick services, so shared power code and this
     * block entity act on one object.
     */
    @Override
    public FeConsumer feConsumer() { return feConsumer; }

    /** Max beam deflection from the facing axis, in degrees. */
    public static final int MAX_TILT_DEG = 75;
    /**
     * Shortest configurable reach; range is always clamped to MIN_RANGE..getMaxRange(), so 4..64
     * blocks.
     */
    public static final int MIN_RANGE = 4;
    /**
     * Distance up to which the beam keeps its full brightness. Beyond this the beam is
     * dimmer and its pool wider (see {@link #computePoolLuminance} / {@link #computePoolRadius})
     * out to {@link #getMaxRange()}.
     */
    public static final int PEAK_RANGE = 32;
    /** Upper bound of the configurable range. */
    public static final int MAX_RANGE = 64;
    /**
     * Brightness follows the vanilla 1..15 light scale; 15 is also the default and the upper clamp
     * for the projected light level.
     */
    public static final int MIN_BRIGHTNESS = 1;
    public static final int MAX_BRIGHTNESS = 15;
    /** Beam sharpness: low = wide soft spread, high = tight focused beam. */
    public static final int MIN_FOCUS = 1;
    public static final int MAX_FOCUS = 10;
    /**
     * Used for new lights and whenever the Focus tag is missing on load.
     */
    public static final int DEFAULT_FOCUS = 4;
    /** Bounds for beam width and light spread. */
    public static final int MIN_WIDTH = 2;
    public static final int MAX_WIDTH = 16;
    /**
     * Beam width and light spread share these bounds and this default, so both start at 9 and stay
     * within 2..16.
     */
    public static final int DEFAULT_WIDTH = 9;
    /** Colour value meaning "white", i.e. no tint. */
    public static final int NO_TINT = 0xFFFFFF;

    /** Beam effects. */
    public static final int EFFECT_NONE = 0;
    /**
     * Effect ids are plain ints saved under Effect: strobe and pulse change brightness, and
     * rainbow changes colour.
     */
    public static final int EFFECT_STROBE = 1;
    public static final int EFFECT_PULSE = 2;
    /** Cycles through every hue in tint. */
    public static final int EFFECT_RAINBOW = 3;
    /**
     * Must stay one past the highest id, because the clamps in applyConfig and read and the modulo
     * in cycleEffect all rely on it.
     */
    public static final int EFFECT_COUNT = 4;

    /** Effect speeds. Higher = faster hue cycle / strobe / pulse. */
    public static final int MIN_EFFECT_SPEED = 1;
    public static final int MAX_EFFECT_SPEED = 10;
    public static final int DEFAULT_EFFECT_SPEED = 5;

    /** Distance (blocks) within which a battle target is tracked. */
    public static final int TRACKING_RANGE = 96;

    public static final int LIT_LIGHT_LEVEL = 6;

    /**
     * Current aim in whole degrees, each held within ±MAX_TILT_DEG. Positive pan leans toward
     * tangentRight(facing) and positive tilt toward tangentUp(facing). Hand config, the redstone
     * gimbal and auto-aim all write these.
     */
    private int pan;
    private int tilt;

    /**
     * Beam reach in blocks, between {@link #MIN_RANGE} and {@link #getMaxRange()}. Up to
     * {@link #getPeakRange()} the beam throws its full {@link #brightness}; past it the
     * brightness falls off linearly toward {@link #getMaxRange()} (see
     * {@link #computePoolLuminance} / {@link #computePoolRadius}).
     */
    private int range = PEAK_RANGE;
    /**
     * A freshly placed light starts at full brightness, default focus and widths, white, with no
     * effect.
     */
    private int brightness = MAX_BRIGHTNESS;
    private int focus = DEFAULT_FOCUS;
    private int beamWidth = DEFAULT_WIDTH;
    private int lightSpread = DEFAULT_WIDTH;
    private int tint = NO_TINT;
    /** Whether the silhouetted volumetric beam shows, not just the ground pool. */
    private boolean beamVisible = false;
    /** Use "Volumetric Rendering" for beams with shadowing */
    private boolean volumetric = false;
    private int effect = EFFECT_NONE;
    private int effectSpeed = DEFAULT_EFFECT_SPEED;

    /** Set while a redstone signal drives the gimbal; synced to clients. */
    private boolean redstoneActive;

    /**
     * Where the light was pointing by hand before the redstone override took it over, so removing
     * the signal hands it back to the operator instead of freezing it on the last driven angle.
     */
    private int handPan;
    /**
     * Written only while no redstone signal is held (by applyConfig, or on the rising edge in
     * applyRedstoneGimbal), so they hold the last operator-chosen heading.
     */
    private int handTilt;

    /** Entity or sub-level the light is locked onto (synced to clients). */
    private UUID battleTarget;
    /**
     * True only while a target is locked; setBattleTarget and clearBattleTarget set it together
     * with battleTarget, and it is saved under its own tag.
     */
    private boolean autoAimActive;

    /**
     * Position of the invisible {@link com.alsator.block.ProjectedLightBlock} currently
     * faking a point light where the beam lands. Cached so a repositioning only clears the
     * block we placed.
     */
    private BlockPos projectedLightPos;

    /** Next game time at which {@link #updateProjectedLight} recomputes; it runs every
     * {@link #PROJECTED_RECALC_TICKS} ticks. */
    private long projectedRecalcAt;
    /**
     * The raycast reruns every 5 game ticks rather than every tick. projectedRecalcAt starts at 0
     * and is not saved, so the first server tick after loading always recomputes.
     */
    private static final int PROJECTED_RECALC_TICKS = 5;

    // Client-only render smoothing; never saved or synced.
    public float clientPan;
    public float clientTilt;
    public boolean clientAnimInit;
    public float clientPanVel;
    public float clientTiltVel;
    public long clientLastNanos;
    public float clientBeamLen;
    public boolean clientBeamBlocked;
    public long clientBeamClipNanos;

    public StageLightBE(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /**
     * No Create behaviours are attached; all server logic lives in tick and the methods it calls.
     */
    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {}

    /**
     * Plain accessors. Every setter and read clamps first, so these values are always within their
     * bounds.
     */
    public int getPan()   { return pan; }
    public int getTilt()  { return tilt; }
    public int getRange() { return range; }
    public int getBrightness() { return brightness; }
    public int getFocus() { return focus; }
    public int getBeamWidth() { return beamWidth; }
    public int getLightSpread() {return lightSpread; }
    /** How far (blocks) the light locks onto moving battle targets. */
    public int getTrackingRange() { return TRACKING_RANGE; }
    /** The distance of full brightness ({@link #PEAK_RANGE}), where the fall-off begins. */
    public int getPeakRange() { return PEAK_RANGE; }

    /** The largest range the light can be set to ({@link #MAX_RANGE}). */
    public int getMaxRange() { return MAX_RANGE; }

    /**
     * Tint is 24-bit RGB, and only the exact NO_TINT white counts as untinted.
     */
    public int getTint() { return tint; }
    public boolean hasTint() { return tint != NO_TINT; }
    public boolean isBeamVisible() { return beamVisible; }
    public boolean isVolumetric() { return volumetric; }
    /** Client-side cache of the dynamic light's clipped reach, refreshed by the light compat. */
    public boolean clientLightOccluded;
    public long clientLightClipNanos;
    public float clientLightReach;

    public int getEffect() { return effect; }
    public int getEffectSpeed() { return effectSpeed; }

    /**
     * Masks away any alpha or higher bits, e.g. 0xFF123456 is stored as 0x123456.
     */
    public void setTint(int color) {
        this.tint = color & 0xFFFFFF;
        markUpdated();
    }

    /** Pointing offsets (pan and tilt) in degrees, as floats. */
    public float getTiltX() { return pan; }
    public float getTiltY() { return tilt; }

    /** Whether the light is currently switched on (the block state drives the actual emission). */
    public boolean isLit() {
        // Blocks without the LIT property read as unlit, which avoids calling getValue on a state
        // that lacks the property.
        BlockState state = getBlockState();
        return state.hasProperty(StageLightBlock.LIT) && state.getValue(StageLightBlock.LIT);
    }

    /** Apply every beam parameter at once, clamped to valid ranges.
     * The block's lit state is left alone. */
    public void applyConfig(int pan, int tilt, int range, int brightness, int focus, int tint, boolean beamVisible, boolean volumetric, int beamWidth, int lightSpread, int effect, int effectSpeed) {
        // Each value is clamped to its own bounds, so out-of-range input is saturated rather than
        // rejected. For example, pan 90 is stored as 75, and effect 7 is stored as EFFECT_RAINBOW
        // (3).
        this.pan = Mth.clamp(pan, -MAX_TILT_DEG, MAX_TILT_DEG);
        this.tilt = Mth.clamp(tilt, -MAX_TILT_DEG, MAX_TILT_DEG);
        this.range = Mth.clamp(range, MIN_RANGE, getMaxRange());
        this.brightness = Mth.clamp(brightness, MIN_BRIGHTNESS, MAX_BRIGHTNESS);
        this.focus = Mth.clamp(focus, MIN_FOCUS, MAX_FOCUS);
        this.tint = tint & 0xFFFFFF;
        this.beamVisible = beamVisible;
        this.volumetric = volumetric;
        this.beamWidth = Mth.clamp(beamWidth, MIN_WIDTH, MAX_WIDTH);
        this.lightSpread = Mth.clamp(lightSpread, MIN_WIDTH, MAX_WIDTH);
        this.effect = Mth.clamp(effect, 0, EFFECT_COUNT - 1);
        this.effectSpeed = Mth.clamp(effectSpeed, MIN_EFFECT_SPEED, MAX_EFFECT_SPEED);

        // Moving the light by hand must BECOME the post-signal resting position — otherwise
        // releasing a later redstone signal would throw the new heading away.
        if (!redstoneActive) {
            this.handPan = this.pan;
            this.handTilt = this.tilt;
        }
        // One save and one client sync for the whole batch of fields, instead of one per field.
        markUpdated();
    }

    /**
     * Shared tail of every setter. setChanged marks the data for saving. On the server,
     * sendBlockUpdated with identical old and new states pushes this block entity's data to
     * watching clients without changing the block.
     */
    private void markUpdated() {
        setChanged();
        if (level != null && !level.isClientSide()) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
    }

    /** Switch the light on or off. No-op on the client (the server owns the truth) and when the
     * state is already right; the state change drives emission, rendering and the packet. */
    public void setLit(boolean lit) {
        // Keeps the lit state server-authoritative: a client-side call does nothing.
        if (level == null || level.isClientSide()) return;
        BlockState state = getBlockState();
        // Writes only when the value actually differs, so repeated calls with the same value send
        // no updates.
        if (state.hasProperty(StageLightBlock.LIT) && state.getValue(StageLightBlock.LIT) != lit) {
            level.setBlock(worldPosition, state.setValue(StageLightBlock.LIT, lit), Block.UPDATE_ALL);
        }
    }

    /**
     * Flips whatever the block state currently says via setLit, so on the client it is a no-op as
     * well.
     */
    public void toggleLit() {
        setLit(!isLit());
    }

    public void adjustRange(int delta) {
        // Clamps after adding, so a large delta saturates at the bound, e.g. range 60 with delta
        // +10 stays at 64.
        range = Mth.clamp(range + delta, MIN_RANGE, getMaxRange());
        markUpdated();
    }

    public void adjustBrightness(int delta) {
        // Same saturating step, within 1..15.
        brightness = Mth.clamp(brightness + delta, MIN_BRIGHTNESS, MAX_BRIGHTNESS);
        markUpdated();
    }

    public void adjustFocus(int delta) {
        // Same saturating step for focus (1..10), beam width and light spread (2..16).
        focus = Mth.clamp(focus + delta, MIN_FOCUS, MAX_FOCUS);
        markUpdated();
    }
    public void adjustBeamWidth(int delta) {
        beamWidth = Mth.clamp(beamWidth + delta, MIN_WIDTH, MAX_WIDTH);
        markUpdated();
    }
    public void adjustLightSpread(int delta) {
        lightSpread = Mth.clamp(lightSpread + delta, MIN_WIDTH, MAX_WIDTH);
        markUpdated();
    }

    /** Step the beam colour through none → the 16 dyes → none. */
    public void cycleColor(int step) {
        DyeColor[] dyes = DyeColor.values();
        // StageLightColors.fromRgb maps the current tint back to a dye; a null result is treated
        // as the no-tint slot 0.
        DyeColor current = StageLightColors.fromRgb(this.tint);
        // Slot 0 is "no tint"; slot i+1 is dye i.
        int slot = current == null ? 0 : current.ordinal() + 1;
        int total = dyes.length + 1;
        // The double modulo keeps negative steps in range. From slot 0 with step -1: (-1 % 17 +
        // 17) % 17 = 16, which is the last dye.
        slot = ((slot + step) % total + total) % total;
        // Slot 0 writes NO_TINT, so cycling always passes through white between the last dye and
        // the first.
        this.tint = slot == 0 ? NO_TINT : StageLightColors.rgb(dyes[slot - 1]);
        markUpdated();
    }

    public void cycleEffect(int step) {
        // Wraps in both directions, e.g. EFFECT_NONE with step -1 becomes EFFECT_RAINBOW, and
        // RAINBOW with step +1 returns to NONE.
        effect = ((effect + step) % EFFECT_COUNT + EFFECT_COUNT) % EFFECT_COUNT;
        markUpdated();
    }

    public void adjustEffectSpeed(int delta) {
        effectSpeed = Mth.clamp(effectSpeed + delta, MIN_EFFECT_SPEED, MAX_EFFECT_SPEED);
        markUpdated();
    }

    /**
     * The active effect's brightness multiplier (1 = steady) at a given instant, derived purely
     * from game time so server and every client agree.
     */
    public static float effectBrightnessFactor(int effect, int speed, long gameTime, float partialTick) {
        // Only strobe and pulse modulate brightness; none and rainbow stay at a steady factor of
        // 1.
        if (effect != EFFECT_STROBE && effect != EFFECT_PULSE) return 1f;
        double t = (double) gameTime + partialTick;
        // Speed 1..10 maps linearly to a rate of 1.0..4.15. Speed 5 gives 2.4, which means a
        // strobe period of 12.5 ticks and a pulse period of about 33.3 ticks.
        double hertz = 1.0 + (Mth.clamp(speed, MIN_EFFECT_SPEED, MAX_EFFECT_SPEED) - 1) * 0.35;
        if (effect == EFFECT_STROBE) {
            // Strobe is a square wave: on for the first 65% of each period and off for the rest.
            // At speed 1 it is on for 19.5 of every 30 ticks.
            double period = 30.0 / hertz;
            return (t % period) < period * 0.65 ? 1f : 0f;
        }
        double period = 80.0 / hertz;
        // Pulse maps a sine into 0.35..1.0, so the light dims but never goes fully dark.
        return (float) (0.35 + 0.65 * (0.5 + 0.5 * Math.sin(t / period * Math.PI * 2.0)));
    }

    /**
     * Rainbow replaces the base tint with a hue that sweeps once per period; every other effect
     * returns the base tint unchanged.
     */
    public static int effectTint(int effect, int speed, int baseTint, long gameTime, float partialTick) {
        if (effect != EFFECT_RAINBOW) return baseTint;
        // Uses the same speed scaling as effectBrightnessFactor: 200 ticks per cycle at speed 1,
        // about 83 at speed 5 and about 48 at speed 10.
        double period = 200.0 / (1.0 + (Mth.clamp(speed, MIN_EFFECT_SPEED, MAX_EFFECT_SPEED) - 1) * 0.35);
        float hue = (float) ((((double) gameTime + partialTick) % period) / period);
        // Fixed saturation of 0.85 and full value; the mask keeps only the RGB bits.
        return Mth.hsvToRgb(hue, 0.85f, 1f) & 0xFFFFFF;
    }

    public void toggleBeamVisible() {
        beamVisible = !beamVisible;
        markUpdated();
    }
    public void toggleVolumetric() {
        volumetric = !volumetric;
        markUpdated();
    }

    /**
     * Lock the light onto an entity or Sable sub-level by UUID; the server tick then aims the
     * gimbal at it. {@code null} turns auto-aim off. Synced via {@link #markUpdated}.
     */
    public void setBattleTarget(UUID target) {
        // autoAimActive follows the argument, so passing null behaves like clearBattleTarget.
        this.battleTarget = target;
        this.autoAimActive = target != null;
        markUpdated();
    }

    public void clearBattleTarget() {
        this.battleTarget = null;
        this.autoAimActive = false;
        markUpdated();
    }

    /**
     * Checks only the stored UUID; it doesn't look at whether the target still exists or whether
     * auto-aim is on.
     */
    public boolean hasBattleTarget() {
        return battleTarget != null;
    }

    /**
     * The name of what the light is currently locked onto: the entity's name, or the
     * sub-level's name suffixed " (ship)". Empty while not locked or when the target
     * cannot be found.
     */
    public String getBattleTargetName() {
        // Entities are checked before sub-levels, so a UUID that matches an entity never gets the
        // ship suffix.
        if (!autoAimActive || battleTarget == null) return "";
        Entity target = findTargetEntity(battleTarget);
        if (target != null) return target.getName().getString();
        Object subLevel = SableBridge.findSubLevelById(level, battleTarget);
        return subLevel == null ? ""
                : SableBridge.subLevelName(subLevel) + " (ship)";
    }

    @Override
    public void tick() {
        // Everything below runs on the server only; clients keep just the synced fields.
        super.tick();
        if (level == null || level.isClientSide()) return;

        // Resolve the FE policy once per tick and broadcast cutoff transitions.
        boolean canAutoAim = feConsumer.serviceTick(redstoneActive || autoAimActive);
        // Runs every tick right after serviceTick, with the consumer it has just serviced.
        FePowerFx.handleTransition(level, worldPosition, feConsumer);

        // Without power: drop the projected light and skip aiming.
        if (!canAutoAim) {
            // Losing power also removes the fake light block, so an unpowered light leaves no glow
            // in the world.
            clearProjectedLight();
            return;
        }
        // Aiming comes before the projected-light update, so a recalculation on this tick uses the
        // freshly solved angles.
        if (autoAimActive && battleTarget != null) aimAtBattleTarget();
        updateProjectedLight();
    }

    /** Points the light straight at the locked target: the target vector is projected onto the
     * facing's frame and pan/tilt are solved from it directly, clamped to
     * ±{@link #MAX_TILT_DEG}. Only changed angles broadcast. */
    private void aimAtBattleTarget() {
        // Targets out of tracking range, or behind the mount plane, are skipped for this tick.
        Vec3 target = resolveBattleTargetWorld();
        if (target == null) return;

        // Gimbal origin: the block centre horizontally and 0.8 above the block's base.
        // worldPosition serves as the origin in both the world and ship cases.
        double ox = worldPosition.getX() + 0.5;
        double oy = worldPosition.getY() + 0.8;
        double oz = worldPosition.getZ() + 0.5;
        // Sable is queried only when SableBridge reports it is available; otherwise the light is
        // treated as standing in the world.
        Object subLevel = SableBridge.isAvailable()
                ? SableBridge.subLevelAccessOf(this) : null;
        Vector3f world;
        if (subLevel != null) {
            // On a ship the gimbal works in the sub-level's local space, so the target is
            // mapped through Sable's pose into local coordinates first.
            Vector3d localTarget = SableBridge.worldToLocal(subLevel,
                    new Vector3d(target.x, target.y, target.z));
            // If the pose can't map the target, this tick is skipped and the current angles are
            // kept.
            if (localTarget == null) return;
            world = new Vector3f(
                    (float) (localTarget.x - ox),
                    (float) (localTarget.y - oy),
                    (float) (localTarget.z - oz));
        } else
            world = new Vector3f(
                (float) (target.x - ox),
                (float) (target.y - oy),
                 (float) (target.z - oz));
            // solve the direction

        float length = world.length();
        // Skips targets closer than 0.001 blocks, which have no defined direction, and targets
        // beyond the 96-block tracking range. In both cases the current angles stay as they are.
        if (length < 1e-3f || length > getTrackingRange()) return;

        // Frame = exactly what computeBeamDirection builds, recovered from the facing so the
        // inverse can never drift from the forward (geometry: facing axis + the two fixed tangents).
        Direction facing = getBlockState().hasProperty(StageLightBlock.FACING)
                ? getBlockState().getValue(StageLightBlock.FACING) : Direction.UP;
        // These three axes are the facing step and its two tangents, the same vectors
        // computeBeamDirection combines.
        Vector3f forward = new Vector3f(facing.getStepX(), facing.getStepY(), facing.getStepZ());
        Direction r = tangentRight(facing);
        Direction u = tangentUp(facing);
        Vector3f right = new Vector3f(r.getStepX(), r.getStepY(), r.getStepZ());
        Vector3f up = new Vector3f(u.getStepX(), u.getStepY(), u.getStepZ());

        // The component along the facing is in blocks, not normalised, so the 0.08 cut is a fixed
        // distance in front of the mount plane.
        float forwardDot = world.dot(forward);
        if (forwardDot <= 0.08f) return; // target behind or almost level with the mount plane

        // Exact inverse of computeBeamDirection. There the ray is forward + tan(pan)·right +
        // tan(tilt)·up, so tan(pan) = (w·right)/(w·forward). For example, facing UP with a target
        // 10 up and 10 east gives atan2(10, 10) = 45°. The result is rounded to whole degrees and
        // clamped to ±75.
        int newPan = Mth.clamp(Math.round((float) Math.toDegrees(
                Math.atan2(world.dot(right), forwardDot))), -MAX_TILT_DEG, MAX_TILT_DEG);
        int newTilt = Mth.clamp(Math.round((float) Math.toDegrees(
                Math.atan2(world.dot(up), forwardDot))), -MAX_TILT_DEG, MAX_TILT_DEG);
        // Only a changed angle saves and syncs, so holding a lock on a stationary target sends no
        // updates.
        if (newPan != pan || newTilt != tilt) {
            pan = newPan;
            tilt = newTilt;
            markUpdated();
        }
    }

    /**
     * Where the locked target is right now in world space — eye position for living entities,
     * bounding-box centre for other entities, the world-space centre for a sub-level. Null when
     * the target can't be found, is in another dimension, or its centre isn't finite.
     */
    private Vec3 resolveBattleTargetWorld() {
        Entity target = findTargetEntity(battleTarget);
        if (target != null) {
            // A target in another dimension keeps the lock but is not aimed at from here.
            if (target.level() != level) return null;
            // Living targets are aimed at their eyes; other entities at their hitbox centre.
            return target instanceof LivingEntity living ? living.getEyePosition() : target.getBoundingBox().getCenter();
        }
        Object subLevel = SableBridge.findSubLevelById(level, battleTarget);
        if (subLevel != null) {
            Vector3d center = SableBridge.subLevelWorldCenter(subLevel);
            // Non-finite centres are rejected, so NaN or infinity never reaches the aiming math.
            if (center != null && Double.isFinite(center.x) && Double.isFinite(center.y) && Double.isFinite(center.z))
                return new Vec3(center.x, center.y, center.z);
        }
        return null;
    }

    /** The locked target in ANY dimension, so the lock survives the light and the target
     * being on opposite sides of a portal. */
    private Entity findTargetEntity(UUID target) {
        if (target == null || level == null) return null;
        MinecraftServer server = level.getServer();
        if (server == null) return null;
        // Walks every server level and returns the first entity found with that UUID.
        for (ServerLevel l : server.getAllLevels()) {
            Entity entity = l.getEntity(target);
            if (entity != null) return entity;
        }
        return null;
    }

    /**
     * Redstone gimbal: four incoming signals on the mount plane's tangent axes
     * (right/left → pan, up/down → tilt) deflect the beam up to 75° at full strength;
     * no difference stays centred. While any signal is present the redstone angles apply;
     * when every signal drops, the light goes back to where the hand left it.
     * Only changed state broadcasts.
     */
    public void applyRedstoneGimbal(Level level, BlockPos pos, Direction facing) {
        if (level.isClientSide()) return;

        // Left and down are the opposite tangents, so each axis reads a pair of sides that push
        // against each other.
        Direction r = tangentRight(facing);
        Direction l = r.getOpposite();
        Direction u = tangentUp(facing);
        Direction d = u.getOpposite();
        int powrR = incomingPower(level, pos, r);
        int powrL = incomingPower(level, pos, l);
        int powrU = incomingPower(level, pos, u);
        int powrD = incomingPower(level, pos, d);
        // Any nonzero input on the four sides counts as an override, even when opposite sides
        // cancel out to zero deflection.
        boolean override = (powrL | powrR | powrU | powrD) > 0;
        if (override) {
            // Record the hand position once, on the signal's rising edge, so release can
            // restore it. While held, the hand angles are left untouched.
            if (!redstoneActive) {
                handPan = pan;
                handTilt = tilt;
            }
            redstoneActive = true;
            // The angle scales with the difference between opposing signals. Right 15 and left 0
            // gives 75°; right 7 gives round(7/15·75) = 35°; equal sides give 0°.
            pan = Mth.clamp(Math.round((powrR - powrL) / 15f * MAX_TILT_DEG),
                    -MAX_TILT_DEG, MAX_TILT_DEG);
            tilt = Mth.clamp(Math.round((powrU - powrD) / 15f * MAX_TILT_DEG),
                    -MAX_TILT_DEG, MAX_TILT_DEG);
            markUpdated();
        } else if (redstoneActive) {
            // Falling edge: the override ends and the saved hand angles come back. With no signal
            // and no override active, nothing changes and nothing is sent.
            redstoneActive = false;
            pan = Mth.clamp(handPan, -MAX_TILT_DEG, MAX_TILT_DEG);
            tilt = Mth.clamp(handTilt, -MAX_TILT_DEG, MAX_TILT_DEG);
            markUpdated();
        }
    }

    /** Signal strength of the neighbour one block out at `toward`. */
    private static int incomingPower(Level level, BlockPos pos, Direction toward) {
        // Returns the 0..15 redstone signal that the neighbouring position reports in the
        // direction toward.
        return level.getSignal(pos.relative(toward), toward);
    }

    /** The unit beam direction this light currently paints, read from its BLOCK STATE. */
    public Vector3f computeBeamDirection() {
        // A state without FACING is treated as facing UP, the same fallback aimAtBattleTarget
        // uses.
        BlockState state = getBlockState();
        Direction facing = state.hasProperty(StageLightBlock.FACING)
                ? state.getValue(StageLightBlock.FACING) : Direction.UP;
        return computeBeamDirection(facing, pan, tilt);
    }

    /**
     * {@link #computeBeamDirection()} with the facing and angles explicit, so callers with
     * their own angles use the same formula.
     */
    public static Vector3f computeBeamDirection(Direction facing, float panDeg, float tiltDeg) {
        // forward is the STEADY anchor of the frame and can't be derived from pan/tilt.
        Vector3f fwd = new Vector3f(facing.getStepX(), facing.getStepY(), facing.getStepZ());

        // Tilt the ray along the two tangents of the facing, so they rotate with the mount
        // axis. Angles are bounded at ±75°, so the tangent factors stay within [-3.73, 3.73].
        Direction s = tangentRight(facing);
        Direction t = tangentUp(facing);
        Vector3f right = new Vector3f(s.getStepX(), s.getStepY(), s.getStepZ());
        Vector3f up = new Vector3f(t.getStepX(), t.getStepY(), t.getStepZ());
        float panRad = (float) Math.toRadians(panDeg);
        float tiltRad = (float) Math.toRadians(tiltDeg);
        // base + tan(pan)*right + tan(tilt)*up, then normalized.
        Vector3f ray = new Vector3f(fwd);
        // fma adds tan(angle) times the tangent. For example, facing UP with pan 45 gives (0,1,0)
        // + 1·(1,0,0) = (1,1,0), which normalises to about (0.707, 0.707, 0).
        ray.fma((float) Math.tan(panRad), right);
        ray.fma((float) Math.tan(tiltRad), up);
        // Falls back to the plain facing axis when the combined ray has nearly zero length, so a
        // zero vector is never normalised.
        if (ray.lengthSquared() < 1e-6f) return fwd.normalize();
        return ray.normalize();
    }

    /** Cell-fixed horizontal sweep axis (pan) for a given mount facing. */
    public static Direction tangentRight(Direction facing) {
        // Each tangent is perpendicular to its facing. Together with the facing, tangentRight and
        // tangentUp form the one frame shared by the beam formula, auto-aim and the redstone
        // sides, so changing a case changes all three and what saved angles point at.
        return switch (facing) {
            case UP, DOWN -> Direction.EAST; // floor / ceiling mounts: tilt the ray along world X
            case NORTH -> Direction.WEST;
            case SOUTH -> Direction.EAST;
            case WEST -> Direction.SOUTH;
            case EAST -> Direction.NORTH;
        };
    }

    /** Cell-fixed vertical sweep axis (tilt) for a given mount facing. */
    public static Direction tangentUp(Direction facing) {
        return switch (facing) {
            // Floor and ceiling mounts tilt along the Z axis in opposite senses; all wall mounts
            // tilt toward world up.
            case UP -> Direction.SOUTH;
            case DOWN -> Direction.NORTH;
            default -> Direction.UP;      // vertical mounts: world UP
        };
    }


    /**
     * Rotates a vector so that {@code facing} maps onto +Y, i.e. into the frame of an
     * upward-facing light. Every case is a pure axis permutation with sign flips, so lengths
     * are preserved exactly.
     */
    public static Vector3f rotateFacingToUpFrame(Direction facing, Vector3f p) {
        // Each case sends the facing's own unit vector to (0,1,0); for example, SOUTH (0,0,1)
        // becomes (0,1,0), and so does EAST (1,0,0).
        float x = p.x, y = p.y, z = p.z;
        return switch (facing) {
            case UP -> new Vector3f(x, y, z);
            case DOWN -> new Vector3f(x, -y, -z);
            case SOUTH -> new Vector3f(x, z, -y);
            case NORTH -> new Vector3f(x, -z, y);
            // WEST/EAST: 90° rolls about Z.
            case EAST -> new Vector3f(-y, x, z);
            case WEST -> new Vector3f(y, -x, z);
        };
    }

    /** The beam's luminance at the target block — full brightness up to
     * {@link #PEAK_RANGE} distance, fading linearly to 1 as the beam stretches to
     * {@link #MAX_RANGE}. */
    public int computePoolLuminance() {
        int peakRange = getPeakRange();
        // Up to the peak distance, the pool keeps the configured brightness unchanged.
        if (range <= peakRange) return brightness;
        // t is the fraction of the way from peak to max range. Range 48 with brightness 15 gives t
        // = 16/32 = 0.5 and round(lerp) = 8; range 64 gives 1.
        float t = (range - peakRange) / (float) (getMaxRange() - peakRange);
        return Math.round(Mth.lerp(t, brightness, 1f));
    }

    /** The pool's radius at the target block for a given <em>base</em> radius, scaled by
     * {@code sqrt(range / PEAK_RANGE)}: the base size at {@link #PEAK_RANGE}, smaller below
     * it and larger beyond it. */
    public double computePoolRadius(double baseRadius) {
        // Square-root growth with range: range 8 halves the base radius, and range 64 multiplies
        // it by about 1.41.
        return baseRadius * Math.sqrt(range / (double) getPeakRange());
    }

    // Projected light

    /**
     * Keeps the invisible point light block ({@link com.alsator.block.ProjectedLightBlock})
     * at the beam's target while the light is lit. Switched off, or mounted on a ship (whose
     * gimbal lives in local space), clears the block. Server side only; the block's state
     * reaches clients like any other.
     */
    private void updateProjectedLight() {
        // Client levels return here; only the server places light blocks.
        if (!(level instanceof ServerLevel serverLevel)) return;
        long time = serverLevel.getGameTime();
        // Throttle: at most one raycast per PROJECTED_RECALC_TICKS game ticks.
        if (time < projectedRecalcAt) return;
        projectedRecalcAt = time + PROJECTED_RECALC_TICKS;

        // On a ship the light block is removed rather than raycast, because the beam direction
        // there belongs to the sub-level's local frame.
        boolean onShip = SableBridge.isAvailable()
                && SableBridge.subLevelAccessOf(this) != null;
        if (!isLit() || onShip) {
            clearProjectedLight();
            return;
        }
        BlockPos target = computeProjectedTargetPos(serverLevel);
        if (target == null) {
            clearProjectedLight();
            return;
        }
        // A new target cell first removes the old block, then records the new cell, so clearing
        // and saving only ever track the latest placement.
        if (!target.equals(projectedLightPos)) {
            clearProjectedLight();
            projectedLightPos = target;
        }
        // Runs even when the cell is unchanged, so brightness or pulse changes still update the
        // existing block's level.
        ensureProjectedLight(serverLevel);
    }

    /**
     * The cell in front of the first solid block the beam ray hits, else the cell at
     * {@link #range} along the ray. Null when the beam direction is degenerate.
     */
    private BlockPos computeProjectedTargetPos(ServerLevel level) {
        Vector3f dir = computeBeamDirection();
        Vec3 ray = new Vec3(dir.x, dir.y, dir.z);
        if (ray.lengthSqr() < 1.0e-6) return null; // degenerate direction

        Vec3 dirNorm = ray.normalize();
        // The ray starts 0.6 blocks out from the light's centre and runs range blocks further. It
        // hits block collision shapes and ignores fluids.
        Vec3 start = Vec3.atCenterOf(worldPosition).add(dirNorm.scale(0.6));
        Vec3 end = start.add(dirNorm.scale(range));
        BlockHitResult hit = level.clip(new ClipContext(start, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE,
                CollisionContext.empty()));
        // On a hit, the light goes in the neighbouring cell on the struck face's side, the open
        // space in front of the surface. On a miss, it goes in the cell that contains the ray's
        // end.
        if (hit.getType() == HitResult.Type.BLOCK)
            return hit.getBlockPos().relative(hit.getDirection());
        return BlockPos.containing(end);
    }

    /**
     * Places the point light block at {@link #projectedLightPos}, or refreshes its level when
     * it is already there. Never overwrites a block other than air or our own light.
     */
    private void ensureProjectedLight(ServerLevel level) {
        // Unloaded cells are skipped rather than touched; a later recalculation tries again.
        if (projectedLightPos == null || !level.isLoaded(projectedLightPos)) return;
        // Pool luminance is clamped into the 1..15 range given to LEVEL. With pulse active it is
        // scaled once more, e.g. 15 at a factor of 0.35 becomes round(5.25) = 5, never below 1.
        int light = Mth.clamp(computePoolLuminance(), MIN_BRIGHTNESS, MAX_BRIGHTNESS);
        // The pulse effect also modulates the projected point light's level.
        if (effect == EFFECT_PULSE)
            light = Math.max(MIN_BRIGHTNESS, Math.round(light
                    * effectBrightnessFactor(EFFECT_PULSE, effectSpeed, level.getGameTime(), 0.0F)));
        Block projected = ModBlocks.PROJECTED_LIGHT.get();

        BlockState existing = level.getBlockState(projectedLightPos);
        // An existing projected light is rewritten only when its level differs, and air is filled.
        // Any other block is left untouched, so the beam never replaces terrain.
        if (existing.is(projected)) {
            if (existing.getValue(ProjectedLightBlock.LEVEL) != light) {
                level.setBlock(projectedLightPos,
                        existing.setValue(ProjectedLightBlock.LEVEL, light), Block.UPDATE_ALL);
            }
        } else if (existing.isAir()) {
            level.setBlock(projectedLightPos,
                    projected.defaultBlockState().setValue(ProjectedLightBlock.LEVEL, light),
                    Block.UPDATE_ALL);
        }
    }

    /**
     * Removes OUR light block, if it is still there (anything else in that cell is left
     * alone). Called when unlit, unpowered, retargeted or on a ship, and on invalidate.
     */
    private void clearProjectedLight() {
        // With no recorded placement there is nothing to remove.
        if (projectedLightPos == null) return;
        // Removes the block only when the cell is loaded and still holds a projected light block.
        // The stored position is forgotten either way.
        if (level instanceof ServerLevel serverLevel && serverLevel.isLoaded(projectedLightPos)
            && serverLevel.getBlockState(projectedLightPos).is(ModBlocks.PROJECTED_LIGHT.get()))
            serverLevel.setBlock(projectedLightPos, Blocks.AIR.defaultBlockState(),
                    Block.UPDATE_ALL);
        projectedLightPos = null;
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        // Every key written here is read back in read; a new persistent field needs both sides.
        super.write(tag, registries, clientPacket);
        tag.putInt("Pan", pan);
        tag.putInt("Tilt", tilt);
        tag.putInt("Range", range);
        tag.putInt("Brightness", brightness);
        tag.putInt("Focus", focus);
        tag.putInt("BeamWidth", beamWidth);
        tag.putInt("LightSpread", lightSpread);
        tag.putInt("Tint", tint);
        tag.putBoolean("BeamVisible", beamVisible);
        tag.putBoolean("Volumetric", volumetric);
        tag.putInt("Effect", effect);
        tag.putInt("EffectSpeed", effectSpeed);
        tag.putBoolean("RedstoneActive", redstoneActive);
        tag.putInt("HandPan", handPan);
        tag.putInt("HandTilt", handTilt);
        tag.putBoolean("AutoAim", autoAimActive);
        // With no target, the tag is left out, and read maps the missing tag back to null.
        if (battleTarget != null) tag.putUUID("BattleTarget", battleTarget);
        // The projected-light cell is server-private — no client reason to know where it is.
        if (!clientPacket && projectedLightPos != null)
            tag.putLong("ProjectedLight", projectedLightPos.asLong());
        // Energy state is saved server-side only.
        if (!clientPacket) feConsumer.save(tag);
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        // Every numeric field is clamped again on load, so out-of-range NBT can't push a value
        // past its bounds.
        pan = Mth.clamp(tag.getInt("Pan"), -MAX_TILT_DEG, MAX_TILT_DEG);
        tilt = Mth.clamp(tag.getInt("Tilt"), -MAX_TILT_DEG, MAX_TILT_DEG);
        // Fields guarded by contains fall back to their defaults when the tag is absent. The
        // others get the NBT getter's 0 or false, e.g. a missing Effect reads as EFFECT_NONE and
        // missing Pan as 0.
        range = tag.contains("Range") ? Mth.clamp(tag.getInt("Range"), MIN_RANGE, getMaxRange()) : getPeakRange();
        brightness = tag.contains("Brightness") ? Mth.clamp(tag.getInt("Brightness"), MIN_BRIGHTNESS, MAX_BRIGHTNESS) : MAX_BRIGHTNESS;
        focus = tag.contains("Focus") ? Mth.clamp(tag.getInt("Focus"), MIN_FOCUS, MAX_FOCUS) : DEFAULT_FOCUS;
        beamWidth = tag.contains("BeamWidth") ? Mth.clamp(tag.getInt("BeamWidth"), MIN_WIDTH, MAX_WIDTH) : DEFAULT_WIDTH;
        lightSpread = tag.contains("LightSpread") ? Mth.clamp(tag.getInt("LightSpread"), MIN_WIDTH, MAX_WIDTH) : DEFAULT_WIDTH;
        tint = tag.contains("Tint") ? tag.getInt("Tint") & 0xFFFFFF : NO_TINT;
        beamVisible = tag.getBoolean("BeamVisible");
        volumetric = tag.getBoolean("Volumetric");
        effect = Mth.clamp(tag.getInt("Effect"), 0, EFFECT_COUNT - 1);
        effectSpeed = tag.contains("EffectSpeed") ? Mth.clamp(tag.getInt("EffectSpeed"), MIN_EFFECT_SPEED, MAX_EFFECT_SPEED) : DEFAULT_EFFECT_SPEED;
        redstoneActive = tag.getBoolean("RedstoneActive");
        handPan = Mth.clamp(tag.getInt("HandPan"), -MAX_TILT_DEG, MAX_TILT_DEG);
        handTilt = Mth.clamp(tag.getInt("HandTilt"), -MAX_TILT_DEG, MAX_TILT_DEG);
        autoAimActive = tag.getBoolean("AutoAim");
        battleTarget = tag.hasUUID("BattleTarget") ? tag.getUUID("BattleTarget") : null;
        if (!clientPacket) // client never touches the server's block placement
            projectedLightPos = tag.contains("ProjectedLight")
                    ? BlockPos.of(tag.getLong("ProjectedLight")) : null;
        // Called for client packets too, even though write adds energy data only to saved tags.
        feConsumer.load(tag);
    }

    @Override
    public void invalidate() {
        // Unregister from the client-side light owners.
        if (level != null && level.isClientSide()) ClientLightOwners.unloaded(this);
        // A removed light must not leave its fake point light block behind in the world.
        if (level != null && !level.isClientSide()) clearProjectedLight();
        super.invalidate();
    }

    @Override
    public void initialize() {
        // The parent initialises first, then the light registers with ClientLightOwners on the
        // client, which pairs with the unloaded call in invalidate.
        super.initialize();
        // Register with the client-side light owners.
        if (level != null && level.isClientSide()) ClientLightOwners.loaded(this);
    }
}

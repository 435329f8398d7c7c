/*
 * Runs a powered mob repeller block: it stores FE pushed in through its energy handle, and each
 * server tick it spends a radius-dependent draw to keep a transmit meter up. The meter's published
 * radius, together with the tuned station's entity type, is put into the repeller index keyed by
 * block position. Before the draw, each tick rebuilds or solves the wire network, polls an
 * optional security panel every POLICY_TICKS, and flushes any pending tuning log entry. After the
 * draw it settles one State value, refreshes the index and the per-minute stats, and sends
 * throttled, quantized sync packets. On the client, the synced readouts only drive eased animation
 * fields.
 */
package com.alsator.blockentity;

import com.alsator.power.FeGoggle;
import com.alsator.power.FeGridMember;
import com.alsator.power.FeLock;
import com.alsator.power.FeManagedLoad;
import com.alsator.power.FeManagedState;
import com.alsator.power.FePriority;
import com.alsator.power.FeWireNetwork;
import com.alsator.power.SecurityDevice;
import com.alsator.registry.ModSounds;
import com.alsator.repeller.FrequencyTable;
import com.alsator.repeller.IntakeLedger;
import com.alsator.repeller.RepellerDraw;
import com.alsator.repeller.RepellerFrequencies;
import com.alsator.repeller.RepellerIndex;
import com.alsator.repeller.RepellerShape;
import com.alsator.repeller.RepellerStations;
import com.alsator.repeller.SpawnIndex;
import com.alsator.repeller.TransmitMeter;
import com.alsator.security.Clearance;
import com.alsator.security.GovernedDevice;
import com.alsator.security.PanelSweep;
import com.alsator.security.RepellerGate;
import com.alsator.security.SecurityIdentity;
import com.alsator.security.SecurityLink;
import com.alsator.security.SecurityLog;
import com.alsator.security.SecurityRoster;
import com.alsator.tuner.TunerBand;
import com.alsator.tuner.TunerHost;
import com.alsator.tuner.TunerRange;
import com.alsator.tuner.TunerStation;
import com.alsator.util.CopyableSettings;
import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.energy.IEnergyStorage;

import org.jetbrains.annotations.Nullable;

/**
 * One block entity that is at once a grid member, a managed load, a tuner host, a security device
 * governed by a panel, a goggle source and a copy/paste target; all of these roles read and write
 * the same fields below.
 */
public class MobRepellerBE extends SmartBlockEntity implements
        FeGridMember,
        FeManagedLoad,
        TunerHost,
        SecurityDevice,
        GovernedDevice,
        IHaveGoggleInformation,
        CopyableSettings {

    /** Everything a repeller can be doing; the screen, the goggles and
     *  the power sounds all read this one value. The ordinal is synced. */
    public enum State {
        /** Nothing tuned. Never transmits. */
        NO_STATION,
        /** A station, but nothing published: no energy to transmit with. */
        OFF,
        /** Powered and transmitting. */
        RUNNING,
        /** Short of the rated draw, transmitting at reduced radius. */
        SHORT,
        /** Held off by a neighbor's redstone. */
        DISABLED,
        /** Held off by its own managed load. */
        SHED,
        /** Turned off by the governing panel. */
        PANEL_OFF;

        /**
         * Any ordinal outside the enum, such as a synced 9, falls back to NO_STATION rather than
         * throwing.
         */
        public static State of(int ordinal) {
            State[] values = values();
            return ordinal >= 0 && ordinal < values.length ? values[ordinal] : NO_STATION;
        }

        /** Whether the repeller is actually transmitting. */
        public boolean transmitting() {
            // A flip across this test is what plays the power-up or power-down sound in tick, and
            // it also gates the client scope amplitude.
            return this == RUNNING || this == SHORT;
        }
    }

    /**
     * The dial runs from 8 to 64, which matches clientTick's knob mapping (radius - 8) / 56. The
     * radius-to-draw function used by tick is handed in alongside it.
     */
    public static final TunerRange RANGE = new TunerRange(8, 64, 4, RepellerDraw::drawFor);
    /**
     * The 200 and 650 here match clientTick's needle mapping (stationTenths - 200) / 450.
     */
    public static final TunerBand BAND = new TunerBand(200, 650, 10, 100, 10, "kHz");

    /**
     * Hard ceiling on the internal buffer: receiveEnergy accepts only up to the free space, and
     * read clamps a saved value into 0..CAPACITY.
     */
    private static final int CAPACITY = 32768;

    /**
     * Minimum game ticks between two power sounds, so flickering between transmitting and idle
     * can't spam them.
     */
    private static final int POWER_SOUND_GAP = 30;

    /**
     * A station survey is reused for 100 ticks before RepellerStations is asked again.
     */
    private static final int SURVEY_TTL = 100;
    /**
     * Panel policy is polled every 40 ticks. repoll, offerPanel and releasePanel set sincePolicy
     * to this value, so the very next tick polls.
     */
    private static final int POLICY_TICKS = 40;
    /**
     * Block-side tuning is logged only after 60 quiet ticks. Each new change resets tunedAt, so a
     * burst of adjustments produces one entry holding the final setting.
     */
    private static final int TUNE_LOG_SETTLE = 60;
    /**
     * Minimum ticks between two logged refusals for the same player.
     */
    private static final int REFUSAL_LOG_GAP = 20;

    /**
     * Buffered FE, filled only by energyView.receiveEnergy and drained only by tick's draw.
     */
    private int energy;

    /**
     * An empty station means tuned off; type() then resolves to null and the state becomes
     * NO_STATION.
     */
    private String station = "";
    private int radius = 16;
    /**
     * This counter is handed by reference into the index entry in updateIndex. This class never
     * increments it itself; it only samples it in rollRepelled and saves and restores it.
     */
    private final AtomicLong repelled = new AtomicLong();

    /**
     * Holds the priority, lock, shed and forced-off flags that the power manager sets. Only
     * priority and lock are saved by write.
     */
    private final FeManagedState managed = new FeManagedState();

    /**
     * Turns the radius and each tick's drawn FE into a published radius and a power fraction.
     */
    private final TransmitMeter meter = new TransmitMeter();
    /**
     * Records FE actually inserted per game tick, which tick reads back through completedBefore.
     */
    private final IntakeLedger intake = new IntakeLedger();
    @Nullable
    private FeWireNetwork network;
    /**
     * The draw reported to the grid manager. It is zero whenever the repeller is held off for a
     * reason other than shedding.
     */
    private int ratedDraw;
    /**
     * The FE actually taken from the buffer on the last tick, which may be less than ratedDraw.
     */
    private int measuredDraw;
    /**
     * Exponential average of intake, moved 5% toward each tick's completed figure.
     */
    private double intakeSmoothed;

    /** Cached lookup of the station's entity type. */
    @Nullable
    private EntityType<?> resolvedType;
    /**
     * Starts as a value different from the initial empty station, so the first type() call always
     * does a lookup.
     */
    private String resolvedFor = "\0";

    /** The type and radius last published to the repeller index. */
    @Nullable
    private EntityType<?> indexedType;
    /**
     * Compared with the meter's radius by exact equality, so the index is rewritten only when the
     * published value actually moves.
     */
    private double indexedRadius;

    /** Repels per second over the last minute, sampled once a second
     *  off the monotonic counter. */
    private final int[] perSecond = new int[60];
    /**
     * The counter's value at the previous once-a-second sample; the difference from it becomes the
     * new slot.
     */
    private long lastRepelledSample;

    @Nullable
    private List<TunerStation> survey;
    /**
     * While survey is null the cache is rebuilt regardless of this timestamp.
     */
    private long surveyAt = Long.MIN_VALUE;

    /** A sync packet is pending. */
    private boolean syncDue;

    /** A BE that hasn't ticked once plays no power sound on its first
     *  state change. */
    private boolean ticked;

    /**
     * Half of Long.MIN_VALUE keeps now - lastPowerSound from overflowing, and it makes the first
     * transition always pass the POWER_SOUND_GAP check.
     */
    private long lastPowerSound = Long.MIN_VALUE / 2;

    /** Ticks until a pending {@link #syncDue} may be sent. */
    private int syncCooldown;

    /** Ticks until the periodic sync of the readouts. */
    private int numbersCooldown;

    /**
     * Position of the governing panel. It is saved to disk but never sent in client packets.
     */
    @Nullable
    private BlockPos panelPos;
    /**
     * Household identity checked by SecurityIdentity whenever the panel is looked up or a new one
     * is accepted.
     */
    @Nullable
    private UUID panelHousehold;
    /**
     * A panel proposed through offerPanel but not yet adopted. findPolicy clears it on adoption
     * and loseLink clears it on loss.
     */
    @Nullable
    private BlockPos offeredPanel;
    /**
     * Copied from the panel at each poll. While it is null, clears() always fails.
     */
    @Nullable
    private SecurityRoster roster;
    /**
     * Clearance level the panel requires here. It returns to 1 when the link is lost.
     */
    private int required = 1;
    /**
     * Starting at POLICY_TICKS makes the first server tick poll for a panel straight away.
     */
    private int sincePolicy = POLICY_TICKS;
    /**
     * Player whose block-side tuning still awaits a log entry. It is only set while a panel is
     * linked.
     */
    @Nullable
    private ServerPlayer tunedBy;
    private long tunedAt;

    /** Who {@link #refuse} last recorded and when, so repeated refusals
     *  don't flood the panel's log. */
    @Nullable
    private UUID refusedWho;
    /**
     * Same half-MIN_VALUE start as lastPowerSound, so the first refusal is always logged.
     */
    private long refusedAt = Long.MIN_VALUE / 2;

    /**
     * Panel-driven switches. panelOff and deaf are stored as the inverse of the panel's repellerOn
     * and repellerHearsRedstone answers.
     */
    private boolean panelOff;
    private boolean locked;
    private boolean deaf;
    private boolean governed;

    private State state = State.NO_STATION;
    /** The station's frequency in tenths, precomputed for the screen. */
    private int stationTenths;
    /** The radius currently published by the meter. */
    private float effective;
    /** 0-1 supply fraction, rounded to 1/32. */
    private float power;
    /**
     * Sum of the perSecond window, recomputed once a second.
     */
    private int repelledMinute;

    /** The wire carries more members than this block. */
    private boolean onCircuit;
    /**
     * intakeSmoothed rounded to an int for the goggles and for sync.
     */
    private int intakeShown;

    /** Client-side animation state. */
    public float needle;
    public float hornTilt;
    public float scopePhase;
    public float scopeAmp;
    public float rangeKnob;

    /**
     * Insert-only energy view: it accepts FE up to CAPACITY and never gives any back out.
     */
    private final IEnergyStorage energyView = new IEnergyStorage() {
        @Override
        public int receiveEnergy(int amount, boolean simulate) {
            // Takes only the free space. For example, with 32000 stored and 2048 offered, 768 is
            // accepted.
            int accepted = Math.min(amount, CAPACITY - energy);
            // A full buffer, or a zero or negative amount, accepts nothing and records nothing.
            if (accepted <= 0) {
                return 0;
            }
            // A simulated insert reports the same amount but changes no state and records no
            // intake.
            if (!simulate) {
                energy += accepted;
                if (level != null) {
                    // Intake is recorded against the game time, so the ledger can later report
                    // complete ticks.
                    intake.record(level.getGameTime(), accepted);
                }
                setChanged();
            }
            return accepted;
        }

        @Override
        public int extractEnergy(int amount, boolean simulate) {
            return 0;
        }

        @Override
        public int getEnergyStored() {
            return energy;
        }

        @Override
        public int getMaxEnergyStored() {
            return CAPACITY;
        }

        @Override
        public boolean canExtract() {
            return false;
        }

        @Override
        public boolean canReceive() {
            return true;
        }
    };

    public MobRepellerBE(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /**
     * Uses no Create behaviours; all logic lives in tick and the interface methods.
     */
    @Override
    public void addBehaviours(List<BlockEntityBehaviour> out) {
    }

    public IEnergyStorage energyHandle() {
        return energyView;
    }

    public Direction facing() {
        BlockState state = getBlockState();
        // Falls back to NORTH when the block state has no horizontal facing property.
        return state.hasProperty(HorizontalDirectionalBlock.FACING)
                ? state.getValue(HorizontalDirectionalBlock.FACING)
                : Direction.NORTH;
    }

    /** Takes power from below, the back and the sides, never the front. */
    public boolean takesPowerOn(@Nullable Direction side) {
        // A null side is accepted, so unsided capability queries can still reach the buffer.
        return side == null
                || side == Direction.DOWN
                || side.getAxis().isHorizontal() && side != facing();
    }

    public State state() {
        return state;
    }

    public String station() {
        return station;
    }

    public int radius() {
        return radius;
    }

    /** The radius being transmitted right now. */
    public float effectiveRadius() {
        return effective;
    }

    /** 0-1, rounded to 1/32 for the wire. */
    public float powerFraction() {
        return power;
    }

    public int energyStored() {
        return energy;
    }

    public int stationTenths() {
        return stationTenths;
    }

    public int repelledLastMinute() {
        return repelledMinute;
    }

    /** A phantom repeller works as a vertical column instead of a sphere. */
    public boolean column() {
        // Resolves the station through type(), so it is false while tuned off.
        return type() == EntityType.PHANTOM;
    }

    @Override
    public void tick() {
        super.tick();
        // Nothing to do until the block entity is attached to a level.
        if (level == null) {
            return;
        }
        // The client only animates; all power, state and index work is server-side.
        if (level.isClientSide()) {
            clientTick();
            return;
        }

        // The network is rebuilt when it is missing or marked dirty. It is checked for null again
        // afterwards, because a build may leave this block without one.
        if (network == null || network.isDirty()) {
            FeWireNetwork.buildFrom(this);
        }
        if (network != null) {
            // The solve runs before the draw below, so any energy it delivers is usable on this
            // same tick.
            network.solveOnce(level);
        }

        long now = level.getGameTime();

        if (++sincePolicy >= POLICY_TICKS) {
            sincePolicy = 0;
            findPolicy();
        }
        flushTuneLog(now);

        // Without an active power-distribution manager, any old shed flag is cleared so it can't
        // hold the repeller off indefinitely.
        if (network == null || !network.isPduManaged(now)) {
            setManagedShed(false);
        }

        // A panel that makes the repeller deaf removes redstone as a reason to stop.
        boolean redstone = !deaf && level.hasNeighborSignal(worldPosition);
        EntityType<?> type = type();
        int draw = RepellerDraw.drawFor(radius);
        // Rated draw uses isForcedOff while state uses isSuppressed, so a load that is suppressed
        // but not forced off still reports its rated draw to the grid.
        ratedDraw = type == null || panelOff || redstone || managed.isForcedOff() ? 0 : draw;

        State before = state;
        int drawn = 0;
        // Order of precedence: no station, then panel off, then redstone, then shed. Every
        // hold-off resets the meter so it ramps from zero when released.
        if (type == null) {
            state = State.NO_STATION;
            meter.reset();
        } else if (panelOff) {
            state = State.PANEL_OFF;
            meter.reset();
        } else if (redstone) {
            state = State.DISABLED;
            meter.reset();
        } else if (managed.isSuppressed()) {
            state = State.SHED;
            meter.reset();
        } else {
            // Takes as much of the draw as the buffer holds. With a draw of 600 and 250 stored,
            // 250 is drawn and the buffer empties.
            drawn = Math.min(draw, energy);
            energy -= drawn;
            meter.tick(radius, drawn);

            double published = meter.publishedRadius();
            // A published radius of 0 is OFF. Below the dial and underpaid is SHORT. Anything else
            // is RUNNING, including a radius that is still ramping while the draw is met in full.
            state = published <= 0
                    ? State.OFF
                    : published < radius && drawn < draw ? State.SHORT : State.RUNNING;
        }
        // Sounds only after the first tick, only when transmitting actually flips, and no sooner
        // than POWER_SOUND_GAP ticks after the previous sound.
        if (ticked && state.transmitting() != before.transmitting()
                && now - lastPowerSound >= POWER_SOUND_GAP) {
            lastPowerSound = now;
            level.playSound(null, worldPosition,
                    state.transmitting() ? ModSounds.MOB_REPELLER_POWER_UP.get()
                            : ModSounds.MOB_REPELLER_POWER_DOWN.get(),
                    SoundSource.BLOCKS, 0.6f, 1f);
        }
        ticked = true;
        measuredDraw = drawn;

        // Moves 5% toward the latest completed intake each tick. From 0 with 400 FE completed, it
        // becomes 20.
        intakeSmoothed += (intake.completedBefore(now) - intakeSmoothed) * 0.05;

        // More than one member on the wire counts as a circuit, which changes the tuner note and
        // the goggle explanation.
        onCircuit = network != null && network.size() > 1;

        // Quantize what the client mirrors so tiny changes don't cost a packet.
        float effective = (float) meter.publishedRadius();
        // Rounds to the nearest 1/32. For example, 0.51 × 32 = 16.32, which rounds to 16, giving
        // 0.5.
        float power = Math.round(meter.powerFraction(radius) * 32.0) / 32f;
        int tenths = type == null ? 0 : RepellerFrequencies.tenthsOf(type);
        // A change in state, radius or frequency forces an immediate send by zeroing the cooldown.
        // A power-only change waits out the normal throttle.
        if (state != before || effective != this.effective || tenths != stationTenths) {
            // State or readout changed: sync right away.
            syncDue = true;
            syncCooldown = 0;
        } else if (power != this.power) {
            syncDue = true;
        }
        this.effective = effective;
        this.power = power;
        this.stationTenths = tenths;
        // Runs after state and effective are settled, so the index always matches the readouts.
        updateIndex(type);

        rollRepelled(now);
        intakeShown = (int) Math.round(intakeSmoothed);
        // Readouts such as intake and repels per minute are forced out at least every 20 ticks,
        // even if nothing else changed.
        if (--numbersCooldown <= 0) {
            numbersCooldown = 20;
            syncDue = true;
        }
        // After each send the cooldown is 2, so two decrements are needed and packets go at least
        // two ticks apart. A zeroed cooldown goes to -1 and sends on the same tick.
        if (syncDue && --syncCooldown <= 0) {
            syncDue = false;
            syncCooldown = 2;
            sendData();
        }
        // Marked changed every tick, since energy and meter values move almost constantly.
        setChanged();
    }

    @Nullable
    private EntityType<?> type() {
        // Re-resolves only when the station string differs from the one last looked up.
        if (!station.equals(resolvedFor)) {
            resolvedFor = station;
            resolvedType = RepellerFrequencies.typeOf(station);
        }
        return resolvedType;
    }

    /** Publishes the current type and radius to the repeller index when
     *  either changed, or removes the entry when nothing is transmitted. */
    private void updateIndex(@Nullable EntityType<?> type) {
        if (!(level instanceof ServerLevel server)) {
            return;
        }
        // With no type the radius is forced to 0, which leads to removal below.
        double radius = type == null ? 0.0 : meter.publishedRadius();
        if (type == this.indexedType && radius == indexedRadius) {
            return;
        }
        this.indexedType = type;
        this.indexedRadius = radius;
        // A repeller with no type or no published radius is taken out of the index instead of
        // being stored with radius 0.
        if (type == null || radius <= 0.0) {
            RepellerIndex.remove(server, worldPosition.asLong());
            return;
        }
        // The entry is centred on the block's middle and keyed by the packed position, the same
        // key that remove and invalidate use.
        RepellerIndex.put(server, new SpawnIndex.Entry<>(
                worldPosition.asLong(), type,
                type == EntityType.PHANTOM ? RepellerShape.COLUMN : RepellerShape.SPHERE,
                worldPosition.getX() + 0.5d,
                worldPosition.getY() + 0.5d,
                worldPosition.getZ() + 0.5d,
                radius, repelled));
    }

    /** Drops this block from the repeller index when it unloads. */
    @Override
    public void invalidate() {
        // Clearing the cached type and radius below makes the next updateIndex publish again if
        // the block is validated anew.
        if (level instanceof ServerLevel server) {
            RepellerIndex.remove(server, worldPosition.asLong());
        }
        indexedType = null;
        indexedRadius = 0.0;
        super.invalidate();
    }

    private void rollRepelled(long now) {
        // Samples once a second, at game times divisible by 20.
        if (now % 20 != 0) {
            return;
        }
        long total = repelled.get();
        // Shifts every slot one place toward the end, dropping the oldest of the 60.
        System.arraycopy(perSecond, 0, perSecond, 1, perSecond.length - 1);
        // The per-second delta is clamped into 0..Integer.MAX_VALUE, so a counter that went
        // backwards records 0 instead of a negative.
        perSecond[0] = (int) Math.max(0L, Math.min(Integer.MAX_VALUE, total - lastRepelledSample));
        lastRepelledSample = total;
        int sum = 0;
        for (int n : perSecond) {
            sum += n;
        }
        repelledMinute = sum;
    }

    private void clientTick() {
        // Maps the frequency onto 0..1. For example, 425 gives (425 - 200) / 450 = 0.5, and no
        // station gives 0.
        float targetNeedle = stationTenths <= 0 ? 0f : (stationTenths - 200) / 450f;
        // Eases 18% of the remaining distance per call, so the needle settles smoothly after a
        // retune.
        needle += (targetNeedle - needle) * 0.18f;
        // A radius of 36 gives (36 - 8) / 56 = 0.5.
        float targetKnob = (radius - 8) / 56f;
        rangeKnob += (targetKnob - rangeKnob) * 0.18f;
        // The horn tilts to 58 for a column, a phantom station, and back to 0 for a sphere.
        float tiltTarget = column() ? 58f : 0f;
        hornTilt += (tiltTarget - hornTilt) * 0.08f;
        float ampTarget = state.transmitting() ? power : 0f;
        scopeAmp += (ampTarget - scopeAmp) * 0.15f;
        // The scope keeps sweeping while transmitting or untuned, and freezes in the other
        // held-off states.
        if (state.transmitting() || state == State.NO_STATION) {
            scopePhase = (scopePhase + 0.9f) % 360f;
        }
    }

    // --- Tuning ------------------------------------------------------

    @Override
    public TunerRange tunerRange() {
        return RANGE;
    }

    @Override
    public TunerBand dialBand() {
        return BAND;
    }

    @Override
    public Component rangeLabel(@Nullable TunerStation station, int radius) {
        // The key is chosen by the station under consideration, not the current one, so the tuner
        // screen can label a choice before it is applied.
        String key = station != null && station.column()
                ? "block.create_stats.mob_repeller.tuner.column"
                : "block.create_stats.mob_repeller.tuner.sphere";
        return Component.translatable(key, radius);
    }

    /** Draw above which the tuner warns that a lone cord can't keep up. */
    private static final int BRIDGE_DRAW = 512;

    /** Off a circuit, says how far a cord alone reaches when the pick
     *  draws more than {@link #BRIDGE_DRAW}. */
    @Override
    public @Nullable Component tunerNote(@Nullable TunerStation station, int radius) {
        // Speaks only when off a circuit with a pick whose draw exceeds BRIDGE_DRAW. It then
        // reports the whole-block radius that BRIDGE_DRAW alone pays for.
        if (!onCircuit && station != null && RepellerDraw.drawFor(radius) > BRIDGE_DRAW) {
            int reach = (int) Math.floor(RepellerDraw.radiusPaidBy(BRIDGE_DRAW));
            return Component.translatable(
                    "block.create_stats.mob_repeller.tuner.cord", reach);
        }
        return null;
    }

    @Override
    public String tunedStation() {
        return station;
    }

    @Override
    public int tunedRange() {
        return radius;
    }

    @Override
    public List<TunerStation> surveyStations(ServerPlayer player) {
        if (!(level instanceof ServerLevel server)) {
            return List.of();
        }
        long now = server.getGameTime();
        // Rebuilt when there is no cached survey or the cache is older than SURVEY_TTL; retune
        // also clears it.
        if (survey == null || now - surveyAt > SURVEY_TTL) {
            survey = RepellerStations.survey(server, worldPosition, station);
            surveyAt = now;
        }
        return survey;
    }

    @Override
    public void applyTuning(ServerPlayer player, String station, int range) {
        if (level == null || level.isClientSide()) {
            return;
        }
        // Any verdict other than ALLOW refuses, tells the player why and may log it on the panel.
        RepellerGate gate = gateFor(player);
        if (gate != RepellerGate.ALLOW) {
            refuse(player, gate);
            return;
        }
        // A log entry is queued only when the tuning changed and a panel is linked. flushTuneLog
        // writes it after TUNE_LOG_SETTLE ticks.
        if (retune(station, range) && panelPos != null) {
            tunedBy = player;
            tunedAt = level.getGameTime();
        }
    }

    /** Retune on the panel's behalf, without the player gate. */
    public boolean retuneFromPanel(String station, int range) {
        // Skips the gate and queues no block-side log entry.
        return level != null && !level.isClientSide() && retune(station, range);
    }

    /** Plain-text description of the tuning for the security log. */
    public String tuningLine() {
        EntityType<?> type = type();
        if (type == null) {
            return "tuned off";
        }
        // Uses the registry path with underscores turned into spaces, for example "cave_spider"
        // becomes "cave spider".
        String name = BuiltInRegistries.ENTITY_TYPE.getKey(type).getPath().replace('_', ' ');
        return "tuned to " + name + ", " + radius
                + (column() ? " block column" : " blocks");
    }

    private boolean retune(@Nullable String station, int range) {
        String chosen = station == null ? "" : station;
        // A non-empty station that resolves to no type is rejected. An empty one is accepted and
        // means tuned off.
        if (!chosen.isEmpty() && RepellerFrequencies.typeOf(chosen) == null) {
            return false;
        }
        // The range is clamped before comparison, so out-of-range requests that clamp to the
        // current radius count as no change.
        int clamped = RepellerDraw.clampRadius(range);
        boolean changed = !chosen.equals(this.station);
        // A no-op returns false without a sound, a sync or a setChanged.
        if (!changed && clamped == this.radius) {
            return false;
        }
        this.station = chosen;
        this.radius = clamped;
        // The survey is dropped because it was built around the old station.
        survey = null;
        // A station change sounds louder and lower than a range-only change.
        level.playSound(null, worldPosition, ModSounds.MOB_REPELLER_ENGAGE.get(),
                SoundSource.BLOCKS, changed ? 0.7f : 0.45f, changed ? 1f : 1.15f);
        setChanged();
        syncDue = true;
        // Zeroing the cooldown makes tick send the new tuning on its next pass.
        syncCooldown = 0;
        return true;
    }

    // --- Locking and panels ------------------------------------------

    @Override
    public @Nullable net.minecraft.network.chat.Component tunerLock() {
        return locked
                ? net.minecraft.network.chat.Component
                        .translatable("block.create_stats.mob_repeller.locked")
                : null;
    }

    // --- Copy and paste ------------------------------------------------

    /** Station and range are what gets copied; both are validated again
     *  in {@link #applySettings}. */
    @Override
    public String settingsKey() {
        return "create_stats:mob_repeller";
    }

    @Override
    public void writeSettings(CompoundTag into, HolderLookup.Provider registries) {
        into.putString("Station", station);
        into.putInt("Radius", radius);
    }

    @Override
    public boolean applySettings(CompoundTag from, HolderLookup.Provider registries,
            @Nullable Player player, boolean probe) {
        // Both keys must be present; otherwise the paste is declined before any validation.
        if (!from.contains("Station") || !from.contains("Radius")) {
            return false;
        }
        String id = from.getString("Station");
        if (!id.isEmpty() && RepellerFrequencies.typeOf(id) == null) {
            return false;
        }
        // A probe reports only whether the lock would block the paste; it doesn't check clearance.
        if (probe) {
            return !locked;
        }
        // A real paste needs a server-side player to check against.
        if (!(player instanceof ServerPlayer sp)) {
            return false;
        }
        RepellerGate gate = gateFor(sp);
        if (gate != RepellerGate.ALLOW) {
            refuse(sp, gate);
            return false;
        }
        // Returns true even when the copied values match the current tuning and applyTuning
        // changes nothing.
        applyTuning(sp, id, from.getInt("Radius"));
        return true;
    }

    /** A fresh copy carries the default priority tier. */
    @Override
    public void writeFreshDefaults(CompoundTag into) {
        into.putInt("Tier", FePriority.DEFAULT.ordinal());
    }

    @Override
    public void writeSafe(CompoundTag tag, HolderLookup.Provider registries) {
        // The tag gets the base data, then the default tier, then station and radius.
        super.writeSafe(tag, registries);
        writeFreshDefaults(tag);
        writeSettings(tag, registries);
    }

    @Override
    public DeviceClass deviceClass() {
        return DeviceClass.REPELLER;
    }

    /** Folded from {@link #state}, so the feed agrees with the screen. */
    @Override
    public DeviceState deviceState() {
        // The exhaustive switch breaks compilation if a State value is added without a mapping
        // here.
        return switch (state) {
            case RUNNING -> DeviceState.ACTIVE;
            case SHORT -> DeviceState.DAMAGED;
            case OFF, SHED -> DeviceState.UNPOWERED;
            case NO_STATION, PANEL_OFF, DISABLED -> DeviceState.IDLE;
        };
    }

    @Override
    public void releasePanel(BlockPos panel) {
        // A null panel is ignored.
        if (panel == null) {
            return;
        }
        if (panel.equals(offeredPanel)) {
            offeredPanel = null;
        }
        // Releasing the governing panel forces a poll next tick, which either finds a new panel or
        // clears the link flags through loseLink.
        if (panel.equals(panelPos)) {
            panelPos = null;
            sincePolicy = POLICY_TICKS;
        }
    }

    @Override
    @Nullable
    public BlockPos governingPanel() {
        return panelPos;
    }

    public boolean panelOff() {
        return panelOff;
    }

    public boolean locked() {
        return locked;
    }

    public boolean hearsRedstone() {
        return !deaf;
    }

    /** Whether a panel currently governs this machine. */
    public boolean governed() {
        return governed;
    }

    /** Re-check the panel on the next tick. */
    @Override
    public void repoll() {
        sincePolicy = POLICY_TICKS;
    }

    @Override
    public @Nullable UUID governingHousehold() {
        return panelHousehold;
    }

    @Override
    public void offerPanel(BlockPos panel) {
        // Ignored while a panel already governs, or when the same panel is offered again.
        if (panelPos != null || panel.equals(offeredPanel)) {
            return;
        }
        // Stored as an immutable copy, since the caller's position may be mutable.
        offeredPanel = panel.immutable();
        sincePolicy = POLICY_TICKS;
    }

    /** The offered panel, if identity accepts it. */
    @Nullable
    private HomeSecurityPanelBE hintedPanel() {
        // An offer whose chunk isn't loaded is treated as absent; otherwise SecurityIdentity
        // decides whether the household fits.
        if (level == null || offeredPanel == null || !level.isLoaded(offeredPanel)) {
            return null;
        }
        return SecurityIdentity.offered(level, offeredPanel, worldPosition, panelHousehold);
    }

    private void findPolicy() {
        if (level == null) {
            return;
        }
        // Resolves from the current panel, whether a link exists, whether its chunk is loaded, and
        // whether a search could reach anything. searchPanels is passed as the fallback.
        SecurityLink.Contact contact = SecurityLink.resolve(
                panel(),
                panelPos != null,
                panelPos != null && level.isLoaded(panelPos),
                network != null || offeredPanel != null,
                this::searchPanels);
        // An UNKNOWN result leaves every link field exactly as it was.
        if (contact.state() == SecurityLink.UNKNOWN) {
            return;
        }
        // A lost link clears everything through loseLink.
        if (contact.state().isLost()) {
            loseLink();
            return;
        }
        HomeSecurityPanelBE found = (HomeSecurityPanelBE) contact.panel();
        // A contact with no panel changes nothing this poll.
        if (found == null) {
            return;
        }

        boolean wasGoverned = governed;
        boolean wasPanelOff = panelOff;
        boolean wasLocked = locked;
        boolean wasDeaf = deaf;

        // Every poll re-copies the panel's roster, required level and switches, so changes made on
        // the panel reach this block within POLICY_TICKS.
        panelPos = found.getBlockPos();
        panelHousehold = SecurityIdentity.householdOf(found);
        offeredPanel = null;
        governed = true;
        roster = found.rosterSnapshot();
        required = found.requiredLevel(worldPosition);
        panelOff = !found.repellerOn(worldPosition);
        locked = found.repellerLocked(worldPosition);
        deaf = !found.repellerHearsRedstone(worldPosition);

        // Saves and syncs only on first adoption or a switch change; roster and level updates
        // alone don't trigger a packet.
        if (!wasGoverned || wasPanelOff != panelOff || wasLocked != locked || wasDeaf != deaf) {
            setChanged(); // policy survives a reload
            syncDue = true;
            syncCooldown = 0;
        }
    }

    /** Clears everything the panel link held. */
    private void loseLink() {
        // Records whether any link state existed, so clearing an already-clear link doesn't save
        // or sync.
        boolean attached = governed || panelPos != null || panelOff || locked || deaf;
        panelPos = null;
        offeredPanel = null;
        roster = null;
        required = 1;
        governed = false;
        panelOff = false;
        locked = false;
        deaf = false;
        if (attached) {
            setChanged();
            syncDue = true;
            syncCooldown = 0;
        }
    }

    /** Nearest panel via {@link PanelSweep}, else the offered one. */
    @Nullable
    private HomeSecurityPanelBE searchPanels() {
        // A panel found by the sweep is preferred; the offered panel is used only when the sweep
        // finds none.
        HomeSecurityPanelBE reach = PanelSweep.nearest(
                level, network, worldPosition, worldPosition, panelHousehold);
        return reach != null ? reach : hintedPanel();
    }

    @Nullable
    public HomeSecurityPanelBE panel() {
        // Returns null when unlinked or unloaded, or when the block there isn't a panel the
        // household check accepts.
        if (level == null || panelPos == null || !level.isLoaded(panelPos)) {
            return null;
        }
        return level.getBlockEntity(panelPos) instanceof HomeSecurityPanelBE p
                && SecurityIdentity.accepts(level, panelHousehold, worldPosition, p) ? p : null;
    }

    /** Whether the player's clearance meets the required level. */
    public boolean clears(Player player) {
        // Passing always needs a roster, so an ungoverned or lost repeller clears nobody.
        return roster != null && roster.passes(player.getUUID(), required);
    }

    private RepellerGate gateFor(ServerPlayer player) {
        // The decision combines whether a panel is linked, the lock, whether a roster exists, and
        // the player's clearance.
        return RepellerGate.decide(panelPos != null, locked, roster != null, clears(player));
    }

    /** Tells the player why the tuning was refused, and records it on the
     *  panel at most once per {@link #REFUSAL_LOG_GAP} ticks per person. */
    private void refuse(ServerPlayer player, RepellerGate gate) {
        // Any gate other than LOCKED or NO_CLEARANCE is reported as out of contact.
        net.minecraft.network.chat.Component why = switch (gate) {
            case LOCKED -> net.minecraft.network.chat.Component
                    .translatable("block.create_stats.mob_repeller.locked");
            case NO_CLEARANCE -> net.minecraft.network.chat.Component
                    .translatable("block.create_stats.mob_repeller.no_clearance",
                            required, Clearance.label(required));
            default -> net.minecraft.network.chat.Component
                    .translatable("block.create_stats.mob_repeller.out_of_contact");
        };
        // The player always gets the action-bar message; only the panel log is throttled.
        player.displayClientMessage(why, true);

        long now = level == null ? 0L : level.getGameTime();
        // The same player within REFUSAL_LOG_GAP ticks isn't logged again. A different player
        // resets the pair, so alternating players are all logged.
        if (player.getUUID().equals(refusedWho) && now - refusedAt < REFUSAL_LOG_GAP) {
            return;
        }
        refusedWho = player.getUUID();
        refusedAt = now;
        HomeSecurityPanelBE panel = panel();
        if (panel != null) {
            panel.recordDevice(player, worldPosition,
                    gate == RepellerGate.LOCKED
                            ? "tried to retune it: locked"
                            : "tried to retune it: needs " + required + " "
                                    + Clearance.plain(required),
                    SecurityLog.Verdict.DENIED);
        }
    }

    private void flushTuneLog(long now) {
        // Waits until TUNE_LOG_SETTLE ticks have passed since the last change.
        if (tunedBy == null || now - tunedAt < TUNE_LOG_SETTLE) {
            return;
        }
        HomeSecurityPanelBE panel = panel();
        if (panel != null) {
            panel.recordDevice(tunedBy, worldPosition, tuningLine() + " at the block",
                    SecurityLog.Verdict.CHANGED);
        }
        // The pending entry is dropped even if the panel is gone, so it is never retried.
        tunedBy = null;
    }

    // --- Goggles -------------------------------------------------------

    @Override
    public boolean addToGoggleTooltip(List<net.minecraft.network.chat.Component> tooltip,
            boolean isPlayerSneaking) {
        tooltip.add(FeGoggle.title(net.minecraft.network.chat.Component
                .translatable("block.create_stats.mob_repeller")));

        EntityType<?> type = type();
        String name = type == null ? "" : type.getDescription().getString();
        // The frequency is shown only when a station with a known frequency is synced.
        String mhz = stationTenths > 0 ? FrequencyTable.format(stationTenths) : "";

        tooltip.add(switch (state) {
            case RUNNING -> FeGoggle.ok(tr("goggle.running", name, mhz));
            case SHORT -> FeGoggle.warn(tr("goggle.short", name, mhz));
            case OFF -> FeGoggle.bad(tr("goggle.no_power", name, mhz));
            case DISABLED -> FeGoggle.warn(tr("goggle.redstone"));
            case SHED -> FeGoggle.warn(tr("goggle.shed"));
            case PANEL_OFF -> FeGoggle.warn(tr("goggle.panel_off"));
            case NO_STATION -> FeGoggle.warn(tr("goggle.no_station"));
        });
        if (type != null) {
            // The dial's radius next to the radius actually being transmitted.
            tooltip.add(FeGoggle.dim(tr(
                    column() ? "goggle.column" : "goggle.sphere", radius,
                    String.format(Locale.ROOT, "%.1f", effective))));
            // A SHORT state explains itself as a supply shortfall on a circuit, and as the
            // lone-cord BRIDGE_DRAW limit off one.
            if (state == State.SHORT) {
                tooltip.add(onCircuit
                        ? FeGoggle.warn(tr("goggle.why_supply"))
                        : FeGoggle.warn(tr("goggle.why_cord", BRIDGE_DRAW)));
            }
            // Shows smoothed intake against the dial's full draw, not the reduced rated draw.
            tooltip.add(FeGoggle.supplyDemand(intakeShown, RepellerDraw.drawFor(radius)));
        }
        tooltip.add(FeGoggle.draw(measuredDraw));
        tooltip.add(FeGoggle.stored(energy, CAPACITY));
        if (type != null) {
            tooltip.add(FeGoggle.dim(tr("goggle.repelled", repelledMinute)));
        }
        tooltip.add(FeGoggle.dim(tr("goggle.spawners")));
        if (governed) {
            tooltip.add(FeGoggle.dim(tr(locked ? "goggle.locked" : "goggle.governed")));
            if (deaf) {
                tooltip.add(FeGoggle.dim(tr("goggle.deaf")));
            }
        }
        return true;
    }

    /** Resolves a mob repeller translation key to plain text. */
    private static String tr(String key, Object... args) {
        // Resolves on the calling side into a plain string, which the goggle helpers then wrap.
        return net.minecraft.network.chat.Component
                .translatable("block.create_stats.mob_repeller." + key, args).getString();
    }

    // --- Managed load ---------------------------------------------------

    @Override
    public int ratedDrawFePerTick() {
        return ratedDraw;
    }

    @Override
    public int measuredDrawFePerTick() {
        return measuredDraw;
    }

    @Override
    public FePriority managedPriority() {
        return managed.priority();
    }

    @Override
    public void setManagedPriority(FePriority priority) {
        managed.setPriority(priority);
        setChanged();
    }

    @Override
    public FeLock managedLock() {
        return managed.lock();
    }

    @Override
    public void setManagedLock(FeLock lock) {
        managed.setLock(lock);
        setChanged();
    }

    @Override
    public void setManagedShed(boolean shed) {
        // The shed flag isn't written by write, so this setter doesn't mark the block changed;
        // tick clears it when no manager is active.
        managed.setShed(shed);
    }

    @Override
    public boolean isManagedShed() {
        return managed.isShed();
    }

    @Override
    public long nodeKey() {
        return worldPosition.asLong();
    }

    /** A pure sink: no grid buffer of its own. */
    @Override
    public int storedEnergy() {
        // Its buffer is reached through attachedStorage, not as a grid buffer, so the grid sees no
        // stored energy and ignores writes to it.
        return 0;
    }

    @Override
    public void setStoredEnergy(int energy) {
    }

    @Override
    public int bufferCapacity() {
        return 0;
    }

    @Override
    public int transferRate() {
        // The transfer rate the grid is told for this member.
        return 2048;
    }

    @Override
    public @Nullable IEnergyStorage attachedStorage() {
        return energyView;
    }

    // --- Shared grid plumbing ---------------------------------------------

    @Override
    public boolean isGone(Level level) {
        // Gone when removed, or when it now belongs to a different level than the network's.
        return isRemoved() || getLevel() != level;
    }

    @Override
    public void setLastFlow(int flow) {
    }

    @Override
    public void adoptNetwork(FeWireNetwork network) {
        this.network = network;
    }

    @Override
    public @Nullable FeWireNetwork network() {
        return network;
    }

    @Override
    public void invalidateNetwork() {
        // Marks the old network dirty before dropping it, so the remaining members rebuild on
        // their next tick.
        if (network != null) {
            network.markDirty();
            network = null;
        }
    }

    @Override
    public void remove() {
        // The network is released before removal so no stale member stays attached.
        invalidateNetwork();
        super.remove();
    }

    // --- Persistence --------------------------------------------------------

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        tag.putInt("Energy", energy);
        tag.putString("Station", station);
        tag.putInt("Radius", radius);
        tag.putInt("Tier", managed.priorityOrdinal());
        tag.putInt("Lock", managed.lockOrdinal());
        tag.putLong("Repelled", repelled.get());

        // The meter's smoothed draw and published radius are saved, so a reload resumes at the
        // same radius instead of ramping from zero.
        tag.putDouble("Smoothed", meter.smoothedFePerTick());
        tag.putDouble("Published", meter.publishedRadius());

        // The panel link is saved but never sent to the client.
        if (panelPos != null && !clientPacket) {
            tag.putLong("Panel", panelPos.asLong());
        }
        if (panelHousehold != null && !clientPacket) {
            tag.putUUID("PanelHousehold", panelHousehold);
        }
        // Panel switches are written both to disk and to the client, which needs them for the
        // goggles and tunerLock.
        tag.putBoolean("PanelOff", panelOff);
        tag.putBoolean("Locked", locked);
        tag.putBoolean("Deaf", deaf);
        tag.putBoolean("Governed", governed);

        // Sync-only readouts.
        if (clientPacket) {
            tag.putInt("State", state.ordinal());
            tag.putInt("Tenths", stationTenths);
            tag.putFloat("Effective", effective);
            tag.putFloat("Power", power);
            tag.putInt("Draw", measuredDraw);
            tag.putInt("Getting", intakeShown);
            tag.putInt("Minute", repelledMinute);
            tag.putBoolean("OnCircuit", onCircuit);
        }
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        // Saved energy is clamped into the buffer's range.
        energy = Mth.clamp(tag.getInt("Energy"), 0, CAPACITY);
        station = tag.getString("Station");
        // A missing radius falls back to 16, the field's default; a present one is clamped.
        radius = tag.contains("Radius") ? RepellerDraw.clampRadius(tag.getInt("Radius")) : 16;
        managed.load(tag.getInt("Tier"), tag.getInt("Lock"));
        repelled.set(Math.max(0L, tag.getLong("Repelled")));

        // Meter, sample and link state are server-only, so client packets never overwrite them.
        if (!clientPacket) {
            meter.restore(tag.getDouble("Smoothed"), tag.getDouble("Published"));
            // Re-baselines the sample, so the first roll after loading doesn't count the whole
            // saved total as one second's repels.
            lastRepelledSample = repelled.get();

            panelPos = tag.contains("Panel") ? BlockPos.of(tag.getLong("Panel")) : null;
            panelHousehold = tag.hasUUID("PanelHousehold")
                    ? tag.getUUID("PanelHousehold")
                    : null;
        }
        panelOff = tag.getBoolean("PanelOff");
        locked = tag.getBoolean("Locked");
        deaf = tag.getBoolean("Deaf");
        governed = tag.getBoolean("Governed");

        // write adds State only to client packets. A server load therefore keeps the defaults
        // until the first tick recomputes them.
        if (clientPacket || tag.contains("State")) {
            state = State.of(tag.getInt("State"));
            stationTenths = tag.getInt("Tenths");
            effective = tag.getFloat("Effective");
            power = tag.getFloat("Power");
            measuredDraw = tag.getInt("Draw");
            intakeShown = tag.getInt("Getting");
            repelledMinute = tag.getInt("Minute");
            onCircuit = tag.getBoolean("OnCircuit");
        }
    }
}

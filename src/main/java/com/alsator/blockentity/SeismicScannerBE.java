/*
 * Runs a drop-weight survey rig: FE enters through energyView into stored, and each server tick
 * derives the rig state. A lever pull, or a redstone reading that SeismicRig.signalFires accepts,
 * calls release, which turns the charge into a timed fall. When the fall ends, impact either
 * records a failure code or starts a SeismicSurvey that stepSurvey advances every tick. The survey
 * streams vein packets to players who stood nearby and fills the last-report fields shared by
 * report, the goggle tooltip and write. Nearby players can later call reread for archived surveys,
 * which are loaded once per archive stamp and cached as sheets, while clients receive state
 * through write/read with the client flag, throttled by syncDue and syncCooldown.
 */
package com.alsator.blockentity;

import com.alsator.flight.bridge.SableBridge;
import com.alsator.network.SeismicRereadPacket;
import com.alsator.network.SeismicVeinsPacket;
import com.alsator.power.FeGoggle;
import com.alsator.power.FeGridMember;
import com.alsator.power.FeLock;
import com.alsator.power.FeManagedLoad;
import com.alsator.power.FeManagedState;
import com.alsator.power.FePriority;
import com.alsator.power.FeWireNetwork;
import com.alsator.registry.ModSounds;
import com.alsator.repeller.IntakeLedger;
import com.alsator.seismic.SeismicCatalog;
import com.alsator.seismic.SeismicCharge;
import com.alsator.seismic.SeismicGeometry;
import com.alsator.seismic.SeismicRig;
import com.alsator.seismic.SeismicSurvey;
import com.alsator.seismic.SeismicTargets;
import com.alsator.seismic.SeismicTrace;
import com.alsator.seismic.SeismicWave;
import com.alsator.seismic.VeinBook;
import com.alsator.seismic.VeinOutline;
import com.alsator.seismic.archive.SeismicArchiveHook;
import com.alsator.seismic.archive.SurveyRecall;
import com.alsator.seismic.archive.SurveyReread;
import com.alsator.seismic.client.SeismicClient;
import com.alsator.tuner.TunerHost;
import com.alsator.tuner.TunerRange;
import com.alsator.tuner.TunerStation;
import com.alsator.util.CopyableSettings;
import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * The Seismic Scanner: a winch charges from FE, a lever (or redstone edge) drops the weight, and the impact runs a
 * survey for the tuned target whose veins are sent to nearby players.
 */
public class SeismicScannerBE extends SmartBlockEntity implements FeGridMember, FeManagedLoad, TunerHost,
        IHaveGoggleInformation, CopyableSettings {

    // ── Wiring ────────────────────────────────────────────────────────────────────
    /**
     * Tuner dial range for the survey radius.
     */
    public static final TunerRange RANGE = new TunerRange(32, 64, 16, radius -> 4096);

    // ── Witnessing ────────────────────────────────────────────────────────────────
    /**
     * Players within this distance of the rig read the survey report.
     */
    public static final double WITNESS_RADIUS = 8.0;

    /**
     * Players beyond the witness radius but within this one only get the too-far note.
     */
    public static final double FELT_RADIUS = 14.0;

    /**
     * Custom data key holding the tuning on the scanner item.
     */
    public static final String ITEM_TUNING = "SeismicTuning";

    /**
     * One throttle is shared by every scanner, so a player's reread allowance counts across all
     * rigs; allow is keyed by player UUID and the server tick count.
     */
    private static final SurveyReread.Throttle REREADS = new SurveyReread.Throttle();

    /**
     * One archived survey ready to resend: its target id, its impact tick, its vein count and the
     * packets already built for it with phase 3, so answering a player never re-encodes veins.
     */
    private record Sheet(String station, long at, int veins, List<SeismicVeinsPacket> packets) {}

    // ── Pawl ──────────────────────────────────────────────────────────────────────
    /**
     * Blocks under the rig that couple it to the ground; re-read every {@link #COUPLING_TICKS}.
     */
    public static final TagKey<Block> COUPLING =
            TagKey.create(Registries.BLOCK, ResourceLocation.fromNamespaceAndPath("create_stats", "seismic_coupling"));

    /**
     * Ticks between ground re-reads; sinceCoupling starts at this value, so the first server tick
     * reads the ground at once.
     */
    private static final int COUPLING_TICKS = 20;

    /**
     * Lifetime of the cached station list, in ticks.
     */
    private static final int STATIONS_TTL = 600;

    // ── Echoes ────────────────────────────────────────────────────────────────────
    /**
     * Most echo blips kept per survey.
     */
    static final int MAX_ECHOES = 48;

    // ── Receiver state ────────────────────────────────────────────────────────────
    private int stored;
    /**
     * Empty means untuned: tuned() is false, and release then only plays the lever sound.
     */
    private String target = "";
    /**
     * Defaults to 32; every later assignment goes through SeismicCharge.clampRadius.
     */
    private int radius = 32;
    /**
     * Holds the grid manager's priority, lock and shed flags; isSuppressed feeds the winch gate
     * and the state, and isForcedOff feeds the rated draw.
     */
    private final FeManagedState managed = new FeManagedState();

    // ── Last report (persists) ────────────────────────────────────────────────────
    private String lastTarget = "";
    /**
     * Survey reach of the last report; record() resets it to 0 for failures.
     */
    private int lastReach;
    /**
     * -1 marks a failed or never-run survey; a started survey sets 0, and stepSurvey keeps it
     * equal to survey.veins().
     */
    private int lastVeins = -1;
    private int lastBlocks;
    /**
     * -1 until the survey reports a nearest vein.
     */
    private int lastNearest = -1;
    /**
     * Impact tick of the last report; Long.MIN_VALUE means none yet, which hides the goggle's
     * last-report line.
     */
    private long lastAt = Long.MIN_VALUE;
    /**
     * 0 for a survey that ran; 1 for too little charge, 2 for not coupled, 3 for a target that did
     * not resolve, matching the switches in report and lastLine.
     */
    private int lastHow;
    /**
     * Whether the survey was full on its previous step, so lastFullAt is set only on the step
     * where it first becomes full.
     */
    private boolean lastFull;
    /**
     * Wave front at the moment the survey became full, at least 1; 0 means it never did, which
     * picks the found message over the full one.
     */
    private int lastFullAt;
    /**
     * Survey work counters shown only on the advanced goggle line while sneaking.
     */
    private long lastChecked;
    private long lastPeakNanos;

    // ── FE grid registration ──────────────────────────────────────────────────────
    @Nullable
    private FeWireNetwork network;

    // ── The winch's taps ──────────────────────────────────────────────────────────
    private final IntakeLedger intake = new IntakeLedger();
    /**
     * Game tick that takeSum belongs to; the first real take in a new tick resets the sum.
     */
    private long takeTick = Long.MIN_VALUE;
    private int takeSum;
    /**
     * Refreshed every server tick from SeismicRig.rated and the intake ledger, and exposed to the
     * grid manager through FeManagedLoad.
     */
    private int ratedDraw;
    private int measuredDraw;
    /**
     * Moves a quarter of the way toward the tick's intake each tick: with 400 FE per tick from
     * zero it reads 100, 175 and 231.25, and its rounded value becomes intakeShown.
     */
    private double intakeSmoothed;

    // ── Live survey ───────────────────────────────────────────────────────────────
    @Nullable
    private SeismicSurvey survey;
    /**
     * Players captured at impact who receive live vein packets; cleared when the survey is done.
     */
    private List<UUID> witnesses = List.of();

    // ── The drop clock ────────────────────────────────────────────────────────────
    private boolean wasPowered;
    /**
     * False until the first tick has stored wasPowered; it is passed to SeismicRig.signalFires
     * together with the current and previous signal.
     */
    private boolean signalSettled;
    /**
     * Starts at -1, so the first tick notifies neighbours for any non-negative comparator value.
     */
    private int signalShown = -1;
    /**
     * Tick at which the text report goes out; Long.MIN_VALUE when no report is pending.
     */
    private long reportAt = Long.MIN_VALUE;
    /**
     * Readers stood within WITNESS_RADIUS at impact and get the report; bystanders stood between
     * the witness and felt radii.
     */
    private List<UUID> readers = List.of();
    private List<UUID> bystanders = List.of();

    /**
     * Last lever click per player, used to debounce repeated pulls.
     */
    private final Map<UUID, Long> leverClicks = new HashMap<>();

    // ── Read-back ─────────────────────────────────────────────────────────────────
    @Nullable
    private SeismicArchiveHook.Stamp readBackAt;
    /**
     * Sheets cached for the archive stamp held in readBackAt; answer filters them for each player.
     */
    private List<Sheet> readBack = List.of();
    /**
     * readingAt is the stamp of a read-back in flight, so asks for the same stamp queue up instead
     * of starting a second load.
     */
    @Nullable
    private SeismicArchiveHook.Stamp readingAt;
    /**
     * Players waiting on the in-flight read-back, each mapped to the newest impact tick it already
     * holds per station; answered and cleared in readBackDone.
     */
    private final Map<UUID, Map<String, Long>> waiting = new HashMap<>();

    // ── Coupling read cadence ─────────────────────────────────────────────────────
    private int sinceCoupling = COUPLING_TICKS;

    // ── Station registry cache (TTL; see STATIONS_TTL) ────────────────────────────
    @Nullable
    private List<TunerStation> stations;
    /**
     * Game tick at which the station cache was filled.
     */
    private long stationsAt = Long.MIN_VALUE;

    // ── Client-synced state ───────────────────────────────────────────────────────
    private int dropCharge;
    /**
     * syncDue asks for a client update; syncCooldown keeps sendData calls at least two ticks
     * apart, and setting it to 0 lets the next tick send at once.
     */
    private boolean syncDue;
    private int syncCooldown;
    /**
     * Counts down while charging, so a resync is requested every second tick even when nothing
     * else changed.
     */
    private int chargeSyncCooldown;
    /**
     * Last ratchet tooth sent; -1 makes the first tick sync for any non-negative tooth.
     */
    private int lastRatchetTooth = -1;
    private SeismicRig.State state = SeismicRig.State.NO_TARGET;
    /**
     * Assumed coupled until readCoupling runs on the first tick.
     */
    private boolean coupled = true;
    /**
     * Registry key of the block below, kept as text for the goggle's ground name.
     */
    private String ground = "";
    private boolean onCraft;
    /**
     * Tick at which the lever released the weight. An empty pull also sets it, but then fallTicks
     * stays 0, so falling() is never true.
     */
    private long dropAt = Long.MIN_VALUE;
    private float dropHeight;
    private int fallTicks;
    private long impactAt = Long.MIN_VALUE;
    private int surveyReach;
    private float blowStrength;
    /**
     * Flat pairs of echo tick and amplitude, at most MAX_ECHOES pairs; replaced by an empty array
     * on every impact.
     */
    private int[] echoes = new int[0];
    private int intakeShown;
    private int surveyFront;
    private int surveyVeins;

    // ── Client-only presentation state ────────────────────────────────────────────
    public float weightShown;
    /**
     * write and read neither save nor sync these presentation fields, so each client copy keeps
     * its own values.
     */
    public float weightShownOld;
    /**
     * Starts at SeismicCharge.heightFor(32), which matches the default radius.
     */
    public float tickShown = (float) SeismicCharge.heightFor(32);
    public float tickShownOld = tickShown;
    public float paperDeg;
    public float paperDegOld;
    public long blowAt = Long.MIN_VALUE;
    public double blowShown;
    public int[] blowEchoes = new int[0];
    public long prevBlowAt = Long.MIN_VALUE;
    public double prevBlowShown;
    public int[] prevBlowEchoes = new int[0];
    public final BitSet echoesHeard = new BitSet();
    public int toothHeard;
    public float lampGlow;
    public float lampGlowOld;
    public final float[] lampRgb = {1f, 0.64f, 0.14f};
    public final float[] lampRgbOld = {1f, 0.64f, 0.14f};
    @Nullable
    public String specimenShown;
    public float specimenOut;
    public float specimenOutOld;
    /**
     * Client game time of the last client packet, set in read.
     */
    public long syncedAt = Long.MIN_VALUE;

    /**
     * The only way FE enters the winch. It accepts energy, refuses every extraction, and reports
     * stored against a fixed capacity of 500000, the same bound that read clamps to.
     */
    private final IEnergyStorage energyView = new IEnergyStorage() {
        @Override
        public int receiveEnergy(int maxReceive, boolean simulate) {
            // winchTakes combines the tuning, coupling, drop, suppression and readiness checks;
            // any refusal returns 0 before the per-tick bookkeeping runs.
            if (level == null || !winchTakes()) return 0;
            long tick = level.getGameTime();
            // Energy already taken this tick, so SeismicCharge.winchTake can cap the total across
            // several callers; for example, a second call in the same tick after a 100 FE take
            // sees spent = 100.
            int spent = takeTick == tick ? takeSum : 0;
            int take = SeismicCharge.winchTake(radius, stored, maxReceive, spent);
            if (take <= 0) return 0;
            // A simulated offer computes the same take but changes nothing, so a simulate followed
            // by a real call in the same tick is not counted twice.
            if (!simulate) {
                if (takeTick != tick) {
                    takeTick = tick;
                    takeSum = 0;
                }
                takeSum += take;
                stored += take;
                // The ledger is what intake.completedBefore reads in tick, which becomes
                // measuredDraw and feeds the charging state.
                intake.record(tick, take);
                setChanged();
            }
            return take;
        }

        @Override
        public int extractEnergy(int maxExtract, boolean simulate) {
            // Nothing is ever drawn back out; the charge leaves only through release.
            return 0;
        }

        @Override
        public int getEnergyStored() {
            return stored;
        }

        @Override
        public int getMaxEnergyStored() {
            return 500000;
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

    public SeismicScannerBE(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /**
     * No Create behaviours are attached; all logic lives in tick and the interface methods.
     */
    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {}

    /**
     * The FE handler exposed to neighbours.
     */
    public IEnergyStorage energyHandle() {
        return energyView;
    }

    /**
     * Falls back to NORTH when the block state has no FACING property.
     */
    public Direction facing() {
        BlockState s = getBlockState();
        return s.hasProperty(HorizontalDirectionalBlock.FACING)
                ? s.getValue(HorizontalDirectionalBlock.FACING) : Direction.NORTH;
    }

    /**
     * Any horizontal face except the front (the lever wall) accepts power; a null side always does.
     */
    public boolean takesPowerOn(@Nullable Direction side) {
        // Example: when facing NORTH, power enters on EAST, WEST and SOUTH, while NORTH, UP and
        // DOWN are refused.
        return side == null || (side.getAxis().isHorizontal() && side != facing());
    }

    // ── Readers (HUD, renderer, display source) ──────────────────────────────────
    public SeismicRig.State state() {
        return state;
    }

    public int stored() {
        return stored;
    }

    public String target() {
        return target;
    }

    public int radius() {
        return radius;
    }

    public boolean coupled() {
        return coupled;
    }

    public double height() {
        // Derived from stored on every call rather than cached.
        return SeismicCharge.heightOf(stored);
    }

    public long dropAt() {
        return dropAt;
    }

    public float dropHeight() {
        return dropHeight;
    }

    public int fallTicks() {
        return fallTicks;
    }

    public long impactAt() {
        return impactAt;
    }

    public int surveyReach() {
        return surveyReach;
    }

    public float blowStrength() {
        return blowStrength;
    }

    public int[] echoes() {
        return echoes;
    }

    public long lastAt() {
        return lastAt;
    }

    public int lastHow() {
        return lastHow;
    }

    public int lastReach() {
        return lastReach;
    }

    public int intakeShown() {
        return intakeShown;
    }

    public boolean falling(long gameTime) {
        // True for ticks in [dropAt, dropAt + fallTicks); an empty pull, whose fallTicks is 0,
        // gives an empty window.
        return dropAt != Long.MIN_VALUE && gameTime >= dropAt && gameTime < dropAt + fallTicks;
    }

    /**
     * The landing tick (drop tick + fall ticks), or {@link Long#MIN_VALUE} when nothing is falling.
     */
    public long landingAt() {
        // Also returns MIN_VALUE after an empty pull, since its fallTicks is 0.
        return dropAt == Long.MIN_VALUE || fallTicks <= 0 ? Long.MIN_VALUE : dropAt + fallTicks;
    }

    /**
     * A rig with no target tuned surveys nothing.
     */
    private boolean tuned() {
        return !target.isEmpty();
    }

    private boolean dropping() {
        return state == SeismicRig.State.DROPPING;
    }

    /**
     * Whether the winch accepts energy right now.
     */
    private boolean winchTakes() {
        return SeismicRig.winchTakes(tuned(), coupled, dropping(), managed.isSuppressed(),
                SeismicCharge.ready(radius, stored));
    }

    // ═════════════════════════════════════════════════════════════════════════════
    // Server tick
    // ═════════════════════════════════════════════════════════════════════════════

    @Override
    public void tick() {
        // The client copy only runs SeismicClient.tick; everything below runs on the server.
        super.tick();
        if (level == null) return;
        if (level.isClientSide()) {
            SeismicClient.tick(this);
            return;
        }

        // Rebuild the wire network if needed, then solve it.
        if (network == null || network.isDirty()) FeWireNetwork.buildFrom(this);
        // network can still be null after buildFrom, hence the second check before solving.
        if (network != null) network.solveOnce(level);
        long gameTime = level.getGameTime();
        // The shed flag survives only while a PDU manages the network this tick; otherwise it is
        // cleared every tick.
        if (network == null || !network.isPduManaged(gameTime)) setManagedShed(false);

        // Starts at 20, so the first tick reads the ground; neighbourChanged sets it back to 20 to
        // force the next read.
        if (++sinceCoupling >= COUPLING_TICKS) {
            sinceCoupling = 0;
            readCoupling();
        }

        // Redstone at the block or the block above releases the weight.
        boolean powered = level.hasNeighborSignal(worldPosition)
                || level.hasNeighborSignal(worldPosition.above());
        // A signal at either the block or the block above counts as powered. signalFires compares
        // the current reading with the previous one, and a fired signal takes the same release
        // path as the lever, with no player.
        if (SeismicRig.signalFires(powered, wasPowered, signalSettled)) release(null);
        wasPowered = powered;
        signalSettled = true;

        // Impact runs before stepSurvey, so a freshly started survey takes its first step on the
        // impact tick.
        if (state == SeismicRig.State.DROPPING && gameTime >= dropAt + fallTicks) impact(gameTime);
        if (survey != null) stepSurvey(gameTime);

        // A report waits for the survey to finish even when reportAt has passed; failures set
        // reportAt to the impact tick and so report on that same tick.
        if (survey == null && reportAt != Long.MIN_VALUE && gameTime >= reportAt) report();

        // Comparator output follows the charge against the burst size; neighbours are told on change.
        int comparator = SeismicRig.comparator(stored, SeismicCharge.burstFor(radius));
        // Neighbours are notified, at the block above, only when the value changes.
        if (comparator != signalShown) {
            signalShown = comparator;
            level.updateNeighbourForOutputSignal(worldPosition.above(), getBlockState().getBlock());
        }

        SeismicRig.State before = state;
        // Energy the ledger reports as completed before this tick; it drives both the state and
        // measuredDraw.
        int spent = intake.completedBefore(gameTime);
        // A dropping rig keeps DROPPING until impact replaces it; every other state is recomputed
        // from scratch each tick.
        state = state == SeismicRig.State.DROPPING ? state : SeismicRig.state(tuned(), coupled, false,
                managed.isSuppressed(), SeismicCharge.ready(radius, stored), spent);
        // The pawl sound marks only the step from CHARGING to READY, not a rig that loads already
        // charged.
        if (state == SeismicRig.State.READY && before == SeismicRig.State.CHARGING) {
            level.playSound(null, worldPosition, ModSounds.SEISMIC_PAWL.get(), SoundSource.BLOCKS, 0.9f, 1.0f);
        }

        ratedDraw = SeismicRig.rated(tuned(), coupled, dropping(), managed.isForcedOff(), stored, radius);
        measuredDraw = spent;
        intakeSmoothed += (spent - intakeSmoothed) * 0.25;
        intakeShown = (int) Math.round(intakeSmoothed);

        // Any state change asks for an immediate sync.
        if (state != before) {
            syncDue = true;
            syncCooldown = 0;
        }
        if (state == SeismicRig.State.CHARGING && --chargeSyncCooldown <= 0) {
            // Resync every couple of ticks while charging so clients see the fill move.
            chargeSyncCooldown = 2;
            syncDue = true;
        }

        // The tooth index follows the weight height, and each new tooth forces a sync.
        int tooth = SeismicGeometry.tooth(height());
        if (tooth != lastRatchetTooth) {
            lastRatchetTooth = tooth;
            syncDue = true;
        }

        // Pre-decrement: with the cooldown at 0 the send happens this tick, and the next send is
        // held off for two ticks.
        if (syncDue && --syncCooldown <= 0) {
            syncDue = false;
            syncCooldown = 2;
            sendData(); // SmartBlockEntity update packet: write()/read() client halves
        }

        // Marked changed on every server tick.
        setChanged();
    }

    private void readCoupling() {
        if (level == null) return;
        // On a craft the rig never couples to the ground.
        boolean onCraft = SableBridge.subLevelAccessOf(this) != null;
        BlockState below = level.getBlockState(worldPosition.below());
        // Coupling needs both a rig that is not on a craft and a block below in the COUPLING tag.
        boolean coupled = !onCraft && below.is(COUPLING);
        String ground = BuiltInRegistries.BLOCK.getKey(below.getBlock()).toString();
        // Any change in coupling, craft status or ground block forces an immediate sync.
        if (coupled != this.coupled || onCraft != this.onCraft || !ground.equals(this.ground)) {
            this.coupled = coupled;
            this.onCraft = onCraft;
            this.ground = ground;
            syncDue = true;
            syncCooldown = 0;
        }
    }

    /**
     * Forces a coupling re-read on the next tick.
     */
    public void neighbourChanged() {
        // Setting the counter to the threshold lets the next tick's increment reach it.
        sinceCoupling = COUPLING_TICKS;
    }

    // ═════════════════════════════════════════════════════════════════════════════
    // Drop + impact
    // ═════════════════════════════════════════════════════════════════════════════

    /**
     * A player pulls the lever; repeated clicks are debounced per player.
     */
    public void pullLever(Player player) {
        if (level == null || level.isClientSide()) return;
        long now = level.getGameTime();
        // The click time is stored before the check, so every click, accepted or not, becomes the
        // reference for the next one.
        Long last = leverClicks.put(player.getUUID(), now);
        long lastAt = last == null ? Long.MIN_VALUE : last;
        if (!SeismicRig.newPull(lastAt, now)) return;
        release(player);
    }

    private void release(@Nullable Player player) {
        // A second release during a fall is ignored entirely, without even the lever sound.
        if (level == null || state == SeismicRig.State.DROPPING) return;
        long now = level.getGameTime();
        level.playSound(null, worldPosition, ModSounds.SEISMIC_LEVER.get(), SoundSource.BLOCKS, 0.8f, 1.0f);
        if (!tuned()) return; // untuned: only the lever sound
        // dropAt is stamped before the empty check, so even an empty pull syncs a fresh drop tick
        // to clients.
        dropAt = now;
        if (stored <= 0) {
            // Empty tank: the lever is thrown but nothing falls.
            fallTicks = 0;
            dropHeight = 0;
            syncDue = true;
            syncCooldown = 0;
            return;
        }
        // dropCharge keeps the released charge until impact, because stored is zeroed below.
        dropCharge = stored;
        dropHeight = (float) SeismicCharge.heightOf(stored);
        fallTicks = SeismicCharge.fallTicks(dropHeight);
        blowStrength = (float) SeismicTrace.blowStrength(SeismicCharge.reachOf(stored));
        stored = 0;
        state = SeismicRig.State.DROPPING;
        // Picks one of seven fall sounds: fallTicks of 0 or 1 uses the first, and 7 or more uses
        // the last.
        int seconds = Mth.clamp(fallTicks, 1, 7);
        level.playSound(null, worldPosition.above(), ModSounds.SEISMIC_FALL.get(seconds - 1).get(), SoundSource.BLOCKS, 1.0f, 1.0f);
        syncDue = true;
        syncCooldown = 0;
        setChanged();
    }

    private void impact(long gameTime) {
        if (!(level instanceof ServerLevel slevel)) return;
        // WAITING marks the gap after the weight lands.
        state = SeismicRig.State.WAITING;
        impactAt = gameTime;
        int reach = SeismicCharge.surveyRadius(radius, dropCharge);
        // Louder for higher drops: a drop height of 1.0 gives 1.2, and 2.0 gives 1.9.
        float gain = 0.5f + 0.7f * dropHeight;
        slevel.playSound(null, worldPosition, ModSounds.SEISMIC_THUD.get(), SoundSource.BLOCKS, gain, 1.0f);
        BlockState floor = slevel.getBlockState(worldPosition.below());
        double ix = worldPosition.getX() + 0.4921875; // the weight's impact point
        double iz = worldPosition.getZ() + 0.3671875;
        if (!floor.isAir()) {
            // Dust of the ground block at the impact point.
            int count = 8 + Math.round(24 * dropHeight);
            slevel.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, floor), ix, worldPosition.getY() + 0.1, iz,
                    count, 0.3, 0.05, 0.3, 0.12);
        }
        slevel.sendParticles(ParticleTypes.POOF, ix, worldPosition.getY() + 0.15, iz,
                2 + Math.round(6 * dropHeight), 0.25, 0.02, 0.25, 0.02);

        // The live survey fields and the last-report extras are cleared on every impact, including
        // failed ones.
        echoes = new int[0];
        surveyFront = 0;
        surveyVeins = 0;
        lastTarget = target;
        lastAt = gameTime;
        lastFull = false;
        lastFullAt = 0;
        lastChecked = 0;
        lastPeakNanos = 0;

        // The target is resolved before the branch, but the coupling check wins first, so an
        // uncoupled rig reports 2 even for an unknown target.
        SeismicTargets.Target subject = SeismicTargets.resolve(slevel, target);
        if (!coupled) {
            // Not coupled to the ground: no survey.
            survey = null;
            surveyReach = 0;
            record(2);
        } else if (subject == null) {
            survey = null;
            surveyReach = 0;
            record(3);
        } else if (reach <= 0) {
            // Too little charge for any survey radius.
            survey = null;
            surveyReach = 0;
            record(1);
        } else {
            slevel.playSound(null, worldPosition, ModSounds.SEISMIC_RUMBLE.get(), SoundSource.BLOCKS, gain * 0.8f, 1.0f);
            survey = new SeismicSurvey(slevel, worldPosition, subject, reach);
            // The archive starts its record here; stepSurvey then feeds it on each step through
            // SeismicArchiveHook.step.
            SeismicArchiveHook.begin(slevel, worldPosition, subject.id(), reach, gameTime);
            surveyReach = reach;
            // Witnesses are captured once, so players who arrive later get no live packets.
            witnesses = witnessesOf(slevel);
            // An empty vein list with phase 1 still yields a single opening packet, so witnesses
            // learn that a survey started before any vein is found.
            sendVeins(slevel, List.of(), 1);
            lastReach = reach;
            lastVeins = 0;
            lastBlocks = 0;
            lastNearest = -1;
            // lastHow 0 selects the survey branches of report and lastLine.
            lastHow = 0;
        }

        // A survey reports once the wave has had time to return; failures report at once.
        readers = witnessesOf(slevel);
        bystanders = feltBy(slevel);
        // Failures report on this tick; a survey waits SeismicWave.listenTicks(reach), and after
        // that until the survey finishes.
        reportAt = lastHow != 0 ? gameTime : gameTime + SeismicWave.listenTicks(reach);
        // The charge is spent whether or not a survey ran.
        dropCharge = 0;
        syncDue = true;
        syncCooldown = 0;
        setChanged();
    }

    /**
     * Marks a failed drop: reach 0, veins -1 and no nearest vein, so the goggle and the report
     * fall through to the failure text.
     */
    private void record(int how) {
        lastHow = how;
        lastReach = 0;
        lastVeins = -1;
        lastBlocks = 0;
        lastNearest = -1;
    }

    // ── The world witness frame ──────────────────────────────────────────────────

    @Nullable
    private Vec3 worldMiddle() {
        // Top centre of the block, mapped through SableBridge to a world point; a null result
        // leaves the rig with no witnesses and refuses rereads.
        return SableBridge.worldPointOf(this,
                new Vec3(worldPosition.getX() + 0.5, worldPosition.getY() + 1.0, worldPosition.getZ() + 0.5));
    }

    private static boolean at(ServerPlayer player, Vec3 centre, double within) {
        // The offsets run from the centre to the player and are checked by SurveyReread.inReach.
        return SurveyReread.inReach(player.getX() - centre.x, player.getY() - centre.y, player.getZ() - centre.z, within);
    }

    private List<UUID> witnessesOf(ServerLevel slevel) {
        Vec3 middle = worldMiddle();
        if (middle == null) return List.of();
        List<UUID> list = new ArrayList<>();
        for (ServerPlayer other : slevel.players()) {
            // Spectators never count as witnesses.
            if (!other.isSpectator() && at(other, middle, WITNESS_RADIUS)) list.add(other.getUUID());
        }
        return List.copyOf(list);
    }

    private List<UUID> feltBy(ServerLevel slevel) {
        Vec3 middle = worldMiddle();
        if (middle == null) return List.of();
        List<UUID> list = new ArrayList<>();
        for (ServerPlayer other : slevel.players()) {
            // Only players outside WITNESS_RADIUS but inside FELT_RADIUS are added, so no player
            // is in both lists.
            if (!other.isSpectator() && !at(other, middle, WITNESS_RADIUS) && at(other, middle, FELT_RADIUS))
                list.add(other.getUUID());
        }
        return List.copyOf(list);
    }

    private void report() {
        // Cleared first, so a report fires only once, even when the level check below fails.
        reportAt = Long.MIN_VALUE;
        if (!(level instanceof ServerLevel slevel)) return;
        Component message;
        switch (lastHow) {
            case 1 -> message = Component.translatable("block.create_stats.seismic_scanner.report.tap");
            case 2 -> message = Component.translatable("block.create_stats.seismic_scanner.report.loose");
            case 3 -> message = Component.translatable("block.create_stats.seismic_scanner.report.untuned");
            default -> {
                Component name = targetComponent(lastTarget);
                // The depth is recomputed from the current block height and lastReach rather than
                // stored.
                int deep = SeismicCatalog.bowlBottom(worldPosition.getY(), lastReach);
                if (lastVeins <= 0) {
                    message = Component.translatable("block.create_stats.seismic_scanner.report.none", name, deep);
                } else if (lastFullAt > 0) {
                    message = Component.translatable("block.create_stats.seismic_scanner.report.full",
                            name, lastVeins, lastFullAt, lastReach, lastNearest);
                } else {
                    message = Component.translatable("block.create_stats.seismic_scanner.report.found",
                            name, lastVeins, lastNearest, deep);
                }
            }
        }
        // Bystanders of a survey only learn that they stood too far away to read it.
        Component far = lastHow == 0
                ? Component.translatable("block.create_stats.seismic_scanner.report.too_far", 8)
                : message;
        for (UUID id : readers) {
            ServerPlayer player = slevel.getServer().getPlayerList().getPlayer(id);
            // Players who logged off or changed level since the impact are skipped.
            if (player != null && player.serverLevel() == slevel) player.displayClientMessage(message, true);
        }
        for (UUID id : bystanders) {
            ServerPlayer player = slevel.getServer().getPlayerList().getPlayer(id);
            if (player != null && player.serverLevel() == slevel) player.displayClientMessage(far, true);
        }
        // Both lists are emptied so that a later report does not repeat to the same players.
        readers = List.of();
        bystanders = List.of();
    }

    // ═════════════════════════════════════════════════════════════════════════════
    // Live survey
    // ═════════════════════════════════════════════════════════════════════════════

    private void stepSurvey(long gameTime) {
        // step returns the veins finished on this step; an empty list means nothing new was found.
        if (!(level instanceof ServerLevel slevel) || survey == null) return;
        List<VeinBook.Vein> core = survey.step();
        SeismicArchiveHook.step(slevel, worldPosition, survey, core);
        // The front is capped at the survey radius, so the goggle never shows it beyond the reach.
        surveyFront = (int) Math.min(survey.radius(), SeismicWave.frontAt(survey.tick()));
        if (!core.isEmpty()) {
            addEchoes(core);
            sendVeins(slevel, core, 0);
            surveyVeins = survey.veins();
            syncDue = true;
        }
        lastVeins = survey.veins();
        lastBlocks = survey.blocks();
        lastNearest = survey.nearest();
        // Example: if the survey turns full while the front is still at 0, lastFullAt becomes 1,
        // so it still counts as full.
        if (survey.full() && !lastFull) lastFullAt = Math.max(1, surveyFront);
        lastFull = survey.full();
        lastChecked = survey.checked();
        lastPeakNanos = survey.peakNanos();
        // Once done, the survey and the witness list are dropped; tick then sends the report when
        // reportAt is reached.
        if (survey.done()) {
            survey = null;
            witnesses = List.of();
            syncDue = true;
            syncCooldown = 0;
        }
        setChanged();
    }

    private void addEchoes(List<VeinBook.Vein> core) {
        // echoes holds pairs, so have counts the veins already echoed. Only the first add veins of
        // core get a pair: with 46 held and 5 new, add is 2, the array grows to 96 ints, and the
        // other 3 are dropped.
        int have = echoes.length / 2;
        int add = Math.min(Math.max(0, MAX_ECHOES - have), core.size());
        if (add <= 0) return;
        int[] grown = Arrays.copyOf(echoes, (have + add) * 2);
        for (int i = 0; i < add; i++) {
            VeinBook.Vein vein = core.get(i);
            grown[(have + i) * 2] = vein.echoTick();
            grown[(have + i) * 2 + 1] = SeismicTrace.echoAmplitude(vein.count(), vein.nearest());
        }
        echoes = grown;
    }

    /**
     * Sends the given veins to the survey's witnesses.
     */
    private void sendVeins(ServerLevel slevel, List<VeinBook.Vein> core, int phase) {
        // Nothing is sent when there are no witnesses or after the survey ended.
        if (witnesses.isEmpty() || survey == null) return;
        List<SeismicVeinsPacket> packets = packets(worldPosition, impactAt, survey.target().id(), core, phase);
        for (UUID id : witnesses) {
            ServerPlayer player = slevel.getServer().getPlayerList().getPlayer(id);
            // Each witness still present gets every batch.
            if (player == null || player.serverLevel() != slevel) continue;
            for (SeismicVeinsPacket packet : packets) PacketDistributor.sendToPlayer(player, packet);
        }
    }

    /**
     * Cell-encodes the veins and splits them into batched packets. The first packet carries the full phase flags,
     * later ones only bit 2; with no veins, a lone packet is sent only when bit 1 is set.
     */
    static List<SeismicVeinsPacket> packets(BlockPos pos, long at, String target, List<VeinBook.Vein> core, int phase) {
        // counts collects each wire vein's cell count after capping, which is what the batching
        // splits on.
        int[] counts = new int[core.size()];
        SeismicVeinsPacket.Vein[] wire = new SeismicVeinsPacket.Vein[core.size()];
        for (int i = 0; i < core.size(); i++) {
            VeinBook.Vein vein = core.get(i);
            // The cell size is chosen from the block count, then the blocks are encoded at that
            // size and capped at 16384 ints.
            int scaled = VeinOutline.cellFor(vein.count());
            int[] cells = VeinOutline.cells(vein.blocks(), scaled);
            wire[i] = new SeismicVeinsPacket.Vein(SeismicCatalog.veinLabel(target, vein.kind()),
                    SeismicCatalog.colour(target, vein.kind()),
                    vein.count(), vein.echoTick(), (float) vein.cx(), (float) vein.cy(), (float) vein.cz(), scaled,
                    cells.length > 16384 ? Arrays.copyOf(cells, 16384) : cells);
            counts[i] = wire[i].cells().length;
        }
        List<SeismicVeinsPacket> out = new ArrayList<>();
        // Each range is a [start, end) slice of wire. The first packet keeps all phase bits and
        // later ones keep only bit 2, so phase 3 over three batches sends flags 3, 2 and 2.
        for (int[] range : SurveyReread.batches(counts, 96, 16384)) {
            out.add(new SeismicVeinsPacket(pos, at, target,
                    out.isEmpty() ? phase : (phase & 2),
                    List.copyOf(Arrays.asList(Arrays.copyOfRange(wire, range[0], range[1])))));
        }
        // With no veins, phase 1 or 3 still sends one empty packet, while phase 0 sends nothing,
        // so an empty live step sends no packet.
        if (out.isEmpty() && (phase & 1) != 0) {
            out.add(new SeismicVeinsPacket(pos, at, target, phase, List.of()));
        }
        return out;
    }

    // ═════════════════════════════════════════════════════════════════════════════
    // Read back
    // ═════════════════════════════════════════════════════════════════════════════

    /**
     * A nearby player asks for the archived surveys of this rig; the player's held records decide what is resent.
     * Ignored while a survey runs or when the rate gate refuses.
     */
    public void reread(ServerPlayer player, List<SeismicRereadPacket.Held> held) {
        // Only a non-spectator in this rig's level, within WITNESS_RADIUS of worldMiddle and past
        // the rate gate, gets an answer.
        if (!(level instanceof ServerLevel slevel) || player.isSpectator() || player.serverLevel() != slevel) return;
        if (survey != null) return;
        Vec3 middle = worldMiddle();
        if (middle == null || !at(player, middle, WITNESS_RADIUS)) return;
        // Asks that fail the position checks return before the rate gate is consulted.
        if (!REREADS.allow(player.getUUID(), slevel.getServer().getTickCount())) return;
        Map<String, Long> asked = new HashMap<>();
        // Duplicate entries for a station keep the newest impact tick: holding one at 100 and one
        // at 250 asks with 250.
        for (SeismicRereadPacket.Held one : held) asked.merge(one.station(), one.at(), Math::max);
        SeismicArchiveHook.Stamp stamp = SeismicArchiveHook.stamp(slevel, worldPosition);
        // A cache built for the current archive stamp answers at once without reloading.
        if (stamp.same(readBackAt)) {
            answer(slevel, player, asked);
            return;
        }
        // Otherwise the player waits; a later ask by the same player replaces the earlier one.
        waiting.put(player.getUUID(), asked);
        // A load for this stamp is already running, so this ask only joins the waiters.
        if (stamp.same(readingAt)) return;
        readingAt = stamp;
        BlockPos pos = worldPosition;
        // The first function turns recalls into sheets with packets prebuilt at phase 3;
        // readBackDone receives its result together with the stamp this load was started for.
        SeismicArchiveHook.readBack(slevel, pos, recalls -> {
            List<Sheet> sheets = new ArrayList<>(recalls.size());
            for (SurveyRecall recall : recalls) {
                sheets.add(new Sheet(recall.target(), recall.at(), recall.veins().size(),
                        packets(pos, recall.at(), recall.target(), recall.veins(), 3)));
            }
            return List.copyOf(sheets);
        }, loaded -> readBackDone(stamp, loaded));
    }

    private void readBackDone(SeismicArchiveHook.Stamp stamp, @Nullable List<Sheet> loaded) {
        // Only the completion that matches readingAt settles the waiters; a stale one for an older
        // stamp returns without touching them.
        if (readingAt != null && !stamp.same(readingAt)) return; // a newer ask owns the slot
        readingAt = null;
        // A failed load, a removed block or a non-server level drops every waiter unanswered.
        if (loaded == null || isRemoved() || !(level instanceof ServerLevel slevel)) {
            waiting.clear();
            return;
        }
        readBackAt = stamp;
        readBack = loaded;
        Vec3 middle = worldMiddle();
        for (Map.Entry<UUID, Map<String, Long>> entry : waiting.entrySet()) {
            ServerPlayer player = slevel.getServer().getPlayerList().getPlayer(entry.getKey());
            // Waiters are checked again for level and reach, since they may have moved while the
            // load ran.
            if (player != null && player.serverLevel() == slevel && middle != null && at(player, middle, WITNESS_RADIUS)) {
                answer(slevel, player, entry.getValue());
            }
        }
        waiting.clear();
    }

    private void answer(ServerLevel slevel, ServerPlayer player, Map<String, Long> asked) {
        // SurveyReread.toSend picks the sheets to send from the cache and the per-station ticks
        // the player already holds.
        List<Sheet> sent = SurveyReread.toSend(readBack, Sheet::station, Sheet::at, asked);
        for (Sheet sheet : sent) {
            for (SeismicVeinsPacket packet : sheet.packets()) PacketDistributor.sendToPlayer(player, packet);
        }
        long now = slevel.getGameTime();
        Component message;
        if (sent.isEmpty()) {
            // Nothing to send stays silent unless the player held no records at all.
            message = asked.isEmpty() ? Component.translatable("block.create_stats.seismic_scanner.report.reread_none") : null;
        } else if (sent.size() == 1) {
            Sheet sheet = sent.get(0);
            // A lone sheet names its target and age, and gives the vein count only when it found
            // any.
            message = sheet.veins() > 0
                    ? Component.translatable("block.create_stats.seismic_scanner.report.reread_one",
                    targetComponent(sheet.station()), sheet.veins(), agoComponent(now - sheet.at()))
                    : Component.translatable("block.create_stats.seismic_scanner.report.reread_one_none",
                    targetComponent(sheet.station()), agoComponent(now - sheet.at()));
        } else {
            // Several sheets are summed up by their count and the first sheet's target.
            message = Component.translatable("block.create_stats.seismic_scanner.report.reread_many",
                    sent.size(), targetComponent(sent.get(0).station()));
        }
        if (message != null) player.displayClientMessage(message, true);
    }

    // ═════════════════════════════════════════════════════════════════════════════
    // Tuner
    // ═════════════════════════════════════════════════════════════════════════════

    @Override
    public TunerRange tunerRange() {
        return RANGE;
    }

    @Override
    public Component rangeLabel(@Nullable TunerStation selected, int radius) {
        return Component.translatable("block.create_stats.seismic_scanner.tuner.range", radius);
    }

    @Override
    public Component costLabel(int cost, boolean cracked) {
        // A cracked tuner shows 0; otherwise SeismicCharge.burstFor(cost) is grouped with commas,
        // so 12500 prints as 12,500.
        return Component.translatable("block.create_stats.seismic_scanner.tuner.cost",
                String.format(Locale.ROOT, "%,d", cracked ? 0 : SeismicCharge.burstFor(cost)));
    }

    @Override
    @Nullable
    public Component tunerNote(@Nullable TunerStation selected, int radius) {
        // Missing ground outranks the band warning, and with neither the tuner shows no note.
        if (!coupled) return Component.translatable("block.create_stats.seismic_scanner.tuner.no_ground");
        String id = selected == null ? "" : selected.id();
        // With no station selected, the check uses the empty id.
        if (SeismicCatalog.bandMissed(id, worldPosition.getY(), radius)) {
            return Component.translatable("block.create_stats.seismic_scanner.tuner.band",
                    SeismicCatalog.densest(id));
        }
        return null;
    }

    @Override
    public Component stationLine(TunerStation selected, int radius, boolean spaceConstrained) {
        // The dial value is clamped first, so the depth matches what retune would store.
        int deep = SeismicCatalog.bowlBottom(worldPosition.getY(), SeismicCharge.clampRadius(radius));
        return spaceConstrained
                ? Component.translatable("block.create_stats.seismic_scanner.tuner.depth", deep)
                : Component.translatable("block.create_stats.seismic_scanner.tuner.depth_wide", selected.subLabel(), deep);
    }

    @Override
    public boolean tunesAt(BlockPos pos, Vec3 hitLocal) {
        // Clicks on the lever do not open the tuner.
        double px = (hitLocal.x - worldPosition.getX()) * 16;
        double py = (hitLocal.y - worldPosition.getY()) * 16;
        double pz = (hitLocal.z - worldPosition.getZ()) * 16;
        // quarter turns the facing into the rotation that SeismicGeometry.onLever takes.
        return !SeismicGeometry.onLever(quarter(facing()), px, py, pz);
    }

    @Override
    public String tunedStation() {
        return target;
    }

    @Override
    public int tunedRange() {
        return radius;
    }

    @Override
    public List<TunerStation> surveyStations(ServerPlayer player) {
        if (level == null) return List.of();
        long now = level.getGameTime();
        // Rebuilt when missing, when older than STATIONS_TTL ticks, or when game time is earlier
        // than the fill tick.
        if (stations == null || now - stationsAt > STATIONS_TTL || now < stationsAt) {
            stations = SeismicTargets.stations(level);
            stationsAt = now;
        }
        // Keep the tuned target listed even when it is missing from the cached station list.
        if (!target.isEmpty() && stations.stream().noneMatch(station -> station.id().equals(target))) {
            // A copy is extended, so the cached list itself is never changed; the extra entry uses
            // the raw id for its names, a grey colour and the next index.
            List<TunerStation> withTuned = new ArrayList<>(stations);
            int index = withTuned.size();
            withTuned.add(new TunerStation(target, target, target, "", 0xFF808080, 0, 0, index));
            return withTuned;
        }
        return stations;
    }

    @Override
    public void applyTuning(ServerPlayer player, String stationId, int radius) {
        // Tuning is applied only on the server, and the result of retune is ignored here.
        if (level == null || level.isClientSide()) return;
        retune(stationId, radius);
    }

    /**
     * Validates and applies a new target and radius. Returns whether anything changed; an invalid target leaves the
     * settings untouched.
     */
    private boolean retune(@Nullable String stationId, int range) {
        if (level == null) return false;
        String id = stationId == null ? "" : stationId;
        // Validation comes before any change, so an unknown id leaves target and radius as they
        // were.
        if (!SeismicTargets.valid(level, id)) return false;
        int clamped = SeismicCharge.clampRadius(range);
        // The same target with the same clamped radius counts as no change: no sound, no sync and
        // no save.
        if (id.equals(target) && clamped == radius) return false;
        boolean changedTarget = !id.equals(target);
        target = id;
        radius = clamped;
        // A new target plays a louder, lower ratchet; a change of radius alone plays a softer,
        // higher one.
        level.playSound(null, worldPosition, ModSounds.SEISMIC_RATCHET.get(), SoundSource.BLOCKS,
                changedTarget ? 0.7f : 0.45f, changedTarget ? 0.8f : 1.15f);
        syncDue = true;
        syncCooldown = 0;
        setChanged();
        return true;
    }

    /**
     * Quarter turns from north for the given facing.
     */
    public static int quarter(Direction side) {
        // Any non-horizontal side also maps to 0.
        return switch (side) {
            case EAST -> 1;
            case SOUTH -> 2;
            case WEST -> 3;
            default -> 0;
        };
    }

    // ═════════════════════════════════════════════════════════════════════════════
    // Copy / paste
    // ═════════════════════════════════════════════════════════════════════════════

    @Override
    public String settingsKey() {
        return "create_stats:seismic_scanner";
    }

    @Override
    public void writeSettings(CompoundTag tag, HolderLookup.Provider registries) {
        // Uses the same keys as the block entity save; applySettings reads them back.
        tag.putString("Target", target);
        tag.putInt("Radius", radius);
    }

    @Override
    public boolean applySettings(CompoundTag settings, HolderLookup.Provider registries,
                                 @Nullable Player who, boolean simulate) {
        // Both keys must be present and the level known.
        if (!settings.contains("Target") || !settings.contains("Radius") || level == null) return false;
        String id = settings.getString("Target");
        // An unknown target is refused.
        if (!SeismicTargets.valid(level, id)) return false;
        // A simulated paste succeeds for any valid target without checking the radius or changing
        // anything.
        if (simulate) return true;
        // When alreadyHolds accepts the settings, success is reported without calling retune, so
        // no ratchet sound plays.
        if (alreadyHolds(settings, registries)) return true;
        // retune clamps the radius and returns false when nothing changes after clamping.
        return retune(id, settings.getInt("Radius"));
    }

    @Override
    public void writeFreshDefaults(CompoundTag settings) {
        // Only the priority tier is written as a fresh default, at FePriority.DEFAULT's ordinal,
        // under the Tier key that write also uses.
        settings.putInt("Tier", FePriority.DEFAULT.ordinal());
    }

    @Override
    public void writeSafe(CompoundTag tag, HolderLookup.Provider registries) {
        super.writeSafe(tag, registries);
        // The defaults go in first, and the tuning keys are added alongside Tier.
        writeFreshDefaults(tag);
        writeSettings(tag, registries);
    }

    @Override
    protected void collectImplicitComponents(DataComponentMap.Builder components) {
        super.collectImplicitComponents(components);
        // A tuned rig keeps its target and radius on the dropped item.
        if (!target.isEmpty()) {
            CompoundTag settings = new CompoundTag();
            // writeSettings reads no registries, so null is passed.
            writeSettings(settings, null);
            CompoundTag holder = new CompoundTag();
            // Nested under ITEM_TUNING so that tuningLine and applyImplicitComponents can find it;
            // an untuned rig adds no custom data here.
            holder.put(ITEM_TUNING, settings);
            components.set(DataComponents.CUSTOM_DATA, CustomData.of(holder));
        }
    }

    @Override
    protected void applyImplicitComponents(BlockEntity.DataComponentInput input) {
        super.applyImplicitComponents(input);
        CustomData data = input.get(DataComponents.CUSTOM_DATA);
        if (data == null || !data.contains(ITEM_TUNING)) return;
        // A missing Target reads as the empty string.
        CompoundTag settings = data.copyTag().getCompound(ITEM_TUNING);
        String id = settings.getString("Target");
        // With no level yet, the target is accepted unchecked; with a level, an unknown id is
        // ignored and the settings stay as they were.
        if (level == null || SeismicTargets.valid(level, id)) {
            target = id;
            radius = SeismicCharge.clampRadius(settings.getInt("Radius"));
            syncDue = true;
            syncCooldown = 0;
        }
    }

    /**
     * Tooltip line for a tuned scanner item; null when the item carries no target.
     */
    @Nullable
    public static Component tuningLine(ItemStack stack, @Nullable Level level) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data == null || !data.contains(ITEM_TUNING)) return null;
        CompoundTag settings = data.copyTag().getCompound(ITEM_TUNING);
        String id = settings.getString("Target");
        // An empty target gives no tooltip line.
        if (id.isEmpty()) return null;
        return Component.translatable("block.create_stats.seismic_scanner.tooltip.tuned",
                targetComponent(level, id), SeismicCharge.clampRadius(settings.getInt("Radius")));
    }

    // ═════════════════════════════════════════════════════════════════════════════
    // Goggle HUD
    // ═════════════════════════════════════════════════════════════════════════════

    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        tooltip.add(FeGoggle.title(Component.translatable("block.create_stats.seismic_scanner")));
        // Without a level, elapsed times are measured from tick 0.
        long gameTime = level == null ? 0 : level.getGameTime();

        int burst = SeismicCharge.burstFor(radius);
        // Example: 3000 stored against a 4000 burst gives 75; above the burst it stays at 100, and
        // a zero burst gives 0.
        int percent = burst <= 0 ? 0 : (int) Math.min(100, Math.round(100.0 * stored / burst));
        int deep = SeismicCatalog.bowlBottom(worldPosition.getY(), radius);
        tooltip.add(switch (state) {
            case READY -> FeGoggle.ok(tr("goggle.ready", radius));
            // The ETA from SeismicCharge.ticksToCharge is shown only while the smoothed intake is
            // positive.
            case CHARGING -> FeGoggle.ok(intakeShown > 0
                    ? tr("goggle.charging_eta", percent, FeGoggle.time(SeismicCharge.ticksToCharge(stored, radius, intakeShown)))
                    : tr("goggle.charging", percent));
            case WAITING -> FeGoggle.warn(tr("goggle.waiting"));
            case SHED -> FeGoggle.warn(tr("goggle.shed", percent));
            case DROPPING -> FeGoggle.warn(tr("goggle.dropping"));
            // On a craft, the NO_GROUND line says so instead of naming the block below.
            case NO_GROUND -> FeGoggle.bad(onCraft ? tr("goggle.on_craft") : tr("goggle.no_ground", groundName()));
            default -> FeGoggle.warn(tr("goggle.no_target"));
        });
        tooltip.add(FeGoggle.dim(target.isEmpty() ? tr("goggle.target_none") : tr("goggle.target", targetName())));
        tooltip.add(FeGoggle.dim(tr("goggle.radius", radius, deep)));
        if (SeismicCatalog.bandMissed(target, worldPosition.getY(), radius)) {
            tooltip.add(FeGoggle.warn(tr("goggle.band", SeismicCatalog.densest(target))));
        }
        tooltip.add(FeGoggle.amount(tr("goggle.charge"), stored, burst));
        tooltip.add(FeGoggle.draw(measuredDraw));

        // The live line lasts from impact for the survey's listen time and uses the synced front
        // and vein count.
        if (surveyReach > 0 && impactAt != Long.MIN_VALUE
                && gameTime - impactAt <= SeismicWave.listenTicks(surveyReach)) {
            tooltip.add(FeGoggle.ok(tr("goggle.surveying", surveyFront, surveyReach, surveyVeins)));
        }
        if (lastAt != Long.MIN_VALUE) {
            tooltip.add(FeGoggle.dim(lastLine(gameTime)));
        }
        // Only the client copy can tell whether a read-back is available.
        if (level != null && level.isClientSide() && SeismicClient.mayReadBack(this)) {
            tooltip.add(FeGoggle.ok(tr("goggle.reread")));
        }

        if (isPlayerSneaking) {
            if (coupled) tooltip.add(FeGoggle.dim(tr("goggle.coupled", groundName())));
            if (stored > 0) tooltip.add(FeGoggle.dim(tr("goggle.take_up")));
            tooltip.add(FeGoggle.dim(tr("goggle.display_link",
                    Component.translatable("create_stats.display_source.seismic_scanner"))));
            // lastPeakNanos / 1e6 prints milliseconds, so 1,234,567 ns shows as 1.23.
            if (lastChecked > 0 && level != null && level.isClientSide() && SeismicClient.advanced()) {
                tooltip.add(FeGoggle.dim(tr("goggle.cost",
                        String.format(Locale.ROOT, "%,d", lastChecked),
                        String.format(Locale.ROOT, "%.2f", lastPeakNanos / 1e6))));
            }
        } else {
            tooltip.add(FeGoggle.more());
        }
        return true;
    }

    private String lastLine(long gameTime) {
        String when = ago(gameTime - lastAt);
        // The cases split the same way as in report: failure codes first, then none, full and
        // found.
        return switch (lastHow) {
            case 1 -> tr("goggle.last_tap", when);
            case 2 -> tr("goggle.last_loose", when);
            case 3 -> tr("goggle.last_untuned", when);
            default -> {
                if (lastVeins <= 0) {
                    yield tr("goggle.last_none", SeismicCatalog.bowlBottom(worldPosition.getY(), lastReach), when);
                }
                if (lastFullAt > 0) {
                    yield tr("goggle.last_full", lastVeins, lastFullAt, lastReach, when);
                }
                yield tr("goggle.last", lastVeins,
                        String.format(Locale.ROOT, "%,d", lastBlocks), lastNearest, when);
            }
        };
    }

    private static String ago(long ticks) {
        // Ticks become whole seconds at 20 per second, and negatives clamp to 0: 1500 ticks is 75
        // s, shown as 1 minute.
        long seconds = Math.max(0, ticks) / 20;
        if (seconds < 60) return tr("time.seconds", seconds);
        if (seconds < 3600) return tr("time.minutes", seconds / 60);
        return tr("time.hours", seconds / 3600);
    }

    /**
     * Same buckets as ago, but returned as a Component so each client translates it.
     */
    private static Component agoComponent(long ticks) {
        long seconds = Math.max(0, ticks) / 20;
        if (seconds < 60)
            return Component.translatable("block.create_stats.seismic_scanner.time.seconds", seconds);
        if (seconds < 3600)
            return Component.translatable("block.create_stats.seismic_scanner.time.minutes", seconds / 60);
        return Component.translatable("block.create_stats.seismic_scanner.time.hours", seconds / 3600);
    }

    private String targetName() {
        return targetComponent(target).getString();
    }

    private Component targetComponent(String id) {
        return targetComponent(level, id);
    }

    private static Component targetComponent(@Nullable Level level, String id) {
        // Two pseudo targets have their own names; any other id names a sample block, falling back
        // to the raw id when there is no block or no level.
        if ("create_stats:voids".equals(id)) {
            return Component.translatable("block.create_stats.seismic_scanner.target.voids");
        }
        if ("create_stats:liquids".equals(id)) {
            return Component.translatable("block.create_stats.seismic_scanner.target.liquids");
        }
        Block block = level == null ? null : SeismicTargets.sample(level, id);
        return block == null ? Component.literal(id) : block.getName();
    }

    private String groundName() {
        // An unparsable or unknown key shows the stored text as it is.
        ResourceLocation key = ResourceLocation.tryParse(ground);
        Block block = key == null ? null : BuiltInRegistries.BLOCK.getOptional(key).orElse(null);
        return block == null ? ground : block.getName().getString();
    }

    private static String tr(String key, Object... args) {
        // Resolved to a plain string right away.
        return Component.translatable("block.create_stats.seismic_scanner." + key, args).getString();
    }

    // ═════════════════════════════════════════════════════════════════════════════
    // FeManagedLoad
    // ═════════════════════════════════════════════════════════════════════════════

    @Override
    public int ratedDrawFePerTick() {
        // Value from the last server tick.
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
        // Not marked changed, and tick clears it again whenever the network is not PDU-managed.
        managed.setShed(shed);
    }

    @Override
    public boolean isManagedShed() {
        return managed.isShed();
    }

    // ═════════════════════════════════════════════════════════════════════════════
    // FeGridMember
    // ═════════════════════════════════════════════════════════════════════════════

    @Override
    public long nodeKey() {
        // The packed block position identifies this member in the wire network.
        return worldPosition.asLong();
    }

    @Override
    public int storedEnergy() {
        // The grid sees no buffer here; energy reaches the winch only through attachedStorage,
        // whose receiveEnergy applies the winch rules.
        return 0;
    }

    @Override
    public void setStoredEnergy(int e) {
    }

    @Override
    public int bufferCapacity() {
        return 0;
    }

    @Override
    public int transferRate() {
        // Rate reported to the grid; the winch itself may take less per tick through
        // SeismicCharge.winchTake.
        return 4096;
    }

    @Override
    public IEnergyStorage attachedStorage() {
        return energyView;
    }

    @Override
    public boolean isGone(Level lvl) {
        // Gone once removed, or when it belongs to a level other than the one asked about.
        return isRemoved() || getLevel() != lvl;
    }

    @Override
    public void setLastFlow(int flow) {
    }

    @Override
    public void adoptNetwork(FeWireNetwork network) {
        this.network = network;
    }

    @Override
    @Nullable
    public FeWireNetwork network() {
        return network;
    }

    @Override
    public void invalidateNetwork() {
        // The network is marked dirty and this member forgets it; the next server tick then
        // rebuilds through buildFrom.
        if (network != null) {
            network.markDirty();
            network = null;
        }
    }

    @Override
    public void remove() {
        invalidateNetwork();
        super.remove();
    }

    // ═════════════════════════════════════════════════════════════════════════════
    // I/O
    // ═════════════════════════════════════════════════════════════════════════════

    /**
     * The block and the one above it, slightly inflated.
     */
    public AABB renderBounds() {
        // expandTowards grows the box up by one block, then 0.25 is added on every side.
        return new AABB(worldPosition).expandTowards(0, 1, 0).inflate(0.25);
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        // These fields go both to disk and to clients.
        tag.putInt("Energy", stored);
        tag.putString("Target", target);
        tag.putInt("Radius", radius);
        tag.putInt("Tier", managed.priorityOrdinal());
        tag.putInt("Lock", managed.lockOrdinal());

        tag.putString("LastTarget", lastTarget);
        tag.putInt("LastReach", lastReach);
        tag.putInt("LastVeins", lastVeins);
        tag.putInt("LastBlocks", lastBlocks);
        tag.putInt("LastNearest", lastNearest);
        tag.putLong("LastAt", lastAt);
        tag.putInt("LastHow", lastHow);
        tag.putBoolean("LastFull", lastFull);
        tag.putInt("LastFullAt", lastFullAt);
        tag.putLong("LastChecked", lastChecked);
        tag.putLong("LastPeak", lastPeakNanos);

        // A drop in progress persists to disk only.
        if (!clientPacket) {
            tag.putBoolean("Powered", wasPowered);
            // The fall fields are saved only mid-drop; read uses their presence to restore
            // DROPPING.
            if (state == SeismicRig.State.DROPPING) {
                tag.putLong("FallFrom", dropAt);
                tag.putInt("FallTicks", fallTicks);
                tag.putInt("FallCharge", dropCharge);
                tag.putFloat("FallHeight", dropHeight);
                tag.putFloat("FallBlow", blowStrength);
            }
        }

        // Client packets carry the display state instead; disk saves never include State, so after
        // a reload the tick recomputes it.
        if (clientPacket) {
            tag.putInt("State", state.ordinal());
            tag.putBoolean("Coupled", coupled);
            tag.putString("Ground", ground);
            tag.putBoolean("OnCraft", onCraft);
            tag.putLong("DropAt", dropAt);
            tag.putFloat("DropHeight", dropHeight);
            tag.putInt("Fall", fallTicks);
            tag.putLong("ImpactAt", impactAt);
            tag.putInt("Reach", surveyReach);
            tag.putFloat("Blow", blowStrength);
            tag.put("Echoes", new IntArrayTag(echoes));
            tag.putInt("Getting", intakeShown);
            tag.putInt("Draw", measuredDraw);
            tag.putInt("Front", surveyFront);
            tag.putInt("FoundVeins", surveyVeins);
        }
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        // The charge is clamped to 0..500000, the energy view's capacity.
        stored = Mth.clamp(tag.getInt("Energy"), 0, 500000);
        target = tag.getString("Target");
        // A missing Radius falls back to 32.
        radius = tag.contains("Radius") ? SeismicCharge.clampRadius(tag.getInt("Radius")) : 32;
        managed.load(tag.getInt("Tier"), tag.getInt("Lock"));

        lastTarget = tag.getString("LastTarget");
        lastReach = tag.getInt("LastReach");
        // Missing sentinel fields default to -1 or MIN_VALUE, which means no report yet.
        lastVeins = tag.contains("LastVeins") ? tag.getInt("LastVeins") : -1;
        lastBlocks = tag.getInt("LastBlocks");
        lastNearest = tag.contains("LastNearest") ? tag.getInt("LastNearest") : -1;
        lastAt = tag.contains("LastAt") ? tag.getLong("LastAt") : Long.MIN_VALUE;
        lastHow = tag.getInt("LastHow");
        lastFull = tag.getBoolean("LastFull");
        lastFullAt = tag.getInt("LastFullAt");
        lastChecked = tag.getLong("LastChecked");
        lastPeakNanos = tag.getLong("LastPeak");

        if (!clientPacket) {
            wasPowered = tag.getBoolean("Powered");
            // A saved drop resumes as DROPPING with its original drop tick, so impact fires once
            // game time reaches dropAt + fallTicks.
            if (tag.contains("FallFrom")) {
                state = SeismicRig.State.DROPPING;
                dropAt = tag.getLong("FallFrom");
                fallTicks = tag.getInt("FallTicks");
                dropCharge = tag.getInt("FallCharge");
                dropHeight = tag.getFloat("FallHeight");
                blowStrength = tag.getFloat("FallBlow");
            }
        }
        // Runs for client packets, since disk tags from write never contain State.
        if (clientPacket || tag.contains("State")) {
            state = SeismicRig.State.of(tag.getInt("State"));
            // Coupled defaults to true when the key is absent.
            coupled = !tag.contains("Coupled") || tag.getBoolean("Coupled");
            ground = tag.getString("Ground");
            onCraft = tag.getBoolean("OnCraft");
            dropAt = tag.contains("DropAt") ? tag.getLong("DropAt") : Long.MIN_VALUE;
            dropHeight = tag.getFloat("DropHeight");
            fallTicks = tag.getInt("Fall");
            impactAt = tag.contains("ImpactAt") ? tag.getLong("ImpactAt") : Long.MIN_VALUE;
            surveyReach = tag.getInt("Reach");
            blowStrength = tag.getFloat("Blow");
            echoes = tag.getIntArray("Echoes");
            intakeShown = tag.getInt("Getting");
            measuredDraw = tag.getInt("Draw");
            surveyFront = tag.getInt("Front");
            surveyVeins = tag.getInt("FoundVeins");
        }
        if (clientPacket && level != null && level.isClientSide()) {
            // Marks when this client last heard from the server.
            syncedAt = level.getGameTime();
        }
    }
}

/*
 * Runs an alarm station on the server. Every powered tick it services its energy buffer, and every
 * twentieth powered tick it pays for a scan. The scan samples each watch rule's bound target,
 * hands the readings to the annunciator engine, logs state edges and updates severity, culprit,
 * glow and redstone. Wired variants reach targets through an adjacent wire network, and wireless
 * ones by a distance check. UI calls such as rule edits, acknowledge, reset and toggle only set
 * state or edge flags that the next scan consumes. Changes raise a sync flag, and the next tick
 * pushes the whole saved tag to clients, which rebuild their copy through the same load path.
 */
package com.alsator.blockentity;

import com.alsator.alarm.annunciator.AlarmSeverity;
import com.alsator.alarm.annunciator.AnnunciatorEngine;
import com.alsator.alarm.annunciator.AnnunciatorEvent;
import com.alsator.alarm.annunciator.AnnunciatorSettings;
import com.alsator.alarm.annunciator.AnnunciatorState;
import com.alsator.alarm.annunciator.AnnunciatorVariant;
import com.alsator.alarm.annunciator.GridFact;
import com.alsator.alarm.annunciator.RuleBinding;
import com.alsator.alarm.annunciator.RuleFault;
import com.alsator.alarm.annunciator.RuleMeasure;
import com.alsator.alarm.annunciator.RuleStatus;
import com.alsator.alarm.annunciator.ToggleMode;
import com.alsator.alarm.annunciator.WatchRule;
import com.alsator.antenna.AntennaRange;
import com.alsator.antenna.AntennaTier;
import com.alsator.antenna.RangeAttachment;
import com.alsator.block.AnnunciatorBlock;
import com.alsator.data.TimeSeriesStore;
import com.alsator.display.MetricContract;
import com.alsator.power.FeConsumer;
import com.alsator.power.FeGoggle;
import com.alsator.power.FeGridSolver;
import com.alsator.power.FePowerFx;
import com.alsator.power.FeProfiles;
import com.alsator.power.FeWireNetwork;
import com.alsator.power.IFeConsumer;
import com.alsator.util.InstrumentSourceHelper;
import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * Block entity shared by both annunciator variants (Sentry and Klaxon); the
 * differences are looked up through {@code variant()}.
 *
 * <p>The {@link WatchRule}s are the configuration. Once every
 * {@link #SCAN_INTERVAL} ticks the {@link AnnunciatorEngine} evaluates them
 * against readings taken by {@code sample}, producing per-rule statuses, a
 * device state and a severity.
 *
 * <p>Wired variants read through an adjacent {@link FeWireNetwork}; wireless
 * variants reach targets within {@link #effectiveScanRadius()}, which the
 * antenna tier scales. Evaluation runs on the server only; the client copy is
 * synced for display.
 */
public class AnnunciatorBE extends BlockEntity implements RangeAttachment, IFeConsumer, IHaveGoggleInformation {

    /** Ticks between scans. {@code tickHorn} still runs between scans so a
     *  held alarm pulses on the horn interval. */
    private static final int SCAN_INTERVAL = 20;

    /** How long the strike animation plays after a horn sounds, in ticks. */
    public static final int STRIKE_ANIM_TICKS = 10;

    /**
     * Built once in the constructor; tick() asks it both whether the station is powered this tick
     * and whether a scan can be paid for.
     */
    private final FeConsumer feConsumer;

    /**
     * Ordered and capped at eight by setRules and loadAdditional; the engine's status list and
     * culpritIndex are positions in this list, while statuses and faults are keyed by rule id.
     */
    private final List<WatchRule> rules = new ArrayList<>();
    /** Engine outcomes keyed by {@link WatchRule#getId()} — positions move. */
    private Map<String, RuleStatus> statuses = new HashMap<>();
    /** Why each rule has no reading, keyed the same way. */
    private Map<String, RuleFault> faults = new HashMap<>();
    /** Newest first. */
    private final ArrayDeque<AnnunciatorEvent> log = new ArrayDeque<>();
    /**
     * Never null: setSettings replaces null with defaults.
     */
    private AnnunciatorSettings settings = new AnnunciatorSettings();
    /**
     * Read on every horn tick and every scan; a muted mode silences the horn and is passed to the
     * engine as well.
     */
    private ToggleMode toggle = ToggleMode.ARMED;
    /**
     * Scales the wireless scan radius and the horn and HUD hearing radii.
     */
    private AntennaTier antennaTier = AntennaTier.NONE;
    /**
     * Only used to pick players for the OWNER_ONLY audience; stays null until set.
     */
    @Nullable private UUID ownerUUID;

    /**
     * Counts powered ticks up to SCAN_INTERVAL; it does not advance while unpowered, because tick
     * returns before reaching it.
     */
    private int scanTimer;
    /**
     * Counts ticks spent in ALARM toward the horn interval; zeroed whenever the device is out of
     * ALARM or muted.
     */
    private int hornTimer;
    /** Edges raised by the UI, consumed on the next scan. Not saved. */
    private boolean ackPending;
    /**
     * Same edge handling as ackPending, for reset.
     */
    private boolean resetPending;
    /**
     * Set by markDirtyAndSync; the next server tick sends one block update and clears it, so
     * several changes in one tick cost one packet.
     */
    private boolean needsSync;
    /** Counter for fresh rule ids. */
    private int nextRuleId = 1;

    // Computed on the server, synced for the renderer and the goggles.
    private AlarmSeverity severity = AlarmSeverity.NORMAL;
    /**
     * Whether this state is active drives neighbour updates for redstone; being in ALARM drives
     * the horn.
     */
    private AnnunciatorState deviceState = AnnunciatorState.NORMAL;
    /** Rule index in {@link #rules}, or {@code -1}. */
    private int culpritIndex = -1;
    /**
     * Label and formatted value of the culprit rule, or empty when there is none; sendHudAlert
     * sends nothing while the label is empty.
     */
    private String culpritLabel = "";
    private String culpritValue = "";
    /**
     * Number of unreadable rules as reported by the engine for the last scan.
     */
    private int faultCount;
    /**
     * Stays false for wireless variants after any scan, since they never search for a circuit.
     */
    private boolean circuitFound;
    /** Game time of the last horn strike, or {@code Long.MIN_VALUE} before the
     *  first one — synced so the client can animate the strike. */
    private long lastStrikeTick = Long.MIN_VALUE;
    /** Game time of the last acknowledgement, or {@code Long.MIN_VALUE}. */
    private long lastAckTick = Long.MIN_VALUE;

    public AnnunciatorBE(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        // The consumer is tied to this block entity and built once; feConsumer() always returns
        // this same instance.
        this.feConsumer = FeConsumer.forBlockEntity(this, FeProfiles.settings("statsAlarm"));
    }

    @Override public FeConsumer feConsumer() { return feConsumer; }

    /**
     * Resolved from the current block on every call; if the block is not an AnnunciatorBlock,
     * Sentry behaviour is used.
     */
    public AnnunciatorVariant variant() {
        return getBlockState().getBlock() instanceof AnnunciatorBlock ab
                ? ab.variant() : AnnunciatorVariant.SENTRY;
    }

    // --- configuration --------------------------------------------------------

    public List<WatchRule> getRules() { return rules; }
    public AnnunciatorSettings getSettings() { return settings; }

    public void setSettings(AnnunciatorSettings settings) {
        // A null argument falls back to default settings so later reads never need a null check.
        this.settings = settings == null ? new AnnunciatorSettings() : settings;
        markDirtyAndSync();
    }

    /** Replaces the rule set (at most 8 rules). A rule keeps its status and
     *  fault only if a rule with the same id and the same source existed before. */
    public void setRules(List<WatchRule> incoming) {
        // Old rules are indexed by id before the list is cleared so their status and fault can be
        // carried over below.
        Map<String, WatchRule> previous = new HashMap<>();
        for (WatchRule old : rules) previous.put(old.getId(), old);

        rules.clear();
        Set<String> kept = new HashSet<>();
        if (incoming != null) {
            for (WatchRule rule : incoming) {
                // Rules past the eighth are dropped without notice.
                if (rules.size() >= 8) break;
                // Called on the incoming id before any renaming, so the counter passes every
                // numeric id seen. Incoming ids r3, empty, r3: the first moves the counter to 4
                // and is kept, the empty one gets r4, and the duplicate gets r5.
                rememberRuleId(rule.getId());
                // A rule with an empty or duplicate id gets a fresh one.
                WatchRule accepted = rule.getId().isEmpty() || !kept.add(rule.getId())
                        ? rule.copyWithId(freshRuleId(kept)) : rule;
                // Needed for renamed rules: an empty id never reached kept, and a duplicate's add
                // failed, so the fresh id is recorded here.
                kept.add(accepted.getId());
                rules.add(accepted);
            }
        }

        // A rule whose binding or measure changed starts over; its old status
        // and fault described a different source. A rule with no status yet is
        // not in the map.
        Map<String, RuleStatus> migrated = new HashMap<>();
        Map<String, RuleFault> migratedFaults = new HashMap<>();
        // Carry-over needs an existing status, a previous rule with the same id, and the same
        // binding and measure; a fault is only carried alongside a kept status.
        for (WatchRule rule : rules) {
            RuleStatus status = statuses.get(rule.getId());
            WatchRule old = previous.get(rule.getId());
            if (status != null && old != null && sameSource(old, rule)) {
                migrated.put(rule.getId(), status);
                RuleFault fault = faults.get(rule.getId());
                if (fault != null) migratedFaults.put(rule.getId(), fault);
            }
        }
        // Replaced wholesale, so statuses and faults of removed rules are dropped.
        statuses = migrated;
        faults = migratedFaults;
        markDirtyAndSync();
    }

    private static boolean sameSource(WatchRule a, WatchRule b) {
        // Binding is compared with equals and measure by identity; label, threshold and other rule
        // settings may change without losing the status.
        return a.getBinding().equals(b.getBinding()) && a.getMeasure() == b.getMeasure();
    }

    /** A fresh rule with a fresh id. */
    public WatchRule createRule() {
        // An empty set still avoids ids used by the current rules through hasRuleId; the new rule
        // is not added to the list here.
        return new WatchRule(freshRuleId(Set.of()));
    }

    /**
     * Draws r1, r2 and so on from the counter, skipping ids in taken or in the current list; the
     * counter advances on every try, so a skipped id is never offered again.
     */
    private String freshRuleId(Set<String> taken) {
        String id;
        do {
            id = "r" + nextRuleId++;
        } while (taken.contains(id) || hasRuleId(id));
        return id;
    }

    private boolean hasRuleId(String id) {
        for (WatchRule rule : rules) if (rule.getId().equals(id)) return true;
        return false;
    }

    private void rememberRuleId(String id) {
        // Moves nextRuleId past ids of the form r plus digits so later fresh ids cannot collide:
        // r7 raises it to at least 8, while null, r or rx leave it unchanged.
        if (id == null || id.length() < 2 || id.charAt(0) != 'r') return;
        try {
            nextRuleId = Math.max(nextRuleId, Integer.parseInt(id.substring(1)) + 1);
        } catch (NumberFormatException ignored) {
            // Not a numeric id; it does not move the counter.
        }
    }

    // --- switch ---------------------------------------------------------------

    public ToggleMode getToggle() { return toggle; }

    public void cycleToggle() {
        // toggle.next() decides the cycle order.
        toggle = toggle.next();
        // Entering test mode sounds the horn once.
        if (toggle.isTest() && level != null && !level.isClientSide) playHorn();
        markDirtyAndSync();
    }

    /** Raises the acknowledge edge for the next scan. */
    public void acknowledge() {
        // The flag waits for the next scan, so an acknowledge while unpowered is only applied once
        // a scan runs.
        ackPending = true;
        // Stamped at once on whichever side calls this, independently of when the scan consumes
        // the edge.
        if (level != null) lastAckTick = level.getGameTime();
        markDirtyAndSync();
    }

    /**
     * Like acknowledge, this only raises an edge; the engine applies it on the next scan.
     */
    public void reset() { resetPending = true; markDirtyAndSync(); }

    @Nullable public UUID getOwnerUUID() { return ownerUUID; }
    public void setOwnerUUID(@Nullable UUID ownerUUID) { this.ownerUUID = ownerUUID; }

    // --- RangeAttachment ---------------------------------------------------------

    @Override public AntennaTier getAntennaTier() { return antennaTier; }
    @Override public void setAntennaTier(AntennaTier tier) {
        // Null maps to NONE, and an unchanged tier neither dirties nor resyncs the block.
        AntennaTier next = tier == null ? AntennaTier.NONE : tier;
        if (antennaTier != next) { antennaTier = next; markDirtyAndSync(); }
    }

    // --- synced derived state (renderer + goggles + menu read these) --------------

    public AlarmSeverity getSeverity() { return severity; }
    public AnnunciatorState getDeviceState() { return deviceState; }
    public int getCulpritIndex() { return culpritIndex; }
    public String getCulpritLabel() { return culpritLabel; }
    public String getCulpritValue() { return culpritValue; }
    public int getFaultCount() { return faultCount; }
    /** Whether the last scan found a circuit; only wired stations look for one. */
    public boolean hasCircuit() { return circuitFound; }
    public long getLastStrikeTick() { return lastStrikeTick; }
    public long getLastAckTick() { return lastAckTick; }

    public RuleStatus statusOf(WatchRule rule) {
        RuleStatus status = statuses.get(rule.getId());
        // A rule not yet scanned, or whose status setRules dropped, gets a fresh initial status
        // for its id instead of null.
        return status == null ? RuleStatus.initial(rule.getId()) : status;
    }

    /** Why {@code rule} has no reading, or {@link RuleFault#NONE}. Never null. */
    public RuleFault faultOf(WatchRule rule) {
        RuleFault fault = faults.get(rule.getId());
        return fault == null ? RuleFault.NONE : fault;
    }

    /** Newest first. */
    public List<AnnunciatorEvent> getLog() { return List.copyOf(log); }

    /** Empties the event log. */
    public void clearLog() {
        // Returning early on an empty log avoids a needless save and sync.
        if (log.isEmpty()) return;
        log.clear();
        markDirtyAndSync();
    }

    /** Effective wireless scan radius, capped and scaled by the antenna tier. */
    public int effectiveScanRadius() {
        // Takes the configured radius, the antenna tier and a cap of 64; reachFault and the goggle
        // tooltip both read the radius through here.
        return AntennaRange.cappedScanRadius(settings.getScanRadius(), antennaTier, 64);
    }

    /** Dial position (0..1) for the culprit rule's value: over the metric's
     *  fixed range if it has one, otherwise against 1.5× the threshold. Zero
     *  when there is no culprit. */
    public float dialFraction() {
        // culpritIndex comes from the last scan and can point past a rule list shortened since, so
        // it is bounds-checked.
        if (culpritIndex < 0 || culpritIndex >= rules.size()) return 0f;
        WatchRule rule = rules.get(culpritIndex);
        RuleStatus status = statusOf(rule);
        float[] range = MetricContract.fixedRange(rule.getMetricType());
        // A fixed range is used only when its upper bound exceeds the lower; a range of 0 to 100
        // with value 30 gives 0.3.
        if (range != null && range[1] > range[0]) {
            return clamp01((status.value() - range[0]) / (range[1] - range[0]));
        }
        // Without a range the dial spans zero to 1.5 times the absolute threshold: threshold 100
        // and value 75 give 75 / 150 = 0.5; a threshold near zero gives 0 rather than a division
        // by it.
        float span = Math.abs(rule.getThreshold()) * 1.5f;
        return span <= 1e-4f ? 0f : clamp01(Math.abs(status.value()) / span);
    }

    private static float clamp01(float v) { return Math.max(0f, Math.min(1f, v)); }

    // ==================================================================
    //  Tick
    // ==================================================================

    public void tick() {
        Level level = getLevel();
        // Clients return here; all scanning, horn and sync work happens on the server.
        if (level == null || level.isClientSide) return;
        // A sync requested last tick is sent before this tick's work, so changes made below go out
        // on the next tick as one block update.
        if (needsSync) { needsSync = false; level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3); }

        // The station counts as busy while it has outstanding business or any rules.
        boolean busy = deviceState.isOutstanding() || !rules.isEmpty();
        // serviceTick reports whether the station is powered for this tick; the busy flag is
        // passed in alongside.
        boolean rung = feConsumer.serviceTick(busy);
        // Runs every server tick, powered or not, after the consumer has been serviced.
        FePowerFx.handleTransition(level, worldPosition, feConsumer);
        if (!rung) {
            // Unpowered: no scanning and no horn; the glow drops back to normal.
            if (severity != AlarmSeverity.NORMAL) {
                severity = AlarmSeverity.NORMAL;
                refreshGlow();
                markDirtyAndSync();
            }
            return;
        }

        // The horn runs between scans too, so a held alarm keeps pulsing on its
        // own interval.
        if (++scanTimer < SCAN_INTERVAL) { tickHorn(level); return; }
        // With SCAN_INTERVAL at 20, the scan comes on the twentieth powered tick; the timer is
        // zeroed before spendBurst, so a failed payment waits a full interval before retrying and
        // skips the horn for that tick.
        scanTimer = 0;

        // Each scan is paid for separately; without the energy there is no scan.
        if (!feConsumer.spendBurst()) return;

        scan(level);
        // The horn follows the scan so an ALARM edge set in scan can strike on this same tick.
        tickHorn(level);
    }

    private void scan(Level level) {
        // Edges raised since last scan, consumed here and nowhere else.
        boolean ack = ackPending, reset = resetPending;
        // Cleared up front so each edge reaches the engine exactly once, whatever the outcome.
        ackPending = false;
        resetPending = false;

        // Wireless variants pass a null network, and their sampling relies on the radius check
        // instead.
        FeWireNetwork network = variant().isWired() ? findCircuit(level) : null;
        // The previous flag is only kept to decide at the end whether clients need a resync.
        boolean hadCircuit = circuitFound;
        circuitFound = network != null;
        // The grid result is taken once per scan and shared by every GRID rule.
        FeGridSolver.Result grid = network == null ? null : network.lastResult();

        // The old maps are held before being replaced, for event logging and the change test at
        // the end.
        Map<String, RuleStatus> previous = statuses;
        Map<String, RuleFault> reasons = faults;
        // Filled by the sampling callback; only real faults are stored, so a rule with a reading
        // has no entry.
        Map<String, RuleFault> newReasons = new HashMap<>();
        AnnunciatorEngine.Outcome outcome = AnnunciatorEngine.evaluate(
                rules, statuses,
                rule -> {
                    // The callback samples whichever rule the engine passes and records its fault
                    // on the side; the muted flag and game time also go to the engine.
                    Sampled sampled = sample(level, rule, network, grid);
                    if (sampled.fault().isFault()) newReasons.put(rule.getId(), sampled.fault());
                    return sampled.reading();
                 },
                ack, reset, toggle.isMuted(), level.getGameTime());

        AlarmSeverity oldSeverity = severity;
        AnnunciatorState oldState = deviceState;

        // Must run before statuses is replaced, since it compares each rule's old status with the
        // new outcome.
        recordEvents(previous, outcome, level.getGameTime());

        // The engine's positional list is re-keyed by rule id through index.
        statuses = AnnunciatorEngine.index(outcome.statuses());
        faults = newReasons;
        severity = outcome.severity();
        deviceState = outcome.state();
        culpritIndex = outcome.culpritIndex();
        faultCount = outcome.faultCount();

        RuleStatus culprit = outcome.culprit();
        // Guards against a culprit index past the end of the rules list.
        if (culprit != null && culpritIndex < rules.size()) {
            WatchRule rule = rules.get(culpritIndex);
            culpritLabel = rule.getLabel();
            culpritValue = rule.formatValue(culprit.value());
        } else {
            culpritLabel = "";
            culpritValue = "";
        }

        // The glow block state is only rewritten when severity changes.
        if (oldSeverity != severity) refreshGlow();
        if (oldState.isActive() != deviceState.isActive()) {
            // Redstone output follows the active state; tell the neighbours.
            level.updateNeighborsAt(worldPosition, getBlockState().getBlock());
        }
        if (deviceState == AnnunciatorState.ALARM && oldState != AnnunciatorState.ALARM) {
            // Setting hornTimer to the full interval makes the tickHorn call that follows this
            // scan strike at once instead of waiting an interval.
            hornTimer = settings.getHornIntervalTicks(); // strike on the edge
        }
        // Only sync to clients when something they show has changed.
        if (severity != oldSeverity || deviceState != oldState || hadCircuit != circuitFound
                || !previous.equals(statuses) || !reasons.equals(faults)) {
            markDirtyAndSync();
        } else {
            // Still saves the new culprit and counts, without sending a client update.
            setChanged();
        }
    }

    // --- event log ------------------------------------------------------------

    private void recordEvents(@Nullable Map<String, RuleStatus> previous,
                              AnnunciatorEngine.Outcome outcome, long tick) {
        // Engine statuses are read by position against the rules list; the loop stops at the
        // shorter of the two.
        List<RuleStatus> now = outcome.statuses();
        for (int i = 0; i < now.size() && i < rules.size(); i++) {
            WatchRule rule = rules.get(i);
            // Rules that are not live never log events.
            if (!rule.isLive()) continue;
            RuleStatus next = now.get(i);
            // A rule with no previous status is treated as having been NORMAL, and cannot log a
            // lost or restored reading.
            RuleStatus before = previous == null ? null : previous.get(rule.getId());
            AnnunciatorState was = before == null ? AnnunciatorState.NORMAL : before.state();
            // A missing reading is logged with an empty value string.
            String value = next.available() ? rule.formatValue(next.value()) : "";

            // kindFor decides which state changes are logged; null means none.
            AnnunciatorEvent.Kind kind = AnnunciatorEvent.kindFor(was, next.state());
            if (kind != null) {
                pushEvent(new AnnunciatorEvent(rule.getLabel(), kind, next.effectiveSeverity(),
                        value, tick));
            }
            // A reading that was lost or came back is logged separately.
            if (before != null && before.available() != next.available()) {
                pushEvent(new AnnunciatorEvent(rule.getLabel(),
                        next.available() ? AnnunciatorEvent.Kind.RESTORED : AnnunciatorEvent.Kind.LOST,
                        next.effectiveSeverity(), value, tick));
            }
        }
    }

    /** Adds an event at the front, keeping at most 12. */
    private void pushEvent(AnnunciatorEvent event) {
        // Newest goes to the front and the oldest falls off the back, so the log never holds more
        // than 12; loadAdditional keeps the same cap.
        log.addFirst(event);
        while (log.size() > 12) log.removeLast();
    }

    // --- audible pulse ---------------------------------------------------------

    /** Pulses the horn, particles and HUD alert on the horn interval while the
     *  device is in ALARM and not muted; otherwise resets the pulse timer. */
    private void tickHorn(Level level) {
        // Leaving ALARM or muting zeroes the timer, so a fresh alarm relies on the edge set in
        // scan to strike at once.
        if (deviceState != AnnunciatorState.ALARM || toggle.isMuted()) { hornTimer = 0; return; }
        // With an interval of 40, strikes fall every 40 ticks while the alarm holds, counted
        // across scans.
        if (++hornTimer < settings.getHornIntervalTicks()) return;
        hornTimer = 0;
        playHorn();
        spawnParticles(level);
        // The HUD alert rides on the same pulse as the horn and particles.
        if (settings.isHudAlert()) sendHudAlert(level);
    }

    // --- circuit ----------------------------------------------------------------

    /** The live network on any face of this block, or null if there is none. */
    @Nullable
    private FeWireNetwork findCircuit(Level level) {
        // Faces are tried in Direction.values() order and the first live network wins, so networks
        // on different faces are never combined.
        for (Direction d : Direction.values()) {
            FeWireNetwork net = FeWireNetwork.liveNetworkOf(
                    level.getBlockEntity(worldPosition.relative(d)));
            if (net != null) return net;
        }
        return null;
    }

    // --- sampling -----------------------------------------------------------------

    /** One rule's outcome for a scan: the reading, and {@link RuleFault#NONE}
     *  exactly when there is one. */
    private record Sampled(AnnunciatorEngine.Reading reading, RuleFault fault) {
        /**
         * A reading always pairs with NONE, so scan only records faults from missing samples.
         */
        static Sampled ok(float value) {
            return new Sampled(AnnunciatorEngine.Reading.of(value), RuleFault.NONE);
        }
        static Sampled missing(RuleFault fault) {
            return new Sampled(AnnunciatorEngine.Reading.MISSING, fault);
        }
    }

    /** Reads one rule according to its binding kind. The returned fault says
     *  why there is no reading. */
    private Sampled sample(Level level, WatchRule rule,
                           @Nullable FeWireNetwork network, @Nullable FeGridSolver.Result grid) {
        RuleBinding binding = rule.getBinding();
        // The switch expression has no default, so every binding kind must have a case here.
        return switch (binding.kind()) {
            case UNBOUND -> Sampled.missing(RuleFault.UNBOUND);
            case GRID -> sampleGrid(rule, grid);
            case PANEL_CHANNEL -> samplePanel(level, rule, network);
            case MACHINE -> sampleMachine(level, rule, network);
        };
    }

    private Sampled sampleGrid(WatchRule rule, @Nullable FeGridSolver.Result grid) {
        // The order of checks sets the reported fault: a variant that cannot read the grid reports
        // no data even without a circuit.
        if (!variant().canReadGrid()) return Sampled.missing(RuleFault.NO_GRID_DATA);
        if (grid == null) return Sampled.missing(
                circuitFound ? RuleFault.NO_GRID_DATA : RuleFault.NO_CIRCUIT);
        GridFact fact = rule.getBinding().gridFact(); if (fact == null) return Sampled.missing(RuleFault.NO_GRID_DATA);
        // RATE is refused for grid facts, which keep no history here.
        if (rule.getMeasure() == RuleMeasure.RATE) return Sampled.missing(RuleFault.NO_HISTORY);
        return Sampled.ok(fact.read(grid));
    }

    private Sampled samplePanel(Level level, WatchRule rule, @Nullable FeWireNetwork network) {
        RuleBinding target = rule.getBinding();
        String channelId = target.key();
        // A panel binding without a position counts as unbound.
        BlockPos pos = target.target(); if (pos == null) return Sampled.missing(RuleFault.UNBOUND);
        // Reach is checked before the block entity is fetched.
        RuleFault reach = reachFault(level, pos, network);
        if (reach.isFault()) return Sampled.missing(reach);
        if (!(level.getBlockEntity(pos) instanceof StatsDisplayPanelBE panel)) {
            return Sampled.missing(RuleFault.PANEL_MISSING);
        }
        // A channel with nothing recorded yet is reported apart from a channel
        // that does not exist.
        for (StatsDisplayPanelBE.DataChannel ch : panel.getActiveChannels()) {
            if (!ch.getId().equals(channelId)) continue;
            TimeSeriesStore store = ch.getStore();
            // A store that is absent or empty gives NO_SAMPLES rather than a zero reading.
            if (store == null || store.getSampleCount() == 0) {
                return Sampled.missing(RuleFault.NO_SAMPLES);
            }
            return Sampled.ok(rule.getMeasure() == RuleMeasure.RATE
                    ? store.getRateOfChange() : store.getLatestValue());
        }
        // A channel the panel knows about but that is not active also reports NO_SAMPLES.
        return Sampled.missing(panel.getChannel(channelId) == null
                ? RuleFault.CHANNEL_MISSING : RuleFault.NO_SAMPLES);
    }

    private Sampled sampleMachine(Level level, WatchRule rule, @Nullable FeWireNetwork network) {
        RuleBinding target = rule.getBinding();
        BlockPos pos = target.target();
        if (pos == null) return Sampled.missing(RuleFault.UNBOUND);
        RuleFault reach = reachFault(level, pos, network);
        if (reach.isFault()) return Sampled.missing(reach);
        BlockEntity be = level.getBlockEntity(pos);
        // An empty position reports the machine missing.
        if (be == null) return Sampled.missing(RuleFault.MACHINE_MISSING);
        InstrumentSourceHelper.SourceReadout readout;
        try {
            // Any runtime exception from the source is absorbed for this rule alone, so one
            // failing machine does not abort the whole scan.
            readout = InstrumentSourceHelper.readSource(be, null);
        } catch (RuntimeException badAdapter) {
            // A source that throws while being read just has no reading this scan.
            return Sampled.missing(RuleFault.MACHINE_MISSING);
        }
        // The binding key selects the metric from the readout.
        InstrumentSourceHelper.MetricSample ms = readout.metrics().get(target.key());
        if (ms == null) return Sampled.missing(RuleFault.METRIC_MISSING);
        // Machine metrics keep no history here, so a rate cannot be given.
        if (rule.getMeasure() == RuleMeasure.RATE) return Sampled.missing(RuleFault.NO_HISTORY);
        return Sampled.ok(ms.value());
    }

    /** Why a bound target cannot be read, or {@link RuleFault#NONE}: unloaded,
     *  no circuit or off the circuit for wired stations, out of range for
     *  wireless ones. Checked before the target block entity is fetched. */
    private RuleFault reachFault(Level level, BlockPos target, @Nullable FeWireNetwork network) {
        // Unloaded targets are rejected first, so the later block entity lookups only touch loaded
        // positions.
        if (!level.isLoaded(target)) return RuleFault.UNLOADED;
        if (variant().isWired()) {
            // A wired station with no network reports NO_CIRCUIT for every positioned target.
            if (network == null) return RuleFault.NO_CIRCUIT;
            return onCircuit(level, network, target) ? RuleFault.NONE : RuleFault.OFF_CIRCUIT;
        }
        int radius = effectiveScanRadius();
        // Squared distance against the squared radius in double; radius 16 reaches targets with
        // distSqr up to 256.
        return target.distSqr(worldPosition) <= (double) radius * radius
                ? RuleFault.NONE : RuleFault.OUT_OF_RANGE;
    }

    /** Whether the network reaches {@code target} itself or, for a multiblock
     *  display panel, any one of its members. */
    private static boolean onCircuit(Level level, FeWireNetwork network, BlockPos target) {
        // The direct device check comes first; the panel lookup only happens when it fails.
        if (network.reachesDevice(target)) return true;
        if (level.getBlockEntity(target) instanceof StatsDisplayPanelBE panel) {
            // Any one member on the network puts the whole panel on the circuit.
            for (BlockPos member : panel.getMultiblockMembers()) {
                if (network.reachesDevice(member)) return true;
            }
        }
        return false;
    }

    // --- horn, particles, HUD --------------------------------------------------------

    private void playHorn() {
        Level level = getLevel();
        if (level == null || level.isClientSide) return;
        // A silent horn returns before lastStrikeTick is set, so no strike animation is synced
        // either.
        if (settings.getHorn() == AnnunciatorSettings.Horn.SILENT) return;
        // Recorded and synced so the client can animate the strike.
        lastStrikeTick = level.getGameTime();
        SoundEvent sound = hornSound();
        float volume = settings.getVolume();
        float pitch = settings.getPitch();
        // ALL_PLAYERS gets a positional world sound; the other audiences get a per-player notify
        // sound, filtered by audience.
        if (settings.getHornAudience() == AnnunciatorSettings.Audience.ALL_PLAYERS) {
            level.playSound(null, worldPosition, sound, SoundSource.BLOCKS, volume, pitch);
        } else if (level instanceof ServerLevel sl) {
            // Hearing range is scaled by the antenna tier before players are filtered.
            int radius = AntennaRange.scale(settings.getHearingRange(), antennaTier);
            for (ServerPlayer p : audience(sl, settings.getHornAudience(), radius)) {
                p.playNotifySound(sound, SoundSource.BLOCKS, volume, pitch);
            }
        }
        markDirtyAndSync(); // carry the new lastStrikeTick to clients
    }

    private SoundEvent hornSound() {
        return settings.getHorn().soundEvent();
    }

    private void spawnParticles(Level level) {
        // Nothing is spawned for NONE or a non-positive count, and particles are only sent from a
        // server level.
        if (settings.getParticle() == AnnunciatorSettings.Particle.NONE || settings.getParticleCount() <= 0) return;
        if (!(level instanceof ServerLevel sl)) return;
        // The spawn point is centred on the block in x and z and raised 1.9 above its base.
        double x = worldPosition.getX() + 0.5, y = worldPosition.getY() + 1.9, z = worldPosition.getZ() + 0.5;
        int count = settings.getParticleCount();
        ParticleOptions opts = switch (settings.getParticle()) {
            case SMOKE -> ParticleTypes.CAMPFIRE_SIGNAL_SMOKE;
            case FLAME -> ParticleTypes.FLAME;
            case SOUL_FIRE -> ParticleTypes.SOUL_FIRE_FLAME;
            case SPARK -> ParticleTypes.ELECTRIC_SPARK;
            // Dust takes the severity colour as packed RGB; for example 0xFF8000 splits into 255,
            // 128 and 0, giving 1.0, about 0.50 and 0.0.
            case REDSTONE -> new DustParticleOptions(
                    new Vector3f(((severity.colour() >> 16) & 0xFF) / 255f,
                            ((severity.colour() >> 8) & 0xFF) / 255f,
                            (severity.colour() & 0xFF) / 255f), 1f);
            // NONE was already filtered at the top, but the exhaustive switch still needs the
            // case.
            case NONE -> null;
        };
        if (opts != null) sl.sendParticles(opts, x, y, z, count, 0.2, 0.15, 0.2, 0.02);
    }

    /** Action-bar message to the chosen audience. */
    private void sendHudAlert(Level level) {
        // No culprit label means no message, even when the settings hold custom text.
        if (!(level instanceof ServerLevel sl) || culpritLabel.isEmpty()) return;
        // A custom message replaces the culprit label, but the culprit value is always appended.
        String msg = settings.getMessage().isEmpty() ? culpritLabel : settings.getMessage();
        // The colour prefix is chosen from the severity: one for CRITICAL, one for WARNING and one
        // for anything else.
        String rendered = (severity == AlarmSeverity.CRITICAL ? "§c" : severity == AlarmSeverity.WARNING ? "§e" : "§b")
                + "⚠ " + msg + " §7" + culpritValue;
        int radius = AntennaRange.scale(settings.getHudRange(), antennaTier);
        for (ServerPlayer p : audience(sl, settings.getHudAudience(), radius)) {
            // The true flag sends to the action bar instead of chat.
            p.displayClientMessage(Component.literal(rendered), true);
        }
    }

    /** Players reached by {@code audience}: everyone, those within
     *  {@code radius}, the owner, or nobody. */
    private List<ServerPlayer> audience(ServerLevel sl, AnnunciatorSettings.Audience audience, int radius) {
        // Distances are measured from the block centre.
        double cx = worldPosition.getX() + 0.5, cy = worldPosition.getY() + 0.5, cz = worldPosition.getZ() + 0.5;
        return switch (audience) {
            case ALL_PLAYERS -> List.copyOf(sl.players());
            case NEARBY_ONLY -> sl.players().stream()
                    .filter(p -> p.distanceToSqr(cx, cy, cz) <= (double) radius * radius).toList();
            case OWNER_ONLY -> sl.players().stream()
                    .filter(p -> ownerUUID != null && p.getUUID().equals(ownerUUID)).toList();
            case NOBODY -> List.of();
        };
    }

    /** Mirrors the severity onto the block's glow property. Server-side only. */
    private void refreshGlow() {
        Level level = getLevel();
        if (level == null || level.isClientSide) return;
        // Guards the GLOW property reads below, which need an AnnunciatorBlock state.
        if (!(getBlockState().getBlock() instanceof AnnunciatorBlock)) return;
        var glow = AnnunciatorBlock.Glow.forSeverity(severity);
        // setBlock is skipped when the glow already matches, avoiding a redundant block update.
        if (getBlockState().getValue(AnnunciatorBlock.GLOW) != glow) {
            level.setBlock(worldPosition, getBlockState().setValue(AnnunciatorBlock.GLOW, glow), 3);
        }
    }

    /** 15 while redstone output is enabled, the device state is active and the
     *  severity is alarming; otherwise 0. */
    public int redstoneSignal() {
        // Reads only synced fields, so it gives the same answer on client and server.
        return settings.isRedstoneEnabled() && deviceState.isActive() && severity.isAlarming() ? 15 : 0;
    }

    /** Comparator level taken from the severity. */
    public int comparatorSignal() {
        return severity.comparatorLevel();
    }

    // --- goggles -----------------------------------------------------------------

    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        // The title key follows isWired rather than the variant itself.
        tooltip.add(FeGoggle.title(Component.translatable(
                variant().isWired() ? "block.create_stats.klaxon_alarm" : "block.create_stats.sentry_alarm")));

        switch (deviceState) {
            case ALARM -> tooltip.add(FeGoggle.bad("ALARM: " + culpritLabel + " " + culpritValue));
            case ACKNOWLEDGED -> tooltip.add(FeGoggle.warn("Acknowledged: " + culpritLabel + " " + culpritValue));
            case RINGBACK -> tooltip.add(FeGoggle.warn("Ringback: " + culpritLabel + " cleared itself"));
            // NORMAL tells a station with no rules apart from one whose rules are all clear.
            case NORMAL -> tooltip.add(rules.isEmpty() ? FeGoggle.dim("No rules set") : FeGoggle.ok("Normal"));
        }
        if (isPlayerSneaking) {
            int armed = 0;
            // Counts live rules, the same ones recordEvents logs for.
            for (WatchRule r : rules) if (r.isLive()) armed++;
            tooltip.add(FeGoggle.dim(armed + " of " + rules.size() + " rules armed"));
        }
        tooltip.add(FeGoggle.dim(variant().isWired()
                ? (circuitFound ? "On circuit" : "No circuit attached")
                : "Range " + effectiveScanRadius() + " blocks"
                        + (antennaTier == AntennaTier.NONE ? "" : " (aerial)")));
        // faultCount comes from the engine and the reason from the synced faults map, both from
        // the last scan.
        if (faultCount > 0) {
            tooltip.add(FeGoggle.warn(faultCount + " rule(s) cannot be read"));
            // Name the commonest reason as well.
            RuleFault reason = commonestFault();
            if (reason.isFault()) tooltip.add(FeGoggle.dim(
                    Component.translatable(reason.translationKey()).getString()));
        }
        if (toggle.isMuted()) tooltip.add(FeGoggle.warn("Horn MUTED"));
        if (!isPlayerSneaking) tooltip.add(FeGoggle.more());
        return true;
    }

    /** The commonest fault among the rules; on a tie a reach problem wins over
     *  one that is not. {@link RuleFault#NONE} when there are no faults. */
    public RuleFault commonestFault() {
        // Tallies each fault kind across all rules.
        Map<RuleFault, Integer> counts = new HashMap<>();
        for (RuleFault f : faults.values()) {
            counts.merge(f, 1, Integer::sum);
        }
        RuleFault best = RuleFault.NONE;
        int bestCount = 0;
        for (var e : counts.entrySet()) {
            // A higher count always wins, and on an equal count a reach problem replaces a leader
            // that is not one. With two rules of one kind and two of another, where only the
            // second is a reach problem, the second wins whatever the map order. If both or
            // neither are reach problems, the first seen in HashMap order stays.
            if (e.getValue() > bestCount
                    || e.getValue() == bestCount && e.getKey().isReachProblem() && !best.isReachProblem()) {
                best = e.getKey();
                bestCount = e.getValue();
            }
        }
        return best;
    }

    // --- sync ----------------------------------------------------------------------

    private void markDirtyAndSync() {
        // Saving is requested at once; the client push waits for the next tick.
        needsSync = true;
        setChanged();
    }

    // --- persistence ------------------------------------------------------------------

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // Energy buffer state goes into the same tag as the rest.
        feConsumer.save(tag);
        tag.put("Settings", settings.save());
        ListTag ruleList = new ListTag();
        for (WatchRule r : rules) ruleList.add(r.save());
        tag.put("Rules", ruleList);
        ListTag statusList = new ListTag();
        // Statuses are written as a plain list; each carries its own rule id, which loadAdditional
        // uses to key them back.
        for (RuleStatus s : statuses.values()) statusList.add(s.save());
        tag.put("Statuses", statusList);
        ListTag faultList = new ListTag();
        // Faults are written as rule-id and name pairs, since the map is keyed by id.
        for (var e : faults.entrySet()) {
            CompoundTag ft = new CompoundTag();
            ft.putString("Rule", e.getKey());
            ft.putString("Fault", e.getValue().getSerializedName());
            faultList.add(ft);
        }
        tag.put("RuleFaults", faultList);
        ListTag evtList = new ListTag();
        // Written newest first; load appends in the same order, preserving it.
        for (AnnunciatorEvent e : log) evtList.add(e.save());
        tag.put("Log", evtList);
        tag.putString("Toggle", toggle.getSerializedName());
        tag.putString("AntennaTier", antennaTier.name());
        // Saved so fresh ids keep climbing across reloads.
        tag.putInt("NextRuleId", nextRuleId);
        tag.putString("Severity", severity.getSerializedName());
        tag.putString("State", deviceState.getSerializedName());
        tag.putInt("Culprit", culpritIndex);
        tag.putString("CulpritLabel", culpritLabel);
        tag.putString("CulpritValue", culpritValue);
        tag.putInt("Faults", faultCount);
        tag.putBoolean("Circuit", circuitFound);
        tag.putLong("LastStrike", lastStrikeTick);
        tag.putLong("LastAck", lastAckTick);
        // Written only when an owner is set.
        if (ownerUUID != null) tag.putUUID("Owner", ownerUUID);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        feConsumer.load(tag);
        // Without a Settings tag the current settings are kept.
        if (tag.contains("Settings")) settings = AnnunciatorSettings.load(tag.getCompound("Settings"));

        rules.clear();
        // Type 10 asks for compound entries; getList returns an empty list if the stored list
        // holds another type.
        ListTag ruleList = tag.getList("Rules", 10);
        // Only the first 8 rules are loaded, matching setRules.
        for (int i = 0; i < ruleList.size() && i < 8; i++) rules.add(WatchRule.load(ruleList.getCompound(i)));
        Map<String, RuleStatus> loadedStatuses = new HashMap<>();
        ListTag statusList = tag.getList("Statuses", 10);
        for (int i = 0; i < statusList.size(); i++) {
            RuleStatus st = RuleStatus.load(statusList.getCompound(i));
            // A later entry with the same rule id overwrites an earlier one.
            loadedStatuses.put(st.ruleId(), st);
        }
        statuses = loadedStatuses;
        Map<String, RuleFault> loadedFaults = new HashMap<>();
        ListTag faultList = tag.getList("RuleFaults", 10);
        for (int i = 0; i < faultList.size(); i++) {
            CompoundTag ft = faultList.getCompound(i);
            RuleFault fault = RuleFault.byName(ft.getString("Fault"));
            // NONE is never kept: absence means there is a reading.
            if (fault.isFault()) loadedFaults.put(ft.getString("Rule"), fault);
        }
        faults = loadedFaults;
        log.clear();
        ListTag evtList = tag.getList("Log", 10);
        // At most 12 events are loaded, matching pushEvent's cap.
        for (int i = 0; i < evtList.size() && i < 12; i++) log.addLast(AnnunciatorEvent.load(evtList.getCompound(i)));

        toggle = ToggleMode.byName(tag.getString("Toggle"));
        antennaTier = AntennaTier.byName(tag.getString("AntennaTier"));
        // A missing tag reads as 0, which is raised to 1 so ids start at r1.
        nextRuleId = Math.max(1, tag.getInt("NextRuleId"));
        severity = AlarmSeverity.byName(tag.getString("Severity"));
        deviceState = AnnunciatorState.byName(tag.getString("State"));
        // A missing Culprit tag means no culprit rather than index 0.
        culpritIndex = tag.contains("Culprit") ? tag.getInt("Culprit") : -1;
        culpritLabel = tag.getString("CulpritLabel");
        culpritValue = tag.getString("CulpritValue");
        faultCount = tag.getInt("Faults");
        circuitFound = tag.getBoolean("Circuit");
        // Absent strike or ack times fall back to MIN_VALUE, the not-yet marker.
        lastStrikeTick = tag.contains("LastStrike") ? tag.getLong("LastStrike") : Long.MIN_VALUE;
        lastAckTick = tag.contains("LastAck") ? tag.getLong("LastAck") : Long.MIN_VALUE;
        // An absent Owner tag leaves the current owner unchanged.
        if (tag.hasUUID("Owner")) ownerUUID = tag.getUUID("Owner");
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag t = super.getUpdateTag(registries);
        // The update tag carries the full saved state, so clients receive rules, statuses and the
        // log as well as the display fields.
        saveAdditional(t, registries);
        return t;
    }

    @Override
    @Nullable
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // The packet is built from getUpdateTag.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public void onDataPacket(Connection net,
                             ClientboundBlockEntityDataPacket pkt, HolderLookup.Provider registries) {
        CompoundTag t = pkt.getTag();
        // A packet without a tag is ignored.
        if (t != null) handleUpdateTag(t, registries);
    }

    @Override
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        // The client rebuilds its copy through the same load path as the server, replacing rules,
        // maps and log wholesale.
        loadAdditional(tag, registries);
    }
}

/*
 * Runs a public-address controller block on the server. Each tick it pays an idle draw from an
 * internal FE buffer. On a fixed cadence it rescans nearby sources and circuit speakers, polls
 * enabled subscriptions to work out the worst alarm severity, and queues spoken readings and
 * bulletins. Whatever utterance the announcer releases through the speech gate is sent as speak
 * packets to each listener. The wire network fills the buffer only through the receive-only
 * energyView. Display state is mirrored to clients through the update tag, and the client tick
 * drives cosmetic fan, lamp and meter animation.
 */
package com.alsator.blockentity;

import com.alsator.DebugLogging;
import com.alsator.alarm.annunciator.AlarmSeverity;
import com.alsator.data.MetricType;
import com.alsator.network.PaSpeakPacket;
import com.alsator.pa.DeviceId;
import com.alsator.pa.DeviceIdRegistry;
import com.alsator.pa.Lexicon;
import com.alsator.pa.PaAudioZone;
import com.alsator.pa.PaBinding;
import com.alsator.pa.PaCatalog;
import com.alsator.pa.PaSettings;
import com.alsator.pa.PaSubscription;
import com.alsator.pa.PaVocabulary;
import com.alsator.pa.Utterance;
import com.alsator.pa.Verbalizer;
import com.alsator.power.FeGridMember;
import com.alsator.power.FeLock;
import com.alsator.power.FeManagedLoad;
import com.alsator.power.FeManagedState;
import com.alsator.power.FePriority;
import com.alsator.power.FeStudPanel;
import com.alsator.power.FeWireTerminal;
import com.alsator.power.WireTier;
import com.alsator.util.InstrumentSourceHelper;
import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;
import com.simibubi.create.foundation.utility.CreateLang;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/** The PA's brain: rescans nearby sources every {@value #SCAN_INTERVAL} ticks,
 *  polls its subscriptions every {@value #POLL_INTERVAL}, queues speech and
 *  sends it to players through the speakers on its circuit. Runs from an
 *  internal FE buffer that is filled over the wire network. */
public class AnnouncementComputerBE extends BlockEntity implements FeGridMember, FeManagedLoad, FeWireTerminal,
        IHaveGoggleInformation {
    /**
     * A scan runs only on game ticks that are exact multiples of 100, and only if the buffer holds
     * at least SCAN_COST on that tick. A skipped scan is not retried until the next multiple.
     */
    private static final int SCAN_INTERVAL = 100;
    /**
     * evaluate runs on every 20th game tick, so trip and availability state only advance at that
     * rate. Trend history gains one sample per readable subscription per poll.
     */
    private static final int POLL_INTERVAL = 20;
    /**
     * Ring-buffer length per subscription key. At one sample per 20-tick poll, 16 samples span 320
     * ticks of trend.
     */
    private static final int HISTORY = 16;
    /**
     * spokenLog keeps the newest entry first and is trimmed to this many entries after every
     * transmission.
     */
    private static final int MAX_LOG = 24;
    /** Vertical half-height of the brain's own hearing zone. */
    private static final int BRAIN_HALF_HEIGHT = 12;
    /**
     * 0.055 of a turn is 19.8 degrees, the same angle clientTick adds per tick at full spin.
     */
    private static final float FAN_TURNS_PER_TICK = 0.055f;

    /** Idle draw per tick while powered, even when muted. */
    private static final int IDLE_DRAW = 6;
    /** FE per scan (every scan interval) while powered. */
    private static final int SCAN_COST = 40;
    /**
     * Each clip in an utterance costs this much. A 5-clip sentence needs 150 FE in the buffer
     * before the gate lets it air, and 150 FE is deducted when it does. The same constant scales
     * the rated draw per subscription.
     */
    private static final int SPEAK_COST_PER_CLIP = 30;
    /** Internal FE buffer capacity. */
    private static final int BUFFER = 8000;

    /**
     * Buffer contents in FE. receiveEnergy and loadAdditional keep it within 0..BUFFER. Idle draw,
     * scans and speech drain it.
     */
    private int energy;
    /**
     * Energy value last pushed to clients. drawPower resyncs once the drift reaches a sixteenth of
     * the buffer (500 FE).
     */
    private int lastSyncedEnergy;
    /**
     * Starts true, and a tag without a Powered key also loads as true. serverTick flips it and
     * syncs only on a transition.
     */
    private boolean powered = true;
    /**
     * Recomputed every server tick in drawPower from the subscription count. It is reported, not
     * charged.
     */
    private int ratedDraw = IDLE_DRAW;
    /** Managed-load state (priority, lock, shed). */
    private final FeManagedState managed = new FeManagedState();
    /** Wire links and their tiers. */
    private final List<BlockPos> links = new ArrayList<>();
    /**
     * Keyed by BlockPos.asLong so lookups do not depend on the position instance. Links with no
     * entry read as COPPER through tierOf.
     */
    private final Map<Long, WireTier> linkTiers = new HashMap<>();
    @Nullable
    private com.alsator.power.FeWireNetwork network;

    /**
     * Receive-only storage handed to the wire network as attachedStorage. It is the only path by
     * which energy enters the buffer.
     */
    private final IEnergyStorage energyView = new IEnergyStorage() {
        @Override
        public int receiveEnergy(int max, boolean simulate) {
            // Accepts at most the free room. For example, with energy 7900 and a 240 FE offer, 100
            // is accepted.
            int accepted = Math.min(max, BUFFER - energy);
            // A full buffer or a non-positive request returns 0 without touching state.
            if (accepted <= 0) return 0;
            // Simulated calls report the amount that would be taken but leave energy unchanged and
            // do not mark the block changed.
            if (!simulate) {
                energy += accepted;
                setChanged();
            }
            return accepted;
        }

        @Override
        public int extractEnergy(int max, boolean simulate) {
            // Never releases energy, which matches canExtract returning false.
            return 0;
        }

        @Override
        public int getEnergyStored() {
            return energy;
        }

        @Override
        public int getMaxEnergyStored() {
            return BUFFER;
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

    /**
     * Persisted configuration read throughout ticking: radius, bulletin schedule, mute, volume,
     * pitch, hearing range and audience.
     */
    private final PaSettings settings = new PaSettings();
    /**
     * Keyed by PaSubscription.key(), so adding a second subscription with the same key replaces
     * the first. Insertion order is both the poll order and the save order.
     */
    private final Map<String, PaSubscription> subscriptions = new LinkedHashMap<>();
    /**
     * Owns the speech queue. serverTick feeds it offers and asks it each tick for the next
     * utterance allowed through the gate.
     */
    private final com.alsator.pa.Announcer announcer = new com.alsator.pa.Announcer();
    /**
     * Per-key ring buffers of recent samples with their write counters in historyAt. Neither map
     * is saved, so trends restart after a reload.
     */
    private final Map<String, float[]> history = new LinkedHashMap<>();
    private final Map<String, Integer> historyAt = new LinkedHashMap<>();

    /**
     * Replaced wholesale on each successful scan; empty until the first scan.
     */
    private List<PaCatalog.Row> catalog = List.of();
    /**
     * 0 means not yet scheduled. It is not saved, so after a reload the first tick schedules the
     * next bulletin a full interval ahead.
     */
    private long nextBulletinAt;

    /**
     * These counters and flags are the client display mirror, written into the update tag and read
     * back in loadAdditional.
     */
    private AlarmSeverity worst = AlarmSeverity.NORMAL;
    private boolean speaking;
    private int queued;
    private boolean held;
    private boolean starved;
    private int watchedCount;
    private int unreadableCount;
    private int importable;
    private int speakers;
    /**
     * Transcript of aired utterances, newest at index 0.
     */
    private final List<String> spokenLog = new ArrayList<>();

    // ---- Client animation state (never synced) ----
    private float fanAngle;
    private float lastFanAngle;
    /**
     * Fan speed factor from 0 (stopped) to 1 (full spin).
     */
    private float fanSpin = 1f;
    /**
     * Client tick counter that drives the lamp breathing and the meter waves.
     */
    private int phase;

    public AnnouncementComputerBE(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    // ---- Accessors ----------------------------------------------------------
    public PaSettings settings() {
        return settings;
    }

    public List<PaCatalog.Row> catalog() {
        return catalog;
    }

    public Map<String, PaSubscription> subscriptions() {
        return subscriptions;
    }

    public AlarmSeverity worstSeverity() {
        return worst;
    }

    public boolean isSpeaking() {
        return speaking;
    }

    public int queuedCount() {
        return queued;
    }

    public boolean isHeld() {
        return held;
    }

    public boolean isStarved() {
        return starved;
    }

    /** The announcer's live transmission, if any. */
    public com.alsator.pa.Utterance onAir() {
        // Delegates straight to the announcer's current transmission.
        return announcer.speaking();
    }

    /** Word index currently on air; -1 when there is no level. */
    public int onAirWord() {
        // The announcer resolves the word index against the current game time.
        return level == null ? -1 : announcer.speakingWordIndex(level.getGameTime());
    }

    /** Utterances queued but not yet aired. */
    public List<com.alsator.pa.Announcer.Waiting> pendingQueue() {
        // Snapshot of the announcer queue as of the current game time; empty without a level.
        return level == null ? List.of() : announcer.peekQueue(level.getGameTime());
    }

    public int watchedCount() {
        return watchedCount;
    }

    public int unreadableCount() {
        return unreadableCount;
    }

    public int importableCount() {
        return importable;
    }

    public List<String> spokenLog() {
        // Returns an unmodifiable copy, so callers cannot edit the transcript or see later
        // changes.
        return List.copyOf(spokenLog);
    }

    public int storedEnergyFe() {
        return energy;
    }

    public int energyCapacityFe() {
        return BUFFER;
    }

    public boolean isPowered() {
        return powered;
    }

    public int ratedDrawFe() {
        return ratedDraw;
    }

    // ---- Server tick ---------------------------------------------------------
    public void serverTick() {
        // All ticking logic needs a ServerLevel, so client-side calls return immediately.
        if (!(level instanceof ServerLevel sl)) return;
        long now = sl.getGameTime();

        // Rebuild the wire network if needed and solve it once, then pay the
        // idle draw from the internal buffer.
        if (network == null || network.isDirty()) {
            com.alsator.power.FeWireNetwork.buildFrom(this);
        }
        // Checked again because the rebuild is not guaranteed to leave a network attached.
        if (network != null) network.solveOnce(sl);
        // drawPower fails only when the buffer holds less than IDLE_DRAW, and in that case nothing
        // is deducted.
        if (!drawPower(now)) {
            // Syncs only on the powered-to-unpowered transition, so a starved block does not send
            // an update every tick.
            if (powered) {
                powered = false;
                markDirtyAndSync();
            }
            // Unpowered: keep the announcer ticking (its gate stays closed),
            // but no scan and no poll.
            announcer.tick(now, speechGate());
            syncVoiceState(now);
            return;
        }
        if (!powered) {
            powered = true;
            markDirtyAndSync();
        }

        // The scan cost is paid up front. The catalog, import plan and speaker count below are all
        // recomputed together from this scan.
        if (now % SCAN_INTERVAL == 0 && energy >= SCAN_COST) {
            energy -= SCAN_COST;
            catalog = PaCatalog.build(sl, worldPosition, settings.scanRadius(),
                    com.alsator.pa.PaReach.circuitPositions(this));
            // Sync only when the import or speaker count moved.
            int plan = com.alsator.pa.PaImport.newCount(
                    com.alsator.pa.PaImport.plan(this, catalog));
            int speakerCount = com.alsator.pa.PaSpeakerLink.speakersFor(sl, this).size();
            // A client sync is sent only when the import or speaker count changes. A changed
            // catalog alone does not trigger a sync.
            if (plan != importable || speakerCount != speakers) {
                importable = plan;
                speakers = speakerCount;
                markDirtyAndSync();
            }
        }

        if (now % POLL_INTERVAL == 0) evaluate(sl, now);

        // First tick after construction or load schedules the bulletin one interval ahead instead
        // of firing at once.
        if (nextBulletinAt == 0) nextBulletinAt = now + settings.bulletinIntervalTicks();
        // The next slot is booked before readings are gathered, so an empty bulletin waits a full
        // interval. While bulletins are disabled the old slot stays put, so re-enabling after it
        // has passed fires on the next tick.
        if (settings.bulletinEnabled() && now >= nextBulletinAt) {
            nextBulletinAt = now + settings.bulletinIntervalTicks();
            List<Verbalizer.Reading> readings = bulletinReadings(sl);
            if (!readings.isEmpty())
                announcer.offer(Verbalizer.bulletin(readings, settings.bulletinVerbosity(),
                        settings.bulletinFacts()), now);
        }

        // A non-null result means the gate was open and reported the clips affordable. The same
        // per-clip cost the gate checked is then deducted here.
        Utterance out = announcer.tick(now, speechGate());
        if (out != null) {
            energy -= out.clips().size() * SPEAK_COST_PER_CLIP;
            // Live transmission through speak, which also lights relays, logs the words and syncs.
            speak(sl, out, true);
        }
        // Runs after the announcer tick so the mirrored flags reflect this tick's outcome.
        syncVoiceState(now);
    }

    /**
     * Builds a fresh gate each call whose methods read powered, muted and energy live. For
     * example, a 4-clip utterance is affordable only at 120 FE or more.
     */
    private com.alsator.pa.Announcer.Gate speechGate() {
        return new com.alsator.pa.Announcer.Gate() {
            @Override
            public boolean open() {
                return powered && !settings.muted();
            }

            @Override
            public boolean affords(Utterance u) {
                return energy >= u.clips().size() * SPEAK_COST_PER_CLIP;
            }
        };
    }

    /**
     * Copies the announcer's speaking, queued, held and starved state into the mirror. It syncs
     * only when one of the four values differs.
     */
    private void syncVoiceState(long now) {
        boolean speakingNow = announcer.isSpeaking(now);
        int queuedNow = announcer.queued();
        boolean heldNow = announcer.isHeld();
        boolean starvedNow = announcer.isStarved();
        if (speakingNow != speaking || queuedNow != queued || heldNow != held || starvedNow != starved) {
            speaking = speakingNow;
            queued = queuedNow;
            held = heldNow;
            starved = starvedNow;
            markDirtyAndSync();
        }
    }

    /**
     * Recomputes the worst severity, the watched count and the unreadable count from scratch on
     * every poll. Disabled subscriptions are skipped entirely.
     */
    private void evaluate(ServerLevel sl, long now) {
        AlarmSeverity newWorst = AlarmSeverity.NORMAL;
        int watched = 0;
        int unreadable = 0;

        for (PaSubscription sub : subscriptions.values()) {
            if (!sub.enabled()) continue;
            watched++;
            // Only ON_EVENT subscriptions produce spoken announcements here. Other disciplines
            // still update trip state and still count toward the worst severity.
            boolean onEvent = sub.discipline() == PaSubscription.Discipline.ON_EVENT;

            // Device bindings are judged by the device's own state. They are never sampled, pushed
            // into history or counted as unreadable.
            if (sub.binding().kind() == PaBinding.Kind.DEVICE) {
                newWorst = AlarmSeverity.worst(newWorst, pollDevice(sl, sub, now, onEvent));
                continue;
            }

            // Runs before sampling so a followed channel trips against the source display's
            // current threshold and direction.
            refreshFollowed(sl, sub);
            InstrumentSourceHelper.MetricSample sample = PaCatalog.sample(sl, sub.binding());
            // An unreadable source counts toward unreadableCount and feeds NaN to updateTrip. When
            // updateAvailability(false) returns true, an ON_EVENT unit announces a RAISED reading
            // with value 0 marked unavailable.
            if (sample == null) {
                unreadable++;
                sub.updateTrip(Float.NaN);
                if (sub.updateAvailability(false) && onEvent)
                    offerReading(sl, sub, 0f, MetricType.GENERIC, false, Verbalizer.Phase.RAISED, now);
                continue;
            }
            // The mirror of the unreadable case: when updateAvailability(true) returns true, an
            // ON_EVENT unit announces a RESTORED reading with the live value.
            if (sub.updateAvailability(true) && onEvent)
                offerReading(sl, sub, sample.value(), sample.type(), true, Verbalizer.Phase.RESTORED, now);

            // Only readable samples enter history, so NaN in a buffer only ever comes from its
            // initial fill.
            push(sub.key(), sample.value());
            // When updateTrip returns true, the new worst uses the unit's severity if it is now
            // tripped and NORMAL otherwise, and ON_EVENT units announce RAISED or CLEARED. When it
            // returns false, a unit that stays tripped still contributes its severity.
            if (sub.updateTrip(sample.value())) {
                newWorst = AlarmSeverity.worst(newWorst,
                        sub.tripped() ? sub.severity() : AlarmSeverity.NORMAL);
                if (onEvent)
                    offerReading(sl, sub, sample.value(), sample.type(), true,
                            sub.tripped() ? Verbalizer.Phase.RAISED : Verbalizer.Phase.CLEARED, now);
            } else if (sub.tripped())
                newWorst = AlarmSeverity.worst(newWorst, sub.severity());
        }

        // Syncs only when one of the three summary values has changed.
        if (newWorst != worst || watched != watchedCount || unreadable != unreadableCount) {
            worst = newWorst;
            watchedCount = watched;
            unreadableCount = unreadable;
            markDirtyAndSync();
        }
    }

    /** Follow mode: a channel subscription mirrors the source display's own
     *  alert rule (threshold + direction). */
    private void refreshFollowed(ServerLevel sl, PaSubscription sub) {
        // Only channel bindings with followSource set are affected.
        if (!sub.followSource() || sub.binding().kind() != PaBinding.Kind.CHANNEL) return;
        var ch = PaCatalog.channelOf(sl, sub.binding());
        // If the channel is missing or its alert is disabled, the observed rule is cleared.
        if (ch != null && ch.isAlertEnabled()) sub.observeSource(ch.getAlertThreshold(), ch.isAlertAbove());
        else sub.clearObservedSource();
    }

    /** Polls a bound alarm or annunciator; unloaded or unknown devices read NORMAL. */
    private AlarmSeverity pollDevice(ServerLevel sl, PaSubscription sub, long now, boolean onEvent) {
        // The isLoaded check means an unloaded position yields no block entity and therefore reads
        // as NORMAL, without touching the chunk.
        BlockEntity be = sl.isLoaded(sub.binding().pos()) ? sl.getBlockEntity(sub.binding().pos()) : null;
        // StatsAlarmBE is checked first. Any other block type besides an annunciator reads NORMAL.
        if (be instanceof StatsAlarmBE alarm) return pollAlarm(sl, alarm, sub, now, onEvent);
        if (!(be instanceof AnnunciatorBE ann)) return AlarmSeverity.NORMAL;
        AlarmSeverity sev = ann.getSeverity();
        DeviceId id = DeviceIdRegistry.get(sl).idFor(sub.binding().pos(), ann.getBlockState());
        boolean alarming = sev.isAlarming();
        // The clear below is offered only when this returns true on a non-alarming poll. An
        // alarming device is offered on every 20-tick poll, each time with the same dedupe key for
        // that unit and severity.
        boolean tripNow = sub.updateDeviceTrip(alarming);
        if (!alarming) {
            if (tripNow && onEvent)
                announcer.offer(new Utterance.Builder().severity(AlarmSeverity.NORMAL)
                        .dedupe("device/" + id.number() + "/clear")
                        .say("all_clear").say("alarm").say(id.isPresent() ? "unit" : "")
                        .say(id.isPresent() ? Lexicon.number(id.number()) : List.of())
                        .say("nominal").build(), now);
            return AlarmSeverity.NORMAL;
        }
        if (onEvent) announcer.offer(deviceAlarm(id, sev), now);
        return sev;
    }

    /**
     * The word sequence is the urgency word, "alarm", then "unit" and the spoken number only when
     * the id is present, then "critical" for CRITICAL and "high" for any other severity.
     */
    private static Utterance deviceAlarm(DeviceId id, AlarmSeverity sev) {
        return new Utterance.Builder().severity(sev)
                .dedupe("device/" + id.number() + "/" + sev.getSerializedName())
                .say(Verbalizer.urgency(sev)).say("alarm").say(id.isPresent() ? "unit" : "")
                .say(id.isPresent() ? Lexicon.number(id.number()) : List.of())
                .say(sev == AlarmSeverity.CRITICAL ? "critical" : "high")
                .build();
    }

    /** A discrete alarm block: active reads as WARNING; the clear is announced
     *  once when the alarm drops. */
    private AlarmSeverity pollAlarm(ServerLevel sl, StatsAlarmBE alarm, PaSubscription sub, long now, boolean onEvent) {
        // Same pattern as an annunciator, except that an active alarm always reports WARNING and
        // its dedupe key carries no severity.
        DeviceId id = DeviceIdRegistry.get(sl).idFor(sub.binding().pos(), alarm.getBlockState());
        boolean active = alarm.isActive();
        boolean tripNow = sub.updateDeviceTrip(active);
        if (!active) {
            if (tripNow && onEvent)
                announcer.offer(new Utterance.Builder().severity(AlarmSeverity.NORMAL)
                        .dedupe("alarm/" + id.number() + "/clear")
                        .say("all_clear").say("alarm").say(id.isPresent() ? "unit" : "")
                        .say(id.isPresent() ? Lexicon.number(id.number()) : List.of())
                        .build(), now);
            return AlarmSeverity.NORMAL;
        }
        // Offered on every poll while the alarm is active, with the dedupe key fixed per unit
        // number.
        if (onEvent) announcer.offer(new Utterance.Builder().severity(AlarmSeverity.WARNING)
                        .dedupe("alarm/" + id.number())
                        .say(Verbalizer.urgency(AlarmSeverity.WARNING)).say("alarm")
                        .say(id.isPresent() ? "unit" : "")
                        .say(id.isPresent() ? Lexicon.number(id.number()) : List.of())
                        .build(), now);
        return AlarmSeverity.WARNING;
    }

    /**
     * The utterance carries the unit's severity only while it is tripped, and NORMAL otherwise,
     * whatever phase is being announced.
     */
    private void offerReading(ServerLevel sl, PaSubscription sub, float value, MetricType type,
                              boolean available, Verbalizer.Phase phase, long now) {
        Verbalizer.Reading r = readingFor(sl, sub, value, type, available);
        Utterance u = Verbalizer.say(r, sub.verbosity(),
                sub.tripped() ? sub.severity() : AlarmSeverity.NORMAL, phase);
        announcer.offer(u, now);
    }

    /** A live reading for a subscription. */
    public Verbalizer.Reading readingFor(ServerLevel sl, PaSubscription sub) {
        // An unreadable source yields value 0, type GENERIC and available false, the same
        // convention used for bulletins and on-demand reports.
        InstrumentSourceHelper.MetricSample s = PaCatalog.sample(sl, sub.binding());
        return readingFor(sl, sub, s == null ? 0f : s.value(),
                s == null ? MetricType.GENERIC : s.type(), s != null);
    }

    private Verbalizer.Reading readingFor(ServerLevel sl, PaSubscription sub, float value,
                                          MetricType type, boolean available) {
        // If the subject position is unloaded, the reading uses the generic subject "machine" and
        // DeviceId.NONE.
        BlockPos pos = PaCatalog.subjectPos(sl, sub.binding());
        BlockState st = sl.isLoaded(pos) ? sl.getBlockState(pos) : null;
        DeviceId id = st == null ? DeviceId.NONE : DeviceIdRegistry.get(sl).idFor(pos, st);
        String subject = st == null ? "machine"
                : PaVocabulary.subjectForBlock(PaCatalog.registryPath(st), PaCatalog.kindAt(sl, pos));
        // Channel bindings pick a measure word from both the metric id and the sampled type. Other
        // binding kinds use the metric id alone.
        String measure = sub.binding().kind() == PaBinding.Kind.CHANNEL
                ? PaVocabulary.measureForChannel(sub.binding().metricId(), type)
                : PaVocabulary.measure(sub.binding().metricId());
        // The trend comes from this key's history, so a subscription with fewer than 4 samples
        // always reads STEADY.
        return new Verbalizer.Reading(subject, id, measure, value, type, trend(sub.key()), available);
    }

    /** Bulletin picks: every periodic unit plus any tripped unit; tripped units
     *  come first, then by value, highest first. */
    private List<Verbalizer.Reading> bulletinReadings(ServerLevel sl) {
        // Local record that pairs each reading with its tripped flag so the sort can rank by both.
        record Line(Verbalizer.Reading reading, boolean tripped) {}
        List<Line> lines = new ArrayList<>();
        for (PaSubscription sub : subscriptions.values()) {
            // Skips disabled units, ON_DEMAND units and device bindings. Any other non-PERIODIC
            // unit, such as an ON_EVENT one, is included only while tripped.
            if (!sub.enabled() || sub.discipline() == PaSubscription.Discipline.ON_DEMAND
                    || (sub.discipline() != PaSubscription.Discipline.PERIODIC && !sub.tripped())
                    || sub.binding().kind() == PaBinding.Kind.DEVICE) continue;
            InstrumentSourceHelper.MetricSample s = PaCatalog.sample(sl, sub.binding());
            lines.add(new Line(readingFor(sl, sub, s == null ? 0f : s.value(),
                    s == null ? MetricType.GENERIC : s.type(), s != null), sub.tripped()));
        }
        // Tripped lines come first; within each group, values run highest first. For example,
        // tripped 3, untripped 50 and untripped 80 order as 3, 80, 50. Unreadable units sort as
        // value 0.
        lines.sort((a, b) -> a.tripped() != b.tripped() ? (a.tripped() ? -1 : 1)
                : Double.compare(b.reading.value(), a.reading.value()));
        List<Verbalizer.Reading> out = new ArrayList<>(lines.size());
        for (Line l : lines) out.add(l.reading);
        return out;
    }

    /** Player asked the room for a readback now: every On-demand unit in one go. */
    public void sayOnDemandReport() {
        // Reads every enabled ON_DEMAND non-device unit now and offers them as a single bulletin
        // through the normal queue.
        if (!(level instanceof ServerLevel sl)) return;
        long now = sl.getGameTime();
        List<Verbalizer.Reading> singles = new ArrayList<>();
        for (PaSubscription sub : subscriptions.values()) {
            if (!sub.enabled() || sub.discipline() != PaSubscription.Discipline.ON_DEMAND
                    || sub.binding().kind() == PaBinding.Kind.DEVICE) continue;
            InstrumentSourceHelper.MetricSample s = PaCatalog.sample(sl, sub.binding());
            singles.add(readingFor(sl, sub, s == null ? 0f : s.value(),
                    s == null ? MetricType.GENERIC : s.type(), s != null));
        }
        // With nothing to report, an empty bulletin is still offered so the request gets a spoken
        // answer.
        if (singles.isEmpty()) {
            announcer.offer(Verbalizer.bulletin(List.of(), settings.bulletinVerbosity(),
                    settings.bulletinFacts()), now);
            return;
        }
        // Sorts highest value first. The fact limit is raised to at least the unit count, so with
        // bulletinFacts 3 and 5 units the limit becomes 5 and every unit can be read.
        singles.sort((a, b) -> Double.compare(b.value(), a.value()));
        announcer.offer(Verbalizer.bulletin(singles, settings.bulletinVerbosity(),
                Math.max(settings.bulletinFacts(), singles.size())), now);
    }

    /**
     * Counts enabled ON_DEMAND subscriptions of any binding kind, device bindings included.
     */
    public int onDemandCount() {
        int n = 0;
        for (PaSubscription s : subscriptions.values())
            if (s.enabled() && s.discipline() == PaSubscription.Discipline.ON_DEMAND) n++;
        return n;
    }

    // ---- Trend history ----------------------------------------------------------
    private void push(String key, float value) {
        float[] buf = history.computeIfAbsent(key, k -> {
            float[] b = new float[HISTORY];
            Arrays.fill(b, Float.NaN);
            return b;
        });
        int at = historyAt.getOrDefault(key, 0);
        buf[at % HISTORY] = value;
        historyAt.put(key, at + 1);
    }

    private Verbalizer.Trend trend(String key) {
        float[] buf = history.get(key);
        if (buf == null) return Verbalizer.Trend.STEADY;
        // n is the number of valid samples, capped at HISTORY. Fewer than 4 are treated as no
        // trend.
        int n = Math.min(HISTORY, historyAt.getOrDefault(key, 0));
        if (n < 4) return Verbalizer.Trend.STEADY;
        int at = historyAt.get(key);
        // last is the newest slot and first the oldest of the n valid ones. With at 20 and n 16,
        // last is slot 3 and first is slot 4; with at 5 and n 5, last is slot 4 and first is slot
        // 0.
        float last = buf[(at - 1 + HISTORY * 2) % HISTORY];
        float first = buf[(at - n + HISTORY * 2) % HISTORY];
        if (Float.isNaN(last) || Float.isNaN(first)) return Verbalizer.Trend.STEADY;
        // Relative change with the divisor floored at 1, so values near zero are judged by
        // absolute change. For example, 100 to 107 gives 0.07 (RISING) and 0.2 to 0.1 gives -0.1
        // (FALLING).
        float rel = (last - first) / Math.max(1f, Math.abs(first));
        if (rel > 0.05f) return Verbalizer.Trend.RISING;
        if (rel < -0.05f) return Verbalizer.Trend.FALLING;
        return Verbalizer.Trend.STEADY;
    }

    // ---- Transmission --------------------------------------------------------
    /** One listener's resolved source position, relay and range. */
    private record Heard(ServerPlayer player, BlockPos source, @Nullable PaSpeakerBE speaker, int range) {}

    /** Light the circuit's relays and notify everyone in earshot. */
    private void speak(ServerLevel sl, Utterance u, boolean live) {
        // Every speaker on the circuit is lit for the utterance's estimated length, whether or not
        // anyone hears it.
        List<PaSpeakerBE> voices = com.alsator.pa.PaSpeakerLink.speakersFor(sl, this);
        int ticks = u.estimatedTicks();
        for (PaSpeakerBE s : voices) s.markSpoke(ticks);
        List<Heard> heard = audience(sl, voices);
        for (Heard h : heard)
            PacketDistributor.sendToPlayer(h.player(),
                    PaSpeakPacket.of(h.source(), u, live, settings.volume(), settings.pitch(), h.range()));
        DebugLogging.pa("PA {} speaking {} clips for {} ticks: {} relays lit, {} listeners",
                worldPosition, u.clips().size(), ticks, voices.size(), heard.size());
        // Joins the clips into one line, inserts it at the front, then trims from the tail down to
        // MAX_LOG.
        spokenLog.add(0, String.join(" ", u.clips()));
        while (spokenLog.size() > MAX_LOG) spokenLog.remove(spokenLog.size() - 1);
        markDirtyAndSync();
    }

    /** Every player who hears this transmission, with the source each one
     *  hears it from. */
    private List<Heard> audience(ServerLevel sl, List<PaSpeakerBE> lit) {
        List<Heard> out = new ArrayList<>();
        // tether is set only for the EVERYONE audience. It lets players outside every zone still
        // hear through the fallback in sourceFor.
        boolean tether = settings.audience() == PaSettings.Audience.EVERYONE;
        for (ServerPlayer p : sl.players()) {
            Heard h = sourceFor(p, lit, tether);
            if (h != null) out.add(h);
        }
        return out;
    }

    /** The nearest source whose zone covers the player: the brain itself or a
     *  relay. With no covering source, only the "everyone" audience still hears,
     *  from the nearest source, or at the player's own position when that is
     *  more than 96 blocks away. */
    @Nullable
    private Heard sourceFor(ServerPlayer p, List<PaSpeakerBE> lit, boolean tether) {
        // The brain covers a player through the hearing range and BRAIN_HALF_HEIGHT. Each lit
        // speaker uses its own kind's zone, and the covering source with the smallest squared
        // distance wins. A speaker displaces the brain only if it is strictly closer.
        PaSpeakerBE nearest = null;
        BlockPos nearestPos = null;
        double nearestDist = Double.MAX_VALUE;
        if (PaAudioZone.covers(worldPosition, p, settings.hearingRange(),
                BRAIN_HALF_HEIGHT)) {
            nearestPos = worldPosition;
            nearestDist = worldPosition.distSqr(p.blockPosition());
        }
        for (PaSpeakerBE s : lit) {
            if (!PaAudioZone.covers(s.getBlockPos(), p.blockPosition(), s.kind())) continue;
            double d = s.getBlockPos().distSqr(p.blockPosition());
            if (d < nearestDist) {
                nearestDist = d;
                nearestPos = s.getBlockPos();
                nearest = s;
            }
        }
        // When the brain wins, nearest stays null, so rangeOf falls back to the configured hearing
        // range.
        if (nearestPos != null) return new Heard(p, nearestPos, nearest, rangeOf(nearest));
        if (!tether) return null;
        // Fallback for tethered players: pick the nearest source regardless of zones, defaulting
        // to the brain.
        BlockPos best = worldPosition;
        double bestDist = worldPosition.distSqr(p.blockPosition());
        PaSpeakerBE nearestSpeaker = null;
        for (PaSpeakerBE s : lit) {
            double d = s.getBlockPos().distSqr(p.blockPosition());
            if (d < bestDist) {
                bestDist = d;
                best = s.getBlockPos();
                nearestSpeaker = s;
            }
        }
        // 96 squared is 9216. Beyond that, the sound is placed at the player's own position with
        // the hearing range.
        if (bestDist > 96d * 96d)
            return new Heard(p, p.blockPosition(), null, settings.hearingRange());
        return new Heard(p, best, nearestSpeaker, rangeOf(nearestSpeaker));
    }

    /**
     * A relay carries its kind's range; the brain, or no relay, uses the configured hearing range.
     */
    private int rangeOf(@Nullable PaSpeakerBE speaker) {
        return speaker == null ? settings.hearingRange() : speaker.kind().range();
    }

    /** Speakers on this circuit as of the last scan. */
    public int speakerCount() {
        return speakers;
    }

    /** Cut everyone off and clear every relay's talking face right now. */
    public void acknowledge() {
        // Clears the announcer first, then stops every circuit speaker and sends silence to
        // whoever is currently in earshot.
        if (!(level instanceof ServerLevel sl)) return;
        announcer.acknowledge(sl.getGameTime());
        List<PaSpeakerBE> voices = com.alsator.pa.PaSpeakerLink.speakersFor(sl, this);
        for (PaSpeakerBE s : voices) s.stopSpeaking();
        for (Heard h : audience(sl, voices))
            PacketDistributor.sendToPlayer(h.player(), PaSpeakPacket.silence(h.source()));
        // The mirror is zeroed directly instead of waiting for the next syncVoiceState, so clients
        // see silence at once.
        speaking = false;
        queued = 0;
        held = false;
        starved = false;
        markDirtyAndSync();
    }

    // ---- Pre-composed speech ----------------------------------------------------
    /** Speaks a pre-composed utterance at once, bypassing the queue. */
    public void sayNow(Utterance u) {
        // Calls speak directly, so neither the announcer queue nor the speech gate is consulted.
        // An empty utterance or a client level is ignored.
        if (!(level instanceof ServerLevel sl) || u.isEmpty()) return;
        speak(sl, u, true);
    }

    // ---- Subscription management ----------------
    public void addSubscription(PaSubscription sub) {
        // Replacing an existing key keeps that key's trend history.
        subscriptions.put(sub.key(), sub);
        markDirtyAndSync();
    }

    public void removeSubscription(String key) {
        // History is dropped and a sync sent only if a subscription was actually removed.
        if (subscriptions.remove(key) != null) {
            history.remove(key);
            historyAt.remove(key);
            markDirtyAndSync();
        }
    }

    // ---- FE: lifecycle / managed load / grid / energy step / metering -----------
    /** Pays the idle draw from the buffer. Rated draw follows the subscription
     *  count. Returns false when the buffer can't cover the idle draw. */
    private boolean drawPower(long now) {
        // Multiplication happens before integer division. For example, 5 subscriptions give 6 +
        // 150/60 = 8, while 1 subscription gives 6 + 30/60 = 6.
        ratedDraw = IDLE_DRAW + subscriptions.size() * SPEAK_COST_PER_CLIP / 60;
        // Below IDLE_DRAW nothing is deducted, so the buffer can refill from the wire before power
        // returns.
        if (energy < IDLE_DRAW) return false;
        energy -= IDLE_DRAW;
        // Resyncs when energy has drifted by 500 FE or more (drift times 16 is at least 8000), and
        // also on every 200th game tick.
        if (Math.abs(energy - lastSyncedEnergy) * 16 >= BUFFER || now % 200 == 0) {
            lastSyncedEnergy = energy;
            markDirtyAndSync();
        }
        return true;
    }

    @Override
    public long nodeKey() {
        // The network identifies this node by its packed position.
        return worldPosition.asLong();
    }

    // Holds no wire-side energy; the internal buffer is fed through attachedStorage().
    @Override
    public int storedEnergy() {
        return 0;
    }

    /**
     * Intentionally empty: there is no wire-side store, so writes are discarded.
     */
    @Override
    public void setStoredEnergy(int value) {
    }

    @Override
    public int bufferCapacity() {
        // Zero capacity on the wire side; all storage lives behind attachedStorage.
        return 0;
    }

    @Override
    public int transferRate() {
        // Evaluates to 240.
        return Math.max(64, 240);
    }

    @Override
    public IEnergyStorage attachedStorage() {
        return energyView;
    }

    @Override
    public boolean isGone(Level level) {
        // Counts as gone once removed or once no longer in the queried level.
        return isRemoved() || getLevel() != level;
    }

    @Override
    public void setLastFlow(int flow) {
    }

    @Override
    public void adoptNetwork(com.alsator.power.FeWireNetwork joined) {
        // Records the network this node now belongs to. serverTick then solves it instead of
        // rebuilding.
        this.network = joined;
    }

    @Override
    @Nullable
    public com.alsator.power.FeWireNetwork network() {
        return network;
    }

    @Nullable
    public com.alsator.power.FeWireNetwork feNetwork() {
        return network;
    }

    @Override
    public void invalidateNetwork() {
        // Marks the old network dirty before dropping the reference. The next serverTick sees null
        // and calls buildFrom.
        if (network != null) {
            network.markDirty();
            network = null;
        }
    }

    /** The FE input handle. */
    public IEnergyStorage energyHandle() {
        return energyView;
    }

    /** The face opposite FACING; south when the state has no facing. */
    public net.minecraft.core.Direction backFace() {
        // Falls back to SOUTH for states without the FACING property.
        var st = getBlockState();
        return st.hasProperty(com.alsator.block.AnnouncementComputerBlock.FACING)
                ? st.getValue(com.alsator.block.AnnouncementComputerBlock.FACING).getOpposite()
                : net.minecraft.core.Direction.SOUTH;
    }

    // ---- FeWireTerminal ------
    @Override
    public BlockPos terminalPos() {
        return worldPosition;
    }

    @Override
    public List<BlockPos> links() {
        return links;
    }

    @Override
    public WireTier tierOf(BlockPos sensor) {
        // Unknown links read as COPPER.
        return linkTiers.getOrDefault(sensor.asLong(), WireTier.COPPER);
    }

    @Override
    public void addLink(BlockPos sensor, WireTier tier) {
        // Stored as an immutable copy, and a null tier is recorded as COPPER.
        BlockPos p = sensor.immutable();
        links.add(p);
        linkTiers.put(p.asLong(), tier == null ? WireTier.COPPER : tier);
        syncLinks();
    }

    @Override
    public void removeDeadLink(BlockPos sensor) {
        // The tier entry is always removed; a sync happens only if the link was present.
        linkTiers.remove(sensor.asLong());
        if (links.remove(sensor)) syncLinks();
    }

    @Override
    public void dropWiresAndUnlinkAll() {
        // Server-only, since it drops items and edits other blocks' links.
        if (level == null || level.isClientSide()) return;
        Map<WireTier, Integer> counts = new java.util.EnumMap<>(WireTier.class);
        // Iterates a copy so the link list cannot change under the loop. Each wire's tier is
        // tallied before the far end is told to forget this terminal.
        for (BlockPos sensor : new ArrayList<>(links)) {
            counts.merge(tierOf(sensor), 1, Integer::sum);
            if (level.getBlockEntity(sensor) instanceof FeStudPanel other) {
                other.forgetLinksTo(worldPosition);
            } else if (level.getBlockEntity(sensor) instanceof FeWireTerminal term
                    && term != this) {
                term.removeDeadLink(worldPosition);
            }
        }
        links.clear();
        linkTiers.clear();
        syncLinks();
        // Drops one item stack per tier, sized by the number of links of that tier.
        for (var e : counts.entrySet())
            net.minecraft.world.level.block.Block.popResource(level, worldPosition,
                    new net.minecraft.world.item.ItemStack(
                            com.alsator.registry.ModItems.wireItem(e.getKey()), e.getValue()));
    }

    /**
     * Any link change invalidates the network and pushes a client-only block update, unlike
     * markDirtyAndSync which sends UPDATE_ALL.
     */
    private void syncLinks() {
        setChanged();
        invalidateNetwork();
        if (level != null && !level.isClientSide())
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
    }

    @Override
    public FePriority managedPriority() {
        return managed.priority();
    }

    @Override
    public void setManagedPriority(FePriority p) {
        // Managed-load changes only mark the block for saving; they send no client update.
        managed.setPriority(p);
        setChanged();
    }

    @Override
    public FeLock managedLock() {
        return managed.lock();
    }

    @Override
    public void setManagedLock(FeLock l) {
        managed.setLock(l);
        setChanged();
    }

    @Override
    public void setManagedShed(boolean want) {
        // Returns early when the value is unchanged, so repeated calls do not mark the block
        // changed.
        if (managed.isShed() == want) return;
        managed.setShed(want);
        setChanged();
    }

    @Override
    public boolean isManagedShed() {
        return managed.isShed();
    }

    @Override
    public int ratedDrawFePerTick() {
        return ratedDraw;
    }

    @Override
    public int measuredDrawFePerTick() {
        // Reports only the idle draw while powered and 0 otherwise; scan and speech costs are not
        // included.
        return powered ? IDLE_DRAW : 0;
    }

    // ---- Goggles -------------------------------------------------------------------
    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        CreateLang.translate("gui.goggles.pa_brain").forGoggles(tooltip);
        CreateLang.text(powered ? "Powered" : "No power")
                .style(powered ? net.minecraft.ChatFormatting.GREEN : net.minecraft.ChatFormatting.RED)
                .forGoggles(tooltip, 1);
        CreateLang.text(energy + " / " + BUFFER + " FE").style(net.minecraft.ChatFormatting.GRAY)
                .forGoggles(tooltip, 1);
        CreateLang.text(subscriptions.size() + " announced, " + ratedDraw + " FE/t")
                .style(net.minecraft.ChatFormatting.GRAY).forGoggles(tooltip, 1);
        CreateLang.text(speakers == 0 ? "No speakers on this circuit"
                        : speakers + (speakers == 1 ? " speaker relaying" : " speakers relaying"))
                .style(speakers > 0 ? net.minecraft.ChatFormatting.GREEN : net.minecraft.ChatFormatting.GRAY)
                .forGoggles(tooltip, 1);
        // When both flags are set, the starved message wins over the muted one.
        if (held || starved) {
            CreateLang.text(starved ? "Holding " + queued + ": not enough FE for a sentence"
                            : "Muted, holding " + queued)
                    .style(net.minecraft.ChatFormatting.YELLOW).forGoggles(tooltip, 1);
        } else if (speaking)
            CreateLang.text("Speaking").style(net.minecraft.ChatFormatting.GREEN).forGoggles(tooltip, 1);
        if (importable > 0)
            CreateLang.text(importable + " nearby alarms not announced yet")
                    .style(net.minecraft.ChatFormatting.AQUA).forGoggles(tooltip, 1);
        return true;
    }

    // ---- Client animation ----------------------------------------------------------
    public void clientTick() {
        // phase counts client ticks and drives pilotGlow and barLevel.
        phase++;
        lastFanAngle = fanAngle;
        // The fan coasts down when depowered and spins back up when powered.
        if (!powered) fanSpin = Math.max(0f, fanSpin - 0.02f);
        else fanSpin = Math.min(1f, fanSpin + 0.05f);
        fanAngle += 19.8f * fanSpin; // degrees per tick at full spin
        // Both angles are wrapped together so the lerp stays continuous. For example, 350 to 369.8
        // becomes -10 to 9.8.
        if (fanAngle >= 360f) {
            fanAngle -= 360f;
            lastFanAngle -= 360f;
        }
    }

    public float fanAngle(float partialTicks) {
        // Interpolates between the last two client ticks for smooth rendering.
        return Mth.lerp(partialTicks, lastFanAngle, fanAngle);
    }

    /** Pilot lamps breathe while powered; 0 when depowered. */
    public float pilotGlow(float partialTicks) {
        if (!powered) return 0f;
        // Sine argument is t * 0.9, so one breath lasts 2π/0.9, about 7 units of t, or roughly 140
        // ticks.
        float t = (phase + partialTicks) / 20f;
        // Brightness stays between 0.45 and 1.0.
        return 0.45f + 0.55f * (0.5f + 0.5f * Mth.sin(t * 0.9f));
    }

    /** Each level meter's height for bar 0/1/2, 0.04..1. At idle the bars sit
     *  low with a small wobble; while speaking they swing high. */
    public float barLevel(int bar, float partialTicks) {
        // Each bar is a sine wave with its own speed and a 1.7-radian phase offset per bar.
        // Out-of-range bar indexes use the nearest of the three.
        if (!powered) return 0f;
        float t = (phase + partialTicks) / 20f;
        float[] speed = {0.37f, 0.61f, 0.23f};
        int bandIdx = Mth.clamp(bar, 0, 2);
        // At idle bars sway between 0.06 and 0.18; while speaking they sway between 0.13 and 0.97.
        // The clamp keeps every value within 0.04 to 1.
        float base = speaking ? 0.55f : 0.12f;
        float amp = speaking ? 0.42f : 0.06f;
        float meter = base + amp * Mth.sin(t * speed[bandIdx] * (float) Math.PI * 2f + bandIdx * 1.7f);
        return Mth.clamp(meter, 0.04f, 1f);
    }

    /** Lens index for the worst severity: NOTICE 0, WARNING 1, CRITICAL 2; -1 dark. */
    public int litLens() {
        // Unpowered shows no lens whatever the severity; NORMAL is also dark.
        if (!powered) return -1;
        return switch (worst) {
            case NOTICE -> 0;
            case WARNING -> 1;
            case CRITICAL -> 2;
            case NORMAL -> -1;
        };
    }

    // ---- Persistence -----------------------------------------------------------------
    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider reg) {
        // Writes the persistent state: settings, subscriptions, energy, power flag, rated draw,
        // managed priority and lock, and links. Shed state, trend history and the display mirror
        // are not written here; getUpdateTag adds the mirror.
        super.saveAdditional(tag, reg);
        tag.put("Settings", settings.save());
        ListTag list = new ListTag();
        for (PaSubscription s : subscriptions.values()) list.add(s.save());
        tag.put("Subs", list);
        tag.putInt("Energy", energy);
        tag.putBoolean("Powered", powered);
        tag.putInt("Rated", ratedDraw);
        tag.putInt("Priority", managed.priorityOrdinal());
        tag.putInt("Lock", managed.lockOrdinal());
        ListTag linkList = new ListTag();
        for (BlockPos p : links) {
            CompoundTag t = new CompoundTag();
            t.putLong("P", p.asLong());
            // The tier is stored by enum name; loadAdditional maps unknown names back to COPPER.
            t.putString("T", tierOf(p).name());
            linkList.add(t);
        }
        tag.put("Links", linkList);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider reg) {
        super.loadAdditional(tag, reg);
        settings.load(tag.getCompound("Settings"));
        // Cleared first so subscriptions absent from the tag do not survive a reload or a client
        // sync.
        subscriptions.clear();
        ListTag list = tag.getList("Subs", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            PaSubscription s = PaSubscription.load(list.getCompound(i));
            subscriptions.put(s.key(), s);
        }
        // Clamped into 0..BUFFER whatever the tag holds.
        energy = Math.max(0, Math.min(BUFFER, tag.getInt("Energy")));
        // A missing key defaults to powered.
        powered = !tag.contains("Powered") || tag.getBoolean("Powered");
        // Never loads below the idle draw; a missing key therefore reads as IDLE_DRAW.
        ratedDraw = Math.max(IDLE_DRAW, tag.getInt("Rated"));
        managed.load(tag.getInt("Priority"), tag.getInt("Lock"));
        links.clear();
        linkTiers.clear();
        ListTag linkList = tag.getList("Links", Tag.TAG_COMPOUND);
        for (int i = 0; i < linkList.size(); i++) {
            CompoundTag t = linkList.getCompound(i);
            BlockPos p = BlockPos.of(t.getLong("P"));
            links.add(p);
            try {
                linkTiers.put(p.asLong(), WireTier.valueOf(t.getString("T")));
            } catch (IllegalArgumentException e) {
                linkTiers.put(p.asLong(), WireTier.COPPER);
            }
        }
        // Client-side display mirror rides the update tag below.
        if (tag.contains("Worst")) {
            worst = AlarmSeverity.byName(tag.getString("Worst"));
            speaking = tag.getBoolean("Speaking");
            queued = tag.getInt("Queued");
            held = tag.getBoolean("Held");
            starved = tag.getBoolean("Starved");
            watchedCount = tag.getInt("Watched");
            unreadableCount = tag.getInt("Unreadable");
            importable = tag.getInt("Importable");
            speakers = tag.getInt("Speakers");
        }
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider reg) {
        CompoundTag tag = super.getUpdateTag(reg);
        // The update tag carries the full saved state, including subscriptions, settings and
        // links, plus the mirror fields below.
        saveAdditional(tag, reg);
        tag.putString("Worst", worst.getSerializedName());
        tag.putBoolean("Speaking", speaking);
        tag.putInt("Queued", queued);
        tag.putBoolean("Held", held);
        tag.putBoolean("Starved", starved);
        tag.putInt("Watched", watchedCount);
        tag.putInt("Unreadable", unreadableCount);
        tag.putInt("Importable", importable);
        tag.putInt("Speakers", speakers);
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // The packet's contents come from getUpdateTag, so clients receive everything
        // loadAdditional reads.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    /**
     * Marks the block for saving, and on the server also sends a block update with UPDATE_ALL so
     * clients refresh from the update tag.
     */
    public void markDirtyAndSync() {
        setChanged();
        if (level != null && !level.isClientSide())
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
    }
}

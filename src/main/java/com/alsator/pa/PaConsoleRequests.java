/*
 * Turns an announcement computer into a PaSnapshot for the console screen, and turns the console's
 * PaActionPacket verbs back into edits of the computer's subscriptions and settings. A snapshot
 * combines several parts: the catalog built over the scan radius plus the wire reach, a count of
 * adoptable faults planned by PaImport, the subscription table, the speaker roster and the voice
 * queue. apply dispatches on the verb string and persists through markDirtyAndSync for verbs that
 * change state. It then echoes a fresh snapshot to the same player. Rows are named by kind@pos:id
 * keys, which bindingFromKey turns back into bindings; the label helpers at the end read only
 * snapshot data.
 */
package com.alsator.pa;

import com.alsator.alarm.annunciator.AlarmSeverity;
import com.alsator.blockentity.AnnouncementComputerBE;
import com.alsator.blockentity.PaSpeakerBE;
import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.data.MetricType;
import com.alsator.network.PaActionPacket;
import com.alsator.network.PaSnapshotPacket;
import com.alsator.util.InstrumentSourceHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Server-side handling for the announcement console: builds the snapshot the
 * screen shows and applies the actions it sends back, so the same logic answers
 * a subscribe, a test, a bulk adopt and a settings save.
 *
 * <p>{@link #apply} is the single entry point for a {@link PaActionPacket};
 * {@link #open} just sends a fresh snapshot.</p>
 */
public final class PaConsoleRequests {
    private PaConsoleRequests() {}

    // ------------------------------------------------------------------
    //  Snapshot
    // ------------------------------------------------------------------

    public static void open(ServerPlayer player, AnnouncementComputerBE computer) {
        PacketDistributor.sendToPlayer(player, new PaSnapshotPacket(snapshot(computer), true));
    }

    public static void send(ServerPlayer player, AnnouncementComputerBE computer) {
        // The snapshot is rebuilt on every call and nothing is cached between sends, so each echo
        // reflects the computer's state at that moment. An echo only refreshes an open console.
        PacketDistributor.sendToPlayer(player, new PaSnapshotPacket(snapshot(computer), false));
    }

    public static PaSnapshot snapshot(AnnouncementComputerBE computer) {
        List<PaSnapshot.Row> rows = new ArrayList<>();
        List<PaSnapshot.SpeakerRow> speakers = new ArrayList<>();
        // When the computer's level is not a ServerLevel, rows and speakers stay empty and found
        // and circuit stay 0, so the screen still gets a valid snapshot carrying only the stored
        // state.
        int found = 0;
        int circuit = 0;

        if (computer.getLevel() instanceof ServerLevel level) {
            // reach is fetched once and shared by the catalog, the circuit count and the speaker
            // roster, so all three describe the same wire network.
            Set<Long> reach = PaReach.circuitPositions(computer);
            circuit = reach.size();
            // The catalog covers the scan radius plus everything the wire network
            // reaches. A console with no wire drops the reach back to the radius alone.
            List<PaCatalog.Row> rawRows = PaCatalog.build(level, computer.getBlockPos(),
                    computer.settings().scanRadius(), reach);
            for (PaCatalog.Row row : rawRows) rows.add(PaSnapshot.Row.of(row));
            // Planning against rawRows reuses the catalog just built instead of calling the
            // level-scanning PaImport.plan overload, which would build it again; found counts only
            // proposals not already subscribed.
            found = PaImport.newCount(PaImport.plan(computer, rawRows));
            // Every reachable PaSpeakerBE, nearest first.
            speakers.addAll(speakerRoster(level, computer, reach));
        }

        List<PaSnapshot.Sub> subs = new ArrayList<>();
        // One Sub per stored subscription, in the map's iteration order; the effective comparator
        // and threshold are sent rather than the stored fields.
        for (PaSubscription sub : computer.subscriptions().values()) {
            subs.add(new PaSnapshot.Sub(sub.key(),
                    sub.discipline().getSerializedName(),
                    sub.verbosity().getSerializedName(),
                    sub.severity().getSerializedName(),
                    sub.effectiveComparator().getSerializedName(),
                    sub.effectiveThreshold(),
                    sub.deadband(),
                    sub.enabled(),
                    sub.tripped(),
                    sub.isFollowing()));
        }

        // The settings go out as a copy made by a save/load round trip, so the packet does not
        // share the live PaSettings; the worst severity travels as its enum ordinal.
        return new PaSnapshot(computer.getBlockPos(), computer.settings().copy(), rows, subs,
                computer.spokenLog(), computer.worstSeverity().ordinal(), computer.isSpeaking(),
                computer.queuedCount(), computer.storedEnergyFe(), computer.energyCapacityFe(),
                computer.ratedDrawFe(), computer.isPowered(), found, circuit, speakers, voiceOf(computer));
    }

    /** Every reachable speaker, nearest first, for the console's CIRCUIT roster. */
    private static List<PaSnapshot.SpeakerRow> speakerRoster(ServerLevel level,
                                                             AnnouncementComputerBE computer, Set<Long> reach) {
        List<PaSnapshot.SpeakerRow> roster = new ArrayList<>();
        // Only positions in the wire reach are considered, so a speaker inside the scan radius but
        // off the wire never appears in the roster.
        for (long packed : reach) {
            BlockPos pos = BlockPos.of(packed);
            // Unloaded positions are skipped rather than loaded, and any block entity on the wire
            // that is not a speaker is ignored.
            if (!level.isLoaded(pos)) continue;
            if (!(level.getBlockEntity(pos) instanceof PaSpeakerBE speaker)) continue;
            // Distance is the straight-line block distance rounded to a whole block: a speaker 5
            // east and 5 north has distSqr 50, root about 7.07, shown as 7.
            int distance = (int) Math.round(Math.sqrt(computer.getBlockPos().distSqr(pos)));
            roster.add(new PaSnapshot.SpeakerRow(pos.immutable(), speaker.kind().getSerializedName(),
                    speaker.isPowered(), speaker.isSpeaking(), distance, speaker.kind().range()));
        }
        // List.sort is stable, so speakers at the same rounded distance keep the reach set's
        // iteration order.
        roster.sort((a, b) -> Integer.compare(a.distance(), b.distance()));
        return roster;
    }

    /** Live voice panel state — on-air, queue, STARVED/HELD — for {@link PaSnapshot.Voice}. */
    private static PaSnapshot.Voice voiceOf(AnnouncementComputerBE computer) {
        List<PaSnapshot.Waiting> waiting = new ArrayList<>();
        // Each waiting utterance is flattened to its severity ordinal, its clips and the ticks it
        // has waited, so the client needs no Announcer types.
        for (Announcer.Waiting w : computer.pendingQueue()) {
            waiting.add(new PaSnapshot.Waiting(w.utterance().severity().ordinal(),
                    w.utterance().clips(), w.waitedTicks()));
        }
        return new PaSnapshot.Voice(computer.onAir().clips(), computer.onAirWord(), waiting,
                computer.isHeld(), computer.isStarved(), computer.onDemandCount());
    }

    // ------------------------------------------------------------------
    //  Mutations
    // ------------------------------------------------------------------

    /** Applies one button the player pressed. Unknown verbs change nothing and get no echo. */
    public static void apply(ServerPlayer player, AnnouncementComputerBE computer, PaActionPacket action) {
        // The settings verbs below edit this live object, which is why the dirty mark after the
        // switch is needed for them to persist and sync.
        PaSettings settings = computer.settings();
        // echo decides whether the player gets a snapshot back; only test and unknown verbs clear
        // it.
        boolean echo = true;
        switch (action.verb()) {
            // subscribe ignores a key that is already subscribed or does not parse, so a repeated
            // press adds nothing.
            case "subscribe" -> subscribe(computer, action.key());
            case "unsubscribe" -> computer.removeSubscription(action.key());

            // Boolean verbs carry their value as a number read as true above 0.5: 1 turns on, 0
            // turns off. Like every with call, it does nothing when the key is not subscribed.
            case "enabled" -> with(computer, action.key(), s -> s.setEnabled(action.number() > 0.5f));
            case "discipline" -> with(computer, action.key(),
                    s -> s.setDiscipline(PaSubscription.disciplineByName(action.value())));
            case "verbosity" -> with(computer, action.key(),
                    s -> s.setVerbosity(PaSubscription.verbosityByName(action.value())));
            case "severity" -> with(computer, action.key(),
                    s -> s.setSeverity(AlarmSeverity.byName(action.value())));
            // A hand-set threshold first turns following off, so the typed value is the line the
            // subscription keeps instead of the source's own.
            case "threshold" -> with(computer, action.key(), s -> {
                s.setFollowSource(false);
                s.setThreshold(action.number());
            });
            case "deadband" -> with(computer, action.key(), s -> s.setDeadband(action.number()));
            case "follow" -> with(computer, action.key(), s -> s.setFollowSource(action.number() > 0.5f));

            // Bulk adoption replans from a fresh scan, and PaImport.apply skips proposals already
            // present, so a second press adds nothing; off the server it does nothing.
            case "adopt_all" -> {
                if (computer.getLevel() instanceof ServerLevel level) {
                    PaImport.apply(computer, PaImport.plan(level, computer));
                }
            }
            case "adopt" -> adoptOne(computer, action.key());

            // The number is truncated to int before the setter clamps it to 4..32: 40.7 becomes
            // 40, then 32, and 2 becomes 4.
            case "scan" -> settings.setScanRadius((int) action.number());
            case "hearing" -> settings.setHearingRange((int) action.number());
            case "audience" -> settings.setAudience(PaSettings.Audience.byName(action.value()));
            case "volume" -> settings.setVolume(action.number());
            case "pitch" -> settings.setPitch(action.number());

            case "bulletin_on" -> settings.setBulletinEnabled(action.number() > 0.5f);
            // The setter clamps the interval to 1200..72000 ticks, and the fact count below to
            // 1..6.
            case "bulletin_every" -> settings.setBulletinIntervalTicks((int) action.number());
            case "bulletin_facts" -> settings.setBulletinFacts((int) action.number());
            case "bulletin_detail" -> settings.setBulletinVerbosity(PaSubscription.verbosityByName(action.value()));
            case "mute" -> settings.setMuted(action.number() > 0.5f);

            case "silence" -> computer.acknowledge();

            // Re-speak a cue on demand, or ask for a bulletin ("what's new?").
            case "test" -> {
                // The preview is spoken immediately and no snapshot is echoed, so the console
                // keeps its current view.
                computer.sayNow(previewFor(computer, action.key()));
                echo = false;
            }
            case "ask" -> computer.sayOnDemandReport();
            case "refresh" -> {
                // Only the echo below.
            }
            // An unknown verb skips the echo, but because it is not one of the three verbs
            // excluded below, it still reaches markDirtyAndSync.
            default -> echo = false;
        }

        // Persist and sync before the console echo, so it reflects the change.
        if (!"refresh".equals(action.verb()) && !"test".equals(action.verb()) && !"ask".equals(action.verb())) {
            computer.markDirtyAndSync();
        }
        if (echo) send(player, computer);
    }

    private static void subscribe(AnnouncementComputerBE computer, String key) {
        PaBinding binding = bindingFromKey(key);
        // Unparseable keys and keys already in the subscription map stop here, so this never
        // replaces an existing subscription.
        if (binding == null || computer.subscriptions().containsKey(key)) return;
        if (!(computer.getLevel() instanceof ServerLevel level)) return;

        // A channel with its own alert adopts that line; anything else makes a
        // fresh subscription seeded from the live value.
        StatsDisplayPanelBE.DataChannel channel = PaCatalog.channelOf(level, binding);
        // The adopted line keeps the channel's own threshold and direction, follows the source and
        // starts at NOTICE; a channel without a store is typed GENERIC, which picks its deadband.
        if (channel != null && channel.isAlertEnabled()) {
            PaImport.Proposal proposal = new PaImport.Proposal(binding, channel.getId(),
                    "alert set on the display", AlarmSeverity.NOTICE,
                    channel.getAlertThreshold(), channel.isAlertAbove(),
                    channel.getStore() == null ? MetricType.GENERIC : channel.getStore().getMetricType(),
                    true, false);
            computer.addSubscription(PaImport.subscriptionFor(proposal));
            return;
        }

        // With no channel alert, the new subscription starts detached from the source, so the
        // suggested threshold below is the one in force.
        PaSubscription sub = new PaSubscription(binding);
        sub.setFollowSource(false);
        InstrumentSourceHelper.MetricSample sample = PaCatalog.sample(level, binding);
        // With no live sample, the subscription keeps whatever threshold and deadband
        // PaSubscription starts with.
        if (sample != null) {
            sub.setThreshold(suggestThreshold(sample.type(), sample.value()));
            // The deadband comes from the suggested threshold, not the sample: a metric with no
            // fixed range reading 40 gets a threshold of 50 and a deadband of 1.
            sub.setDeadband(PaImport.deadbandFor(sample.type(), sub.threshold()));
        }
        computer.addSubscription(sub);
    }

    /** Adopts the pending proposal for one row, or subscribes it plainly when there is none. */
    private static void adoptOne(AnnouncementComputerBE computer, String gaugeKey) {
        if (!(computer.getLevel() instanceof ServerLevel level)) return;
        // Planning rescans the level, so the match reflects the catalog at the moment of the
        // press.
        for (PaImport.Proposal proposal : PaImport.plan(level, computer)) {
            // The first matching proposal not already present is adopted; a present match falls
            // through to subscribe, which then finds the key taken and adds nothing.
            if (proposal.binding().key().equals(gaugeKey) && !proposal.present()) {
                computer.addSubscription(PaImport.subscriptionFor(proposal));
                return;
            }
        }
        // A row with no alert line, or one missing from the plan, gets a plain subscription seeded
        // from its live value.
        subscribe(computer, gaugeKey);
    }

    private static void with(AnnouncementComputerBE computer, String key,
                             Consumer<PaSubscription> edit) {
        // Edits against a key that is not subscribed are dropped, so a stale console row cannot
        // create a subscription.
        PaSubscription sub = computer.subscriptions().get(key);
        if (sub != null) edit.accept(sub);
    }

    /**
     * A starting alert line for a metric kind: percent-like kinds sit ten above
     * the current value, kept between 80 and 95; anything else a quarter above
     * the current value, or 1 when it is not positive. The player drags the line
     * for real.
     */
    public static float suggestThreshold(MetricType type, float currentValue) {
        // Only FILL_LEVEL, STRESS_PERCENT and EFFICIENCY_SCORE take the percent rule; every other
        // type scales: 40 gives 50, and 0 or -3 gives 1.
        if (type != MetricType.FILL_LEVEL && type != MetricType.STRESS_PERCENT
                && type != MetricType.EFFICIENCY_SCORE) {
            return currentValue <= 0f ? 1f : currentValue * 1.25f;
        }
        // Traced: 60 gives max(70, 80) = 80; 84 gives 94; 90 gives 100, capped to 95. The inner
        // max already floors the value at 80, so the result always lies in 80..95.
        return Math.max(50f, Math.min(95f, Math.max(currentValue + 10f, 80f)));
    }

    // ------------------------------------------------------------------
    //  Test
    // ------------------------------------------------------------------

    /** What a "test" press speaks: the gauge's line, or the device's fault set. */
    public static Utterance previewFor(AnnouncementComputerBE computer, String key) {
        // A key that is not subscribed, or a call made off the server, speaks NOTHING.
        PaSubscription sub = computer.subscriptions().get(key);
        if (sub == null || !(computer.getLevel() instanceof ServerLevel level)) return Utterance.NOTHING;
        if (sub.binding().kind() == PaBinding.Kind.DEVICE) {
            // The test plays the family cue so the button does something audible
            // without needing the device to be faulting right now.
            return new Utterance.Builder().say("caution", "alarm", "high").build();
        }
        // The gauge's current reading is rendered with the subscription's own verbosity and
        // severity, so the test sounds like a real announcement of the present value.
        Verbalizer.Reading reading = computer.readingFor(level, sub);
        return Verbalizer.say(reading, sub.verbosity(), sub.severity());
    }

    // ------------------------------------------------------------------
    //  Key parsing — the console names rows by their key
    // ------------------------------------------------------------------

    /** Rebuilds the binding a {@code kind@pos:id} key names. */
    public static PaBinding bindingFromKey(String key) {
        try {
            // The key is one kind letter, an '@', and the packed BlockPos as a decimal long,
            // followed for C and M by ':' and an id; for example, C@12345:id gives a channel
            // binding at the position packed as 12345.
            char kindChar = key.charAt(0);
            int at = key.indexOf('@');
            // Searching from the '@' means the position ends at the first colon after it; a key
            // with no colon parses its whole tail as the position.
            int colon = key.indexOf(':', at);
            BlockPos pos = BlockPos.of(Long.parseLong(colon < 0
                    ? key.substring(at + 1) : key.substring(at + 1, colon)));
            return switch (kindChar) {
                // C and M need an id after the colon and yield null without one; D ignores
                // anything after a colon.
                case 'C' -> colon < 0 ? null : PaBinding.channel(pos, key.substring(colon + 1));
                case 'M' -> colon < 0 ? null : PaBinding.metric(pos, key.substring(colon + 1));
                case 'D' -> PaBinding.device(pos);
                default -> null;
            };
        } catch (RuntimeException e) {
            return null;
        }
    }

    // ------------------------------------------------------------------
    //  Console row labels — client-safe, computed from the snapshot
    // ------------------------------------------------------------------

    /** The preview line a row would speak, from the snapshot alone. */
    public static List<String> previewClips(PaSnapshot.Row row, PaSnapshot.Sub sub) {
        // With no row there is nothing to read, so the preview falls back to a fixed report line.
        if (row == null) return List.of("report", "no_faults");
        // Flag 32: the row carries its own alarm rules.
        if (row.has(PaCatalog.FLAG_INHERITED)) return List.of("caution", "alarm", "high");
        // Without a subscription, the preview assumes NORMAL verbosity and NOTICE severity.
        PaSubscription.Verbosity verbosity = sub == null ? PaSubscription.Verbosity.NORMAL
                : PaSubscription.verbosityByName(sub.verbosity());
        AlarmSeverity severity = sub == null ? AlarmSeverity.NOTICE : AlarmSeverity.byName(sub.severity());
        // The reading is built from snapshot fields alone with a steady trend, so the client can
        // compute the line without a level.
        Verbalizer.Reading reading = new Verbalizer.Reading(row.subjectClip(),
                new DeviceId("x", row.idNumber()), row.measureClip(), row.value(),
                row.type(), Verbalizer.Trend.STEADY, true);
        return Verbalizer.say(reading, verbosity, severity).clips();
    }

    /** The short label a row's discipline reads as. */
    public static String disciplineLabel(PaSnapshot.Sub sub) {
        if (sub == null) return "--";
        return PaSubscription.disciplineByName(sub.discipline()).displayName();
    }

    /** A three-letter discipline tag for the routing board. */
    public static String disciplineTag(PaSnapshot.Sub sub) {
        if (sub == null) return "";
        // The switch expression must cover every Discipline constant, so adding one fails to
        // compile until it gets a tag here.
        return switch (PaSubscription.disciplineByName(sub.discipline())) {
            case ON_EVENT -> "CHG";
            case PERIODIC -> "RPT";
            case ON_DEMAND -> "ASK";
        };
    }
}

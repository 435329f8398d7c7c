/*
 * Turns everything PA can reach into a flat, pre-ordered list of rows for the PA panel, and
 * resolves bindings back to live readings. build walks the results of PaReach.scan and hands each
 * found block to a collector for its kind. Each collector appends its target row and then that
 * target's children to one shared list, so a parent always comes before its children. Rows point
 * to their parent through parentKey and carry their indent as depth. Only topic rows carry
 * PaBinding keys, which sample, subjectPos and channelOf later turn back into the block entity,
 * channel or metric they name.
 */
package com.alsator.pa;

import com.alsator.alarm.annunciator.WatchRule;
import com.alsator.blockentity.AnnunciatorBE;
import com.alsator.blockentity.SourceConfig;
import com.alsator.blockentity.StatsAlarmBE;
import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.data.MetricType;
import com.alsator.data.TimeSeriesStore;
import com.alsator.util.InstrumentSourceHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Builds the rows the PA panel draws from everything PA reaches.
 *
 * <p>Rows come out in the order they are drawn, with no sorting:</p>
 * <ul>
 *   <li>Each <b>target</b> &mdash; a panel, an annunciator, an alarm &mdash;
 *       with what feeds it nested under it.</li>
 *   <li>Under a panel: <b>source type &rarr; source &rarr; reading</b>. A
 *       type with a single source collapses into that source's row.</li>
 * </ul>
 */
public final class PaCatalog
{
    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private PaCatalog() {}

    public enum RowKind
    {
        /** A panel, annunciator or alarm that PA reached. */
        TARGET,
        /** A grouping of sources under a panel. */
        GROUP,
        /** A row that can be bound. */
        TOPIC
    }

    /** Bits for {@link Row#flags()}. */
    public static final int FLAG_ARMED     = 1;
    /**
     * Each flag is its own power of two, so several can be OR-ed into one int and tested
     * separately with Row.has.
     */
    public static final int FLAG_TRIPPED   = 2;
    /**
     * Set on every target and device row reached through the cable set rather than by radius.
     */
    public static final int FLAG_VIA_CABLE = 4;
    /**
     * Set only together with FLAG_ARMED, on channels whose alert fires above the threshold; if it
     * is clear on an armed channel, the alert is a below alert.
     */
    public static final int FLAG_ABOVE     = 8;
    /**
     * Set on every channel topic row, even when the store is missing or empty and the value shown
     * is 0.
     */
    public static final int FLAG_HAS_VALUE = 16;
    /**
     * The row stands for what the device itself decides rather than for a
     * single reading.
     */
    public static final int FLAG_INHERITED = 32;

    /**
     * key is unique within one build; parentKey is "" only for targets, and depth runs from 0 for
     * a target to 3 for a reading under an expanded type. value and threshold mean something only
     * on channel topics and are 0 elsewhere. distance is the rounded distance of the target that
     * owns the row.
     */
    public record Row(String key, String parentKey, int depth, RowKind kind, String title, String subtitle,
                      String subjectClip, String measureClip, MetricType type, float value, int flags,
                      float threshold, DeviceId id, int distance)
    {
        /**
         * True if any bit of the given mask is set, so passing several flags OR-ed together tests
         * whether any of them is present.
         */
        public boolean has(int flag) { return (flags & flag) != 0; }

        /** Only topic rows can be bound. */
        public boolean bindable() { return kind == RowKind.TOPIC; }
    }

    /** Synthetic keys for rows that have no binding of their own. */
    private static String groupKey(BlockPos pos, String tail)
    {
        // Every key built here starts with the position packed into a long, so targets at
        // different blocks never share a key. For example, tail "t" marks a target, "y/<type>" a
        // type group and "s/<source>" an expanded source.
        return "#" + pos.asLong() + "/" + tail;
    }

    /**
     * Rows keep the order in which the scan returned the blocks, and nothing is sorted afterwards.
     */
    public static List<Row> build(ServerLevel level, BlockPos origin, int radius, Set<Long> cable)
    {
        List<Row> rows = new ArrayList<>();
        // A single registry serves the whole build, so every row resolves its device id from the
        // same place.
        DeviceIdRegistry registry = DeviceIdRegistry.get(level);

        for (PaReach.Found found : PaReach.scan(level, origin, radius, cable))
        {
            switch (found.kind())
            {
                case DISPLAY -> collectDisplay(level, registry, found, rows);
                case ANNUNCIATOR -> collectAnnunciator(level, registry, found, rows);
                case ALARM -> collectAlarm(level, registry, found, rows);
            }
        }
        return rows;
    }

    // =========================================================================
    // Panels
    // =========================================================================

    private static void collectDisplay(ServerLevel level, DeviceIdRegistry registry, PaReach.Found found,
                                       List<Row> rows)
    {
        // The DISPLAY kind is trusted to wrap a panel block entity; any other type here would make
        // the cast throw.
        StatsDisplayPanelBE panel = (StatsDisplayPanelBE) found.be();
        Map<String, List<StatsDisplayPanelBE.DataChannel>> bySource = panel.getChannelsBySource();
        // A panel with no channels produces no rows at all, not even its own target row.
        if (bySource.isEmpty())
        {
            return; // nothing feeds this panel yet
        }
        Map<String, SourceConfig> sources = panel.getSourceRegistry();

        BlockPos pos = found.pos();
        DeviceId id = registry.idFor(pos, panel.getBlockState());
        String targetKey = groupKey(pos, "t");
        // Total number of channels across all sources, used in the subtitle. With sources of 3 and
        // 2 channels, the subtitle reads "2 feeding it · 5 readings".
        int readings = 0;
        for (var channels : bySource.values())
        {
            readings += channels.size();
        }

        // Target rows sit at depth 0 with an empty parent, and their only possible flag is
        // FLAG_VIA_CABLE.
        rows.add(new Row(targetKey, "", 0, RowKind.TARGET,
                name(panel) + (id.isPresent() ? " " + id.label() : ""),
                describeReach(found) + " \u00b7 " + bySource.size() + " feeding it \u00b7 "
                        + readings + " readings",
                "panel", "level", MetricType.GENERIC, 0f,
                found.viaCable() ? FLAG_VIA_CABLE : 0, 0f, id, (int) Math.round(found.distance())));

        // Type -> source -> reading. A type with a single source collapses
        // into that source's row.
        Map<String, List<String>> bySensorOfType = new LinkedHashMap<>();
        for (String source : bySource.keySet())
        {
            // The LinkedHashMap keeps types in the order they first appear among the sources,
            // which becomes the order they are drawn in.
            bySensorOfType.computeIfAbsent(typeOf(sources, source, panel), k -> new ArrayList<>()).add(source);
        }

        for (var typed : bySensorOfType.entrySet())
        {
            List<String> ofType = typed.getValue();
            String typeKey = groupKey(pos, "y/" + typed.getKey());
            // Example: the type "Furnace" has one source and "Engine" has two. Furnace gets no
            // group row; its source row takes the type key at depth 1, with its readings at depth
            // 2. Engine gets a group row at depth 1, source rows at depth 2 and readings at depth
            // 3.
            boolean collapse = ofType.size() == 1;
            if (!collapse)
            {
                rows.add(new Row(typeKey, targetKey, 1, RowKind.GROUP, typed.getKey(),
                        ofType.size() + " of them", "machine", "level", MetricType.GENERIC, 0f,
                        0, 0f, DeviceId.NONE, (int) Math.round(found.distance())));
            }

            for (String source : ofType)
            {
                SourceConfig config = sources.get(source);
                List<StatsDisplayPanelBE.DataChannel> channels = bySource.get(source);

                // Without a config the source is taken to be the panel itself.
                BlockPos at = config == null ? pos : config.getSourcePos();
                // An unloaded source gets DeviceId.NONE and no id suffix, and cardFor falls back
                // to "machine" for it.
                DeviceId sourceId = level.isLoaded(at) ? registry.idFor(at, level.getBlockState(at)) : DeviceId.NONE;
                String card = cardFor(level, at);

                // In the collapsed case the source row reuses the type key, standing in for the
                // skipped group row without creating a second key.
                String sourceKey = collapse ? typeKey : groupKey(pos, "s/" + source);
                int topicDepth = collapse ? 1 : 2;
                String parent = collapse ? targetKey : typeKey;

                // The fallback title passed here is the type name, which is used when the source
                // has no config.
                rows.add(new Row(sourceKey, parent, topicDepth, RowKind.GROUP,
                        sourceTitle(config, typed.getKey(), sourceId),
                        channels.size() + (channels.size() == 1 ? " reading" : " readings"),
                        card, "level", MetricType.GENERIC, 0f, 0, 0f, sourceId,
                        (int) Math.round(found.distance())));

                for (StatsDisplayPanelBE.DataChannel channel : channels)
                {
                    // One topic per channel, always one level deeper than its source row.
                    rows.add(topicOf(pos, sourceKey, topicDepth + 1, channel, card, sourceId,
                            (int) Math.round(found.distance())));
                }
            }
        }
    }

    /**
     * Builds one bindable reading row. With no store the type is GENERIC, and with no samples the
     * value is 0, yet FLAG_HAS_VALUE is still set.
     */
    private static Row topicOf(BlockPos pos, String parent, int depth, StatsDisplayPanelBE.DataChannel channel,
                               String card, DeviceId source, int distance)
    {
        TimeSeriesStore store = channel.getStore();
        MetricType type = store == null ? MetricType.GENERIC : store.getMetricType();
        float value = (store == null || store.getSampleCount() == 0) ? 0f : store.getLatestValue();

        int flags = FLAG_HAS_VALUE;
        // The above and tripped bits are read only when the alert is enabled, so a channel whose
        // alert is disabled carries none of the alert flags, even if its triggered state is set.
        if (channel.isAlertEnabled())
        {
            flags |= FLAG_ARMED;
            if (channel.isAlertAbove()) flags |= FLAG_ABOVE;
            if (channel.isAlertTriggered()) flags |= FLAG_TRIPPED;
        }

        // Falls back to the channel id when the label is null or empty; sample uses the same rule
        // so the read-back titles match the rows.
        String title = channel.getLabel() == null || channel.getLabel().isEmpty()
                ? channel.getId() : channel.getLabel();
        String detail = channel.isAlertEnabled()
                ? "alert " + (channel.isAlertAbove() ? "above " : "below ")
                        + type.formatValue(channel.getAlertThreshold())
                : type.getDisplayName();

        // The key comes from PaBinding.channel, which makes this row bindable, unlike the group
        // keys. The threshold is carried even when the alert is disabled.
        return new Row(PaBinding.channel(pos, channel.getId()).key(), parent, depth, RowKind.TOPIC,
                title, detail, card, PaVocabulary.measureForChannel(channel.getId(), type), type, value,
                flags, channel.getAlertThreshold(), source, distance);
    }

    // =========================================================================
    // Annunciators and alarms
    // =========================================================================

    private static void collectAnnunciator(ServerLevel level, DeviceIdRegistry registry, PaReach.Found found,
                                           List<Row> rows)
    {
        AnnunciatorBE brain = (AnnunciatorBE) found.be();
        BlockPos pos = found.pos();
        DeviceId id = registry.idFor(pos, brain.getBlockState());
        String targetKey = groupKey(pos, "t");

        // Only live rules are counted, so an annunciator whose rules are all not live reports 0
        // rules.
        int rules = 0;
        for (WatchRule rule : brain.getRules())
        {
            if (rule.isLive()) rules++;
        }
        // When the annunciator's severity is alarming, both of its rows get FLAG_TRIPPED and the
        // subtitle gains a count of faults firing.
        boolean alive = brain.getSeverity().isAlarming();

        // Example subtitle: 5 blocks away with 3 live rules and 2 faults gives "5 blocks away · 3
        // rules · 3 firing" only if the fault count is 3; with 2 faults it reads "5 blocks away ·
        // 3 rules · 2 firing".
        rows.add(new Row(targetKey, "", 0, RowKind.TARGET,
                name(brain) + (id.isPresent() ? " " + id.label() : ""),
                describeReach(found) + " \u00b7 " + rules + (rules == 1 ? " rule" : " rules")
                        + (alive ? " \u00b7 " + brain.getFaultCount() + " firing" : ""),
                "alarm", "level", MetricType.GENERIC, 0f,
                (found.viaCable() ? FLAG_VIA_CABLE : 0) | (alive ? FLAG_TRIPPED : 0), 0f,
                id, (int) Math.round(found.distance())));

        // The annunciator's own decision is offered as a single bindable row.
        rows.add(new Row(PaBinding.device(pos).key(), targetKey, 1, RowKind.TOPIC,
                "Everything it decides",
                rules == 0 ? "no rules set on it yet" : "inherits its thresholds and hysteresis",
                "alarm", "level", MetricType.GENERIC, 0f,
                FLAG_INHERITED | (rules > 0 ? FLAG_ARMED : 0) | (alive ? FLAG_TRIPPED : 0),
                0f, id, (int) Math.round(found.distance())));
    }

    private static void collectAlarm(ServerLevel level, DeviceIdRegistry registry, PaReach.Found found,
                                     List<Row> rows)
    {
        StatsAlarmBE alarm = (StatsAlarmBE) found.be();
        BlockPos pos = found.pos();
        DeviceId id = registry.idFor(pos, alarm.getBlockState());
        String targetKey = groupKey(pos, "t");
        // An active alarm marks both its target row and its device row as tripped.
        boolean alive = alarm.isActive();

        // With exactly one connected panel the subtitle says "display", otherwise "displays",
        // including for 0.
        rows.add(new Row(targetKey, "", 0, RowKind.TARGET,
                name(alarm) + (id.isPresent() ? " " + id.label() : ""),
                describeReach(found) + " \u00b7 watches " + alarm.getConnectedPanelCount()
                        + " display" + (alarm.getConnectedPanelCount() == 1 ? "" : "s"),
                "alarm", "level", MetricType.GENERIC, 0f,
                (found.viaCable() ? FLAG_VIA_CABLE : 0) | (alive ? FLAG_TRIPPED : 0), 0f,
                id, (int) Math.round(found.distance())));

        // Unlike the annunciator row, this device row is always armed, whatever displays it
        // watches.
        rows.add(new Row(PaBinding.device(pos).key(), targetKey, 1, RowKind.TOPIC,
                "When it rings", "inherits whatever the displays it watches decide",
                "alarm", "level", MetricType.GENERIC, 0f,
                FLAG_INHERITED | FLAG_ARMED | (alive ? FLAG_TRIPPED : 0), 0f,
                id, (int) Math.round(found.distance())));
    }

    // =========================================================================
    // Reading back a binding
    // =========================================================================

    /**
     * Reads what a binding is watching right now, or {@code null} when the
     * block is unloaded or gone, the channel is missing or has no samples, or
     * the metric cannot be read.
     */
    public static InstrumentSourceHelper.MetricSample sample(ServerLevel level, PaBinding binding)
    {
        // The loaded check comes before getBlockEntity, so an unloaded position yields null
        // instead of being read.
        if (!level.isLoaded(binding.pos())) return null;
        BlockEntity be = level.getBlockEntity(binding.pos());
        if (be == null) return null;

        if (binding.kind() == PaBinding.Kind.CHANNEL)
        {
            // A channel binding whose block is no longer a panel yields null.
            if (!(be instanceof StatsDisplayPanelBE panel)) return null;
            StatsDisplayPanelBE.DataChannel channel = panel.getChannel(binding.metricId());
            TimeSeriesStore store = channel == null ? null : channel.getStore();
            if (store == null || store.getSampleCount() == 0) return null;

            String title = channel.getLabel() == null || channel.getLabel().isEmpty()
                    ? channel.getId() : channel.getLabel();
            return new InstrumentSourceHelper.MetricSample(channel.getId(), title,
                    store.getLatestValue(), store.getMetricType());
        }

        // Any binding kind other than CHANNEL or METRIC yields null here.
        if (binding.kind() != PaBinding.Kind.METRIC) return null;
        // Reads the block's whole readout and picks the one metric by id; an unknown id yields
        // null from the map lookup.
        InstrumentSourceHelper.SourceReadout readout = InstrumentSourceHelper.readSource(be, null);
        return readout == null ? null : readout.metrics().get(binding.metricId());
    }

    /**
     * Where the thing a binding watches stands: for a channel binding the
     * position of the channel's source, otherwise the bound block itself.
     */
    public static BlockPos subjectPos(ServerLevel level, PaBinding binding)
    {
        // Falls through to the bound position when the block is unloaded or is not a panel.
        if (binding.kind() == PaBinding.Kind.CHANNEL && level.isLoaded(binding.pos()))
        {
            if (level.getBlockEntity(binding.pos()) instanceof StatsDisplayPanelBE panel)
            {
                SourceConfig source = panel.getSourceForChannel(binding.metricId());
                // A channel without a source config is treated as standing at the panel itself,
                // which matches how collectDisplay places sources.
                return source == null ? binding.pos() : source.getSourcePos();
            }
        }
        return binding.pos();
    }

    /** The live channel behind a channel binding, or {@code null}. */
    public static StatsDisplayPanelBE.DataChannel channelOf(ServerLevel level, PaBinding binding)
    {
        // Gives null for non-channel bindings, unloaded positions or a block that is no longer a
        // panel; the last check is done by the instanceof below.
        if (binding.kind() != PaBinding.Kind.CHANNEL || !level.isLoaded(binding.pos())) return null;
        return level.getBlockEntity(binding.pos()) instanceof StatsDisplayPanelBE panel
                ? panel.getChannel(binding.metricId()) : null;
    }

    // =========================================================================

    private static String name(BlockEntity be)
    {
        // The block's display name flattened to a plain string, used as the start of every target
        // title.
        return be.getBlockState().getBlock().getName().getString();
    }

    private static String describeReach(PaReach.Found found)
    {
        // A cable reach hides the distance. Otherwise the distance is rounded, so 4.6 becomes "5
        // blocks away".
        return found.viaCable() ? "on your circuit" : (int) Math.round(found.distance()) + " blocks away";
    }

    /**
     * Picks the grouping label in this order: the source config's type if set and non-empty, then
     * the panel's stored type, and finally "Direct input".
     */
    private static String typeOf(Map<String, SourceConfig> sources, String source, StatsDisplayPanelBE panel)
    {
        SourceConfig config = sources.get(source);
        if (config != null && !config.getSourceType().isEmpty()) return config.getSourceType();
        String stored = panel.getSourceType();
        return stored == null || stored.isEmpty() ? "Direct input" : stored;
    }

    private static String sourceTitle(SourceConfig config, String source, DeviceId id)
    {
        // Title order: without a config the passed name; otherwise a non-empty user label wins,
        // and only the last two choices get the device id appended.
        if (config == null) return source;
        String user = config.getUserLabel();
        if (user != null && !user.isEmpty()) return user;
        // Without a user label, the observed target's label is preferred.
        if (config.hasObservedTarget())
        {
            return config.getObservedTargetLabel() + (id.isPresent() ? " " + id.label() : "");
        }
        return source + (id.isPresent() ? " " + id.label() : "");
    }

    /**
     * The subject word for the block at a position, classified from its
     * registry path; "machine" when the position is not loaded.
     */
    private static String cardFor(ServerLevel level, BlockPos pos)
    {
        // Unloaded positions are not read and get the generic "machine" word.
        if (!level.isLoaded(pos)) return "machine";
        return PaVocabulary.subjectForBlock(registryPath(level.getBlockState(pos)),
                InstrumentSourceHelper.SourceKind.NO_SOURCE);
    }

    /**
     * Keeps only the path part of the block's registry id and drops the namespace; a null state or
     * a missing key gives "".
     */
    public static String registryPath(BlockState state)
    {
        if (state == null) return "";
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        return id == null ? "" : id.getPath();
    }

    /**
     * The source kind read from the block entity at a position, or
     * {@code NO_SOURCE} when there is none or it cannot be read.
     */
    public static InstrumentSourceHelper.SourceKind kindAt(ServerLevel level, BlockPos pos)
    {
        // A position that is unloaded or has no block entity reports NO_SOURCE, just like one
        // whose readout cannot be read.
        BlockEntity be = level.isLoaded(pos) ? level.getBlockEntity(pos) : null;
        if (be == null) return InstrumentSourceHelper.SourceKind.NO_SOURCE;
        InstrumentSourceHelper.SourceReadout readout = InstrumentSourceHelper.readSource(be, null);
        return readout == null ? InstrumentSourceHelper.SourceKind.NO_SOURCE : readout.sourceKind();
    }
}

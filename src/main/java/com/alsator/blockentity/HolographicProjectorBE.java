/*
 * Gathers numeric readings into per-metric time-series channels, either pushed in by senders
 * through onAutoData and onReceiveData or pulled by a periodic scan of nearby gauges, stockpile
 * switches and fluid tanks. Each reading first registers or refreshes a SourceConfig for the
 * sender's position, then lands in a DataChannel whose id joins that source id with the metric key
 * or line index. Setters and arrivals only set needsSync and mark the entity changed; the powered
 * server tick later sends one block update, drives the ACTIVE block state and the redstone output,
 * and marks stale sources inactive. Clients receive a trimmed copy of the same NBT and rebuild
 * their state through loadAdditional.
 */
package com.alsator.blockentity;

import com.alsator.antenna.AntennaRange;
import com.alsator.antenna.AntennaTier;
import com.alsator.antenna.RangeAttachment;
import com.alsator.block.HolographicProjectorBlock;
import com.alsator.data.MetricType;
import com.alsator.data.TimeSeriesStore;
import com.alsator.display.HologramSettings;
import com.alsator.power.FeConsumer;
import com.alsator.power.FePowerFx;
import com.alsator.power.FeProfiles;
import com.alsator.power.IFeConsumer;
import com.alsator.renderer.ProjectorTextureManager;
import com.alsator.util.CopyableSettings;
import com.alsator.util.StockpileSwitchMetrics;
import com.simibubi.create.content.fluids.tank.FluidTankBlockEntity;
import com.simibubi.create.content.kinetics.gauge.SpeedGaugeBlockEntity;
import com.simibubi.create.content.kinetics.gauge.StressGaugeBlockEntity;
import com.simibubi.create.content.redstone.thresholdSwitch.ThresholdSwitchBlockEntity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;

import org.jetbrains.annotations.Nullable;

/**
 * Holographic Projector Block Entity.
 *
 * Holds:
 *   - Data channels fed via {@link #onAutoData} and {@link #onReceiveData}.
 *   - Hologram render settings.
 *   - Redstone emitter configuration.
 */
public class HolographicProjectorBE extends BlockEntity implements IAutoDataReceiver, RangeAttachment, IFeConsumer, CopyableSettings {

    // ── FE power ──────────────────────────────────────────────────────────────

    private final FeConsumer feConsumer = FeConsumer.forBlockEntity(this, FeProfiles.settings("holographicProjector"));

    /**
     * Exposes the single FE consumer built for this entity; tick services it each server tick, the
     * scan draws a burst from it, and saveAdditional and loadAdditional persist it.
     */
    @Override public FeConsumer feConsumer() { return feConsumer; }

    // ── Data channels (one per metric) ────────────────────────────────────────

    private final LinkedHashMap<String, DataChannel> channels = new LinkedHashMap<>();

    /** Registry of sources that have sent data, keyed by auto-generated id. */
    private final LinkedHashMap<String, SourceConfig> sourceRegistry = new LinkedHashMap<>();
    /**
     * Counter used to build source ids; it is saved and reloaded so a source added after a reload
     * never reuses an id, such as fluid_tank_1, that existing channel ids already embed.
     */
    private int nextAutoSourceIndex = 0;

    /** Source type name of the most recently connected BE (for sync display). */
    private String sourceType = "";

    /**
     * Set by every change clients must see; only the powered server tick clears it, sending one
     * block update however many changes piled up since the last one.
     */
    private boolean needsSync = false;
    private HologramSettings hologramSettings = new HologramSettings();
    /**
     * Visual flash level: each data arrival sets it to 1.0 and each powered tick takes 0.1 off, so
     * it reaches zero about ten ticks after the last sample.
     */
    private float dataArrivalPulse = 0.0f;
    /**
     * True while at least one channel holds samples; tick and both load paths recompute it from
     * the channels, and tick mirrors it into the block's ACTIVE property.
     */
    private boolean hasData = false;

    // ── Redstone output ───────────────────────────────────────────────────────

    private int cachedRedstonePower = 0;
    /**
     * While this is off, tick skips recalculating cachedRedstonePower.
     */
    private boolean redstoneEnabled = false;
    /**
     * Id of the channel whose latest value drives the output; an empty id, an unknown id or a
     * channel with no samples yields power 0.
     */
    private String redstoneChannelId = "";
    /**
     * Compared with the latest value in binary mode only; analog mode ignores it.
     */
    private float redstoneThreshold = 0f;
    /**
     * In binary mode, true emits 15 when the latest value is at or above the threshold, false when
     * it is at or below it.
     */
    private boolean redstoneAbove = true;
    /** 0 = binary (on/off), 1 = analog (0-15) */
    private int redstoneMode = 0;

    // ── Scanning ──────────────────────────────────────────────────────────────

    private boolean scanEnabled = false;
    /**
     * Ticks left until the next scan burst; setScanEnabled resets it to 0 so the first scan
     * happens on the next powered tick.
     */
    private int scanCooldown = 0;
    private static final int SCAN_INTERVAL = 100;
    /**
     * Base half-width of the scan cube in blocks, before AntennaRange adjusts it for the installed
     * tier.
     */
    private static final int SCAN_RADIUS = 5;

    /**
     * Null means unowned, in which case mayConfigure lets anyone change settings.
     */
    @Nullable private UUID ownerUUID;

    /** Installed antenna tier; caps the scan radius. */
    private AntennaTier antennaTier = AntennaTier.NONE;

    // ── Constructor ───────────────────────────────────────────────────────────

    public HolographicProjectorBE(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    // ── IAutoDataReceiver ─────────────────────────────────────────────────────

    public DataChannel getOrCreateChannel(String id, String label) {
        // An existing channel keeps its label here; callers that need a new label set it
        // afterwards, so the label argument only matters when the channel is first created.
        return channels.computeIfAbsent(id, key -> new DataChannel(key, label));
    }

    @Nullable
    public DataChannel getChannel(String id) { return channels.get(id); }

    /**
     * Collects channels that have received at least one sample, in creation or load order; whether
     * the result is empty decides hasData.
     */
    public List<DataChannel> getActiveChannels() {
        List<DataChannel> active = new ArrayList<>();
        for (DataChannel ch : channels.values()) {
            if (ch.getStore().getSampleCount() > 0) active.add(ch);
        }
        return active;
    }

    /**
     * Returns the backing map itself, so changes made through it act on this entity directly.
     */
    public Map<String, DataChannel> getAllChannels() { return channels; }

    /**
     * Picks the first channel in insertion order that holds samples, or null when none do, so the
     * earliest-created metric with data is the one returned.
     */
    @Nullable
    public DataChannel getCurrentDisplayChannel() {
        for (DataChannel ch : channels.values()) {
            if (ch.getStore().getSampleCount() > 0) return ch;
        }
        return null;
    }

    /**
     * Interface entry point: reuses any existing source at the position, whatever its type.
     */
    @Override
    public SourceConfig registerOrUpdateSource(BlockPos pos, String sourceType) {
        return registerOrUpdateSource(pos, sourceType, false);
    }

    /**
     * Only reuses an entry whose type matches, letting sources of different kinds share one
     * position; an empty incoming type still matches any entry there.
     */
    public SourceConfig registerOrUpdateSourceExact(BlockPos pos, String sourceType) {
        return registerOrUpdateSource(pos, sourceType, true);
    }

    /**
     * Walks the registry in insertion order and returns the first entry that passes the position
     * and type checks, otherwise builds a new one. Only the new-entry path sets needsSync itself;
     * the data methods that call this mark the entity changed on every call anyway.
     */
    private SourceConfig registerOrUpdateSource(BlockPos pos, String sourceType, boolean exactTypeOnly) {
        for (SourceConfig src : sourceRegistry.values()) {
            boolean samePos = src.getSourcePos().equals(pos);
            if (!samePos) continue;
            // In non-exact mode every entry at the position matches; in exact mode the types must
            // be equal unless the incoming type is empty.
            boolean sameKind = !exactTypeOnly
                || sourceType.isEmpty() || src.getSourceType().equals(sourceType);
            if (!sameKind) continue;
            // Can only fire in non-exact mode, since exact mode already required equal types; an
            // empty incoming type never overwrites a stored one.
            if (!src.getSourceType().equals(sourceType) && !sourceType.isEmpty()) {
                src.setSourceType(sourceType); // update type if it changed
            }
            // Keep lastDataTick fresh so the registry-staleness check doesn't time out
            // this source.
            src.setLastDataTick(level != null ? level.getGameTime() : 0L);
            return src;
        }
        // New source — assign autogenerated ID
        String base = sourceType.toLowerCase().replaceAll("[^a-z0-9]", "_");
        if (base.isEmpty()) base = "source";
        String id = base + "_" + (++nextAutoSourceIndex);
        SourceConfig src = new SourceConfig(id, pos, sourceType);
        // Without a level, both timestamps fall back to 0.
        long now = level != null ? level.getGameTime() : 0L;
        src.setFirstConnectTick(now);
        src.setLastDataTick(now);
        sourceRegistry.put(id, src);
        needsSync = true;
        setChanged();
        return src;
    }

    /** Returns all registered sources. */
    public LinkedHashMap<String, SourceConfig> getSourceRegistry() {
        return sourceRegistry;
    }

    @Override
    public void onAutoData(BlockPos sourcePos, String sourceType,
                           String metricKey, String rawLabel,
                           float value, MetricType metricType) {
        onAutoDataInternal(sourcePos, sourceType, metricKey, rawLabel, value, metricType, false);
    }

    public void onAutoDataExact(BlockPos sourcePos, String sourceType,
                                String metricKey, String rawLabel,
                                float value, MetricType metricType) {
        onAutoDataInternal(sourcePos, sourceType, metricKey, rawLabel, value, metricType, true);
    }

    /**
     * Shared body of onAutoData and onAutoDataExact: registers the sender, then appends the value
     * to a channel named after the source and metric key, for instance
     * src_fluid_tank_1_auto_tank_fill. The label and metric type are refreshed on every call, so a
     * source that renames or retypes a metric updates its existing channel instead of creating a
     * new one.
     */
    private void onAutoDataInternal(BlockPos sourcePos, String sourceType,
                                    String metricKey, String rawLabel,
                                    float value, MetricType metricType,
                                    boolean exactTypeOnly) {
        SourceConfig src = exactTypeOnly
            ? registerOrUpdateSourceExact(sourcePos, sourceType)
            : registerOrUpdateSource(sourcePos, sourceType);
        String channelId = "src_" + src.getSourceId() + "_auto_" + metricKey;
        DataChannel ch = getOrCreateChannel(channelId, rawLabel);
        if (ch.getStore().getMetricType() != metricType) ch.getStore().setMetricType(metricType);
        if (!ch.getLabel().equals(rawLabel)) ch.setLabel(rawLabel);
        long now = level != null ? level.getGameTime() : 0L;
        ch.getStore().addSample(value, now);
        // Stores the value formatted by its metric type, whereas onReceiveData keeps the sender's
        // raw text.
        ch.lastText = metricType.formatValue(value);
        // Restarts the flash and schedules a client update; the packet itself goes out on the next
        // powered tick.
        dataArrivalPulse = 1.0f;
        needsSync = true;
        setChanged();
    }

    /** Clears samples of stockpile-switch channels saved before the current metric format. */
    private void migrateLegacyStockpileChannels() {
        // Runs from loadAdditional only when the tag lacks the StockpileMetricsV2 flag; every save
        // writes that flag, so this clearing happens at most once for a given saved projector.
        // Channels are matched by id suffix, so the stockpile metrics of every source are reset
        // while their ids and labels stay.
        boolean changedAny = false;
        for (DataChannel ch : channels.values()) {
            if (!isStockpileSemanticChannel(ch.getId())) continue;
            if (ch.getStore().getSampleCount() > 0) {
                ch.getStore().clear();
                changedAny = true;
            }
            if (!ch.lastText.isEmpty()) {
                ch.lastText = "";
                changedAny = true;
            }
        }
        if (changedAny) {
            needsSync = true;
            setChanged();
        }
    }

    /**
     * Recognises the six stockpile amount metrics by the _auto_ suffix that onAutoDataInternal
     * builds; the powered signal channel is not in the list, so its history survives the
     * migration.
     */
    private static boolean isStockpileSemanticChannel(String channelId) {
        return channelId.endsWith("_auto_fill_pct")
            || channelId.endsWith("_auto_stock_level")
            || channelId.endsWith("_auto_stock_capacity")
            || channelId.endsWith("_auto_min_level")
            || channelId.endsWith("_auto_upper_thresh")
            || channelId.endsWith("_auto_lower_thresh");
    }

    /**
     * Entry for line-based senders: each line index gets its own channel, such as
     * src_source_1_line2. A GENERIC value is labelled Line plus the index and never changes the
     * store's metric type; a typed value relabels the channel with the type's display name
     * whenever the type changes.
     */
    public void onReceiveData(BlockPos sourcePos, String sourceType,
                              int lineIndex, float value, MetricType metricType, String rawText) {
        SourceConfig src = registerOrUpdateSource(sourcePos, sourceType);
        String channelId = "src_" + src.getSourceId() + "_line" + lineIndex;
        String label = metricType != MetricType.GENERIC ? metricType.getDisplayName()
                     : "Line " + lineIndex;
        DataChannel ch = getOrCreateChannel(channelId, label);
        if (metricType != MetricType.GENERIC && ch.getStore().getMetricType() != metricType) {
            ch.getStore().setMetricType(metricType);
            ch.setLabel(metricType.getDisplayName());
        }
        long now = level != null ? level.getGameTime() : 0L;
        ch.getStore().addSample(value, now);
        // Keeps the sender's text verbatim for display.
        ch.lastText = rawText;

        dataArrivalPulse = 1.0f;
        needsSync = true;
        setChanged();
    }

    /**
     * Only a real change marks the entity, so the repeated calls from each scan send nothing while
     * the type stays the same.
     */
    @Override
    public void setSourceType(String sourceType) {
        if (!this.sourceType.equals(sourceType)) {
            this.sourceType = sourceType;
            needsSync = true;
            setChanged();
        }
    }

    public String getSourceType() { return sourceType; }

    // ── Scanning toggle ───────────────────────────────────────────────────────

    public boolean isScanEnabled() { return scanEnabled; }
    /**
     * Zeroing the cooldown makes the very next powered tick take it to -1 and scan at once,
     * instead of waiting a full interval.
     */
    public void setScanEnabled(boolean v) {
        this.scanEnabled = v;
        this.scanCooldown = 0;
        needsSync = true;
        setChanged();
    }

    // ── Owner ─────────────────────────────────────────────────────────────────

    @Nullable public UUID getOwnerUUID() { return ownerUUID; }
    /**
     * Marks the entity changed without setting needsSync, so clients see the new owner with the
     * next update sent for another reason.
     */
    public void setOwnerUUID(@Nullable UUID uuid) {
        this.ownerUUID = uuid;
        setChanged();
    }

    // ── Antenna tier (RangeAttachment) ────────────────────────────────────────

    @Override public AntennaTier getAntennaTier() { return antennaTier; }

    /**
     * Null is treated as NONE, and setting the current tier again does nothing. The block update
     * is sent here at once rather than left to tick, which only sends pending updates while
     * powered.
     */
    @Override public void setAntennaTier(AntennaTier tier) {
        AntennaTier newTier = tier == null ? AntennaTier.NONE : tier;
        if (this.antennaTier == newTier) return;
        this.antennaTier = newTier;
        needsSync = true;
        setChanged();
        if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
    }

    // ── Server tick ───────────────────────────────────────────────────────────

    public void tick() {
        // Server only; clients get their state purely from update packets.
        if (level == null || level.isClientSide()) return;

        // The power check comes first: when it fails, applyUnpoweredState darkens the block and
        // every later step waits until power returns. That includes the needsSync flush, the
        // redstone recalculation, scanning and the staleness check.
        boolean powered = feConsumer.serviceTick(hasData);
        FePowerFx.handleTransition(level, worldPosition, feConsumer);
        if (!powered) {
            applyUnpoweredState();
            return;
        }

        if (dataArrivalPulse > 0) dataArrivalPulse = Math.max(0, dataArrivalPulse - 0.1f);

        // Only a change in hasData touches the block state, and ACTIVE is written only if the
        // block has that property and its value differs, so no redundant setBlock call is made.
        boolean shouldHaveData = !getActiveChannels().isEmpty();
        if (shouldHaveData != hasData) {
            hasData = shouldHaveData;
            BlockState state = getBlockState();
            if (state.hasProperty(HolographicProjectorBlock.ACTIVE)) {
                boolean current = state.getValue(HolographicProjectorBlock.ACTIVE);
                if (current != hasData) {
                    level.setBlock(worldPosition, state.setValue(HolographicProjectorBlock.ACTIVE, hasData), 3);
                }
            }
            needsSync = true;
        }

        // At most one update per tick, carrying the trimmed sync data from getUpdateTag.
        if (needsSync) {
            needsSync = false;
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
        }

        // Redstone
        if (redstoneEnabled) {
            // Neighbours are notified only when the level actually changes, not every tick.
            int newPower = calculateRedstonePower();
            if (newPower != cachedRedstonePower) {
                cachedRedstonePower = newPower;
                level.updateNeighborsAt(worldPosition, getBlockState().getBlock());
            }
        }

        // Scanning — FE is drained once per scan burst, so a dry battery skips the scan
        // until the next interval.
        if (scanEnabled) {
            // Counts down from SCAN_INTERVAL, so a burst runs every 100 powered ticks; when
            // spendBurst fails, the countdown restarts without scanning.
            scanCooldown--;
            if (scanCooldown <= 0) {
                scanCooldown = SCAN_INTERVAL;
                if (feConsumer.spendBurst()) scanNearbyBlocks();
            }
        }

        // Source registry TTL (mark stale sources inactive)
        if (!sourceRegistry.isEmpty()) {
            long now = level.getGameTime();
            // Keyed to absolute game time, so every projector checks on the same ticks. Entries
            // are only marked inactive here, never removed, so their ids and channels stay.
            if (now % 100 == 0) { // check every 5 seconds
                for (SourceConfig src : sourceRegistry.values()) {
                    // A source last heard at tick 1000 is marked inactive at the first check after
                    // tick 1600, which is tick 1700.
                    if (src.isActive() && (now - src.getLastDataTick()) > 600) { // 30s
                        src.setActive(false);
                        needsSync = true;
                        setChanged();
                    }
                }
            }
        }
    }

    /**
     * Runs every unpowered tick but returns straight away once the projector is already dark with
     * no redstone output, so the block update below is sent only on the transition. Channels keep
     * their samples, and the next powered tick restores hasData from them.
     */
    private void applyUnpoweredState() {
        if (!hasData && cachedRedstonePower == 0) return;
        hasData = false;

        BlockState state = getBlockState();
        if (state.hasProperty(HolographicProjectorBlock.ACTIVE)
            && state.getValue(HolographicProjectorBlock.ACTIVE)) {
            level.setBlock(worldPosition, state.setValue(HolographicProjectorBlock.ACTIVE, false), 3);
        }

        if (cachedRedstonePower != 0) {
            cachedRedstonePower = 0;
            level.updateNeighborsAt(worldPosition, getBlockState().getBlock());
        }

        // Sent here because tick returns before its own needsSync flush while unpowered.
        level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
    }

    public void onRemoved() { }

    /**
     * Only the client copy calls ProjectorTextureManager.cleanup for this position; the server
     * copy skips it.
     */
    @Override
    public void setRemoved() {
        super.setRemoved();
        if (level != null && level.isClientSide()) {
            ProjectorTextureManager.cleanup(worldPosition);
        }
    }

    // ── Block scanning ────────────────────────────────────────────────────────

    private void scanNearbyBlocks() {
        if (level == null) return;
        // The radius comes from AntennaRange, given the base SCAN_RADIUS, the installed tier and
        // 12. The cube spans twice the radius plus one on each axis, so at radius 5 a burst visits
        // 11 × 11 × 11 = 1331 positions.
        int scanRadius = AntennaRange.cappedScanRadius(SCAN_RADIUS, antennaTier, 12);

        for (BlockPos pos : BlockPos.betweenClosed(
                worldPosition.offset(-scanRadius, -scanRadius, -scanRadius),
                worldPosition.offset(scanRadius, scanRadius, scanRadius))) {

            BlockEntity be = level.getBlockEntity(pos);
            if (be == null || be == this) continue;

            // betweenClosed reuses one mutable position across iterations, so an immutable copy is
            // taken before it can be stored in a SourceConfig.
            autoReadFromNearby(pos.immutable(), be);
        }
    }

    /**
     * Dispatches on the neighbour's class: both the simple-name check and the instanceof pattern
     * must pass. Each branch pushes a fixed set of metrics through onAutoData under one source
     * type, so a block's metrics share one registry entry and appear as separate channels. Blocks
     * matching no branch are ignored, and an exception thrown while reading one block is caught
     * here, so the rest of the scan continues.
     */
    private void autoReadFromNearby(BlockPos pos, BlockEntity be) {
        try {
            String beType = be.getClass().getSimpleName();

            if (beType.contains("StressGauge") && be instanceof StressGaugeBlockEntity stress) {
                // setSourceType records the last block kind read; onAutoData then registers the
                // position with the same type string.
                setSourceType("Stressometer");
                // dialTarget is scaled by 100 into a percentage, so 0.75 becomes 75.
                onAutoData(pos, "Stressometer", "stress_pct",  "Stress %",          stress.dialTarget * 100f, MetricType.STRESS_PERCENT);
                float curSu = stress.getNetworkStress();
                onAutoData(pos, "Stressometer", "stress_su",   "Current Stress (SU)", curSu, MetricType.STRESS_SU);
                float capSu = stress.getNetworkCapacity();
                onAutoData(pos, "Stressometer", "capacity_su", "Capacity (SU)",       capSu, MetricType.STRESS_SU);
                // Clamped at zero when the network is over capacity: capacity 256 and stress 300
                // give 0 rather than -44.
                float remSu = Math.max(0, capSu - curSu);
                onAutoData(pos, "Stressometer", "remaining_su", "Remaining (SU)",    remSu, MetricType.STRESS_SU);
                onAutoData(pos, "Stressometer", "rpm",          "RPM",               Math.abs(stress.getSpeed()), MetricType.RPM);
                onAutoData(pos, "Stressometer", "overstressed", "Overstressed",      stress.isOverStressed() ? 1f : 0f, MetricType.BOOLEAN_FLAG);

            } else if (beType.contains("SpeedGauge") && be instanceof SpeedGaugeBlockEntity speed) {
                setSourceType("Speedometer");
                // Keeps the signed speed so direction shows, next to its absolute value in
                // abs_rpm.
                onAutoData(pos, "Speedometer", "rpm",     "RPM",     speed.getSpeed(), MetricType.RPM);
                onAutoData(pos, "Speedometer", "abs_rpm", "Speed (abs)", Math.abs(speed.getSpeed()), MetricType.RPM);
                onAutoData(pos, "Speedometer", "speed_pct", "Speed %", speed.dialTarget * 100f, MetricType.GENERIC);

            } else if (beType.contains("ThresholdSwitch") && be instanceof ThresholdSwitchBlockEntity sw) {
                setSourceType("Stockpile Switch");
                // The five amount metrics share the metric type the readout reports; fill level
                // and the powered flag use fixed types.
                StockpileSwitchMetrics.Readout m = StockpileSwitchMetrics.read(sw);
                MetricType mt = m.amountMetricType();
                onAutoData(pos, "Stockpile Switch", "fill_pct",    "Fill Level %",     m.fillPercent(),         MetricType.FILL_LEVEL);
                onAutoData(pos, "Stockpile Switch", "stock_level", "Current Amount",    m.currentAmount(),    mt);
                onAutoData(pos, "Stockpile Switch", "stock_capacity","Capacity",        m.capacityAmount(),   mt);
                onAutoData(pos, "Stockpile Switch", "min_level",    "Minimum Level",    m.minAmount(),        mt);
                onAutoData(pos, "Stockpile Switch", "upper_thresh", "Upper Threshold",  m.upperThreshold(),    mt);
                onAutoData(pos, "Stockpile Switch", "lower_thresh", "Lower Threshold",  m.lowerThreshold(),    mt);
                onAutoData(pos, "Stockpile Switch", "powered",      "Signal Output",    sw.isPowered() ? 1f : 0f, MetricType.BOOLEAN_FLAG);

            } else if (beType.contains("FluidTank") && be instanceof FluidTankBlockEntity fluid) {
                // Fill state is scaled to a percentage; amount and capacity are read only when the
                // tank inventory is present. Unlike the other branches, this one sets the source
                // type after the metrics.
                onAutoData(pos, "Fluid Tank", "tank_fill",  "Tank Fill %",       fluid.getFillState() * 100f, MetricType.FILL_LEVEL);
                FluidTank ti = fluid.getTankInventory();
                if (ti != null) {
                    onAutoData(pos, "Fluid Tank", "fluid_amount",  "Fluid Amount (mB)", ti.getFluidAmount(),  MetricType.FLUID_MB);
                    onAutoData(pos, "Fluid Tank", "tank_capacity", "Tank Capacity (mB)", ti.getCapacity(),    MetricType.FLUID_MB);
                }
                setSourceType("Fluid Tank");

            }

        } catch (Exception e) {
            // Silently ignore errors from unsupported BE types
        }
    }

    /**
     * Binary mode (0) returns 0 or 15 by comparing the latest value with the threshold. Any other
     * mode maps the latest value linearly onto 0 to 15, between the store's minimum and maximum.
     * With min 20, max 120 and latest 70 the fraction is 0.5, and 7.5 rounds to 8. A flat history
     * with range 0 gives 0.
     */
    private int calculateRedstonePower() {
        if (redstoneChannelId == null || redstoneChannelId.isEmpty()) return 0;

        DataChannel ch = channels.get(redstoneChannelId);
        if (ch == null || ch.getStore().getSampleCount() == 0) return 0;

        float latest = ch.getStore().getLatestValue();

        if (redstoneMode == 0) {
            boolean active = redstoneAbove ? latest >= redstoneThreshold : latest <= redstoneThreshold;
            return active ? 15 : 0;
        } else {
            float min = ch.getStore().getMin();
            float max = ch.getStore().getMax();
            float range = max - min;
            if (range <= 0) return 0;
            float normalized = (latest - min) / range;
            return Math.round(Math.max(0, Math.min(15, normalized * 15)));
        }
    }

    public boolean isRedstoneEnabled() { return redstoneEnabled; }
    /**
     * Each redstone setter only stores the value and schedules a sync; the new output level is
     * computed by the next powered tick.
     */
    public void setRedstoneEnabled(boolean v) {
        this.redstoneEnabled = v;
        needsSync = true;
        setChanged();
    }
    public String getRedstoneChannelId() { return redstoneChannelId; }
    public void setRedstoneChannelId(String v) {
        this.redstoneChannelId = v;
        needsSync = true;
        setChanged();
    }
    public float getRedstoneThreshold() { return redstoneThreshold; }
    public void setRedstoneThreshold(float v) {
        this.redstoneThreshold = v;
        needsSync = true;
        setChanged();
    }
    public boolean isRedstoneAbove() { return redstoneAbove; }
    public void setRedstoneAbove(boolean v) {
        this.redstoneAbove = v;
        needsSync = true;
        setChanged();
    }
    public int getRedstoneMode() { return redstoneMode; }
    public void setRedstoneMode(int v) {
        this.redstoneMode = v;
        needsSync = true;
        setChanged();
    }
    /**
     * The level from the last calculation, between 0 and 15; tick notifies neighbours whenever it
     * changes.
     */
    public int getRedstonePower() { return cachedRedstonePower; }

    public HologramSettings getHologramSettings() { return hologramSettings; }
    /**
     * Replaces the settings object outright; writeSettings and applyProjectorSettings carry it
     * through NBT.
     */
    public void setHologramSettings(HologramSettings settings) {
        this.hologramSettings = settings;
        needsSync = true;
        setChanged();
    }

    // ── CopyableSettings ──────────────────────────────────────────────────────

    @Override public String settingsKey() { return "create_stats:holographic_projector"; }

    /**
     * Writes only user configuration, with no channels, sources, owner or antenna tier, so copying
     * settings between projectors never carries data or ownership.
     */
    @Override
    public void writeSettings(CompoundTag tag, HolderLookup.Provider registries) {
        tag.put("HologramSettings", hologramSettings.save());
        tag.putBoolean("RedstoneEnabled", redstoneEnabled);
        tag.putString("RedstoneChannel", redstoneChannelId);
        tag.putFloat("RedstoneThreshold", redstoneThreshold);
        tag.putBoolean("RedstoneAbove", redstoneAbove);
        tag.putInt("RedstoneMode", redstoneMode);
        tag.putBoolean("ScanEnabled", scanEnabled);
    }

    /**
     * Accepts only tags that contain HologramSettings. A dry run just reports whether the tag
     * could be applied and shows no denial. A real run denies an owned projector to anyone else
     * with a message, and skips applying when alreadyHolds returns true while still returning
     * true.
     */
    @Override
    public boolean applySettings(CompoundTag tag, HolderLookup.Provider registries,
                                 @Nullable Player player, boolean dryRun) {
        if (!tag.contains("HologramSettings")) return false;
        if (!mayConfigure(player)) {
            if (!dryRun) CopyableSettings.deny(player,
                Component.translatable("create_stats.clipboard.owned"));
            return false;
        }
        if (!dryRun && !alreadyHolds(tag, registries)) applyProjectorSettings(tag);
        return true;
    }

    /**
     * Goes through the public setters so each sets needsSync; setScanEnabled also restarts the
     * scan countdown. A missing RedstoneAbove key falls back to true, matching the field default,
     * while other missing keys read as false, 0 or empty. The closing block update pushes the
     * result at once on the server, without waiting for the powered tick.
     */
    protected void applyProjectorSettings(CompoundTag tag) {
        setHologramSettings(HologramSettings.load(tag.getCompound("HologramSettings")));
        setRedstoneEnabled(tag.getBoolean("RedstoneEnabled"));
        setRedstoneChannelId(tag.getString("RedstoneChannel"));
        setRedstoneThreshold(tag.getFloat("RedstoneThreshold"));
        setRedstoneAbove(!tag.contains("RedstoneAbove") || tag.getBoolean("RedstoneAbove"));
        setRedstoneMode(tag.getInt("RedstoneMode"));
        setScanEnabled(tag.getBoolean("ScanEnabled"));

        setChanged();
        if (level != null && !level.isClientSide())
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
    }

    /** Configurable while unowned or by the owner (or an op). */
    public boolean mayConfigure(@Nullable Player player) {
        // An owned projector refuses a null player; the owner, or anyone with permission level 2,
        // may configure it.
        if (ownerUUID == null) return true;
        return player != null && (ownerUUID.equals(player.getUUID()) || player.hasPermissions(2));
    }

    public boolean hasData() { return hasData; }
    public float getDataArrivalPulse() { return dataArrivalPulse; }

    /**
     * Sizes the render box from the hologram: the block cell is stretched upward by height + 2,
     * then grown on every side by half the larger dimension plus one. Width 4 and height 3 give 3
     * blocks of padding around a column reaching 5 blocks above the cell.
     */
    public AABB getRenderBoundingBox() {
        int effectiveW = hologramSettings.getHologramWidth();
        int effectiveH = hologramSettings.getHologramHeight();
        float halfDiag = Math.max(effectiveW, effectiveH) / 2.0F + 1f;
        return new AABB(worldPosition)
            .expandTowards(0, effectiveH + 2, 0)
            .inflate(halfDiag);
    }

    // ── NBT ───────────────────────────────────────────────────────────────────

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        // Full disk save of channels with their whole stores, the source registry and its counter,
        // and all settings. StockpileMetricsV2 is always written as true, so the next load skips
        // the legacy migration. HasData is written, but loadAdditional recomputes it from the
        // channels.
        super.saveAdditional(tag, registries);
        feConsumer.save(tag);

        ListTag channelList = new ListTag();
        for (DataChannel ch : channels.values()) channelList.add(ch.save());
        tag.put("Channels", channelList);

        CompoundTag srcCompound = new CompoundTag();
        for (Map.Entry<String, SourceConfig> e : sourceRegistry.entrySet()) {
            srcCompound.put(e.getKey(), e.getValue().save());
        }
        tag.put("SourceRegistry", srcCompound);
        tag.putInt("NextAutoSourceIdx", nextAutoSourceIndex);
        tag.putBoolean("StockpileMetricsV2", true);

        tag.put("HologramSettings", hologramSettings.save());
        tag.putFloat("DataPulse", dataArrivalPulse);
        tag.putBoolean("HasData", hasData);
        tag.putString("SourceType", sourceType);
        tag.putBoolean("RedstoneEnabled", redstoneEnabled);
        tag.putString("RedstoneChannel", redstoneChannelId);
        tag.putFloat("RedstoneThreshold", redstoneThreshold);
        tag.putBoolean("RedstoneAbove", redstoneAbove);
        tag.putInt("RedstoneMode", redstoneMode);
        tag.putBoolean("ScanEnabled", scanEnabled);
        tag.putString("AntennaTier", antennaTier.name());
        if (ownerUUID != null) tag.putUUID("OwnerUUID", ownerUUID);
    }

    /**
     * Client copy of the save, laid out like saveAdditional but without the FE state, and with
     * each channel written through savePreview(180) instead of its full store.
     */
    private void saveSyncAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);

        ListTag channelList = new ListTag();
        for (DataChannel ch : channels.values()) channelList.add(ch.savePreview(180));
        tag.put("Channels", channelList);

        CompoundTag srcCompound = new CompoundTag();
        for (Map.Entry<String, SourceConfig> e : sourceRegistry.entrySet()) {
            srcCompound.put(e.getKey(), e.getValue().save());
        }
        tag.put("SourceRegistry", srcCompound);
        tag.putInt("NextAutoSourceIdx", nextAutoSourceIndex);
        tag.putBoolean("StockpileMetricsV2", true);

        tag.put("HologramSettings", hologramSettings.save());
        tag.putFloat("DataPulse", dataArrivalPulse);
        tag.putBoolean("HasData", hasData);
        tag.putString("SourceType", sourceType);
        tag.putBoolean("RedstoneEnabled", redstoneEnabled);
        tag.putString("RedstoneChannel", redstoneChannelId);
        tag.putFloat("RedstoneThreshold", redstoneThreshold);
        tag.putBoolean("RedstoneAbove", redstoneAbove);
        tag.putInt("RedstoneMode", redstoneMode);
        tag.putBoolean("ScanEnabled", scanEnabled);
        tag.putString("AntennaTier", antennaTier.name());
        if (ownerUUID != null) tag.putUUID("OwnerUUID", ownerUUID);
    }

    /**
     * Serves both disk loads and client updates arriving through handleUpdateTag. Channels and
     * sources are cleared first, so anything absent from the tag disappears. Derived values are
     * rebuilt rather than read back: hasData from the loaded channels and, when redstone is on,
     * the cached power from the selected channel.
     */
    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        feConsumer.load(tag);

        channels.clear();
        if (tag.contains("Channels", Tag.TAG_LIST)) {
            ListTag list = tag.getList("Channels", Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                DataChannel ch = DataChannel.load(list.getCompound(i));
                channels.put(ch.getId(), ch);
            }
        }

        // Must run after the channels are loaded, since it clears their samples.
        if (!tag.getBoolean("StockpileMetricsV2")) {
            migrateLegacyStockpileChannels();
        }

        sourceRegistry.clear();
        if (tag.contains("SourceRegistry")) {
            CompoundTag srcCompound = tag.getCompound("SourceRegistry");
            for (String id : srcCompound.getAllKeys()) {
                SourceConfig src = SourceConfig.load(srcCompound.getCompound(id));
                sourceRegistry.put(id, src);
            }
        }
        // A missing key reads as 0.
        nextAutoSourceIndex = tag.getInt("NextAutoSourceIdx");

        if (tag.contains("HologramSettings")) {
            hologramSettings = HologramSettings.load(tag.getCompound("HologramSettings"));
        }
        dataArrivalPulse = tag.getFloat("DataPulse");
        hasData = !getActiveChannels().isEmpty();
        sourceType = tag.getString("SourceType");
        redstoneEnabled = tag.getBoolean("RedstoneEnabled");
        redstoneChannelId = tag.getString("RedstoneChannel");
        redstoneThreshold = tag.getFloat("RedstoneThreshold");
        redstoneAbove = !tag.contains("RedstoneAbove") || tag.getBoolean("RedstoneAbove");
        redstoneMode = tag.getInt("RedstoneMode");
        scanEnabled = tag.getBoolean("ScanEnabled");
        antennaTier = AntennaTier.byName(tag.getString("AntennaTier"));
        ownerUUID = tag.hasUUID("OwnerUUID") ? tag.getUUID("OwnerUUID") : null;

        // Runs last because it needs both the loaded channels and the redstone fields read above.
        if (redstoneEnabled) cachedRedstonePower = calculateRedstonePower();
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Starts from the base update tag and adds the trimmed sync data.
        CompoundTag tag = super.getUpdateTag(registries);
        saveSyncAdditional(tag, registries);
        return tag;
    }

    @Nullable
    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // The packet carries the contents of getUpdateTag, which onDataPacket feeds back through
        // handleUpdateTag.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public void onDataPacket(Connection net, ClientboundBlockEntityDataPacket pkt,
                             HolderLookup.Provider registries) {
        CompoundTag tag = pkt.getTag();
        // A packet without a tag is ignored.
        if (tag != null) handleUpdateTag(tag, registries);
    }

    @Override
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        // Routes client updates through loadAdditional, so the sync tag fully replaces the
        // client's channels, sources and settings.
        loadAdditional(tag, registries);
    }

    /**
     * Partial reload: replaces channels and sources only when their keys are present, and leaves
     * settings, owner and power untouched. Unlike loadAdditional, it runs no legacy migration.
     * hasData is refreshed but the ACTIVE block state is not.
     */
    public void loadChannelData(CompoundTag tag) {
        if (tag.contains("Channels", Tag.TAG_LIST)) {
            channels.clear();
            ListTag list = tag.getList("Channels", Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                DataChannel ch = DataChannel.load(list.getCompound(i));
                channels.put(ch.getId(), ch);
            }
        }
        if (tag.contains("SourceRegistry")) {
            sourceRegistry.clear();
            CompoundTag srcCompound = tag.getCompound("SourceRegistry");
            for (String id : srcCompound.getAllKeys()) {
                SourceConfig src = SourceConfig.load(srcCompound.getCompound(id));
                sourceRegistry.put(id, src);
            }
        }
        hasData = !getActiveChannels().isEmpty();
    }

    // ── DataChannel ───────────────────────────────────────────────────────────

    public static class DataChannel {
        /**
         * Key in the outer channel map; the outer class also writes lastText directly.
         */
        private final String id;
        private String label;
        /**
         * Not final because load swaps in a store read from NBT.
         */
        private TimeSeriesStore store;
        private String lastText = "";

        public DataChannel(String id, String label) {
            this.id    = id;
            this.label = label;
            // Every new channel starts with a forPanel store; load replaces it when a stored copy
            // exists.
            this.store = TimeSeriesStore.forPanel();
        }

        public String getId()               { return id; }
        public String getLabel()            { return label; }
        public void   setLabel(String l)    { this.label = l; }
        public TimeSeriesStore getStore()   { return store; }
        public String getLastText()         { return lastText; }

        public CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putString("Id", id);
            tag.putString("Label", label);
            tag.put("Store", store.save());
            tag.putString("LastText", lastText);
            return tag;
        }

        /**
         * Same layout as save, so load reads both forms; only the store is written in its preview
         * form with the given sample limit.
         */
        public CompoundTag savePreview(int maxSamples) {
            CompoundTag tag = new CompoundTag();
            tag.putString("Id", id);
            tag.putString("Label", label);
            tag.put("Store", store.savePreview(maxSamples));
            tag.putString("LastText", lastText);
            return tag;
        }

        /**
         * Missing keys read as empty strings, and a tag without Store keeps the fresh forPanel
         * store, so even a partial tag yields a usable empty channel.
         */
        public static DataChannel load(CompoundTag tag) {
            String id    = tag.getString("Id");
            String label = tag.getString("Label");
            DataChannel ch = new DataChannel(id, label);
            if (tag.contains("Store")) {
                ch.store = TimeSeriesStore.load(tag.getCompound("Store"));
            }
            ch.lastText = tag.getString("LastText");
            return ch;
        }
    }
}

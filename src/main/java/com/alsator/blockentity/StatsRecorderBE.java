/*
 * Records one time series of float samples from one of three inputs: text pushed by a Display Link
 * (onReceiveData), a stats-link readout reduced to one primary metric (onReceiveAutoData), or the
 * latest sample of the nearest stats display panel, polled every 10 ticks. Every input goes
 * through recordIncomingSample, which appends to the TimeSeriesStore unless paused, updates the
 * source fields and raises needsSync. The server-side tick then refreshes config, scans for
 * panels, flushes the pending sync as one block update, recomputes redstone output and runs the
 * CSV auto-export. Display Link input seen in the last 40 ticks suspends panel scanning. Disk
 * saves carry the full store, client sync only a 180-sample preview.
 */
package com.alsator.blockentity;

import com.alsator.ModConfiguration;
import com.alsator.antenna.AntennaRange;
import com.alsator.antenna.AntennaTier;
import com.alsator.antenna.RangeAttachment;
import com.alsator.data.MemoryCogData;
import com.alsator.data.MetricType;
import com.alsator.data.TimeSeriesStore;
import com.alsator.registry.ModItems;
import com.alsator.util.CsvExporter;
import com.alsator.util.InstrumentSourceHelper;
import com.alsator.util.StatsDisplayChannelHelper;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Block entity for the Stats Recorder with Display Link and nearby-panel capture support.
 */
public class StatsRecorderBE extends BlockEntity implements RangeAttachment {
    /**
     * NBT keys shared by saveAdditional, saveSyncAdditional and loadAdditional; renaming one stops
     * the value from loading out of tags written under the old key.
     */
    private static final String TAG_SOURCE_MODE = "SourceMode";
    private static final String TAG_SOURCE_LABEL = "SourceLabel";
    private static final String TAG_SOURCE_TYPE = "SourceType";
    private static final String TAG_SOURCE_POS = "SourcePos";
    private static final String TAG_BOUND_PANEL_POS = "BoundPanelPos";
    private static final String TAG_BOUND_CHANNEL_ID = "BoundChannelId";
    private static final String TAG_LAST_INPUT_TICK = "LastInputTick";
    private static final String TAG_LAST_LINK_INPUT_TICK = "LastLinkInputTick";
    private static final String TAG_LAST_PANEL_SAMPLE_TICK = "LastPanelSampleTick";

    /**
     * After a Display Link input, panel scans are skipped and the state reads RECORDING while the
     * game-time difference is at most this many ticks.
     */
    private static final int DISPLAY_LINK_PRIORITY_TICKS = 40;
    /**
     * Scans run only on ticks whose game time is a multiple of this value.
     */
    private static final int NEARBY_PANEL_SCAN_INTERVAL_TICKS = 10;
    /**
     * Base scan radius in blocks, widened by the antenna tier through
     * AntennaRange.cappedScanRadius with a cap of 16.
     */
    private static final int NEARBY_PANEL_RANGE = 8;

    /**
     * Computed by getRecorderState for display only; it is never stored.
     */
    private enum RecorderState {
        NO_SOURCE,
        ARMED,
        RECORDING,
        PAUSED
    }

    /**
     * Persisted by name() and restored by byName, so renaming a constant changes what loads from
     * saved tags.
     */
    private enum RecorderSourceMode {
        NO_SOURCE,
        DISPLAY_LINK_TEXT,
        DISPLAY_LINK_STATS_LINK,
        NEARBY_PANEL;

        public boolean isDisplayLink() {
            return this == DISPLAY_LINK_TEXT || this == DISPLAY_LINK_STATS_LINK;
        }

        /**
         * Unlike valueOf this never throws: an empty or unknown name, such as from a tag with no
         * SourceMode, yields NO_SOURCE.
         */
        public static RecorderSourceMode byName(String name) {
            for (RecorderSourceMode value : values()) {
                if (value.name().equals(name)) {
                    return value;
                }
            }
            return NO_SOURCE;
        }
    }

    /**
     * Replaced as a whole by loadAdditional whenever the tag holds a Store compound.
     */
    private TimeSeriesStore store;
    private String lastDisplayText = "";
    /**
     * Set on every client-visible change and cleared by tick, so many changes within one tick cost
     * a single block update.
     */
    private boolean needsSync;

    /**
     * Zero means auto-export is off; it is derived from config by refreshAutoExportSettings.
     */
    private int autoExportIntervalTicks;
    private int ticksSinceLastExport = 0;

    private boolean isRecording = true;
    /**
     * Last power sent to neighbours, compared with a fresh value so neighbours are notified only
     * on change.
     */
    private int cachedRedstonePower = 0;

    private RecorderSourceMode sourceMode = RecorderSourceMode.NO_SOURCE;
    private String sourceLabel = "";
    private String sourceType = "";
    @Nullable
    private BlockPos sourcePos;
    @Nullable
    private BlockPos boundPanelPos;
    private String boundChannelId = "";
    /**
     * Any accepted sample sets lastInputTick, while lastLinkInputTick tracks only Display Link
     * activity for the priority window; lastMirroredPanelSampleTick holds the panel sample tick
     * already copied, to avoid copying it twice.
     */
    private long lastInputTick;
    private long lastLinkInputTick;
    private long lastMirroredPanelSampleTick;
    private AntennaTier antennaTier = AntennaTier.NONE;

    public StatsRecorderBE(BlockEntityType<?> type, BlockPos pos, BlockState blockState) {
        super(type, pos, blockState);
        this.store = TimeSeriesStore.forRecorder();
        // The interval is read straight away so it is known before the first tick.
        refreshAutoExportSettings();
    }

    /**
     * The pushed label also serves as display text, and an empty label becomes the metric's
     * display name for the source label. sourceType and sourcePos keep their current values
     * because this path gets none.
     */
    public void onReceiveData(float value, MetricType type, String sourceLabel) {
        recordIncomingSample(
                value,
                type,
                sourceLabel,
                sourceLabel.isEmpty() ? type.getDisplayName() : sourceLabel,
                this.sourceType,
                this.sourcePos,
                RecorderSourceMode.DISPLAY_LINK_TEXT
        );
    }

    /**
     * When the readout has no metrics, nothing is recorded, but the recorder still switches to
     * stats-link mode and restarts the link priority window, so panel capture stays suspended.
     */
    public void onReceiveAutoData(BlockPos sourcePos, String sourceType, InstrumentSourceHelper.SourceReadout readout) {
        InstrumentSourceHelper.MetricSample primary = choosePrimaryMetric(readout);
        if (primary == null) {
            markDisplayLinkSource(sourceType, sourcePos, sourceType);
            return;
        }

        String sourceLabel = buildSourceLabel(sourceType, primary.label());
        recordIncomingSample(
                primary.value(),
                primary.type(),
                primary.label(),
                sourceLabel,
                sourceType,
                sourcePos,
                RecorderSourceMode.DISPLAY_LINK_STATS_LINK
        );
    }

    /**
     * Config is refreshed first, so a changed interval resets the export counter before it is
     * checked, and panel capture runs before the sync flush so its changes go out in the same
     * tick.
     */
    public void tick() {
        if (level == null || level.isClientSide) {
            return;
        }

        refreshAutoExportSettings();
        tickNearbyPanelCapture(level.getGameTime());

        if (needsSync) {
            needsSync = false;
            // Flag 3 both notifies neighbours and sends the update packet to clients.
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
        }

        // A paused recorder always outputs 0, whatever calculateRedstonePower would give.
        int newPower = isRecording ? calculateRedstonePower() : 0;
        if (newPower != cachedRedstonePower) {
            cachedRedstonePower = newPower;
            level.updateNeighborsAt(worldPosition, getBlockState().getBlock());
        }

        // The counter only advances while recording with data. With 5 minutes configured the
        // interval is 6000, so the export fires on the 6000th counted tick and the counter
        // restarts at 0.
        if (isRecording && autoExportIntervalTicks > 0 && store.getSampleCount() > 0) {
            ticksSinceLastExport++;
            if (ticksSinceLastExport >= autoExportIntervalTicks) {
                ticksSinceLastExport = 0;
                CsvExporter.export(store, worldPosition);
            }
        }
    }

    /**
     * An empty hand shows the status line in the action bar, a Memory Cog receives a snapshot, and
     * any other item does nothing. A cog that already holds data is refused rather than
     * overwritten.
     */
    public void onPlayerInteract(ServerPlayer player, InteractionHand hand) {
        ItemStack held = player.getItemInHand(hand);

        if (held.isEmpty()) {
            player.displayClientMessage(Component.literal(getStatusLine()), true);
            return;
        }

        if (!held.is((Item) ModItems.MEMORY_COG.get())) {
            return;
        }

        if (store.getSampleCount() == 0) {
            player.displayClientMessage(
                    Component.translatable("message.create_stats.stats_recorder.no_data")
                            .withStyle(ChatFormatting.RED),
                    true
            );
            return;
        }

        if (MemoryCogData.hasData(held)) {
            player.displayClientMessage(
                    Component.translatable("message.create_stats.stats_recorder.memory_cog_full")
                            .withStyle(ChatFormatting.RED),
                    true
            );
            return;
        }

        MemoryCogData.writeToStack(held, store, createSnapshotMetadata());
        // The stack was changed in place, so the inventory is marked changed for it to be saved
        // and synced.
        player.getInventory().setChanged();

        player.displayClientMessage(
                Component.translatable("message.create_stats.stats_recorder.write_success", store.getSampleCount())
                        .withStyle(ChatFormatting.GREEN),
                true
        );

        setChanged();
    }

    public TimeSeriesStore getStore() {
        return store;
    }

    public boolean isRecording() {
        return isRecording;
    }

    /**
     * Setting the current value does nothing. Any change restarts the export counter, so after
     * resuming a full interval passes before the next export. On the client only the flag and
     * counter change.
     */
    public void setRecording(boolean recording) {
        if (isRecording == recording) {
            return;
        }

        isRecording = recording;
        ticksSinceLastExport = 0;
        setChanged();
        needsSync = true;

        if (level == null || level.isClientSide) {
            return;
        }

        // Neighbours and clients are updated at once instead of waiting for tick; needsSync is
        // also set, so the next tick sends one more update.
        int newPower = calculateRedstonePower();
        if (newPower != cachedRedstonePower) {
            cachedRedstonePower = newPower;
            level.updateNeighborsAt(worldPosition, getBlockState().getBlock());
        }

        level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
    }

    public String getLastDisplayText() {
        return lastDisplayText;
    }

    public String getSourceLabel() {
        return sourceLabel;
    }

    @Override
    public AntennaTier getAntennaTier() {
        return antennaTier;
    }

    @Override
    public void setAntennaTier(AntennaTier antennaTier) {
        // Null becomes NONE, so saveAdditional can always call name() on the field.
        AntennaTier newTier = antennaTier == null ? AntennaTier.NONE : antennaTier;
        if (this.antennaTier == newTier) {
            return;
        }
        this.antennaTier = newTier;
        this.needsSync = true;
        setChanged();
        if (level != null) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
        }
    }

    public String getSourceType() {
        return sourceType;
    }

    public String getStateDisplayName() {
        // Without a level, state is judged at game time 0.
        return switch (getRecorderState(level != null ? level.getGameTime() : 0L)) {
            case NO_SOURCE -> Component.translatable("block.create_stats.stats_recorder.state.no_source").getString();
            case ARMED -> Component.translatable("block.create_stats.stats_recorder.state.armed").getString();
            case RECORDING -> Component.translatable("block.create_stats.stats_recorder.state.recording").getString();
            case PAUSED -> Component.translatable("block.create_stats.stats_recorder.state.paused").getString();
        };
    }

    /**
     * The source label wins, then a generic nearby-panel text when a panel is bound, then the
     * no-source text.
     */
    public String getSourceSummary() {
        if (!sourceLabel.isEmpty()) {
            return sourceLabel;
        }
        if (boundPanelPos != null) {
            return Component.translatable("block.create_stats.stats_recorder.source.nearby_panel").getString();
        }
        return Component.translatable("block.create_stats.stats_recorder.state.no_source").getString();
    }

    public int getRedstonePower() {
        return cachedRedstonePower;
    }

    /**
     * The latest value is mapped linearly onto 0..15 between the recorded min and max. Example:
     * min 10, max 30, latest 25 gives 15 × 0.75 = 11.25, rounded to 11. A flat series has range 0
     * and gives 1 when the value is positive, otherwise 0.
     */
    public int getAnalogOutputSignal() {
        if (store.getSampleCount() == 0) {
            return 0;
        }

        float latest = store.getLatestValue();
        float min = store.getMin();
        float max = store.getMax();

        float range = max - min;
        if (range <= 0) {
            return latest > 0 ? 1 : 0;
        }

        float normalized = (latest - min) / range;
        return Math.min(15, Math.max(0, Math.round(normalized * 15)));
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.put("Store", store.save());
        tag.putString("LastText", lastDisplayText);
        tag.putBoolean("Recording", isRecording);
        tag.putInt("CachedRedstonePower", cachedRedstonePower);
        tag.putString(TAG_SOURCE_MODE, sourceMode.name());
        tag.putString(TAG_SOURCE_LABEL, sourceLabel);
        tag.putString(TAG_SOURCE_TYPE, sourceType);
        if (sourcePos != null) {
            tag.putLong(TAG_SOURCE_POS, sourcePos.asLong());
        }
        if (boundPanelPos != null) {
            tag.putLong(TAG_BOUND_PANEL_POS, boundPanelPos.asLong());
        }
        tag.putString(TAG_BOUND_CHANNEL_ID, boundChannelId);
        tag.putLong(TAG_LAST_INPUT_TICK, lastInputTick);
        tag.putLong(TAG_LAST_LINK_INPUT_TICK, lastLinkInputTick);
        tag.putLong(TAG_LAST_PANEL_SAMPLE_TICK, lastMirroredPanelSampleTick);
        tag.putString("AntennaTier", antennaTier.name());
    }

    /**
     * Mirrors saveAdditional except that the store is trimmed to a 180-sample preview to keep sync
     * data small. Both methods write the same keys, so a field added to one must be added to the
     * other.
     */
    private void saveSyncAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.put("Store", store.savePreview(180));
        tag.putString("LastText", lastDisplayText);
        tag.putBoolean("Recording", isRecording);
        tag.putInt("CachedRedstonePower", cachedRedstonePower);
        tag.putString(TAG_SOURCE_MODE, sourceMode.name());
        tag.putString(TAG_SOURCE_LABEL, sourceLabel);
        tag.putString(TAG_SOURCE_TYPE, sourceType);
        if (sourcePos != null) {
            tag.putLong(TAG_SOURCE_POS, sourcePos.asLong());
        }
        if (boundPanelPos != null) {
            tag.putLong(TAG_BOUND_PANEL_POS, boundPanelPos.asLong());
        }
        tag.putString(TAG_BOUND_CHANNEL_ID, boundChannelId);
        tag.putLong(TAG_LAST_INPUT_TICK, lastInputTick);
        tag.putLong(TAG_LAST_LINK_INPUT_TICK, lastLinkInputTick);
        tag.putLong(TAG_LAST_PANEL_SAMPLE_TICK, lastMirroredPanelSampleTick);
        tag.putString("AntennaTier", antennaTier.name());
    }

    @Override
    public void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        if (tag.contains("Store")) {
            store = TimeSeriesStore.load(tag.getCompound("Store"));
        }
        lastDisplayText = tag.getString("LastText");
        // An absent flag counts as true, matching the field's default.
        isRecording = !tag.contains("Recording") || tag.getBoolean("Recording");
        cachedRedstonePower = tag.getInt("CachedRedstonePower");
        sourceLabel = tag.getString(TAG_SOURCE_LABEL);
        sourceType = tag.getString(TAG_SOURCE_TYPE);
        sourcePos = tag.contains(TAG_SOURCE_POS) ? BlockPos.of(tag.getLong(TAG_SOURCE_POS)) : null;
        boundPanelPos = tag.contains(TAG_BOUND_PANEL_POS) ? BlockPos.of(tag.getLong(TAG_BOUND_PANEL_POS)) : null;
        boundChannelId = tag.getString(TAG_BOUND_CHANNEL_ID);
        lastInputTick = tag.getLong(TAG_LAST_INPUT_TICK);
        lastLinkInputTick = tag.getLong(TAG_LAST_LINK_INPUT_TICK);
        lastMirroredPanelSampleTick = tag.getLong(TAG_LAST_PANEL_SAMPLE_TICK);
        sourceMode = RecorderSourceMode.byName(tag.getString(TAG_SOURCE_MODE));
        antennaTier = AntennaTier.byName(tag.getString("AntennaTier"));
        // Re-derives the interval from current config; the export counter is not saved, so it
        // restarts after loading only if the interval changed.
        refreshAutoExportSettings();
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = super.getUpdateTag(registries);
        saveSyncAdditional(tag, registries);
        return tag;
    }

    @Nullable
    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    /**
     * Runs every tick, so config changes apply without reloading. Disabled export or non-positive
     * minutes give 0; 5 minutes gives 5 × 1200 = 6000 ticks. Only a real change resets the
     * counter.
     */
    private void refreshAutoExportSettings() {
        boolean enabled = ModConfiguration.COMMON.enableCsvExport.get();
        int minutes = ModConfiguration.COMMON.csvAutoExportIntervalMinutes.get();
        // 1200 ticks per minute
        int nextInterval = enabled ? Math.max(0, minutes * 1200) : 0;
        if (nextInterval != autoExportIntervalTicks) {
            autoExportIntervalTicks = nextInterval;
            ticksSinceLastExport = 0;
        }
    }

    /**
     * Steps: skip off-interval ticks and active Display Link priority; with no panel, drop the
     * binding; otherwise rebind when the panel or channel changed, show a waiting label while the
     * channel is missing or empty, and copy the latest sample only when its tick is new.
     */
    private void tickNearbyPanelCapture(long gameTime) {
        if (gameTime % NEARBY_PANEL_SCAN_INTERVAL_TICKS != 0) {
            return;
        }
        if (isDisplayLinkPriorityActive(gameTime)) {
            return;
        }

        StatsDisplayPanelBE panel = findNearestPanel();
        if (panel == null) {
            // Acts only when there is something to clear, so repeated empty scans cause no sync.
            // Label, type and position are cleared even if the mode is a Display Link mode whose
            // window has ended.
            if (boundPanelPos != null || sourceMode == RecorderSourceMode.NEARBY_PANEL) {
                boundPanelPos = null;
                boundChannelId = "";
                lastMirroredPanelSampleTick = 0;
                if (sourceMode == RecorderSourceMode.NEARBY_PANEL) {
                    sourceMode = RecorderSourceMode.NO_SOURCE;
                }
                sourceLabel = "";
                sourceType = "";
                sourcePos = null;
                needsSync = true;
                setChanged();
            }
            return;
        }

        StatsDisplayPanelBE.DataChannel channel = StatsDisplayChannelHelper.selectPrimaryChannel(panel);
        BlockPos panelPos = panel.getBlockPos();
        // With no channel the id is empty, so losing the channel also counts as a rebind.
        String channelId = channel != null ? channel.getId() : "";

        if (!panelPos.equals(boundPanelPos) || !channelId.equals(boundChannelId)) {
            boundPanelPos = panelPos;
            boundChannelId = channelId;
            needsSync = true;
            setChanged();
        }

        if (channel == null || channel.getStore().getSampleCount() == 0) {
            String waitingLabel = Component.translatable("block.create_stats.stats_recorder.source.nearby_panel_waiting").getString();
            // Writes only when something differs, so an idle panel does not trigger a sync on
            // every scan.
            if (sourceMode != RecorderSourceMode.NEARBY_PANEL || !waitingLabel.equals(sourceLabel)
                    || !panel.getSourceType().equals(sourceType) || !panelPos.equals(sourcePos)) {
                sourceMode = RecorderSourceMode.NEARBY_PANEL;
                sourceLabel = waitingLabel;
                sourceType = panel.getSourceType();
                sourcePos = panelPos;
                needsSync = true;
                setChanged();
            }
            return;
        }

        TimeSeriesStore sourceStore = channel.getStore();
        long latestSampleTick = sourceStore.getLastSampleTick();
        // A non-positive tick means the panel store has no timed sample yet, and an equal tick
        // means that sample was already copied; without this check the same value would be
        // re-added every 10 ticks.
        if (latestSampleTick <= 0 || latestSampleTick == lastMirroredPanelSampleTick) {
            return;
        }

        lastMirroredPanelSampleTick = latestSampleTick;
        // The channel label stands in as display text when the channel has no text.
        String displayText = channel.getLastText().isEmpty() ? channel.getLabel() : channel.getLastText();
        recordIncomingSample(
                sourceStore.getLatestValue(),
                sourceStore.getMetricType(),
                displayText,
                channel.getLabel(),
                panel.getSourceType(),
                panelPos,
                RecorderSourceMode.NEARBY_PANEL
        );
    }

    @Nullable
    private StatsDisplayPanelBE findNearestPanel() {
        if (level == null) {
            return null;
        }

        StatsDisplayPanelBE best = null;
        double bestDistanceSqr = Double.MAX_VALUE;
        Set<BlockPos> seenControllers = new HashSet<>();
        BlockPos.MutableBlockPos scanPos = new BlockPos.MutableBlockPos();
        int scanRange = AntennaRange.cappedScanRadius(NEARBY_PANEL_RANGE, antennaTier, 16);

        for (int x = -scanRange; x <= scanRange; x++) {
            for (int y = -scanRange; y <= scanRange; y++) {
                for (int z = -scanRange; z <= scanRange; z++) {
                    scanPos.set(worldPosition.getX() + x, worldPosition.getY() + y, worldPosition.getZ() + z);
                    if (!(level.getBlockEntity(scanPos) instanceof StatsDisplayPanelBE panel)) {
                        continue;
                    }

                    StatsDisplayPanelBE controller = panel.getControllerBE();
                    if (!seenControllers.add(controller.getBlockPos())) {
                        continue;
                    }

                    double distanceSqr = getNearestPanelDistanceSqr(controller);
                    if (distanceSqr < bestDistanceSqr) {
                        bestDistanceSqr = distanceSqr;
                        best = controller;
                    }
                }
            }
        }

        return best;
    }

    /**
     * Takes the squared distance from this block's centre to the nearest member's centre, so a
     * large panel with a near edge beats a smaller one whose controller is closer. A controller
     * with no members gives MAX_VALUE and is never chosen.
     */
    private double getNearestPanelDistanceSqr(StatsDisplayPanelBE controller) {
        double centerX = worldPosition.getX() + 0.5D;
        double centerY = worldPosition.getY() + 0.5D;
        double centerZ = worldPosition.getZ() + 0.5D;
        double bestDistanceSqr = Double.MAX_VALUE;

        for (BlockPos memberPos : controller.getMultiblockMembers()) {
            double dx = centerX - (memberPos.getX() + 0.5D);
            double dy = centerY - (memberPos.getY() + 0.5D);
            double dz = centerZ - (memberPos.getZ() + 0.5D);
            bestDistanceSqr = Math.min(bestDistanceSqr, dx * dx + dy * dy + dz * dz);
        }

        return bestDistanceSqr;
    }

    /**
     * Example: link input at tick 1000. Scans at 1010 to 1040 are skipped, since 1040 − 1000 = 40
     * is not above 40, and scanning resumes at 1050. Nearby-panel mode never holds priority.
     */
    private boolean isDisplayLinkPriorityActive(long gameTime) {
        return sourceMode.isDisplayLink() && gameTime - lastLinkInputTick <= DISPLAY_LINK_PRIORITY_TICKS;
    }

    /**
     * All inputs end here. While paused, only the source fields change: no sample is stored, and
     * the display text and input ticks stay as they were, so a paused link does not renew its
     * priority window.
     */
    private void recordIncomingSample(
            float value,
            MetricType type,
            String displayText,
            String sourceLabel,
            String sourceType,
            @Nullable BlockPos sourcePos,
            RecorderSourceMode incomingMode
    ) {
        if (!isRecording) {
            sourceMode = incomingMode;
            this.sourceLabel = sourceLabel;
            this.sourceType = sourceType != null ? sourceType : "";
            this.sourcePos = sourcePos;
            needsSync = true;
            setChanged();
            return;
        }

        // GENERIC never overrides the store's type; a different specific type switches it before
        // the sample is added.
        if (type != MetricType.GENERIC && store.getMetricType() != type) {
            store.setMetricType(type);
        }

        long gameTime = level != null ? level.getGameTime() : 0L;
        store.addSample(value, gameTime);
        lastDisplayText = displayText;
        sourceMode = incomingMode;
        this.sourceLabel = sourceLabel != null ? sourceLabel : "";
        this.sourceType = sourceType != null ? sourceType : "";
        this.sourcePos = sourcePos;
        lastInputTick = gameTime;
        // Only Display Link inputs renew the priority window; panel samples update lastInputTick
        // alone.
        if (incomingMode.isDisplayLink()) {
            lastLinkInputTick = gameTime;
        }

        needsSync = true;
        setChanged();
    }

    /**
     * Claims Display Link mode and restarts the priority window without recording a sample or
     * touching lastInputTick.
     */
    private void markDisplayLinkSource(String sourceType, @Nullable BlockPos sourcePos, String defaultLabel) {
        sourceMode = RecorderSourceMode.DISPLAY_LINK_STATS_LINK;
        this.sourceType = sourceType != null ? sourceType : "";
        this.sourcePos = sourcePos;
        this.sourceLabel = defaultLabel != null ? defaultLabel : "";
        this.lastLinkInputTick = level != null ? level.getGameTime() : 0L;
        needsSync = true;
        setChanged();
    }

    @Nullable
    private InstrumentSourceHelper.MetricSample choosePrimaryMetric(InstrumentSourceHelper.SourceReadout readout) {
        if (readout.metrics().isEmpty()) {
            return null;
        }

        String[] preferredKeys = switch (readout.sourceKind()) {
            case KINETIC_STRESS -> new String[] {"stress_pct", "stress_su", "remaining_su", "rpm"};
            case KINETIC_SPEED -> new String[] {"rpm", "abs_rpm", "running"};
            case ITEM_STORAGE -> new String[] {"fill_pct", "total_items", "item_capacity"};
            case FLUID_STORAGE -> new String[] {"fill_pct", "fluid_amount", "tank_capacity"};
            case ENERGY_STORAGE -> new String[] {"energy_fill_pct", "energy_stored", "energy_net_rate", "energy_output_rate", "energy_input_rate", "energy_capacity"};
            case POWER_GRID -> new String[] {"energy_fill_pct", "network_pushed", "network_pulled", "network_demand", "energy_shortfall", "network_buffer"};
            case BOILER -> new String[] {"boiler_gauge", "heat_pct", "fluid_amount"};
            default -> new String[] {"value", "fill_pct", "rpm", "stress_pct"};
        };

        for (String key : preferredKeys) {
            InstrumentSourceHelper.MetricSample sample = readout.metrics().get(key);
            if (sample != null) {
                return sample;
            }
        }

        return readout.metrics().values().iterator().next();
    }

    /**
     * Examples: ("Tank", "Fill") gives "Tank - Fill", ("", "rpm") gives "rpm", and ("Tank",
     * "Tank") gives "Tank".
     */
    private String buildSourceLabel(String sourceType, String metricLabel) {
        if (sourceType == null || sourceType.isEmpty()) {
            return metricLabel;
        }
        if (metricLabel == null || metricLabel.isEmpty() || metricLabel.equals(sourceType)) {
            return sourceType;
        }
        return sourceType + " - " + metricLabel;
    }

    /**
     * Full strength while recording with at least one sample, otherwise 0; unlike
     * getAnalogOutputSignal it does not follow the value.
     */
    private int calculateRedstonePower() {
        if (!isRecording || store.getSampleCount() == 0) {
            return 0;
        }
        return 15;
    }

    private String getStatusLine() {
        // Ticks are divided by 1200 into whole minutes, so 6000 shows as 5.
        String csvLabel = autoExportIntervalTicks > 0
                ? Component.translatable("block.create_stats.stats_recorder.csv_on", Math.max(1, autoExportIntervalTicks / 1200)).getString()
                : Component.translatable("block.create_stats.stats_recorder.csv_off").getString();
        return String.format(
                "%s %s | %d %s | %s | %s",
                Component.translatable("block.create_stats.stats_recorder").getString(),
                store.getMetricType().getDisplayName(),
                store.getSampleCount(),
                Component.translatable("block.create_stats.stats_recorder.samples").getString(),
                getStateDisplayName(),
                csvLabel + " | " + getSourceSummary()
        );
    }

    /**
     * The order of checks matters. Paused beats everything, and a fresh link input means RECORDING
     * even with no panel. Without a bound panel or panel mode the state is NO_SOURCE, which
     * includes a link whose window has ended. Panel mode reads RECORDING while the last input is
     * within twice the store's sample interval (20 gives 40 ticks), otherwise ARMED.
     */
    private RecorderState getRecorderState(long gameTime) {
        if (!isRecording) {
            return RecorderState.PAUSED;
        }

        if (isDisplayLinkPriorityActive(gameTime)) {
            return RecorderState.RECORDING;
        }

        if (boundPanelPos == null && sourceMode != RecorderSourceMode.NEARBY_PANEL) {
            return RecorderState.NO_SOURCE;
        }

        if (lastInputTick > 0 && gameTime - lastInputTick <= store.getSampleIntervalTicks() * 2L && sourceMode == RecorderSourceMode.NEARBY_PANEL) {
            return RecorderState.RECORDING;
        }

        return RecorderState.ARMED;
    }

    private MemoryCogData.SnapshotMetadata createSnapshotMetadata() {
        String dimensionId = "";
        if (level != null) {
            ResourceLocation dimensionLocation = level.dimension().location();
            dimensionId = dimensionLocation != null ? dimensionLocation.toString() : "";
        }

        // With no source position, the recorder's own position is stored instead; without a level
        // the dimension id is empty and the game time 0.
        return new MemoryCogData.SnapshotMetadata(
                1,
                getSourceSummary(),
                sourceType,
                dimensionId,
                sourcePos != null ? sourcePos : worldPosition,
                level != null ? level.getGameTime() : 0L,
                lastDisplayText
        );
    }
}

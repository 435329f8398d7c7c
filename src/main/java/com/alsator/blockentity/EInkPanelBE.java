/*
 * Server-side block entity that keeps up to 24 labelled readings from a data source and shows one
 * selected reading at a time. Readings arrive as a whole map through replaceAutoData, as one
 * numbered line through acceptTextLine, or as one stream through onAutoData. Each path builds a
 * new list and hands it to applyReadings, which swaps it in, stamps the game tick for staleness
 * and marks a client sync. syncToClient only sets a flag, and tick sends the block update later.
 * Clients receive the NBT written by saveAdditional and load it through loadAdditional.
 */
package com.alsator.blockentity;

import com.alsator.data.MetricType;
import com.alsator.renderer.EInkPanelTextureManager;
import com.alsator.util.InstrumentSourceHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class EInkPanelBE extends BlockEntity implements IAutoDataReceiver {

    private static final int STALE_AFTER_TICKS = 200; // 10 seconds
    private static final int MAX_READINGS = 24;

    /**
     * The id tells entries apart: "line" plus a number for text lines, or the stream id otherwise.
     * Record equality compares all four components, which applyReadings uses to detect change.
     */
    public record Reading(String id, String label, float value, MetricType type) {}

    private final List<Reading> readings = new ArrayList<>();
    private String sourceType = "";
    private int selected = 0;
    /**
     * Long.MIN_VALUE means no data has arrived yet. The field is not saved, so a loaded panel
     * reads as stale until fresh data comes in.
     */
    private long lastDataTick = Long.MIN_VALUE;
    private boolean syncPending = false;
    /**
     * Stays null until a source is registered, data arrives, or a saved position is loaded.
     */
    @Nullable private BlockPos sourcePos;

    public EInkPanelBE(BlockEntityType<?> type,
                       BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        // Textures exist only on the client, so they are freed only there.
        if (level != null && level.isClientSide()) {
            EInkPanelTextureManager.disposeFor(worldPosition);
        }
    }

    public void replaceAutoData(BlockPos newSourcePos, String newSourceType,
                                Map<String, InstrumentSourceHelper.MetricSample> samples) {
        // Server only. It keeps the first 24 entries in the map's iteration order and drops the
        // rest. An empty map returns before touching anything, so the old readings and source stay
        // in place and eventually go stale.
        if (level == null || level.isClientSide()) return;
        List<Reading> incoming = new ArrayList<>();
        for (var entry : samples.entrySet()) {
            if (incoming.size() >= MAX_READINGS) break;
            InstrumentSourceHelper.MetricSample sample = entry.getValue();
            incoming.add(new Reading(entry.getKey(), sample.label(), sample.value(), sample.type()));
        }
        if (incoming.isEmpty()) {
            return;
        }
        this.sourcePos = newSourcePos;
        this.sourceType = newSourceType == null ? "" : newSourceType;
        applyReadings(incoming);
    }

    public void acceptTextLine(int line, String label, float value, MetricType type, String newSourceType) {
        if (level == null || level.isClientSide()) return;
        String id = "line" + line;
        // A blank label falls back to the source type string, which may itself be null.
        // saveAdditional writes a null label as an empty string.
        String displayLabel = (label == null || label.isBlank())
                ? (newSourceType)
                : trimLabel(label);

        // Works on a copy so applyReadings can compare the old list with the new one.
        List<Reading> copy = new ArrayList<>(readings);
        int index = -1;
        for (int i = 0; i < copy.size(); i++) {
            if (copy.get(i).id().equals(id)) {
                index = i;
                break;
            }
        }
        Reading updated = new Reading(id, displayLabel, value, type);
        if (index >= 0) {
            copy.set(index, updated);
        } else {
            // New ids are refused once 24 are held, and sourceType is then left unchanged.
            // Existing ids still update.
            if (copy.size() >= MAX_READINGS) {
                return;
            }
            copy.add(updated);
        }
        this.sourceType = newSourceType == null ? "" : newSourceType;
        applyReadings(copy);
    }

    @Override
    public void onAutoData(BlockPos newSourcePos, String newSourceType,
                           String streamId, String label, float value, MetricType type) {
        if (level == null || level.isClientSide()) return;
        // The source position and type change before the capacity check, so they are updated even
        // when the reading is dropped.
        this.sourcePos = newSourcePos;
        this.sourceType = newSourceType == null ? "" : newSourceType;
        List<Reading> copy = new ArrayList<>(readings);
        int index = -1;
        for (int i = 0; i < copy.size(); i++) {
            if (copy.get(i).id().equals(streamId)) {
                index = i;
                break;
            }
        }
        Reading updated = new Reading(streamId, label, value, type);
        if (index >= 0) {
            copy.set(index, updated);
        } else {
            if (copy.size() >= MAX_READINGS) {
                return;
            }
            copy.add(updated);
        }
        applyReadings(copy);
    }

    @Override
    public void setSourceType(String newSourceType) {
        this.sourceType = newSourceType == null ? "" : newSourceType;
    }

    @Override
    public SourceConfig registerOrUpdateSource(BlockPos newSourcePos, String newSourceType) {
        this.sourcePos = newSourcePos;
        this.sourceType = newSourceType == null ? "" : newSourceType;
        // The id is built from the packed source position, so the same position always gives the
        // same id.
        SourceConfig config = new SourceConfig("eink_" + newSourcePos.asLong(),
                newSourcePos, sourceType);
        if (level != null) {
            config.setLastDataTick(level.getGameTime());
        }
        return config;
    }

    private void applyReadings(List<Reading> incoming) {
        // The comparison must run before the list is cleared. Unchanged data still refreshes
        // lastDataTick and calls setChanged, but does not schedule a client sync.
        boolean changed = !incoming.equals(readings);
        readings.clear();
        readings.addAll(incoming);
        // Resets the selection when the list shrinks: selection 5 with 3 readings becomes 0.
        if (selected >= readings.size()) selected = 0;
        lastDataTick = level == null ? Long.MIN_VALUE : level.getGameTime();
        if (changed) {
            syncToClient();
        } else {
            setChanged();
        }
    }

    public boolean cycleMetric() {
        // With fewer than two readings there is nothing to cycle. With three readings, selection 2
        // wraps to 0.
        if (readings.size() < 2) return false;
        selected = (selected + 1) % readings.size();
        syncToClient();
        return true;
    }

    @Nullable
    public Reading selectedReading() {
        return (selected >= 0 && selected < readings.size()) ? readings.get(selected) : null;
    }

    public int readingCount() { return readings.size(); }
    public int selectedIndex() { return selected; }
    public String getSourceType() { return sourceType; }

    /**
     * The comparison is strict, so data exactly 200 ticks old still counts as fresh.
     */
    public boolean isStale() {
        if (level == null || lastDataTick == Long.MIN_VALUE) return true;
        return level.getGameTime() - lastDataTick > STALE_AFTER_TICKS;
    }

    private static String trimLabel(String raw) {
        // Strips section-sign formatting codes, keeps the text before a colon that is not the
        // first character, and cuts the result to 24 characters. For example, "§aStress: 50%"
        // becomes "Stress".
        String clean = raw.replaceAll("§[0-9a-fk-or]", "").trim();
        int colon = clean.indexOf(':');
        if (colon > 0) {
            clean = clean.substring(0, colon).trim();
        }
        if (clean.length() > 24) {
            clean = clean.substring(0, 24);
        }
        return clean;
    }

    public void tick() {
        if (syncPending && level != null) {
            // Clears the flag before sending, so several changes within one tick produce a single
            // block update.
            syncPending = false;
            // Flag value 3 notifies neighbours and sends the update to clients.
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
        }
    }

    private void syncToClient() {
        // Marks the block for saving right away, while the network update waits for tick.
        setChanged();
        syncPending = true;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putString("SourceType", sourceType);
        tag.putInt("Selected", selected);
        if (sourcePos != null) tag.putLong("SourcePos", sourcePos.asLong());
        ListTag list = new ListTag();
        for (Reading reading : readings) {
            CompoundTag entry = new CompoundTag();
            entry.putString("Id", reading.id());
            entry.putString("Label", reading.label() == null ? "" : reading.label());
            entry.putFloat("Value", reading.value());
            // A null type is stored as GENERIC, so it loads back as GENERIC.
            MetricType type = reading.type() == null ? MetricType.GENERIC : reading.type();
            entry.putString("Type", type.name());
            list.add(entry);
        }
        tag.put("Readings", list);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        sourceType = tag.getString("SourceType");
        selected = tag.getInt("Selected");
        sourcePos = tag.contains("SourcePos") ? BlockPos.of(tag.getLong("SourcePos")) : null;
        // Clearing first makes each client update replace the list rather than append to it.
        readings.clear();
        ListTag list = tag.getList("Readings", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            readings.add(new Reading(
                    entry.getString("Id"),
                    entry.getString("Label"),
                    entry.getFloat("Value"),
                    parseType(entry.getString("Type"))));
        }
        // Clamps a saved selection that is beyond the loaded list.
        if (selected >= readings.size()) selected = 0;
    }

    /**
     * Unknown type names load as GENERIC instead of failing the whole load.
     */
    private static MetricType parseType(String raw) {
        try {
            return MetricType.valueOf(raw);
        } catch (IllegalArgumentException ignored) {
            return MetricType.GENERIC;
        }
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Sends the full saved state, so a newly loaded client chunk gets the readings.
        CompoundTag tag = super.getUpdateTag(registries);
        saveAdditional(tag, registries);
        return tag;
    }

    @Override
    @Nullable
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public void onDataPacket(Connection connection, ClientboundBlockEntityDataPacket packet,
                             HolderLookup.Provider registries) {
        CompoundTag tag = packet.getTag();
        // A packet without a tag is ignored.
        if (tag != null) {
            handleUpdateTag(tag, registries);
        }
    }

    @Override
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        // Both the initial chunk tag and update packets go through loadAdditional, so client and
        // server parse the same format.
        loadAdditional(tag, registries);
    }
}

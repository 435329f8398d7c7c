/*
 * Reads a Refined Storage network block entity through the compat helper and pushes its values to
 * a panel as auto-data channels. The panel overload registers a source, feeds the panel's
 * RsNetworkState history, emits the scalar and per-item channels, and then zeroes item channels
 * whose items are no longer listed. The receiver overload emits only the scalars. Both return
 * false and leave the panel untouched when the compat layer is unavailable or the block entity is
 * not a network.
 */
package com.alsator.rs;

import com.alsator.blockentity.IAutoDataReceiver;
import com.alsator.blockentity.SourceConfig;
import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.compat.RefinedStorageCompat;
import com.alsator.compat.RefinedStorageCompatHelper;
import com.alsator.data.MetricType;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

public final class RsLinkReader {

    /**
     * Upper limit on per-item channels emitted for each read.
     */
    private static final int CHANNELS_PER_NETWORK = 12;

    private static final String SOURCE_TYPE = "Refined Storage Network";

    private RsLinkReader() {
    }

    public static boolean emit(StatsDisplayPanelBE panel, BlockPos panelPos,
                               @Nullable BlockEntity network) {
        if (!RefinedStorageCompat.isAvailable()
                || !RefinedStorageCompatHelper.isNetworkBlockEntity(network)) {
            return false;
        }
        RefinedStorageCompatHelper.NetworkRead read =
                RefinedStorageCompatHelper.read(network);

        // Registering comes first because its source id is the key for the network state that
        // receives this read.
        SourceConfig source = panel.registerOrUpdateSource(panelPos, SOURCE_TYPE);
        // With no level the history is recorded at tick 0.
        long gameTime = panel.getLevel() != null ? panel.getLevel().getGameTime() : 0L;
        panel.getOrCreateRsNetwork(source.getSourceId()).ingest(read, gameTime);

        emitScalars(panel, panelPos, SOURCE_TYPE, read);
        emitItems(panel, panelPos, SOURCE_TYPE, source, read);
        return true;
    }

    public static boolean emit(IAutoDataReceiver panel, BlockPos panelPos,
                               @Nullable BlockEntity network) {
        if (!RefinedStorageCompat.isAvailable()
                || !RefinedStorageCompatHelper.isNetworkBlockEntity(network)) {
            return false;
        }
        emitScalars(panel, panelPos, SOURCE_TYPE,
                RefinedStorageCompatHelper.read(network));
        return true;
    }

    private static void emitScalars(IAutoDataReceiver panel, BlockPos panelPos,
                                    String sourceType,
                                    RefinedStorageCompatHelper.NetworkRead read) {
        // Every channel below is sent under this source type.
        panel.setSourceType(sourceType);
        panel.onAutoData(panelPos, sourceType, RsChannels.ONLINE, "Network Online",
                read.online() ? 1f : 0f, MetricType.BOOLEAN_FLAG);
        panel.onAutoData(panelPos, sourceType, RsChannels.STORED, "Items Stored",
                clampToFloat(read.itemsStored()), MetricType.ITEM_COUNT);
        panel.onAutoData(panelPos, sourceType, RsChannels.TYPES, "Item Types",
                read.itemTypes(), MetricType.ITEM_COUNT);
        panel.onAutoData(panelPos, sourceType, RsChannels.DISKS, "Storage Sources",
                read.storageCount(), MetricType.ITEM_COUNT);
        panel.onAutoData(panelPos, sourceType, RsChannels.PATTERNS,
                "Autocrafting Patterns", read.patternCount(), MetricType.ITEM_COUNT);

        // Capacity and fill only appear when the network reports a capacity. Fluid channels only
        // appear once any fluid or fluid type exists, and energy channels only appear with a
        // positive energy capacity. A network lacking a feature therefore never gets those
        // channels.
        if (read.hasCapacity()) {
            panel.onAutoData(panelPos, sourceType, RsChannels.CAPACITY, "Item Capacity",
                    clampToFloat(read.itemCapacity()), MetricType.ITEM_COUNT);
            panel.onAutoData(panelPos, sourceType, RsChannels.FILL, "Network Fill %",
                    read.fillPercent(), MetricType.FILL_LEVEL);
        }
        if (read.fluidsStored() > 0 || read.fluidTypes() > 0) {
            panel.onAutoData(panelPos, sourceType, RsChannels.FLUID, "Fluids Stored (mB)",
                    clampToFloat(read.fluidsStored()), MetricType.FLUID_MB);
            panel.onAutoData(panelPos, sourceType, RsChannels.FLUID_TYPES, "Fluid Types",
                    read.fluidTypes(), MetricType.ITEM_COUNT);
        }
        if (read.energyCapacity() > 0) {
            panel.onAutoData(panelPos, sourceType, RsChannels.ENERGY, "Network Energy (FE)",
                    clampToFloat(read.energyStored()), MetricType.ENERGY_FE);
            panel.onAutoData(panelPos, sourceType, RsChannels.ENERGY_PERCENT,
                    "Network Energy %", read.energyPercent(), MetricType.FILL_LEVEL);
        }
    }

    private static void emitItems(StatsDisplayPanelBE panel, BlockPos panelPos,
                                  String sourceType, SourceConfig source,
                                  RefinedStorageCompatHelper.NetworkRead read) {
        Set<String> emitted = new LinkedHashSet<>();
        int count = 0;
        for (RefinedStorageCompatHelper.Entry entry : read.items()) {
            // The check runs before the increment, so the first 12 entries in the read's order are
            // emitted and the 13th stops the loop.
            if (count++ >= CHANNELS_PER_NETWORK) {
                break;
            }
            String metricType = RsChannels.itemMetricId(entry.id());
            emitted.add(metricType);
            panel.onAutoData(panelPos, sourceType, metricType, entry.displayName(),
                    clampToFloat(entry.amount()), MetricType.ITEM_COUNT);
        }

        // This must run after the loop, because emitted has to hold every id sent in this read.
        zeroDeparted(panel, panelPos, sourceType, source, emitted);
    }

    private static void zeroDeparted(StatsDisplayPanelBE panel, BlockPos panelPos,
                                     String sourceType, SourceConfig source,
                                     Set<String> emitted) {
        // Auto channel ids are matched as "src_" + source id + "_auto_" + metric id, and the part
        // after the prefix is the metric id.
        String prefix = "src_" + source.getSourceId() + "_auto_";
        for (StatsDisplayPanelBE.DataChannel channel : new ArrayList<>(
                panel.getChannelsForSource(source.getSourceId()))) {
            String fullId = channel.getId();
            if (fullId == null || !fullId.startsWith(prefix)) {
                continue;
            }
            String metricType = fullId.substring(prefix.length());
            // Only per-item channels that were left out of this read are candidates for zeroing.
            if (!metricType.startsWith(RsChannels.ITEM_PREFIX) || emitted.contains(metricType)) {
                continue;
            }
            // A channel already at 0 or below is skipped, so a departed item gets one zero write
            // rather than one on every read.
            if (channel.getStore().getLatestValue() <= 0) {
                continue;
            }
            panel.onAutoData(panelPos, sourceType, metricType, channel.getLabel(), 0f,
                    MetricType.ITEM_COUNT);
        }
    }

    private static float clampToFloat(long value) {
        // Clamps the value to the range 0..1e12, then widens it to float. A value of -5 becomes 0,
        // and large counts lose their low digits in float.
        return Math.max(0L, Math.min(value, 1_000_000_000_000L));
    }
}

/*
 * Writes every sample of a TimeSeriesStore to a new CSV file under create_stats/exports, which is
 * resolved against the process working directory. The file name carries the recorder's block
 * position and a local timestamp. Each row holds the sample index, the value and the store's
 * metric type name. An I/O failure is logged and not thrown, so callers get no signal of it.
 */
package com.alsator.util;

import com.alsator.CreateStats;
import com.alsator.data.TimeSeriesStore;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import net.minecraft.core.BlockPos;

public class CsvExporter {
    public static void export(TimeSeriesStore store, BlockPos pos) {
        try {
            // createDirectories also succeeds when the folders already exist, so it is safe to
            // call on every export.
            Path dir = Paths.get("create_stats", "exports");
            Files.createDirectories(dir);

            String timestamp = LocalDateTime.now().format(TIMESTAMP_FORMAT);
            // Example: a recorder at (10, 64, -3) gives "recorder_10_64_-3_" followed by the
            // timestamp and ".csv". Negative coordinates keep their minus sign.
            Path file = dir.resolve(String.format("recorder_%d_%d_%d_%s.csv",
                    pos.getX(), pos.getY(), pos.getZ(), timestamp));

            StringBuilder sb = new StringBuilder();
            sb.append("sample_index,value,metric_type\n");

            float[] data = store.getData();
            for (int i = 0; i < data.length; i++) {
                // The metric type is the same for the whole store but is repeated on every row, so
                // each line stands alone.
                sb.append(i).append(",")
                        .append(data[i]).append(",")
                        .append(store.getMetricType().name()).append("\n");
            }

            Files.writeString(file, sb.toString());
            CreateStats.LOGGER.info("Exported {} samples to {}", data.length, file);
        } catch (IOException e) {
            CreateStats.LOGGER.error("Failed to export stats CSV", e);
        }
    }

    /**
     * The formatter is a static field and is set up when the class loads, before export can run,
     * even though it is declared below the method.
     */
    private static final DateTimeFormatter TIMESTAMP_FORMAT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss");
}

/*
 * Keeps a client-side map from pinned train id to an x,z pair, loaded lazily from a text file the
 * first time all() or adopt() runs. adopt() replaces the whole set and marks it dirty. flush()
 * rewrites the file in pin order only when dirty. Both paths cap the set at MAX_PINS, and load
 * skips malformed lines one by one instead of abandoning the file.
 */
package com.alsator.client;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.fml.loading.FMLPaths;

/**
 * Remembers which trains are pinned, on the client. Kept in
 * {@code config/create_stats/train_map_pins.txt}.
 *
 * <p>Each entry stores two coordinates of the pin's last position.
 *
 * <p>A bad or mid-write file keeps what loaded rather than throwing.
 */
@OnlyIn(Dist.CLIENT)
public final class MapPins {

    private MapPins() {}

    private static final Path FILE =
            FMLPaths.CONFIGDIR.get().resolve("create_stats").resolve("train_map_pins.txt");
    /** A ceiling on what one device will pin, so a bad file cannot grow the set without limit. */
    private static final int MAX_PINS = 512;

    /** Insertion-ordered so pins keep the order they were added. */
    private static final Map<UUID, float[]> PINS = new LinkedHashMap<>();
    /**
     * Set at the very start of load, so a failed read is never retried and the set simply stays
     * empty.
     */
    private static boolean loaded;
    private static boolean dirty;

    /** The live pin set: {@code id -> {x, z}}. Never null, safe to iterate. */
    public static Map<UUID, float[]> all() {
        if (!loaded) load();
        return PINS;
    }

    /** Replaces the live set with the given pins. {@code id -> {x, z}}. */
    public static void adopt(Map<UUID, float[]> incoming) {
        // Loading first means a later all() cannot reload the file over the adopted set.
        if (!loaded) load();
        PINS.clear();
        if (incoming != null) {
            for (Map.Entry<UUID, float[]> e : incoming.entrySet()) {
                if (PINS.size() >= MAX_PINS) break;
                if (e.getKey() != null && e.getValue() != null && e.getValue().length >= 2) {
                    // Only the first two values are copied into a fresh array, so extra elements
                    // are dropped and later changes to the caller's arrays do not reach the set.
                    PINS.put(e.getKey(), new float[] {e.getValue()[0], e.getValue()[1]});
                }
            }
        }
        dirty = true;
    }

    /** Writes the pin set if it changed. Lines: {@code <uuid> <x> <z>}, in pin order. */
    public static void flush() {
        if (!dirty) return;
        // Cleared before writing, so a failed write is not retried until the next adopt.
        dirty = false;
        try {
            Files.createDirectories(FILE.getParent());
            List<String> lines = new ArrayList<>(PINS.size());
            for (Map.Entry<UUID, float[]> e : PINS.entrySet()) {
                // Locale.ROOT keeps '.' as the decimal separator so that Float.parseFloat reads it
                // back; 100.5f is written as "100.50".
                lines.add(String.format(Locale.ROOT, "%s %.2f %.2f",
                        e.getKey(), e.getValue()[0], e.getValue()[1]));
            }
            Files.write(FILE, lines);
        } catch (IOException | RuntimeException ignored) {
            // Keeping last session's pins is harmless.
        }
    }

    private static void load() {
        loaded = true;
        PINS.clear();
        try {
            if (!Files.isRegularFile(FILE)) return;
            for (String line : Files.readAllLines(FILE)) {
                // The line is split on single spaces; blank lines, doubled spaces or extra fields
                // give a token count other than 3 and are skipped.
                String[] t = line.trim().split(" ");
                if (t.length != 3) continue;
                try {
                    PINS.put(UUID.fromString(t[0]),
                            new float[] {Float.parseFloat(t[1]), Float.parseFloat(t[2])});
                } catch (IllegalArgumentException skipped) {
                    // A hand-edited line must not drop the rest.
                }
                // The check follows the put, so at most MAX_PINS entries load.
                if (PINS.size() >= MAX_PINS) break;
            }
        } catch (IOException | RuntimeException ignored) {
            // An unreadable file is skipped rather than thrown.
        }
    }
}

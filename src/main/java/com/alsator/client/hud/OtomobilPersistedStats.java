/*
 * Keeps lifetime driving totals (distance, drive time, top speed) in static fields and stores them
 * as a small JSON object in the game's config folder. The first getter or adder call loads the
 * file once and installs a shutdown hook. Adders only mark the state dirty, and saveThrottled,
 * called repeatedly, writes at most every five seconds. saveNow does the actual write and is
 * shared by the throttle and the hook. ensureLoaded and saveNow are synchronized, so the hook
 * thread cannot interleave a write with a load.
 */
package com.alsator.client.hud;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Per-user totals stored under {@code config/create_stats/otomobil_stats.json}.
 * Flushed periodically while driving and on JVM shutdown.
 */
@OnlyIn(Dist.CLIENT)
public final class OtomobilPersistedStats {

    private static final String CONFIG_DIR = "create_stats";
    private static final String FILE_NAME = "otomobil_stats.json";
    /**
     * Five seconds in nanoseconds, compared against System.nanoTime differences.
     */
    private static final long SAVE_THROTTLE_NANOS = 5_000_000_000L;

    private static boolean loaded;
    private static long lastSaveNanos;
    private static boolean dirty;
    private static boolean shutdownHookInstalled;

    private static double totalTripM;
    private static double totalDriveTimeSec;
    private static float topSpeedAllTimeMps;

    private OtomobilPersistedStats() {
    }

    private static synchronized void ensureLoaded() {
        if (loaded) {
            return;
        }
        // Set before reading, so a missing or unreadable file is not retried and the totals simply
        // start from zero.
        loaded = true;
        installShutdownHookOnce();
        Path path = resolvePath();
        if (path == null || !Files.exists(path)) {
            return;
        }
        try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            // Each key is optional. Any parse or type error is swallowed, which can leave keys
            // read before the error in place.
            JsonObject o = JsonParser.parseReader(reader).getAsJsonObject();
            if (o.has("totalTripM")) {
                totalTripM = o.get("totalTripM").getAsDouble();
            }
            if (o.has("totalDriveTimeSec")) {
                totalDriveTimeSec = o.get("totalDriveTimeSec").getAsDouble();
            }
            if (o.has("topSpeedAllTimeMps")) {
                topSpeedAllTimeMps = o.get("topSpeedAllTimeMps").getAsFloat();
            }
        } catch (Exception ignored) {
        }
    }

    private static void installShutdownHookOnce() {
        if (shutdownHookInstalled) {
            return;
        }
        shutdownHookInstalled = true;
        // Flushes unsaved totals when the JVM exits; the flag keeps repeated calls from stacking
        // hooks.
        Runtime.getRuntime().addShutdownHook(new Thread(OtomobilPersistedStats::saveNow, "OtomobilStats-Flush"));
    }

    private static Path resolvePath() {
        try {
            Minecraft mc = Minecraft.getInstance();
            // Returning null makes both load and save skip quietly.
            if (mc == null) {
                return null;
            }
            Path dir = mc.gameDirectory.toPath().resolve("config").resolve(CONFIG_DIR);
            // Creating the directory here means the later writer only has to create the file.
            Files.createDirectories(dir);
            return dir.resolve(FILE_NAME);
        } catch (IOException ignored) {
            return null;
        }
    }

    public static double getTotalTripM() {
        ensureLoaded();
        return totalTripM;
    }

    public static double getTotalDriveTimeSec() {
        ensureLoaded();
        return totalDriveTimeSec;
    }

    public static float getTopSpeedAllTimeMps() {
        ensureLoaded();
        return topSpeedAllTimeMps;
    }

    public static void addTripDistanceM(double meters) {
        // Non-finite, zero and negative increments are ignored, so one bad sample cannot poison
        // the total.
        if (!Double.isFinite(meters) || meters <= 0.0) {
            return;
        }
        ensureLoaded();
        // Capped at 9,999,999,999 so the stored value stays bounded.
        totalTripM = Math.min(9_999_999_999.0, totalTripM + meters);
        dirty = true;
    }

    public static void addDriveTimeSec(double seconds) {
        if (!Double.isFinite(seconds) || seconds <= 0.0) {
            return;
        }
        ensureLoaded();
        totalDriveTimeSec = Math.min(9_999_999_999.0, totalDriveTimeSec + seconds);
        dirty = true;
    }

    public static void recordTopSpeedSample(float topSpeedAllTimeMps) {
        if (!Float.isFinite(topSpeedAllTimeMps) || topSpeedAllTimeMps <= 0.0f) {
            return;
        }
        ensureLoaded();
        // Only a higher sample replaces the record, and only then is a save needed.
        if (topSpeedAllTimeMps > OtomobilPersistedStats.topSpeedAllTimeMps) {
            OtomobilPersistedStats.topSpeedAllTimeMps = topSpeedAllTimeMps;
            dirty = true;
        }
    }

    public static void saveThrottled() {
        if (!dirty) {
            return;
        }
        long now = System.nanoTime();
        // Too soon after the last write. The dirty flag stays set, so a later call still saves.
        if (now - lastSaveNanos < SAVE_THROTTLE_NANOS) {
            return;
        }
        lastSaveNanos = now;
        saveNow();
    }

    public static synchronized void saveNow() {
        // Before a load there is nothing to save, and writing then would replace the file's totals
        // with zeros.
        if (!loaded || !dirty) {
            return;
        }
        Path path = resolvePath();
        if (path == null) {
            return;
        }
        JsonObject o = new JsonObject();
        o.addProperty("totalTripM", totalTripM);
        o.addProperty("totalDriveTimeSec", totalDriveTimeSec);
        o.addProperty("topSpeedAllTimeMps", topSpeedAllTimeMps);
        try (Writer writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
            writer.write(o.toString());
        } catch (IOException ignored) {
            return;
        }
        // Cleared only after a complete write and close, so a failed write is tried again on the
        // next save.
        dirty = false;
    }
}

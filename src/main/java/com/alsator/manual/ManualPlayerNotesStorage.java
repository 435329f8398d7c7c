/*
 * Keeps the player's notes as one string, loaded from the JSON file on the first get and cached in
 * a static field. Each set replaces the cache and rewrites the whole file. Both public methods
 * synchronize on the class, so a load and a save never overlap.
 */
package com.alsator.manual;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;

/**
 * Client-only persistence for the player's field notes, kept as a JSON file in the
 * game's config directory.
 */
public final class ManualPlayerNotesStorage {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String FILE_NAME = "create_stats_manual_notes.json";

    /**
     * Null only before the first get or set; load returns "" on every failure, so it is never null
     * afterwards.
     */
    private static String cachedNotes;

    private ManualPlayerNotesStorage() {
    }

    public static synchronized String get() {
        if (cachedNotes == null) {
            cachedNotes = load();
        }
        return cachedNotes;
    }

    public static synchronized void set(String notes) {
        // Null is stored as "", so get never returns null after a set.
        cachedNotes = notes == null ? "" : notes;
        save();
    }

    private static void save() {
        Path file = filePath();
        try {
            Files.createDirectories(file.getParent());
            try (Writer writer = Files.newBufferedWriter(file)) {
                GSON.toJson(new ManualNotesEnvelope(cachedNotes), writer);
            }
        } catch (IOException ignored) {
        }
    }

    private static String load() {
        Path file = filePath();
        if (!Files.exists(file)) {
            return "";
        }
        try (Reader reader = Files.newBufferedReader(file)) {
            ManualNotesEnvelope envelope = GSON.fromJson(reader, ManualNotesEnvelope.class);
            // Gson returns null for an empty file, which this line maps to "".
            return envelope == null || envelope.playerNotes == null ? "" : envelope.playerNotes;
        } catch (Exception ignored) {
            return "";
        }
    }

    private static Path filePath() {
        // Needs the client instance, so calling this before the client exists fails.
        return Minecraft.getInstance().gameDirectory.toPath().resolve("config").resolve(FILE_NAME);
    }

    private static class ManualNotesEnvelope {
        private final String playerNotes;

        private ManualNotesEnvelope(String playerNotes) {
            this.playerNotes = playerNotes;
        }
    }
}

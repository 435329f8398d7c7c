/*
 * Stores and reads one bookmark per player, an entry name and a sheet number, in a pretty-printed
 * JSON file in the game directory's config folder. Every call rereads the file through read.
 * setRibbon then rewrites the whole file with the merged object, so other players' marks and any
 * other top-level keys survive. A missing, unreadable or malformed file behaves as empty, and a
 * failed write is only logged.
 */
package com.alsator.book.screen;

import com.alsator.CreateStats;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Where the student left their ribbon.
 *
 * <p>Client-local and per-player: bookmarks are kept in a JSON file in
 * the config directory, keyed by player UUID.
 */
@OnlyIn(Dist.CLIENT)
final class BookMemory {

    private static final String FILE_NAME = "create_stats_students_manual.json";
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** A bookmark: the taught entry, and the sheet it lay on. */
    record Place(String entry, int sheet) {}

    private BookMemory() {}

    /**
     * Returns null for a null UUID, for a file with no ribbons object or no mark for this player,
     * and for a mark lacking a string entry or an integer sheet.
     */
    static Place ribbon(UUID student) {
        JsonObject root = read();
        JsonObject ribbons = root.has("ribbons") ? root.getAsJsonObject("ribbons") : null;
        if (ribbons == null || student == null || !ribbons.has(student.toString())) return null;
        try {
            JsonObject mark = ribbons.getAsJsonObject(student.toString());
            return new Place(mark.get("entry").getAsString(), mark.get("sheet").getAsInt());
        } catch (RuntimeException e) {
            return null; // an unreadable mark counts as no bookmark
        }
    }

    static void setRibbon(UUID student, Place place) {
        if (student == null || place == null) return;
        JsonObject root = read();
        // Starts a new ribbons object when none exists; an existing one is changed in place, and
        // adding under the same UUID key overwrites that player's earlier mark.
        JsonObject ribbons = root.has("ribbons")
                ? root.getAsJsonObject("ribbons") : new JsonObject();
        JsonObject mark = new JsonObject();
        mark.addProperty("entry", place.entry());
        mark.addProperty("sheet", place.sheet());
        ribbons.add(student.toString(), mark);
        root.add("ribbons", ribbons);
        try {
            Path file = file();
            // Creating the config directory first lets the first save succeed in a fresh game
            // directory.
            Files.createDirectories(file.getParent());
            Files.writeString(file, GSON.toJson(root), StandardCharsets.UTF_8);
        } catch (IOException e) {
            CreateStats.LOGGER.warn("Student's Manual: could not save the ribbon", e);
        }
    }

    private static JsonObject read() {
        Path file = file();
        // A missing file and a path that is not a regular file both read as an empty object.
        if (!Files.isRegularFile(file)) return new JsonObject();
        try {
            return JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException | RuntimeException e) {
            return new JsonObject(); // an unreadable file reads as empty
        }
    }

    private static Path file() {
        return Minecraft.getInstance().gameDirectory.toPath()
                .resolve("config").resolve(FILE_NAME);
    }
}

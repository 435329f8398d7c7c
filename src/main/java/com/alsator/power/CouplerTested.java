/*
 * Loads the passed compatibility entries from a bundled JSON resource and caches them. `all` reads
 * the resource once, and `parse` keeps only objects with passed true and a non-empty cases array.
 * `Entry` holds an immutable copy of the cases, and `howTested` joins them with commas.
 */
package com.alsator.power;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public final class CouplerTested {
    public static final String RESOURCE = "/assets/create_stats/compat/universal_power_coupler_tested.json";

    /**
     * Volatile so that a list stored by one thread is seen whole by others; two threads can both
     * load on first use, each storing its own result.
     */
    @Nullable
    private static volatile List<Entry> cached;


    public record Entry(String modId, String name, String version, List<String> cases) {
        public Entry(String modId, String name, String version, List<String> cases) {
            this.modId = modId;
            this.name = name;
            this.version = version;
            this.cases = List.copyOf(cases);
        }



        public String howTested() {
            return String.join(", ", cases);
        }
    }

    private CouplerTested() {
    }


    /**
     * A missing resource, a read failure or malformed JSON all yield an empty list. That empty
     * result is cached as well, so loading is not retried.
     */
    public static List<Entry> all() {
        List<Entry> hit = cached;
        if (hit != null) return hit;
        List<Entry> loaded;
        try (InputStream in = CouplerTested.class.getResourceAsStream(RESOURCE)) {
            loaded = in == null ? List.of()
                    : parse(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException e) {
            loaded = List.of();
        }
        cached = loaded;
        return loaded;
    }


    /**
     * Entries missing "passed" or "cases" are skipped, and a missing modid, name or version
     * becomes an empty string. A non-array "tested" or a non-string case throws, which `all` turns
     * into an empty list.
     */
    public static List<Entry> parse(Reader source) {
        JsonElement root = JsonParser.parseReader(source);
        if (!root.isJsonObject() || !root.getAsJsonObject().has("tested")) return List.of();

        JsonArray entries = root.getAsJsonObject().getAsJsonArray("tested");
        List<Entry> out = new ArrayList<>(entries.size());
        for (JsonElement e : entries) {
            if (!e.isJsonObject()) continue;
            JsonObject o = e.getAsJsonObject();

            if (!o.has("passed") || !o.get("passed").getAsBoolean() || !o.has("cases")) continue;

            List<String> cases = new ArrayList<>();
            for (JsonElement c : o.getAsJsonArray("cases")) cases.add(c.getAsString());
            if (cases.isEmpty()) continue;

            out.add(new Entry(string(o, "modid"), string(o, "name"),
                    string(o, "version"), cases));
        }
        return List.copyOf(out);
    }

    private static String string(JsonObject o, String key) {
        return o.has(key) ? o.get(key).getAsString() : "";
    }
}

// Stands in for Minecraft's net.minecraft.client.resources.language.I18n.
package net.minecraft.client.resources.language;

import java.util.HashMap;
import java.util.Map;

public class I18n {
    private static final Map<String, String> TRANSLATIONS = new HashMap<>();

    public static String get(String key, Object... args) {
        String pattern = TRANSLATIONS.getOrDefault(key, key);
        if (args.length == 0) {
            return pattern;
        }
        try {
            return String.format(pattern, args);
        } catch (java.util.IllegalFormatException e) {
            return "Format error: " + pattern;
        }
    }

    public static boolean exists(String key) {
        return TRANSLATIONS.containsKey(key);
    }
}

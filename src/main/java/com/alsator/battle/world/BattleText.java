/*
 * Builds chat components from the battle engine's language keys, all under one shared prefix. tr
 * adds the prefix, name renders stored names that may hold translation keys, and place decodes a
 * compact place key into a comma-joined phrase.
 */
package com.alsator.battle.world;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** Lang helpers for the battle engine's chat and the screen's structured display strings. */
public final class BattleText {
    /**
     * Prefix added to every tr key; '#'-prefixed stored names already include it.
     */
    public static final String L = "battle.create_stats.";

    private BattleText() {
    }

    public static MutableComponent tr(String key, Object... args) {
        return Component.translatable(L + key, args);
    }

    /** An event's stored name: {@code #}-prefixed names are translation keys. */
    public static MutableComponent name(String stored) {
        if (stored == null || stored.isEmpty()) return tr("target.unnamed");
        // The leading '#' is stripped and the rest is translated as a complete key, so no prefix
        // is added here.
        return stored.charAt(0) == '#'
            ? Component.translatable(stored.substring(1)) : Component.literal(stored);
    }

    /**
     * A block's stored place key rendered as text: a type letter, then colon-separated parts.
     * Anything unparsable reads as unnamed.
     */
    public static MutableComponent place(String key) {
        if (key == null || key.isEmpty()) return tr("place.unnamed");
        // The type letter and its separator take the first two characters, so keys shorter than
        // three characters give an empty body.
        String body = key.length() > 2 ? key.substring(2) : "";
        String[] parts = body.split(":");
        try {
            return switch (key.charAt(0)) {
                case 'B' -> tr("place.broke_away");
                case 'C' -> {
                    int ns = Integer.parseInt(parts[0]), we = Integer.parseInt(parts[1]);
                    // For C keys the north-south part is left out only when it is 1 and the
                    // west-east part is not; a west-east or level part of 1 is also left out.
                    // Example: C:1:3:2 gives the we.3 text, then the level.2 text, while C:1:1:1
                    // gives only ns.1.
                    MutableComponent out = ns == 1 && we != 1 ? null : tr("place.ns." + ns);
                    if (we != 1) out = out == null ? tr("place.we." + we)
                        : out.append(", ").append(tr("place.we." + we));
                    int deck = Integer.parseInt(parts[2]);
                    if (deck != 1) out = out.append(", ").append(tr("place.level." + deck));
                    yield out;
                }
                case 'E' -> tr("place.envelope." + Integer.parseInt(parts[0]));
                case 'G' -> tr("place.gun", Integer.parseInt(parts[0]));
                // M keys carry their text literally.
                case 'M' -> body.isEmpty() ? tr("place.unnamed") : Component.literal(body);
                case 'P' -> tr("place.propeller", Integer.parseInt(parts[0]));
                case 'S' -> {
                    int fore = Integer.parseInt(parts[0]);
                    MutableComponent out = tr("place.fore." + fore);
                    int port = Integer.parseInt(parts[1]);
                    // S keys always name the fore part, and side and level are added only when
                    // they are not 1.
                    if (port != 1) out = out.append(", ").append(tr("place.side." + port));
                    int deck = Integer.parseInt(parts[2]);
                    if (deck != 1) out = out.append(", ").append(tr("place.level." + deck));
                    yield out;
                }
                default -> tr("place.unnamed");
            };
        } catch (RuntimeException e) {
            return tr("place.unnamed");
        }
    }
}

/*
 * Holds one needle simulation per block position and needle index for the client, creating each on
 * first request so its state persists between frames. remove drops every needle of a position and
 * clear drops all.
 */
package com.alsator.renderer;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class NeedlePhysicsRegistry {

    private NeedlePhysicsRegistry() {}

    public static NeedlePhysics getOrCreate(BlockPos pos, int needleIndex) {
        // The key joins the packed position and the index with "_", so needles 0 and 1 at one
        // block are separate entries.
        String key = pos.asLong() + "_" + needleIndex;
        return needles.computeIfAbsent(key, k -> new NeedlePhysics());
    }

    public static void remove(BlockPos pos) {
        // Include the separator so another position whose number starts with the same digits is kept
        String prefix = pos.asLong() + "_";
        needles.entrySet().removeIf(e -> e.getKey().startsWith(prefix));
    }

    public static void clear() {
        needles.clear();
    }

    private static final Map<String, NeedlePhysics> needles = new HashMap<>();
}

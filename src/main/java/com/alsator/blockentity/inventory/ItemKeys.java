/*
 * Builds string keys for item stacks: the registry id alone when the stack has no component
 * changes, otherwise the id plus a hex hash of its component patch. Each instance memoises patch
 * hashes in a small LRU map filled only by key(), and itemId() strips the hash suffix back off.
 */
package com.alsator.blockentity.inventory;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

/**
 * The shared canonical item key: {@code <item id>#<hash>} of the stack's component patch, so
 * differently-componented stacks of the same base item get separate keys while identical ones
 * share a key. Plain items key as just the id.
 */
public final class ItemKeys {
    private static final int CACHE = 256;

    /**
     * Access-ordered, so lookups refresh recency. After a put, removeEldestEntry drops the least
     * recently used patch once the size exceeds 256. Equal patches share one entry.
     */
    private final Map<DataComponentPatch, String> cache =
            new LinkedHashMap<DataComponentPatch, String>(64, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<DataComponentPatch, String> e) {
                    return size() > CACHE;
                }
            };

    /** {@code <item id>} plain, {@code <item id>#<hash>} for component-carrying stacks. */
    public String key(ItemStack stack, HolderLookup.Provider lookup) {
        if (stack.isEmpty()) {
            // An empty stack keys as the empty string, and itemId of that returns it unchanged.
            return "";
        }
        String base = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
        if (stack.isComponentsPatchEmpty()) {
            return base;
        }
        DataComponentPatch patch = stack.getComponentsPatch();
        String hash = cache.get(patch);
        if (hash == null) {
            // A hash from the hashCode fallback is cached too, so a patch keeps the same key for
            // as long as its entry stays cached.
            hash = stableHash(patch, lookup);
            cache.put(patch, hash);
        }
        return base + "#" + hash;
    }

    /**
     * Hashes the NBT text of the patch as encoded by the DataComponentPatch codec; if encoding
     * fails or yields nothing, falls back to the patch's own hashCode.
     */
    private static String stableHash(DataComponentPatch patch, HolderLookup.Provider lookup) {
        try {
            Tag encoded = DataComponentPatch.CODEC
                    .encodeStart(lookup.createSerializationContext(NbtOps.INSTANCE), patch)
                    .result().orElse(null);
            if (encoded != null) {
                // String.hashCode of the NBT text, printed as unsigned hex of up to 8 digits.
                // Distinct patches can collide onto the same key.
                return Integer.toHexString(encoded.toString().hashCode());
            }
        } catch (RuntimeException ignored) {
            // fall through to the structural fallback
        }
        // This value generally differs from the text-based hash of the same patch, so that patch's
        // key depends on whether encoding succeeded.
        return Integer.toHexString(patch.hashCode());
    }

    /** The item id of either a registered name, a plain key, or an extended key. */
    public static String itemId(String key) {
        // For example, "minecraft:stone#1f" becomes "minecraft:stone", and a key without '#' is
        // returned whole.
        int hash = key.indexOf('#');
        return hash < 0 ? key : key.substring(0, hash);
    }
}

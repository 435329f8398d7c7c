/*
 * Identifies a battle record either by ship UUID or by dimension plus a packed controller
 * position, and derives the storage file name, short text and NBT form from that. Ship keys store
 * 0 as the position; ground keys store no UUID.
 */
package com.alsator.battle.world;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * What a battle record is about — a ship or a ground point, never both.
 * The storage file name is derived here.
 */
public record RecordKey(boolean ground, @Nullable UUID ship, String dim, long pos) {

    public static RecordKey ship(UUID id, ResourceKey<Level> dim) {
        return new RecordKey(false, id, dim.location().toString(), 0L);
    }

    public static RecordKey ground(ResourceKey<Level> dim, BlockPos controller) {
        return new RecordKey(true, null, dim.location().toString(), controller.asLong());
    }

    /** The storage file name for this record. */
    public String fileName() {
        // A key that is not ground but has no ship falls through to the ground-style name.
        if (!ground && ship != null) return "create_stats_battle_" + ship;
        BlockPos at = BlockPos.of(pos);
        // Colons and slashes are replaced so the dimension id fits in a file name; for example
        // minecraft:overworld at 10, 64, -5 gives
        // create_stats_battle_g_minecraft_overworld_10_64_-5.
        return "create_stats_battle_g_" + dim.replace(':', '_').replace('/', '_')
                + "_" + at.getX() + "_" + at.getY() + "_" + at.getZ();
    }

    /** A short, human-readable form of the key. */
    public String text() {
        return (!ground && ship != null) ? "s:" + ship : "g:" + dim + ":" + pos;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putString("Kind", ground ? "ground" : "ship");
        if (ship != null) tag.putUUID("Ship", ship);
        tag.putString("Dim", dim);
        tag.putLong("Pos", pos);
        return tag;
    }

    public static @Nullable RecordKey load(@Nullable CompoundTag tag) {
        if (tag == null || !tag.contains("Kind")) return null;
        // Any Kind other than ground is read as a ship key.
        boolean ground = "ground".equals(tag.getString("Kind"));
        UUID id = tag.hasUUID("Ship") ? tag.getUUID("Ship") : null;
        // A ship key with no UUID cannot be rebuilt, so it loads as null, like a tag with no Kind.
        if (!ground && id == null) return null;
        return new RecordKey(ground, id, tag.getString("Dim"), tag.getLong("Pos"));
    }

    /** Non-null only for a ship record. */
    public @Nullable UUID ship() { return ship; }
}

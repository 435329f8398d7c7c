/*
 * Keeps the delivery progress of each order line, keyed by line UUID. Entries are made lazily
 * through getOrCreate and pruned with retainAll. copy makes a deep copy, and the whole map
 * round-trips through NBT as a list of line compounds.
 */
package com.alsator.train.manifest;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.createmod.catnip.nbt.NBTHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

public class DeliveryOrderBoard {
    private final Map<UUID, DeliveryOrderLineState> lineStates = new HashMap<>();

    public Map<UUID, DeliveryOrderLineState> getLineStates() {
        // Returns the live map, not a copy, so changes made through it alter the board directly.
        return lineStates;
    }

    public DeliveryOrderLineState getOrCreate(UUID lineId, long gameTime) {
        // A new line starts its cycle at the given game time; an existing entry is returned
        // untouched and gameTime is ignored.
        return lineStates.computeIfAbsent(lineId, id -> DeliveryOrderLineState.create(id, gameTime));
    }

    public DeliveryOrderLineState get(UUID lineId) {
        return lineStates.get(lineId);
    }

    public void remove(UUID lineId) {
        lineStates.remove(lineId);
    }

    public void retainAll(Set<UUID> lineIds) {
        // Drops every line whose id is not in lineIds; an empty set clears the whole board.
        lineStates.keySet().removeIf(lineId -> !lineIds.contains(lineId));
    }

    public DeliveryOrderBoard copy() {
        DeliveryOrderBoard copy = new DeliveryOrderBoard();
        for (Map.Entry<UUID, DeliveryOrderLineState> entry : lineStates.entrySet()) {
            copy.lineStates.put(entry.getKey(), entry.getValue().copy());
        }
        return copy;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        ListTag lineList = new ListTag();
        for (DeliveryOrderLineState state : lineStates.values()) {
            lineList.add(state.save());
        }
        tag.put("LineStates", lineList);
        return tag;
    }

    public static DeliveryOrderBoard load(CompoundTag tag) {
        DeliveryOrderBoard board = new DeliveryOrderBoard();
        NBTHelper.iterateCompoundList(tag.getList("LineStates", Tag.TAG_COMPOUND), lineTag -> {
            DeliveryOrderLineState state = DeliveryOrderLineState.load(lineTag);
            // Lines are keyed by their stored id, so a repeated id overwrites the earlier entry; a
            // tag with no id gets a fresh random one from DeliveryOrderLineState.load.
            board.lineStates.put(state.getLineId(), state);
        });
        return board;
    }
}

/*
 * Keeps every security household of a server in one map keyed by UUID and stores it as a single
 * saved-data entry. Callers reach it through of or get, and both resolve to the overworld's data
 * storage, so all dimensions share one registry. load rebuilds households from the Households list
 * and wires each one so that its own later changes call setDirty. create, adopt and drop change
 * membership and mark the registry dirty themselves. removeOrphan and removableBy share one rule:
 * only households without panels may be removed, and only by their owner unless an admin forces
 * it.
 */
package com.alsator.security;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.Nullable;

/**
 * The world-level registry of {@link SecurityHousehold}s, saved with the overworld's data storage.
 * Households are looked up by UUID through {@link #find}, created through {@link #create} and
 * re-registered under a known UUID through {@link #adopt}.
 */
public final class SecurityHouseholds extends SavedData {

    /**
     * Key of the saved-data entry in the overworld's storage; a different key would make existing
     * worlds load an empty registry.
     */
    private static final String DATA_NAME = "create_stats_security_households";

    /**
     * Households by id. HashMap keeps no order, so the list views sort before returning.
     */
    private final Map<UUID, SecurityHousehold> households = new HashMap<>();

    public static SecurityHouseholds get(ServerLevel level) {
        // computeIfAbsent returns the cached instance when there is one. Otherwise it loads the
        // registry from disk through load, or builds an empty one with the constructor.
        return level.getDataStorage().computeIfAbsent(
                new Factory<>(SecurityHouseholds::new, SecurityHouseholds::load), DATA_NAME);
    }

    /**
     * Null where there is no overworld to ask — a client level, or a level without a server.
     */
    @Nullable
    public static SecurityHouseholds of(@Nullable Level level) {
        if (level == null || level.isClientSide() || level.getServer() == null) return null;
        // Every level routes to the overworld, so a household found from any dimension is the same
        // object.
        ServerLevel overworld = level.getServer().overworld();
        return overworld == null ? null : SecurityHouseholds.get(overworld);
    }

    private static SecurityHouseholds load(CompoundTag tag, HolderLookup.Provider provider) {
        SecurityHouseholds registry = new SecurityHouseholds();
        ListTag list = tag.getList("Households", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.getCompound(i);
            // An entry without an Id is skipped rather than failing the whole load.
            if (!t.hasUUID("Id")) continue;
            SecurityHousehold household = new SecurityHousehold(t.getUUID("Id"));
            // Wiring comes after the household restores its own fields, so only later changes
            // reach setDirty.
            household.load(t);
            registry.wire(household);
            // If two entries share an Id, the later one replaces the earlier in the map.
            registry.households.put(household.id(), household);
        }
        return registry;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        ListTag list = new ListTag();
        // The list follows HashMap iteration order, which can differ between saves.
        for (SecurityHousehold household : this.households.values()) list.add(household.save());
        tag.put("Households", list);
        return tag;
    }

    /** Every household reports its mutations back through the registry so they reach disk. */
    private void wire(SecurityHousehold household) {
        // setDirty only flags the data; the level's storage writes it on its next save. A later
        // onChange call replaces this listener rather than adding to it.
        household.onChange(this::setDirty);
    }

    @Nullable
    public SecurityHousehold find(UUID id) {
        // A null id gives null without touching the map.
        return id == null ? null : this.households.get(id);
    }

    /** A brand new household under a fresh, unused key. */
    public SecurityHousehold create() {
        // A collision is very unlikely, but the loop keeps drawing until the key is unused, so
        // create never hands back an existing household.
        UUID id = UUID.randomUUID();
        while (this.households.containsKey(id)) id = UUID.randomUUID();
        return adopt(id);
    }

    /**
     * The household registered under {@code id}, registering a new one if there is none yet.
     */
    public SecurityHousehold adopt(UUID id) {
        SecurityHousehold household = this.households.get(id);
        if (household == null) {
            household = new SecurityHousehold(id);
            this.households.put(id, household);
            // Only a newly made household marks the registry dirty here; an existing one is
            // returned as it is.
            this.setDirty();
        }
        // Wired in both cases, so changes to an existing household are saved too.
        this.wire(household);
        return household;
    }

    /**
     * Removes the household and marks it dropped. False if there was none under {@code id}.
     */
    public boolean drop(UUID id) {
        // The household leaves the map first; markDropped then runs on the detached object, which
        // callers may still hold.
        SecurityHousehold household = this.households.remove(id);
        if (household == null) return false;
        household.markDropped();
        this.setDirty();
        return true;
    }

    /** Parses a registry from a tag without a registry lookup. */
    static SecurityHouseholds read(CompoundTag tag) {
        // load never reads its provider, so passing null is enough.
        return load(tag, null);
    }

    /**
     * Returns false for an unknown id, a household that still has panels, or an actor who is not
     * the owner when forceAdmin is off; otherwise the result of drop.
     */
    public boolean removeOrphan(UUID householdId, UUID actor, boolean forceAdmin) {
        SecurityHousehold household = find(householdId);
        if (household == null || !household.panels().isEmpty()) return false;
        if (!forceAdmin && !household.roster().isOwner(actor)) return false;
        return drop(householdId);
    }

    public List<SecurityHousehold> removableBy(UUID actor, boolean forceAdmin) {
        List<SecurityHousehold> out = new ArrayList<>();
        if (actor == null) return out;
        for (SecurityHousehold household : this.households.values()) {
            // Only households without panels, and only for their owner unless forced.
            if (!household.panels().isEmpty()) continue;
            if (forceAdmin || household.roster().isOwner(actor)) out.add(household);
        }
        // Sorted by house name ignoring case, then by the id's text. For example, households named
        // Base and base are ordered by their UUID strings.
        out.sort(java.util.Comparator
                .comparing(SecurityHousehold::house, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(h -> h.id().toString()));
        return out;
    }

    /**
     * Every household {@code actor} owns, in display order, including ones with no panels left.
     */
    public List<SecurityHousehold> ownedBy(UUID actor) {
        List<SecurityHousehold> out = new ArrayList<>();
        if (actor == null) return out;
        for (SecurityHousehold household : this.households.values()) {
            if (household.roster().isOwner(actor)) out.add(household);
        }
        // Same ordering as removableBy. Ownership alone decides here, whether or not panels
        // remain.
        out.sort(java.util.Comparator
                .comparing(SecurityHousehold::house, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(h -> h.id().toString()));
        return out;
    }

    /**
     * Counts every registered household, with or without panels.
     */
    public int size() {
        return this.households.size();
    }
}

/*
 * Records the state of one detected weapon as a flat value. It holds descriptive strings for kind,
 * readiness, loaded state, material and display name, then block counts per part, ammunition
 * figures, fire rate, payload counts by location and counts of missing parts. save writes every
 * component under its own key, and load reads the same keys back positionally. empty() is the
 * value for when nothing is detected, and load's string fallbacks match it, so a tag with none of
 * the keys loads equal to empty().
 */
package com.alsator.battle;

import net.minecraft.nbt.CompoundTag;

public record BattleWeaponSnapshot(
        boolean detected,
        String kind,
        String readiness,
        String loadedState,
        String material,
        String displayName,
        int blocks,
        int baselineBlocks,
        int presentBlocks,
        int missingBlocks,
        int barrelBlocks,
        int chamberBlocks,
        int breechBlocks,
        int muzzleBlocks,
        int mountBlocks,
        int loaderBlocks,
        int recoilBlocks,
        int ammoContainers,
        int ammoRounds,
        int ammoCapacity,
        int tracerRounds,
        boolean ammoCreative,
        int fireRateRpm,
        int projectileBlocks,
        int propellantBlocks,
        int barrelPayloadBlocks,
        int chamberPayloadBlocks,
        int breechPayloadBlocks,
        int unknownPayloadBlocks,
        int inspectedPayloadBlocks,
        int emptyPayloadBlocks,
        int missingBarrelBlocks,
        int missingBreechBlocks,
        int missingMountBlocks,
        int missingLoaderBlocks) {
    /**
     * Arguments are positional: detected false and the five strings come first. Then come eleven
     * block counts up to recoilBlocks, then ammo containers, rounds, capacity and tracers, the
     * creative flag and fire rate. Eight payload counts and four missing-part counts finish the
     * list, all zero.
     */
    public static BattleWeaponSnapshot empty() {
        return new BattleWeaponSnapshot(false, "NONE", "OFFLINE", "NOT_APPLICABLE", "Unknown", "",
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, false, 0,
                0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0);
    }

    /**
     * Keys here must match those in load exactly; a key spelled differently on one side would read
     * back as 0, false or a default string.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putBoolean("Detected", detected);
        tag.putString("Kind", kind);
        tag.putString("Readiness", readiness);
        tag.putString("LoadedState", loadedState);
        tag.putString("Material", material);
        tag.putString("DisplayName", displayName);
        tag.putInt("Blocks", blocks);
        tag.putInt("BaselineBlocks", baselineBlocks);
        tag.putInt("PresentBlocks", presentBlocks);
        tag.putInt("MissingBlocks", missingBlocks);
        tag.putInt("BarrelBlocks", barrelBlocks);
        tag.putInt("ChamberBlocks", chamberBlocks);
        tag.putInt("BreechBlocks", breechBlocks);
        tag.putInt("MuzzleBlocks", muzzleBlocks);
        tag.putInt("MountBlocks", mountBlocks);
        tag.putInt("LoaderBlocks", loaderBlocks);
        tag.putInt("RecoilBlocks", recoilBlocks);
        tag.putInt("AmmoContainers", ammoContainers);
        tag.putInt("AmmoRounds", ammoRounds);
        tag.putInt("AmmoCapacity", ammoCapacity);
        tag.putInt("TracerRounds", tracerRounds);
        tag.putBoolean("AmmoCreative", ammoCreative);
        tag.putInt("FireRateRpm", fireRateRpm);
        tag.putInt("ProjectileBlocks", projectileBlocks);
        tag.putInt("PropellantBlocks", propellantBlocks);
        tag.putInt("BarrelPayloadBlocks", barrelPayloadBlocks);
        tag.putInt("ChamberPayloadBlocks", chamberPayloadBlocks);
        tag.putInt("BreechPayloadBlocks", breechPayloadBlocks);
        tag.putInt("UnknownPayloadBlocks", unknownPayloadBlocks);
        tag.putInt("InspectedPayloadBlocks", inspectedPayloadBlocks);
        tag.putInt("EmptyPayloadBlocks", emptyPayloadBlocks);
        tag.putInt("MissingBarrelBlocks", missingBarrelBlocks);
        tag.putInt("MissingBreechBlocks", missingBreechBlocks);
        tag.putInt("MissingMountBlocks", missingMountBlocks);
        tag.putInt("MissingLoaderBlocks", missingLoaderBlocks);
        return tag;
    }

    /**
     * String components fall back to the same values as empty(), while numeric and boolean
     * components rely on getInt and getBoolean returning 0 and false for absent keys. The argument
     * list must stay in component order, since swapping adjacent int components would still
     * compile.
     */
    public static BattleWeaponSnapshot load(CompoundTag tag) {
        return new BattleWeaponSnapshot(
                tag.getBoolean("Detected"),
                tag.contains("Kind") ? tag.getString("Kind") : "NONE",
                tag.contains("Readiness") ? tag.getString("Readiness") : "OFFLINE",
                tag.contains("LoadedState") ? tag.getString("LoadedState") : "NOT_APPLICABLE",
                tag.contains("Material") ? tag.getString("Material") : "Unknown",
                tag.contains("DisplayName") ? tag.getString("DisplayName") : "",
                tag.getInt("Blocks"),
                tag.getInt("BaselineBlocks"),
                tag.getInt("PresentBlocks"),
                tag.getInt("MissingBlocks"),
                tag.getInt("BarrelBlocks"),
                tag.getInt("ChamberBlocks"),
                tag.getInt("BreechBlocks"),
                tag.getInt("MuzzleBlocks"),
                tag.getInt("MountBlocks"),
                tag.getInt("LoaderBlocks"),
                tag.getInt("RecoilBlocks"),
                tag.getInt("AmmoContainers"),
                tag.getInt("AmmoRounds"),
                tag.getInt("AmmoCapacity"),
                tag.getInt("TracerRounds"),
                tag.getBoolean("AmmoCreative"),
                tag.getInt("FireRateRpm"),
                tag.getInt("ProjectileBlocks"),
                tag.getInt("PropellantBlocks"),
                tag.getInt("BarrelPayloadBlocks"),
                tag.getInt("ChamberPayloadBlocks"),
                tag.getInt("BreechPayloadBlocks"),
                tag.getInt("UnknownPayloadBlocks"),
                tag.getInt("InspectedPayloadBlocks"),
                tag.getInt("EmptyPayloadBlocks"),
                tag.getInt("MissingBarrelBlocks"),
                tag.getInt("MissingBreechBlocks"),
                tag.getInt("MissingMountBlocks"),
                tag.getInt("MissingLoaderBlocks"));
    }
}

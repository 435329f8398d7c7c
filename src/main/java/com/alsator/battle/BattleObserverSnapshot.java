/*
 * Captures what is shown about one damage observer at a moment: its name, category and watch mode,
 * the watched region, health and block counts, cargo totals, and nested weapon and lighting
 * snapshots. save flattens the fields into one compound, with the two nested snapshots as child
 * compounds. load reverses this, clamping sizes and falling back to defaults for absent or
 * unreadable values. sameDisplayData compares every field except lastSeenTick, so snapshots taken
 * at different ticks with identical content count as the same.
 */
package com.alsator.battle;

import com.alsator.blockentity.DamageObserverSettings;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

public record BattleObserverSnapshot(
        String name,
        DamageObserverSettings.ObserverCategory category,
        DamageObserverSettings.WatchMode mode,
        BlockPos sourcePos,
        BlockPos anchor,
        int diameter,
        int volume,
        int distance,
        String dimension,
        long lastSeenTick,
        double healthPercent,
        int watchedBlocks,
        int baselineBlocks,
        int presentBaselineBlocks,
        int missingBlocks,
        int newBlocks,
        int cargoContainers,
        long cargoItems,
        long cargoItemCapacity,
        long cargoFluidAmount,
        long cargoFluidCapacity,
        long cargoEnergyStored,
        long cargoEnergyCapacity,
        BattleWeaponSnapshot weapon,
        BattleLightSnapshot lights) {
    /**
     * weapon and lights are called directly, so both must be non-null. Enums are stored by
     * constant name, and positions as packed longs that BlockPos.of unpacks on load.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putString("Name", name);
        tag.putString("Category", category.name());
        tag.putString("Mode", mode.name());
        tag.putLong("SourcePos", sourcePos.asLong());
        tag.putLong("Anchor", anchor.asLong());
        tag.putInt("Diameter", diameter);
        tag.putInt("Volume", volume);
        tag.putInt("Distance", distance);
        tag.putString("Dimension", dimension);
        tag.putLong("LastSeenTick", lastSeenTick);
        tag.putDouble("HealthPercent", healthPercent);
        tag.putInt("WatchedBlocks", watchedBlocks);
        tag.putInt("BaselineBlocks", baselineBlocks);
        tag.putInt("PresentBaselineBlocks", presentBaselineBlocks);
        tag.putInt("MissingBlocks", missingBlocks);
        tag.putInt("NewBlocks", newBlocks);
        tag.putInt("CargoContainers", cargoContainers);
        tag.putLong("CargoItems", cargoItems);
        tag.putLong("CargoItemCapacity", cargoItemCapacity);
        tag.putLong("CargoFluidAmount", cargoFluidAmount);
        tag.putLong("CargoFluidCapacity", cargoFluidCapacity);
        tag.putLong("CargoEnergyStored", cargoEnergyStored);
        tag.putLong("CargoEnergyCapacity", cargoEnergyCapacity);
        tag.put("Weapon", weapon.save());
        tag.put("Lighting", lights.save());
        return tag;
    }

    public static BattleObserverSnapshot load(CompoundTag tag) {
        // Clamped to at least 1, so a missing or zero diameter never reaches the volume fallback
        // as 0.
        int diameter = Math.max(1, tag.getInt("Diameter"));
        // Volume defaults to the diameter cubed when absent (diameter 5 gives 125) and is clamped
        // to at least 1 when present. Distance is floored at 0, and a missing HealthPercent reads
        // as 100.0. Weapon and Lighting are loaded only when stored as compounds; otherwise their
        // empty snapshots are used.
        return new BattleObserverSnapshot(
                tag.getString("Name"),
                safeCategory(tag.getString("Category")),
                safeMode(tag.getString("Mode")),
                BlockPos.of(tag.getLong("SourcePos")),
                BlockPos.of(tag.getLong("Anchor")),
                diameter,
                tag.contains("Volume") ? Math.max(1, tag.getInt("Volume")) : diameter * diameter * diameter,
                Math.max(0, tag.getInt("Distance")),
                tag.getString("Dimension"),
                tag.getLong("LastSeenTick"),
                tag.contains("HealthPercent") ? tag.getDouble("HealthPercent") : 100.0D,
                tag.getInt("WatchedBlocks"),
                tag.getInt("BaselineBlocks"),
                tag.getInt("PresentBaselineBlocks"),
                tag.getInt("MissingBlocks"),
                tag.getInt("NewBlocks"),
                tag.getInt("CargoContainers"),
                tag.getLong("CargoItems"),
                tag.getLong("CargoItemCapacity"),
                tag.getLong("CargoFluidAmount"),
                tag.getLong("CargoFluidCapacity"),
                tag.getLong("CargoEnergyStored"),
                tag.getLong("CargoEnergyCapacity"),
                tag.contains("Weapon", Tag.TAG_COMPOUND) ? BattleWeaponSnapshot.load(tag.getCompound("Weapon")) : BattleWeaponSnapshot.empty(),
                tag.contains("Lighting", Tag.TAG_COMPOUND) ? BattleLightSnapshot.load(tag.getCompound("Lighting")) : BattleLightSnapshot.empty());
    }

    /**
     * Returns false for a null other. Double.compare lets two NaN health values match and tells
     * 0.0 from -0.0, unlike ==. Weapon and lights compare by record and list equality, so every
     * nested entry field takes part.
     */
    public boolean sameDisplayData(BattleObserverSnapshot other) {
        return other != null
                && this.name.equals(other.name)
                && this.category == other.category
                && this.mode == other.mode
                && this.sourcePos.equals(other.sourcePos)
                && this.anchor.equals(other.anchor)
                && this.diameter == other.diameter
                && this.volume == other.volume
                && this.distance == other.distance
                && this.dimension.equals(other.dimension)
                && Double.compare(this.healthPercent, other.healthPercent) == 0
                && this.watchedBlocks == other.watchedBlocks
                && this.baselineBlocks == other.baselineBlocks
                && this.presentBaselineBlocks == other.presentBaselineBlocks
                && this.missingBlocks == other.missingBlocks
                && this.newBlocks == other.newBlocks
                && this.cargoContainers == other.cargoContainers
                && this.cargoItems == other.cargoItems
                && this.cargoItemCapacity == other.cargoItemCapacity
                && this.cargoFluidAmount == other.cargoFluidAmount
                && this.cargoFluidCapacity == other.cargoFluidCapacity
                && this.cargoEnergyStored == other.cargoEnergyStored
                && this.cargoEnergyCapacity == other.cargoEnergyCapacity
                && this.weapon.equals(other.weapon)
                && this.lights.equals(other.lights);
    }

    /**
     * valueOf throws on an unknown name, including the empty string getString returns for a
     * missing key. Any such failure yields HULL instead of aborting the load.
     */
    private static DamageObserverSettings.ObserverCategory safeCategory(String tag) {
        try {
            return DamageObserverSettings.ObserverCategory.valueOf(tag);
        } catch (Exception ignored) {
            return DamageObserverSettings.ObserverCategory.HULL;
        }
    }

    /**
     * Same fallback scheme as safeCategory, defaulting to SINGLE_BLOCK.
     */
    private static DamageObserverSettings.WatchMode safeMode(String tag) {
        try {
            return DamageObserverSettings.WatchMode.valueOf(tag);
        } catch (Exception ignored) {
            return DamageObserverSettings.WatchMode.SINGLE_BLOCK;
        }
    }
}

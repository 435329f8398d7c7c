/*
 * Captures a point-in-time reading of a damage observer block entity for battle reporting. The
 * static capture method reads the observer's settings and its many structure, cargo, weapon and
 * light getters. It packs them into one BattleObserverSnapshot, with nested weapon and light
 * snapshots. Only a few values are derived here: the observed volume, the distance from the
 * display, and the dimension id.
 */
package com.alsator.battle;

import com.alsator.blockentity.DamageObserverBE;
import com.alsator.blockentity.DamageObserverSettings;

import net.minecraft.core.BlockPos;

public final class BattleObserverSnapshotFactory {
    /**
     * The private constructor stops instantiation, so the class is used only through its static
     * method.
     */
    private BattleObserverSnapshotFactory() {
    }

    /**
     * displayPos is used only to measure distance, while sourcePos is kept as an immutable copy so
     * later changes to a mutable position cannot alter the snapshot. seenTick is passed through
     * unchanged as the capture time.
     */
    public static BattleObserverSnapshot capture(DamageObserverBE observer, BlockPos displayPos, BlockPos sourcePos, long seenTick) {
        DamageObserverSettings settings = observer.getSettings();
        // The diameter is treated as the edge of a cube, so the volume is its cube computed in int
        // arithmetic; a diameter of 9 gives 9 * 9 * 9 = 729 blocks.
        int diameter = observer.getObservedDiameter();
        // An observer with no level yields an empty dimension string; otherwise this is the
        // dimension's resource location, such as "minecraft:overworld".
        String dimension = observer.getLevel() == null ? "" : observer.getLevel().dimension().location().toString();
        // Arguments are positional, so their order must match the record's component order
        // exactly. The distance is Manhattan: a display at (0,64,0) and a source at (3,60,-2) give
        // 3 + 4 + 2 = 9.
        return new BattleObserverSnapshot(
                settings.getObserverName(),
                settings.getCategory(),
                settings.getWatchMode(),
                sourcePos.immutable(),
                observer.getObservedAnchorPos().immutable(),
                diameter,
                diameter * diameter * diameter,
                displayPos.distManhattan(sourcePos),
                dimension,
                seenTick,
                observer.getHealthPercent(),
                observer.getWatchedBlocks(),
                observer.getBaselineBlocks(),
                observer.getPresentBaselineBlocks(),
                observer.getMissingBlocks(),
                observer.getNewBlocks(),
                observer.getCargoContainers(),
                observer.getCargoItems(),
                observer.getCargoItemCapacity(),
                observer.getCargoFluidAmount(),
                observer.getCargoFluidCapacity(),
                observer.getCargoEnergyStored(),
                observer.getCargoEnergyCapacity(),
                new BattleWeaponSnapshot(
                        observer.isWeaponDetected(),
                        observer.getWeaponKind(),
                        observer.getWeaponReadiness(),
                        observer.getWeaponLoadedState(),
                        observer.getWeaponMaterial(),
                        observer.getWeaponDisplayName(),
                        observer.getWeaponBlocks(),
                        observer.getWeaponBaselineBlocks(),
                        observer.getWeaponPresentBlocks(),
                        observer.getWeaponMissingBlocks(),
                        observer.getWeaponBarrelBlocks(),
                        observer.getWeaponChamberBlocks(),
                        observer.getWeaponBreechBlocks(),
                        observer.getWeaponMuzzleBlocks(),
                        observer.getWeaponMountBlocks(),
                        observer.getWeaponLoaderBlocks(),
                        observer.getWeaponRecoilBlocks(),
                        observer.getWeaponAmmoContainers(),
                        observer.getWeaponAmmoRounds(),
                        observer.getWeaponAmmoCapacity(),
                        observer.getWeaponTracerRounds(),
                        observer.isWeaponAmmoCreative(),
                        observer.getWeaponFireRateRpm(),
                        observer.getWeaponProjectileBlocks(),
                        observer.getWeaponPropellantBlocks(),
                        observer.getWeaponBarrelPayloadBlocks(),
                        observer.getWeaponChamberPayloadBlocks(),
                        observer.getWeaponBreechPayloadBlocks(),
                        observer.getWeaponUnknownPayloadBlocks(),
                        observer.getWeaponInspectedPayloadBlocks(),
                        observer.getWeaponEmptyPayloadBlocks(),
                        observer.getWeaponMissingBarrelBlocks(),
                        observer.getWeaponMissingBreechBlocks(),
                        observer.getWeaponMissingMountBlocks(),
                        observer.getWeaponMissingLoaderBlocks()
                ),
                new BattleLightSnapshot(observer.getDetectedLights())
        );
    }
}

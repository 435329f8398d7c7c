/*
 * Turns a BattleReport into BattleObserverSnapshot rows: one per battle system that has blocks,
 * with the hull always included, then one per gun. Every row uses the given position for both
 * corners, carries the seat and tick, and is in local-area watch mode. Counters the report does
 * not provide are filled with zeros, and rows other than guns get empty weapon and light
 * snapshots.
 */
package com.alsator.battle.world;

import com.alsator.battle.BattleLightSnapshot;
import com.alsator.battle.BattleObserverSnapshot;
import com.alsator.battle.BattleWeaponSnapshot;
import com.alsator.battle.core.BattleReport;
import com.alsator.battle.core.BattleSystem;
import com.alsator.battle.core.GunState;
import com.alsator.blockentity.DamageObserverSettings;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;

/** Converts a battle report into the older observer snapshots. */
public final class LegacySnapshots {
    private LegacySnapshots() {}

    public static List<BattleObserverSnapshot> from(BattleReport report, BlockPos position,
                                                    String seat, long tick) {
        List<BattleObserverSnapshot> result = new ArrayList<>();
        // Returns an empty list, never null, when there is no report or it has no reference.
        if (report == null || !report.hasReference()) return result;
        for (BattleSystem system : BattleSystem.values()) {
            BattleReport.SystemLine line = report.system(system);
            // Systems with no blocks are skipped, but the hull always produces a row.
            if (line.total() <= 0 && system != BattleSystem.HULL) continue;
            int total = line.total();
            int intact = line.intact();
            // Percent intact: 30 of 40 blocks gives 75.0; a zero total counts as fully healthy at
            // 100.0.
            double health = total <= 0 ? 100.0 : 100.0 * intact / total;
            result.add(new BattleObserverSnapshot(name(system), category(system),
                    DamageObserverSettings.WatchMode.LOCAL_AREA, position, position,
                    1, Math.max(1, total), 0, seat, tick,
                    health, total, total, intact, total - intact,
                    system == BattleSystem.HULL ? Math.max(0, report.newBlocks()) : 0,
                    0, 0L, 0L, 0L, 0L, 0L, 0L, BattleWeaponSnapshot.empty(), BattleLightSnapshot.empty()));
        }
        for (BattleReport.GunLine line : report.guns()) {
            // A gun counts as a single block, destroyed only in the DOWN state; every other state
            // reports it fully intact.
            boolean down = line.gunState() == GunState.DOWN;
            result.add(new BattleObserverSnapshot(line.name(),
                    DamageObserverSettings.ObserverCategory.WEAPONS,
                    DamageObserverSettings.WatchMode.LOCAL_AREA, position, position,
                    1, 1, 0, seat, tick, down ? 0.0 : 100.0,
                    1, 1, down ? 0 : 1, down ? 1 : 0, 0, 0,
                    0L, 0L, 0L, 0L, 0L, 0L, weapon(line), BattleLightSnapshot.empty()));
        }
        return result;
    }

    private static BattleWeaponSnapshot weapon(BattleReport.GunLine line) {
        GunState state = line.gunState();
        String kind = line.kind() == GunRecord.KIND_AUTO ? "AUTOCANNON"
                : line.kind() == GunRecord.KIND_BIG ? "BIG_CANNON" : "NONE";
        // Every working state becomes READY; only LOADING, DOWN and NOT_ASSEMBLED are told apart.
        String readiness = switch (state) {
            case READY, FIRING, SAFE, SLEWING, BLOCKED, OUT_OF_RANGE, OUT_OF_ARC,
                 OFF_BORE, IDLE, HOLD -> "READY";
            case LOADING -> "LOADING";
            case DOWN, NOT_ASSEMBLED -> "DAMAGED";
            default -> "UNKNOWN";
        };
        // A negative load means unknown, zero means empty, and any positive count means loaded.
        String ammo = line.load() < 0 ? "UNKNOWN" : line.load() > 0 ? "LOADED" : "EMPTY";
        // Round counts apply only to autocannons and are clamped to 0..9998; for example a load of
        // 12000 gives 9998 rounds and sets high.
        int rounds = line.kind() == GunRecord.KIND_AUTO ? Math.max(0, Math.min(line.load(), 9998)) : 0;
        boolean high = line.kind() == GunRecord.KIND_AUTO && line.load() >= 9999;
        return new BattleWeaponSnapshot(true, kind, readiness, ammo, "Unknown",
                line.name(), 0, 0, 0, state == GunState.DOWN ? 1 : 0, 0, 0, 0, 0,
                state == GunState.DOWN ? 0 : 1, 0, 0,
                line.kind() == GunRecord.KIND_AUTO ? 1 : 0, rounds, 0, 0, high,
                0, line.kind() == GunRecord.KIND_BIG && line.load() > 0 ? 1 : 0,
                line.kind() == GunRecord.KIND_BIG && line.load() > 0 ? 1 : 0,
                0, 0, 0, 0, 0, 0, 0, 0, state == GunState.DOWN ? 1 : 0, 0);
    }

    private static String name(BattleSystem system) {
        // The switch has no default, so a new BattleSystem constant stops compilation until it is
        // given a name here.
        return switch (system) { case HULL -> "Hull"; case LIFT -> "Lift";
            case PROPULSION -> "Propulsion"; case POWER -> "Power";
            case GUNS -> "Guns"; case CONTROL -> "Control"; case CARGO -> "Cargo"; };
    }
    private static DamageObserverSettings.ObserverCategory category(BattleSystem system) {
        return switch (system) { case HULL -> DamageObserverSettings.ObserverCategory.HULL;
            case LIFT -> DamageObserverSettings.ObserverCategory.LIFT;
            // Propulsion and power both fall into the POWER category.
            case PROPULSION, POWER -> DamageObserverSettings.ObserverCategory.POWER;
            case GUNS -> DamageObserverSettings.ObserverCategory.WEAPONS;
            case CONTROL -> DamageObserverSettings.ObserverCategory.CONTROL;
            case CARGO -> DamageObserverSettings.ObserverCategory.CARGO; };
    }
}

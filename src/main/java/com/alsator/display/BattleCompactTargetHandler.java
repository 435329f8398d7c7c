/*
 * Condenses a Battle Bridge display's per-observer snapshots into one summary and pushes it into
 * compact targets. Tower lights get five metrics, one call at a time, while mini displays get all
 * eight replaced at once in one map. captureSnapshot averages hull health, sums breach and rebuild
 * counts, and counts detected and ready weapons. computeAlertPercent folds these into a coarse
 * alert level, which alertLabel turns into a word. The snapshot is recomputed on every handle
 * call, and nothing is cached between calls.
 */
package com.alsator.display;

import com.alsator.battle.BattleObserverSnapshot;
import com.alsator.battle.BattleWeaponSnapshot;
import com.alsator.blockentity.BattleScreenDisplayBE;
import com.alsator.blockentity.MiniDisplayBE;
import com.alsator.blockentity.StatusTowerLightBE;
import com.alsator.data.MetricType;
import com.alsator.util.InstrumentSourceHelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;

/**
 * Routes compact Battle Bridge snapshots into small monitor targets: tower
 * lights and mini displays.
 */
public final class BattleCompactTargetHandler {

    /**
     * Both target paths share this source type and these metric keys, so a target sees the same
     * keys whichever way it was fed.
     */
    public static final String SOURCE_TYPE = "Battle Bridge";
    public static final String ALERT_METRIC = "battle_alert_pct";
    public static final String INTEGRITY_METRIC = "battle_integrity_pct";
    public static final String READINESS_METRIC = "battle_ready_pct";
    public static final String OBSERVER_COUNT_METRIC = "battle_observer_count";
    public static final String WEAPON_COUNT_METRIC = "battle_weapon_count";
    public static final String READY_WEAPONS_METRIC = "battle_ready_weapons";
    public static final String MISSING_BLOCKS_METRIC = "battle_missing_blocks";
    public static final String REBUILD_BLOCKS_METRIC = "battle_rebuild_blocks";

    private BattleCompactTargetHandler() {}

    public static boolean isBattleSource(String sourceType) {
        // A source counts as a battle source when the screen source family catalogue maps its type
        // to the battle.bridge family.
        return "battle.bridge".equals(
            CustomScreenSourceFamilyCatalog.familyForSourceType(sourceType).getFamilyId());
    }

    public static boolean hasBattleMetrics(
        Map<String, InstrumentSourceHelper.MetricSample> metrics
    ) {
        // Either the alert key or the integrity key is enough to treat a metric map as battle
        // data.
        return metrics.containsKey(ALERT_METRIC) || metrics.containsKey(INTEGRITY_METRIC);
    }

    public static void handleForTowerLight(
        StatusTowerLightBE lightBE,
        BlockPos sourcePos,
        BattleScreenDisplayBE battleBE
    ) {
        BattleCompactSnapshot snapshot = captureSnapshot(battleBE);
        // The tower light gets each metric as a separate update; weapon count, ready weapons and
        // rebuild blocks are not sent to it.
        lightBE.onAutoData(
            sourcePos,
            SOURCE_TYPE,
            ALERT_METRIC,
            "Battle Alert",
            snapshot.alertPercent(),
            MetricType.FILL_LEVEL
        );
        lightBE.onAutoData(
            sourcePos,
            SOURCE_TYPE,
            INTEGRITY_METRIC,
            "Hull Integrity",
            snapshot.integrityPercent(),
            MetricType.FILL_LEVEL
        );
        lightBE.onAutoData(
            sourcePos,
            SOURCE_TYPE,
            READINESS_METRIC,
            "Weapon Readiness",
            snapshot.readinessPercent(),
            MetricType.FILL_LEVEL
        );
        lightBE.onAutoData(
            sourcePos,
            SOURCE_TYPE,
            OBSERVER_COUNT_METRIC,
            "Observers",
            snapshot.observerCount(),
            MetricType.ITEM_COUNT
        );
        lightBE.onAutoData(
            sourcePos,
            SOURCE_TYPE,
            MISSING_BLOCKS_METRIC,
            "Breach Blocks",
            snapshot.missingBlocks(),
            MetricType.ITEM_COUNT
        );
    }

    public static void handleForMiniDisplay(
        MiniDisplayBE miniBE,
        BlockPos sourcePos,
        BattleScreenDisplayBE battleBE
    ) {
        BattleCompactSnapshot snapshot = captureSnapshot(battleBE);
        // A LinkedHashMap iterates in insertion order, so the metrics keep the order written
        // below, and the whole set is handed over in one replace call.
        Map<String, InstrumentSourceHelper.MetricSample> metrics = new LinkedHashMap<>();
        metrics.put(ALERT_METRIC, new InstrumentSourceHelper.MetricSample(
            ALERT_METRIC,
            "Battle Alert",
            snapshot.alertPercent(),
            MetricType.FILL_LEVEL
        ));
        metrics.put(INTEGRITY_METRIC, new InstrumentSourceHelper.MetricSample(
            INTEGRITY_METRIC,
            "Hull Integrity",
            snapshot.integrityPercent(),
            MetricType.FILL_LEVEL
        ));
        metrics.put(READINESS_METRIC, new InstrumentSourceHelper.MetricSample(
            READINESS_METRIC,
            "Weapon Readiness",
            snapshot.readinessPercent(),
            MetricType.FILL_LEVEL
        ));
        metrics.put(OBSERVER_COUNT_METRIC, new InstrumentSourceHelper.MetricSample(
            OBSERVER_COUNT_METRIC,
            "Observers",
            snapshot.observerCount(),
            MetricType.ITEM_COUNT
        ));
        metrics.put(WEAPON_COUNT_METRIC, new InstrumentSourceHelper.MetricSample(
            WEAPON_COUNT_METRIC,
            "Weapon Links",
            snapshot.weaponCount(),
            MetricType.ITEM_COUNT
        ));
        metrics.put(READY_WEAPONS_METRIC, new InstrumentSourceHelper.MetricSample(
            READY_WEAPONS_METRIC,
            "Ready Guns",
            snapshot.readyWeapons(),
            MetricType.ITEM_COUNT
        ));
        metrics.put(MISSING_BLOCKS_METRIC, new InstrumentSourceHelper.MetricSample(
            MISSING_BLOCKS_METRIC,
            "Breaches",
            snapshot.missingBlocks(),
            MetricType.ITEM_COUNT
        ));
        metrics.put(REBUILD_BLOCKS_METRIC, new InstrumentSourceHelper.MetricSample(
            REBUILD_BLOCKS_METRIC,
            "Rebuild",
            snapshot.rebuildBlocks(),
            MetricType.ITEM_COUNT
        ));
        miniBE.replaceAutoData(sourcePos, SOURCE_TYPE, metrics);
    }

    public static String alertLabel(float alertPercent) {
        // Thresholds are checked top-down: 90 or more is CRITICAL, 75 up to 90 is WATCH, anything
        // above zero is STABLE, and zero or less is WAITING. The levels computed here map 100 to
        // CRITICAL, 80 to WATCH and 20 to STABLE.
        if (alertPercent >= 90.0f) return "CRITICAL";
        if (alertPercent >= 75.0f) return "WATCH";
        if (alertPercent > 0.0f) return "STABLE";
        return "WAITING";
    }

    private static BattleCompactSnapshot captureSnapshot(BattleScreenDisplayBE battleBE) {
        List<BattleObserverSnapshot> snapshots = battleBE.getBattleFeedSnapshots();
        if (snapshots.isEmpty()) {
            // With no observers every figure is zero, including integrity and readiness, so the
            // alert reads WAITING rather than any computed level.
            return new BattleCompactSnapshot(0.0f, 0.0f, 0, 0, 0, 0, 0, 0.0f);
        }

        int weaponCount = 0;
        int readyWeapons = 0;
        int missingBlocks = 0;
        int rebuildBlocks = 0;
        double healthSum = 0.0;
        for (BattleObserverSnapshot snapshot : snapshots) {
            healthSum += snapshot.healthPercent();
            missingBlocks += snapshot.missingBlocks();
            rebuildBlocks += snapshot.newBlocks();
            BattleWeaponSnapshot weapon = snapshot.weapon();
            // Health, breach and rebuild counts come from every observer, but only observers with
            // a detected weapon add to the weapon totals. A weapon counts as ready only with no
            // missing blocks and a readiness of exactly READY.
            if (!weapon.detected()) continue;
            weaponCount++;
            if (weapon.missingBlocks() == 0 && "READY".equals(weapon.readiness())) {
                readyWeapons++;
            }
        }

        float integrityPercent = (float) (healthSum / snapshots.size());
        // With no detected weapons, readiness is reported as 100 instead of dividing by zero; for
        // example, 3 ready out of 4 gives 75.
        float readinessPercent = weaponCount > 0
            ? (readyWeapons * 100.0f / weaponCount)
            : 100.0f;
        float alertPercent = computeAlertPercent(
            integrityPercent,
            missingBlocks,
            rebuildBlocks,
            weaponCount,
            readyWeapons
        );

        // Arguments follow the record's order, which puts integrity before alert, not the order in
        // which the locals were computed.
        return new BattleCompactSnapshot(
            integrityPercent,
            alertPercent,
            snapshots.size(),
            weaponCount,
            readyWeapons,
            missingBlocks,
            rebuildBlocks,
            readinessPercent
        );
    }

    private static float computeAlertPercent(
        float integrityPercent,
        int missingBlocks,
        int rebuildBlocks,
        int weaponCount,
        int readyWeapons
    ) {
        // The first matching rule wins. Integrity at or below 40, 20 or more breaches, or weapons
        // with none ready give 100. Any breach, any rebuild, integrity below 80 or a not-ready
        // weapon gives 80, and otherwise 20. For example, integrity 85 with 2 rebuilt blocks gives
        // 80.
        if (integrityPercent <= 40.0f || missingBlocks >= 20) return 100.0f;
        if (weaponCount > 0 && readyWeapons <= 0) return 100.0f;
        if (missingBlocks > 0 || rebuildBlocks > 0 || integrityPercent < 80.0f
            || readyWeapons < weaponCount) {
            return 80.0f;
        }
        return 20.0f;
    }

    private record BattleCompactSnapshot(
        float integrityPercent,
        float alertPercent,
        int observerCount,
        int weaponCount,
        int readyWeapons,
        int missingBlocks,
        int rebuildBlocks,
        float readinessPercent
    ) {}
}

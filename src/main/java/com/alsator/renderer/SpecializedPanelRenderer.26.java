/*
 * Turns damage-observer snapshots from a linked battle screen into text lines, metric cards, state
 * labels and colors for a specialized stats panel. Weapon observers are ranked by a weighted risk
 * score that counts missing blocks and readiness. Observers in each category are averaged into
 * per-category summaries. These results are collected in a BattleReadout record. The line and
 * color helpers then read only from that record or from single snapshots. Nearly every helper
 * returns a placeholder or neutral color for null or empty input instead of failing.
 */
package com.alsator.renderer;

import com.alsator.battle.BattleObserverSnapshot;
import com.alsator.battle.BattleWeaponSnapshot;
import com.alsator.blockentity.DamageObserverSettings;
import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.display.DisplayTheme;
import com.alsator.display.StatsDisplaySettings;
import com.mojang.blaze3d.platform.NativeImage;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class SpecializedPanelRenderer {

    /**
     * Mutable per-render record of which data source the panel is showing, including grouped
     * diesel and aero sub-sources and the position within a source cycle; fields are filled by
     * callers and read without validation.
     */
    private static final class SourceSelection {
        String sourceId;
        String sourceType;
        String label;
        BlockPos sourcePos;
        boolean live;
        String authorityLabel;
        StatsDisplaySettings settings;
        List<StatsDisplayPanelBE.DataChannel> channels;
        List<SourceSelection> dieselReserveSources = new ArrayList<>();
        /**
         * Keyed by type in insertion order, so iterating it yields sources in the order they were
         * first added.
         */
        LinkedHashMap<String, SourceSelection> aeroSourcesByType = new LinkedHashMap<>();
        int aeroSourceCount;
        int aeroLiveSourceCount;
        int cycleIndex;
        int cycleCount;
    }

    /**
     * Immutable pairing of a long and short status label with the ARGB color used to draw them.
     */
    private static final class StateInfo {
        final String label;
        final String shortLabel;
        final int color;

        StateInfo(String label, String shortLabel, int color) {
            this.label = label;
            this.shortLabel = shortLabel;
            this.color = color;
        }
    }

    /**
     * Builds the six summary cards in fixed display order from category summaries looked up in the
     * readout.
     */
    private static BattleMetricCardSpec[] battleSystemCards(BattleReadout readout, DisplayTheme theme) {
        BattleCategorySummary power = findBattleCategory(readout, DamageObserverSettings.ObserverCategory.POWER);
        BattleCategorySummary control = findBattleCategory(readout, DamageObserverSettings.ObserverCategory.CONTROL);
        BattleCategorySummary lift = findBattleCategory(readout, DamageObserverSettings.ObserverCategory.LIFT);
        BattleCategorySummary cargo = findBattleCategory(readout, DamageObserverSettings.ObserverCategory.CARGO);
        BattleCategorySummary hull = findBattleCategory(readout, DamageObserverSettings.ObserverCategory.HULL);
        // The CARGO card prefers the readout-wide cargo fill; when that is zero it shows the cargo
        // category's averaged health percent instead, and it colors the card by that category's
        // cargo fill.
        return new BattleMetricCardSpec[]{
                new BattleMetricCardSpec("CARGO", readout.cargoFillPercent() > 0.0F
                        ? battlePercentShort(readout.cargoFillPercent())
                        : battleCategoryPercent(cargo),
                        battleCargoColor(readout.cargoFillPercent() > 0.0F ? readout.cargoFillPercent() : cargo.cargoFillPercent())),
                new BattleMetricCardSpec("POWER", battleCategoryPercent(power), battleCategoryColor(power, theme)),
                new BattleMetricCardSpec("CONTROL", battleCategoryPercent(control), battleCategoryColor(control, theme)),
                new BattleMetricCardSpec("LIFT", battleCategoryPercent(lift), battleCategoryColor(lift, theme)),
                new BattleMetricCardSpec("HULL", battleCategoryPercent(hull), battleCategoryColor(hull, theme)),
                new BattleMetricCardSpec("OBS", Integer.toString(readout.link().getObserverCount()), theme.accent)
        };
    }

    /**
     * Resolves a selection to its source position, using BlockPos.ZERO when the selection has
     * none, then delegates to the position-based lookup.
     */
    private static StatsDisplayPanelBE.BattleScreenLink findBattleScreenLink(StatsDisplayPanelBE be,
                                                                            SourceSelection selection) {
        if (be == null || selection == null) {
            return null;
        }
        return findBattleScreenLink(be, selection.sourcePos != null ? selection.sourcePos : BlockPos.ZERO);
    }

    /**
     * Scans the panel's battle links for one whose source position equals the expected one; if
     * none matches, it returns the first non-null link, and null only when the panel has no
     * non-null links.
     */
    private static StatsDisplayPanelBE.BattleScreenLink findBattleScreenLink(StatsDisplayPanelBE be,
                                                                            BlockPos sourcePos) {
        if (be == null) {
            return null;
        }
        BlockPos expected = sourcePos != null ? sourcePos : BlockPos.ZERO;
        StatsDisplayPanelBE.BattleScreenLink fallback = null;
        for (StatsDisplayPanelBE.BattleScreenLink link : be.getBattleScreenLinks()) {
            if (link == null) {
                continue;
            }
            // Remembering the first non-null link means a panel with a single link still resolves
            // even if its source position has changed.
            if (fallback == null) {
                fallback = link;
            }
            if (expected.equals(link.getSourcePos())) {
                return link;
            }
        }
        return fallback;
    }

    /**
     * Picks the observer to highlight: a damaged weapon observer if any has a positive risk score,
     * otherwise the observer with the heaviest overall damage.
     */
    private static BattleObserverSnapshot priorityBattleObserver(List<BattleObserverSnapshot> observers) {
        if (observers == null || observers.isEmpty()) {
            return null;
        }

        BattleObserverSnapshot highestRiskWeapon = null;
        int bestWeaponScore = Integer.MIN_VALUE;
        for (BattleObserverSnapshot observer : observers) {
            // Only observers in the WEAPONS category with a detected weapon enter this first pass;
            // list elements are dereferenced, so they must be non-null.
            if (!observer.weapon().detected() || observer.category() != DamageObserverSettings.ObserverCategory.WEAPONS) {
                continue;
            }
            int weaponScore = battleWeaponRiskScore(observer);
            // Ties on score go to the observer with lower health, so two equally damaged guns
            // resolve toward the weaker one.
            if (highestRiskWeapon == null || weaponScore > bestWeaponScore
                    || (weaponScore == bestWeaponScore && observer.healthPercent() < highestRiskWeapon.healthPercent())) {
                highestRiskWeapon = observer;
                bestWeaponScore = weaponScore;
            }
        }
        // A best score of zero means every weapon is intact and ready, so the highlight falls
        // through to general damage instead.
        if (highestRiskWeapon != null && bestWeaponScore > 0) {
            return highestRiskWeapon;
        }

        // Ties keep the earliest observer because only a strictly greater score replaces the
        // current focus.
        BattleObserverSnapshot focus = null;
        int bestScore = Integer.MIN_VALUE;
        for (BattleObserverSnapshot observer : observers) {
            // A missing block weighs four times an added block, and lost health counts one point
            // per percent; for example 3 missing, 2 new and 72.4% health give 12 + 2 + round(27.6)
            // = 42.
            int score = observer.missingBlocks() * 4 + observer.newBlocks() + (int) Math.round(100.0D - observer.healthPercent());
            if (focus == null || score > bestScore) {
                focus = observer;
                bestScore = score;
            }
        }
        return focus;
    }

    /**
     * Same ranking as the weapon pass above, but any observer with a detected weapon counts
     * regardless of category, and the result is returned even when its score is zero.
     */
    private static BattleObserverSnapshot priorityWeaponObserver(List<BattleObserverSnapshot> observers) {
        if (observers == null || observers.isEmpty()) {
            return null;
        }
        BattleObserverSnapshot weapon = null;
        int bestScore = Integer.MIN_VALUE;
        for (BattleObserverSnapshot observer : observers) {
            if (!observer.weapon().detected()) {
                continue;
            }
            int score = battleWeaponRiskScore(observer);
            if (weapon == null || score > bestScore || (score == bestScore && observer.healthPercent() < weapon.healthPercent())) {
                weapon = observer;
                bestScore = score;
            }
        }
        return weapon;
    }

    /**
     * Produces one summary per enum constant, indexed in declaration order, so categories with no
     * observers still get an entry with zero counts.
     */
    private static BattleCategorySummary[] buildBattleCategorySummaries(List<BattleObserverSnapshot> observers) {
        DamageObserverSettings.ObserverCategory[] categories = DamageObserverSettings.ObserverCategory.values();
        BattleCategorySummary[] out = new BattleCategorySummary[categories.length];
        for (int i = 0; i < categories.length; i++) {
            out[i] = summarizeBattleCategory(categories[i], observers);
        }
        return out;
    }

    /**
     * Aggregates all observers of one category: health is averaged over matching observers, block
     * counts are summed, and cargo fill is averaged only over observers that report some fill.
     */
    private static BattleCategorySummary summarizeBattleCategory(DamageObserverSettings.ObserverCategory category,
                                                                 List<BattleObserverSnapshot> observers) {
        int count = 0;
        double healthSum = 0.0D;
        int missingBlocks = 0;
        int newBlocks = 0;
        double cargoSum = 0.0D;
        int cargoCount = 0;
        int weaponObservers = 0;
        int readyWeapons = 0;

        if (observers != null) {
            for (BattleObserverSnapshot observer : observers) {
                if (observer.category() != category) {
                    continue;
                }
                count++;
                healthSum += observer.healthPercent();
                missingBlocks += observer.missingBlocks();
                newBlocks += observer.newBlocks();

                if (observer.weapon().detected()) {
                    weaponObservers++;
                    // A weapon counts as ready only when it has no missing weapon blocks and its
                    // readiness string is exactly READY; countReadyWeapons applies the same rule
                    // across every category.
                    if (observer.weapon().missingBlocks() == 0 && "READY".equals(observer.weapon().readiness())) {
                        readyWeapons++;
                    }
                }
                // Observers with zero cargo fill are left out of the average so that empty or
                // cargo-less observers do not pull the category figure down.
                float cargo = computeObserverCargoFillPercent(observer);
                if (cargo > 0.0F) {
                    cargoSum += cargo;
                    cargoCount++;
                }
            }
        }

        // A category with no observers reports 0 health, which battleCategoryPercent and
        // battleCategoryColor treat as no link rather than as destroyed.
        return new BattleCategorySummary(category, count, count > 0 ? healthSum / count : 0.0D,
                missingBlocks, newBlocks, cargoCount > 0 ? (float) (cargoSum / cargoCount) : 0.0F,
                weaponObservers, readyWeapons);
    }

    /**
     * Averages the per-observer fill across all categories, skipping observers with no positive
     * fill; returns 0 for a null or empty list.
     */
    private static float computeBattleCargoFillPercent(List<BattleObserverSnapshot> observers) {
        if (observers == null || observers.isEmpty()) {
            return 0.0F;
        }

        double fill = 0.0D;
        int count = 0;
        for (BattleObserverSnapshot observer : observers) {
            float observerFill = computeObserverCargoFillPercent(observer);
            if (observerFill <= 0.0F) {
                continue;
            }
            fill += observerFill;
            count++;
        }

        return count > 0 ? (float) (fill / count) : 0.0F;
    }

    /**
     * Averages the percentages of whichever storage kinds have a positive capacity; for example 50
     * of 200 items and 1000 of 1000 fluid with no energy gives (25 + 100) / 2 = 62.5.
     */
    private static float computeObserverCargoFillPercent(BattleObserverSnapshot observer) {
        if (observer == null) {
            return 0.0F;
        }
        double fill = 0.0D;
        int count = 0;
        if (observer.cargoItemCapacity() > 0L) {
            // Each ratio is clamped to 0–100, so overfilled or negative readings cannot push the
            // average out of range; a zero capacity skips the kind and avoids division by zero.
            fill += Math.max(0.0D, Math.min(100.0D, (observer.cargoItems() * 100.0D) / observer.cargoItemCapacity()));
            count++;
        }
        if (observer.cargoFluidCapacity() > 0L) {
            fill += Math.max(0.0D, Math.min(100.0D, (observer.cargoFluidAmount() * 100.0D) / observer.cargoFluidCapacity()));
            count++;
        }
        if (observer.cargoEnergyCapacity() > 0L) {
            fill += Math.max(0.0D, Math.min(100.0D, (observer.cargoEnergyStored() * 100.0D) / observer.cargoEnergyCapacity()));
            count++;
        }
        return count > 0 ? (float) (fill / count) : 0.0F;
    }

    private static int countReadyWeapons(List<BattleObserverSnapshot> observers) {
        int ready = 0;
        if (observers == null) {
            return 0;
        }
        for (BattleObserverSnapshot observer : observers) {
            if (observer.weapon().detected()
                    && observer.weapon().missingBlocks() == 0
                    && "READY".equals(observer.weapon().readiness())) {
                ready++;
            }
        }
        return ready;
    }

    /**
     * A weapon counts as loaded only on the exact state string LOADED, independent of readiness or
     * missing blocks.
     */
    private static int countLoadedWeapons(List<BattleObserverSnapshot> observers) {
        int loaded = 0;
        if (observers == null) {
            return 0;
        }
        for (BattleObserverSnapshot observer : observers) {
            if (observer.weapon().detected() && "LOADED".equals(observer.weapon().loadedState())) {
                loaded++;
            }
        }
        return loaded;
    }

    /**
     * The ready count is shown only when the link has weapon observers; the link itself must be
     * non-null.
     */
    private static String buildBattleHeaderRight(StatsDisplayPanelBE.BattleScreenLink link, int readyWeapons) {
        if (link.getWeaponObserverCount() > 0) {
            return link.getObserverCount() + " OBS / " + readyWeapons + " READY";
        }
        return link.getObserverCount() + " OBS";
    }

    private static String battleHeroLine(BattleReadout readout) {
        if (readout == null) {
            return "Awaiting battle observers";
        }
        return battleFocusLine(readout.focusObserver(), readout.weaponObserver());
    }

    /**
     * The ready and loaded counts come from the readout, while the denominator comes from the
     * link's own weapon observer count, so the two can differ if the link's count is out of step
     * with the snapshots.
     */
    private static String battleWeaponsLine(BattleReadout readout) {
        if (readout.link().getWeaponObserverCount() <= 0) {
            return "No weapon channels linked";
        }
        return readout.readyWeaponCount() + "/" + readout.link().getWeaponObserverCount()
                + " ready \u2022 " + readout.loadedWeaponCount() + " loaded";
    }

    private static String battleDamageHeroLine(BattleReadout readout) {
        return readout.link().getTotalMissingBlocks() + " lost \u2022 +"
                + readout.link().getTotalNewBlocks() + " added \u2022 "
                + readout.link().getObserverCount() + " observers";
    }

    /**
     * Cargo shows -- when no observer reports fill; power and control show -- when their category
     * has no observers.
     */
    private static String battleSystemsLine(BattleReadout readout) {
        BattleCategorySummary power = findBattleCategory(readout, DamageObserverSettings.ObserverCategory.POWER);
        BattleCategorySummary control = findBattleCategory(readout, DamageObserverSettings.ObserverCategory.CONTROL);
        return "Cargo " + (readout.cargoFillPercent() > 0.0F ? battlePercentShort(readout.cargoFillPercent()) : "--")
                + " \u2022 Power " + battleCategoryPercent(power)
                + " \u2022 Control " + battleCategoryPercent(control);
    }

    /**
     * A weapon with a positive risk score takes precedence over the general focus; a weapon with
     * zero risk is ignored here.
     */
    private static String battleFocusLine(BattleObserverSnapshot focus, BattleObserverSnapshot weaponFocus) {
        if (weaponFocus != null && battleWeaponRiskScore(weaponFocus) > 0) {
            return "Weapon alert: " + battleObserverName(weaponFocus);
        }
        if (focus == null) {
            return "Awaiting live observers";
        }
        return "Focus: " + battleObserverName(focus);
    }

    /**
     * Ticks are converted to whole seconds by integer division by 20, so 130 stale ticks become 6
     * seconds; up to 10 ticks reads as live and up to 80 shows the raw tick count.
     */
    private static String battleFreshnessText(long staleTicks) {
        if (staleTicks <= 10L) {
            return "Link live";
        }
        if (staleTicks <= 80L) {
            return "Fresh " + staleTicks + "t";
        }
        return "Stale " + formatDurationCompact((int) (staleTicks / 20L));
    }

    /**
     * Spans the gaps between samples rather than the samples themselves; for example 13 samples at
     * a 10-tick interval give 12 × 10 / 20 = 6 seconds, and fewer than two samples give an empty
     * string.
     */
    private static String battleTrendWindow(StatsDisplayPanelBE.DataChannel channel) {
        if (channel == null || channel.getStore().getSampleCount() < 2) {
            return "";
        }
        int samples = Math.max(0, channel.getStore().getSampleCount() - 1);
        // The interval is floored at 1 tick so a zero or negative setting still yields a
        // nonnegative span.
        int seconds = samples * Math.max(1, channel.getStore().getSampleIntervalTicks()) / 20;
        return formatDurationCompact(seconds);
    }

    /**
     * Checks run in order: no link, then the weapon ready ratio, then cargo hold fill, then block
     * changes; only the first matching case is shown.
     */
    private static String battleCategoryDetail(BattleCategorySummary summary) {
        if (summary.observerCount() <= 0) {
            return "No link";
        }
        if (summary.category() == DamageObserverSettings.ObserverCategory.WEAPONS && summary.weaponObservers() > 0) {
            return summary.readyWeapons() + "/" + summary.weaponObservers() + " ready";
        }
        if (summary.category() == DamageObserverSettings.ObserverCategory.CARGO && summary.cargoFillPercent() > 0.0F) {
            return battlePercentShort(summary.cargoFillPercent()) + " hold";
        }
        if (summary.missingBlocks() <= 0 && summary.newBlocks() <= 0) {
            return "Stable";
        }
        return "M" + summary.missingBlocks() + " / +" + summary.newBlocks();
    }

    /**
     * Falls back to the category display name when the observer's name is null or blank.
     */
    private static String battleObserverName(BattleObserverSnapshot observer) {
        if (observer == null) {
            return "";
        }
        String name = observer.name();
        return name != null && !name.isBlank() ? name : observer.category().getDisplayName();
    }

    /**
     * Chooses the first usable label: the weapon's display name, then its kind unless that is
     * NONE, then the observer name.
     */
    private static String battleWeaponHeader(BattleObserverSnapshot observer) {
        if (observer == null) {
            return "";
        }
        BattleWeaponSnapshot weapon = observer.weapon();
        if (weapon.displayName() != null && !weapon.displayName().isBlank()) {
            return weapon.displayName();
        }
        if (weapon.kind() != null && !weapon.kind().isBlank() && !"NONE".equals(weapon.kind())) {
            return weapon.kind();
        }
        return battleObserverName(observer);
    }

    private static String battleDeltaText(BattleObserverSnapshot observer) {
        if (observer == null) {
            return "--";
        }
        if (observer.missingBlocks() <= 0 && observer.newBlocks() <= 0) {
            return "STABLE";
        }
        return "M" + observer.missingBlocks() + "/+" + observer.newBlocks();
    }

    /**
     * Rounds half up through Math.round, so 62.5 shows as 63%.
     */
    private static String battlePercentShort(double percent) {
        return Math.round(percent) + "%";
    }

    private static String battleCategoryPercent(BattleCategorySummary summary) {
        return summary == null || summary.observerCount() <= 0 ? "--" : battlePercentShort(summary.healthPercent());
    }

    /**
     * Compact form for tight layouts, with tighter thresholds than battleFreshnessText: up to 5
     * ticks is LIVE, and up to 40 ticks shows the tick count.
     */
    private static String battleFreshnessShort(long staleTicks) {
        if (staleTicks <= 5L) {
            return "LIVE";
        }
        if (staleTicks <= 40L) {
            return staleTicks + "t";
        }
        return formatDurationCompact((int) (staleTicks / 20L));
    }

    /**
     * Conditions are tested in priority order and the first one that holds wins, so a link at 35%
     * health is CRITICAL even when its weapons are also offline.
     */
    private static StateInfo describeBattleState(StatsDisplayPanelBE.BattleScreenLink link,
                                                 long staleTicks,
                                                 int readyWeapons,
                                                 int loadedWeapons) {
        if (link.getObserverCount() <= 0) {
            return new StateInfo("NO FEED", "WAIT", 0xFFFF8844);
        }
        if (staleTicks > 80L) {
            return new StateInfo("STALE LINK", "STALE", 0xFFFF8844);
        }
        if (link.getOverallHealthPercent() <= 40.0D || link.getTotalMissingBlocks() >= 20) {
            return new StateInfo("CRITICAL", "ALERT", 0xFFFF4444);
        }
        // WEAPON OFFLINE needs every linked weapon to be neither ready nor loaded; one loaded gun
        // is enough to avoid it.
        if (link.getWeaponObserverCount() > 0 && readyWeapons <= 0 && loadedWeapons <= 0) {
            return new StateInfo("WEAPON OFFLINE", "ARM", 0xFFFF4444);
        }
        // The health test is written as a negated less-than, so a NaN health also passes; with no
        // weapon observers, the ready comparison is 0 >= 0 and always holds.
        if (link.getTotalMissingBlocks() <= 0 && link.getTotalNewBlocks() <= 0
                && !(link.getOverallHealthPercent() < 80.0D) && readyWeapons >= link.getWeaponObserverCount()) {
            return new StateInfo("STABLE", "LIVE", 0xFFFFAA33);
        }
        return new StateInfo("WATCH", "WARN", 0xFFFF8844);
    }

    private static int battleCategoryColor(BattleCategorySummary summary, DisplayTheme theme) {
        if (summary.observerCount() <= 0) {
            return theme.dim;
        }
        return battleHealthColor(summary.healthPercent(), summary.missingBlocks());
    }

    /**
     * Three tiers that also consider block losses: any missing block drops a fully healthy reading
     * to the middle tier, and 20 or more missing blocks forces the worst tier.
     */
    private static int battleHealthColor(double healthPercent, int missingBlocks) {
        if (healthPercent <= 40.0D || missingBlocks >= 20) {
            return 0xFFFF4444;
        }
        if (healthPercent <= 75.0D || missingBlocks > 0) {
            return 0xFFFF8844;
        }
        return 0xFFFFAA33;
    }

    /**
     * Low fill is treated as worse: below 25% is the worst tier, below 60% is the middle tier, and
     * zero or negative uses the neutral theme color.
     */
    private static int battleCargoColor(float fillPercent) {
        if (fillPercent <= 0.0F) {
            return themeNeutral();
        }
        if (fillPercent < 25.0F) {
            return 0xFFFF4444;
        }
        if (fillPercent < 60.0F) {
            return 0xFFFF8844;
        }
        return 0xFFFFAA33;
    }

    /**
     * Full readiness gets the top tier, no ready or loaded guns gets the worst tier, and partial
     * readiness gets the middle tier.
     */
    private static int battleWeaponSummaryColor(BattleReadout readout) {
        if (readout.link().getWeaponObserverCount() <= 0) {
            return themeNeutral();
        }
        if (readout.readyWeaponCount() >= readout.link().getWeaponObserverCount()) {
            return 0xFFFFAA33;
        }
        if (readout.readyWeaponCount() <= 0 && readout.loadedWeaponCount() <= 0) {
            return 0xFFFF4444;
        }
        return 0xFFFF8844;
    }

    // Higher scores mean the weapon needs attention more urgently.
    private static int battleWeaponRiskScore(BattleObserverSnapshot observer) {
        if (observer == null || !observer.weapon().detected()) {
            return 0;
        }
        BattleWeaponSnapshot weapon = observer.weapon();
        // Breech losses weigh most, then barrel and mount, then loader. For example, 1 barrel, 2
        // loader, 3 weapon and 4 observer missing blocks give 18 + 16 + 15 + 12 = 61. DAMAGED
        // readiness adds 28 and an EMPTY state adds 3, for a total of 92.
        int score = weapon.missingBarrelBlocks() * 18
                + weapon.missingBreechBlocks() * 22
                + weapon.missingMountBlocks() * 18
                + weapon.missingLoaderBlocks() * 8
                + weapon.missingBlocks() * 5
                + observer.missingBlocks() * 3;
        // Any readiness other than the four listed adds nothing, so READY weapons are scored only
        // on missing blocks and load state.
        score += switch (weapon.readiness()) {
            case "OFFLINE" -> 36;
            case "DAMAGED" -> 28;
            case "LOADING" -> 8;
            case "UNKNOWN" -> 4;
            default -> 0;
        };
        if ("EMPTY".equals(weapon.loadedState())) {
            score += 3;
        }
        return score;
    }

    /**
     * Unrecognized readiness strings fall back to the neutral theme color.
     */
    private static int battleWeaponColor(BattleWeaponSnapshot weapon) {
        if (weapon == null) {
            return themeNeutral();
        }
        return switch (weapon.readiness()) {
            case "READY" -> 0xFFFFAA33;
            case "LOADING", "UNKNOWN" -> 0xFFFF8844;
            case "DAMAGED", "OFFLINE" -> 0xFFFF4444;
            default -> themeNeutral();
        };
    }

    /**
     * EMPTY and UNKNOWN share the neutral color, while unrecognized states get a separate fixed
     * fallback color.
     */
    private static int battleWeaponLoadColor(BattleWeaponSnapshot weapon) {
        if (weapon == null) {
            return themeNeutral();
        }
        return switch (weapon.loadedState()) {
            case "LOADED" -> 0xFF00CC66;
            case "LOADING" -> 0xFFFF8844;
            case "EMPTY", "UNKNOWN" -> themeNeutral();
            default -> 0xFF555555;
        };
    }

    /**
     * Checks run in order of supply: creative ammo first, then any rounds or a loaded state, then
     * containers alone, then neutral.
     */
    private static int battleAmmoColor(BattleWeaponSnapshot weapon) {
        if (weapon == null) {
            return themeNeutral();
        }
        if (weapon.ammoCreative()) {
            return 0xFFFFAA33;
        }
        if (weapon.ammoRounds() > 0 || "LOADED".equals(weapon.loadedState())) {
            return 0xFF00CC66;
        }
        if (weapon.ammoContainers() > 0) {
            return 0xFFFF8844;
        }
        return themeNeutral();
    }

    /**
     * A known capacity shows rounds over capacity, such as 3/8. Without a capacity, a loaded
     * weapon shows HOT before a bare round count is considered. With nothing known it shows --.
     */
    private static String battleAmmoText(BattleWeaponSnapshot weapon) {
        if (weapon == null) {
            return "--";
        }
        if (weapon.ammoCreative()) {
            return "INF";
        }
        if (weapon.ammoCapacity() > 0) {
            return weapon.ammoRounds() + "/" + weapon.ammoCapacity();
        }
        if ("LOADED".equals(weapon.loadedState())) {
            return "HOT";
        }
        if (weapon.ammoRounds() > 0) {
            return Integer.toString(weapon.ammoRounds());
        }
        return "--";
    }

    /**
     * Aggregated view of one observer category produced by summarizeBattleCategory; a zero
     * observerCount marks a category with no link.
     */
    private record BattleCategorySummary(DamageObserverSettings.ObserverCategory category,
                                         int observerCount,
                                         double healthPercent,
                                         int missingBlocks,
                                         int newBlocks,
                                         float cargoFillPercent,
                                         int weaponObservers,
                                         int readyWeapons) {
    }

    private record BattleMetricCardSpec(String label, String value, int color) {
    }

    /**
     * Bundles everything computed for one battle frame, so the line and color helpers read one
     * consistent set of values instead of recounting the observers.
     */
    private record BattleReadout(StatsDisplayPanelBE.BattleScreenLink link,
                                 BattleObserverSnapshot focusObserver,
                                 BattleObserverSnapshot weaponObserver,
                                 StatsDisplayPanelBE.DataChannel healthTrend,
                                 BattleCategorySummary[] categories,
                                 StateInfo state,
                                 String sourceLine,
                                 String headerRight,
                                 String statusLine,
                                 float cargoFillPercent,
                                 int readyWeaponCount,
                                 int loadedWeaponCount,
                                 long freshnessTicks) {
    }

    /**
     * Draws the chrome first so the two centered lines land on top of it.
     */
    private static void renderUnsupportedTexture(NativeImage image, DisplayTheme theme, String title) {
        drawTextureChrome(image, theme);
        // Panels at least 300 pixels wide use double-size text for the heading. The heading sits
        // above the vertical center by its own height plus 3 pixels. The title sits 4 pixels below
        // the center at scale 1.
        int scale = image.getWidth() >= 300 ? 2 : 1;
        BitmapFont.drawCentered(image, "SPECIALIZED MODE",
                0, image.getHeight() / 2 - BitmapFont.textHeight(scale) - 3, image.getWidth(), theme.text, scale);
        BitmapFont.drawCentered(image, title, 0, image.getHeight() / 2 + 4,
                image.getWidth(), theme.dim, 1);
    }

}

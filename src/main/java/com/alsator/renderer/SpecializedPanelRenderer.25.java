/*
 * Client-side battle-panel rendering: resolves a BattleReadout from a stats panel block entity and
 * its source selection, then draws it either into a NativeImage with BitmapFont or live through
 * GuiGraphics. resolveBattleReadout must run first, and it returns null when no battle link
 * exists, so callers check for that before drawing. The readout then feeds the card-array
 * builders, whose output drawBattleMetricGridGui lays out as a grid, and the trend and focus
 * sections. Each section has a texture variant and a GUI variant with the same structure; the GUI
 * variants use larger gaps and minimum sizes and measure text with the real font.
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
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Restricted to the physical client, since it draws with client-only types such as GuiGraphics,
 * Font and NativeImage.
 */
@OnlyIn(Dist.CLIENT)
public final class SpecializedPanelRenderer {

    /**
     * Mutable holder describing the data sources chosen for a panel; of these fields, only label
     * is read here, as the preferred source line of a battle readout.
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
         * Insertion-ordered, so iterating it yields aero sources in the order they were added.
         */
        LinkedHashMap<String, SourceSelection> aeroSourcesByType = new LinkedHashMap<>();
        int aeroSourceCount;
        int aeroLiveSourceCount;
        int cycleIndex;
        int cycleCount;
    }

    /**
     * Aggregate for one observer category; findBattleCategory returns an all-zero instance when a
     * category is absent, so card builders never receive null.
     */
    private record BattleCategorySummary(
            DamageObserverSettings.ObserverCategory category,
            int observerCount,
            double healthPercent,
            int missingBlocks,
            int newBlocks,
            float cargoFillPercent,
            int weaponObservers,
            int readyWeapons
    ) {
    }

    /**
     * Immutable snapshot built once per resolve by resolveBattleReadout and read by every section
     * and card builder; weaponObserver, focusObserver and healthTrend may each be null.
     */
    private record BattleReadout(
            StatsDisplayPanelBE.BattleScreenLink link,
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
            long freshnessTicks
    ) {
    }

    /**
     * Alert state: shortLabel is shown on the ALERT card and color tints the trend sparkline, the
     * trend value and the ALERT card.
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
     * One grid card: a header label, the value text and the value's ARGB color.
     */
    private record BattleMetricCardSpec(String label, String value, int color) {
    }

    /**
     * Convenience overload that draws the six strategic-overview cards.
     */
    private static void drawBattleMetricGridGui(GuiGraphics graphics, Font font, int x, int y, int w, int h,
                                                BattleReadout readout, DisplayTheme theme) {
        drawBattleMetricGridGui(graphics, font, x, y, w, h, battleOverviewCards(readout, theme), theme);
    }

    /** Lays out up to six cards in a 2x3 grid; the last column and row take the leftover space. */
    private static void drawBattleMetricGridGui(GuiGraphics graphics, Font font, int x, int y, int w, int h,
                                                BattleMetricCardSpec[] cards, DisplayTheme theme) {
        // Minimum sizes win over fitting: with w=100 and h=90, cardW=max(42,47)=47 and
        // cardH=max(22,26)=26. The second column then gets 100-47-6=47 and the third row
        // 90-52-12=26, so any rounding loss ends up in the right column and bottom row.
        int cardW = Math.max(42, (w - 6) / 2);
        int cardH = Math.max(22, (h - 12) / 3);
        // Slots are filled row-major, so cards 0 and 1 form the top row; extra cards past six are
        // ignored and a shorter array leaves slots empty.
        for (int index = 0; index < Math.min(6, cards.length); index++) {
            int col = index % 2;
            int row = index / 2;
            int cx = x + col * (cardW + 6);
            int cy = y + row * (cardH + 6);
            int drawW = col == 0 ? cardW : (w - cardW - 6);
            // The bottom row takes what remains after two rows and two 6-pixel gaps, which absorbs
            // the remainder dropped by the integer division.
            int drawH = row == 2 ? (h - cardH * 2 - 12) : cardH;
            BattleMetricCardSpec card = cards[index];
            drawMetricCardGui(graphics, font, cx, cy, drawW, drawH, card.label(), card.value(), theme, card.color());
        }
    }

    private static void drawBattleTrendTexture(NativeImage image, int x, int y, int w, int h,
                                               BattleReadout readout, DisplayTheme theme) {
        // The section helper returns the y where content starts below the header, and the
        // sparkline is placed from it.
        int contentY = drawSectionTexture(image, x, y, w, h, theme, "INTEGRITY TREND");
        String trendWindow = battleTrendWindow(readout.healthTrend());
        if (!trendWindow.isEmpty()) {
            // Without font metrics, the header is clipped to a character budget of one per seven
            // pixels of width, with at least six characters.
            BitmapFont.drawRight(image, truncate(trendWindow, Math.max(6, w / 7)),
                    x + w - 4, y + 3, theme.dim, 1);
        }
        // A sparkline needs at least two samples; a missing trend channel or a single sample shows
        // the warming-up placeholder instead.
        if (readout.healthTrend() != null && readout.healthTrend().getStore().getSampleCount() >= 2) {
            int sparkX = x + 4;
            int sparkY = contentY + 2;
            int sparkW = w - 8;
            // The sparkline fills to 3 pixels above the bottom edge but is never shorter than 8
            // pixels.
            int sparkH = Math.max(8, y + h - sparkY - 3);
            drawSparklineTextureOnly(image, sparkX, sparkY, sparkW, sparkH, readout.healthTrend().getStore(),
                    readout.state().color, theme.grid);
            // The current trend value is drawn at the bottom right in the state color, with 0
            // passed to valueOr as the fallback.
            BitmapFont.drawRight(image, battlePercentShort(valueOr(readout.healthTrend(), 0.0f)),
                    x + w - 4, y + h - 10, readout.state().color, 1);
        } else {
            BitmapFont.drawCentered(image, "Warming up trend", x, y + h / 2 - 6, w, theme.text, 1);
            BitmapFont.drawCentered(image, "Need more battle samples", x, y + h / 2 + 6, w, theme.dim, 1);
        }
    }

    private static void drawBattleTrendGui(GuiGraphics graphics, Font font, int x, int y, int w, int h,
                                           BattleReadout readout, DisplayTheme theme) {
        int contentY = drawSectionGui(graphics, font, x, y, w, h, theme, "INTEGRITY TREND");
        String trendWindow = battleTrendWindow(readout.healthTrend());
        if (!trendWindow.isEmpty()) {
            // Unlike the texture path, the window label is right-aligned by its measured width and
            // is not truncated.
            graphics.drawString(font, trendWindow, x + w - 4 - font.width(trendWindow), y + 3, theme.dim);
        }
        if (readout.healthTrend() != null && readout.healthTrend().getStore().getSampleCount() >= 2) {
            int sparkX = x + 4;
            int sparkY = contentY + 2;
            int sparkW = w - 8;
            // The GUI floor is 12 pixels against 8 in the texture variant, matching the larger
            // spacing used on the GUI side.
            int sparkH = Math.max(12, y + h - sparkY - 4);
            drawSparklineGuiOnly(graphics, sparkX, sparkY, sparkW, sparkH, readout.healthTrend().getStore(),
                    readout.state().color, theme.grid);
            String text = battlePercentShort(valueOr(readout.healthTrend(), 0.0f));
            // The value sits one font line plus 2 pixels above the bottom edge.
            graphics.drawString(font, text, x + w - 4 - font.width(text), y + h - font.lineHeight - 2, readout.state().color);
        } else {
            graphics.drawCenteredString(font, "Warming up trend", x + w / 2, y + h / 2 - font.lineHeight / 2, theme.text);
            graphics.drawCenteredString(font, "Need more battle samples", x + w / 2, y + h / 2 + font.lineHeight + 2, theme.dim);
        }
    }

    private static void drawBattleFocusSectionTexture(NativeImage image, int x, int y, int w, int h,
                                                      BattleReadout readout, DisplayTheme theme) {
        // A weapon observer takes priority over the general focus observer, but the weapon layout
        // is used only if that observer's weapon is detected.
        BattleObserverSnapshot observer = readout.weaponObserver() != null ? readout.weaponObserver() : readout.focusObserver();
        boolean weaponFocus = observer != null && observer.weapon().detected();
        int contentY = drawSectionTexture(image, x, y, w, h, theme, weaponFocus ? "WEAPON FOCUS" : "FOCUS DETAIL");
        // The header shows the weapon summary in weapon mode and the observer's name otherwise.
        String headerRight = weaponFocus ? battleWeaponHeader(observer) : battleObserverName(observer);
        if (!headerRight.isEmpty()) {
            BitmapFont.drawRight(image, truncate(headerRight, Math.max(6, w / 7)), x + w - 4, y + 3, theme.dim, 1);
        }
        // Without an observer, no cards can be filled, so a two-line placeholder is drawn and the
        // method returns early.
        if (observer == null) {
            BitmapFont.drawCentered(image, "Awaiting observer", x, y + h / 2 - 6, w, theme.text, 1);
            BitmapFont.drawCentered(image, "Display Link live feed needed", x, y + h / 2 + 6, w, theme.dim, 1);
            return;
        }

        int innerX = x + 4;
        int innerY = contentY + 2;
        int innerW = w - 8;
        int cardH = Math.max(12, y + h - innerY - 3);
        // Three cards with two 4-pixel gaps: with innerW=92, cardW=max(22,28)=28, and the third
        // card gets 92-64=28, taking any remainder.
        int cardW = Math.max(22, (innerW - 8) / 3);
        if (weaponFocus) {
            BattleWeaponSnapshot weapon = observer.weapon();
            drawMetricCardTexture(image, innerX, innerY, cardW, cardH, "READY", weapon.readiness(), theme, battleWeaponColor(weapon));
            drawMetricCardTexture(image, innerX + cardW + 4, innerY, cardW, cardH, "LOAD", weapon.loadedState(), theme, battleWeaponLoadColor(weapon));
            drawMetricCardTexture(image, innerX + (cardW + 4) * 2, innerY, innerW - (cardW + 4) * 2, cardH, "AMMO",
                    battleAmmoText(weapon), theme, battleAmmoColor(weapon));
        } else {
            drawMetricCardTexture(image, innerX, innerY, cardW, cardH, "ZONE", observer.category().name(), theme,
                    battleHealthColor(observer.healthPercent(), observer.missingBlocks()));
            drawMetricCardTexture(image, innerX + cardW + 4, innerY, cardW, cardH, "INTEGRITY",
                    battlePercentShort(observer.healthPercent()), theme,
                    battleHealthColor(observer.healthPercent(), observer.missingBlocks()));
            // DELTA is colored by the first condition that holds: missing blocks, then new blocks,
            // then the dim theme color.
            drawMetricCardTexture(image, innerX + (cardW + 4) * 2, innerY, innerW - (cardW + 4) * 2, cardH, "DELTA",
                    battleDeltaText(observer), theme,
                    observer.missingBlocks() > 0 ? 0xFFFF4444 : (observer.newBlocks() > 0 ? 0xFFFF8844 : theme.dim));
        }
    }

    private static void drawBattleFocusSectionGui(GuiGraphics graphics, Font font, int x, int y, int w, int h,
                                                  BattleReadout readout, DisplayTheme theme) {
        BattleObserverSnapshot observer = readout.weaponObserver() != null ? readout.weaponObserver() : readout.focusObserver();
        boolean weaponFocus = observer != null && observer.weapon().detected();
        int contentY = drawSectionGui(graphics, font, x, y, w, h, theme, weaponFocus ? "WEAPON FOCUS" : "FOCUS DETAIL");
        String headerRight = weaponFocus ? battleWeaponHeader(observer) : battleObserverName(observer);
        if (!headerRight.isEmpty()) {
            // The header is cut to the larger of 36 pixels or half the section width before being
            // right-aligned.
            headerRight = truncateGui(font, headerRight, Math.max(36, w / 2));
            graphics.drawString(font, headerRight, x + w - 4 - font.width(headerRight), y + 3, theme.dim);
        }
        if (observer == null) {
            graphics.drawCenteredString(font, "Awaiting observer", x + w / 2, y + h / 2 - font.lineHeight / 2, theme.text);
            graphics.drawCenteredString(font, "Display Link live feed needed", x + w / 2, y + h / 2 + font.lineHeight + 2, theme.dim);
            return;
        }

        int innerX = x + 4;
        int innerY = contentY + 2;
        int innerW = w - 8;
        int cardH = Math.max(18, y + h - innerY - 4);
        // Same three-card layout as the texture variant, but with 6-pixel gaps, so 12 pixels are
        // subtracted before dividing by three.
        int cardW = Math.max(32, (innerW - 12) / 3);
        if (weaponFocus) {
            BattleWeaponSnapshot weapon = observer.weapon();
            drawMetricCardGui(graphics, font, innerX, innerY, cardW, cardH, "READY", weapon.readiness(), theme,
                    battleWeaponColor(weapon));
            drawMetricCardGui(graphics, font, innerX + cardW + 6, innerY, cardW, cardH, "LOAD", weapon.loadedState(), theme,
                    battleWeaponLoadColor(weapon));
            drawMetricCardGui(graphics, font, innerX + (cardW + 6) * 2, innerY, innerW - (cardW + 6) * 2, cardH, "AMMO",
                    battleAmmoText(weapon), theme, battleAmmoColor(weapon));
        } else {
            drawMetricCardGui(graphics, font, innerX, innerY, cardW, cardH, "ZONE", observer.category().name(), theme,
                    battleHealthColor(observer.healthPercent(), observer.missingBlocks()));
            drawMetricCardGui(graphics, font, innerX + cardW + 6, innerY, cardW, cardH, "INTEGRITY",
                    battlePercentShort(observer.healthPercent()), theme,
                    battleHealthColor(observer.healthPercent(), observer.missingBlocks()));
            drawMetricCardGui(graphics, font, innerX + (cardW + 6) * 2, innerY, innerW - (cardW + 6) * 2, cardH, "DELTA",
                    battleDeltaText(observer), theme,
                    observer.missingBlocks() > 0 ? 0xFFFF4444 : (observer.newBlocks() > 0 ? 0xFFFF8844 : theme.dim));
        }
    }

    /**
     * Computes everything a battle layout needs in one pass over the link's observers. It returns
     * null when the panel has no battle screen link, and every draw and card method relies on a
     * non-null readout.
     */
    private static BattleReadout resolveBattleReadout(StatsDisplayPanelBE be, SourceSelection sources, long currentTick) {
        StatsDisplayPanelBE.BattleScreenLink link = findBattleScreenLink(be, sources);
        if (link == null) {
            return null;
        }
        List<BattleObserverSnapshot> observers = link.getObservers();
        BattleObserverSnapshot focusObserver = priorityBattleObserver(observers);
        BattleObserverSnapshot weaponObserver = priorityWeaponObserver(observers);
        BattleCategorySummary[] categories = buildBattleCategorySummaries(observers);
        // The trend channel is looked up by metric id and label and may be null; the trend drawers
        // then show their placeholder.
        StatsDisplayPanelBE.DataChannel trend = findMetric(sources, "battle_overall_health_pct", "Battle Overall Integrity %");
        float cargoFillPercent = computeBattleCargoFillPercent(observers);
        int readyWeaponCount = countReadyWeapons(observers);
        int loadedWeaponCount = countLoadedWeapons(observers);
        // Clamped so that a last-data tick ahead of the current tick reads as zero age rather than
        // a negative one.
        long freshnessTicks = Math.max(0L, currentTick - link.getLastDataTick());
        StateInfo state = describeBattleState(link, freshnessTicks, readyWeaponCount, loadedWeaponCount);
        // Fallback chain for the source line: the selection label, then the link's display name,
        // then the fixed "Battle Bridge"; blank strings count as missing.
        String sourceLine = sources != null ? sources.label : "";
        if (sourceLine == null || sourceLine.isBlank()) {
            sourceLine = link.getDisplayName();
        }
        if (sourceLine == null || sourceLine.isBlank()) {
            sourceLine = "Battle Bridge";
        }
        String headerRight = buildBattleHeaderRight(link, readyWeaponCount);
        // Status line format is the freshness text, then " / ", then the focus description, such
        // as an age followed by the focused observer.
        String statusLine = battleFreshnessText(freshnessTicks) + " / " + battleFocusLine(focusObserver, weaponObserver);
        return new BattleReadout(link, focusObserver, weaponObserver, trend, categories, state, sourceLine, headerRight,
                statusLine, cargoFillPercent, readyWeaponCount, loadedWeaponCount, freshnessTicks);
    }

    /**
     * Starts from the panel's configured preset, defaulting to STRATEGIC_OVERVIEW when the block
     * entity, its settings or the preset are null.
     */
    private static StatsDisplaySettings.BattleBoardPreset resolveBattleBoardPreset(StatsDisplayPanelBE be) {
        StatsDisplaySettings.BattleBoardPreset preset =
                be != null && be.getSettings() != null && be.getSettings().getBattleBoardPreset() != null
                        ? be.getSettings().getBattleBoardPreset()
                        : StatsDisplaySettings.BattleBoardPreset.STRATEGIC_OVERVIEW;
        if (be == null) {
            return preset;
        }
        // Panels of two blocks or fewer only have room for the overview layout.
        if (Math.max(1, be.getMultiblockWidth()) * Math.max(1, be.getMultiblockHeight()) <= 2
                && preset != StatsDisplaySettings.BattleBoardPreset.STRATEGIC_OVERVIEW) {
            return StatsDisplaySettings.BattleBoardPreset.STRATEGIC_OVERVIEW;
        }
        return preset;
    }

    /**
     * STRATEGIC_OVERVIEW and any other unlisted preset fall through to the generic title.
     */
    private static String battleBoardTitle(StatsDisplaySettings.BattleBoardPreset preset) {
        return switch (preset) {
            case WEAPONS_BOARD -> "WEAPONS BOARD";
            case DAMAGE_TRENDS -> "INTEGRITY TRENDS";
            case CARGO_AND_SYSTEMS -> "CARGO + SYSTEMS";
            default -> "BATTLE BOARD";
        };
    }

    /**
     * A null readout, null category or null category array yields a zeroed summary, with HULL
     * substituted when the category itself is null.
     */
    private static BattleCategorySummary findBattleCategory(BattleReadout readout, DamageObserverSettings.ObserverCategory category) {
        if (readout == null || category == null || readout.categories() == null) {
            return new BattleCategorySummary(category != null ? category : DamageObserverSettings.ObserverCategory.HULL,
                    0, 0.0D, 0, 0, 0.0f, 0, 0);
        }
        for (BattleCategorySummary summary : readout.categories()) {
            if (summary.category() == category) {
                return summary;
            }
        }
        // A category with no observers also gets a zeroed summary rather than null.
        return new BattleCategorySummary(category, 0, 0.0D, 0, 0, 0.0f, 0, 0);
    }

    /**
     * Row-major grid order gives INTEGRITY/OBS on top, BREACH/REBUILD in the middle and
     * CARGO/WEAPONS at the bottom. Link-wide totals are used here, not any single observer.
     */
    private static BattleMetricCardSpec[] battleOverviewCards(BattleReadout readout, DisplayTheme theme) {
        return new BattleMetricCardSpec[]{
                new BattleMetricCardSpec("INTEGRITY", battlePercentShort(readout.link().getOverallHealthPercent()),
                        battleHealthColor(readout.link().getOverallHealthPercent(), readout.link().getTotalMissingBlocks())),
                new BattleMetricCardSpec("OBS", Integer.toString(readout.link().getObserverCount()), theme.accent),
                new BattleMetricCardSpec("BREACH", Integer.toString(readout.link().getTotalMissingBlocks()),
                        readout.link().getTotalMissingBlocks() > 0 ? 0xFFFF4444 : 0xFFFFAA33),
                new BattleMetricCardSpec("REBUILD", Integer.toString(readout.link().getTotalNewBlocks()),
                        readout.link().getTotalNewBlocks() > 0 ? 0xFFFF8844 : theme.dim),
                new BattleMetricCardSpec("CARGO", readout.cargoFillPercent() > 0.0f ? battlePercentShort(readout.cargoFillPercent()) : "--",
                        battleCargoColor(readout.cargoFillPercent())),
                new BattleMetricCardSpec("WEAPONS", readout.link().getWeaponObserverCount() > 0
                        ? (readout.readyWeaponCount() + "/" + readout.link().getWeaponObserverCount()) : "--",
                        battleWeaponSummaryColor(readout))
        };
    }

    /**
     * Describes the single prioritised weapon observer. With none, an empty weapon snapshot still
     * supplies the colors while every value reads "--".
     */
    private static BattleMetricCardSpec[] battleWeaponFocusCards(BattleReadout readout, DisplayTheme theme) {
        BattleObserverSnapshot weaponObserver = readout.weaponObserver();
        BattleWeaponSnapshot weapon = weaponObserver != null ? weaponObserver.weapon() : BattleWeaponSnapshot.empty();
        return new BattleMetricCardSpec[]{
                new BattleMetricCardSpec("READY", weaponObserver != null ? weapon.readiness() : "--", battleWeaponColor(weapon)),
                new BattleMetricCardSpec("LOAD", weaponObserver != null ? weapon.loadedState() : "--", battleWeaponLoadColor(weapon)),
                new BattleMetricCardSpec("AMMO", weaponObserver != null ? battleAmmoText(weapon) : "--", battleAmmoColor(weapon)),
                new BattleMetricCardSpec("RPM", weaponObserver != null && weapon.fireRateRpm() > 0 ? (weapon.fireRateRpm() + "RPM") : "--",
                        weaponObserver != null && weapon.fireRateRpm() > 0 ? theme.accent : theme.dim),
                new BattleMetricCardSpec("INTEGRITY", weaponObserver != null ? battlePercentShort(weaponObserver.healthPercent()) : "--",
                        weaponObserver != null ? battleHealthColor(weaponObserver.healthPercent(), weaponObserver.missingBlocks()) : theme.dim),
                new BattleMetricCardSpec("DELTA", weaponObserver != null ? battleDeltaText(weaponObserver) : "--",
                        weaponObserver != null && weaponObserver.missingBlocks() > 0 ? 0xFFFF4444
                                : (weaponObserver != null && weaponObserver.newBlocks() > 0 ? 0xFFFF8844 : theme.dim))
        };
    }

    /**
     * Fleet-wide weapon counts followed by POWER, CONTROL and HULL integrity. Categories without
     * observers show the formatting of a zeroed summary.
     */
    private static BattleMetricCardSpec[] battleWeaponSummaryCards(BattleReadout readout, DisplayTheme theme) {
        return new BattleMetricCardSpec[]{
                new BattleMetricCardSpec("OBS", Integer.toString(readout.link().getWeaponObserverCount()), theme.accent),
                new BattleMetricCardSpec("READY", readout.link().getWeaponObserverCount() > 0
                        ? (readout.readyWeaponCount() + "/" + readout.link().getWeaponObserverCount()) : "--",
                        battleWeaponSummaryColor(readout)),
                new BattleMetricCardSpec("LOADED", readout.link().getWeaponObserverCount() > 0
                        ? (readout.loadedWeaponCount() + "/" + readout.link().getWeaponObserverCount()) : "--",
                        readout.loadedWeaponCount() > 0 ? 0xFF00CC66 : themeNeutral()),
                new BattleMetricCardSpec("POWER", battleCategoryPercent(findBattleCategory(readout, DamageObserverSettings.ObserverCategory.POWER)),
                        battleCategoryColor(findBattleCategory(readout, DamageObserverSettings.ObserverCategory.POWER), theme)),
                new BattleMetricCardSpec("CONTROL", battleCategoryPercent(findBattleCategory(readout, DamageObserverSettings.ObserverCategory.CONTROL)),
                        battleCategoryColor(findBattleCategory(readout, DamageObserverSettings.ObserverCategory.CONTROL), theme)),
                new BattleMetricCardSpec("HULL", battleCategoryPercent(findBattleCategory(readout, DamageObserverSettings.ObserverCategory.HULL)),
                        battleCategoryColor(findBattleCategory(readout, DamageObserverSettings.ObserverCategory.HULL), theme))
        };
    }

    /**
     * Damage-oriented cards: link-wide integrity and block deltas, the focus observer's category
     * as the hotspot, the current alert and how stale the data is.
     */
    private static BattleMetricCardSpec[] battleDamageCards(BattleReadout readout, DisplayTheme theme) {
        BattleObserverSnapshot focus = readout.focusObserver();
        return new BattleMetricCardSpec[]{
                new BattleMetricCardSpec("INTEGRITY", battlePercentShort(readout.link().getOverallHealthPercent()),
                        battleHealthColor(readout.link().getOverallHealthPercent(), readout.link().getTotalMissingBlocks())),
                new BattleMetricCardSpec("BREACH", Integer.toString(readout.link().getTotalMissingBlocks()),
                        readout.link().getTotalMissingBlocks() > 0 ? 0xFFFF4444 : 0xFFFFAA33),
                new BattleMetricCardSpec("REBUILD", Integer.toString(readout.link().getTotalNewBlocks()),
                        readout.link().getTotalNewBlocks() > 0 ? 0xFFFF8844 : theme.dim),
                new BattleMetricCardSpec("HOTSPOT", focus != null ? focus.category().name() : "--",
                        focus != null ? battleHealthColor(focus.healthPercent(), focus.missingBlocks()) : theme.dim),
                new BattleMetricCardSpec("ALERT", readout.state().shortLabel, readout.state().color),
                new BattleMetricCardSpec("FRESH", battleFreshnessShort(readout.freshnessTicks()),
                        readout.freshnessTicks() <= 40L ? theme.accent : 0xFFFF8844)
        };
    }

}

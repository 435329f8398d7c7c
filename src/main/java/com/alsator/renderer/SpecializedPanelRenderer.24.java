/*
 * Draws the battle-board screens of a stats display panel in two parallel ways: into a NativeImage
 * pixel buffer, and through GuiGraphics with the game font. Each pair of methods does the same
 * layout arithmetic, but the texture side counts bitmap characters, about six pixels each, while
 * the GUI side measures pixels with the font and uses larger floors and gaps. A render entry
 * resolves one BattleReadout per frame and picks the board preset from the panel. It draws a
 * three-row header, then splits the content area into a hero panel on the left and a card grid on
 * the right. When there is enough height, it adds a trend and focus strip underneath. The hero
 * panels and card grids are filled from the same readout, and the tick drives the blinking alerts.
 */
package com.alsator.renderer;

import com.alsator.battle.BattleObserverSnapshot;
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
 * Renders the specialized Stats Display Panel modes, such as the battle boards,
 * both into a texture and into a GUI.
 */
@OnlyIn(Dist.CLIENT)
public final class SpecializedPanelRenderer {

    // ── Data-model classes ─────────────────────────────────────────────────

    private static final class SourceSelection {
        String sourceId;
        String sourceType;
        String label;
        BlockPos sourcePos;
        boolean live;

        /** Short authority label of the source. */
        String authorityLabel;

        /** Settings for the resolved source, when applicable. */
        StatsDisplaySettings settings;

        /** Channels of the resolved source. */
        List<StatsDisplayPanelBE.DataChannel> channels;

        /** Grouped diesel reserve sources. */
        List<SourceSelection> dieselReserveSources = new ArrayList<>();

        /** Grouped aero sources keyed by type. */
        LinkedHashMap<String, SourceSelection> aeroSourcesByType = new LinkedHashMap<>();
        int aeroSourceCount;
        int aeroLiveSourceCount;

        int cycleIndex;
        int cycleCount;
    }

    /**
     * One aggregated row per observer category. When observerCount is zero, the cells show "--"
     * instead of healthPercent and skip the alert strip, so the other numbers are not read in that
     * case.
     */
    private record BattleCategorySummary(DamageObserverSettings.ObserverCategory category, int observerCount,
            double healthPercent, int missingBlocks, int newBlocks, float cargoFillPercent, int weaponObservers,
            int readyWeapons) {}

    /**
     * Everything one battle frame needs, built once per render and passed to every draw helper.
     * state supplies the badge label and the colour of the detail lines, link supplies the weapon
     * observer count, and focusObserver's category decides which hero cell gets the double border.
     */
    private record BattleReadout(StatsDisplayPanelBE.BattleScreenLink link, BattleObserverSnapshot focusObserver,
            BattleObserverSnapshot weaponObserver, StatsDisplayPanelBE.DataChannel healthTrend,
            BattleCategorySummary[] categories, StateInfo state, String sourceLine, String headerRight,
            String statusLine, float cargoFillPercent, int readyWeaponCount, int loadedWeaponCount,
            long freshnessTicks) {}

    /**
     * One tile of the metric grid: a caption, a preformatted value string and the accent colour
     * used for that card.
     */
    private record BattleMetricCardSpec(String label, String value, int color) {}

    // ── Battle screen ──────────────────────────────────────────────────────

    private static void renderBattleScreenTexture(NativeImage image, StatsDisplayPanelBE be, SourceSelection selection,
            DisplayTheme theme, long tick) {
        // A null readout means there is nothing to draw yet, so the whole board is replaced by a
        // single placeholder message and no layout is computed.
        BattleReadout readout = resolveBattleReadout(be, selection, tick);
        if (readout == null) {
            renderUnsupportedTexture(image, theme, "Waiting for battle feed");
            return;
        }

        StatsDisplaySettings.BattleBoardPreset preset = resolveBattleBoardPreset(be);
        int width = image.getWidth();
        int height = image.getHeight();
        // The margin scales with the image but never drops below 8 px. For example, width 256
        // gives 256/30 = 8, and width 480 gives 16.
        int margin = Math.max(8, width / 30);
        int titleScale = width >= 360 ? 2 : 1;
        int titleHeight = BitmapFont.textHeight(titleScale);
        String battleTitle = battleBoardTitle(preset);

        BitmapFont.drawString(image, battleTitle, margin, margin, theme.text, titleScale);
        // The header text on the right gets a character budget of the inner width over 8, a
        // tighter ratio than the six pixels per character used elsewhere, with a floor of 8
        // characters. For width 256 and margin 8 that is 240/8 = 30 characters.
        BitmapFont.drawRight(image, truncate(readout.headerRight(), Math.max(8, (width - margin * 2) / 8)),
                width - margin, margin, theme.dim, 1);
        // About 100 px is held back from the source line so it does not run under the 92 px state
        // badge drawn on the same row. For width 256 the budget is (240-100)/6 = 23 characters.
        BitmapFont.drawString(image, truncate(readout.sourceLine(), Math.max(14, (width - margin * 2 - 100) / 6)),
                margin, margin + titleHeight + 3, theme.dim, 1);
        drawBadgeTexture(image, width - margin - 92, margin + titleHeight + 1, 92, 12,
                readout.state().label, readout.state().color);
        BitmapFont.drawString(image, truncate(readout.statusLine(), Math.max(14, (width - margin * 2) / 6)),
                margin, margin + titleHeight + 14, theme.accent, 1);

        // Content starts below the title plus three rows of header text, the source line, badge
        // and status line, which together add 26 px under the title.
        int contentTop = margin + titleHeight + 26;
        int contentHeight = Math.max(0, height - contentTop - margin);
        // The trend and focus strip is shown only when at least 96 px of content height remain.
        // Below that, the hero and the grid take the whole height.
        boolean showWideTrend = contentHeight >= 96;
        // The trend height is a third of the content, capped at a quarter of the image and never
        // below 30 px. Worked example: height 256 with contentHeight 200 gives min(64, 66) = 64,
        // and the hero then gets max(56, 200-64-6) = 130.
        int trendHeight = showWideTrend
                ? Math.max(30, Math.min(height / 4, Math.max(30, contentHeight / 3))) : 0;
        int heroHeight = showWideTrend
                ? Math.max(56, contentHeight - trendHeight - 6) : Math.max(48, contentHeight);
        // The hero takes 11/18 of the inner width after a 6 px gap, and the metric column gets the
        // rest. For width 256 the inner width is 234, which gives a hero of 143 and a metric
        // column of 91.
        int heroWidth = Math.max(118, ((width - margin * 2) - 6) * 11 / 18);
        int metricWidth = (width - margin * 2 - 6) - heroWidth;
        // If the remainder is too narrow for readable cards, the metric column is pinned to 82 px
        // and the hero shrinks to what is left, but never below 110 px.
        if (metricWidth < 82) {
            metricWidth = 82;
            heroWidth = Math.max(110, (width - margin * 2 - 6) - metricWidth);
        }
        int metricX = margin + heroWidth + 6;

        // Each preset pairs a hero panel with a card set. Any preset not listed falls to the
        // default tactical overview, which shows every category and the overview cards.
        switch (preset) {
            case WEAPONS_BOARD -> {
                drawBattleWeaponHeroTexture(image, margin, contentTop, heroWidth, heroHeight, readout, theme);
                drawBattleMetricGridTexture(image, metricX, contentTop, metricWidth, heroHeight,
                        battleWeaponSummaryCards(readout, theme), theme);
            }
            case DAMAGE_TRENDS -> {
                drawBattleCategoryHeroTexture(image, margin, contentTop, heroWidth, heroHeight, readout, theme, tick,
                        "INTEGRITY MAP", battleDamageHeroLine(readout), DamageObserverSettings.ObserverCategory.values());
                drawBattleMetricGridTexture(image, metricX, contentTop, metricWidth, heroHeight,
                        battleDamageCards(readout, theme), theme);
            }
            case CARGO_AND_SYSTEMS -> {
                // The systems board shows only four categories, so its hero grid is always two
                // rows of two cells.
                drawBattleCategoryHeroTexture(image, margin, contentTop, heroWidth, heroHeight, readout, theme, tick,
                        "SYSTEMS OVERVIEW", battleSystemsLine(readout),
                        new DamageObserverSettings.ObserverCategory[] {
                                DamageObserverSettings.ObserverCategory.POWER,
                                DamageObserverSettings.ObserverCategory.CONTROL,
                                DamageObserverSettings.ObserverCategory.LIFT,
                                DamageObserverSettings.ObserverCategory.CARGO });
                drawBattleMetricGridTexture(image, metricX, contentTop, metricWidth, heroHeight,
                        battleSystemCards(readout, theme), theme);
            }
            default -> {
                drawBattleHeroTexture(image, margin, contentTop, heroWidth, heroHeight, readout, theme, tick);
                drawBattleMetricGridTexture(image, metricX, contentTop, metricWidth, heroHeight, readout, theme);
            }
        }

        if (showWideTrend) {
            int trendY = contentTop + heroHeight + 6;
            // The damage-trends preset gives the graph 13/18 of the width instead of 11/18. At
            // inner width 234 that is 169, which leaves a focus width of 65; that is below 88, so
            // the focus section is pinned to 88 and the trend becomes 146.
            int trendWidth = Math.max(96, ((width - margin * 2) - 6)
                    * (preset == StatsDisplaySettings.BattleBoardPreset.DAMAGE_TRENDS ? 13 : 11) / 18);
            int focusWidth = (width - margin * 2 - 6) - trendWidth;
            if (focusWidth < 88) {
                focusWidth = 88;
                trendWidth = Math.max(96, (width - margin * 2 - 6) - focusWidth);
            }
            drawBattleTrendTexture(image, margin, trendY, trendWidth, trendHeight, readout, theme);
            drawBattleFocusSectionTexture(image, margin + trendWidth + 6, trendY, focusWidth, trendHeight,
                    readout, theme);
        }
    }

    private static void renderBattleScreenGui(GuiGraphics graphics, Font font, int x, int y, int width, int height,
            StatsDisplayPanelBE be, SourceSelection selection, DisplayTheme theme, long tick) {
        // Same flow as the texture path, but the sizes are in GUI pixels and offset by x and y,
        // since the board may sit anywhere on screen.
        BattleReadout readout = resolveBattleReadout(be, selection, tick);
        if (readout == null) {
            drawUnsupportedGui(graphics, font, x, y, width, height, theme, "Waiting for battle feed");
            return;
        }

        StatsDisplaySettings.BattleBoardPreset preset = resolveBattleBoardPreset(be);
        // The GUI margin is a 28th of the width with a 10 px floor, slightly larger than on the
        // texture because font glyphs are bigger.
        int margin = Math.max(10, width / 28);
        // truncateGui works in measured pixels, so the right header is limited to a quarter of the
        // board width, never less than 36 px.
        String headerRight = truncateGui(font, readout.headerRight(), Math.max(36, width / 4));

        graphics.drawString(font, battleBoardTitle(preset), x + margin, y + margin - 2, theme.text);
        graphics.drawString(font, headerRight,
                x + width - margin - font.width(headerRight), y + margin - 2, theme.dim);
        // 120 px is reserved on this row for the 108 px badge drawn at the top right.
        graphics.drawString(font, truncateGui(font, readout.sourceLine(), width - margin * 2 - 120),
                x + margin, y + margin + 10, theme.dim);
        drawBadgeGui(graphics, font, x + width - margin - 108, y + margin - 2, 108, 16,
                readout.state().label, readout.state().color);
        graphics.drawString(font, truncateGui(font, readout.statusLine(), width - margin * 2),
                x + margin, y + margin + 22, theme.accent);

        int contentTop = y + margin + 34;
        int contentHeight = Math.max(0, y + height - contentTop - margin);
        // The GUI needs 112 px of content height before the strip appears, and the gaps between
        // panels are 8 px instead of 6.
        boolean showWideTrend = contentHeight >= 112;
        // This mirrors the texture formula but uses a fifth of the height and a quarter of the
        // content, with a 28 px floor.
        int trendHeight = showWideTrend ? Math.max(28, Math.min(height / 5, Math.max(28, contentHeight / 4))) : 0;
        int heroHeight = showWideTrend ? Math.max(72, contentHeight - trendHeight - 8) : Math.max(56, contentHeight);
        int heroWidth = Math.max(136, ((width - margin * 2) - 8) * 11 / 18);
        int metricWidth = (width - margin * 2 - 8) - heroWidth;
        // The metric column here is pinned to 102 px, and the hero floor drops to 122 px.
        if (metricWidth < 102) {
            metricWidth = 102;
            heroWidth = Math.max(122, (width - margin * 2 - 8) - metricWidth);
        }
        int metricX = x + margin + heroWidth + 8;

        switch (preset) {
            case WEAPONS_BOARD -> {
                drawBattleWeaponHeroGui(graphics, font, x + margin, contentTop, heroWidth, heroHeight, readout, theme);
                drawBattleMetricGridGui(graphics, font, metricX, contentTop, metricWidth, heroHeight,
                        battleWeaponSummaryCards(readout, theme), theme);
            }
            case DAMAGE_TRENDS -> {
                drawBattleCategoryHeroGui(graphics, font, x + margin, contentTop, heroWidth, heroHeight, readout, theme,
                        tick, "INTEGRITY MAP", battleDamageHeroLine(readout), DamageObserverSettings.ObserverCategory.values());
                drawBattleMetricGridGui(graphics, font, metricX, contentTop, metricWidth, heroHeight,
                        battleDamageCards(readout, theme), theme);
            }
            case CARGO_AND_SYSTEMS -> {
                drawBattleCategoryHeroGui(graphics, font, x + margin, contentTop, heroWidth, heroHeight, readout, theme,
                        tick, "SYSTEMS OVERVIEW", battleSystemsLine(readout),
                        new DamageObserverSettings.ObserverCategory[] {
                                DamageObserverSettings.ObserverCategory.POWER,
                                DamageObserverSettings.ObserverCategory.CONTROL,
                                DamageObserverSettings.ObserverCategory.LIFT,
                                DamageObserverSettings.ObserverCategory.CARGO });
                drawBattleMetricGridGui(graphics, font, metricX, contentTop, metricWidth, heroHeight,
                        battleSystemCards(readout, theme), theme);
            }
            default -> {
                drawBattleHeroGui(graphics, font, x + margin, contentTop, heroWidth, heroHeight, readout, theme, tick);
                drawBattleMetricGridGui(graphics, font, metricX, contentTop, metricWidth, heroHeight, readout, theme);
            }
        }

        if (showWideTrend) {
            int trendY = contentTop + heroHeight + 8;
            int trendWidth = Math.max(116, ((width - margin * 2) - 8)
                    * (preset == StatsDisplaySettings.BattleBoardPreset.DAMAGE_TRENDS ? 13 : 11) / 18);
            int focusWidth = (width - margin * 2 - 8) - trendWidth;
            if (focusWidth < 104) {
                focusWidth = 104;
                // When the focus section is pinned, the trend floor here is 108 px, lower than the
                // 116 px floor used for the initial split.
                trendWidth = Math.max(108, (width - margin * 2 - 8) - focusWidth);
            }
            drawBattleTrendGui(graphics, font, x + margin, trendY, trendWidth, trendHeight, readout, theme);
            drawBattleFocusSectionGui(graphics, font, x + margin + trendWidth + 8, trendY, focusWidth, trendHeight,
                    readout, theme);
        }
    }

    private static void drawBattleHeroTexture(NativeImage image, int x, int y, int width, int height,
            BattleReadout readout, DisplayTheme theme, long tick) {
        // The default board is the category hero over all categories, titled as a tactical
        // overview.
        drawBattleCategoryHeroTexture(image, x, y, width, height, readout, theme, tick, "TACTICAL OVERVIEW",
                battleHeroLine(readout), DamageObserverSettings.ObserverCategory.values());
    }

    private static void drawBattleCategoryHeroTexture(NativeImage image, int x, int y, int width, int height,
            BattleReadout readout, DisplayTheme theme, long tick, String title, String detail,
            DamageObserverSettings.ObserverCategory[] categories) {
        // drawSectionTexture returns the y where section content may start, below its title. The
        // detail line goes there in the readout's state colour.
        int sectionY = drawSectionTexture(image, x, y, width, height, theme, title);
        BitmapFont.drawString(image, truncate(detail, Math.max(10, (width - 8) / 6)),
                x + 4, sectionY + 1, readout.state().color, 1);

        int heroY = sectionY + 12;
        int gap = 4;
        // Cells fill two columns, so the row count is the category count divided by two, rounded
        // up: four categories give two rows. The max keeps the divisor at one for an empty array.
        int rows = Math.max(1, (categories.length + 2 - 1) / 2);
        int cellWidth = Math.max(36, (width - 8 - gap) / 2);
        // The remaining height is split evenly between rows after gaps and a 4 px bottom pad,
        // never below 18 px. For example, 100 px left with two rows gives (100-4-4)/2 = 46.
        int cellHeight = Math.max(18, (y + height - heroY - 4 - gap * Math.max(0, rows - 1)) / rows);
        for (int index = 0; index < categories.length; index++) {
            int col = index % 2;
            int row = index / 2;
            // Cells run left to right, then top to bottom: index 0 is top left, 1 is top right, 2
            // starts the second row.
            int cellX = x + 4 + col * (cellWidth + gap);
            int cellY = heroY + row * (cellHeight + gap);
            BattleCategorySummary summary = findBattleCategory(readout, categories[index]);
            // A cell is marked focused only when a focus observer exists and shares this summary's
            // category.
            drawBattleCategoryCellTexture(image, cellX, cellY, cellWidth, cellHeight, summary,
                    readout.focusObserver() != null && readout.focusObserver().category() == summary.category(),
                    theme, tick);
        }
    }

    private static void drawBattleHeroGui(GuiGraphics graphics, Font font, int x, int y, int width, int height,
            BattleReadout readout, DisplayTheme theme, long tick) {
        drawBattleCategoryHeroGui(graphics, font, x, y, width, height, readout, theme, tick, "TACTICAL OVERVIEW",
                battleHeroLine(readout), DamageObserverSettings.ObserverCategory.values());
    }

    private static void drawBattleCategoryHeroGui(GuiGraphics graphics, Font font, int x, int y, int width, int height,
            BattleReadout readout, DisplayTheme theme, long tick, String title, String detail,
            DamageObserverSettings.ObserverCategory[] categories) {
        int sectionY = drawSectionGui(graphics, font, x, y, width, height, theme, title);
        graphics.drawString(font, truncateGui(font, detail, width - 8), x + 4, sectionY + 1, readout.state().color);

        // The GUI steps down by one font line plus 2 px, where the texture uses a fixed 12 px.
        int heroY = sectionY + font.lineHeight + 2;
        int gap = 6;
        int rows = Math.max(1, (categories.length + 2 - 1) / 2);
        // GUI cells have a 6 px gap and larger floors (48 wide, 22 tall) than the texture cells.
        int cellWidth = Math.max(48, (width - 8 - gap) / 2);
        int cellHeight = Math.max(22, (y + height - heroY - 4 - gap * Math.max(0, rows - 1)) / rows);
        for (int index = 0; index < categories.length; index++) {
            int col = index % 2;
            int row = index / 2;
            int cellX = x + 4 + col * (cellWidth + gap);
            int cellY = heroY + row * (cellHeight + gap);
            BattleCategorySummary summary = findBattleCategory(readout, categories[index]);
            drawBattleCategoryCellGui(graphics, font, cellX, cellY, cellWidth, cellHeight, summary,
                    readout.focusObserver() != null && readout.focusObserver().category() == summary.category(),
                    theme, tick);
        }
    }

    private static void drawBattleWeaponHeroTexture(NativeImage image, int x, int y, int width, int height,
            BattleReadout readout, DisplayTheme theme) {
        int sectionY = drawSectionTexture(image, x, y, width, height, theme, "WEAPON POSTURE");
        BitmapFont.drawString(image, truncate(battleWeaponsLine(readout), Math.max(10, (width - 8) / 6)),
                x + 4, sectionY + 1, battleWeaponSummaryColor(readout), 1);
        // Without weapon observers the board shows a two-line hint centred in the panel and
        // returns before any cards are drawn.
        if (readout.link().getWeaponObserverCount() <= 0) {
            BitmapFont.drawCentered(image, "No weapon observers", x, y + height / 2 - 6, width, theme.text, 1);
            BitmapFont.drawCentered(image, "Link WEAPONS zones to unlock this board",
                    x, y + height / 2 + 6, width, theme.dim, 1);
            return;
        }

        int cardsY = sectionY + 12;
        // The focus cards reuse the metric grid inside the hero panel, inset 4 px and at least 22
        // px tall.
        drawBattleMetricGridTexture(image, x + 4, cardsY, width - 8, Math.max(22, y + height - cardsY - 4),
                battleWeaponFocusCards(readout, theme), theme);
    }

    private static void drawBattleWeaponHeroGui(GuiGraphics graphics, Font font, int x, int y, int width, int height,
            BattleReadout readout, DisplayTheme theme) {
        int sectionY = drawSectionGui(graphics, font, x, y, width, height, theme, "WEAPON POSTURE");
        graphics.drawString(font, truncateGui(font, battleWeaponsLine(readout), width - 8),
                x + 4, sectionY + 1, battleWeaponSummaryColor(readout));
        if (readout.link().getWeaponObserverCount() <= 0) {
            graphics.drawCenteredString(font, "No weapon observers", x + width / 2,
                    y + height / 2 - font.lineHeight / 2, theme.text);
            graphics.drawCenteredString(font, "Link WEAPONS zones to unlock this board", x + width / 2,
                    y + height / 2 + font.lineHeight + 2, theme.dim);
            return;
        }

        // The focus cards start one font line plus 2 px below the section header, and are at least
        // 26 px tall.
        int cardsY = sectionY + font.lineHeight + 2;
        drawBattleMetricGridGui(graphics, font, x + 4, cardsY, width - 8, Math.max(26, y + height - cardsY - 4),
                battleWeaponFocusCards(readout, theme), theme);
    }

    private static void drawBattleCategoryCellTexture(NativeImage image, int x, int y, int width, int height,
            BattleCategorySummary summary, boolean focused, DisplayTheme theme, long tick) {
        // The accent colour is derived from the summary and drives the border, the blinking strip
        // and the value text.
        int accent = battleCategoryColor(summary, theme);
        TextureGraphRenderer.fillRect(image, x, y, width, height, darken(theme.graphBg, 0.88f));
        // Focused cells get a border blended toward the theme accent plus a second inner border
        // toward the text colour. Other cells get a slightly darkened single border.
        TextureGraphRenderer.drawBorder(image, x, y, width, height, 1,
                focused ? mixColor(theme.accent, accent, 0.45f) : darken(accent, 0.92f));
        if (focused) {
            TextureGraphRenderer.drawBorder(image, x + 1, y + 1, width - 2, height - 2, 1,
                    mixColor(theme.text, accent, 0.35f));
        }
        // Blinking strip while blocks are missing or new
        if (summary.observerCount() > 0 && (summary.missingBlocks() > 0 || summary.newBlocks() > 0)) {
            // The strip toggles every 10 ticks: ticks 0 to 9 use full accent and ticks 10 to 19
            // use the darkened shade. It is 2 px tall, just inside the border.
            TextureGraphRenderer.fillRect(image, x + 1, y + 1, width - 2, 2,
                    ((tick / 10L) % 2L == 0L) ? accent : darken(accent, 0.65f));
        }

        // The category enum name is truncated to the cell width at six pixels per character,
        // keeping at least 4 characters.
        BitmapFont.drawString(image, truncate(summary.category().name(), Math.max(4, (width - 8) / 6)),
                x + 3, y + 3, theme.dim, 1);
        if (summary.observerCount() > 0) {
            // The observer count is right-aligned in the same row as the name, and only when there
            // is at least one observer.
            BitmapFont.drawRight(image, Integer.toString(summary.observerCount()),
                    x + width - 3, y + 3, theme.text, 1);
        }

        // The value is doubled in size only when the cell is at least 78 by 28 px. The character
        // budget below divides by the scale so doubled text still fits.
        int valueScale = width >= 78 && height >= 28 ? 2 : 1;
        // A category with no observers shows "--" in the dim colour instead of a health
        // percentage.
        BitmapFont.drawCentered(image, truncate(
                summary.observerCount() > 0 ? battlePercentShort(summary.healthPercent()) : "--",
                Math.max(4, width / (6 * valueScale))),
                x, y + height / 2 - BitmapFont.textHeight(valueScale) / 2 + 1,
                width, summary.observerCount() > 0 ? accent : theme.dim, valueScale);
        // The detail line sits 10 px above the cell bottom and is brightened when the cell is
        // focused.
        BitmapFont.drawCentered(image, truncate(battleCategoryDetail(summary), Math.max(6, (width - 8) / 6)),
                x, y + height - 10, width, focused ? theme.text : theme.dim, 1);
    }

    private static void drawBattleCategoryCellGui(GuiGraphics graphics, Font font, int x, int y, int width, int height,
            BattleCategorySummary summary, boolean focused, DisplayTheme theme, long tick) {
        int accent = battleCategoryColor(summary, theme);
        graphics.fill(x, y, x + width, y + height, darken(theme.graphBg, 0.88f));
        borderGui(graphics, x, y, width, height, focused ? mixColor(theme.accent, accent, 0.45f) : darken(accent, 0.92f));
        if (focused) {
            borderGui(graphics, x + 1, y + 1, width - 2, height - 2, mixColor(theme.text, accent, 0.35f));
        }
        // Blinking strip while blocks are missing or new
        if (summary.observerCount() > 0 && (summary.missingBlocks() > 0 || summary.newBlocks() > 0)) {
            // GuiGraphics.fill takes corner coordinates, so x+width-1 and y+3 give the same 2 px
            // strip inside the border as the texture version.
            graphics.fill(x + 1, y + 1, x + width - 1, y + 3,
                    ((tick / 10L) % 2L == 0L) ? accent : darken(accent, 0.65f));
        }

        graphics.drawString(font, truncateGui(font, summary.category().name(), width - 8), x + 3, y + 3, theme.dim);
        if (summary.observerCount() > 0) {
            String count = Integer.toString(summary.observerCount());
            graphics.drawString(font, count, x + width - 3 - font.width(count), y + 3, theme.text);
        }
        // The value is picked once and used for both the text and the colour choice, with "--"
        // when no observers report.
        String value = summary.observerCount() > 0 ? battlePercentShort(summary.healthPercent()) : "--";
        graphics.drawCenteredString(font, truncateGui(font, value, width - 8),
                x + width / 2, y + height / 2 - font.lineHeight / 2 + 1,
                summary.observerCount() > 0 ? accent : theme.dim);
        graphics.drawCenteredString(font, truncateGui(font, battleCategoryDetail(summary), width - 8),
                x + width / 2, y + height - font.lineHeight - 2, focused ? theme.text : theme.dim);
    }

    private static void drawBattleMetricGridTexture(NativeImage image, int x, int y, int width, int height,
            BattleReadout readout, DisplayTheme theme) {
        // This overload fills the grid with the default overview cards built from the readout.
        drawBattleMetricGridTexture(image, x, y, width, height, battleOverviewCards(readout, theme), theme);
    }

    private static void drawBattleMetricGridTexture(NativeImage image, int x, int y, int width, int height,
            BattleMetricCardSpec[] cards, DisplayTheme theme) {
        int gap = 4;
        // Cards form a 2 by 3 grid with 4 px gaps. Each cell takes half the width and a third of
        // the height, with floors of 28 and 16 px.
        int cardWidth = Math.max(28, (width - gap) / 2);
        int cardHeight = Math.max(16, (height - gap * 2) / 3);

        // At most six cards are drawn. Extra specs are ignored, and fewer specs leave empty slots.
        for (int index = 0; index < Math.min(6, cards.length); index++) {
            int col = index % 2;
            int row = index / 2;
            int cardX = x + col * (cardWidth + gap);
            int cardY = y + row * (cardHeight + gap);
            // The right column takes whatever width the left one leaves, so odd pixels are not
            // lost. For width 91 the left is 43 and the right 44.
            int currentWidth = col == 0 ? cardWidth : width - cardWidth - gap;
            // The third row absorbs the vertical remainder. For height 130 the card height is 40,
            // and the last row becomes 130-80-8 = 42.
            int currentHeight = row == 2 ? height - cardHeight * 2 - gap * 2 : cardHeight;
            BattleMetricCardSpec spec = cards[index];
            drawMetricCardTexture(image, cardX, cardY, currentWidth, currentHeight,
                    spec.label(), spec.value(), theme, spec.color());
        }
    }

}

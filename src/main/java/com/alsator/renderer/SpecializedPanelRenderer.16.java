/*
 * Builds the client-side battle tactical readout for a stats display panel and draws parts of it
 * into a NativeImage texture, along with small frame and metric-card helpers for both textures and
 * GuiGraphics. resolveBattleTacticalV2Readout picks a battle screen link, turns each observer
 * snapshot into a card, ranks the cards by severity and returns them with a link-freshness value
 * and an average integrity. Health values are smoothed across frames through a static map keyed by
 * panel position, which is swept of idle panels. The silhouette and weapon dock methods only draw
 * the cards they are given, so a readout must be resolved first.
 */
package com.alsator.renderer;

import com.alsator.battle.BattleObserverSnapshot;
import com.alsator.battle.DamageObserverVoxelMap;
import com.alsator.blockentity.DamageObserverSettings;
import com.alsator.blockentity.SourceConfig;
import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.client.battle.ClientObserverVoxelCache;
import com.alsator.display.DisplayTheme;
import com.mojang.blaze3d.platform.NativeImage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Holds no instance state; all panels rendered on the client share the static smoothing map and
 * sweep timestamp below.
 */
@OnlyIn(Dist.CLIENT)
public final class SpecializedPanelRenderer {

    /**
     * Frame-to-frame memory for one panel. observerHp is keyed by packed observer position plus
     * name, or by name alone. lastTouchedTick lets the sweep drop panels that have stopped
     * rendering.
     */
    private static final class BattleTacticalV2SmoothingState {
        final java.util.Map<String, Float> observerHp = new java.util.HashMap<>();
        /**
         * -1 marks "no previous value", the same marker passed for observers seen for the first
         * time.
         */
        float globalHp = -1f;
        /**
         * Empty means no hero card yet, so the hero bonus is skipped on the first resolve.
         */
        String lastHeroKey = "";
        long lastTouchedTick;
    }

    // Per-panel smoothing state, swept periodically for panels no longer rendered.
    private static final Map<BlockPos, BattleTacticalV2SmoothingState> BATTLE_TACTICAL_V2_SMOOTHING = new HashMap<>();
    /**
     * One timestamp for all panels, so at most one sweep runs per 200-tick window, whichever panel
     * triggers it.
     */
    private static long battleTacticalV2LastSweep = 0L;

    /**
     * Returns false only when no card has a cached voxel map. Once the frame is drawn it returns
     * true even if nothing is plotted. Every voxel of every map is centred on their shared
     * bounding box, turned around the vertical axis, tilted 28 degrees and painted as a small
     * square.
     */
    private static boolean renderBattleTacticalV2VoxelSilhouette(NativeImage image, int x, int y, int width, int height,
                                                                 BattleTacticalV2Readout readout, DisplayTheme theme, long tick) {
        List<DamageObserverVoxelMap> maps = new ArrayList<>();
        for (BattleTacticalV2Card card : readout.cards) {
            if (card == null || card.observerPos == null) continue;
            DamageObserverVoxelMap map = ClientObserverVoxelCache.get(card.observerPos);
            if (map != null) maps.add(map);
        }
        if (maps.isEmpty()) return false;

        // The frame and title are drawn before the size check, so a panel too small to plot still
        // shows a labelled box.
        TextureGraphRenderer.fillRect(image, x, y, width, height, TextureGraphRenderer.withAlpha(theme.bg, 160));
        TextureGraphRenderer.drawBorder(image, x, y, width, height, 1, theme.border);
        BitmapFont.drawString(image, "STRUCTURE", x + 3, y + 2, theme.dim, 1);

        // The plot area is inset 2 px on the sides and bottom and 11 px at the top to clear the
        // title.
        int px = x + 2, py = y + 11, pw = width - 4, ph = height - 13;
        // For example, a height of 36 gives ph 23, so the method returns after drawing only the
        // frame.
        if (pw < 24 || ph < 24) return true;

        // The bounds form the union of all maps, with the max corner at minCorner plus the extent.
        // A map at x=10 with dx=8 covers 10 to 18.
        double minX = Double.POSITIVE_INFINITY, minY = Double.POSITIVE_INFINITY, minZ = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY, maxZ = Double.NEGATIVE_INFINITY;
        for (DamageObserverVoxelMap map : maps) {
            minX = Math.min(minX, map.minCorner.getX());
            minY = Math.min(minY, map.minCorner.getY());
            minZ = Math.min(minZ, map.minCorner.getZ());
            maxX = Math.max(maxX, map.minCorner.getX() + map.dx);
            maxY = Math.max(maxY, map.minCorner.getY() + map.dy);
            maxZ = Math.max(maxZ, map.minCorner.getZ() + map.dz);
        }
        if (!Double.isFinite(minX)) return true;
        double cxW = (minX + maxX) * 0.5;
        double cyW = (minY + maxY) * 0.5;
        double czW = (minZ + maxZ) * 0.5;
        // The largest axis extent, held at 1 or more so the scale below never divides by zero. A
        // 20x8x12 box gives 20.
        double spanW = Math.max(1.0, Math.max(maxX - minX, Math.max(maxY - minY, maxZ - minZ)));

        // Turns at 0.5 degrees per tick, one full turn per 720 ticks. At tick 1000 the angle is
        // 500 mod 360 = 140 degrees.
        double rotationDeg = (tick * 0.5) % 360.0;
        double yaw = Math.toRadians(rotationDeg);
        double pitch = Math.toRadians(28.0);
        double cosY = Math.cos(yaw), sinY = Math.sin(yaw);
        double cosP = Math.cos(pitch), sinP = Math.sin(pitch);

        // Pixels per block. The 1.35 factor keeps the largest span inside the plot as it rotates.
        // With pw 120, ph 90 and spanW 20: (90-6)/27 ≈ 3.11.
        double targetSpan = Math.max(1.0, (Math.min(pw, ph) - 6) / (spanW * 1.35));

        // The square is slightly smaller than the block spacing before rounding. 3.11 * 0.95 =
        // 2.95, which rounds to 3.
        int voxelSize = Math.max(1, (int) Math.round(targetSpan * 0.95));

        int centerX = px + pw / 2;
        int centerY = py + ph / 2;
        int totalVoxels = 0;
        for (DamageObserverVoxelMap map : maps) {
            totalVoxels += map.dx * map.dy * map.dz;
        }
        // Caps the four parallel buffers at 200,000 entries. Cells past the cap are not drawn.
        int maxVoxelsDraw = Math.min(totalVoxels, 200_000);
        float[] projX = new float[maxVoxelsDraw];
        float[] projY = new float[maxVoxelsDraw];
        float[] projZ = new float[maxVoxelsDraw];
        int[] argb = new int[maxVoxelsDraw];
        int count = 0;
        // Red marks baseline blocks now gone, blue marks blocks not in the baseline, and theme
        // text marks intact blocks.
        int colorMissing = TextureGraphRenderer.withAlpha(0xFFFF4444, 230);
        int colorAdded   = TextureGraphRenderer.withAlpha(0xFF60A8FF, 230);
        int colorIntact  = TextureGraphRenderer.withAlpha(theme.text, 230);
        for (DamageObserverVoxelMap map : maps) {
            int ox = map.minCorner.getX();
            int oy = map.minCorner.getY();
            int oz = map.minCorner.getZ();
            int[] palette = map.paletteIndices;
            for (int dz = 0; dz < map.dz; dz++) {
                for (int dy = 0; dy < map.dy; dy++) {
                    for (int dx = 0; dx < map.dx; dx++) {
                        // The break leaves only the dx loop, but every later iteration breaks at
                        // once too. Filling therefore stops in map order, then z, y, x, and later
                        // maps lose their voxels first.
                        if (count >= maxVoxelsDraw) break;
                        int idx = map.indexFor(dx, dy, dz);
                        int pal = palette[idx];
                        boolean baseline = map.baselineMask.get(idx);
                        // Palette index 0 counts as no block. A cell empty now and absent from the
                        // baseline is skipped, while an empty cell that was in the baseline is
                        // drawn as missing.
                        if (pal == 0 && !baseline) continue;
                        int color = pal == 0 ? colorMissing : (baseline ? colorIntact : colorAdded);
                        // Coordinates are made relative to the box centre, so rotation happens
                        // around the middle of the structure.
                        double wx = ox + dx - cxW;
                        double wy = oy + dy - cyW;
                        double wz = oz + dz - czW;
                        // Yaw rotation around the world Y axis.
                        double rx = wx * cosY - wz * sinY;
                        double rz = wx * sinY + wz * cosY;
                        double sx = rx;
                        // Pitch tilt. World Y is negated because image rows grow downward, and sz
                        // is kept only for depth sorting.
                        double sy = -wy * cosP - rz * sinP;
                        double sz = rz * cosP - wy * sinP;
                        projX[count] = (float) (centerX + sx * targetSpan);
                        projY[count] = (float) (centerY + sy * targetSpan);
                        projZ[count] = (float) sz;
                        argb[count] = color;
                        count++;
                    }
                }
            }
        }

        // Draw back to front by projected depth.
        Integer[] order = new Integer[count];
        for (int i = 0; i < count; i++) order[i] = i;
        // Sorting indices keeps the four arrays aligned. In ascending projZ order, squares with
        // larger sz are painted later and cover earlier ones.
        java.util.Arrays.sort(order, (a, b) -> Float.compare(projZ[a], projZ[b]));

        for (int ii = 0; ii < count; ii++) {
            int i = order[ii];
            int sx = Math.round(projX[i]);
            int sy = Math.round(projY[i]);
            // Each square is centred on its projected point.
            int drawX = sx - voxelSize / 2;
            int drawY = sy - voxelSize / 2;
            int drawW = voxelSize;
            int drawH = voxelSize;
            int maxLeft = px;
            int maxTop = py;
            // Clips squares to the plot rectangle. With voxelSize 3 and drawX one pixel left of
            // px, the square starts at px with width 2.
            if (drawX < maxLeft) { drawW -= maxLeft - drawX; drawX = maxLeft; }
            if (drawY < maxTop) { drawH -= maxTop - drawY; drawY = maxTop; }
            if (drawX + drawW > px + pw) drawW = px + pw - drawX;
            if (drawY + drawH > py + ph) drawH = py + ph - drawY;
            // Squares lying wholly outside the plot are skipped.
            if (drawW <= 0 || drawH <= 0) continue;
            TextureGraphRenderer.fillRect(image, drawX, drawY, drawW, drawH, argb[i]);
        }

        // The legend covers only the missing (D) and added (N) colours. Intact voxels use the
        // theme text colour and have no entry.
        int legendY = py + ph - 10;
        int legendX = px + pw - 30;
        TextureGraphRenderer.fillRect(image, legendX, legendY, 3, 3, colorMissing);
        BitmapFont.drawString(image, "D", legendX + 5, legendY - 2, theme.dim, 1);
        TextureGraphRenderer.fillRect(image, legendX + 14, legendY, 3, 3, colorAdded);
        BitmapFont.drawString(image, "N", legendX + 19, legendY - 2, theme.dim, 1);
        // The current rotation angle is shown in whole degrees at the top right.
        BitmapFont.drawRight(image, ((int) rotationDeg) + "°", px + pw - 2, py + 1, theme.dim, 1);
        return true;
    }

    /**
     * Draws one 10 px slot per card with a detected weapon, in the card order it receives, after a
     * 22 px label area. Red means destroyed, 0xFFFFAA33 means ready and 0xFFFF8844 means any other
     * state. These match the card state colours.
     */
    private static void renderBattleTacticalV2WeaponDock(NativeImage image, int x, int y, int width, int height,
                                                         BattleTacticalV2Readout readout, DisplayTheme theme, long tick) {
        TextureGraphRenderer.fillRect(image, x, y, width, height, TextureGraphRenderer.withAlpha(theme.bg, 180));
        TextureGraphRenderer.drawBorder(image, x, y, width, height, 1, theme.border);
        BitmapFont.drawString(image, "WPN", x + 3, y + 2, theme.dim, 1);

        int slotsX = x + 22;
        int slotsY = y + 2;
        int slotsW = width - 24;
        int slotsH = height - 4;
        int slotW = 10;
        int slotGap = 2;
        // A width of 80 gives slotsW 56, and (56+2)/(10+2) = 4 slots. Negative widths give 0
        // slots.
        int maxSlots = Math.max(0, (slotsW + slotGap) / (slotW + slotGap));
        int drawn = 0;
        int totalDetected = 0;
        for (BattleTacticalV2Card card : readout.cards) {
            // Every detected weapon is counted, even when there is no slot left to draw it.
            if (!card.weaponDetected) continue;
            totalDetected++;
            if (drawn >= maxSlots) continue;
            int sx = slotsX + drawn * (slotW + slotGap);
            int color = card.weaponDestroyed ? 0xFFFF4444 : (card.weaponReady ? 0xFFFFAA33 : 0xFFFF8844);
            TextureGraphRenderer.fillRect(image, sx, slotsY, slotW, slotsH, TextureGraphRenderer.withAlpha(color, 110));
            TextureGraphRenderer.drawBorder(image, sx, slotsY, slotW, slotsH, 1, color);
            BitmapFont.drawCentered(image, "WP", sx, slotsY + (slotsH - 5) / 2, slotW, color, 1);
            drawn++;
        }
        // Six detected weapons with four slots show "+2" at the bottom right.
        if (totalDetected > maxSlots) {
            BitmapFont.drawRight(image, "+" + (totalDetected - maxSlots), x + width - 3, y + height - 8, theme.dim, 1);
        }
    }

    /**
     * Returns null when there is no panel or no non-null battle screen link. lastTouchedTick
     * serves as the current tick for the smoothing timestamps, the freshness value and the sweep.
     */
    private static BattleTacticalV2Readout resolveBattleTacticalV2Readout(StatsDisplayPanelBE panel, String sourceDeviceId,
                                                                          long lastTouchedTick) {
        if (panel == null) return null;
        StatsDisplayPanelBE.BattleScreenLink link = null;
        net.minecraft.core.BlockPos preferredSource = null;
        // A null or empty device id, or an unknown one, means no preferred source, so the first
        // non-null link is used.
        SourceConfig source = sourceDeviceId == null || sourceDeviceId.isEmpty()
                ? null : panel.getSourceRegistry().get(sourceDeviceId);
        if (source != null && source.getSourcePos() != null) preferredSource = source.getSourcePos();
        // Starts with the first non-null link and switches to the first link whose source position
        // matches the preferred source.
        for (StatsDisplayPanelBE.BattleScreenLink candidate : panel.getBattleScreenLinks()) {
            if (candidate == null) continue;
            if (link == null) link = candidate;
            if (preferredSource != null && preferredSource.equals(candidate.getSourcePos())) {
                link = candidate;
                break;
            }
        }
        if (link == null) return null;

        List<BattleObserverSnapshot> observers = link.getObservers();
        net.minecraft.core.BlockPos panelPos = panel.getBlockPos();
        // Created on first use and stamped every resolve, so a panel that is still rendering is
        // never swept.
        BattleTacticalV2SmoothingState state = BATTLE_TACTICAL_V2_SMOOTHING.get(panelPos);
        if (state == null) {
            state = new BattleTacticalV2SmoothingState();
            BATTLE_TACTICAL_V2_SMOOTHING.put(panelPos, state);
        }
        state.lastTouchedTick = lastTouchedTick;
        List<BattleTacticalV2Card> cards = new ArrayList<>(observers == null ? 0 : observers.size());
        if (observers != null) {
            for (BattleObserverSnapshot observer : observers) {
                if (observer == null) continue;
                // Adding the packed position keeps observers that share a name at different
                // positions on separate histories.
                String key = observer.sourcePos() != null
                        ? observer.sourcePos().asLong() + "|" + observer.name()
                        : observer.name();
                Float previous = state.observerHp.get(key);
                // The target is clamped to 0..100. An unseen key passes -1 so the smoother can
                // tell it has no history.
                double target = Math.max(0.0, Math.min(100.0, observer.healthPercent()));
                double smoothed = battleTacticalV2Smooth(previous == null ? -1.0f : previous, target);
                state.observerHp.put(key, (float) smoothed);
                cards.add(buildBattleTacticalV2Card(observer, smoothed));
            }
        }

        // Keep the previous hero card favoured so the lead slot does not flicker.
        if (state.lastHeroKey != null && !state.lastHeroKey.isEmpty()) {
            // The bonus is +30 severity to the first card whose display name matches. For two
            // NOMINAL cards at severity 5 (last hero) and 20, the hero becomes 35 and stays in
            // front.
            for (int i = 0; i < cards.size(); i++) {
                BattleTacticalV2Card card = cards.get(i);
                if (state.lastHeroKey.equals(card.name)) {
                    // Cards are immutable, so a boosted copy replaces the original.
                    cards.set(i, new BattleTacticalV2Card(card.name, card.healthPercent, card.state,
                            card.severityScore + 30, card.category, card.anchor, card.diameter,
                            card.weaponDetected, card.weaponReady, card.weaponDestroyed, card.observerPos));
                    break;
                }
            }
        }

        // Sorted by severity, highest first. Ties go to the lower smoothed health.
        cards.sort((a, b) -> {
            int cmp = Integer.compare(b.severityScore, a.severityScore);
            if (cmp != 0) return cmp;
            return Double.compare(a.healthPercent, b.healthPercent);
        });
        // An empty list leaves the previous hero name in place.
        if (!cards.isEmpty()) state.lastHeroKey = cards.get(0).name;

        long now = lastTouchedTick;
        // Ticks since the link last received data, never negative.
        long freshness = Math.max(0L, now - link.getLastDataTick());
        double globalTarget = 0.0;
        int globalCount = 0;
        for (BattleTacticalV2Card card : cards) {
            globalTarget += card.healthPercent;
            globalCount++;
        }
        // The average of the smoothed card health values, or 100 when there are no cards. This
        // average is then smoothed again as a whole.
        globalTarget = globalCount > 0 ? globalTarget / globalCount : 100.0;
        double globalSmoothed = battleTacticalV2Smooth(state.globalHp, globalTarget);
        state.globalHp = (float) globalSmoothed;

        // Drops panels not touched for over 600 ticks. A panel last touched at tick 1000 is
        // removed by a sweep at tick 1700.
        if (now - battleTacticalV2LastSweep > 200L) {
            battleTacticalV2LastSweep = now;
            BATTLE_TACTICAL_V2_SMOOTHING.entrySet().removeIf(entry ->
                    now - entry.getValue().lastTouchedTick > 600L);
        }
        return new BattleTacticalV2Readout(cards, freshness, link.getSourcePos(), globalSmoothed);
    }

    /**
     * The clamped raw health decides state and severity, while the card stores the smoothed health
     * for display. Bands are below 25 CRITICAL/800, below 50 WARNING/600, below 80 WARNING/400,
     * otherwise NOMINAL with severity 100 minus health (92% gives 8).
     */
    private static BattleTacticalV2Card buildBattleTacticalV2Card(BattleObserverSnapshot observer, double smoothedHealth) {
        // A weapon slot at or below 0.5% counts as destroyed and takes the top severity of 1000.
        double hpZero = 0.5;
        double actual = Math.max(0.0, Math.min(100.0, observer.healthPercent()));
        double smoothed = Math.max(0.0, Math.min(100.0, smoothedHealth));
        boolean weaponSlot = observer.category() == DamageObserverSettings.ObserverCategory.WEAPONS
                || (observer.weapon() != null && observer.weapon().detected());
        boolean weaponDestroyed = weaponSlot && actual <= hpZero;
        // True when more than 5% of baseline blocks are missing, with a floor of 1. A baseline of
        // 400 gives a threshold of 20, so 21 missing blocks adds 200 and raises NOMINAL to
        // WARNING.
        boolean destroyedTrend = observer.baselineBlocks() > 0 && observer.missingBlocks() > Math.max(1, observer.baselineBlocks() / 20);
        BattleTacticalV2State state;
        int severity;
        if (weaponDestroyed) {
            state = BattleTacticalV2State.CRITICAL;
            severity = 1_000;
        } else if (actual < 25.0) {
            state = BattleTacticalV2State.CRITICAL;
            severity = 800;
        } else if (actual < 50.0) {
            state = BattleTacticalV2State.WARNING;
            severity = 600;
        } else if (actual < 80.0) {
            state = BattleTacticalV2State.WARNING;
            severity = 400;
        } else {
            state = BattleTacticalV2State.NOMINAL;
            severity = (int) (100.0 - actual);
        }
        if (destroyedTrend) {
            severity += 200;
            if (state == BattleTacticalV2State.NOMINAL) state = BattleTacticalV2State.WARNING;
        }
        // The fallback name is also what hero matching compares, so unnamed observers of one
        // category share a hero key.
        String name = observer.name() == null || observer.name().isBlank()
                ? (observer.category() != null ? observer.category().name() : "SENSOR")
                : observer.name();
        // Only "ready", "loaded" or "armed", in any case, count as ready. Any other value, null or
        // a destroyed slot leaves this false.
        boolean weaponReady = weaponSlot
                && observer.weapon() != null
                && observer.weapon().detected()
                && !weaponDestroyed
                && observer.weapon().readiness() != null
                && (observer.weapon().readiness().equalsIgnoreCase("ready")
                || observer.weapon().readiness().equalsIgnoreCase("loaded")
                || observer.weapon().readiness().equalsIgnoreCase("armed"));
        // A WEAPONS-category observer without detected weapon data can still be marked destroyed
        // but is not flagged detected, so the weapon dock skips it.
        return new BattleTacticalV2Card(name, smoothed,
                state, severity, observer.category(), observer.anchor(), observer.diameter(),
                weaponSlot && observer.weapon() != null && observer.weapon().detected(),
                weaponReady, weaponDestroyed, observer.sourcePos());
    }

    /**
     * Null and categories not listed map to "--".
     */
    private static String battleTacticalV2CategoryChip(DamageObserverSettings.ObserverCategory category) {
        if (category == null) return "--";
        return switch (category) {
            case HULL -> "HU";
            case WEAPONS -> "WP";
            case POWER -> "PW";
            case LIFT -> "LF";
            case CONTROL -> "CT";
            case CARGO -> "CG";
            default -> "--";
        };
    }

    /**
     * Each state carries an ARGB colour, and the same three values are used for weapon slot
     * colours.
     */
    private enum BattleTacticalV2State {
        NOMINAL(0xFFFFAA33),
        WARNING(0xFFFF8844),
        CRITICAL(0xFFFF4444);
        final int color;
        BattleTacticalV2State(int color) {
            this.color = color;
        }
    }

    /**
     * An immutable per-observer entry. The hero bonus is applied by building a new instance.
     */
    private static final class BattleTacticalV2Card {
        final String name;
        /**
         * Smoothed health, clamped to 0..100, not the raw reading.
         */
        final double healthPercent;
        final BattleTacticalV2State state;
        /**
         * Sort key. Higher values come first, and it may include the +200 damage-trend and +30
         * hero bonuses.
         */
        final int severityScore;
        final DamageObserverSettings.ObserverCategory category;
        final net.minecraft.core.BlockPos anchor;
        /**
         * Copied from the observer snapshot as-is.
         */
        final int diameter;
        final boolean weaponDetected;
        final boolean weaponReady;
        final boolean weaponDestroyed;
        final net.minecraft.core.BlockPos observerPos;

        BattleTacticalV2Card(String name, double healthPercent, BattleTacticalV2State state, int severityScore,
                             DamageObserverSettings.ObserverCategory category, net.minecraft.core.BlockPos anchor,
                             int diameter, boolean weaponDetected, boolean weaponReady, boolean weaponDestroyed,
                             net.minecraft.core.BlockPos observerPos) {
            this.name = name;
            this.healthPercent = healthPercent;
            this.state = state;
            this.severityScore = severityScore;
            this.category = category;
            this.anchor = anchor;
            this.diameter = diameter;
            this.weaponDetected = weaponDetected;
            this.weaponReady = weaponReady;
            this.weaponDestroyed = weaponDestroyed;
            this.observerPos = observerPos;
        }
    }

    /**
     * The result of one resolve pass. The cards are already in severity order.
     */
    private static final class BattleTacticalV2Readout {
        final List<BattleTacticalV2Card> cards;
        final long freshnessTicks;
        /**
         * The source position of the chosen battle screen link.
         */
        final net.minecraft.core.BlockPos bridgePos;
        /**
         * Smoothed average of the card health values, 100 when there are no cards.
         */
        final double globalIntegrity;

        BattleTacticalV2Readout(List<BattleTacticalV2Card> cards, long freshnessTicks,
                                net.minecraft.core.BlockPos bridgePos, double globalIntegrity) {
            this.cards = cards;
            this.freshnessTicks = freshnessTicks;
            this.bridgePos = bridgePos;
            this.globalIntegrity = globalIntegrity;
        }
    }

    /**
     * Fills the background, draws the border, then adds a slightly brightened 2-pixel strip just
     * inside the top edge.
     */
    private static void drawGuiChrome(GuiGraphics graphics, int left, int top, int width, int height, DisplayTheme theme) {
        graphics.fill(left, top, left + width, top + height, theme.graphBg);
        borderGui(graphics, left, top, width, height, theme.border);
        graphics.fill(left + 1, top + 1, left + width - 1, top + 3, brighten(theme.border, 1.08f));
    }

    /**
     * A darker background passed through the pinned HUD opacity, with a darkened border and no top
     * strip.
     */
    private static void drawPinnedHudChrome(GuiGraphics graphics, int left, int top, int width, int height, DisplayTheme theme) {
        graphics.fill(left, top, left + width, top + height, applyPinnedHudOpacity(darken(theme.graphBg, 0.94f)));
        borderGui(graphics, left, top, width, height, darken(theme.border, 0.96f));
    }

    /**
     * Values use scale 2 once the card is at least 86 px wide. They are cut to width/(6*scale)
     * characters, never fewer than 5. A width of 100 allows 8 characters and a width of 60 allows
     * 10.
     */
    private static void drawMetricCardTexture(NativeImage image, int x, int y, int width, int height,
                                              String label, String value, DisplayTheme theme, int valueColor) {
        TextureGraphRenderer.fillRect(image, x, y, width, height, darken(theme.graphBg, 0.92f));
        TextureGraphRenderer.drawBorder(image, x, y, width, height, 1, theme.border);
        BitmapFont.drawString(image, label, x + 4, y + 3, theme.dim, 1);
        int scale = width >= 86 ? 2 : 1;
        BitmapFont.drawCentered(image, truncate(value, Math.max(5, width / (6 * scale))),
                x, y + (height / 2) - (BitmapFont.textHeight(scale) / 2) + 3, width, valueColor, scale);
    }

    /**
     * The GuiGraphics counterpart of the texture card. It truncates by font pixel width (width
     * minus 8) instead of a character count.
     */
    private static void drawMetricCardGui(GuiGraphics graphics, Font font, int x, int y, int width, int height,
                                          String label, String value, DisplayTheme theme, int valueColor) {
        graphics.fill(x, y, x + width, y + height, darken(theme.graphBg, 0.92f));
        borderGui(graphics, x, y, width, height, theme.border);
        graphics.drawString(font, label, x + 4, y + 3, theme.dim);
        graphics.drawCenteredString(font, truncateGui(font, value, width - 8), x + width / 2, y + height / 2 - font.lineHeight / 2 + 3, valueColor);
    }

}

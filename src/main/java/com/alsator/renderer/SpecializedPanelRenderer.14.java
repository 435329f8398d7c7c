/*
 * Draws the battle tactical panel into pixel images and picks which data source an aero display
 * should follow. A GUI call first gets or makes a texture for the panel's block position. It
 * re-bakes that texture at most every 5 ticks through renderBattleTacticalV2Texture, which draws
 * the frame, resolves a readout and chooses the micro, strip or scene layout by image width. After
 * drawing, it refreshes the voxel snapshot of each linked observer. The static maps keyed by block
 * position hold the per-panel GUI textures and smoothing records, so each panel keeps its own
 * state between frames. Separate helpers score source selections from a preferred id, channel
 * sample counts, a live bonus and a weight per source type.
 */
package com.alsator.renderer;
import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.client.battle.ClientObserverVoxelCache;
import com.alsator.display.DisplayTheme;
import com.alsator.display.StatsDisplaySettings;
import com.mojang.blaze3d.platform.NativeImage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Client-only. All shared state sits in static maps keyed by the panel's block position, so two
 * panels never share a GUI texture or a smoothing record.
 */
@OnlyIn(Dist.CLIENT)
public final class SpecializedPanelRenderer {

    /**
     * Severity levels. Each color is used for the status stripe, the category chip, the HP bar
     * fill and the HP text. Only CRITICAL also pulses its bar alpha.
     */
    private enum BattleTacticalV2State {
        NOMINAL(0xFFFFAA33),
        WARNING(0xFFFF8844),
        CRITICAL(0xFFFF4444);

        final int color;
        BattleTacticalV2State(int color) { this.color = color; }
    }

    /**
     * Snapshot that one bake draws from. The layouts read the cards in list order: the micro
     * layout treats card 0 as the hero, and the strip layout shows at most the first three.
     */
    private static final class BattleTacticalV2Readout {
        final List<BattleTacticalV2Card> cards;
        /**
         * Compared against 40 and 200 ticks to pick the freshness dot color. These are the same
         * literals as the NOMINAL, WARNING and CRITICAL colors.
         */
        final long freshnessTicks;
        final BlockPos bridgePos;
        final double globalIntegrity;

        BattleTacticalV2Readout(List<BattleTacticalV2Card> cards, long freshnessTicks, BlockPos bridgePos,
                                double globalIntegrity) {
            this.cards = cards;
            this.freshnessTicks = freshnessTicks;
            this.bridgePos = bridgePos;
            this.globalIntegrity = globalIntegrity;
        }
    }

    // ── Ring helpers ───────────────────────────────────────────────────────

    /** Trace a ring of pixels in a GuiGraphics fill. */
    private static void drawRingGui(GuiGraphics g, int cx, int cy, int r, int xrgb) {
        // At least 24 steps, so small radii still close into a ring. Larger radii get about one
        // step per pixel of circumference: r = 10 gives (int) 62.83 = 62 steps.
        int steps = Math.max(24, (int) (Math.PI * 2 * r));
        for (int i = 0; i < steps; i++) {
            double a = Math.PI * 2 * i / steps;
            // Rounding can land neighbouring steps on the same pixel. That only draws the pixel
            // twice.
            int px = cx + (int) Math.round(Math.cos(a) * r);
            int py = cy + (int) Math.round(Math.sin(a) * r);
            g.fill(px, py, px + 1, py + 1, xrgb);
        }
    }

    /** Replace the alpha byte of an ARGB (xrgb) integer. */
    private static int heaterWithAlpha(int xrgb, int alpha) {
        // Alpha is expected to be 0 to 255. For example, xrgb 0x12345678 with alpha 0x80 gives
        // 0x80345678.
        return (alpha << 24) | (xrgb & 0x00FFFFFF);
    }

    /**
     * Convenience overload that wraps the single label in an array.
     */
    private static StatsDisplayPanelBE.DataChannel findMetric(SourceSelection selection, String metricKey,
                                                              String fallbackLabel) {
        return findMetric(selection, metricKey, new String[] { fallbackLabel });
    }

    /**
     * Runs two passes, and an id match in any channel beats a label match. For metricKey "rpm", a
     * channel whose id contains "_auto_rpm" wins even if an earlier channel carries the fallback
     * label. Label matching ignores case, and the first channel in list order wins. Returns null
     * for a null or empty selection or when nothing matches.
     */
    private static StatsDisplayPanelBE.DataChannel findMetric(SourceSelection selection, String metricKey,
                                                              String... fallbackLabels) {
        if (selection == null || selection.channels == null || selection.channels.isEmpty()) {
            return null;
        }
        for (StatsDisplayPanelBE.DataChannel ch : selection.channels) {
            // This is a substring test on the id, so any id that contains "_auto_" followed by the
            // key counts as a match.
            if (ch.getId().contains("_auto_" + metricKey)) {
                return ch;
            }
        }
        for (StatsDisplayPanelBE.DataChannel ch : selection.channels) {
            for (String fallbackLabel : fallbackLabels) {
                if (ch.getLabel().equalsIgnoreCase(fallbackLabel)) {
                    return ch;
                }
            }
        }
        return null;
    }

    /**
     * Returns the selection itself when its own type matches. Otherwise it looks up the per-type
     * map and returns null when that type is absent. sourceType must not be null, because equals
     * is called on it.
     */
    private static SourceSelection getAeroSource(SourceSelection selection, String sourceType) {
        if (selection == null) {
            return null;
        }
        if (sourceType.equals(selection.sourceType)) {
            return selection;
        }
        return selection.aeroSourcesByType.get(sourceType);
    }

    /**
     * Returns true as soon as one non-null channel holds at least one sample. A null list, null
     * entries and empty stores all count as no samples.
     */
    private static boolean hasLiveSamples(List<StatsDisplayPanelBE.DataChannel> channels) {
        if (channels == null) {
            return false;
        }
        for (StatsDisplayPanelBE.DataChannel ch : channels) {
            if (ch != null && ch.getStore().getSampleCount() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds 8 per list entry plus each channel's sample count capped at 64. Example: three channels
     * with 10, 100 and 0 samples give 24 + 10 + 64 + 0 = 98.
     */
    private static int selectionSignalScore(SourceSelection selection) {
        if (selection == null || selection.channels == null) {
            return 0;
        }
        int score = selection.channels.size() * 8;
        for (StatsDisplayPanelBE.DataChannel ch : selection.channels) {
            if (ch != null) {
                score += Math.min(64, ch.getStore().getSampleCount());
            }
        }
        return score;
    }

    /**
     * A preferred source id from the panel settings wins outright when some selection carries that
     * exact id. Otherwise the highest total score wins, and on a tie the earliest selection stays
     * because the comparison is strict.
     */
    private static SourceSelection chooseAeroAuthority(StatsDisplayPanelBE be, List<SourceSelection> originals) {
        if (originals == null || originals.isEmpty()) {
            return null;
        }

        String preferredSourceId = be.getSettings().getPreferredSourceId();
        if (preferredSourceId != null && !preferredSourceId.isBlank()) {
            for (SourceSelection sel : originals) {
                if (preferredSourceId.equals(sel.sourceId)) {
                    return sel;
                }
            }
        }

        SourceSelection best = null;
        // Because of the null check below, the first selection is always taken even if later
        // arithmetic made its score very low.
        int bestScore = Integer.MIN_VALUE;
        for (SourceSelection sel : originals) {
            int score = selectionSignalScore(sel);
            // The type weight usually dominates. A Gimbal Sensor with no channels scores 600. A
            // live Velocity Sensor with two channels of 64+ samples scores 16 + 128 + 120 + 420 =
            // 684 and beats it.
            score += aeroAuthorityWeight(sel.sourceType);
            if (sel.live) {
                score += 120;
            }
            if (best == null || score > bestScore) {
                best = sel;
                bestScore = score;
            }
        }
        return best;
    }

    /**
     * The comparison is strict, so a tie keeps the current selection. A null current scores
     * Integer.MIN_VALUE, so any non-null candidate replaces it. A null candidate never does.
     */
    private static boolean isBetterAeroCandidate(SourceSelection authority, SourceSelection candidate,
                                                 SourceSelection current) {
        int candidateScore = aeroCandidateScore(authority, candidate);
        int currentScore = aeroCandidateScore(authority, current);
        return candidateScore > currentScore;
    }

    /**
     * Starts from the signal score and adds 120 when live. When both positions are known, it
     * subtracts the squared distance to the authority, capped at 400, and adds 200 for the same
     * source id. Example: a candidate 10 blocks away loses 100; one 20 or more blocks away loses
     * the full 400.
     */
    private static int aeroCandidateScore(SourceSelection authority, SourceSelection candidate) {
        if (candidate == null) {
            return Integer.MIN_VALUE;
        }
        int score = selectionSignalScore(candidate);
        if (candidate.live) {
            score += 120;
        }
        if (authority != null && authority.sourcePos != null && candidate.sourcePos != null) {
            // The penalty is capped before the cast, so the subtracted value always fits in an
            // int. When both positions are present, authority.sourceId must not be null.
            score -= (int) Math.min(400.0, authority.sourcePos.distSqr(candidate.sourcePos));
            if (authority.sourceId.equals(candidate.sourceId)) {
                score += 200;
            }
        }
        return score;
    }

    /**
     * A null type or an unlisted type adds nothing, so only the signal score and the live bonus
     * rank such sources.
     */
    private static int aeroAuthorityWeight(String sourceType) {
        if (sourceType == null) {
            return 0;
        }
        return switch (sourceType) {
            case "Gimbal Sensor" -> 600;
            case "Velocity Sensor" -> 420;
            case "Navigation Table", "Docking Connector", "Steering Wheel" -> 260;
            case "Contraption Info" -> 220;
            default -> 0;
        };
    }

    /**
     * Fills the whole image with the graph background and then draws a 2-pixel border, so every
     * layout and message starts from the same frame.
     */
    private static void drawTextureChrome(NativeImage image, DisplayTheme theme) {
        int w = image.getWidth();
        int h = image.getHeight();
        TextureGraphRenderer.fillRect(image, 0, 0, w, h, theme.graphBg);
        TextureGraphRenderer.drawBorder(image, 0, 0, w, h, 2, theme.border);

        if (theme == DisplayTheme.CREATE) {
            // The inset scales with width. For w = 128 it is max(3, 2) + 2 = 5, and for w = 256 it
            // is 4 + 2 = 6.
            int inset = Math.max(3, w / 64) + 2;
            CreateThemeDecorator.decorate(image, theme.graphBg, inset, inset, w - inset * 2, h - inset * 2);
        }
    }

    // ── Battle Tactical V2 ──────────────────────────────────────────────────

    private static final class BattleTacticalV2SmoothingState {
        final Map<String, Float> observerHp = new HashMap<>();
        /**
         * A negative value means there is no earlier sample. battleTacticalV2Smooth then returns
         * the target as it is.
         */
        float globalHp = -1f;
        String lastHeroKey = "";
        long lastTouchedTick;
    }

    private static final Map<BlockPos, BattleTacticalV2SmoothingState> BATTLE_TACTICAL_V2_SMOOTHING = new HashMap<>();
    /**
     * Each smoothing step moves 45% of the way to the target. Example: previous 80 and target 40
     * give 80 - 18 = 62.
     */
    private static final float BATTLE_TACTICAL_V2_LERP = 0.45f;
    private static final long BATTLE_TACTICAL_V2_SMOOTHING_TTL_TICKS = 600L;
    private static long battleTacticalV2LastSweep;

    /**
     * Per-panel GUI texture. width, height and sourceId record what the image was built for, and
     * lastBakedTick set to Long.MIN_VALUE means it has never been baked.
     */
    private final static class BattleTacticalV2GuiCache {
        NativeImage image;
        DynamicTexture texture;
        ResourceLocation textureId;
        int width;
        int height;
        String sourceId;
        long lastBakedTick;

        /**
         * Releases the registered id, then closes the texture. Each step swallows its own error,
         * so the fields are still cleared. Setting width and height to -1 means a later request
         * with a positive size cannot match this cache.
         */
        void dispose() {
            if (textureId != null) {
                try { Minecraft.getInstance().getTextureManager().release(textureId); } catch (Throwable ignored) {}
            }
            if (texture != null) {
                try { texture.close(); } catch (Throwable ignored) {}
            }
            image = null;
            texture = null;
            textureId = null;
            width = -1;
            height = -1;
            lastBakedTick = Long.MIN_VALUE;
        }
    }

    /**
     * One entry per panel. An entry is disposed and replaced when the requested size or source
     * changes.
     */
    private static final java.util.Map<BlockPos, BattleTacticalV2GuiCache> BATTLE_TACTICAL_V2_GUI_CACHE = new java.util.HashMap<>();

    /**
     * Mid-width layout: a header with the sensor count and a freshness dot, up to three observer
     * rows, and a "+N more" footer when cards are hidden.
     */
    private static void renderBattleTacticalV2Strip(NativeImage img, int w, int h,
                                                    BattleTacticalV2Readout readout,
                                                    DisplayTheme theme, long gameTime) {
        // Padding grows with width, for example 144 / 48 = 3 pixels.
        int pad = Math.max(2, w / 48);
        int headerH = 10;

        // ── Header ──
        TextureGraphRenderer.fillRect(img, pad, pad, w - pad * 2, headerH,
                TextureGraphRenderer.withAlpha(theme.bg, 200));
        BitmapFont.drawString(img, "BATTLE TAC", pad + 2, pad + 2, theme.text, 1);

        String headerStats = readout.cards.size() + " SNS";
        int fresh = 0xFFFF4444;
        if (readout.freshnessTicks <= 40L) fresh = 0xFFFFAA33;
        else if (readout.freshnessTicks <= 200L) fresh = 0xFFFF8844;
        // The freshness square sits just inside the right padding. The count text is right-aligned
        // 2 pixels to its left.
        int freshX = w - pad - 4;
        TextureGraphRenderer.fillRect(img, freshX, pad + 3, 3, 3, fresh);
        BitmapFont.drawRight(img, headerStats, freshX - 2, pad + 2, theme.dim, 1);

        // ── Observer rows ──
        int rowTop = pad + headerH + 2;
        // Footer space is reserved only when there are more than three cards, because at most
        // three rows are drawn.
        int footerH = readout.cards.size() > 3 ? 9 : 0;
        int availH = Math.max(0, h - rowTop - pad - footerH);
        int maxRows = Math.min(readout.cards.size(), 3);
        // With fewer than 10 usable pixels, only the header is drawn.
        if (maxRows <= 0 || availH < 10) return;

        int rowGap = 1;
        // Row height is clamped to 10–16 pixels. Example: h = 96, pad = 3, four cards gives rowTop
        // 15 and footer 9, so availH = 69 and (69 - 2) / 3 = 22, which is capped at 16.
        int rowH = Math.max(10, Math.min(16, (availH - rowGap * (maxRows - 1)) / maxRows));

        for (int i = 0; i < maxRows; i++) {
            BattleTacticalV2Card card = readout.cards.get(i);
            int rowY = rowTop + i * (rowH + rowGap);

            // Row background
            TextureGraphRenderer.fillRect(img, pad, rowY, w - pad * 2, rowH,
                    TextureGraphRenderer.withAlpha(theme.bg, 160));
            TextureGraphRenderer.drawBorder(img, pad, rowY, w - pad * 2, rowH, 1, theme.border);

            // Status stripe
            int stripeX = pad + 2;
            int stripeY = rowY + 2;
            int stripeH = rowH - 4;
            int stripeW = 12;
            TextureGraphRenderer.fillRect(img, stripeX, stripeY, stripeW, stripeH,
                    TextureGraphRenderer.withAlpha(card.state.color, 80));
            // The chip is centered in the 12-pixel stripe. (stripeH - 5) / 2 treats the text as 5
            // pixels tall.
            BitmapFont.drawCentered(img, battleTacticalV2CategoryChip(card.category),
                    stripeX, stripeY + (stripeH - 5) / 2, stripeW, card.state.color, 1);

            // Name + HP%
            int nameX = stripeX + stripeW + 3;
            String hpStr = (int) Math.round(card.healthPercent) + "%";
            int hpStrW = BitmapFont.measureString(hpStr, 1) + 4;
            // Keeps 52 pixels clear beyond the HP text. The name is then cut to about budget / 4
            // characters, with at least 3 kept.
            int nameBudget = Math.max(8, w - pad - hpStrW - nameX - 52);
            int approxCharWidth = 4;
            BitmapFont.drawString(img, truncate(card.name, Math.max(3, nameBudget / approxCharWidth)),
                    nameX, rowY + 2, theme.text, 1);

            // HP bar
            int barH = Math.max(3, rowH / 3);
            int barY = rowY + rowH - barH - 2;
            int barX = nameX;
            // The bar runs from the name column to just before the HP text. It is skipped when 4
            // pixels or less remain.
            int barW = w - pad - hpStrW - barX;
            if (barW > 4) {
                TextureGraphRenderer.fillRect(img, barX, barY, barW, barH,
                        TextureGraphRenderer.withAlpha(theme.bg, 220));
                TextureGraphRenderer.drawBorder(img, barX, barY, barW, barH, 1, theme.border);
                // Health is clamped to 0–100 and then scaled to the inner width. Example: barW 62
                // at 50% fills 30 pixels.
                int sParts = Math.max(0, Math.min(barW - 2,
                        Math.round((float)(Math.max(0, Math.min(100, card.healthPercent)) / 100.0)
                                * (barW - 2))));
                if (sParts > 0) {
                    TextureGraphRenderer.fillRect(img, barX + 1, barY + 1, sParts, barH - 2,
                            TextureGraphRenderer.withAlpha(card.state.color,
                                    battleTacticalV2PulseAlpha(card.state, gameTime)));
                }
            }

            // HP % text right
            BitmapFont.drawRight(img, hpStr, w - pad - 2, rowY + (rowH - 5) / 2,
                    card.state.color, 1);
        }

        // Overflow indicator
        if (footerH > 0) {
            // Counts the cards that had no row.
            String overflow = "+" + (readout.cards.size() - maxRows) + " more";
            BitmapFont.drawString(img, overflow, pad + 2, h - pad - 7, theme.dim, 1);
        }
    }

    /**
     * A negative previous value has no history, so the result snaps to the target. Otherwise it
     * eases by the lerp factor.
     */
    private static double battleTacticalV2Smooth(float previous, double target) {
        if (previous < 0f)
            return target;
        return previous + (target - previous) * BATTLE_TACTICAL_V2_LERP;
    }

    /**
     * Only CRITICAL pulses. The cycle is 40 ticks and alpha runs from 170 to 255. Example:
     * gameTime 10 gives phase 0.25 and sin 1, so alpha is 255; gameTime 30 gives alpha 170.
     */
    private static int battleTacticalV2PulseAlpha(BattleTacticalV2State state, long gameTime) {
        if (state != BattleTacticalV2State.CRITICAL)
            return 255;
        double phase = (gameTime % 40L) / 40.0;
        double pulse = (Math.sin(phase * Math.PI * 2.0) + 1.0) * 0.5;
        return (int) (170 + pulse * 85);
    }

    /**
     * Public bake entry. The frame is drawn first, so even the message screens have a background.
     * A null readout and an empty card list show different messages.
     */
    public static void renderBattleTacticalV2Texture(NativeImage img, StatsDisplayPanelBE be, String sourceId,
                                                     DisplayTheme theme, long gameTime) {
        drawTextureChrome(img, theme);
        int w = img.getWidth();
        int h = img.getHeight();

        BattleTacticalV2Readout readout = resolveBattleTacticalV2Readout(be, sourceId, gameTime);
        if (readout == null) {
            BitmapFont.drawCentered(img, "Waiting for", 0, h / 2 - 10, w, theme.dim, 1);
            BitmapFont.drawCentered(img, "battle feed", 0, h / 2 + 2, w, theme.dim, 1);
            return;
        }
        if (readout.cards.isEmpty()) {
            BitmapFont.drawCentered(img, "No linked", 0, h / 2 - 10, w, theme.dim, 1);
            BitmapFont.drawCentered(img, "sensors", 0, h / 2 + 2, w, theme.dim, 1);
            return;
        }

        // Layout picked by panel width
        if (w <= 96) {
            renderBattleTacticalV2Micro(img, w, h, readout, theme, gameTime);
        } else if (w <= 192) {
            renderBattleTacticalV2Strip(img, w, h, readout, theme, gameTime);
        } else {
            renderBattleTacticalV2Scene(img, w, h, readout, theme, gameTime);
        }

        // Keep voxel snapshots of every linked observer up to date
        if (readout.cards != null && !readout.cards.isEmpty()) {
            for (BattleTacticalV2Card card : readout.cards) {
                if (card.observerPos == null) continue;
                ClientObserverVoxelCache.ensureFresh(card.observerPos);
            }
        }
    }

    private static void renderBattleTacticalV2Gui(GuiGraphics g, int x, int y, int width, int height,
                                                  StatsDisplayPanelBE be, String sourceId,
                                                  DisplayTheme theme, long gameTime) {
        if (width <= 0 || height <= 0) return;

        BlockPos pos = be.getBlockPos();
        BattleTacticalV2GuiCache cache = BATTLE_TACTICAL_V2_GUI_CACHE.get(pos);
        // A null source is turned into "" so the comparison below and the stored key never hit
        // null.
        String key = sourceId == null ? "" : sourceId;

        // Drop the cached texture when the size or the source changed
        if (cache != null && (cache.width != width || cache.height != height
                || !key.equals(cache.sourceId == null ? "" : cache.sourceId))) {
            cache.dispose();
            cache = null;
        }

        if (cache == null) {
            cache = new BattleTacticalV2GuiCache();
            try {
                // If any step fails, the partial cache is disposed and nothing is stored or drawn.
                // The next call tries again from scratch.
                cache.image = new NativeImage(width, height, true);
                cache.texture = new DynamicTexture(cache.image);
                cache.texture.setFilter(false, false);
                // The texture path comes from the absolute value of the packed block position, so
                // each panel position gets its own path.
                cache.textureId = ResourceLocation.fromNamespaceAndPath("create_stats",
                        "battle_tactical_v2_gui/" + Math.abs(pos.asLong()));
                Minecraft.getInstance().getTextureManager().register(cache.textureId, cache.texture);
                cache.width = width;
                cache.height = height;
                cache.sourceId = key;
                cache.lastBakedTick = Long.MIN_VALUE;
                // Stores an immutable copy of the position, so a mutable BlockPos changed later
                // cannot alter the map key.
                BATTLE_TACTICAL_V2_GUI_CACHE.put(pos.immutable(), cache);
            } catch (Throwable t) {
                cache.dispose();
                return;
            }
        }

        // Re-bake at most every 5 ticks; a fresh cache is baked at once
        if ((cache.lastBakedTick == Long.MIN_VALUE || gameTime - cache.lastBakedTick >= 5L)
                && cache.image != null && cache.texture != null) {
            try {
                renderBattleTacticalV2Texture(cache.image, be, key, theme, gameTime);
                // Pushes the new pixels to the GPU copy. If baking or uploading throws,
                // lastBakedTick stays unchanged, so the next frame retries.
                cache.texture.upload();
                cache.lastBakedTick = gameTime;
            } catch (Throwable ignored) {}
        }

        if (cache.textureId != null) {
            // Draws the whole texture at 1:1 scale, because the texture size always equals the
            // requested width and height.
            g.blit(cache.textureId, x, y, 0.0F, 0.0F, width, height, width, height);
        }
    }

    /**
     * Narrow layout: card 0 is the hero with its name, HP and bar. The rest appear as colored
     * dots, then a freshness corner dot.
     */
    private static void renderBattleTacticalV2Micro(NativeImage img, int w, int h,
                                                    BattleTacticalV2Readout readout,
                                                    DisplayTheme theme, long gameTime) {
        BattleTacticalV2Card hero = readout.cards.get(0);
        int padX = Math.max(2, w / 32);
        int padY = Math.max(2, h / 16);

        // Name + HP%
        BitmapFont.drawString(img, truncate(hero.name, Math.max(4, (w - padX * 2 - 18) / 4)),
                padX, padY, theme.text, 1);
        BitmapFont.drawRight(img, Math.round(hero.healthPercent) + "%", w - padX, padY, hero.state.color, 1);

        // HP bar
        int barH = Math.max(4, h / 9);
        int barY = padY + 10;
        int barX = padX;
        int barW = w - padX * 2;
        TextureGraphRenderer.fillRect(img, barX, barY, barW, barH,
                TextureGraphRenderer.withAlpha(theme.bg, 220));
        TextureGraphRenderer.drawBorder(img, barX, barY, barW, barH, 1, theme.border);
        int filled = Math.max(0, Math.min(barW - 2,
                Math.round((float)(Math.max(0.0, Math.min(100.0, hero.healthPercent)) / 100.0)
                        * (barW - 2))));
        if (filled > 0) {
            TextureGraphRenderer.fillRect(img, barX + 1, barY + 1, filled, barH - 2,
                    TextureGraphRenderer.withAlpha(hero.state.color,
                            battleTacticalV2PulseAlpha(hero.state, gameTime)));
        }

        // Other observers as colored dots
        int listY = barY + barH + 4;
        // The OTHERS or SOLO block is drawn only when 10 pixels fit above the bottom margin.
        if (listY + 10 <= h - 2) {
            int others = readout.cards.size() - 1;
            if (others > 0) {
                BitmapFont.drawString(img, "OTHERS", padX, listY, theme.dim, 1);
                int dotY = listY + 8;
                // Dots sit 5 pixels apart. With w = 96 and padX = 3, at most (96 - 6 + 2) / 5 = 18
                // dots fit, and the rest are shown as a count.
                int dots = Math.min(others, Math.max(1, (w - padX * 2 + 2) / 5));
                for (int i = 0; i < dots; i++) {
                    TextureGraphRenderer.fillRect(img, padX + i * 5, dotY, 3, 3,
                            readout.cards.get(1 + i).state.color);
                }
                if (others > dots) {
                    BitmapFont.drawRight(img, "+" + (others - dots), w - padX, dotY - 1, theme.dim, 1);
                }
            } else {
                BitmapFont.drawString(img, "SOLO", padX, listY, theme.dim, 1);
            }
        }

        // Freshness dot in the bottom-right corner
        int cornerX = w - 4;
        int cornerY = h - 4;
        int fresh = 0xFFFF4444;
        if (readout.freshnessTicks <= 40L) fresh = 0xFFFFAA33;
        else if (readout.freshnessTicks <= 200L) fresh = 0xFFFF8844;
        // Draws a 2×2 square at (w - 6, h - 6) using the same freshness thresholds as the strip
        // header.
        TextureGraphRenderer.fillRect(img, cornerX - 2, cornerY - 2, 2, 2, fresh);
    }

    /**
     * Mutable holder for one data source. channels may be null, and the helpers check for that.
     * aeroSourcesByType keeps insertion order. Source ids are compared with equals, so sourceId
     * must be set wherever two selections are compared.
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
        LinkedHashMap<String, SourceSelection> aeroSourcesByType = new LinkedHashMap<>();
        int aeroSourceCount;
        int aeroLiveSourceCount;
        int cycleIndex;
        int cycleCount;
    }
}

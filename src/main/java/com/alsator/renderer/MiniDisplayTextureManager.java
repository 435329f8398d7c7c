/*
 * Keeps one drawn texture per mini display controller and repaints it in place. getOrUpdateTexture
 * finds or creates the entry for the controller, redraws it at most every few ticks through
 * updateTexture, and returns its registered location. updateTexture paints the panel and title,
 * then branches on display state, panel width and source kind into compact or wide readout
 * painters built from a few shared drawing helpers. Every path ends by uploading the image to the
 * GPU. All state is static: the TEXTURES map keyed by controller position and a call counter that
 * triggers a sweep of idle entries; disposeFor and disposeAll release textures explicitly.
 */
package com.alsator.renderer;

import com.alsator.blockentity.MiniDisplayBE;
import com.alsator.blockentity.MiniDisplaySettings;
import com.alsator.data.MetricType;
import com.alsator.display.BattleCompactTargetHandler;
import com.alsator.display.DisplayTheme;
import com.alsator.renderer.instrument.InstrumentRenderPrimitives;
import com.mojang.blaze3d.platform.NativeImage;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Generates and caches dynamic textures for mini display blocks.
 * Each display controller gets its own texture, redrawn every few ticks.
 */
@OnlyIn(Dist.CLIENT)
public final class MiniDisplayTextureManager {
    /**
     * Only static members are used, so the constructor is private and no instance is ever made.
     */
    private MiniDisplayTextureManager() {}

    /**
     * Keyed by the controller's position, so every block of a multi-block display maps to the same
     * entry. Each entry holds its DynamicTexture until disposeEntry closes it.
     */
    private static final Map<BlockPos, TextureEntry> TEXTURES = new HashMap<>();
    /**
     * Pixel width for one display block. The texture width is this times the controller's display
     * width, so a two-wide display gets a 256x128 texture.
     */
    private static final int BASE_TEXTURE_WIDTH = 128;
    private static final int TEXTURE_HEIGHT = 128;
    /**
     * Minimum gap, in game ticks, between two redraws of the same entry.
     */
    private static final int UPDATE_INTERVAL = 5;
    /**
     * An entry not requested for more than this many ticks is closed and removed by
     * cleanupStaleTextures.
     */
    private static final int MAX_IDLE_TICKS = 200;
    /**
     * Counted in calls to getOrUpdateTexture across all displays, not in ticks. The sweep
     * therefore runs after every 100 requests, however many displays made them.
     */
    private static final int CLEANUP_INTERVAL = 100;
    /**
     * Shared by all displays and reset to zero each time a sweep runs.
     */
    private static int cleanupCounter = 0;

    /**
     * Returns the texture location for the controller of the given block, or null when the texture
     * could not be created. Repeated calls within UPDATE_INTERVAL ticks return the cached image
     * without repainting it.
     */
    public static ResourceLocation getOrUpdateTexture(MiniDisplayBE be) {
        // Resolving to the controller first means all member blocks of one display read and
        // refresh a single shared texture.
        MiniDisplayBE controller = be.getControllerBE();
        BlockPos key = controller.getBlockPos();

        // Example: a controller with display width 2 gives 128 * 2 = 256 pixels wide and 128 high.
        int texWidth = BASE_TEXTURE_WIDTH * controller.getDisplayWidth();
        int texHeight = TEXTURE_HEIGHT;

        TextureEntry entry = TEXTURES.get(key);

        // A size mismatch happens when the display is resized, for example widened from 1 to 2
        // blocks. The old texture is closed and a new one is built at the new size. The texture id
        // contains the size, so the new one registers under a different name.
        if (entry == null || entry.width != texWidth || entry.height != texHeight) {
            if (entry != null) {
                disposeEntry(entry);
            }
            entry = createTextureEntry(controller, texWidth, texHeight);
            // Creation failed. Nothing is stored, so the next call for this controller tries
            // again.
            if (entry == null) return null;
            TEXTURES.put(key, entry);
        }

        // Refreshed on every request, so the sweep only removes textures that no display has asked
        // for recently.
        entry.lastAccessTick = getGameTime();
        long gameTime = getGameTime();
        // Example: if the last update was at tick 100, a request at tick 104 returns the old image
        // and a request at tick 105 repaints it.
        if (gameTime - entry.lastUpdateTick >= UPDATE_INTERVAL) {
            updateTexture(entry, controller);
            entry.lastUpdateTick = gameTime;
        }

        // The sweep is piggy-backed on texture requests, so it never runs while no display is
        // being rendered.
        cleanupCounter++;
        if (cleanupCounter >= CLEANUP_INTERVAL) {
            cleanupCounter = 0;
            cleanupStaleTextures();
        }

        return entry.textureLocation;
    }

    /**
     * Allocates the image, wraps it in a DynamicTexture, registers it with the client texture
     * manager and draws it once. Any exception along the way is swallowed and reported as null.
     */
    private static TextureEntry createTextureEntry(MiniDisplayBE be, int width, int height) {
        try {
            NativeImage image = new NativeImage(width, height, false);
            DynamicTexture dynamic = new DynamicTexture(image);
            // The id combines the controller coordinates and the size, for example a controller at
            // 10, 64, -3 with size 128x128. This keeps registrations for different controllers and
            // different sizes apart.
            String texId = "create_stats/mini_display_" + be.getBlockPos().getX() + "_"
                + be.getBlockPos().getY() + "_" + be.getBlockPos().getZ() + "_" + width + "x" + height;
            ResourceLocation loc = Minecraft.getInstance().getTextureManager().register(texId, dynamic);

            TextureEntry entry = new TextureEntry();
            entry.image = image;
            entry.dynamicTexture = dynamic;
            entry.textureLocation = loc;
            // Zero so that the update check in getOrUpdateTexture measures from the start of game
            // time.
            entry.lastUpdateTick = 0;
            entry.lastAccessTick = getGameTime();
            entry.width = width;
            entry.height = height;

            // Drawn before returning so the first texture handed out already holds a readout
            // rather than uninitialised pixels.
            updateTexture(entry, be);
            return entry;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Repaints the whole image from scratch on every call, so nothing from the previous frame
     * survives. Every return path ends with upload(), because changes to the NativeImage are not
     * seen on screen until uploaded. Wide layout is chosen from the image's real width, meaning
     * any display wider than one block.
     */
    private static void updateTexture(TextureEntry entry, MiniDisplayBE be) {
        NativeImage img = entry.image;
        int width = img.getWidth();
        boolean expanded = width > BASE_TEXTURE_WIDTH;
        DisplayTheme theme = DisplayTheme.CREATE;
        MiniDisplaySettings settings = be.getSettings();
        int accent = settings.getAccentColor().getColor();
        // Lit panels use the accent colour, darkened a little less while the state is LIVE than
        // otherwise. Unlit panels use a fixed dark colour regardless of the accent.
        int panelBg = settings.isLit()
            ? InstrumentRenderPrimitives.darken(accent, be.getDisplayState() == MiniDisplayBE.DisplayState.LIVE ? 0.22F : 0.16F)
            : 0xFF14171B;
        int headerBg = settings.isLit() ? InstrumentRenderPrimitives.darken(accent, 0.14F) : 0xFF101419;
        int frame = InstrumentRenderPrimitives.darken(accent, 0.78F);
        // The dim text colour is derived from the theme and brightened slightly more when the
        // panel is lit.
        int dim = InstrumentRenderPrimitives.brighten(theme.dim, settings.isLit() ? 1.02F : 0.95F);

        // Inset of the inner header panel. On a 128x128 texture it covers 120x120 pixels starting
        // at (4, 4).
        int padding = 4;

        TextureGraphRenderer.fillRect(img, 0, 0, width, img.getHeight(), panelBg);
        TextureGraphRenderer.drawBorder(img, 0, 0, width, img.getHeight(), 1, frame);
        TextureGraphRenderer.fillRect(img, padding, padding, width - padding * 2, img.getHeight() - padding * 2, headerBg);
        TextureGraphRenderer.drawBorder(img, padding, padding, width - padding * 2, img.getHeight() - padding * 2, 1,
            InstrumentRenderPrimitives.darken(frame, 1.05F));

        // The top strip is 16 pixels tall in wide mode and 10 in compact mode. The bottom strip
        // starts 16 pixels above the image edge, at y 112 on a 128-high texture, which is where
        // drawFooter writes.
        TextureGraphRenderer.fillRect(img, 6, 6, width - 12, expanded ? 16 : 10, InstrumentRenderPrimitives.darken(accent, 0.9F));
        TextureGraphRenderer.fillRect(img, 6, img.getHeight() - 16, width - 12, 6, InstrumentRenderPrimitives.darken(headerBg, 0.9F));

        String titleText;
        // Battle sources are checked before the source kind, so a battle relay shows its own title
        // whatever kind it reports.
        if (isBattleSource(be)) {
            titleText = "BATTLE RELAY";
        } else {
            titleText = switch (be.getActiveSourceKind()) {
                case ITEM_STORAGE -> "ITEM DISPLAY";
                case FLUID_STORAGE -> "FLUID DISPLAY";
                case BOILER -> "BOILER DISPLAY";
                case ENERGY_STORAGE -> "ENERGY DISPLAY";
                case POWER_GRID -> "GRID DISPLAY";
                case KINETIC_STRESS -> "KINETIC LOAD";
                case KINETIC_SPEED -> "SPEED READOUT";
                case NO_SOURCE, UNKNOWN -> be.isExpanded() ? "MINI DISPLAY 2x1" : "MINI DISPLAY";
            };
        }
        // The title baseline moves down 2 pixels in wide mode to sit inside the taller top strip.
        int titleY = expanded ? 10 : 8;
        String accentSource = be.getActiveSourceType();
        // A blank source type is shown as "Idle". The name is cut to 22 characters in wide mode
        // and 14 in compact mode.
        if (accentSource.isEmpty()) accentSource = "Idle";
        accentSource = InstrumentRenderPrimitives.truncate(accentSource, expanded ? 22 : 14);
        int accentWidth = BitmapFont.measureString(accentSource, 1);
        // The title gets the width that the right-aligned source name leaves free, but never less
        // than 18 pixels. Example: on a 128-wide texture with the source name measuring 40 pixels,
        // the title may use 128 - 28 - 40 = 60 pixels.
        BitmapFont.drawString(img, TextureGraphRenderer.truncate(titleText, Math.max(18, width - 28 - accentWidth), 1),
            10, titleY, theme.text, 1);
        BitmapFont.drawRight(img, accentSource, width - 10, titleY, dim, 1);

        // NO_SOURCE, UNSUPPORTED and LINK_LOST replace the readout with a message, draw the footer
        // and upload before returning early. LINK_STALE only adds a badge and then falls through
        // to the normal readout, as do all other states.
        switch (be.getDisplayState()) {
            case NO_SOURCE -> {
                InstrumentRenderPrimitives.drawCenteredMessage(img, 10, 24, width - 20, 80, "NO SOURCE",
                    settings.getSourceMode() == MiniDisplaySettings.SourceMode.LOCAL
                        ? "Mount it on a machine" : "Link a compatible source", theme);
                drawFooter(img, be, dim, expanded);
                entry.dynamicTexture.upload();
                return;
            }
            case UNSUPPORTED -> {
                InstrumentRenderPrimitives.drawCenteredMessage(img, 10, 24, width - 20, 80, "UNSUPPORTED",
                    "Needs item, fluid, or kinetic data", theme);
                drawFooter(img, be, dim, expanded);
                entry.dynamicTexture.upload();
                return;
            }
            case LINK_LOST -> {
                InstrumentRenderPrimitives.drawCenteredMessage(img, 10, 24, width - 20, 80, "LINK LOST",
                    "Waiting for the next linked refresh", theme);
                drawFooter(img, be, dim, expanded);
                entry.dynamicTexture.upload();
                return;
            }
            case LINK_STALE -> InstrumentRenderPrimitives.drawBadge(img, width - 44, 20, 34, 12, "STALE", 0xFFE3A43B);
            default -> {}
        }

        // Wide and compact layouts use separate painters because compact ones hard-code a
        // 108-pixel content width that fits only the 128-pixel texture.
        if (expanded) {
            renderWideReadout(img, be, theme, accent, dim);
        } else {
            renderCompactReadout(img, be, theme, accent, dim);
        }

        drawFooter(img, be, dim, expanded);
        entry.dynamicTexture.upload();
    }

    /**
     * Battle sources take priority over the reported source kind, as they do for the title.
     * Positions are fixed: x 10 plus width 108 leaves a 10-pixel margin on each side of a
     * 128-pixel texture.
     */
    private static void renderCompactReadout(NativeImage image, MiniDisplayBE be, DisplayTheme theme,
            int accent, int dim) {
        if (isBattleSource(be)) {
            renderCompactBattle(image, be, theme, dim);
            return;
        }

        switch (be.getActiveSourceKind()) {
            case ITEM_STORAGE -> renderCompactItemStorage(image, be, theme, accent, dim);
            case FLUID_STORAGE, BOILER -> renderCompactFluidStorage(image, be, theme, accent, dim);
            case ENERGY_STORAGE -> renderCompactEnergyStorage(image, be, theme, accent, dim);
            case KINETIC_STRESS -> renderCompactKineticStress(image, be, theme, accent, dim);
            case KINETIC_SPEED -> renderCompactKineticSpeed(image, be, theme, accent, dim);
            case NO_SOURCE, UNKNOWN -> InstrumentRenderPrimitives.drawCenteredMessage(image, 10, 24, 108, 80,
                "WAITING", "Connect a compatible source", theme);
            default -> {}
        }
    }

    /**
     * Mirrors the compact dispatch, but content widths are taken from the image width minus 24, so
     * they scale with the number of blocks.
     */
    private static void renderWideReadout(NativeImage image, MiniDisplayBE be, DisplayTheme theme,
            int accent, int dim) {
        if (isBattleSource(be)) {
            renderWideBattle(image, be, theme, dim);
            return;
        }

        switch (be.getActiveSourceKind()) {
            case ITEM_STORAGE -> renderWideItemStorage(image, be, theme, accent, dim);
            case FLUID_STORAGE, BOILER -> renderWideFluidStorage(image, be, theme, accent, dim);
            case ENERGY_STORAGE -> renderWideEnergyStorage(image, be, theme, accent, dim);
            case KINETIC_STRESS -> renderWideKineticStress(image, be, theme, accent, dim);
            case KINETIC_SPEED -> renderWideKineticSpeed(image, be, theme, accent, dim);
            case NO_SOURCE, UNKNOWN -> InstrumentRenderPrimitives.drawCenteredMessage(image, 12, 24, image.getWidth() - 24, 80,
                "WAITING", "Connect a compatible source", theme);
            default -> {}
        }
    }

    /**
     * Fill percent arrives as 0 to 100 and is scaled to 0 to 1 for the bar. When no first detail
     * row exists, the slot shows a hint to hold a filter item. The second row is simply left blank
     * when absent.
     */
    private static void renderCompactItemStorage(NativeImage image, MiniDisplayBE be, DisplayTheme theme,
            int accent, int dim) {
        drawProgressBar(image, 10, 26, 108, 12, be.getActiveFillPercent() / 100f, accent,
            "FILL", String.format("%.1f%%", be.getActiveFillPercent()), theme, be.getSettings().isShowLabels());
        InstrumentRenderPrimitives.drawValuePlate(image, 10, 44, 108, 28, be.getSettings().isShowLabels() ? "TOTAL ITEMS" : "TOTAL",
            formatWhole(be.getActiveTotalItems()), theme, accent, true);

        if (be.hasFirstDetailRow()) {
            drawDetailRow(image, 10, 78, 108, be.getFirstDetailLabel(), formatWhole(be.getFirstDetailValue()), accent, theme, dim);
        } else {
            BitmapFont.drawCentered(image, "HOLD FILTER ITEM", 10, 82, 108, dim, 1);
        }
        if (be.hasSecondDetailRow()) {
            drawDetailRow(image, 10, 96, 108, be.getSecondDetailLabel(), formatWhole(be.getSecondDetailValue()), accent, theme, dim);
        }
    }

    /**
     * The first detail value is printed as a percentage. Its label is normalised to HEAT, STEAM or
     * DETAIL rather than shown as received.
     */
    private static void renderCompactFluidStorage(NativeImage image, MiniDisplayBE be, DisplayTheme theme,
            int accent, int dim) {
        drawProgressBar(image, 10, 26, 108, 12, be.getActiveFillPercent() / 100f, accent, be.getSettings().isShowLabels() ? "FILL" : "",
            String.format("%.1f%%", be.getActiveFillPercent()), theme, be.getSettings().isShowLabels());
        // With labels hidden, the plate is titled FLUID instead of AMOUNT.
        InstrumentRenderPrimitives.drawValuePlate(image, 10, 44, 108, 30, be.getSettings().isShowLabels() ? "AMOUNT" : "FLUID",
            formatFluid(be.getActiveFluidAmount()), theme, accent, true);
        // The capacity row is skipped when capacity is zero or unknown, which leaves its slot
        // empty.
        if (be.getActiveFluidCapacity() > 0) {
            drawDetailRow(image, 10, 80, 108, "Capacity", formatFluid(be.getActiveFluidCapacity()), accent, theme, dim);
        }
        if (be.hasFirstDetailRow()) {
            drawDetailRow(image, 10, 98, 108, normalizeFluidDetailLabel(be.getFirstDetailLabel()),
                String.format("%.1f%%", be.getFirstDetailValue()), accent, theme, dim);
        }
    }

    /**
     * Energy readings travel through the fluid amount and capacity getters and are formatted as
     * FE. The first detail value is shown as net FE per tick.
     */
    private static void renderCompactEnergyStorage(NativeImage image, MiniDisplayBE be, DisplayTheme theme,
            int accent, int dim) {
        drawProgressBar(image, 10, 26, 108, 12, be.getActiveFillPercent() / 100f, accent,
            be.getSettings().isShowLabels() ? "CHARGE" : "", String.format("%.1f%%", be.getActiveFillPercent()), theme,
            be.getSettings().isShowLabels());
        InstrumentRenderPrimitives.drawValuePlate(image, 10, 44, 108, 30,
            be.getSettings().isShowLabels() ? "STORED FE" : "ENERGY",
            MetricType.ENERGY_FE.formatValue(be.getActiveFluidAmount()), theme, accent, true);
        if (be.getActiveFluidCapacity() > 0) {
            drawDetailRow(image, 10, 80, 108, "Capacity", MetricType.ENERGY_FE.formatValue(be.getActiveFluidCapacity()), accent, theme, dim);
        }
        if (be.hasFirstDetailRow()) {
            drawDetailRow(image, 10, 98, 108, "Net", MetricType.ENERGY_FE_PER_TICK.formatValue(be.getFirstDetailValue()), accent, theme, dim);
        }
    }

    /**
     * The top bar shows the stress percent. The second bar shows used over capacity, falling back
     * to 0 when capacity is zero so there is no division by zero. Used and capacity are then
     * repeated as two half-width cards, with RPM printed underneath.
     */
    private static void renderCompactKineticStress(NativeImage image, MiniDisplayBE be, DisplayTheme theme,
            int accent, int dim) {
        drawProgressBar(image, 10, 26, 108, 11, be.getActiveStressPercent() / 100f, accent,
            "STRESS", String.format("%.1f%%", be.getActiveStressPercent()), theme, be.getSettings().isShowLabels());
        drawProgressBar(image, 10, 44, 108, 11,
            be.getActiveStressCapacity() > 0 ? be.getActiveStressUsed() / be.getActiveStressCapacity() : 0f,
            0xFFE3A43B, "SU", InstrumentRenderPrimitives.formatCompact(be.getActiveStressUsed()) + " / "
                + InstrumentRenderPrimitives.formatCompact(be.getActiveStressCapacity()), theme,
            be.getSettings().isShowLabels());
        InstrumentRenderPrimitives.drawMetricCard(image, 10, 62, 50, 24, "USED", InstrumentRenderPrimitives.formatCompact(be.getActiveStressUsed()), theme, accent, false);
        InstrumentRenderPrimitives.drawMetricCard(image, 68, 62, 50, 24, "CAP", InstrumentRenderPrimitives.formatCompact(be.getActiveStressCapacity()), theme, 0xFF2FB36D, false);
        BitmapFont.drawCentered(image, "RPM " + InstrumentRenderPrimitives.formatCompact(Math.abs(be.getActiveRpm())), 10, 96, 108, dim, 1);
    }

    /**
     * The bar treats 256 RPM as full and ignores direction. Example: -128 RPM fills half the bar,
     * and 300 RPM is clamped to a full bar.
     */
    private static void renderCompactKineticSpeed(NativeImage image, MiniDisplayBE be, DisplayTheme theme,
            int accent, int dim) {
        float progress = Mth.clamp(Math.abs(be.getActiveRpm()) / 256.0f, 0.0f, 1.0f);
        drawProgressBar(image, 10, 30, 108, 12, progress, accent, "RPM", InstrumentRenderPrimitives.formatCompact(Math.abs(be.getActiveRpm())), theme,
            be.getSettings().isShowLabels());
        InstrumentRenderPrimitives.drawValuePlate(image, 10, 50, 108, 34, be.getSettings().isShowLabels() ? "CURRENT SPEED" : "SPEED",
            InstrumentRenderPrimitives.formatCompact(Math.abs(be.getActiveRpm())), theme, accent, true);
        // The source type, cut to 16 characters, fills the line beneath the plate.
        BitmapFont.drawCentered(image, InstrumentRenderPrimitives.truncate(be.getActiveSourceType(), 16), 10, 90, 108, dim, 1);
    }

    /**
     * For battle sources the generic getters carry battle data. getActiveRpm is the alert level,
     * which drives both the colour and the label. Fill percent is hull, total items are observers,
     * and fluid capacity is the weapon count. When that count is zero, the last row shows breaches
     * instead of weapons.
     */
    private static void renderCompactBattle(NativeImage image, MiniDisplayBE be, DisplayTheme theme, int dim) {
        int accent = battleAlertColor(be.getActiveRpm());
        // Hull is printed with no decimals, for example 87.6 is shown as 88%.
        drawProgressBar(image, 10, 26, 108, 12, be.getActiveFillPercent() / 100f, accent, be.getSettings().isShowLabels() ? "HULL" : "",
            String.format("%.0f%%", be.getActiveFillPercent()), theme, be.getSettings().isShowLabels());
        InstrumentRenderPrimitives.drawValuePlate(image, 10, 44, 108, 28, "ALERT",
            BattleCompactTargetHandler.alertLabel(be.getActiveRpm()), theme, accent, true);
        drawDetailRow(image, 10, 78, 108, "Observers", formatWhole(be.getActiveTotalItems()), accent, theme, dim);
        if (be.getActiveFluidCapacity() > 0) {
            drawDetailRow(image, 10, 96, 108, "Weapons", formatWhole(be.getFirstDetailValue()) + "/" + formatWhole(be.getActiveFluidCapacity()), accent, theme, dim);
        } else {
            drawDetailRow(image, 10, 96, 108, "Breaches", formatWhole(be.getSecondDetailValue()), accent, theme, dim);
        }
    }

    /**
     * Missing detail rows appear as "TRACK A" or "TRACK B" with "--", which
     * drawMetricOrPlaceholder renders as a dim placeholder. The hint line changes once at least
     * one row is pinned.
     */
    private static void renderWideItemStorage(NativeImage image, MiniDisplayBE be, DisplayTheme theme,
            int accent, int dim) {
        drawProgressBar(image, 12, 28, image.getWidth() - 24, 12, be.getActiveFillPercent() / 100f, accent,
            "FILL", String.format("%.1f%%", be.getActiveFillPercent()), theme, be.getSettings().isShowLabels());
        InstrumentRenderPrimitives.drawValuePlate(image, 12, 48, 112, 38, "TOTAL ITEMS", formatWhole(be.getActiveTotalItems()), theme, accent, true);
        drawMetricOrPlaceholder(image, 134, 48, 110, 18, be.hasFirstDetailRow() ? be.getFirstDetailLabel() : "TRACK A",
            be.hasFirstDetailRow() ? formatWhole(be.getFirstDetailValue()) : "--", theme, accent, dim);
        drawMetricOrPlaceholder(image, 134, 70, 110, 18, be.hasSecondDetailRow() ? be.getSecondDetailLabel() : "TRACK B",
            be.hasSecondDetailRow() ? formatWhole(be.getSecondDetailValue()) : "--", theme, accent, dim);
        BitmapFont.drawCentered(image,
            !be.hasFirstDetailRow() && !be.hasSecondDetailRow()
                ? "Hold a filter item to pin a row" : "Held filters pin rows before top-count fallback",
            12, 96, image.getWidth() - 24, dim, 1);
    }

    /**
     * Free space is clamped at zero. Example: capacity 1000 with amount 1200 shows FREE 0 rather
     * than a negative amount.
     */
    private static void renderWideFluidStorage(NativeImage image, MiniDisplayBE be, DisplayTheme theme,
            int accent, int dim) {
        float free = Math.max(0.0f, be.getActiveFluidCapacity() - be.getActiveFluidAmount());
        drawProgressBar(image, 12, 28, image.getWidth() - 24, 12, be.getActiveFillPercent() / 100f, accent,
            "FILL", String.format("%.1f%%", be.getActiveFillPercent()), theme, be.getSettings().isShowLabels());
        InstrumentRenderPrimitives.drawValuePlate(image, 12, 48, 124, 38, "AMOUNT", formatFluid(be.getActiveFluidAmount()), theme, accent, true);
        drawMetricOrPlaceholder(image, 146, 48, 98, 18, "CAPACITY",
            be.getActiveFluidCapacity() > 0 ? formatFluid(be.getActiveFluidCapacity()) : "--", theme, 0xFF2FB36D, dim);
        // Without a first detail row the value is "--", so the normalised label is drawn as a dim
        // placeholder.
        drawMetricOrPlaceholder(image, 146, 70, 98, 18, normalizeFluidDetailLabel(be.getFirstDetailLabel()),
            be.hasFirstDetailRow() ? String.format("%.1f%%", be.getFirstDetailValue()) : "--", theme, accent, dim);
        BitmapFont.drawCentered(image,
            be.getActiveFluidCapacity() > 0 ? "FREE " + formatFluid(free) : "CAPACITY UNKNOWN",
            12, 96, image.getWidth() - 24, dim, 1);
    }

    /**
     * Uses the same layout as the wide fluid painter, with FE formatting.
     */
    private static void renderWideEnergyStorage(NativeImage image, MiniDisplayBE be, DisplayTheme theme,
            int accent, int dim) {
        float free = Math.max(0.0f, be.getActiveFluidCapacity() - be.getActiveFluidAmount());
        drawProgressBar(image, 12, 28, image.getWidth() - 24, 12, be.getActiveFillPercent() / 100f, accent,
            "CHARGE", String.format("%.1f%%", be.getActiveFillPercent()), theme, be.getSettings().isShowLabels());
        InstrumentRenderPrimitives.drawValuePlate(image, 12, 48, 124, 38, "STORED FE",
            MetricType.ENERGY_FE.formatValue(be.getActiveFluidAmount()), theme, accent, true);
        drawMetricOrPlaceholder(image, 146, 48, 98, 18, "CAPACITY",
            be.getActiveFluidCapacity() > 0 ? MetricType.ENERGY_FE.formatValue(be.getActiveFluidCapacity()) : "--",
            theme, 0xFF2FB36D, dim);
        // Without a net reading, the card falls back to the second detail value under the label
        // CONNECT, and then to "--". A negative net value switches the card to the warning colour.
        drawMetricOrPlaceholder(image, 146, 70, 98, 18, be.hasFirstDetailRow() ? "NET" : "CONNECT",
            be.hasFirstDetailRow() ? MetricType.ENERGY_FE_PER_TICK.formatValue(be.getFirstDetailValue())
                : (be.hasSecondDetailRow() ? formatWhole(be.getSecondDetailValue()) : "--"),
            theme, be.hasFirstDetailRow() && be.getFirstDetailValue() < 0.0f ? 0xFFE3A43B : accent, dim);
        BitmapFont.drawCentered(image,
            be.getActiveFluidCapacity() > 0 ? "FREE " + MetricType.ENERGY_FE.formatValue(free) : "CAPACITY UNKNOWN",
            12, 96, image.getWidth() - 24, dim, 1);
    }

    /**
     * Headroom is capacity minus used and may be negative when overstressed. Its card colour
     * follows the sign. Progress may exceed 1 here, but drawProgressBar clamps it.
     */
    private static void renderWideKineticStress(NativeImage image, MiniDisplayBE be, DisplayTheme theme,
            int accent, int dim) {
        float used = be.getActiveStressUsed();
        float capacity = be.getActiveStressCapacity();
        float progress = capacity > 0 ? used / capacity : 0f;
        float headroom = capacity - used;

        drawProgressBar(image, 12, 34, image.getWidth() - 24, 12, progress, 0xFFE3A43B,
            "SU", InstrumentRenderPrimitives.formatCompact(used) + " / " + InstrumentRenderPrimitives.formatCompact(capacity),
            theme, be.getSettings().isShowLabels());
        InstrumentRenderPrimitives.drawMetricCard(image, 12, 54, 112, 24, "STRESS", String.format("%.1f%%", be.getActiveStressPercent()), theme, accent, false);
        InstrumentRenderPrimitives.drawMetricCard(image, 132, 54, 112, 24, "HEADROOM", InstrumentRenderPrimitives.formatCompact(headroom), theme, headroom >= 0 ? 0xFF2FB36D : 0xFFD9594C, false);
        InstrumentRenderPrimitives.drawMetricCard(image, 12, 82, 72, 24, "USED", InstrumentRenderPrimitives.formatCompact(used), theme, 0xFFE3A43B, false);
        InstrumentRenderPrimitives.drawMetricCard(image, 92, 82, 72, 24, "CAPACITY", InstrumentRenderPrimitives.formatCompact(capacity), theme, 0xFF2FB36D, false);
        InstrumentRenderPrimitives.drawMetricCard(image, 172, 82, 72, 24, "RPM", InstrumentRenderPrimitives.formatCompact(Math.abs(be.getActiveRpm())), theme, 0xFF5AA5D6, false);
    }

    /**
     * Same 256 RPM full-scale bar as the compact layout. The source name is cut to 10 characters
     * to fit the narrow SOURCE card, and a blank name shows as a placeholder.
     */
    private static void renderWideKineticSpeed(NativeImage image, MiniDisplayBE be, DisplayTheme theme,
            int accent, int dim) {
        float progress = Mth.clamp(Math.abs(be.getActiveRpm()) / 256.0f, 0.0f, 1.0f);
        drawProgressBar(image, 12, 28, image.getWidth() - 24, 12, progress, accent,
            "RPM", InstrumentRenderPrimitives.formatCompact(Math.abs(be.getActiveRpm())), theme, be.getSettings().isShowLabels());
        InstrumentRenderPrimitives.drawValuePlate(image, 12, 50, 144, 38, "CURRENT SPEED", InstrumentRenderPrimitives.formatCompact(Math.abs(be.getActiveRpm())), theme, accent, true);
        drawMetricOrPlaceholder(image, 166, 50, 78, 38, "SOURCE",
            be.getActiveSourceType().isBlank() ? "--" : InstrumentRenderPrimitives.truncate(be.getActiveSourceType(), 10),
            theme, 0xFF5AA5D6, dim);
        BitmapFont.drawCentered(image, "Wide mode gives speed its own plate", 12, 96, image.getWidth() - 24, dim, 1);
    }

    /**
     * Reads the same repurposed getters as renderCompactBattle. The breach card uses the alert
     * colour when any breach is present, and the READY card changes colour once readiness reaches
     * 100 percent.
     */
    private static void renderWideBattle(NativeImage image, MiniDisplayBE be, DisplayTheme theme, int dim) {
        int accent = battleAlertColor(be.getActiveRpm());
        drawProgressBar(image, 12, 28, image.getWidth() - 24, 12, be.getActiveFillPercent() / 100f, accent,
            "HULL", String.format("%.0f%%", be.getActiveFillPercent()), theme, be.getSettings().isShowLabels());
        InstrumentRenderPrimitives.drawValuePlate(image, 12, 50, 92, 38, "ALERT",
            BattleCompactTargetHandler.alertLabel(be.getActiveRpm()), theme, accent, true);
        InstrumentRenderPrimitives.drawMetricCard(image, 110, 50, 64, 38, "OBS", formatWhole(be.getActiveTotalItems()), theme, 0xFF5AA5D6, false);
        InstrumentRenderPrimitives.drawMetricCard(image, 180, 50, 64, 38, "BREACH", formatWhole(be.getSecondDetailValue()), theme,
            be.getSecondDetailValue() > 0 ? 0xFFD9594C : 0xFF2FB36D, false);
        // With no weapons reported the value is "--", so the slot renders as a dim placeholder.
        drawMetricOrPlaceholder(image, 12, 92, 112, 24, "WEAPONS",
            be.getActiveFluidCapacity() > 0 ? (formatWhole(be.getFirstDetailValue()) + "/" + formatWhole(be.getActiveFluidCapacity())) : "--",
            theme, accent, dim);
        InstrumentRenderPrimitives.drawMetricCard(image, 132, 92, 112, 24, "READY",
            String.format("%.0f%%", be.getActiveStressPercent()), theme, be.getActiveStressPercent() >= 100f ? 0xFF2FB36D : accent, false);
    }

    /**
     * The fill is drawn inside the 1-pixel border, so its maximum width is w - 2. Example: w 108
     * at progress 0.5 gives round(106 * 0.5) = 53 pixels. Out-of-range progress is clamped to 0 to
     * 1. Label and value sit 8 pixels above the bar; the value is always drawn, but the label only
     * when labels are enabled and it is non-empty.
     */
    private static void drawProgressBar(NativeImage image, int x, int y, int w, int h, float progress,
            int fillColor, String label, String value, DisplayTheme theme, boolean showLabels) {
        TextureGraphRenderer.fillRect(image, x, y, w, h, InstrumentRenderPrimitives.darken(theme.graphBg, 0.86f));
        TextureGraphRenderer.drawBorder(image, x, y, w, h, 1, theme.border);
        int fillWidth = Math.round(Math.max(0, w - 2) * Mth.clamp(progress, 0.0f, 1.0f));
        TextureGraphRenderer.fillRect(image, x + 1, y + 1, fillWidth, h - 2, fillColor);
        if (showLabels && !label.isEmpty()) {
            BitmapFont.drawString(image, label, x, y - 8, theme.dim, 1);
        }
        BitmapFont.drawRight(image, value, x + w, y - 8, theme.text, 1);
    }

    /**
     * Rows are a fixed 14 pixels tall. The label is cut to at least 6 characters or w / 10, which
     * for w 108 is 10 characters. The value is right-aligned in the accent colour.
     */
    private static void drawDetailRow(NativeImage image, int x, int y, int w, String label, String value,
            int accentColor, DisplayTheme theme, int dim) {
        TextureGraphRenderer.fillRect(image, x, y, w, 14, InstrumentRenderPrimitives.darken(theme.graphBg, 0.9f));
        TextureGraphRenderer.drawBorder(image, x, y, w, 14, 1, theme.border);
        BitmapFont.drawString(image, InstrumentRenderPrimitives.truncate(label, Math.max(6, w / 10)), x + 4, y + 3, dim, 1);
        BitmapFont.drawRight(image, value, x + w - 4, y + 3, accentColor, 1);
    }

    /**
     * Only the exact string "--" counts as missing. It is drawn as a dim bordered box whose label
     * is cut to max(5, w / 7) characters, for example 14 when w is 98. Any other value becomes a
     * normal metric card.
     */
    private static void drawMetricOrPlaceholder(NativeImage image, int x, int y, int w, int h, String label,
            String value, DisplayTheme theme, int accentColor, int dim) {
        if ("--".equals(value)) {
            TextureGraphRenderer.fillRect(image, x, y, w, h, InstrumentRenderPrimitives.darken(theme.graphBg, 0.9f));
            TextureGraphRenderer.drawBorder(image, x, y, w, h, 1, theme.border);
            BitmapFont.drawString(image, InstrumentRenderPrimitives.truncate(label, Math.max(5, w / 7)), x + 4, y + 3, dim, 1);
            BitmapFont.drawRight(image, value, x + w - 4, y + 3, dim, 1);
            return;
        }
        InstrumentRenderPrimitives.drawMetricCard(image, x, y, w, h, label, value, theme, accentColor, false);
    }

    /**
     * In LINKED mode the relay summary is shown before the live summary. The text is cut to 52
     * characters on wide panels and 24 on compact ones, and centred in the bottom strip at y 112.
     */
    private static void drawFooter(NativeImage image, MiniDisplayBE be, int dim, boolean expanded) {
        String footer = be.getSettings().getSourceMode() == MiniDisplaySettings.SourceMode.LINKED
            ? be.getRelaySummary() + " · " + be.getLiveSummary()
            : be.getLiveSummary();
        BitmapFont.drawCentered(image, InstrumentRenderPrimitives.truncate(footer, expanded ? 52 : 24), 8,
            112, image.getWidth() - 16, dim, 1);
    }

    /**
     * A null or blank label becomes DETAIL. Any label containing "heat" in any letter case becomes
     * HEAT, and every other label becomes STEAM.
     */
    private static String normalizeFluidDetailLabel(String label) {
        if (label == null || label.isBlank()) return "DETAIL";
        return label.toLowerCase().contains("heat") ? "HEAT" : "STEAM";
    }

    private static boolean isBattleSource(MiniDisplayBE be) {
        return BattleCompactTargetHandler.isBattleSource(be.getActiveSourceType());
    }

    /**
     * Alert levels of 90 and above get the first colour, 75 up to 90 the second, and everything
     * lower the third. Example: 80 selects the middle colour.
     */
    private static int battleAlertColor(float alertLevel) {
        if (alertLevel >= 90.0f) return 0xFFD9594C;
        if (alertLevel >= 75.0f) return 0xFFE3A43B;
        return 0xFF2FB36D;
    }

    /**
     * Magnitudes of 1000 or more use the compact formatter. Smaller values are rounded to a whole
     * number, so 42.4 becomes "42" and 999.6 becomes "1000".
     */
    private static String formatWhole(float value) {
        if (Math.abs(value) >= 1000f) {
            return InstrumentRenderPrimitives.formatCompact(value);
        }
        return String.format("%.0f", value);
    }

    private static String formatFluid(float value) {
        return MetricType.FLUID_MB.formatValue(value);
    }

    /**
     * Closes every cached texture and then empties the map, so the next request rebuilds from
     * scratch.
     */
    public static void disposeAll() {
        for (TextureEntry entry : TEXTURES.values()) {
            disposeEntry(entry);
        }
        TEXTURES.clear();
    }

    /**
     * The map is keyed by controller position, so passing a non-controller block's position finds
     * nothing and leaves that display's texture in place.
     */
    public static void disposeFor(BlockPos pos) {
        TextureEntry entry = TEXTURES.remove(pos);
        if (entry != null) {
            disposeEntry(entry);
        }
    }

    /**
     * Removes entries whose last access is more than MAX_IDLE_TICKS old. Removal goes through the
     * iterator so the map can be changed while it is being walked.
     */
    private static void cleanupStaleTextures() {
        long gameTime = getGameTime();
        Iterator<Map.Entry<BlockPos, TextureEntry>> iter = TEXTURES.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<BlockPos, TextureEntry> e = iter.next();
            if (gameTime - e.getValue().lastAccessTick > MAX_IDLE_TICKS) {
                disposeEntry(e.getValue());
                iter.remove();
            }
        }
    }

    /**
     * Runtime failures while closing are ignored, so one bad texture cannot stop a sweep or
     * disposeAll partway through.
     */
    private static void disposeEntry(TextureEntry entry) {
        try {
            Minecraft.getInstance().getTextureManager().release(entry.textureLocation);
            entry.dynamicTexture.close();
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Uses level time while a level is loaded. Otherwise it falls back to wall-clock milliseconds
     * divided by 50, one unit per 50 ms, the length of a game tick. The two clocks do not line up,
     * so tick differences are only meaningful within one source.
     */
    private static long getGameTime() {
        if (Minecraft.getInstance().level != null) {
            return Minecraft.getInstance().level.getGameTime();
        }
        return System.currentTimeMillis() / 50L;
    }

    /**
     * Per-controller cache record. The image is the buffer given to dynamicTexture, drawn into and
     * then uploaded. Width and height record the allocated size that getOrUpdateTexture compares
     * against the display's current size.
     */
    private static class TextureEntry {
        private NativeImage image;
        private DynamicTexture dynamicTexture;
        private ResourceLocation textureLocation;
        private long lastUpdateTick;
        private long lastAccessTick;
        private int width;
        private int height;
    }
}

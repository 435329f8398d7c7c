/*
 * Draws a device-specific status panel for one data source of a display panel, either into a
 * NativeImage texture or into a rectangle of a GuiGraphics screen. Each entry point groups the
 * panel's channels by source and picks one SourceSelection, through the aeroline director, aero
 * flight deck or general source selection. It then draws the theme chrome and switches on a family
 * id derived from the selection's source type to a per-device renderer. A false return means no
 * source was selected or the family has no specialized view, so the caller can draw something
 * else. Two pieces of static client state are shared: a pinned-HUD opacity mode, switched on and
 * off around pinned drawing and read by applyPinnedHudOpacity, and a per-position aeroline
 * animation map that lives until clearClientTransientState is called.
 */
package com.alsator.renderer;

import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.blockentity.StatsDisplayPanelBE.DataChannel;
import com.alsator.client.PinnedAeroHudOverlay;
import com.alsator.client.battle.BattleTacticalV2Viewport3D;
import com.alsator.data.MetricType;
import com.alsator.display.DisplayTheme;
import com.alsator.display.StatsDisplaySettings;
import com.mojang.blaze3d.platform.NativeImage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Static-only renderer loaded on the client side only; all state lives in static fields, so every
 * panel on the client shares the pinned-HUD flag and the animation map.
 */
@OnlyIn(Dist.CLIENT)
public final class SpecializedPanelRenderer {
    /**
     * Private constructor so the utility class cannot be instantiated.
     */
    private SpecializedPanelRenderer() {
    }

    /**
     * Entries in the aeroline animation map are keyed by block position and are not removed
     * anywhere in the shown code, so this is the point where all of them are discarded at once,
     * for example when client state should be reset.
     */
    public static void clearClientTransientState() {
        AEROLINE_ANIMATION.clear();
    }

    /**
     * Reads the overlay opacity once, so every colour drawn in one pinned pass fades by the same
     * factor. Because the flag is static, each call must be paired with endPinnedHudStyle in a
     * finally block, as both callers here do. Otherwise a thrown exception would leave later,
     * non-pinned panels faded as well.
     */
    private static void beginPinnedHudStyle() {
        pinnedHudStyleActive = true;
        pinnedHudStyleOpacity = PinnedAeroHudOverlay.getHudOpacity();
    }

    /**
     * Restores the neutral state, where applyPinnedHudOpacity returns colours unchanged and the
     * opacity factor is back to 1.0.
     */
    private static void endPinnedHudStyle() {
        pinnedHudStyleActive = false;
        pinnedHudStyleOpacity = 1.0f;
    }

    /**
     * Scales the alpha byte of an ARGB colour by the captured HUD opacity while pinned mode is
     * active, and leaves the colour untouched otherwise. For example, 0x80FFFFFF at opacity 0.5
     * gives 128 × 0.5 = 64, which becomes 0x40FFFFFF.
     */
    private static int applyPinnedHudOpacity(int color) {
        if (!pinnedHudStyleActive) {
            return color;
        }
        // An unsigned shift keeps the alpha in 0..255. A signed shift would turn an opaque 0xFF
        // alpha into -1.
        int alpha = (color >>> 24);
        // A zero alpha is read as a colour written without an alpha byte and treated as fully
        // opaque. So 0x00FF0000 at opacity 0.5 becomes 255 × 0.5 = 127.5, which rounds to 128 and
        // gives 0x80FF0000.
        if (alpha == 0) {
            alpha = 0xFF;
        }
        // The floor of 8 keeps pinned elements faintly visible even at opacity 0, where the result
        // would otherwise be a fully transparent alpha.
        alpha = Math.max(8, Math.round(alpha * pinnedHudStyleOpacity));
        // Puts the new alpha back over the original RGB bits. The mask drops the old alpha before
        // the OR.
        return (alpha << 24) | (color & 0x00FFFFFF);
    }

    /**
     * Texture entry point. When the aeroline director is enabled in the settings, the director
     * selection is used and focusedSourceId is ignored. Otherwise the flight deck setting decides
     * between the flight deck selection and the general focused or automatic selection. The chrome
     * is drawn before the family switch, so a false return from the default branch still leaves
     * the image framed.
     */
    public static boolean renderSpecializedPanel(NativeImage image, StatsDisplayPanelBE be, List<DataChannel> channels, String focusedSourceId, long currentTime) {
        LinkedHashMap<String, List<DataChannel>> bySource = groupBySource(channels);
        SourceSelection selection = (be.getSettings().isAerolineDirectorEnabled()
                ? buildAerolineDirectorSelection(be, bySource)
                : resolveSourceSelection(be, channels, focusedSourceId, currentTime, be.getSettings().isAeroFlightDeckEnabled()));
        if (selection == null) {
            return false;
        }
        DisplayTheme theme = be.getSettings().getDisplayTheme();
        drawTextureChrome(image, theme);

        // Each family renders into the whole image. The texture path has no graph-type guard like
        // the GUI path, so it dispatches whatever the selection resolves to.
        switch (familyId(selection)) {
            case "kinetics.stressometer" -> {
                renderStressometerTexture(image, be, selection, theme, currentTime);
                return true;
            }
            case "factory.stockpile_switch" -> {
                renderStockpileTexture(image, be, selection, theme, currentTime);
                return true;
            }
            case "energy.accumulator" -> {
                renderAccumulatorTexture(image, selection, theme, currentTime);
                return true;
            }
            case "energy.capacitor_bank" -> {
                renderCapacitorBankTexture(image, selection, theme, currentTime);
                return true;
            }
            case "fluid.flow_meter" -> {
                renderFlowMeterTexture(image, selection, theme, currentTime);
                return true;
            }
            case "heat.induction_heater" -> {
                renderInductionHeaterTexture(image, selection, theme, currentTime);
                return true;
            }
            case "diesel.portable_engine" -> {
                renderPortableEngineTexture(image, selection, theme);
                return true;
            }
            case "diesel.engine" -> {
                renderDieselEngineTexture(image, selection, theme, currentTime);
                return true;
            }
            // These three diesel families share one process renderer.
            case "diesel.process", "diesel.pumpjack", "diesel.burner" -> {
                renderDieselProcessTexture(image, selection, theme, currentTime);
                return true;
            }
            case "flight.velocity_sensor" -> {
                renderVelocitySensorTexture(image, selection, theme);
                return true;
            }
            case "flight.gimbal_sensor" -> {
                renderGimbalSensorTexture(image, selection, theme);
                return true;
            }
            case "flight.altitude_sensor" -> {
                renderAltitudeSensorTexture(image, selection, theme);
                return true;
            }
            case "flight.docking_connector" -> {
                renderDockingConnectorTexture(image, selection, theme);
                return true;
            }
            case "flight.steering_wheel" -> {
                renderSteeringWheelTexture(image, selection, theme);
                return true;
            }
            case "sensor.laser" -> {
                renderLaserSensorTexture(image, selection, theme);
                return true;
            }
            case "sensor.optical" -> {
                renderOpticalSensorTexture(image, selection, theme);
                return true;
            }
            case "flight.navigation_table" -> {
                renderNavigationTableTexture(image, selection, theme);
                return true;
            }
            case "text.linked_typewriter" -> {
                renderLinkedTypewriterTexture(image, selection, theme);
                return true;
            }
            case "flight.air_support" -> {
                renderHotAirBurnerTexture(image, selection, theme);
                return true;
            }
            case "flight.contraption_info" -> {
                renderContraptionInfoTexture(image, selection, theme);
                return true;
            }
            case "battle.bridge" -> {
                // The battle bridge picks its view from the linked battle screen. Mode 1 uses the
                // tactical V2 texture, which receives only the source id. Any other mode, or no
                // link at all, falls back to the classic battle screen texture.
                var battleLink = findBattleScreenLink(be, selection);
                if (battleLink != null && battleLink.getBattleViewMode() == 1) {
                    renderBattleTacticalV2Texture(image, be, selection.sourceId, theme, currentTime);
                } else {
                    renderBattleScreenTexture(image, be, selection, theme, currentTime);
                }
                return true;
            }
            case "flight.aero_deck" -> {
                renderAeroFlightDeckTexture(image, selection, theme);
                return true;
            }
            case "flight.aeroline_director" -> {
                renderAerolineDirectorTexture(image, selection, theme, currentTime);
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    /**
     * Public GUI entry that follows the panel's own aero flight deck setting to choose between the
     * deck selection and the general one.
     */
    public static boolean renderSpecializedPanelGUI(GuiGraphics graphics, Font font, int x, int y, int width, int height, StatsDisplayPanelBE be, List<DataChannel> channels, String focusedSourceId, long currentTime) {
        return renderSpecializedPanelGUI(graphics, font, x, y, width, height, be, channels, focusedSourceId, currentTime,
                be.getSettings().isAeroFlightDeckEnabled());
    }

    /**
     * Same as the GUI entry above, but always uses the general source selection, even when the
     * panel has the flight deck enabled.
     */
    public static boolean renderStandardSpecializedPanelGUI(GuiGraphics graphics, Font font, int x, int y, int width, int height, StatsDisplayPanelBE be, List<DataChannel> channels, String focusedSourceId, long currentTime) {
        return renderSpecializedPanelGUI(graphics, font, x, y, width, height, be, channels, focusedSourceId, currentTime, false);
    }

    /**
     * Stressometer-only GUI view. It uses its own stressometer source choice and skips the
     * graph-type guard of the general GUI dispatcher, so it still draws for train map, topology
     * and efficiency panels.
     */
    public static boolean renderStressometerPanelGUI(GuiGraphics graphics, Font font, int x, int y, int width, int height, StatsDisplayPanelBE be, List<DataChannel> channels, String focusedSourceId, long currentTime) {
        SourceSelection selection = selectStressometerSource(be, groupBySource(channels), focusedSourceId);
        if (selection == null) {
            return false;
        }
        DisplayTheme theme = be.getSettings().getDisplayTheme();
        drawGuiChrome(graphics, x, y, width, height, theme);
        renderStressometerGui(graphics, font, x, y, width, height, be, selection, theme, currentTime);
        return true;
    }

    /**
     * Flight deck in a normal GUI frame, with full chrome and the full-size layout.
     */
    public static boolean renderAeroFlightDeckPanelGUI(GuiGraphics graphics, Font font, int x, int y, int width, int height, StatsDisplayPanelBE be, List<DataChannel> channels, long currentTime) {
        return renderAeroFlightDeckPanelGUI(graphics, font, x, y, width, height, be, channels, currentTime, false);
    }

    /**
     * Flight deck as a pinned HUD, with the faded pinned chrome and the compact layout.
     */
    public static boolean renderPinnedAeroFlightDeckPanelGUI(GuiGraphics graphics, Font font, int x, int y, int width, int height, StatsDisplayPanelBE be, List<DataChannel> channels, long currentTime) {
        return renderAeroFlightDeckPanelGUI(graphics, font, x, y, width, height, be, channels, currentTime, true);
    }

    /**
     * Director view in a normal GUI frame. partialTick is passed through so the director can
     * interpolate between ticks.
     */
    public static boolean renderAerolineDirectorPanelGUI(GuiGraphics graphics, Font font, int x, int y, int width, int height, StatsDisplayPanelBE be, List<DataChannel> channels, long currentTime, float partialTick) {
        return renderAerolineDirectorPanelGUI(graphics, font, x, y, width, height, be, channels, currentTime, partialTick, false);
    }

    /**
     * Director view as a pinned HUD with the compact layout.
     */
    public static boolean renderPinnedAerolineDirectorPanelGUI(GuiGraphics graphics, Font font, int x, int y, int width, int height, StatsDisplayPanelBE be, List<DataChannel> channels, long currentTime, float partialTick) {
        return renderAerolineDirectorPanelGUI(graphics, font, x, y, width, height, be, channels, currentTime, partialTick, true);
    }

    /**
     * The focused source is passed as null because the flight deck request builds its selection
     * from all grouped channels and never uses a focus.
     */
    private static boolean renderAeroFlightDeckPanelGUI(GuiGraphics graphics, Font font, int x, int y, int width, int height, StatsDisplayPanelBE be, List<DataChannel> channels, long currentTime, boolean pinnedHud) {
        return renderSpecializedPanelGUI(graphics, font, x, y, width, height, be, channels, null, currentTime, true, pinnedHud);
    }

    /**
     * Always builds the director selection, whatever the panel settings say. The pinned variant
     * draws only the pinned chrome and compact layout inside the opacity scope. The normal variant
     * uses the standard GUI chrome and the full layout at full opacity.
     */
    private static boolean renderAerolineDirectorPanelGUI(GuiGraphics graphics, Font font, int x, int y, int width, int height, StatsDisplayPanelBE be, List<DataChannel> channels, long currentTime, float partialTick, boolean pinnedHud) {
        SourceSelection selection = buildAerolineDirectorSelection(be, groupBySource(channels));
        if (selection == null) {
            return false;
        }
        DisplayTheme theme = be.getSettings().getDisplayTheme();
        if (pinnedHud) {
            beginPinnedHudStyle();
            // try/finally makes sure the static pinned-HUD flag is reset even if drawing throws.
            try {
                drawPinnedHudChrome(graphics, x, y, width, height, theme);
                renderAerolineDirectorCompactGui(graphics, font, x, y, width, height, be.getBlockPos(), selection, theme, currentTime, partialTick);
            } finally {
                endPinnedHudStyle();
            }
        } else {
            drawGuiChrome(graphics, x, y, width, height, theme);
            renderAerolineDirectorGui(graphics, font, x, y, width, height, be.getBlockPos(), selection, theme, currentTime, partialTick);
        }
        return true;
    }

    /**
     * Overload that defaults to non-pinned drawing.
     */
    private static boolean renderSpecializedPanelGUI(GuiGraphics graphics, Font font, int x, int y, int width, int height, StatsDisplayPanelBE be, List<DataChannel> channels, String focusedSourceId, long currentTime, boolean aeroFlightDeckRequest) {
        return renderSpecializedPanelGUI(graphics, font, x, y, width, height, be, channels, focusedSourceId, currentTime, aeroFlightDeckRequest, false);
    }

    /**
     * Shared GUI dispatcher behind the public GUI entries.
     */
    private static boolean renderSpecializedPanelGUI(GuiGraphics graphics, Font font, int x, int y, int width, int height, StatsDisplayPanelBE be, List<DataChannel> channels, String focusedSourceId, long currentTime, boolean aeroFlightDeckRequest, boolean pinnedHud) {
        // Train map, topology and efficiency graph types are not drawn as specialized panels.
        if (be.getSettings().getGraphType() == StatsDisplaySettings.GraphType.TRAIN_MAP
                || be.getSettings().getGraphType() == StatsDisplaySettings.GraphType.TOPOLOGY
                || be.getSettings().getGraphType() == StatsDisplaySettings.GraphType.EFFICIENCY) {
            return false;
        }
        // Selection runs only after the graph-type check, so a rejected panel returns false before
        // any channel grouping is done.
        SourceSelection selection = resolveSourceSelection(be, channels, focusedSourceId, currentTime, aeroFlightDeckRequest);
        if (selection == null) {
            return false;
        }
        DisplayTheme theme = be.getSettings().getDisplayTheme();
        // In pinned mode the regular chrome is skipped. Only the aero deck branch then draws its
        // own pinned chrome, so any other family drawn with pinnedHud set gets no frame.
        if (!pinnedHud) {
            drawGuiChrome(graphics, x, y, width, height, theme);
        }

        switch (familyId(selection)) {
            case "kinetics.stressometer" -> {
                renderStressometerGui(graphics, font, x, y, width, height, be, selection, theme, currentTime);
                return true;
            }
            case "factory.stockpile_switch" -> {
                renderStockpileGui(graphics, font, x, y, width, height, be, selection, theme, currentTime);
                return true;
            }
            case "energy.accumulator" -> {
                renderAccumulatorGui(graphics, font, x, y, width, height, selection, theme, currentTime);
                return true;
            }
            case "energy.capacitor_bank" -> {
                renderCapacitorBankGui(graphics, font, x, y, width, height, selection, theme, currentTime);
                return true;
            }
            case "fluid.flow_meter" -> {
                renderFlowMeterGui(graphics, font, x, y, width, height, selection, theme, currentTime);
                return true;
            }
            case "heat.induction_heater" -> {
                renderInductionHeaterGui(graphics, font, x, y, width, height, selection, theme, currentTime);
                return true;
            }
            case "diesel.portable_engine" -> {
                renderPortableEngineGui(graphics, font, x, y, width, height, selection, theme);
                return true;
            }
            case "diesel.engine" -> {
                renderDieselEngineGui(graphics, font, x, y, width, height, selection, theme, currentTime);
                return true;
            }
            case "diesel.process", "diesel.pumpjack", "diesel.burner" -> {
                renderDieselProcessGui(graphics, font, x, y, width, height, selection, theme, currentTime);
                return true;
            }
            case "flight.velocity_sensor" -> {
                renderVelocitySensorGui(graphics, font, x, y, width, height, selection, theme);
                return true;
            }
            case "flight.gimbal_sensor" -> {
                renderGimbalSensorGui(graphics, font, x, y, width, height, selection, theme);
                return true;
            }
            case "flight.altitude_sensor" -> {
                renderAltitudeSensorGui(graphics, font, x, y, width, height, selection, theme);
                return true;
            }
            case "flight.docking_connector" -> {
                renderDockingConnectorGui(graphics, font, x, y, width, height, selection, theme);
                return true;
            }
            case "flight.steering_wheel" -> {
                renderSteeringWheelGui(graphics, font, x, y, width, height, selection, theme);
                return true;
            }
            case "sensor.laser" -> {
                renderLaserSensorGui(graphics, font, x, y, width, height, selection, theme);
                return true;
            }
            case "sensor.optical" -> {
                renderOpticalSensorGui(graphics, font, x, y, width, height, selection, theme);
                return true;
            }
            case "flight.navigation_table" -> {
                renderNavigationTableGui(graphics, font, x, y, width, height, selection, theme);
                return true;
            }
            case "text.linked_typewriter" -> {
                renderLinkedTypewriterGui(graphics, font, x, y, width, height, selection, theme);
                return true;
            }
            case "flight.air_support" -> {
                renderHotAirBurnerGui(graphics, font, x, y, width, height, selection, theme);
                return true;
            }
            case "flight.contraption_info" -> {
                renderContraptionInfoGui(graphics, font, x, y, width, height, selection, theme);
                return true;
            }
            case "battle.bridge" -> {
                var battleLink = findBattleScreenLink(be, selection);
                // Unlike the texture path, the GUI path also honours a per-position force-2D
                // switch. That switch sends a mode-1 link to the classic 2D battle screen.
                boolean force2D = BattleTacticalV2Viewport3D.isForce2D(be.getBlockPos());
                if (battleLink != null && battleLink.getBattleViewMode() == 1 && !force2D) {
                    renderBattleTacticalV2Gui(graphics, x, y, width, height, be, selection.sourceId, theme, currentTime);
                } else {
                    renderBattleScreenGui(graphics, font, x, y, width, height, be, selection, theme, currentTime);
                }
                return true;
            }
            case "flight.aero_deck" -> {
                // The pinned deck is the only family here that enters pinned-HUD opacity mode
                // inside the general dispatcher.
                if (pinnedHud) {
                    beginPinnedHudStyle();
                    try {
                        drawPinnedHudChrome(graphics, x, y, width, height, theme);
                        renderAeroFlightDeckCompactGui(graphics, font, x, y, width, height, selection, theme);
                    } finally {
                        endPinnedHudStyle();
                    }
                } else {
                    renderAeroFlightDeckGui(graphics, font, x, y, width, height, selection, theme);
                }
                return true;
            }
            case "flight.aeroline_director" -> {
                // This path always passes a partial tick of 0.0f, so the director drawn through
                // the general dispatcher is not interpolated between ticks, unlike the dedicated
                // director entry points.
                renderAerolineDirectorGui(graphics, font, x, y, width, height, be.getBlockPos(), selection, theme, currentTime, 0.0f);
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    /**
     * A null selection is mapped to an empty source type before the string-based family lookup.
     * The switches above then fall to their default branch for any id they do not list.
     */
    private static String familyId(SourceSelection selection) {
        return familyId(selection != null ? selection.sourceType : "");
    }

    /**
     * Chooses between the flight deck selection, which is built from channels grouped by source,
     * and the general selection, which uses the focus and the current time.
     */
    private static SourceSelection resolveSourceSelection(StatsDisplayPanelBE be, List<DataChannel> channels, String focusedSourceId, long currentTime, boolean aeroFlightDeckRequest) {
        return aeroFlightDeckRequest
                ? buildAeroFlightDeckSelection(be, groupBySource(channels))
                : selectSource(be, channels, focusedSourceId, currentTime);
    }

    /**
     * Mutable holder for the chosen source and its channels. The list and map fields are created
     * eagerly, so they are never null even when a selection path leaves them unfilled.
     * aeroSourcesByType is a LinkedHashMap, so sources come back in insertion order. cycleIndex
     * and cycleCount feed the cycle indicator drawn in panel headers.
     */
    private static final class SourceSelection {
        String sourceId;
        String sourceType;
        String label;
        BlockPos sourcePos;
        boolean live;
        String authorityLabel;
        StatsDisplaySettings settings;
        List<DataChannel> channels;
        List<SourceSelection> dieselReserveSources = new ArrayList<>();
        LinkedHashMap<String, SourceSelection> aeroSourcesByType = new LinkedHashMap<>();
        int aeroSourceCount;
        int aeroLiveSourceCount;
        int cycleIndex;
        int cycleCount;
    }

    /**
     * Values for the portable engine panel gathered from one selection. burnPercent is on a 0..100
     * scale, and trendChannel supplies the history for the sparkline.
     */
    private record PortableEngineReadout(DataChannel trendChannel, float currentBurn, float totalBurn, float burnPercent,
                                         float generatedSpeed, boolean infiniteFuel, boolean superheated,
                                         StateInfo state) {
        /**
         * With infinite fuel, both sides read as infinity. Otherwise the denominator is
         * max(totalBurn, currentBurn), so the shown total is never below the current value. For
         * example, current 120 and total 100 are shown as 120 over 120, each passed through the
         * burn-time formatter.
         */
        private String burnLabel() {
            return infiniteFuel ? "\u221E / \u221E t" : MetricType.BURN_TIME.formatValue(currentBurn)
                    + " / " + MetricType.BURN_TIME.formatValue(Math.max(totalBurn, currentBurn));
        }
    }

    /**
     * Lays the panel out top to bottom: title and cycle text, source label and state badge, burn
     * bar, three metric cards, then a generated-speed sparkline filling the rest. If the readout
     * cannot be resolved, a waiting message is drawn instead.
     */
    private static void renderPortableEngineTexture(NativeImage image, SourceSelection selection, DisplayTheme theme) {
        PortableEngineReadout readout = resolvePortableEngineReadout(selection);
        if (readout == null) {
            renderUnsupportedTexture(image, theme, "Waiting for engine data");
            return;
        }
        int width = image.getWidth();
        int height = image.getHeight();
        // The margin grows with the width but never drops below 8. A width of 280 gives 280 / 28 =
        // 10, while a width of 140 gives 5, which is raised to 8.
        int inset = Math.max(8, width / 28);
        // Titles are drawn at double scale only on images at least 360 pixels wide.
        int textScale = width >= 360 ? 2 : 1;
        BitmapFont.drawString(image, "PORTABLE ENGINE", inset, inset, theme.text, textScale);
        BitmapFont.drawRight(image, cycleText(selection), width - inset, inset, theme.dim, 1);
        // The label limit is the characters that fit at 6 pixels per glyph times the scale, with
        // at least 12. At width 360, inset 12 and scale 2, that is (360 − 24) / 12 = 28
        // characters.
        BitmapFont.drawString(image, truncate(selection.label, Math.max(12, (width - inset * 2) / (6 * Math.max(1, textScale)))), inset, inset + BitmapFont.textHeight(textScale) + 3, theme.dim, 1);
        // The 92-pixel state badge is right-aligned under the title row and coloured by the engine
        // state.
        drawBadgeTexture(image, width - inset - 92, inset + BitmapFont.textHeight(textScale) + 1, 92, 12, readout.state().label, readout.state().color);

        int barX = inset;
        // The bar starts 19 pixels below the title row, which leaves room for the burn label drawn
        // 11 pixels above it.
        int barY = inset + BitmapFont.textHeight(textScale) + 19;
        int barWidth = width - inset * 2;
        int barHeight = Math.max(18, height / 10);
        // The fill fraction is burnPercent / 100, so 62.5% becomes 0.625. The fixed thresholds of
        // 0.40, 0.40 and 0.85 are passed in with their colours, and the superheated flag is passed
        // along as well.
        BrassTrackerRenderer.drawHorizontalTexture(
                image,
                barX,
                barY,
                barWidth,
                barHeight,
                BlockPos.ZERO,
                trackerSlot(selection, 0),
                readout.burnPercent() / 100.0f,
                0.0f,
                0.40f,
                SAFE_GREEN,
                0.40f,
                ALERT_AMBER,
                0.85f,
                DANGER_RED,
                readout.state().color,
                readout.superheated(),
                0L
        );
        BitmapFont.drawCentered(image, readout.burnLabel(), barX, barY - 11, barWidth, theme.text, 1);
        BitmapFont.drawCentered(
                image,
                readout.infiniteFuel() ? "INFINITE FUEL" : String.format("%.1f%% BURN", readout.burnPercent()),
                barX,
                barY + barHeight + 3,
                barWidth,
                theme.accent,
                1
        );

        int cardsY = barY + barHeight + 18;
        int cardGap = 6;
        // Three equal cards with two 6-pixel gaps. At width 280 and inset 10, that is (280 − 20 −
        // 12) / 3 = 82 pixels each after integer division.
        int cardWidth = (width - inset * 2 - cardGap * 2) / 3;
        int cardHeight = Math.max(22, height / 8);
        drawMetricCardTexture(image, barX, cardsY, cardWidth, cardHeight, "SPEED", MetricType.RPM.formatValue(readout.generatedSpeed()), theme, theme.accent);
        // With infinite fuel the fuel card shows a word instead of a number and switches to the
        // SAFE_GREEN colour.
        drawMetricCardTexture(image, barX + cardWidth + cardGap, cardsY, cardWidth, cardHeight, "FUEL", readout.infiniteFuel() ? "INFINITE" : formatCompact(readout.currentBurn()), theme, readout.infiniteFuel() ? SAFE_GREEN : theme.text);
        drawMetricCardTexture(image, barX + (cardWidth + cardGap) * 2, cardsY, cardWidth, cardHeight, "HEAT", readout.superheated() ? "SUPER" : "NORMAL", theme, readout.superheated() ? DANGER_RED : SAFE_GREEN);

        int sparklineY = cardsY + cardHeight + 10;
        // The sparkline takes whatever height is left above the bottom margin, but never less than
        // 18 pixels.
        drawSparklineTexture(image, barX, sparklineY, barWidth, Math.max(18, height - sparklineY - inset - 4), readout.trendChannel().getStore(), theme, theme.accent, "Generated speed");
        // A superheated engine also gets a 2-pixel border just inside the image edge in
        // DANGER_RED.
        if (readout.superheated()) {
            TextureGraphRenderer.drawBorder(image, 1, 1, width - 2, height - 2, 2, DANGER_RED);
        }
    }

    /**
     * Fully opaque ARGB colours shared by the panel renderers, used as threshold and state
     * colours.
     */
    private static final int SAFE_GREEN = 0xFFFFAA33;
    private static final int ALERT_AMBER = 0xFFFF8844;
    private static final int DANGER_RED = 0xFFFF4444;
    private static final int POWER_ON = 0xFF00CC66;
    private static final int POWER_OFF = 0xFF555555;
    private static final float ENERGY_FLOW_EPSILON = 0.01f;
    /**
     * Animation state for aeroline views, one entry per panel position. It is a plain HashMap, so
     * it is meant to be touched only from the client render thread. clearClientTransientState
     * empties it.
     */
    private static final Map<BlockPos, AerolineAnimationState> AEROLINE_ANIMATION = new HashMap<>();
    private static final int PINNED_HUD_PAD = 6;
    private static final int PINNED_HUD_GAP = 6;
    private static final int PINNED_HUD_FOOTER_H = 30;
    private static final int PINNED_HUD_BADGE_W = 90;
    private static final int COMPACT_HORIZON_LABEL_PAD = 4;

    /**
     * Pinned-HUD mode read by applyPinnedHudOpacity. The defaults match the state that
     * endPinnedHudStyle restores.
     */
    private static boolean pinnedHudStyleActive = false;
    private static float pinnedHudStyleOpacity = 1.0f;
}

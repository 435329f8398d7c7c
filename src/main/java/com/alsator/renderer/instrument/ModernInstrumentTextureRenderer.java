/*
 * Draws one page of an analog instrument panel into a NativeImage texture at a given offset and
 * size, using the channels of a stats display block entity. renderAnalogPanel gathers and orders
 * the visible channels, works out the style flags and draws the style family's frame. It then
 * hands the body to one layout routine per style family, or to a compact layout when there is no
 * data or too little room, and finally adds paging dots when the panel has more than one page. The
 * layouts share the same helpers: a gauge-column builder, a metric-card grid, the status lamp
 * arrays and a panel state badge. They take their timing from the level's game time.
 */
package com.alsator.renderer.instrument;

import com.alsator.blockentity.SourceConfig;
import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.display.DisplayTheme;
import com.alsator.display.InstrumentDensityPreset;
import com.alsator.display.InstrumentEffectPreset;
import com.alsator.display.InstrumentStyleFamily;
import com.alsator.display.InstrumentStyleOptions;
import com.alsator.display.StatsDisplaySettings;
import com.alsator.renderer.AnalogGaugeRenderer;
import com.alsator.renderer.BitmapFont;
import com.mojang.blaze3d.platform.NativeImage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class ModernInstrumentTextureRenderer {

    /**
     * Pairs a channel with its position among all non-hidden channels of the block entity, from
     * every source. That position is the slot index passed to the gauge and tracker renderers, so
     * it stays fixed even after the list is reordered.
     */
    private record ChannelView(StatsDisplayPanelBE.DataChannel channel, int slotIndex) {}

    /**
     * Resolved on/off switches for optional decorations. Each one comes from a stored style option
     * or, failing that, from a default worked out in resolveFlags.
     */
    private record StyleFlags(
        boolean showZones,
        boolean showGlass,
        boolean showRivets,
        boolean showLamps,
        boolean showShutters,
        boolean showSparkline,
        boolean showNumericCards,
        boolean highContrastText
    ) {}

    /**
     * Text and ARGB color for the overall panel state. The colors are the same constants used by
     * buildStatusColors, and renderLocomotiveCab tests the color against them to choose shutter
     * and blink behavior.
     */
    private record StateBadge(String label, int color) {}

    private ModernInstrumentTextureRenderer() {}

    /**
     * ox/oy/w/h are texture pixel bounds for this page. panelIndex is zero-based and is shown as
     * panelIndex+1 out of totalPanels.
     */
    public static void renderAnalogPanel(
        NativeImage tex,
        StatsDisplayPanelBE be,
        StatsDisplayPanelBE.DataChannel channel,
        int ox, int oy, int w, int h,
        DisplayTheme theme,
        StatsDisplaySettings settings,
        int panelIndex,
        int totalPanels
    ) {
        List<ChannelView> channels = collectOrderedChannels(be, channel, settings);
        // A footer is reserved only when paging, at h/10 held within 12..20. For example h=300
        // gives 20, h=150 gives 15 and h=90 gives 12.
        int footerHeight = totalPanels > 1 ? Math.max(12, Math.min(20, h / 10)) : 0;
        // The body never drops below 24 pixels, even when h minus the footer is smaller.
        int bodyHeight = Math.max(24, h - footerHeight);
        // Spacious panels turn off the default glass, rivets and sparkline in resolveFlags.
        boolean spacious = w >= 640 || h >= 420;
        StyleFlags flags = resolveFlags(settings, spacious);

        // The frame is drawn first so that every later element paints on top of it.
        InstrumentRenderPrimitives.drawFamilyFrame(
            tex, ox, oy, w, bodyHeight, theme,
            settings.getInstrumentStyleFamily(),
            settings.getInstrumentEffectPreset(),
            settings.getInstrumentStyleOptions()
        );

        // Every layout below reads channels.get(0), so an empty list has to return here.
        if (channels.isEmpty()) {
            InstrumentRenderPrimitives.drawCenteredMessage(tex, ox, oy, w, bodyHeight,
                "INSTRUMENT PANEL", "Waiting for channel data", theme);
            if (footerHeight > 0) {
                InstrumentRenderPrimitives.drawFooterDots(tex, panelIndex, totalPanels,
                    ox, oy + bodyHeight, w, footerHeight, theme);
            }
            return;
        }

        // Below 160 wide or 110 tall in the body, every style family falls back to the compact
        // layout, whatever was chosen.
        if (w < 160 || bodyHeight < 110) {
            renderCompactPanel(tex, be, channels, ox, oy, w, bodyHeight, theme, settings, flags, panelIndex, totalPanels);
            if (footerHeight > 0) {
                InstrumentRenderPrimitives.drawFooterDots(tex, panelIndex, totalPanels,
                    ox, oy + bodyHeight, w, footerHeight, theme);
            }
            return;
        }

        // Each layout receives the body height only, so nothing it draws is sized into the footer
        // strip.
        switch (settings.getInstrumentStyleFamily()) {
            case LOCOMOTIVE_CAB -> renderLocomotiveCab(tex, be, channels, ox, oy, w, bodyHeight, theme, settings, flags, panelIndex, totalPanels);
            case MECHANICAL_BRASS -> renderMechanicalBrass(tex, be, channels, ox, oy, w, bodyHeight, theme, settings, flags, panelIndex, totalPanels);
            case SCIENTIFIC_INSTRUMENT -> renderScientificInstrument(tex, be, channels, ox, oy, w, bodyHeight, theme, settings, flags, panelIndex, totalPanels);
            case CONTROL_PANEL_WALL -> renderControlPanelWall(tex, be, channels, ox, oy, w, bodyHeight, theme, settings, flags, panelIndex, totalPanels);
            // Any family value without its own layout also uses the compact one.
            default -> renderCompactPanel(tex, be, channels, ox, oy, w, bodyHeight, theme, settings, flags, panelIndex, totalPanels);
        }

        // The dots go last, directly under the body, at oy + bodyHeight.
        if (footerHeight > 0) {
            InstrumentRenderPrimitives.drawFooterDots(tex, panelIndex, totalPanels,
                ox, oy + bodyHeight, w, footerHeight, theme);
        }
    }

    /**
     * Single-gauge layout stacked top to bottom: the source name, the channel label, the gauge and
     * a LIVE value plate. Only the primary channel is drawn. As an example, for w=150 and h=100:
     * pad=6, plate=25, gaugeHeight=max(32, 100-25-18-14=43)=43 and radius=max(20, min(50, 15))=20.
     */
    private static void renderCompactPanel(
        NativeImage tex,
        StatsDisplayPanelBE be,
        List<ChannelView> channels,
        int ox, int oy, int w, int h,
        DisplayTheme theme,
        StatsDisplaySettings settings,
        StyleFlags flags,
        int panelIndex,
        int totalPanels
    ) {
        ChannelView primary = channels.get(0);
        // Padding grows with width (w/24) but never falls below 6 pixels.
        int pad = Math.max(6, w / 24);
        int labelScale = w >= 220 ? 2 : 1;
        int accent = InstrumentRenderPrimitives.accentForChannel(primary.channel(), theme, settings);

        // With high contrast off, the source name is drawn in the theme's border color, so it
        // reads as frame text rather than data.
        BitmapFont.drawString(tex, resolveSourceName(be, primary.channel()), ox + pad, oy + pad - 1,
            flags.highContrastText ? theme.text : theme.border, 1);
        if (totalPanels > 1) {
            // The page badge is 34 pixels wide and right-aligned inside the padding, level with
            // the source name.
            InstrumentRenderPrimitives.drawBadge(tex, ox + w - pad - 34, oy + pad - 2, 34, 12,
                (panelIndex + 1) + "/" + totalPanels, accent);
        }

        BitmapFont.drawString(
            tex,
            InstrumentRenderPrimitives.truncate(primary.channel().getLabel(), Math.max(8, w / 10)),
            ox + pad,
            oy + pad + 10,
            accent,
            labelScale
        );

        // Leaves room for the two text rows above, which sit at pad-1 and pad+10.
        int gaugeTop = oy + pad + 20;
        int bottomPlateHeight = Math.max(24, h / 4);
        // Takes the bottom plate, three paddings and 14 pixels of text space off the height, but
        // keeps at least 32.
        int gaugeHeight = Math.max(32, h - bottomPlateHeight - pad * 3 - 14);
        // The radius is limited by a third of the width and by half the gauge height less 6, with
        // a floor of 20. That floor can make the dial larger than gaugeHeight allows.
        int radius = Math.max(20, Math.min(w / 3, gaugeHeight / 2 - 6));

        AnalogGaugeRenderer.renderGaugeWidget(
            tex,
            ox + w / 2,
            gaugeTop + gaugeHeight / 2,
            radius,
            primary.channel(),
            primary.slotIndex(),
            be.getBlockPos(),
            theme,
            settings,
            flags.showZones,
            flags.showGlass,
            flags.showRivets,
            true
        );

        InstrumentRenderPrimitives.drawValuePlate(
            tex,
            ox + pad,
            oy + h - bottomPlateHeight - pad,
            Math.max(24, w - pad * 2),
            bottomPlateHeight,
            "LIVE",
            InstrumentRenderPrimitives.formatChannelValue(primary.channel()),
            theme,
            accent,
            flags.highContrastText
        );
    }

    /**
     * Cab layout: a header with the source and label, a large primary gauge on the left, an info
     * column on the right, and a full-width status strip at the bottom holding cards, a shutter, a
     * tracker and lamps. Example with w=600 and h=300, not MINIMAL: pad=21, statusHeight=100,
     * gaugeHeight=162, infoWidth=200, primaryWidth=337, gaugeRadius=max(28, min(158, 73))=73.
     */
    private static void renderLocomotiveCab(
        NativeImage tex,
        StatsDisplayPanelBE be,
        List<ChannelView> channels,
        int ox, int oy, int w, int h,
        DisplayTheme theme,
        StatsDisplaySettings settings,
        StyleFlags flags,
        int panelIndex,
        int totalPanels
    ) {
        ChannelView primary = channels.get(0);
        int pad = Math.max(8, w / 28);
        int headerHeight = 24;
        int accent = InstrumentRenderPrimitives.accentForChannel(primary.channel(), theme, settings);
        // Works out the panel state once, over all channels, and reuses it for the badge, STATE
        // card, shutter and blink.
        StateBadge state = describePanelState(channels, settings);

        // A color of -1 is the int form of 0xFFFFFFFF.
        BitmapFont.drawString(tex, resolveSourceName(be, primary.channel()), ox + pad, oy + 6, -1, 1);
        BitmapFont.drawString(
            tex,
            InstrumentRenderPrimitives.truncate(primary.channel().getLabel(), Math.max(10, w / 12)),
            ox + pad,
            oy + 18,
            accent,
            2
        );
        InstrumentRenderPrimitives.drawBadge(tex, ox + w - pad - 52, oy + 6, 52, 12,
            totalPanels > 1 ? (panelIndex + 1) + "/" + totalPanels : "CAB", accent);

        // The status strip is a quarter of the height in MINIMAL and a third otherwise, with
        // floors of 46 and 62.
        int statusHeight = settings.getInstrumentDensityPreset() == InstrumentDensityPreset.MINIMAL
            ? Math.max(46, h / 4)
            : Math.max(62, h / 3);
        int gaugeTop = oy + headerHeight + 10;
        // 14 pixels are left between the header and the status strip.
        int gaugeHeight = Math.max(40, h - statusHeight - headerHeight - 14);
        // Narrow panels get fewer support gauges
        boolean stackedSmallPanel = w < 720 && w < (h * 2 + 180);
        int infoWidth = settings.getInstrumentDensityPreset() == InstrumentDensityPreset.MINIMAL
            ? Math.max(92, w / 3)
            : Math.max(112, w / 3);
        // The primary gauge gets whatever width is left after the info column and three paddings,
        // but at least 70.
        int primaryWidth = Math.max(70, w - infoWidth - pad * 3);
        int gaugeRadius = Math.max(28, Math.min(primaryWidth / 2 - 10, gaugeHeight / 2 - 8));
        int gaugeCenterX = ox + pad + primaryWidth / 2;
        AnalogGaugeRenderer.renderGaugeWidget(
            tex,
            gaugeCenterX,
            gaugeTop + gaugeHeight / 2,
            gaugeRadius,
            primary.channel(),
            primary.slotIndex(),
            be.getBlockPos(),
            theme,
            settings,
            flags.showZones,
            flags.showGlass,
            flags.showRivets,
            true
        );

        // The info column begins one padding to the right of the primary gauge area.
        int infoX = ox + pad * 2 + primaryWidth;
        int infoY = gaugeTop + 2;
        // The readout plate takes a third of the gauge height, at least 34. With gaugeHeight=162
        // that is 54.
        int readoutHeight = Math.max(34, gaugeHeight / 3);
        InstrumentRenderPrimitives.drawValuePlate(
            tex,
            infoX,
            infoY,
            infoWidth,
            readoutHeight,
            "PRIMARY",
            InstrumentRenderPrimitives.formatChannelValue(primary.channel()),
            theme,
            accent,
            flags.highContrastText
        );
        int summaryY = infoY + readoutHeight + 4;
        // The width expression max(54, infoWidth/2 - 2) is written out three times. The badge, the
        // LOAD card's x and its width all have to agree. With infoWidth=200 the badge is 98 wide
        // and LOAD gets 98.
        InstrumentRenderPrimitives.drawBadge(tex, infoX, summaryY, Math.max(54, infoWidth / 2 - 2), 12,
            state.label(), state.color());
        int utilizationWidth = Math.max(24, infoWidth - Math.max(54, infoWidth / 2 - 2) - 4);
        InstrumentRenderPrimitives.drawMetricCard(
            tex,
            infoX + Math.max(54, infoWidth / 2 - 2) + 4,
            summaryY,
            utilizationWidth,
            16,
            "LOAD",
            Math.round(InstrumentRenderPrimitives.normalizeChannel(primary.channel(), settings) * 100f) + "%",
            theme,
            accent,
            flags.highContrastText
        );

        // Room left under the readout, the badge row and a 4-pixel gap. With gaugeHeight=162 and
        // readout=54 that is 84.
        int subReadoutY = summaryY + 20;
        int remainingInfoHeight = Math.max(16, gaugeHeight - readoutHeight - 24);
        if (settings.getInstrumentDensityPreset() == InstrumentDensityPreset.MINIMAL) {
            // MINIMAL shows up to two plain cards for the non-primary channels, starting at index
            // 1, instead of support gauges.
            drawChannelCards(tex, channels, 1, infoX, subReadoutY, infoWidth, remainingInfoHeight, 2, theme, settings, flags);
        } else {
            boolean dense = settings.getInstrumentDensityPreset() == InstrumentDensityPreset.DENSE;
            // A sparkline appears only in DENSE with the flag on and more than 80 pixels free.
            // With 84 free it is max(42, 28)=42 high, and the cards get 84-42-4=38.
            int sparkHeight = dense && flags.showSparkline && remainingInfoHeight > 80
                ? Math.max(42, remainingInfoHeight / 3)
                : 0;
            int cardsHeight = Math.max(16, remainingInfoHeight - sparkHeight - (sparkHeight > 0 ? 4 : 0));
            // One support gauge per non-primary channel, limited to 2-4 depending on width and
            // density.
            int supportGaugeCount = Math.min(
                Math.max(0, channels.size() - 1),
                stackedSmallPanel ? (dense ? 3 : 2) : (dense ? 4 : 3)
            );
            // subList(1, ...) leaves out the primary, which is already the large gauge. With a
            // single channel it is empty and the column draws nothing.
            renderSupportGaugeColumn(tex, be, channels.subList(1, channels.size()), infoX, subReadoutY, infoWidth,
                cardsHeight, supportGaugeCount, theme, settings, flags);
            if (sparkHeight > 0) {
                InstrumentRenderPrimitives.drawSparkline(tex, infoX, subReadoutY + cardsHeight + 4, infoWidth,
                    sparkHeight, primary.channel().getStore(), theme, accent, "Load trend");
            }
        }

        int statusY = oy + h - statusHeight;
        int statusPad = pad;
        int statusGap = 4;
        // DENSE adds a third card, so the strip is split three ways instead of two, with 4-pixel
        // gaps.
        int statCards = settings.getInstrumentDensityPreset() == InstrumentDensityPreset.DENSE ? 3 : 2;
        int statCardWidth = Math.max(30, (w - statusPad * 2 - statusGap * (statCards - 1)) / statCards);
        int statCardHeight = Math.max(24, statusHeight - 24);
        if (flags.showNumericCards) {
            InstrumentRenderPrimitives.drawMetricCard(tex, ox + statusPad, statusY + 2, statCardWidth, statCardHeight,
                "STATE", state.label(), theme, state.color(), true);
            // PEAK shows the same current normalized percentage of the primary as the LOAD card.
            InstrumentRenderPrimitives.drawMetricCard(tex, ox + statusPad + statCardWidth + statusGap, statusY + 2,
                statCardWidth, statCardHeight, "PEAK",
                Math.round(InstrumentRenderPrimitives.normalizeChannel(primary.channel(), settings) * 100f) + "%",
                theme, accent, flags.highContrastText);
            if (statCards > 2) {
                // The third card shows the second channel when there is one. Otherwise it shows
                // the primary's latest raw value, or 0 when that is missing.
                String thirdLabel = channels.size() > 1 ? channels.get(1).channel().getLabel() : "ACTUAL";
                String third = channels.size() > 1
                    ? InstrumentRenderPrimitives.formatChannelValue(channels.get(1).channel())
                    : InstrumentRenderPrimitives.formatCompact(InstrumentRenderPrimitives.latestValue(primary.channel(), 0.0f));
                InstrumentRenderPrimitives.drawMetricCard(
                    tex,
                    ox + statusPad + (statCardWidth + statusGap) * 2,
                    statusY + 2,
                    statCardWidth,
                    statCardHeight,
                    thirdLabel,
                    third,
                    theme,
                    channels.size() > 1 ? InstrumentRenderPrimitives.accentForChannel(channels.get(1).channel(), theme, settings) : accent,
                    flags.highContrastText
                );
            }
        }

        // The shutter is drawn after the stat cards, so it paints over the right end of the status
        // row. It is shown closed only when the state color is the LIMIT color.
        if (flags.showShutters && w >= 240) {
            int indicatorWidth = Math.max(76, w / 6);
            InstrumentRenderPrimitives.drawShutterIndicator(
                tex,
                ox + w - pad - indicatorWidth,
                statusY + 2,
                indicatorWidth,
                statCardHeight,
                "CAB",
                state.label(),
                state.color() != 0xFFD9594C,
                theme,
                state.color()
            );
        }

        // The tracker bar takes three fifths of the width left after padding. The lamp row gets
        // the rest to its right.
        int barWidth = Math.max(60, (w - pad * 3) * 3 / 5);
        int barHeight = Math.max(12, statusHeight - statCardHeight - 8);
        InstrumentRenderPrimitives.drawTracker(tex, ox + pad, statusY + statCardHeight + 4, barWidth, barHeight,
            primary.channel(), primary.slotIndex(), be, settings, accent, getRenderTick(be));

        if (flags.showLamps) {
            InstrumentRenderPrimitives.drawLampRow(tex, ox + pad + barWidth + 4, statusY + statCardHeight + 2,
                w - barWidth - pad * 3 - 4, buildStatusLabels(), buildStatusStates(channels, settings),
                buildStatusColors(), theme, getRenderTick(be));
        }

        // For any state other than SYNC or READY, which share this color, a state badge flashes
        // over the top-left header. It shows for game ticks 0-4 of every 10, so tick 7 gives
        // 7/5=1, which is odd, and hides it.
        if (state.color() != 0xFF2FB36D && ((getRenderTick(be) / 5L) % 2L == 0L)) {
            InstrumentRenderPrimitives.drawBadge(tex, ox + pad, oy + 6, 56, 12, state.label(), state.color());
        }
    }

    /**
     * Brass layout: a centered title and label, a large center gauge flanked by up to two smaller
     * side gauges, metric cards below and lamps at the bottom. The accent color comes from the
     * family, not from the channel.
     */
    private static void renderMechanicalBrass(
        NativeImage tex,
        StatsDisplayPanelBE be,
        List<ChannelView> channels,
        int ox, int oy, int w, int h,
        DisplayTheme theme,
        StatsDisplaySettings settings,
        StyleFlags flags,
        int panelIndex,
        int totalPanels
    ) {
        ChannelView primary = channels.get(0);
        int pad = Math.max(8, w / 30);
        int accent = InstrumentRenderPrimitives.familyAccent(InstrumentStyleFamily.MECHANICAL_BRASS, theme);

        BitmapFont.drawCentered(tex, "MECHANICAL BRASS", ox, oy + 8, w, -1, 1);
        BitmapFont.drawCentered(tex,
            InstrumentRenderPrimitives.truncate(primary.channel().getLabel(), Math.max(10, w / 12)),
            ox, oy + 20, w, accent, 2);
        InstrumentRenderPrimitives.drawBadge(tex, ox + w - pad - 50, oy + 8, 50, 12,
            totalPanels > 1 ? (panelIndex + 1) + "/" + totalPanels : "BRASS", accent);

        // The dial face takes whatever the bottom third leaves, at least 58 pixels below it. For
        // h=300 that gives 300-100=200.
        int faceHeight = Math.max(54, h - Math.max(58, h / 3));
        int centerRadius = Math.max(28, Math.min(w / 4, faceHeight / 2 - 8));
        int centerX = ox + w / 2;
        // The 18-pixel offset pushes the center below the two title rows. The rivets argument is
        // always true here, whatever the flag says.
        int centerY = oy + faceHeight / 2 + 18;
        AnalogGaugeRenderer.renderGaugeWidget(tex, centerX, centerY, centerRadius, primary.channel(), primary.slotIndex(),
            be.getBlockPos(), theme, settings, flags.showZones, flags.showGlass, true, true);

        // Side gauges need a non-MINIMAL density and a second channel. Channel 1 goes on the left
        // and channel 2, if present, on the right.
        if (settings.getInstrumentDensityPreset() != InstrumentDensityPreset.MINIMAL && channels.size() > 1) {
            // Side gauges are half the center radius, at least 18. They always pass false for
            // glass and for the final argument.
            int sideRadius = Math.max(18, centerRadius / 2);
            int leftX = ox + pad + sideRadius + 4;
            int rightX = ox + w - pad - sideRadius - 4;
            int sideY = centerY;
            ChannelView side1 = channels.get(1);
            AnalogGaugeRenderer.renderGaugeWidget(tex, leftX, sideY, sideRadius, side1.channel(), side1.slotIndex(),
                be.getBlockPos(), theme, settings, flags.showZones, false, flags.showRivets, false);
            // Labels are cut to 7 characters and centered in a box as wide as the gauge diameter.
            BitmapFont.drawCentered(tex, InstrumentRenderPrimitives.truncate(side1.channel().getLabel(), 7),
                leftX - sideRadius, sideY + sideRadius + 4, sideRadius * 2, theme.dim, 1);
            if (channels.size() > 2) {
                ChannelView side2 = channels.get(2);
                AnalogGaugeRenderer.renderGaugeWidget(tex, rightX, sideY, sideRadius, side2.channel(), side2.slotIndex(),
                    be.getBlockPos(), theme, settings, flags.showZones, false, flags.showRivets, false);
                BitmapFont.drawCentered(tex, InstrumentRenderPrimitives.truncate(side2.channel().getLabel(), 7),
                    rightX - sideRadius, sideY + sideRadius + 4, sideRadius * 2, theme.dim, 1);
            }
        }

        int cardsY = oy + faceHeight + 6;
        // The cards fill the space under the face, keeping 6 pixels above and below.
        // drawChannelCards skips the grid when that is 12 or less.
        int cardHeight = h - faceHeight - 12;
        // Index 0 is passed, so the primary also appears among the cards, with up to 4 in DENSE
        // and 3 otherwise.
        drawChannelCards(tex, channels, 0, ox + pad, cardsY, w - pad * 2, cardHeight,
            settings.getInstrumentDensityPreset() == InstrumentDensityPreset.DENSE ? 4 : 3,
            theme, settings, flags);

        if (flags.showLamps) {
            // Lamps are pinned 18 pixels above the bottom and drawn last, on top of any card
            // beneath them.
            InstrumentRenderPrimitives.drawLampRow(tex, ox + pad, oy + h - 18, w - pad * 2,
                buildStatusLabels(), buildStatusStates(channels, settings), buildStatusColors(), theme,
                getRenderTick(be));
        }
    }

    /**
     * Scientific layout: a primary gauge on the left, always drawn with zones and never with
     * glass, then a labelled value plate on the right, with cards and an optional trend sparkline
     * below it.
     */
    private static void renderScientificInstrument(
        NativeImage tex,
        StatsDisplayPanelBE be,
        List<ChannelView> channels,
        int ox, int oy, int w, int h,
        DisplayTheme theme,
        StatsDisplaySettings settings,
        StyleFlags flags,
        int panelIndex,
        int totalPanels
    ) {
        ChannelView primary = channels.get(0);
        int pad = Math.max(8, w / 26);
        int accent = InstrumentRenderPrimitives.familyAccent(InstrumentStyleFamily.SCIENTIFIC_INSTRUMENT, theme);

        BitmapFont.drawString(tex, resolveSourceName(be, primary.channel()), ox + pad, oy + 8, accent, 1);
        BitmapFont.drawString(tex, "PRIMARY CHANNEL", ox + pad, oy + 20, theme.dim, 1);
        InstrumentRenderPrimitives.drawBadge(tex, ox + w - pad - 64, oy + 8, 64, 12,
            totalPanels > 1 ? (panelIndex + 1) + "/" + totalPanels : "LAB", accent);

        // The gauge area is two fifths of the width, at least 84. The radius is further held to a
        // third of the height.
        int gaugeAreaWidth = Math.max(84, w * 2 / 5);
        int gaugeRadius = Math.max(26, Math.min(gaugeAreaWidth / 2 - 8, h / 3));
        AnalogGaugeRenderer.renderGaugeWidget(tex, ox + pad + gaugeAreaWidth / 2, oy + h / 2 - 10, gaugeRadius,
            primary.channel(), primary.slotIndex(), be.getBlockPos(), theme, settings, true, false, flags.showRivets, true);

        // The right column starts after the gauge area and two paddings and gets the remaining
        // width, at least 40.
        int rightX = ox + pad * 2 + gaugeAreaWidth;
        int rightWidth = Math.max(40, w - gaugeAreaWidth - pad * 3);
        int metricHeight = Math.max(34, h / 4);
        InstrumentRenderPrimitives.drawValuePlate(tex, rightX, oy + 28, rightWidth, metricHeight,
            primary.channel().getLabel(), InstrumentRenderPrimitives.formatChannelValue(primary.channel()),
            theme, accent, true);

        // Cards start one padding below the plate. They begin at channel 1 because the primary is
        // already on the plate.
        int cardsY = oy + 28 + metricHeight + pad;
        int cardCount = settings.getInstrumentDensityPreset() == InstrumentDensityPreset.DENSE ? 3 : 2;
        drawChannelCards(tex, channels, 1, rightX, cardsY, rightWidth,
            flags.showSparkline ? Math.max(24, h / 4) : Math.max(24, oy + h - cardsY - pad),
            cardCount, theme, settings, flags);

        if (flags.showSparkline) {
            // The sparkline is anchored to the bottom edge, max(52, h/4) pixels up.
            InstrumentRenderPrimitives.drawSparkline(tex, rightX, oy + h - Math.max(52, h / 4), rightWidth,
                Math.max(46, h / 4 - 4), primary.channel().getStore(), theme, accent, "Trend");
        }
    }

    /**
     * Control wall layout: a header with a shutter state, a gauge on the left, a card grid on the
     * right, then a row of labelled trackers, one per channel, and optional lamps at the bottom.
     */
    private static void renderControlPanelWall(
        NativeImage tex,
        StatsDisplayPanelBE be,
        List<ChannelView> channels,
        int ox, int oy, int w, int h,
        DisplayTheme theme,
        StatsDisplaySettings settings,
        StyleFlags flags,
        int panelIndex,
        int totalPanels
    ) {
        ChannelView primary = channels.get(0);
        int pad = Math.max(8, w / 28);
        int accent = InstrumentRenderPrimitives.familyAccent(InstrumentStyleFamily.CONTROL_PANEL_WALL, theme);

        BitmapFont.drawString(tex, "CONTROL WALL", ox + pad, oy + 8, -1, 1);
        BitmapFont.drawString(tex,
            InstrumentRenderPrimitives.truncate(primary.channel().getLabel(), Math.max(10, w / 12)),
            ox + pad, oy + 20, accent, 2);
        // The shutter shows LIMIT, closed and in the LIMIT color when the primary's alert is
        // triggered. Otherwise it shows READY, open and in the family accent.
        if (flags.showShutters) {
            InstrumentRenderPrimitives.drawShutterIndicator(tex, ox + w - pad - 98, oy + 8, 98, 30,
                "STATE", primary.channel().isAlertTriggered() ? "LIMIT" : "READY",
                !primary.channel().isAlertTriggered(), theme,
                primary.channel().isAlertTriggered() ? 0xFFD9594C : accent);
        }

        // Content begins 40 pixels down, under the 30-pixel shutter and the two header text rows.
        int panelTop = oy + 40;
        int gaugeWidth = Math.max(90, w / 3);
        int gaugeRadius = Math.max(24, Math.min(gaugeWidth / 2 - 8, h / 3 - 6));
        AnalogGaugeRenderer.renderGaugeWidget(tex, ox + pad + gaugeWidth / 2, panelTop + h / 3 - 8, gaugeRadius,
            primary.channel(), primary.slotIndex(), be.getBlockPos(), theme, settings, flags.showZones, false,
            flags.showRivets, true);

        int cardX = ox + pad * 2 + gaugeWidth;
        int cardWidth = Math.max(40, w - gaugeWidth - pad * 3);
        int cardHeight = Math.max(48, h / 2 - 4);
        // Cards include the primary (index 0): 2 in MINIMAL, otherwise 4.
        drawChannelCards(tex, channels, 0, cardX, panelTop, cardWidth, cardHeight,
            settings.getInstrumentDensityPreset() == InstrumentDensityPreset.MINIMAL ? 2 : 4,
            theme, settings, flags);

        // The tracker block starts max(42, h/4) pixels above the bottom.
        int trackerTop = oy + h - Math.max(42, h / 4);
        // At most 2 trackers, or 3 in DENSE, and never more than the number of channels. Since
        // channels are non-empty this is at least 1.
        int trackerCount = Math.min(settings.getInstrumentDensityPreset() == InstrumentDensityPreset.DENSE ? 3 : 2, channels.size());
        // The leftover height is split evenly between tracker rows with a floor of 12. The max(1,
        // ...) guards against dividing by zero.
        int rowHeight = Math.max(12, (oy + h - trackerTop - pad - 4) / Math.max(1, trackerCount));
        for (int i = 0; i < trackerCount; i++) {
            ChannelView entry = channels.get(i);
            int rowY = trackerTop + i * rowHeight;
            BitmapFont.drawString(tex, InstrumentRenderPrimitives.truncate(entry.channel().getLabel(), 10),
                ox + pad, rowY + 1, theme.dim, 1);
            // Trackers start 72 pixels in, leaving a column for the label, which is cut to 10
            // characters.
            InstrumentRenderPrimitives.drawTracker(tex, ox + pad + 72, rowY, w - pad * 2 - 72,
                Math.max(10, rowHeight - 2), entry.channel(), entry.slotIndex(), be, settings,
                InstrumentRenderPrimitives.accentForChannel(entry.channel(), theme, settings), getRenderTick(be));
        }

        if (flags.showLamps) {
            InstrumentRenderPrimitives.drawLampRow(tex, ox + pad, oy + h - 18, w - pad * 2,
                buildStatusLabels(), buildStatusStates(channels, settings), buildStatusColors(), theme,
                getRenderTick(be));
        }
    }

    /**
     * Lays out up to maxGauges small gauges in a grid inside the given box. Each cell has a dial
     * on the left and the label and value on the right. Callers pass the list without the primary.
     */
    private static void renderSupportGaugeColumn(
        NativeImage tex,
        StatsDisplayPanelBE be,
        List<ChannelView> channels,
        int ox, int oy, int width, int height,
        int maxGauges,
        DisplayTheme theme,
        StatsDisplaySettings settings,
        StyleFlags flags
    ) {
        int gaugeCount = Math.min(maxGauges, channels.size());
        // Nothing is drawn when there are no gauges or the box is 10 pixels high or less.
        if (gaugeCount <= 0 || height <= 10) return;

        // Two columns are used only for four or more gauges with at least 180 pixels of width.
        // Rows are the ceiling of gauges divided by columns.
        int columns = gaugeCount >= 4 && width >= 180 ? 2 : 1;
        int rows = (gaugeCount + columns - 1) / columns;
        // Cells divide the box after 6-pixel column gaps and 4-pixel row gaps. For 4 gauges in a
        // 200x120 box that is 2x2 cells of 97x58 with radius max(14, min(32, 24))=24.
        int cellWidth = Math.max(52, (width - (columns - 1) * 6) / columns);
        int cellHeight = Math.max(28, (height - (rows - 1) * 4) / rows);
        for (int i = 0; i < gaugeCount; i++) {
            ChannelView entry = channels.get(i);
            int col = i % columns;
            int row = i / columns;
            int cellX = ox + col * (cellWidth + 6);
            int cellY = oy + row * (cellHeight + 4);
            int radius = Math.max(14, Math.min(cellWidth / 3, cellHeight / 2 - 5));
            // The dial sits 6 pixels from the cell's left edge. Text starts 4 pixels past the
            // dial's right edge.
            int centerX = cellX + radius + 6;
            int centerY = cellY + cellHeight / 2 - 2;
            AnalogGaugeRenderer.renderGaugeWidget(tex, centerX, centerY, radius, entry.channel(), entry.slotIndex(),
                be.getBlockPos(), theme, settings, flags.showZones, false, flags.showRivets, false);

            int labelX = cellX + radius * 2 + 10;
            // Assumes 6 pixels per character, with at least 6 characters. For a 97-wide cell with
            // radius 24 that is (97-48-14)/6=5, which becomes 6.
            int charWidth = Math.max(6, (cellWidth - radius * 2 - 14) / 6);
            BitmapFont.drawString(tex, InstrumentRenderPrimitives.truncate(entry.channel().getLabel(), charWidth),
                labelX, centerY - 6, theme.dim, 1);
            BitmapFont.drawString(tex,
                InstrumentRenderPrimitives.truncate(InstrumentRenderPrimitives.formatChannelValue(entry.channel()), charWidth),
                labelX, centerY + 4, InstrumentRenderPrimitives.accentForChannel(entry.channel(), theme, settings), 1);
        }
    }

    /**
     * Draws a grid of metric cards for channels starting at startIndex, at most maxCards. It does
     * nothing when numeric cards are turned off or the box is 12 pixels or less on either side.
     */
    private static void drawChannelCards(
        NativeImage tex,
        List<ChannelView> channels,
        int startIndex,
        int ox, int oy, int w, int h,
        int maxCards,
        DisplayTheme theme,
        StatsDisplaySettings settings,
        StyleFlags flags
    ) {
        // With startIndex beyond the list, the max(0, ...) makes the count zero rather than
        // negative.
        int cardCount = Math.min(maxCards, Math.max(0, channels.size() - startIndex));
        if (!flags.showNumericCards || cardCount <= 0 || w <= 12 || h <= 12) return;

        // A wide, short box (w>=320, h<=84) puts up to 4 cards in one row. Otherwise fewer than 4
        // cards share one row, and 4 or more wrap into two columns. For example 3 cards in 200x100
        // give one row of 64-wide cards.
        int columns = w >= 320 && h <= 84 ? Math.min(cardCount, 4) : Math.min(cardCount, cardCount >= 4 ? 2 : cardCount);
        int rows = (cardCount + columns - 1) / columns;
        // Sizes account for 4-pixel gaps. The floors of 26x18 can push cards past the box when it
        // is small.
        int cardWidth = Math.max(26, (w - (columns - 1) * 4) / columns);
        int cardHeight = Math.max(18, (h - (rows - 1) * 4) / rows);
        for (int offset = 0; offset < cardCount; offset++) {
            ChannelView entry = channels.get(startIndex + offset);
            int col = offset % columns;
            int row = offset / columns;
            int cardX = ox + col * (cardWidth + 4);
            int cardY = oy + row * (cardHeight + 4);
            InstrumentRenderPrimitives.drawMetricCard(
                tex,
                cardX,
                cardY,
                cardWidth,
                cardHeight,
                entry.channel().getLabel(),
                InstrumentRenderPrimitives.formatChannelValue(entry.channel()),
                theme,
                InstrumentRenderPrimitives.accentForChannel(entry.channel(), theme, settings),
                flags.highContrastText
            );
        }
    }

    /**
     * Builds the channel list for one panel. It keeps non-hidden channels from the primary's
     * source, or every source when the primary is null, and moves the primary to the front.
     * Example: active ids src_a_line1, src_b_line1, src_a_line2 with primary src_a_line2 give
     * [src_a_line2 (slot 2), src_a_line1 (slot 0)].
     */
    private static List<ChannelView> collectOrderedChannels(
        StatsDisplayPanelBE be,
        StatsDisplayPanelBE.DataChannel primary,
        StatsDisplaySettings settings
    ) {
        List<ChannelView> result = new ArrayList<>();
        String primarySourceId = primary != null ? extractSourceId(primary.getId()) : null;
        // Counts every non-hidden channel, including those from other sources, so slot indexes
        // match positions in the full visible list.
        int visibleIndex = 0;
        for (StatsDisplayPanelBE.DataChannel channel : be.getActiveChannels()) {
            if (settings.isChannelHidden(channel.getId())) continue;
            if (primarySourceId == null || primarySourceId.equals(extractSourceId(channel.getId()))) {
                result.add(new ChannelView(channel, visibleIndex));
            }
            visibleIndex++;
        }
        // When no active channel matched, for example when the primary is hidden or inactive, the
        // primary is still shown on its own with slot 0.
        if (result.isEmpty() && primary != null) {
            result.add(new ChannelView(primary, 0));
        }
        if (primary == null || result.size() <= 1) {
            return result;
        }
        ChannelView primaryView = null;
        for (ChannelView channelView : result) {
            // The match is by id, so a primary object that is a different instance with the same
            // id is still found.
            if (channelView.channel().getId().equals(primary.getId())) {
                primaryView = channelView;
                break;
            }
        }
        // When the primary's id is not in the list, the list keeps its original order.
        if (primaryView == null) {
            return result;
        }

        // The primary goes first and the rest keep their relative order. Every layout treats index
        // 0 as the main gauge.
        List<ChannelView> ordered = new ArrayList<>();
        ordered.add(primaryView);
        for (ChannelView channelView : result) {
            if (channelView != primaryView) {
                ordered.add(channelView);
            }
        }
        return ordered;
    }

    /**
     * Each getOption call passes a computed default for its key. Glass, rivets and sparkline
     * defaults are always off on spacious panels. Lamps default on unless effects are LOW, except
     * on the control wall. Shutters default on for the cab and the control wall. High-contrast
     * text defaults on only for the scientific family.
     */
    private static StyleFlags resolveFlags(StatsDisplaySettings settings, boolean spacious) {
        InstrumentStyleFamily family = settings.getInstrumentStyleFamily();
        InstrumentEffectPreset effects = settings.getInstrumentEffectPreset();
        InstrumentStyleOptions options = settings.getInstrumentStyleOptions();
        return new StyleFlags(
            options.getOption("show_warning_zones", true),
            options.getOption("show_glass", effects == InstrumentEffectPreset.RICH && !spacious),
            options.getOption(
                "show_rivets",
                (family == InstrumentStyleFamily.MECHANICAL_BRASS || effects == InstrumentEffectPreset.RICH) && !spacious
            ),
            options.getOption(
                "show_lamps",
                effects != InstrumentEffectPreset.LOW || family == InstrumentStyleFamily.CONTROL_PANEL_WALL
            ),
            options.getOption(
                "show_shutters",
                family == InstrumentStyleFamily.LOCOMOTIVE_CAB || family == InstrumentStyleFamily.CONTROL_PANEL_WALL
            ),
            options.getOption(
                "show_sparkline",
                settings.getInstrumentDensityPreset() == InstrumentDensityPreset.DENSE && !spacious
            ),
            options.getOption("show_numeric_cards", true),
            options.getOption(
                "high_contrast_text",
                family == InstrumentStyleFamily.SCIENTIFIC_INSTRUMENT
            )
        );
    }

    /**
     * Returns the display label of the registered source whose key equals the source id taken
     * from the channel id by extractSourceId. When nothing matches it
     * falls back to the block entity's source type, or "Panel Source" when that is empty.
     */
    private static String resolveSourceName(StatsDisplayPanelBE be, StatsDisplayPanelBE.DataChannel channel) {
        if (channel == null) return be.getSourceType();
        String channelId = channel.getId();
        for (Map.Entry<String, SourceConfig> entry : be.getSourceRegistry().entrySet()) {
            if (entry.getKey().equals(extractSourceId(channelId))) {
                return entry.getValue().getDisplayLabel();
            }
        }
        return be.getSourceType().isEmpty() ? "Panel Source" : be.getSourceType();
    }

    /**
     * Groups channels by source. Ids without the src_ prefix all share the "legacy" group.
     * Otherwise the part before "_auto_" is taken, then the part before "_line". For example
     * src_mill_auto_3 gives mill and src_a_line1 gives a. A marker at position 0 is ignored, so
     * the id part is never empty.
     */
    private static String extractSourceId(String channelId) {
        if (!channelId.startsWith("src_")) return "legacy";
        String remainder = channelId.substring("src_".length());
        int autoIndex = remainder.indexOf("_auto_");
        if (autoIndex > 0) {
            return remainder.substring(0, autoIndex);
        }
        int autoLineIndex = remainder.indexOf("_line");
        if (autoLineIndex > 0) {
            return remainder.substring(0, autoLineIndex);
        }
        return remainder;
    }

    /**
     * The labels, states and colors are parallel arrays read by index, so all three must keep the
     * same order and length.
     */
    private static String[] buildStatusLabels() {
        return new String[] { "LIVE", "WARN", "LIMIT", "MULTI" };
    }

    /**
     * LIVE is set whenever any channel is present, and MULTI when there is more than one. WARN
     * comes from a triggered alert or a normalized value at or above the yellow zone. LIMIT comes
     * only from reaching the red zone, not from alerts.
     */
    private static boolean[] buildStatusStates(List<ChannelView> channels, StatsDisplaySettings settings) {
        boolean warn = false;
        boolean limit = false;
        for (ChannelView channel : channels) {
            if (channel.channel().isAlertTriggered()) {
                warn = true;
            }

            float normalized = InstrumentRenderPrimitives.normalizeChannel(channel.channel(), settings);
            if (normalized >= settings.getAnalogZoneYellow()) {
                warn = true;
            }
            if (normalized >= settings.getAnalogZoneRed()) {
                limit = true;
            }
        }
        return new boolean[] { !channels.isEmpty(), warn, limit, channels.size() > 1 };
    }

    private static int[] buildStatusColors() {
        return new int[] { 0xFF2FB36D, 0xFFE3A43B, 0xFFD9594C, 0xFF5AA5D6 };
    }

    /**
     * The priority order is LIMIT, then WATCH, then SYNC, then READY. A triggered alert on any
     * channel, or the highest normalized value reaching the red zone, gives LIMIT. Reaching the
     * yellow zone gives WATCH. SYNC and READY share one color, and renderLocomotiveCab tests for
     * that color to suppress blinking.
     */
    private static StateBadge describePanelState(List<ChannelView> channels, StatsDisplaySettings settings) {
        boolean alert = false;
        float maxNormalized = 0.0f;
        for (ChannelView channel : channels) {
            alert |= channel.channel().isAlertTriggered();
            maxNormalized = Math.max(maxNormalized, InstrumentRenderPrimitives.normalizeChannel(channel.channel(), settings));
        }

        if (alert || maxNormalized >= settings.getAnalogZoneRed()) {
            return new StateBadge("LIMIT", 0xFFD9594C);
        }
        if (maxNormalized >= settings.getAnalogZoneYellow()) {
            return new StateBadge("WATCH", 0xFFE3A43B);
        }
        if (channels.size() > 1) {
            return new StateBadge("SYNC", 0xFF2FB36D);
        }
        return new StateBadge("READY", 0xFF2FB36D);
    }

    /**
     * With no level the tick is 0, so blinking and tick-driven animation stay fixed on their first
     * frame.
     */
    private static long getRenderTick(StatsDisplayPanelBE be) {
        return be.getLevel() != null ? be.getLevel().getGameTime() : 0L;
    }
}

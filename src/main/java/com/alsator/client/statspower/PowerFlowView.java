/*
 * Draws one flow meter's reading as a column of titled cards: a KPI strip at the top, a one-line
 * diagnosis at the foot, and a body between them holding the pipe section, the range bar, the
 * totaliser, the rate trend and the window statistics. render works down the rectangle deciding
 * which bands fit, then hands each sub-rectangle to a private drawing method. Each of those
 * methods draws its own card and registers hover tips with the shared PowerHover. Values come from
 * the PowerReadings.Meter snapshot and its TimeSeriesStore history. Trigger details come from the
 * live block entity looked up by position, which may be absent, and nothing is kept between
 * frames.
 */
package com.alsator.client.statspower;

import com.alsator.blockentity.FlowMeterBE;
import com.alsator.data.TimeSeriesStore;
import com.alsator.gui.pdu.PduRect;
import com.alsator.gui.pdu.PduTheme;
import com.alsator.renderer.FluidPalette;
import com.alsator.statsmk3.ui.Motion;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/** The FLOW METER view: a KPI strip, the pipe section the meter sits in drawn carrying
 *  what it reports, and a one-line diagnosis at the foot.
 *
 *  Layout:
 *    wide (pipe 44%) : KPI strip / PIPE SECTION | RANGE / TOTALISER beside FLOW TREND / WINDOW STATISTICS / diagnosis
 *    narrow or short : KPI strip / PIPE SECTION (45%) / FLOW TREND / TOTALISER / diagnosis
 *  The RANGE card and the statistics only exist in the wide pane; in the narrow pane
 *  the tail bands (trend, totaliser) drop away before the pipe band is squeezed. */
@OnlyIn(Dist.CLIENT)
public final class PowerFlowView {

    /**
     * Pixel spacing between neighbouring cards and KPI cells; every band height in render
     * subtracts it once per gap, so changing it moves the whole layout.
     */
    private static final int GAP = 5;

    private PowerFlowView() { }

    /** Render the view into {@code content}. {@code meter} is the tracked reading (may be
     *  null); {@code paused} freezes the animations. */
    public static void render(GuiGraphics g, Font font, PduRect content,
                              PowerReadings.Meter meter, PowerHover hover,
                              float partialTick, boolean paused) {
        // Below 60x40 nothing is drawn at all, not even a placeholder, and the same holds for a
        // null meter.
        if (meter == null || content.w() < 60 || content.h() < 40) return;
        // Every later use of be is null-guarded, so a missing block entity only drops the trigger
        // lines from tips, the diagnosis and the range marker.
        FlowMeterBE be = liveMeter(meter.pos());      // null on a stale position: still draws
        TimeSeriesStore store = meter.history();

        // --- carve the column: KPI strip, diagnosis line, the remaining body ------------
        int tp = content.y(), bot = content.bottom();
        // The strip is kept only if at least 64 pixels of body remain under it. For example, at
        // content height 120 the strip is 38 high, 120-38-5=77 remains, so it is drawn and tp
        // moves down 43.
        int kpiH = content.h() >= 300 ? 46 : 38;
        if (bot - tp - kpiH - GAP >= 64) {
            kpiStrip(g, font, new PduRect(content.x(), tp, content.w(), kpiH), meter, store, hover);
            tp += kpiH + GAP;
        }
        // The diagnosis line reserves 13 pixels only when 70 would still remain above it; it is
        // checked after the KPI strip, so it competes for what the strip left.
        if (bot - tp - 13 >= 70) {
            bot -= 13;
            diagnosis(g, font, content.x(), bot + 2, content.w(), meter, be);
        }
        PduRect body = new PduRect(content.x(), tp, content.w(), Math.max(0, bot - tp));
        // A body this short would not hold even the pipe card, so only the strip and diagnosis
        // stay on screen.
        if (body.h() < 30) return;
        int fullY = body.y(), fullH = body.h();

        // Used where a card sits below two others, so its top is pipe + gap + middle card + gap.
        final int NEED_GAP = 10;                  // two gaps
        // The single-column layout is chosen when the pane is narrower than 430 or the body
        // shorter than 150; the two-column layout below assumes both limits are met.
        if (content.w() < 430 || fullH < 150) {
            // Narrow or short: the pipe band first, then trend and totaliser if there is room.
            int pbH = Mth.clamp(Math.round(fullH * 0.45f), 40, 64);
            // The pipe takes 45% of the body, held to 40..64. For example, a body of 120 gives
            // round(54)=54, leaving a tail of 120-54-5=61.
            int pipeH = pbH;
            pipe(g, font, new PduRect(content.x(), fullY, content.w(), pipeH), meter, be, hover,
                    partialTick, paused);
            int tailH = fullH - pipeH - GAP;
            if (tailH < 40) return;               // pipe room wins: no tail
            // Continuing the example, the trend wants round(61*0.62)=38, which is raised to 50,
            // leaving 61-50-5=6 for the totaliser. That is under 22, so the trend is drawn 61 high
            // instead.
            int trendH = Mth.clamp(Math.round(tailH * 0.62f), 50, tailH);
            int statsH = tailH - trendH - GAP;
            if (statsH < 22) {                    // no room for the totaliser: trend owns the tail
                trend(g, font, new PduRect(content.x(), fullY + pipeH + GAP, content.w(), tailH),
                        meter, store, hover, partialTick);
                return;
            }
            trend(g, font, new PduRect(content.x(), fullY + pipeH + GAP, content.w(), trendH),
                    meter, store, hover, partialTick);
            // The totaliser starts two gaps below the pipe, one on each side of the trend card.
            totaliser(g, font, new PduRect(content.x(), fullY + pipeH + trendH + NEED_GAP,
                    content.w(), statsH), meter, hover, paused);
            return;
        }
        // The left column takes 44% of the width, held to 190..320, and the right column gets the
        // rest after one gap. For example, a width of 600 gives left 264 and right 600-269=331.
        int leftW = Mth.clamp(Math.round(content.w() * 0.44f), 190, 320);
        int rightX = content.x() + leftW + GAP;
        int rightW = content.right() - rightX;
        // A body of 200 gives a pipe of 68, and the totaliser gets 200-68-42-10=80.
        int pipeH = Mth.clamp(Math.round(fullH * 0.34f), 46, 72);
        int rangeH = 42;
        int statsH = fullH - pipeH - rangeH - NEED_GAP;   // the totaliser takes what is left

        // --- LEFT: the pipe section, range and totaliser ---------------------------------
        pipe(g, font, new PduRect(content.x(), fullY, leftW, pipeH), meter, be, hover,
                partialTick, paused);
        range(g, font, new PduRect(content.x(), fullY + pipeH + GAP, leftW, rangeH), meter,
                store, be, hover, partialTick);
        // The totaliser card is skipped when under 24 high; the pipe and range cards above it are
        // always drawn in this layout.
        if (statsH >= 24) {
            totaliser(g, font, new PduRect(content.x(), fullY + pipeH + rangeH + NEED_GAP,
                    leftW, statsH), meter, hover, paused);
        }

        // --- RIGHT: trend over stats -----------------------------------------------------
        int trendH = Mth.clamp(Math.round(fullH * 0.56f), 62, fullH);
        int stats2H = fullH - trendH - GAP;
        // The trend is given the full height whenever the statistics card would be under 40.
        trend(g, font, new PduRect(rightX, fullY, rightW, stats2H >= 40 ? trendH : fullH), meter, store, hover,
                partialTick);
        if (stats2H >= 40) {
            statistics(g, font, new PduRect(rightX, fullY + trendH + GAP, rightW, stats2H), meter, store, hover);
        }
    }

    // --- KPI strip: six cells, the last ones dropped as the strip narrows ---------------

    private static void kpiStrip(GuiGraphics g, Font font, PduRect r, PowerReadings.Meter m,
                                 TimeSeriesStore store, PowerHover hover) {
        // Column count steps down with width (560/400/280). Cells are built in a fixed order and
        // only the first cols are drawn, so the later cells are the ones dropped.
        int cols = r.w() >= 560 ? 6 : r.w() >= 400 ? 5 : r.w() >= 280 ? 4 : 3;
        // Fluid colour comes from the palette only when the medium is known; otherwise a fixed
        // colour is used, which is also the colour for idle cells.
        int fluid = m.known() ? FluidPalette.colorForFluidId(m.fluidId()) : -11116436;
        // The last 40 samples feed the sparkline; only the FLOW RATE cell is given one.
        float[] tail = PowerArt.tail(store, 40);

        // Four parallel arrays indexed by cell: caption/value/unit, accent colour, sparkline and
        // tip lines. A new cell must fill the same index in each.
        String[][] cell = new String[6][];
        int[] color = new int[6];
        float[][] spark = new float[6][];
        String[][] tip = new String[6][];
        cell[0] = new String[]{"FLOW RATE", PowerFmt.compact(m.rate()), "mB/t"};
        color[0] = m.flowing() ? fluid : -11116436;
        spark[0] = tail;
        // Rates are per tick, so the per-second line multiplies by 20 ticks a second. For example,
        // 12.5 mB/t reads as 250 mB per second.
        tip[0] = new String[]{"What is crossing this segment right now",
                "Create moves a pipe's contents once per tick; this is that figure",
                m.flowing() ? PowerFmt.compact(m.rate() * 20) + " mB per second"
                        : "Nothing is moving through this segment"};
        cell[1] = new String[]{"MEDIUM", m.known() ? m.fluidName() : "none", ""};
        color[1] = fluid;
        tip[1] = new String[]{m.known() ? m.fluidName() : "No fluid in this segment",
                m.known() ? m.fluidId() : "The meter reports the medium only while it moves"};
        int sign = m.sign();
        cell[2] = new String[]{"DIRECTION", sign > 0 ? "forward" : sign < 0 ? "reverse" : "at rest", ""};
        color[2] = sign != 0 ? -10835498 : -11116436;
        tip[2] = new String[]{"Which way the segment is carrying",
                "Forward is along the pipe's own axis; reverse is against it",
                "A direction that keeps flipping is a network with no settled pressure gradient"};
        cell[3] = new String[]{"TOTALISED", PowerFmt.compact(m.total()), "mB"};
        color[3] = -5206970;
        // The bucket figure divides by 1000, the millibuckets in a bucket.
        tip[3] = new String[]{"Everything this meter has passed since it was placed",
                PowerFmt.volume(m.total()),
                "Buckets: " + PowerFmt.compact(m.total() / 1000f)};
        cell[4] = new String[]{"PER MINUTE", PowerFmt.compact(m.bucketsPerMinute()), "B/min"};
        color[4] = m.flowing() ? -10502273 : -11116436;
        tip[4] = new String[]{"The rate in the unit a build is actually planned in",
                "Buckets a minute at the present rate",
                "A vanilla pump run flat out is roughly this figure times the pipes feeding it"};
        // Without a history store the peak shows as 0.
        float peak = store == null ? 0 : store.getMax();
        cell[5] = new String[]{"WINDOW PEAK", PowerFmt.compact(peak), "mB/t"};
        color[5] = -2513855;
        tip[5] = new String[]{"The highest rate in the recorded window",
                "An inline meter has no rating of its own: the circuits on either side set the"
                        + " limit, so its own peak is the only ceiling it can know"};

        int shown = Math.min(cols, cell.length);
        // Cell width shares the strip after the gaps. For example, 450 pixels with 5 columns gives
        // (450-20)/5=86.
        int cellW = (r.w() - GAP * (shown - 1)) / shown;
        for (int i = 0; i < shown; i++) {
            int cx = r.x() + i * (cellW + GAP);
            // The last cell stretches to the right edge, absorbing the remainder lost to integer
            // division.
            PduRect cr = new PduRect(cx, r.y(), i == shown - 1 ? r.right() - cx : cellW, r.h());
            // The trend is the newest minus the oldest sparkline sample. It is NaN with no
            // sparkline or fewer than 4 points, so only the flow-rate cell can ever show one.
            float trend = spark[i] == null || spark[i].length < 4 ? Float.NaN
                    : spark[i][spark[i].length - 1] - spark[i][0];
            PowerArt.kpi(g, font, cr, cell[i][0], cell[i][1], cell[i][2], color[i], spark[i], trend);
            hover.tip(cr, tip[i]);
        }
    }

    // --- left pane: the pipe section ----------------------------------------------------

    /** The section of pipe the meter is cut into: top wall, fluid window, bottom wall,
     *  flanked by two end flanges, with the fluid scrolling and bubbles drifting while it
     *  flows. */
    private static void pipe(GuiGraphics g, Font font, PduRect r, PowerReadings.Meter m,
                             FlowMeterBE be, PowerHover hover, float partialTick, boolean paused) {
        PduRect body = PowerArt.cardTitled(g, font, r, "INLINE SECTION",
                m.known() ? m.fluidName() : "dry", -10835498);
        // A body under 10 pixels cannot hold the band, so only the card frame is drawn.
        if (body.h() < 10) return;
        int fluid = m.known() ? FluidPalette.colorForFluidId(m.fluidId()) : -12761003;
        int sign = m.sign();

        // The band is at most 30 high and is centred vertically in whatever body height the layout
        // gave.
        int bandH = Math.min(body.h(), 30);
        int bandY = body.y() + (body.h() - bandH) / 2;
        // Dark fill first, then 3-pixel gradients along the top and bottom edges drawn over it as
        // the pipe walls.
        g.fill(body.x(), bandY, body.right(), bandY + bandH, -15591909);
        g.fillGradient(body.x(), bandY, body.right(), bandY + 3, PowerArt.alpha(-12761003, 0xff),
                PowerArt.alpha(-13748414, 0xff));
        g.fillGradient(body.x(), bandY + bandH - 3, body.right(), bandY + bandH,
                PowerArt.alpha(-13748414, 0xff), PowerArt.alpha(-15591909, 0xff));
        // The fluid window is inset 6 pixels, the width of the end flanges drawn later, and 4
        // pixels from the walls. It is never smaller than 4x4.
        int wx = body.x() + 6, wy = bandY + 4, ww = Math.max(4, body.w() - 12), wh = Math.max(4, bandH - 8);
        // The window base is the fluid colour at half brightness, nearly opaque while flowing and
        // faint at rest; it shows through when no sprite exists.
        g.fill(wx, wy, wx + ww, wy + wh, PowerArt.alpha(PowerArt.scale(fluid, 0.5f),
                m.flowing() ? 0xe0 : 0x50));
        TextureAtlasSprite sprite = m.known() ? FluidPalette.stillSpriteForFluidId(m.fluidId()) : null;
        if (sprite != null) {
            // The scissor keeps the oversized tile grid inside the window.
            g.enableScissor(wx, wy, wx + ww, wy + wh);
            // setColor tints the sprite by the fluid's red, green and blue channels, with lower
            // alpha at rest.
            g.setColor((fluid >> 16 & 255) / 255f, (fluid >> 8 & 255) / 255f, (fluid & 255) / 255f,
                    m.flowing() ? 1f : 0.55f);
            // Scroll speed grows 0.05 per mB/t from 0.25, capped at 4, and is zero while paused.
            float speed = paused ? 0 : Mth.clamp(0.25f + m.rate() * 0.05f, 0f, 4f);
            // Taking the offset modulo 16 keeps the shift within one 16-pixel tile; reverse flow
            // gives a negative remainder.
            int scroll = (int) ((partialTick * speed * (sign < 0 ? -1 : 1)) % 16);
            // Java's % keeps the sign of the dividend, so -5 becomes 11 here and the shift stays
            // in 0..15.
            if (scroll < 0) scroll += 16;
            // Tiling starts one tile plus the scroll left of the window and runs a tile past its
            // right edge, so no gap opens at either end as the tiles shift.
            for (int tx = wx - 16 - scroll; tx < wx + ww + 16; tx += 16)
                for (int ty = wy - 16; ty < wy + wh + 16; ty += 16) g.blit(tx, ty, 0, 16, 16, sprite);
            // The tint persists on the graphics context, so it must be reset or every later fill
            // and string would be coloured by the fluid.
            g.setColor(1f, 1f, 1f, 1f);
            g.disableScissor();
        }
        if (m.flowing() && sign != 0) {
            // Bubbles drifting in the direction of flow, faster at higher rates.
            g.enableScissor(wx, wy, wx + ww, wy + wh);
            // Bubbles move at 0.6 plus 0.08 per mB/t, the extra capped at 3.5, and stand still
            // while paused.
            float speed = paused ? 0 : 0.6f + Mth.clamp(m.rate() * 0.08f, 0f, 3.5f);
            float off = (partialTick * speed * sign) % 18;
            // Bubble columns sit every 18 pixels, starting one spacing before the window and
            // ending one after it.
            for (int col = -18; col < ww + 18; col += 18) {
                // floorMod wraps each position into 0..ww+17 even for the negative offsets of
                // reverse flow. Subtracting 9 lets bubbles enter and leave beyond the clipped
                // edges rather than popping in.
                int bx = wx + Math.floorMod(Math.round(col + off), ww + 18) - 9;
                for (int row = 0; row < 3; row++) {
                    // Three rows split the window height, at least 2 pixels apart, and each row's
                    // streak is one pixel longer than the row above.
                    int by = wy + 2 + row * Math.max(2, (wh - 4) / 3);
                    int len = 5 + row;
                    g.fill(bx, by, bx + len, by + 1, PowerArt.alpha(0xffffff, 0x55));
                }
            }
            g.disableScissor();
        }
        // Fluid-window highlight tick on the top inner wall.
        g.fill(wx, wy, wx + ww, wy + 1, PowerArt.alpha(PowerArt.scale(fluid, 1.7f), 0xaa));
        g.fill(wx, wy + 1, wx + ww, wy + 3, PowerArt.alpha(0xffffff, 0x12));
        PduTheme.outline(g, wx - 1, wy - 1, ww + 2, wh + 2, -13748414);
        // End flanges.
        g.fill(body.x(), bandY, body.x() + 6, bandY + bandH, -14472653);
        g.fill(body.right() - 6, bandY, body.right(), bandY + bandH, -14472653);
        PduTheme.outline(g, body.x(), bandY, 6, bandH, -13748414);
        PduTheme.outline(g, body.right() - 6, bandY, 6, bandH, -13748414);
        // Chevrons need a known direction and a window wider than 40 to fit.
        if (sign != 0 && ww > 40) {
            int cy = bandY + bandH / 2, cx = body.centerX() - 8;
            for (int i = 0; i < 3; i++) {
                // Three chevrons 8 pixels apart start 8 left of centre. Each is two strokes
                // meeting 3*sign pixels along, so they point right for forward and left for
                // reverse.
                int ax = cx + i * 8;
                PowerArt.line(g, ax, cy - 3, ax + 3 * sign, cy, PowerArt.alpha(0xffffff, 0x99));
                PowerArt.line(g, ax, cy + 3, ax + 3 * sign, cy, PowerArt.alpha(0xffffff, 0x99));
            }
        }

        // Live rate label above the band, or the resting state.
        g.drawString(font, m.flowing() ? PowerFmt.compact(m.rate()) + " mB/t" : "no flow",
                body.x() + 2, bandY - 1, m.flowing() ? -1775121 : -11116436, false);

        // The redstone line is null unless the block entity is present and its trigger enabled.
        hover.tip(body.x(), bandY, body.w(), bandH, new String[]{
                "Inline section",
                m.known() ? "Carrying " + m.fluidName() : "No fluid in this segment",
                m.flowing() ? PowerFmt.mbt(m.rate()) + " \u00b7 " + (sign > 0 ? "forward" : "reverse")
                        : "At rest",
                be != null && be.isTriggerEnabled() ? "Redstone armed: " + triggerText(be) : null,
                "The block is an ordinary Create pipe segment: fitting one does not change the run"});
    }

    // --- RANGE card (the current rate as a percentage of the window peak) ---------------

    private static void range(GuiGraphics g, Font font, PduRect r, PowerReadings.Meter m,
                              TimeSeriesStore store, FlowMeterBE be, PowerHover hover,
                              float partialTick) {
        PduRect body = PowerArt.cardTitled(g, font, r, "RANGE", "against window peak", -2513855);
        // A body under 12 pixels has no room for the bar and its labels.
        if (body.h() < 12) return;
        // A segment has no rating: the honest span is what this meter has actually seen.
        float top = Math.max(1f, store == null ? m.rate() : Math.max(store.getMax(), m.rate()));
        float frac = Mth.clamp(m.rate() / top, 0f, 1f);
        int fluid = m.known() ? FluidPalette.colorForFluidId(m.fluidId()) : -10835498;

        PduRect bar = new PduRect(body.x(), body.y(), body.w(), 11);
        PowerArt.bar(g, bar.x(), bar.y(), bar.w(), bar.h(), frac, fluid);
        // Quarter ticks so the bar reads as a position on a scale, not a load bar.
        for (int i = 1; i < 4; i++) {
            // Ticks at a quarter, a half and three quarters of the bar width, using integer
            // arithmetic.
            int tx = bar.x() + bar.w() * i / 4;
            g.fill(tx, bar.y(), tx + 1, bar.bottom(), PowerArt.alpha(-15591909, 0x99));
        }
        // Threshold marker: where the redstone trigger sits on this scale.
        if (be != null && be.isTriggerEnabled() && be.getTriggerMode() == 1) {
            // A threshold beyond the span pins to the right end. For example, a threshold of 30 on
            // a span of 40 across 200 pixels sits 150 in.
            float tf = Mth.clamp(be.getTriggerThresholdMb() / top, 0f, 1f);
            int tx = bar.x() + Math.round(bar.w() * tf);
            PowerArt.dashedV(g, tx, bar.y() - 2, bar.bottom() + 2, -3187638, 2, 2);
            g.fill(tx - 2, bar.y() - 4, tx + 3, bar.y() - 1, -3187638);
        }
        // The labels sit under the bar: 0 at the left, the span right-aligned and the percentage
        // centred.
        String top_ = PowerFmt.compact(top) + " mB/t";
        g.drawString(font, "0", body.x(), bar.bottom() + 2, -11116436, false);
        g.drawString(font, top_, body.right() - font.width(top_), bar.bottom() + 2, -11116436, false);
        String pct = PowerFmt.pct0(frac * 100f) + " of span";
        g.drawString(font, pct, body.centerX() - font.width(pct) / 2, bar.bottom() + 2,
                -7694684, false);

        hover.tip(body.x(), body.y() - 2, body.w(), body.h() + 2, new String[]{
                "Percentage of span",
                PowerFmt.mbt(m.rate()) + " of a " + PowerFmt.compact(top) + " mB/t span",
                "The span is the highest rate recorded in this window, not a rating",
                be != null && be.isTriggerEnabled() ? "Alarm: " + triggerText(be) : null});
    }

    private static String triggerText(FlowMeterBE be) {
        // Mode 1 reads as a threshold comparison and any other mode as "while flowing". A firing
        // suffix is added whenever the block entity reports redstone output above zero.
        return be.getTriggerMode() == 1
                ? (be.isTriggerAbove() ? "above " : "below ") + be.getTriggerThresholdMb() + " mB/t"
                        + (be.getEmittedRedstone() > 0 ? " \u00b7 firing" : "")
                : "while flowing" + (be.getEmittedRedstone() > 0 ? " \u00b7 firing" : "");
    }

    // --- TOTALISER: the volume that has passed, as an odometer ---------------------------

    private static void totaliser(GuiGraphics g, Font font, PduRect r, PowerReadings.Meter m,
                                  PowerHover hover, boolean paused) {
        PduRect body = PowerArt.cardTitled(g, font, r, "TOTALISER", "since placed", -5206970);
        if (body.h() < 14) return;
        // Digit count steps with width (190/150) so the odometer fits the card.
        int cells = body.w() >= 190 ? 9 : body.w() >= 150 ? 8 : 6;
        // While flowing, the odometer's last digit creeps with wall-clock time between updates.
        double shown = m.total() + (paused ? 0
                : m.rate() > 0 ? (Motion.wallMillis() % 1000) / 1000.0 : 0);
        PowerArt.odometer(g, font, body.x(), body.y(), shown, cells, -5206970,
                m.flowing() && !paused);
        // The mB label is placed after cells times (digit width + 5), the cell pitch this code
        // assumes the odometer uses.
        int cell = font.width("0") + 5;
        g.drawString(font, "mB", body.x() + cells * cell + 3, body.y() + 3, -11116436, false);
        // The second line, volume and buckets, needs at least 28 pixels of body.
        if (body.h() >= 28) {
            String vol = PowerFmt.volume(m.total());
            g.drawString(font, vol, body.x(), body.y() + 16, -1775121, false);
            String buckets = PowerFmt.compact(m.total() / 1000f) + " buckets";
            // The bucket text is drawn only when it and the volume fit with 12 pixels between
            // them.
            if (body.w() > font.width(vol) + font.width(buckets) + 12)
                g.drawString(font, buckets, body.right() - font.width(buckets), body.y() + 16,
                        -11116436, false);
        }
        hover.tip(body.x(), body.y() - 4, body.w(), body.h() + 4, new String[]{
                "Totaliser", PowerFmt.volume(m.total()) + " has crossed this segment",
                "Counts from the moment the meter was placed and never resets",
                m.flowing() ? "Currently adding " + PowerFmt.compact(m.rate() * 20) + " mB every second"
                        : "Not counting: nothing is moving"});
    }

    // --- FLOW TREND card (plot, mean line, axes, hover readout) -------------------------

    private static void trend(GuiGraphics g, Font font, PduRect r, PowerReadings.Meter m,
                              TimeSeriesStore store, PowerHover hover, float partialTick) {
        PduRect body = PowerArt.cardTitled(g, font, r, "FLOW TREND", "rate over time", -10835498);
        // Under 26 pixels there is no room for the plot and its axes.
        if (body.h() < 26) return;
        // The plot leaves 28 pixels at the right and 11 below for axis labels, with floors of 20
        // and 14.
        PduRect plot = new PduRect(body.x(), body.y(), Math.max(20, body.w() - 28),
                Math.max(14, body.h() - 11));
        PowerArt.plotFrame(g, plot, 4);
        // One sample is requested per inner pixel column, at least 8.
        float[] values = PowerArt.tail(store, Math.max(8, plot.w() - 2));
        // A line needs two points.
        if (values.length < 2) {
            // Not enough history yet: centred in the plot area.
            String wait = "Gathering history";
            g.drawString(font, wait, plot.centerX() - font.width(wait) / 2, plot.centerY() - 4,
                    -11116436, false);
            return;
        }
        int fluid = m.known() ? FluidPalette.colorForFluidId(m.fluidId()) : -10835498;
        // The scale is the shown peak, at least 1, plus 10% headroom, passed through niceMax. For
        // example, a peak of 45 asks for 49.5.
        float scale = PowerArt.niceMax(Math.max(1,
                PowerArt.peak(new float[][]{ values })) * 1.10f);
        PowerArt.loadProfile(g, plot, values, null, scale, fluid, partialTick);
        // Dashed line at the window mean.
        float avg = store.getAverage();
        if (avg > 0 && avg <= scale) {
            // The mean maps onto the inner height, counting up from one pixel above the bottom
            // edge.
            int ay = plot.bottom() - 1 - Math.round((plot.h() - 2)
                    * Mth.clamp(avg / scale, 0f, 1f));
            PowerArt.dashedH(g, plot.x() + 1, plot.right() - 1, ay, PowerArt.alpha(-5206970, 0xcc), 3, 3);
            if (plot.w() > 90)
                g.drawString(font, "mean", plot.x() + 3, ay - 9, PowerArt.alpha(-5206970, 0xdd), false);
        }
        PowerArt.valueAxis(g, font, plot, scale, "mB/t");
        // The time span is samples times ticks per sample over 20 ticks a second, at least 1. For
        // example, 200 samples every 5 ticks gives 50 seconds.
        int secs = Math.max(1, values.length * store.getSampleIntervalTicks() / 20);
        PowerArt.timeAxis(g, font, plot, secs, null);
        // Hover readout of the sample under the cursor.
        if (hover.over(plot)) {
            // The cursor's offset across the inner width maps to a sample index. For example, with
            // an inner width of 100 and 101 values, an offset of 50 picks sample 50.
            int i = Mth.clamp(Math.round((float) ((hover.mx() - plot.x() - 1) * (values.length - 1))
                    / Math.max(1, plot.w() - 2)), 0, values.length - 1);
            // The highlight is snapped to that sample's x rather than the raw cursor.
            int px = plot.x() + 1 + Math.round((plot.w() - 2) * (i / (float) (values.length - 1)));
            g.fill(px, plot.y() + 1, px + 1, plot.bottom() - 1, PowerArt.alpha(-1775121, 0x66));
            // Age counts back from the newest sample at the right end.
            int agoSecs = (values.length - 1 - i) * store.getSampleIntervalTicks() / 20;
            hover.set(PowerFmt.ago(agoSecs) + " ago", PowerFmt.mbt(values[i]),
                    values[i] <= 0 ? "The pipe was idle at this point" : null);
        }
    }

    // --- WINDOW STATISTICS (min / mean / max / spread + duty + steady + histogram) ------

    private static void statistics(GuiGraphics g, Font font, PduRect r, PowerReadings.Meter m,
                                   TimeSeriesStore store, PowerHover hover) {
        PduRect body = PowerArt.cardTitled(g, font, r, "WINDOW STATISTICS",
                store == null ? "" : store.getSampleCount() + " samples", -10502273);
        // Needs at least 16 pixels and 2 samples; otherwise a placeholder is shown if 10 pixels
        // fit.
        if (body.h() < 16 || store == null || store.getSampleCount() < 2) {
            if (body.h() >= 10)
                g.drawString(font, "Gathering samples", body.x(), body.y() + 2, -11116436, false);
            return;
        }
        float[] data = store.getData();
        float min = store.getMin(), max = store.getMax(), avg = store.getAverage(), dev = store.getStdDev();
        int live = 0;
        // Duty is the share of samples strictly above zero. For example, 150 live of 200 gives
        // 75%.
        for (float v : data) if (v > 0) live++;
        float duty = live * 100f / Math.max(1, data.length);
        // Steadiness: how little the rate wanders around its own mean (1 - CoV, clamped).
        float steady = avg <= 0 ? 0 : Mth.clamp(100 * (1 - Math.min(1, dev / avg)), 0, 100);

        // Two columns when there is room: the distribution bars belong on the right of the
        // aggregates they summarise.
        boolean twoCol = body.w() >= 240;
        // In two columns each half gives up 4 pixels for the gutter; the right column starts 8
        // pixels after the left one.
        int colW = twoCol ? body.w() / 2 - 4 : body.w();
        int x = body.x(), yy = body.y();
        // Each stat call returns the next row's y. The fourth row needs 44 pixels, hence the 46
        // check.
        yy = stat(g, font, x, yy, colW, "min", PowerFmt.compact(min) + " mB/t");
        yy = stat(g, font, x, yy, colW, "mean", PowerFmt.compact(avg) + " mB/t");
        yy = stat(g, font, x, yy, colW, "max", PowerFmt.compact(max) + " mB/t");
        if (body.h() >= 46)
            stat(g, font, x, yy, colW, "spread", "\u00b1" + PowerFmt.compact(dev));

        if (twoCol) {
            int cx = body.x() + colW + 8;
            int cw = body.right() - cx;
            int cy = body.y();
            g.drawString(font, "duty", cx, cy, -11116436, false);
            String dv = PowerFmt.pct0(duty);
            g.drawString(font, dv, body.right() - font.width(dv), cy, -1775121, false);
            PowerArt.bar(g, cx, cy + 10, cw, 4, duty / 100f,
                    duty > 66 ? -10502273 : duty > 20 ? -2513855 : -3187638);
            cy += 18;
            g.drawString(font, "steady", cx, cy, -11116436, false);
            String st = PowerFmt.pct0(steady);
            g.drawString(font, st, body.right() - font.width(st), cy, -1775121, false);
            // The steady bar's tint comes from the unsteadiness, one minus the steady fraction.
            PowerArt.bar(g, cx, cy + 10, cw, 4, steady / 100f, PowerArt.loadTint(1 - steady / 100f));
            cy += 18;
            // The histogram fills what remains below the two bars, and only if at least 16 pixels
            // are left.
            if (body.bottom() - cy >= 16)
                histogram(g, new PduRect(cx, cy, cw, body.bottom() - cy), data, max,
                        m.known() ? FluidPalette.colorForFluidId(m.fluidId()) : -10835498);
            // The distribution tip exists only in the two-column form, where those bars are drawn.
            hover.tip(cx, body.y() - 2, cw, body.h() + 2, new String[]{
                    "Distribution", "Duty: the pipe carried something in " + PowerFmt.pct0(duty)
                            + " of the recorded window",
                    "Steady: how little the rate wandered around its own mean",
                    "The bars underneath are how often each rate occurred \u2014 one tall bar is a"
                            + " steady pipe, two bars is a stop-start one"});
        }
    }

    /**
     * Draws the label left-aligned and the value right-aligned within colW, and returns y+11 so
     * rows chain.
     */
    private static int stat(GuiGraphics g, Font font, int x, int y, int colW,
                            String label, String value) {
        g.drawString(font, label, x, y, -11116436, false);
        g.drawString(font, value, x + colW - font.width(value), y, -1775121, false);
        return y + 11;
    }

    /** The rate DISTRIBUTION as a tiny bar histogram across the card's inner area. */
    private static void histogram(GuiGraphics g, PduRect r, float[] data, float max, int fluid) {
        // One bin per 5 pixels, held to 4..16.
        int bins = Math.max(4, Math.min(16, r.w() / 5));
        int[] count = new int[bins];
        // A tiny floor on the span avoids dividing by zero when every sample is zero; peak starts
        // at 1 for the same reason.
        float span = Math.max(1e-4f, max);
        int peak = 1;
        for (float v : data) {
            // The value is scaled to bins-1 and truncated, so only samples at the maximum fill the
            // top bin and negatives clamp to bin 0. For example, 8 bins with a max of 40 put 20 in
            // bin 3.
            int b = Mth.clamp((int) (v / span * (bins - 1)), 0, bins - 1);
            count[b]++;
            peak = Math.max(peak, count[b]);
        }
        g.fill(r.x(), r.y(), r.right(), r.bottom(), -15591909);
        // The bar width is integer, so any remainder of the width stays empty at the right.
        int bw = Math.max(1, r.w() / bins);
        for (int i = 0; i < bins; i++) {
            // Bar heights are relative to the tallest bin, which fills the inner height.
            int bh = Math.round((r.h() - 2) * count[i] / (float) peak);
            if (bh <= 0) continue;
            int bx = r.x() + i * bw;
            // Bars are one pixel narrower than their slot, leaving a separating gap, but never
            // under 1.
            g.fillGradient(bx, r.bottom() - 1 - bh, bx + Math.max(1, bw - 1), r.bottom() - 1,
                    PowerArt.alpha(fluid, 0xee), PowerArt.alpha(fluid, 0x60));
        }
        PduTheme.outline(g, r.x(), r.y(), r.w(), r.h(), PowerArt.alpha(-13748414, 0xcc));
    }

    // --- diagnosis: status dot + one-line reading ----------------------------------------

    private static void diagnosis(GuiGraphics g, Font font, int x, int y, int w,
                                  PowerReadings.Meter m, FlowMeterBE be) {
        boolean armed = be != null && be.isTriggerEnabled();
        // Colour priority: emitting redstone, then flowing, then idle.
        int col = be != null && be.getEmittedRedstone() > 0 ? -5206970
                : m.flowing() ? -10502273 : -11116436;
        g.fill(x, y + 2, x + 3, y + 8, col);
        String text;
        if (!m.flowing()) {
            text = armed ? "Idle \u00b7 redstone armed " + triggerText(be)
                    : "Idle \u2014 nothing is moving through this segment";
        } else {
            text = "Carrying " + (m.known() ? m.fluidName() : "fluid") + " at "
                    + PowerFmt.mbt(m.rate()) + " \u00b7 "
                    + PowerFmt.compact(m.bucketsPerMinute()) + " B/min";
            if (armed) text += " \u00b7 alarm " + triggerText(be);
        }
        // The text starts 7 pixels in, after the 3-pixel dot, and is trimmed to the remaining
        // width.
        g.drawString(font, fit(font, text, w - 8), x + 7, y + 1, col, false);
    }

    private static String fit(Font f, String s, int w) {
        if (f.width(s) <= w) return s;
        while (s.length() > 3 && f.width(s + "\u2026") > w) s = s.substring(0, s.length() - 1);
        return s + "\u2026";
    }

    private static FlowMeterBE liveMeter(BlockPos pos) {
        if (pos == null) return null;
        Minecraft mc = Minecraft.getInstance();
        // The isLoaded check comes before the block-entity query, so an unloaded chunk yields
        // null. The pattern match also returns null for any other block entity at that position.
        if (mc == null || mc.level == null || !mc.level.isLoaded(pos)) return null;
        return mc.level.getBlockEntity(pos) instanceof FlowMeterBE be ? be : null;
    }
}

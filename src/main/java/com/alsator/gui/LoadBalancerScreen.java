/*
 * Draws a control panel for one load balancer block entity and lets the player edit this screen's
 * own settings instance for it. Each frame, render clears the hit list and eases the displayed
 * values toward live readings. It then draws the header, diagram, split card, limits card and
 * footer, and each draw step registers its clickable rectangles as Hit records. The mouse handlers
 * find the clicked Hit, change the settings and send the whole settings object through push; a
 * drag sends nothing until the mouse is released or the screen closes. Because render rebuilds the
 * hits, input always acts on the regions from the most recent frame.
 */
package com.alsator.gui;

import com.alsator.blockentity.LoadBalancerBE;
import com.alsator.blockentity.LoadBalancerSettings;
import com.alsator.gui.pdu.Ease;
import com.alsator.gui.pdu.PduCard;
import com.alsator.gui.pdu.PduChip;
import com.alsator.gui.pdu.PduGauge;
import com.alsator.gui.pdu.PduRect;
import com.alsator.gui.pdu.PduSegmented;
import com.alsator.gui.pdu.PduTheme;
import com.alsator.network.LoadBalancerConfigPacket;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The Load Balancer control panel: a live source->split->branches diagram with animated dashed legs,
 * plus a split slider with presets and the limit controls.
 * Every edit sends the full settings in one packet.
 */
public class LoadBalancerScreen extends Screen {

    /**
     * These sizes are the largest the panel can be; init shrinks the panel to fit the window with
     * 8 pixels of margin on each side.
     */
    private static final int PANEL_W = 424;
    private static final int PANEL_H = 268;
    private static final int HEADER_H = 24;
    private static final int FOOTER_H = 18;
    private static final int DIAGRAM_H = 112;
    private static final int NODE_H = 36;
    private static final int LEG = 30;
    private static final int SRC_W = 104;
    private static final int SPLIT_W = 84;
    private static final int BRANCH_W = 116;
    private static final int SPLIT_BAR_H = 12;
    private static final int BAND_BAR_H = 8;

    /**
     * Action codes stored in each Hit, which mouseClicked switches on; Hit.value carries the
     * argument for that action, such as a preset percent, the enable flag to set or a stepper
     * delta.
     */
    private static final int ACT_PRESET = 1;
    private static final int ACT_SHARING = 2;
    private static final int ACT_LIMIT_MODE = 3;
    private static final int ACT_ENABLED = 4;
    private static final int ACT_MIN_RPM = 5;
    private static final int ACT_MAX_RPM = 6;
    private static final int ACT_SPLIT_BAR = 7;
    private static final int ACT_BAND_BAR = 8;

    /**
     * Read live every frame for readings and state, and used for its block position when sending.
     */
    private final LoadBalancerBE balancer;
    private final Screen returnScreen;
    /**
     * Edited by input and sent whole by push; built in the constructor from the saved form of the
     * block entity's settings.
     */
    private final LoadBalancerSettings settings;

    private final PduSegmented sharingSeg = new PduSegmented("Strict", "Elastic");
    private final PduSegmented bandSeg = new PduSegmented("%", "SU");

    /**
     * init sets the first four rectangles; the draw methods set splitBar and bandBar each frame,
     * so mouse mapping uses the geometry that was drawn last.
     */
    private PduRect panel = new PduRect(0, 0, 0, 0);
    private PduRect diagram = new PduRect(0, 0, 0, 0);
    private PduRect splitCard = new PduRect(0, 0, 0, 0);
    private PduRect limitsCard = new PduRect(0, 0, 0, 0);
    private PduRect splitBar = new PduRect(0, 0, 0, 0);
    private PduRect bandBar = new PduRect(0, 0, 0, 0);

    /**
     * Clickable regions rebuilt on every render; mouseClicked tests them in insertion order and
     * acts only on the first match.
     */
    private final List<Hit> hits = new ArrayList<>();

    /** 0 none, 1 split bar, 2 band lower, 3 band upper. */
    private int dragging;
    /** True while a drag currently holds changes that the mouse release must send. */
    private boolean dragDirty;
    /** Band range frozen at the start of a band drag. */
    private float dragSpan;

    // Eased display values: render interpolates them toward their targets.
    private float shownLeftPct = -1f;
    /**
     * The -1 starting share above marks the first frame, when ease copies every target directly
     * instead of sliding up from zero.
     */
    private float shownLeftLoad, shownRightLoad, shownStress;

    public LoadBalancerScreen(LoadBalancerBE balancer) {
        this(balancer, null);
    }

    /**
     * @param returnScreen screen opened again on close; null closes normally
     */
    public LoadBalancerScreen(LoadBalancerBE balancer, Screen returnScreen) {
        super(Component.translatable("block.create_stats.load_balancer"));
        this.balancer = balancer;
        this.returnScreen = returnScreen;
        // Builds a separate settings instance from the block entity's saved settings, so edits
        // change this instance and reach the server only through push.
        this.settings = LoadBalancerSettings.load(balancer.getSettings().save());
    }

    @Override
    protected void init() {
        // Example: a 400x300 window gives w = min(424, 384) = 384 and h = min(268, 284) = 268,
        // placing the panel at x 8, y 16.
        int w = Math.min(PANEL_W, width - 16), h = Math.min(PANEL_H, height - 16);
        panel = new PduRect((width - w) / 2, (height - h) / 2, w, h);
        diagram = new PduRect(panel.x() + 8, panel.y() + HEADER_H + 8, w - 16, DIAGRAM_H);
        // The cards start 8 pixels below the diagram and end 8 above the footer; at full size the
        // diagram spans panel top+32 to top+144, so cy is top+152, ch is 268-18-8-152 = 90, and
        // each card is (408-8)/2 = 200 wide.
        int cy = diagram.bottom() + 8;
        int ch = panel.bottom() - FOOTER_H - 8 - cy;
        int cardW = (diagram.w() - 8) / 2;
        splitCard = new PduRect(diagram.x(), cy, cardW, ch);
        limitsCard = new PduRect(diagram.x() + cardW + 8, cy, cardW, ch);
    }

    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float pt) {
        // no default background: render draws its own translucent overlay
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        // Every draw method appends the regions it draws, so the list must be emptied first or
        // regions from earlier frames would pile up.
        hits.clear();
        ease(pt);
        // Dims the whole window in place of the default background, which renderBackground leaves
        // empty.
        g.fill(0, 0, width, height, 0xB8000000);
        g.fill(panel.x(), panel.y(), panel.right(), panel.bottom(), 0xFF12161B);
        PduTheme.outline(g, panel.x(), panel.y(), panel.w(), panel.h(), 0xFF2E3742);

        drawHeader(g);
        drawDiagram(g);
        drawSplitCard(g, mx, my);
        drawLimitsCard(g, mx, my);
        drawFooter(g, mx, my);
        super.render(g, mx, my, pt);
    }

    private void ease(float pt) {
        float targetLeft = settings.getLeftSharePct();
        // On the first frame all values snap to their targets, so the panel does not animate in
        // from the sentinel or from zero.
        if (shownLeftPct < 0f) {
            shownLeftPct = targetLeft;
            shownLeftLoad = branchLoad(true);
            shownRightLoad = branchLoad(false);
            shownStress = balancer.getLastStressPercent();
            return;
        }
        // While the split bar is dragged the knob follows the setting directly; otherwise it eases
        // at 0.35, faster than the 0.22 used for loads and stress.
        shownLeftPct = dragging == 1 ? targetLeft : Ease.ease(shownLeftPct, targetLeft, 0.35f, pt);
        shownLeftLoad = Ease.ease(shownLeftLoad, branchLoad(true), 0.22f, pt);
        shownRightLoad = Ease.ease(shownRightLoad, branchLoad(false), 0.22f, pt);
        shownStress = Ease.ease(shownStress, balancer.getLastStressPercent(), 0.22f, pt);
    }

    private void drawHeader(GuiGraphics g) {
        int x = panel.x(), y = panel.y();
        g.fill(x + 1, y + 1, panel.right() - 1, y + HEADER_H, 0xFF1A1F26);
        g.fill(x + 1, y + HEADER_H - 1, panel.right() - 1, y + HEADER_H, 0xFF2E3742);
        g.drawString(font, "LOAD BALANCER", x + 10, y + 8, 0xFFE4E9EF, false);

        // The reported state sets both the chip text and its colour; the stress text is
        // right-aligned just left of the chip, with an 8 pixel gap.
        LoadBalancerBE.ReportedState state = balancer.getReportedState();
        String chip = stateLabel(state);
        int cw = PduChip.width(font, chip);
        PduChip.draw(g, font, panel.right() - 10 - cw, y + 6, chip,
                severityColour(state.severity()), false, false);
        // Uses the eased stress, so the figure slides rather than jumps; Locale.ROOT keeps the
        // number format the same whatever the player's locale is.
        String stress = String.format(java.util.Locale.ROOT, "%.0f%% load", shownStress);
        g.drawString(font, stress, panel.right() - 10 - cw - 8 - font.width(stress),
                y + 8, 0xFF8A96A4, false);
    }

    /** Footer: the state hint on the left, the enable toggle on the right. */
    private void drawFooter(GuiGraphics g, int mx, int my) {
        // The footer fills the last FOOTER_H pixels, inset one pixel from the panel outline.
        int top = panel.bottom() - FOOTER_H;
        g.fill(panel.x() + 1, top, panel.right() - 1, panel.bottom() - 1, 0xFF1A1F26);
        g.fill(panel.x() + 1, top, panel.right() - 1, top + 1, 0xFF2E3742);

        LoadBalancerBE.ReportedState state = balancer.getReportedState();
        String hint = Component.translatable(state.hintKey()).getString();
        String enabledText = settings.isEnabled() ? "Enabled" : "Disabled";
        int cw = PduChip.width(font, enabledText);
        int cx = panel.right() - 10 - cw;
        // The hint is trimmed to the space between the left margin and the toggle chip; the OK
        // state uses the neutral text colour and other severities use their own colour.
        g.drawString(font, trim(hint, cx - panel.x() - 20), panel.x() + 10, top + 5,
                state.severity() == LoadBalancerBE.Severity.OK ? 0xFF8A96A4 : severityColour(state.severity()),
                false);

        PduRect toggle = new PduRect(cx, top + 3, cw, 11);
        PduChip.draw(g, font, toggle.x(), toggle.y(), enabledText,
                settings.isEnabled() ? 0xFF5FBF7F : 0xFF56606C, toggle.contains(mx, my), false);
        // The Hit value is the state to set on click: 0 while enabled and 1 while disabled, so
        // each click flips it.
        hits.add(new Hit(toggle, ACT_ENABLED, settings.isEnabled() ? 0 : 1));
    }

    // ----- The diagram: source -> split -> two branches, joined by animated dashed legs. -----

    private void drawDiagram(GuiGraphics g) {
        PduTheme.panel(g, diagram.x(), diagram.y(), diagram.w(), diagram.h());
        // Source and split sit at the vertical middle of the inset area; the split starts
        // SRC_W+LEG = 134 pixels right of the source, and the branches are flush with the inset's
        // right edge.
        PduRect inset = diagram.inset(10);
        int midY = inset.centerY();

        int srcX = inset.x();
        int splitX = inset.x() + SRC_W + LEG;
        int branchX = inset.right() - BRANCH_W;
        int srcY = midY - NODE_H / 2;
        int leftY = inset.y();
        // The left branch sits at the top of the inset and the right branch at the bottom, each
        // NODE_H tall.
        int rightY = inset.bottom() - NODE_H;

        int stateColour = severityColour(balancer.getReportedState().severity());
        boolean hasLeft = balancer.isLeftBranchAttached();
        boolean hasRight = balancer.isRightBranchAttached();
        float src = balancer.getSourceSpeed();
        // A detached branch gets speed 0, so its legs draw only the still base line, with no
        // moving dashes.
        float leftSpeed = hasLeft ? balancer.getTransmittedSpeedLeft() : 0f;
        float rightSpeed = hasRight ? balancer.getTransmittedSpeedRight() : 0f;
        int leftColour = hasLeft ? 0xFF5FBF7F : 0xFFD9A441;
        int rightColour = hasRight ? 0xFF5FBF7F : 0xFFD9A441;

        // vx is the x of the vertical lane, half a leg past the split's right edge; the split's
        // output runs to it, then vertical legs go up and down to the centre lines of the two
        // branches.
        int vx = splitX + SPLIT_W + LEG / 2;
        legH(g, srcX + SRC_W, splitX, midY, stateColour, src);
        legH(g, splitX + SPLIT_W, vx, midY, stateColour, src);
        // Vertical legs from the split lane to each branch, coloured by whether the branch is attached.
        legV(g, vx, leftY + NODE_H / 2, midY, leftColour, leftSpeed);
        legV(g, vx, midY, rightY + NODE_H / 2, rightColour, rightSpeed);
        legH(g, vx, branchX, leftY + NODE_H / 2, leftColour, leftSpeed);
        legH(g, vx, branchX, rightY + NODE_H / 2, rightColour, rightSpeed);

        // The -1 bar argument for source and split selects the layout with two text lines and no
        // gauge.
        node(g, new PduRect(srcX, srcY, SRC_W, NODE_H), "Source",
                String.format(java.util.Locale.ROOT, "%.0f RPM", src),
                String.format(java.util.Locale.ROOT, "%.0f SU base", balancer.getLastBaseStressSU()),
                0xFF5AA9D6, -1f);
        node(g, new PduRect(splitX, srcY, SPLIT_W, NODE_H), "Split",
                String.format(java.util.Locale.ROOT, "%.0f / %.0f", settings.getLeftSharePct(), settings.getRightSharePct()),
                splitRuntimeText(), stateColour, -1f);
        // Branch nodes pass their eased load fraction, so node moves the SU text into the title
        // row and draws a load gauge underneath.
        node(g, new PduRect(branchX, leftY, BRANCH_W, NODE_H), "Left",
                String.format(java.util.Locale.ROOT, "%.0f RPM  x%.2f", leftSpeed,
                        balancer.getCurrentModifierLeft()),
                hasLeft ? String.format(java.util.Locale.ROOT, "%.0f/%.0f SU",
                        balancer.getLastLeftStressSU(), balancer.getLastLeftBudgetSU()) : "no branch",
                leftColour, shownLeftLoad);
        node(g, new PduRect(branchX, rightY, BRANCH_W, NODE_H), "Right",
                String.format(java.util.Locale.ROOT, "%.0f RPM  x%.2f", rightSpeed,
                        balancer.getCurrentModifierRight()),
                hasRight ? String.format(java.util.Locale.ROOT, "%.0f/%.0f SU",
                        balancer.getLastRightStressSU(), balancer.getLastRightBudgetSU()) : "no branch",
                rightColour, shownRightLoad);
    }

    private void node(GuiGraphics g, PduRect r, String title, String l1, String l2, int accent, float bar) {
        PduTheme.panel(g, r.x(), r.y(), r.w(), r.h());
        // The accent colour marks the node as a 2-pixel strip along its left edge.
        g.fill(r.x(), r.y(), r.x() + 2, r.bottom(), accent);
        PduCard.drawHeading(g, font, title, r.x() + 7, r.y() + 4);
        g.drawString(font, trim(l1, r.w() - 14), r.x() + 7, r.y() + 15, 0xFFE4E9EF, false);
        // A bar of 0 or more moves l2 beside the title, which frees the bottom for a 5-pixel
        // gauge; a negative bar keeps l2 as a third text line, trimmed to the node's width.
        if (bar >= 0) {
            g.drawString(font, l2, r.right() - 7 - font.width(l2), r.y() + 4, 0xFF8A96A4, false);
            PduGauge.drawHorizontal(g, r.x() + 7, r.bottom() - 10, r.w() - 14, 5, bar, -1f,
                    loadColour(bar, accent));
        } else {
            g.drawString(font, trim(l2, r.w() - 14), r.x() + 7, r.y() + 25, 0xFF8A96A4, false);
        }
    }

    private void legH(GuiGraphics g, int x1, int x2, int y, int colour, float speed) {
        // A leg with no length, or with its ends reversed, draws nothing.
        if (x2 <= x1) return;
        // The base line is always drawn, but the dashes only appear when speed is positive, so a
        // zero or negative speed shows a still line.
        g.fill(x1, y, x2, y + 1, 0xFF2E3742);
        if (speed <= 0) return;
        int phase = dashPhase(speed);
        // A pixel lights when its offset minus the phase falls in the first 3 of every 8, giving
        // 3-pixel dashes with 5-pixel gaps; each step of the phase moves every dash one pixel.
        // Example: with phase 2, offsets 2, 3 and 4 light, then 10, 11 and 12.
        for (int x = x1; x < x2; x++) {
            if (Math.floorMod(x - x1 - phase, 8) < 3) g.fill(x, y, x + 1, y + 1, colour);
        }
    }

    private void legV(GuiGraphics g, int x, int y1, int y2, int colour, float speed) {
        // The endpoints may arrive in either order, so they are sorted, and the dashes always
        // count from the top using the same rule as legH.
        int top = Math.min(y1, y2), bottom = Math.max(y1, y2);
        if (bottom <= top) return;
        g.fill(x, top, x + 1, bottom, 0xFF2E3742);
        if (speed <= 0) return;
        int phase = dashPhase(speed);
        for (int y = top; y < bottom; y++) {
            if (Math.floorMod(y - top - phase, 8) < 3) g.fill(x, y, x + 1, y + 1, colour);
        }
    }

    private int dashPhase(float speed) {
        // With reduced motion the phase stays at 0, so the dashes stand still.
        if (Ease.reduceMotion()) return 0;
        // The dash rate in steps per second is 6 plus a quarter of the absolute speed, capped at
        // 46 from 160 RPM up; at 64 RPM it is 6+16 = 22. Wall-clock time times this rate, modulo
        // 8, gives one of 8 phases.
        float tps = 6f + Math.min(40f, Math.abs(speed) / 4f);
        return (int) ((System.currentTimeMillis() * (double) tps / 1000.0) % 8.0);
    }

    // ----- Split card: a proportional bar you drag, plus preset chips for quarter splits. -----

    private void drawSplitCard(GuiGraphics g, int mx, int my) {
        // PduCard.draw returns the content area inside the card frame, and everything below is
        // laid out from it.
        PduRect body = PduCard.draw(g, font, splitCard, "Split");

        int y = body.y() + 2;
        splitBar = new PduRect(body.x(), y, body.w(), SPLIT_BAR_H);
        // The knob uses the eased share, so it slides between values; for example, a 184-wide body
        // at 25% puts the knob 46 pixels in.
        int knob = body.x() + Math.round(body.w() * shownLeftPct / 100f);
        g.fill(splitBar.x(), splitBar.y(), splitBar.right(), splitBar.bottom(), 0xFF12161B);
        // Left share green, right share blue.
        g.fill(splitBar.x() + 1, splitBar.y() + 1, knob, splitBar.bottom() - 1, PduTheme.withAlpha(0xFF5FBF7F, 0xCC));
        g.fill(knob, splitBar.y() + 1, splitBar.right() - 1, splitBar.bottom() - 1, PduTheme.withAlpha(0xFF5AA9D6, 0xCC));
        PduTheme.outline(g, splitBar.x(), splitBar.y(), splitBar.w(), splitBar.h(),
                splitBar.contains(mx, my) ? 0xFF3D4855 : 0xFF2E3742);
        // The knob is 3 pixels wide around its x and reaches 2 pixels above and below the bar.
        g.fill(knob - 1, splitBar.y() - 2, knob + 2, splitBar.bottom() + 2, 0xFFB08C46);
        g.drawString(font, String.format(java.util.Locale.ROOT, "L %.0f%%", settings.getLeftSharePct()),
                splitBar.x() + 3, splitBar.y() + 2, 0xFFE4E9EF, false);
        String r = String.format(java.util.Locale.ROOT, "R %.0f%%", settings.getRightSharePct());
        g.drawString(font, r, splitBar.right() - 3 - font.width(r), splitBar.y() + 2, 0xFFE4E9EF, false);
        // The whole bar is one Hit; applySplitFromMouse later maps the click's x to a share.
        hits.add(new Hit(splitBar, ACT_SPLIT_BAR, 0));

        // Quarter presets: 25/75, 50/50 and 75/25.
        y += SPLIT_BAR_H + 8;
        int px = body.x();
        // Each chip's Hit value is its left percent, which mouseClicked writes directly; the chips
        // run left to right with 4-pixel gaps.
        for (int pct : new int[]{25, 50, 75}) {
            String label = pct + "/" + (100 - pct);
            PduRect chip = new PduRect(px, y, PduChip.width(font, label), 11);
            PduChip.draw(g, font, chip.x(), chip.y(), label, 0xFFB08C46, chip.contains(mx, my), false);
            hits.add(new Hit(chip, ACT_PRESET, pct));
            px += chip.w() + 4;
        }

        // Sharing mode selector.
        y += 11 + 8;
        g.drawString(font, "Sharing", body.x(), y + 3, 0xFF8A96A4, false);
        // Index 1 is Elastic and 0 is Strict, matching the constructor order and the mapping in
        // mouseClicked.
        sharingSeg.setSelected(settings.getSharingMode() == LoadBalancerSettings.SharingMode.ELASTIC ? 1 : 0);
        sharingSeg.draw(g, font, body.x() + 46, y, 14, mx, my);
        // One Hit covers the whole segmented control; on a click, mouseClicked asks the control
        // which segment lies under the mouse.
        hits.add(new Hit(new PduRect(body.x() + 46, y, sharingSeg.width(font), 14), ACT_SHARING, 0));
    }

    // ----- Limits card: the stress band and the RPM limits. -----

    private void drawLimitsCard(GuiGraphics g, int mx, int my) {
        PduRect body = PduCard.draw(g, font, limitsCard, "Limits");

        int y = body.y() + 2;
        boolean percent = settings.getLimitMode() == LoadBalancerSettings.LimitMode.PERCENTAGE;
        g.drawString(font, "Band", body.x(), y + 3, 0xFF8A96A4, false);
        // Index 0 is the percent segment and 1 the SU segment, matching bandSeg's constructor
        // order.
        bandSeg.setSelected(percent ? 0 : 1);
        bandSeg.draw(g, font, body.x() + 34, y, 14, mx, my);
        hits.add(new Hit(new PduRect(body.x() + 34, y, bandSeg.width(font), 14), ACT_LIMIT_MODE, 0));
        String range = percent
                ? String.format(java.util.Locale.ROOT, "%.0f - %.0f%%", settings.getLowerBound(), settings.getUpperBound())
                : String.format(java.util.Locale.ROOT, "%.0f - %.0f SU", settings.getLowerBound(), settings.getUpperBound());
        g.drawString(font, range, body.right() - font.width(range), y + 3, 0xFFE4E9EF, false);

        // Band bar: a drag moves whichever bound is nearer to the click; the marker shows current stress.
        y += 14 + 6;
        bandBar = new PduRect(body.x(), y, body.w(), BAND_BAR_H);
        // Bounds and stress are placed as fractions of the active span; in percent mode the span
        // is 100, so a 20-80 band covers 20% to 80% of the bar width.
        float span = activeBandSpan();
        g.fill(bandBar.x(), bandBar.y(), bandBar.right(), bandBar.bottom(), 0xFF12161B);
        int lx = bandBar.x() + Math.round(bandBar.w() * settings.getLowerBound() / span);
        int ux = bandBar.x() + Math.round(bandBar.w() * settings.getUpperBound() / span);
        g.fill(lx, bandBar.y() + 1, ux, bandBar.bottom() - 1, PduTheme.withAlpha(0xFFB08C46, 0x66));
        // Only the stress marker is clamped to the bar, so a reading beyond the span stops at the
        // bar's edge.
        int sx = bandBar.x() + Math.round(bandBar.w() * Mth.clamp(currentAgainstBand() / span, 0f, 1f));
        g.fill(sx, bandBar.y() - 2, sx + 1, bandBar.bottom() + 2,
                severityColour(balancer.getReportedState().severity()));
        PduTheme.outline(g, bandBar.x(), bandBar.y(), bandBar.w(), bandBar.h(),
                bandBar.contains(mx, my) ? 0xFF3D4855 : 0xFF2E3742);
        hits.add(new Hit(bandBar, ACT_BAND_BAR, 0));

        // Min/max RPM steppers: the left half steps down, the right half steps up.
        y += BAND_BAR_H + 8;
        // The min stepper is 74 wide, and the max stepper starts 84 pixels in and takes the rest
        // of the width.
        drawStepper(g, body.x(), y, 74, "Min RPM", settings.getMinimumRPM(), ACT_MIN_RPM, mx, my);
        drawStepper(g, body.x() + 84, y, body.w() - 84, "Max RPM", settings.getMaximumRPM(), ACT_MAX_RPM, mx, my);
    }

    private void drawStepper(GuiGraphics g, int x, int y, int width, String label, float value,
                             int action, int mx, int my) {
        // The width is split into two halves, and the plus half takes the extra pixel when the
        // width is odd; for example, 75 gives 37 and 38.
        PduRect minus = new PduRect(x, y, width / 2, 10);
        PduRect plus = new PduRect(x + width / 2, y, width - width / 2, 10);
        boolean hot = minus.contains(mx, my) || plus.contains(mx, my);
        g.drawString(font, label, x, y + 2, hot ? 0xFFE4E9EF : 0xFF8A96A4, false);
        String v = String.format(java.util.Locale.ROOT, "%.0f", value);
        g.drawString(font, v, x + width - font.width(v), y + 2, 0xFFE4E9EF, false);
        if (minus.contains(mx, my)) g.drawString(font, "-", x + font.width(label) + 4, y + 2, 0xFFB08C46, false);
        if (plus.contains(mx, my)) g.drawString(font, "+", x + width - font.width(v) - 8, y + 2, 0xFFB08C46, false);
        // Both halves share one action, with deltas -8 and +8, so each click moves the limit by 8
        // RPM.
        hits.add(new Hit(minus, action, -8));
        hits.add(new Hit(plus, action, 8));
    }

    // ----- Input: edit the local settings, then send them. -----

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Only the left button is handled here; other buttons go to the base Screen.
        if (button != 0) return super.mouseClicked(mx, my, button);
        // The first Hit containing the click wins and the click is consumed, even when that action
        // changes nothing.
        for (Hit h : hits) {
            if (!h.bounds().contains(mx, my)) continue;
            switch (h.action()) {
                case ACT_PRESET -> { settings.setLeftSharePct(h.value()); push(); }
                case ACT_SHARING -> {
                    int i = sharingSeg.segmentAt(mx, my);
                    if (i >= 0) {
                        settings.setSharingMode(i == 1 ? LoadBalancerSettings.SharingMode.ELASTIC
                                : LoadBalancerSettings.SharingMode.STRICT);
                        push();
                    }
                }
                case ACT_LIMIT_MODE -> {
                    int i = bandSeg.segmentAt(mx, my);
                    // cycleLimitMode runs only when the clicked segment differs from the current
                    // mode, so clicking the side already selected sends nothing.
                    if (i >= 0 && (i == 0) != (settings.getLimitMode() == LoadBalancerSettings.LimitMode.PERCENTAGE)) {
                        settings.cycleLimitMode();
                        push();
                    }
                }
                case ACT_ENABLED -> { settings.setEnabled(h.value() != 0); push(); }
                // The stepper adds its delta of -8 or +8 to the current value; no range check
                // happens here, and the raw sum goes to the setter.
                case ACT_MIN_RPM -> { settings.setMinimumRPM(settings.getMinimumRPM() + h.value()); push(); }
                case ACT_MAX_RPM -> { settings.setMaximumRPM(settings.getMaximumRPM() + h.value()); push(); }
                // Starting a split drag applies the click position at once, but the packet waits
                // until release.
                case ACT_SPLIT_BAR -> { dragging = 1; applySplitFromMouse(mx); }
                case ACT_BAND_BAR -> {
                    // The span is frozen before any bound moves, so in SU mode dragging the upper
                    // bound past the capacity does not rescale the bar under the cursor.
                    dragSpan = bandSpan();
                    float value = valueAtBand(mx);
                    // The nearer bound is dragged, and the lower bound wins a tie; for example,
                    // with a 20-80 band a click at 50 is 30 from each, so the lower bound moves.
                    dragging = Math.abs(value - settings.getLowerBound())
                            <= Math.abs(value - settings.getUpperBound()) ? 2 : 3;
                    applyBandFromMouse(mx);
                }
                default -> {}
            }
            return true;
        }
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double ddx, double ddy) {
        // Each drag movement only edits the settings and marks them dirty; nothing is sent per
        // movement.
        if (dragging == 1) { applySplitFromMouse(mx); return true; }
        if (dragging == 2 || dragging == 3) { applyBandFromMouse(mx); return true; }
        return super.mouseDragged(mx, my, button, ddx, ddy);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        // Any release that ends a drag clears the drag mode and the frozen span, and sends once if
        // the drag changed anything.
        if (dragging != 0) {
            dragging = 0;
            dragSpan = 0f;
            if (dragDirty) { dragDirty = false; push(); }
            return true;
        }
        return super.mouseReleased(mx, my, button);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double scrollX, double scrollY) {
        // Each scroll step moves the left share by 1 in the wheel's direction and sends at once; a
        // scrollY of 0 adds 0 but still sends.
        if (splitBar.contains(mx, my)) {
            settings.setLeftSharePct(settings.getLeftSharePct() + (float) Math.signum(scrollY));
            push();
            return true;
        }
        return super.mouseScrolled(mx, my, scrollX, scrollY);
    }

    /** Maps the mouse x to a whole left-share percentage. */
    private void applySplitFromMouse(double mx) {
        // Math.max(1, w) avoids dividing by zero on a zero-width bar. Example: a bar at x 100 and
        // 200 wide, with the mouse at 150, gives 25.
        float pct = (float) (mx - splitBar.x()) / Math.max(1, splitBar.w()) * 100f;
        settings.setLeftSharePct(Math.round(Mth.clamp(pct, 0f, 100f)));
        dragDirty = true;
    }

    private void applyBandFromMouse(double mx) {
        float value = valueAtBand(mx);
        // Drag mode 2 moves the lower bound and any other mode the upper bound; this runs only
        // while the drag mode is 2 or 3.
        if (dragging == 2) settings.setLowerBound(value);
        else settings.setUpperBound(value);
        dragDirty = true;
    }

    /** Maps the mouse x to a band value rounded to whole units. */
    private float valueAtBand(double mx) {
        // Example: in SU mode with span 256 and a 200-wide bar, a mouse 50 pixels in gives frac
        // 0.25 and value 64.
        float frac = Mth.clamp((float) (mx - bandBar.x()) / Math.max(1, bandBar.w()), 0f, 1f);
        return Math.round(frac * activeBandSpan());
    }

    /** The span frozen at drag start while a bound is dragged, otherwise the live span. */
    private float activeBandSpan() {
        // The frozen span needs both a bound drag and a positive dragSpan; release resets dragSpan
        // to 0.
        return (dragging == 2 || dragging == 3) && dragSpan > 0f ? dragSpan : bandSpan();
    }

    /** 100 in percentage mode; otherwise the largest of 64 SU, the capacity and the upper bound. */
    private float bandSpan() {
        if (settings.getLimitMode() == LoadBalancerSettings.LimitMode.PERCENTAGE) return 100f;
        // Example: capacity 512 and an upper bound of 300 give a span of 512, while capacity 0
        // with a bound of 10 still gives 64, so the bar keeps a usable scale.
        return Math.max(64f, Math.max(balancer.getLastCapacitySU(), settings.getUpperBound()));
    }

    private float currentAgainstBand() {
        // Percent mode compares against the eased stress percent; SU mode uses the raw last stress
        // reading.
        if (settings.getLimitMode() == LoadBalancerSettings.LimitMode.PERCENTAGE) return shownStress;
        return balancer.getLastStressSU();
    }

    private void push() {
        // Each send carries the whole settings object, tagged with the block's position.
        PacketDistributor.sendToServer(new LoadBalancerConfigPacket(balancer.getBlockPos(), settings));
    }

    @Override
    public void onClose() {
        // Send changes from a drag that was not finished by a mouse release.
        if (dragDirty) { dragDirty = false; push(); }
        // A screen opened from another screen returns to it on close instead of closing normally.
        if (returnScreen != null) {
            net.minecraft.client.Minecraft.getInstance().setScreen(returnScreen);
            return;
        }
        super.onClose();
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while this panel is open.
        return false;
    }

    // ----- Text and colour helpers. -----

    private String splitRuntimeText() {
        // Picks the split node's second line in priority order: disabled, then the mode name for
        // any non-OK state, then strict, then one of the elastic sub-states.
        if (!settings.isEnabled()) return "disabled";
        if (balancer.getReportedState().severity() != LoadBalancerBE.Severity.OK) {
            return settings.getSharingMode().getDisplayName();
        }
        if (settings.getSharingMode() == LoadBalancerSettings.SharingMode.STRICT) return "strict share";
        // total is the top of the band in SU: a percentage of the last capacity, or the bound
        // itself. Example: capacity 400 with upper 75% gives 300 SU, and a 40% left share gives a
        // left target of 120 and a right target of 180.
        float total = settings.getLimitMode() == LoadBalancerSettings.LimitMode.PERCENTAGE
                ? balancer.getLastCapacitySU() * settings.getUpperBound() / 100f
                : settings.getUpperBound();
        float leftTarget = total * settings.getLeftSharePct() / 100f;
        float rightTarget = total - leftTarget;
        // A branch counts as borrowing only when both its budget and its actual stress exceed its
        // target by more than half an SU.
        boolean leftBorrowing = balancer.getLastLeftBudgetSU() > leftTarget + 0.5f
                && balancer.getLastLeftStressSU() > leftTarget + 0.5f;
        boolean rightBorrowing = balancer.getLastRightBudgetSU() > rightTarget + 0.5f
                && balancer.getLastRightStressSU() > rightTarget + 0.5f;
        // When both branches borrow or neither does, the text comes from comparing total used
        // stress with the band top.
        if (leftBorrowing && !rightBorrowing) return "borrowing left";
        if (rightBorrowing && !leftBorrowing) return "borrowing right";
        float spare = balancer.getLastBaseStressSU()
                + balancer.getLastLeftStressSU() + balancer.getLastRightStressSU();
        // If base plus branch stress is more than half an SU below total, room remains and the
        // split reports filling spare.
        return spare < total - 0.5f ? "filling spare" : "elastic hold";
    }

    private float branchLoad(boolean left) {
        boolean attached = left ? balancer.isLeftBranchAttached() : balancer.isRightBranchAttached();
        float budget = left ? balancer.getLastLeftBudgetSU() : balancer.getLastRightBudgetSU();
        // A detached branch or a budget of zero or less reads as 0 load, which also avoids
        // dividing by zero.
        if (!attached || budget <= 0) return 0f;
        float stress = left ? balancer.getLastLeftStressSU() : balancer.getLastRightStressSU();
        // Stress divided by budget, clamped to 0..1 for the gauge; for example, 90 of 120 SU gives
        // 0.75.
        return Mth.clamp(stress / budget, 0f, 1f);
    }

    /** Gauge colour: warning from 85% load, fault from 98%, otherwise the node's accent. */
    private static int loadColour(float bar, int base) {
        // The thresholds are checked from highest down, so the fault colour takes precedence.
        if (bar >= 0.98f) return 0xFFCF5C4A;
        if (bar >= 0.85f) return 0xFFD9A441;
        return base;
    }

    private static int severityColour(LoadBalancerBE.Severity severity) {
        return switch (severity) {
            case OK -> 0xFF5FBF7F;
            case NOTICE -> 0xFF8A96A4;
            case INCOMPLETE -> 0xFFD9A441;
            // FAULT and LIMIT share one colour; every Severity constant listed here has a case.
            case FAULT, LIMIT -> 0xFFCF5C4A;
        };
    }

    /** The translated state name with formatting codes and punctuation stripped, for the header chip. */
    private static String stateLabel(LoadBalancerBE.ReportedState state) {
        String key = Component.translatable(state.stateKey()).getString();
        // First removes each § formatting code along with the character after it, then anything
        // other than letters, digits, space, slash or hyphen, then trims.
        return key.replaceAll("§.", "").replaceAll("[^A-Za-z0-9 /-]", "").trim();
    }

    private String trim(String text, int maxWidth) {
        // Null becomes an empty string, and text that already fits is returned unchanged.
        if (text == null || text.isEmpty() || font.width(text) <= maxWidth) return text == null ? "" : text;
        // Longer text is cut to leave room for the ellipsis; a width narrower than the ellipsis
        // leaves a zero-width budget for the text.
        return font.plainSubstrByWidth(text, Math.max(0, maxWidth - font.width("..."))) + "...";
    }

    /**
     * A clickable rectangle with its action code and an argument whose meaning depends on the
     * action.
     */
    private record Hit(PduRect bounds, int action, int value) {}
}

/*
 * Draws the Power page of a stats display panel and handles its mouse input: a tab bar with one
 * tab per kind of power device, a device selector on the right of that bar, and a body that passes
 * the chosen device's readings to the matching view, or shows linking steps when none is linked.
 * Each render records the hit rectangles (tabs, key button, arrows, whole page) and the device
 * count, and the input methods read those saved values. Any click or scroll before the first frame
 * therefore finds nothing to hit. The chosen device is kept per tab and wrapped into range both
 * when stepping and when rendering. A PowerHover gathers tooltip text while drawing, and the
 * tooltip is drawn at the very end.
 */
package com.alsator.client.statspower;

import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.gui.pdu.Ease;
import com.alsator.gui.pdu.PduRect;
import com.alsator.gui.pdu.PduTheme;
import com.alsator.statsmk3.page.SourceProbe;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * The Power page, divided into three tabs: one per kind of power device.
 *
 * The tab bar is the ground and the selector a thin underline that eases
 * across to the selected tab.
 */
@OnlyIn(Dist.CLIENT)
public final class StatsPowerPage {

    /**
     * Each constant gives the short tab label and the device name used in tooltips, the empty page
     * and the linking steps. Its ordinal indexes deviceIndex and tabHit, so both arrays follow the
     * order of values().
     */
    public enum Sub {
        PDU("Distribution", "Power Distribution Unit"),
        BANK("Battery", "FE Battery Controller"),
        FLOW("Flow", "Flow Meter");

        private final String tab;
        private final String device;
        Sub(String tab, String device) { this.tab = tab; this.device = device; }
        public String tab() { return tab; }
        public String device() { return device; }
    }

    /**
     * Height of the header row in pixels; the body starts TAB_H + GAP below the top of the page.
     */
    private static final int TAB_H = 19;
    private static final int GAP = 6;

    /**
     * Changed by normalise and by tab clicks; each kind's device index is kept while its tab is
     * not shown.
     */
    private Sub sub = Sub.PDU;

    // Which of the linked devices of each kind is on screen, kept per tab.
    private final int[] deviceIndex = new int[Sub.values().length];

    // Where the underline is, and where it is going.
    private float underlineX = -1;
    private float underlineW = 0;

    // Hit areas from the last frame, because the tabs' widths depend on
    // their labels and are not known until they are drawn.
    private final PduRect[] tabHit = new PduRect[Sub.values().length];
    /**
     * prevHit and nextHit stay null unless the current tab has more than one device; pageArea is
     * the whole page and is used to close the key.
     */
    private PduRect prevHit, nextHit, helpHit, pageArea;

    // The key is open; it is drawn last, over the page, and a click on the
    // page closes it.
    private boolean helpOpen;

    /**
     * Number of devices on the current tab as of the last render; step and mouseScrolled use it,
     * so after a tab switch it holds the old count until the next frame.
     */
    private int deviceCount = 0;

    /** Whether there is anything on this panel that has power as its subject. */
    public static boolean available(StatsDisplayPanelBE be) {
        return PowerReadings.hasAny(be);
    }

    public Sub sub() { return sub; }

    /**
     * If the current tab has nothing linked, switches to the first tab that
     * does; otherwise leaves the selection alone.
     */
    public void normalise(StatsDisplayPanelBE be) {
        // If no tab has any units, the loop below finds none and sub is left as it was.
        if (!unitsFor(be, sub).isEmpty()) return;
        for (Sub s : Sub.values()) {
            if (!unitsFor(be, s).isEmpty()) { sub = s; return; }
        }
    }

    public void render(GuiGraphics g, Font font, StatsDisplayPanelBE be,
                       int x, int y, int w, int h,
                       int mouseX, int mouseY, float pt, float frame) {
        // A new hover is made each frame, so tooltips from the previous frame never carry over.
        PowerHover hover = new PowerHover(mouseX, mouseY);
        boolean reduce = Ease.reduceMotion();
        pageArea = new PduRect(x, y, w, h);

        List<SourceProbe.Unit> units = unitsFor(be, sub);
        deviceCount = units.size();
        // The stored index is wrapped and written back: index 4 with 3 units becomes 1.
        int idx = clampIndex(sub, units.size());

        // The header always gets the real hover, so tabs and the key button still respond while
        // the key is up. It is drawn before the body, so tabHit and helpHit are current by the
        // time input arrives.
        header(g, font, be, new PduRect(x, y, w, TAB_H), units, idx, hover, frame);

        // Swallow the hover while the key is up, so nothing behind it tries
        // to speak.
        PduRect body = new PduRect(x, y + TAB_H + GAP, w, Math.max(0, h - TAB_H - GAP));
        PowerHover under = helpOpen ? new PowerHover(-9999, -9999) : hover;
        if (units.isEmpty()) {
            empty(g, font, body, sub, be);
        } else {
            SourceProbe.Unit unit = units.get(idx);
            switch (sub) {
                case PDU -> PowerPduView.render(g, font, body,
                        PowerReadings.readPdu(unit), under, pt, reduce);
                case BANK -> PowerBatteryView.render(g, font, body,
                        PowerReadings.readBank(unit), under, pt, reduce);
                case FLOW -> PowerFlowView.render(g, font, body,
                        PowerReadings.readMeter(unit), under, pt, reduce);
            }
        }
        // The legend is drawn after the view so it covers it, using the same body rectangle.
        if (helpOpen) PowerLegend.draw(g, font, body, sub, pt);

        // The tooltip is drawn last, lifted above everything else.
        if (hover.has()) {
            List<Component> lines = new ArrayList<>(hover.lines().size());
            // The first line is the title; the rest get the §7 formatting code, which Minecraft
            // shows in grey.
            for (int i = 0; i < hover.lines().size(); i++) {
                String s = hover.lines().get(i);
                lines.add(Component.literal(i == 0 ? s : "§7" + s));
            }
            g.pose().pushPose();
            // Lifting by 400 on the z axis puts the tooltip above anything drawn at a lower depth;
            // popPose then restores the transform for later drawing.
            g.pose().translate(0, 0, 400);
            g.renderComponentTooltip(font, lines, mouseX, mouseY);
            g.pose().popPose();
        }
    }

    private void header(GuiGraphics g, Font font, StatsDisplayPanelBE be,
                        PduRect r, List<SourceProbe.Unit> units, int idx,
                        PowerHover hover, float frame) {
        // Baseline under the tab bar.
        g.fill(r.x(), r.bottom() - 1, r.right(), r.bottom(), -13748414);

        int tx = r.x();
        int selX = tx, selW = 0;
        for (Sub s : Sub.values()) {
            int n = unitsFor(be, s).size();
            String name = s.tab();
            // Width is 20 for the icon and padding, plus the label, plus 16 for the count badge
            // when something is linked; a label 50 px wide with 2 devices gives 86.
            int tw = 20 + font.width(name) + (n > 0 ? 16 : 0);
            // One pixel short of the row so the baseline drawn above stays visible.
            PduRect tab = new PduRect(tx, r.y(), tw, r.h() - 1);
            // Saved for mouseClicked, which reads it on the next input.
            tabHit[s.ordinal()] = tab;
            boolean active = s == sub;
            boolean over = hover.over(tab);

            if (active) g.fill(tab.x(), tab.y(), tab.right(), tab.bottom(), -15065306);
            else if (over) g.fill(tab.x(), tab.y() + 2, tab.right(), tab.bottom(),
                    PowerArt.alpha(-14472653, 0xAA));

            int ink = active ? -1775121 : n > 0 ? -7694684 : -11116436;
            int icon = active ? -5206970 : n > 0 ? -7694684 : -11116436;

            glyph(g, s, tab.x() + 5, tab.y() + 5, icon);
            g.drawString(font, name, tab.x() + 18, tab.y() + 6, ink, false);

            if (n > 0) {
                String count = String.valueOf(n);
                // The badge is 11 px wide and sits 14 px in from the tab's right edge; the count
                // is centred on bx + 6.
                int bx = tab.right() - 14;
                g.fill(bx, tab.y() + 5, bx + 11, tab.y() + 14,
                        PowerArt.alpha(active ? -5206970 : -13748414,
                                active ? 0x44 : 0xEE));
                g.drawString(font, count, bx + 6 - font.width(count) / 2, tab.y() + 6,
                        active ? -5206970 : -7694684, false);
            }
            if (active) { selX = tab.x(); selW = tab.w(); }
            hover.tip(tab, s.device(), n == 0
                    ? "None linked to this panel"
                    : n + (n == 1 ? " linked" : " linked") + " — click to open",
                    subBlurb(s));
            // Tabs are spaced 2 px apart; after the loop tx is the right end of the last tab.
            tx += tw + 2;
        }

        // The key's button sits on the header, after the tabs.
        helpHit = new PduRect(tx + 2, r.y() + 3, 13, r.h() - 7);
        // The button stays highlighted while the key is open, not just under the mouse.
        boolean over = hover.over(helpHit) || helpOpen;
        g.fill(helpHit.x(), helpHit.y(), helpHit.right(), helpHit.bottom(),
                PowerArt.alpha(helpOpen ? -5206970 : -15065306,
                        helpOpen ? 0x33 : 0xEE));
        PduTheme.outline(g, helpHit.x(), helpHit.y(), helpHit.w(), helpHit.h(),
                over ? -5206970 : -13748414);
        g.drawString(font, "?", helpHit.centerX() - font.width("?") / 2, helpHit.y() + 2,
                over ? -5206970 : -7694684, false);
        hover.tip(helpHit, helpOpen ? "Close the key" : "What every symbol here means",
                "Breaker states, the load ramp, the hatching and the dashed references");
        // tx now lies past the key button; the device selector below is never placed left of tx +
        // 4.
        tx += 17;

        // The underline eases toward the selected tab.
        if (underlineX < 0) { underlineX = selX; underlineW = selW; }
        // On the first frame underlineX is still -1, so the line above snaps both values to the
        // selection and these eases start at their target instead of sliding in from the left.
        underlineX = Ease.ease(underlineX, selX, 0.35f, frame);
        underlineW = Ease.ease(underlineW, selW, 0.35f, frame);
        g.fill(Math.round(underlineX), r.bottom() - 2,
                Math.round(underlineX + underlineW), r.bottom(), -5206970);

        // Cleared every frame so arrows from an earlier frame with more devices don't stay
        // clickable.
        prevHit = nextHit = null;
        if (units.isEmpty()) {
            String none = "nothing linked";
            g.drawString(font, none, r.right() - font.width(none), r.y() + 6,
                    -11116436, false);
            return;
        }
        SourceProbe.Unit unit = units.get(idx);
        int right = r.right();

        // Device selector on the right: arrows, name and position.
        String label = unit.label();
        // The position, such as "2/5", is shown only when there is more than one device.
        String count = units.size() > 1 ? (idx + 1) + "/" + units.size() : "";
        int nav = units.size() > 1 ? 13 : 0;
        // The name gets its label width plus 8, capped at the larger of 40 and a third of the
        // header; with a 300 px header the cap is 100, so a 150 px label is cut by fit to 96.
        int nameW = Math.min(font.width(label) + 8, Math.max(40, r.w() / 3));
        // Total selector width: the name, two 13 px arrows when there are several devices, and the
        // count plus 6.
        int defexW = nameW + nav * 2 + (count.isEmpty() ? 0 : font.width(count) + 6);
        int ex = right - defexW;
        // When the tabs leave too little room, the selector is pushed right so it starts 4 px
        // after the key button.
        if (ex < tx + 4) ex = tx + 4;

        if (units.size() > 1) {
            prevHit = new PduRect(ex, r.y() + 2, nav, r.h() - 4);
            drawArrow(g, font, prevHit, "‹", hover);
            ex += nav;
        }
        g.drawString(font, fit(font, label, nameW - 4), ex + 2, r.y() + 6,
                -1775121, false);
        ex += nameW;
        if (!count.isEmpty()) {
            g.drawString(font, count, ex, r.y() + 6, -11116436, false);
            ex += font.width(count) + 6;
        }
        if (units.size() > 1) {
            nextHit = new PduRect(ex, r.y() + 2, nav, r.h() - 4);
            drawArrow(g, font, nextHit, "›", hover);
        }
        // The tooltip covers the selector's full planned width from right - defexW, even when ex
        // was pushed right, and appears only when the unit's config and source position are known.
        if (unit.config() != null && unit.config().getSourcePos() != null) {
            hover.tip(right - defexW, r.y(), defexW, r.h(),
                    unit.label(),
                    unit.config().getSourceType() + " at "
                            + unit.config().getSourcePos().toShortString(),
                    units.size() > 1 ? "Scroll here to step between linked devices" : null);
        }
    }

    private void drawArrow(GuiGraphics g, Font font, PduRect r, String glyph,
                           PowerHover hover) {
        // Hover changes the fill, outline and glyph colour together.
        boolean over = hover.over(r);
        g.fill(r.x(), r.y(), r.right(), r.bottom(),
                PowerArt.alpha(over ? -14472653 : -15065306, 0xEE));
        PduTheme.outline(g, r.x(), r.y(), r.w(), r.h(),
                over ? -12761003 : -13748414);
        g.drawString(font, glyph, r.centerX() - font.width(glyph) / 2, r.y() + 4,
                over ? -1775121 : -7694684, false);
    }

    /** Three marks, one per kind. */
    private static void glyph(GuiGraphics g, Sub s, int x, int y, int colour) {
        // Each mark fits in a 9 by 9 pixel square starting at x, y.
        switch (s) {
            case PDU -> {
                // A bar with branches off it.
                g.fill(x, y, x + 1, y + 9, colour);
                for (int i = 0; i < 3; i++)
                    g.fill(x + 1, y + 1 + i * 3, x + 8, y + 1 + i * 3 + 1, colour);
            }
            case BANK -> {
                g.fill(x + 1, y + 1, x + 8, y + 9, PowerArt.alpha(colour, 0x66));
                g.fill(x + 3, y, x + 6, y + 1, colour);
                g.fill(x + 2, y + 5, x + 7, y + 8, colour);
            }
            case FLOW -> {
                g.fill(x, y + 2, x + 9, y + 3, PowerArt.alpha(colour, 0x99));
                g.fill(x, y + 7, x + 9, y + 8, PowerArt.alpha(colour, 0x99));
                for (int i = 0; i < 4; i++)
                    g.fill(x + 1 + i * 2, y + 4 + (i % 2), x + 3 + i * 2, y + 5 + (i % 2), colour);
            }
        }
    }

    /**
     * Third tooltip line for each tab.
     */
    private static String subBlurb(Sub s) {
        return switch (s) {
            case PDU -> "One bus, nine breakers, and the policy dividing them";
            case BANK -> "A pooled reserve, three feeds in, three metered circuits out";
            case FLOW -> "One pipe segment, its medium, and everything that has crossed it";
        };
    }

    private static void empty(GuiGraphics g, Font font, PduRect r, Sub sub,
                              StatsDisplayPanelBE be) {
        // The box is sized to what it has to hold, and centred in the page.
        int boxW = Math.min(r.w(), 320);
        int boxH = Math.min(r.h(), 132);
        PduRect box = new PduRect(r.centerX() - boxW / 2,
                r.y() + Math.max(0, (r.h() - boxH) / 2), boxW, boxH);
        // Everything below is laid out inside the rectangle that card returns.
        PduRect in = PowerArt.card(g, box);
        int y = in.y() + 2;
        glyph(g, sub, in.x(), y, -5206970);
        g.drawString(font, "No " + sub.device() + " linked", in.x() + 14, y + 1,
                -1775121, false);
        y += 15;
        g.fill(in.x(), y, in.right(), y + 1, PowerArt.alpha(-13748414, 0x99));
        y += 6;

        // Numbered steps for linking a device.
        String[] steps = {
                "1. Place a Display Link facing this panel",
                "2. Point it at the " + sub.device().toLowerCase(Locale.ROOT),
                "3. Choose Stats Link as the source mode",
        };
        for (String step : steps) {
            g.drawString(font, step, in.x(), y, -7694684, false);
            y += 11;
        }
        y += 4;
        g.drawString(font, "Once linked, this page shows:", in.x(), y, -11116436, false);
        y += 11;

        for (String line : promise(sub)) {
            // Lines are dropped once the next 9 px line would cross the card's inner bottom.
            if (y + 9 > in.bottom()) break;
            g.fill(in.x() + 1, y + 3, in.x() + 3, y + 5, -5206970);
            g.drawString(font, line, in.x() + 7, y, -7694684, false);
            y += 10;
        }

        // Devices of the other kinds, pointing to their tabs.
        int others = PowerReadings.pduUnits(be).size()
                + PowerReadings.bankUnits(be).size()
                + PowerReadings.meterUnits(be).size();
        // The note sits 4 px under the box and is shown only when 12 px below the box still fits
        // inside the body.
        if (others > 0 && box.bottom() + 12 <= r.bottom()) {
            String note = others + " other power device" + (others == 1 ? "" : "s")
                    + " linked — see the other tabs";
            g.drawString(font, note, r.centerX() - font.width(note) / 2,
                    box.bottom() + 4, -11116436, false);
        }
    }

    /**
     * Lines listing what the view shows once a device of this kind is linked.
     */
    private static String[] promise(Sub sub) {
        return switch (sub) {
            case PDU -> new String[]{
                    "A single-line diagram of all nine circuits",
                    "Demand over served, so a shortage is a shape",
                    "Every breaker's load against its own rating",
                    "The live position of the load shedding line",
            };
            case BANK -> new String[]{
                    "Charge and discharge either side of zero",
                    "State of charge with every output's floor on it",
                    "Why each circuit is doing what it is doing",
                    "Time to empty, or time to full",
            };
            case FLOW -> new String[]{
                    "The medium, moving, in cross-section",
                    "Rate, direction and a running totaliser",
                    "The window's spread and distribution",
            };
        };
    }

    // Input. The key is a toggle; while it is up, a click on the page
    // closes it instead of reaching the view beneath.

    public boolean mouseClicked(double mx, double my, int button) {
        // Only the primary button is handled; anything else falls through as unhandled.
        if (button != 0) return false;
        // Order matters: the key button toggles first, tab clicks also close the key, and a page
        // click with the key open only closes it. Since the arrows lie inside pageArea, a click on
        // them while the key is open closes it rather than stepping.
        if (helpHit != null && helpHit.contains(mx, my)) { helpOpen = !helpOpen; return true; }
        for (Sub s : Sub.values()) {
            PduRect tab = tabHit[s.ordinal()];
            if (tab != null && tab.contains(mx, my)) { sub = s; helpOpen = false; return true; }
        }
        if (helpOpen && pageArea != null && pageArea.contains(mx, my)) {
            helpOpen = false;
            return true;
        }
        if (prevHit != null && prevHit.contains(mx, my)) { step(-1); return true; }
        if (nextHit != null && nextHit.contains(mx, my)) { step(1); return true; }
        return false;
    }

    // Scrolling over the header row steps between the linked devices of the
    // current kind.
    public boolean mouseScrolled(double mx, double my, double delta) {
        // Scrolling does nothing unless the current tab has at least two devices.
        if (delta == 0 || deviceCount <= 1) return false;
        PduRect header = tabHit[0];
        // The first tab's rectangle stands for the header row, with 2 px slack above and below;
        // the horizontal position is not checked.
        if (header == null || my < header.y() - 2 || my > header.bottom() + 2) return false;
        // A positive delta (scrolling up) steps back to the previous device.
        step(delta > 0 ? -1 : 1);
        return true;
    }

    private void step(int by) {
        // floorMod wraps both ways: index 0 stepped by -1 with 3 devices gives 2.
        if (deviceCount <= 0) return;
        deviceIndex[sub.ordinal()] =
                Math.floorMod(deviceIndex[sub.ordinal()] + by, deviceCount);
    }

    private int clampIndex(Sub s, int n) {
        // With nothing linked the stored index resets to 0, so a later link starts at the first
        // device.
        if (n <= 0) { deviceIndex[s.ordinal()] = 0; return 0; }
        int i = Math.floorMod(deviceIndex[s.ordinal()], n);
        deviceIndex[s.ordinal()] = i;
        return i;
    }

    private static List<SourceProbe.Unit> unitsFor(StatsDisplayPanelBE be, Sub s) {
        return switch (s) {
            case PDU -> PowerReadings.pduUnits(be);
            case BANK -> PowerReadings.bankUnits(be);
            case FLOW -> PowerReadings.meterUnits(be);
        };
    }

    /**
     * Drops one character at a time until the text plus an ellipsis fits. At least 3 characters
     * are kept, so the result can still be wider than max.
     */
    private static String fit(Font f, String s, int max) {
        if (f.width(s) <= max) return s;
        String t = s;
        while (t.length() > 3 && f.width(t + "…") > max) t = t.substring(0, t.length() - 1);
        return t + "…";
    }
}

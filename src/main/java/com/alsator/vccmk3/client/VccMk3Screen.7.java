/*
 * Draws the RIG tab of the craft console and routes mouse input for the whole screen. Render
 * helpers lay out cards, the slot inspector, the axis authority meters and a status line, all fed
 * from a VccMk3SnapshotPacket and the Airframe's slot specs. While drawing, they register Hit
 * rectangles in the hits list, and mouseClicked later replays that list. The same list also
 * carries tooltip-only regions. Selection state is kept in fields shared across frames, and player
 * actions go out as VccMk3ActionPacket messages. Axis widgets use two-step drag state: a pending
 * drag region becomes the active drag on press and is cleared on release.
 */
package com.alsator.vccmk3.client;

import com.alsator.vccmk3.VccMk3Menu;
import com.alsator.vccmk3.hardware.DeviceCategory;
import com.alsator.vccmk3.model.Airframe;
import com.alsator.vccmk3.model.ControlAxis;
import com.alsator.vccmk3.model.SlotSpec;
import com.alsator.vccmk3.model.WidgetType;
import com.alsator.vccmk3.network.VccMk3ActionPacket;
import com.alsator.vccmk3.network.VccMk3SnapshotPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.annotation.Nullable;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.BlockPos;

/**
 * VCC Mk3. One screen, four tabs: RIG, FLY, HARDWARE and SYSTEMS.
 */
public class VccMk3Screen extends AbstractContainerScreen<VccMk3Menu> {

    /**
     * The tabs of the screen; each carries a short label and a one-line hint.
     */
    private enum Page {
        RIG("RIG",    "Fit your hardware onto the craft"),
        FLY("FLY",    "Fly it"),
        HARDWARE("HARDWARE", "Cards, links and instruments"),
        SYSTEMS("SYSTEMS", "What the craft is actually doing");

        private final String label;
        private final String hint;
        Page(String label, String hint) { this.label = label; this.hint = hint; }
    }

    /** A clickable rectangle registered during render. */
    private record Hit(int x, int y, int w, int h, Runnable action, @Nullable String tooltip) {
        /**
         * The edges are half-open: a point on the right or bottom edge (x + w, y + h) is outside.
         */
        boolean contains(double mx, double my) { return mx >= x && mx < x + w && my >= y && my < y + h; }
    }

    /**
     * The tab currently shown; right-click clearing in mouseClicked only applies while this is
     * RIG.
     */
    private Page page = Page.RIG;

    /**
     * Filled while rendering and read by mouseClicked from the end, so later-registered rectangles
     * take priority. Entries with a null action exist only to carry a tooltip and never consume a
     * click.
     */
    private final List<Hit> hits = new ArrayList<>();

    /**
     * The axis widget being dragged. It is set only when a left press lands inside pendingDrag,
     * and it is cleared on mouse release, which also sends the axis reset.
     */
    private @Nullable Drag drag;

    /** Selection is shared between the two ways of fitting hardware. */
    private @Nullable UUID selectedDevice;
    /**
     * The key of the slot shown in the inspector; an unknown or null key makes air.slot return
     * null, and the inspector then shows its prompt.
     */
    private @Nullable String selectedSlot;
    /**
     * Cleared when a click lands inside alertListBounds, collapsing the alert list.
     */
    private boolean alertsExpanded;
    /**
     * While non-null, a click anywhere outside it commits the rename before any other click
     * handling.
     */
    private @Nullable EditBox nameField;
    /**
     * The drag region offered to the next left press. The press test widens it by 8 pixels on each
     * side horizontally but not vertically.
     */
    private @Nullable Drag pendingDrag;
    /** x, y, w, h of the expanded alert list, or null while it is not shown. */
    private @Nullable int[] alertListBounds;

    /**
     * Draws a titled card: a 13-pixel header band with a one-pixel accent line under it, then rows
     * from y + 19. Row kinds are chosen by r[0]. "rule" is a divider and takes 11 pixels. "bar" is
     * a meter whose fill fraction is parsed from r[1], with r[2] as its tone, and takes 12 pixels.
     * Any other r[0] is a label with a right-aligned value and takes 11 pixels. For example, rows
     * rule, bar, text place rows at ry 19, 30 and 42.
     */
    private void card(GuiGraphics g, int x, int y, int w, String title, List<String[]> rows, int accent) {
        int h = cardHeight(rows);
        g.fill(x, y, x + w, y + h, 0xFF0C1117);
        ConsoleDraw.outline(g, x, y, w, h, 0xFF3D4C5C);
        g.fill(x + 1, y + 1, x + w - 1, y + 13, 0xFF141B24);
        g.fill(x + 1, y + 13, x + w - 1, y + 14, accent);
        g.drawString(font, title, x + 6, y + 4, 0xFF8CA1B4, false);

        int ry = y + 19;
        for (String[] r : rows) {
            if ("rule".equals(r[0])) {
                g.fill(x + 6, ry + 4, x + w - 6, ry + 5, 0xFF3D4C5C);
                ry += 11;
            } else if ("bar".equals(r[0])) {
                float f = 0;
                // A value that does not parse as a float draws an empty bar rather than failing
                // the frame.
                try { f = Float.parseFloat(r[1]); } catch (NumberFormatException ignored) {}
                ConsoleDraw.bar(g, x + 6, ry, w - 12, 8, f, 0xFF0A0E13, 0xFF3D4C5C, toneColour(r[2], accent));
                ry += 12;
            } else {
                g.drawString(font, r[0], x + 6, ry, 0xFF53677A, false);
                // A null value draws nothing but still reserves the row.
                String v = r[1] == null ? "" : r[1];
                g.drawString(font, v, x + w - 6 - font.width(v), ry, toneColour(r[2], 0xFF8CA1B4), false);
                ry += 11;
            }
        }
    }

    /**
     * Maps a tone word to a colour. Null is treated like an empty string, so null, empty and
     * unrecognised tones all return the fallback.
     */
    private static int toneColour(@Nullable String t, int fallback) {
        return switch (t == null ? "" : t) {
            case "good" -> 0xFF6EE7A8;
            case "warn" -> 0xFFFFB454;
            case "bad"  -> 0xFFFF6B6B;
            default -> fallback;
        };
    }

    /** Colour legend for the control axes, centred in the given width. */
    private void drawRigLegend(GuiGraphics g, int x, int y, int w, Airframe air) {
        // Two passes are needed: the first sums each entry's width (label width plus 26 for the
        // swatch, gap and spacing) so the second can start at the centring offset.
        int ly = y + 1;
        int lw = 0;
        for (ControlAxis a : ControlAxis.values()) lw += font.width(a.label().toLowerCase(java.util.Locale.ROOT)) + 26;
        int lx = x + (w - lw) / 2;
        for (ControlAxis a : ControlAxis.values()) {
            String s = a.label().toLowerCase(java.util.Locale.ROOT);
            g.fill(lx, ly + 1, lx + 8, ly + 7, a.color());
            g.drawString(font, s, lx + 12, ly, 0xFF53677A, false);
            lx += font.width(s) + 26;
        }
    }

    /** The right-hand inspector: everything knowable about the one selected slot. */
    private void renderRigInspector(GuiGraphics g, int px, int py, int w, int h,
                                    VccMk3SnapshotPacket pkt, Airframe air) {
        // Everything below reads this spec; with no valid selected slot, only the guidance text is
        // drawn.
        SlotSpec spec = air.slot(selectedSlot);
        int accent = spec == null ? 0xFF3D4C5C : spec.axis().color();
        panel(g, px, py, w, h, spec == null ? "SLOT" : "SLOT   " + spec.label().toUpperCase(java.util.Locale.ROOT), accent);

        if (spec == null) {
            g.drawString(font, "Click a part of the craft.", px + 8, py + 26, 0xFF8CA1B4, false);
            drawWrapped(g, "Or pick a device on the left first, then click where it goes. Either order works.",
                    px + 8, py + 40, w - 16, 3, 0xFF53677A);
            g.fill(px + 8, py + 78, px + w - 8, py + 79, 0xFF3D4C5C);
            drawWrapped(g, "Right-click a part to empty it. Nothing here is destructive: putting a device back is one click.",
                    px + 8, py + 86, w - 16, 3, 0xFF53677A);
            return;
        }

        // Devices are matched to this slot through the assignment map keyed by device id, so
        // several devices can land in here.
        var slotAssign = assignmentMap(pkt);
        java.util.List<VccMk3SnapshotPacket.DeviceEntry> here = new java.util.ArrayList<>();
        for (VccMk3SnapshotPacket.DeviceEntry d : pkt.devices())
            if (spec.key().equals(slotAssign.get(d.id()))) here.add(d);

        VccMk3SnapshotPacket.SlotReport report = pkt.slotReport(spec.key());

        // Device occupying it, or the emptiness itself.
        int y = py + 24;
        if (here.isEmpty()) {
            g.drawString(font, "empty", px + 8, y, 0xFF53677A, false);
            String none = "nothing assigned";
            g.drawString(font, none, px + w - 8 - font.width(none), y, 0xFF53677A, false);
        } else {
            // Extra occupants are counted rather than listed: three devices show as the first
            // label followed by " +2".
            String name = here.get(0).label() + (here.size() > 1 ? " +" + (here.size() - 1) : "");
            g.drawString(font, trim(name, w - 96), px + 8, y, 0xFFE4EEF8, false);
            VccMk3SnapshotPacket.DeviceEntry d0 = here.get(0);
            // The position is relative to the controller; it is the same offset that SHOW adds to
            // controllerPos below.
            String loc = d0.relX() + ", " + d0.relY() + ", " + d0.relZ();
            g.drawString(font, loc, px + w - 8 - font.width(loc), y, 0xFF53677A, false);
        }
        y += 15;
        g.fill(px + 8, y, px + w - 8, y + 1, 0xFF3D4C5C);
        y += 7;

        y = inspectorField(g, px, w, y, "serves", spec.axis().label(), spec.axis().color());
        String sym = switch (spec.symmetry()) {
            case ANTISYMMETRIC -> "opposes its partner";
            case SYMMETRIC     -> "moves with its partner";
            case SINGLE        -> "on its own";
        };
        y = inspectorField(g, px, w, y, "pairing", sym, 0xFF8CA1B4);
        StringBuilder acc = new StringBuilder();
        for (DeviceCategory cat : DeviceCategory.values())
            if (spec.accepts(cat)) {
                if (acc.length() > 0) acc.append(", ");
                acc.append(cat.shortLabel());
            }
        y = inspectorField(g, px, w, y, "accepts", acc.toString(), 0xFF8CA1B4);

        // Report state 0 is an empty slot, 2 is a slot that cannot act.
        if (report != null && report.state() != 0) {
            // A NaN arm shows as "unknown" in the muted colour instead of printing NaN.
            y = inspectorField(g, px, w, y, "arm from CoM",
                    Float.isNaN(report.arm()) ? "unknown" : String.format(java.util.Locale.ROOT, "%.1f blocks", report.arm()),
                    Float.isNaN(report.arm()) ? 0xFF53677A : 0xFF8CA1B4);
            // A gain within 1e-6 of zero is drawn in the bad tone, since the slot would have no
            // effect on its axis. For example, 0.000 shows as +0.00 in that colour.
            y = inspectorField(g, px, w, y, "gain on " + spec.axis().shortLabel(),
                    String.format(java.util.Locale.ROOT, "%+.2f", report.gain()),
                    Math.abs(report.gain()) > 1e-6 ? spec.axis().color() : 0xFFFF6B6B);
            // The angle row is skipped for NaN or infinite values rather than showing a
            // placeholder.
            if (Float.isFinite(report.angleDeg()))
                y = inspectorField(g, px, w, y, "actual angle",
                        String.format(java.util.Locale.ROOT, "%+.0f deg", report.angleDeg()), 0xFF8CA1B4);
        }
        y += 5;
        g.fill(px + 8, y, px + w - 8, y + 1, 0xFF3D4C5C);
        y += 7;

        // The note boxes must stop above this line so they do not overlap the button row, which
        // starts at py + h - 26.
        int limit = py + h - 32;
        // The diagnosis: why this device is not doing anything, said in a box.
        if (report != null && report.state() == 2
                && !report.note().isEmpty() && y < limit) {
            // The note is wrapped to the box's inner width, but noteBox draws at most four lines,
            // so a longer diagnosis is cut off.
            String[] body = wrap(report.note(), w - 28).toArray(new String[0]);
            y = noteBox(g, px, w, y, "This cannot act", body, 0xFFFF6B6B);
        }

        // Guidance boxes for lifting parts and drag surfaces.
        if (y < limit - 20) {
            // Only one guidance box is drawn; a part wanting lift takes precedence over a drag
            // surface. The return value is dropped because nothing is drawn below it.
            if (spec.wantsLift()) {
                noteBox(g, px, w, y, "Needs lifting sails",
                        new String[]{ "Create Sails lift. Simulated's", "Symmetric Sails do not, they only", "drag, so this part needs Create Sails." }, 0xFFFFB454);
            } else if (spec.isSurface()) {
                noteBox(g, px, w, y, "Drag surface",
                        new String[]{ "This works on drag, so Simulated's", "Symmetric Sails suit it well." }, 0xFF8CA1B4);
            }
        }

        // Actions.
        int btnY = py + h - 26;
        int bx = px + 8;
        // Each inspectorButton call returns its width plus a 6-pixel gap, so bx walks the buttons
        // left to right. A disabled CLEAR is drawn but registers no hit.
        bx += inspectorButton(g, bx, btnY, "CLEAR", !here.isEmpty(), 0xFFFF6B6B, () -> {
            send(VccMk3ActionPacket.Action.CLEAR_SLOT, null, 0, spec.key());
            click(0.9f);
        });
        if (selectedDevice != null)
            bx += inspectorButton(g, bx, btnY, "FIT HERE", true, 0xFF6EE7A8, () -> onSlotClicked(spec.key()));
        if (!here.isEmpty()) {
            // Highlight the part in the world and close the screen so it can be seen.
            VccMk3SnapshotPacket.DeviceEntry d0 = here.get(0);
            // The world position is the controller position plus the device's relative offset
            // shown at the top of the inspector.
            BlockPos part = pkt.controllerPos().offset(d0.relX(), d0.relY(), d0.relZ());
            boolean ready = VccMk3Highlight.canShow(part);
            inspectorButton(g, bx, btnY, "SHOW", ready, 0xFF62D5FF, () -> {
                VccMk3Highlight.show(part);
                click(1.2f);
                onClose();
            });
            // When SHOW is disabled it has no click hit, so a tooltip-only hit is laid over the
            // same rectangle; its width repeats inspectorButton's label width plus 18.
            if (!ready)
                hit(bx, btnY,
                        font.width("SHOW") + 18, 18, null,
                        "The craft is assembled, so this block is inside its own sub level and a box drawn in the world would land somewhere arbitrary. Disassemble to be shown where it is.");
        }
    }

    /**
     * Draws a key on the left and a right-aligned value trimmed to the room left after the key and
     * margins, then returns the y for the next field, 13 pixels lower.
     */
    private int inspectorField(GuiGraphics g, int px, int w, int y, String k, String v, int col) {
        g.drawString(font, k, px + 8, y, 0xFF53677A, false);
        String t = trim(v, w - 24 - font.width(k));
        g.drawString(font, t, px + w - 8 - font.width(t), y, col, false);
        return y + 13;
    }

    /**
     * Height grows 11 pixels per line, capped at four lines: three lines give 17 + 33 = 50. The
     * returned y adds a 7-pixel gap, so here it is y + 57.
     */
    private int noteBox(GuiGraphics g, int px, int w, int y, String title, String[] lines, int col) {
        int n = Math.min(4, lines.length);
        int h = 17 + n * 11;
        g.fill(px + 8, y, px + w - 8, y + h, ConsoleDraw.blend(0xFF0A0E13, col, 0.13f));
        ConsoleDraw.outline(g, px + 8, y, w - 16, h, col);
        g.drawString(font, title, px + 14, y + 5, col, false);
        for (int i = 0; i < n; i++)
            g.drawString(font, lines[i], px + 14, y + 18 + i * 11, 0xFF8CA1B4, false);
        return y + h + 7;
    }

    /**
     * A disabled button still draws and takes up space but registers no hit, so clicks on it fall
     * through to whatever lies underneath.
     */
    private int inspectorButton(GuiGraphics g, int x, int y, String label, boolean on, int tone, Runnable action) {
        int bw = font.width(label) + 18;
        g.fill(x, y, x + bw, y + 18, on ? 0xFF1D2530 : 0xFF0E131A);
        ConsoleDraw.outline(g, x, y, bw, 18, on ? tone : 0xFF3D4C5C);
        g.drawString(font, label, x + 9, y + 6, on ? tone : 0xFF53677A, false);
        if (on) hit(x, y, bw, 18, action, null);
        return bw + 6;
    }

    private void renderRigAuthority(GuiGraphics g, int px, int py, int w, int h,
                                    VccMk3SnapshotPacket pkt, Airframe air) {
        // Draws one meter per control axis, except AUX, and then a cross-coupling box if there is
        // room left below.
        panel(g, px, py, w, h, "AXIS AUTHORITY", 0xFF62D5FF);

        // Every channel the same width, so bar length means one thing.
        int y = py + 22;
        for (ControlAxis a : ControlAxis.values()) {
            if (a == ControlAxis.AUX) continue;
            // Stops adding channels once the next one would reach into the bottom 70 pixels, which
            // keeps the coupling box's space clear.
            if (y > py + h - 70) break;
            float auth = pkt.authority(a);
            boolean none = Float.isNaN(auth);
            VccMk3SnapshotPacket.AxisEntry e = pkt.axisReport(a);

            g.drawString(font, a.shortLabel(), px + 8, y, none ? 0xFF53677A : a.color(), false);
            // NaN means no figure ("n/a"), zero or less reads "none", and anything else is rounded
            // to a percentage: 0.456 shows as 46%.
            String pct = none ? "n/a" : auth <= 0 ? "none" : Math.round(auth * 100) + "%";
            g.drawString(font, pct, px + w - 8 - font.width(pct), y,
                    none ? 0xFF53677A : auth > 0 ? a.color() : 0xFFFF6B6B, false);
            y += 11;
            // An axis with no authority figure gets a dashed track instead of a meter.
            if (none) {
                g.fill(px + 8, y, px + w - 8, y + 9, 0xFF0A0E13);
                ConsoleDraw.outline(g, px + 8, y, w - 16, 9, 0xFF3D4C5C);
                for (int sx = px + 10; sx < px + w - 10; sx += 6)
                    g.fill(sx, y + 4, sx + 3, y + 5, 0xFF243040);
            } else {
                ConsoleDraw.bar(g, px + 8, y, w - 16, 9, auth, 0xFF0A0E13, 0xFF3D4C5C, auth > 0 ? a.color() : 0xFFFF6B6B);
            }
            y += 12;
            // The note is trimmed to leave room for the right-aligned flag on the same line.
            g.drawString(font, trim(e.note(), w - 24 - font.width(e.flag())), px + 8, y, 0xFF53677A, false);
            if (!e.flag().isEmpty())
                g.drawString(font, e.flag(), px + w - 8 - font.width(e.flag()), y,
                        none ? 0xFF53677A : auth > 0 ? 0xFFFFB454 : 0xFFFF6B6B, false);

            // The tooltip region starts 23 pixels up, back at the channel's label line, and spans
            // label, meter and note; each channel takes 38 pixels in all.
            hit(px + 8, y - 23, w - 16, 32, null,
                    none ? capitalise(e.note()) + "."
                         : a.label() + ": " + capitalise(e.note())
                         + (e.flag().isEmpty() ? "." : ", " + e.flag() + "."));
            y += 15;
        }

        // Cross coupling summary below the bars, when there is room.
        int cy = py + h - 50;
        // The box sits at a fixed distance from the panel bottom and is skipped whenever the bars
        // have run past that point.
        if (cy > y) {
            g.drawString(font, "CROSS COUPLING", px + 8, cy - 14, 0xFF53677A, false);
            VccMk3SnapshotPacket.Coupling c = pkt.coupling();
            int col = c.clean() ? 0xFF6EE7A8 : 0xFFFFB454;
            g.fill(px + 8, cy, px + w - 8, cy + 34, ConsoleDraw.blend(0xFF0A0E13, col, 0.1f));
            ConsoleDraw.outline(g, px + 8, cy, w - 16, 34, col);
            g.drawString(font, trim(c.title(), w - 24), px + 14, cy + 6, col, false);
            drawWrapped(g, c.detail(), px + 14, cy + 18, w - 28, 1, 0xFF8CA1B4);
            hit(px + 8, cy, w - 16, 34, null,
                    c.clean() ? "No axis pushes another. Asking for one thing gets you one thing."
                              : c.title() + ". " + c.detail());
        }
    }

    // ----------------------------------------------------------------------------
    // Status line
    // ----------------------------------------------------------------------------

    private void renderRigStatus(GuiGraphics g, int px, int py, VccMk3SnapshotPacket pkt, Airframe air) {
        String text;
        int col;
        // A server notice, when present, replaces the computed status entirely.
        String notice = pkt.notice();
        if (notice != null && !notice.isEmpty()) {
            text = notice;
            col = 0xFF8CA1B4;
        } else {
            int empty = 0, bad = 0;
            String firstBad = null, badNote = "";
            // Counts empty (state 0) and non-acting (state 2) slots, and keeps the label and note
            // of the first failing slot, falling back to its raw key when the airframe has no spec
            // for it.
            for (VccMk3SnapshotPacket.SlotReport r : pkt.slotReports()) {
                if (r.state() == 0) empty++;
                else if (r.state() == 2) {
                    bad++;
                    if (firstBad == null) {
                        SlotSpec s = air.slot(r.slotKey());
                        firstBad = s == null ? r.slotKey() : s.label();
                        badNote = r.note();
                    }
                }
            }
            // Spare devices are the device count minus the assignment count: five devices with
            // three assignments give "2 devices are spare."
            int unfit = pkt.devices().size() - pkt.assignments().size();
            // The checks are in priority order: an active selection prompt, then the first failing
            // slot, then spare devices, then empty parts, and only then the all-clear.
            if (selectedDevice != null) {
                text = "Now click the part of the craft this device is.";
                col = 0xFF6EE7A8;
            } else if (bad > 0) {
                text = firstBad + ": " + badNote;
                col = 0xFFFF6B6B;
            } else if (unfit > 0) {
                text = unfit + (unfit == 1 ? " device is spare." : " devices are spare.")
                        + " Click one on the left, then click where it goes on the craft.";
                col = 0xFFFFB454;
            } else if (empty > 0) {
                text = empty + (empty == 1 ? " part is empty." : " parts are empty.")
                        + " Amber outlines are waiting for hardware you have not bound yet.";
                col = 0xFFFFB454;
            } else {
                text = "Every part is filled and working.";
                col = 0xFF6EE7A8;
            }
        }
        renderStatus(g, px, py, text, col, "LMB fit   RMB clear   scroll the list");
    }

    // Bounding box of a slot shape: a disc by its radius, a polygon by its vertices.

    private static int boundsMinX(RigShapes.SlotShape shape) {
        // A disc's bounds are its anchor plus or minus the radius. A polygon's bounds come from
        // its vertex lists, and an empty list returns the starting Integer extreme unchanged.
        if (shape.kind() == RigShapes.Kind.DISC) return shape.anchorX() - shape.radius();
        int min = Integer.MAX_VALUE;
        for (int v : shape.xs()) min = Math.min(min, v);
        return min;
    }

    private static int boundsMaxX(RigShapes.SlotShape shape) {
        if (shape.kind() == RigShapes.Kind.DISC) return shape.anchorX() + shape.radius();
        int max = Integer.MIN_VALUE;
        for (int v : shape.xs()) max = Math.max(max, v);
        return max;
    }

    private static int boundsMinY(RigShapes.SlotShape shape) {
        if (shape.kind() == RigShapes.Kind.DISC) return shape.anchorY() - shape.radius();
        int min = Integer.MAX_VALUE;
        for (int v : shape.ys()) min = Math.min(min, v);
        return min;
    }

    private static int boundsMaxY(RigShapes.SlotShape shape) {
        if (shape.kind() == RigShapes.Kind.DISC) return shape.anchorY() + shape.radius();
        int max = Integer.MIN_VALUE;
        for (int v : shape.ys()) max = Math.max(max, v);
        return max;
    }

    /**
     * NaN prints as "---". Otherwise the decimal count is spliced into the format pattern, so
     * fmt(3.14159f, 1, " m") gives "3.1 m" regardless of locale.
     */
    private String fmt(float v, int decimals, String unit) {
        if (Float.isNaN(v)) return "---";
        return String.format(Locale.ROOT, "%." + decimals + "f", v) + unit;
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        if (nameField != null) {
            // Clicks inside the rename box go to it; anywhere else commits the rename.
            if (nameField.isMouseOver(mx, my)) return super.mouseClicked(mx, my, button);
            commitRename();
        }
        // A click inside the expanded alert list collapses it and is consumed, so nothing beneath
        // the list reacts.
        if (alertListBounds != null && mx >= alertListBounds[0] && mx < alertListBounds[0] + alertListBounds[2]
                && my >= alertListBounds[1] && my < alertListBounds[1] + alertListBounds[3]) {
            alertsExpanded = false;
            click(1.0f);
            return true;
        }
        // Container slots under the cursor go to the inherited handler before any console hit is
        // considered.
        if (hoveredSlot != null && hoveredSlot.isActive()) return super.mouseClicked(mx, my, button);
        // A left press in the pending drag region starts the drag and applies the press position
        // at once, so the axis jumps to where it was clicked.
        if (pendingDrag != null && button == 0
                && mx >= pendingDrag.x() - 8 && mx < pendingDrag.x() + pendingDrag.w() + 8
                && my >= pendingDrag.y() && my < pendingDrag.y() + pendingDrag.h()) {
            drag = pendingDrag;
            applyDrag(mx, my);
            return true;
        }
        // A right-click on a craft part clears that slot straight away, before the hit list is
        // consulted.
        if (button == 1 && page == Page.RIG) {
            String key = slotUnder(mx, my);
            if (key != null) {
                send(VccMk3ActionPacket.Action.CLEAR_SLOT, null, 0, key);
                click(0.8f);
                return true;
            }
        }
        // Latest registered hit first, so whatever was drawn on top wins.
        for (int i = hits.size() - 1; i >= 0; i--) {
            Hit hit = hits.get(i);
            if (hit.contains(mx, my) && hit.action() != null) {
                hit.action().run();
                return true;
            }
        }
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        // While a drag is active, every move re-applies the cursor position and the event is
        // consumed.
        if (drag != null) {
            applyDrag(mx, my);
            return true;
        }
        return super.mouseDragged(mx, my, button, dx, dy);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        if (drag != null) {
            // Every dragged axis except forward and up returns to zero on release;
            // a stick also returns roll.
            if (drag.axis() != ControlAxis.FORWARD && drag.axis() != ControlAxis.UP) {
                send(VccMk3ActionPacket.Action.SET_AXIS, null, 0, drag.axis().name());
                if (drag.widget() == WidgetType.STICK)
                    send(VccMk3ActionPacket.Action.SET_AXIS, null, 0, ControlAxis.ROLL.name());
            }
            // The drag ends on release of any button, and the release is consumed even when no
            // reset was sent.
            drag = null;
            return true;
        }
        return super.mouseReleased(mx, my, button);
    }

}

/*
 * Draws the VCC MK3 console as a container screen whose panels all read one snapshot packet: a
 * cockpit of per-axis control tiles, a primary flight display with an attitude ball and tapes,
 * status lines, and instrument lists keyed by avionics channel index. Axis tiles pass each demand
 * through smoothed, a per-axis spring kept in widgetDisplay that steps by frameDt, the clamped
 * frame time measured in advanceFrameClock. While drawing, panels hand clickable regions with
 * hover text to hit. The axis tile under the cursor records in pendingDrag the drag a mouse press
 * would begin.
 */
package com.alsator.vccmk3.client;

import com.alsator.vccmk3.VccMk3Menu;
import com.alsator.vccmk3.avionics.AvionicsChannel;
import com.alsator.vccmk3.model.Airframe;
import com.alsator.vccmk3.model.ControlAxis;
import com.alsator.vccmk3.model.WidgetType;
import com.alsator.vccmk3.network.VccMk3ActionPacket;
import com.alsator.vccmk3.network.VccMk3SnapshotPacket;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

/**
 * The VCC MK3 operating console: rig the craft, fly it, and read its instruments.
 */
public class VccMk3Screen extends AbstractContainerScreen<VccMk3Menu> {

    /**
     * Current page; the screen opens on RIG, and advanceFrameClock clears testAxis whenever this
     * is anything other than RIG.
     */
    private Page page = Page.RIG;
    /**
     * While non-null, smoothed pins the dragged axis's shown value to the target with zero
     * velocity instead of springing.
     */
    @Nullable private Drag drag;
    /** The slot picked in RIG. */
    @Nullable private String selectedSlot;
    /** Frames rendered so far. */
    private int frame;

    /**
     * Empty means the cockpit hint lists the keys; non-empty switches it to the flying-by-keyboard
     * text and colour.
     */
    private final Set<ControlAxis> heldAxes = new HashSet<>();
    /** [value, velocity] per axis: what each widget is currently showing while it
     *  springs towards the commanded value. */
    private final Map<ControlAxis, float[]> widgetDisplay = new HashMap<>();
    /**
     * Zero until the first advanceFrameClock call, which treats that as the signal to keep the
     * default frameDt rather than measure an interval.
     */
    private long lastFrameNanos;
    /**
     * Sum of clamped frame times, advanced every frame on every page.
     */
    private float animClock;
    /** Axis being exercised from RIG, if any. */
    @Nullable private ControlAxis testAxis;
    /**
     * Advances only while testAxis is set and the page is RIG.
     */
    private float testClock;
    /** The drag that would start if the mouse went down on this frame's tiles. */
    @Nullable private Drag pendingDrag;

    /**
     * Top-to-bottom order of cockpit tiles; unserved axes are dropped, and ROLL is dropped when
     * PITCH is served because the PITCH tile shows both.
     */
    private static final ControlAxis[] COCKPIT_ORDER = {
            ControlAxis.FORWARD, ControlAxis.UP, ControlAxis.YAW,
            ControlAxis.PITCH, ControlAxis.ROLL, ControlAxis.AUX
    };

    /**
     * Each page carries a short label and a one-line hint.
     */
    private enum Page {
        RIG("RIG", "Fit your hardware onto the craft"),
        FLY("FLY", "Fly it"),
        HARDWARE("HARDWARE", "Cards, links and instruments"),
        SYSTEMS("SYSTEMS", "What the craft is actually doing");

        private final String label;
        private final String hint;

        Page(String label, String hint) {
            this.label = label;
            this.hint = hint;
        }
    }

    /** An in-progress drag across one widget. */
    private record Drag(ControlAxis axis, WidgetType widget, int x, int y, int w, int h) {}

    /**
     * Builds the tile list from COCKPIT_ORDER, then stacks the tiles below a 20-pixel header row.
     */
    private void renderCockpit(GuiGraphics g, int x, int y, int w, int h,
                               VccMk3SnapshotPacket snap, int mouseX, int mouseY) {
        var airframe = Airframe.byOrdinal(snap.airframeOrdinal());
        var axes = new java.util.ArrayList<ControlAxis>();
        for (var axis : COCKPIT_ORDER) {
            if (!hasSlotFor(airframe, axis)) continue;
            // PITCH and ROLL share one stick.
            if (axis == ControlAxis.ROLL && hasSlotFor(airframe, ControlAxis.PITCH)) continue;
            axes.add(axis);
        }
        // With no served axis, a message replaces the tiles and nothing is registered for clicks
        // or drags.
        if (axes.isEmpty()) {
            g.drawString(this.font, "This airframe has no controls.",
                    x + 10, y + 28, -7560780, false);
            return;
        }

        // The keyboard hint appears only if at least one listed axis is usable in the snapshot.
        boolean any = false;
        for (var axis : axes) if (snap.axisUsable(axis)) { any = true; break; }
        if (any) {
            String k = heldAxes.isEmpty() ? "WASD, space, shift" : "flying by keyboard";
            g.drawString(this.font, k, x + w - this.font.width(k) - 8, y + 5,
                    heldAxes.isEmpty() ? -11311238 : -10299905, false);
            // A hover region around the hint carries the key bindings as its text and is
            // registered with a null action.
            hit(x + w - this.font.width(k) - 10, y + 4, this.font.width(k) + 6, 10, null,
                    "W and S for forward, A and D for yaw, space and shift for lift, "
                            + "arrow keys for pitch and roll. Hold a key; releasing it centres the axis.");
        }

        int rowY = y + 20;
        // Shares the height left after the header and the 4-pixel gaps equally, clamped to
        // 74..150; for h = 300 and three axes, (300 - 26 - 8) / 3 = 88.
        int tileH = Math.max(74, Math.min(150, (h - 26 - 4 * (axes.size() - 1)) / axes.size()));
        for (var axis : axes) {
            renderAxisTile(g, x + 6, rowY, w - 12, tileH, axis, snap, mouseX, mouseY);
            rowY += tileH + 4;
        }
    }

    /**
     * One axis of the cockpit: authority bar, the axis widget showing the smoothed
     * demand, and the axis note.
     */
    private void renderAxisTile(GuiGraphics g, int x, int y, int w, int h,
                                ControlAxis axis, VccMk3SnapshotPacket snap, int mouseX, int mouseY) {
        var airframe = Airframe.byOrdinal(snap.airframeOrdinal());
        // On a PITCH tile whose airframe also serves ROLL, the tile becomes the combined stick and
        // ROLL is smoothed here; since the cockpit skips the ROLL tile in that case, ROLL still
        // gets one spring step per frame.
        boolean combinedPitch = axis == ControlAxis.PITCH && hasSlotFor(airframe, ControlAxis.ROLL);
        float auth = snap.authority(axis);
        // NaN authority means unknown and 0 or less means nothing fitted; both count as not
        // fitted, but the two are told apart below.
        boolean fitted = !Float.isNaN(auth) && auth > 0f;
        double value = smoothed(axis, snap.demand(axis));
        double aux = combinedPitch ? smoothed(ControlAxis.ROLL, snap.demand(ControlAxis.ROLL)) : 0;
        // Movement is judged on the smoothed values, so a tile stays highlighted while its widget
        // springs back to centre.
        boolean moving = fitted && (Math.abs(value) > 1e-3 || Math.abs(aux) > 1e-3);
        int accent = fitted ? axis.color() : -12759972;

        g.fill(x, y, x + w, y + h, moving ? -15590878 : -15854822);
        ConsoleDraw.outline(g, x, y, w, h, moving ? accent : -12759972);

        String lbl = combinedPitch ? "PITCH / ROLL" : axis.label().toUpperCase(java.util.Locale.ROOT);
        g.drawString(this.font, lbl, x + 7, y + 5,
                fitted ? -1773832 : -11311238, false);

        // The authority bar is anchored 78 pixels from the tile's right edge.
        int barX = x + w - 78;
        // Unknown authority draws a dashed empty track instead of a filled bar.
        if (Float.isNaN(auth)) {
            g.fill(barX, y + 5, x + w - 8, y + 12, -16118253);
            for (int sx = barX + 2; sx < x + w - 10; sx += 6) {
                g.fill(sx, y + 8, sx + 3, y + 9, -14405568);
            }
        } else {
            // The width expression reduces to x + w - 8 - barX, which is 70, so the bar ends 8
            // pixels from the right edge.
            ConsoleDraw.bar(g, barX, y + 5, w - 78 - 8 + (x + w - 8 - barX) - (w - 78 - 8), 7,
                    auth, -16118253, -12759972,
                    fitted ? axis.color() : -38037);
        }

        if (!fitted) {
            // Unknown authority shows the report note as it is; known-zero authority falls back to
            // a fixed text when the note is empty.
            String note = Float.isNaN(auth)
                    ? snap.axisReport(axis).note()
                    : snap.axisReport(axis).note().isEmpty()
                            ? "nothing fitted to this axis yet" : snap.axisReport(axis).note();
            drawWrapped(g, capitalise(note) + ".", x + 7, y + 20, w - 14, 2, -11311238);
            String go = Float.isNaN(auth) ? "" : "Fit hardware on RIG";
            // The RIG shortcut is offered only for known-zero authority and only on tiles taller
            // than 52 pixels; its action switches to RIG with the first matching slot selected,
            // which may be null.
            if (!go.isEmpty() && h > 52) {
                g.drawString(this.font, go, x + 7, y + h - 13, -19372, false);
                hit(x, y, w, h, () -> {
                    page = Page.RIG;
                    selectedSlot = firstSlotFor(Airframe.byOrdinal(snap.airframeOrdinal()), axis);
                    click(1.1f);
                }, "Nothing on this axis. Click to open RIG and fit something.");
            }
            return;
        }

        // The widget follows the axis default; lever and dial take (value + 1) / 2, mapping -1..1
        // onto 0..1, so a centred axis at 0 draws at 0.5.
        WidgetType widget = WidgetType.defaultFor(axis);
        int wy = y + 20;
        int wh = h - 34;
        switch (widget) {
            case LEVER -> drawLever(g, x + 7, wy, w - 14, wh, (value + 1) / 2);
            case WHEEL -> drawWheel(g, x + 7, wy, w - 14, wh, value, axis.color());
            // The stick gets smoothed roll as its first value and pitch as its second; on a lone
            // PITCH tile aux stays 0.
            case STICK -> drawStick(g, x + 7, wy, w - 14, wh, aux, value);
            case TOGGLE -> drawGuarded(g, x + 7, wy, w - 14, wh, value > 0.5, false);
            default -> drawDial(g, x + 7, wy, w - 14, wh, (value + 1) / 2, axis.color());
        }

        // Readouts are signed whole percentages: 0.42 and -0.3 give "+42%  -30%" on the combined
        // tile.
        String out = combinedPitch
                ? String.format(java.util.Locale.ROOT, "%+.0f%%  %+.0f%%", value * 100, aux * 100)
                : String.format(java.util.Locale.ROOT, "%+.0f%%", value * 100);
        g.drawString(this.font, out, x + w - this.font.width(out) - 7, y + h - 12,
                moving ? accent : -11311238, false);
        boolean genuine = snap.armed();
        // The note is trimmed to the width left of the percentage readout, with a 22-pixel margin.
        g.drawString(this.font, trim(snap.axisReport(axis).note(), w - 22 - this.font.width(out)),
                x + 7, y + h - 12, -11311238, false);

        // Only toggle tiles act on click, sending SET_AXIS with the opposite of the shown state (0
        // when above 0.5, else 1); for other widgets the action does nothing and pendingDrag
        // carries the interaction.
        hit(x, y, w, h, () -> {
            if (widget == WidgetType.TOGGLE) {
                send(VccMk3ActionPacket.Action.SET_AXIS, null, value > 0.5 ? 0 : 1, axis.name());
                click(1.2f);
            }
        }, lbl + ". " + (genuine ? "Drag to command." : "Arm the console to command hardware."));

        // Remember which widget is under the cursor so a press can start dragging it.
        if (widget != WidgetType.TOGGLE
                && mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h) {
            // The stored rectangle is the widget's own area, inset 7 pixels from the tile edges,
            // rather than the whole tile.
            pendingDrag = new Drag(axis, widget, x + 7, wy, w - 14, wh);
        }
    }

    @Nullable
    private static String firstSlotFor(Airframe airframe, ControlAxis axis) {
        // Returns the key of the first slot in list order bound to the axis, or null when none is.
        for (var slot : airframe.slotList()) if (slot.axis() == axis) return slot.key();
        return null;
    }

    private static boolean hasSlotFor(Airframe airframe, ControlAxis axis) {
        return airframe.serves(axis);
    }

    private void renderPfd(GuiGraphics g, int x, int y, int w, int h, VccMk3SnapshotPacket snap) {
        // Channel indices here match the flight data table: 3 pitch, 4 roll, 5 heading, 6 speed, 0
        // altitude.
        var pitch = snap.channel(3);
        var roll = snap.channel(4);
        var heading = snap.channel(5);
        var spd = snap.channel(6);
        var alt = snap.channel(0);

        boolean wide = w >= 300;
        int cx = x + w / 2;
        int cy = y + 18 + (h - 40) / 2;
        // The radius is capped by height and by the width left for the tapes on a wide panel; for
        // w = 400 and h = 200, min(70, 100) = 70, and it never drops below 36.
        int radius = Math.max(36, Math.min((h - 60) / 2, (w - (wide ? 200 : 40)) / 2));

        drawAttitudeBall(g, cx, cy, radius, pitch, roll);

        // The speed and altitude tapes only fit beside the ball on a wide panel.
        if (wide) {
            drawTape(g, x + 10, cy - radius, 62, radius * 2, "SPD", spd, 1, "m/s", true);
            drawTape(g, x + w - 72, cy - radius, 62, radius * 2, "ALT", alt, 0, "m", false);
        }

        int hW = Math.min(radius * 2, w - 20);
        // The heading strip matches the ball's diameter but stays 10 pixels inside each panel
        // edge.
        drawHeadingTape(g, cx - hW / 2, y + 20, hW, heading);

        // If either attitude channel is missing, the ball is labelled and its hover text explains
        // that the level horizon is only a default.
        if (!pitch.present() || !roll.present()) {
            String note = "NO ATTITUDE";
            g.drawString(this.font, note, cx - this.font.width(note) / 2, cy + radius + 8,
                    -38037, false);
            hit(cx - radius, cy - radius, radius * 2, radius * 2, null,
                    "No Gimbal Sensor on this craft, so pitch and roll are unknown. "
                            + "The horizon is showing level because it has nothing else to show, "
                            + "not because you are level.");
        }
    }

    /** A vertical scale centred on the channel's value, with the readout boxed in the middle. */
    private void drawTape(GuiGraphics g, int x, int y, int w, int h, String title, AvionicsChannel ch,
                          int decimals, String unit, boolean rightSide) {
        g.fill(x, y, x + w, y + h, -16118253);
        ConsoleDraw.outline(g, x, y, w, h, -12759972);
        g.drawString(this.font, title, x + 4, y + 3, -11311238, false);
        // Ticks are placed relative to mid, where the live value sits under the readout box.
        int mid = y + h / 2;
        if (ch.present()) {
            double v = ch.value();
            // Tick spacing scales with the magnitude of the value.
            double step = Math.max(1.0,
                    Math.pow(10.0, Math.floor(Math.log10(Math.max(1.0, Math.abs(v)))) - 1.0) * 5.0);
            // For v = 260, floor(log10 260) = 2 gives step 10 * 5 = 50; magnitudes from 10 to 99
            // give step 5, and anything below 10 gives step 1 through the max.
            for (int n = -4; n <= 4; n++) {
                // Nine marks surround the value rounded to a step; for v = 260 that is 250, so
                // marks run 50 to 450, each step h / 11 pixels apart, and marks under the title or
                // past the bottom margin are skipped.
                double mark = Math.round(v / step) * step + n * step;
                int my = mid - (int) Math.round((mark - v) / step * (h / 11.0));
                if (my >= y + 14 && my <= y + h - 6) {
                    g.fill(rightSide ? x + w - 6 : x, my, rightSide ? x + w : x + 6, my + 1, -12759972);
                    String label = String.format(Locale.ROOT, "%.0f", mark);
                    g.drawString(this.font, label, rightSide ? x + w - 9 - this.font.width(label) : x + 9,
                            my - 3, -11311238, false);
                }
            }
        }
        String readout = ch.present() ? ch.format(decimals) : "---";
        // The box grows with the text but is at least 40 pixels wide, and sits on the same side as
        // the tick marks.
        int boxW = Math.max(this.font.width(readout) + 10, 40);
        int boxX = rightSide ? x + w - boxW : x;
        g.fill(boxX, mid - 8, boxX + boxW, mid + 8, -14867152);
        ConsoleDraw.outline(g, boxX, mid - 8, boxW, 16, ch.present() ? -10299905 : -12759972);
        g.drawString(this.font, readout, boxX + 5, mid - 4, ch.present() ? -1773832 : -11311238, false);
        g.drawString(this.font, unit, x + 4, y + h - 11, -11311238, false);
        hit(x, y, w, h, null, title + ": " + ch.source().description());
    }

    /** A horizontal heading strip spanning 120 degrees, with the heading boxed below it. */
    private void drawHeadingTape(GuiGraphics g, int x, int y, int w, AvionicsChannel heading) {
        g.fill(x, y, x + w, y + 18, -16118253);
        ConsoleDraw.outline(g, x, y, w, 18, -12759972);
        int cx = x + w / 2;
        if (heading.present()) {
            double hdg = heading.value();
            // 120 degrees span the width, so each degree is w / 120 pixels.
            double pxPerDeg = w / 120.0;
            for (int deg = 0; deg < 360; deg += 10) {
                // Adding 540 before the modulo keeps it positive, and subtracting 180 gives an
                // offset in -180..180; at heading 350 the 10-degree tick lands 20 degrees right of
                // centre.
                int tx = cx + (int) Math.round(((deg - hdg + 540.0) % 360.0 - 180.0) * pxPerDeg);
                if (tx >= x + 2 && tx <= x + w - 2) {
                    // Ticks at multiples of 90 are longer and lettered.
                    boolean cardinal = deg % 90 == 0;
                    g.fill(tx, y + 1, tx + 1, y + (cardinal ? 8 : 5), cardinal ? -7560780 : -12759972);
                    if (cardinal) {
                        String c = switch (deg) {
                            case 0 -> "N";
                            case 90 -> "E";
                            case 180 -> "S";
                            default -> "W";
                        };
                        g.drawString(this.font, c, tx - this.font.width(c) / 2, y + 9, -7560780, false);
                    }
                }
            }
        }
        // A small pointer marks the centre, where the current heading sits.
        ConsoleDraw.polygon(g, new int[]{cx - 5, cx + 5, cx}, new int[]{y + 18, y + 18, y + 12}, -10299905);
        String readout = heading.present()
                ? String.format(Locale.ROOT, "%03.0f", heading.value()) : "---";
        g.fill(cx - 16, y + 19, cx + 17, y + 32, -14867152);
        ConsoleDraw.outline(g, cx - 16, y + 19, 33, 13, heading.present() ? -10299905 : -12759972);
        g.drawString(this.font, readout, cx - this.font.width(readout) / 2, y + 22,
                heading.present() ? -1773832 : -11311238, false);
        hit(x, y, w, 32, null, "Heading: " + heading.source().description());
    }

    private void renderFlyStatus(GuiGraphics g, int x, int y, VccMk3SnapshotPacket snap) {
        var airframe = Airframe.byOrdinal(snap.airframeOrdinal());
        String msg;
        int color;
        // Priority runs flip guard, then disarmed, then the first dead axis; the all-clear message
        // needs armed, no guard and no dead axis.
        if (snap.flipGuardActive()) {
            msg = "Flip guard engaged. Lift is at full and everything else is cut until the craft rights itself.";
            color = -38037;
        } else if (!snap.armed()) {
            boolean any = false;
            // Checks every ControlAxis value, not only the cockpit's, when choosing between the
            // ready and nothing-rigged wording.
            for (var axis : ControlAxis.values()) if (snap.axisUsable(axis)) { any = true; break; }
            msg = any ? "Ready. Click SAFE in the header to arm, then use the controls on the left."
                    : "Nothing is rigged yet. Open RIG and fit your hardware onto the craft.";
            color = any ? -9508952 : -19372;
        } else {
            // First served axis (other than AUX) with a known but zero authority.
            ControlAxis dead = null;
            for (var axis : ControlAxis.values()) {
                if (axis == ControlAxis.AUX || !hasSlotFor(airframe, axis)) continue;
                float auth = snap.authority(axis);
                // NaN is skipped, so unknown authority never counts as dead.
                if (!Float.isNaN(auth) && auth <= 0f) { dead = axis; break; }
            }
            if (dead != null) {
                msg = "Armed, but " + dead.label().toLowerCase(Locale.ROOT) + " has no authority. "
                        + capitalise(snap.axisReport(dead).note()) + ".";
                color = -19372;
            } else {
                msg = "Armed. Every axis has authority.";
                color = -9508952;
            }
        }
        renderStatus(g, x, y, msg, color, "drag a control   or hold WASD, space, shift");
    }

    private float frameDt = 1 / 60f;

    private void advanceFrameClock() {
        long now = System.nanoTime();
        if (lastFrameNanos != 0L) {
            // The interval is clamped between 1/240 and 0.1 seconds, so one long pause moves
            // animations by at most 0.1 s.
            frameDt = Math.max(0.004166667f, Math.min(0.1f, (now - lastFrameNanos) / 1e9f));
        }
        lastFrameNanos = now;
        animClock += frameDt;
        // testClock runs only during a test on RIG; leaving RIG clears testAxis, while RIG with no
        // test leaves both untouched.
        if (testAxis != null && page == Page.RIG) {
            testClock += frameDt;
        } else if (page != Page.RIG) {
            testAxis = null;
        }
        frame++;
    }

    /** Critically damped spring from the shown value towards the target; a dragged axis follows exactly. */
    private double smoothed(ControlAxis axis, double target) {
        // Non-finite demand is treated as centred.
        if (!Double.isFinite(target)) target = 0;
        // State starts at [0, 0] on first use, so a newly shown axis springs in from centre.
        float[] s = widgetDisplay.computeIfAbsent(axis, a -> new float[2]);
        if (drag != null && drag.axis() == axis) {
            s[0] = (float) target;
            s[1] = 0f;
            return target;
        }
        // Stiffness k = 18 with damping 2k is critical damping; velocity is updated first and
        // position then uses the new velocity.
        float k = 18f;
        // Caps the step at 0.05 s even though frameDt can reach 0.1 s.
        float step = Math.min(0.05f, frameDt);
        float err = (float) target - s[0];
        // From rest towards target 1 at 1/60 s, velocity becomes 324 / 60 = 5.4 and the value 5.4
        // / 60 = 0.09.
        s[1] += (k * k * err - 2f * k * s[1]) * step;
        s[0] += s[1] * step;
        // Once error and velocity are both tiny, it snaps to the target and stops, so a settled
        // widget shows the exact value.
        if (Math.abs(err) < 0.0001f && Math.abs(s[1]) < 0.001f) {
            s[0] = (float) target;
            s[1] = 0f;
        }
        return s[0];
    }

    private void renderFlightData(GuiGraphics g, int x, int y, int w, int h, VccMk3SnapshotPacket snap) {
        // One to three columns of at least 200 pixels; for w = 436, (436 - 16) / 200 = 2 columns
        // of (420 - 10) / 2 = 205 pixels.
        int cols = Math.max(1, Math.min(3, (w - 16) / 200));
        int colW = (w - 16 - (cols - 1) * 10) / cols;
        // {channel, decimals}
        int[][] rows = {{0, 1}, {8, 2}, {11, 1}, {6, 1}, {7, 1}, {5, 0}, {3, 1}, {4, 1}, {2, 2}};
        // Names and units match rows by index, so the three arrays must keep the same length and
        // order.
        String[] names = {"ALTITUDE", "CLIMB", "TERRAIN", "GROUND SPD", "AIRSPEED", "HEADING", "PITCH", "ROLL", "PRESSURE"};
        String[] units = {" m", " m/s", " m", " m/s", " m/s", " deg", " deg", " deg", ""};
        // Rows fill each column top to bottom; with 2 columns perCol = ceil(9 / 2) = 5, so entry
        // 5, HEADING, starts column two.
        int perCol = (int) Math.ceil((double) rows.length / cols);
        for (int n = 0; n < rows.length; n++) {
            int col = n / perCol;
            int row = n % perCol;
            int rx = x + 8 + col * (colW + 10);
            int ry = y + 22 + row * 13;
            // Rows that would pass the panel bottom are skipped, not clipped.
            if (ry <= y + h - 12) {
                instrument(g, rx, ry, colW, names[n], snap.channel(rows[n][0]), rows[n][1], units[n]);
            }
        }
    }

    private void renderAtmosphere(GuiGraphics g, int x, int y, int w, @Nullable VccMk3SnapshotPacket snap) {
        int rowY = y + 22;
        // snap may be null here, so every reading goes through channel(snap, n) rather than the
        // snapshot directly.
        AvionicsChannel ground = channel(snap, 6);
        AvionicsChannel air = channel(snap, 7);
        // instrument returns the next row's y, which the panel chains downwards.
        rowY = instrument(g, x + 8, rowY, w - 16, "GND SPD", ground, 2, " m/s");
        rowY = instrument(g, x + 8, rowY, w - 16, "AIRSPD", air, 2, " m/s");
        if (ground.present() && air.present()) {
            // Wind is ground speed minus airspeed: positive is tailwind, negative headwind, within
            // 0.05 either way still air; ground 12.0 and air 10.5 give "+1.50 tailwind".
            double wind = ground.value() - air.value();
            String kind = Math.abs(wind) < 0.05 ? "still air" : wind > 0.0 ? "tailwind" : "headwind";
            String line = String.format(Locale.ROOT, "%+.2f %s", wind, kind);
            g.drawString(this.font, line, x + 8, rowY, Math.abs(wind) < 0.05 ? -11311238 : -10299905, false);
        } else {
            g.drawString(this.font, "wind unavailable", x + 8, rowY, -11311238, false);
        }
        rowY += 14;

        AvionicsChannel pressure = channel(snap, 2);
        rowY = instrument(g, x + 8, rowY, w - 16, "AIR PRESS", pressure, 3, "");
        if (pressure.present()) {
            String verdict;
            int color;
            // Bands: above 0.75 dense, above 0.45 thinning, otherwise thin.
            if (pressure.value() > 0.75) {
                verdict = "dense, full thrust";
                color = -9508952;
            } else if (pressure.value() > 0.45) {
                verdict = "thinning, thrust down";
                color = -19372;
            } else {
                verdict = "thin, near ceiling";
                color = -38037;
            }
            g.drawString(this.font, verdict, x + 8, rowY, color, false);
        } else {
            g.drawString(this.font, "no altimeter fitted", x + 8, rowY, -11311238, false);
        }
        rowY += 14;

        g.fill(x + 8, rowY, x + w - 8, rowY + 1, -12759972);
        AvionicsChannel gust = channel(snap, 9);
        AvionicsChannel windSpeed = channel(snap, 10);
        AvionicsChannel heading = channel(snap, 5);
        // The rose sits 42 pixels below the divider with radius 30, and the wind and gust readouts
        // go 77 pixels down, below it.
        drawWindRose(g, x + w / 2, rowY + 42, 30, windSpeed, heading);
        g.drawString(this.font, "WND " + (windSpeed.present() ? windSpeed.format(0) : "---"), x + 8, rowY + 77,
                windSpeed.present() ? -10299905 : -11311238, false);
        String gustText = gust.present() ? gust.format(2) : "---";
        g.drawString(this.font, gustText, x + w - 8 - this.font.width(gustText), rowY + 77, -7560780, false);
    }
}

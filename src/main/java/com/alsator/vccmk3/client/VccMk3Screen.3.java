/*
 * Draws the controller screen's autopilot panel, a set of cockpit control glyphs, two avionics
 * instruments and the hardware page. Every renderer reads a nullable snapshot packet; null means
 * nothing has arrived yet, and each part then falls back to a neutral or empty reading. Clickable
 * areas are registered through hit and smallButton with a callback and a tooltip, and the
 * callbacks send action packets and play a sound. renderHardware first lays out its panels,
 * keeping the right-hand stack geometry and the ledger bounds in fields for this frame, and then
 * fills them; the ledger scroll offset is clamped every frame before any row is drawn.
 */
package com.alsator.vccmk3.client;

import com.alsator.vccmk3.VccMk3Menu;
import com.alsator.vccmk3.avionics.AvionicsChannel;
import com.alsator.vccmk3.hardware.LinkHealth;
import com.alsator.vccmk3.model.ControlAxis;
import com.alsator.vccmk3.network.VccMk3ActionPacket;
import com.alsator.vccmk3.network.VccMk3SnapshotPacket;
import java.util.Locale;

import javax.annotation.Nullable;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

public class VccMk3Screen extends AbstractContainerScreen<VccMk3Menu> {

    // ---- state -----------------------------------------------------------
    private int ledgerScroll;

    /** Bounds of the ledger list, for scrolling it. */
    @Nullable
    private int[] ledgerBounds;
    /** Where the right-hand stacks were laid out this frame. */
    private int rightInstrH = 138;
    /**
     * Like rightInstrH, this is recomputed on every wide-layout frame as at most a quarter of the
     * body height; the initial value only holds until the first such frame.
     */
    private int rightSafetyH = 128;
    /**
     * Set only in the wide layout, as the top of whatever is left below the instrument and safety
     * stacks.
     */
    private int rightRemoteY;
    /**
     * The remote panel is drawn, and filled, only when this is at least 60.
     */
    private int rightRemoteH;

    /**
     * A null packet is read as AutoState.OFF, so the panel keeps its full layout. Its rows are:
     * status at y+20, range and bearing at y+32, route progress at y+44, the controls line at
     * y+53, and the two buttons 24 px above the bottom.
     */
    private void renderAutoPilot(GuiGraphics graphics, int x, int y, int width, int height, @Nullable VccMk3SnapshotPacket packet) {
        VccMk3SnapshotPacket.AutoState auto = packet == null ? VccMk3SnapshotPacket.AutoState.OFF : packet.auto();

        // There are three cases. Disengaged is dim. Engaged with a fix uses the accent colour.
        // Engaged without a fix uses the warning colour.
        int statusColor = !auto.engaged() ? -11311238
                : auto.hasFix() ? -10299905 : -19372;
        graphics.drawString(this.font,
                trim(auto.status(), width - 16), x + 8, y + 20, statusColor, false);

        // Range and bearing describe a destination, and a route has none; there it
        // reads progress and leg length instead, so the row is never full of dashes.
        String range;
        String bearing;
        // In route mode the two fields show distance run and waypoint index over count. A route
        // with no waypoints shows dashes rather than 0/0.
        if (auto.routeSource()) {
            range = auto.hasFix()
                    ? String.format(Locale.ROOT, "RUN %.0f m", auto.distance()) : "RUN ---";
            bearing = auto.waypointCount() > 0
                    ? "WPT " + auto.waypointIndex() + "/" + auto.waypointCount() : "WPT ---";
        } else {
            range = auto.hasFix()
                    ? String.format(Locale.ROOT, "RNG %.0f m", auto.distance()) : "RNG ---";
            // The bearing needs both a fix and a finite value, so a NaN or infinite bearing shows
            // dashes. The %+ flag forces a sign: 30.4 prints "BRG +30" and -12.6 prints "BRG -13".
            bearing = auto.hasFix() && Float.isFinite(auto.bearingDeg())
                    ? String.format(Locale.ROOT, "BRG %+.0f", auto.bearingDeg()) : "BRG ---";
        }
        graphics.drawString(this.font, range, x + 8, y + 32,
                auto.hasFix() ? -7560780 : -11311238, false);
        // The second column starts 78 px right of the first, at x+86.
        int col1 = x + 8 + 78;
        graphics.drawString(this.font, bearing, col1, y + 32,
                auto.hasFix() ? -7560780 : -11311238, false);

        // The waypointCount > 0 guard keeps the division below from dividing by zero. Math.min
        // caps the fill: index 3 of 4 gives 0.75, and index 5 of 4 gives 1.
        if (auto.routeSource() && auto.waypointCount() > 0) {
            ConsoleDraw.bar(graphics, x + 8, y + 44, width - 16, 5,
                    Math.min(1f, (float) auto.waypointIndex() / auto.waypointCount()),
                    -15459806, -12759972,
                    auto.engaged() ? -10299905 : -9534568);
        }

        // What it can actually use, named. A craft with forward but no yaw is the
        // common first mistake, and saying so beats a weak status banner.
        String hands = autoPilotHands(packet);
        graphics.drawString(this.font, trim(hands, width - 16),
                x + 8, y + 53,
                auto.engaged() ? -10299905 : -11311238, false);
        // A null callback makes this a tooltip-only region. It spans y+51 to y+61, which covers
        // the controls line drawn at y+53.
        hit(x + 8, y + 51, width - 16, 10, null, auto.engaged()
                ? "The autopilot is moving these controls. Grab one to take over."
                : "When engaged, the autopilot will move these controls rather than "
                + "commanding the hardware behind them, so every route and curve you "
                + "authored still applies.");

        // Route or Nav, then Engage, on one bottom row.
        int ctrlY = y + height - 24;
        String source = auto.routeSource() ? "ROUTE" : "NAV";
        int sourceW = 52;
        graphics.fill(x + 8, ctrlY, x + 8 + sourceW, ctrlY + 16, -15854822);
        ConsoleDraw.outline(graphics, x + 8, ctrlY, sourceW, 16, -10299905);
        graphics.drawString(this.font, source,
                x + 8 + (sourceW - this.font.width(source)) / 2, ctrlY + 4, -10299905, false);
        // The label above is read from the packet, so it changes only when a later snapshot
        // reports the new source.
        hit(x + 8, ctrlY, sourceW, 16, () -> {
            send(VccMk3ActionPacket.Action.CYCLE_AUTO_SOURCE, null, 0, "");
            click(1.1f);
        }, auto.routeSource()
                ? "Following a Pathfinder Computer's planned route. Click to steer "
                + "to a Nav Table target instead."
                : "Steering to a Nav Table target. Click to follow a Pathfinder "
                + "Computer's planned route instead.");

        boolean engaged = auto.engaged();
        String label = engaged ? "DISENGAGE" : "ENGAGE";
        int labelColor = engaged ? -19372 : -9508952;
        // The engage button starts 4 px right of the 52-px source button and stretches to 8 px
        // from the panel's right edge. With width 200, bx is x+64 and bw is 200-8-64 = 128.
        int bx = x + 8 + sourceW + 4;
        int bw = width - 8 - (bx - x);
        graphics.fill(bx, ctrlY, bx + bw, ctrlY + 16, engaged ? -13358574 : -15854822);
        ConsoleDraw.outline(graphics, bx, ctrlY, bw, 16, labelColor);
        graphics.drawString(this.font, label,
                bx + (bw - this.font.width(label)) / 2, ctrlY + 4, labelColor, false);
        hit(bx, ctrlY, bw, 16, () -> {
            // The lambda captures engaged as it was when drawn, so a click asks for the opposite
            // of what the player saw: 0 to disengage, 1 to engage.
            send(VccMk3ActionPacket.Action.SET_AUTOPILOT, null, engaged ? 0 : 1, "");
            armSound(!engaged);
        }, engaged ? "Hand the levers back. Thrust and yaw return to neutral."
                : "Let the autopilot steer. It moves the cockpit levers rather than the "
                + "hardware, so you can watch what it is asking for and take over by "
                + "grabbing them.");
    }

    /** What autopilot has to work with, in plain words. */
    private String autoPilotHands(@Nullable VccMk3SnapshotPacket packet) {
        // The null packet is handled first, so axisUsable is only ever called on a real snapshot.
        // The checks then go in order: both axes, forward alone, yaw alone, neither.
        if (packet == null) return "no controller";
        boolean forward = packet.axisUsable(ControlAxis.FORWARD);
        boolean yaw = packet.axisUsable(ControlAxis.YAW);
        if (forward && yaw) return "hands on forward and yaw";
        if (forward) return "forward only, nothing can turn the craft";
        if (yaw) return "yaw only, nothing can drive the craft";
        return "neither forward nor yaw has authority";
    }

    // ---- the drawn cockpit -----------------------------------------------

    private void drawLever(GuiGraphics graphics, int x, int y, int w, int h, double value) {
        // The 12-px track is centred in the cell. Its six ticks are spread over h-2 px, and the
        // end ticks (i = 0 and 5) are drawn longer.
        int cx = x + w / 2;
        graphics.fill(cx - 6, y, cx + 6, y + h, -15459806);
        ConsoleDraw.outline(graphics, cx - 6, y, 12, h, -12759972);
        for (int i = 0; i <= 5; i++) {
            // The division by 5.0 is done in floating point before rounding. For h = 52 the ticks
            // land at 1, 11, 21, 31, 41 and 51 px below y.
            int ty = y + (int) Math.round((h - 2) * i / 5.0) + 1;
            graphics.fill(cx + 7, ty, cx + (i % 5 == 0 ? 14 : 11), ty + 1, -11311238);
        }
        // The value is clamped to 0..1, with 1 at the top. With h = 100 and value 0.25, knobY is y
        // + round(0.75 × 88) = y + 66; the 12-px knob never leaves the track.
        int knobY = y + (int) Math.round((1.0 - clamp01(value)) * (h - 12));
        graphics.fill(cx - 10, knobY, cx + 10, knobY + 12, -2838729);
        ConsoleDraw.outline(graphics, cx - 10, knobY, 20, 12, -8889306);
        graphics.fill(cx - 8, knobY + 3, cx + 8, knobY + 4, -11517926);
        graphics.fill(cx - 8, knobY + 7, cx + 8, knobY + 8, -11517926);
    }

    private void drawWheel(GuiGraphics graphics, int x, int y, int w, int h, double value, int color) {
        int cx = x + w / 2;
        int cy = y + h / 2;
        // The radius is half the shorter side less 3. A cell too small for r of at least 6 gets
        // nothing drawn.
        int r = Math.min(w, h) / 2 - 3;
        if (r < 6) return;
        ConsoleDraw.ring(graphics, cx, cy, r, 3, -9534568);
        ConsoleDraw.circle(graphics, cx, cy, r - 7, -12759972);
        // Six spokes turn as one, so the wheel reads as rolled away from home.
        double rotation = clampSigned(value) * 42.0;
        for (int i = 0; i < 6; i++) {
            ConsoleDraw.tick(graphics, cx, cy, 8, r - 3, i * 60.0 + rotation, -9534568);
        }
        ConsoleDraw.disc(graphics, cx, cy, 7, -2838729);
        ConsoleDraw.circle(graphics, cx, cy, 7, -8889306);
        // The coloured rim dot sits at the same rotation as the spokes, so the turn still reads
        // when the spokes are hard to tell apart.
        int[] mark = ConsoleDraw.onCircle(cx, cy, r, rotation);
        ConsoleDraw.disc(graphics, mark[0], mark[1], 3, color);
    }

    /** A needle swept through 270 degrees, starting at -135. */
    private void drawDial(GuiGraphics graphics, int x, int y, int w, int h, double value, int color) {
        int cx = x + w / 2;
        int cy = y + h / 2;
        int r = Math.min(w, h) / 2 - 3;
        if (r < 6) return;
        ConsoleDraw.disc(graphics, cx, cy, r, -15459806);
        ConsoleDraw.ring(graphics, cx, cy, r, 2, -9534568);
        // Eleven ticks 27 degrees apart cover exactly -135 to +135, the needle's full sweep.
        for (int i = 0; i <= 10; i++) {
            ConsoleDraw.tick(graphics, cx, cy, r - 7, r - 2, -135.0 + i * 27.0, -11311238);
        }
        // Value 0 points to -135, 0.5 points straight at 0, and 1 points to +135.
        ConsoleDraw.needle(graphics, cx, cy, r - 5, -135.0 + clamp01(value) * 270.0, 2, color);
        ConsoleDraw.disc(graphics, cx, cy, 3, -2838729);
    }

    private void drawStick(GuiGraphics graphics, int x, int y, int w, int h, double dx, double dy) {
        int cx = x + w / 2;
        int cy = y + h / 2;
        // The box is square, sized from the shorter side less 4. Below 6 px it is skipped.
        int half = Math.min(w, h) / 2 - 4;
        if (half < 6) return;
        graphics.fill(cx - half, cy - half, cx + half, cy + half, -15459806);
        ConsoleDraw.outline(graphics, cx - half, cy - half, half * 2, half * 2, -12759972);
        graphics.fill(cx - half + 2, cy, cx + half - 2, cy + 1, -12759972);
        graphics.fill(cx, cy - half + 2, cx + 1, cy + half - 2, -12759972);
        // The marker travels at most half-6 px, so its 5-px knob stays inside the box. With half =
        // 30 and dx = 1, mx is cx+24.
        int mx = cx + (int) Math.round(clampSigned(dx) * (half - 6));
        int my = cy + (int) Math.round(clampSigned(dy) * (half - 6));
        ConsoleDraw.thickLine(graphics, cx, cy, mx, my, 2, -9534568);
        ConsoleDraw.disc(graphics, mx, my, 5, -2838729);
        ConsoleDraw.circle(graphics, mx, my, 5, -8889306);
    }

    /**
     * The 44×30 housing is fixed in size and centred in the cell. The top band is drawn only when
     * alarm is set, coloured by on.
     */
    private void drawGuarded(GuiGraphics graphics, int x, int y, int w, int h, boolean on, boolean alarm) {
        int bx = x + w / 2 - 22;
        int by = y + h / 2 - 15;
        graphics.fill(bx, by, bx + 44, by + 30, -15459806);
        ConsoleDraw.outline(graphics, bx, by, 44, 30, -12759972);
        if (alarm) {
            graphics.fill(bx + 3, by + 3, bx + 41, by + 12, on ? -14137808 : -10737624);
            ConsoleDraw.outline(graphics, bx + 3, by + 3, 38, 9,
                    on ? -9508952 : -38037);
        }
        // The switch sits 4 px higher when on (by+15) than when off (by+19).
        int sy = on ? by + 15 : by + 19;
        graphics.fill(bx + 15, sy, bx + 29, sy + 9, on ? -9508952 : -9534568);
        ConsoleDraw.outline(graphics, bx + 15, sy, 14, 9, -12759972);
    }

    private void drawSelector(GuiGraphics graphics, int x, int y, int w, int h, double value, int color) {
        int cx = x + w / 2;
        int cy = y + h / 2;
        int r = Math.min(w, h) / 2 - 3;
        if (r < 6) return;
        ConsoleDraw.disc(graphics, cx, cy, r, -15459806);
        ConsoleDraw.ring(graphics, cx, cy, r, 2, -9534568);
        // Five detents, 45 degrees apart; the needle snaps to the nearest one.
        for (int i = 0; i < 5; i++) {
            // The five detents run from -90 to +90 in 45-degree steps.
            ConsoleDraw.tick(graphics, cx, cy, r - 8, r - 2, -90.0 + i * 45.0, -11311238);
        }
        // The clamped value is scaled to 0..4 and rounded, so the needle only rests on a detent.
        // For example, 0.6 gives 2.4, which rounds to 2, pointing at 0 degrees.
        ConsoleDraw.needle(graphics, cx, cy, r - 6,
                -90.0 + Math.round(clamp01(value) * 4.0) * 45.0, 3, color);
        ConsoleDraw.disc(graphics, cx, cy, 4, -2838729);
    }

    private void drawButton(GuiGraphics graphics, int x, int y, int w, int h, boolean lit, int color) {
        // The face is a square 12 px smaller than the shorter side, centred in the cell.
        int size = Math.min(w, h) - 12;
        int bx = x + (w - size) / 2;
        int by = y + (h - size) / 2;
        graphics.fill(bx, by, bx + size, by + size, -15459806);
        ConsoleDraw.outline(graphics, bx, by, size, size, -12759972);
        // A lit face uses the full colour with a wider inset. An unlit one uses a larger face
        // blended 0.55 toward the dark base.
        int inset = lit ? 5 : 3;
        graphics.fill(bx + inset, by + inset, bx + size - inset, by + size - inset,
                lit ? color : ConsoleDraw.blend(color, -15854822, 0.55f));
    }

    // ---- the avionics set, drawn ---------------------------------------

    /**
     * A flight horizon drawn behind a fixed aircraft symbol.
     */
    private void drawAttitudeBall(GuiGraphics graphics, int cx, int cy, int r,
                                  AvionicsChannel pitch, AvionicsChannel roll) {
        // When both channels are absent only a plain disc is drawn. When either is present, the
        // other reads as zero.
        if (!pitch.present() && !roll.present()) {
            ConsoleDraw.disc(graphics, cx, cy, r, -15585734);
        } else {
            // A missing channel reads as level.
            ConsoleDraw.horizonDisc(graphics, cx, cy, r,
                    pitch.orElse(0.0) * (r / 45.0), Math.tan(Math.toRadians(roll.orElse(0.0))),
                    -15585734, -12965862, -10299905);
        }
        ConsoleDraw.ring(graphics, cx, cy, r, 2, -9534568);

        // The aircraft symbol. Fixed, which is the whole point.
        graphics.fill(cx - 20, cy, cx - 7, cy + 2, -2838729);
        graphics.fill(cx + 8, cy, cx + 21, cy + 2, -2838729);
        graphics.fill(cx - 2, cy - 2, cx + 3, cy + 3, -2838729);
    }

    /** Wind direction as a needle on a compass rose, turned by the second channel. */
    private void drawWindRose(GuiGraphics graphics, int cx, int cy, int r,
                              AvionicsChannel direction, AvionicsChannel heading) {
        ConsoleDraw.circle(graphics, cx, cy, r, -12759972);
        // Eight ticks mark every 45 degrees. The short bar below them marks the top of the rose.
        for (int i = 0; i < 8; i++) {
            ConsoleDraw.tick(graphics, cx, cy, r - 5, r, i * 45.0, -11311238);
        }
        graphics.fill(cx - 1, cy - r + 2, cx + 2, cy - r + 10, -2838729);

        // With no direction, the rose is drawn with "--" and no needle.
        if (!direction.present()) {
            graphics.drawString(this.font, "--", cx - this.font.width("--") / 2, cy - 4, -11311238, false);
            return;
        }
        // The needle angle is direction less heading, so it reads relative to the craft; a missing
        // heading counts as 0. Direction 90 with heading 30 points the needle at 60.
        int[] tip = ConsoleDraw.onCircle(cx, cy, r - 6, direction.value() - heading.orElse(0.0));
        ConsoleDraw.thickLine(graphics, cx, cy, tip[0], tip[1], 3, -10299905);
        ConsoleDraw.disc(graphics, cx, cy, 2, -2838729);
    }

    // =======================================================================
    //  Hardware: the link ledger, the card rack, and the three bays
    // =======================================================================

    private void renderHardware(GuiGraphics graphics, int x, int y,
                                @Nullable VccMk3SnapshotPacket packet, int mouseX, int mouseY) {
        int top = bodyTop();
        int bodyH = bodyHeight();
        int canvasW = canvasW();
        boolean narrow = hardwareNarrow();
        // The left column is a fixed 396 px wide. The ledger starts 8 px past it and is never
        // narrower than 200 px.
        int bay = 396;
        int leftX = x + 8;
        // On a narrow window there is no right-hand column; the ledger runs to the edge.
        int rightColW = narrow ? 0 : rightCol();
        int rightX = x + canvasW - rightColW + 8;
        int rightW = rightColW - 16;
        int ledgerX = x + 8 + bay + 8;
        int ledgerW = Math.max(200, (narrow ? x + canvasW - 8 : rightX - 8) - ledgerX);
        // The space left under the card rack and the player's cards.
        int leftStackY = top + 8 + 326;
        int leftStackH = bodyH - 16 - 326;
        boolean leftStack = leftStackH >= 76;
        // In the narrow layout that leftover height is split into two panels. For example, with
        // bodyH 442 it is 100 px, giving instruments 46 px and safety 46 px.
        int stackH = (leftStackH - 8) / 2;

        // The card rack and the operator's own inventory share one column.
        panel(graphics, leftX, top + 8, bay, 194, "CARD RACK", -2838729);
        panel(graphics, leftX, top + 8 + 202, bay, 116, "YOUR CARDS");
        panel(graphics, ledgerX, top + 8, ledgerW, bodyH - 16, "LINK LEDGER", -10299905);

        if (narrow) {
            if (leftStack) {
                panel(graphics, leftX, leftStackY, bay, stackH, "INSTRUMENTS", -9508952);
                panel(graphics, leftX, leftStackY + stackH + 8, bay, leftStackH - stackH - 8,
                        "SAFETY", -19372);
            }
        } else {
            if (leftStack) panel(graphics, leftX, leftStackY, bay, leftStackH, "HOW A BAY WORKS");
            // Each stack takes at most a quarter of the body height; remote control gets the rest.
            rightInstrH = Math.min(138, (bodyH - 16) / 4);
            rightSafetyH = Math.min(128, (bodyH - 16) / 4);
            rightRemoteY = top + 8 + rightInstrH + rightSafetyH + 16;
            rightRemoteH = top + bodyH - 8 - rightRemoteY;
            panel(graphics, rightX, top + 8, rightW, rightInstrH, "INSTRUMENTS", -9508952);
            panel(graphics, rightX, top + 8 + rightInstrH + 8, rightW, rightSafetyH, "SAFETY", -19372);
            if (rightRemoteH >= 60) {
                panel(graphics, rightX, rightRemoteY, rightW, rightRemoteH, "REMOTE CONTROL", -10299905);
            }
        }

        // The panels above are already drawn, so the layout stays visible while waiting. The
        // return comes before counting, the ledger and the bay contents.
        if (packet == null) {
            graphics.drawString(this.font, "Waiting for the controller.",
                    ledgerX + 12, top + 40, -11311238, false);
            renderStatus(graphics, x, y, "No signal from the controller.", -19372, "");
            return;
        }

        // Ready, need setup, broken.
        int[] counts = new int[3];
        for (VccMk3SnapshotPacket.SlotEntry entry : packet.slots()) {
            LinkHealth h = VccMk3SnapshotPacket.healthOf(entry);
            if (h == LinkHealth.OK) counts[0]++;
            else if (h.severity() == LinkHealth.Severity.WARN) counts[1]++;
            else if (h.severity() == LinkHealth.Severity.BAD) counts[2]++;
        }
        int fy = top + 8 + 20;
        graphics.fill(ledgerX + 6, fy, ledgerX + ledgerW - 6, fy + 18, -15459806);
        graphics.drawString(this.font, counts[0] + " ready",
                ledgerX + 12, fy + 5, -9508952, false);
        graphics.drawString(this.font, counts[1] + " need setup",
                ledgerX + 92, fy + 5, counts[1] > 0 ? -19372 : -11311238, false);
        graphics.drawString(this.font, counts[2] + " broken",
                ledgerX + 196, fy + 5, counts[2] > 0 ? -38037 : -11311238, false);
        smallButton(graphics, ledgerX + ledgerW - 76, fy + 1, 66, 16, "RESCAN", -10299905, () -> {
            send(VccMk3ActionPacket.Action.RESCAN, null, 0, "");
            click(1.2f);
        }, "Sweep the craft for hardware and instruments again, without touching "
                + "your rig. Press it after adding or moving a bearing.");
        // When no safety panel fits, the flip guard moves up here so it can still be reached.
        if (narrow && !leftStack) {
            // This button sits left of RESCAN: RESCAN starts at ledgerW-76 and this one at
            // ledgerW-150 with width 68, leaving a 6-px gap. A non-positive angle reads OFF; any
            // other is rounded.
            smallButton(graphics, ledgerX + ledgerW - 150, fy + 1, 68, 16,
                    "GUARD " + (packet.flipGuardDegrees() <= 0 ? "OFF"
                            : String.valueOf(Math.round(packet.flipGuardDegrees()))),
                    packet.flipGuardActive() ? -38037 : -19372, () -> {
                        send(VccMk3ActionPacket.Action.SET_FLIP_GUARD, null, nextFlipGuard(packet), "");
                        click(1.1f);
                    }, "Flip guard. Tilt past this angle and everything except lift is "
                            + "cut until the craft rights itself. Click to cycle: off, "
                            + "45, 62, 75 degrees.");
        }

        int listY = fy + 24;
        int listH = top + 8 + bodyH - 16 - listY - 4;
        // The row height is listH/24 clamped to 13..26, and the capacity is listH divided by it,
        // at least 4. A list 300 px tall gives 12, raised to rows of 13 px, with capacity 23. A
        // list 600 px tall gives rows of 25 px, with capacity 24.
        int rowCap = Math.max(13, Math.min(26, listH / 24));
        int capacity = Math.max(4, listH / rowCap);
        int entries = packet.slots().size();
        // The scroll is clamped to 0..entries-capacity before the bounds and rows use it, so a
        // shrinking list never starts past its end. For example, 30 entries with capacity 23 allow
        // at most 7; fewer entries than capacity force 0.
        ledgerScroll = Math.max(0, Math.min(ledgerScroll, Math.max(0, entries - capacity)));
        ledgerBounds = listBounds(ledgerX, listY, ledgerW, listH, entries, capacity);
        // At most capacity rows are drawn, starting at the scroll offset, each rowCap tall.
        for (int i = ledgerScroll; i < entries && (i - ledgerScroll) < capacity; i++) {
            renderLedgerRow(graphics, ledgerX + 6, listY + (i - ledgerScroll) * rowCap,
                    ledgerW - 12, rowCap, packet.slots().get(i), packet, mouseX, mouseY);
        }
        // The scrollbar appears only when rows overflow. Its track is exactly as tall as the
        // visible rows.
        if (entries > capacity) {
            scrollbar(graphics, ledgerX + ledgerW - 7, listY, 3, capacity * rowCap,
                    entries, ledgerScroll, capacity, -9534568);
        }

        // The bay contents are filled into the panels laid out earlier. Bay help replaces the left
        // stack only in the wide layout.
        renderCardRack(graphics, x, y, packet);
        renderPlayerInventory(graphics, x, y);
        if (narrow) {
            if (leftStack) {
                renderInstruments(graphics, leftX, leftStackY, bay, stackH, packet);
                renderSafety(graphics, leftX, leftStackY + stackH + 8, bay, leftStackH - stackH - 8, packet);
            }
        } else {
            if (leftStack) renderBayHelp(graphics, leftX, leftStackY, bay, leftStackH);
            renderInstruments(graphics, rightX, top + 8, rightW, rightInstrH, packet);
            renderSafety(graphics, rightX, top + 8 + rightInstrH + 8, rightW, rightSafetyH, packet);
            if (rightRemoteH >= 60) renderRemote(graphics, rightX, rightRemoteY, rightW, rightRemoteH, packet);
        }

        String message;
        int colour;
        // The message goes by priority: broken beats half-finished, which beats empty, which beats
        // ready. One broken bay with three ready still shows the broken message, in the alarm
        // colour.
        if (counts[2] > 0) {
            message = counts[2] + (counts[2] == 1 ? " bay is broken." : " bays are broken.")
                    + " Each row says what to do about it.";
            colour = -38037;
        } else if (counts[1] > 0) {
            message = counts[1] + (counts[1] == 1 ? " bay is half-finished." : " bays are half-finished.")
                    + " A bay needs the card that names the hardware and a Governor Card "
                    + "beside it.";
            colour = -19372;
        } else if (counts[0] == 0) {
            message = "No hardware yet. Put a Propeller Card in a bay's left slot and a "
                    + "Governor Card beside it.";
            colour = -19372;
        } else {
            message = counts[0] + (counts[0] == 1 ? " bay is" : " bays are") + " ready. "
                    + "Fit them onto the craft on RIG.";
            colour = -9508952;
        }
        // Unlike the no-signal status, this one carries a hint about clicking ledger rows.
        renderStatus(graphics, x, y, message, colour, "click a row to switch it to a signal link");
    }

}

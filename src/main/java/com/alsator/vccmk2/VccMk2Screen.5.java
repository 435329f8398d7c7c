/*
 * Draws the ground-vehicle parts of the VccMk2 container screen and handles their clicks. These
 * are a drive dashboard (analog gauges, G-meter, inclinometer, gear stack, pedal bars, status
 * chips, fuel, trip stats, top-down wheel diagram) and the tactical switch panel. Dashboard
 * readings are eased in static fields that persist between frames and between screen instances.
 * Each draw measures its own dt from System.nanoTime, so drawCarDashboard is meant to run once per
 * rendered frame. drawSwitchPanel and handleSwitchPanelClick walk the same switchIds list and
 * cockpitSwitchRect layout, so what is drawn and what is clickable stay in step. Clicks become
 * numeric commands through send.
 */
package com.alsator.vccmk2;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;

public class VccMk2Screen extends AbstractContainerScreen<VccMk2Menu> {
    /**
     * Animation progress values handed to drawToggle; aux1Anim is shared by the horn, handbrake
     * and gear toggles.
     */
    private float armAnim;
    private float modeAnim;
    private float stabAnim;
    private float aux0Anim;
    private float aux1Anim;

    /* Drive dashboard state (eased for animation, real dt frame-based). */
    private static float dashSpeedMps, dashRpm;
    private static float dashThrottle, dashBrake;
    private static float dashAccelG, dashLatG;
    /**
     * Trip distance in metres and peak speed in km/h; being static they outlive the screen, and
     * both grow only while armed.
     */
    private static double dashTripM, dashTopKmh;
    /**
     * Last frame's smoothed speed and heading, used to turn per-frame differences into
     * accelerations.
     */
    private static float dashPrevSpeedMps, dashPrevHeading;
    /**
     * Zero means no frame has been drawn yet, which makes the first dt default to 1/60 s.
     */
    private static long dashLastNanos;

    /** Low-budget art+data: analog speed/RPM gauges, a G-meter, an
     *  inclinometer, gear stack, fuel, throttle/brake, status chips, trip/top,
     *  and a minimal top-down wheel/steer diagram from the rig's own wheel map. */
    private void drawCarDashboard(GuiGraphics g, int[] p, VccMk2BlockEntity be, boolean armed, double speed,
                                  double speedKmh, double rpm, double heading, double pitch, double roll,
                                  int mouseX, int mouseY) {
        // Panel rectangle as x, y, width, height.
        int px = p[0], py = p[1], pw = p[2], ph = p[3];
        // Frame-based, eased dt (stable under render hitches).
        long now = System.nanoTime();
        // A 400 ms hitch gives 0.4 s, which is clamped to 0.25 s so one slow frame cannot swing
        // the needles or add a large trip jump.
        float dt = dashLastNanos == 0L ? 1f / 60f : Math.min(0.25f, (now - dashLastNanos) / 1_000_000_000f);
        dashLastNanos = now;
        // Smooth the analog inputs so the needles glide instead of stepping.
        float blend = Math.min(1f, dt * 6f);
        // The blend is min(1, dt*6), so at 60 fps (dt about 0.0167) each frame closes about 10% of
        // the gap to the target; speed is converted from km/h to m/s here.
        dashSpeedMps += ((float) (speedKmh / 3.6) - dashSpeedMps) * blend;
        dashRpm += ((float) rpm - dashRpm) * blend;
        // Throttle drops negative axis-0 demand, and brake treats a set handbrake as full demand
        // even when axis 5 is lower.
        float thrDemand = be != null ? Math.max(0f, be.axisDemand(0)) : 0f;
        float brkDemand = be != null ? Math.max(be.axisDemand(5), be.handbrake() ? 1f : 0f) : 0f;
        // Pedal bars use rate 8 rather than 6, so they settle slightly faster than the needles.
        dashThrottle += (thrDemand - dashThrottle) * Math.min(1f, dt * 8f);
        dashBrake += (brkDemand - dashBrake) * Math.min(1f, dt * 8f);
        if (armed) {
            // Trip from the actual sampled ground speed (m/s) — honest distance.
            dashTripM += Math.abs(dashSpeedMps) * dt;
            // G-forces: longitudinal from smoothed speed delta, lateral from
            // heading-rate × speed (a = v·ω).
            float aLong = (dashSpeedMps - dashPrevSpeedMps) / Math.max(0.001f, dt) / 9.81f;
            // A reading of 25 g or more is ignored rather than blended; for example, 5 m/s gained
            // in 1/60 s gives 5*60/9.81, about 30.6 g, and is dropped.
            if (Math.abs(aLong) < 25f) dashAccelG += (aLong - dashAccelG) * Math.min(1f, dt * 3f);
            // Wrapping keeps a heading change from 359 to 1 degrees at +2 instead of -358.
            float dHeading = (float) wrapDeg180(heading - dashPrevHeading);
            // At 10 m/s turning 1 degree per frame at 60 fps, omega is about 1.047 rad/s, so a =
            // 10.47 m/s², about 1.07 g.
            float aLat = (float) (Math.toRadians(dHeading) / Math.max(0.001f, dt) * dashSpeedMps / 9.81);
            if (Math.abs(aLat) < 25f) dashLatG += (aLat - dashLatG) * Math.min(1f, dt * 3f);
            // Top speed is taken from the smoothed speed, so short spikes never register as peaks.
            if (dashSpeedMps * 3.6f > dashTopKmh) dashTopKmh = dashSpeedMps * 3.6f;
        } else {
            // Bleed g-forces back to zero while disarmed so a stale reading never lingers.
            dashAccelG += (0f - dashAccelG) * Math.min(1f, dt * 3f);
            dashLatG += (0f - dashLatG) * Math.min(1f, dt * 3f);
        }
        // The previous values update even while disarmed, so arming does not compare against a
        // stale speed or heading and produce a false g spike.
        dashPrevSpeedMps = dashSpeedMps;
        dashPrevHeading = (float) heading;
        // Smoothed speed in km/h, used for the caption under the speedometer.
        float speedKmhSmooth = dashSpeedMps * 3.6f;

        int gap = 10;
        // The top 56% of the panel holds the gauges; the rest is the bottom section.
        int upperH = (int) (ph * 0.56);
        // Gauge radius scales with panel height so they fit at any resolution.
        int r = Math.min(Math.min(pw / 6, upperH / 2 - 12), 64);
        // Floor of 26 px even when the panel is too small, in which case gauges may overlap.
        if (r < 26) r = 26;

        // ---- Left: dual analog gauges + gear stack ----
        int speedCx = px + gap + r;
        int gaugeCy = py + 16 + r;
        // The speedometer reads m/s with a 40 m/s full scale; color and the last flag switch to a
        // dimmed look when disarmed.
        VccMk2CockpitArt.drawCarGauge(g, font, speedCx, gaugeCy, r, dashSpeedMps, 40.0,
                0.85, "SPEED", "m/s", armed ? 0xFF78E6CD : 0xFF8A95A0, armed);
        String kmh = String.format("%.0f km/h", speedKmhSmooth);
        g.drawString(font, kmh, speedCx - font.width(kmh) / 2, gaugeCy + r - 2, 0xFF8A95A0, false);
        tip(mouseX, mouseY, speedCx - r, gaugeCy - r, r * 2, r * 2, "Speedometer",
                "Live ground speed from the craft's velocity.");

        // The tachometer is 82% of the speed gauge's size and sits 18 px to its right, sharing the
        // same centre line.
        int rpmR = (int) (r * 0.82);
        int rpmCx = speedCx + r + rpmR + 18;
        int rpmCy = gaugeCy;
        VccMk2CockpitArt.drawCarGauge(g, font, rpmCx, rpmCy, rpmR, dashRpm, 2000.0, 0.8,
                "RPM", "", armed ? 0xFFF0CD78 : 0xFF8A95A0, armed);
        tip(mouseX, mouseY, rpmCx - rpmR, rpmCy - rpmR, rpmR * 2, rpmR * 2, "Tachometer",
                "Average drive RPM across the governors.");

        // Vertical gear stack beside the RPM gauge.
        int gearX = rpmCx + rpmR + 14;
        int gearW = 28;
        int gearY = py + 14;
        int gearH = Math.min(r * 2, upperH - 8);
        // The gear stack is drawn only if it fits inside the panel's right edge with a 4 px
        // margin.
        if (gearX + gearW <= px + pw - 4) {
            VccMk2CockpitArt.drawGearStack(g, font, gearX, gearY, gearW, gearH,
                    be != null ? be.gear() : 0, armed);
            tip(mouseX, mouseY, gearX, gearY, gearW, gearH, "Gear", "Park / Reverse / Neutral / Drive.");
        }

        // ---- Right column: G-meter + inclinometer (right-aligned) ----
        int rightEdge = px + pw - gap;
        // Each right-hand instrument gets half the space right of the gear stack, capped at 70 px;
        // gearX is used here even when the stack itself was skipped.
        int gmW = Math.min(70, (px + pw - (gearX + gearW) - 16) / 2);
        // Below 44 px both the G-meter and the inclinometer are omitted together.
        if (gmW >= 44) {
            int gmH = Math.min(upperH - 6, 58);
            int gmX = rightEdge - gmW;
            VccMk2CockpitArt.drawGMeter(g, font, gmX, py + 14, gmW, gmH, dashAccelG, dashLatG);
            tip(mouseX, mouseY, gmX, py + 14, gmW, gmH, "G-force",
                    "Longitudinal (accel / brake) and lateral (cornering) g.");
            // The inclinometer sits one width plus 8 px to the left of the right-aligned G-meter.
            VccMk2CockpitArt.drawInclinometer(g, font, gmX - gmW - 8, py + 14, gmW, gmH, pitch, roll, armed);
            tip(mouseX, mouseY, gmX - gmW - 8, py + 14, gmW, gmH, "Inclinometer", "Body pitch and roll on slopes.");
        }

        // ---- Bottom: wheel diagram + throttle/brake bars + status/telemetry ----
        int bottomY = py + upperH + 4;
        int bottomH = py + ph - bottomY - 4;
        // With under 44 px left the whole bottom section is skipped, including trip and top-speed
        // text.
        if (bottomH < 44) return;
        // The diagram takes 42% of panel width but leaves 220 px for bars and status; if that
        // leaves under 90 px it falls back to half the width, capped at 150.
        int diagramW = Math.min((int) (pw * 0.42), pw - 220);
        if (diagramW < 90) diagramW = Math.min(pw / 2, 150);
        int diagramH = bottomH;
        drawWheelDiagram(g, be, px + gap, bottomY, diagramW, diagramH, armed, mouseX, mouseY);

        // Pedal bars are right-aligned: throttle at the edge, brake 4 px to its left.
        int barsX = px + pw - gap - 12;
        int barW = 12;
        VccMk2CockpitArt.drawPedalBar(g, font, barsX, bottomY, barW, diagramH, dashThrottle, "T", 0xFF7BD68A);
        tip(mouseX, mouseY, barsX, bottomY, barW, diagramH, "Throttle", "Current throttle demand.");
        VccMk2CockpitArt.drawPedalBar(g, font, barsX - barW - 4, bottomY, barW, diagramH, dashBrake, "B", 0xFFE07070);
        tip(mouseX, mouseY, barsX - barW - 4, bottomY, barW, diagramH, "Brake", "Brake + handbrake demand.");

        int statusX = px + gap + diagramW + 12;
        // The status area spans from 12 px past the diagram to 12 px before the brake bar.
        int statusW = (barsX - barW) - statusX - 12;
        drawCarStatusChips(g, be, statusX, bottomY, statusX + statusW);
        // Chip rows are 16 px apart and 13 px tall, so 34 px clears two rows before the fuel bar.
        int telY = bottomY + 34;
        // The fuel bar is shown only when the area is wider than 60 px; the trip text then moves
        // down 22 px to sit below it.
        if (statusW > 60) {
            VccMk2CockpitArt.drawFuelBar(g, font, statusX, telY, statusW,
                    be != null ? be.fuelAmount() : 0f, be != null ? be.fuelCapacity() : 0f, armed);
            tip(mouseX, mouseY, statusX, telY, statusW, 18, "Fuel",
                    "Total diesel summed across the craft's diesel engines.");
            telY += 22;
        }
        drawCarTripStats(g, statusX, telY);
    }

    private void drawCarStatusChips(GuiGraphics g, VccMk2BlockEntity be, int x, int y, int maxEdge) {
        int driveMode = be != null ? be.driveMode() : 0;
        // Mode codes map to labels, and any value other than 0 or 1 shows the third label.
        String driveName = driveMode == 0 ? "RWD" : driveMode == 1 ? "FWD" : "4x4";
        int steerMode = be != null ? be.steerMode() : 0;
        String steerName = steerMode == 0 ? "FRONT" : steerMode == 1 ? "4WS" : "CRAB";
        int diffMode = be != null ? be.diffMode() : 0;
        String diffName = diffMode == 0 ? "OPEN" : diffMode == 1 ? "REAR" : "FULL";
        boolean inv = be != null && be.steerInvert();
        boolean brk = be != null && be.handbrake();
        boolean lights = be != null && be.aux(0);
        String[] chips = {
                "DRIVE " + driveName,
                "STEER " + steerName,
                "DIFF " + diffName,
                "INV " + (inv ? "ON" : "OFF"),
                "HBRAKE " + (brk ? "SET" : "OFF"),
                "LIGHTS " + (lights ? "ON" : "OFF")
        };
        // The first three chips keep fixed colors; the three on/off chips turn dark grey when off.
        int[] color = {0xFF78E6CD, 0xFFF0CD78, 0xFFF5C064, inv ? 0xFFF5C064 : 0xFF39414C,
                brk ? 0xFFE07070 : 0xFF39414C, lights ? 0xFFF5C064 : 0xFF39414C};
        int cx = x, cy = y;
        for (int i = 0; i < chips.length; i++) {
            int w = font.width(chips[i]) + 12;
            // A chip that would pass maxEdge starts a new row 16 px lower; a chip wider than the
            // whole area still wraps and then overflows.
            if (cx + w > maxEdge) { cx = x; cy += 16; }
            g.fill(cx, cy, cx + w, cy + 13, 0xFF11161D);
            g.renderOutline(cx, cy, w, 13, dim(color[i], 0.7));
            g.drawString(font, chips[i], cx + 6, cy + 3, color[i], false);
            cx += w + 6;
        }
    }

    private void drawCarTripStats(GuiGraphics g, int x, int y) {
        // Below 1000 m the trip shows whole metres, otherwise kilometres with two decimals, so
        // 1534 m reads 1.53 km.
        String trip = dashTripM < 1000 ? String.format("TRIP  %.0f m", dashTripM) : String.format("TRIP  %.2f km", dashTripM / 1000.0);
        // Top speed is stored in km/h but shown in m/s.
        String top = String.format("TOP  %.1f m/s", dashTopKmh / 3.6);
        g.drawString(font, trip, x, y, 0xFFE2E7ED, false);
        g.drawString(font, top, x, y + 11, 0xFFF0CD78, false);
    }

    /** Top-down wheel/steer diagram from the rig's own wheel(prop) links + roles. */
    private void drawWheelDiagram(GuiGraphics g, VccMk2BlockEntity be, int x, int y, int w, int h,
                                  boolean armed, int mouseX, int mouseY) {
        g.fill(x, y, x + w, y + h, 0xFF080C11);
        g.renderOutline(x, y, w, h, 0xFF8A6E3C);
        g.drawString(font, "WHEELS  \u00b7  top view", x + 4, y + 3, 0xFFF0CD78, false);
        // Without a block entity only the frame and title are drawn.
        if (be == null) return;
        BlockPos base = be.getBlockPos();
        Direction nose = be.noseDirection();
        // Collect bound wheel slots with their computed forward/right offsets.
        List<float[]> wheels = new ArrayList<>(); // {right, forward, drive, steer, slot}
        double extent = 1;
        // Walks eight prop slots; a slot counts as a wheel only if an FccPropellerCard link
        // resolves to a position.
        for (int i = 0; i < 8; i++) {
            BlockPos bound = be.linkedPos(VccMk2BlockEntity.propSlot(i), "FccPropellerCard");
            if (bound == null) continue;
            double dx = bound.getX() - base.getX(), dz = bound.getZ() - base.getZ();
            // Rotates the world offset into the craft frame; with the nose facing east (stepX 1,
            // stepZ 0), fwd = dx and right = dz, so a wheel two blocks south sits 2 to the right.
            double right = dx * -nose.getStepZ() + dz * nose.getStepX();
            double fwd = dx * nose.getStepX() + dz * nose.getStepZ();
            boolean drive = be.hasRole(i, VccMk2Role.DRIVE), steer = be.hasRole(i, VccMk2Role.STEER);
            wheels.add(new float[]{(float) right, (float) fwd, drive ? 1 : 0, steer ? 1 : 0, i});
            // extent starts at 1 so wheels close to the controller are not scaled up past the cap.
            extent = Math.max(extent, Math.max(Math.abs(right), Math.abs(fwd)));
        }
        if (wheels.isEmpty()) {
            String none = "No wheels bound";
            g.drawString(font, none, x + (w - font.width(none)) / 2, y + h / 2 - 4, 0xFF8A95A0, false);
            g.drawString(font, "Tag DRIVE / STEER in Mixer", x + (w - font.width("Tag DRIVE / STEER in Mixer")) / 2,
                    y + h / 2 + 8, 0xFF39414C, false);
            return;
        }
        // Fit the layout to the available box so wheels never draw off-panel.
        int cx = x + w / 2;
        int cy = y + h / 2 + 6;
        double usableW = w / 2.0 - 16, usableH = h / 2.0 - 18;
        // Scale is pixels per block, clamped to 4..22; for w 150, h 100 and extent 2, usableW 59
        // and usableH 32 give 16 px per block.
        double scale = Math.max(4, Math.min(Math.min(usableW / extent, usableH / extent), 22));
        // The screen-space bounds of all wheels form the chassis box drawn with an 8 px margin.
        int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, minY = Integer.MAX_VALUE, maxY = Integer.MIN_VALUE;
        for (float[] wl : wheels) {
            int sx = cx + (int) Math.round(wl[0] * scale);
            // Screen y grows downward, so forward offsets are subtracted to put the front at the
            // top.
            int sy = cy - (int) Math.round(wl[1] * scale);
            minX = Math.min(minX, sx); maxX = Math.max(maxX, sx);
            minY = Math.min(minY, sy); maxY = Math.max(maxY, sy);
        }
        g.fill(minX - 8, minY - 8, maxX + 8, maxY + 8, 0x1AF0CD78);
        g.renderOutline(minX - 8, minY - 8, (maxX + 8) - (minX - 8), (maxY + 8) - (minY - 8), 0xFF8A6E3C);
        String front = "front";
        g.drawString(font, front, cx - font.width(front) / 2, Math.max(y + 12, minY - 18), 0xFF8A95A0, false);
        // Axis 1 is the steering demand that turns steered wheel strokes.
        float steer = be.axisDemand(1);
        for (float[] wl : wheels) {
            int sx = cx + (int) Math.round(wl[0] * scale);
            int sy = cy - (int) Math.round(wl[1] * scale);
            boolean drv = wl[2] > 0.5f, str = wl[3] > 0.5f;
            int slot = (int) wl[4];
            int cmd = be.wheelCmdRpm(slot), act = be.wheelActRpm(slot);
            double ang = 0;
            // Steered wheels swing up to 28 degrees, mirrored when steer invert is on, and stay
            // straight while disarmed.
            if (str && armed) ang = Math.toRadians(steer * (be.steerInvert() ? -28 : 28));
            // A 6 px half-length stroke; at angle zero it is vertical, pointing along the craft.
            int dx = (int) Math.round(Math.sin(ang) * 6), dy = (int) Math.round(Math.cos(ang) * 6);
            int col;
            // A commanded positive RPM shows green and a negative one amber; idle wheels use role
            // colors.
            if (drv && armed && cmd != 0) col = cmd > 0 ? 0xFF7BD68A : 0xFFF5C064;
            else col = drv ? dim(0xFF7BD68A, 0.6) : (str ? 0xFFF0CD78 : 0xFF8A95A0);
            VccMk2CockpitArt.lineT(g, sx - dx, sy - dy, sx + dx, sy + dy, col);
            g.fill(sx - 2, sy - 2, sx + 3, sy + 3, col);
            // Red outline flags a driven wheel that lags far behind its commanded RPM (slip / stall).
            if (drv && armed && Math.abs(cmd) > 30 && Math.abs(act) < Math.abs(cmd) * 0.4)
                g.renderOutline(sx - 4, sy - 4, 8, 8, 0xFFE07070);
            else if (drv && armed && cmd != 0) g.renderOutline(sx - 4, sy - 4, 8, 8, dim(col, 0.6));
            // The commanded RPM, not the measured one, is printed under each turning driven wheel.
            if (drv && armed && cmd != 0) {
                String rpmTxt = Integer.toString(cmd);
                g.drawString(font, rpmTxt, sx - font.width(rpmTxt) / 2, sy + 6, col, false);
            }
        }
        g.drawString(font, "green drive  gold steer", x + 4, y + h - 10, 0xFF8A95A0, false);
    }

    /**
     * Maps any angle into (-180, 180]: -190 becomes 170 and 350 becomes -10.
     */
    private static double wrapDeg180(double d) {
        double x = ((d % 360) + 360) % 360;
        return x > 180 ? x - 360 : x;
    }

    /** Tactical switch rows per family; ground craft get handbrake and horn. */
    private String[] switchIds(VccMk2CraftProfile p) {
        // Ground craft get handbrake and horn; every other family, including a null profile, gets
        // the flight set.
        if (p != null && p.isGround()) return new String[]{"arm", "handbrake", "horn", "lights"};
        return new String[]{"arm", "mode", "stab", "gear", "lights"};
    }

    private void drawSwitchPanel(GuiGraphics g, int[] p, VccMk2CraftProfile profile, VccMk2BlockEntity be,
                                 boolean armed, boolean auto, boolean stabilized, boolean ready, int mouseX, int mouseY) {
        String[] ids = switchIds(profile);
        for (int i = 0; i < ids.length; i++) {
            int[] r = cockpitSwitchRect(i);
            // Switches whose bottom would enter the last 92 px of the panel, and all after them,
            // are skipped; the click handler applies the same cutoff.
            if (r[1] + r[3] > p[1] + p[3] - 92) return;
            boolean hover = inRect(mouseX, mouseY, r[0], r[1], r[2], r[3]);
            switch (ids[i]) {
                case "arm" -> {
                    VccMk2CockpitArt.drawToggle(g, font, r[0], r[1], r[2], r[3], "MASTER ARM", armed, armAnim, armed ? 0xFF7BD68A : 0xFFF0CD78, "ARMED", "STANDBY", hover, true);
                    tip(mouseX, mouseY, r[0], r[1], r[2], r[3], "Master Arm",
                            armed ? "Outputs are LIVE. Click to disarm." : "Outputs are safe. Click to arm.",
                            ready ? "Pre-flight is green." : "Finish Hangar, Bind and Mixer first.");
                }
                case "mode" -> {
                    VccMk2CockpitArt.drawToggle(g, font, r[0], r[1], r[2], r[3], "FLIGHT MODE", auto, modeAnim, 0xFF7BD68A, "AUTO", "MANUAL", hover, armed);
                    tip(mouseX, mouseY, r[0], r[1], r[2], r[3], "Flight Mode",
                            auto ? "AUTO: autopilot drives." : "MANUAL: you fly by hand.", armed ? "Click to toggle." : "Arm first.");
                }
                case "stab" -> {
                    VccMk2CockpitArt.drawToggle(g, font, r[0], r[1], r[2], r[3], "STABILIZATION", stabilized, stabAnim, 0xFF78E6CD, "ASSIST", "DIRECT", hover, true);
                    tip(mouseX, mouseY, r[0], r[1], r[2], r[3], "Stabilization",
                            stabilized ? "ASSIST: gimbal self-levels." : "DIRECT: raw axes.", "Full assist needs a Gimbal sensor.");
                }
                case "lights" -> {
                    boolean on = be != null && be.aux(0);
                    VccMk2CockpitArt.drawToggle(g, font, r[0], r[1], r[2], r[3], "LIGHTS", on, aux0Anim, 0xFFF5C064, "ON", "OFF", hover, true);
                    tip(mouseX, mouseY, r[0], r[1], r[2], r[3], "Lights", "Transmits 0/15 on the lights frequency below. Put a matching link on your lamp.");
                    // The two frequency slots are laid out just below this toggle's rectangle.
                    drawLightsLink(g, r, be, mouseX, mouseY);
                }
                case "horn" -> {
                    boolean on = be != null && be.aux(1);
                    VccMk2CockpitArt.drawToggle(g, font, r[0], r[1], r[2], r[3], "HORN", on, aux1Anim, 0xFFF5C064, "ON", "OFF", hover, true);
                    tip(mouseX, mouseY, r[0], r[1], r[2], r[3], "Horn", "Aux redstone output you can wire to anything.");
                }
                case "handbrake" -> {
                    boolean on = be != null && be.handbrake();
                    VccMk2CockpitArt.drawToggle(g, font, r[0], r[1], r[2], r[3], "HANDBRAKE", on, aux1Anim, 0xFFE07070, "SET", "OFF", hover, true);
                    tip(mouseX, mouseY, r[0], r[1], r[2], r[3], "Handbrake", "Forces full brake and holds the car at a stop.");
                }
                case "gear" -> {
                    boolean on = be != null && be.aux(1);
                    VccMk2CockpitArt.drawToggle(g, font, r[0], r[1], r[2], r[3], "GEAR", on, aux1Anim, 0xFFF5C064, "DOWN", "UP", hover, true);
                    tip(mouseX, mouseY, r[0], r[1], r[2], r[3], "Landing gear", "Aux redstone output for retractable gear.");
                }
            }
        }
    }

    private boolean handleSwitchPanelClick(double mouseX, double mouseY, VccMk2CraftProfile profile, VccMk2BlockEntity be) {
        // Uses the same panel and switch rectangles as drawing, so hit areas match what is drawn.
        int[] p = cockpitPanel();
        String[] ids = switchIds(profile);
        for (int i = 0; i < ids.length; i++) {
            int[] r = cockpitSwitchRect(i);
            if (r[1] + r[3] > p[1] + p[3] - 92) return false;
            if (!inRect(mouseX, mouseY, r[0], r[1], r[2], r[3])) continue;
            switch (ids[i]) {
                case "arm" -> send(1, 0);
                // Mode toggling is ignored unless the block entity reports armed.
                case "mode" -> { if (be != null && be.armed()) send(2, 0); }
                case "stab" -> send(9, 0);
                case "lights" -> {
                    // handleLightsLinkClick is asked first, and when it consumes the click no
                    // toggle command is sent.
                    if (handleLightsLinkClick(mouseX, mouseY, r, be)) return true;
                    // The argument is the requested new state: 1 to switch on when off or unknown,
                    // 0 to switch off.
                    send(21, (be == null || !be.aux(0)) ? 1 : 0);
                }
                // Bit 2 selects the second aux channel.
                case "horn", "gear" -> send(21, 2 | ((be == null || !be.aux(1)) ? 1 : 0));
                // Handbrake follows the same pattern as the aux toggles: 1 requests set, 0
                // requests release.
                case "handbrake" -> send(22, (be == null || !be.handbrake()) ? 1 : 0);
                default -> { return false; }
            }
            // The click sound plays only after a matching switch sent its command.
            click();
            return true;
        }
        return false;
    }

    /** Two frequency slots under the lights toggle. */
    private int[] lightsSlotRect(int[] p, int slot) {
        // Two 16 px squares with a 4 px gap, centred 4 px below the given rectangle; for an 80 px
        // wide rect the first starts 22 px in.
        int sz = 16, y = p[1] + p[3] + 4;
        int x0 = p[0] + (p[2] - (sz * 2 + 4)) / 2;
        return new int[]{x0 + slot * (sz + 4), y, sz, sz};
    }

    private void drawLightsLink(GuiGraphics g, int[] lightsRect, VccMk2BlockEntity be, int mouseX, int mouseY) {
        for (int slot = 0; slot < 2; slot++) {
            int[] s = lightsSlotRect(lightsRect, slot);
            boolean hover = inRect(mouseX, mouseY, s[0], s[1], s[2], s[3]);
            // Without a block entity both slots show as empty with a plus sign.
            ItemStack freq = be != null ? be.lightsFreqStack(slot) : ItemStack.EMPTY;
            g.fill(s[0], s[1], s[0] + s[2], s[1] + s[3], 0xFF05080C);
            g.renderOutline(s[0], s[1], s[2], s[3], hover ? 0xFF78E6CD : 0xFF8A6E3C);
            if (!freq.isEmpty()) g.renderItem(freq, s[0], s[1]);
            else g.drawString(font, "+", s[0] + 5, s[1] + 4, 0xFF39414C, false);
            tip(mouseX, mouseY, s[0], s[1], s[2], s[3], "Lights frequency " + (slot + 1),
                    freq.isEmpty() ? "Click to pull a frequency item from your inventory." : "Click to return it.");
        }
    }

}

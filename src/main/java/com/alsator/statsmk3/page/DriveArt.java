/*
 * Turns one GroundFrame (its snapshot, its derived readout, its alerts and its staleness) into
 * panel drawing for a page header and six drive pages. Every method is static, reads the frame,
 * and calls PanelSurface, Shapes and Text. A caller first asks studioLayout for the tab, widget
 * and content rectangles, then draws header across the top. It then calls paint with the content
 * rectangle and the tab index; paint picks one page and, when the frame is stale, lays the veil
 * over it last. Pages split their rectangle into cards and pass pieces to small helpers such as
 * fact, figure, trace and pedalRow. Nothing is kept between calls, so each paint rebuilds the
 * picture from the frame alone.
 */
package com.alsator.statsmk3.page;

import com.alsator.aerial.V3;
import com.alsator.ground.DriveMath;
import com.alsator.ground.DriveReadout;
import com.alsator.ground.GroundAlerts;
import com.alsator.ground.GroundFrame;
import com.alsator.ground.GroundSnapshot;
import com.alsator.ground.GroundText;
import com.alsator.ground.VehicleKind;
import com.alsator.statsmk3.ui.PanelSurface;
import com.alsator.statsmk3.ui.Rect;
import com.alsator.statsmk3.ui.Shapes;
import com.alsator.statsmk3.ui.Text;
import com.alsator.statsmk3.ui.Tokens;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * The drive pages: the page header, and the Cluster, Powertrain, Wheels, Train, Telemetry and Journey views.
 *
 * <p>Pure geometry: no state and no input here, only how a {@link GroundSnapshot} becomes pixels.
 */
@OnlyIn(Dist.CLIENT)
public final class DriveArt {

    /** The drive page list. */
    public static final String[] TABS = { "Cluster", "Powertrain", "Wheels", "Train", "Telemetry", "Journey" };

    /** The page header band, and the tab strip under it. */
    public static final float HEADER_H = 46.0f, TABS_H = 24.0f;

    /** The space between cards. */
    static final float GAP = 12.0f;

    /** Studio headers: the page's right-hand widgets (look control, face selector, command row). */
    public static final float LOOK_W = 100.0f, FACE_W = 104.0f, COMMAND_W = 96.0f;

    /** A header widget's height, and the optional command strip below it. */
    public static final float BUTTON_H = 22.0f, STRIP_H = 28.0f;

    /** The space between two header widgets. */
    static final float WIDGET_GAP = 6.0f;

    /** One synced layout every desktop studio page reads: the tab strip, the header widgets, and the content
     *  rectangle below them. When the panel is too narrow for the tabs and the widgets on one line, the widgets
     *  move up into the header band instead, and {@code headerReserved} is the width they take there. */
    public record StudioLayout(Rect tabs, Rect look, Rect face, Rect commands, float headerReserved, Rect content) {}

    /** {@code preferredTabsW} is the width the tabs would like; {@code commandButtons} is the number of buttons in
     *  the command strip, none for no strip. */
    public static StudioLayout studioLayout(final Rect panel, final float preferredTabsW, final int commandButtons) {
        // Tabs always sit directly under the header band, so everything below is measured from
        // this edge.
        final float headerTop = panel.y + HEADER_H;
        // The tabs share a line with the widgets only if the panel holds the preferred tab width,
        // a gap, the look control, the widget gap and the face selector. With a preferred width of
        // 300 that needs 300 + 12 + 100 + 6 + 104 = 522 pixels.
        final boolean oneLine = panel.w >= preferredTabsW + GAP + LOOK_W + WIDGET_GAP + FACE_W;
        // On one line the tabs fill whatever the widgets leave, capped at 480. For a 600-wide
        // panel the room is 600 - 100 - 6 - 104 - 12 = 378, so the tabs are 378 wide even though
        // 300 was asked. On their own line the tabs take the preferred width or up to 480, never
        // more than the panel: a 400-wide panel gives 400.
        final float tabsW = oneLine
            ? Math.min(Math.max(preferredTabsW, Math.min(480.0f, panel.w - LOOK_W - WIDGET_GAP - FACE_W - GAP)), panel.w - LOOK_W - WIDGET_GAP - FACE_W - GAP)
            : Math.min(panel.w, Math.max(preferredTabsW, Math.min(480.0f, panel.w)));
        final Rect tabs = new Rect(panel.x, headerTop, tabsW, TABS_H);
        // On one line the widgets sit one pixel below the header band, level with the tabs.
        // Otherwise they move up into the band, 12 pixels below the panel's top.
        final float widgetY = oneLine ? headerTop + 1.0f : panel.y + 12.0f;
        // The face selector is pinned to the panel's right edge, and the look control is placed to
        // its left from it.
        final Rect face = new Rect(panel.right() - FACE_W, widgetY, FACE_W, BUTTON_H);
        final Rect look = new Rect(face.x - WIDGET_GAP - LOOK_W, widgetY, LOOK_W, BUTTON_H);
        // Everything under the tabs starts 10 pixels below them: the command row when there is
        // one, else the content.
        final float belowTabs = headerTop + TABS_H + 10.0f;
        // With no command buttons the commands rectangle stays EMPTY and the content starts right
        // under the tabs.
        Rect commands = Rect.EMPTY;
        float pageTop = belowTabs;
        if (commandButtons > 0) {
            // The buttons are laid side by side with 6 between them. For three buttons this is 3 ×
            // 96 + 2 × 6 = 300 pixels, right-aligned to the panel.
            final float rowW = commandButtons * COMMAND_W + (commandButtons - 1) * 6.0f;
            commands = new Rect(panel.right() - rowW, belowTabs, rowW, BUTTON_H);
            // The content drops by the whole strip height, 28, which is 6 more than a button's 22,
            // so the buttons keep a margin above the page.
            pageTop += STRIP_H;
        }
        // The reserved width is what a header must keep clear at the right when the widgets share
        // its band: 100 + 104 + 12 = 216. It is zero when they sit beside the tabs instead.
        final float reserved = oneLine ? 0.0f : LOOK_W + FACE_W + GAP;
        // The content height is clamped at zero, so a panel shorter than the header, tabs and
        // strip yields an empty rectangle rather than a negative one.
        return new StudioLayout(tabs, look, face, commands,
            reserved, new Rect(panel.x, pageTop, panel.w, Math.max(0.0f, panel.bottom() - pageTop)));
    }

    /**
     * No instances: every member is static.
     */
    private DriveArt() {}

    // The header and the shared reads.

    /**
     * The page header: the vehicle's name, a line that says what it is and who drives it, and a state pill
     * at the right. {@code reserve} is the width already taken at the right edge by page buttons, so the state
     * pill stands clear of them.
     */
    public static void header(final PanelSurface s, final Rect r, final GroundFrame frame, final float reserve) {
        // The snapshot gives the name and subtitle facts; the readout gives the drive state for
        // the pill.
        final GroundSnapshot snap = frame.snapshot();
        final DriveReadout o = frame.readout();

        // Pills are laid right to left from this edge. Each call returns its left edge, and 6 is
        // taken off so the next pill keeps a gap.
        float pillRight = r.right() - reserve;
        // A stale frame replaces the state pill with a filled "NO FEED" pill. The age is capped at
        // 999 so the pill's width stays bounded however long the feed has been silent.
        if (frame.stale()) {
            pillRight = pillRight(s, pillRight, r.y + 2.0f,
                String.format(Locale.ROOT, "NO FEED %.0f s", Math.min(999.0, frame.age())), 0xFFFF5A47, true) - 6.0f;
        } else {
            // The state pill is filled only for RUNAWAY, so that state stands out against the
            // outlined pills of the others.
            pillRight = pillRight(s, pillRight, r.y + 2.0f, stateWord(o), stateColor(o),
                o.state == DriveReadout.State.RUNAWAY) - 6.0f;
        }
        // A second pill counts alerts, but only when a worst level exists and is not ADVISORY.
        final GroundAlerts.Level worst = frame.worst();
        if (worst != null && worst != GroundAlerts.Level.ADVISORY) {
            // The count leaves advisories out too, so the number matches the level that made the
            // pill appear.
            int alerts = 0;
            for (final GroundAlerts.Alert a : frame.alerts()) {
                if (a.level() != GroundAlerts.Level.ADVISORY) alerts++;
            }
            // Singular and plural are chosen here: one alert reads "1 ALERT", three read "3
            // ALERTS".
            pillRight = pillRight(s, pillRight, r.y + 2.0f, alerts == 1 ? "1 ALERT" : alerts + " ALERTS",
                DriveKit.alertColor(worst), true) - 6.0f;
        }

        // The name is cut to end 8 pixels short of the leftmost pill, whatever pills were drawn. A
        // blank name falls back to "Vehicle".
        s.text(Text.truncate(s, snap.identity().name().isBlank() ? "Vehicle" : snap.identity().name(),
            pillRight - r.x - 8.0f, 2.0f), r.x, r.y, 0xFFECEEF2, 2.0f);
        // The subtitle sits on the second line, at y + 22, below the 18-pixel pills. It is cut
        // only against the reserve, not against the pills.
        s.text(Text.truncate(s, subtitle(frame), r.w - reserve - 8.0f, 1.0f), r.x, r.y + 22.0f, 0xFF98A0AD, 1.0f);
    }

    /** The header's one-line subtitle: kind, profile, mass, then the driver or the towing link. */
    static String subtitle(final GroundFrame frame) {
        final GroundSnapshot snap = frame.snapshot();
        // Pieces are joined by three spaces. The kind's noun always leads, capitalised; each later
        // piece is added only when its value is present.
        final StringBuilder line = new StringBuilder(capital(snap.identity().kind().noun));
        if (!snap.identity().profile().isBlank()) line.append("   ").append(snap.identity().profile());
        // Mass is written only when finite. It is rounded to a whole number and grouped by
        // Text.group before the unit.
        if (Double.isFinite(snap.mass().mass())) {
            line.append("   ").append(Text.group(Math.round(snap.mass().mass()))).append(" kpg");
        }
        final GroundSnapshot.Drive d = snap.drive();
        // A named driver wins over towing. A vehicle that is driving with a blank driver name and
        // is not towed gets neither piece.
        if (d.driving() && !d.driver().isBlank()) {
            line.append("   ").append(d.driver()).append(" at the wheel");
        } else if (d.towed()) {
            line.append("   towed")
                .append(snap.identity().towedBy().isBlank() ? "" : " by " + snap.identity().towedBy());
        }
        return line.toString();
    }

    /**
     * The switch has no default, so adding a State constant stops this from compiling until the
     * new state is given a word.
     */
    static String stateWord(final DriveReadout o) {
        return switch (o.state) {
            case DRIVING -> "DRIVING";
            case TOWED -> "TOWED";
            case PARKED -> "PARKED";
            case IDLE -> "STANDING";
            case RUNAWAY -> "RUNAWAY";
            case OFF_CRAFT -> "NOT ON A CRAFT";
        };
    }

    /**
     * Unlike stateWord this has a default: PARKED, IDLE and any new state share the neutral grey.
     */
    static int stateColor(final DriveReadout o) {
        return switch (o.state) {
            case DRIVING -> 0xFF34D399;
            case TOWED -> Tokens.SERIES[0];
            case RUNAWAY, OFF_CRAFT -> 0xFFFF5A47;
            default -> 0xFF98A0AD;
        };
    }

    /** A right-aligned pill that grows leftward; returns its left edge. */
    static float pillRight(final PanelSurface s, final float right, final float y, final String text,
                                   final int tone, final boolean filled) {
        // The pill's width is the text at zoom 1 plus 7 pixels of padding each side. Its height is
        // fixed at 18, and the radius of 9 makes both ends fully round.
        final float w = s.textWidth(text, 1.0f) + 14.0f;
        final Rect pill = new Rect(right - w, y, w, 18.0f);
        // A filled pill draws dark text on the tone. An outlined one draws a faint fill of the
        // tone at 16 percent, an outline at 60 percent, and the text in the tone itself.
        if (filled) {
            Shapes.roundedRect(s, pill, 9.0f, tone);
            s.textCenterV(text, pill.centerX(), pill.centerY(), 0xFF0A0B0E, 1.0f);
        } else {
            Shapes.roundedRect(s, pill, 9.0f, Tokens.alpha(tone, 0.16f));
            Shapes.roundedRectOutline(s, pill, 9.0f, 1.0f, Tokens.alpha(tone, 0.6f));
            s.textCenterV(text, pill.centerX(), pill.centerY(), tone, 1.0f);
        }
        // Returning the left edge lets callers chain pills leftward with their own gap.
        return pill.x;
    }

    /**
     * Null and empty both give an empty string. Otherwise only the first character is upper-cased
     * and the rest is kept as given.
     */
    static String capital(final String word) {
        return word == null || word.isEmpty() ? "" : Character.toUpperCase(word.charAt(0)) + word.substring(1);
    }

    /** A drive page with no vehicle under it: one line, and the way to fix it. */
    public static void empty(final PanelSurface s, final Rect r, final boolean pairedFace) {
        // A paired face has a link but no report yet. Otherwise nothing is linked, and the hint
        // says how to link it.
        final String headline = pairedFace ? "Waiting for the vehicle" : "No vehicle linked";
        final String hint = pairedFace
            ? "The console reports five times a second once its chunk is loaded."
            : "Display Link a VCC Mk IV Ground to this panel, set to Stats Link.";
        s.textCenter(headline, r.centerX(), r.centerY() - 16.0f, 0xFF98A0AD, 1.5f);
        // The hint is cut to the rectangle less 12 pixels per side, so a narrow panel loses its
        // end rather than spilling over.
        s.textCenter(Text.truncate(s, hint, r.w - 24.0f, 1.0f), r.centerX(), r.centerY() + 6.0f,
            0xFF5F6773, 1.0f);
    }

    /**
     * A veil over the page's body for a stale report. The figures are still there as of the last report; the
     * veil says they will not refresh on their own.
     */
    public static void staleVeil(final PanelSurface s, final Rect r, final GroundFrame f) {
        // A 62 percent dark wash dims the held figures without hiding them.
        Shapes.rect(s, r, Tokens.alpha(0xFF0A0B0E, 0.62f));
        // The age is capped at 999 as in the header pill, so the plate's width stays bounded.
        final String line = String.format(Locale.ROOT, "NO FEED FOR %.0f s: the last report, held",
            Math.min(999.0, f.age()));
        // The plate is the text plus 24 pixels of padding, but never wider than the body less 20.
        // When it is capped, the line inside is truncated to the plate less 12.
        final float w = Math.min(r.w - 20.0f, s.textWidth(line, 1.0f) + 24.0f);
        final Rect plate = new Rect(r.centerX() - w * 0.5f, r.centerY() - 12.0f, w, 24.0f);
        Shapes.roundedRect(s, plate, 6.0f, 0xFFFF5A47);
        s.textCenterV(Text.truncate(s, line, w - 12.0f, 1.0f), plate.centerX(), plate.centerY(), 0xFF0A0B0E, 1.0f);
    }

    // The pages, one per tab.

    public static void paint(final PanelSurface s, final Rect body, final GroundFrame frame, final int sub,
                                 final DriveKit.Look look) {
        // Tab 0 and any index outside 1 to 5 fall to the Cluster, so a bad index still draws a
        // page.
        switch (sub) {
            case 1 -> powertrain(s, body, frame);
            case 2 -> wheels(s, body, frame);
            case 3 -> train(s, body, frame);
            case 4 -> telemetry(s, body, frame);
            case 5 -> journey(s, body, frame);
            default -> cluster(s, body, frame, look);
        }
        // The veil is drawn after the page so it lies on top of it.
        if (frame.stale()) staleVeil(s, body, frame);
    }

    /** The Cluster: the top view beside the live dashboard. */
    public static void cluster(final PanelSurface s, final Rect r, final GroundFrame frame, final DriveKit.Look look) {
        final DriveReadout o = frame.readout();

        // The plan takes 56 percent of the width but never less than 200, and the dashboard gets
        // the rest after the gap. At 800 wide the plan is 448 and the dashboard starts 460 in, 340
        // wide.
        final float planW = Math.max(200.0f, r.w * 0.56f);
        final Rect plan = new Rect(r.x, r.y, planW, r.h);
        final Rect dash = new Rect(plan.right() + GAP, r.y, r.right() - plan.right() - GAP, r.h);

        planCard(s, plan, frame);
        dashColumn(s, dash, frame, look);
    }

    /** The top view on its dark card, with its caption underneath. */
    static void planCard(final PanelSurface s, final Rect r, final GroundFrame frame) {
        final DriveReadout o = frame.readout();

        // The card comes first so the plan and the caption draw over its fill.
        Shapes.card(s, r, 8.0f, 0xFF111318, 0xFF242932);
        // The plan view, leaving room for the caption under it.
        final Rect planArea = new Rect(r.x + 12.0f, r.y + 12.0f, r.w - 24.0f, r.h - 24.0f - 22.0f);
        // Any trailer, or an articulated setup, gets the FULL plan. Everything else gets the
        // four-flag plan built here.
        DriveKit.top(s, planArea, frame, (o.trailers > 0 || o.snapshot.setup().articulated()) ? DriveKit.Plan.FULL
            : new DriveKit.Plan(false, true, true, false));
        // The caption's top is 2 pixels into the 22 the plan area left free.
        s.text(Text.truncate(s, planCaption(frame), r.w - 24.0f, 1.0f), r.x + 12.0f, r.bottom() - 22.0f + 2.0f,
            0xFF98A0AD, 1.0f);
        s.textRight("FORWARD", r.right() - 12.0f, r.y + 8.0f, 0xFF5F6773, 0.75f);
    }

    /** The plain line under the top view: what the vehicle is doing. */
    static String planCaption(final GroundFrame frame) {
        final DriveReadout o = frame.readout();
        final GroundSnapshot snap = o.snapshot;
        // Tracked vehicles with a finite left speed are described by their tracks first, before
        // any other case is tried.
        if (snap.identity().kind() == VehicleKind.TRACKED && Double.isFinite(o.leftSpeed)) {
            // Speeds within 0.2 of each other count as together. Opposite signs mean a pivot,
            // otherwise a turn, and the faster right track means turning left. For example left
            // 2.0 and right -2.0 multiply to a negative, and right is not greater, so the caption
            // reads "pivoting right".
            final String turn = Math.abs(o.leftSpeed - o.rightSpeed) < 0.2 ? "tracks together"
                : o.leftSpeed * o.rightSpeed < 0.0 ? "pivoting " + (o.rightSpeed > o.leftSpeed ? "left" : "right")
                : "turning " + (o.rightSpeed > o.leftSpeed ? "left" : "right");
            return String.format(Locale.ROOT, "Left track %s b/s, right %s b/s: %s",
                DriveKit.signed(o.leftSpeed, 1), DriveKit.signed(o.rightSpeed, 1), turn);
        }
        // The remaining cases run in a fixed order, and the first that applies wins: joint angle,
        // trailers, path radius, crab angle, then the wheel counts.
        if (snap.setup().articulated() && Double.isFinite(o.jointAngle)) {
            // The angle is shown unsigned with a side word: zero or positive is right, negative is
            // left.
            return String.format(Locale.ROOT, "Joint %.0f deg %s", Math.abs(o.jointAngle),
                o.jointAngle >= 0.0 ? "right" : "left");
        }
        // Trailers reuse GroundText's train line, with its upper-case "TOWING" softened for the
        // caption.
        if (o.trailers > 0) return GroundText.train(o).replace("TOWING", "Towing");
        if (Double.isFinite(o.pathRadius)) {
            // The side comes from the sign of centreX: positive is right. The path radius and the
            // kerb radius are both rounded to whole blocks.
            return String.format(Locale.ROOT, "Turning %s about a point %.0f blocks away; outer tyre circle %.0f",
                o.centreX > 0.0 ? "right" : "left", o.pathRadius, o.kerbRadius);
        }
        if (Double.isFinite(o.crabAngle)) {
            return String.format(Locale.ROOT, "Crab steering, every wheel %.0f deg %s", Math.abs(o.crabAngle), o.crabAngle >= 0.0 ? "right" : "left");
        }
        // Wheels are the touching and lifted counts added together, so zero means none was found
        // at all.
        final int wheels = o.touching + o.lifted;
        if (wheels == 0) {
            // With no wheels the caption says whether jets are present to drive it.
            return snap.jets().isEmpty() ? "No wheels found on the vehicle" : "No wheels: the jets drive it";
        }
        if (o.airborne) return "Every tyre is off the ground";
        // Some tyres lifted gives a count, for example "3 of 4 tyres on the ground". Otherwise the
        // vehicle is read as straight ahead on all of them.
        return o.lifted > 0 ? String.format(Locale.ROOT, "%d of %d tyres on the ground", o.touching, wheels)
            : "Straight ahead, every tyre on the ground";
    }

    /** The dashboard: gear and speed, the telltale chips, the pedals, and the friction circle with the figures. */
    static void dashColumn(final PanelSurface s, final Rect r, final GroundFrame frame, final DriveKit.Look look) {
        final DriveReadout o = frame.readout();
        final GroundSnapshot snap = o.snapshot;

        // Gear, numeral and speed; then a row of telltale chips.
        final float speedH = Math.min(96.0f, r.h * 0.26f);
        // The gear box is 82 percent as wide as the speed numeral is tall. At 400 of column height
        // speedH is capped at 96, so the gear is about 79 wide and the gauge card 154 tall.
        final float gearW = speedH * 0.82f;
        final Rect gaugeRow = new Rect(r.x, r.y, r.w, speedH + 58.0f);
        // The RACING look tints the card from the kit's theme plate; every other look uses the
        // plain dark card.
        Shapes.card(s, gaugeRow, 8.0f, look == DriveKit.Look.RACING ? DriveKit.hud(DriveKit.THEME.plate) : 0xFF111318, 0xFF242932);

        // The instruments' start-up state: dark draws nothing, and the check is passed on to the gauges.
        final DriveKit.Boot boot = DriveKit.Boot.at(frame);
        // The CHECK state is handed to each gauge rather than handled here.
        final boolean checking = boot == DriveKit.Boot.CHECK;
        // While DARK only the empty card shows: no gear, speed, telltales or line under them.
        if (boot != DriveKit.Boot.DARK) {
            DriveKit.gear(s, new Rect(gaugeRow.x + 12.0f, gaugeRow.y + 12.0f, gearW, speedH), snap.drive().gear(), look,
                checking);
            // The speed takes the card's width after the gear box and three 12-pixel margins. It
            // returns where its unit label sits, so the b/s figure can be placed above it.
            final DriveKit.SpeedLayout unitPos = DriveKit.speedWithUnit(s,
                new Rect(gaugeRow.x + 12.0f + gearW + 12.0f, gaugeRow.y + 12.0f,
                    gaugeRow.w - gearW - 24.0f - 12.0f, speedH), o, look, checking);
            // The speed in b/s just above the unit, when it fits on the card.
            final String unitTxt = DriveKit.num(Math.abs(o.speed), 1) + " b/s";
            // The b/s figure is drawn only when it fits before the card's right margin, so a
            // narrow card shows the main speed alone.
            if (unitPos.unitX() + s.textWidth(unitTxt, 0.75f) <= gaugeRow.right() - 12.0f) {
                // Placing the figure one 0.75 line height plus 2 pixels above the unit's y puts it
                // just over the unit.
                s.text(unitTxt, unitPos.unitX(), unitPos.unitY() - Text.lineHeight(0.75f) - 2.0f, 0xFF5F6773, 0.75f);
            }

            // The telltales sit 46 pixels above the card's bottom: 18 for the line under them, 6
            // of gap, and 22 of their own band.
            DriveKit.telltaleRow(s, new Rect(gaugeRow.x + 12.0f, gaugeRow.bottom() - 18.0f - 6.0f - 22.0f,
                gaugeRow.w - 24.0f, 16.0f), frame, look, checking);

            // While the instruments wake, the line under them welcomes the driver; it takes the place, it never adds a row.
            if (boot == DriveKit.Boot.WELCOME) {
                // A blank driver name gives a bare "WELCOME". The greeting is drawn brighter than
                // the drive line it replaces.
                s.text(Text.truncate(s, snap.drive().driver().isBlank() ? "WELCOME" : "WELCOME " + snap.drive().driver(),
                    gaugeRow.w - 24.0f, 1.0f), gaugeRow.x + 12.0f, gaugeRow.bottom() - 18.0f, 0xFF98A0AD, 1.0f);
            } else {
                // An empty drive line, such as DRIVING with no known model, simply draws nothing.
                s.text(Text.truncate(s, driveLine(frame), gaugeRow.w - 24.0f, 1.0f), gaugeRow.x + 12.0f,
                    gaugeRow.bottom() - 18.0f, 0xFF5F6773, 1.0f);
            }
        }

        // Throttle, brake and steering.
        float y = gaugeRow.bottom() + GAP;
        // Each pedal row returns the next y, 17 pixels on, so the three stack with no sums here.
        final GroundSnapshot.Drive d = snap.drive();
        y = pedalRow(s, r.x, y, r.w, "THR", d.throttle(), true, Tokens.SERIES[3]);
        // The brake is a yes or no, so it is passed as 1 or 0 and drawn unsigned as ON or off.
        y = pedalRow(s, r.x, y, r.w, "BRK", d.braking() ? 1.0 : 0.0, false, 0xFFFF5A47);
        y = pedalRow(s, r.x, y, r.w, "STR", d.steer(), true, Tokens.SERIES[0]);
        y += 8.0f;

        // The friction circle beside the figures, only when there is room for it.
        final float gaugeR = Math.min(46.0f, (r.bottom() - y) * 0.3f);
        // The circle's radius is 30 percent of what is left, capped at 46. Below 18 the circle and
        // all its figures are skipped, and y does not move.
        if (gaugeR >= 18.0f) {
            DriveKit.frictionCircle(s, r.x + gaugeR, y + gaugeR, gaugeR, frame);
            // The figures start 16 pixels right of the circle's diameter. Each figure is 26 pixels
            // below the one above it.
            float fx = r.x + gaugeR * 2.0f + 16.0f;
            figure(s, fx, y, "LATERAL", DriveKit.signed(o.latG, 2) + " g");
            figure(s, fx, y + 26.0f, "LONG", DriveKit.signed(o.lonG, 2) + " g");
            figure(s, fx, y + 52.0f, "PEAK 10 S", DriveKit.num(snap.log().peak(), 2) + " g");
            // A second column if the panel is wide enough; the circle does not move with it.
            final float c2 = fx + Math.max(96.0f, (r.right() - fx) * 0.5f);
            // The second column is half the remaining width away, at least 96, and is drawn only
            // when 70 pixels still fit after it.
            if (c2 + 70.0f <= r.right()) {
                // Heading is rounded and wrapped to 0 to 359, then zero-padded to three digits. A
                // heading of 359.6 rounds to 360 and shows "000".
                figure(s, c2, y, "HEADING", String.format(Locale.ROOT, "%03d",
                    Math.round(o.heading) % 360L));
                figure(s, c2, y + 26.0f, "GRADE", DriveKit.signed(o.grade, 0) + "%");
                figure(s, c2, y + 52.0f, "ALTITUDE", "Y " + Math.round(o.altitude));
            }
            // The next card starts 12 pixels below the circle's full diameter.
            y += gaugeR * 2.0f + 12.0f;
        }

        // The rest of the column: the alerts when there are any, else the story card.
        final Rect alerts = new Rect(r.x, y, r.w, r.bottom() - y);
        // Under 30 pixels is not enough for either card, so nothing is drawn there.
        if (alerts.h >= 30.0f) {
            // Any alert at all, advisories included, takes the place of the story card.
            if (!frame.alerts().isEmpty()) alertList(s, alerts, frame.alerts());
            else storyCard(s, alerts, frame);
        }
    }

    /** The plain sentence under the gauges: what the vehicle is doing. */
    static String driveLine(final GroundFrame frame) {
        final DriveReadout o = frame.readout();
        final GroundSnapshot snap = o.snapshot;
        return switch (o.state) {
            // Only DRIVING with a known model produces text. Without a model this case yields an
            // empty string.
            case DRIVING -> {
                final StringBuilder line = new StringBuilder();
                if (o.model.known()) {
                    // Multiplying by 3.6 turns blocks per second into km/h, one block counted as a
                    // metre, the same conversion used across these pages.
                    line.append(String.format(Locale.ROOT, "cruise %.0f km/h at full throttle (modelled)",
                        o.model.cruise() * 3.6));
                }
                yield line.toString();
            }
            case TOWED -> "Towed: the towing vehicle drives these wheels";
            case PARKED -> "Parked: the park brake holds every wheel";
            case RUNAWAY -> "Moving with nobody at the helm";
            case OFF_CRAFT -> "The console is not on a Sable craft";
            // IDLE and any state not named above land here. The sentence depends on whether the
            // setup's park brake option is on.
            default -> snap.setup().options().parkBrake() ? "Standing" : "Standing, park brake off";
        };
    }

    /** One pedal row: a label wide for three letters, the track, then the value as a signed percent or ON/off. */
    static float pedalRow(final PanelSurface s, final float x, final float y, final float w, final String label,
                                  final double value, final boolean signed, final int tone) {
        // The label column is 34 pixels wide and the value column 48. The track takes what is
        // between them.
        s.textV(label, x, y + 6.0f, 0xFF5F6773, 1.0f);
        DriveKit.pedal(s, new Rect(x + 34.0f, y + 3.0f, w - 34.0f - 48.0f, 6.0f), value, signed, tone);
        // Signed rows show the value × 100, so a steer of -0.25 prints through DriveKit.signed as
        // a minus 25 percent. Unsigned rows print ON above 0.5, otherwise off.
        s.textRightV(signed ? DriveKit.signed(value * 100.0, 0) + "%" : (value > 0.5 ? "ON" : "off"),
            x + w, y + 6.0f, 0xFF98A0AD, 1.0f);
        // Every row spends exactly 17 pixels, which is what pedalRow's callers rely on to stack
        // rows.
        return y + 17.0f;
    }

    /**
     * A small label with its value 9 pixels below it. Callers space figures 26 apart to leave room
     * for both.
     */
    static void figure(final PanelSurface s, final float x, final float y, final String label, final String value) {
        s.text(label, x, y, 0xFF5F6773, 0.75f);
        s.text(value, x, y + 9.0f, 0xFFECEEF2, 1.0f);
    }

    /**
     * Alerts are listed in the order given. Each takes 28 pixels: a coloured accent bar, the name
     * in the level's colour, and the detail under it.
     */
    static void alertList(final PanelSurface s, final Rect r, final List<GroundAlerts.Alert> alerts) {
        Shapes.card(s, r, 8.0f, 0xFF111318, 0xFF242932);
        float y = r.y + 8.0f;
        for (final GroundAlerts.Alert a : alerts) {
            // A row needs 26 pixels before the card's bottom. The first that does not fit ends the
            // list, so later alerts are not shown and not counted.
            if (y + 26.0f > r.bottom()) break;
            final int col = DriveKit.alertColor(a.level());
            Shapes.roundedRect(s, new Rect(r.x + 8.0f, y + 2.0f, 3.0f, 20.0f), 1.5f, col);
            s.text(a.name(), r.x + 16.0f, y, col, 1.0f);
            // Only the detail is truncated; the name is drawn at full length.
            s.text(Text.truncate(s, a.detail(), r.w - 16.0f - 8.0f, 1.0f), r.x + 16.0f, y + 12.0f, 0xFF98A0AD, 1.0f);
            y += 28.0f;
        }
    }

    /**
     * The column's bottom card with nothing to warn about: the odometer figures, the speed trace under them,
     * and the newest event under the trace.
     */
    static void storyCard(final PanelSurface s, final Rect r, final GroundFrame frame) {
        final GroundSnapshot snap = frame.snapshot();
        final GroundSnapshot.Odometer o = snap.odometer();

        Shapes.card(s, r, 8.0f, 0xFF111318, 0xFF242932);

        // At 300 pixels and wider there are four columns and TRIP TIME is shown. Narrower cards
        // get three columns without it. At 400 wide each column is (400 - 24) / 4 = 94.
        final boolean room = r.w >= 300.0f;
        final float colW = (r.w - 24.0f) / (room ? 4.0f : 3.0f);
        final float y = r.y + 8.0f;
        float cx = r.x + 12.0f;
        figure(s, cx, y, "ODOMETER", GroundText.distance(o.odometer()));
        cx += colW;
        figure(s, cx, y, "TRIP", GroundText.distance(o.trip()));
        cx += colW;
        if (room) {
            // Trip ticks are divided by 20, the game's ticks per second, to give seconds.
            figure(s, cx, y, "TRIP TIME", duration(o.tripTicks() / 20.0));
            cx += colW;
        }
        // Top speed is shown in whole km/h, or "--" when it is not finite.
        figure(s, cx, y, "TOP", Double.isFinite(o.topSpeed()) ? Math.round(o.topSpeed() * 3.6) + " km/h" : "--");

        // The trace under the figures, and the newest event under the trace.
        final GroundSnapshot.History h = snap.history();
        final List<GroundSnapshot.Event> events = snap.events().list();
        // The event line's 14 pixels are reserved only when there are events, so without them the
        // chart grows into that space.
        final float eventBand = events.isEmpty() ? 0.0f : 14.0f;
        // The chart starts 28 pixels in from the card's margin, to leave room for the scale label
        // that trace draws to its left.
        final Rect chart = new Rect(r.x + 12.0f + 28.0f, y + 34.0f, r.w - 24.0f - 28.0f,
            r.bottom() - y - 34.0f - 8.0f - eventBand - 12.0f);
        // A trace needs two samples and 18 pixels of height, otherwise the chart and its caption
        // are both left out.
        if (h.size() >= 2 && chart.h >= 18.0f) {
            trace(s, chart, kmh(h.speed()), Tokens.SERIES[0]);
            // The window is samples × sample period in ticks, divided by 20: 120 samples every 10
            // ticks is 60 seconds.
            s.text(String.format(Locale.ROOT, "km/h, last %s",
                duration(h.size() * h.periodTicks() / 20.0)), chart.x, chart.bottom() + 2.0f, 0xFF5F6773, 0.75f);
        }

        // The newest event is the list's last entry; journey's fold treats the list in the same
        // oldest-first order.
        if (!events.isEmpty() && r.h >= 58.0f) {
            final GroundSnapshot.Event newest = events.get(events.size() - 1);
            // The age is clamped at zero, so an event stamped after the frame's tick reads "0 s
            // ago" rather than a negative time.
            final long eventAge = Math.max(0L, frame.tick() - newest.tick());
            s.text(Text.truncate(s, eventText(newest) + ", " + duration(eventAge / 20.0) + " ago",
                r.w - 24.0f, 1.0f), r.x + 12.0f, r.bottom() - 8.0f - 10.0f, 0xFF98A0AD, 1.0f);
        }
    }

    /** The history holds speeds per second; the trace reads km/h like the cluster. */
    static float[] kmh(final float[] ms) {
        final float[] out = new float[ms.length];
        // Reverse speeds are plotted as positive km/h. Non-finite samples stay NaN, so trace skips
        // them rather than drawing zeros.
        for (int i = 0; i < ms.length; i++) out[i] = Float.isFinite(ms[i]) ? (float) (Math.abs(ms[i]) * 3.6) : Float.NaN;
        return out;
    }

    /**
     * The Powertrain: the modelled force balance with its cruise point, the modelled and measured figures beside
     * it, and below them the governors, with what driving has taught beside them when the panel is wide enough.
     */
    public static void powertrain(final PanelSurface s, final Rect r, final GroundFrame frame) {
        final DriveReadout o = frame.readout();
        final DriveReadout.Model m = o.model;

        // Force balance, and the right-hand column beside it.
        final Rect force = new Rect(r.x, r.y, r.w * 0.58f, r.h * 0.62f);
        Shapes.card(s, force, 8.0f, 0xFF111318, 0xFF242932);
        s.text("WHERE DRIVE MEETS DRAG", force.x + 12.0f, force.y + 8.0f, 0xFF5F6773, 0.75f);
        // With no known model there is nothing to plot, and the chart area shows one line instead.
        if (m.known()) {
            forceChart(s, force.inset(12.0f, 24.0f, 12.0f, 28.0f), frame);
            s.text(Text.truncate(s, String.format(Locale.ROOT,
                "Modelled from Offroad's wheel law on ordinary ground: cruise %.1f b/s, %.0f km/h",
                m.cruise(), m.cruise() * 3.6), force.w - 24.0f, 1.0f), force.x + 12.0f,
                force.bottom() - 18.0f, 0xFF98A0AD, 1.0f);
        } else {
            s.text("No driven wheel: nothing to model", force.x + 12.0f, force.y + 30.0f, 0xFF98A0AD, 1.0f);
        }

        // The side rows start 8 pixels into a card that begins at r.y, so they share the card's
        // top.
        float fy = r.y + 8.0f;
        final Rect side = new Rect(force.right() + GAP, r.y, r.right() - force.right() - GAP, force.h);
        Shapes.card(s, side, 8.0f, 0xFF111318, 0xFF242932);
        final GroundSnapshot snap = o.snapshot;
        // Each fact returns the next row's y. A fact that does not fit returns its y unchanged, so
        // every later fact is skipped too.
        fy = fact(s, side, fy, "Cruise, full throttle",
            m.known() ? Math.round(m.cruise() * 3.6) + " km/h" : "--");
        fy = fact(s, side, fy, "Reverse", m.known() ? Math.round(m.reverse() * 3.6) + " km/h" : "--");
        fy = fact(s, side, fy, "Rest to 90%", Double.isFinite(m.toNinety()) ? DriveKit.num(m.toNinety(), 1) + " s" : "no mass");
        fy = fact(s, side, fy, "Stop from here", Double.isFinite(m.stopDistance()) ? DriveKit.num(m.stopDistance(), 1) + " blocks" : "no mass");
        // A climb of 90 degrees or more reads "any slope"; a non-finite one reads "no mass", like
        // the two rows above.
        fy = fact(s, side, fy, "Steepest climb", Double.isFinite(m.hill())
            ? (m.hill() >= 90.0 ? "any slope" : Math.round(m.hill()) + " deg") : "no mass");
        fy = fact(s, side, fy, "Top seen, held 1 s", Double.isFinite(snap.envelope().topSpeed())
            ? Math.round(snap.envelope().topSpeed() * 3.6) + " km/h" : "not yet");
        // The footnote needs 20 pixels below the last row, otherwise it is dropped.
        if (fy + 20.0f <= side.bottom()) {
            s.text(Text.truncate(s, "Modelled figures, from the wheels' law; the last is measured.",
                side.w - 24.0f, 0.75f), side.x + 12.0f, fy + 4.0f, 0xFF5F6773, 0.75f);
        }

        // Below: the governors, and the learned figures beside them when the panel is wide enough.
        final Rect below = new Rect(r.x, force.bottom() + GAP, r.w, r.bottom() - force.bottom() - GAP);
        // From 520 pixels wide the band splits 55 to 45 between the governors and the learned
        // card. Narrower, the governors take all of it and the learned card is not drawn.
        final boolean wide = below.w >= 520.0f;
        final Rect gov = wide ? new Rect(below.x, below.y, below.w * 0.55f, below.h) : below;
        governors(s, gov, frame);
        if (wide) learned(s, new Rect(gov.right() + GAP, below.y, below.right() - gov.right() - GAP, below.h), frame);
    }

    /**
     * The envelope the vehicle measured: the speed it held for a full second, the lateral and fore-aft
     * acceleration it built, and the tightest turn it has held at each speed.
     */
    static void learned(final PanelSurface s, final Rect r, final GroundFrame frame) {
        // Under 40 pixels the whole card, border included, is skipped.
        if (r.h < 40.0f) return;
        Shapes.card(s, r, 8.0f, 0xFF111318, 0xFF242932);
        final GroundSnapshot.Envelope e = frame.snapshot().envelope();
        s.text("LEARNED FROM DRIVING (MEASURED)", r.x + 12.0f, r.y + 8.0f, 0xFF5F6773, 0.75f);

        if (!e.known()) {
            s.text(Text.truncate(s, "Nothing yet: it learns while someone drives", r.w - 24.0f, 1.0f),
                r.x + 12.0f, r.y + 24.0f, 0xFF98A0AD, 1.0f);
            return;
        }

        // Gravity is read once, to turn the measured accelerations into g for the two lower
        // figures.
        final double g = DriveMath.gravity(frame.snapshot());
        // Two columns share the width inside the margins, and the figures sit two rows of 26
        // pixels apart.
        final float cw = (r.w - 24.0f) / 2.0f;
        float y = r.y + 22.0f;
        figure(s, r.x + 12.0f, y, "TOP, HELD 1 S",
            Double.isFinite(e.topSpeed()) ? Math.round(e.topSpeed() * 3.6) + " km/h" : "--");
        figure(s, r.x + 12.0f + cw, y, "CORNERING",
            Double.isFinite(e.maxLatG()) ? DriveKit.num(e.maxLatG(), 2) + " g" : "--");
        figure(s, r.x + 12.0f, y + 26.0f, "ACCELERATING", accel(e.maxAccel(), g));
        figure(s, r.x + 12.0f + cw, y + 26.0f, "BRAKING", accel(e.maxDecel(), g));

        // The turn sweep: how tight a turn it has held at each speed. A speed it has not reached is an absent
        // bucket, not a zero.
        y += 58.0f;
        final Rect curve = new Rect(r.x + 12.0f, y, r.w - 24.0f, r.bottom() - y - 22.0f);
        // A curve shorter than 16 pixels is not drawn, and neither is its caption.
        if (curve.h < 16.0f) return;
        final float[] radius = e.turnRadius();
        float tallest = 0.0f;
        int seen = 0;
        // Only finite radii count toward the tallest bar and toward seen. Non-finite buckets stay
        // empty.
        for (final float rr : radius) {
            if (Float.isFinite(rr)) { tallest = Math.max(tallest, rr); seen++; }
        }
        // One bar per bucket across the full width, each inset one pixel per side.
        final float bw = curve.w / radius.length;
        for (int i = 0; i < radius.length; i++) {
            final float bx = curve.x + i * bw;
            // Every bucket gets a baseline tick, so unreached speeds still show as slots on the
            // axis.
            Shapes.rect(s, bx + 1.0f, curve.bottom(), Math.max(1.0f, bw - 2.0f), 1.0f, 0xFF242932);
            if (Float.isFinite(radius[i]) && tallest > 0.0f) {
                // Bars scale to the tallest radius with a minimum of 2 pixels. Radii of NaN, 10
                // and 20 on a 40-pixel curve give a baseline only, 20 pixels, and 40 pixels.
                final float bh = Math.max(2.0f, curve.h * radius[i] / tallest);
                Shapes.rect(s, bx + 1.0f, curve.bottom() - bh, Math.max(1.0f, bw - 2.0f), bh,
                    Tokens.alpha(Tokens.SERIES[0], 0.8f));
            }
        }
        // The upper speed is buckets × bucket width × 3.6: eight buckets of 2 b/s make 57.6, shown
        // as 58 km/h.
        s.text(Text.truncate(s, seen == 0
            ? "Tightest turn by speed: no steady turn held yet"
            : String.format(Locale.ROOT, "Tightest turn held, by speed 0 to %.0f km/h (tallest %.0f blocks)",
                radius.length * e.bucketWidth() * 3.6, tallest), r.w - 24.0f, 0.75f), r.x + 12.0f,
            r.bottom() - 16.0f, 0xFF5F6773, 0.75f);
    }

    /** One acceleration in g, or a dash when it or the gravity is unknown. */
    static String accel(final double blocksPerSec2, final double g) {
        // Gravity must be finite and positive before dividing. With g at 9.8, an acceleration of
        // 4.9 reads "0.50 g".
        return Double.isFinite(blocksPerSec2) && Double.isFinite(g) && g > 0.0
            ? DriveKit.num(blocksPerSec2 / g, 2) + " g" : "--";
    }

    /** One label and its figure at the right edge: the side column's rows. */
    static float fact(final PanelSurface s, final Rect r, final float y, final String label, final String value) {
        // A row needs 16 pixels before the bottom. When it lacks them nothing is drawn and y comes
        // back unchanged, so the calls after it also stop.
        if (y + 16.0f > r.bottom()) return y;
        // Labels are cut to 60 percent of the card's width. Values are right-aligned and never
        // truncated.
        s.text(Text.truncate(s, label, r.w * 0.6f, 1.0f), r.x + 12.0f, y + 2.0f, 0xFF98A0AD, 1.0f);
        s.textRight(value, r.right() - 12.0f, y, 0xFFECEEF2, 1.0f);
        return y + 20.0f;
    }

    /**
     * The modelled force balance: the drive force as a flat line, the drag as a line rising with speed, and the
     * cruise where they meet. Speed runs across in b/s.
     */
    static void forceChart(final PanelSurface s, final Rect r, final GroundFrame frame) {
        final DriveReadout o = frame.readout();

        final DriveReadout.Model m = o.model;
        // The speed axis runs about a third past the cruise, rounded up to an even number.
        final double maxSpeed = Math.max(4.0, Math.ceil(m.cruise() * 1.35 / 2.0) * 2.0);
        // The force scale is the larger of the drive force and the drag at the axis end, with 10
        // percent of headroom, so both lines fit under the top.
        final double topForce = Math.max(m.driveForce(), m.dragPerSpeed() * maxSpeed) * 1.10;

        // The left margin of 34 keeps room for the force label, and the 14-pixel base leaves room
        // for the speed ticks under the axis.
        final float left = r.x + 34.0f, base = r.bottom() - 14.0f;
        final float w = r.right() - left, h = base - r.y;
        Shapes.line(s, left, base, left + w, base, 1.0f, 0xFF323844);          // speed axis
        Shapes.line(s, left, base, left, r.y, 1.0f, 0xFF323844);             // force axis
        // Five ticks mark quarters of the axis, each rounded to a whole number. A 14 b/s axis
        // reads 0, 4, 7, 11, 14, since 3.5 and 10.5 round up.
        for (int i = 0; i <= 4; i++) {
            final double tick = maxSpeed * i / 4.0;
            final float x = left + (float) (tick / maxSpeed * w);
            s.textCenter(Long.toString(Math.round(tick)), x, base + 3.0f, 0xFF5F6773, 0.75f);
        }
        s.text("b/s", left + w - 14.0f, base - 10.0f, 0xFF5F6773, 0.75f);
        s.text("pN", r.x, r.y, 0xFF5F6773, 0.75f);

        // The drive force is drawn flat, the same at every speed, as a horizontal line at its
        // height.
        final float driveY = base - (float) (m.driveForce() / topForce * h);
        Shapes.line(s, left, driveY, left + w, driveY, 2.0f, Tokens.SERIES[3]);
        s.text("drive", left + 4.0f, driveY - 10.0f, 0xFF98A0AD, 0.75f);

        // Drag rises in a straight line from the origin to its value at maxSpeed. The line's end
        // is clamped to the chart's top if it would pass it.
        final float dragY = base - (float) (m.dragPerSpeed() * maxSpeed / topForce * h);
        Shapes.line(s, left, base, left + w, Math.max(r.y, dragY), 2.0f, Tokens.SERIES[1]);
        s.textRight("drag", left + w - 2.0f, Math.max(r.y, dragY) + 2.0f, 0xFF98A0AD, 0.75f);

        // The cruise point is drawn where cruise crosses the drive line, with a dashed drop to the
        // speed axis under it.
        final float cruiseX = left + (float) (m.cruise() / maxSpeed * w);
        DriveKit.dashed(s, cruiseX, base, cruiseX, driveY, 1.0f, 0xFF98A0AD, 3.0f);
        Shapes.circle(s, cruiseX, driveY, 3.5f, 0xFFECEEF2);
        s.text(Math.round(m.cruise() * 3.6) + " km/h", cruiseX + 5.0f, driveY + 3.0f, 0xFFECEEF2, 1.0f);

        // The vehicle's speed on the axis; off the far end it is not drawn.
        if (Math.abs(o.speed) > 0.05 && Math.abs(o.speed) < maxSpeed) {
            // The "now" marker shows only when the vehicle's speed is above 0.05 and inside the
            // axis.
            final float nowX = left + (float) (Math.abs(o.speed) / maxSpeed * w);
            Shapes.line(s, nowX, base, nowX, r.y + 6.0f, 1.0f, Tokens.alpha(0xFFECEEF2, 0.5f));
            s.textCenter("now", nowX, r.y - 2.0f, 0xFF5F6773, 0.75f);
        }
    }

    /**
     * The governors, one row each: applied against commanded RPM, the learned gear ratio, what it drives, and
     * its supply state.
     */
    static void governors(final PanelSurface s, final Rect r, final GroundFrame frame) {
        // Under 40 pixels the card is skipped entirely.
        if (r.h < 40.0f) return;
        Shapes.card(s, r, 8.0f, 0xFF111318, 0xFF242932);
        s.text("GOVERNORS", r.x + 12.0f, r.y + 8.0f, 0xFF5F6773, 0.75f);

        float y = r.y + 24.0f;
        final List<GroundSnapshot.Governor> axes = frame.snapshot().governors();
        if (axes.isEmpty()) {
            s.text("No governors: nothing drives the wheels through one", r.x + 12.0f, y, 0xFF98A0AD, 1.0f);
            return;
        }
        // Rows are 18 pixels apart. The first governor that will not fit ends the list.
        for (final GroundSnapshot.Governor a : axes) {
            if (y + 16.0f > r.bottom()) break;
            // The switch has no default, so a new Supply value must be given a word here before
            // this compiles.
            final String state = switch (a.supply()) {
                case OK -> "turning";
                case IDLE -> "not read";
                case NO_ROTATION -> "no rotation";
                case OVERSTRESSED -> "overstressed";
                case FOREIGN -> "held by another";
                case EXCLUDED -> "excluded";
            };
            // Starvation overrides the supply colour with amber. A governor that is not starved is
            // bright when OK and grey otherwise.
            final int tone = a.starved() ? 0xFFFBBF24 : a.supply() == GroundSnapshot.Supply.OK ? 0xFFECEEF2 : 0xFF98A0AD;
            s.text(a.name(), r.x + 12.0f, y, 0xFFECEEF2, 1.0f);
            // The applied bar carries the commanded mark across it.
            final float barX = r.x + 40.0f, barW = Math.max(40.0f, Math.min(160.0f, r.w * 0.28f));
            // 256 RPM fills the bar, so 128 applied fills half of it. The bar is amber whenever
            // supply is not OK.
            DriveKit.pedal(s, new Rect(barX, y + 3.0f, barW, 5.0f), Math.abs(a.applied()) / 256.0, false,
                a.supply() == GroundSnapshot.Supply.OK ? Tokens.SERIES[3] : 0xFFFBBF24);
            // The commanded mark is capped at the bar's end, so a command above 256 sits at the
            // right edge.
            Shapes.rect(s, barX + (float) (Math.min(1.0, Math.abs(a.commanded()) / 256.0) * barW) - 0.5f, y + 1.0f,
                1.0f, 9.0f, 0xFFECEEF2);
            final float figureX = barX + barW + 8.0f;
            // Each row reads applied and commanded RPM, then the learned ratio or "gear not
            // learned", then either "machine" or a wheel count with jets added when there are any.
            final String figures = String.format(Locale.ROOT, "%d of %d RPM   %s   %s",
                a.applied(), a.commanded(),
                Float.isFinite(a.ratio()) ? String.format(Locale.ROOT, "gear x%.2f", a.ratio()) : "gear not learned",
                a.machine() ? "machine" : a.wheels() + " wheels" + (a.jets() > 0 ? ", " + a.jets() + " jets" : ""));
            // The state word keeps its share of the width; the figures are cut to fit before it.
            final float stateW = s.textWidth(state, 1.0f) + 12.0f;
            // The figures are cut to end before the state word and its 12-pixel margin, so the
            // state always shows in full.
            s.text(Text.truncate(s, figures, r.right() - figureX - stateW - 12.0f, 1.0f), figureX, y, 0xFF98A0AD, 1.0f);
            s.textRight(state, r.right() - 12.0f, y, tone, 1.0f);
            y += 18.0f;
        }
    }

    /**
     * The Wheels page: beside a top view, every wheel's applied and rolling RPM, slip, grip, the load its spring
     * carries, and its brake.
     */
    public static void wheels(final PanelSurface s, final Rect r, final GroundFrame frame) {
        final Rect top = new Rect(r.x, r.y, r.w * 0.34f, r.h);
        Shapes.card(s, top, 8.0f, 0xFF111318, 0xFF242932);
        // The top view takes a third of the page on its own card; the table gets the rest beside
        // it.
        DriveKit.top(s, top.inset(12.0f), frame, new DriveKit.Plan(true, false, false, true));

        final Rect table = new Rect(r.x + top.w + GAP, r.y, r.right() - top.right() - GAP, r.h);
        Shapes.card(s, table, 8.0f, 0xFF111318, 0xFF242932);
        // Column fractions of the table's width.
        final float[] frac = { 0.14f, 0.12f, 0.12f, 0.10f, 0.10f, 0.30f, 0.12f };
        final float tw = table.w - 24.0f;
        final float[] cx = new float[frac.length];
        float acc = table.x + 12.0f;
        // Each column's x is the running total of the widths before it.
        for (int i = 0; i < frac.length; i++) { cx[i] = acc; acc += frac[i] * tw; }

        final String[] heads = { "WHEEL", "APPLIED", "ROLLING", "SLIP", "GRIP", "LOAD (SPRING)", "BRAKE" };
        for (int i = 0; i < heads.length; i++) {
            // Headings are cut to their column less 4 pixels at the smaller 0.75 zoom.
            s.text(Text.truncate(s, heads[i], frac[i] * tw - 4.0f, 0.75f), cx[i], table.y + 8.0f, 0xFF5F6773, 0.75f);
        }
        // The rows spend their own height; one that does not fit is counted rather than drawn over the note under them.
        final float noteTop = 34.0f;
        // The first row sits 22 pixels below the table's top, under the headings.
        float y = table.y + 22.0f;
        final float bottom = table.bottom() - noteTop;
        final List<DriveReadout.WheelRead> wheels = frame.readout().wheels;
        for (int i = 0; i < wheels.size(); i++) {
            final DriveReadout.WheelRead wr = wheels.get(i);
            // A row that would cross into the note's 34 pixels is replaced by a count of what is
            // left. With ten wheels and room for six, it reads "4 more wheels".
            if (y + 19.0f > bottom) {
                s.text((wheels.size() - i) + " more wheels", cx[0], y, 0xFF5F6773, 1.0f);
                break;
            }
            final GroundSnapshot.Wheel wheel = wr.wheel();
            // Every other row is shaded.
            if (i % 2 == 1) Shapes.rect(s, table.x + 2.0f, y - 3.0f, table.w - 4.0f, 19.0f, Tokens.alpha(0xFF171A21, 0.6f));

            // Unit and axle are counted from zero and shown from one. A wheel at x below zero is
            // L, and zero or above is R.
            final String bodyTag = "B" + (wheel.unit() + 1) + " A" + (wheel.axle() + 1) + (wheel.x() < 0.0f ? " L" : " R");
            // Slip is shown only for a touching wheel; a lifted one reads "air". The load cell is
            // null because the bar below draws it instead.
            final String[] cells = { bodyTag, "" + Math.round(wheel.applied()),
                Float.isFinite(wheel.actual()) ? "" + Math.round(wheel.actual()) : "--",
                wr.touching() ? (Float.isFinite(wheel.slip()) ? Math.round(wheel.slip() * 100.0f) + "%" : "--") : "air",
                Float.isFinite(wheel.grip()) ? Math.round(wheel.grip() * 100.0f) + "%" : "--",
                null, wheel.brake() > 0 ? "on" : "" };
            for (int c = 0; c < cells.length; c++) {
                if (cells[c] == null) continue;
                // Slip turns amber when the wheel is spinning or locking, brake cells are red, the
                // tag is grey, and the rest are bright.
                final int col = (c == 3 && (wr.spinning() || wr.locking())) ? 0xFFFBBF24
                    : (c == 6 ? 0xFFFF5A47 : (c == 0 ? 0xFF98A0AD : 0xFFECEEF2));
                s.text(Text.truncate(s, cells[c], frac[c] * tw - 4.0f, 1.0f), cx[c], y, col, 1.0f);
            }
            // The load bar, full at 1.5: amber above 1.2, grey for a wheel off the ground.
            final float loadW = frac[5] * tw - 44.0f;
            if (loadW >= 16.0f) {
                final double load = Float.isFinite(wheel.load()) ? wheel.load() : Double.NaN;
                // A load of 0.9 is passed as 0.6 of the bar and printed as "90%". Above 1.2 the
                // bar turns amber; a wheel off the ground is drawn grey.
                DriveKit.pedal(s, new Rect(cx[5], y + 2.0f, loadW, 5.0f), Double.isFinite(load) ? load / 1.5 : Double.NaN, false,
                    !wr.touching() ? 0xFF5F6773 : (load > 1.2 ? 0xFFFBBF24 : Tokens.SERIES[0]));
                s.text(Double.isFinite(load) ? Math.round(load * 100.0) + "%" : "--",
                    cx[5] + loadW + 6.0f, y, 0xFF98A0AD, 1.0f);
            }
            y += 19.0f;
        }
        // The note at the card's foot, wrapped to its width.
        final float zoom = 0.75f;
        final float noteW = table.w - 24.0f;
        final List<String> notes = Text.wrap(s,
            "Offroad has no rolling tyre: applied and rolling RPM settle at a "
                + "ratio, and slip reads 0% on nearly every block. It is real only "
                + "on slippery ground and in the air.", noteW, zoom);
        // The note is anchored to the card's bottom, 6 pixels up, and rises by its own line count,
        // so a longer wrap climbs rather than overflowing.
        float ty = table.bottom() - 6.0f - notes.size() * Text.lineHeight(zoom);
        for (final String line : notes) {
            s.text(line, table.x + 12.0f, ty, 0xFF5F6773, zoom);
            ty += Text.lineHeight(zoom);
        }
    }

    /**
     * The Train page: the train's top view above, and below it the towed units with their role, link, mode
     * and mass.
     */
    public static void train(final PanelSurface s, final Rect r, final GroundFrame frame) {
        final DriveReadout o = frame.readout();

        final Rect joints = new Rect(r.x, r.y, r.w, r.h * 0.6f);
        Shapes.card(s, joints, 8.0f, 0xFF111318, 0xFF242932);
        DriveKit.top(s, joints.inset(12.0f), frame, DriveKit.Plan.TRAIN);

        final Rect roster = new Rect(r.x, joints.bottom() + GAP, r.w, r.bottom() - joints.bottom() - GAP);
        Shapes.card(s, roster, 8.0f, 0xFF111318, 0xFF242932);
        float y = roster.y + 8.0f;
        // A list of one or none means only the tractor is there, so nothing is towed.
        if (o.units.size() <= 1) {
            s.text("Nothing is towed", roster.x + 12.0f, y, 0xFF98A0AD, 1.0f);
            return;
        }
        for (final DriveReadout.UnitRead u : o.units) {
            final GroundSnapshot.Unit unit = u.unit();
            // The tractor is skipped. Rows past the bottom are skipped too, by continuing rather
            // than breaking, so nothing beyond the card is drawn.
            if (unit.isTractor() || y + 16.0f > roster.bottom()) continue;
            // The link text turns red when the link is GONE or NEAR_SNAP.
            final int col = (u.link() == DriveReadout.LinkState.GONE || u.link() == DriveReadout.LinkState.NEAR_SNAP)
                ? 0xFFFF5A47 : 0xFFECEEF2;
            s.text(unit.name(), roster.x + 12.0f, y, 0xFFECEEF2, 1.0f);
            // The role, link, mode and mass columns sit at fixed offsets of 44, 120 and 280
            // pixels, with the mass right-aligned.
            s.text(capital(unit.role().key()), roster.x + 44.0f, y, 0xFF98A0AD, 1.0f);
            s.text(GroundText.linkWords(u), roster.x + 120.0f, y, col, 1.0f);
            // Only roles that take a mode show one. Others leave that column blank.
            s.text(unit.role().takesMode() ? capital(unit.mode().key()) : "", roster.x + 280.0f, y, 0xFF98A0AD, 1.0f);
            s.textRight(Float.isFinite(unit.mass()) ? Math.round(unit.mass()) + " kpg" : "",
                roster.right() - 12.0f, y, 0xFF5F6773, 1.0f);
            y += 18.0f;
        }
    }

    /**
     * Telemetry: each recorded series on its own band, newest at the right.
     */
    public static void telemetry(final PanelSurface s, final Rect r, final GroundFrame frame) {
        final GroundSnapshot.History h = frame.snapshot().history();

        Shapes.card(s, r, 8.0f, 0xFF111318, 0xFF242932);
        // Below two samples no line can be drawn, so the card shows one line in place of the
        // bands.
        if (h.size() < 2) {
            s.text(Text.truncate(s, "No history yet: the vehicle records twice a second once it moves", r.w - 24.0f, 1.0f),
                r.x + 12.0f, r.y + 12.0f, 0xFF98A0AD, 1.0f);
            return;
        }
        final String[] names = { "SPEED b/s", "THROTTLE", "BRAKE", "STEER", "LATERAL g", "LONG g" };
        final float[][] series = { h.speed(), h.throttle(), h.brake(), h.steer(), h.latG(), h.lonG() };
        final int[] cols = { Tokens.SERIES[0], Tokens.SERIES[3], Tokens.SERIES[1], Tokens.SERIES[4], Tokens.SERIES[2], Tokens.SERIES[5] };
        // The bands share the panel's height.
        final float top = r.y + 12.0f, left = r.x + 96.0f;
        // The six bands share the height after 24 pixels of margin and a 16-pixel footer. A
        // 340-tall card gives bands of 50, each drawn 46 tall.
        final float band = (r.h - 24.0f - 16.0f) / names.length;
        final float bh = band - 4.0f;
        for (int i = 0; i < names.length; i++) {
            final Rect track = new Rect(left, top + i * band, r.w - 96.0f - 12.0f, bh);
            s.text(names[i], r.x + 12.0f, track.y + 2.0f, 0xFF98A0AD, 1.0f);
            // Each band scales to its own range, so the bands show shape, not values comparable
            // across bands.
            trace(s, track, series[i], cols[i]);
        }
        // The time span every band shares, in seconds.
        final double windowSecs = h.size() * h.periodTicks() / 20.0;
        s.text(String.format(Locale.ROOT, "last %.0f s, one sample every %.1f s", windowSecs, h.periodTicks() / 20.0),
            left, r.bottom() - 16.0f, 0xFF5F6773, 0.75f);
    }

    /** One trace in its band: the axis, then the line from oldest to newest. */
    static void trace(final PanelSurface s, final Rect r, final float[] values, final int color) {
        // The range covers only finite samples, so gaps do not stretch the scale.
        double lo = Double.POSITIVE_INFINITY, hi = Double.NEGATIVE_INFINITY;
        for (final float v : values) {
            if (!Float.isFinite(v)) continue;
            lo = Math.min(lo, v);
            hi = Math.max(hi, v);
        }
        Shapes.rect(s, r.x, r.bottom(), r.w, 1.0f, 0xFF242932);
        // If no sample is finite, only the baseline is drawn.
        if (!Double.isFinite(lo)) return;
        // A flat series gets a range of one rather than a division by nothing.
        if (hi - lo < 1.0e-3) hi = lo + 1.0;
        final float[] xy = new float[values.length * 2];
        int n = 0;
        for (int i = 0; i < values.length; i++) {
            if (!Float.isFinite(values[i])) continue;
            // A sample's x comes from its index, so gaps keep the spacing of time. The max with 1
            // guards a single-sample array from a zero divisor.
            xy[n * 2] = r.x + r.w * i / Math.max(1, values.length - 1);
            // The lowest finite value lands on the band's bottom and the highest on its top.
            xy[n * 2 + 1] = r.bottom() - (float) ((values[i] - lo) / (hi - lo)) * r.h;
            n++;
        }
        // Only finite points are added, so the polyline joins the points on either side of a gap
        // directly.
        if (n >= 2) Shapes.polyline(s, xy, n, 1.5f, color);
        // The top of the scale, left of the band.
        s.textRight(DriveKit.num(hi, hi > 20.0 ? 0 : 2), r.x - 4.0f, r.y, 0xFF5F6773, 0.75f);
    }

    /**
     * Journey: the trail the vehicle has driven, on a map of the ground under it, beside the odometer and the
     * vehicle's event log.
     */
    public static void journey(final PanelSurface s, final Rect r, final GroundFrame frame) {
        final GroundSnapshot snap = frame.snapshot();

        // The map, north up (world X to screen right, world Z to screen down).
        final Rect map = new Rect(r.x, r.y, r.w * 0.62f, r.h);
        Shapes.card(s, map, 8.0f, 0xFF111318, 0xFF242932);
        trailMap(s, map.inset(12.0f), frame);

        // The account of the vehicle, beside the ground it crossed.
        final Rect book = new Rect(map.right() + GAP, r.y, r.right() - map.right() - GAP, r.h);
        Shapes.card(s, book, 8.0f, 0xFF111318, 0xFF242932);
        // The four facts stack 20 pixels apart, and then the events start 8 pixels below them.
        float ey = book.y + 8.0f;
        ey = fact(s, book, ey, "Odometer", GroundText.distance(snap.odometer().odometer()));
        ey = fact(s, book, ey, "Trip", GroundText.distance(snap.odometer().trip()));
        ey = fact(s, book, ey, "Trip time", duration(snap.odometer().tripTicks() / 20.0));
        ey = fact(s, book, ey, "Top this trip",
            Double.isFinite(snap.odometer().tripTop()) ? Math.round(snap.odometer().tripTop() * 3.6) + " km/h" : "--");
        ey += 8.0f;
        // Repeats fold to one line with a count.
        for (final Folded f : fold(snap.events().list())) {
            if (ey + 15.0f > book.bottom()) break;
            // Each entry's age is measured from its newest occurrence and clamped at zero.
            final String age = duration(Math.max(0L, frame.tick() - f.latest().tick()) / 20.0) + " ago";
            final float ageW = s.textWidth(age, 0.75f);
            // The text is cut so the right-aligned age, plus an 8-pixel gap, always fits.
            final float textW = book.w - 24.0f - ageW - 8.0f;
            // Repeats gain a count, for example "Impact, 2.1 g  x3".
            final String line = eventText(f.latest()) + (f.count() > 1 ? "  x" + f.count() : "");
            // PROBLEM entries are amber, IMPACT entries bright, and the rest grey.
            final int col = f.latest().kind() == GroundSnapshot.EventKind.PROBLEM ? 0xFFFBBF24
                : (f.latest().kind() == GroundSnapshot.EventKind.IMPACT ? 0xFFECEEF2 : 0xFF98A0AD);
            s.text(Text.truncate(s, line, textW, 1.0f), book.x + 12.0f, ey, col, 1.0f);
            s.textRight(age, book.right() - 12.0f, ey + 1.0f, 0xFF5F6773, 0.75f);
            ey += 15.0f;
        }
    }

    /** An entry and how many times the vehicle reported it. */
    record Folded(GroundSnapshot.Event latest, int count) {}

    /**
     * Fold a feed of events into distinct entries, newest first, each carrying its count. The key is the kind
     * and the rendered line.
     */
    static List<Folded> fold(final List<GroundSnapshot.Event> events) {
        // The linked map keeps keys in the order first met. Walking from the newest end, that
        // order is newest first.
        final LinkedHashMap<String, int[]> counts = new LinkedHashMap<>();
        final Map<String, GroundSnapshot.Event> newest = new HashMap<>();
        // The list is read from its end, as storyCard treats the last entry as the newest.
        for (int i = events.size() - 1; i >= 0; i--) {
            final GroundSnapshot.Event e = events.get(i);
            // Events of different kinds never merge, even when their lines read alike.
            final String key = e.kind().name() + "|" + eventText(e);
            // A one-element array is a mutable counter, so the map value can be bumped in place.
            counts.computeIfAbsent(key, k -> new int[1])[0]++;
            // putIfAbsent keeps the first event met for a key, which is the newest. For the list
            // A, B, A the result is A with a count of 2 and the later A's tick, then B with 1.
            newest.putIfAbsent(key, e);
        }
        final ArrayList<Folded> out = new ArrayList<>();
        counts.forEach((k, c) -> out.add(new Folded(newest.get(k), c[0])));
        return out;
    }

    /** The log line for one entry. */
    static String eventText(final GroundSnapshot.Event e) {
        // The switch has no default, so every EventKind must have a line here before this
        // compiles.
        return switch (e.kind()) {
            case HELM -> e.text() + " took the helm";
            case LEFT -> e.text() + " left the helm";
            case IMPACT -> String.format(Locale.ROOT, "Impact, %.1f g", e.value());
            case AIRTIME -> String.format(Locale.ROOT, "Airborne %.1f s", e.value());
            case COUPLED -> "Coupled: " + e.text();
            case LOST -> "Lost: " + e.text();
            case PROBLEM -> "! " + e.text();
            case CLEARED -> "Cleared: " + e.text();
            // Top speed is stored in blocks per second and shown in whole km/h.
            case TOP_SPEED -> String.format(Locale.ROOT, "Top speed %.0f km/h", e.value() * 3.6);
            case TRIP -> "Trip reset";
        };
    }

    /** A duration in seconds, as {@link GroundText} writes it. */
    static String duration(final double seconds) {
        return GroundText.duration(seconds);
    }

    /** The trail and the hull, inside the given box, on the ground's own cells. */
    static void trailMap(final PanelSurface s, final Rect box, final GroundFrame frame) {
        final GroundSnapshot snap = frame.snapshot();
        final List<GroundSnapshot.Fix> trail = snap.trail().fixes();
        final V3 pos = snap.body().position();

        // Fit the bounds: sixteen blocks around the vehicle, grown to take in the trail.
        double minX = pos.x() - 16.0, maxX = pos.x() + 16.0, minZ = pos.z() - 16.0, maxZ = pos.z() + 16.0;
        for (final GroundSnapshot.Fix f : trail) {
            minX = Math.min(minX, f.position().x());
            maxX = Math.max(maxX, f.position().x());
            minZ = Math.min(minZ, f.position().z());
            maxZ = Math.max(maxZ, f.position().z());
        }
        // One scale for both axes keeps the map's shape. The smaller fit wins: a 300 × 200 box
        // over 32 × 32 blocks gives min(9.375, 6.25) = 6.25 pixels per block.
        final double scale = Math.min(box.w / (maxX - minX), box.h / (maxZ - minZ));
        // The bounds' centre maps to the box's centre, so a long trail may push the vehicle off
        // the middle.
        final double ox = (minX + maxX) * 0.5, oz = (minZ + maxZ) * 0.5;

        // Keep the drawing inside the box.
        s.clip(box);
        // The try keeps the clip balanced. unclip runs even if drawing throws, and the "N" after
        // it is drawn unclipped.
        try {
        // The ground under it, shaded by height. Unknown cells are left out; the ramp spans this map's own range.
        final GroundSnapshot.Terrain t = snap.terrain();
        if (t.size() > 0) {
            // The first pass finds the height range of the finite cells, so the shading spans this
            // map's own lows and highs.
            double lo = Double.POSITIVE_INFINITY, hi = Double.NEGATIVE_INFINITY;
            for (int cz = 0; cz < t.size(); cz++) for (int cx = 0; cx < t.size(); cx++) {
                final double a = t.sample(cx, cz);
                if (Double.isFinite(a)) { lo = Math.min(lo, a); hi = Math.max(hi, a); }
            }
            for (int cz = 0; cz < t.size(); cz++) for (int cx = 0; cx < t.size(); cx++) {
                final double a = t.sample(cx, cz);
                if (!Double.isFinite(a)) continue;
                // When every cell has one height, the shade sits at the middle of the ramp instead
                // of dividing by zero.
                final double f = hi > lo ? (a - lo) / (hi - lo) : 0.5;
                final float x = box.centerX() + (float) ((t.originX() + cx * t.cell() - ox) * scale);
                final float y = box.centerY() + (float) ((t.originZ() + cz * t.cell() - oz) * scale);
                // Half a pixel is added to each cell so neighbouring squares overlap instead of
                // showing seams.
                final float size = (float) (t.cell() * scale) + 0.5f;
                Shapes.rect(s, x, y, size, size, Tokens.mix(0xFF171A21, 0xFF323844, (float) f));
            }
        }
        // NaN marks "no previous point", so the first fix only sets the starting position.
        float px = Float.NaN, py = Float.NaN;
        for (final GroundSnapshot.Fix f : trail) {
            final float x = box.centerX() + (float) ((f.position().x() - ox) * scale);
            final float y = box.centerY() + (float) ((f.position().z() - oz) * scale);
            if (!Float.isNaN(px)) Shapes.line(s, px, py, x, y, 2.0f, Tokens.SERIES[0]);
            px = x;
            py = y;
        }
        // Where the impacts happened.
        for (final GroundSnapshot.Event e : snap.events().list()) {
            // Only impacts with a finite position are marked.
            if (e.kind() != GroundSnapshot.EventKind.IMPACT || !e.position().isFinite()) continue;
            Shapes.circle(s, box.centerX() + (float) ((e.position().x() - ox) * scale),
                box.centerY() + (float) ((e.position().z() - oz) * scale), 3.5f, 0xFFFBBF24);
        }
        // The hull, and which way it faces: a triangle pointing the heading.
        final float hx = box.centerX() + (float) ((pos.x() - ox) * scale);
        final float hy = box.centerY() + (float) ((pos.z() - oz) * scale);
        // Heading is in degrees. With screen y pointing down, the forward vector is (sin h, -cos
        // h): 0 points up, and 90 points right, toward positive X.
        final double h = Math.toRadians(frame.readout().heading);
        final float fx = (float) Math.sin(h) * 8.0f, fy = -(float) Math.cos(h) * 8.0f;
        // The tip is 8 pixels ahead. Each rear corner is half the forward length back and half
        // across on its own side.
        s.tri(hx + fx, hy + fy, 0xFFECEEF2,
            hx - fy * 0.5f - fx * 0.5f, hy + fx * 0.5f - fy * 0.5f, 0xFFECEEF2,
            hx + fy * 0.5f - fx * 0.5f, hy - fx * 0.5f - fy * 0.5f, 0xFFECEEF2);
        } finally { s.unclip(); }
        // The north letter is drawn after unclip, so it always shows in the map's top-right
        // corner.
        s.text("N", box.right() - 10.0f, box.y + 2.0f, 0xFF5F6773, 1.0f);
    }
}

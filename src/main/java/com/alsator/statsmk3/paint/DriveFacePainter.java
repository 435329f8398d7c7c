/*
 * Paints the drive-mode face of a panel card from a GroundFrame, with every method static and no
 * shared state. paint lays the background, draws a no-feed notice when there is no frame,
 * collapses to a single word at glyph depth, and otherwise sends a padded body rect to the garage,
 * train, pit or dashboard painter before stamping a stale overlay over the whole card. The
 * dashboard and the pit view pick a layout from the card's size. The smaller layouts reuse helpers
 * for the alert banner, pedal bars and footer text. readyWord, readyColor and readiness supply a
 * matching word, colour and reason sentence to the garage, standing and glyph views.
 */
package com.alsator.statsmk3.paint;

import com.alsator.driverhelmet.HudTheme;
import com.alsator.ground.DriveReadout;
import com.alsator.ground.GroundAlerts;
import com.alsator.ground.GroundFrame;
import com.alsator.ground.GroundSnapshot;
import com.alsator.ground.GroundText;
import com.alsator.statsmk3.Mk3Settings;
import com.alsator.statsmk3.page.DriveArt;
import com.alsator.statsmk3.page.DriveKit;
import com.alsator.statsmk3.ui.PanelSurface;
import com.alsator.statsmk3.ui.Rect;
import com.alsator.statsmk3.ui.Shapes;
import com.alsator.statsmk3.ui.Text;
import com.alsator.statsmk3.ui.Tokens;

import java.util.List;
import java.util.Locale;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Paints one face of the drive mode over a GroundFrame.
 */
@OnlyIn(Dist.CLIENT)
public final class DriveFacePainter {

    /**
     * Only static methods are offered, so the class is never instantiated.
     */
    private DriveFacePainter() {}

    /**
     * The order is fixed: background, layer advance, the no-frame and glyph exits, then the mode
     * painter on the padded body, and last the stale overlay. The overlay is given the unpadded
     * rect so that its dimming also covers the padding.
     */
    public static void paint(PanelSurface surface, Rect rect, PanelModel model, Lod lod) {
        // Only the value 1 selects RACING; 0 and every other value give CLUSTER.
        DriveKit.Look look = model.driveLook == 1 ? DriveKit.Look.RACING : DriveKit.Look.CLUSTER;
        // The racing look sits on the HUD plate; the cluster look on the style's ground.
        Shapes.rect(surface, rect, look == DriveKit.Look.RACING
            ? hud(look) : model.style.ground);
        // The background is painted before the layer is advanced, so everything after this goes
        // into the following layer.
        surface.advanceLayer();

        GroundFrame frame = model.drive;
        if (frame == null) {
            // Returns before the stale check, because without a frame there is no age to stamp.
            noFeed(surface, rect, model.driveLinked);
            return;
        }

        // At glyph depth the face is a single value, never a blank card.
        if (lod.isGlyph()) {
            glyph(surface, rect, frame);
            return;
        }
        // The padding type is judged from the full card, and only the inset body reaches the mode
        // painters.
        FaceType type = FaceType.of(rect);
        Rect body = rect.inset(type.pad);
        // DRIVE_DASH, and any mode not named here, falls through to the dashboard.
        switch (model.faceMode) {
            case DRIVE_GARAGE -> garage(surface, body, frame, type, look);
            case DRIVE_TRAIN -> train(surface, body, frame, type);
            case DRIVE_PIT -> pit(surface, body, frame, type, look);
            default -> dash(surface, body, frame, type, look);
        }
        // A stale frame is dimmed and stamped.
        if (frame.stale()) {
            // Drawn after the content, so the dim and the stamp sit on top of it.
            stale(surface, rect, frame, type);
        }
    }

    /** The HUD plate colour, forced opaque. */
    static int hud(DriveKit.Look look) {
        // & binds tighter than |, so the plate's low 24 bits are kept and its alpha is replaced: a
        // plate of 0x80123456 becomes 0xFF123456.
        return 0xFF000000 | HudTheme.TELEMETRY.plate & 0x00FFFFFF;
    }

    // ==== DASHBOARD: the default, size-adaptive instrument cluster ====

    /**
     * The dashboard. The speed is kept at every size; gear, telltales, pedals and the top
     * panes are added as the card grows.
     */
    static void dash(PanelSurface surface, Rect rect, GroundFrame frame, FaceType type,
                     DriveKit.Look look) {
        DriveReadout r = frame.readout();

        // Dark boot phase: nothing is drawn. Check phase: the cluster lights without an alert.
        DriveKit.Boot boot = DriveKit.Boot.at(frame);
        // In the dark phase this returns before anything is drawn, including the critical tint.
        if (boot == DriveKit.Boot.DARK) {
            return;
        }
        // During the check phase the headline is suppressed and the face counts as driving, so the
        // full cluster lights even on a parked craft.
        boolean check = boot == DriveKit.Boot.CHECK;

        GroundAlerts.Alert head = check ? null : frame.headline();
        // A critical alert tints the whole face.
        if (head != null && head.level() == GroundAlerts.Level.CRITICAL) {
            // A negative inset of the pad grows the body back to the whole card, so the tint also
            // covers the padding.
            Shapes.rect(surface, rect.inset(-type.pad), Tokens.alpha(0xFFFF5A47, 0.18f));
        }

        // Too small for any layout: the speed alone.
        if (rect.w < 64 || rect.h < 40) {
            // Below 64 wide or 40 tall the speed is drawn alone, with no gear, header or pedals.
            speedOnly(surface, rect, frame, look, check);
            return;
        }
        // TOWED and RUNAWAY count as driving alongside DRIVING; every other state goes to the
        // standing view unless check is set.
        boolean driving = r.state == DriveReadout.State.DRIVING || r.state == DriveReadout.State.TOWED
                || r.state == DriveReadout.State.RUNAWAY || check;
        if (!driving) {
            standing(surface, rect, frame, type, look);
            return;
        }

        // Layout choice by size: 120x200 is narrow and at least 1.6 times as tall, so it gets
        // tallDash; 120x100 gets smallDash; 300x100 gets wideDash; 300x200 gets fullDash.
        if (rect.w < 150) {
            // A narrow strip stacks vertically when it is tall enough; a short one keeps
            // the single line.
            if (rect.h >= rect.w * 1.6f && rect.h >= 150) {
                tallDash(surface, rect, frame, type, look, head, check);
            } else {
                smallDash(surface, rect, frame, type, look, head, check);
            }
        } else if (rect.h < 130) {
            wideDash(surface, rect, frame, type, look, head, check);
        } else {
            fullDash(surface, rect, frame, type, look, head, check);
        }
    }

    /** Only the speed, for cards too small to carry anything else. */
    static void speedOnly(PanelSurface surface, Rect rect, GroundFrame frame,
                          DriveKit.Look look, boolean check) {
        DriveKit.speed(surface, rect, frame.readout(), look, check);
    }

    /**
     * The alert banner across the top of the strip. Returns the rect left below it for the
     * instruments.
     */
    static Rect banner(PanelSurface surface, Rect rect, GroundAlerts.Alert head, FaceType type) {
        // The bar is one row-size line plus two gaps high, never under 10.
        float bh = Math.max(10, FaceType.lh(type.row) + type.gap * 2);
        Rect bar = new Rect(rect.x, rect.y, rect.w, bh);
        // Filled in the alert level's colour, with dark text on top.
        int fill = DriveKit.alertColor(head.level());
        Shapes.roundedRect(surface, bar, Math.min(4, bh * 0.3f), fill);
        // The full text is tried first, then the alert name, at row size. When fitting returns
        // null, the name is truncated at micro size instead.
        String bt = DriveKit.fitting(surface, rect.w - type.gap * 4, type.row,
            head.text(), head.name());
        if (bt == null) { surface.textCenterV(Text.truncate(surface, head.name(), rect.w
            - type.gap * 4, type.micro), bar.centerX(), bar.centerY(),
            0xFF0A0B0E, type.micro); }
        else { surface.textCenterV(bt, bar.centerX(), bar.centerY(), 0xFF0A0B0E, type.row); }
        // bar.bottom() equals rect.y + bh, so the returned rect still ends exactly at
        // rect.bottom().
        return new Rect(rect.x, bar.bottom() + type.gap * 2, rect.w,
            rect.h - bh - type.gap * 2);
    }

    /** A narrow strip: a top row, gear beside the speed, and a pedal bar at the foot. */
    static void smallDash(PanelSurface surface, Rect rect, GroundFrame frame, FaceType type,
                          DriveKit.Look look, GroundAlerts.Alert head, boolean check) {
        DriveReadout r = frame.readout();
        // The header height is 16% of the strip, at least 7.
        float telH = Math.max(7, rect.h * 0.16f);
        Rect body = rect;
        // The header holds only one item: an alert banner wins over the racing shift bar, which
        // wins over the telltale row. While an alert shows, neither the shift bar nor the
        // telltales are drawn.
        if (head != null) {
            body = banner(surface, rect, head, type);
        } else if (look == DriveKit.Look.RACING) {
            // The shift bar takes half the header height, at least 3, and is passed the tick count
            // divided by 20.
            DriveKit.shiftBar(surface, new Rect(rect.x, rect.y, rect.w, Math.max(3, telH * 0.5f)),
                frame, frame.tick() / 20.0, check);
            body = new Rect(rect.x, rect.y + telH * 0.5f + type.gap * 2, rect.w,
                rect.h - telH * 0.5f - type.gap * 2);
        } else {
            DriveKit.telltaleRow(surface, new Rect(rect.x, rect.y, rect.w, telH),
                frame, look, check);
            body = new Rect(rect.x, rect.y + telH + type.gap, rect.w, rect.h - telH - type.gap);
        }
        // The pedal bar is 6% of the body, at least 2 high, and the instrument area leaves three
        // gaps above it.
        float pedH = Math.max(2, body.h * 0.06f);
        Rect rest = new Rect(body.x, body.y, body.w, body.h - pedH - type.gap * 3);

        // Gear centred vertically at the left, the speed filling the rest.
        float gearH = Math.min(rest.h * 0.86f, rest.w * 0.3f * 1.25f);
        float gearW = gearH / 1.25f;
        DriveKit.gear(surface, new Rect(rest.x, rest.y + (rest.h - gearH) * 0.5f,
            gearW, gearH), frame.snapshot().drive().gear(), look, check);
        Rect speed = new Rect(rest.x + gearW + type.gap * 2, rest.y,
            rest.w - gearW - type.gap * 2, rest.h);
        DriveKit.speedWithUnit(surface, speed, r, look, check);

        pedals(surface, new Rect(body.x, body.bottom() - pedH, body.w, pedH), frame);
    }

    /**
     * A tall narrow strip: the {@link #smallDash} cluster on top and the dash top panes
     * below it.
     */
    static void tallDash(PanelSurface surface, Rect rect, GroundFrame frame, FaceType type,
                         DriveKit.Look look, GroundAlerts.Alert head, boolean check) {
        // The top half is capped at 1.05 times the width: for a 100x300 strip, min(150, 105) gives
        // 105, and the panes get the rest less three gaps.
        float topH = Math.min(rect.h * 0.5f, rect.w * 1.05f);
        // smallDash gets only the top rect, so its banner or telltale header and its pedal bar all
        // sit inside that part.
        smallDash(surface, new Rect(rect.x, rect.y, rect.w, topH),
            frame, type, look, head, check);
        DriveKit.top(surface, new Rect(rect.x, rect.y + topH + type.gap * 3, rect.w,
            rect.h - topH - type.gap * 3), frame, DriveKit.Plan.DASH);
    }

    /** Wide but short: gear, speed, and the telltales and pedals in a right-hand column. */
    static void wideDash(PanelSurface surface, Rect rect, GroundFrame frame, FaceType type,
                         DriveKit.Look look, GroundAlerts.Alert head, boolean check) {
        DriveReadout r = frame.readout();
        Rect body = rect;
        if (head != null) {
            body = banner(surface, rect, head, type);
        } else if (look == DriveKit.Look.RACING) {
            // Only the racing look gets a header here; the cluster look puts its telltales in the
            // right column instead.
            float telH = Math.max(3, rect.h * 0.08f);
            DriveKit.shiftBar(surface, new Rect(rect.x, rect.y, rect.w, telH), frame,
                frame.tick() / 20.0, check);
            body = new Rect(rect.x, rect.y + telH + type.gap * 2, rect.w, rect.h - telH - type.gap * 2);
        }

        // Three zones across the card: gear, the speed, and a right third.
        float gearW = Math.min(body.h * 0.8f, body.w * 0.16f);
        DriveKit.gear(surface, new Rect(body.x, body.y + (body.h - gearW * 1.2f) * 0.5f,
            gearW, gearW * 1.2f), frame.snapshot().drive().gear(), look, check);

        // The right column takes 34% of the width. The speed gets what is left after the gear, the
        // column and six gaps, three on each side of it.
        float rightW = body.w * 0.34f;
        Rect speed = new Rect(body.x + gearW + type.gap * 3, body.y,
            body.w - gearW - rightW - type.gap * 6, body.h);
        DriveKit.speedWithUnit(surface, speed, r, look, check);

        // Right third: the telltales on top, the two pedal bars stacked beneath them.
        Rect right = new Rect(body.right() - rightW, body.y, rightW, body.h);
        float telH = Math.max(7, right.h * 0.24f);
        // While a banner shows, the telltales are skipped but telH is still reserved, so the pedal
        // bars keep their place.
        if (head == null) {
            DriveKit.telltaleRow(surface, new Rect(right.x, right.y, right.w, telH),
                frame, look, check);
        }
        // The second bar sits one bar height, one micro line and two gaps below the first.
        float pH = Math.max(2, right.h * 0.08f);
        float py = right.y + telH + type.gap * 3;
        pedalLabel(surface, right, py, "THR", frame.snapshot().drive().throttle(), true,
            Tokens.SERIES[3], pH, type);
        // Braking is a flag, so the brake bar is either empty or full.
        pedalLabel(surface, right, py + pH + FaceType.lh(type.micro) + type.gap * 2, "BRK",
            frame.snapshot().drive().braking() ? 1 : 0, false, 0xFFFF5A47, pH, type);
    }

    /** A THR/BRK pedal bar with its gutter label, skipped when it would not fit. */
    static void pedalLabel(PanelSurface surface, Rect rect, float y, String label, double amount,
                           boolean throttle, int colour, float h, FaceType type) {
        // The bar is skipped when it plus its label line would pass the rect's bottom, allowing
        // half a pixel for rounding.
        if (y + h + FaceType.lh(type.micro) > rect.bottom() + 0.5f) return;
        // The gutter is always measured on "THR", so both bars start at the same x whatever the
        // label.
        float gutter = surface.textWidth("THR", type.micro) + type.gap * 2;
        surface.textV(label, rect.x, y + h * 0.5f, 0xFF5F6773, type.micro);
        DriveKit.pedal(surface, new Rect(rect.x + gutter, y, rect.w - gutter, h), amount, throttle, colour);
    }

    /** A big card: top row, gear, speed, the top panes, pedals and a footer line. */
    static void fullDash(PanelSurface surface, Rect rect, GroundFrame frame, FaceType type,
                         DriveKit.Look look, GroundAlerts.Alert head, boolean check) {
        DriveReadout r = frame.readout();
        Rect body = rect;
        // The header height is 10% of the card, capped at 22 units and never under 8.
        float telH = Math.max(8, Math.min(rect.h * 0.10f, 22 * type.unit));
        if (head != null) {
            body = banner(surface, rect, head, type);
        } else if (look == DriveKit.Look.RACING) {
            // Racing header: the shift bar takes 0.55 telH and the telltales 0.8 telH. The body
            // starts 1.35 telH plus four gaps down, two gaps between the rows and two after them.
            DriveKit.shiftBar(surface, new Rect(rect.x, rect.y, rect.w, telH * 0.55f), frame,
                frame.tick() / 20.0, check);
            DriveKit.telltaleRow(surface, new Rect(rect.x, rect.y + telH * 0.55f + type.gap * 2,
                rect.w, telH * 0.8f), frame, look, check);
            body = new Rect(rect.x, rect.y + telH * 1.35f + type.gap * 4, rect.w,
                rect.h - telH * 1.35f - type.gap * 4);
        } else {
            DriveKit.telltaleRow(surface, new Rect(rect.x, rect.y, rect.w, telH), frame, look, check);
            body = new Rect(rect.x, rect.y + telH + type.gap * 2, rect.w, rect.h - telH - type.gap * 2);
        }

        // The top 34% of the body holds the gear and speed band. The gear width is the smaller of
        // 80% of the band and 20% of the body width.
        float bandH = body.h * 0.34f;
        float gearW = Math.min(bandH * 0.8f, body.w * 0.2f);
        DriveKit.gear(surface, new Rect(body.x, body.y, gearW, bandH),
            frame.snapshot().drive().gear(), look, check);
        Rect speed = new Rect(body.x + gearW + type.gap * 3, body.y,
            body.w - gearW - type.gap * 3, bandH);
        DriveKit.speedWithUnit(surface, speed, r, look, check);

        // Foot zone: on a wide one the top panes share it with the friction circle and
        // pedals; otherwise the panes take it with a pedal bar at the bottom.
        float fy = body.y + bandH + type.gap * 3;
        float lineH = FaceType.lh(type.micro) + type.gap;
        Rect foot = new Rect(body.x, fy, body.w, body.bottom() - fy - lineH);
        // The foot splits only when it is at least 1.5 times as wide as tall and at least 180
        // wide: 300x120 splits, 170x60 does not.
        boolean split = foot.w >= foot.h * 1.5f && foot.w >= 180;
        Rect dynoBox = split ? new Rect(foot.x, foot.y, foot.w * 0.58f, foot.h) : foot;
        // The panes are skipped when their box is under 24 high. In the split case the box is the
        // left 58%.
        if (dynoBox.h >= 24) {
            DriveKit.top(surface, dynoBox, frame, DriveKit.Plan.DASH);
        }
        if (split) {
            Rect plot = new Rect(dynoBox.right() + type.gap * 3, foot.y,
                foot.right() - dynoBox.right() - type.gap * 3, foot.h);
            // The friction circle on top, the pedals beneath it.
            float cr = Math.min(plot.w * 0.5f, plot.h * 0.38f);
            DriveKit.frictionCircle(surface, plot.centerX(), plot.y + cr, cr, frame);
            float py = plot.y + cr * 2 + type.gap * 3;
            float pH = Math.max(2, plot.h * 0.05f);
            pedalLabel(surface, plot, py, "THR", frame.snapshot().drive().throttle(),
                true, Tokens.SERIES[3], pH, type);
            pedalLabel(surface, plot, py + pH + FaceType.lh(type.micro)
                    + type.gap * 2, "BRK", frame.snapshot().drive().braking() ? 1 : 0,
                false, 0xFFFF5A47, pH, type);
        } else {
            // With no split, a single pedal bar, 4% of the foot and at least 2 high, sits at the
            // foot's bottom.
            pedals(surface, new Rect(foot.x, foot.bottom() - Math.max(2, foot.h * 0.04f),
                foot.w, Math.max(2, foot.h * 0.04f)), frame);
        }
        // Footer priority: the alert's detail, then the towed line, then heading, altitude, grade
        // and trip.
        String footer = head != null ? head.detail()
            : r.state == DriveReadout.State.TOWED ? towedLine(frame) : footLine(frame);
        surface.text(Text.truncate(surface, footer, body.w, type.micro),
            body.x, body.bottom() - FaceType.lh(type.micro), 0xFF5F6773, type.micro);
    }

    /**
     * Heading, altitude, grade and trip on one line.
     */
    static String footLine(GroundFrame frame) {
        DriveReadout r = frame.readout();
        GroundSnapshot s = r.snapshot;
        StringBuilder line = new StringBuilder();
        // The rounded heading is reduced mod 360 and zero-padded to three digits: 359.6 rounds to
        // 360 and shows 000, and 7 shows 007. Locale.ROOT keeps the digits independent of the
        // user's locale.
        line.append(String.format(Locale.ROOT, "%03d", Math.round(r.heading) % 360))
            .append("   Y ").append(Math.round(r.altitude));
        // Grade is shown only from one percent up, so flat ground shows none.
        if (Math.abs(r.grade) >= 1) {
            // The sign is always printed and the value is rounded: 2.4 shows +2% and -3.2 shows
            // -3%.
            line.append(String.format(Locale.ROOT, "   %+.0f%%", r.grade));
        }
        line.append("   ").append(GroundText.distance(s.odometer().trip())).append(" trip");
        return line.toString();
    }

    /** The footer line for a towed craft. */
    static String towedLine(GroundFrame frame) {
        GroundSnapshot s = frame.snapshot();
        String by = s.identity().towedBy();
        // A blank tower name drops the "by" clause, leaving "TOWED, <distance> trip".
        return "TOWED" + (by.isBlank() ? "" : " by " + by) + ", "
            + GroundText.distance(s.odometer().trip()) + " trip";
    }

    /**
     * One pedal bar: full brake while braking, otherwise the throttle.
     */
    static void pedals(PanelSurface surface, Rect rect, GroundFrame frame) {
        GroundSnapshot.Drive d = frame.snapshot().drive();
        // Braking overrides the throttle and shows a full bar drawn as a brake.
        if (d.braking()) {
            DriveKit.pedal(surface, rect, 1.0, false, 0xFFFF5A47);
        } else {
            DriveKit.pedal(surface, rect, d.throttle(), true, Tokens.SERIES[3]);
        }
    }

    /**
     * A parked or idle craft: gear and state word, odometer, readiness line and, with room,
     * the top panes.
     */
    static void standing(PanelSurface surface, Rect rect, GroundFrame frame, FaceType type,
                         DriveKit.Look look) {
        DriveReadout r = frame.readout();
        // Every state other than PARKED and OFF_CRAFT reads READY here.
        String word = switch (r.state) {
            case PARKED -> "PARKED";
            case OFF_CRAFT -> "NO CRAFT";
            default -> "READY";
        };

        // Status first, big.
        float gearH = Math.min(rect.h * 0.5f, rect.w * 0.3f);
        DriveKit.gear(surface, new Rect(rect.x, rect.y, gearH, gearH * 1.15f),
            frame.snapshot().drive().gear(), look, false);
        // The word's size is fitted to the width right of the gear and to 60% of the gear height,
        // capped at 1.6 times the title size.
        float hfs = DriveKit.fit(surface, word, rect.w - gearH - type.gap * 3,
            gearH * 0.6f, type.title * 1.6f);
        // The word is centred vertically against the gear box. A parked craft shows it in the
        // dimmer grey.
        surface.text(word, rect.x + gearH + type.gap * 3,
            rect.y + (gearH * 1.15f - FaceType.lh(hfs)) * 0.5f,
            r.state == DriveReadout.State.PARKED ? 0xFF98A0AD : 0xFFECEEF2, hfs);

        float y = rect.y + gearH * 1.15f + type.gap * 3;
        String odo = "ODO " + GroundText.distance(frame.snapshot().odometer().odometer());
        // Each line is drawn only when it fits, and y advances only for lines that were drawn.
        if (y + FaceType.lh(type.row) <= rect.bottom()) {
            surface.text(Text.truncate(surface, odo, rect.w, type.row), rect.x, y, 0xFF98A0AD, type.row);
            y += FaceType.lh(type.row) + type.gap;
        }
        String why = readiness(frame);
        if (y + FaceType.lh(type.micro) <= rect.bottom()) {
            surface.text(Text.truncate(surface, why, rect.w, type.micro),
                rect.x, y, readyColor(frame), type.micro);
            y += FaceType.lh(type.micro) + type.gap * 3;
        }
        // The top panes when enough room is left.
        if (rect.bottom() - y >= 48 && rect.w >= 80) {
            DriveKit.top(surface, new Rect(rect.x, y, rect.w, rect.bottom() - y),
                frame, new DriveKit.Plan(true, false, true, false));
        }
    }

    /** The garage card: identity, readiness, and the craft's standing numbers. */
    static void garage(PanelSurface surface, Rect rect, GroundFrame frame, FaceType type,
                       DriveKit.Look look) {
        GroundSnapshot s = frame.readout().snapshot;
        String ready = readyWord(frame);
        int readyColor = readyColor(frame);

        // A tiny card shows only the ready word.
        if (rect.w < 80 || rect.h < 60) {
            surface.textCenterV(ready, rect.centerX(), rect.centerY(), readyColor,
                DriveKit.fit(surface, ready, rect.w, rect.h, type.hero));
            return;
        }

        // A blank craft name is shown as "Vehicle".
        String name = s.identity().name().isBlank() ? "Vehicle" : s.identity().name();
        // A short card that is not much wider than tall gets the compact layout.
        if (rect.h < 120 && rect.w < rect.h * 1.6f) {
            compactGarage(surface, rect, frame, type, name, ready, readyColor);
            return;
        }
        // The ready word in a chip at the top right; the name takes the width left over.
        float rfs = type.row;
        float chipH = FaceType.lh(rfs) + type.gap * 2;
        // The chip is capped at half the card's width, and its word is truncated to leave four
        // gaps of padding.
        float chipW = Math.min(rect.w * 0.5f,
            surface.textWidth(ready, rfs) + type.gap * 6);
        Rect chip = new Rect(rect.right() - chipW, rect.y, chipW, chipH);
        Shapes.roundedRect(surface, chip, chipH * 0.5f, Tokens.alpha(readyColor, 0.16f));
        Shapes.roundedRectOutline(surface, chip, chipH * 0.5f, 1, Tokens.alpha(readyColor, 0.7f));
        surface.textCenterV(Text.truncate(surface, ready, chipW - type.gap * 4, rfs),
            chip.centerX(), chip.centerY(), readyColor, rfs);

        // The name scales down for long craft names before it ellipsizes.
        float nameW = rect.w - chipW - type.gap * 3;
        // The fitted name size is clamped between row and title size. Below row size the name is
        // truncated instead of shrunk further.
        float nfs = Math.max(type.row, Math.min(type.title, DriveKit.fit(surface, name,
            nameW, FaceType.lh(type.title), type.title)));
        surface.text(Text.truncate(surface, name, nameW, nfs),
            rect.x, rect.y, 0xFFECEEF2, nfs);
        // The content starts below whichever is taller, the name line or the chip.
        float top = rect.y + Math.max(FaceType.lh(nfs), chipH) + type.gap;

        String profile = s.identity().profile();
        if (!profile.isBlank()) {
            surface.text(Text.truncate(surface, profile, rect.w, type.micro),
                rect.x, top, 0xFF5F6773, type.micro);
            top += FaceType.lh(type.micro);
        }
        top += type.gap * 3;

        String[][] facts = facts(frame);
        float cellH = FaceType.lh(type.micro) + FaceType.lh(type.row) + type.gap;
        // Height of the readiness line above the facts.
        float top2 = FaceType.lh(type.micro) + type.gap * 2;
        // A wide card puts the top panes and the facts side by side; otherwise the panes
        // sit above and the facts go beneath in one or two columns.
        boolean sky = rect.w >= rect.h * 1.4f;
        // Two fact columns are used only in the stacked layout, and only when "CRUISE (MODEL)",
        // the widest label, fits in half the card less two gaps.
        int cols = !sky && surface.textWidth("CRUISE (MODEL)", type.micro)
            <= rect.w * 0.5f - type.gap * 2 ? 2 : 1;
        Rect skyHere;
        Rect statusHere;
        if (sky) {
            skyHere = new Rect(rect.x, top, rect.w * 0.52f, rect.bottom() - top);
            statusHere = new Rect(skyHere.right() + type.gap * 4, top,
                rect.right() - skyHere.right() - type.gap * 4, rect.bottom() - top);
        } else {
            // Ceiling division: 4 facts in 2 columns make 2 rows, and in 1 column make 4.
            int rows = (facts.length + cols - 1) / cols;
            // The facts block reserves the readiness line and then one cell plus a gap per row.
            // The panes get what remains above it.
            float factsH = top2 + rows * (cellH + type.gap);
            skyHere = new Rect(rect.x, top, rect.w, rect.bottom() - top - factsH - type.gap * 2);
            statusHere = new Rect(rect.x, skyHere.bottom() + type.gap * 2, rect.w, rect.bottom()
                - skyHere.bottom() - type.gap * 2);
        }
        // The panes are drawn only when their box is at least 30 high.
        if (skyHere.h >= 30) {
            DriveKit.top(surface, skyHere, frame, new DriveKit.Plan(true, false, true, false));
        }
        Rect stats = statusHere;
        String next = readiness(frame);
        // The neutral ready colour gives plain grey; any other ready colour is mixed with that
        // grey at 0.35.
        surface.text(Text.truncate(surface, next, stats.w, type.micro),
            stats.x, stats.y, readyColor == 0xFFECEEF2 ? 0xFF98A0AD
                : Tokens.mix(readyColor, 0xFF98A0AD, 0.35f), type.micro);
        float ftop = stats.y + top2;
        // In the side-by-side layout cols stays 1, so each fact gets the full status width.
        float out = stats.w / cols;
        for (int i = 0; i < facts.length; i++) {
            // Facts fill row by row: with two columns, index 3 sits in column 1 of row 1.
            float cx = stats.x + (i % cols) * out;
            float cy = ftop + (i / cols) * (cellH + type.gap);
            // Drawing stops at the first cell that would pass the bottom. A cell whose label is
            // too wide for its column is skipped, but later cells are still tried.
            if (cy + cellH > stats.bottom() + 0.5f) break;
            if (surface.textWidth(facts[i][0], type.micro) > out - type.gap) continue;
            surface.text(facts[i][0], cx, cy, 0xFF5F6773, type.micro);
            surface.text(Text.truncate(surface, facts[i][1], out - type.gap * 2, type.row),
                cx, cy + FaceType.lh(type.micro), 0xFFECEEF2, type.row);
        }
    }

    /**
     * The cramped garage card: the name on top, the ready word filling the middle, the
     * odometer at the bottom.
     */
    static void compactGarage(PanelSurface surface, Rect rect, GroundFrame frame,
                              FaceType type, String name, String ready, int readyColor) {
        float lh = FaceType.lh(type.micro);
        surface.text(Text.truncate(surface, name, rect.w, type.micro),
            rect.x, rect.y, 0xFF98A0AD, type.micro);
        String odo = "ODO " + GroundText.distance(frame.snapshot().odometer().odometer());
        // The middle takes the height left after the name line, the odometer line and two gaps.
        float statusH = rect.h - lh - FaceType.lh(type.micro) - type.gap * 2;
        Rect status = new Rect(rect.x, rect.y + lh + type.gap, rect.w, statusH);
        float rfs = DriveKit.fit(surface, ready, status.w, status.h, type.hero);
        surface.textCenterV(ready, status.centerX(), status.centerY(), readyColor, rfs);
        surface.text(Text.truncate(surface, odo, rect.w, type.micro),
            rect.x, rect.bottom() - FaceType.lh(type.micro), 0xFF5F6773, type.micro);
    }

    /**
     * The label/value pairs: odometer, trip, top speed and the model's cruise speed.
     */
    static String[][] facts(GroundFrame frame) {
        DriveReadout r = frame.readout();
        GroundSnapshot.Odometer o = r.snapshot.odometer();
        // The duration is added only once tripTicks reaches 20, and is passed as tripTicks divided
        // by 20.
        String trip = GroundText.distance(o.trip())
            + (o.tripTicks() >= 20 ? ", " + GroundText.duration(o.tripTicks() / 20.0) : "");
        // A NaN or infinite top speed shows "--". Otherwise the value is multiplied by 3.6 and
        // rounded as km/h, so 10 shows 36 km/h.
        String topEver = Double.isFinite(o.topSpeed())
            ? Math.round(o.topSpeed() * 3.6) + " km/h" : "--";
        return new String[][] {
            {"ODOMETER", GroundText.distance(o.odometer())},
            {"TRIP", trip},
            {"TOP SPEED", topEver},
            {"CRUISE (MODEL)", r.model.known()
                ? Math.round(r.model.cruise() * 3.6) + " km/h" : "--"}
        };
    }

    /** The state in as few words as possible, for the big line. */
    static String readyWord(GroundFrame frame) {
        DriveReadout r = frame.readout();
        GroundSnapshot s = r.snapshot;
        // The checks run in priority order, so a runaway craft with no brakes reads RUNAWAY, and a
        // craft missing brakes with problems reads NO BRAKES.
        if (r.state == DriveReadout.State.RUNAWAY) return "RUNAWAY";
        if (r.state == DriveReadout.State.DRIVING) return Math.round(r.speedKmh) + " km/h";
        if (r.state == DriveReadout.State.TOWED) return "TOWED";
        if (!s.identity().brakesAvailable()) return "NO BRAKES";
        // Any nonzero noRotation or overstressed count reads ENGINE OFF, ahead of the problem
        // list.
        if (r.noRotation > 0 || r.overstressed > 0) return "ENGINE OFF";
        if (!s.problems().isEmpty()) {
            // One problem reads "1 PROBLEM"; three read "3 PROBLEMS".
            return s.problems().size() == 1 ? "1 PROBLEM" : s.problems().size() + " PROBLEMS";
        }
        return "READY";
    }

    /** The colour for the ready word, shared by the word, the chip and the face. */
    static int readyColor(GroundFrame frame) {
        // The colour comes from matching the word, so speed words such as "42 km/h" and TOWED fall
        // through to neutral. A new word from readyWord stays neutral unless it is matched here.
        String word = readyWord(frame);
        if (word.equals("READY")) return 0xFF34D399;   // ok
        if (word.equals("RUNAWAY") || word.equals("NO BRAKES")) return 0xFFFF5A47;  // critical
        if (word.equals("ENGINE OFF") || word.endsWith("PROBLEM")
                || word.endsWith("PROBLEMS")) return 0xFFFBBF24; // caution
        return 0xFFECEEF2;                              // neutral
    }

    /**
     * The reason sentence behind the state word: who drives, the first problem, or what
     * is missing.
     */
    static String readiness(GroundFrame frame) {
        DriveReadout r = frame.readout();
        GroundSnapshot s = r.snapshot;
        if (r.state == DriveReadout.State.DRIVING) {
            return s.drive().driver().isBlank()
                ? "Someone is driving" : s.drive().driver() + " is driving";
        }
        // The first problem outranks the governor check. Only a non-machine governor whose supply
        // is NO_ROTATION is reported, and only the first such one.
        if (!s.problems().isEmpty()) return s.problems().get(0);
        for (GroundSnapshot.Governor g : s.governors()) {
            if (!g.machine() && g.supply() == GroundSnapshot.Supply.NO_ROTATION) {
                return g.name() + " gets no rotation: the engine is off, dry, or disconnected";
            }
        }
        // r.engines above zero adds the turning note in both the parked and the unattended
        // sentence.
        if (r.state == DriveReadout.State.PARKED) {
            return r.engines > 0 ? "Parked, engine turning" : "Parked";
        }
        return r.engines > 0 ? "Engine turning, nobody at the helm" : "Nobody at the helm";
    }

    // ==== PIT: the telemetry art on a scaled surface ====

    static void pit(PanelSurface surface, Rect rect, GroundFrame frame, FaceType type,
                    DriveKit.Look look) {
        // Larger cards scale the drawing up; a virtual rect that is still too small falls
        // back to the dashboard.
        float scale = Math.max(1f, (float) Math.sqrt(Math.min(rect.w, rect.h) / 180f));
        ScaledSurface view = new ScaledSurface(surface, rect.x, rect.y, scale);
        Rect vr = ScaledSurface.virtual(rect, scale);
        // The size test uses the rect in the scaled view's coordinates. The fallback dashboard
        // draws on the real surface and rect, and the view built above goes unused.
        if (vr.w < 260 || vr.h < 160) {
            dash(surface, rect, frame, type, look);
            return;
        }
        DriveArt.telemetry(view, vr, frame);
    }

    // ==== TRAIN: the formation ====

    static void train(PanelSurface surface, Rect rect, GroundFrame frame, FaceType type) {
        DriveReadout r = frame.readout();
        // The roster strip exists only with trailers and at least 90 of height. It is capped at
        // 34% of the card or four micro lines, whichever is smaller.
        float stripH = r.trailers > 0 && rect.h >= 90
            ? Math.min(rect.h * 0.34f, (FaceType.lh(type.micro) + type.gap) * 4) : 0;
        // The top panes above the roster of towed units.
        DriveKit.top(surface, new Rect(rect.x, rect.y, rect.w, rect.h - stripH),
            frame, DriveKit.Plan.TRAIN);
        // With no strip, y starts a gap below the card, so the loop breaks at its first drawable
        // unit.
        float y = rect.bottom() - stripH + type.gap;
        for (DriveReadout.UnitRead u : r.units) {
            // Tractors, and units whose role does not take a mode, are left off the roster.
            if (u.unit().isTractor() || !u.unit().role().takesMode()) continue;
            if (y + FaceType.lh(type.micro) > rect.bottom()) break;
            // A GONE or NEAR_SNAP link is shown in the critical colour; any other link is grey.
            int colour = u.link() == DriveReadout.LinkState.GONE
                || u.link() == DriveReadout.LinkState.NEAR_SNAP ? 0xFFFF5A47 : 0xFF98A0AD;
            surface.text(Text.truncate(surface, u.unit().name() + "  " + GroundText.linkWords(u),
                rect.w, type.micro), rect.x, y, colour, type.micro);
            y += FaceType.lh(type.micro) + type.gap;
        }
    }

    // ==== No feed and stale feed ====

    /**
     * No frame yet: a waiting or no-vehicle word with a help line when it fits.
     */
    static void noFeed(PanelSurface surface, Rect rect, boolean findable) {
        // findable comes from the model's driveLinked flag.
        String key = findable ? "WAITING" : "NO VEHICLE";
        // The word's scale is capped by both the card height and its width.
        float innerW = rect.w - 8;
        // The scale is the smallest of 2, the card height over 60, and the width that fits the
        // word, with a floor of 0.5. For a 120x60 card and a word 40 wide at scale 1, min(min(2,
        // 1), 112/40) gives 1.
        float fh = Math.max(0.5f, Math.min(Math.min(2f, rect.h / 60f),
            innerW / Math.max(1f, surface.textWidth(key, 1f))));
        // The help line is fitted to the card and dropped when none of its forms fit.
        String help = DriveKit.fitting(surface, innerW,
            0.75f,
            findable
                ? new String[] { "for the vehicle's first report", "for its first report", "no report yet" }
                : new String[] { "Display Link a VCC Mk IV Ground",
                    "link a VCC Mk IV", "no link" });
        float lh = Text.lineHeight(fh);
        // The help block's height includes the 3-pixel gap above it, so the key and help are
        // centred together.
        float helpLh = help == null ? 0 : Text.lineHeight(0.75f) + 3;
        float y0 = rect.centerY() - (lh + helpLh) * 0.5f;
        surface.textCenter(key, rect.centerX(), y0, 0xFF5F6773, fh);
        // The help is drawn only when the whole block fits within the card height less 4.
        if (help != null && lh + helpLh <= rect.h - 4) {
            surface.textCenter(help, rect.centerX(), y0 + lh + 3, 0xFF5F6773, 0.75f);
        }
    }

    /** A stale frame: the face is dimmed and stamped with how long the feed has been silent. */
    static void stale(PanelSurface surface, Rect rect, GroundFrame frame, FaceType type) {
        Shapes.rect(surface, rect, Tokens.alpha(0xFF0A0B0E, 0.55f));
        // The age is capped at 999 and printed without decimals, so 12.6 shows "NO FEED  13 s".
        String s = String.format(Locale.ROOT, "NO FEED  %.0f s", Math.min(999.0, frame.age()));
        // Falls back to the bare words when the seconds do not fit.
        s = DriveKit.fitting(surface, rect.w - 12, type.meta, s, "NO FEED");
        // A null result means neither form fits the card width less 12.
        if (s == null) return;                          // too cramped to stamp
        float stampW = surface.textWidth(s, type.meta) + type.gap * 6;
        float stampH = FaceType.lh(type.meta) + type.gap * 3;
        // The stamp is sized to its text plus six gaps across and three down, and is centred on
        // the card.
        Rect stamp = new Rect(rect.centerX() - stampW * 0.5f, rect.centerY() - stampH * 0.5f,
            stampW, stampH);
        Shapes.roundedRect(surface, stamp, Math.min(4, stampH * 0.3f), 0xFFFF5A47);
        surface.textCenterV(s, stamp.centerX(), stamp.centerY(), 0xFF0A0B0E, type.meta);
    }

    // ==== The glyph floor ====

    /** The face modes this painter draws. */
    static final List<Mk3Settings.FaceMode> MODES = List.of(
            Mk3Settings.FaceMode.DRIVE_DASH,
            Mk3Settings.FaceMode.DRIVE_GARAGE,
            Mk3Settings.FaceMode.DRIVE_PIT,
            Mk3Settings.FaceMode.DRIVE_TRAIN);

    /**
     * The glyph depth: one word, the speed while driving or the ready word otherwise, on a
     * tint when the worst alert is caution or critical.
     */
    static void glyph(PanelSurface surface, Rect rect, GroundFrame frame) {
        GroundAlerts.Level worst = frame.worst();
        // The tint appears only for CAUTION or CRITICAL, in the alert colour at 0.25 alpha.
        if (worst == GroundAlerts.Level.CRITICAL || worst == GroundAlerts.Level.CAUTION) {
            Shapes.rect(surface, rect, Tokens.alpha(DriveKit.alertColor(worst), 0.25f));
        }
        DriveReadout r = frame.readout();
        // Only DRIVING shows the speed; TOWED and RUNAWAY fall to readyWord.
        String word = r.state == DriveReadout.State.DRIVING
            ? DriveKit.speedText(r) : readyWord(frame);
        // The word is fitted to 80% of the width and half the height, with the size capped at 8.
        surface.textCenterV(word, rect.centerX(), rect.centerY(), 0xFFECEEF2,
            DriveKit.fit(surface, word, rect.w * 0.8f, rect.h * 0.5f, 8f));
    }
}

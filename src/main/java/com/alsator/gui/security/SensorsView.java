/*
 * Specialises the device list for sensors by overriding the hooks the parent view calls: the row
 * icon, the state chip, whether clearance applies, and the extras drawn in a device's box. The
 * extras stack three sections from top to bottom, each taking the current y and returning the y
 * below it. Edits go through ctx. The arm switch works only in a mode that reads the per-sensor
 * flag and for a user who may edit devices, and the range cells work for any user who may edit
 * devices.
 */
package com.alsator.gui.security;

import com.alsator.network.SecuritySyncPacket;
import com.alsator.power.SecurityDevice;
import com.alsator.security.SensorKind;
import com.alsator.statsmk3.ui.PanelSurface;
import com.alsator.statsmk3.ui.Rect;
import com.alsator.statsmk3.ui.Text;

import java.util.Locale;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * SENSORS is DevicesView with the class fixed to sensors, plus what a sensor
 * watches for, its arming and its range.
 */
@OnlyIn(Dist.CLIENT)
public final class SensorsView extends DevicesView {

    /**
     * These are the selectable ranges in blocks, one option cell each from left to right; the
     * cells split box.w evenly.
     */
    private static final int[] RANGES = { 2, 4, 6, 10, 16 };

    public SensorsView(SecurityContext ctx) {
        super(ctx, SecurityDevice.DeviceClass.SENSOR);
    }

    @Override
    protected void rowIcon(PanelSurface s, float cx, float cy, int color, SecuritySyncPacket.Row row) {
        SecurityIcons.sensor(s, cx, cy, color, row.sensorKindOf());
    }

    /**
     * Faulty and triggered states show their state label; otherwise the chip
     * shows whether the sensor is always on, armed or logging only.
     */
    @Override
    protected Rect stateChip(PanelSurface s, float right, float cy, SecuritySyncPacket.Row row) {
        SecurityDevice.DeviceState st = row.stateOf();
        // The state word comes from the device class label, upper-cased with Locale.ROOT, and
        // appears only on the four fault or trip chips and the amber DAMAGED one.
        String word = deviceClass.stateLabel(st).getString().toUpperCase(Locale.ROOT);
        return switch (st) {
            // UNPOWERED, BREACHED, OFFLINE and ACTIVE all draw the same red chip, which matches
            // the red outline outlineColor gives sensors in these states.
            case UNPOWERED, BREACHED -> SecurityTheme.chipRight(s, right, cy,
                word, SecurityTheme.RED_WASH, SecurityTheme.RED, SecurityTheme.RED_EDGE);
            case OFFLINE             -> SecurityTheme.chipRight(s, right, cy,
                word, SecurityTheme.RED_WASH, SecurityTheme.RED, SecurityTheme.RED_EDGE);
            case ACTIVE              -> SecurityTheme.chipRight(s, right, cy,
                word, SecurityTheme.RED_WASH, SecurityTheme.RED, SecurityTheme.RED_EDGE);
            case DAMAGED             -> SecurityTheme.chipRight(s, right, cy,
                word, SecurityTheme.AMBER_WASH, SecurityTheme.AMBER_INK, SecurityTheme.AMBER_EDGE);
            default                  -> {
                // A hazard sensor is always on, whatever its arm flag says.
                if (row.isHazard()) {
                    yield SecurityTheme.chipRight(s, right, cy,
                        "ALWAYS ON", SecurityTheme.AMBER_WASH, SecurityTheme.AMBER_INK, SecurityTheme.AMBER_EDGE);
                }
                // A sensor that is not a hazard and not in a listed state shows ARMED in green or
                // LOG ONLY in neutral tones, depending on its arm flag alone.
                yield row.armed()
                ? SecurityTheme.chipRight(s, right, cy, "ARMED",
                    SecurityTheme.GREEN_WASH, SecurityTheme.GREEN_DEEP, SecurityTheme.GREEN_EDGE)
                : SecurityTheme.chipRight(s, right, cy, "LOG ONLY",
                    SecurityTheme.CANVAS, SecurityTheme.TEXT_DIM, SecurityTheme.LINE);
            }
        };
    }

    @Override
    protected boolean usesClearance(SecuritySyncPacket.Row row) {
        // A hazard reports WHOEVER is standing near it, and there is no
        // clearance that walks past one.
        return !row.isHazard();
    }

    @Override
    protected String passLabel() { return " pass unseen"; }
    @Override
    protected String noClearanceLine(SecuritySyncPacket.Row row) {
        return "Fire and water do not carry a keycard. A hazard sensor reports what it "
            + "sees whoever is standing next to it, so there is no clearance that walks past one.";
    }

    /**
     * Adds, one below the other: what the sensor watches for, its arming and
     * its range.
     */
    @Override
    protected float drawExtras(PanelSurface s, Rect box, SecuritySyncPacket.Row row,
                               float y, float mx, float my) {
        // The calls run inside out. Watches-for starts at y, arming starts where watches-for
        // ended, and range starts where arming ended. The y where range ends is returned.
        return drawRange(s, box, row,
            drawArming(s, box, row,
                drawWatchesFor(s, box, row, y), mx, my),
            mx, my);
    }

    /** What this sensor detects; a missing kind reads as "Unknown". */
    private float drawWatchesFor(PanelSurface s, Rect box, SecuritySyncPacket.Row row, float y) {
        SecurityTheme.head(s, box.x, y, "WATCHES FOR");
        y += Text.lineHeight(SecurityTheme.MICRO) + 4f;
        // The case null arm is what lets a missing kind read "Unknown"; a switch without it would
        // throw on null before matching any case.
        String text = switch (row.sensorKindOf()) {
            case null     -> "Unknown";
            case MOTION   -> "Players without clearance, and hostile mobs. Animals, villagers "
                           + "and your own golems are ignored.";
            case TAMPER   -> "Blocks broken or placed by anyone without clearance, and any "
                           + "explosion nobody cleared set off.";
            case FIRE     -> "Fire, lava, a lit campfire, or any creature that is burning.";
            case WATER    -> "Water and flowing fluid, at or below its own height.";
        };
        // The extra 12 separates this section from the next one.
        return note(s, box, y, text) + 12f;
    }

    /** The arm switch, and how the current house mode treats it. */
    private float drawArming(PanelSurface s, Rect box, SecuritySyncPacket.Row row,
                             float y, float mx, float my) {
        SecurityTheme.head(s, box.x, y, "ARMING");
        y += Text.lineHeight(SecurityTheme.MICRO) + 4f;

        // The hazard branch returns early, so no toggle and no hit region are drawn for it.
        if (row.isHazard()) {
            // A hazard sensor has no arm switch to offer.
            Rect b = new Rect(box.x, y, box.w, SecurityTheme.OPT_H);
            s.card(b, 4F, SecurityTheme.AMBER_WASH, SecurityTheme.AMBER_EDGE);
            s.textV("Always watching", b.x + 8f, b.centerY(), SecurityTheme.AMBER_INK, SecurityTheme.MICRO);
            s.textRightV("HAZARD", b.right() - 8f, b.centerY(), SecurityTheme.AMBER_INK, SecurityTheme.MICRO);
            return note(s, box, y + SecurityTheme.OPT_H + 4f,
                "A hazard sensor ignores the house mode. There is no setting that turns it off."
            ) + 12f;
        }

        // The switch can be flipped only in a mode that reads the per-sensor
        // flag, and only by someone allowed to edit devices.
        boolean live = ctx.mode().usesPerSensorFlag() && ctx.mayEditDevices();
        // The action sends the negation of the armed value this row was drawn with; live is passed
        // so the switch knows whether it may be used.
        toggleRow(s, new Rect(box.x, y, box.w, SecurityTheme.OPT_H),
            row.armed() ? "Armed" : "Logging only",
            row.armed() ? "TRIPS THE ALARM" : "LOG ONLY",
            row.armed(), live, mx, my,
            () -> ctx.setSensorArmed(row.pos(), !row.armed()));
        y += SecurityTheme.OPT_H + 4f;

        // The switch covers every mode with no default, so a new mode will not compile until it
        // gets its own line here.
        String why = switch (ctx.mode()) { case HOME -> "HOME is forcing this to log only. "
                + "Switch to CUSTOM to arm it on its own.";
            case AWAY -> "AWAY is forcing this armed. Switch to CUSTOM to arm "
                + "sensors one by one.";
            case CUSTOM -> "CUSTOM reads this switch. An armed sensor seals the "
                + "house when it trips.";
            case AWAY_PLUS -> "AWAY+ is forcing this armed, and the house is "
                + "already sealed. Stand the mode down on the Overview to "
                + "change it, which takes the password.";
        };
        return note(s, box, y, why) + 12f;
    }

    private float drawRange(PanelSurface s, Rect box, SecuritySyncPacket.Row row,
                            float y, float mx, float my) {
        SecurityTheme.head(s, box.x, y, "RANGE");
        y += Text.lineHeight(SecurityTheme.MICRO) + 4f;

        SensorKind kind = row.sensorKindOf();
        // Only edit permission gates the range; the house mode plays no part.
        boolean live = ctx.mayEditDevices();
        // Five cells share four gaps of 2: a box.w of 110 gives (110 - 8) / 5 = 20.4 per cell, and
        // cell i starts at x + i * 22.4.
        float w = (box.w - 2f * (RANGES.length - 1)) / RANGES.length;
        for (int i = 0; i < RANGES.length; i++) {
            int r = RANGES[i];
            Rect b = new Rect(box.x + i * (w + 2f), y, w, SecurityTheme.OPT_H);
            // A range that is not in RANGES leaves every cell unselected.
            boolean sel = row.range() == r;
            s.card(b, 4F,
                sel  ? SecurityTheme.STEEL_WASH
                     : (live && hot(b, mx, my) ? SecurityTheme.CARD_HOT : SecurityTheme.CANVAS),
                sel  ? SecurityTheme.STEEL_EDGE : SecurityTheme.LINE);
            s.textCenterV(String.valueOf(r), b.centerX(), b.centerY(),
                sel ? SecurityTheme.STEEL_DEEP : SecurityTheme.TEXT_DIM, SecurityTheme.MICRO);
            // r is a fresh local on each pass, so each lambda sends its own range. When not live,
            // no region is registered and the hover fill is skipped, so the cells neither react
            // nor highlight.
            if (live) hit(b, () -> ctx.setSensorRange(row.pos(), r));
        }
        y += SecurityTheme.OPT_H + 4f;

        // A water sensor only watches at or below its own height.
        String note = kind == SensorKind.WATER
            ? "Blocks, measured downward and outward. Water falls, so this only watches at or below its own height."
            : "Blocks, in every direction.";
        // No trailing 12 is added, because range is the last section.
        return note(s, box, y, note);
    }

    /**
     * The text wraps to box.w at MICRO, and each line steps y by its line height plus 1. The y
     * just below the last line is returned.
     */
    private float note(PanelSurface s, Rect box, float y, String text) {
        for (String line : Text.wrap(s, text, box.w, SecurityTheme.MICRO)) {
            s.text(line, box.x, y, SecurityTheme.TEXT_FAINT, SecurityTheme.MICRO);
            y += Text.lineHeight(SecurityTheme.MICRO) + 1f;
        }
        return y;
    }
}

/*
 * Draws the pages of a flight console for the tools, lights and key bindings of a craft, all read
 * from the shared AerialView snapshot in v. Tools and lights pages each pair a scrolling list with
 * a detail card. The lights page also has a top-down map drawn through ShipFrame. Picking a row or
 * map mark stores that part's position in pickedTool or pickedLight, and pickIndex turns it back
 * into a list index on each redraw. Edits go out through send with a numeric code and the part
 * position. Capture state in the capture fields only changes the keys page message.
 */
package com.alsator.vccmk4.console;

import com.alsator.vccmk4.air.core.AerialSetup;
import com.alsator.vccmk4.air.core.AirLight;
import com.alsator.vccmk4.core.Control;
import com.alsator.vccmk4.core.HeldKeys;
import com.alsator.vccmk4.core.Keymap;
import com.alsator.vccmk4.core.PartInput;
import com.alsator.vccmk4.network.AerialView;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Draws through the inherited ConsoleKit helpers and fields (c, host, left, top, w, h, rowH). It
 * keeps only selection and capture state between redraws.
 */
public final class AerialConsole extends ConsoleKit {
    /**
     * The current view snapshot; every page reads lists and flags from it and never caches them.
     */
    private AerialView v;
    @Nullable
    private Control captureControl;
    /**
     * Which key of an axis control is being captured: 0 is the plus key and any other value the
     * minus key.
     */
    private int captureSlot;
    /**
     * When set, this note replaces the capture prompt on the keys page and is drawn in the warning
     * colour.
     */
    @Nullable
    private String captureNote;
    /**
     * Both selections hold the picked part's position rather than its list index, and start at
     * Long.MIN_VALUE before any click.
     */
    private long pickedTool = Long.MIN_VALUE;
    private long pickedLight = Long.MIN_VALUE;

    /** Maps ship coordinates to screen pixels, turned about the centre of mass. */
    private record ShipFrame(double ox, double oy, double px, int rows, boolean fromAbove, double originLon,
            double originAcross, double cell, double comX, double comY, double cos, double sin) {
        /**
         * Converts ship coordinates to pixels before rotation, for example ox 10, originLon 0,
         * cell 2 and px 6 put lon 4 at x 10 + 4 / 2 * 6 = 22. Viewed from below, the across axis
         * is flipped from the grid's bottom edge: with oy 0, rows 5 and px 6, an across offset of
         * 2 gives 30 - 6 = 24.
         */
        double[] at(double lon, double across) {
            return turn(ox + (lon - originLon) / cell * px,
                    fromAbove ? oy + (across - originAcross) / cell * px
                            : oy + rows * px - (across - originAcross) / cell * px);
        }

        /**
         * Rotates a pixel point about the centre of mass using the stored cos and sin, so the map
         * and marks turn together.
         */
        double[] turn(double x, double y) {
            double rx = x - comX;
            double ry = y - comY;
            return new double[]{comX + rx * cos + ry * sin, comY - rx * sin + ry * cos};
        }

        /**
         * Same rotation as turn but with no translation, for direction vectors; dy is negated when
         * not viewed from above, to match the flip in at.
         */
        double[] dir(double dx, double dy) {
            double rx = dx;
            double ry = fromAbove ? dy : -dy;
            return new double[]{rx * cos + ry * sin, -rx * sin + ry * cos};
        }

        double pxPerBlock() {
            return px / cell;
        }
    }

    /**
     * Splits the area at 48 percent: for a 200 px content width the list ends near col1 + 96 and
     * the detail card starts after it.
     */
    private void toolsPage() {
        int col1 = left + 8;
        int col2 = left + w - 8;
        int y0 = top + 40;
        int bottom = top + h - 8;
        int size = v.tools().size();
        int y = y0;
        // Counted first because the bridge banner names how many tools are on gunnery.
        int gunners = 0;
        for (AerialView.Tool tool : v.tools()) {
            if (tool.gunnery()) {
                gunners++;
            }
        }
        if (v.bridge()) {
            String msg = gunners > 0 ? tr("tools.bridge", gunners) : tr("tools.bridge.none");
            List<String> lines = wrap(msg, col2 - col1 - 24);
            // At most two wrapped lines are shown, so the box is 16 px high for one line and 26 px
            // for two or more.
            int boxH = 6 + Math.min(2, lines.size()) * 10;
            display(col1, y, col2 - col1, boxH);
            crosshair(col1 + 9, y + boxH / 2.0, -11141121);
            int ty = y + 4;
            for (String row : lines.subList(0, Math.min(2, lines.size()))) {
                c.text(row, col1 + 19, ty, -11141121);
                ty += 10;
            }
            // Text cut to two lines shows in full on hover.
            if (lines.size() > 2) {
                hit(col1, y, col2 - col1, boxH, null, null, List.of(msg));
            }
            y += boxH + 5;
        } else {
            textFit(tr("tools.summary.short"), col1, y + 1, col2 - col1, -5592406);
            y += 14;
        }
        // With no tools only the wrapped empty message is drawn, stopping at the bottom edge, and
        // no list or card is built.
        if (size == 0) {
            for (String row : wrap(tr("tools.empty"), col2 - col1)) {
                if (y + 8 > bottom) {
                    break;
                }
                c.text(row, col1, y, -5592406);
                y += 10;
            }
            return;
        }
        // Turns the stored position back into an index each redraw; a negative result makes
        // toolDetail draw nothing.
        int picked = pickIndex(pickedTool, size, index -> v.tools().get(index).pos());
        int split = col1 + (col2 - col1) * 48 / 100;
        int listTop = y;
        list(col1, listTop, split - 3, bottom, size, "tools",
                (index, rx1, ry, rx2) -> toolRow(index, rx1, ry, rx2, index == picked));
        toolDetail(split + 3, listTop, col2, bottom, picked);
    }

    /**
     * Names are numbered from one, so index 0 gives M1, or M1 followed by the host's part name
     * when that name is not empty.
     */
    private String toolName(int index) {
        AerialView.Tool tool = v.tools().get(index);
        String name = host.name(tool.first());
        return name.isEmpty() ? "M" + (index + 1) : "M" + (index + 1) + " " + name;
    }

    /**
     * Plain tools get a small square coloured by foreign or off state. Gunnery or bridge tools get
     * a crosshair and the bridge status in its place.
     */
    private void toolRow(int index, int x1, int y, int x2, boolean picked) {
        AerialView.Tool tool = v.tools().get(index);
        PartInput input = PartInput.byOrdinal(tool.input());
        if (picked) {
            pickedRow(x1, y, x2);
        } else if (hot(x1, y, x2 - x1, rowH - 1)) {
            c.fill(x1, y, x2, y + rowH - 1, -11908534);
        }
        int ty = y + (rowH - 8) / 2;
        String state;
        int stateColour;
        if (!tool.gunnery() && !tool.bridge()) {
            c.fill(x1 + 4, ty + 1, x1 + 9, ty + 6,
                    tool.foreign() ? -43691 : input == PartInput.OFF ? -8355712 : -1788061);
            state = tool.foreign() ? tr("state.foreign") : input == PartInput.OFF ? tr("input.off") : inputName(input);
            stateColour = tool.foreign() ? -43691 : -5592406;
        } else {
            crosshair(x1 + 6.5, ty + 3.5, -11141121);
            state = tool.bridge() ? tr("tool.bridge.now") : tr("tool.bridge");
            stateColour = -11141121;
        }
        // The state text may take at most half the row, and the name gets the rest after its 13 px
        // indent and a 10 px gap.
        int stateW = Math.min(host.width(state), (x2 - x1) / 2);
        textFit(toolName(index), x1 + 13, ty, x2 - x1 - 13 - stateW - 10,
                input == PartInput.OFF && !tool.gunnery() ? -5592406 : -855310);
        textFit(state, x2 - 4 - stateW, ty, stateW, stateColour);
        long pos = tool.pos();
        // Clicking the row stores the tool's position so the same part stays picked when the list
        // is rebuilt.
        hit(x1, y, x2 - x1, rowH - 1, () -> this.pickedTool = pos, null, null);
    }

    private void toolDetail(int x1, int y1, int x2, int y2, int index) {
        if (index < 0) {
            return;
        }
        AerialView.Tool tool = v.tools().get(index);
        long pos = tool.pos();
        PartInput input = PartInput.byOrdinal(tool.input());
        int y = card(x1, y1, x2 - x1, y2 - y1, toolName(index));
        if (tool.gunnery() || tool.bridge()) {
            for (String row : wrap(tool.bridge() ? tr("tool.bridge.detail.now") : tr("tool.bridge.detail"), x2 - x1 - 12)) {
                // Stops the bridge text early enough to leave room for one 14 px control row plus
                // margins at the card's bottom.
                if (y + 8 > y2 - 4 - 14 - 4) {
                    break;
                }
                c.text(row, x1 + 6, y, -11141121);
                y += 10;
            }
            y += 3;
        }
        // All value widgets start after the widest label, so key, rpm and state line up in one
        // column.
        int valueX = x1 + 6 + detailLabelWidth("detail.key", "detail.rpm", "detail.now") + 6;
        if (y + 14 > y2 - 4) {
            return;
        }
        detailLabel(x1 + 6, y, "detail.key");
        // Copied because y changes later and the click lambda needs a value that is effectively
        // final.
        final int keyY = y;
        button(valueX, y, inputButtonWidth(), inputName(input), false,
                () -> openInputMenu(valueX, keyY + 14, pos, tool.input(), true), null, List.of(tr("key.hint")));
        y += 18;
        // Speed, hold, invert and live output only apply when an input is bound; an unbound tool
        // ends after the key row.
        if (input != PartInput.OFF && y + 14 <= y2 - 4) {
            detailLabel(x1 + 6, y, "detail.rpm");
            int rpm = tool.rpm();
            // The field is sized for "256", the largest value, so the stepper keeps one width as
            // rpm changes.
            String widest = Integer.toString(256);
            // Each step moves rpm by 8 within 8 to 256: from 12 the minus step sends max(8, 4) =
            // 8, from 252 the plus step sends 256.
            stepper(valueX, y, Integer.toString(rpm), host.width(widest), () -> send(23, Math.max(8, rpm - 8), 0, pos),
                    () -> send(23, Math.min(256, rpm + 8), 0, pos), List.of(tr("rpm.hint")));
            y += 18;
            if (y + 14 > y2 - 4) {
                return;
            }
            String holdLabel = tr("detail.hold");
            String invertLabel = tr("detail.invert");
            c.text(holdLabel, x1 + 6, y + 3, -5592406);
            checkbox(x1 + 6 + host.width(holdLabel) + 5, y + 2, tool.latched(), "", () -> send(24, 0, 0, pos),
                    List.of(tr("tool.latch.hint")));
            // 16 px checkbox plus a 12 px gap after the hold pair; the invert pair is drawn only
            // if it fits before the card's right edge.
            int invertX = x1 + 6 + host.width(holdLabel) + 5 + 16 + 12;
            if (invertX + host.width(invertLabel) + 24 <= x2 - 6) {
                c.text(invertLabel, invertX, y + 3, -5592406);
                checkbox(invertX + host.width(invertLabel) + 5, y + 2, tool.invert(), "", () -> send(25, 0, 0, pos),
                        List.of(tr("tool.invert.hint")));
            }
            y += 18;
            if (y + 8 > y2 - 3) {
                return;
            }
            detailLabel(x1 + 6, y - 2, "detail.now");
            // A foreign or bridged tool shows a status word instead of the output bar, ending the
            // card there.
            if (tool.foreign()) {
                textFit(tr("state.foreign"), valueX, y - 2, x2 - 6 - valueX, -43691);
                return;
            }
            if (tool.bridge()) {
                textFit(tr("tool.bridge.now"), valueX, y - 2, x2 - 6 - valueX, -11141121);
                return;
            }
            int barW = Math.min(46, x2 - 6 - valueX);
            centredBar(valueX, y - 1, barW, 8, tool.output(), tool.output() >= 0.0F ? -11141291 : -22016);
            // Outputs within 0.01 of zero count as stopped; otherwise the sign picks running or
            // back, matching the bar colour chosen above.
            textFit(Math.abs(tool.output()) < 0.01F ? tr("tool.stopped")
                    : tool.output() > 0.0F ? tr("tool.running") : tr("tool.back"), valueX + barW + 5, y - 2,
                    x2 - 6 - valueX - barW - 5, -855310);
        }
    }

    /**
     * A ring with four 3 px ticks that begin 2 px from the centre, leaving a gap at the middle.
     */
    private void crosshair(double x, double y, int colour) {
        ring(x, y, 2.6, 3.6, colour);
        line(x - 5.0, y, x - 2.0, y, 1.0, colour);
        line(x + 2.0, y, x + 5.0, y, 1.0, colour);
        line(x, y - 5.0, x, y - 2.0, 1.0, colour);
        line(x, y + 2.0, x, y + 5.0, 1.0, colour);
    }

    private void lightsPage() {
        int col1 = left + 8;
        int col2 = left + w - 8;
        int y0 = top + 40;
        int bottom = top + h - 8;
        int size = v.lights().size();
        // The map takes the left 47 percent and the list and detail share the right side.
        int split = col1 + (col2 - col1) * 47 / 100;
        int picked = pickIndex(pickedLight, size, index -> v.lights().get(index).pos());
        ShipFrame frame = topView(col1, y0, split - 3, bottom, tr("top.lights"));
        // topView may return null, and then no map marks are drawn but the list still is.
        if (frame != null) {
            for (int index = 0; index < size; index++) {
                AerialView.Light light = v.lights().get(index);
                double[] at = frame.at(light.lon(), light.lat());
                // Marks outside the map box, inset by 4 px, are skipped so they never spill into
                // the list.
                if (inBox(at, col1 + 4, y0 + 4, split - 7, bottom - 4)) {
                    lampMark(at[0], at[1], light, index == picked);
                    long pos = light.pos();
                    // A 9 by 9 hit area centred on the mark picks the light and shows its name on
                    // hover.
                    hit((int) at[0] - 4, (int) at[1] - 4, 9, 9, () -> this.pickedLight = pos, null,
                            List.of(lightName(index)));
                }
            }
        }
        int listX = split + 3;
        if (size == 0) {
            int y = y0 + 2;
            for (String row : wrap(tr("lights.empty"), col2 - listX)) {
                if (y + 8 > bottom) {
                    break;
                }
                c.text(row, listX, y, -5592406);
                y += 10;
            }
            return;
        }
        textFit(tr("lights.summary.short"), listX, y0 + 3, col2 - listX, -5592406);
        // The detail card gets 40 percent of the height within 78 to 110 px: a 300 px area gives
        // 120, held to 110.
        int detailH = clampInt((bottom - y0) * 40 / 100, 78, 110);
        list(listX, y0 + 14 + 5, col2, bottom - detailH - 5, size, "lights",
                (index, rx1, ry, rx2) -> lightRow(index, rx1, ry, rx2, index == picked));
        lightDetail(listX, bottom - detailH, col2, bottom, picked);
    }

    /**
     * A lit lamp gets a translucent halo; the core sits on a black disc and is darkened by mixing
     * toward black when strength is zero.
     */
    private void lampMark(double x, double y, AerialView.Light light, boolean picked) {
        int lampColour = lampColour(light.lamp());
        if (picked) {
            ring(x, y, 4.5, 6.0, -5236);
        }
        if (light.strength() > 0) {
            disc(x, y, 4.0, alpha(lampColour, 85));
        }
        disc(x, y, 2.4, -16777216);
        disc(x, y, 1.7, light.strength() > 0 ? lampColour : mix(lampColour, -16777216, 0.65));
    }

    private void lightRow(int index, int x1, int y, int x2, boolean picked) {
        AerialView.Light light = v.lights().get(index);
        AirLight job = AirLight.byOrdinal(light.job());
        if (picked) {
            pickedRow(x1, y, x2);
        } else if (hot(x1, y, x2 - x1, rowH - 1)) {
            c.fill(x1, y, x2, y + rowH - 1, -11908534);
        }
        int ty = y + (rowH - 8) / 2;
        int lampColour = lampColour(light.lamp());
        c.fill(x1 + 4, ty + 1, x1 + 10, ty + 7, -16777216);
        // Same lit and dark rule as the map mark, so list and map agree on a light's state.
        c.fill(x1 + 5, ty + 2, x1 + 9, ty + 6, light.strength() > 0 ? lampColour : mix(lampColour, -16777216, 0.65));
        String jobName = tr("light." + job.key);
        int jobW = Math.min(host.width(jobName), (x2 - x1) / 2);
        textFit(lightName(index), x1 + 14, ty, x2 - x1 - 14 - jobW - 10, job == AirLight.OFF ? -5592406 : -855310);
        textFit(jobName, x2 - 4 - jobW, ty, jobW, job == AirLight.OFF ? -8355712 : -1788061);
        long pos = light.pos();
        hit(x1, y, x2 - x1, rowH - 1, () -> this.pickedLight = pos, null, null);
    }

    private void lightDetail(int x1, int y1, int x2, int y2, int index) {
        if (index < 0) {
            return;
        }
        AerialView.Light light = v.lights().get(index);
        long pos = light.pos();
        AirLight job = AirLight.byOrdinal(light.job());
        int cardY = card(x1, y1, x2 - x1, y2 - y1, lightName(index));
        // Labels are measured together so the job button and the state text share one left edge.
        int valueX = x1 + 6 + detailLabelWidth("detail.job", "detail.now") + 6;
        int y = cardY;
        textFit(place(light.lon(), light.lat(), light.up()), x1 + 6, y, x2 - x1 - 12, -5592406);
        y += 13;
        detailLabel(x1 + 6, y, "detail.job");
        int widest = 0;
        // The button is sized for the widest job name plus room for the arrow, so it keeps one
        // width whatever job is set, capped to the space left.
        for (AirLight each : AirLight.values()) {
            widest = Math.max(widest, host.width(tr("light." + each.key)) + 16);
        }
        int jobW = Math.min(widest, x2 - 6 - valueX);
        final int jobY = y;
        button(valueX, y, jobW, fit(tr("light." + job.key) + " v", jobW - 6), false,
                () -> openLightMenu(valueX, jobY + 14, pos, light.job(), light.lamp()), null,
                List.of(tr("light." + job.key + ".hint")));
        int toggleX = valueX + jobW + 10;
        // The toggle checkbox is only offered for keyed jobs, and only when label and box fit
        // before the right edge.
        if (job.keyed()) {
            String toggleLabel = tr("col.toggle");
            if (toggleX + host.width(toggleLabel) + 24 <= x2 - 6) {
                c.text(toggleLabel, toggleX, y + 3, -5592406);
                checkbox(toggleX + host.width(toggleLabel) + 5, y + 2, light.toggle(), "", () -> send(27, 0, 0, pos),
                        List.of(tr("toggle.hint")));
            }
        }
        y += 19;
        if (y + 8 > y2 - 3) {
            return;
        }
        detailLabel(x1 + 6, y - 2, "detail.now");
        // Strength of 0 or less reads dark, 15 or more reads full, and anything between reads low.
        textFit(light.strength() <= 0 ? tr("light.dark") : light.strength() >= 15 ? tr("light.full") : tr("light.low"),
                valueX, y - 2, x2 - 6 - valueX, light.strength() > 0 ? -855310 : -5592406);
    }

    private String lightName(int index) {
        AerialView.Light light = v.lights().get(index);
        String label;
        // Lamp values 0 to 2 are named by colour; every other value is treated as a linked lamp.
        switch (light.lamp()) {
            case 0:
                label = tr("lamp.white");
                break;
            case 1:
                label = tr("lamp.red");
                break;
            case 2:
                label = tr("lamp.amber");
                break;
            default:
                {
                    // Linked lamps are named after the parts they are tied to.
                    String first = host.name(light.first());
                    String second = host.name(light.second());
                    // With one name empty the other is used alone, with both set they join as "A +
                    // B", and with neither the blank link text is used.
                    String linked = first.isEmpty() && second.isEmpty() ? tr("link.blank")
                            : first.isEmpty() ? second : second.isEmpty() ? first : first + " + " + second;
                    label = tr("link", linked);
                    break;
                }
        }
        // Numbered from one, so index 2 gives a name beginning L3.
        return "L" + (index + 1) + " " + label;
    }

    /**
     * Values 0 to 2 get their own colours; every other value shares one colour, the same one used
     * for crosshairs and bridge text.
     */
    private static int lampColour(int lamp) {
        int colour;
        switch (lamp) {
            case 0:
                colour = -2340;
                break;
            case 1:
                colour = -46276;
                break;
            case 2:
                colour = -22016;
                break;
            default:
                colour = -11141121;
                break;
        }
        return colour;
    }

    void openLightMenu(int x, int y, long pos, int current, int lamp) {
        List<String> items = new ArrayList<>();
        List<Runnable> actions = new ArrayList<>();
        int on = -1;
        // One entry per AirLight in ordinal order, and on marks the entry matching the current job
        // so the popup can highlight it.
        for (AirLight light : AirLight.values()) {
            if (light.ordinal() == current) {
                on = items.size();
            }
            items.add(tr("light." + light.key));
            int ordinal = light.ordinal();
            // Each entry's own ordinal is copied into the lambda so clicking it sends that job for
            // this position.
            actions.add(() -> send(26, ordinal, 0, pos));
        }
        // The popup is moved up so all rows, 12 px each, fit above the bottom: with top 0, h 200
        // and 5 items y is held at 132 or less, and never above top + 40.
        openPopup(x, Math.max(top + 40, Math.min(y, top + h - 4 - items.size() * 12 - 4)), items, actions, on);
    }

    private void keysPage() {
        int col1 = left + 8;
        int col2 = left + w - 8;
        int y = top + 40;
        int bottom = top + h - 8;
        Keymap keymap = Keymap.fromInts(v.keymap());
        HeldKeys keys = HeldKeys.of(v.held());
        String msg;
        int msgColour;
        // Capture takes priority, then live piloting, then the plain hint; a capture note replaces
        // the capture prompt.
        if (captureControl != null) {
            String target = captureControl.isAxis()
                    ? controlName(captureControl) + " " + tr(captureSlot == 0 ? "slot.plus" : "slot.minus")
                    : controlName(captureControl);
            msg = captureNote != null ? captureNote : tr("keys.capture", target);
            msgColour = captureNote != null ? -22016 : -5236;
        } else if (v.youPilot()) {
            msg = tr("keys.live");
            msgColour = -11141291;
        } else {
            msg = tr("keys.hint");
            msgColour = -5592406;
        }
        List<String> lines = wrap(msg, col2 - col1);
        for (String row : lines.subList(0, Math.min(2, lines.size()))) {
            c.text(row, col1, y, msgColour);
            y += 10;
        }
        y += 3;
        String resetLabel = tr("reset_keys");
        int resetW = Math.max(host.width(resetLabel), host.width(tr("confirm"))) + 12;
        // Pinned to the bottom right, and the width fits either label so it does not change when
        // the button asks for confirmation.
        confirmButton(col2 - resetW, bottom - 14, resetW, "reset_keys", () -> send(30, 0, 0, 0L));
        List<Control> controls = AerialSetup.CONTROLS;
        int nameW = host.width(tr("col.control"));
        for (Control control : controls) {
            nameW = Math.max(nameW, host.width(controlName(control)));
        }
        int capW = 40;
        // Key caps are at least 40 px and grow to the widest bound key name plus 16 px of padding.
        for (Control control : controls) {
            capW = Math.max(Math.max(capW, host.width(capLabel(keymap.plus(control))) + 16),
                    host.width(capLabel(keymap.minus(control))) + 16);
        }
        // Key columns are capped at 76 px but never narrower than their headers plus 2 px.
        int keyW = Math.max(Math.min(capW, 76), Math.max(host.width(tr("col.key1")), host.width(tr("col.key2"))) + 2);
        int invertW = host.width(tr("invert")) + 12;
        // The last width of -1 leaves the final column open, and its start is where the
        // description column begins.
        int[] cols = columns(col1 + 4, col2 - 12, new int[]{nameW, keyW, keyW, invertW, -1}, 8);
        int doesX = cols[4];
        brassStrip(col1, y - 2, col2 - col1, 13);
        c.text(tr("col.control"), cols[0], y + 1, -10935260);
        c.text(fit(tr("col.key1"), keyW), cols[1], y + 1, -10935260);
        c.text(fit(tr("col.key2"), keyW), cols[2], y + 1, -10935260);
        c.text(fit(tr("col.does"), col2 - 12 - doesX), doesX, y + 1, -10935260);
        y += 14;
        list(col1, y, col2, bottom - 14 - 6, controls.size(), "keys", (index, rx1, ry, rx2) -> {
            Control control = controls.get(index);
            boolean held = controlHeld(control, keymap, keys);
            // Odd rows get a faint fill so long tables stay readable.
            if (index % 2 == 1) {
                c.fill(rx1, ry, rx2, ry + rowH - 1, 218103807);
            }
            c.text(controlName(control), cols[0], ry + 3, held ? -5236 : -855310);
            keyCap(cols[1], ry, keyW, keymap, control, 0, keys);
            // Only axis controls have a second key and an invert button, since they have both plus
            // and minus inputs.
            if (control.isAxis()) {
                keyCap(cols[2], ry, keyW, keymap, control, 1, keys);
                int ordinal = control.ordinal();
                button(cols[3], ry, invertW, tr("invert"), keymap.inverted(control), () -> send(29, ordinal, 0, 0L), null,
                        List.of(tr("invert.hint")));
            }
            // Text is brighter while the control is held, matching the highlighted name.
            textFit(does(control), doesX, ry + 3, rx2 - doesX, held ? -855310 : -5592406);
        });
    }

    /** What a control drives: aux inputs list the surfaces, tools and lights bound to them. */
    private String does(Control control) {
        // Aux controls are described by what is bound to them: tool-role surfaces with this input
        // as S1, S2 and so on, tools by their M name, and lights whose job drives this control as
        // L numbers, giving for example "S2, M1, L3".
        if (control.isAux()) {
            List<String> targets = new ArrayList<>();
            PartInput input = PartInput.of(control);
            for (int i = 0; i < v.surfaces().size(); i++) {
                AerialView.Surface surface = v.surfaces().get(i);
                if (surface.role() == AerialSetup.SurfaceRole.TOOL.ordinal() && surface.input() == input.ordinal()) {
                    targets.add("S" + (i + 1));
                }
            }
            for (int i = 0; i < v.tools().size(); i++) {
                if (v.tools().get(i).input() == input.ordinal()) {
                    targets.add(toolName(i));
                }
            }
            for (int i = 0; i < v.lights().size(); i++) {
                if (AirLight.byOrdinal(v.lights().get(i).job()).control == control) {
                    targets.add("L" + (i + 1));
                }
            }
            // With nothing bound the row says so instead of showing an empty cell.
            return targets.isEmpty() ? tr("does.nothing") : String.join(", ", targets);
        }
        // Non-aux controls use a fixed translated description keyed by the control's key.
        return tr("does." + control.key());
    }
}

/*
 * Draws the aerial console's ship page (a nose card, a feel card, a stats grid and a row of
 * housekeeping buttons) and handles its mouse and keyboard input. Every change goes out through
 * send to host.send as a numeric action code with three arguments. Key capture state
 * (captureControl, captureSlot, captureNote) is shared: pick starts a capture, mouseClicked and
 * keyPressed feed it, and finishCapture ends it. Keys pressed while the console has focus are kept
 * in previewKeys so their caps light up. Wipe buttons arm on the first click and run only on a
 * second click before armedUntil.
 */
package com.alsator.vccmk4.console;
import com.alsator.vccmk4.air.core.Feel;
import com.alsator.vccmk4.core.Control;
import com.alsator.vccmk4.core.HeldKeys;
import com.alsator.vccmk4.core.Keymap;
import com.alsator.vccmk4.core.PartInput;
import com.alsator.vccmk4.network.AerialView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import javax.annotation.Nullable;

/** Aerial console: the ship, its handling, visible weights, and the trim needed. */
public final class AerialConsole extends ConsoleKit {
    /**
     * View that every card reads its figures from.
     */
    private AerialView v;

    /**
     * Mouse buttons numbered 2 and up during a capture are bound through resolveMouse. While a
     * popup is open the click goes straight to it and any capture survives. Otherwise any click
     * cancels the capture, and the call still reports handled when a capture was dropped, even if
     * the click hit nothing.
     */
    public boolean mouseClicked(double mx, double my, int btn) {
        clickX = mx;
        clickY = my;
        if (captureControl != null && btn >= 2) {
            finishCapture(host.resolveMouse(btn));
            return true;
        }
        if (popup != null) return click(mx, my, btn);
        boolean hadCapture = captureControl != null;
        captureControl = null;
        captureNote = null;
        return click(mx, my, btn) || hadCapture;
    }

    /**
     * While capturing, every key is consumed: escape cancels with no change, backspace or delete
     * sends action 28 with key 0, and any other key goes to finishCapture. Outside a capture,
     * escape only closes a popup, and other keys are recorded for preview and reported unhandled
     * so they pass on.
     */
    public boolean keyPressed(int glfw, int scan) {
        if (captureControl != null) {
            // 256 escape, 259 backspace, 261 delete
            if (glfw == 256) {
                captureControl = null;
                captureNote = null;
            } else if (glfw == 259 || glfw == 261) {
                send(28, captureControl.ordinal(), 0, captureSlot);
                captureControl = null;
                captureNote = null;
            } else {
                finishCapture(host.resolveKey(glfw, scan));
            }
            return true;
        }
        if (popup != null && glfw == 256) {
            popup = null;
            return true;
        }
        // A resolved code of 0 means the key could not be mapped, so it is not recorded.
        int code = host.resolveKey(glfw, scan);
        if (code != 0) previewKeys.add(code);
        return false;
    }

    public void keyReleased(int glfw, int scan) {
        previewKeys.remove(host.resolveKey(glfw, scan));
    }

    /**
     * Draws one key cap for a control slot. It looks pressed, one pixel lower, when its key is
     * held in game or previewed here. Its hit area starts a capture for this slot through pick or
     * sends action 28 with key 0, the same call backspace makes during a capture.
     */
    private void keyCap(int x, int y, int w, Keymap keys, Control control, int slot,
                        HeldKeys held) {
        int code = keys.key(control, slot);
        boolean capturing = captureControl == control && captureSlot == slot;
        boolean down = code != 0 && (held.has(code) || previewKeys.contains(code));
        // Marked with * when more than one control slot uses the key
        boolean shared = code != 0 && keys.slotsOf(code).size() > 1;
        // ticks / 8 % 2 flips every 8 ticks: ticks 0 to 7 show "> ? <" and ticks 8 to 15 show ">
        // <", so the cap blinks while waiting for a key.
        String label = capturing
            ? (ticks / 8 % 2 == 0 ? "> ? <" : ">   <") : capLabel(code) + (shared ? "*" : "");
        List<String> tips = new ArrayList<>();
        tips.add(code == 0 ? tr("key.none_tip") : tr("key.is", keyLabel(code)));
        if (shared) {
            List<String> otherControls = new ArrayList<>();
            for (Keymap.Slot other : keys.slotsOf(code)) {
                // Skips only this cap's own slot, so a key shared by both slots of one control
                // still lists that control once.
                if (other.control() == control && other.slot() == slot) continue;
                otherControls.add(controlName(other.control()));
            }
            tips.add(tr("key.shared", String.join(", ", otherControls)));
        }
        if (code != 0) {
            List<String> also = host.keyAlso(code);
            if (!also.isEmpty()) tips.add(tr("key.also", String.join(", ", also)));
        }
        tips.add(tr("key.cap_hint"));
        // Three pixels of padding on each side of the label.
        label = fit(label, w - 6);
        boolean hover = hot(x, y, w, 14);
        if (down || capturing) {
            raised(x, y + 1, w, 13, capturing ? 0xFFE4B763 : 0xFFFFFFFF,
                capturing ? 0xFFFFEB8C : 0xFFFFFFFF, capturing ? 0xFFA87B3C : 0xFFC6C6C6);
            c.text(label, x + (w - host.width(label)) / 2, y + 4, capturing ? 0xFF592424 : 0xFF404040);
        } else {
            raised(x, y, w, 14, hover ? 0xFF757575 : 0xFF6F6F6F, hover ? 0xFFAFAFAF : 0xFFAAAAAA,
                hover ? 0xFF5C5C5C : 0xFF565656);
            // A darker two-pixel strip along the bottom gives the unpressed cap its depth.
            c.fill(x + 1, y + 14 - 3, x + w - 1, y + 14 - 1, 0xFF565656);
            if (hover) outline(x, y, w, 14, 0xFFFFFFFF);
            c.text(label, x + (w - host.width(label)) / 2, y + 2,
                code == 0 ? 0xFFA0A0A0 : 0xFFFFFFFF);
        }
        hit(x, y, w, 14, () -> pick(control, slot),
            () -> send(28, control.ordinal(), 0, slot), tips);
    }

    /**
     * Checks slots 0 and 1 only; true if either bound key is held in game or previewed here.
     */
    private boolean controlHeld(Control control, Keymap keys, HeldKeys held) {
        for (int i = 0; i < 2; i++) {
            int code = keys.key(control, i);
            if (code != 0 && (held.has(code) || previewKeys.contains(code))) return true;
        }
        return false;
    }

    /** Ship page: nose card on the left, feel and stats on the right, buttons along the foot. */
    private void shipPage() {
        // The left column takes 46% of the inner width. With w = 300 the inner width is 284 and
        // leftW is 130. Each card gets a 3-pixel gap to the split, and the foot row sits 22 pixels
        // above the bottom.
        int l = left + 8;
        int r = left + w - 8;
        int top0 = top + 40;
        int foot = top + h - 8 - 14;
        int leftW = (r - l) * 46 / 100;
        int x2 = l + leftW;
        noseCard(l, top0, x2 - 3, foot - 6);

        int ctop = top0;
        // The feel card returns its bottom edge, and the stats card starts 5 pixels below it and
        // fills down to the foot.
        ctop = feelCard(x2 + 3, ctop, r);
        statsCard(x2 + 3, ctop + 5, r, foot - 6);

        housekeeping(l, foot, r);
    }

    private void noseCard(int x, int y, int r, int limit) {
        AerialView.Flight f = v.flight();
        String summary;
        // noseTurn counts quarter turns, so a value of 2 reads as 180 degrees.
        if (v.noseAuto()) summary = v.noseTurn() == 0
            ? tr("nose.text.auto")
            : tr("nose.text.auto.turned", v.noseTurn() * 90);
        else summary = v.noseTurn() == 0
            ? tr("nose.text.facing")
            : tr("nose.text", v.noseTurn() * 90);
        int btnY = limit - 14;
        // Two text lines sit between the map and the buttons
        int textY = btnY - 4 - 20;
        topView(x, y, r, textY - 4, tr("top"));
        int ty = textY;
        List<String> lines = wrap(summary, r - x);
        for (String line : lines.subList(0, Math.min(2, lines.size()))) {
            c.text(line, x, ty, v.noseAuto() ? 0xFFFFEB8C : 0xFFF2F2F2);
            ty += 10;
        }
        // The heading fills the second text slot only when the summary wrapped to a single line,
        // so it never pushes past the buttons.
        if (v.onCraft() && Float.isFinite(f.altitude()) && lines.size() < 2)
            textFit(tr("nose.heading", heading3(f.heading())), x, ty, r - x, 0xFFAAAAAA);

        int bx = x;
        // button returns its width, so each button is placed 2 pixels after the previous one. The
        // auto button is left out when it would overrun r.
        bx += button(bx, btnY, tr("nose.left"), false,
            () -> send(8, 3, 0, 0), List.of(tr("nose.hint"))) + 2;
        bx += button(bx, btnY, tr("nose.right"), false,
            () -> send(8, 1, 0, 0), List.of(tr("nose.hint"))) + 2;
        if (bx + host.width(tr("nose.auto")) + 12 <= r)
            button(bx, btnY, tr("nose.auto"), v.noseAuto(),
                () -> send(8, 0, 1, 0), List.of(tr("nose.auto.hint")));
    }

    /**
     * The card is 61 pixels tall, plus 10 for the jets line when any engine is a thruster. It
     * returns y + cardH, so the next card lines up with the frame rather than the inner top.
     */
    private int feelCard(int x, int y, int r) {
        boolean thrusters = v.engines().stream().anyMatch(en -> en.thruster());
        int cardH = 61 + (thrusters ? 10 : 0);
        int cardBottom = card(x, y, r - x, cardH, tr("feel"));
        List<String> labels = new ArrayList<>();
        List<Runnable> actions = new ArrayList<>();
        List<List<String>> tips = new ArrayList<>();
        for (Feel f : Feel.values()) {
            // Locale.ROOT keeps the lower-casing of enum names independent of the user's locale,
            // so translation keys stay stable.
            String name = "feel." + f.name().toLowerCase(Locale.ROOT);
            labels.add(tr(name));
            int ord = f.ordinal();
            // The ordinal is copied into a local so each lambda sends its own option.
            actions.add(() -> send(7, ord, 0, 0));
            tips.add(List.of(tr(name + ".hint")));
        }
        segmented(x + 6, cardBottom, labels, v.feel(), actions, tips);
        Feel f = Feel.byOrdinal(v.feel());
        int ty = cardBottom + 14 + 4;
        textFit(tr("feel.text", num1(f.climb), num1(f.accel), num0(f.turn)),
            x + 6, ty, r - x - 12, 0xFFAAAAAA);
        if (thrusters) {
            ty += 10;
            textFit(tr("feel.jets", f.jetTicksPerStep, num1(f.jetSeconds())),
                x + 6, ty, r - x - 12, 0xFFAAAAAA);
        }
        // The checkbox sits 13 pixels below the last text line, whether or not the jets line was
        // drawn.
        checkbox(x + 6, ty + 10 + 3, v.bell(), tr("bell"),
            () -> send(10, 0, 0, 0), List.of(tr("bell.hint")));
        return y + cardH;
    }

    /**
     * Gives up and returns y unchanged when fewer than 40 pixels remain. Otherwise it fills to
     * limit and returns limit.
     */
    private int statsCard(int x, int y, int r, int limit) {
        if (limit - y < 40) return y;
        int cardH = limit - y;
        int inner = card(x, y, r - x, cardH, tr("ship"));
        AerialView.Learned learned = v.learned();
        double held = load();

        List<String[]> cells = new ArrayList<>();
        cells.add(new String[] {tr("stat.mass"), Float.isFinite(v.mass()) ? big(v.mass()) : "-"});
        cells.add(new String[] {tr("stat.blocks"), v.blocks() >= 0 ? Integer.toString(v.blocks()) : "-"});
        cells.add(new String[] {tr("stat.balloons"), Integer.toString(v.balloons().size())});
        cells.add(new String[] {tr("stat.engines"), Integer.toString(v.engines().size())});
        // Above a load fraction of 0.005 the fifth cell shows the load as mass times that
        // fraction, drawn in orange; otherwise it shows the hidden figure.
        cells.add(new String[] {held > 0.005 ? tr("stat.load") : tr("stat.hidden"),
            held > 0.005 ? big(v.mass() * held) : num0(learned.hidden())});
        cells.add(new String[] {tr("stat.drag"), num2(learned.drag())});
        cells.add(new String[] {tr("stat.wing"), num1(learned.wing())});
        cells.add(new String[] {tr("stat.turn"), big(learned.turnDrag())});
        cells.add(new String[] {tr("stat.props"), learned.propsKnown() + " / " + learned.props()});

        // Four columns from 280 pixels wide, otherwise three. At width 300, each column is (300 -
        // 12 - 12) / 4 = 69 pixels.
        int statCols = r - x >= 280 ? 4 : 3;
        int statColW = (r - x - 12 - (statCols - 1) * 4) / statCols;
        int statCellH = 22;
        // Rows are ceil(9 / 4) = 3 for four columns, cut down to what fits and never fewer than 1.
        // Cells past rows times columns are not drawn.
        int statRows = Math.max(1, Math.min((cells.size() + statCols - 1) / statCols,
            (limit - 4 - inner) / (statCellH + 4)));
        for (int i = 0; i < Math.min(cells.size(), statRows * statCols); i++) {
            int gx = x + 6 + (i % statCols) * (statColW + 4);
            int gy = inner + (i / statCols) * (statCellH + 4);
            display(gx, gy, statColW, statCellH);
            textFit(cells.get(i)[0], gx + 4, gy + 2, statColW - 8, 0xFF808080);
            textFit(cells.get(i)[1], gx + 4, gy + 12,
                statColW - 8, i == 4 && held > 0.005 ? 0xFFFFAA00 : 0xFFF2F2F2);
        }
        // Null actions make this a tooltip-only area over the whole grid.
        hit(x, inner, r - x, statRows * (statCellH + 4), null, null,
            List.of(tr("learned.text",
                num2(learned.drag()), num1(learned.wing()), num2(learned.lean()),
                num0(learned.hidden()), big(learned.turnDrag()),
                learned.propsKnown(), learned.props())));
        return limit;
    }

    private void housekeeping(int x, int y, int r) {
        // Each entry pairs a translation key with the action code its button sends.
        String[][] util = {
            {"rescan", Integer.toString(12)},
            {"relearn", Integer.toString(32)},
            {"forget", Integer.toString(11)},
            {"reset_parts", Integer.toString(31)},
            {"reset_keys", Integer.toString(30)}};
        int bx = x;
        for (String[] u : util) {
            String label = tr(u[0]);
            boolean danger = WIPES.contains(u[0]);
            // A wipe button is sized for both its label and the confirm text, so it keeps its
            // width when armed.
            int width = (danger ? Math.max(host.width(label), host.width(tr("confirm")))
                                : host.width(label)) + 12;
            // Stops at the first button that does not fit, so every later button is left out too.
            if (bx + width > r) break;
            int action = Integer.parseInt(u[1]);
            if (danger) {
                confirmButton(bx, y, width, u[0], () -> send(action, 0, 0, 0));
            } else {
                button(bx, y, width, label, false, () -> send(action, 0, 0, 0),
                    null, List.of(tr(u[0] + ".hint")));
            }
            bx += width + 4;
        }
    }

    /** Wipes ask once more: the first click arms, a second one before ARM_TICKS pass confirms. */
    static final Set<String> WIPES = Set.of("forget", "reset_parts", "reset_keys");

    /**
     * 3 * 20 = 60 ticks of the ticks counter.
     */
    static final int ARM_TICKS = 3 * 20;

    private void confirmButton(int x, int y, int w, String key, Runnable action) {
        // Tested again inside the click handler because the window may have closed between drawing
        // and clicking. Arming another key replaces armed, so only one wipe is armed at a time,
        // and a click after expiry re-arms rather than running.
        boolean armedNow = key.equals(armed) && ticks < armedUntil;
        button(x, y, w, armedNow ? tr("confirm") : tr(key), armedNow, () -> {
            if (key.equals(armed) && ticks < armedUntil) {
                armed = null;
                action.run();
            } else {
                armed = key;
                armedUntil = ticks + ARM_TICKS;
            }
        }, null, List.of(tr(key + ".hint"), tr("confirm.hint")));
    }

    @Nullable
    private String armed;
    private int armedUntil;

    /**
     * These match modeKey: 2 reads "anchor" and 4 reads "go_to".
     */
    static final int MODE_ANCHOR = 2;
    static final int MODE_GO_TO = 4;

    /**
     * Position of the latest mouse press, stored before any other handling.
     */
    private double clickX;
    private double clickY;

    /**
     * Arms a wipe without a click, just as a first click on its button would.
     */
    void arm(String key) {
        armed = key;
        armedUntil = ticks + ARM_TICKS;
    }

    void pickEngine(long id) {
        pickedEngine = id;
    }

    /**
     * Starts at Long.MIN_VALUE until pickEngine sets it.
     */
    private long pickedEngine = Long.MIN_VALUE;

    /**
     * Widest input label plus 12, taken over every input including those the menu hides, so a
     * button of this width fits any label.
     */
    private int inputButtonWidth() {
        int width = 0;
        for (PartInput input : PartInput.values()) {
            width = Math.max(width, host.width(inputName(input)) + 12);
        }
        return width;
    }

    private String inputName(PartInput input) {
        return input == PartInput.OFF ? tr("input.off") : controlName(input.control());
    }

    /**
     * selected counts only the offered entries and stays -1 when current is a hidden or unknown
     * input. Each entry sends 22 for trim or 20 otherwise, with the input ordinal and the part id.
     */
    void openInputMenu(int x, int y, long part, int current, boolean trim) {
        List<String> labels = new ArrayList<>();
        List<Runnable> actions = new ArrayList<>();
        int selected = -1;
        for (PartInput input : PartInput.values()) {
            // Throttle, lift and steer are not offered here
            if (input == PartInput.THROTTLE || input == PartInput.LIFT
                    || input == PartInput.STEER) continue;
            if (input.ordinal() == current) selected = labels.size();
            labels.add(inputName(input));
            int ordinal = input.ordinal();
            actions.add(() -> send(trim ? 22 : 20, ordinal, 0, part));
        }
        openPopup(x, y, labels, actions, selected);
    }

    /**
     * Starting a capture also clears any old note and closes the popup.
     */
    void pick(Control control, int slot) {
        captureControl = control;
        captureSlot = slot;
        captureNote = null;
        popup = null;
    }

    /**
     * An unmapped code or a key that leaves the seat keeps the capture open with a note, so
     * another key can be tried. Only an accepted code sends action 28 and ends the capture.
     */
    private void finishCapture(int code) {
        if (captureControl == null) return;
        if (code == 0) {
            captureNote = tr("capture.unknown");
            return;
        }
        if (host.keyLeavesSeat(code)) {
            captureNote = tr("capture.sneak");
            return;
        }
        send(28, captureControl.ordinal(), code, captureSlot);
        captureControl = null;
        captureNote = null;
    }

    /**
     * The last argument is a long so it can carry a part id as well as a slot.
     */
    private void send(int action, int a, int b, long c) {
        host.send(action, a, b, c);
    }

    /**
     * Non-null while a capture is in progress; captureSlot and captureNote belong to that capture.
     */
    private @Nullable Control captureControl;
    private int captureSlot;
    private @Nullable String captureNote;

    private final Set<Integer> previewKeys = new TreeSet<>();
    /**
     * Clock for the cap blink and for wipe arming.
     */
    private int ticks;

    /**
     * Any mode outside 1 to 5, zero included, reads "off".
     */
    static String modeKey(int mode) {
        switch (mode) {
            case 1: return "helm";
            case 2: return "anchor";
            case 3: return "keep_course";
            case 4: return "go_to";
            case 5: return "moored";
            default: return "off";
        }
    }

    String controlName(Control control) {
        return host.tr("gui.create_stats.vcc_mk4.control." + control.key());
    }

    /**
     * Unbound keys show "-".
     */
    String capLabel(int code) {
        return code == 0 ? "-" : KeyText.shortName(host.keyName(code));
    }

    String keyLabel(int code) {
        String name = host.keyName(code);
        return name.isEmpty() ? tr("key.unbound") : name;
    }

    /**
     * An axis with a minus key reads "plus/minus", or the minus key alone when plus is unbound.
     * Otherwise plus is shown, falling back to minus, and both unbound gives "-".
     */
    String capsText(Keymap keys, Control control) {
        String plus = capLabel(keys.plus(control));
        if (control.isAxis() && keys.minus(control) != 0) {
            if (keys.plus(control) == 0) return capLabel(keys.minus(control));
            return plus + "/" + capLabel(keys.minus(control));
        }
        return keys.plus(control) == 0 ? capLabel(keys.minus(control)) : plus;
    }

    private String where(double forward) {
        // Within half a unit of the middle, or not finite, the part counts as midships. For
        // example, forward = -3.2 reads as aft 3.2.
        if (!Double.isFinite(forward) || Math.abs(forward) < 0.5) return tr("where.mid");
        return forward > 0
            ? tr("where.fore", num1(forward)) : tr("where.aft", num1(-forward));
    }

    /** Where a part sits on the craft: fore or aft, then left or right, then high or low. */
    private String place(double fore, double across, double up) {
        List<String> parts = new ArrayList<>();
        parts.add(where(fore));
        // Side needs 1.5 units and height 2.5, so (0.3, -2, 3) reads mid, then left 2, then high.
        if (Double.isFinite(across) && Math.abs(across) >= 1.5)
            parts.add(across > 0 ? tr("where.right", num0(across)) : tr("where.left", num0(-across)));
        if (Double.isFinite(up) && Math.abs(up) >= 2.5)
            parts.add(up > 0 ? tr("where.high") : tr("where.low"));
        return String.join(", ", parts);
    }

    /** Trim as a signed percentage. */
    private String trimText(double value) {
        // 0.125 gives 13 and "+13%", -0.2 gives "-20%", and 0.004 gives "0%" with no sign.
        long pct = Math.round(value * 100);
        return (pct > 0 ? "+" : "") + pct + "%";
    }

    static String heading3(double degrees) {
        if (!Double.isFinite(degrees)) return "---";
        // Wraps into 0 to 359 before and after rounding: -90 gives "270" and 359.6 rounds to 360,
        // which gives "000".
        long rounded = Math.round((degrees % 360 + 360) % 360) % 360;
        return String.format(java.util.Locale.ROOT, "%03d", rounded);
    }

    /**
     * These formatters print "-" for NaN or infinity, and Locale.ROOT keeps a dot as the decimal
     * mark.
     */
    static String num0(double v) {
        return Double.isFinite(v) ? String.format(java.util.Locale.ROOT, "%.0f", v) : "-";
    }

    static String num1(double v) {
        return Double.isFinite(v) ? String.format(java.util.Locale.ROOT, "%.1f", v) : "-";
    }

    static String num2(double v) {
        return Double.isFinite(v) ? String.format(java.util.Locale.ROOT, "%.2f", v) : "-";
    }

    static String signed0(double v) {
        return Double.isFinite(v) ? String.format(java.util.Locale.ROOT, "%+.0f", v) : "-";
    }

    static String signed1(double v) {
        return Double.isFinite(v) ? String.format(java.util.Locale.ROOT, "%+.1f", v) : "-";
    }

    static String pct(double v) {
        // 0.256 gives "26%".
        return Double.isFinite(v) ? Math.round(v * 100) + "%" : "-";
    }

    /** Compact figure: 48213 reads "48k". */
    static String big(double v) {
        // Bands follow the absolute value, so negatives scale the same way: 2500 gives "2.5k",
        // 1234567 gives "1.2M" and 999 stays "999".
        if (!Double.isFinite(v)) return "-";
        double a = Math.abs(v);
        if (a >= 1_000_000) return String.format(java.util.Locale.ROOT, "%.1fM", v / 1_000_000);
        if (a >= 10_000) return String.format(java.util.Locale.ROOT, "%.0fk", v / 1000);
        if (a >= 1000) return String.format(java.util.Locale.ROOT, "%.1fk", v / 1000);
        return String.format(java.util.Locale.ROOT, "%.0f", v);
    }

    /**
     * One row of columns in a region between {@code start} and {@code end}. A negative width
     * marks a column that yields: such columns share evenly what the fixed columns and gaps
     * leave, so the row fills its card.
     */
    static int[] columns(int start, int end, int[] widths, int gap) {
        // Returns start positions only. With start 0, end 100, widths {20, -1, -1} and gap 4, the
        // slack is 100 - 20 - 8 = 72 and each stretch column gets 36, giving {0, 24, 64}. The
        // remainder of slack / stretch is dropped, and the slack is floored at 0, so stretch
        // columns shrink to nothing when the fixed columns overflow.
        int fixed = 0;
        int stretch = 0;
        for (int width : widths) {
            if (width < 0) stretch++;
            else fixed += width;
        }
        int slack = Math.max(0, (end - start) - fixed - gap * (widths.length - 1));
        int[] out = new int[widths.length];
        int x = start;
        for (int i = 0; i < widths.length; i++) {
            out[i] = x;
            x += (widths[i] < 0 ? (stretch == 0 ? 0 : slack / stretch) : widths[i]) + gap;
        }
        return out;

    }
}

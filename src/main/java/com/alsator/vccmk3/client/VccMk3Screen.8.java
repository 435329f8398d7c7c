/*
 * Client-side console screen for the container menu: it draws paged panels, instruments and
 * scrollable lists, and turns mouse drags, the scroll wheel and held keys into action packets sent
 * to the server under the menu's container id. Drawing helpers register rectangles in the hit
 * list, and the tooltip pass reads that list, so tooltips follow what was drawn. Keyboard flight
 * keeps pressed keys, held axes, their directions and accumulated values in separate collections.
 * Each container tick nudges every held axis by 0.06 and sends it, and releasing a key centres its
 * axis. Closing the screen clears the shared client state.
 */
package com.alsator.vccmk3.client;

import com.alsator.vccmk3.VccMk3Menu;
import com.alsator.vccmk3.avionics.AvionicsChannel;
import com.alsator.vccmk3.hardware.LinkHealth;
import com.alsator.vccmk3.model.ControlAxis;
import com.alsator.vccmk3.network.VccMk3ActionPacket;
import com.alsator.vccmk3.network.VccMk3SnapshotPacket;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvents;
import net.neoforged.neoforge.network.PacketDistributor;

import org.lwjgl.glfw.GLFW;

public class VccMk3Screen extends AbstractContainerScreen<VccMk3Menu> {

    /**
     * The screen's pages, each with a label and a one-line hint; the current page decides which
     * list answers the wheel and whether flight keys are read.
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

    /**
     * Starts on RIG; mouseScrolled, keyPressed and containerTick all branch on this value.
     */
    private Page page = Page.RIG;

    /**
     * Set while a control is being dragged; applyDrag reads its widget kind, rectangle and axis,
     * and does nothing while it is null.
     */
    @Nullable
    private Drag drag;
    /**
     * Slot key to shape, searched by slotUnder; while null no slot is ever found.
     */
    @Nullable
    private Map<String, RigShapes.SlotShape> rigSlotShapes;
    /**
     * Non-null while a rename is in progress, and keyPressed then routes keys to it first.
     */
    @Nullable
    private EditBox nameField;
    /**
     * Offsets of the two scrollable lists, held within 0 to contentHeight minus viewHeight by
     * clampScroll.
     */
    private int rigDeviceScroll;
    private int ledgerScroll;
    /**
     * Last laid-out bounds in the six-int layout described below; while null, that region neither
     * scrolls nor blocks tooltips.
     */
    @Nullable
    private int[] rigDeviceBounds;
    @Nullable
    private int[] ledgerBounds;
    @Nullable
    private int[] alertListBounds;

    /**
     * Maps the pointer's place in the widget rectangle to a fraction t, then sends 2t-1 clamped to
     * -1..1. Levers read the vertical position inverted, so the top gives +1: on a lever with
     * h=40, a pointer 10 pixels below drag.y gives t=0.75 and sends 0.5. Math.max(1, ...) keeps a
     * zero-sized rectangle from dividing by zero.
     */
    private void applyDrag(double mouseX, double mouseY) {
        if (drag == null) return;
        switch (drag.widget) {
            case LEVER -> {
                double t = 1 - (mouseY - drag.y) / Math.max(1, drag.h);
                double v = clampSigned(t * 2 - 1);
                detent(clamp01(t));
                send(VccMk3ActionPacket.Action.SET_AXIS, null, v, drag.axis.name());
            }
            case WHEEL, DIAL, SELECTOR -> {
                double t = (mouseX - drag.x) / Math.max(1, drag.w);
                double v = clampSigned(t * 2 - 1);
                detent(clamp01(t));
                send(VccMk3ActionPacket.Action.SET_AXIS, null, v, drag.axis.name());
            }
            // The stick sends two axes, vertical to PITCH with downward positive and horizontal to
            // ROLL; only the horizontal position drives the detent clicks.
            case STICK -> {
                double px = clampSigned((mouseX - drag.x) / Math.max(1, drag.w) * 2 - 1);
                double py = clampSigned((mouseY - drag.y) / Math.max(1, drag.h) * 2 - 1);
                detent(clamp01((px + 1) / 2));
                send(VccMk3ActionPacket.Action.SET_AXIS, null, py, ControlAxis.PITCH.name());
                send(VccMk3ActionPacket.Action.SET_AXIS, null, px, ControlAxis.ROLL.name());
            }
            default -> {}
        }
    }

    /**
     * Returns the key of the first shape containing the point, so where shapes overlap the map's
     * iteration order decides.
     */
    @Nullable
    private String slotUnder(double mouseX, double mouseY) {
        if (rigSlotShapes == null) return null;
        for (var entry : rigSlotShapes.entrySet())
            if (entry.getValue().contains(mouseX, mouseY)) return entry.getKey();
        return null;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Only the sign of the wheel counts, so each notch moves a list by one unit whatever the
        // delta; scrolling up lowers the offset.
        int step = (int) Math.signum(scrollY);
        if (page == Page.RIG && withinColumn(rigDeviceBounds, mouseX, mouseY)) {
            rigDeviceScroll = clampScroll(rigDeviceScroll - step, rigDeviceBounds);
            return true;
        }
        if (page == Page.HARDWARE && withinColumn(ledgerBounds, mouseX, mouseY)) {
            ledgerScroll = clampScroll(ledgerScroll - step, ledgerBounds);
            return true;
        }
        // Outside both lists, or on the other pages, the event goes to the base screen.
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public void onClose() {
        // The shared client state is cleared before the base class closes the screen.
        VccMk3ClientState.clear();
        super.onClose();
    }

    // ── Hit testing ──────────────────────────────────────────────────────────
    private record Hit(int x, int y, int w, int h, Runnable action, @Nullable String tooltip) {
        /**
         * Half-open test: the right and bottom edges lie outside, so adjacent rectangles never
         * both claim a pixel.
         */
        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
        }
    }

    private final List<Hit> hits = new java.util.ArrayList<>();

    /**
     * Appends in draw order, which matters because renderHitTooltip lets the last matching entry
     * win.
     */
    private void hit(int x, int y, int w, int h, @Nullable Runnable action, @Nullable String tooltip) {
        hits.add(new Hit(x, y, w, h, action, tooltip));
    }

    /**
     * Shows the last-registered hit under the pointer that has a tooltip, wrapped to 220 pixels.
     */
    private void renderHitTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        // Over the alert list, its own rows own the tooltips.
        if (alertListBounds != null && mouseX >= alertListBounds[0] && mouseX < alertListBounds[0] + alertListBounds[2]
                && mouseY >= alertListBounds[1] && mouseY < alertListBounds[1] + alertListBounds[3]) return;
        Hit best = null;
        for (Hit hit : hits) {
            if (hit.tooltip == null || !hit.contains(mouseX, mouseY)) continue;
            best = hit; // later hits sit on top
        }
        if (best == null) return;
        List<net.minecraft.network.chat.Component> lines = new java.util.ArrayList<>();
        for (String line : wrap(best.tooltip, 220)) lines.add(net.minecraft.network.chat.Component.literal(line));
        graphics.renderComponentTooltip(font, lines, mouseX, mouseY);
    }

    // ── Instrument block ─────────────────────────────────────────────────────
    private int instrument(GuiGraphics graphics, int x, int y, int w,
                           String label, AvionicsChannel channel, int rawValue, String unit) {
        // Draws the label, the formatted value right-aligned 32 pixels from the edge (or a dimmed
        // "---" when the channel is absent), and the source tag in the last 28 pixels. It
        // registers an 11-pixel tooltip row and returns the next row's y, 13 pixels lower.
        graphics.drawString(font, label, x, y, 0xFF8CA1B4, false);
        String value = channel.present() ? (channel.format(rawValue) + unit) : "---";
        graphics.drawString(font, value, x + w - font.width(value) - 32, y,
            channel.present() ? 0xFFE4EEF8 : 0xFF53677A, false);
        // The source's tag, in the source's colour.
        graphics.drawString(font, channel.source().tag(), x + w - 28, y, channel.source().color(), false);
        hit(x, y, w, 11, null, label + ": " + channel.source().description());
        return y + 13;
    }

    // ── Scrollable lists ─────────────────────────────────────────────────────
    // bounds = {x, y, w, h, contentHeight, viewHeight}

    private static int[] listBounds(int x, int y, int w, int h, int contentHeight, int viewHeight) {
        // Indices 4 and 5, content and view height, are what clampScroll reads.
        return new int[]{x, y, w, h, contentHeight, viewHeight};
    }

    /**
     * Null bounds mean the list has not been laid out, so no point is inside it.
     */
    private static boolean withinColumn(@Nullable int[] bounds, double mouseX, double mouseY) {
        return bounds != null && mouseX >= bounds[0] && mouseX < bounds[0] + bounds[2]
            && mouseY >= bounds[1] && mouseY < bounds[1] + bounds[3];
    }

    private static int clampScroll(int scroll, @Nullable int[] bounds) {
        if (bounds == null) return Math.max(0, scroll);
        // The upper limit is content minus view height, floored at zero: content 30 in a view of
        // 12 allows 0..18, while content 8 in a view of 12 allows only 0.
        return Math.max(0, Math.min(scroll, Math.max(0, bounds[4] - bounds[5])));
    }

    /** The scrollbar of a list; no-op when the list fits or the bar is too short. */
    private void scrollbar(GuiGraphics graphics, int x, int y, int w, int h,
                           int total, int scroll, int visible, int accent) {
        if (total <= visible || h <= 4) return;
        graphics.fill(x, y, x + w, y + h, 0xFF0E131A);
        // Thumb length follows the visible share, at least 6 pixels: h=60, visible=20 and total=80
        // give 15.
        int thumb = Math.max(6, h * visible / total);
        // The thumb travels h-thumb pixels; with those numbers, scroll 30 of a maximum 60 puts it
        // 23 pixels down, since 22.5 rounds up.
        int at = y + (int) Math.round((h - thumb) * ((double) scroll / Math.max(1, total - visible)));
        graphics.fill(x, at, x + w, at + thumb, accent);
    }

    private void smallButton(GuiGraphics graphics, int x, int y, int w, int h,
                             String label, int color, Runnable action, String tooltip) {
        graphics.fill(x, y, x + w, y + h, 0xFF0E131A);
        ConsoleDraw.outline(graphics, x, y, w, h, color);
        // Centres the label, taking 8 pixels as the text height.
        graphics.drawString(font, label, x + (w - font.width(label)) / 2, y + (h - 8) / 2, color, false);
        hit(x, y, w, h, action, tooltip);
    }

    /**
     * Same as the plain panel, plus a one-pixel coloured rule under its 15-pixel title bar.
     */
    private void panel(GuiGraphics graphics, int x, int y, int w, int h, String title, int titleColor) {
        panel(graphics, x, y, w, h, title);
        graphics.fill(x + 1, y + 15, x + w - 1, y + 16, titleColor);
    }

    private void panel(GuiGraphics graphics, int x, int y, int w, int h, String title) {
        graphics.fill(x, y, x + w, y + h, 0xFF0E131A);
        ConsoleDraw.outline(graphics, x, y, w, h, 0xFF3D4C5C);
        graphics.fill(x + 1, y + 1, x + w - 1, y + 15, 0xFF1D2530);
        graphics.drawString(font, title, x + 8, y + 4, 0xFF8CA1B4, false);
    }

    /**
     * Word-wrapped text.
     *
     * @return the number of lines actually drawn (capped at {@code maxLines})
     */
    private int drawWrapped(GuiGraphics graphics, String text, int x, int y, int wrapWidth, int maxLines, int color) {
        // Lines are 10 pixels apart, and lines past maxLines are dropped without any marker.
        List<String> lines = wrap(text, wrapWidth);
        int drawn = Math.min(maxLines, lines.size());
        for (int i = 0; i < drawn; i++) {
            graphics.drawString(font, lines.get(i), x, y + i * 10, color, false);
        }
        return drawn;
    }

    /**
     * Greedy word wrap: words join the line until it would exceed maxWidth, then a new line
     * starts. A single word wider than maxWidth stays whole on its own line, because a break only
     * happens when the current line already holds something.
     */
    private List<String> wrap(String text, int maxWidth) {
        List<String> lines = new java.util.ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : text.split(" ")) {
            String candidate = line.isEmpty() ? word : line + " " + word;
            if (font.width(candidate) > maxWidth && !line.isEmpty()) {
                lines.add(line.toString());
                line = new StringBuilder(word);
            } else {
                line = new StringBuilder(candidate);
            }
        }
        if (!line.isEmpty()) lines.add(line.toString());
        return lines;
    }

    /**
     * Drops one character at a time until the text plus "..." fits; it stops at three characters,
     * so a very narrow maxWidth can still be exceeded.
     */
    private String trim(String text, int maxWidth) {
        if (font.width(text) <= maxWidth) return text;
        String trimmed = text;
        while (font.width(trimmed + "...") > maxWidth && trimmed.length() > 3) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        return trimmed + "...";
    }

    // ── State helpers ────────────────────────────────────────────────────────

    /** Flip guard settings in degrees, cycled in order; 0 means off. */
    private static final double[] FLIP_GUARD_STEPS = {0.0, 45.0, 62.0, 75.0};

    /**
     * Snaps the current setting to the nearest step, then returns the following step, wrapping to
     * 0: 60 snaps to 62 and yields 75, and 75 yields 0. Ties go to the earlier step, because only
     * a strictly smaller distance replaces the best.
     */
    private double nextFlipGuard(VccMk3SnapshotPacket s) {
        double current = s.flipGuardDegrees();
        int best = 0;
        double bestDistance = Double.MAX_VALUE;
        for (int i = 0; i < FLIP_GUARD_STEPS.length; i++) {
            double d = Math.abs(FLIP_GUARD_STEPS[i] - current);
            if (d < bestDistance) {
                bestDistance = d;
                best = i;
            }
        }
        return FLIP_GUARD_STEPS[(best + 1) % FLIP_GUARD_STEPS.length];
    }

    private String flipGuardLabel(VccMk3SnapshotPacket s) {
        // An active recovery is reported ahead of the configured angle.
        if (s.flipGuardActive()) return "ENGAGED, recovering";
        double degrees = s.flipGuardDegrees();
        if (degrees <= 0) return "Off";
        return Math.round(degrees) + " degrees";
    }

    /** The short status word for a link's health. */
    private static String statusWord(LinkHealth health) {
        // A switch expression over an enum must cover every constant, so a new LinkHealth constant
        // without a case here stops compiling.
        return switch (health) {
            case OK -> "READY";
            case EMPTY -> "EMPTY";
            case DISABLED -> "OFF";
            case MISSING_ACTUATOR_CARD, MISSING_GOVERNOR_CARD, CARD_BLANK -> "SETUP";
            case CROSS_DIMENSION, WRONG_TARGET_TYPE -> "WRONG";
            case ACTUATOR_MISSING, GOVERNOR_MISSING -> "GONE";
            case GOVERNOR_CLAIMED -> "TAKEN";
            case OFFLINE -> "OFFLINE";
        };
    }

    private AvionicsChannel channel(@Nullable VccMk3SnapshotPacket s, int channel) {
        // Without a snapshot, every channel reads as NONE.
        return s == null ? AvionicsChannel.NONE : s.channel(channel);
    }

    private static double clamp01(double v) {
        return v < 0 ? 0 : Math.min(v, 1);
    }

    private static double clampSigned(double v) {
        return v < -1 ? -1 : Math.min(v, 1);
    }

    private static String capitalise(String s) {
        // An empty string is returned as is, so charAt is never called on it.
        return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    private void send(VccMk3ActionPacket.Action action, @Nullable UUID device, double amount, String detail) {
        // Every action is tagged with this menu's container id; device may be null, as the axis
        // drags and keys send it.
        PacketDistributor.sendToServer(
            new VccMk3ActionPacket(menu.containerId, action, device, amount, detail));
    }

    private void click(float pitch) {
        // Returns quietly when no client instance is available.
        var minecraft = net.minecraft.client.Minecraft.getInstance();
        if (minecraft == null) return;
        minecraft.getSoundManager().play(SimpleSoundInstance.forUI(
            SoundEvents.UI_BUTTON_CLICK.value(), pitch, 0.35F));
    }

    /**
     * Last detent time and step. MIN_VALUE and a zero timestamp mean the first detent always
     * plays.
     */
    private long lastDetentMs;
    private int lastDetentStep = Integer.MIN_VALUE;

    /** A soft mechanical detent as a fader crosses its travel. Rate-limited so a sweep does not buzz. */
    private void detent(double fraction) {
        // Travel is split into 12 steps, so fraction 0.5 is step 6. A click plays only when the
        // step changes and at least 35 ms have passed; a blocked call leaves the stored step
        // alone, so the click comes on a later call.
        int step = (int) Math.round(fraction * 12);
        long now = System.currentTimeMillis();
        if (step == lastDetentStep || now - lastDetentMs < 35) return;
        lastDetentStep = step;
        lastDetentMs = now;
        var minecraft = net.minecraft.client.Minecraft.getInstance();
        if (minecraft == null) return;
        minecraft.getSoundManager().play(SimpleSoundInstance.forUI(
            SoundEvents.LEVER_CLICK, 1.6F, 0.18F));
    }

    /**
     * The arming safety's tone: a high bell on arming, a low bass on disarming, so the two are told apart by ear.
     */
    private void armSound(boolean armed) {
        var minecraft = net.minecraft.client.Minecraft.getInstance();
        if (minecraft == null) return;
        minecraft.getSoundManager().play(SimpleSoundInstance.forUI(
            armed ? SoundEvents.NOTE_BLOCK_BELL.value() : SoundEvents.NOTE_BLOCK_BASS.value(),
            armed ? 1.5F : 0.7F, 0.5F));
    }

    // --- Keyboard flight ---

    private final java.util.Set<ControlAxis> heldAxes = new java.util.HashSet<>();
    /** Which way each held axis is being driven by its key. */
    private final java.util.Map<ControlAxis, Double> axisDirections = new java.util.HashMap<>();
    /**
     * Key code to the axis it holds, so a release can find its axis.
     */
    private final java.util.Map<Integer, ControlAxis> heldKeyAxes = new java.util.HashMap<>();
    /**
     * Per-axis value built up by ticks; absent after a press until the first tick seeds it.
     */
    private final java.util.Map<ControlAxis, Double> keyboardValues = new java.util.HashMap<>();

    @Nullable
    private static ControlAxis axisForKey(int key) {
        // Both keys of a pair map to the same axis; axisDirection says which end each one drives.
        return switch (key) {
            case GLFW.GLFW_KEY_W, GLFW.GLFW_KEY_S -> ControlAxis.FORWARD;
            case GLFW.GLFW_KEY_A, GLFW.GLFW_KEY_D -> ControlAxis.YAW;
            case GLFW.GLFW_KEY_UP, GLFW.GLFW_KEY_DOWN -> ControlAxis.PITCH;
            case GLFW.GLFW_KEY_LEFT, GLFW.GLFW_KEY_RIGHT -> ControlAxis.ROLL;
            case GLFW.GLFW_KEY_SPACE, GLFW.GLFW_KEY_LEFT_SHIFT -> ControlAxis.UP;
            default -> null;
        };
    }

    /** Which end of the axis a key drives: the same axis can be held from either of its keys. */
    private static double axisDirection(int key) {
        // Unmapped keys give 0, which containerTick treats as no movement.
        return switch (key) {
            case GLFW.GLFW_KEY_W, GLFW.GLFW_KEY_D, GLFW.GLFW_KEY_DOWN, GLFW.GLFW_KEY_RIGHT,
                 GLFW.GLFW_KEY_SPACE -> 1;
            case GLFW.GLFW_KEY_S, GLFW.GLFW_KEY_A, GLFW.GLFW_KEY_UP, GLFW.GLFW_KEY_LEFT,
                 GLFW.GLFW_KEY_LEFT_SHIFT -> -1;
            default -> 0;
        };
    }

    @Override
    public boolean keyPressed(int key, int scanCode, int modifiers) {
        // The rename box owns the keyboard, so a letter meant as a name must not fly the craft.
        if (nameField != null) {
            // Enter and Escape are handled before the box sees them, so Escape cancels the rename
            // instead of reaching the base screen and closing it.
            if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
                commitRename();
                return true;
            }
            if (key == GLFW.GLFW_KEY_ESCAPE) {
                cancelRename();
                return true;
            }
            // A key the box consumes, or any key while it accepts input, stops here, so typed
            // letters never reach flight handling or the base screen.
            if (nameField.keyPressed(key, scanCode, modifiers) || nameField.canConsumeInput()) return true;
            return super.keyPressed(key, scanCode, modifiers);
        }
        if (page == Page.FLY) {
            var axis = axisForKey(key);
            var s = VccMk3ClientState.snapshot();
            // A key is taken only on FLY, with a snapshot present and the axis usable; otherwise
            // it falls through to the base screen.
            if (axis != null && s != null && s.axisUsable(axis)) {
                heldAxes.add(axis);
                heldKeyAxes.put(key, axis);
                // Pressing the other key of a held pair overwrites the direction, so the last key
                // pressed wins.
                axisDirections.put(axis, axisDirection(key));
                return true;
            }
        }
        return super.keyPressed(key, scanCode, modifiers);
    }

    @Override
    public boolean keyReleased(int key, int scanCode, int modifiers) {
        // Only keys recorded by keyPressed are handled here; any other release goes to the base
        // screen.
        var axis = heldKeyAxes.remove(key);
        if (axis != null && heldAxes.remove(axis)) {
            axisDirections.remove(axis);
            releaseAxis(axis);
            return true;
        }
        return super.keyReleased(key, scanCode, modifiers);
    }

    /** Let go of an axis: forget its keyboard value and centre it, except FORWARD, which keeps its value. */
    private void releaseAxis(ControlAxis axis) {
        keyboardValues.remove(axis);
        // FORWARD keeps its last value; every other axis is sent back to 0.
        if (axis != ControlAxis.FORWARD) send(VccMk3ActionPacket.Action.SET_AXIS, null, 0.0, axis.name());
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // Counts up the boot animation and stops at its 14-tick length.
        if (bootTicks < 14) bootTicks++;
        // Outside FLY, held keys stay recorded but nothing is sent.
        if (page != Page.FLY || heldAxes.isEmpty()) return;
        var s = VccMk3ClientState.snapshot();
        if (s == null) return;
        for (var axis : heldAxes) {
            double direction = axisDirections.getOrDefault(axis, 0.0);
            if (direction == 0) continue; // no direction recorded for this axis
            // The first step starts from the craft's current demand.
            double current = keyboardValues.computeIfAbsent(axis, a -> (double) s.demand(a));
            // Each tick moves 0.06 in the key's direction, clamped to -1..1, or to 0..1 for UP:
            // from 0.5, holding W reaches 1 on the ninth tick.
            double next = Math.max(axis == ControlAxis.UP ? 0.0 : -1.0,
                Math.min(1.0, current + direction * 0.06));
            keyboardValues.put(axis, next);
            send(VccMk3ActionPacket.Action.SET_AXIS, null, next, axis.name());
        }
    }

    // ── Animations ───────────────────────────────────────────────────────────

    /** Ticks elapsed since the screen opened, capped at the boot animation's length. */
    private int bootTicks;

    /** Opening animation: a cover that a bright scanline sweeps down off the canvas. */
    private void renderBoot(GuiGraphics graphics, int x, int y) {
        // Over 14 ticks p runs from 0 to 1 and the cover's top edge moves from the canvas top to
        // its bottom, so the covered area shrinks to nothing.
        int duration = 14;
        if (bootTicks >= duration) return;
        float p = bootTicks / (float) duration;
        int top = y + (int) (p * canvasH());
        // The cover uses the panel colour at alpha 0xEB, so it is almost opaque.
        int color = ConsoleDraw.withAlpha(0xFF0E131A, 0xEB);
        graphics.fill(x + 1, top, x + canvasW() - 1, y + canvasH() - 1, color);
        // The bright scanline riding the sweep plus a fainter line just below it.
        graphics.fill(x + 1, top, x + canvasW() - 1, top + 1, 0xFF62D5FF);
        graphics.fill(x + 1, top + 1, x + canvasW() - 1, top + 2,
            ConsoleDraw.withAlpha(0xFF62D5FF, 90));
        // Label the sweep during its first three quarters.
        if (p < 0.75f) {
            // The text rides 14 pixels below the scanline and stays centred on the canvas.
            String msg = "VCC MK III  SELF TEST";
            graphics.drawString(font, msg, x + (canvasW() - font.width(msg)) / 2, top + 14,
                ConsoleDraw.withAlpha(0xFF62D5FF, 200), false);
        }
    }
}

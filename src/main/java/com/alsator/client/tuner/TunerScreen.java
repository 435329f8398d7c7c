/*
 * Draws a radial picker of stations around a tuner block and holds the player's choice of station
 * and range on the client until the use key is released. tick closes the screen when the player or
 * the block is gone or farther than 8 blocks from the block's centre. It also keeps asking
 * TunerSurveys for a survey, and it commits once the use key is no longer down. render calls
 * layout to rebuild the shown stations and their chip placement from that survey, then hit-tests
 * the cursor with pick; hovering alone changes the pick through choose. Every frame hands the
 * current pick and range to TunerPreviews. removed either releases that preview or restores the
 * opening station and range, and commit sends at most one TunerApplyPacket, guarded by done.
 */
package com.alsator.client.tuner;

import com.alsator.network.TunerApplyPacket;
import com.alsator.tuner.TunerBand;
import com.alsator.tuner.TunerDial;
import com.alsator.tuner.TunerHost;
import com.alsator.tuner.TunerRange;
import com.alsator.tuner.TunerStation;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * A radial tuner held open while the use key is down.
 *
 * <ul>
 *   <li>The <b>chips</b> are stations laid out along a sweep; pointing at one picks it.</li>
 *   <li>The <b>hub</b> in the centre shows the pick and steps the range when clicked.</li>
 * </ul>
 *
 * Releasing the use key commits the pick and range with a single packet.
 */
public class TunerScreen extends Screen {

    /**
     * All colours are ARGB with full alpha, the form GuiGraphics.fill takes.
     */
    private static final int OUTLINE = 0xFF000000;
    private static final int HIGHLIGHT = 0xFFFFFFFF;
    private static final int FACE = 0xFFC6C6C6;
    private static final int FACE_HOT = 0xFFD8D8D8;
    private static final int RECESSED = 0xFF8B8B8B;
    private static final int SLOT_DARK = 0xFF373737;
    private static final int SHADOW = 0xFF555555;
    private static final int LABEL = 0xFF404040;
    private static final int WARN = 0xFFAA0000;
    private static final int NEEDLE = 0xFFD0301C;

    /**
     * A chip is an 18px slot inside a bevel.
     */
    static final int CHIP_W = 22;
    /**
     * Two pixels taller than wide because the 18px slot fills y0+2 to y0+20 and the colour strip
     * y0+20 to y0+22, inside the one-pixel bevel.
     */
    static final int CHIP_H = 24;

    /**
     * Spacing between chips along a ring, and the distance between the outer and inner ring.
     */
    static final int CHIP_PITCH = CHIP_W + 3;
    /**
     * The inner ring sits RING_STEP pixels inside the outer one on both axes, so its radii are
     * rx-26 and ry-26.
     */
    static final int RING_STEP = 26;

    /**
     * The readout in the centre.
     */
    static final int HUB_W = 120;
    static final int HUB_H = 48;

    /**
     * Where a click landed. Non-negative numbers are chips.
     */
    private static final int PICK_HUB = -1;
    /**
     * choose acts only on PICK_OFF and chip indices; PICK_HUB is handled by mouseClicked, and
     * PICK_NONE does nothing anywhere.
     */
    private static final int PICK_OFF = -2;
    private static final int PICK_NONE = -3;

    private final BlockPos pos;
    /**
     * Values at opening: commit compares against them to decide whether to send, and removed
     * restores them when nothing was committed.
     */
    private final String originalStation;
    private final int originalRange;

    /**
     * An empty string means off.
     */
    private String picked;
    private int range;
    /**
     * Set once by commit, so a later tick, key release or mouse release cannot send a second
     * packet.
     */
    private boolean done;

    /**
     * Centre and radii of the rings, measured in init so a resize recomputes them.
     */
    int cx;
    int cy;
    int rx;
    /**
     * rx is never smaller than ry, so the rings are ellipses at least as wide as they are tall.
     */
    int ry;

    private List<TunerStation> visible = List.of();
    private TunerDial.Chip[] chips = new TunerDial.Chip[0];

    /**
     * The survey, range and pick the current layout was built for, so an unchanged frame
     * rebuilds nothing.
     */
    @Nullable
    private List<TunerStation> laidOutFrom;
    /**
     * MIN_VALUE never equals a real range, so the first layout always rebuilds.
     */
    private int laidOutRange = Integer.MIN_VALUE;
    /**
     * The survey list is compared by identity; TunerSurveys.receive stores each reply as a new
     * list, so a new reply triggers a rebuild.
     */
    private String laidOutPick = "";

    /**
     * What the cursor is on, as of the last frame.
     */
    private int hovered = PICK_NONE;

    public TunerScreen(BlockPos pos, TunerHost tuner) {
        super(Component.translatable("create_stats.tuner.title"));
        this.pos = pos.immutable();
        this.originalStation = tuner.tunedStation();
        // Clamped into the host's current range limits.
        this.originalRange = tuner.tunerRange().clamp(tuner.tunedRange());
        this.picked = originalStation;
        this.range = originalRange;
    }

    @Override
    protected void init() {
        cx = this.width / 2;
        cy = this.height / 2 - 6;

        // Example: height 240 gives ry = 240/2-42 = 78, inside the 56..104 clamp; with width 427,
        // rx = max(78, min((int) 124.8, 179)) = 124.
        ry = Math.max(56, Math.min(104, this.height / 2 - 42));
        rx = Math.max(ry, Math.min((int) (ry * 1.6), this.width / 2 - 34));

        // A resized frame invalidates the layout.
        laidOutFrom = null;
    }

    /**
     * Does not pause the game.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Leaves the world visible behind the dial.
     */
    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    @Nullable
    private TunerHost host() {
        // Null when there is no level or the block at pos is no longer a TunerHost; callers then
        // skip their work or close.
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return null;
        }
        return mc.level.getBlockEntity(pos) instanceof TunerHost h ? h : null;
    }

    @Override
    public void tick() {
        final Minecraft mc = Minecraft.getInstance();
        final TunerHost host = host();
        // 64 is 8 squared, measured to the block's centre.
        if (mc.player == null || host == null
            || mc.player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) > 64) {
            onClose();
            return;
        }
        // Called every tick; TunerSurveys.due limits it to one packet per pending request or fresh
        // survey.
        TunerSurveys.request(pos);
        // Polling the key state covers a release that never reaches keyReleased or mouseReleased
        // here; done makes repeated commits harmless.
        if (!useHeld(mc)) {
            commit();
        }
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        TunerHost host = host();
        if (scrollY == 0 || host == null) {
            return false;
        }
        // One step per scroll event, whatever its size, up to raise the range and down to lower
        // it, without wrapping.
        stepRange(host.tunerRange(), scrollY > 0 ? 1 : -1, false);
        return true;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        TunerHost host = host();
        if (button != 0 || host == null) {
            // Other buttons, such as a use key bound to the right button, go to the usual
            // handling; mouseReleased still sees them.
            return super.mouseClicked(mouseX, mouseY, button);
        }
        int pick = pick((int) mouseX, (int) mouseY);
        if (pick == PICK_HUB) {
            // Clicking the hub cycles through the ranges, wrapping at the end.
            stepRange(host.tunerRange(), 1, true);
        } else {
            // PICK_NONE and PICK_OFF both pass through; choose ignores the first.
            choose(pick);
        }
        return true;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Covers a use key bound to a mouse button.
        if (Minecraft.getInstance().options.keyUse.matchesMouse(button)) {
            commit();
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean keyReleased(int keyCode, int scanCode, int modifiers) {
        if (Minecraft.getInstance().options.keyUse.matches(keyCode, scanCode)) {
            commit();
            return true;
        }
        return super.keyReleased(keyCode, scanCode, modifiers);
    }

    @Override
    public void removed() {
        // Closing without committing puts back whatever was previewed before the screen opened.
        if (done) {
            // After a commit the previewed values are the ones just sent, so the preview is only
            // released.
            TunerPreviews.release(this);
        } else {
            // find returns null when the opening station was off or is not in the held survey.
            TunerPreviews.release(this, TunerSurveys.find(pos, originalStation), originalRange);
        }
        TunerHold.ringClosed();
        super.removed();
    }

    private void stepRange(TunerRange ranges, int dir, boolean wrap) {
        // cycle wraps past the top; step stops at the ends.
        int next = wrap ? ranges.cycle(range) : ranges.step(range, dir);
        // An unchanged range means a limit was hit, which gets the stop click instead of a detent.
        if (next == range) {
            TunerSounds.stop();
            return;
        }
        range = next;
        TunerSounds.detent(ranges.notchOf(range), ranges.notches());
    }

    private void choose(int pick) {
        if (pick == PICK_OFF) {
            // The stop click sounds only when switching to off, not on every frame spent hovering
            // it.
            if (!picked.isEmpty()) {
                picked = "";
                TunerSounds.stop();
            }
            return;
        }
        if (pick < 0 || pick >= visible.size()) {
            return;
        }
        TunerStation station = visible.get(pick);
        // render calls choose on every hovered frame, so this check limits the sweep sound to real
        // changes.
        if (!station.id().equals(picked)) {
            picked = station.id();
            TunerSounds.sweep(fractionOf(station, pick));
        }
    }

    /**
     * Sends the pick and range once, only if either changed, and closes the screen.
     */
    private void commit() {
        if (done) {
            return;
        }
        done = true;
        // A round trip back to the opening pick and range sends nothing.
        if (!picked.equals(originalStation) || range != originalRange) {
            PacketDistributor.sendToServer(new TunerApplyPacket(pos, picked, range));
        }
        // onClose leads to removed, which sees done already true.
        onClose();
    }

    /**
     * Recompute which stations are shown and where. Only when the survey, range or pick
     * changed, since this runs inside render.
     */
    private void layout(TunerHost tuner) {
        List<TunerStation> seen = TunerSurveys.of(pos);
        // Identity test on the list: an equal but newly received survey still rebuilds.
        if (seen == laidOutFrom && range == laidOutRange && picked.equals(laidOutPick)) {
            return;
        }
        laidOutFrom = seen;
        laidOutRange = range;
        laidOutPick = picked;

        List<TunerStation> shown = new ArrayList<>();
        if (seen != null) {
            for (TunerStation s : seen) {
                // The picked station is always kept, even where it would otherwise be hidden.
                if (s.shownAt(range, originalStation) || s.id().equals(picked)) {
                    shown.add(s);
                }
            }
        }
        // With a band, stations are ordered by their dial value; otherwise survey order stands.
        if (tuner.dialBand() != null) {
            // List.sort is stable, so stations with equal dial values keep survey order.
            shown.sort(Comparator.comparingInt(TunerStation::dial));
        }
        // visible must be assigned before the loop below, because fractionOf reads its size.
        visible = List.copyOf(shown);

        double[] fractions = new double[visible.size()];
        for (int i = 0; i < fractions.length; i++) {
            fractions[i] = fractionOf(visible.get(i), i);
        }
        // Chip pitch as an angle on each ring, arc length over radius; with ry=78 that is 25/78 ≈
        // 0.32 rad outer and 25/52 ≈ 0.48 rad inner. The inner radius is floored at 20.
        chips = TunerDial.place(fractions, CHIP_PITCH / (double) ry,
            CHIP_PITCH / (double) Math.max(20, ry - RING_STEP));
    }

    /**
     * Where a station sits along the sweep: by its dial value where the host has a band, and
     * by list position where it does not.
     */
    private double fractionOf(TunerStation station, int index) {
        TunerHost tuner = host();
        TunerBand band = tuner == null ? null : tuner.dialBand();
        if (band != null) {
            // With a band, the index is ignored.
            return band.fraction(station.dial());
        }
        // Example: five stations put index 2 at 2/4 = 0.5; a lone station sits mid-sweep.
        return visible.size() <= 1 ? 0.5 : index / (double) (visible.size() - 1);
    }

    int chipX(int i) {
        // Ring 0 is the outer ring; x uses rx and y uses ry, tracing the ellipse.
        int r = chips[i].ring() == 0 ? rx : rx - RING_STEP;
        return (int) Math.round(cx + Math.cos(chips[i].angle()) * r);
    }

    int chipY(int i) {
        int r = chips[i].ring() == 0 ? ry : ry - RING_STEP;
        return (int) Math.round(cy + Math.sin(chips[i].angle()) * r);
    }

    /**
     * The off button sits at the bottom of the outer ring.
     */
    int offX() {
        return cx;
    }

    int offY() {
        // Angle π/2 points straight down in screen coordinates, so this is the outer ring's lowest
        // point.
        return cy + ry;
    }

    private boolean anyInner() {
        for (TunerDial.Chip c : chips) {
            // Without an inner ring, every cursor position is matched against the outer ring.
            if (c.ring() == 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * What the cursor is over, using the chip geometry of the last layout.
     */
    private int pick(int mx, int my) {
        // Tested first, so the hub wins over any chip overlapping it.
        if (Math.abs(mx - cx) <= HUB_W / 2 && Math.abs(my - cy) <= HUB_H / 2) {
            return PICK_HUB;
        }
        if (Math.abs(mx - offX()) <= CHIP_W / 2 && Math.abs(my - offY()) <= CHIP_H / 2) {
            return PICK_OFF;
        }
        for (int i = 0; i < chips.length; i++) {
            // Direct hits use the same box as drawChip: 11 px each side horizontally, 12
            // vertically.
            if (Math.abs(mx - chipX(i)) <= CHIP_W / 2 && Math.abs(my - chipY(i)) <= CHIP_H / 2) {
                return i;
            }
        }
        // Near the centre picks nothing; the gap below the sweep counts as the off switch;
        // elsewhere the nearest chip by angle on the matching ring.
        final double dx = (mx - cx) / (double) rx;
        // Dividing by the radii turns the outer ellipse into a unit circle: r=1 on the outer ring.
        // Example: rx=124, cursor 62 px right of centre gives r=0.5, just past the 0.45 dead zone.
        final double dy = (my - cy) / (double) ry;
        final double r = Math.hypot(dx, dy);
        if (r < 0.45) {
            return PICK_NONE;
        }
        double want = Math.atan2(dy, dx);
        // Distance in radians from straight down, where the off button sits.
        double fromOff = Math.abs(TunerDial.wrapAngle(want - Math.PI / 2));
        // Inside half the unswept gap, less a 0.04 rad margin, and outside r=0.60, the cursor
        // counts as off.
        if (Math.min(fromOff, 2 * Math.PI - fromOff) < (2 * Math.PI - TunerDial.SWEEP) / 2 - 0.04
            && r > 0.60) {
            return PICK_OFF;
        }
        // Midway between the outer ring (1.0) and the inner ring's share of ry; with ry=78 that is
        // (1 + 52/78)/2 ≈ 0.83.
        final double mid = (1.0 + (ry - RING_STEP) / (double) ry) / 2;
        int ring = anyInner() && r < mid ? 1 : 0;
        // Angular tolerance of a chip and a half of pitch.
        final int idx = TunerDial.pick(chips, ring, want, CHIP_PITCH * 1.5 / ry);
        return idx >= 0 ? idx : PICK_NONE;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        TunerHost tuner = host();
        if (tuner == null) {
            return;
        }

        // Runs before pick so hit-testing uses the current chip geometry.
        layout(tuner);
        hovered = pick(mouseX, mouseY);

        // Hovering a chip or the off button picks it.
        if (hovered >= 0 || hovered == PICK_OFF) {
            choose(hovered);
            // A new pick can change which stations are shown, since the picked one is always kept.
            layout(tuner);
        }
        TunerStation audible = pickedStation();
        // Called every frame with the audible pick, so the preview follows hovering.
        TunerPreviews.show(this, pos, audible, range, originalRange);

        drawTrack(graphics);

        TunerBand band = tuner.dialBand();
        if (band != null) {
            drawScale(graphics, band);
        }

        // Drawn before the chips so they sit on top of it.
        int hit = -1;
        // The last matching index wins.
        for (int i = 0; i < visible.size(); i++) {
            if (visible.get(i).id().equals(picked)) {
                hit = i;
            }
        }
        if (hit >= 0) {
            needle(graphics, chipX(hit), chipY(hit));
        } else if (picked.isEmpty()) {
            needle(graphics, offX(), offY());
        }

        for (int i = 0; i < visible.size(); i++) {
            TunerStation s = visible.get(i);
            drawChip(graphics, chipX(i), chipY(i), s.icon(), s.colour(), s.id().equals(picked), hovered == i);
        }

        drawOff(graphics, picked.isEmpty(), hovered == PICK_OFF);

        drawHub(graphics, tuner, audible, hovered == PICK_HUB);

        Component hintPick = Component.translatable("create_stats.tuner.hint_pick");
        Component hintApply = Component.translatable("create_stats.tuner.hint_apply");
        graphics.drawCenteredString(this.font, hintPick, cx, this.height - 22, HIGHLIGHT);
        graphics.drawCenteredString(this.font, hintApply, cx, this.height - 12, 0xFFAAAAAA);

        // Draws the screen's widgets over the dial.
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * The picked station, from the shown list or else from the last survey.
     */
    @Nullable
    private TunerStation pickedStation() {
        for (TunerStation s : visible) {
            if (s.id().equals(picked)) {
                return s;
            }
        }
        // Null when off or when the pick is not in the held survey.
        return TunerSurveys.find(pos, picked);
    }

    private void drawTrack(GuiGraphics graphics) {
        // A dotted arc, one dot every four pixels along the outer ring.
        final double step = 4.0 / rx;
        for (double a = TunerDial.START; a <= TunerDial.START + TunerDial.SWEEP + 1e-9; a += step) {
            int x = (int) Math.round(cx + Math.cos(a) * rx);
            int y = (int) Math.round(cy + Math.sin(a) * ry);
            dot(graphics, x, y, HIGHLIGHT);
        }
    }

    /**
     * Ticks outside the ring, with labels on the major ones.
     */
    private void drawScale(GuiGraphics graphics, TunerBand band) {
        for (int v : band.ticks(band.minor())) {
            // Ticks run 15 to 16 px outside the ring, or to 19 px for major ticks, those divisible
            // by band.major().
            boolean major = v % band.major() == 0;
            double a = TunerDial.angleOf(band.fraction(v));
            int inner = 15;
            int outer = major ? 19 : 16;
            for (int r = inner; r <= outer; r++) {
                int x = (int) Math.round(cx + Math.cos(a) * (rx + r));
                int y = (int) Math.round(cy + Math.sin(a) * (ry + r));
                dot(graphics, x, y, major ? HIGHLIGHT : 0xFFBBBBBB);
            }
            if (major) {
                String text = band.label(v);
                int tx = (int) Math.round(cx + Math.cos(a) * (rx + 27));
                int ty = (int) Math.round(cy + Math.sin(a) * (ry + 27));
                // Centred on the point at 27 px out, raised 4 px to centre the text height.
                graphics.drawString(this.font, text, tx - this.font.width(text) / 2, ty - 4, HIGHLIGHT, true);
            }
        }
        // The unit, named once at the end of the scale rather than on every number.
        final double end = TunerDial.START + TunerDial.SWEEP;
        int ux = (int) Math.round(cx + Math.cos(end) * (rx + 27));
        int uy = (int) Math.round(cy + Math.sin(end) * (ry + 27));
        graphics.drawString(this.font, band.unit(), ux - this.font.width(band.unit()) / 2, uy - 4, 0xFFBBBBBB, true);
    }

    /**
     * A pointer from the edge of the hub toward the target, stopping short of the chip.
     */
    private void needle(GuiGraphics graphics, int x, int y) {
        final double dx = x - cx;
        final double dy = y - cy;
        final double len = Math.hypot(dx, dy);
        if (len < 1) {
            return;
        }
        // Fraction of the way out where the line leaves the hub box plus 2 px; the smaller ratio
        // is the edge crossed first. Example: dx=100, dy=0 gives 62/100 = 0.62.
        final double near = Math.min(1.0, Math.min(
            dx == 0 ? Double.MAX_VALUE : (HUB_W / 2.0 + 2) / Math.abs(dx),
            dy == 0 ? Double.MAX_VALUE : (HUB_H / 2.0 + 2) / Math.abs(dy)));
        // Ends 13 px short of the target. Example: len 100 gives 0.87, so 25 steps and 26 dots. A
        // target inside the hub gives far = near and a single dot.
        final double far = Math.max(near, 1.0 - (CHIP_H / 2.0 + 1) / len);

        // One dot per pixel of length, each with a shadow one pixel down-right.
        final int steps = (int) Math.ceil(len * (far - near));
        for (int k = 0; k <= steps; k++) {
            double t = near + (far - near) * k / Math.max(1, steps);
            int px = (int) Math.round(cx + dx * t);
            int py = (int) Math.round(cy + dy * t);
            graphics.fill(px + 1, py + 1, px + 2, py + 2, OUTLINE);
            graphics.fill(px, py, px + 1, py + 1, NEEDLE);
        }
    }

    /**
     * A bevelled button with the station's icon and a colour strip below it. The selected
     * one is drawn pressed.
     */
    private void drawChip(GuiGraphics graphics, int x, int y, String icon, int colour, boolean selected, boolean hovered) {
        int x0 = x - CHIP_W / 2;
        int y0 = y - CHIP_H / 2;
        bevel(graphics, x0, y0, CHIP_W, CHIP_H, selected);
        slot(graphics, x0 + 2, y0 + 2);
        // A 16px icon inset one pixel inside the 18px slot.
        TunerIcons.draw(graphics, icon, x0 + 3, y0 + 3, 16);

        if (hovered) {
            graphics.fill(x0 + 3, y0 + 3, x0 + 19, y0 + 19, 0x80FFFFFF);
        }

        // The station's colour as a strip under the face.
        graphics.fill(x0 + 2, y0 + CHIP_H - 4, x0 + CHIP_W - 2, y0 + CHIP_H - 2, 0xFF000000 | (colour & 0xFFFFFF));
    }

    /**
     * The off button, labelled with a word instead of an icon.
     */
    private void drawOff(GuiGraphics graphics, boolean selected, boolean hovered) {
        int x0 = offX() - CHIP_W / 2;
        int y0 = offY() - CHIP_H / 2;
        bevel(graphics, x0, y0, CHIP_W, CHIP_H, selected);
        slot(graphics, x0 + 2, y0 + 2);

        // Cut to 18 px so the word fits the slot.
        String word = this.font.plainSubstrByWidth(Component.translatable("create_stats.tuner.off").getString(), 18);
        graphics.drawString(this.font, word, x0 + CHIP_W / 2 - this.font.width(word) / 2, y0 + 7,
            selected ? LABEL : 0xFF303030, false);

        if (hovered) {
            graphics.fill(x0 + 3, y0 + 3, x0 + 19, y0 + 19, 0x80FFFFFF);
        }

        // Off has no colour of its own, so the strip is plain grey.
        graphics.fill(x0 + 2, y0 + CHIP_H - 4, x0 + CHIP_W - 2, y0 + CHIP_H - 2, SHADOW);
    }

    /**
     * The readout in the centre: the picked station, its line, the range and cost, and either
     * a note or the range notches. Drawn pressed while hovered.
     */
    private void drawHub(GuiGraphics graphics, TunerHost tuner, @Nullable TunerStation station, boolean hovered) {
        int x0 = this.cx - HUB_W / 2;
        int y0 = this.cy - HUB_H / 2;
        // Drawn pressed while hovered because a click there steps the range.
        bevel(graphics, x0, y0, HUB_W, HUB_H, hovered);
        slot(graphics, x0 + 4, y0 + 4);

        final List<TunerStation> seen = TunerSurveys.of(pos);
        Component name;
        Component line;
        if (station != null) {
            TunerIcons.draw(graphics, station.icon(), x0 + 5, y0 + 5, 16);
            name = Component.translatable(station.labelKey());
            line = tuner.stationLine(station, range, true);
        } else if (!picked.isEmpty()) {
            // Picked but not in the survey yet.
            name = Component.literal(picked);
            line = Component.translatable("create_stats.tuner.listening");
        } else {
            name = Component.translatable("create_stats.tuner.no_station");
            line = Component.translatable("create_stats.tuner.draws_nothing");
        }
        graphics.drawString(this.font, this.font.plainSubstrByWidth(name.getString(), HUB_W - 30),
            x0 + 26, y0 + 5, LABEL, false);
        graphics.drawString(this.font, this.font.plainSubstrByWidth(line.getString(), HUB_W - 30),
            x0 + 26, y0 + 15, SHADOW, false);

        // Range on the left, cut to fit beside the cost, which is right-aligned.
        TunerRange ranges = tuner.tunerRange();
        // True only when off with no station, which the cost label is told about.
        boolean unwired = station == null && picked.isEmpty();
        String cost = tuner.costLabel(range, unwired).getString();
        // The range label gets what is left after the cost and 12 px of padding.
        String value = this.font.plainSubstrByWidth(tuner.rangeLabel(station, range).getString(), HUB_W - 12 - this.font.width(cost));
        graphics.drawString(this.font, value, x0 + 5, y0 + 26, LABEL, false);
        graphics.drawString(this.font, cost, x0 + HUB_W - 5 - this.font.width(cost), y0 + 26, LABEL, false);

        // A note takes the bottom row in place of the notches.
        final Component note = note(tuner, station, seen);
        if (note != null) {
            graphics.drawString(this.font, this.font.plainSubstrByWidth(note.getString(), HUB_W - 10), x0 + 5, y0 + 37, WARN, false);
        } else {
            notches(graphics, x0 + 5, y0 + 38, ranges);
        }
    }

    /**
     * A warning line for the hub, or {@code null} when there is nothing to warn about.
     */
    @Nullable
    private Component note(TunerHost tuner, @Nullable TunerStation station, @Nullable List<TunerStation> seen) {
        // No survey yet.
        if (seen == null) {
            return Component.translatable("create_stats.tuner.listening");
        }

        // Nothing in the survey, or only a single entry with no minimum range.
        if (seen.isEmpty() || seen.size() == 1 && seen.get(0).minRange() <= 0) {
            return Component.translatable("create_stats.tuner.nothing_spawns", tuner.tunerRange().max());
        }

        if (station != null && station.minRange() <= 0) {
            return Component.translatable("create_stats.tuner.not_found");
        }

        // The station needs more range than is set.
        if (station != null && station.minRange() > range) {
            // Reports the station's minRange as the reach it needs.
            return Component.translatable("create_stats.tuner.out_of_reach", station.minRange());
        }

        // Otherwise the host decides, and may return null.
        return tuner.tunerNote(station, range);
    }

    /**
     * One notch per range step; notches up to the current one are lit and the current one
     * is outlined.
     */
    private void notches(GuiGraphics graphics, int x, int y, TunerRange ranges) {
        final int n = ranges.notches();
        // Example: 10 notches give min(7, 11) = 7 px each; 30 give max(3, 3) = 3. Zero notches
        // avoids a division by zero and draws nothing.
        final int pitch = Math.max(3, Math.min(7, 110 / Math.max(1, n)));
        final int notch = ranges.notchOf(range);
        for (int i = 0; i < n; i++) {
            int x0 = x + i * pitch;
            boolean walked = i <= notch;
            graphics.fill(x0, y, x0 + pitch - 1, y + 4, i == notch ? OUTLINE : SHADOW);
            graphics.fill(x0 + 1, y + 1, x0 + pitch - 2, y + 3, walked ? HIGHLIGHT : RECESSED);
        }
    }

    /**
     * A raised button frame: outline, face, light top-left edge and shaded bottom-right edge.
     */
    private static void bevel(GuiGraphics graphics, int x, int y, int w, int h, boolean pressed) {
        // Pressed swaps the outline to white and lightens the face; the inner edge lines stay the
        // same.
        graphics.fill(x, y, x + w, y + h, pressed ? HIGHLIGHT : OUTLINE);
        graphics.fill(x + 1, y + 1, x + w - 1, y + h - 1, pressed ? FACE_HOT : FACE);
        graphics.fill(x + 1, y + 1, x + w - 1, y + 2, HIGHLIGHT);
        graphics.fill(x + 1, y + 1, x + 2, y + h - 1, HIGHLIGHT);
        graphics.fill(x + 1, y + h - 2, x + w - 1, y + h - 1, SHADOW);
        graphics.fill(x + w - 2, y + 1, x + w - 1, y + h - 1, SHADOW);
    }

    /**
     * An 18px sunken item slot, vanilla style.
     */
    private static void slot(GuiGraphics graphics, int x, int y) {
        graphics.fill(x, y, x + 18, y + 18, SLOT_DARK);
        // Leaves a dark top row and left column and a white bottom row and right column around a
        // 16px recessed interior.
        graphics.fill(x + 1, y + 1, x + 18, y + 18, HIGHLIGHT);
        graphics.fill(x + 1, y + 1, x + 17, y + 17, RECESSED);
    }

    /**
     * One pixel with a shadow one pixel down-right.
     */
    private static void dot(GuiGraphics graphics, int x, int y, int colour) {
        graphics.fill(x + 1, y + 1, x + 2, y + 2, OUTLINE);
        graphics.fill(x, y, x + 1, y + 1, colour);
    }

    /**
     * Whether the use key is physically down right now, without asking which screen has focus.
     */
    private static boolean useHeld(Minecraft mc) {
        InputConstants.Key key = mc.options.keyUse.getKey();
        long window = mc.getWindow().getWindow();
        // A mouse binding is read from GLFW's button state, a keyboard one through InputConstants.
        if (key.getType() == InputConstants.Type.MOUSE) {
            return GLFW.glfwGetMouseButton(window, key.getValue()) == GLFW.GLFW_PRESS;
        }
        return InputConstants.isKeyDown(window, key.getValue());
    }
}

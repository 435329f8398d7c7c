/*
 * Client screen for editing a power limiter block entity: a notch slider with -/+ chips, preset
 * chips, a redstone mode selector and a reset chip, plus readouts of status, rate, cap and a
 * throughput trace. init sizes the panel to the window, and layout() computes every hit rectangle,
 * which render and the mouse handlers then share. Every edit goes through setNotch or setMode,
 * which record an optimistic pending value and send a config packet. notch() and mode() prefer the
 * pending value until tick sees the block entity echo it or 40 ticks pass. tick also samples the
 * rate into a ring every TRACE_INTERVAL ticks and closes the screen once the block entity is gone.
 */
package com.alsator.gui;

import com.alsator.blockentity.PowerLimiterBE;
import com.alsator.gui.pdu.PduCard;
import com.alsator.gui.pdu.PduChip;
import com.alsator.gui.pdu.PduRect;
import com.alsator.gui.pdu.PduRing;
import com.alsator.gui.pdu.PduSegmented;
import com.alsator.gui.pdu.PduTheme;
import com.alsator.network.PowerLimiterConfigPacket;
import com.alsator.power.LimiterLadder;
import com.alsator.power.LimiterMode;

import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

/**
 * The limiter's control surface: a slider over the cap ladder (see {@link LimiterLadder}),
 * preset chips, the redstone mode and a throughput trace, drawn with {@link PduTheme}.
 *
 * <p>The slider steps through notches rather than free values. Every change is sent to the
 * server as a {@link PowerLimiterConfigPacket}.</p>
 */
public class PowerLimiterScreen extends Screen {

    /**
     * Panel size caps; init shrinks each to the window size minus 8, so a 300 px wide window gives
     * a 292 px panel.
     */
    private static final int PANEL_W = 340;
    private static final int PANEL_H = 238;
    private static final int HEADER_H = 30;
    private static final int FOOTER_H = 16;
    private static final int HERO_H = 36;
    private static final int SLIDER_H = 11;
    /**
     * The trace never gets shorter than this, even when the space above the footer is smaller.
     */
    private static final int MIN_TRACE_H = 26;
    /**
     * One rate sample is pushed every this many ticks.
     */
    private static final int TRACE_INTERVAL = 10;

    private final PowerLimiterBE limiter;
    /**
     * Segment order must match the LimiterMode ordinals, because the selection is set from
     * ordinal() and segmentAt results go through byOrdinal.
     */
    private final PduSegmented modeSeg = new PduSegmented("Always", "On opens", "On shuts", "Analog");
    private final PduRing trace = new PduRing(360);
    private int traceCounter;

    private PduRect panel = new PduRect(0, 0, 0, 0);
    private PduRect sliderRect = new PduRect(0, 0, 0, 0);
    private PduRect minusRect = new PduRect(0, 0, 0, 0);
    private PduRect plusRect = new PduRect(0, 0, 0, 0);
    private PduRect presetRect = new PduRect(0, 0, 0, 0);
    private PduRect modeRect = new PduRect(0, 0, 0, 0);
    private PduRect traceRect = new PduRect(0, 0, 0, 0);
    private PduRect resetRect = new PduRect(0, 0, 0, 0);
    /**
     * Left x of each preset chip plus one trailing entry; chip i spans presetX[i] up to presetX[i
     * + 1] - 3, leaving a 3 px gap. Drawing and clicking both use it.
     */
    private final int[] presetX = new int[LimiterLadder.PRESET_NOTCHES.length + 1];

    /**
     * Indexed by preset position; presetLabel falls back to a compact FE value when there are more
     * presets than labels.
     */
    private static final String[] PRESET_LABELS =
            {"Shut", "Trickle", "Room", "Standard", "Heavy", "Max"};
    private static final String[] PRESET_LABELS_SHORT =
            {"0", "256", "4k", "8k", "32k", "Max"};
    /** Drop to the compact row when the full labels would not fit the panel. */
    private boolean shortPresets;

    private boolean dragging;

    /** What we have asked for but the server has not echoed back yet. */
    private int pendingNotch = -1;
    /**
     * Ticks the server value has disagreed with pendingNotch; the pending value is dropped past
     * 40.
     */
    private int pendingAge;
    @Nullable private LimiterMode pendingMode;
    private int pendingModeAge;

    public PowerLimiterScreen(PowerLimiterBE limiter) {
        super(Component.translatable("block.create_stats.power_limiter"));
        this.limiter = limiter;
    }

    @Override
    protected void init() {
        int pw = Math.min(PANEL_W, width - 8);
        int ph = Math.min(PANEL_H, height - 8);
        this.panel = new PduRect((width - pw) / 2, (height - ph) / 2, pw, ph);
        // Re-synced from the pending or server mode on every init, resizes included.
        modeSeg.setSelected(mode().ordinal());
        layout();
    }

    private void layout() {
        int left = panel.x() + 4;
        int w = panel.w() - 8;
        // Leaves room above the slider for the "Limit" label, which drawSlider places 12 px
        // higher.
        int y = panel.y() + HEADER_H + HERO_H + 12;

        // Both chips get the wider of the two widths, so the slider sits symmetrically between
        // them.
        int chipW = Math.max(PduChip.width(font, "-"), PduChip.width(font, "+"));
        minusRect = new PduRect(left, y, chipW, SLIDER_H);
        plusRect = new PduRect(panel.right() - 4 - chipW, y, chipW, SLIDER_H);
        // The slider fills the gap between the chips with 6 px on each side, but is never narrower
        // than 20 px.
        sliderRect = new PduRect(minusRect.right() + 6, y,
                Math.max(20, plusRect.x() - minusRect.right() - 12), SLIDER_H);
        y += SLIDER_H + 6;

        presetRect = new PduRect(left, y, w, 11);
        // If the panel is too narrow for the full labels, switch the row to a compact one rather
        // than overlapping the chips.
        shortPresets = false;
        // presetRowWidth goes through presetLabel, which reads shortPresets; resetting it to false
        // first makes it measure the full labels, so a wider window can switch back to them after
        // a resize.
        shortPresets = presetRowWidth() > w;
        // Positions are computed only after the flag is set, so they match the labels that will
        // actually be drawn.
        int x = left;
        for (int i = 0; i < LimiterLadder.PRESET_NOTCHES.length; i++) {
            presetX[i] = x;
            x += PduChip.width(font, presetLabel(i)) + 3;
        }
        // The trailing entry, the end of the last chip plus 3, lets the i + 1 lookup work for the
        // last chip.
        presetX[LimiterLadder.PRESET_NOTCHES.length] = x;
        y += 11 + 12;

        modeRect = new PduRect(left, y, modeSeg.width(font), 13);
        y += modeRect.h() + 15;

        int traceBottom = panel.bottom() - FOOTER_H - 2;
        // The trace stretches down to just above the footer.
        traceRect = new PduRect(left, y, w, Math.max(MIN_TRACE_H, traceBottom - y));

        int resetW = PduChip.width(font, "Reset");
        resetRect = new PduRect(panel.right() - 4 - resetW,
                panel.bottom() - FOOTER_H + 2, resetW, 11);
    }

    // ---------- state ----------

    @Override
    public void tick() {
        super.tick();
        // The comparison is by identity, so a different block entity now at the same position also
        // closes the screen.
        if (minecraft == null || minecraft.level == null || limiter.isRemoved()
                || minecraft.level.getBlockEntity(limiter.getBlockPos()) != limiter) {
            // The limiter was broken or the chunk unloaded under us.
            onClose();
            return;
        }

        // Pre-increment, so the first sample lands on the tenth tick after opening.
        if (++traceCounter % TRACE_INTERVAL == 0) trace.push(limiter.getRateFePerTick());

        // Drop the optimistic value once the server agrees, or it has had plenty of time to.
        if (pendingNotch >= 0 && (limiter.notch() == pendingNotch || ++pendingAge > 40)) {
            // Because of the short-circuit, pendingAge only advances while the server still
            // disagrees; after 41 such ticks notch() falls back to the server's value.
            pendingNotch = -1;
            pendingAge = 0;
        }
        // Same expiry for the mode, and the segment is reset to the server's mode so it shows what
        // actually applies.
        if (pendingMode != null && (limiter.mode() == pendingMode || ++pendingModeAge > 40)) {
            pendingMode = null;
            pendingModeAge = 0;
            modeSeg.setSelected(limiter.mode().ordinal());
        }
    }

    /**
     * Displayed notch: the pending request if there is one, otherwise the block entity's.
     */
    private int notch() {return pendingNotch >= 0 ? pendingNotch : limiter.notch();}

    private LimiterMode mode() {return pendingMode != null ? pendingMode : limiter.mode();}

    /** What the cap is right now, after the redstone strength is applied too. */
    private int shownCap() {
        // Takes the ladder FE of the displayed notch and passes it with the current redstone
        // strength through the mode's apply. The hero readout and the trace use this value.
        return mode().apply(LimiterLadder.feAt(notch()), limiter.redstoneStrength());
    }

    // ---------- drawing ----------

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // No blur; render() dims the world itself.
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // renderBackground is empty here, so this adds no blur; the dimming fill is drawn after
        // it.
        super.render(g, mouseX, mouseY, partialTick);

        // Dim the world just enough to seat the panel, without taking it away from you.
        g.fill(0, 0, width, height, 0xB8000000);

        g.fill(panel.x(), panel.y(), panel.right(), panel.bottom(), 0xFF12161B);
        PduTheme.outline(g, panel.x(), panel.y(), panel.w(), panel.h(), 0xFF2E3742);

        // Status is read once per frame so the header and hero agree.
        PowerLimiterBE.Status status = limiter.status();
        int accent = accentFor(status);

        drawHeader(g, status, accent);
        drawHero(g, status, accent);
        drawSlider(g, mouseX, mouseY);
        drawPresets(g, mouseX, mouseY);
        drawMode(g, mouseX, mouseY);
        drawTrace(g);
        drawFooter(g, mouseX, mouseY);
    }

    /** Green when passing, amber when limiting, grey when idle, red otherwise. */
    private static int accentFor(PowerLimiterBE.Status status) {
        // The default branch covers SHUT, LOOPED, NO_SUPPLY and NO_LOAD.
        return switch (status) {
            case PASSING -> 0xFF5FBF7F;
            case LIMITING -> 0xFFD9A441;
            case IDLE -> 0xFF8A96A4;
            default -> 0xFFCF5C4A;
        };
    }

    private static String stateLabel(PowerLimiterBE.Status status) {
        // This switch expression has no default, so it must name every Status constant; adding a
        // constant stops this from compiling until it gets a label.
        return switch (status) {
            case PASSING -> "PASSING";
            case LIMITING -> "LIMITING";
            case SHUT -> "SHUT";
            case IDLE -> "IDLE";
            case LOOPED -> "LOOPED";
            case NO_SUPPLY -> "NO SUPPLY";
            case NO_LOAD -> "NO LOAD";
        };
    }

    /**
     * A fault replaces the hero readout with advice and turns the header's ends line amber; SHUT
     * is not one.
     */
    private static boolean isFault(PowerLimiterBE.Status status) {
        return status == PowerLimiterBE.Status.LOOPED
                || status == PowerLimiterBE.Status.NO_SUPPLY
                || status == PowerLimiterBE.Status.NO_LOAD;
    }

    private void drawHeader(GuiGraphics g, PowerLimiterBE.Status status, int accent) {
        int left = panel.x() + 4;
        PduCard.drawHeading(g, font, "Power Limiter", left, panel.y() + 6);

        String state = stateLabel(status);
        int sw = PduChip.width(font, state);
        PduChip.draw(g, font, panel.right() - 4 - sw, panel.y() + 5, state, accent, false, false);

        // Which way round it is facing, so a limiter that is plumbed backwards is visible at once.
        Component supply = limiter.getSupplyName();
        Component load = limiter.getLoadName();
        // The wiring hint appears only when both ends are unknown; if just one is null it reads
        // "nothing".
        String ends = (supply == null && load == null)
                ? "Supply into the brass terminal, load off the gland end"
                : name(supply) + "  →  " + name(load);
        g.drawString(font, trim(ends, panel.w() - 8), left, panel.y() + 18,
                isFault(status) ? 0xFFD9A441 : 0xFF8A96A4, false);

        g.fill(panel.x() + 1, panel.y() + HEADER_H - 2, panel.right() - 1,
                panel.y() + HEADER_H - 1, 0xFF2E3742);
    }

    private String name(@Nullable Component c) {
        return c == null ? "nothing" : c.getString();
    }

    private void drawHero(GuiGraphics g, PowerLimiterBE.Status status, int accent) {
        int left = panel.x() + 4;
        int y = panel.y() + HEADER_H + 3;

        // Returns early, so a faulted limiter shows no rate, cap or bar.
        if (isFault(status)) {
            // No meaningful throughput to show - say what is actually wrong instead.
            g.drawString(font, stateLabel(status), left, y + 4, 0xFFCF5C4A, false);
            int yy = y + 16;
            for (var line : font.split(Component.literal(faultAdvice(status)), panel.w() - 8)) {
                g.drawString(font, line, left, yy, 0xFF8A96A4, false);
                yy += 10;
            }
            return;
        }

        int rate = limiter.getRateFePerTick();
        int cap = shownCap();
        String num = LimiterLadder.compact(rate);

        // Push and pop keep the 2x scale from leaking into later draws.
        g.pose().pushPose();
        g.pose().translate(left, y, 0);
        g.pose().scale(2f, 2f, 1f);
        g.drawString(font, num, 0, 0, accent, false);
        g.pose().popPose();

        String unit = "of " + String.format(Locale.ROOT, "%,d", cap) + " FE/t";
        // The offset doubles font.width(num) because the number was drawn at 2x scale, then adds a
        // 6 px gap.
        g.drawString(font, unit, left + font.width(num) * 2 + 6, y + 9, 0xFFB08C46, false);

        // A bar, not a needle: how close to the cap this cable is running.
        float frac = cap <= 0 ? 0f : Math.min(1f, rate / (float) cap);
        int barY = y + 23;
        int barW = panel.w() - 8;
        g.fill(left, barY, left + barW, barY + 6, 0xFF1A1F26);
        g.fill(left, barY, left + Math.round(barW * frac), barY + 6, PduTheme.withAlpha(accent, 0xCC));
        PduTheme.outline(g, left, barY, barW, 6, 0xFF2E3742);
    }

    private String faultAdvice(PowerLimiterBE.Status status) {
        return switch (status) {
            case LOOPED -> "One circuit reaches both terminals, so nothing crossing it would be "
                    + "limited and the same FE would go round for ever.";
            // Only called for faults, so after LOOPED and NO_SUPPLY the default branch is NO_LOAD.
            case NO_SUPPLY -> "Nothing on the " + faceName(limiter.inputFace())
                    + " face can supply it. That end is the brass terminal.";
            default -> "Nothing on the " + faceName(limiter.outputFace())
                    + " face can take power. That end is the gland.";
        };
    }

    private void drawSlider(GuiGraphics g, int mouseX, int mouseY) {
        int ly = sliderRect.y() - 12;
        g.drawString(font, "Limit", panel.x() + 4, ly, 0xFF8A96A4, false);
        // Shows the ladder value of the notch itself, before redstone is applied.
        String val = LimiterLadder.format(LimiterLadder.feAt(notch()));
        g.drawString(font, Component.literal(val).withStyle(ChatFormatting.BOLD),
                panel.right() - 4 - font.width(val), ly, 0xFFB08C46, false);

        // -/+ chips: the keyboard's job made clickable too. A drag is not the only way to a value.
        PduChip.draw(g, font, minusRect.x(), minusRect.y(), "-", 0xFF8A96A4,
                minusRect.contains(mouseX, mouseY), false);
        PduChip.draw(g, font, plusRect.x(), plusRect.y(), "+", 0xFF8A96A4,
                plusRect.contains(mouseX, mouseY), false);

        int rx = sliderRect.x();
        int rw = sliderRect.w();
        // Vertical centre of the slider; with height 11 it is y + 5.
        int cy = sliderRect.y() + sliderRect.h() / 2;

        // Track.
        g.fill(rx, cy - 2, rx + rw, cy + 2, 0xFF1A1F26);
        PduTheme.outline(g, rx, cy - 2, rw, 4, 0xFF2E3742);

        // Tick marks every six notches, so the steps are visible without crowding the track.
        for (int i = 0; i <= LimiterLadder.MAX_NOTCH; i += 6) {
            // Scaling by rw - 1 puts fraction 1 on the last pixel: with rw 200, fraction 0.5 gives
            // round(99.5) = 100.
            int tx = rx + Math.round((rw - 1) * LimiterLadder.fractionForNotch(i));
            g.fill(tx, cy + 3, tx + 1, cy + 6, 0xFF3D4855);
        }

        // Filled to the thumb.
        int tp = Math.round((rw - 1) * LimiterLadder.fractionForNotch(notch()));
        // Runs from rx + 1 to rx + tp, inside the track outline; it is empty when the thumb is at
        // the start.
        g.fill(rx + 1, cy - 1, rx + 1 + Math.max(0, tp - 1), cy + 1, 0xFFB08C46);

        // Thumb.
        int tx = rx + tp;
        boolean hot = dragging || sliderRect.contains(mouseX, mouseY);
        // The thumb is 5 px wide, centred on tx.
        g.fill(tx - 2, cy - 5, tx + 3, cy + 5, hot ? 0xFF3D4855 : 0xFF232A33);
        PduTheme.outline(g, tx - 2, cy - 5, 5, 10, 0xFFB08C46);
    }

    private void drawPresets(GuiGraphics g, int mouseX, int mouseY) {
        for (int i = 0; i < LimiterLadder.PRESET_NOTCHES.length; i++) {
            int cx = presetX[i];
            // Excludes the 3 px gap, so hovering between chips highlights none; mouseClicked uses
            // the same bounds.
            int next = presetX[i + 1] - 3;
            boolean hover = mouseX >= cx && mouseX < next && presetRect.contains(mouseX, mouseY);
            // A preset lights only on an exact notch match; a notch between presets lights none.
            boolean active = LimiterLadder.PRESET_NOTCHES[i] == notch();
            PduChip.draw(g, font, cx, presetRect.y(), presetLabel(i),
                    active ? 0xFFB08C46 : 0xFF8A96A4, hover, false);
        }
    }

    private String presetLabel(int i) {
        String[] labels = shortPresets ? PRESET_LABELS_SHORT : PRESET_LABELS;
        return i < labels.length ? labels[i]
                : LimiterLadder.compact(LimiterLadder.feAt(LimiterLadder.PRESET_NOTCHES[i]));
    }

    private int presetRowWidth() {
        // Starts at -3 so the gap after the last chip isn't counted: n chips give their widths
        // plus 3(n - 1).
        int w = -3;
        for (int i = 0; i < LimiterLadder.PRESET_NOTCHES.length; i++) {
            w += PduChip.width(font, presetLabel(i)) + 3;
        }
        return w;
    }

    private void drawMode(GuiGraphics g, int mouseX, int mouseY) {
        g.drawString(font, "Redstone", panel.x() + 4, modeRect.y() - 11, 0xFF8A96A4, false);

        LimiterMode m = mode();
        // The signal readout is hidden in ALWAYS mode.
        if (m != LimiterMode.ALWAYS) {
            String sig = "signal " + limiter.redstoneStrength() + " of 15";
            int color = limiter.redstoneStrength() > 0 ? 0xFFB08C46 : 0xFF56606C;
            g.drawString(font, sig, panel.right() - 4 - font.width(sig), modeRect.y() - 11, color, false);
        }

        // Re-set each frame from mode(), so the segment follows the pending value or the server's.
        modeSeg.setSelected(m.ordinal());
        modeSeg.draw(g, font, modeRect.x(), modeRect.y(), modeRect.h(), mouseX, mouseY);

        g.drawString(font, trim(Component.translatable(m.descriptionKey()).getString(), panel.w() - 8),
                panel.x() + 4, modeRect.bottom() + 3, 0xFF56606C, false);
    }

    private void drawTrace(GuiGraphics g) {
        PduTheme.panel(g, traceRect.x(), traceRect.y(), traceRect.w(), traceRect.h());
        int cap = shownCap();
        // The vertical scale is the larger of the cap (at least 1) and the ring's max sample. For
        // example, a cap of 4000 with a 6000 peak puts the cap line two thirds of the way up.
        float max = Math.max(Math.max(1f, cap), trace.max());
        int baseY = traceRect.bottom() - 1;
        int usable = traceRect.h() - 2;

        // The cap line, behind the bars, so you can see where you sit.
        if (cap > 0 && cap < max) {
            int cy = baseY - Math.round(usable * (cap / max));
            for (int x = traceRect.x() + 2; x < traceRect.right() - 2; x += 4) {
                g.fill(x, cy, x + 2, cy + 1, PduTheme.withAlpha(0xFFB08C46, 0xAA));
            }
        }

        int n = trace.count();
        if (n == 0) {
            g.drawString(font, "collecting", traceRect.x() + 4, traceRect.centerY() - 4,
                    0xFF56606C, false);
            return;
        }
        // One pixel column per sample, limited to the inner width: a 332 px trace shows at most
        // 328 columns, taking the last show indices of the ring.
        int show = Math.min(n, traceRect.w() - 4);
        for (int i = 0; i < show; i++) {
            float v = trace.at(n - show + i);
            // Zero or negative samples leave a gap. A positive sample is at least 1 px tall, and
            // it is amber when it reaches the cap.
            if (v <= 0) continue;
            int h = Math.max(1, Math.round(usable * Mth.clamp(v / max, 0f, 1f)));
            int x = traceRect.x() + 2 + i;
            g.fill(x, baseY - h, x + 1, baseY,
                    cap > 0 && v >= cap ? 0xFFD9A441 : 0xFF5FBF7F);
        }
    }

    private void drawFooter(GuiGraphics g, int mouseX, int mouseY) {
        int y = panel.bottom() - FOOTER_H + 4;
        int left = panel.x() + 4;
        g.drawString(font, "Comparator " + limiter.getAnalogOutputSignal() + " of 15", left, y,
                0xFFD9A441, false);

        // The hint's x is measured against the widest comparator text, so it doesn't shift as the
        // value changes. It is drawn only if it ends 6 px short of the reset chip.
        int cx = left + font.width("Comparator 15 of 15") + 12;
        String hint = "arrows or scroll to fine tune";
        if (cx + font.width(hint) < resetRect.x() - 6) {
            g.drawString(font, hint, cx, y, 0xFF56606C, false);
        }

        PduChip.draw(g, font, resetRect.x(), resetRect.y(), "Reset", 0xFFCF5C4A,
                resetRect.contains(mouseX, mouseY), false);
    }

    private static String faceName(Direction d) {
        return d.getName().toLowerCase(Locale.ROOT);
    }

    private String trim(String s, int maxWidth) {
        // Drops characters from the end until the prefix plus "..." fits; if nothing fits, the
        // result is just "...".
        if (font.width(s) <= maxWidth) return s;
        int end = s.length();
        while (end > 0 && font.width(s.substring(0, end)) + font.width("...") > maxWidth) end--;
        return s.substring(0, end) + "...";
    }

    // ---------- input ----------

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Hit tests run in order and the first match wins; a click on the track jumps there and
        // starts a drag.
        if (sliderRect.contains(mouseX, mouseY)) {
            dragging = true;
            setNotch(notchAt(mouseX));
            return true;
        }
        if (minusRect.contains(mouseX, mouseY)) {
            setNotch(notch() - 1);
            return true;
        }
        if (plusRect.contains(mouseX, mouseY)) {
            setNotch(notch() + 1);
            return true;
        }
        if (presetRect.contains(mouseX, mouseY)) {
            for (int i = 0; i < LimiterLadder.PRESET_NOTCHES.length; i++) {
                // The same gap-excluding bounds as drawPresets, so a click in a gap falls through
                // to the later tests.
                if (mouseX >= presetX[i] && mouseX < presetX[i + 1] - 3) {
                    setNotch(LimiterLadder.PRESET_NOTCHES[i]);
                    return true;
                }
            }
        }
        // A negative result means the click is outside every segment.
        int seg = modeSeg.segmentAt(mouseX, mouseY);
        if (seg >= 0) {
            setMode(LimiterMode.byOrdinal(seg));
            return true;
        }
        if (resetRect.contains(mouseX, mouseY)) {
            // Op codes as used here: 0 sets the notch, 1 sets the mode and 2 resets with value 0.
            // A reset records no pending state.
            send(PowerLimiterConfigPacket.ACTION_RESET, 0);
            // Start the local trace afresh along with the reset.
            trace.clear();
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (dragging) {
            setNotch(notchAt(mouseX));
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Releasing anywhere ends the drag, even outside the slider.
        dragging = false;
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (scrollY != 0) {
            // Math.signum makes any scroll amount move exactly one notch.
            setNotch(notch() + (int) Math.signum(scrollY));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(int key, int scanCode, int modifiers) {
        // Shift steps 6 notches, the same spacing as the tick marks.
        int step = Screen.hasShiftDown() ? 6 : 1;
        switch (key) {
            case GLFW.GLFW_KEY_LEFT, GLFW.GLFW_KEY_DOWN -> {
                setNotch(notch() - step);
                return true;
            }
            case GLFW.GLFW_KEY_RIGHT, GLFW.GLFW_KEY_UP -> {
                setNotch(notch() + step);
                return true;
            }
            case GLFW.GLFW_KEY_HOME -> {
                setNotch(0);
                return true;
            }
            case GLFW.GLFW_KEY_END -> {
                setNotch(LimiterLadder.MAX_NOTCH);
                return true;
            }
            default -> {
                return super.keyPressed(key, scanCode, modifiers);
            }
        }
    }

    private int notchAt(double mouseX) {
        // The fraction is measured from the slider's left edge over w - 1, matching the thumb
        // placement. While dragging it can fall outside 0 to 1, and setNotch clamps the resulting
        // notch.
        return LimiterLadder.notchForFraction((mouseX - sliderRect.x())
                / Math.max(1, sliderRect.w() - 1));
    }

    private void setNotch(int notch) {
        int clamped = LimiterLadder.clamp(notch);
        // Compared after clamping against the displayed notch, so a drag within one notch or a
        // push past either end sends nothing.
        if (clamped == notch()) return;
        pendingNotch = clamped;
        pendingAge = 0;
        send(PowerLimiterConfigPacket.ACTION_SET_NOTCH, clamped);
    }

    private void setMode(LimiterMode newMode) {
        if (newMode == mode()) return;
        pendingMode = newMode;
        pendingModeAge = 0;
        // The segment changes at once rather than waiting for the server's echo.
        modeSeg.setSelected(newMode.ordinal());
        send(PowerLimiterConfigPacket.ACTION_SET_MODE, newMode.ordinal());
    }

    private void send(int op, int value) {
        // The packet carries the block position, which the server side needs to find this limiter.
        PacketDistributor.sendToServer(new PowerLimiterConfigPacket(limiter.getBlockPos(), op, value));
    }

    @Override
    public boolean isPauseScreen() {
        // Not pausing keeps the game running behind the screen in singleplayer, so tick keeps
        // sampling the rate.
        return false;
    }
}

/*
 * Draws a client-only, tabbed control screen for one block, built entirely from the latest
 * PaSnapshot the server sent, and turns every click into a PaActionPacket. Each frame, render
 * clears the hit list, draws the chrome and the active tab, and each drawing helper registers the
 * clickable Hit regions it paints; mouseClicked then runs the last-registered Hit under the
 * cursor. Only view state (tab, selection, expanded rows, scroll) changes locally, so a control's
 * effect appears when the next snapshot arrives through accept, which swaps the snapshot in place.
 * While the screen is open, tick asks for that refresh every REFRESH_TICKS ticks.
 */
package com.alsator.gui;

import com.alsator.alarm.annunciator.AlarmSeverity;
import com.alsator.client.PaVoicePlayer;
import com.alsator.network.PaActionPacket;
import com.alsator.pa.PaCatalog;
import com.alsator.pa.PaConsoleRequests;
import com.alsator.pa.PaSettings;
import com.alsator.pa.PaSnapshot;
import com.alsator.pa.PaSubscription;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.DoubleConsumer;
import java.util.function.IntConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

/**
 * Control surface for the Announcement Computer.
 *
 * <p>Everything drawn here comes from the last {@link PaSnapshot}; every
 * control sends a {@link PaActionPacket} and the next snapshot shows what it
 * changed.
 */
@OnlyIn(Dist.CLIENT)
public class PaConsoleScreen extends Screen
{

    /* ===================================================================== */
    /* layout                                                                */

    private static final int MAX_W = 720;
    /**
     * Panel bounds used by init: the panel fills the window less MARGIN on each side, but is never
     * larger than the maximum nor smaller than the minimum in either direction.
     */
    private static final int MAX_H = 520;
    private static final int MIN_W = 420;
    private static final int MIN_H = 300;
    private static final int MARGIN = 12;

    /**
     * Fixed pixel sizes of the chrome bands, tree rows, controls and spacing; the draw methods add
     * these to running y cursors, so changing one shifts everything laid out below it.
     */
    private static final int HEADER_H = 30;
    private static final int FOOTER_H = 24;
    private static final int RAIL_W = 30;
    private static final int TARGET_H = 26;
    private static final int GROUP_H = 20;
    private static final int TOPIC_H = 22;
    private static final int SEG_H = 15;
    private static final int CHIP_ROW = 15;
    private static final int BASE = 4;
    private static final int CHIP_H = 12;
    private static final int HEADING_H = 11;
    private static final int WORD_H = 13;
    private static final int PAD = 10;
    private static final int GAP = 8;
    private static final int INDENT = 11;

    /* colors */
    private static final int TEAL = 0xFF43D2B8;
    /**
     * Colours are packed ARGB ints with alpha in the top byte, the form alpha() reads and
     * GuiGraphics.fill takes.
     */
    private static final int WIRE = 0xFFB08C46;
    private static final int SUNKEN = 0xFF12161B;
    private static final int HAIR = 0xFF2E3742;
    private static final int TEXT = 0xFFE4E9EF;
    private static final int MUTED = 0xFF8A96A4;
    private static final int FAINT = 0xFF56606C;

    /* row flags, as tested with PaSnapshot.Row#has */
    private static final int ROW_HAS_ALARM = 1;
    /**
     * Each flag is a separate bit, so one row can carry several at once; has is given one of these
     * masks.
     */
    private static final int ROW_IN_FAULT = 2;
    private static final int ROW_HAS_CABLE = 4;
    private static final int ROW_HAS_VALUE = 16;
    private static final int ROW_HAS_VERDICT = 32;

    /* ===================================================================== */
    /* state                                                                 */

    private static final String[] TABS = {"LIVE", "WATCH", "VOICE", "DEVICE", "LOG"};
    /**
     * Ticks between the refresh requests sent by tick().
     */
    private static final int REFRESH_TICKS = 10;

    /**
     * Replaced wholesale by accept on every arrival; drawing and click actions read this field at
     * the moment they run.
     */
    private PaSnapshot snapshot;

    /**
     * Index into TABS: 0 LIVE, 1 WATCH, 2 VOICE, 3 DEVICE, and any other value draws LOG. The
     * rail, the number keys and reveal all set it.
     */
    private int tab;
    /**
     * Catalogue key of the chosen row; selectedRow treats an empty key as no selection and returns
     * null without a lookup.
     */
    private String selectedKey = "";
    /**
     * Index of the first visible WATCH tree row; drawTree clamps it every frame, so the places
     * that change it only keep it at or above zero.
     */
    private int scroll;

    /**
     * Panel origin and size in screen pixels, computed by init and read by render and drawChrome.
     */
    private int left;
    private int top;
    private int panelWidth;
    private int panelHeight;

    /** Rows the player has opened in the catalogue tree. */
    private final Set<String> expanded = new HashSet<>();

    /** Everything clickable, rebuilt every frame. */
    private final List<Hit> hits = new ArrayList<>();

    /**
     * Ticks since the last refresh request; reset to zero each time one is sent.
     */
    private int sinceRefresh;
    /**
     * Mouse x of the latest left click, stored by mouseClicked just before it runs a Hit, so
     * slider actions can turn it into a fraction.
     */
    private int lastClickX;

    /* ===================================================================== */
    /* clickable regions                                                     */

    /** One clickable region and what it does when clicked. */
    private record Hit(int x, int y, int w, int h, Runnable action)
    {
        /**
         * Half-open test: a Hit at x 10 with w 5 takes clicks from 10 up to but not including 15,
         * so two regions that touch never both claim the shared edge.
         */
        boolean contains(double mx, double my)
        {
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }
    }

    /* ===================================================================== */
    /* construction                                                          */

    private PaConsoleScreen(final PaSnapshot snapshot)
    {
        // The heading drawn inside the panel is a literal string; this translated title is what
        // the Screen base class holds.
        super(Component.translatable("block.create_stats.pa_brain"));
        this.snapshot = snapshot;
    }

    /**
     * Called when a snapshot arrives. Refreshes the screen in place if it is
     * open on this block, so the tree keeps its scroll position across the
     * half-second poll; otherwise opens it, but only for a snapshot that answers
     * a use of the block, so a late echo never reopens a closed console.
     */
    public static void accept(final PaSnapshot snapshot, final boolean open)
    {
        final Minecraft mc = Minecraft.getInstance();
        // Pattern match: when the open screen is already a console for the same block position,
        // only the snapshot changes, so tab, selection, expanded rows and scroll all carry over.
        if (mc.screen instanceof PaConsoleScreen existing
                && existing.snapshot.pos().equals(snapshot.pos()))
        {
            existing.snapshot = snapshot;
            // Re-seeding changes nothing here once any row has been opened.
            existing.seedExpansion();
            return;
        }
        if (!open)
            return;

        // Any other opening snapshot, including one while a console is open on a different block,
        // gets a fresh screen with default view state.
        final PaConsoleScreen screen = new PaConsoleScreen(snapshot);
        screen.seedExpansion();
        mc.setScreen(screen);
    }

    /**
     * On first view, open the root of the tree if there is exactly one.
     */
    private void seedExpansion()
    {
        // Runs only while nothing is expanded, so the lone root opens on first view, and again on
        // the next snapshot if the player collapses every row.
        if (!this.expanded.isEmpty())
            return;

        // Counts depth-0 rows and remembers the last one's key; when exactly one root exists, that
        // key is it. Example: roots A only gives expanded {A}; roots A and B opens nothing.
        String onlyChild = null;
        int roots = 0;
        for (final PaSnapshot.Row row : this.snapshot.catalog())
        {
            if (row.depth() == 0)
            {
                roots++;
                onlyChild = row.key();
            }
        }
        if (roots == 1 && onlyChild != null)
            this.expanded.add(onlyChild);
    }

    @Override
    protected void init()
    {
        // Clamp order: the window size less the margins is capped at the maximum and then raised
        // to the minimum, so the minimum wins on a tiny window. Example: width 854 gives 830,
        // capped to 720; height 280 gives 256, raised to 300.
        this.panelWidth = Math.max(MIN_W, Math.min(MAX_W, this.width - 2 * MARGIN));
        this.panelHeight = Math.max(MIN_H, Math.min(MAX_H, this.height - 2 * MARGIN));
        // Centring can go negative: with height 280 and panel height 300, top is -10 and the panel
        // overhangs both edges by 10 pixels.
        this.left = (this.width - this.panelWidth) / 2;
        this.top = (this.height - this.panelHeight) / 2;
    }

    private void send(final PaActionPacket packet)
    {
        // Every control funnels through here; a click's effect becomes visible only in the
        // server's next snapshot.
        PacketDistributor.sendToServer(packet);
    }

    @Override
    public void tick()
    {
        super.tick();
        // Pre-increment means the first request leaves on the tenth tick after opening and then on
        // every tenth tick, about twice a second at the normal 20 ticks per second.
        if (++this.sinceRefresh >= REFRESH_TICKS)
        {
            this.sinceRefresh = 0;
            send(PaActionPacket.of(this.snapshot.pos(), "refresh"));
        }
    }

    /* ===================================================================== */
    /* text and shape                                                        */

    private int textW(final String s)
    {
        // Pixel width in the screen font; all right-alignment, centring, chip sizing and ellipsis
        // cuts rely on it.
        return this.font.width(s);
    }

    private void text(final GuiGraphics g, final String s, final int x, final int y, final int color)
    {
        // The false argument turns off the drop shadow for every string this screen draws.
        g.drawString(this.font, s, x, y, color, false);
    }

    private void textRight(final GuiGraphics g, final String s, final int right, final int y, final int color)
    {
        text(g, s, right - textW(s), y, color);
    }

    private void textCentre(final GuiGraphics g, final String s, final int cx, final int y, final int color)
    {
        // Integer halving: a 9-pixel label centred on 50 starts at 46.
        text(g, s, cx - textW(s) / 2, y, color);
    }

    /** A colour with its alpha scaled, for washes and rims. */
    private static int alpha(final int argb, final float factor)
    {
        // Only the alpha byte is scaled, and it is truncated; the RGB bytes are kept. Example:
        // alpha 0xFF with factor 0.22 gives 255 * 0.22 = 56.1, truncated to 56 (0x38).
        final int a = (int) (((argb >>> 24) & 0xFF) * factor);
        return (a << 24) | (argb & 0x00FFFFFF);
    }

    private void outline(final GuiGraphics g, final int x, final int y,
                         final int w, final int h, final int banner)
    {
        // The top and bottom edges span the full width, while the sides stop one pixel short at
        // each end, so no corner pixel is filled twice, which would show with translucent colours.
        g.fill(x, y, x + w, y + 1, banner);
        g.fill(x, y + h - 1, x + w, y + h, banner);
        g.fill(x, y + 1, x + 1, y + h - 1, banner);
        g.fill(x + w - 1, y + 1, x + w, y + h - 1, banner);
    }

    /** The text, cut with an ellipsis if it must not reach {@code maxPx}. */
    private String ellipsise(final String s, final int maxPx)
    {
        // Text that already fits comes back untouched, without an ellipsis.
        if (textW(s) <= maxPx)
            return s;
        String t = s;
        // Drops one character at a time and measures text plus ellipsis on each pass, so the cost
        // grows with how much must be cut. If not even one character fits, t becomes empty and the
        // bare ellipsis is returned even when it is wider than maxPx.
        while (!t.isEmpty() && textW(t + "\u2026") > maxPx)
            t = t.substring(0, t.length() - 1);
        return t + "\u2026";
    }

    /** Width {@link #chip} would paint, before it has painted. */
    private int chipW(final String label)
    {
        // Ten pixels of padding, five on each side, matching the x + 5 at which chip draws its
        // label; layout code calls this to reserve space right-to-left before painting.
        return textW(label) + 10;
    }

    /** A small coloured-rimmed capsule; returns its width. */
    private int chip(final GuiGraphics g, final int x, final int y, final String label,
                     final int colour, final boolean fill)
    {
        // The optional wash is 22% of the colour's alpha, under a full-strength rim.
        final int w = chipW(label);
        if (fill)
            g.fill(x, y, x + w, y + CHIP_H, alpha(colour, 0.22f));
        outline(g, x, y, w, CHIP_H, colour);
        text(g, label, x + 5, y + 2, colour);
        return w;
    }

    /**
     * A panel with an optional heading. Returns the content's x, y and width;
     * content starts under the heading.
     */
    private int[] card(final GuiGraphics g, final int x, final int y, final int w, final int h,
                       final String heading)
    {
        // The body is painted first, so anything the caller draws inside lies on top of it.
        g.fill(x, y, x + w, y + h, 0xFF1A1F26);
        outline(g, x, y, w, h, HAIR);
        if (heading != null)
        {
            // The heading band runs from one pixel inside the rim to HEADING_H + 3 pixels down.
            g.fill(x + 1, y + 1, x + w - 1, y + HEADING_H + 3, 0xFF232A33);
            text(g, heading, x + 7, y + 3, MUTED);
        }
        // Returns {content x, content y, content width}: 7 pixels in from the left, HEADING_H +
        // GAP = 19 below the top whether or not there is a heading, and 12 narrower, which leaves
        // 5 on the right. Example: a card at x 100, y 50, w 200 yields {107, 69, 188}.
        return new int[]{x + 7, y + HEADING_H + GAP, w - 12};
    }

    /**
     * A framed button that runs {@code action} when clicked.
     */
    private void button(final GuiGraphics g, final int x, final int y, final int w, final int h,
                        final String label, final int colour, final boolean fill, final Runnable action)
    {
        // The fill is a 24% wash, and the label starts (h - 8) / 2 from the top, so on a 15-pixel
        // button it sits 3 pixels down.
        if (fill)
            g.fill(x, y, x + w, y + h, alpha(colour, 0.24f));
        outline(g, x, y, w, h, colour);
        textCentre(g, label, x + w / 2, y + (h - 8) / 2, colour);
        // The hit covers exactly the painted frame; because hits are searched last-first, a button
        // drawn after an overlapping region wins the click.
        this.hits.add(new Hit(x, y, w, h, action));
    }

    /** A segmented control; returns the row's height. */
    private int seg(final GuiGraphics g, final int x, final int y, final int w,
                    final String[] labels, final int selected, final IntConsumer action)
    {
        // Integer division gives every segment the same width, and any remainder pixels stay
        // unused on the right. Example: w 182 with 3 labels gives segments of 60, spanning 180.
        final int seg = w / labels.length;
        for (int i = 0; i < labels.length; i++)
        {
            final int sx = x + i * seg;
            final boolean on = i == selected;
            if (on)
                g.fill(sx, y, sx + seg, y + SEG_H, alpha(WIRE, 0.26f));
            outline(g, sx, y, seg, SEG_H, on ? 0xFF3D4855 : HAIR);
            textCentre(g, labels[i], sx + seg / 2, y + 4,
                    on ? TEXT : FAINT);

            final int chosen = i;
            // chosen copies the loop index into a final local for the lambda; the consumer gets
            // the segment index, which callers map back through their own enum arrays.
            this.hits.add(new Hit(sx, y, seg, SEG_H, () -> action.accept(chosen)));
        }
        return SEG_H;
    }

    /** A - value + stepper; returns the row's height. */
    private int stepper(final GuiGraphics g, final int x, final int y, final int w,
                        final String label, final String value,
                        final Runnable down, final Runnable up)
    {
        text(g, label, x, y + 4, MUTED);

        // Right-anchored layout: minus at w - 60 (17 wide), the value field at w - 43 (26 wide)
        // and plus at w - 17 (17 wide), so the three boxes abut and end exactly at x + w; the
        // label must fit in the w - 60 pixels to their left.
        final int minus = x + w - 60;
        outline(g, minus, y, 17, SEG_H, HAIR);
        textCentre(g, "-", minus + 9, y + 4, MUTED);
        // The callbacks take no value; each caller computes the new value from the snapshot inside
        // its own lambda.
        this.hits.add(new Hit(minus, y, 17, SEG_H, down));

        final int field = x + w - 43;
        outline(g, field, y, 26, SEG_H, 0xFF3D4855);
        textCentre(g, value, field + 13, y + 4, TEXT);

        final int plus = x + w - 17;
        outline(g, plus, y, 17, SEG_H, HAIR);
        textCentre(g, "+", plus + 9, y + 4, MUTED);
        this.hits.add(new Hit(plus, y, 17, SEG_H, up));

        return SEG_H;
    }

    /** A labelled slider; returns the row's height. */
    private int slider(final GuiGraphics g, final int x, final int y, final int w,
                       final String label, final String value,
                       final float fraction, final DoubleConsumer action)
    {
        text(g, label, x, y, MUTED);
        textRight(g, value, x + w, y, TEXT);

        // The track sits one pixel below the label row; fraction is not clamped here, so the fill
        // and knob follow whatever the caller passes.
        final int track = y + HEADING_H + 1;
        g.fill(x, track, x + w, track + 3, SUNKEN);
        g.fill(x, track, x + (int) (w * fraction), track + 3, WIRE);
        final int knob = x + (int) (w * fraction);
        g.fill(knob - 1, track - 2, knob + 2, track + 5, TEXT);

        // The hit spans the full track width and is HEADING_H tall, starting 4 pixels above the
        // track. A click maps lastClickX to a fraction clamped to [0, 1]: with x 100 and w 200, a
        // click at 150 gives 0.25.
        this.hits.add(new Hit(x, track - 4, w, HEADING_H, () ->
                action.accept(Math.max(0, Math.min(1, (lastClickX - x) / (double) w)))));
        // The row height is BASE + HEADING_H + 5 = 20 pixels, which covers the label, track and
        // knob.
        return BASE + HEADING_H + 5;
    }

    /* ===================================================================== */
    /* sentences                                                             */

    /**
     * A clip-id sequence as a sentence: one chip per word, wrapped to the
     * width. Returns the height used.
     */
    private int sentence(final GuiGraphics g, final int x, final int y, final int w,
                         final List<String> words)
    {
        return sentence(g, x, y, w, words, -1);
    }

    /**
     * @param playhead clip index to brighten; -1 for none
     */
    private int sentence(final GuiGraphics g, final int x, final int y, final int w,
                         final List<String> words, final int playhead)
    {
        int cx = x;
        int cy = y;
        for (int i = 0; i < words.size(); i++)
        {
            // Clip ids are shown with underscores as spaces and in upper case; the ids in words
            // are left as they are.
            final String word = words.get(i).replace('_', ' ').toUpperCase(Locale.ROOT);
            final int ww = textW(word) + 10;

            // Wraps before placing a chip that would cross the right edge; each new row is WORD_H
            // + 4 = 17 pixels lower.
            if (cx + ww > x + w)
            {
                cx = x;
                cy += WORD_H + 4;
            }

            // Only the opening clip is tinted by severity, taken from its raw id; every other word
            // uses TEAL.
            final int tint = i == 0 ? severityTint(words.get(0)) : TEAL;
            final boolean past = playhead >= 0 && i < playhead;
            final boolean here = i == playhead;

            // Three looks: the word at the playhead gets a 42% wash and a full rim, words before
            // it fade to 5% and 16%, and words still to come get 16% and 55%. With playhead -1
            // every word is drawn as still to come.
            g.fill(cx, cy, cx + ww, cy + WORD_H,
                    alpha(tint, here ? 0.42f : (past ? 0.05f : 0.16f)));
            outline(g, cx, cy, ww, WORD_H, alpha(tint, here ? 1f : (past ? 0.16f : 0.55f)));
            text(g, word, cx + 5, cy + (WORD_H - 8) / 2 + 1,
                    here ? TEXT : (past ? alpha(tint, 0.8f) : tint));

            // A short connector dash goes to the right of the chip when another word follows and
            // at least 6 pixels remain on this row.
            if (i < words.size() - 1 && cx + ww + 6 <= x + w)
                g.fill(cx + ww + 1, cy + WORD_H / 2, cx + ww + 4, cy + WORD_H / 2 + 1, FAINT);
            cx += ww + 5;
        }
        // Height is the last row's bottom minus the start: one row gives 13, two rows give 13 + 17
        // = 30. An empty list still reports 13.
        return cy + WORD_H - y;
    }

    /** How a clip is tinted, from the severity it opens with. */
    private static int severityTint(final String opener)
    {
        // Matched on the clip id that opens the sentence; any other opener gets the default tint.
        return switch (opener)
        {
            case "alert" -> 0xFFCF5C4A;
            case "warning" -> 0xFFD9A441;
            case "caution" -> 0xFF5AA9D6;
            default -> TEAL;
        };
    }

    private static int tintOf(final AlarmSeverity severity)
    {
        // Exhaustive switch over AlarmSeverity with no default, so a new constant will not compile
        // until it is given a tint here.
        return switch (severity)
        {
            case CRITICAL -> 0xFFCF5C4A;
            case WARNING -> 0xFFD9A441;
            case NOTICE -> 0xFF5AA9D6;
            case NORMAL -> 0xFF5FBF7F;
        };
    }

    /** A small severity dot. */
    private void severityDot(final GuiGraphics g, final int x, final int y, final AlarmSeverity severity)
    {
        final int tint = tintOf(severity);
        // A 5x5 square with a translucent 3x7 bar through its middle, which softens the square's
        // outline.
        g.fill(x, y, x + 5, y + 5, tint);
        g.fill(x + 1, y - 1, x + 4, y + 6, alpha(tint, 0.45f));
    }

    private static String fmt(final float v)
    {
        // Three formats: a magnitude of 10,000 or more as thousands with one decimal (12345 gives
        // "12.3k"); a value within 0.05 of a whole number as that integer (4.98 gives "5");
        // anything else with one decimal (3.14 gives "3.1"). Locale.ROOT keeps the decimal point a
        // dot.
        if (Math.abs(v) >= 10_000)
            return String.format(Locale.ROOT, "%.1fk", v / 1000f);
        if (Math.abs(v - Math.round(v)) < 0.05f)
            return String.valueOf(Math.round(v));
        return String.format(Locale.ROOT, "%.1f", v);
    }

    /* ===================================================================== */
    /* rendering                                                             */

    @Override
    public void renderBackground(final GuiGraphics g, final int mx, final int my, final float partial)
    {
        // render() draws its own dimmed backdrop
    }

    @Override
    public void render(final GuiGraphics g, final int mx, final int my, final float partial)
    {
        // Dims the whole window first, because renderBackground is overridden to draw nothing.
        g.fill(0, 0, this.width, this.height, 0xB8000000);
        // Hits are rebuilt from scratch each frame so they always match what is on screen; clicks
        // are tested against the last frame drawn.
        this.hits.clear();

        final int x = this.left;
        final int y = this.top;
        g.fill(x, y, x + this.panelWidth, y + this.panelHeight, SUNKEN);
        outline(g, x, y, this.panelWidth, this.panelHeight, HAIR);

        drawChrome(g, x, y);

        // The body sits right of the rail and below the header, with GAP around it; on a 720 x 520
        // panel it is 673 wide and 450 tall.
        final int bodyX = x + RAIL_W + GAP;
        final int bodyY = y + HEADER_H + GAP;
        final int bodyW = this.panelWidth - RAIL_W - 2 * GAP - 1;
        final int bodyH = this.panelHeight - HEADER_H - FOOTER_H - 2 * GAP;

        // Any tab value above 3 falls through to the log.
        switch (this.tab)
        {
            case 0 -> drawLive(g, bodyX, bodyY, bodyW, bodyH);
            case 1 -> drawWatch(g, bodyX, bodyY, bodyW, bodyH);
            case 2 -> drawVoice(g, bodyX, bodyY, bodyW, bodyH);
            case 3 -> drawDevice(g, bodyX, bodyY, bodyW, bodyH);
            default -> drawLog(g, bodyX, bodyY, bodyW, bodyH);
        }

        // Called last, so anything the base class draws lands over the panel.
        super.render(g, mx, my, partial);
    }

    /**
     * The header, the rail, and the footer. The header says what state the
     * block is in and what it has to say, so the screen can be read without
     * looking at anything but the first line.
     */
    private void drawChrome(final GuiGraphics g, final int x, final int y)
    {
        /* ---- header ----------------------------------------------------- */
        g.fill(x + 1, y + 1, x + this.panelWidth - 1, y + HEADER_H, 0xFF1A1F26);
        g.fill(x + 1, y + HEADER_H - 1, x + this.panelWidth - 1, y + HEADER_H, HAIR);

        text(g, "Announcement Computer", x + PAD, y + 7, TEXT);
        text(g, this.snapshot.subs().size() + " announced \u00b7 "
                        + this.snapshot.catalog().size() + " in reach", x + PAD, y + 7 + HEADING_H,
                FAINT);

        /* ---- the right of the header: live state ------------------------ */
        int rx = x + this.panelWidth - PAD;
        final PaSettings settings = this.snapshot.settings();
        final boolean powered = this.snapshot.powered();

        // The right-hand header items are placed right to left: rx starts at the inner right edge
        // and each item subtracts its width before it is drawn, so the adopt button, drawn first,
        // is rightmost.
        if (this.snapshot.importable() > 0)
        {
            final String b = "Adopt " + this.snapshot.importable() + " existing";
            final int w = chipW(b) + 8;
            rx -= w;
            button(g, rx, y + 8, w, CHIP_ROW, b, 0xFF5FBF7F, true,
                    () -> this.send(PaActionPacket.of(this.snapshot.pos(), "adopt_all")));
            rx -= GAP;
        }

        final PaSnapshot.Voice voice = this.snapshot.voice();
        // The first matching condition wins, in this order: no power, speaking, starved, held,
        // muted, idle. The colour array below repeats the same order so the chip colour matches
        // the word.
        final String state = !powered ? "NO POWER"
                : this.snapshot.speaking() ? "SPEAKING"
                : voice.starved() ? "LOW POWER"
                : voice.held() ? "HELD"
                : settings.muted() ? "MUTED" : "IDLE";
        final String[] status = {state,
                this.snapshot.queued() + " queued",
                this.snapshot.ratedDraw() + " FE/t"};
        // Parallel to status: index 0 colours the state, index 1 the queue count (highlighted only
        // when something is queued), and index 2 the rated draw.
        final int[] colours = {!powered ? 0xFFCF5C4A
                : this.snapshot.speaking() ? 0xFF5FBF7F
                : voice.starved() ? 0xFFCF5C4A
                : (voice.held() || settings.muted()) ? 0xFFD9A441 : MUTED,
                this.snapshot.queued() > 0 ? 0xFF5AA9D6 : FAINT,
                powered ? MUTED : 0xFFCF5C4A};

        // The status chips also go right to left, so the state chip is the rightmost of the three,
        // with 4 pixels between chips. Only the state chip is filled, and only while speaking or
        // unpowered.
        for (int i = 0; i < status.length; i++)
        {
            rx -= chipW(status[i]);
            chip(g, rx, y + 9, status[i], colours[i],
                    i == 0 && (this.snapshot.speaking() || !powered));
            rx -= 4;
        }

        /* ---- the rail --------------------------------------------------- */
        final int railH = this.panelHeight - HEADER_H - FOOTER_H;
        g.fill(x + RAIL_W, y + HEADER_H, x + RAIL_W + 1, y + HEADER_H + railH, HAIR);

        // Tab height is the rail height split five ways and held between 20 and 30. At the minimum
        // panel height of 300 the rail is 246 and (246 - 8) / 5 = 47, so once init has run every
        // tab is 30 tall.
        final int tabH = Math.max(20, Math.min(30, (railH - 2 * BASE) / TABS.length));
        for (int i = 0; i < TABS.length; i++)
        {
            final int ty = y + HEADER_H + BASE + i * tabH;
            final boolean active = i == this.tab;
            if (active)
                g.fill(x + 1, ty + 2, x + 3, ty + tabH - 2, WIRE);

            // Only the first two letters of each tab name are drawn in the 30-pixel rail.
            textCentre(g, TABS[i].substring(0, 2), x + 1 + RAIL_W / 2, ty + (tabH - 8) / 2,
                    active ? TEXT : FAINT);
            final int tab = i;
            // A rail click switches tab and puts the WATCH list back at its top.
            this.hits.add(new Hit(x + 1, ty, RAIL_W, tabH, () ->
            {
                this.tab = tab;
                this.scroll = 0;
            }));
        }

        /* ---- footer ----------------------------------------------------- */
        final int fy = y + this.panelHeight - FOOTER_H;
        g.fill(x + 1, fy, x + this.panelWidth - 1, y + this.panelHeight - 1, 0xFF1A1F26);
        g.fill(x + 1, fy, x + this.panelWidth - 1, fy + 1, HAIR);

        // The footer buttons are laid right to left as well: Silence ends at the inner right edge,
        // and Test Say, 62 wide, sits 4 pixels to its left.
        int bx = x + this.panelWidth - PAD;
        bx -= 60;
        button(g, bx, fy + 5, 60, CHIP_ROW, "Silence", 0xFFD9A441, false, () ->
                send(PaActionPacket.of(this.snapshot.pos(), "silence")));
        bx -= 66;
        button(g, bx, fy + 5, 62, CHIP_ROW, "Test Say", 0xFF5AA9D6, false, this::testSay);

        text(g, statusLine(), x + PAD, fy + 8, MUTED);
    }

    /**
     * The footer's left holds one sentence about what the block is doing, or
     * why nothing is happening.
     */
    private String statusLine()
    {
        // The checks run in priority order, so the footer names the most basic condition first;
        // each later check only runs when the earlier ones did not match.
        if (!this.snapshot.powered())
            return "No power. Wire the terminal on the back, then it will listen and speak.";
        if (this.snapshot.speaking())
            return "Speaking now";
        if (this.snapshot.voice().starved())
            return "Holding " + this.snapshot.queued() + ": the buffer cannot cover a whole sentence.";
        if (this.snapshot.voice().held())
            return "Muted, holding " + this.snapshot.queued() + ". Unmute and it says them.";
        // Said only when the block is on a circuit that has no speakers; when circuitSize is 0
        // this branch is skipped.
        if (this.snapshot.speakers().isEmpty() && this.snapshot.circuitSize() > 0)
            return "No speakers wired. Heard within " + this.snapshot.settings().hearingRange()
                    + " blocks of this block only.";
        if (this.snapshot.catalog().isEmpty())
            return "Nothing in reach. It reads displays and alarms, not machines directly.";
        if (this.snapshot.subs().isEmpty())
            return this.snapshot.importable() > 0
                    ? "Nothing announced yet. " + this.snapshot.importable()
                        + " alarms are already set up and can be adopted."
                    : "Nothing announced yet. Open WATCH and pick something.";
        // The count of announced topics out of reach is added only when it is above zero.
        final int blind = this.snapshot.unreadable();
        return blind > 0 ? "Idle. " + this.snapshot.subs().size() + " announced, "
                + blind + " out of reach."
                : "Idle. " + this.snapshot.subs().size() + " announced.";
    }

    /**
     * Asks the block to say the selected topic if it is announced; otherwise
     * plays a fixed test phrase locally.
     */
    private void testSay()
    {
        // With no selection, or with a selected row that has no subscription, a fixed phrase plays
        // on this client only; otherwise the server is asked to say that topic.
        final PaSnapshot.Row row = selectedRow();
        if (row == null || this.snapshot.subFor(row.key()) == null)
        {
            PaVoicePlayer.previewLocally(List.of("attention", "report", "no_faults"),
                    this.snapshot.pos());
        }
        else send(PaActionPacket.of(this.snapshot.pos(), "test",
                row.key()));
    }

    private PaSnapshot.Row selectedRow()
    {
        // An empty key returns null without a catalogue lookup.
        return this.selectedKey.isEmpty() ? null : this.snapshot.rowFor(this.selectedKey);
    }

    /** Open the tree down to a row, and scroll to it. */
    private void reveal(final String key)
    {
        this.selectedKey = key;
        this.tab = 1;
        String cursor = key;
        // Climbs at most 8 parent links and opens each ancestor on the way; it also stops at a row
        // not in the catalogue or at one whose parent key is empty. The cap ends the walk even if
        // parent keys were to form a loop.
        for (int safety = 0; safety < 8; safety++)
        {
            final PaSnapshot.Row row = this.snapshot.rowFor(cursor);
            if (row == null || row.parentKey().isEmpty())
                break;
            cursor = row.parentKey();
            this.expanded.add(cursor);
        }

        final List<PaSnapshot.Row> rows = visibleRows();
        for (int i = 0; i < rows.size(); i++)
        {
            if (rows.get(i).key().equals(key))
            {
                // Puts the row third from the top where possible: a row at visible index 10 gives
                // scroll 8, and index 0 or 1 gives 0. This runs after the ancestors are opened,
                // because visibleRows depends on expanded.
                this.scroll = Math.max(0, i - 2);
                break;
            }
        }
    }

    /* ===================================================================== */
    /* LIVE                                                                  */

    /**
     * What the block is doing right now. The left column is the sentence being
     * spoken and the faults still standing; the right column is the queue and
     * everything announced.
     */
    private void drawLive(final GuiGraphics g, final int x, final int y, final int w, final int h)
    {
        // Two equal columns with GAP between them; at width 673 each column is 332 and the right
        // one starts 340 in.
        final int colW = (w - GAP) / 2;
        final int rx = x + colW + GAP;

        /* left: on air, then the outstanding faults */
        final int talkH = Math.max(104, Math.min(132, h / 3));
        // The on-air card takes a third of the body height, held to 104..132; at height 450 that
        // third is 150, capped to 132, and the outstanding card takes the rest.
        drawOnAir(g, x, y, colW, talkH);
        drawOutstanding(g, x, y + talkH + GAP, colW, h - talkH - GAP);

        /* right: the queue, then what is announced */
        final int watchH = Math.max(112, Math.min(150, h * 2 / 5));
        // The queue card takes two fifths of the body height, held to 112..150; at height 450 that
        // is 180, capped to 150.
        drawNextUp(g, rx, y, colW, watchH);
        drawAnnounced(g, rx, y + watchH + GAP, colW, h - watchH - GAP);
    }

    /** The on-air card: the sentence, with the word being spoken lit. */
    private void drawOnAir(final GuiGraphics g, final int x, final int y, final int w, final int h)
    {
        final int[] c = card(g, x, y, w, h, "ON AIR");
        final PaSnapshot.Voice voice = this.snapshot.voice();
        final AlarmSeverity severity = this.snapshot.severity();

        // Speaking needs both a non-empty sentence and the speaking flag; otherwise the card shows
        // idleWords with no playhead.
        final boolean speaking = !voice.onAir().isEmpty() && this.snapshot.speaking();
        // The severity chip is right-aligned in the content area, 2 pixels above the headline.
        chip(g, c[0] + c[2] - chipW(severity.name()), c[1] - 2, severity.name(),
                tintOf(severity), true);

        text(g, airHeadline(), c[0], c[1], speaking ? TEXT : MUTED);

        final List<String> words = speaking ? voice.onAir() : idleWords();
        final int rows = sentence(g, c[0], c[1] + WORD_H + 3, c[2], words,
                speaking ? voice.onAirWord() : -1);

        // The footnote goes below the sentence and is skipped when it would come within 10 pixels
        // of the card's inner bottom.
        final int foot = c[1] + WORD_H + 3 + rows + GAP;
        if (foot + 10 > y + h - 3)
            return;

        if (speaking)
        {
            // at is the 1-based word number, so a -1 playhead counts as the first word. remaining
            // allows 13 ticks per word not yet finished, the current one included: with 8 words
            // and playhead 2, at is 3 and (8 - 3 + 1) * 13 = 78 ticks, which secs shows as "3s".
            // Only the final word leaves under 20 ticks, hence "last word".
            final int at = Math.max(0, voice.onAirWord()) + 1;
            final int remaining = Math.max(0, (words.size() - at + 1) * 13);
            text(g, "word " + at + " of " + words.size()
                            + (remaining < 20 ? " \u00b7 last word"
                                : " \u00b7 " + secs(remaining) + " to go"), c[0], foot, FAINT);
        }
        else
        {
            text(g, this.snapshot.settings().muted()
                            ? "Muted, so nothing is being said out loud."
                            : "Nothing on air. This is what the selected topic would say.",
                    c[0], foot, FAINT);
        }
    }

    /**
     * Same priority order as the header state, except that speaking also needs a non-empty on-air
     * sentence; the held line picks singular or plural from the queue count.
     */
    private String airHeadline()
    {
        if (!this.snapshot.powered())
            return "Off. No power.";
        final PaSnapshot.Voice voice = this.snapshot.voice();
        if (!voice.onAir().isEmpty() && this.snapshot.speaking())
            return "Speaking now";
        if (voice.starved())
            return "Not enough power to say the next one";
        if (voice.held())
            return "Holding " + this.snapshot.queued()
                    + (this.snapshot.queued() == 1 ? " announcement" : " announcements");
        return this.snapshot.settings().muted() ? "Muted" : "Idle";
    }

    /** What the block would say for the selected topic, when it says nothing. */
    private List<String> idleWords()
    {
        // A bindable selection is previewed with its current subscription, which is null when the
        // row is not announced; anything else shows a fixed two-clip report.
        final PaSnapshot.Row row = selectedRow();
        if (row != null && row.bindable())
            return PaConsoleRequests.previewClips(row, this.snapshot.subFor(row.key()));
        return List.of("report", "no_faults");
    }

    /**
     * The queue: why it is held, if it is, and how long each waiting sentence
     * has waited.
     */
    private void drawNextUp(final GuiGraphics g, final int x, final int y, final int w, final int h)
    {
        final PaSnapshot.Voice voice = this.snapshot.voice();
        final int[] c = card(g, x, y, w, h,
                voice.queue().isEmpty() ? "NEXT UP" : "NEXT UP \u00b7 " + voice.queue().size());

        int row = c[1];
        final int bottom = y + h - BASE;

        // The banner appears when the voice is held or starved. Starved takes precedence, and
        // among held cases, loss of power is told apart from muting.
        if (voice.held() || voice.starved())
        {
            final String why = voice.starved()
                    ? "Waiting for FE. A sentence is paid for in full before it starts."
                    : !this.snapshot.powered() ? "No power. Held until the wire is live."
                    : "Muted. Held, not dropped: unmute and it says these.";
            g.fill(c[0], row - 2, c[0] + c[2], row + 20, alpha(0xFFD9A441, 0.12f));
            text(g, ellipsise(why, c[2] - 4), c[0] + 2, row + 4, 0xFFD9A441);
            // The banner is 22 pixels tall, starting 2 above row; the cursor moves 18 + GAP past
            // it.
            row += 18 + GAP;
        }

        if (voice.queue().isEmpty())
        {
            text(g, "Nothing waiting.", c[0], row, FAINT);
            row += WORD_H;
            // The report button is drawn only when its full height still fits above the card
            // bottom.
            if (voice.onDemand() > 0)
            {
                text(g, voice.onDemand() + " topics answer only when asked.", c[0], row, 0xFF5AA9D6);
                row += HEADING_H;
            }
            if (row + CHIP_ROW <= bottom)
                button(g, c[0], row + 2, Math.min(96, c[2]), CHIP_ROW, "Read report now",
                        0xFF5AA9D6, false, () -> send(PaActionPacket.of(this.snapshot.pos(), "ask")));
            return;
        }

        // Each queued sentence takes a 20-pixel row; when the next one would cross bottom, the
        // rest are summarised as a count.
        for (int i = 0; i < voice.queue().size(); i++)
        {
            if (row + 20 > bottom)
            {
                text(g, "+" + (voice.queue().size() - i) + " more waiting", c[0], row, FAINT);
                break;
            }
            final PaSnapshot.Waiting w1 = voice.queue().get(i);

            // Even rows get a sunken stripe so alternate entries read apart.
            if (i % 2 == 0)
                g.fill(c[0] - 2, row - 2, c[0] + c[2] + 2, row + 18, SUNKEN);

            severityDot(g, c[0], row + 5, w1.severity());
            // Position numbers are right-aligned to end 22 pixels in, after the severity dot; the
            // first entry is drawn brightest.
            textRight(g, String.valueOf(i + 1), c[0] + 22, row + 3,
                    i == 0 ? TEXT : FAINT);

            // Words are joined with spaces and shown with underscores as spaces; 66 pixels are
            // held back for the number column and the wait time.
            text(g, ellipsise(String.join(" ", w1.words()).replace('_', ' '), c[2] - 66),
                    c[0] + 26, row + 3, i == 0 ? TEXT : MUTED);
            textRight(g, secs(w1.waitedTicks()), c[0] + c[2], row + 3, FAINT);

            row += 20;
        }
    }

    /** Announced topics that are currently tripped. */
    private void drawOutstanding(final GuiGraphics g, final int x, final int y, final int w, final int h)
    {
        // Only tripped subscriptions are listed, in the snapshot's order.
        final List<PaSnapshot.Sub> trips = new ArrayList<>();
        for (final PaSnapshot.Sub sub : this.snapshot.subs())
            if (sub.tripped())
                trips.add(sub);

        final int[] c = card(g, x, y, w, h,
                trips.isEmpty() ? "OUTSTANDING" : "OUTSTANDING \u00b7 " + trips.size());

        int row = c[1];
        if (trips.isEmpty())
        {
            text(g, "No faults.", c[0], row + 3, 0xFF5FBF7F);
            return;
        }

        final int bottom = y + h - BASE;
        for (int i = 0; i < trips.size(); i++)
        {
            if (row + TOPIC_H > bottom)
            {
                text(g, "+" + (trips.size() - i) + " more", c[0] + 12, row + 2, FAINT);
                break;
            }
            final PaSnapshot.Sub sub = trips.get(i);
            final PaSnapshot.Row leaf = this.snapshot.rowFor(sub.key());

            // Severity is looked up by its stored name; each entry is TOPIC_H tall.
            severityDot(g, c[0] + 2, row + 5, AlarmSeverity.byName(sub.severity()));

            // When the topic is not in the catalogue, its raw key is shown as the title, and no
            // subtitle or value is drawn.
            text(g, ellipsise(leaf == null ? sub.key() : leaf.title(), c[2] - 60),
                    c[0] + 12, row + 2, i == 0 ? TEXT : MUTED);
            if (leaf != null)
            {
                text(g, ellipsise(leaf.subtitle(), c[2] - 60), c[0] + 12, row + 11,
                        FAINT);
                textRight(g, fmt(leaf.value()), c[0] + c[2], row + 6, TEXT);
            }
            // A click switches to WATCH with the topic opened, selected and scrolled into view.
            this.hits.add(new Hit(c[0], row, c[2], TOPIC_H, () -> reveal(sub.key())));
            row += TOPIC_H;
        }
    }

    /**
     * Every announced topic with its live value and discipline tag. Clicking
     * the tag turns the topic on or off; a topic that is out of reach can be
     * dropped from here.
     */
    private void drawAnnounced(final GuiGraphics g, final int x, final int y, final int w, final int h)
    {
        final List<PaSnapshot.Sub> subs = this.snapshot.subs();
        final int[] c = card(g, x, y, w, h, subs.isEmpty() ? "ANNOUNCED" : "ANNOUNCED \u00b7 " + subs.size());

        // With nothing announced, the card only explains how to start, and points at the header's
        // adopt button when existing alarms can be adopted.
        if (subs.isEmpty())
        {
            text(g, "Nothing announced yet.", c[0], c[1], FAINT);
            if (this.snapshot.importable() > 0)
            {
                text(g, this.snapshot.importable() + " alarms already exist nearby:",
                        c[0], c[1] + HEADING_H, FAINT);
                text(g, "press Adopt in the header.", c[0], c[1] + 20, FAINT);
            }
            else text(g, "Open WATCH and pick something.", c[0], c[1] + HEADING_H, FAINT);
            return;
        }

        int row = c[1];
        final int bottom = y + h - BASE;
        for (int i = 0; i < subs.size(); i++)
        {
            // Rows are WORD_H + 4 = 17 pixels tall; rows that do not fit collapse into a count.
            if (row + WORD_H + 4 > bottom)
            {
                text(g, "+" + (subs.size() - i) + " more", c[0] + 12, row + 2, FAINT);
                break;
            }
            final PaSnapshot.Sub sub = subs.get(i);
            final PaSnapshot.Row leaf = this.snapshot.rowFor(sub.key());

            if (i % 2 == 0)
                g.fill(c[0] - 2, row - 1, c[0] + c[2] + 2, row + WORD_H + 2, SUNKEN);

            // A topic that is not tripped shows the NORMAL dot whatever severity it is set to.
            severityDot(g, c[0] + 1, row + 4, sub.tripped()
                    ? AlarmSeverity.byName(sub.severity()) : AlarmSeverity.NORMAL);

            // The discipline tag is right-aligned with 4 pixels of padding; modeW also sizes the
            // title, places the value column and sets the width of the tag's hit region.
            final String mode = PaConsoleRequests.disciplineTag(sub);
            final int modeW = textW(mode) + 4;
            text(g, mode, c[0] + c[2] - modeW, row + 3,
                    sub.enabled() ? disciplineTint(sub) : FAINT);

            // The title gets the content width less the tag, the value column and the dot offset.
            // A topic no longer in the catalogue shows its key in the error tint, unless it is
            // disabled.
            text(g, ellipsise(leaf == null ? sub.key() : leaf.title(), c[2] - modeW - 42 - 14),
                    c[0] + 10, row + 3,
                    !sub.enabled() ? FAINT : (leaf == null ? 0xFFCF5C4A : MUTED));

            if (leaf != null)
            {
                // Shows "--" when the row lacks the value flag.
                final String val = leaf.has(ROW_HAS_VALUE) ? fmt(leaf.value()) : "--";
                textRight(g, val, c[0] + c[2] - modeW - 6, row + 3, sub.enabled() ? TEXT : FAINT);

                // This hit covers the row left of the tag; for a topic still in the catalogue, a
                // click reveals it in WATCH.
                this.hits.add(new Hit(c[0], row - 1, c[2] - modeW - 2, WORD_H + 4,
                        () -> reveal(sub.key())));
            }
            else
            {
                // For a topic not in the catalogue, the value column reads "drop", and the same
                // region sends unsubscribe for that key.
                textRight(g, "drop", c[0] + c[2] - modeW - 6, row + 3, 0xFFCF5C4A);
                this.hits.add(new Hit(c[0], row - 1, c[2] - modeW - 2, WORD_H + 4, () ->
                        send(PaActionPacket.of(this.snapshot.pos(), "unsubscribe",
                                sub.key()))));
            }

            // The tag's hit toggles enabled, sending 0 or 1 from the Sub captured when this row
            // was drawn.
            this.hits.add(new Hit(c[0] + c[2] - modeW - 2, row - 1, modeW + 4, WORD_H + 4, () ->
                    send(PaActionPacket.of(this.snapshot.pos(), "enabled", sub.key(),
                            sub.enabled() ? 0f : 1f))));
            row += WORD_H + 4;
        }
    }

    private static int disciplineTint(final PaSnapshot.Sub sub)
    {
        // The tint is picked by the tag text: "RPT" and "ASK" each have their own, and every other
        // tag gets the third.
        return switch (PaConsoleRequests.disciplineTag(sub))
        {
            case "RPT" -> 0xFF5AA9D6;
            case "ASK" -> MUTED;
            default -> 0xFF5FBF7F;
        };
    }

    /** Ticks as a spoken length, so the queue reads as a time rather than a count. */
    private static String secs(final int ticks)
    {
        // Assumes 20 ticks per second and truncates: 19 ticks reads "now", 65 ticks "3s", and 1500
        // ticks is 75 s, which reads "1m15s".
        if (ticks < 20)
            return "now";
        final int s = ticks / 20;
        return s < 60 ? s + "s" : (s / 60) + "m" + (s % 60) + "s";
    }

    /* ===================================================================== */
    /* WATCH                                                                 */

    private void drawWatch(final GuiGraphics g, final int x, final int y, final int w, final int h)
    {
        // The detail column takes two fifths of the body width, held to 196..250; at width 673
        // that is 269, capped to 250, which leaves the tree 415.
        final int detailW = Math.max(196, Math.min(250, w * 2 / 5));
        final int treeW = w - GAP - detailW;
        drawTree(g, x, y, treeW, h);
        drawDetail(g, x + treeW + GAP, y, detailW, h);
    }

    /**
     * Flattens the catalogue into the rows currently on show, in catalogue order.
     */
    private List<PaSnapshot.Row> visibleRows()
    {
        final List<PaSnapshot.Row> out = new ArrayList<>();
        final Set<String> passed = new HashSet<>();

        // Single pass, so it relies on the catalogue listing each parent before its children:
        // passed holds the keys of rows that are both shown and expanded, and a child appears only
        // if its parent is already in it.
        for (final PaSnapshot.Row row : this.snapshot.catalog())
        {
            // Roots always show, whether open or not.
            if (row.depth() == 0)
            {
                out.add(row);
                if (this.expanded.contains(row.key()))
                    passed.add(row.key());
                continue;
            }
            // A row under a collapsed or hidden parent is skipped, and because it never enters
            // passed, its whole subtree is skipped with it.
            if (!passed.contains(row.parentKey()))
                continue;

            out.add(row);
            if (this.expanded.contains(row.key()))
                passed.add(row.key());
        }
        return out;
    }

    /** The number of announced topics anywhere under a row. */
    private int watchedUnder(final PaSnapshot.Row parent)
    {
        // Same parent-before-child pass as visibleRows, but ignoring expansion: reach grows with
        // every descendant found, and only bindable descendants that have a subscription are
        // counted.
        final Set<String> reach = new HashSet<>();
        reach.add(parent.key());
        int n = 0;
        for (final PaSnapshot.Row row : this.snapshot.catalog())
        {
            if (!reach.contains(row.parentKey()))
                continue;
            reach.add(row.key());
            if (row.bindable() && this.snapshot.subFor(row.key()) != null)
                n++;
        }
        return n;
    }

    /**
     * The catalogue tree: targets, their groups and their readings, as far as
     * the player has opened them, from the scroll position down.
     */
    private void drawTree(final GuiGraphics g, final int x, final int y, final int w, final int h)
    {
        final int[] c = card(g, x, y, w, h, "WHAT IS AROUND IT");
        final List<PaSnapshot.Row> rows = visibleRows();

        if (rows.isEmpty())
        {
            text(g, "No displays or alarms in reach.", c[0], c[1], FAINT);
            text(g, "This block reads what your screens", c[0], c[1] + 14, FAINT);
            text(g, "already show, and what your alarms", c[0], c[1] + 23, FAINT);
            text(g, "already decided. Put one in range,", c[0], c[1] + 32, FAINT);
            text(g, "or run a cable to one.", c[0], c[1] + 41, FAINT);
            return;
        }

        final int bottom = y + h - BASE;
        // Clamps scroll so at least three rows stay in view: 10 visible rows allow scroll 0..7,
        // and fewer than four rows force 0. This also caps the increments that mouseScrolled
        // makes.
        this.scroll = Math.max(0, Math.min(this.scroll, Math.max(0, rows.size() - 3)));

        int row = c[1];
        for (int i = this.scroll; i < rows.size(); i++)
        {
            final PaSnapshot.Row r = rows.get(i);
            // Exhaustive over the three row kinds; tree rows are 26, 20 or 22 pixels tall.
            final int rh = switch (r.rowKind())
            {
                case TARGET -> TARGET_H;
                case GROUP -> GROUP_H;
                case TOPIC -> TOPIC_H;
            };
            // Stops at the first row that would cross the bottom, so a row is never drawn cut off.
            if (row + rh > bottom)
                break;

            drawTreeRow(g, c[0], row, c[2], rh, r);
            row += rh;
        }

        // A small up arrow in the heading band shows that rows are scrolled out above.
        if (this.scroll > 0)
            textRight(g, "\u25b2", c[0] + c[2], c[1] - 10, FAINT);
    }

    /**
     * One tree row: disclosure, mark, name, its subtitle, the discipline tag
     * and the live value.
     */
    private void drawTreeRow(final GuiGraphics g, final int x, final int y, final int w, final int h,
                             final PaSnapshot.Row row)
    {
        final boolean selected = row.key().equals(this.selectedKey);
        final boolean open = this.expanded.contains(row.key());
        // Targets and groups are branches; only topics are leaves.
        final boolean branch = row.rowKind() != PaCatalog.RowKind.TOPIC;

        // Indented 11 pixels per depth level.
        final int ix = x + row.depth() * INDENT;
        // A subscription is looked up only for bindable rows.
        final PaSnapshot.Sub sub = row.bindable() ? this.snapshot.subFor(row.key()) : null;

        if (selected)
        {
            g.fill(x - 2, y, x + w + 2, y + h - 1, alpha(WIRE, 0.16f));
            g.fill(x - 2, y, x - 1, y + h - 1, WIRE);
        }
        else if (row.rowKind() == PaCatalog.RowKind.TARGET)
            g.fill(x - 2, y, x + w + 2, y + h - 1, 0xFF232A33);

        /* disclosure */
        if (branch)
            text(g, open ? "\u25be" : "\u25b8", ix, y + (h - 8) / 2, MUTED);
        final int nameX = ix + (branch ? 9 : 10);

        /* alarm mark: inside a branch it flags a descendant in fault; on a leaf
         * it says whether that reading is currently in fault */
        final boolean bad = row.has(ROW_IN_FAULT);
        // On a branch, the fault flag only adds a dot after the disclosure arrow, and the name is
        // pushed 8 pixels right to clear it.
        if (branch)
        {
            if (bad)
                severityDot(g, ix + 10, y + h / 2 - 2, AlarmSeverity.WARNING);
        }
        else
        {
            // Leaf mark: a filled square when announced, tinted by whether it is in fault;
            // otherwise an outlined square, tinted when the display has its own alarm.
            final int mark = sub != null ? (bad ? 0xFFCF5C4A : 0xFF5FBF7F)
                    : (row.has(ROW_HAS_ALARM) ? 0xFFD9A441 : FAINT);
            if (sub != null)
                g.fill(ix + 1, y + h / 2 - 2, ix + 5 + 1, y + h / 2 + 3, mark);
            else
                outline(g, ix + 1, y + h / 2 - 2, 5, 5, mark);
        }

        // Rows that are not announced have no tag and reserve no width for one; otherwise the tag
        // takes its text width plus 6.
        final String tag = sub == null ? "" : PaConsoleRequests.disciplineTag(sub);
        final int tagW = tag.isEmpty() ? 0 : textW(tag) + 6;
        if (tagW > 0)
            text(g, tag, x + w - tagW, y + (h - 8) / 2, sub.enabled() ? disciplineTint(sub) : FAINT);

        /* name and subtitle, the live value off the right */
        final int nameW = w - row.depth() * INDENT - 22 - ((row.has(ROW_HAS_VALUE) ? 46 : 0) + tagW);
        // nameW above takes off the indent, 22 pixels for arrow and mark, 46 for a value column
        // when present, and the tag: at w 400 and depth 1, with a value and a 20-pixel tag, it is
        // 400 - 11 - 22 - 66 = 301. Selected rows and targets use the full text colour.
        final int ink = selected ? TEXT : (row.rowKind() == PaCatalog.RowKind.TARGET ? TEXT : MUTED);

        int name = nameX + (branch && bad ? 8 : 0);
        // Rows at least TOPIC_H tall, which covers TARGET (26) and TOPIC (22) rows, stack title
        // and subtitle; GROUP rows (20) put the title and a subtitle cut to 40 pixels on one line.
        if (h >= TOPIC_H)
        {
            text(g, ellipsise(row.title(), nameW), name, y + 3, ink);
            // The subtitle is tinted when the row is announced.
            text(g, ellipsise(row.subtitle(), nameW), name, y + 12, sub != null ? 0xFF5AA9D6 : FAINT);
        }
        else
        {
            text(g, ellipsise(row.title(), nameW - 40), name, y + (h - 8) / 2, ink);
            textRight(g, ellipsise(row.subtitle(), 40), x + w - 2, y + (h - 8) / 2, FAINT);
        }

        // The value sits left of the tag and is greyed when its subscription is disabled. A target
        // without a value instead shows how many topics beneath it are announced, or "cable" when
        // it carries the cable flag.
        if (row.has(ROW_HAS_VALUE))
            textRight(g, fmt(row.value()), x + w - 2 - tagW, y + (h - 8) / 2,
                    sub != null && !sub.enabled() ? FAINT : TEXT);
        else if (row.rowKind() == PaCatalog.RowKind.TARGET)
        {
            final int under = watchedUnder(row);
            if (under > 0)
                textRight(g, under + " on", x + w - 2, y + (h - 8) / 2, 0xFF5FBF7F);
            else if (row.has(ROW_HAS_CABLE))
                textRight(g, "cable", x + w - 2, y + (h - 8) / 2, 0xFF5AA9D6);
        }

        // The hit spans the full row plus the 2-pixel margins and stops one pixel short of the row
        // height.
        this.hits.add(new Hit(x - 2, y, w + 4, h - 1, () ->
        {
            this.selectedKey = row.key();
            // A click selects the row, and on a branch it also toggles expansion: remove returns
            // false when the key was absent, and the key is then added.
            if (branch && !this.expanded.remove(row.key()))
                this.expanded.add(row.key());
        }));
    }

    /**
     * The detail card for the selected row: a branch or a single reading.
     */
    private void drawDetail(final GuiGraphics g, final int x, final int y, final int w, final int h)
    {
        final PaSnapshot.Row row = selectedRow();
        if (row == null)
        {
            final int[] c = card(g, x, y, w, h, "WHAT TO SAY");
            text(g, "Nothing selected.", c[0], c[1], FAINT);
            text(g, "Open a display on the left and", c[0], c[1] + 16, FAINT);
            text(g, "pick one of its readings.", c[0], c[1] + 25, FAINT);
            return;
        }

        // Rows that are not bindable get branch totals and bulk buttons; bindable ones get the
        // per-topic editor.
        if (!row.bindable())
        {
            drawBranchDetail(g, x, y, w, h, row);
            return;
        }
        drawTopicDetail(g, x, y, w, h, row);
    }

    /**
     * A branch: how many readings are under it, and buttons that act on all of
     * them at once.
     */
    private void drawBranchDetail(final GuiGraphics g, final int x, final int y, final int w,
                                  final int h, final PaSnapshot.Row branch)
    {
        final int[] c = card(g, x, y, w, h, "WHAT TO SAY");
        text(g, ellipsise(branch.title(), c[2]), c[0], c[1], TEXT);
        text(g, ellipsise(branch.subtitle(), c[2]), c[0], c[1] + 10, FAINT);

        // Every bindable descendant, found with the same single pass as watchedUnder.
        final List<PaSnapshot.Row> members = topicsUnder(branch);
        int announced = 0;
        int alarmed = 0;
        for (final PaSnapshot.Row m : members)
        {
            if (m.has(ROW_HAS_ALARM))
                alarmed++;
            if (this.snapshot.subFor(m.key()) != null)
                announced++;
        }

        int row = c[1] + 26;
        text(g, members.size() + " readings under it", c[0], row, MUTED);
        row += HEADING_H;
        text(g, alarmed + " already have an alarm set", c[0], row, alarmed > 0 ? 0xFFD9A441 : FAINT);
        row += HEADING_H;
        text(g, announced + " announced by this block", c[0], row, announced > 0 ? 0xFF5FBF7F : FAINT);
        row += 18;

        /* each branch button sends one request per reading */
        if (alarmed > announced)
        {
            // Shown only while alarmed exceeds announced; the click sends one adopt per descendant
            // that has an alarm and no subscription yet.
            button(g, c[0], row, c[2], CHIP_ROW, "Adopt the " + (alarmed - announced) + " alarms set here",
                    0xFF5FBF7F, true, () ->
                    {
                        // members was captured when the button was drawn, but subFor reads
                        // whichever snapshot is current at the moment of the click.
                        for (final PaSnapshot.Row m : members)
                            if (m.has(ROW_HAS_ALARM) && this.snapshot.subFor(m.key()) == null)
                                send(PaActionPacket.of(this.snapshot.pos(), "adopt",
                                        m.key()));
                    });
            row += CHIP_ROW + 4;
        }
        // Each bulk button sends a separate packet per reading, so a branch with 12 unannounced
        // readings sends 12 subscribe requests in one click.
        if (announced < members.size())
        {
            button(g, c[0], row, c[2], CHIP_ROW, "Announce all " + members.size(), 0xFF5AA9D6, false, () ->
            {
                for (final PaSnapshot.Row m : members)
                    if (this.snapshot.subFor(m.key()) == null)
                        send(PaActionPacket.of(this.snapshot.pos(), "subscribe",
                                m.key()));
            });
            row += CHIP_ROW + 4;
        }
        if (announced > 0)
        {
            button(g, c[0], row, c[2], CHIP_ROW, "Stop announcing these", 0xFFCF5C4A, false, () ->
            {
                for (final PaSnapshot.Row m : members)
                    if (this.snapshot.subFor(m.key()) != null)
                        send(PaActionPacket.of(this.snapshot.pos(), "unsubscribe",
                                m.key()));
            });
            row += CHIP_ROW + 4;
        }
        row += BASE;
        text(g, "A voice is serial, so every extra", c[0], row, FAINT);
        text(g, "topic is time taken from another.", c[0], row + 9, FAINT);
    }

    /** The bindable leaves anywhere beneath a row. */
    private List<PaSnapshot.Row> topicsUnder(final PaSnapshot.Row parent)
    {
        // Every descendant joins reach whether bindable or not, so readings under groups are still
        // found.
        final Set<String> reach = new HashSet<>();
        reach.add(parent.key());
        final List<PaSnapshot.Row> out = new ArrayList<>();
        for (final PaSnapshot.Row row : this.snapshot.catalog())
        {
            if (!reach.contains(row.parentKey()))
                continue;
            reach.add(row.key());
            if (row.bindable())
                out.add(row);
        }
        return out;
    }

    private void drawTopicDetail(final GuiGraphics g, final int x, final int y, final int w,
                                 final int h, final PaSnapshot.Row row)
    {
        final PaSnapshot.Sub sub = this.snapshot.subFor(row.key());
        final boolean verdict = row.has(ROW_HAS_VERDICT);

        /* ---- the reading's own card -------------------------------------- */
        final int cardH = sub == null ? 96 : (verdict ? 128 : 160);
        // The card height depends on its content: 96 for the unannounced view, 128 for an
        // announced verdict row, which has no urgency chips, and 160 with the urgency chips.
        final int[] c = card(g, x, y, w, cardH, "WHAT TO SAY");

        text(g, ellipsise(row.title(), c[2] - 34), c[0], c[1], TEXT);
        text(g, ellipsise(row.subtitle(), c[2] - 34), c[0], c[1] + 10, FAINT);

        // An ON/OFF chip at top right toggles enabled, sending the opposite of the current state.
        if (sub != null)
        {
            final String state = sub.enabled() ? "ON" : "OFF";
            final int chipW = chipW(state);
            chip(g, c[0] + c[2] - chipW, c[1] - 1, state, sub.enabled() ? 0xFF5FBF7F : FAINT,
                    sub.enabled());
            this.hits.add(new Hit(c[0] + c[2] - chipW, c[1] - 1, chipW, CHIP_H,
                    () -> send(PaActionPacket.of(this.snapshot.pos(), "enabled",
                            row.key(), sub.enabled() ? 0f : 1f))));
        }

        if (sub == null)
        {
            // Unannounced rows: an alarm already set on a row without a verdict is offered for
            // adoption, and otherwise a plain subscribe, worded for verdict rows. Either way the
            // preview card fills the rest of the column with no subscription, and the editor below
            // is skipped.
            int row1 = c[1] + 24;
            // an alarm already set on the display can be adopted with its limit
            if (row.has(ROW_HAS_ALARM) && !verdict)
            {
                text(g, "An alarm is already set here.", c[0], row1, 0xFFD9A441);
                row1 += 10;
                text(g, "Announcing it keeps that limit,", c[0], row1, FAINT);
                text(g, "and follows it if you change it.", c[0], row1 + 9, FAINT);
                row1 += 22;
                button(g, c[0], row1, c[2], CHIP_ROW, "Announce it, keep that limit", 0xFF5FBF7F, true,
                        () -> send(PaActionPacket.of(this.snapshot.pos(), "adopt",
                                row.key())));
            }
            else
            {
                text(g, verdict ? "Voices what it has already decided."
                        : "Not announced.", c[0], row1, FAINT);
                row1 += 16;
                button(g, c[0], row1, c[2], CHIP_ROW, verdict ? "Announce its verdict"
                        : "Announce this", 0xFF5FBF7F, true,
                        () -> send(PaActionPacket.of(this.snapshot.pos(), "subscribe",
                                row.key())));
            }
            drawPreviewCard(g, x, y + cardH + GAP, w, h - cardH - GAP, row, null);
            return;
        }

        int cy = c[1] + 24;

        /* discipline: when the thing gets to speak */
        text(g, "Say it", c[0], cy, FAINT);
        cy += HEADING_H - 1;
        // Discipline labels come from the enum in declaration order; modeAt stays 0 if the stored
        // name matches none.
        final PaSubscription.Discipline[] modes = PaSubscription.Discipline.values();
        final String[] modeLabels = new String[modes.length];
        int modeAt = 0;
        for (int i = 0; i < modes.length; i++)
        {
            modeLabels[i] = modes[i].displayName();
            if (modes[i].getSerializedName().equals(sub.discipline()))
                modeAt = i;
        }
        // The index from seg maps back through the same array to the serialized name that is sent;
        // the + 3 spaces out the explanation line.
        cy += seg(g, c[0], cy, c[2], modeLabels, modeAt, i -> send(PaActionPacket.of(
                this.snapshot.pos(), "discipline", row.key(), modes[i].getSerializedName()))) + 3;

        // Exhaustive over the three disciplines.
        final String warning = switch (modes[modeAt])
        {
            case ON_EVENT -> "When it crosses, and when it clears.";
            case PERIODIC -> "Only in the timed report.";
            case ON_DEMAND -> "Only when you ask for a report.";
        };
        text(g, ellipsise(warning, c[2]), c[0], cy, FAINT);
        cy += 17;

        /* verbosity: how much it says */
        text(g, "How much", c[0], cy, FAINT);
        cy += HEADING_H - 1;
        final PaSubscription.Verbosity[] vs = PaSubscription.Verbosity.values();
        final String[] vLabels = new String[vs.length];
        // Verbosity falls back to index 1 when the stored name matches none.
        int vAt = 1;
        for (int i = 0; i < vs.length; i++)
        {
            vLabels[i] = vs[i].displayName();
            if (vs[i].getSerializedName().equals(sub.verbosity()))
                vAt = i;
        }
        cy += seg(g, c[0], cy, c[2], vLabels, vAt, i -> send(PaActionPacket.of(
                this.snapshot.pos(), "verbosity", row.key(), vs[i].getSerializedName()))) + 8;

        // Verdict rows skip urgency and the limit card.
        if (!verdict)
        {
            /* severity: the urgency the block attaches to the sentence */
            text(g, "Urgency", c[0], cy, FAINT);
            cy += HEADING_H - 1;
            int sx = c[0];
            for (final AlarmSeverity s : new AlarmSeverity[]{AlarmSeverity.NOTICE, AlarmSeverity.WARNING,
                    AlarmSeverity.CRITICAL})
            {
                // The label is the constant name with only its first letter upper case: CRITICAL
                // becomes "Critical".
                final String label = s.name().charAt(0) + s.name().substring(1).toLowerCase(Locale.ROOT);
                // A chip is filled when its serialized name equals the stored severity; clicking
                // it sends that name.
                final boolean on = s.getSerializedName().equals(sub.severity());
                final int colour = tintOf(s);
                final int cw = chip(g, sx, cy, label, colour, on);
                this.hits.add(new Hit(sx, cy, cw, CHIP_H, () -> send(PaActionPacket.of(
                        this.snapshot.pos(), "severity", row.key(), s.getSerializedName()))));
                sx += cw + 4;
            }
        }

        /* ---- the limit (set threshold only) ------------------------------ */
        int previewY = y + cardH + GAP;
        if (!verdict)
        {
            final int[] lc = card(g, x, previewY, w, 74, "LIMIT");
            int ly = lc[1];

            // A following subscription shows the limit set on the display and offers its own limit
            // instead, by sending follow with 0.
            if (sub.following())
            {
                text(g, "Set on the display: " + (sub.comparator().equals("below") ? "below " : "above ")
                                + row.type().formatValue(sub.threshold()), lc[0], ly, 0xFF5AA9D6);
                ly += HEADING_H + 1;
                text(g, "Change it there and this follows.", lc[0], ly, FAINT);
                ly += 14;
                button(g, lc[0], ly, lc[2], CHIP_ROW, "Use my own limit instead", MUTED, false,
                        () -> send(PaActionPacket.of(this.snapshot.pos(), "follow",
                                row.key(), 0f)));
            }
            else
            {
                // The step is 5% of the threshold's magnitude, but at least 1: threshold 200 gives
                // 10, threshold 8 gives 0.4 raised to 1, and threshold -40 gives 2.
                final float step = Math.max(1f, Math.abs(sub.threshold()) * 0.05f);

                // The threshold buttons send the current value minus or plus one step. In the
                // deadband stepper, with threshold 100 and deadband 5 the field shows 95 and the
                // step is 5; minus sends deadband 10, so 90 is shown next, and plus never sends
                // less than 0.
                ly += stepper(g, lc[0], ly, lc[2], "Announce above", fmt(sub.threshold()),
                        () -> send(PaActionPacket.of(this.snapshot.pos(), "threshold",
                                row.key(), sub.threshold() - step)),
                        () -> send(PaActionPacket.of(this.snapshot.pos(), "threshold",
                                row.key(), sub.threshold() + step))) + BASE;
                // the shown value is threshold - deadband, so "-" widens the deadband
                ly += stepper(g, lc[0], ly, lc[2], "Clear below", fmt(sub.threshold() - sub.deadband()),
                        () -> send(PaActionPacket.of(this.snapshot.pos(), "deadband",
                                row.key(), sub.deadband() + step)),
                        () -> send(PaActionPacket.of(this.snapshot.pos(), "deadband",
                                row.key(), Math.max(0f, sub.deadband() - step)))) + 3;
                text(g, row.has(ROW_HAS_ALARM)
                                ? "The display alerts here too."
                                : "A gap between the two stops it repeating.",
                        lc[0], ly, FAINT);
            }

            // The limit card is 74 tall, and the preview starts below it.
            previewY += 74 + GAP;
        }

        /* ---- the preview: the actual sentence ---------------------------- */
        drawPreviewCard(g, x, previewY, w, h - (previewY - y), row, sub);
    }

    /**
     * The sentence this reading will speak, with its length in spoken seconds.
     */
    private void drawPreviewCard(final GuiGraphics g, final int x, final int y,
                                 final int w, final int h,
                                 final PaSnapshot.Row row, final PaSnapshot.Sub sub)
    {
        // A card under 41 pixels tall is not drawn at all.
        if (h < 41)
            return;

        final int[] c = card(g, x, y, w, h, "IT WILL SAY");
        final List<String> clips = PaConsoleRequests.previewClips(row, sub);
        final int rows = sentence(g, c[0], c[1], c[2], clips);

        // The length estimate uses 13 ticks per clip and 20 ticks per second: 7 clips give 4.55 s,
        // shown as "about 5 seconds", and a single clip's 0.65 s is raised to 1.
        final double seconds = clips.size() * 13 / 20.0;
        text(g, "about " + Math.max(1, Math.round(seconds)) + " seconds", c[0],
                c[1] + rows + 6, FAINT);

        // Remove appears only for an announced row, and only when the button fits above the card
        // bottom.
        if (sub != null && c[1] + rows + 20 + CHIP_ROW <= y + h - 3)
            button(g, c[0], c[1] + rows + 18, 58, CHIP_ROW, "Remove", 0xFFCF5C4A,
                    false, () -> send(PaActionPacket.of(this.snapshot.pos(), "unsubscribe",
                            row.key())));
    }

    /* ===================================================================== */
    /* VOICE                                                                 */

    private void drawVoice(final GuiGraphics g, final int x, final int y, final int w, final int h)
    {
        final PaSettings s = this.snapshot.settings();
        final int colW = (w - GAP) / 2;

        /* left: what it sounds like */
        int[] c = card(g, x, y, colW, 112, "SOUND");
        int cy = c[1];
        // The volume fraction is taken straight from volume, and a click sends the clamped click
        // fraction itself as the new volume.
        cy += slider(g, c[0], cy, c[2], "Volume", Math.round(s.volume() * 100) + "%",
                s.volume(), v -> send(PaActionPacket.of(this.snapshot.pos(), "volume", "", (float) v)));
        // Pitch maps as fraction = pitch - 0.5, so the track spans pitch 0.5 to 1.5; a click at
        // 30% of the track sends 0.8.
        cy += slider(g, c[0], cy, c[2], "Pitch", String.format(Locale.ROOT, "%.2f", s.pitch()),
                (s.pitch() - 0.5f) / 1.0f, p -> send(PaActionPacket.of(this.snapshot.pos(), "pitch", "",
                        (float) (0.5 + p))));
        // The button below the two sliders toggles mute and is filled while muted.
        button(g, c[0], cy + 4, 66, CHIP_ROW, s.muted() ? "Unmute" : "Mute",
                s.muted() ? 0xFFD9A441 : MUTED, s.muted(),
                () -> send(PaActionPacket.of(this.snapshot.pos(), "mute", "", s.muted() ? 0f : 1f)));

        /* left lower: the scheduled report */
        c = card(g, x, y + 112 + GAP, colW, 122, "BULLETIN");
        cy = c[1];
        final boolean on = s.bulletinEnabled();
        text(g, on ? "Reads a report on a timer" : "No timed report", c[0], cy + 3,
                on ? MUTED : FAINT);
        // A right-aligned toggle, filled while the bulletin is on.
        button(g, c[0] + c[2] - 42, cy, 42, CHIP_ROW, on ? "On" : "Off", on ? 0xFF5FBF7F : FAINT,
                on, () -> send(PaActionPacket.of(this.snapshot.pos(), "bulletin_on",
                        "", on ? 0f : 1f)));
        cy += CHIP_ROW + 4;
        // The interval is shown in whole minutes by integer division by 1200 ticks, one minute at
        // 20 ticks a second: 3000 ticks shows "2 min". Each click sends the stored tick count plus
        // or minus 1200.
        cy += stepper(g, c[0], cy, c[2], "Every", (s.bulletinIntervalTicks() / 1200) + " min",
                () -> send(PaActionPacket.of(this.snapshot.pos(), "bulletin_every", "",
                        s.bulletinIntervalTicks() - 1200)),
                () -> send(PaActionPacket.of(this.snapshot.pos(), "bulletin_every", "",
                        s.bulletinIntervalTicks() + 1200))) + BASE;
        // The fact count is sent as the current count plus or minus one.
        cy += stepper(g, c[0], cy, c[2], "Facts per report", String.valueOf(s.bulletinFacts()),
                () -> send(PaActionPacket.of(this.snapshot.pos(), "bulletin_facts", "",
                        s.bulletinFacts() - 1)),
                () -> send(PaActionPacket.of(this.snapshot.pos(), "bulletin_facts", "",
                        s.bulletinFacts() + 1))) + BASE;
        text(g, "Detail", c[0], cy, FAINT);
        cy += HEADING_H - 1;
        final PaSubscription.Verbosity[] vs = PaSubscription.Verbosity.values();
        final String[] vLabels = new String[vs.length];
        // Bulletin detail is matched by enum identity and falls back to index 0 when nothing
        // matches.
        int vAt = 0;
        for (int i = 0; i < vs.length; i++)
        {
            vLabels[i] = vs[i].displayName();
            if (vs[i] == s.bulletinVerbosity())
                vAt = i;
        }
        seg(g, c[0], cy, c[2], vLabels, vAt, i -> send(PaActionPacket.of(this.snapshot.pos(),
                "bulletin_detail", "", vs[i].getSerializedName())));

        /* right: how the current topic will be said */
        final int rx = x + colW + GAP;
        c = card(g, rx, y, w - colW - GAP, h, "SAMPLE ANNOUNCEMENT");
        cy = c[1];
        final PaSnapshot.Row row = selectedRow();
        // The sample needs a bindable reading selected in WATCH.
        if (row == null || !row.bindable())
        {
            text(g, "Select a reading in WATCH.", c[0], cy, FAINT);
            return;
        }
        for (final PaSubscription.Verbosity v : vs)
        {
            text(g, "At " + v.displayName() + ":", c[0], cy, MUTED);
            // A subscription built locally for each verbosity, with every other field fixed, so
            // the samples differ only in verbosity.
            final PaSnapshot.Sub ghost = new PaSnapshot.Sub(row.key(), "on_event",
                    v.getSerializedName(), "warning", "above", 0f, 0f, true, false, false);
            final List<String> clips = PaConsoleRequests.previewClips(row, ghost);
            // Each sample takes a 12-pixel caption, then its wrapped sentence, then GAP.
            cy += 12 + sentence(g, c[0], cy + 12, c[2], clips) + GAP;
        }
        g.fill(c[0], cy, c[0] + c[2], cy + 1, HAIR);
        text(g, "Longer reports crowd out the next one.", c[0], cy + 6, FAINT);
        // The buttons sit BASE + CHIP_ROW below the divider, which leaves room for the note line
        // above them.
        button(g, c[0], cy + BASE + CHIP_ROW, 66, CHIP_ROW, "Hear it", 0xFF5FBF7F, false, this::testSay);
        // The Ask label adds the on-demand topic count when there is one.
        button(g, c[0] + 72, cy + BASE + CHIP_ROW, 88, CHIP_ROW,
                "Ask" + (this.snapshot.voice().onDemand() > 0 ? " (" + this.snapshot.voice().onDemand() + ")" : ""),
                this.snapshot.voice().onDemand() > 0 ? 0xFF5AA9D6 : MUTED, false,
                () -> send(PaActionPacket.of(this.snapshot.pos(), "ask")));
    }

    /* ===================================================================== */
    /* DEVICE                                                                */

    private void drawDevice(final GuiGraphics g, final int x, final int y, final int w, final int h)
    {
        final PaSettings s = this.snapshot.settings();
        final int colW = (w - GAP) / 2;

        /* left: reach */
        int[] c = card(g, x, y, colW, 92, "REACH");
        int cy = c[1];
        // Scan radius and hearing range each move by 4 per click, sent as the current value minus
        // or plus 4.
        cy += stepper(g, c[0], cy, c[2], "Reads within", String.valueOf(s.scanRadius()),
                () -> send(PaActionPacket.of(this.snapshot.pos(), "scan", "", s.scanRadius() - 4)),
                () -> send(PaActionPacket.of(this.snapshot.pos(), "scan", "", s.scanRadius() + 4))) + BASE;
        cy += stepper(g, c[0], cy, c[2], "Heard within", String.valueOf(s.hearingRange()),
                () -> send(PaActionPacket.of(this.snapshot.pos(), "hearing", "", s.hearingRange() - 4)),
                () -> send(PaActionPacket.of(this.snapshot.pos(), "hearing", "", s.hearingRange() + 4))) + BASE - 1;
        text(g, "Reading and hearing are separate.", c[0], cy, FAINT);
        text(g, "Heard within only covers this block.", c[0], cy + 9, FAINT);

        c = card(g, x, y + 92 + GAP, colW, 58, "WHO HEARS IT");
        // The audience segment index is found by enum identity and stays 0 if nothing matches.
        final PaSettings.Audience[] audiences = PaSettings.Audience.values();
        final String[] labels = new String[audiences.length];
        int at = 0;
        for (int i = 0; i < audiences.length; i++)
        {
            labels[i] = audiences[i].displayName();
            if (audiences[i] == s.audience())
                at = i;
        }
        // fy continues below the segmented row.
        int fy = c[1] + seg(g, c[0], c[1], c[2], labels, at, i ->
                send(PaActionPacket.of(this.snapshot.pos(), "audience", "",
                        audiences[i].getSerializedName())));
        fy += GAP;
        text(g, "Nearby means inside the hearing range.", c[0], fy, FAINT);

        /* left lower: the speakers on the circuit */
        final int spkY = y + 92 + GAP + 58 + GAP;
        final int spkH = h - (spkY - y);
        // The speaker roster starts 92 + 58 + 2 * GAP = 166 pixels down and is drawn only when
        // more than 51 pixels remain below that.
        if (spkH > 51)
            drawSpeakerRoster(g, x, spkY, colW, spkH);

        /* right: what running it costs */
        final int rx = x + colW + GAP;
        c = card(g, rx, y, w - colW - GAP, 96, "POWER");
        cy = c[1];
        final boolean powered = this.snapshot.powered();
        text(g, powered ? "Running" : "No power", c[0], cy,
                powered ? 0xFF5FBF7F : 0xFFCF5C4A);
        textRight(g, this.snapshot.ratedDraw() + " FE/t", c[0] + c[2], cy, MUTED);
        cy += 13;

        // An integer percentage, 0 when the maximum is zero or less: 2500 of 10000 gives 25. The
        // bar is filled to c[2] * pct / 100 and takes its first tint under 15%, the second under
        // 40%, and the third from 40% up.
        final int pct = this.snapshot.energyMax() <= 0 ? 0
                : this.snapshot.energy() * 100 / this.snapshot.energyMax();
        g.fill(c[0], cy, c[0] + c[2], cy + 8, SUNKEN);
        g.fill(c[0], cy, c[0] + c[2] * pct / 100, cy + 8,
                pct < 15 ? 0xFFCF5C4A : pct < 40 ? 0xFFD9A441 : 0xFF5FBF7F);
        outline(g, c[0], cy, c[2], 8, HAIR);
        text(g, this.snapshot.energy() + " / " + this.snapshot.energyMax() + " FE", c[0], cy + 12, MUTED);

        text(g, "Listening is cheap. Talking is charged", c[0], cy + 25, FAINT);
        text(g, "by the word, so a wordy watch list", c[0], cy + 34, FAINT);
        text(g, "draws more.", c[0], cy + 43, FAINT);

        /* right lower: health */
        final int hy = y + 96 + GAP;
        c = card(g, rx, hy, w - colW - GAP, 70, "HEALTH");
        // Counts depth-0 rows, the same roots seedExpansion counts.
        int topRows = 0;
        for (final PaSnapshot.Row r : this.snapshot.catalog())
            if (r.depth() == 0)
                topRows++;
        final int blind = this.snapshot.unreadable();
        final String[][] stats = {
                {"Announced", String.valueOf(this.snapshot.subs().size())},
                {"Out of reach", String.valueOf(blind)},
                {"Displays & alarms", String.valueOf(topRows)},
                {"Not adopted", String.valueOf(this.snapshot.importable())}};
        final int[] tints = {0xFF5FBF7F, blind > 0 ? 0xFFD9A441 : FAINT, MUTED,
                this.snapshot.importable() > 0 ? 0xFF5AA9D6 : FAINT};
        // Four stats in a 2 x 2 grid: the column comes from i % 2 and the row from i / 2; cells
        // are (c[2] - BASE) / 2 wide and 21 tall, with rows WORD_H + HEADING_H = 24 apart.
        final int cellW = (c[2] - BASE) / 2;
        for (int i = 0; i < stats.length; i++)
        {
            final int sx = c[0] + (i % 2) * (cellW + BASE);
            final int sy = c[1] + (i / 2) * (WORD_H + HEADING_H);
            g.fill(sx, sy, sx + cellW, sy + 21, SUNKEN);
            outline(g, sx, sy, cellW, 21, HAIR);
            text(g, ellipsise(stats[i][0], cellW - 2 * 4), sx + 4, sy + 3, FAINT);
            text(g, stats[i][1], sx + 4, sy + 12, tints[i]);
        }

        /* right lower: the reach plan, two rings of fixed size labelled with
         * the read and hearing ranges */
        final int mapY = hy + 70 + GAP;
        final int mapH = h - (mapY - y);
        if (mapH < 41)
            return;

        c = card(g, rx, mapY, w - colW - GAP, mapH, "REACH PLAN");
        final int viewH = mapH - 19 - 14;
        final int centreX = c[0] + c[2] / 2;
        final int centreY = c[1] + 12 + viewH / 2;
        // Ring sizes depend only on the card size: viewH is mapH less 33, the read ring's vertical
        // radius is viewH / 2 - 4 held to 8..46, and its horizontal radius is 1.7 times that,
        // capped by half the content width. Example: mapH 120 gives viewH 87 and radius 39, so 66
        // across if the width allows; the hearing ring is 10 smaller, but at least 5.
        final int read = Math.max(8, Math.min(46, viewH / 2 - 4));
        ring(g, centreX, centreY, Math.min((int) (read * 1.7), c[2] / 2 - 4), read, alpha(0xFF5AA9D6, 0.85f));
        final int hear = Math.max(5, read - 10);
        ring(g, centreX, centreY, Math.min((int) (hear * 1.7), c[2] / 2 - 6), hear, alpha(0xFF5FBF7F, 0.85f));
        g.fill(centreX - 3, centreY - 3, centreX + 4, centreY + 4, WIRE);

        text(g, "reads " + s.scanRadius(), c[0], c[1], 0xFF5AA9D6);
        textRight(g, "heard " + s.hearingRange(), c[0] + c[2], c[1], 0xFF5FBF7F);
    }

    /** The speakers the circuit reaches, with which are working and how far they carry. */
    private void drawSpeakerRoster(final GuiGraphics g, final int x, final int y, final int w, final int h)
    {
        final List<PaSnapshot.SpeakerRow> speakers = this.snapshot.speakers();
        final int[] c = card(g, x, y, w, h,
                speakers.isEmpty() ? "SPEAKERS" : "SPEAKERS \u00b7 " + speakers.size());

        // The block counts as wired when the circuit has any blocks.
        final boolean wired = this.snapshot.circuitSize() > 0;
        int row = c[1];
        text(g, wired ? "On a circuit of " + this.snapshot.circuitSize() + " blocks"
                        : "Not wired to anything",
                c[0], row, wired ? 0xFF5FBF7F : 0xFFD9A441);
        row += 12;

        if (speakers.isEmpty())
        {
            text(g, wired ? "No speakers on it." : "Run a cable from the terminal on the back.",
                    c[0], row, FAINT);
            text(g, "Only players within " + this.snapshot.settings().hearingRange(),
                    c[0], row + HEADING_H, FAINT);
            text(g, "blocks of this block hear anything.", c[0], row + 20, FAINT);
            return;
        }

        final int bottom = y + h - BASE;
        for (int i = 0; i < speakers.size(); i++)
        {
            // Each speaker row is 16 pixels tall; rows that do not fit become a count.
            if (row + 16 > bottom)
            {
                text(g, "+" + (speakers.size() - i) + " more", c[0], row, FAINT);
                break;
            }
            final PaSnapshot.SpeakerRow sp = speakers.get(i);

            if (i % 2 == 0)
                g.fill(c[0] - 2, row - 1, c[0] + c[2] + 2, row + 14, SUNKEN);

            // Dot colour: one for unpowered, one for a powered speaker that spoke, muted
            // otherwise.
            final int colour = !sp.powered() ? 0xFFCF5C4A
                    : sp.spoke() ? 0xFF5FBF7F : MUTED;
            g.fill(c[0], row + 4, c[0] + 5, row + 9, colour);

            // Kind "megaphone" reads as Horn, and every other kind as Cabinet.
            text(g, "megaphone".equals(sp.kind()) ? "Horn" : "Cabinet",
                    c[0] + 10, row + 3, sp.powered() ? MUTED : 0xFFCF5C4A);
            text(g, sp.pos().getX() + " " + sp.pos().getY() + " " + sp.pos().getZ(),
                    c[0] + 56, row + 3, FAINT);

            // Powered speakers show their range with an "m" suffix, and unpowered ones read
            // "dark".
            final String hears = sp.powered() ? sp.range() + "m" : "dark";
            textRight(g, hears, c[0] + c[2], row + 3, sp.powered() ? FAINT : 0xFFCF5C4A);
            row += 16;
        }
    }

    /** A dotted ellipse with horizontal radius {@code rx} and vertical radius {@code ry}. */
    private void ring(final GuiGraphics g, final int cx, final int cy, final int rx, final int ry, final int colour)
    {
        // 120 dots, one every 3 degrees, each 2 x 2 pixels; the int cast truncates the cos and sin
        // offsets toward zero.
        for (int deg = 0; deg < 360; deg += 3)
        {
            final double rad = Math.toRadians(deg);
            final int px = cx + (int) (rx * Math.cos(rad));
            final int py = cy + (int) (ry * Math.sin(rad));
            g.fill(px, py, px + 2, py + 2, colour);
        }
    }

    /* ===================================================================== */
    /* LOG                                                                   */

    private void drawLog(final GuiGraphics g, final int x, final int y, final int w, final int h)
    {
        final int[] c = card(g, x, y, w, h, "WHAT IT HAS SAID");
        final List<String> log = this.snapshot.log();

        if (log.isEmpty())
        {
            text(g, "Nothing said yet.", c[0], c[1], FAINT);
            return;
        }

        /* each line is the clip sequence, so it can be said again */
        for (int i = 0; i < log.size(); i++)
        {
            // Fixed 20-pixel rows from the top of the content, with the first entry brightest;
            // drawing stops at the first row that would come within 2 pixels of the card bottom,
            // and there is no scrolling.
            final int ly = c[1] + i * (WORD_H + 7);
            if (ly + WORD_H + 7 > y + h - 2)
                break;
            g.fill(c[0], ly - 1, c[0] + c[2], ly + WORD_H + 7 - 2,
                    i % 2 == 0 ? SUNKEN : 0xFF1A1F26);
            // The text shows underscores as spaces, and 64 pixels are held back for the button.
            text(g, ellipsise(log.get(i).replace('_', ' '), c[2] - 64), c[0] + 4, ly + 4,
                    i == 0 ? TEXT : MUTED);

            final int bx = c[0] + c[2] - 56;
            // Splits the raw line on single spaces, so the clip ids keep their underscores when
            // said again; playback is on this client only.
            final List<String> words = List.of(log.get(i).split(" "));
            button(g, bx, ly, 54, WORD_H + 4, "say again", 0xFF5AA9D6, false,
                    () -> PaVoicePlayer.previewLocally(words, this.snapshot.pos()));
        }
    }

    /* ===================================================================== */
    /* input                                                                 */

    @Override
    public boolean mouseClicked(final double mx, final double my, final int button)
    {
        // Only the left button is tested against the regions; other buttons go straight to the
        // base class.
        if (button == 0)
        {
            // Stored before any action runs, because slider actions read it.
            this.lastClickX = (int) mx;

            // last registered wins: later regions are drawn over earlier ones
            for (int i = this.hits.size() - 1; i >= 0; i--)
            {
                // Searching from the end means the most recently drawn region wins where regions
                // overlap.
                final Hit hit = this.hits.get(i);
                if (hit.contains(mx, my))
                {
                    // The first hit takes the click: its action runs, the UI click sound plays,
                    // and the search stops. The action changes view state or sends a packet, and
                    // its result shows on the next frame or snapshot.
                    hit.action().run();
                    Minecraft.getInstance().getSoundManager().play(
                            SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK.value(), 1.0f, 0.35f));
                    return true;
                }
            }
        }
        // With no hit, the base class gets the click.
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean mouseScrolled(final double mx, final double my, final double dx, final double dy)
    {
        // Scrolling only moves the WATCH tree: wheel up (positive dy) moves one row toward the top
        // and wheel down one row further, floored at 0 here and capped by drawTree.
        if (this.tab == 1)
        {
            this.scroll = Math.max(0, this.scroll - (int) Math.signum(dy));
            return true;
        }
        return super.mouseScrolled(mx, my, dx, dy);
    }

    @Override
    public boolean keyPressed(final int keyCode, final int scanCode, final int modifiers)
    {
        // The GLFW key codes for 1 to 5 are consecutive, so subtracting GLFW_KEY_1 gives tab
        // indices 0 to 4.
        if (keyCode >= GLFW.GLFW_KEY_1 && keyCode <= GLFW.GLFW_KEY_5)
        {
            this.tab = keyCode - GLFW.GLFW_KEY_1;
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean isPauseScreen()
    {
        // Not a pause screen, so a single-player world keeps ticking while the console is open,
        // and tick keeps polling.
        return false;
    }
}

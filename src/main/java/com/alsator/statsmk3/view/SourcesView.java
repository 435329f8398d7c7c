/*
 * Lays out and draws the studio page that lists a panel's linked sources and their signals, and
 * turns clicks on it into focus, hide, rename and scan changes. build() works out the geometry
 * from the view's area and creates the scan widgets. Their callbacks edit the panel's ScanSettings
 * in place and only mark them dirty, and update() then throttles the settings packets sent to the
 * server. drawContent() caches ctx.sources() and derives card and row rectangles from the scroll
 * offset; onMouseDown() rebuilds exactly the same rectangles to hit-test, so the two must change
 * together. One shared TextField serves as the rename editor and is moved onto whichever card is
 * being renamed.
 */
package com.alsator.statsmk3.view;

import com.alsator.blockentity.ScanSettings;
import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.network.ScanControlPacket;
import com.alsator.network.SourceLabelPacket;
import com.alsator.statsmk3.page.SourceNames;
import com.alsator.statsmk3.paint.ChannelView;
import com.alsator.statsmk3.ui.Button;
import com.alsator.statsmk3.ui.Layout;
import com.alsator.statsmk3.ui.PanelSurface;
import com.alsator.statsmk3.ui.Rect;
import com.alsator.statsmk3.ui.Scroll;
import com.alsator.statsmk3.ui.Segmented;
import com.alsator.statsmk3.ui.Shapes;
import com.alsator.statsmk3.ui.Slider;
import com.alsator.statsmk3.ui.Text;
import com.alsator.statsmk3.ui.TextField;
import com.alsator.statsmk3.ui.Tokens;

import java.util.LinkedHashMap;
import java.util.List;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The sources view: the scan settings card, one card per linked source, and a list of all
 * signals. Selecting a source or signal sets the context's focus; the eyes hide channels.
 */
@OnlyIn(Dist.CLIENT)
public final class SourcesView extends StudioView {

    /**
     * Height of one source card in the grid; the same value goes to Layout when drawing and when
     * hit-testing.
     */
    private static final float CARD_H = 56f;
    /**
     * Pitch of one signal row; each row is drawn 2 px shorter so neighbouring rows keep a gap.
     */
    private static final float ROW_H = 26f;

    /** Scan card height when mode, radius and interval share two rows. */
    private static final float SCAN_H = 68f;
    /** How long a manual scan holds the feedback beside the button. */
    private static final float SCAN_FLASH_SECONDS = 3f;

    /** Scan control bounds. */
    private static final int MIN_RADIUS = 4;
    /**
     * The radius slider's top end is LOCKED_RADIUS unless the settings report the radius as
     * unlocked, so the same slider position maps to a different radius after unlocking.
     */
    private static final int LOCKED_RADIUS = 64;
    private static final int UNLOCKED_RADIUS = 512;
    private static final int MIN_INTERVAL = 20;
    private static final int MAX_INTERVAL = 1200;

    /** Scan card column metrics: label, live readout value, mode segment. */
    private static final float LABEL_W = 44f;
    /**
     * Room kept right of the radius track for its "N blocks" readout, on top of an 8 px gap.
     */
    private static final float READOUT_W = 62f;
    /**
     * Width reserved for the Manual/Auto control; when not stacked, the radius group starts 12 px
     * after it.
     */
    private static final float MODE_W = 108f;
    /**
     * Floor on slider track width, so a narrow card still gets a usable track even if it then runs
     * into the readout space.
     */
    private static final float MIN_TRACK_W = 60f;
    /** Scan card height when mode, radius and interval each get a row of their own. */
    private static final float SCAN_H_STACKED = 92f;

    /**
     * Vertical scroll state for the list area; its metrics are reset on every draw from the card
     * grid and signal rows.
     */
    private final Scroll scroll = new Scroll();
    /**
     * Sources as of the last draw; clicks and rename commits read this copy rather than asking the
     * context again.
     */
    private java.util.List<StudioContext.Source> sources = List.of();
    /**
     * Region below the scan card that holds the source cards and signal rows; set in build().
     */
    private Rect listArea = Rect.EMPTY;
    private Rect scanArea = Rect.EMPTY;
    /** Whether the scan card stacks mode, radius and interval on rows of their own. */
    private boolean stacked;
    /** Slider tracks, laid out in build() and used to place the labels beside them. */
    private Rect radiusTrack = Rect.EMPTY;
    private Rect intervalTrack = Rect.EMPTY;
    /**
     * Kept as a field so the scan feedback text can be placed to its left.
     */
    private Button scanButton;
    /**
     * Kept so update() can enable it only in AUTO mode.
     */
    private Slider intervalSlider;
    private TextField rename;
    /** Id of the source whose name is being edited in place; blank when not renaming. */
    private String renamingId = "";

    /** Countdown after a manual scan click; drives the scanning chip and result count. */
    private float scanFlash;
    /** Source count when the click happened, so the result can read relative to it. */
    private int sourcesAtScan;
    /** A scan edit is pending and still has to be sent to the server. */
    private boolean scanDirty;
    /**
     * Seconds left before another settings packet may go out; it only counts down while an edit is
     * pending.
     */
    private float scanCooldown;

    /**
     * Last pointer position seen, used at draw time for hover states and to decide whether a card
     * shows its pencil.
     */
    private double mouseX;
    private double mouseY;

    public SourcesView(StudioContext ctx) {
        super(ctx);
    }

    @Override public String id() {
        return "sources";
    }

    @Override public String label() {
        return "Sources";
    }

    /** Three list lines with a dot beside the last one. */
    @Override public void drawIcon(PanelSurface surface, float cx, float cy, int color) {
        // The three bars are 12, 12 and 7 px wide and 3.8 px apart, which leaves room for the dot
        // after the short bottom bar.
        Shapes.rect(surface, cx - 6f, cy - 4.5f, 12f, 1.4f, color);
        Shapes.rect(surface, cx - 6f, cy - 0.7f, 12f, 1.4f, color);
        Shapes.rect(surface, cx - 6f, cy + 3.1f, 7f, 1.4f, color);
        Shapes.circle(surface, cx + 4.5f, cy + 3.8f, 1.8f, color);
    }

    /**
     * Computes the page geometry and creates the widgets. The header takes the top 44 px, the scan
     * card follows, and the list starts 12 px below the card, so the list begins 124 px down (44 +
     * 68 + 12) with the two-row card and 148 px down with the stacked one.
     */
    @Override
    protected void build() {
        // The scan card stacks its rows when its inner width drops below 302 px; the sources
        // list starts below it.
        stacked = new Rect(area.x, area.y + 44f, area.w, SCAN_H).inset(12f, 22f, 12f, 8f).w < 302f;
        // The stacked test uses the same inset the rows are later cut from, so the threshold
        // matches the space the rows actually get.
        float scanH = stacked ? SCAN_H_STACKED : SCAN_H;
        scanArea = new Rect(area.x, area.y + 44f, area.w, scanH);
        listArea = area.inset(0f, 44f + scanH + 12f, 0f, 0f);

        // Scan now asks the server to rescan and starts the feedback countdown.
        scanButton = new Button("Scan now", () -> {
            // After the request is sent, the current source count is recorded so drawScanFeedback
            // can tell when the discovered-source map changes.
            PacketDistributor.sendToServer(ScanControlPacket.triggerScan(ctx.panel.getBlockPos()));
            scanFlash = SCAN_FLASH_SECONDS;
            sourcesAtScan = countSources();
        });
        // Right-aligned on the header line, 2 px above the view area's top, and outside the scan
        // card.
        scanButton.setBounds(new Rect(area.right() - 84f, area.y - 2f, 84f, 22f));
        widgets.add(scanButton);

        // The in-place source rename editor, retargeted onto each card's name when clicked.
        rename = new TextField(this::commitRename).placeholder("Name this machine").textScale(1f);
        // Hidden until beginRename; drawSourceCard then shows it and moves it onto the name of the
        // card being renamed.
        rename.setVisible(false);
        widgets.add(rename);

        // Mode, radius and interval rows: three rows when stacked, otherwise mode and radius
        // share the first row.
        Rect[] rows = Layout.rows(scanArea.inset(12f, 22f, 12f, 8f), stacked ? 3 : 2, 4f);
        // When not stacked, rRadius is the same row as rMode, and the radius group is shifted
        // right past the mode control.
        Rect rMode = rows[0];
        Rect rRadius = stacked ? rows[1] : rows[0];
        Rect rInterval = stacked ? rows[2] : rows[1];

        // The getter maps AUTO to segment 1 and anything else to 0; picking a segment writes the
        // mode straight into the panel's settings and only marks them dirty for update() to send.
        Segmented mode = new Segmented(new String[] { "Manual", "Auto" },
                () -> scan().getScanMode() == ScanSettings.ScanMode.AUTO ? 1 : 0,
                i -> {
                    scan().setScanMode(i == 1 ? ScanSettings.ScanMode.AUTO : ScanSettings.ScanMode.MANUAL);
                    pushScan();
                });
        mode.setBounds(new Rect(rMode.x, rMode.y, Math.min(MODE_W, rMode.w), rMode.h));
        widgets.add(mode);

        // Radius track spans the row after its label and before its live readout.
        float radX = (stacked ? rRadius.x : rRadius.x + MODE_W + 12f) + LABEL_W + 8f;
        // Example in stacked mode with a row at x = 12 that is 300 wide: radX = 12 + 44 + 8 = 64,
        // and the width is 312 - 62 - 8 - 64 = 178.
        float radW = Math.max(MIN_TRACK_W, rRadius.right() - READOUT_W - 8f - radX);
        radiusTrack = new Rect(radX, rRadius.centerY() - 7f, radW, 14f);
        // The slider works on 0..1. Radius 34 in the locked range reads as (34 - 4) / 60 = 0.5,
        // and t = 0.5 writes back round(4 + 0.5 * 60) = 34, so the slider snaps to whole blocks.
        Slider radius = new Slider(
                () -> (scan().getScanRadius() - (float) MIN_RADIUS) / (maxRadius() - MIN_RADIUS),
                t -> {
                    scan().setScanRadius(Math.round(MIN_RADIUS + t * (maxRadius() - MIN_RADIUS)));
                    pushScan();
                });
        radius.setBounds(radiusTrack);
        widgets.add(radius);

        // Interval has no effect in MANUAL mode, so update() greys it out there.
        intervalTrack = new Rect(radiusTrack.x, rInterval.centerY() - 7f, radiusTrack.w, 14f);
        // Same 0..1 mapping over 20..1200 ticks: t = 0.25 writes round(20 + 0.25 * 1180) = 315
        // ticks.
        intervalSlider = new Slider(
                () -> (scan().getAutoIntervalTicks() - (float) MIN_INTERVAL) / (MAX_INTERVAL - MIN_INTERVAL),
                t -> {
                    scan().setAutoIntervalTicks(Math.round(MIN_INTERVAL + t * (MAX_INTERVAL - MIN_INTERVAL)));
                    pushScan();
                });
        intervalSlider.setBounds(intervalTrack);
        widgets.add(intervalSlider);
    }

    // ---- Scan settings -----------------------------------------------------------------------

    @Override
    public void update(float dt) {
        // scanFlash may drop below zero here; drawing treats anything at or below zero as expired.
        super.update(dt);
        scroll.update(dt);
        if (scanFlash > 0f) scanFlash -= dt;

        // The interval half of the group is dead in manual mode; the range slider is not.
        boolean auto = scan().getScanMode() == ScanSettings.ScanMode.AUTO;
        // Re-evaluated every frame, so the slider follows the current mode without the mode
        // callback having to touch it.
        intervalSlider.setEnabled(auto);

        // Throttle settings packets to one per 0.15 s while edits are pending.
        if (scanDirty && (scanCooldown -= dt) <= 0f) {
            // The decrement in the condition runs only while scanDirty is set. Since the cooldown
            // starts at zero, the first edit goes out on the next update. After a send, a later
            // edit still waits out whatever cooldown was left, even after a long idle spell.
            scanCooldown = 0.15f;
            scanDirty = false;
            // The whole ScanSettings object is sent, so several edits inside one cooldown window
            // leave as one packet carrying the latest values.
            PacketDistributor.sendToServer(ScanControlPacket.updateSettings(ctx.panel.getBlockPos(), scan()));
        }
    }

    /**
     * Returns the panel's live settings object; every read and write in this view goes through it,
     * so widget edits change local state at once.
     */
    private ScanSettings scan() {
        return ctx.panel.getScanSettings();
    }

    private void pushScan() {
        scanDirty = true;
    }

    /**
     * Top of the slider range. Example: when unlocked, radius 64 reads as (64 - 4) / 508, about
     * 0.12 of the track.
     */
    private int maxRadius() {
        return scan().isRadiusUnlocked() ? UNLOCKED_RADIUS : LOCKED_RADIUS;
    }

    /**
     * A null discovered-source map counts as zero found.
     */
    private int countSources() {
        LinkedHashMap<?, ?> d = scan().getDiscoveredSources();
        return d == null ? 0 : d.size();
    }

    /** The scan card with its labels and readouts — the sliders draw themselves. */
    private void drawScanCard(PanelSurface g) {
        // The title and found count share the card's top 22 px band, above the inset that the
        // control rows use.
        g.card(scanArea, 8f, -15658216, -14407374);
        g.text(Text.track("Scan"), scanArea.x + 12f, scanArea.y + 8f, -10524813, 0.75f);

        ScanSettings s = scan();
        boolean auto = s.getScanMode() == ScanSettings.ScanMode.AUTO;
        // Live source count beside the title, so a scan that did nothing is still readable.
        g.textRightV(countSources() + " found", scanArea.right() - 12f,
                scanArea.y + 8f + 4f, -10524813, 0.75f);

        // Label left of each track, readout right of it. The interval column is muted
        // outside AUTO.
        g.textRightV("Radius", radiusTrack.x - 8f, radiusTrack.centerY(), -6774611, 1f);
        g.textV(s.getScanRadius() + " blocks", radiusTrack.right() + 8f,
                radiusTrack.centerY(), -1249550, 1f);

        // Outside AUTO, the interval label and readout both take the title's dim tone, matching
        // the disabled slider.
        int muted = auto ? -6774611 : -10524813;
        int tone = auto ? -1249550 : -10524813;
        g.textRightV("Every", intervalTrack.x - 8f, intervalTrack.centerY(), muted, 1f);
        // Locale.ROOT keeps the decimal separator a period whatever the player's locale.
        g.textV(String.format(java.util.Locale.ROOT, "%.1f s", s.getAutoIntervalSeconds()),
                intervalTrack.right() + 8f, intervalTrack.centerY(), tone, 1f);
    }

    /**
     * Feedback beside the scan button after a manual scan: "Scanning" until the source count
     * changes, then the new count. Fades out as the flash expires.
     */
    private void drawScanFeedback(PanelSurface g) {
        // Nothing is drawn once the countdown has run out.
        if (scanFlash <= 0f) return;
        int found = countSources();
        String msg;
        int tone;
        // Any change in the count, up or down, ends "Scanning"; a scan that leaves the number
        // unchanged shows "Scanning" for the whole window.
        if (found == sourcesAtScan) {
            msg = "Scanning";
            tone = -10524813;
        } else {
            msg = found + (found == 1 ? " source found" : " sources found");
            tone = -13315175;
        }
        // Fade over the last fifth of the window so it doesn't blink off.
        float fade = Math.min(1f, scanFlash / (SCAN_FLASH_SECONDS * 0.2f));
        // Example with the 3 s flash: alpha stays 1 until 0.6 s remain, and at 0.3 s left it is
        // 0.3 / 0.6 = 0.5. The text is right-aligned 8 px left of the scan button.
        g.textRightV(msg, scanButton.bounds().x - 8f, scanButton.bounds().centerY(),
                Tokens.alpha(tone, fade), 1f);
    }

    @Override
    protected void drawContent(PanelSurface g) {
        g.text("Sources", area.x, area.y, -1249550, 1.5f);
        g.text("Machines feeding this panel. Select one to focus it everywhere else.",
                area.x, area.y + 20f, -10524813, 1f);

        // Scan readout sits under the header; the sources grid below is pushed down by it.
        drawScanCard(g);
        drawScanFeedback(g);

        // Stored in the field so later clicks and rename commits hit-test against what was just
        // drawn.
        sources = ctx.sources();
        // The empty card returns before the scroll metrics and clip are set, so no signal rows are
        // drawn while there are no sources.
        if (sources.isEmpty()) {
            drawEmpty(g);
            return;
        }

        // Two columns once the list is wider than 420 px; onMouseDown applies the same rule.
        int cols = listArea.w > 420 ? 2 : 1;
        float cardsH = Layout.gridHeight(sources.size(), cols, CARD_H, 8f);
        java.util.List<StatsDisplayPanelBE.DataChannel> channels = ctx.channels();
        float rowsH = 22f + channels.size() * ROW_H;
        // Content height is the card grid, a 24 px gap holding the "Signals" caption, a 22 px
        // allowance, then one ROW_H per channel. With 4 channels, rowsH = 22 + 4 * 26 = 126.
        scroll.setMetrics(cardsH + 24f + rowsH, listArea.h);

        g.clip(listArea);
        // Every piece of scrolled content is offset from this y, so it shifts up by the scroll
        // value.
        float y = listArea.y - scroll.value();

        // Source cards, skipping those scrolled out of view.
        for (int i = 0; i < sources.size(); i++) {
            Rect cell = Layout.gridCell(
                    new Rect(listArea.x, y, listArea.w, cardsH), cols, CARD_H, 8f, i);
            // A cell is skipped only when it lies wholly above or below the list; partly visible
            // cells are drawn and trimmed by the clip.
            if (cell.bottom() < listArea.y || cell.y > listArea.bottom()) continue;
            drawSourceCard(g, cell, sources.get(i), i);
        }

        // Signals: one row per channel, each with its own hide toggle.
        y += cardsH + 24f;
        // The caption sits 14 px above the first row, inside the 24 px gap.
        g.text(Text.track("Signals"), listArea.x, y - 14f, -10524813, 0.75f);
        for (int i = 0; i < channels.size(); i++) {
            Rect row = new Rect(listArea.x, y + i * ROW_H, listArea.w, ROW_H - 2f);
            if (row.bottom() < listArea.y || row.y > listArea.bottom()) continue;
            drawSignalRow(g, row, channels.get(i));
        }
        g.unclip();

        // Must be the same rectangle barTrack() returns, so pressing and dragging line up with
        // what is drawn.
        scroll.drawBar(g, new Rect(listArea.right() - 3f, listArea.y, 3f, listArea.h));
    }

    private void drawSourceCard(PanelSurface g, Rect c, StudioContext.Source src, int index) {
        boolean focused = src.id.equals(ctx.focusedSourceId);
        // enterProgress comes from the base view per index; here it only scales the focus glow's
        // alpha.
        float in = enterProgress(index);
        int fill = focused ? -15263199 : -15658216;
        int stroke = focused ? -41840 : -14407374;
        if (focused) {
            // A soft glow in the accent colour around the focused card.
            com.alsator.statsmk3.ui.Shapes.shadow(
                    g, c.inset(-2), 10f, 10f, Tokens.alpha(-41840, 0.18f * in));
        }
        g.card(c, 8f, fill, stroke);

        Rect inner = c.inset(12f, 8f, 12f, 8f);
        int total = src.channels.size();
        // Despite its name, muted holds the number of visible channels as ctx.visibleCount reports
        // it.
        int muted = ctx.visibleCount(src); // channels showing — zero means this source stays silent
        boolean nothing = muted == 0;

        // Name, or the rename editor while this source is being renamed.
        Rect nameR = new Rect(inner.x, inner.y - 2f, inner.w - 76f, 16f);
        // The name width leaves 76 px at the right for the pencil and eye. While this card is
        // being renamed, the shared editor is moved here on every draw, so it follows the card as
        // the list scrolls.
        if (src.id.equals(renamingId) && rename != null) {
            rename.setBounds(nameR);
            rename.setVisible(true);
        } else {
            g.text(Text.truncate(g, src.displayName(), nameR.w, 1f), inner.x, inner.y,
                    nothing ? -10524813 : -1249550, 1f);
        }
        // The pencil appears on hover anywhere over the card, but not while that card is already
        // being renamed.
        if (c.contains(mouseX, mouseY) && !src.id.equals(renamingId)) {
            drawPencil(g, sourceRenameRect(c));
        }

        // Signal count, or how many of them are shown.
        String sub = nothing
                ? "muted, " + total + (total == 1 ? " signal" : " signals")
                : muted < total
                        ? muted + " of " + total + " shown"
                        : total + (total == 1 ? " signal" : " signals");
        // Examples: 0 of 3 visible gives "muted, 3 signals" in the warning tone, 2 of 3 gives "2
        // of 3 shown", and 3 of 3 gives "3 signals".
        g.text(sub, inner.x, inner.y + 12f, nothing ? -278748 : -10524813, 0.75f);

        // Source mute — the same eye the signal rows wear, one tier up.
        drawEye(g, sourceEyeRect(c), !nothing);

        // Sparkline + readout of the primary channel.
        if (!src.channels.isEmpty() && !nothing) {
            // Only the first channel is summarised; with no current model, findView returns null
            // and the readout is left out.
            ChannelView primary = findView(src.channels.get(0).getId());
            if (primary != null) {
                g.textRight(Text.value(primary.value), inner.right(), inner.y + 14f,
                        primary.color(), 1.5f);
                // The sparkline takes a 70 by 16 px strip in the card's bottom-right corner, under
                // the large value.
                Rect spark = new Rect(inner.right() - 74f, inner.bottom() - 18f, 70f, 16f);
                drawSpark(g, spark, primary);
            }
        }
    }

    // ---- Rename pencil -----------------------------------------------------------------------

    /** The ~18px pencil at the card's top-right, left of the eye. */
    private static Rect sourceRenameRect(Rect card) {
        // The pencil spans right - 52 to right - 34 and the eye spans right - 30 to right - 12,
        // which leaves a 4 px gap between the two buttons.
        return new Rect(card.right() - 12f - 40f, card.y + 8f, 18f, 16f);
    }

    /** A pencil glyph on a small button that lights up on hover. */
    private void drawPencil(PanelSurface g, Rect r) {
        boolean hover = r.contains(mouseX, mouseY);
        g.card(r, 4f, hover ? -15263199 : -16119026, hover ? -13486012 : -14407374);
        int c = hover ? -1249550 : -10524813;
        float mx = r.centerX();
        float my = r.centerY();
        Shapes.line(g, mx - 3.4f, my + 3.4f, mx + 3.0f, my - 3.0f, 1.6f, c);
        Shapes.line(g, mx - 4.6f, my + 4.6f, mx - 3.6f, my + 3f, 1.4f, c);
    }

    /** Open the rename editor over the source's name, seeded with its current label. */
    private void beginRename(StudioContext.Source src) {
        // Without a config there is nowhere to store a label, so such sources cannot be renamed.
        if (rename == null || src.config == null) return;
        renamingId = src.id;
        // Seeds the editor with the stored label only when SourceNames counts the source as named;
        // otherwise it opens empty.
        rename.begin(SourceNames.named(src.config) ? src.config.getUserLabel() : "");
    }

    /** Set the source's local label (blank clears it) and send it to the server. */
    private void commitRename(String typed) {
        // renamingId is cleared first, so a second commit arriving after this one finds it blank
        // and returns early.
        String id = renamingId;
        renamingId = "";
        if (rename != null) rename.setVisible(false);
        if (id.isEmpty()) return;
        for (StudioContext.Source src : sources) {
            if (src.id.equals(id) && src.config != null) {
                // An empty entry is stored locally as null, while the packet below carries the
                // typed text unchanged.
                src.config.setUserLabel(typed.isEmpty() ? null : typed);
            }
        }
        // Sent whether or not a matching source was found in the cached list.
        PacketDistributor.sendToServer(new SourceLabelPacket(ctx.panel.getBlockPos(), id, typed));
    }

    @Override
    public boolean capturesTyping() {
        // True only while the rename editor is actively editing.
        return rename != null && rename.editing();
    }

    /** The source-mute button at the card's top-right corner. */
    private static Rect sourceEyeRect(Rect c) {
        // Same 18 by 16 px size as the pencil, 12 px in from the card's right edge and 8 px down
        // from its top.
        return new Rect(c.right() - 12f - 18f, c.y + 8f, 18f, 16f);
    }

    /** A small open-eye glyph; struck through when off. Same language as the signal rows. */
    private void drawEye(PanelSurface g, Rect r, boolean shown) {
        boolean hover = r.contains(mouseX, mouseY);
        g.card(r, 4f, hover ? -15263199 : -16119026, hover ? -13486012 : -14407374);
        // A shown eye brightens on hover; a hidden eye stays dim and gets a diagonal strike in the
        // warning tone instead of a pupil.
        int c = shown ? (hover ? -1249550 : -6774611) : -10524813;
        float mx = r.centerX();
        float my = r.centerY();
        // Two arcs centred 2.4 px below and above the middle form the eye outline.
        Shapes.arc(g, mx, my + 2.4f, 4.6f, 1.0f, 3.6128316f, 2.1991148f, c);
        Shapes.arc(g, mx, my - 2.4f, 4.6f, 1.0f, 0.4712389f, 2.1991148f, c);
        if (shown) {
            Shapes.circle(g, mx, my, 1.7f, c);
        } else {
            Shapes.line(g, mx - 5f, my + 4f, mx + 5f, my - 4f, 1.2f, -278748);
        }
    }

    private void drawSpark(PanelSurface g, Rect r, ChannelView v) {
        // Nothing is drawn without trend data or for an empty rectangle.
        if (!v.hasTrend() || r.isEmpty()) return;
        int maxPoints = 48;
        // Only the newest 48 samples at most are plotted. With 100 in the history, offset is 52
        // and samples 52 to 99 are used.
        int count = Math.min(maxPoints, v.historyCount);
        float[] range = v.historyExtent(count, 0.16f);
        // The floor keeps the division finite when both ends of the extent are equal.
        float span = Math.max(1e-6f, range[1] - range[0]);
        float[] pts = new float[count * 2];
        // Map the last samples of the history onto the rect, bottom = range minimum.
        int offset = v.historyCount - count;
        for (int i = 0; i < count; i++) {
            float n = (v.history[offset + i] - range[0]) / span;
            // Points are spread evenly, the first at r.x and the last at the right edge; with 48
            // points, point 24 lands 24/47 of the way across.
            pts[i * 2] = r.x + r.w * ((float) i / (count - 1));
            pts[i * 2 + 1] = r.bottom() - n * r.h;
        }
        Shapes.areaFill(g, pts, count, r.bottom(),
                Tokens.alpha(v.color(), 0.22f), Tokens.alpha(v.color(), 0.0f));
        Shapes.polyline(g, pts, count, 1.5f, v.color());
    }

    private void drawSignalRow(PanelSurface g, Rect r, StatsDisplayPanelBE.DataChannel ch) {
        boolean focused = ch.getId().equals(ctx.focusedChannelId);
        boolean hidden = ctx.isHidden(ch.getId());
        if (focused) {
            // The focused row gets a background fill.
            g.roundedRect(r, 4f, -15263199);
        }

        ChannelView view = findView(ch.getId());
        // Falls back to the id's series colour when no channel view exists, so the swatch still
        // has a colour before a model is available.
        int color = view != null ? view.color() : Tokens.seriesFor(ch.getId());
        // The colour swatch turns gray while the channel is hidden.
        Shapes.roundedRect(g, new Rect(r.x + 6f, r.centerY() - 4f, 8f, 8f), 2f,
                hidden ? -13486012 : color);
        // The label gets half the row minus 24 px, leaving the right half for the value and the
        // eye.
        g.text(Text.truncate(g, ch.getLabel(), r.w * 0.5f - 24f, 1f),
                r.x + 20f, r.centerY() - Text.lineHeight(1f) * 0.5f,
                hidden ? -10524813 : -1249550, 1f);

        drawEye(g, signalEyeRect(r), !hidden);

        if (view != null && !hidden) {
            // Alerting values switch to a separate warning colour.
            int vc = view.alerting ? -42425 : -6774611;
            g.textRightV(Text.value(view.value), signalEyeRect(r).x - 8f, r.centerY(), vc, 1f);
        } else if (hidden) {
            g.textRightV("hidden", signalEyeRect(r).x - 8f, r.centerY(), -10524813, 0.75f);
        }
    }

    private static Rect signalEyeRect(Rect r) {
        // 18 by 16 px, with its right edge 8 px in from the row's right edge, vertically centred.
        return new Rect(r.right() - 26f, r.centerY() - 8f, 18f, 16f);
    }

    private ChannelView findView(String id) {
        // Linear search of the current model's channel views by id; returns null when there is no
        // model or no match.
        if (ctx.currentModel == null) return null;
        for (ChannelView v : ctx.currentModel.channels) {
            if (v.id.equals(id)) return v;
        }
        return null;
    }

    private void drawEmpty(PanelSurface g) {
        // The placeholder card takes the top 96 px of the list area.
        Rect r = listArea.top(96f);
        g.card(r, 8f, -15658216, -14407374);
        g.textCenter("No sources linked yet", r.centerX(), r.centerY() - 14f,
                -6774611, 1f);
        g.textCenter("Point a Create Display Link from a machine at this panel", r.centerX(),
                r.centerY() + 2f, -10524813, 1f);
    }

    // ---- Input -------------------------------------------------------------------------------

    @Override
    public boolean mouseMoved(double mouseX, double mouseY) {
        // Records the pointer for hover drawing before passing the event on.
        this.mouseX = mouseX;
        this.mouseY = mouseY;
        return super.mouseMoved(mouseX, mouseY);
    }

    @Override
    protected boolean onMouseDown(double mouseX, double mouseY, int button) {
        // Stored here too, so hover state is right even when no move event came before the press.
        this.mouseX = mouseX;
        this.mouseY = mouseY;
        // Clicking off an open rename editor commits it.
        if (rename != null && rename.editing() && !rename.bounds().contains(mouseX, mouseY)) {
            // This runs before any other handling, so a click on another card's pencil first
            // commits the open rename and then begins the new one.
            rename.commit();
        }
        // The scrollbar gets the press first; after that, only left clicks inside the list are
        // handled.
        if (button == 0 && scroll.pressBar(barTrack(), mouseX, mouseY)) return true;
        if (button != 0 || !listArea.contains(mouseX, mouseY)) return false;

        // Recomputes the grid exactly as drawContent does, using the sources cached by the last
        // draw, so hits match what is on screen.
        int cols = listArea.w > 420 ? 2 : 1;
        float cardsH = Layout.gridHeight(sources.size(), cols, CARD_H, 8f);
        float y = listArea.y - scroll.value();

        // The whole card toggles focus; the pencil and eye buttons on it take precedence.
        for (int i = 0; i < sources.size(); i++) {
            Rect cell = Layout.gridCell(new Rect(listArea.x, y, listArea.w, cardsH), cols, CARD_H, 8f, i);
            if (!cell.contains(mouseX, mouseY)) continue;
            StudioContext.Source src = sources.get(i);
            // Checks run in order: eye, then pencil, then a card under rename swallows the click,
            // and only then does focus change.
            if (sourceEyeRect(cell).contains(mouseX, mouseY)) {
                // Hide all of the source's channels if any is visible, otherwise show them all.
                ctx.setSourceHidden(src.id, ctx.visibleCount(src) > 0);
                return true;
            }
            if (sourceRenameRect(cell).contains(mouseX, mouseY)) {
                beginRename(src); // the pencil opens the in-place editor, not focus
                return true;
            }
            if (src.id.equals(renamingId)) return true; // click on the name is the editor; eat it
            // Clicking the focused card clears focus to blank; clicking any other card gives it
            // focus.
            ctx.focusedSourceId = src.id.equals(ctx.focusedSourceId) ? "" : src.id;
            // The focused channel belongs to the focused source, so follow.
            if (!src.channels.isEmpty()) {
                // Channel focus moves to the card's first channel on every such click, including
                // the one that clears source focus.
                ctx.focusedChannelId = src.channels.get(0).getId();
            }
            return true;
        }

        // Signal rows sit below the source grid (same y the render path derives).
        java.util.List<StatsDisplayPanelBE.DataChannel> channels = ctx.channels();
        // Same offset as the render path: the card grid plus the 24 px caption gap.
        float signalsY = y + cardsH + 24f;
        for (int i = 0; i < channels.size(); i++) {
            Rect row = new Rect(listArea.x, signalsY + i * ROW_H, listArea.w, ROW_H - 2f);
            if (!row.contains(mouseX, mouseY)) continue;
            String id = channels.get(i).getId();
            if (signalEyeRect(row).contains(mouseX, mouseY)) {
                // The eye toggles the channel's hidden flag; anywhere else on the row focuses the
                // channel, and a second click does not unfocus it.
                ctx.setHidden(id, !ctx.isHidden(id));
            } else {
                ctx.focusedChannelId = id;
            }
            return true;
        }
        // Clicks in the list that hit neither a card nor a row are not consumed.
        return false;
    }

    @Override
    protected boolean onScroll(double mouseX, double mouseY, double delta) {
        // The wheel is taken only over the list, and is consumed only if the scroll reports that
        // it used the delta.
        return listArea.contains(mouseX, mouseY) && scroll.wheel(delta);
    }

    /** Scrollbar track at the list's right edge — must match the render path. */
    private Rect barTrack() {
        // Must equal the rectangle passed to drawBar in drawContent.
        return new Rect(listArea.right() - 3f, listArea.y, 3f, listArea.h);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dx, double dy) {
        // An active scrollbar drag takes precedence over the base view's dragging.
        if (scroll.dragBar(barTrack(), mouseY)) return true;
        return super.mouseDragged(mouseX, mouseY, button, dx, dy);
    }

    @Override
    public boolean mouseUp(double mouseX, double mouseY, int button) {
        // Any button release ends a scrollbar drag before the base view sees the event.
        scroll.endDrag();
        return super.mouseUp(mouseX, mouseY, button);
    }
}

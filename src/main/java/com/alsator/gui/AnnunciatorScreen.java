/*
 * Edits an annunciator block's watch rules and alarm settings on the client. It works on copies of
 * the device's settings and rules, and those copies leave the screen only as one config packet on
 * Apply. Acknowledge, reset, toggle-mode and clear-log go to the server at once as control
 * packets. Each frame, render() clears the hit list, hides the four edit boxes, then draws the
 * header, rail, either the source picker or the active tab, and the footer; every clickable
 * rectangle is recorded as a Hit. mouseClicked resolves a click against those rectangles, newest
 * first, and act() dispatches on the action id, with every draft change routed through onEdit.
 */
package com.alsator.gui;

import com.alsator.alarm.annunciator.AlarmSeverity;
import com.alsator.alarm.annunciator.AnnunciatorEvent;
import com.alsator.alarm.annunciator.AnnunciatorSettings;
import com.alsator.alarm.annunciator.AnnunciatorState;
import com.alsator.alarm.annunciator.LampPattern;
import com.alsator.alarm.annunciator.RuleBinding;
import com.alsator.alarm.annunciator.RuleComparator;
import com.alsator.alarm.annunciator.RuleFault;
import com.alsator.alarm.annunciator.RuleMeasure;
import com.alsator.alarm.annunciator.RuleStatus;
import com.alsator.alarm.annunciator.ToggleMode;
import com.alsator.alarm.annunciator.WatchRule;
import com.alsator.antenna.AntennaTier;
import com.alsator.blockentity.AnnunciatorBE;
import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.display.MetricContract;
import com.alsator.gui.annunciator.SourceCatalog;
import com.alsator.gui.pdu.PduCard;
import com.alsator.gui.pdu.PduChip;
import com.alsator.gui.pdu.PduGauge;
import com.alsator.gui.pdu.PduRail;
import com.alsator.gui.pdu.PduRect;
import com.alsator.gui.pdu.PduSearchField;
import com.alsator.gui.pdu.PduSegmented;
import com.alsator.gui.pdu.PduStatusLine;
import com.alsator.gui.pdu.PduTheme;
import com.alsator.network.AnnunciatorConfigPacket;
import com.alsator.network.AnnunciatorControlPacket;
import com.alsator.power.FeConsumer;
import com.alsator.power.client.FeStatusWidget;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.OptionalDouble;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The annunciator's configuration UI.
 *
 * <p> Five tabs: watch rules, sound, signal, device and log. Every toggle / label
 * / threshold change is a local draft until Apply sends one
 * {@link AnnunciatorConfigPacket}; runtime controls (acknowledge / reset /
 * toggle / clear log) are sent immediately.</p>
 *
 * <p> Only four vanilla {@code EditBox} widgets are used (rule name, threshold,
 * deadband, custom message); everything else is drawn here and hit-tested
 * manually. Rows trim with an ellipsis, the frame clamps to the screen size,
 * and hit-rects are rebuilt every frame.</p>
 */
public class AnnunciatorScreen extends Screen {

    /**
     * Frame size used when the window is large enough; init() shrinks each side to leave 8 px of
     * margin, so a 400 px wide window gets a 384 px frame.
     */
    private static final int IDEAL_W = 478, IDEAL_H = 348;
    /**
     * Fixed bands of the frame: header and footer heights and the rail width. init() subtracts
     * them plus padding to get the content area, so a 478×348 frame gives content of 435×288.
     */
    private static final int HEADER_H = 24, FOOTER_H = 20, RAIL_W = 26;
    /**
     * ROSTER_W caps the rule list width, ROW_H is the step between rule rows (a 17 px row plus a 2
     * px gap), SEG_H the height of segmented controls and CHIP_ROW the step used for edit-box
     * rows.
     */
    private static final int ROSTER_W = 200, ROW_H = 19, SEG_H = 13, CHIP_ROW = 14;

    /** Colour for a reading that is unavailable. */
    private static final int NO_DATA = 0xFF7A6BC4;

    /**
     * Declared in the same order as the rail items, because the tab is set from
     * Tab.values()[railIndex] and the rail is highlighted with tab.ordinal(); the two orders must
     * stay aligned.
     */
    private enum Tab { WATCH, SOUND, SIGNAL, DEVICE, LOG }

    /**
     * The live block entity, read every frame for state, severity, log, per-rule status and reach,
     * and asked for new rule ids; draft edits never write into it.
     */
    private final AnnunciatorBE device;
    /** Draft copy; mutated locally, pushed by Apply in one packet. */
    private final AnnunciatorSettings settings;
    /**
     * Copies of the device's rules in display order. The roster, mirror lights and Apply packet
     * all read this list, and the add, duplicate and import paths each cap it at 8 entries.
     */
    private final List<WatchRule> draft = new ArrayList<>();
    /**
     * Rail items in Tab order; each pairs a first string with the tab's tooltip label.
     */
    private final PduRail rail = new PduRail(
            new PduRail.Item("loads", "Watch rules"),
            new PduRail.Item("flow", "Sound"),
            new PduRail.Item("wiring", "Signal"),
            new PduRail.Item("overview", "Device"),
            new PduRail.Item("history", "Log"));

    /**
     * Active tab; switching through the rail also closes the picker and clears the import note.
     */
    private Tab tab = Tab.WATCH;
    /**
     * Recomputed in init(); every drawing method lays out relative to frame and content, so
     * neither holds a usable size before init runs.
     */
    private PduRect frame = new PduRect(0, 0, 0, 0), content = new PduRect(0, 0, 0, 0);
    /**
     * Index into draft of the rule the inspector edits, or -1 for none; current() range-checks it,
     * so a stale index reads as no selection.
     */
    private int selected = -1;
    /**
     * Set by onEdit and by import, cleared only by Apply; it colours the Apply and Discard buttons
     * and chooses the footer text.
     */
    private boolean dirty;
    /**
     * Result line of the last import; it takes priority over other footer text until the next edit
     * or tab switch empties it.
     */
    private String importNote = "";

    // inspector widgets
    private EditBox nameBox, thresholdBox, deadbandBox, messageBox;
    private boolean syncing; // guards responders while syncEditors pushes values
    /**
     * Segment order must match RuleComparator's ordinals, because a clicked segment index is used
     * directly as RuleComparator.values()[index] and syncEditors selects by ordinal.
     */
    private final PduSegmented comparatorSeg = new PduSegmented("≥ ABOVE", "≤ BELOW", "≈ EQUALS");
    /**
     * Indexed by RuleMeasure ordinal in both directions, like the comparator control.
     */
    private final PduSegmented measureSeg = new PduSegmented("LEVEL", "RATE");
    /**
     * Three segments for the three severities above NORMAL; segment i maps to
     * AlarmSeverity.values()[i + 1], so the enum must start with NORMAL followed by these three.
     */
    private final PduSegmented severitySeg = new PduSegmented("NOTICE", "WARNING", "CRITICAL");

    // source picker
    private boolean pickerOpen;
    /**
     * Pixel offset of the picker list. It is reset to 0 whenever the picker opens or the query
     * changes, and mouseScrolled clamps it against the list height.
     */
    private int pickerScroll;
    /**
     * Options built once by catalogOrBuild and shared by the picker, diagnostics, trend series,
     * coverage counts and import.
     */
    private List<SourceCatalog.Option> catalog = List.of();
    /**
     * The catalog filtered by the current query. ACT_PICK hit values index into this list, so it
     * must stay the same between a frame and the click that follows it.
     */
    private List<SourceCatalog.Option> pickerRows = List.of();
    private final PduSearchField pickerSearch = new PduSearchField("Search sources");
    /**
     * Query the rows were last filtered with; drawPicker compares it to the field text and
     * refilters only when the text has changed.
     */
    private String lastQuery = "";

    // log scroll offset in rows
    private int logScroll;

    // slider action being dragged (0 = none); the click itself already applies the value
    private int dragging;

    /**
     * Rebuilt every frame. Order matters because clicks scan from the end, so a rectangle pushed
     * later wins where rectangles overlap.
     */
    private final List<Hit> hits = new ArrayList<>();
    /**
     * Filled by the rail while drawing; only its first entry is shown, and only when no other
     * control set a tooltip this frame.
     */
    private final List<Component> railTooltip = new ArrayList<>();
    private Component tooltip;
    /**
     * Cached from render so the draw helpers can hover-test without the mouse position being
     * passed to each call.
     */
    private int mouseX, mouseY;

    /**
     * The device's settings and rules are copied up front, so Discard or closing the screen drops
     * every edit and only applyAndClose sends the draft; the first rule is selected when any
     * exist.
     */
    public AnnunciatorScreen(AnnunciatorBE device) {
        super(Component.translatable("gui.create_stats.annunciator.title"));
        this.device = device;
        this.settings = device.getSettings().copy();
        for (WatchRule r : device.getRules()) draft.add(r.copy());
        if (!draft.isEmpty()) selected = 0;
    }

    @Override
    protected void init() {
        super.init();
        // The frame is the ideal size clamped to the window minus 16 px, then centred. Content
        // sits 8 px inside the rail and header and leaves room for the footer, with one extra
        // pixel taken off the width.
        int fw = Math.min(IDEAL_W, width - 16);
        int fh = Math.min(IDEAL_H, height - 16);
        frame = new PduRect((width - fw) / 2, (height - fh) / 2, fw, fh);
        content = new PduRect(frame.x() + RAIL_W + 8, frame.y() + HEADER_H + 8,
            frame.w() - RAIL_W - 16 - 1, frame.h() - HEADER_H - FOOTER_H - 16);

        // Each responder writes into whichever rule is selected when the user types (or into the
        // shared message), always through onEdit.
        nameBox = addBox(28, Component.translatable("gui.create_stats.annunciator.label_hint"));
        nameBox.setResponder(s -> onEdit(() -> { if (current() != null) current().setLabel(s); }));
        thresholdBox = addBox(12, Component.literal("0"));
        // The filter refuses any keystroke that would leave more than an optional minus, digits
        // and one dot. Partial entries such as "-" or "." pass the filter but fail parse, so the
        // rule keeps its previous value.
        thresholdBox.setFilter(AnnunciatorScreen::numeric);
        thresholdBox.setResponder(s -> onEdit(() -> { if (current() != null) parse(s).ifPresent(d -> current().setThreshold((float) d)); }));
        deadbandBox = addBox(12, Component.literal("0"));
        deadbandBox.setFilter(AnnunciatorScreen::numeric);
        deadbandBox.setResponder(s -> onEdit(() -> { if (current() != null) parse(s).ifPresent(d -> current().setDeadband((float) d)); }));
        messageBox = addBox(96, Component.translatable("gui.create_stats.annunciator.message_hint"));
        messageBox.setResponder(s -> onEdit(() -> settings.setMessage(s)));
        // Fills the boxes from the selected rule. This runs after the responders are attached, and
        // the syncing flag keeps these setValue calls from marking the draft dirty.
        syncEditors();
    }

    private EditBox addBox(int maxLen, Component hint) {
        // The box starts 40 px wide at y = -100, out of view; place() gives it real coordinates on
        // each frame it is shown.
        EditBox box = new EditBox(font, 0, -100, 40, 12, Component.empty());
        box.setMaxLength(maxLen);
        box.setHint(hint);
        box.setBordered(true);
        addRenderableWidget(box);
        return box;
    }

    /** Every draft mutation funnels through here so the footer shows unapplied changes. */
    private void onEdit(Runnable mutation) {
        // Responders still fire while syncEditors writes into the widgets. Returning here stops
        // those writes from going back into the rule, where the rounding in trim() could alter the
        // threshold, and from setting dirty.
        if (syncing) return;
        mutation.run();
        dirty = true;
        // Any edit clears the import result, so the footer switches to the unapplied-changes text.
        importNote = "";
    }

    private static boolean numeric(String s) {
        // Accepts the empty string and strings such as "-12.5" or "3."; a comma or a second dot is
        // refused while typing.
        return s.isEmpty() || s.matches("-?[0-9]*\\.?[0-9]*");
    }

    private static OptionalDouble parse(String s) {
        // An empty or malformed string yields an empty OptionalDouble, and callers then leave the
        // rule unchanged rather than writing zero.
        try { return OptionalDouble.of(Double.parseDouble(s)); }
        catch (NumberFormatException e) { return OptionalDouble.empty(); }
    }

    private WatchRule current() {
        // Returns null for -1 or for an index beyond the list, for example after a delete has
        // shrunk it.
        return selected >= 0 && selected < draft.size() ? draft.get(selected) : null;
    }

    private void syncEditors() {
        WatchRule r = current();
        // syncing brackets every setValue and setSelected below; it must be reset at the end, or
        // onEdit would ignore every later edit.
        syncing = true;
        boolean editable = r != null;
        nameBox.setEditable(editable);
        thresholdBox.setEditable(editable);
        deadbandBox.setEditable(editable);
        // With no rule selected, the three rule boxes are emptied and made read-only, while the
        // message box always shows the shared setting.
        nameBox.setValue(editable ? r.getRawLabel() : "");
        thresholdBox.setValue(editable ? trim(r.getThreshold()) : "");
        deadbandBox.setValue(editable ? trim(r.getDeadband()) : "");
        messageBox.setValue(settings.getMessage());
        if (editable) {
            comparatorSeg.setSelected(r.getComparator().ordinal());
            measureSeg.setSelected(r.getMeasure().ordinal());
            // The severity control has no NORMAL segment, so ordinals 1..3 map to segments 0..2,
            // and the max(0, …) clamp shows a NORMAL rule as the first segment.
            severitySeg.setSelected(Math.max(0, r.getSeverity().ordinal() - 1));
        }
        syncing = false;
    }

    private static String trim(float f) {
        // Values within 0.005 of an integer print as that integer; others print with two decimals
        // in the ROOT locale, so the dot suits the numeric filter. 2.998 shows "3" and 2.5 shows
        // "2.50".
        return Math.abs(f - Math.round(f)) < 0.005f ? String.valueOf(Math.round(f)) : String.format(Locale.ROOT, "%.2f", f);
    }

    /** Hide every embedded widget; tabs place only the ones they show. */
    private void hideEditors() {
        // Called at the start of every render, so a box stays visible only while its tab calls
        // place() on it during that frame.
        nameBox.visible = thresholdBox.visible = deadbandBox.visible = messageBox.visible = false;
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the world running behind the screen.
        return false;
    }

    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float pt) {
        // the background veil is drawn in render()
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float partialTick) {
        // The mouse position is cached, and last frame's hits, tooltips and editor placement are
        // cleared, before any drawing fills them again.
        mouseX = mx;
        mouseY = my;
        hits.clear();
        railTooltip.clear();
        tooltip = null;
        hideEditors();

        // A translucent black fill over the whole window takes the place of the default
        // background, which renderBackground leaves out.
        g.fill(0, 0, width, height, 0xB8000000);   // gently veil the live world
        g.fill(frame.x(), frame.y(), frame.right(), frame.bottom(), 0xFF12161B);
        PduTheme.outline(g, frame.x(), frame.y(), frame.w(), frame.h(), 0xFF2E3742);
        drawHeader(g);

        rail.setActive(tab.ordinal());
        rail.draw(g, new PduRect(frame.x() + 1, frame.y() + HEADER_H, RAIL_W,
            frame.h() - HEADER_H - FOOTER_H), mx, my, partialTick, railTooltip);

        // While open, the picker replaces the tab body entirely, so only its hit rectangles and
        // the footer's exist then.
        if (pickerOpen) {
            drawPicker(g);
        } else {
            switch (tab) {
                case WATCH -> drawWatchTab(g);
                case SOUND -> drawSoundTab(g);
                case SIGNAL -> drawSignalTab(g);
                case DEVICE -> drawDeviceTab(g);
                case LOG -> drawLogTab(g);
            }
        }
        drawFooter(g);
        // Runs after the custom panels, so the placed edit boxes draw on top of their cards.
        super.render(g, mx, my, partialTick);   // edit boxes draw themselves for visible pages
        // A tooltip set by a control during drawing wins over the rail's, and it wraps at 200 px.
        if (tooltip != null) {
            g.renderTooltip(font, font.split(tooltip, 200), mx, my);
        } else if (!railTooltip.isEmpty()) {
            g.renderTooltip(font, railTooltip.get(0), mx, my);
        }
    }

    // === header =======================================================================

    private void drawHeader(GuiGraphics g) {
        // Wired variants show the circuit state in the reach chip; the others show their effective
        // scan radius.
        boolean wired = device.variant().isWired();
        int y = frame.y();
        g.fill(frame.x() + 1, y + 1, frame.right() - 1, y + HEADER_H, 0xFF1A1F26);
        g.fill(frame.x() + 1, y + HEADER_H - 1, frame.right() - 1, y + HEADER_H, 0xFF2E3742);
        g.drawString(font, Component.translatable(wired ? "block.create_stats.klaxon_alarm"
            : "block.create_stats.sentry_alarm"), frame.x() + 10, y + 8, 0xFFE4E9EF, false);

        AnnunciatorState st = device.getDeviceState();
        // Chips are laid out right to left from 10 px inside the frame edge: state first, then
        // reach, then faults. Each one moves rightX left by its width plus a 4 px gap.
        int rightX = frame.right() - 10;
        String stateText = Component.translatable("gui.create_stats.annunciator.state."
            + st.getSerializedName()).getString();
        rightX -= PduChip.width(font, stateText);
        // NORMAL shows green; any other state uses the device's overall severity colour.
        int stateColor = st == AnnunciatorState.NORMAL ? 0xFF5FBF7F : severityColor(device.getSeverity());
        // The lamp pattern is evaluated against game time to blink the chip, and an unlit phase
        // drops the alpha to 0x66. A pattern of OFF is drawn at full strength rather than dimmed.
        boolean blink = st.lamp().isLit(gameTime()) || st.lamp() == LampPattern.OFF;
        PduChip.draw(g, font, rightX, y + 6, stateText, blink ? stateColor : PduTheme.withAlpha(stateColor, 0x66), false, false);

        // reach chip
        String attest = wired
            ? Component.translatable(device.hasCircuit()
                ? "gui.create_stats.annunciator.on_circuit" : "gui.create_stats.annunciator.no_circuit").getString()
            : Component.translatable("gui.create_stats.annunciator.scan_radius",
                device.effectiveScanRadius()).getString();
        int aw = PduChip.width(font, attest);
        rightX -= 4 + aw;
        PduRect att = new PduRect(rightX, y + 6, aw, 11);
        PduChip.draw(g, font, rightX, y + 6, attest, wired
            ? (device.hasCircuit() ? 0xFF5FBF7F : 0xFFCF5C4A) : 0xFF5AA9D6, att.contains(mouseX, mouseY), false);
        if (att.contains(mouseX, mouseY)) tooltip = Component.translatable(wired
            ? "gui.create_stats.annunciator.tip.circuit" : "gui.create_stats.annunciator.tip.range");

        // fault count
        int faults = device.getFaultCount();
        // With a fault count of zero the chip is left out and no space is reserved for it.
        if (faults > 0) {
            String ft = Component.translatable("gui.create_stats.annunciator.faults", faults).getString();
            int fw = PduChip.width(font, ft);
            rightX -= 4 + fw;
            PduRect fr = new PduRect(rightX, y + 6, fw, 11);
            PduChip.draw(g, font, rightX, y + 6, ft, 0xFFD9A441, fr.contains(mouseX, mouseY), false);
            if (fr.contains(mouseX, mouseY)) tooltip = Component.translatable("gui.create_stats.annunciator.tip.faults");
        }
    }

    // === footer =======================================================================

    private void drawFooter(GuiGraphics g) {
        // The footer band sits at the bottom of the frame; Apply is right-aligned and Discard sits
        // 62 px to its left.
        int y = frame.bottom() - FOOTER_H;
        g.fill(frame.x() + 1, y, frame.right() - 1, frame.bottom() - 1, 0xFF1A1F26);
        g.fill(frame.x() + 1, y, frame.right() - 1, y + 1, 0xFF2E3742);
        PduRect apply = new PduRect(frame.right() - 10 - 56, y + 3, 56, 14);
        PduRect discard = new PduRect(apply.x() - 62, y + 3, 58, 14);
        // Both buttons are always clickable, and dirty only changes their colour. Discard closes
        // without sending anything, which drops the draft.
        button(g, apply, Component.translatable("gui.create_stats.annunciator.apply").getString(), ACT_APPLY, 0,
            dirty ? 0xFF5FBF7F : 0xFF56606C, null);
        button(g, discard, Component.translatable("gui.create_stats.annunciator.discard").getString(), ACT_DISCARD, 0,
            dirty ? 0xFFD9A441 : 0xFF56606C, null);
        // Footer text priority: the import result, then the unapplied-changes notice, then the
        // per-tab hint. The text is clipped to end 10 px before Discard.
        String note = !importNote.isEmpty() ? importNote
            : (dirty ? Component.translatable("gui.create_stats.annunciator.unapplied").getString() : footerHint());
        int nx = frame.x() + 10;
        g.drawString(font, trimTo(note, discard.x() - nx - 10), nx, y + 6,
            dirty || !importNote.isEmpty() ? 0xFFD9A441 : 0xFF8A96A4, false);
    }

    private String footerHint() {
        // Keys are built from the lower-cased tab name, so Tab.SIGNAL reads
        // "gui.create_stats.annunciator.hint.signal".
        return Component.translatable("gui.create_stats.annunciator.hint." + tab.name().toLowerCase(Locale.ROOT)).getString();
    }

    // === 1. watch rules ===============================================================

    private void drawWatchTab(GuiGraphics g) {
        // The roster is at most 200 px wide and at most half the content plus 10. With content 435
        // wide that gives 200, leaving 227 for the inspector after the 8 px gap.
        int rosterW = Math.min(ROSTER_W, content.w() / 2 + 10);
        PduRect roster = new PduRect(content.x(), content.y(), rosterW, content.h());
        PduRect inspector = new PduRect(roster.right() + 8, content.y(), content.w() - rosterW - 8, content.h());
        drawRoster(g, roster);
        drawInspector(g, inspector);
    }

    private void drawRoster(GuiGraphics g, PduRect area) {
        // The card title shows the rule count against the cap of 8; PduCard.draw returns the inner
        // area the rows are laid out in.
        PduRect inner = PduCard.draw(g, font, area, Component.translatable("gui.create_stats.annunciator.rules").getString()
            + "  " + draft.size() + "/8");
        int y = inner.y();
        // Rows are stacked with no scrolling; at most 8 rules exist, each taking ROW_H.
        for (int i = 0; i < draft.size(); i++) {
            drawRuleRow(g, inner, y, i);
            y += ROW_H;
        }
        // The add button disappears at 8 rules, matching the cap that act() checks again.
        if (draft.size() < 8) {
            button(g, new PduRect(inner.x(), y, inner.w(), 14),
                Component.translatable("gui.create_stats.annunciator.add_rule").getString(), ACT_ADD_RULE, 0, 0xFF8A96A4, null);
            y += 18;
        }
        if (draft.isEmpty()) {
            wrapped(g, Component.translatable("gui.create_stats.annunciator.empty_hint").getString(),
                inner.x(), y + 4, inner.w(), 3);
        } else {
            y += 2;
            // Each rule counts in at most one bucket, checked in order: not live, then unreadable,
            // then outstanding. A live, readable rule that is not outstanding is not counted at
            // all.
            int alarms = 0, unread = 0, disarmed = 0;
            for (WatchRule r : draft) {
                RuleStatus st = device.statusOf(r);
                if (!r.isLive()) disarmed++;
                else if (!st.available()) unread++;
                else if (st.isOutstanding()) alarms++;
            }
            y = tally(g, inner, y, "gui.create_stats.annunciator.tally.outstanding", alarms,
                alarms > 0 ? severityColor(device.getSeverity()) : 0xFF5FBF7F);
            y = tally(g, inner, y, "gui.create_stats.annunciator.tally.unreadable", unread,
                unread > 0 ? NO_DATA : 0xFF56606C);
            y = tally(g, inner, y, "gui.create_stats.annunciator.tally.off", disarmed,
                disarmed > 0 ? 0xFF8A96A4 : 0xFF56606C);
        }
        // import button pinned to the roster bottom
        PduRect imp = new PduRect(inner.x(), inner.bottom() - 14, inner.w(), 14);
        // The import button is pinned 14 px from the card bottom. It appears only when the tallies
        // ended above it and the draft has room for more rules.
        if (imp.y() > y && draft.size() < 8) {
            button(g, imp, Component.translatable("gui.create_stats.annunciator.import").getString(),
                ACT_IMPORT, 0, 0xFF5AA9D6, "gui.create_stats.annunciator.tip.import");
        }
    }

    private int tally(GuiGraphics g, PduRect inner, int y, String key, int count, int color) {
        // Stops once a line would reach into the 18 px kept for the import button, returning y
        // unchanged so any later tallies are skipped too.
        if (y + 10 > inner.bottom() - 14 - 4) return y;
        g.fill(inner.x(), y + 3, inner.x() + 4, y + 7, PduTheme.withAlpha(color, 0xCC));
        g.drawString(font, Component.translatable(key, count), inner.x() + 9, y,
            count > 0 ? 0xFF8A96A4 : 0xFF56606C, false);
        return y + 11;
    }

    /** One roster row for the draft rule at {@code index}. */
    private void drawRuleRow(GuiGraphics g, PduRect inner, int y, int index) {
        WatchRule r = draft.get(index);
        // statusOf is asked about the draft copy, so the row shows the device's status for this
        // rule while it is being edited, before Apply.
        RuleStatus st = device.statusOf(r);
        PduRect row = new PduRect(inner.x(), y, inner.w(), 17);
        boolean sel = index == selected;
        boolean hover = row.contains(mouseX, mouseY);
        g.fill(row.x(), row.y(), row.right(), row.bottom(),
            sel ? 0xFF232A33 : (hover ? PduTheme.withAlpha(0xFF232A33, 0x88) : 0xFF1A1F26));
        PduTheme.outline(g, row.x(), row.y(), row.w(), row.h(), sel ? 0xFF3D4855 : 0xFF2E3742);

        // One tint drives the left stripe, the arm square and the duration text, so all three
        // agree on the rule's state.
        int tint = ruleTint(r, st);
        g.fill(row.x(), row.y(), row.x() + 2, row.bottom(), tint);   // state stripe

        // armed / disarmed control
        PduRect arm = new PduRect(row.x() + 4, row.y() + 3, 9, 9);
        g.fill(arm.x(), arm.y(), arm.right(), arm.bottom(), PduTheme.withAlpha(tint, 0xCC));
        PduTheme.outline(g, arm.x(), arm.y(), arm.w(), arm.h(), 0xFF2E3742);
        // The arm square records its rule index as the hit value; ACT_ARM flips armed on
        // draft.get(index).
        hits.add(new Hit(row, ACT_SELECT, index));
        hits.add(new Hit(arm, ACT_ARM, index));
        if (arm.contains(mx(), my()))
            tooltip = Component.translatable(r.isArmed()
                ? "gui.create_stats.annunciator.tip.disarm" : "gui.create_stats.annunciator.tip.arm");

        // line 1: label + current value
        String value = st.available() ? r.formatValue(st.value())
            : Component.translatable("gui.create_stats.annunciator.no_data").getString();
        // The value is measured first so the label can be trimmed to the space left: row width,
        // minus the value width, minus 24 px for the arm square and margins.
        int vw = font.width(value);
        g.drawString(font, trimTo(r.getLabel(), row.w() - vw - 24), row.x() + 17, row.y() + 2,
            r.isLive() ? 0xFFE4E9EF : 0xFF56606C, false);
        g.drawString(font, value, row.right() - 5 - vw, row.y() + 2, st.available() ? 0xFFE4E9EF : 0xFFD9A441, false);
        // The diagnostic tooltip is offered only for unreadable rows, and only when no other
        // control has claimed the tooltip this frame.
        if (!st.available() && row.contains(mx(), my()) && tooltip == null) {
            String diag = diagnose(r);
            if (!diag.isEmpty()) tooltip = Component.literal(diag);
        }

        // line 2: condition + duration on the right
        String cond = r.getComparator().symbol() + " " + r.formatValue(r.getThreshold());
        g.drawString(font, trimTo(cond, row.w() - 24), row.x() + 17, row.y() + 10, 0xFF8A96A4, false);
        String dur = sinceText(st);
        if (!dur.isEmpty()) {
            int dw = font.width(dur);
            g.drawString(font, dur, row.right() - 5 - dw, row.y() + 10, PduTheme.withAlpha(tint, 0xDD), false);
        }
    }

    private String sinceText(RuleStatus st) {
        // Rules that are not outstanding show nothing; otherwise the state word comes from
        // shortState.
        if (!st.isOutstanding()) return "";
        String state = shortState(st.state());
        long age = gameTime() - st.sinceTick();
        // A negative age, or one over 24 × 72000 ticks (a day at 20 ticks per second), shows only
        // the state word. Any other age is clamped into int range for formatDuration.
        if (age < 0 || age > 24L * 72000) return state;
        return state + " " + PduStatusLine.formatDuration((int) Math.min(Integer.MAX_VALUE, age));
    }

    /** Why a bound rule can't be read: its source is out of reach, or the device reports a fault for it. */
    private String diagnose(WatchRule r) {
        // Unbound rules have nothing to diagnose. Reach is checked first: a matching option
        // outside the radius reports its distance and the effective radius. Otherwise a device
        // fault is reported, but only for live rules.
        if (!r.getBinding().isBound()) return "";
        for (SourceCatalog.Option o : catalogOrBuild()) {
            if (o.matches(r.getBinding()) && !reachable(o))
                return Component.translatable("gui.create_stats.annunciator.out_of_reach",
                    o.distance(), device.effectiveScanRadius()).getString();
        }
        RuleFault fault = device.faultOf(r);
        if (fault.isFault() && r.isLive())
            return Component.translatable(fault.translationKey()).getString();
        return "";
    }

    private void drawInspector(GuiGraphics g, PduRect area) {
        WatchRule r = current();
        PduRect inner = PduCard.draw(g, font, area, Component.translatable("gui.create_stats.annunciator.rule").getString());
        if (r == null) {
            g.drawString(font, Component.translatable("gui.create_stats.annunciator.no_selection"),
                inner.x(), inner.y() + 4, 0xFF56606C, false);
            return;
        }
        // Field labels use a 40 px column, and editors start after it.
        final int labelW = 40;
        int y = inner.y();

        // --- name ---
        g.drawString(font, Component.translatable("gui.create_stats.annunciator.name"),
            inner.x(), y + 2, 0xFF8A96A4, false);
        // Placing the box this frame also makes it visible again after hideEditors.
        place(nameBox, inner.x() + labelW, y, inner.w() - labelW);
        y += CHIP_ROW + 2;

        // --- watching: the source-picker row ---
        g.drawString(font, Component.translatable("gui.create_stats.annunciator.watching"),
            inner.x(), y + 3, 0xFF8A96A4, false);
        // The source row opens the picker. Opening builds the catalog if needed and filters it
        // with the current search text.
        PduRect src = new PduRect(inner.x() + labelW, y, inner.w() - labelW, 13);
        boolean bound = r.getBinding().isBound();
        boolean sh = src.contains(mx(), my());
        g.fill(src.x(), src.y(), src.right(), src.bottom(), sh ? 0xFF232A33 : 0xFF1A1F26);
        // An unbound rule gets an amber outline and prompt text, so the missing source stands out.
        PduTheme.outline(g, src.x(), src.y(), src.w(), src.h(), bound ? 0xFF2E3742 : PduTheme.withAlpha(0xFFD9A441, 0xAA));
        String shown = bound ? describeBinding(r.getBinding())
            : Component.translatable("gui.create_stats.annunciator.pick_source").getString();
        g.drawString(font, trimTo(shown, src.w() - 16), src.x() + 4, src.y() + 3,
            bound ? 0xFFE4E9EF : 0xFFD9A441, false);
        g.drawString(font, "▾", src.right() - 9, src.y() + 3, 0xFF8A96A4, false);
        hits.add(new Hit(src, ACT_OPEN_PICKER, selected));
        y += CHIP_ROW + 2;

        // binding diagnostic / group note
        String diag = diagnose(r);
        // One line under the source row shows the reach or fault diagnostic if there is one,
        // otherwise the source's group description in dim text; the 11 px row is kept either way.
        if (!diag.isEmpty())
            g.drawString(font, trimTo(diag, inner.w() - labelW), inner.x() + labelW, y, 0xFFD9A441, false);
        else {
            String group = SourceCatalog.describeGroup(catalogOrBuild(), r.getBinding());
            if (!group.isEmpty())
                g.drawString(font, trimTo(group, inner.w() - labelW), inner.x() + labelW, y, 0xFF56606C, false);
        }
        y += 11;

        // --- condition row: comparator / measure segmented controls ---
        comparatorSeg.draw(g, font, inner.x(), y, SEG_H, mx(), my());
        // These segmented controls register no Hit; mouseClicked asks segmentAt with only the
        // mouse position, so it relies on where draw last placed each control.
        y += SEG_H + 4;
        measureSeg.draw(g, font, inner.x(), y, SEG_H, mx(), my());
        int measW = measureSeg.width(font);
        PduRect measRect = new PduRect(inner.x(), y, measW, SEG_H);
        if (measRect.contains(mx(), my()))
            tooltip = Component.translatable("gui.create_stats.annunciator.tip.measure");
        // latching toggle chip next to the measure segmenter
        String latLabel = Component.translatable(r.isLatching()
            ? "gui.create_stats.annunciator.latching" : "gui.create_stats.annunciator.momentary").getString();
        int lw = PduChip.width(font, latLabel);
        // The latch chip sits 6 px right of the measure control, and a click flips latching on the
        // selected rule.
        PduRect lat = new PduRect(inner.x() + measW + 6, y + 1, lw, 11);
        PduChip.draw(g, font, lat.x(), lat.y(), latLabel, r.isLatching() ? 0xFFB08C46 : 0xFF56606C, lat.contains(mx(), my()), false);
        hits.add(new Hit(lat, ACT_LATCH, selected));
        if (lat.contains(mx(), my()))
            tooltip = Component.translatable("gui.create_stats.annunciator.tip.latch");
        y += SEG_H + 4;

        // --- severity segmented ---
        severitySeg.draw(g, font, inner.x(), y, SEG_H, mx(), my());
        y += SEG_H + 5;

        // --- threshold / deadband rows with ± steppers ---
        String unit = r.getMetricType() == null ? "" : r.getMetricType().getUnit() + r.getMeasure().unitSuffix();
        // numberRow returns the next y so the rows stack; the threshold row has no label tooltip.
        y = numberRow(g, inner, y, "gui.create_stats.annunciator.threshold", thresholdBox, unit, ACT_THRESHOLD_STEP, null);
        y = numberRow(g, inner, y, "gui.create_stats.annunciator.deadband", deadbandBox, unit, ACT_DEADBAND_STEP, "gui.create_stats.annunciator.tip.deadband");
        y += 3;

        // --- trend pane ---
        y = drawTrend(g, inner, y, r);

        // --- action bar ---
        int bw = (inner.w() - 8) / 3;
        // Three equal buttons share the width with two 4 px gaps. Delete is right-aligned, so any
        // rounding leftover falls between the middle and right buttons.
        PduRect dup = new PduRect(inner.x(), y, bw, 14);
        PduRect moveRow = new PduRect(inner.x() + bw + 4, y, bw, 14);
        PduRect del = new PduRect(inner.right() - bw, y, bw, 14);
        // Duplicate is drawn dim at 8 rules, and act() ignores it then as well.
        button(g, dup, Component.translatable("gui.create_stats.annunciator.duplicate").getString(),
            ACT_DUPLICATE_RULE, selected, draft.size() < 8 ? 0xFF8A96A4 : 0xFF56606C,
            "gui.create_stats.annunciator.tip.duplicate");
        // Move is a single button: act() compares the click x with its centre, so the left half
        // moves the rule up and the right half moves it down.
        button(g, moveRow, "▲ ▼", ACT_MOVE_RULE, selected, 0xFF8A96A4, "gui.create_stats.annunciator.tip.reorder");
        button(g, del, Component.translatable("gui.create_stats.annunciator.delete").getString(),
            ACT_DELETE_RULE, selected, 0xFFCF5C4A, null);
    }

    /** Trend line of the bound source with the dashed threshold line in the severity colour. */
    private int drawTrend(GuiGraphics g, PduRect inner, int y, WatchRule r) {
        final int h = 84;
        // The pane is at most 84 px tall. It is skipped when fewer than 26 px remain above the 18
        // px bottom margin, and then y is returned unchanged.
        int trendH = Math.min(h, inner.bottom() - 14 - 4 - y);
        PduRect rect = new PduRect(inner.x(), y, inner.w(), trendH);
        if (trendH < 26) return y;
        float[] series = seriesFor(r.getBinding());
        g.fill(rect.x(), rect.y(), rect.right(), rect.bottom(), 0xFF12161B);
        PduTheme.outline(g, rect.x(), rect.y(), rect.w(), rect.h(), 0xFF2E3742);
        // A missing or single-point series has nothing to draw a line through, so a placeholder
        // message is shown instead.
        if (series == null || series.length < 2) {
            g.drawString(font, Component.translatable("gui.create_stats.annunciator.no_trend"),
                rect.x() + 4, rect.centerY() - 4, 0xFF56606C, false);
            return rect.bottom() + 4;
        }
        // The vertical range includes the threshold so its line always lands on the chart, then
        // gets 12% padding (at least 0.5). A series of 10..20 with threshold 25 gives 8.2..26.8, a
        // span of 18.6.
        float min = r.getThreshold(), max = r.getThreshold();
        for (float v : series) { min = Math.min(min, v); max = Math.max(max, v); }
        float pad = Math.max(0.5f, (max - min) * 0.12f);
        min -= pad;
        max += pad;
        // The span is floored at 1e-4, so a flat range cannot divide by zero.
        float span = Math.max(1e-4f, max - min);
        int sevColor = severityColor(r.getSeverity());
        int x0 = rect.x() + 2, y0 = rect.y() + 2, w = rect.w() - 4, hh = rect.h() - 4;
        int prevX = -1, prevY = -1;
        for (int i = 0; i < series.length; i++) {
            // Sample i maps across the inner width, the first at x0 and the last at x0 + w − 1.
            // Values map bottom-up and are clamped to the pane.
            int px = x0 + Math.round((w - 1) * ((float) i / (series.length - 1)));
            float t = Mth.clamp((series[i] - min) / span, 0f, 1f);
            int py = y0 + hh - 1 - Math.round((hh - 1) * t);
            if (prevX >= 0) plotLine(g, prevX, prevY, px, py, PduTheme.withAlpha(0xFF5AA9D6, 0xEE));
            prevX = px;
            prevY = py;
        }
        // threshold line (dashed) + current-value dot
        float th = r.getThreshold();
        int ty = y0 + hh - 1 - Math.round((hh - 1) * Mth.clamp((th - min) / span, 0f, 1f));
        // The threshold is drawn as 2 px dashes every 3 px in the rule's severity colour.
        for (int px = x0; px < x0 + w; px += 3) g.fill(px, ty, px + 2, ty + 1, PduTheme.withAlpha(sevColor, 0xCC));
        // The last plotted point gets a 3×3 dot that marks the current value.
        if (prevX >= 0) {
            g.fill(prevX - 1, prevY - 1, prevX + 2, prevY + 2, 0xFFE4E9EF);
        }
        return rect.bottom() + 4;
    }

    /** Bresenham line, bounded to 512 pixels. */
    private static void plotLine(GuiGraphics g, int x0, int y0, int x1, int y1, int color) {
        // Integer error-term line walk; each step moves x, y or both toward the end point.
        int dx = Math.abs(x1 - x0), dy = Math.abs(y1 - y0);
        int sx = x0 < x1 ? 1 : -1, sy = y0 < y1 ? 1 : -1;
        int err = dx - dy;
        int x = x0, y = y0;
        // The loop stops after 512 pixels even if the end point has not been reached, which caps
        // the work for any one segment.
        for (int i = 0; i < 512; i++) {
            g.fill(x, y, x + 1, y + 1, color);
            if (x == x1 && y == y1) return;
            int e2 = err * 2;
            if (e2 > -dy) { err -= dy; x += sx; }
            if (e2 < dx) { err += dx; y += sy; }
        }
    }

    /** label · value EditBox · unit · − / + step buttons. */
    private int numberRow(GuiGraphics g, PduRect inner, int y, String labelKey, EditBox box,
                          String unit, int stepAction, String tipKey) {
        // The label takes 52 px and the box 48 px after a 2 px gap. The unit text starts at x +
        // 105, and the − and + buttons occupy the last 26 px.
        final int labelW = 52;
        PduRect lbl = new PduRect(inner.x(), y, labelW, 12);
        g.drawString(font, Component.translatable(labelKey), lbl.x(), y + 2, 0xFF8A96A4, false);
        if (lbl.contains(mx(), my()) && tipKey != null) tooltip = Component.translatable(tipKey);
        place(box, inner.x() + labelW + 2, y, 48);
        g.drawString(font, unit, inner.x() + 105, y + 2, 0xFF56606C, false);
        // ± step buttons
        miniButton(g, inner.right() - 26, y, "-", stepAction, -1);
        // Each mini button records its direction (−1 or +1) as the hit value, and act() passes
        // that to nudge as the step count.
        miniButton(g, inner.right() - 12, y, "+", stepAction, +1);
        return y + CHIP_ROW + 1;
    }

    private void place(EditBox box, int x, int y, int w) {
        box.setPosition(x, y);
        // Width is floored at 16 px, so a very narrow card still leaves a usable box.
        box.setWidth(Math.max(16, w));
        box.setHeight(12);
        box.visible = true;
    }

    private void miniButton(GuiGraphics g, int x, int y, String glyph, int action, int dir) {
        PduRect r = new PduRect(x, y, 12, 12);
        boolean h = r.contains(mx(), my());
        g.fill(r.x(), r.y(), r.right(), r.bottom(), h ? 0xFF232A33 : 0xFF1A1F26);
        PduTheme.outline(g, r.x(), r.y(), r.w(), r.h(), 0xFF2E3742);
        g.drawCenteredString(font, glyph, r.centerX(), r.y() + 2, 0xFF8A96A4);
        hits.add(new Hit(r, action, dir));
    }

    // === 2. sound ======================================================================

    private void drawSoundTab(GuiGraphics g) {
        // The horn card takes 55% of the width minus the gap and is fixed at 180 px. The right
        // column stacks the audience card (84 px) over the particle card, which fills down to the
        // horn card's bottom: 88 px.
        int left = (content.w() - 8) * 55 / 100;
        PduRect horn = new PduRect(content.x(), content.y(), left, 180);
        int rightX = horn.right() + 8;
        int rightW = content.right() - rightX;
        PduRect who = new PduRect(rightX, content.y(), rightW, 84);
        PduRect particles = new PduRect(rightX, who.bottom() + 8, rightW, horn.bottom() - who.bottom() - 8);
        drawHornCard(g, horn);
        drawAudienceCard(g, who);
        drawParticleCard(g, particles);
        // summary of what the alarm will do
        PduRect summary = new PduRect(content.x(), horn.bottom() + 8, content.w(), content.bottom() - horn.bottom() - 8);
        // The summary card fills whatever lies below the horn card; with 288 px of content that is
        // 100 px, and it is skipped when under 40 px.
        drawBehaviourCard(g, summary);
    }

    private void drawBehaviourCard(GuiGraphics g, PduRect area) {
        if (area.h() < 40) return;
        PduRect inner = PduCard.draw(g, font, area, Component.translatable("gui.create_stats.annunciator.behaviour").getString());
        int y = inner.y();
        AnnunciatorSettings.Horn h = settings.getHorn();
        // Particles count as on only with a type other than NONE and a positive count. The HUD
        // counts as on only when it is enabled and the audience is not NOBODY.
        boolean particlesOn = settings.getParticle() != AnnunciatorSettings.Particle.NONE && settings.getParticleCount() > 0;
        boolean hudOn = settings.isHudAlert() && settings.getHudAudience() != AnnunciatorSettings.Audience.NOBODY;
        boolean redOn = settings.isRedstoneEnabled();
        boolean muted = device.getToggle().isMuted();

        // The horn line fills in the horn name, the volume as a whole percentage (0.75 reads 75),
        // the interval in seconds with one decimal, and the audience phrase.
        y = bullet(g, inner, y, h.isSilent()
            ? Component.translatable("gui.create_stats.annunciator.b.silent").getString()
            : Component.translatable("gui.create_stats.annunciator.b.horn",
                h.getDisplayName(), Math.round(settings.getVolume() * 100),
                String.format(Locale.ROOT, "%.1f", settings.getHornIntervalSeconds()),
                audienceWord(settings.getHornAudience(), settings.getHearingRange())).getString(),
            h.isSilent() ? 0xFF56606C : 0xFF8A96A4);
        y = bullet(g, inner, y, !particlesOn ? Component.translatable("gui.create_stats.annunciator.b.no_particles").getString()
            : Component.translatable("gui.create_stats.annunciator.b.particles",
                settings.getParticleCount(), settings.getParticle().getDisplayName()).getString(),
            particlesOn ? 0xFF8A96A4 : 0xFF56606C);
        y = bullet(g, inner, y, !hudOn ? Component.translatable("gui.create_stats.annunciator.b.no_hud").getString()
            : Component.translatable("gui.create_stats.annunciator.b.hud",
                audienceWord(settings.getHudAudience(), settings.getHudRange())).getString(),
            hudOn ? 0xFF8A96A4 : 0xFF56606C);
        y = bullet(g, inner, y, Component.translatable(redOn
            ? "gui.create_stats.annunciator.b.redstone" : "gui.create_stats.annunciator.b.no_redstone").getString(),
            redOn ? 0xFF8A96A4 : 0xFF56606C);
        // A last line says the alarm is muted, or, when every output is off, that it will do
        // nothing. Muting is read from the device, not the draft.
        if (muted) bullet(g, inner, y, Component.translatable("gui.create_stats.annunciator.b.muted").getString(), 0xFFD9A441);
        else if (h.isSilent() && !particlesOn && !hudOn && !redOn)
            bullet(g, inner, y, Component.translatable("gui.create_stats.annunciator.b.nothing").getString(), 0xFFCF5C4A);
    }

    private int bullet(GuiGraphics g, PduRect inner, int y, String text, int color) {
        // Returns y unchanged when a line would overflow, so later bullets are dropped rather than
        // drawn outside the card.
        if (y + 10 > inner.bottom()) return y;
        g.fill(inner.x(), y + 3, inner.x() + 3, y + 6, PduTheme.withAlpha(color, 0xAA));
        g.drawString(font, trimTo(text, inner.w() - 8), inner.x() + 8, y, color, false);
        return y + 11;
    }

    /**
     * Only the nearby audience uses the radius argument.
     */
    private String audienceWord(AnnunciatorSettings.Audience a, int radius) {
        return switch (a) {
            case OWNER_ONLY -> Component.translatable("gui.create_stats.annunciator.aud.owner").getString();
            case ALL_PLAYERS -> Component.translatable("gui.create_stats.annunciator.aud.all").getString();
            case NEARBY_ONLY -> Component.translatable("gui.create_stats.annunciator.aud.nearby", radius).getString();
            case NOBODY -> Component.translatable("gui.create_stats.annunciator.aud.nobody").getString();
        };
    }

    private void drawHornCard(GuiGraphics g, PduRect area) {
        PduRect inner = PduCard.draw(g, font, area, Component.translatable("gui.create_stats.annunciator.horn").getString());
        int y = inner.y();
        // horn chips in a 2-column grid
        AnnunciatorSettings.Horn[] horns = AnnunciatorSettings.Horn.values();
        // Horns fill a two-column grid in enum order with a 13 px row step; the hit value is the
        // enum index that ACT_HORN_PICK reads back.
        int colW = (inner.w() - 4) / 2;
        for (int i = 0; i < horns.length; i++) {
            int cx = inner.x() + (i % 2) * (colW + 4), cy = y + (i / 2) * 13;
            PduRect chip = new PduRect(cx, cy, colW, 11);
            boolean sel = settings.getHorn() == horns[i];
            PduChip.draw(g, font, chip.x(), chip.y(), horns[i].getDisplayName(), sel ? 0xFFB08C46 : 0xFF8A96A4,
                chip.contains(mx(), my()), sel);
            hits.add(new Hit(chip, ACT_HORN_PICK, i));
        }
        // Rows = ceil(n / 2), so 5 horns take 3 rows: 39 px, plus a 4 px gap.
        y += 13 * ((horns.length + 1) / 2) + 4;
        // preview
        button(g, new PduRect(inner.x(), y, inner.w(), 14),
            Component.translatable("gui.create_stats.annunciator.preview").getString(), ACT_HORN_PREVIEW, 0,
            settings.getHorn().isSilent() ? 0xFF56606C : 0xFF5AA9D6, "gui.create_stats.annunciator.tip.preview");
        y += 18 + 4;
        // The volume setting is shown as a percentage and used directly as the slider fraction.
        y = slider(g, inner, y, "gui.create_stats.annunciator.volume", String.format(Locale.ROOT, "%.0f%%",
            settings.getVolume() * 100), settings.getVolume(), ACT_VOLUME, null);
        // Pitch 0.5..2.0 is shown on a 0..1 track via (pitch − 0.5) / 1.5, so 1.0 sits at one
        // third; applySliderFromMouse applies the inverse.
        y = slider(g, inner, y, "gui.create_stats.annunciator.pitch", String.format(Locale.ROOT, "%.2f", settings.getPitch()),
            (settings.getPitch() - 0.5f) / 1.5f, ACT_PITCH, "gui.create_stats.annunciator.tip.pitch");
        // dir 10, doubled in act(), changes the interval by 20 ticks per click.
        y = stepper(g, inner, y, "gui.create_stats.annunciator.interval",
            String.format(Locale.ROOT, "%.1fs", settings.getHornIntervalSeconds()), ACT_INTERVAL, 10,
            "gui.create_stats.annunciator.tip.interval");
    }

    private void drawAudienceCard(GuiGraphics g, PduRect area) {
        PduRect inner = PduCard.draw(g, font, area, Component.translatable("gui.create_stats.annunciator.who_hears").getString());
        int y = audienceRow(g, inner, inner.y(), settings.getHornAudience(), ACT_HORN_AUDIENCE);
        y += 4;
        // The range stepper is always shown and steps by 8. Only the nearby audience displays its
        // value; other audiences show a not-used label.
        stepper(g, inner, y, "gui.create_stats.annunciator.hear_range",
            settings.getHornAudience() == AnnunciatorSettings.Audience.NEARBY_ONLY
                ? settings.getHearingRange() + "m"
                : Component.translatable("gui.create_stats.annunciator.not_used").getString(),
            ACT_HEAR_RANGE, 8, "gui.create_stats.annunciator.tip.hear_range");
    }

    /** Chip row that wraps if the labels outgrow a narrow card. */
    private int audienceRow(GuiGraphics g, PduRect inner, int y, AnnunciatorSettings.Audience current, int action) {
        AnnunciatorSettings.Audience[] all = AnnunciatorSettings.Audience.values();
        int x = inner.x();
        for (int i = 0; i < all.length; i++) {
            int cw = PduChip.width(font, all[i].getDisplayName());
            // A chip wraps to a new 13 px row when it would cross the right edge, unless it is
            // first on its row, so an over-wide chip is still placed. The hit value is the enum
            // index.
            if (x + cw > inner.right() && x > inner.x()) { x = inner.x(); y += 13; }
            PduRect chip = new PduRect(x, y, cw, 11);
            boolean sel = current == all[i];
            PduChip.draw(g, font, chip.x(), chip.y(), all[i].getDisplayName(), sel ? 0xFFB08C46 : 0xFF8A96A4,
                chip.contains(mx(), my()), sel);
            hits.add(new Hit(chip, action, i));
            x += cw + 4;
        }
        // Returns the y below the last row, so callers stack after however many rows wrapped.
        return y + 13;
    }

    private void drawParticleCard(GuiGraphics g, PduRect area) {
        PduRect inner = PduCard.draw(g, font, area, Component.translatable("gui.create_stats.annunciator.particles").getString());
        AnnunciatorSettings.Particle[] all = AnnunciatorSettings.Particle.values();
        int x = inner.x(), y = inner.y();
        for (int i = 0; i < all.length; i++) {
            int cw = PduChip.width(font, all[i].getDisplayName());
            if (x + cw > inner.right() && x > inner.x()) { x = inner.x(); y += 13; }
            PduRect chip = new PduRect(x, y, cw, 11);
            boolean sel = settings.getParticle() == all[i];
            PduChip.draw(g, font, chip.x(), chip.y(), all[i].getDisplayName(), sel ? 0xFFB08C46 : 0xFF8A96A4,
                chip.contains(mx(), my()), sel);
            hits.add(new Hit(chip, ACT_PARTICLE_PICK, i));
            x += cw + 4;
        }
        // The count stepper steps by 1 and appears only when a particle type other than NONE is
        // chosen.
        y += 15;
        if (settings.getParticle() != AnnunciatorSettings.Particle.NONE)
            stepper(g, inner, y, "gui.create_stats.annunciator.count", String.valueOf(settings.getParticleCount()),
                ACT_PARTICLE_COUNT, 1, null);
    }

    // === 3. signal ======================================================================

    private void drawSignalTab(GuiGraphics g) {
        // The HUD card takes 55% of the width minus the gap, and the redstone card takes the rest.
        int hudW = (content.w() - 8) * 55 / 100;
        drawHudCard(g, new PduRect(content.x(), content.y(), hudW, content.h()));
        drawRedstoneCard(g, new PduRect(content.x() + hudW + 8, content.y(), content.w() - hudW - 8, content.h()));
    }

    private void drawHudCard(GuiGraphics g, PduRect area) {
        PduRect inner = PduCard.draw(g, font, area, Component.translatable("gui.create_stats.annunciator.hud").getString());
        int y = inner.y();
        boolean on = settings.isHudAlert();
        toggleRow(g, new PduRect(inner.x(), y, inner.w(), 14),
            Component.translatable(on ? "gui.create_stats.annunciator.hud_on"
                : "gui.create_stats.annunciator.hud_off").getString(), ACT_HUD_TOGGLE, on,
            "gui.create_stats.annunciator.tip.hud");
        y += 22;
        // With the HUD off, the rest of the card is replaced by a notice and the message box stays
        // hidden.
        if (!on) {
            g.drawString(font, Component.translatable("gui.create_stats.annunciator.hud_disabled"),
                inner.x(), y, 0xFF56606C, false);
            return;
        }
        // audience + range
        PduCard.drawHeading(g, font, Component.translatable("gui.create_stats.annunciator.who_sees").getString(), inner.x(), y);
        y += 11;
        y = audienceRow(g, inner, y, settings.getHudAudience(), ACT_HUD_AUDIENCE);
        y += 4;
        y = stepper(g, inner, y, "gui.create_stats.annunciator.hud_range",
            settings.getHudAudience() == AnnunciatorSettings.Audience.NEARBY_ONLY
                ? settings.getHudRange() + "m"
                : Component.translatable("gui.create_stats.annunciator.not_used").getString(),
            ACT_HUD_RANGE, 8, null);
        y += 4;
        // custom message
        PduCard.drawHeading(g, font, Component.translatable("gui.create_stats.annunciator.message").getString(), inner.x(), y);
        y += 11;
        // This box edits the shared settings message, not a rule.
        place(messageBox, inner.x(), y, inner.w());
        y += CHIP_ROW + 3;
        g.drawString(font, Component.translatable("gui.create_stats.annunciator.preview_label"), inner.x(), y, 0xFF56606C, false);
        y += 10;
        // banner preview
        PduRect preview = new PduRect(inner.x(), y, inner.w(), 14);
        g.fill(preview.x(), preview.y(), preview.right(), preview.bottom(), 0xFF000000);
        PduTheme.outline(g, preview.x(), preview.y(), preview.w(), preview.h(), 0xFF2E3742);
        // The banner uses the device's severity colour, or the critical colour while the device is
        // normal.
        g.drawCenteredString(font, trimTo(hudPreview(), preview.w() - 8), preview.centerX(), preview.y() + 3, severityColor(previewSeverity()));
    }

    private String hudPreview() {
        // Text precedence: custom message, then the device's current culprit label, then a
        // translated example name. The reading is the culprit value, or a fixed string when the
        // device has none.
        String text = settings.getMessage().isEmpty()
            ? (device.getCulpritLabel().isEmpty() ? Component.translatable("gui.create_stats.annunciator.sample_rule").getString()
                : device.getCulpritLabel())
            : settings.getMessage();
        String glyph = "⚠";   // ⚠ banner
        return trimTo(glyph + " " + text + "  " + (device.getCulpritValue().isEmpty() ? "18.4%" : device.getCulpritValue()),
            content.w() - 40);
    }

    private AlarmSeverity previewSeverity() {
        // NORMAL is swapped for CRITICAL, so the preview always shows an alarm colour.
        return device.getSeverity() == AlarmSeverity.NORMAL ? AlarmSeverity.CRITICAL : device.getSeverity();
    }

    private void drawRedstoneCard(GuiGraphics g, PduRect area) {
        PduRect inner = PduCard.draw(g, font, area, Component.translatable("gui.create_stats.annunciator.redstone").getString());
        int y = inner.y();
        boolean on = settings.isRedstoneEnabled();
        toggleRow(g, new PduRect(inner.x(), y, inner.w(), 14),
            Component.translatable(on ? "gui.create_stats.annunciator.redstone_on" : "gui.create_stats.annunciator.redstone_off").getString(),
            ACT_REDSTONE, on, "gui.create_stats.annunciator.tip.redstone");
        y += 22;
        g.drawString(font, Component.translatable("gui.create_stats.annunciator.comparator"), inner.x(), y, 0xFF8A96A4, false);
        y += 12;
        AlarmSeverity current = device.getSeverity();
        // Lists every severity with its comparator level and highlights the device's current one.
        for (AlarmSeverity s : AlarmSeverity.values()) {
            int c = severityColor(s);
            boolean active = s == current;
            g.fill(inner.x(), y, inner.x() + 8, y + 8, PduTheme.withAlpha(c, active ? 0xFF : 0x77));
            PduTheme.outline(g, inner.x(), y, 8, 8, active ? 0xFF3D4855 : 0xFF2E3742);
            String name = Component.translatable("gui.create_stats.annunciator.severity." + s.getSerializedName()).getString();
            g.drawString(font, name, inner.x() + 12, y, active ? 0xFFE4E9EF : 0xFF8A96A4, false);
            String lvl = String.valueOf(s.comparatorLevel());
            g.drawString(font, lvl, inner.right() - font.width(lvl), y, active ? 0xFFE4E9EF : 0xFF8A96A4, false);
            y += 11;
        }
        y += 4;
        // The note is cut to one line of the card width, with no ellipsis.
        g.drawString(font, font.plainSubstrByWidth(Component.translatable("gui.create_stats.annunciator.light_note").getString(), inner.w()),
            inner.x(), y, 0xFF56606C, false);
    }

    // === 4. device =======================================================================

    private void drawDeviceTab(GuiGraphics g) {
        // The left column takes 52% of the width minus the gap and stacks the reach, power (78 px)
        // and coverage cards. The right column holds the mirror card (104 px) with the controls
        // below it.
        int left = (content.w() - 8) * 52 / 100;
        PduRect a = new PduRect(content.x(), content.y(), left, content.h());
        PduRect b = new PduRect(a.right() + 8, content.y(), content.w() - left - 8, content.h());

        // The wired reach card needs only the circuit line and a three-line note, so it is
        // shorter.
        int reachH = device.variant().isWired() ? 66 : 90;
        drawReachCard(g, new PduRect(a.x(), a.y(), a.w(), reachH));
        // power draw below it
        drawPowerCard(g, new PduRect(a.x(), a.y() + reachH + 8, a.w(), 78));
        // coverage summary card fills the rest of the column
        int covY = a.y() + reachH + 78 + 16;
        drawCoverageCard(g, new PduRect(a.x(), covY, a.w(), a.bottom() - covY));

        drawMirrorCard(g, new PduRect(b.x(), b.y(), b.w(), 104));
        drawControlsCard(g, new PduRect(b.x(), b.y() + 104 + 8, b.w(), b.bottom() - b.y() - 104 - 8));
    }

    private void drawReachCard(GuiGraphics g, PduRect area) {
        PduRect inner = PduCard.draw(g, font, area, Component.translatable("gui.create_stats.annunciator.reach").getString());
        if (device.variant().isWired()) {
            // a wired device has no configurable scan radius
            boolean ok = device.hasCircuit();
            g.drawString(font, Component.translatable(ok ? "gui.create_stats.annunciator.on_circuit"
                    : "gui.create_stats.annunciator.no_circuit"),
                inner.x(), inner.y(), ok ? 0xFF5FBF7F : 0xFFCF5C4A, false);
            wrapped(g, Component.translatable("gui.create_stats.annunciator.wired_note").getString(),
                inner.x(), inner.y() + 12, inner.w(), 3);
            return;
        }
        // The radius stepper changes the draft by 2 per click. The effective radius shown below
        // comes from the device, so it changes only after Apply.
        int y = stepper(g, inner, inner.y(), "gui.create_stats.annunciator.scan_radius_label",
            settings.getScanRadius() + "m", ACT_SCAN_RADIUS, 2, "gui.create_stats.annunciator.tip.scan_radius");
        y += 2;
        // antenna tier and its range multiplier
        AntennaTier tier = device.getAntennaTier();
        String aerial = tier == AntennaTier.NONE
            ? Component.translatable("gui.create_stats.annunciator.no_aerial").getString()
            : Component.translatable("gui.create_stats.annunciator.aerial",
                tier.getSerializedName(), tier.getRangeMultiplier()).getString();
        g.drawString(font, Component.translatable("gui.create_stats.annunciator.aerial_label"), inner.x(), y, 0xFF8A96A4, false);
        g.drawString(font, trimTo(aerial, inner.w() - 46), inner.x() + 46, y,
            tier == AntennaTier.NONE ? 0xFF56606C : 0xFF5AA9D6, false);
        y += 12;
        int eff = device.effectiveScanRadius();
        g.drawString(font, Component.translatable("gui.create_stats.annunciator.effective"), inner.x(), y, 0xFF8A96A4, false);
        g.drawString(font, eff + "m", inner.x() + 46, y, 0xFFE4E9EF, false);
        // A radius of 64 or more adds a capped note beside the value.
        if (eff >= 64)
            g.drawString(font, Component.translatable("gui.create_stats.annunciator.capped").getString(),
                inner.x() + 46 + font.width(eff + "m") + 6, y, 0xFFD9A441, false);
    }

    private void drawPowerCard(GuiGraphics g, PduRect area) {
        PduRect inner = PduCard.draw(g, font, area, Component.translatable("gui.create_stats.annunciator.power").getString());
        FeConsumer fe = device.feConsumer();
        // Devices without an FE consumer show a notice instead of the status widget.
        if (fe == null) {
            g.drawString(font, Component.translatable("gui.create_stats.annunciator.fe_none"),
                inner.x(), inner.y(), 0xFF56606C, false);
            return;
        }
        FeStatusWidget.draw(g, font, inner.x(), inner.y(), inner.w(), fe);
    }

    /** Counts of the sources this device can watch, by kind, plus those out of range. */
    private void drawCoverageCard(GuiGraphics g, PduRect area) {
        // Skipped when under 40 px tall.
        if (area.h() < 40) return;
        PduRect inner = PduCard.draw(g, font, area, Component.translatable("gui.create_stats.annunciator.coverage").getString());
        // Unreachable options count as latent whatever their kind. Reachable options are counted
        // per kind, and panels and machines count distinct group values through the sets.
        int grid = 0, channels = 0, metrics = 0, latent = 0;
        Set<Object> panels = new HashSet<>();
        Set<Object> machines = new HashSet<>();
        for (SourceCatalog.Option o : catalogOrBuild()) {
            boolean reach = reachable(o);
            if (!reach) { latent++; continue; }
            switch (o.binding().kind()) {
                case GRID -> { grid++; }
                case PANEL_CHANNEL -> { channels++; panels.add(o.group()); }
                case MACHINE -> { metrics++; machines.add(o.group()); }
                default -> {}
            }
        }
        int y = inner.y();
        // The grid row appears only when a grid option exists: green with a circuit, red without.
        if (grid > 0)
            y = coverageRow(g, inner, y, "gui.create_stats.annunciator.cov.grid", grid,
                device.hasCircuit() ? 0xFF5FBF7F : 0xFFCF5C4A);
        y = coverageRow(g, inner, y, "gui.create_stats.annunciator.cov.panels", panels.size(),
            panels.isEmpty() ? 0xFF56606C : 0xFF5AA9D6);
        y = coverageRow(g, inner, y, "gui.create_stats.annunciator.cov.channels", channels,
            channels == 0 ? 0xFF56606C : 0xFF8A96A4);
        y = coverageRow(g, inner, y, "gui.create_stats.annunciator.cov.machines", machines.size(),
            machines.isEmpty() ? 0xFF56606C : 0xFF5AA9D6);
        y = coverageRow(g, inner, y, "gui.create_stats.annunciator.cov.metrics", metrics,
            metrics == 0 ? 0xFF56606C : 0xFF8A96A4);
        if (latent > 0)
            y = coverageRow(g, inner, y, "gui.create_stats.annunciator.cov.out_of_range", latent, 0xFFD9A441);
        y += 2;
        // The closing note is the general note when anything is reachable, the all-too-far note
        // when only latent sources exist, and the none note otherwise.
        boolean any = grid > 0 || channels > 0 || metrics > 0;
        wrapped(g, Component.translatable(any
            ? "gui.create_stats.annunciator.cov.note"
            : (latent > 0 ? "gui.create_stats.annunciator.cov.all_far" : "gui.create_stats.annunciator.cov.none"))
            .getString(), inner.x(), y, inner.w(), 3);
    }

    private boolean reachable(SourceCatalog.Option o) {
        if (device.variant().isWired()) return true;   // wired devices are never out of reach
        // Wireless variants defer to the option's own radius check against the device's effective
        // radius.
        return o.withinRadius(device.effectiveScanRadius());
    }

    private int coverageRow(GuiGraphics g, PduRect inner, int y, String key, int count, int color) {
        // Same overflow rule as bullet and tally: a line that does not fit is skipped and y is
        // returned unchanged.
        if (y + 10 > inner.bottom()) return y;
        g.drawString(font, Component.translatable(key), inner.x(), y, 0xFF8A96A4, false);
        String n = String.valueOf(count);
        g.drawString(font, n, inner.right() - font.width(n), y, color, false);
        return y + 11;
    }

    /** Mirror card: the device's lamp readout, severity strip and per-rule lights. */
    private void drawMirrorCard(GuiGraphics g, PduRect area) {
        PduRect inner = PduCard.draw(g, font, area, Component.translatable("gui.create_stats.annunciator.panel").getString());
        AnnunciatorState st = device.getDeviceState();
        AlarmSeverity sev = device.getSeverity();
        LampPattern lamp = st.lamp();
        // Lit follows the same rule as the header chip; an unlit readout falls back to a dark
        // fill.
        boolean lit = lamp.isLit(gameTime()) || lamp == LampPattern.OFF;
        int color = st == AnnunciatorState.NORMAL ? 0xFF5FBF7F : severityColor(sev);
        // big readout
        PduRect readout = new PduRect(inner.x(), inner.y(), inner.w(), 30);
        g.fill(readout.x(), readout.y(), readout.right(), readout.bottom(),
            lit ? PduTheme.withAlpha(color, 0x44) : 0xFF0E1A12);
        PduTheme.outline(g, readout.x(), readout.y(), readout.w(), readout.h(), PduTheme.withAlpha(color, 0xAA));
        String culprit = device.getCulpritLabel();
        if (culprit.isEmpty()) {
            g.drawCenteredString(font, Component.translatable("gui.create_stats.annunciator.standby").getString(),
                readout.centerX(), readout.y() + 11, PduTheme.withAlpha(0xFF5FBF7F, 0xAA));
        } else {
            g.drawCenteredString(font, trimTo(culprit, readout.w() - 8), readout.centerX(), readout.y() + 5, 0xFFE4E9EF);
            g.drawCenteredString(font, device.getCulpritValue(), readout.centerX(), readout.y() + 17, color);
        }
        // severity strip under the readout
        float fill = switch (sev) {
            case NORMAL -> 0.06f;
            case NOTICE -> 0.34f;
            case WARNING -> 0.68f;
            case CRITICAL -> 1f;
        };
        // The gauge fill is fixed per severity, from 0.06 for normal up to full for critical.
        PduGauge.drawHorizontal(g, inner.x(), readout.bottom() + 4, inner.w(), 5, fill, -1f,
            sev == AlarmSeverity.NORMAL ? 0xFF5FBF7F : color);
        // per-rule light strip
        int gy = readout.bottom() + 13;
        // Eight slots are always drawn in 4 columns by 2 rows with 3 px gaps. Slots beyond the
        // draft size are dark and not clickable; a filled slot selects its rule and switches to
        // the watch tab.
        int n = draft.size(), cols = 4, cw = (inner.w() - (cols - 1) * 3) / cols;
        for (int i = 0; i < 8; i++) {
            int cx = inner.x() + (i % cols) * (cw + 3), cy = gy + (i / cols) * 12;
            int c;
            if (i < n) c = ruleTint(draft.get(i), device.statusOf(draft.get(i)));
            else c = 0xFF232A33;
            PduRect lightRect = new PduRect(cx, cy, cw, 10);
            g.fill(lightRect.x(), lightRect.y(), lightRect.right(), lightRect.bottom(), PduTheme.withAlpha(c, 0xCC));
            PduTheme.outline(g, lightRect.x(), lightRect.y(), lightRect.w(), lightRect.h(), 0xFF2E3742);
            if (i < n) {
                hits.add(new Hit(lightRect, ACT_SELECT, i));
                if (lightRect.contains(mx(), my())) tooltip = Component.literal(draft.get(i).describe());
            }
        }
    }

    private void drawControlsCard(GuiGraphics g, PduRect area) {
        PduRect inner = PduCard.draw(g, font, area, Component.translatable("gui.create_stats.annunciator.controls").getString());
        AnnunciatorState st = device.getDeviceState();
        int y = inner.y();
        // Acknowledge is highlighted red while the device is in ALARM and reset amber while in
        // RINGBACK; both send their packet immediately.
        button(g, new PduRect(inner.x(), y, inner.w(), 14),
            Component.translatable("gui.create_stats.annunciator.ack").getString(), ACT_ACK, 0,
            st == AnnunciatorState.ALARM ? 0xFFCF5C4A : 0xFF8A96A4, "gui.create_stats.annunciator.tip.ack");
        y += 18;
        button(g, new PduRect(inner.x(), y, inner.w(), 14),
            Component.translatable("gui.create_stats.annunciator.reset").getString(), ACT_RESET, 0,
            st == AnnunciatorState.RINGBACK ? 0xFFD9A441 : 0xFF8A96A4, "gui.create_stats.annunciator.tip.reset");
        y += 18;
        // The mode button shows the device's current mode name, and each click asks the server to
        // cycle it. It is amber when muted, blue in test, green otherwise.
        ToggleMode mode = device.getToggle();
        button(g, new PduRect(inner.x(), y, inner.w(), 14),
            mode.getSerializedName().toUpperCase(Locale.ROOT), ACT_TOGGLE, 0,
            mode.isMuted() ? 0xFFD9A441 : (mode.isTest() ? 0xFF5AA9D6 : 0xFF5FBF7F),
            "gui.create_stats.annunciator.tip.mode");
        y += 18;
        wrapped(g, Component.translatable("gui.create_stats.annunciator.controls_note").getString(), inner.x(), y, inner.w(), 4);
    }

    // === 5. log ===============================================================

    private void drawLogTab(GuiGraphics g) {
        PduRect inner = PduCard.draw(g, font, content, Component.translatable("gui.create_stats.annunciator.log").getString());
        List<AnnunciatorEvent> log = device.getLog();
        // The clear chip is always drawn but is clickable only when the log has entries.
        PduRect clear = new PduRect(content.right() - 10 - 52, content.y() + 10 - 2, 52, 11);
        PduChip.draw(g, font, clear.x(), clear.y(), Component.translatable("gui.create_stats.annunciator.clear_log").getString(),
            log.isEmpty() ? 0xFF56606C : 0xFF8A96A4, clear.contains(mx(), my()), false);
        if (!log.isEmpty()) hits.add(new Hit(clear, ACT_CLEAR_LOG, 0));
        if (log.isEmpty()) {
            g.drawString(font, Component.translatable("gui.create_stats.annunciator.log_empty"),
                inner.x(), inner.y() + 4, 0xFF56606C, false);
            return;
        }
        final int rowH = 13;
        // visible is at least 1, so the scroll maths never divides by zero. This clamp is where
        // logScroll gets its upper bound, since mouseScrolled only stops it below zero.
        int visible = Math.max(1, inner.h() / rowH);
        logScroll = Mth.clamp(logScroll, 0, Math.max(0, log.size() - visible));
        int y = inner.y();
        // Rows start at logScroll and stop when the next one would pass the card bottom.
        for (int i = logScroll; i < log.size() && y + rowH <= inner.bottom(); i++, y += rowH) {
            drawLogRow(g, inner, y, rowH, log.get(i));
        }
        // scrollbar
        if (log.size() > visible) {
            int trackH = inner.h();
            // Thumb height follows the visible share, at least 10 px. With 50 entries, 20 visible
            // and a 260 px track it is 104 px, and a scroll of 15 puts it (260 − 104) × 15 / 30 =
            // 78 px down.
            int thumb = Math.max(10, trackH * visible / log.size());
            int thumbY = inner.y() + (trackH - thumb) * logScroll / Math.max(1, log.size() - visible);
            g.fill(inner.right() - 2, inner.y(), inner.right(), inner.bottom(), PduTheme.withAlpha(0xFF2E3742, 0x88));
            g.fill(inner.right() - 2, thumbY, inner.right(), thumbY + thumb, 0xFFB08C46);
        }
    }

    private void drawLogRow(GuiGraphics g, PduRect inner, int y, int rowH, AnnunciatorEvent e) {
        int tint = eventTint(e);
        g.fill(inner.x(), y, inner.x() + 2, y + rowH - 2, tint);
        String kind = Component.translatable("gui.create_stats.annunciator.event." + e.kind().getSerializedName()).getString();
        g.drawString(font, trimTo(kind, 54), inner.x() + 6, y + 2, tint, false);
        // Ages are in ticks; a negative age leaves the time text empty.
        long age = gameTime() - e.tick();
        String when = age < 0 ? "" : Component.translatable("gui.create_stats.annunciator.ago",
            PduStatusLine.formatDuration((int) Math.min(Integer.MAX_VALUE, age))).getString();
        int ww = font.width(when);
        g.drawString(font, when, inner.right() - 6 - ww, y + 2, 0xFF56606C, false);
        // The label alone when there is no reading, otherwise the label and the reading.
        String body = e.reading().isEmpty() ? e.label() : (e.label() + "  " + e.reading());
        // The body starts after a 58 px kind column and is trimmed to leave room for the
        // right-aligned time.
        g.drawString(font, trimTo(body, inner.w() - 58 - ww - 20), inner.x() + 6 + 58, y + 2, 0xFFE4E9EF, false);
    }

    private static int eventTint(AnnunciatorEvent e) {
        return switch (e.kind()) {
            case TRIP -> severityColor(e.severity());
            case ACK -> 0xFF5AA9D6;
            case RINGBACK -> 0xFFD9A441;
            case CLEAR -> 0xFF5FBF7F;
            // Lost and restored events use the no-data colour rather than a severity colour.
            case LOST, RESTORED -> NO_DATA;
        };
    }

    // === source picker ====================================================================

    private void drawPicker(GuiGraphics g) {
        PduRect inner = PduCard.draw(g, font, content, Component.translatable("gui.create_stats.annunciator.choose_source").getString());
        // The close box sits in the card's top-right corner.
        PduRect close = new PduRect(content.right() - 10 - 12, content.y() + 10 - 2, 12, 12);
        boolean ch = close.contains(mx(), my());
        g.fill(close.x(), close.y(), close.right(), close.bottom(), ch ? 0xFF232A33 : 0xFF1A1F26);
        PduTheme.outline(g, close.x(), close.y(), close.w(), close.h(), 0xFF2E3742);
        g.drawCenteredString(font, "✕", close.centerX(), close.y() + 2, 0xFF8A96A4);
        hits.add(new Hit(close, ACT_CLOSE_PICKER, 0));

        int y = inner.y();
        pickerSearch.draw(g, font, inner.x(), y, inner.w() - 20, mx(), my());
        y += CHIP_ROW + 4;
        // Refiltering happens here while drawing, whenever the field text differs from the last
        // query, and it resets the scroll to the top.
        if (!pickerSearch.text().equals(lastQuery)) {
            lastQuery = pickerSearch.text();
            pickerRows = SourceCatalog.filter(catalog, lastQuery);
            pickerScroll = 0;
        }
        // Wired devices get a two-line note above the list, which pushes the list down 20 px.
        if (device.variant().isWired()) {
            wrapped(g, Component.translatable("gui.create_stats.annunciator.wired_picker_note").getString(), inner.x(), y, inner.w(), 2);
            y += 20;
        }
        // Tells an empty catalog apart from a query that matched nothing.
        if (pickerRows.isEmpty()) {
            g.drawString(font, Component.translatable(catalog.isEmpty()
                ? "gui.create_stats.annunciator.no_sources" : "gui.create_stats.annunciator.no_matches"),
                inner.x(), y + 4, 0xFF56606C, false);
            return;
        }
        PduRect listArea = new PduRect(inner.x(), y, inner.w(), inner.bottom() - y);
        // ry starts pickerScroll pixels above the list top. Every row and heading advances it even
        // when not drawn, so the layout matches pickerContentHeight.
        int rowH = 13, ry = listArea.y() - pickerScroll;
        String group = null;
        WatchRule sel = current();
        for (int i = 0; i < pickerRows.size(); i++) {
            SourceCatalog.Option o = pickerRows.get(i);
            // A 12 px heading is inserted wherever an option's group differs from the row before
            // it.
            if (!o.group().equals(group)) {
                group = o.group();
                if (ry + 10 > listArea.y() && ry < listArea.bottom())
                    PduCard.drawHeading(g, font, trimTo(group, listArea.w()), listArea.x(), ry + 1);
                ry += 12;
            }
            // Only rows that overlap the list area are drawn and registered, so rows scrolled out
            // of view cannot be clicked.
            if (ry + rowH > listArea.y() && ry < listArea.bottom()) {
                PduRect row = new PduRect(listArea.x(), ry, listArea.w(), rowH - 1);
                // The row matching the selected rule's binding gets a gold outline.
                boolean matched = sel != null && o.matches(sel.getBinding());
                boolean h = row.contains(mx(), my());
                boolean reach = reachable(o);
                g.fill(row.x(), row.y(), row.right(), row.bottom(),
                    matched ? 0xFF232A33 : (h ? PduTheme.withAlpha(0xFF232A33, 0x99) : 0xFF1A1F26));
                PduTheme.outline(g, row.x(), row.y(), row.w(), row.h(), matched ? 0xFFB08C46 : 0xFF2E3742);
                // An out-of-reach option shows its distance in place of the value, plus a hover
                // tooltip comparing that distance with the radius.
                String vt = reach ? o.value()
                    : Component.translatable("gui.create_stats.annunciator.too_far", o.distance()).getString();
                int vw = font.width(vt);
                // optional note, shown between label and value when it fits
                String note = o.note();
                int nw = note.isEmpty() ? 0 : font.width(note) + 8;
                // The note is shown only when at least 40 px would remain for the label.
                boolean showNote = nw > 0 && (row.w() - vw - nw - 24) > 40;
                g.drawString(font, trimTo(o.label(), row.w() - vw - (showNote ? nw : 0) - 16),
                    row.x() + 5, row.y() + 2, reach ? 0xFFE4E9EF : 0xFF56606C, false);
                if (showNote) g.drawString(font, note, row.right() - 5 - vw - nw, row.y() + 2, 0xFF5AA9D6, false);
                g.drawString(font, vt, row.right() - 5 - vw, row.y() + 2, reach ? 0xFF8A96A4 : 0xFFD9A441, false);
                // The hit value is the index into pickerRows, which applyBinding reads back.
                hits.add(new Hit(row, ACT_PICK, i));
                if (h && !reach) tooltip = Component.translatable("gui.create_stats.annunciator.tip.too_far",
                    o.distance(), device.effectiveScanRadius());
            }
            ry += rowH;
        }
        // A faint line at the bottom signals that more of the list lies below.
        if (ry > listArea.bottom())
            g.fill(listArea.x(), listArea.bottom() - 1, listArea.right(), listArea.bottom(), PduTheme.withAlpha(0xFFB08C46, 0x66));
    }

    /**
     * Mirrors drawPicker's layout, 12 px per group heading and 13 px per row, to give
     * mouseScrolled its upper bound.
     */
    private int pickerContentHeight() {
        int h = 0;
        String group = null;
        for (SourceCatalog.Option o : pickerRows) {
            if (!o.group().equals(group)) { group = o.group(); h += 12; }
            h += 13;
        }
        return h;
    }

    /**
     * Built on first use from the client level (null when absent), the device position, whether
     * the variant reads the grid, the circuit flag, and a sweep radius: 32 for wired variants,
     * otherwise the effective scan radius.
     */
    private List<SourceCatalog.Option> catalogOrBuild() {
        if (catalog.isEmpty())   // built lazily and kept while the screen is open
            catalog = SourceCatalog.build(minecraft == null ? null : minecraft.level, device.getBlockPos(),
                device.variant().canReadGrid(), device.hasCircuit(),
                SourceCatalog.sweepRadius(device.variant().isWired() ? 32 : device.effectiveScanRadius()));
        return catalog;
    }

    private String describeBinding(RuleBinding b) {
        return SourceCatalog.describe(catalogOrBuild(), b);
    }

    private float[] seriesFor(RuleBinding b) {
        // Returns the series of the first option whose binding matches, or null, which drawTrend
        // shows as no trend.
        for (SourceCatalog.Option o : catalogOrBuild()) if (o.matches(b)) return o.series();
        return null;
    }

    // === shared chrome ======================================================================

    private void button(GuiGraphics g, PduRect r, String label, int action, int data, int color, String tip) {
        // Every button pushes a Hit even when drawn dim; act() decides whether the action applies.
        boolean h = r.contains(mx(), my());
        g.fill(r.x(), r.y(), r.right(), r.bottom(), h ? 0xFF232A33 : 0xFF1A1F26);
        PduTheme.outline(g, r.x(), r.y(), r.w(), r.h(), PduTheme.withAlpha(color, 0x99));
        // The label is centred vertically, taking the text as 8 px tall.
        g.drawCenteredString(font, label, r.centerX(), r.y() + (r.h() - 8) / 2, color);
        hits.add(new Hit(r, action, data));
        if (h && tip != null) tooltip = Component.translatable(tip);
    }

    private void toggleRow(GuiGraphics g, PduRect r, String label, int action, boolean on, String tip) {
        boolean h = r.contains(mx(), my());
        g.fill(r.x(), r.y(), r.right(), r.bottom(), h ? 0xFF232A33 : 0xFF1A1F26);
        PduTheme.outline(g, r.x(), r.y(), r.w(), r.h(), PduTheme.withAlpha(on ? 0xFF5FBF7F : 0xFF3D4855, 0x99));
        // switch nub
        int sw = 16;
        // The nub sits on the left when off and on the right when on.
        g.fill(r.x() + 3, r.y() + 3, r.x() + 3 + sw, r.bottom() - 3, PduTheme.withAlpha(on ? 0xFF5FBF7F : 0xFF56606C, 0x66));
        g.fill(on ? r.x() + 3 + sw - 6 : r.x() + 4, r.y() + 4, on ? r.x() + 3 + sw - 1 : r.x() + 9, r.bottom() - 4,
            on ? 0xFF5FBF7F : 0xFF56606C);
        g.drawString(font, label, r.x() + sw + 9, r.y() + (r.h() - 8) / 2, on ? 0xFFE4E9EF : 0xFF8A96A4, false);
        hits.add(new Hit(r, action, 0));
        if (h && tip != null) tooltip = Component.translatable(tip);
    }

    /** Labelled slider; a click (or drag) maps the x position onto the range. */
    private int slider(GuiGraphics g, PduRect inner, int y, String labelKey, String valueText,
                       float frac, int action, String tip) {
        g.drawString(font, Component.translatable(labelKey), inner.x(), y, 0xFF8A96A4, false);
        int vw = font.width(valueText);
        g.drawString(font, valueText, inner.right() - vw, y, 0xFFE4E9EF, false);
        PduRect track = new PduRect(inner.x(), y + 10, inner.w(), 6);
        g.fill(track.x(), track.y(), track.right(), track.bottom(), 0xFF12161B);
        // The fill is frac, clamped to 0..1, over the track width minus 2 px, and the knob sits at
        // the end of the fill.
        int filled = Math.round((track.w() - 2) * Mth.clamp(frac, 0f, 1f));
        g.fill(track.x() + 1, track.y() + 1, track.x() + 1 + filled, track.bottom() - 1, PduTheme.withAlpha(0xFF5AA9D6, 0xCC));
        PduTheme.outline(g, track.x(), track.y(), track.w(), track.h(), track.contains(mx(), my()) ? 0xFF3D4855 : 0xFF2E3742);
        int kx = track.x() + 1 + filled;
        g.fill(kx - 1, track.y() - 2, kx + 2, track.bottom() + 2, 0xFFB08C46);
        // The hit value is unused; act() computes the new value from the cursor x.
        hits.add(new Hit(track, action, 0));
        if (track.contains(mx(), my()) && tip != null) tooltip = Component.translatable(tip);
        return track.bottom() + 8;
    }

    /** Step control: the left half steps down, the right half steps up. */
    private int stepper(GuiGraphics g, PduRect inner, int y, String labelKey, String valueText,
                        int action, int dir, String tip) {
        // The row is split into halves with hit values −dir and +dir, so a stepper made with dir 8
        // changes its value by 8 per click. The − and + glyphs appear only on hover.
        PduRect minus = new PduRect(inner.x(), y, inner.w() / 2, 12);
        PduRect plus = new PduRect(inner.x() + inner.w() / 2, y, inner.w() - inner.w() / 2, 12);
        boolean mh = minus.contains(mx(), my()), ph = plus.contains(mx(), my());
        String labelText = Component.translatable(labelKey).getString();
        g.drawString(font, labelText, inner.x(), y + 2, mh || ph ? 0xFFE4E9EF : 0xFF8A96A4, false);
        g.drawString(font, valueText, inner.right() - font.width(valueText), y + 2, 0xFFE4E9EF, false);
        if (mh) g.drawString(font, "-", inner.x() + font.width(labelText) + 5, y + 2, 0xFFB08C46, false);
        if (ph) g.drawString(font, "+", inner.right() - font.width(valueText) - 9, y + 2, 0xFFB08C46, false);
        hits.add(new Hit(minus, action, -dir));
        hits.add(new Hit(plus, action, dir));
        if ((mh || ph) && tip != null) tooltip = Component.translatable(tip);
        return y + CHIP_ROW + 1;
    }

    private void wrapped(GuiGraphics g, String text, int x, int y, int w, int maxLines) {
        // Text wraps to w and is cut off after maxLines lines, 10 px apart, with no ellipsis.
        List<FormattedCharSequence> lines = font.split(Component.literal(text), w);
        for (int i = 0; i < lines.size() && i < maxLines; i++)
            g.drawString(font, lines.get(i), x, y + i * 10, 0xFF56606C, false);
    }

    // === tooltips & input ======================================================================

    private int mx() { return mouseX; }
    private int my() { return mouseY; }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Any button other than the left one goes straight to the default handling.
        if (button != 0) return super.mouseClicked(mouseX, mouseY, button);
        // rail first, always
        int railIndex = rail.itemAt(mouseX, mouseY);
        if (railIndex >= 0) {
            tab = Tab.values()[railIndex];
            pickerOpen = false;
            importNote = "";
            return true;
        }
        // picker search has first refusal of the click while it is open
        if (pickerOpen) {
            // The clear button is tested before the field itself; any other click takes focus off
            // the search.
            if (pickerSearch.clickedClear(mouseX, mouseY)) { pickerSearch.clear(); return true; }
            if (pickerSearch.clicked(mouseX, mouseY)) { pickerSearch.setFocused(true); return true; }
            pickerSearch.setFocused(false);
        }
        // segmenters belong to the inspector of the selected rule
        WatchRule r = current();
        // Segmented controls are tested before widgets and hits, and syncEditors afterwards moves
        // each control's selection to match the rule.
        if (r != null && tab == Tab.WATCH && !pickerOpen) {
            int comparatorIndex = comparatorSeg.segmentAt(mouseX, mouseY);
            if (comparatorIndex >= 0)
                { onEdit(() -> r.setComparator(RuleComparator.values()[comparatorIndex])); syncEditors(); return true; }
            int measureIndex = measureSeg.segmentAt(mouseX, mouseY);
            if (measureIndex >= 0)
                { onEdit(() -> r.setMeasure(RuleMeasure.values()[measureIndex])); syncEditors(); return true; }
            // severity segments exclude NORMAL (itself index 0)
            int severityIndex = severitySeg.segmentAt(mouseX, mouseY);
            if (severityIndex >= 0)
                { onEdit(() -> r.setSeverity(AlarmSeverity.values()[severityIndex + 1])); syncEditors(); return true; }
        }
        // Edit boxes and other widgets get the click next, so a click on a placed box focuses it
        // before any Hit underneath.
        if (super.mouseClicked(mouseX, mouseY, button)) return true;
        // hit rects are already in current coordinates (built this frame);
        // the last pushed is the top-most control
        for (int i = hits.size() - 1; i >= 0; i--) {
            Hit h = hits.get(i);
            // Only the first match acts; act receives the cursor x for the sliders and the move
            // button.
            if (h.rect().contains(mouseX, mouseY)) { act(h, mouseX); return true; }
        }
        return false;
    }

    private void act(Hit h, double cursorX) {
        int idx = h.value();
        // The hit value doubles as a rule index. r is null when it is out of range, which also
        // covers hits whose value is a direction or an enum index.
        WatchRule r = (idx >= 0 && idx < draft.size()) ? draft.get(idx) : null;
        switch (h.action()) {
            case ACT_ARM -> { if (r != null) onEdit(() -> r.setArmed(!r.isArmed())); }
            // Selecting from the mirror lights also switches to the watch tab.
            case ACT_SELECT -> { selected = idx; tab = Tab.WATCH; syncEditors(); }
            case ACT_LATCH -> { if (r != null) onEdit(() -> r.setLatching(!r.isLatching())); }
            // The catalog is built before filtering, because filter reads the field directly. The
            // search gains focus so typing goes straight into it.
            case ACT_OPEN_PICKER -> {
                catalogOrBuild();
                pickerRows = SourceCatalog.filter(catalog, pickerSearch.text());
                lastQuery = pickerSearch.text();
                pickerOpen = true;
                pickerScroll = 0;
                pickerSearch.setFocused(true);
            }
            // applyBinding uses the row's index into pickerRows; the picker then closes and the
            // editors are resynced.
            case ACT_PICK -> { applyBinding(idx); closePicker(); }
            case ACT_CLOSE_PICKER -> closePicker();
            // Here the hit value is the ±1 step direction, not a rule index.
            case ACT_THRESHOLD_STEP -> nudge(current(), true, h.value());
            case ACT_DEADBAND_STEP -> nudge(current(), false, h.value());
            // New rules come from the device so they get fresh ids, and the new rule becomes the
            // selection.
            case ACT_ADD_RULE -> { if (draft.size() < 8) { onEdit(() -> draft.add(freshRule())); selected = draft.size() - 1; syncEditors(); } }
            // selected is clamped to the new last index and becomes -1 when the list empties.
            case ACT_DELETE_RULE -> { if (r != null) { onEdit(() -> draft.remove(idx)); selected = Math.min(selected, draft.size() - 1); syncEditors(); } }
            case ACT_DUPLICATE_RULE -> {
                // The copy gets a fresh id and every editable field of the original, including its
                // raw label, and is inserted right after it.
                if (r != null && draft.size() < 8) {
                    WatchRule copy = freshRule();
                    copy.setBinding(r.getBinding());
                    copy.setMetricType(r.getMetricType());
                    copy.setMeasure(r.getMeasure());
                    copy.setComparator(r.getComparator());
                    copy.setThreshold(r.getThreshold());
                    copy.setDeadband(r.getDeadband());
                    copy.setSeverity(r.getSeverity());
                    copy.setLatching(r.isLatching());
                    copy.setArmed(r.isArmed());
                    copy.setLabel(r.getRawLabel());
                    onEdit(() -> draft.add(idx + 1, copy));
                    selected = idx + 1;
                    syncEditors();
                }
            }
            case ACT_MOVE_RULE -> {
                if (r != null) {
                    // The left half moves the rule up and the right half down; a move past either
                    // end is ignored.
                    int dest = cursorX < h.rect().centerX() ? idx - 1 : idx + 1;
                    if (dest >= 0 && dest < draft.size()) {
                        onEdit(() -> { draft.remove(idx); draft.add(dest, r); });
                        selected = dest;
                        syncEditors();
                    }
                }
            }
            case ACT_ACK -> sendControl(AnnunciatorControlPacket.Control.ACKNOWLEDGE);
            case ACT_RESET -> sendControl(AnnunciatorControlPacket.Control.RESET);
            case ACT_TOGGLE -> sendControl(AnnunciatorControlPacket.Control.CYCLE_TOGGLE);
            case ACT_APPLY -> applyAndClose();
            // Discard only closes the screen; the copies made in the constructor are dropped with
            // it.
            case ACT_DISCARD -> onClose();
            case ACT_IMPORT -> importLegacyAlerts();
            case ACT_HORN_PICK -> onEdit(() -> settings.setHorn(AnnunciatorSettings.Horn.values()[h.value()]));
            case ACT_HORN_PREVIEW -> previewHorn();
            case ACT_VOLUME -> applySliderFromMouse(ACT_VOLUME, h.rect(), cursorX);
            case ACT_PITCH -> applySliderFromMouse(ACT_PITCH, h.rect(), cursorX);
            // The stepper value is ±10, and doubling it gives ±20 ticks per click.
            case ACT_INTERVAL -> onEdit(() -> settings.setHornIntervalTicks(settings.getHornIntervalTicks() + h.value() * 2));
            case ACT_HEAR_RANGE -> onEdit(() -> settings.setHearingRange(settings.getHearingRange() + h.value()));
            case ACT_HORN_AUDIENCE -> onEdit(() -> settings.setHornAudience(AnnunciatorSettings.Audience.values()[h.value()]));
            case ACT_PARTICLE_PICK -> onEdit(() -> settings.setParticle(AnnunciatorSettings.Particle.values()[h.value()]));
            case ACT_PARTICLE_COUNT -> onEdit(() -> settings.setParticleCount(settings.getParticleCount() + h.value()));
            case ACT_HUD_TOGGLE -> onEdit(() -> settings.setHudAlert(!settings.isHudAlert()));
            case ACT_HUD_AUDIENCE -> onEdit(() -> settings.setHudAudience(AnnunciatorSettings.Audience.values()[h.value()]));
            case ACT_HUD_RANGE -> onEdit(() -> settings.setHudRange(settings.getHudRange() + h.value()));
            case ACT_REDSTONE -> onEdit(() -> settings.setRedstoneEnabled(!settings.isRedstoneEnabled()));
            case ACT_SCAN_RADIUS -> onEdit(() -> settings.setScanRadius(settings.getScanRadius() + h.value()));
            // The local scroll returns to the top; the entries listed come from device.getLog(),
            // so they change only when the device's log does.
            case ACT_CLEAR_LOG -> { sendControl(AnnunciatorControlPacket.Control.CLEAR_LOG); logScroll = 0; }
            default -> {}
        }
    }

    /**
     * The editors are resynced because a pick may have changed the label, threshold and deadband.
     */
    private void closePicker() {
        pickerOpen = false;
        pickerSearch.setFocused(false);
        syncEditors();
    }

    private void previewHorn() {
        // preview plays client-side only
        if (minecraft == null || minecraft.level == null || settings.getHorn().isSilent()) return;
        // Plays the draft's horn, volume and pitch at the device through the local level only, and
        // sends no packet; a silent horn or a missing level does nothing.
        BlockPos pos = device.getBlockPos();
        minecraft.level.playLocalSound(pos.getX() + 0.5, pos.getY() + 1.0, pos.getZ() + 0.5,
            settings.getHorn().soundEvent(), SoundSource.BLOCKS,
            settings.getVolume(), settings.getPitch(), false);
    }

    private void applySliderFromMouse(int action, PduRect track, double cursorX) {
        // Maps the cursor x to a 0..1 fraction of the track: 30 px into a 120 px track gives 0.25,
        // which sets volume 0.25 or pitch 0.5 + 0.375 = 0.875. Setting dragging lets mouseDragged
        // keep applying it.
        float frac = Mth.clamp((float) (cursorX - track.x()) / Math.max(1, track.w()), 0f, 1f);
        onEdit(() -> {
            if (action == ACT_VOLUME) settings.setVolume(frac);
            else settings.setPitch(0.5f + frac * 1.5f);
        });
        dragging = action;
    }

    private void applyBinding(int index) {
        WatchRule r = current();
        // Returns early for a stale picker index or when no rule is selected.
        if (r == null || index < 0 || index >= pickerRows.size()) return;
        SourceCatalog.Option o = pickerRows.get(index);
        // When threshold and deadband are both still zero, binding a new source resets them to the
        // metric's defaults; otherwise only the metric type changes and typed values stay. An
        // empty label takes the option's label, and the rule is armed.
        onEdit(() -> {
            r.setBinding(o.binding());
            // threshold/deadband lose their meaning in new units: fresh defaults,
            // unless the author had already typed into them.
            if (r.getThreshold() == 0f && r.getDeadband() == 0f)
                r.applyDefaultsFor(o.metric(), 0f);
            else r.setMetricType(o.metric());
            if (r.getRawLabel().isEmpty()) r.setLabel(o.label());
            r.setArmed(true);
        });
    }

    private void nudge(WatchRule r, boolean threshold, int delta) {
        if (r == null) return;
        // The step is 1% of a fixed metric range (at least 0.01), otherwise 5% of the current
        // magnitude (at least 1). A range of 0..100 steps by 1; an open metric at 200 steps by 10,
        // and at 3 by 1.
        float[] range = MetricContract.fixedRange(r.getMetricType());
        float current = threshold ? r.getThreshold() : r.getDeadband();
        float step = range != null ? Math.max(0.01f, Math.abs(range[1] - range[0]) * 0.01f)
            : Math.max(1f, Math.abs(current) * 0.05f);
        onEdit(() -> {
            if (threshold) r.setThreshold(current + step * delta);
            else r.setDeadband(current + step * delta);
        });
        // nudge writes the rule directly, so the boxes are resynced to show the new value.
        syncEditors();
    }

    // === one-click import of the legacy panel alerts ====================

    private void importLegacyAlerts() {
        // Needs a client level, because channel settings are read from the panel block entities in
        // the world.
        if (minecraft == null || minecraft.level == null) return;
        // channel alert settings are read live from the panel block entities
        int added = 0, noReach = 0, full = 0;
        for (SourceCatalog.Option o : catalogOrBuild()) {
            // Only panel-channel options with alerts enabled are considered. Out-of-reach channels
            // and those beyond the cap of 8 are counted rather than added.
            if (o.binding().kind() != RuleBinding.Kind.PANEL_CHANNEL) continue;
            StatsDisplayPanelBE.DataChannel ch = channelOf(o.binding());
            if (ch == null || !ch.isAlertEnabled()) continue;
            if (!reachable(o)) { noReach++; continue; }
            if (draft.size() >= 8) { full++; continue; }
            WatchRule r = freshRule();
            r.setBinding(o.binding());
            r.setLabel(ch.getLabel() == null || ch.getLabel().isEmpty() ? ch.getId() : ch.getLabel());
            // The channel's above/below flag becomes the comparator, its alert threshold becomes
            // the threshold, and the measure is always level.
            r.setComparator(ch.isAlertAbove() ? RuleComparator.ABOVE : RuleComparator.BELOW);
            r.setThreshold(ch.getAlertThreshold());
            r.setMeasure(RuleMeasure.LEVEL);
            if (ch.getStore() != null) r.setMetricType(ch.getStore().getMetricType());
            float[] range = MetricContract.fixedRange(r.getMetricType());
            // The deadband is 2% of the metric's fixed range, or 2% of the threshold's magnitude
            // when there is none: a threshold of 50 on an open metric gives 1.0.
            r.setDeadband(range != null ? Math.abs(range[1] - range[0]) * 0.02f
                : Math.abs(r.getThreshold()) * 0.02f);
            r.setArmed(true);
            // Rules are added directly rather than through onEdit, so the importNote set
            // afterwards is not cleared and stays in the footer.
            draft.add(r);
            added++;
        }
        importNote = importNote(added, noReach, full);
        if (added > 0) {
            dirty = true;
            // Selects the first imported rule, since the new rules sit at the end of the list.
            selected = draft.size() - added;
            syncEditors();
        }
    }

    private static String importNote(int added, int noReach, int full) {
        // With nothing found at all the result is the none text. Otherwise it is the added count,
        // followed by the too-far and full counts when they are nonzero.
        if (added == 0 && noReach == 0 && full == 0)
            return Component.translatable("gui.create_stats.annunciator.import.none").getString();
        StringBuilder sb = new StringBuilder(
            Component.translatable("gui.create_stats.annunciator.import.added", added).getString());
        if (noReach > 0) sb.append("  ").append(Component.translatable("gui.create_stats.annunciator.import.too_far", noReach).getString());
        if (full > 0) sb.append("  ").append(Component.translatable("gui.create_stats.annunciator.import.full", full).getString());
        return sb.toString();
    }

    private StatsDisplayPanelBE.DataChannel channelOf(RuleBinding b) {
        // Looks up the block entity at the binding's target and reads the channel by key; anything
        // other than a display panel yields null.
        if (minecraft == null || minecraft.level == null || b.target() == null) return null;
        return minecraft.level.getBlockEntity(b.target()) instanceof StatsDisplayPanelBE p ? p.getChannel(b.key()) : null;
    }

    /** A fresh rule; asks the device again (up to 32 times) while its id is already in the draft. */
    private WatchRule freshRule() {
        WatchRule r = device.createRule();
        // After 32 retries the last rule created is returned, whatever its id.
        for (int i = 0; i < 32 && draftHasId(r.getId()); i++) r = device.createRule();
        return r;
    }

    private boolean draftHasId(String id) {
        for (WatchRule r : draft) if (r.getId().equals(id)) return true;
        return false;
    }

    // === input plumbing =====================================================================

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // During a slider drag, the slider's hit from the latest frame supplies the track. The
        // event is consumed even when that slider is no longer drawn.
        if (dragging == ACT_VOLUME || dragging == ACT_PITCH) {
            for (Hit h : hits)
                if (h.action() == dragging) { applySliderFromMouse(dragging, h.rect(), mouseX); return true; }
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Releasing the mouse ends any drag and consumes the event.
        if (dragging != 0) { dragging = 0; return true; }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (pickerOpen && content.contains(mouseX, mouseY)) {
            // The picker scrolls 16 px per wheel notch, bounded by the list height minus a visible
            // height of content.h() − 48.
            int max = Math.max(0, pickerContentHeight() - (content.h() - 48));
            pickerScroll = Mth.clamp(pickerScroll - (int) (scrollY * 16), 0, max);
            return true;
        }
        if (tab == Tab.LOG && content.contains(mouseX, mouseY)) {
            // The log scrolls one row per notch. Only the lower bound is applied here; drawLogTab
            // clamps the upper one.
            logScroll = Math.max(0, logScroll - (int) Math.signum(scrollY));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        // Typed characters go to the search field only while the picker is open and the field has
        // focus.
        if (pickerOpen && pickerSearch.isFocused()) return pickerSearch.charTyped(codePoint);
        return super.charTyped(codePoint, modifiers);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (pickerOpen) {
            // Key code 256 is GLFW's escape; with the picker open it closes only the picker, not
            // the screen.
            if (keyCode == 256) { closePicker(); return true; }   // escape closes the picker first
            if (pickerSearch.isFocused() && pickerSearch.keyPressed(keyCode)) return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    // === packets ==============================================================================

    private void sendControl(AnnunciatorControlPacket.Control control) {
        // Control packets act on the device's block position at once, independent of the draft.
        PacketDistributor.sendToServer(new AnnunciatorControlPacket(device.getBlockPos(), control));
    }

    private void applyAndClose() {
        // Sends the whole settings copy and rule list in one packet, then closes the screen.
        PacketDistributor.sendToServer(new AnnunciatorConfigPacket(device.getBlockPos(), settings, draft));
        dirty = false;
        onClose();
    }

    private long gameTime() {
        // Returns 0 when there is no level, so log ages and since-text are then measured from tick
        // 0.
        return minecraft != null && minecraft.level != null ? minecraft.level.getGameTime() : 0;
    }

    // === shared mapping & text ==================================================================

    /** Tint of a rule: dim when not live, no-data when unreadable, else its severity colour. */
    private static int ruleTint(WatchRule r, RuleStatus st) {
        // Grey for rules that are not live, the no-data colour for unreadable ones, otherwise the
        // colour of the effective severity.
        if (!r.isLive()) return 0xFF56606C;          // not live
        if (!st.available()) return NO_DATA;         // never an alarm colour
        return severityColor(st.effectiveSeverity());
    }

    private static int severityColor(AlarmSeverity sev) {
        return switch (sev) {
            case NORMAL -> 0xFF5FBF7F;
            case NOTICE -> 0xFF5AA9D6;
            case WARNING -> 0xFFD9A441;
            case CRITICAL -> 0xFFCF5C4A;
        };
    }

    private static String shortState(AnnunciatorState s) {
        return switch (s) {
            // NORMAL maps to an empty word; the other states get short uppercase tags for the
            // roster.
            case NORMAL -> "";
            case ALARM -> "ALARM";
            case ACKNOWLEDGED -> "ACK";
            case RINGBACK -> "RINGBACK";
        };
    }

    /** Trims text to a pixel width, ending it with an ellipsis when cut. */
    private String trimTo(String text, int maxWidth) {
        // Returns empty for null or empty text, or when there is no width. Otherwise the text is
        // cut to the width minus the ellipsis, so any trimmed label ends in "…".
        if (text == null || text.isEmpty() || maxWidth <= 0) return "";
        if (font.width(text) <= maxWidth) return text;
        int ell = font.width("…");
        return font.plainSubstrByWidth(text, Math.max(0, maxWidth - ell)) + "…";
    }

    /**
     * A clickable rectangle, its ACT_ action id, and a value whose meaning depends on the action:
     * a rule index, an enum index, a step direction, or unused.
     */
    private record Hit(PduRect rect, int action, int value) {}

    // action ids for hit rects (the hit list is rebuilt every frame)
    private static final int ACT_ARM = 1, ACT_SELECT = 2, ACT_LATCH = 3, ACT_OPEN_PICKER = 4,
        ACT_PICK = 5, ACT_CLOSE_PICKER = 6, ACT_THRESHOLD_STEP = 7, ACT_DEADBAND_STEP = 8,
        ACT_ADD_RULE = 9, ACT_DELETE_RULE = 10, ACT_DUPLICATE_RULE = 11, ACT_MOVE_RULE = 12,
        ACT_ACK = 13, ACT_RESET = 14, ACT_TOGGLE = 15, ACT_APPLY = 16, ACT_DISCARD = 17,
        ACT_IMPORT = 18, ACT_HORN_PICK = 19, ACT_HORN_PREVIEW = 20, ACT_VOLUME = 21,
        ACT_PITCH = 22, ACT_INTERVAL = 23, ACT_HEAR_RANGE = 24, ACT_HORN_AUDIENCE = 25,
        ACT_PARTICLE_PICK = 26, ACT_PARTICLE_COUNT = 27, ACT_HUD_TOGGLE = 28,
        ACT_HUD_AUDIENCE = 29, ACT_HUD_RANGE = 30, ACT_REDSTONE = 31, ACT_SCAN_RADIUS = 32,
        ACT_CLEAR_LOG = 33;
}

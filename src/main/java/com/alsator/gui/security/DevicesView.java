/*
 * Shows the security devices of one class that the shared context reports, as a scrollable list of
 * cards, with a dock for the selected device below or beside it. Each frame `draw` rereads the
 * rows, records the hovered row, and then publishes an outline highlight for the world overlay.
 * `drawDock` records its own area so wheel input can be routed, draws the selected device's name,
 * clearance ladder, integrity and extras inside a clip, and measures their height into
 * `dockScroll` after drawing. Inline rename state and the two-step confirm for destructive buttons
 * live in fields here, advanced by `update` and fed by the input methods. Subclasses change
 * per-class behaviour through the protected hooks.
 */
package com.alsator.gui.security;

import com.alsator.block.BlastShutterBlock;
import com.alsator.block.PoweredDoorBlock;
import com.alsator.client.PeerIdentifyHighlight;
import com.alsator.network.SecurityActionPacket;
import com.alsator.network.SecuritySyncPacket;
import com.alsator.power.SecurityDevice;
import com.alsator.security.Clearance;
import com.alsator.security.ShutterBank;
import com.alsator.statsmk3.ui.PanelSurface;
import com.alsator.statsmk3.ui.Rect;
import com.alsator.statsmk3.ui.Scroll;
import com.alsator.statsmk3.ui.Text;
import com.alsator.statsmk3.ui.TextField;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * The device list for one device class, with a dock for the selected device.
 *
 * <p>Subclasses adjust it through the protected hooks below, each of which has a default.</p>
 */
@OnlyIn(Dist.CLIENT)
public class DevicesView extends SecurityView {

    /**
     * Every per-class answer derives from this value: the id, the label, the icon and which rows
     * the context hands back.
     */
    protected final SecurityDevice.DeviceClass deviceClass;
    /**
     * Scroll state for the device list; `dockScroll` below is its twin for the dock body, and
     * `scroll` picks between them using `dockArea`.
     */
    private final Scroll scroll = new Scroll();
    private final Scroll dockScroll = new Scroll();
    /**
     * Rebuilt on every `drawDock` call and reset on layout; it exists only to route wheel ticks.
     */
    private Rect dockArea = Rect.EMPTY;

    /**
     * Height of the dock's name strip and of the pinned footer buttons.
     */
    private static final float NAME_H = 18f;
    /**
     * How long an outline pinned by Identify stays in the world.
     */
    private static final float IDENTIFY_SECONDS = 8f;

    // The row the cursor is over that frame, for the overlay to outline.
    private SecuritySyncPacket.Row hovered;

    // The device currently being renamed inline, and the field doing it
    private final TextField rename;
    /**
     * Position of the device under rename, or null; `drawNameLine` swaps in the text field only
     * for the row at this position.
     */
    private BlockPos renaming;

    // Arming state of the danger buttons
    private String armedWhat;
    /**
     * The position the armed button belongs to; arming is per action name and per device.
     */
    private BlockPos armedPos;
    /**
     * Seconds since arming, counted up only while something is armed.
     */
    private float armedAge;
    /**
     * A confirming click must land within this window; `update` clears the arming once the age
     * passes it.
     */
    private static final float ARMED_SECONDS = 3f;

    public DevicesView(SecurityContext ctx, SecurityDevice.DeviceClass deviceClass) {
        super(ctx);
        this.deviceClass = deviceClass;
        // The field's commit callback is `commitRename`, so any way the field commits ends up
        // sending the rename packet.
        this.rename = new TextField(this::commitRename)
                .palette(-591113, -15787500, -9996691,
                        -1905947, -12947808)
                .textScale(1f);
        this.rename.setVisible(false); // appears only while editing a device
    }

    @Override
    public String id() {
        return deviceClass.key();
    }

    @Override
    public String label() {
        return deviceClass.label().getString();
    }

    @Override
    public String group() {
        return "devices";
    }

    @Override
    public int badge() {
        // The same list `draw` shows, so the badge and the list count always agree.
        return ctx.devicesOf(deviceClass).size();
    }

    @Override
    public void layout(Rect area) {
        super.layout(area);
        dockArea = Rect.EMPTY; // so a stray wheel tick before the dock draws hits the list
        // A relayout also drops any rename in progress: the field is hidden and `renaming` is
        // cleared.
        cancelRename();
    }

    /**
     * Draws this class's glyph.
     */
    @Override
    public void drawIcon(PanelSurface g, float cx, float cy, int color) {
        // Classes with no case here draw no glyph at all, in the header and in the rows alike.
        switch (deviceClass) {
            case DOOR -> SecurityIcons.door(g, cx, cy, color);
            case SENSOR -> SecurityIcons.sensor(g, cx, cy, color);
            case LOCKER -> SecurityIcons.locker(g, cx, cy, color);
            case SHUTTER -> SecurityIcons.shutter(g, cx, cy, color);
            case REPELLER -> SecurityIcons.repeller(g, cx, cy, color);
            case RELAY -> SecurityIcons.relay(g, cx, cy, color);
            case COIL -> SecurityIcons.coil(g, cx, cy, color);
            default -> { }
        }
    }

    @Override
    public void draw(PanelSurface g, float mouseX, float mouseY) {
        // Rows are read again every frame, so the list follows each sync without a cached copy.
        List<SecuritySyncPacket.Row> rows = ctx.devicesOf(deviceClass);
        // Cleared before the rows are drawn, because `drawRow` sets it only for the row under the
        // cursor.
        hovered = null;

        float y = area.y;
        g.text(label(), area.x, y, -15787500, 1.5f);
        String right;
        // Marked as capped only when both conditions hold. For example, 128 rows with 5 hidden
        // show the capped message in the warning colour, while 127 rows with hidden rows still
        // read "127 FOUND".
        boolean truncated = rows.size() >= 128 && ctx.hiddenRows() > 0;
        if (rows.isEmpty()) {
            right = "NONE ON THIS CIRCUIT";
        } else if (truncated) {
            right = Component.translatable("gui.create_stats.security.relays.list.capped",
                    rows.size()).getString();
        } else {
            right = rows.size() + " FOUND";
        }
        g.textRight(Text.track(right),
                area.right(), y + 4, truncated ? -6657250 : -9996691, 0.6666667f);

        // The header takes one line at scale 1.5 plus an 8 px gap, and the list fills the rest of
        // the area.
        float headH = Text.lineHeight(1.5f) + 8f;
        Rect list = new Rect(area.x, y + headH, area.w, area.bottom() - (y + headH));

        if (rows.isEmpty()) {
            // The empty card still publishes the highlight, so the outline follows the selection
            // or is cleared instead of lingering.
            drawEmpty(g, list);
            publishHighlight();
            return;
        }

        // Below 520 px the rows stack the name over the note and drop the right-hand level chip
        // and note.
        boolean compact = area.w < 520f;
        float rowH = compact ? 26f : 26f;
        // Each row takes its height plus a 4 px gap. Ten rows give 300 px of content, which is
        // checked against the list height for scrolling.
        float stride = rowH + 4f;
        scroll.setMetrics(rows.size() * stride, list.h);

        g.clip(list);
        pushHitClip(list);
        // The first row starts above the list top by the scroll offset.
        float yy = list.y - scroll.value();
        for (int i = 0; i < rows.size(); i++) {
            // When the list scrolls, rows give up 8 px on the right so the 3 px bar drawn at the
            // list edge doesn't cover them.
            Rect r = new Rect(list.x, yy + i * stride,
                    list.w - (scroll.scrollable() ? 8f : 0), rowH);
            // Rows wholly outside the list are skipped, and partly visible ones are drawn and cut
            // by the clip.
            if (r.bottom() < list.y || r.y > list.bottom()) continue;
            drawRow(g, r, rows.get(i), mouseX, mouseY, compact);
        }
        g.unclip();
        popHitClip();

        // The scrollbar is drawn after unclipping, so the clip never trims it.
        if (scroll.scrollable()) {
            drawScrollbar(g, new Rect(list.right() - 3, list.y, 3, list.h), scroll);
        }
        // Published only after the loop, because `hovered` is known only once every visible row
        // has been tested.
        publishHighlight();
    }

    private void drawRow(PanelSurface g, Rect r, SecuritySyncPacket.Row row,
                         float mx, float my, boolean compact) {
        // Selection is matched by block position, so a row stays selected across syncs while its
        // position is unchanged.
        boolean selected = row.pos().equals(ctx.selectedDevice);
        boolean hot = hot(r, mx, my);
        SecurityTheme.card(g, r, hot, selected);
        // A click stores the position in the context, and the dock picks it up through
        // `selectedOr` on its next draw.
        hit(r, () -> ctx.selectedDevice = row.pos());
        if (hot) hovered = row;

        Rect in = r.inset(12, 0, 8, 0);
        rowIcon(g, in.x + 7, r.centerY(), selected ? -13871744 : -10785950, row);

        float textX = in.x + 18;
        float rightEdge = in.right();

        // Right side first: the state chip, then the level chip if this device uses clearance,
        // and the resulting edge bounds the name. Drawing the name first (or bounding it by
        // the full edge) makes the two run into each other on a narrow panel.
        rightEdge = stateChip(g, rightEdge, r.centerY(), row).x - 8;
        // In wide mode the note sits right-aligned left of the chips; in compact mode it moves
        // under the name.
        String note = rowNote(row);
        boolean gated = usesClearance(row);
        if (!compact) {
            if (gated) {
                // The level chip is placed by its left edge, its measured width back from the
                // current edge, and the edge then moves to 8 px left of it.
                rightEdge = SecurityTheme.levelChip(g, rightEdge
                        - levelChipWidth(g, row), r.centerY(), row.required(),
                        Clearance.plain(row.required())).x - 8;
            }
            g.textRightV(note, rightEdge, r.centerY(), -10785950, 0.6666667f);
            // The edge moves past the note plus a 12 px gap, so the name ends before the note
            // begins.
            rightEdge -= g.textWidth(note, 0.6666667f) + 12;
        }

        // The name keeps at least 20 px even when the chips reach past `textX`, so truncation
        // always has some width to work in.
        float nameWidth = Math.max(20, rightEdge - textX);
        String title = groupLabel(row);
        if (compact) {
            g.text(Text.truncate(g, title, nameWidth, 1f), textX, r.y + 4, -15787500, 1f);
            // In compact mode the second line carries the level and the note together, for example
            // "3 <plain name>  .  <bearing>", or only the note when the row isn't gated.
            g.text(Text.truncate(g,
                            gated ? row.required() + " "
                                    + Clearance.plain(row.required()) + "  .  " + note : note,
                            nameWidth, 0.6666667f),
                    textX, r.y + 15, -9996691, 0.6666667f);
        } else {
            g.textV(Text.truncate(g, title, nameWidth, 1f), textX, r.centerY(),
                    -15787500, 1f);
        }

        // The link mark flags manually linked devices; the same flag enables Unlink in the dock.
        if (row.manual()) {
            SecurityIcons.link(g, r.right() - 6, r.y + 6, -5651494);
        }
    }

    /**
     * The device's line under its name: where it is.
     */
    protected String rowNote(SecuritySyncPacket.Row row) {
        return row.bearing();
    }

    /**
     * What a row calls itself: its name, plus the bank size or a pair marker when the row
     * stands for a group.
     */
    private String groupLabel(SecuritySyncPacket.Row row) {
        // A paired shutter shows its unit count, for example "(bank of 4)"; any other paired row
        // shows "(pair)".
        if (!row.paired()) return row.name();
        return row.isShutter()
                ? row.name() + " (bank of " + row.units() + ")"
                : row.name() + " (pair)";
    }

    /** The dock says how far the group reaches, not only what the group is called. */
    private String groupNote(SecuritySyncPacket.Row row) {
        // Called only for paired rows, from the dock's bearing line.
        return row.isShutter() ? row.units() + " units, one bank" : "double, both leaves";
    }

    private float levelChipWidth(PanelSurface g, SecuritySyncPacket.Row row) {
        // Measured from the same text the chip shows, plus 12 px, so `drawRow` can place the chip
        // by its left edge.
        return g.textWidth(row.required() + " "
                + Clearance.plain(row.required()), 0.6666667f) + 12;
    }

    /** Whether the row is gated by a clearance level. */
    protected boolean usesClearance(SecuritySyncPacket.Row row) {
        // With the default every row gets a level chip and the ladder. An override returning false
        // hides both and shows `noClearanceLine` in the dock instead.
        return true;
    }

    /** Suffix for the count of people a clearance level lets through. */
    protected String passLabel() {
        return " can open";
    }

    /** The body line for a class with nothing clearance-gated. */
    protected String noClearanceLine(SecuritySyncPacket.Row row) {
        // An override returning null makes `drawDock` skip the clearance card entirely.
        return "Nothing on this device is gated by clearance.";
    }

    /**
     * The state chip at the right edge of a row, coloured by device state. Returns its bounds.
     */
    protected Rect stateChip(PanelSurface g, float rightX, float centerY,
                             SecuritySyncPacket.Row row) {
        SecurityDevice.DeviceState state = row.stateOf();
        // `Locale.ROOT` keeps the upper-casing the same whatever the user's locale is.
        String text = deviceClass.stateLabel(state).getString().toUpperCase(Locale.ROOT);
        // BREACHED and OFFLINE share one palette, and any state not listed falls to the neutral
        // default.
        return switch (state) {
            case ACTIVE ->
                    SecurityTheme.chipRight(g, rightX, centerY, text, -1575188, -15828418, -4201267);
            case DAMAGED ->
                    SecurityTheme.chipRight(g, rightX, centerY, text, -133908, -6657250, -992060);
            case BREACHED, OFFLINE ->
                    SecurityTheme.chipRight(g, rightX, centerY, text, -267546, -3123905, -997700);
            case UNPOWERED ->
                    SecurityTheme.chipRight(g, rightX, centerY, text, -591113, -3944761, -1905947);
            default ->
                    SecurityTheme.chipRight(g, rightX, centerY, text, -591113, -10785950, -1905947);
        };
    }

    /**
     * Stacks the glyph 24 px above centre, the class's empty line at centre, and the wrapped hint
     * from 16 px below it.
     */
    private void drawEmpty(PanelSurface g, Rect r) {
        g.card(r, 8, -1, -1905947);
        float cx = r.centerX();
        float y = r.centerY() - 24;
        drawIcon(g, cx, y, -3944761);
        y += 24;
        g.textCenterV(deviceClass.emptyLine().getString(),
                cx, y, -10785950, 1f);
        y += 16;

        // A device reports for itself, so there is no list to build and nothing to register.
        for (String line : Text.wrap(g,
                "Anything on this circuit that reports as a " + deviceClass.key()
                        + " appears here on its own. Nothing else has to change.",
                Math.min(320f, r.w - 32f), 0.6666667f)) {
            g.textCenterV(line, cx, y, -9996691, 0.6666667f);
            y += Text.lineHeight(0.6666667f) + 2;
        }
    }

    private void drawScrollbar(PanelSurface g, Rect track, Scroll s) {
        g.roundedRect(track, track.w * 0.5f, -1905947);
        // Floored at 1 so the divisions below never divide by zero when there is nothing to
        // scroll.
        float content = Math.max(1, s.max());
        // The thumb shrinks as content grows, with an 18 px floor. On a 200 px track, a maximum of
        // 200 gives a 100 px thumb and 1800 gives 20.
        float thumbH = Math.max(18, track.h * (track.h / (track.h + content)));
        // Maps an offset from 0 to the maximum onto positions from the track top down to the track
        // bottom minus the thumb.
        float thumbY = track.y + (s.value() / content) * (track.h - thumbH);
        g.roundedRect(new Rect(track.x, thumbY, track.w, thumbH), track.w * 0.5f,
                -3944761);
    }

    // -------------------------------------------------------------- input

    @Override
    public boolean scroll(double mouseX, double mouseY, double deltaX) {
        // Wheel input over the dock area scrolls the dock, and everything else scrolls the list.
        if (dockArea.contains(mouseX, mouseY)) return dockScroll.wheel(deltaX);
        return scroll.wheel(deltaX);
    }

    /** Advances the scrolls, the arming timeout and the rename field. */
    @Override
    public void update(float deltaSeconds) {
        scroll.update(deltaSeconds);
        dockScroll.update(deltaSeconds);
        // The age grows only while something is armed; once it passes three seconds the arming is
        // cleared and the next click only arms again.
        if (armedWhat != null && (armedAge += deltaSeconds) > ARMED_SECONDS) {
            armedWhat = null;
            armedPos = null;
        }
        rename.update(deltaSeconds);
    }

    // ---------------------------------------------------------------- dock

    @Override
    public void drawDock(PanelSurface g, Rect d, float mouseX, float mouseY) {
        dockArea = d;
        SecuritySyncPacket.Row row = ctx.selectedOr(deviceClass);

        // Losing the selection ends the rename with it.
        if (renaming != null && !(rename.editing() && row != null && renaming.equals(row.pos()))) {
            cancelRename();
        }
        if (row == null) {
            // With nothing selected the dock reports no content, so a leftover offset can't scroll
            // an empty dock.
            dockScroll.setMetrics(0, d.h);
            SecurityTheme.head(g, d.x, d.y, "NOTHING SELECTED");
            return;
        }

        // The action is pinned under the dock so it can never be scrolled away.
        float footerY = d.bottom() - NAME_H;
        // The body stops 8 px above the footer and never goes negative on a very short dock.
        Rect body = new Rect(d.x, d.y, d.w, Math.max(0f, footerY - d.y - 8f));

        // This reads the metrics set at the end of the previous frame, because the content height
        // is known only after drawing.
        boolean scrolls = dockScroll.scrollable();
        Rect c = new Rect(body.x, body.y, body.w - (scrolls ? 8f : 0f), body.h);
        g.clip(body);
        pushHitClip(body);
        // `top` keeps the scrolled start, so `cy - top` gives the true content height at any
        // scroll offset.
        float cy = c.y - dockScroll.value();
        float top = cy;

        SecurityTheme.head(g, c.x, cy, "SELECTED");
        cy += Text.lineHeight(0.6666667f) + 3;
        cy = drawNameLine(g, c, row, cy, mouseX, mouseY);
        g.text(row.paired() ? row.bearing() + "  .  " + groupNote(row)
                : row.bearing(), c.x, cy, -9996691, 0.6666667f);
        cy += Text.lineHeight(0.6666667f) + 16;

        // The forget card appears only for offline devices.
        if (row.stateOf() == SecurityDevice.DeviceState.OFFLINE) {
            cy = drawForget(g, c, row, cy, mouseX, mouseY);
        }

        // Three outcomes: the ladder for gated rows, nothing when `noClearanceLine` returns null,
        // and otherwise the text card.
        cy = usesClearance(row) ? drawLadder(g, c, row, cy, mouseX, mouseY)
                : noClearanceLine(row) == null ? cy : drawNoLadder(g, c, row, cy);

        if (row.damageable()) {
            SecurityTheme.head(g, c.x, cy, "INTEGRITY");
            cy += Text.lineHeight(0.6666667f) + 4;
            // Above half shows the first colour, above zero the second, and zero shows the last;
            // exactly 0.5 takes the middle colour.
            int color = row.integrity() > 0.5f ? -15161001
                    : row.integrity() > 0f ? -2056134 : -3123905;
            SecurityTheme.bar(g, new Rect(c.x, cy, c.w, 5), row.integrity(), color);
            cy += 9;
            // Rounded to a whole percent, so 0.456 shows as "46%".
            g.text(Math.round(row.integrity() * 100f) + "%",
                    c.x, cy, -9996691, 0.6666667f);
            cy += Text.lineHeight(0.6666667f) + 12;
        }

        cy = drawExtras(g, c, row, cy, mouseX, mouseY);

        // Stored for the next frame's scroll check and scrollbar.
        dockScroll.setMetrics(cy - top, body.h);
        g.unclip();
        // The clip and hit clip are popped before the footer, so the pinned buttons outside the
        // body are drawn and registered without them.
        popHitClip();
        if (scrolls) {
            drawScrollbar(g, new Rect(body.right() - 3, body.y, 3, body.h), dockScroll);
        }

        // The actions. Identify works for everything; unlink only for manually linked devices.
        float half = (body.w - 4) * 0.5f;
        Rect identify = new Rect(body.x, footerY, half, NAME_H);
        SecurityTheme.button(g, identify, "Identify", false, hot(identify, mouseX, mouseY), true);
        // Identify is registered for every device, with no permission check.
        hit(identify, () -> identify(row));

        Rect unlink = new Rect(body.x + half + 4, footerY, half, NAME_H);
        SecurityTheme.button(g, unlink, "Unlink",
                false, hot(unlink, mouseX, mouseY), row.manual() && ctx.mayEditDevices());
        // The click is registered only when the button was drawn enabled: the device is manual and
        // the user may edit devices.
        if (row.manual() && ctx.mayEditDevices()) {
            hit(unlink, () -> ctx.send(SecurityActionPacket.device(ctx.panel.getBlockPos(),
                    SecurityActionPacket.UNLINK, row.pos(), 0)));
        }
    }

    /**
     * The five clearance levels as stacked cards with the required one lit. Each card names
     * its level and how many people it lets through; clicking one sets it when editing is
     * allowed.
     */
    protected float drawLadder(PanelSurface g, Rect c, SecuritySyncPacket.Row row,
                               float y, float mx, float my) {
        // Five cards each 20 px tall on a 22 px stride, then 12 px of space: 110 + 12 px below the
        // heading.
        SecurityTheme.head(g, c.x, y, "REQUIRED CLEARANCE");
        y += Text.lineHeight(0.6666667f) + 4;

        boolean mayEdit = ctx.mayEditDevices();
        for (int level = 1; level <= 5; level++) {
            Rect band = new Rect(c.x, y, c.w, 20);
            // Only the card equal to the row's required level is lit.
            boolean required = row.required() == level;
            // Cards show hover only when editing is allowed, matching whether a click is
            // registered.
            boolean hot = mayEdit && hot(band, mx, my);

            g.card(band, 4, required ? SecurityTheme.ladderBg(level)
                            : hot ? -985358 : -591113,
                    required ? SecurityTheme.ladderEdge(level) : -1905947);

            int ink = required ? SecurityTheme.ladderInk(level) : -10785950;
            g.textV(String.valueOf(level), band.x + 8, band.centerY(),
                    ink, 0.6666667f);
            g.textV(Clearance.plain(level), band.x + 8 + 10,
                    band.centerY(), ink, 0.6666667f);

            // With people at levels 1, 3 and 5 plus one owner, level 3 shows 3: the two at or over
            // it and the owner.
            g.textRightV(opensAt(level) + passLabel(), band.right() - 8, band.centerY(),
                    required ? ink : -9996691, 0.6666667f);

            if (mayEdit) {
                // Copied into a final local so each card's lambda sets its own level, not the
                // loop's final value.
                final int chosen = level;
                hit(band, () -> ctx.setLevel(row.pos(), chosen));
            }
            y += 22;
        }
        return y + 12;
    }

    /** A card for a class with no clearance: what it has in place of the ladder. */
    private float drawNoLadder(PanelSurface g, Rect c, SecuritySyncPacket.Row row, float y) {
        SecurityTheme.head(g, c.x, y, "CLEARANCE");
        y += Text.lineHeight(0.6666667f) + 4;
        // Wrapped to the full content width; each line advances by line height plus 1 px.
        for (String line : Text.wrap(g, noClearanceLine(row), c.w, 0.6666667f)) {
            g.text(line, c.x, y, -9996691, 0.6666667f);
            y += Text.lineHeight(0.6666667f) + 1;
        }
        return y + 12;
    }

    /**
     * The class's own controls and readouts, drawn after the common part. The contract every
     * override keeps: <em>return the next free {@code y}</em>, because the caller does not
     * know how many rows a class drew.
     */
    protected float drawExtras(PanelSurface g, Rect c, SecuritySyncPacket.Row row,
                               float y, float mx, float my) {
        // The default adds nothing and returns `y` unchanged.
        return y;
    }

    /**
     * One tappable row that is either on or off, with a label on the left and a short
     * note on the right.
     */
    protected void toggleRow(PanelSurface g, Rect r, String label, String sub,
                             boolean on, boolean mayEdit, float mx, float my, Runnable act) {
        // Hover and the click both depend on `mayEdit`, so a read-only user sees a static row.
        boolean hot = mayEdit && hot(r, mx, my);
        g.card(r, 4, on ? -1511434 : hot ? -985358
                : -591113, on ? -5651494 : -1905947);
        int ink = on ? -13871744 : mayEdit ? -10785950 : -3944761;
        // The label is truncated to leave room for the note plus 24 px of padding and gap.
        float subW = g.textWidth(sub, 0.6666667f);
        g.textV(Text.truncate(g, label,
                        r.w - subW - 24f, 0.6666667f),
                r.x + 8, r.centerY(), ink, 0.6666667f);
        g.textRightV(sub, r.right() - 8, r.centerY(),
                on ? ink : -9996691, 0.6666667f);

        if (mayEdit) {
            hit(r, act);
        }
    }

    /**
     * The card shown for an offline device: explains what forgetting does and offers a
     * button that forgets the device after an armed confirm.
     */
    protected float drawForget(PanelSurface g, Rect c, SecuritySyncPacket.Row row,
                               float y, float mx, float my) {
        float innerW = c.w - 16;
        float wrapW = innerW;
        float lineH = Text.lineHeight(0.6666667f) + 1;

        // Measure first: the card has to be sized around its own words.
        List<String> lore = Text.wrap(g, Component.translatable(
                "gui.create_stats.security.relays.forget.line").getString(), wrapW, 0.6666667f);
        List<String> warn = Text.wrap(g, Component.translatable(
                "gui.create_stats.security.relays.forget.what").getString(), wrapW, 0.6666667f);
        // The height is summed from the wrapped lines before drawing. With 2 lore lines and 1
        // warning line it is 8 + head + 4 + 2 lines + 4 + 22 + 1 line + 7.
        float h = 8 + Text.lineHeight(0.6666667f) + 4 // head
                + lore.size() * lineH + 4
                + 18 + 4                          // the button
                + warn.size() * lineH + 8 - 1;    // what forgetting does
        Rect r = new Rect(c.x, y, c.w, h);
        g.card(r, 4, -267546, -997700);

        float yy = r.y + 8;
        g.text(Component.translatable("gui.create_stats.security.relays.forget.head")
                .getString(), r.x + 8, yy, -3123905, 0.6666667f);
        yy += Text.lineHeight(0.6666667f) + 4;
        for (String line : lore) {
            g.text(line, r.x + 8, yy, -10785950, 0.6666667f);
            yy += lineH;
        }
        yy += 4;

        boolean may = ctx.mayEditDevices();
        Rect btn = new Rect(r.x + 8, yy, innerW, 18);
        // Armed only for this action on this device, so arming forget on one row doesn't arm
        // another.
        boolean armed = armedFor("forget", row.pos());
        danger(g, btn, Component.translatable(armed ? "gui.create_stats.security.relays.forget.confirm"
                        : "gui.create_stats.security.relays.forget").getString(),
                armed, may && hot(btn, mx, my), may);
        if (may) {
            // The first click arms; a second click within `ARMED_SECONDS` disarms and then forgets
            // the device.
            hit(btn, () -> {
                if (armedFor("forget", row.pos())) {
                    disarm();
                    ctx.forgetDevice(row.pos());
                } else {
                    arm("forget", row.pos());
                }
            });
        }
        // 18 px of button plus 4 px of gap, the same 22 the height sum counts.
        yy += 22;

        for (String line : warn) {
            g.text(line, r.x + 8, yy, -9996691, 0.6666667f);
            yy += lineH;
        }
        // The next section starts 16 px below the card.
        return y + h + 16;
    }

    // ------------------------------------------------------ danger arming

    protected final boolean armedFor(String what, BlockPos pos) {
        // Fails when nothing is armed, because `what` is never equal to null, and whenever the
        // position is null.
        return what.equals(armedWhat) && pos != null && pos.equals(armedPos);
    }

    protected final void arm(String what, BlockPos pos) {
        armedWhat = what;
        armedPos = pos;
        // Resetting the age gives every arming the full window.
        armedAge = 0;
    }

    protected final void disarm() {
        armedWhat = null;
        // The age is left as it is; `update` only reads it while something is armed, and `arm`
        // resets it.
        armedPos = null;
    }

    /**
     * Draws a destructive button: a plain disabled button when not allowed, solid red when
     * armed, and a white card with a red hover otherwise.
     */
    protected static void danger(PanelSurface g, Rect r, String label,
                                 boolean armed, boolean hot, boolean may) {

        // Three looks: disabled, solid when armed, and white with a red hover otherwise.
        if (!may) {
            SecurityTheme.button(g, r, label, false, false, false);
        } else if (armed) {
            g.card(r, 4, hot ? -7459034 : -3123905, -7459034);
            g.textCenterV(label, r.centerX(), r.centerY(), -1, 0.6666667f);
        } else {
            g.card(r, 4, hot ? -267546 : -1,
                    hot ? -997700 : -3944761);
            g.textCenterV(label, r.centerX(), r.centerY(),
                    hot ? -3123905 : -10785950, 0.6666667f);
        }
    }

    /** How many people open doors if this level is required. People at or over it, plus owners. */
    private int opensAt(int level) {
        int n = 0;
        for (SecuritySyncPacket.Person p : ctx.people()) {
            // Owners count at every level, whatever their own level is.
            if (p.isOwner() || p.level() >= level) n++;
        }
        return n;
    }

    // -------------------------------------------------------------- rename

    /**
     * An active rename claims every click, inside the field or not.
     */
    @Override
    public boolean click(double mouseX, double mouseY) {
        // The field gets the click first. A click anywhere else while editing commits and is
        // consumed, so nothing behind it reacts.
        if (rename.visible() && rename.mouseDown(mouseX, mouseY, 0)) return true;
        if (rename.editing()) {
            rename.commit();
            return true;
        }
        return super.click(mouseX, mouseY);
    }

    /** Routes typed keys to an active rename. True means a field had them. */
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Every key goes to the field; the result is whatever the field reports about handling it.
        return rename.keyPressed(keyCode, scanCode, modifiers);
    }

    /** Routes typed characters to an active rename. */
    @Override
    public boolean charTyped(char typed, int modifiers) {
        return rename.charTyped(typed, modifiers);
    }

    /**
     * Draws the dock's name line: the name beside a pencil, or the rename field when this
     * device is being renamed.
     */
    private float drawNameLine(PanelSurface g, Rect c, SecuritySyncPacket.Row row, float ny,
                               float mx, float my) {
        Rect strip = new Rect(c.x, ny, c.w, NAME_H);
        // For the device being renamed, the field takes the whole strip in place of the name and
        // pencil.
        if (row.pos().equals(renaming)) {
            rename.setBounds(strip);
            rename.setVisible(true);
            rename.draw(g);
            return strip.bottom() + 2;
        }

        boolean may = ctx.mayEditDevices();
        rowIcon(g, strip.x + 7, strip.centerY(), -13871744, row);
        float nameX = strip.x + 18;
        float nameW = strip.right() - nameX;
        // The name gives up 18 px for the pencil when editing is allowed.
        g.textV(Text.truncate(g, row.name(), nameW - (may ? 18f : 0f), 1.5f), nameX,
                strip.centerY(), -15787500, 1.5f);
        if (may) {
            Rect pen = new Rect(strip.right() - 16, strip.centerY() - 8, 16, 16);
            boolean penHot = hot(pen, mx, my);
            if (penHot) g.roundedRect(pen, 4, -985358);
            SecurityIcons.pencil(g, pen.centerX(), pen.centerY(),
                    penHot ? -13871744 : -3944761);
            hit(pen, () -> beginRename(row));
        }
        return strip.bottom() + 2;
    }

    private void beginRename(SecuritySyncPacket.Row row) {
        renaming = row.pos();
        // The current name is the placeholder. The field starts with that name only when the
        // device has been given one, and starts empty otherwise.
        rename.placeholder(row.name());
        rename.begin(row.named() ? row.name() : "");
        rename.setVisible(true);
    }

    private void commitRename(String text) {
        // Sends only while a device is marked for renaming and editing is allowed. `renaming`
        // isn't cleared here; `drawDock` cancels it once the field stops editing.
        if (renaming != null && ctx.mayEditDevices()) {
            ctx.send(SecurityActionPacket.rename(ctx.panel.getBlockPos(), renaming, text));
        }
    }

    private void cancelRename() {
        // Cancelling the field comes first, then hiding it, then clearing the marker that
        // `drawNameLine` checks.
        rename.cancel();
        rename.setVisible(false);
        renaming = null;
    }

    // ------------------------------------------------------------- overlay

    /**
     * The blocks to outline: the base, the head, and the partner with its own head; for a
     * shutter, every column of its bank.
     */
    static List<BlockPos> blocksOf(BlockGetter level, SecuritySyncPacket.Row row) {
        // Capacity 4 fits the door case: two blocks and two for the partner. The device position
        // always comes first.
        List<BlockPos> out = new ArrayList<>(4);
        BlockPos pos = row.pos();
        out.add(pos);
        // Without a level only the device position can be returned.
        if (level == null) return out;

        BlockState state = level.getBlockState(pos);
        if (state.getBlock() instanceof BlastShutterBlock) {
            // Every block of every linked column: a bank is one curtain, and outlining
            // one unit of it reads as "that small block is the device".
            out.clear();
            for (BlockPos col : ShutterBank.membersOf(level, pos, state)) {
                out.addAll(BlastShutterBlock.columnFrom(level, col));
            }
            // If the bank yields nothing, fall back to this position's column, and if that is
            // empty too, to the bare position.
            if (out.isEmpty()) out.addAll(BlastShutterBlock.columnFrom(level, pos));
            if (out.isEmpty()) out.add(pos);
            return out;
        }
        // Blocks that are neither shutters nor doors outline just their own position.
        if (!(state.getBlock() instanceof PoweredDoorBlock)) return out;

        // A door adds the block above it, and its partner with the block above the partner when
        // `partnerOf` finds one.
        out.add(pos.above());
        BlockPos partner = PoweredDoorBlock.partnerOf(level, pos, state);
        if (partner != null) {
            out.add(partner);
            out.add(partner.above());
        }
        return out;
    }

    private List<BlockPos> blocksOf(SecuritySyncPacket.Row row) {
        // Reads the client level, which may be null; the static form then returns only the device
        // position.
        return blocksOf(Minecraft.getInstance().level, row);
    }

    /**
     * Registers what is under the cursor so the overlay can outline it. The selected row
     * stands in when nothing is hovered.
     */
    private void publishHighlight() {
        // The hovered row wins, and the selection stands in when the cursor is over no row.
        SecuritySyncPacket.Row row = hovered != null ? hovered
                : ctx.selectedOr(deviceClass);
        if (row == null) {
            PeerIdentifyHighlight.clear();
            return;
        }
        // The mask keeps only the RGB bits of the colour and drops the alpha byte.
        PeerIdentifyHighlight.show(blocksOf(row), outlineOf(row) & 0x00FFFFFF);
    }

    // ----------------------------------------------------------- identify

    private void identify(SecuritySyncPacket.Row row) {
        // Pins the outline for `IDENTIFY_SECONDS`, unlike the hover highlight that
        // `publishHighlight` sets each frame.
        PeerIdentifyHighlight.pin(blocksOf(row), outlineOf(row) & 0x00FFFFFF, IDENTIFY_SECONDS);

        // Close the screen so the pinned outline can be seen in the world.
        Minecraft mc = Minecraft.getInstance();
        if (mc.screen != null) mc.screen.onClose();
    }

    /**
     * The outline colour for this device's highlight.
     */
    protected int outlineOf(SecuritySyncPacket.Row row) {
        return SecurityTheme.outlineColor(row);
    }

    /**
     * Draws one row's icon; the class glyph by default.
     */
    protected void rowIcon(PanelSurface g, float cx, float cy, int color,
                           SecuritySyncPacket.Row row) {
        drawIcon(g, cx, cy, color);
    }

    @Override
    public String toString() {
        // The debug form names the class in lower case, for example "DevicesView[door]".
        return "DevicesView[" + deviceClass.name().toLowerCase(Locale.ROOT) + "]";
    }
}

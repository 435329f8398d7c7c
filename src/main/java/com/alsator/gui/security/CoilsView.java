/*
 * Draws the coil-specific sections of a device's expanded row in the security pane and turns
 * clicks there into requests to the server. drawExtras stacks four sections from top to bottom:
 * the status card, the on switch, the rule grid and the block settings. Each section takes the
 * current y and returns the y just below itself. Rule clicks go through ask, which records a
 * Pending entry keyed by position and house-state ordinal and sends the rule; shown then prefers
 * that entry over the synced grid. update must run every frame: it ages each entry by dt and, only
 * on frames where the context's sync count has changed, drops entries whose cell now holds the
 * same rule.
 */
package com.alsator.gui.security;

import com.alsator.network.SecuritySyncPacket;
import com.alsator.power.SecurityDevice;
import com.alsator.security.CoilStatus;
import com.alsator.security.CoilWords;
import com.alsator.statsmk3.ui.PanelSurface;
import com.alsator.statsmk3.ui.Rect;
import com.alsator.statsmk3.ui.Text;
import com.alsator.stormcoil.CoilRules;
import com.alsator.stormcoil.CoilStage;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * The coil pane: what the coil is doing now, its on switch, the rule grid under each house
 * state, and the settings of the block itself.
 *
 * <p>A rule click is shown on screen at once and sent to the server. The shown value is held
 * until a returning sync puts the same rule back in that cell, or until
 * {@link #PENDING_SECONDS} pass, after which the server's value is shown again.
 */
@OnlyIn(Dist.CLIENT)
public final class CoilsView extends DevicesView {

    /** How long an optimistic rule is held before the server's value is shown regardless. */
    private static final float PENDING_SECONDS = 2f;

    /**
     * Every tr call in this view appends its key to this prefix, so "row.stage" resolves inside
     * this pane's namespace.
     */
    private static final String K = "gui.create_stats.security.coils.";
    /**
     * Order matters: drawRules treats indices 2 and up as rows greyed without pvp, and
     * drawCheckCell maps index 0 to hostile, 1 to transform and anything else to strangers;
     * "members" is picked out by name, not index.
     */
    private static final String[] ROWS = {"hostile", "transform", "strangers", "members"};

    /** One optimistic rule: what the user asked for, and how long it has gone unanswered. */
    private static final class Pending {
        /**
         * The whole rule for the cell is kept, not just the flipped field, so landed can compare
         * it with equals against the synced grid.
         */
        final CoilRules.Rule rule;
        /**
         * Seconds since the click, summed from dt in update; the entry is dropped once this passes
         * PENDING_SECONDS.
         */
        float age;
        Pending(CoilRules.Rule rule) { this.rule = rule; }
    }

    /** "pos#stateOrdinal" → what the checkbox should SHOW until it is confirmed. */
    private final Map<String, Pending> pending = new HashMap<>();

    /** The sync count the last frame saw: a new sync is when the server's values arrive. */
    private int seenSyncs = -1;

    public CoilsView(SecurityContext ctx) { super(ctx, SecurityDevice.DeviceClass.COIL); }

    /**
     * Resolves the translation to a plain string right away, with args filling the key's
     * placeholders.
     */
    private static String tr(String key, Object... args) {
        return Component.translatable(key, args).getString();
    }

    /**
     * Coil rows opt out of clearance, and noClearanceLine returns null for them.
     */
    @Override protected boolean usesClearance(SecuritySyncPacket.Row row) { return false; }

    @Override
    protected String noClearanceLine(SecuritySyncPacket.Row row) { return null; }

    @Override protected String passLabel() { return tr(K + "can_adjust"); }

    @Override
    protected String rowNote(SecuritySyncPacket.Row row) {
        // Without coil sync data only the bearing is shown; otherwise the stage is placed before
        // it, separated by a spaced dot.
        SecuritySyncPacket.CoilRow c = ctx.coil(row.pos());
        return c == null ? row.bearing()
                : tr(K + "row.stage", c.stage()) + "  .  " + row.bearing();
    }

    @Override
    protected Rect stateChip(PanelSurface s, float right, float cy, SecuritySyncPacket.Row row) {
        SecuritySyncPacket.CoilRow c = ctx.coil(row.pos());
        // Offline devices and rows with no coil data fall back to the base chip, so coil status
        // only colours live rows.
        if (row.stateOf() == SecurityDevice.DeviceState.OFFLINE || c == null) return super.stateChip(s, right, cy, row);
        CoilStatus st = c.statusOf();
        String word = CoilWords.status(st).getString().toUpperCase(Locale.ROOT);
        // The order of checks settles a status that fits several groups: fault first, then on
        // guard, then stood down or held, else neutral grey.
        if (st.isFault())
            return SecurityTheme.chipRight(s, right, cy, word, 0xFFFBEAE6, 0xFFD0553F, 0xFFF0C6BC);
        if (st.onGuard())
            return SecurityTheme.chipRight(s, right, cy, word, 0xFFE7F6EC, 0xFF0E7A3E, 0xFFBFE4CD);
        if (st == CoilStatus.STOOD_DOWN || st == CoilStatus.HELD)
            return SecurityTheme.chipRight(s, right, cy, word, 0xFFFDF4EC, 0xFF9A6B1E, 0xFFF0DCC4);
        return SecurityTheme.chipRight(s, right, cy, word, 0xFFF6FAF7, 0xFF5B6B62, 0xFFE2EAE5);
    }

    @Override
    protected int outlineOf(SecuritySyncPacket.Row row) {
        SecuritySyncPacket.CoilRow c = ctx.coil(row.pos());
        // Uses the same order of checks as stateChip so the outline and the chip agree.
        if (c == null || row.stateOf() == SecurityDevice.DeviceState.OFFLINE) return super.outlineOf(row);
        CoilStatus st = c.statusOf();
        if (st.isFault()) return 0xFFD0553F;
        if (st.onGuard()) return 0xFF18A957;
        if (st == CoilStatus.STOOD_DOWN || st == CoilStatus.HELD) return 0xFFE0A03A;
        return 0xFF3A6EA0;
    }

    @Override
    public void update(float dt) {
        super.update(dt);
        // Any change in the count counts as a sync, not only an increase.
        boolean synced = ctx.syncCount() != seenSyncs;
        seenSyncs = ctx.syncCount();
        // An optimistic rule is held only until a sync returns THE SAME RULE for that cell,
        // or until PENDING_SECONDS pass without one (a refused click).
        pending.entrySet().removeIf(e -> {
            Pending p = e.getValue();
            // Aging comes before both checks, so an entry expires even on a frame that also brings
            // a sync.
            p.age += dt;
            if (p.age > PENDING_SECONDS) return true;
            // Between syncs the grid has not changed, so there is nothing new to compare and the
            // key is not parsed.
            if (!synced) return false;
            return landed(e.getKey(), p);
        });
    }

    /** Has the server put the pending rule into the cell it belongs to? */
    private boolean landed(String key, Pending p) {
        // Keys come from key() as "pos#ordinal"; the position part is a signed long that may start
        // with '-', so the split is at the '#'.
        int at = key.indexOf('#');
        BlockPos pos = BlockPos.of(Long.parseLong(key.substring(0, at)));
        SecuritySyncPacket.CoilRow row = ctx.coil(pos);
        // If the coil is missing from the sync, the entry is not confirmed and stays until it ages
        // out.
        if (row == null) return false;
        var state = CoilRules.HouseState.byOrdinal(Integer.parseInt(key.substring(at + 1)));
        // The whole rule must match, so a sync that carries a different rule for this cell leaves
        // the entry held until it expires.
        return row.grid().rule(state).equals(p.rule);
    }

    private static String key(SecuritySyncPacket.CoilRow row, CoilRules.HouseState state) {
        // For example, a position long of 123 and state ordinal 2 give "123#2", the form landed
        // parses back.
        return row.pos().asLong() + "#" + state.ordinal();
    }

    /** The rule to SHOW: what the user asked for, else what the server last said. */
    private CoilRules.Rule shown(SecuritySyncPacket.CoilRow row, CoilRules.HouseState state) {
        // A held entry overrides the server's value for this cell only; other cells of the same
        // coil still read the grid.
        Pending p = pending.get(key(row, state));
        return p != null ? p.rule : row.grid().rule(state);
    }

    /** Answer a click on screen at once, and send the same rule up to the server. */
    private void ask(SecuritySyncPacket.CoilRow row, CoilRules.HouseState state, CoilRules.Rule value) {
        // put replaces any earlier entry for the cell and resets its age to zero, so each quick
        // click restarts the hold window.
        pending.put(key(row, state), new Pending(value));
        // The screen already shows the new value before the request leaves.
        ctx.setCoilRule(row.pos(), state, value);
    }

    @Override
    protected float drawExtras(PanelSurface s, Rect body, SecuritySyncPacket.Row row, float y,
                               float mouseX, float mouseY) {
        SecuritySyncPacket.CoilRow c = ctx.coil(row.pos());
        // Without coil data no section is drawn and y comes back unchanged.
        if (c == null) return y;
        // Each section returns the y below itself, so the order of these calls is the order on
        // screen.
        y = drawStatus(s, body, c, y);
        y = drawGuard(s, body, c, y, mouseX, mouseY);
        y = drawRules(s, body, c, y, mouseX, mouseY);
        return drawAtBlock(s, body, row, c, y, mouseX, mouseY);
    }

    // ─── now ──────────────────────────────────────────────────────────────────────────────

    /** Text colour of a house state. */
    private static int stateInk(CoilRules.HouseState s) {
        // The switch covers every HouseState with no default, so adding a state without a case
        // here will not compile.
        return switch (s) {
            case HOME -> 0xFF0E7A3E;
            case AWAY -> 0xFFD0553F;
            case CUSTOM -> 0xFF2C5580;
            case AWAY_PLUS -> 0xFF6E241D;
            case LOCKDOWN -> 0xFF8E2F26;
        };
    }

    /**
     * AWAY and LOCKDOWN share a wash and an edge, but stateInk gives them different text colours.
     */
    private static int stateWash(CoilRules.HouseState s) {
        return switch (s) {
            case HOME -> 0xFFE7F6EC;
            case AWAY, LOCKDOWN -> 0xFFFBEAE6;
            case CUSTOM -> 0xFFE8EFF6;
            case AWAY_PLUS -> 0xFFF6E5E2;
        };
    }

    private static int stateEdge(CoilRules.HouseState s) {
        return switch (s) {
            case HOME -> 0xFFBFE4CD;
            case AWAY, LOCKDOWN -> 0xFFF0C6BC;
            case CUSTOM -> 0xFFA9C3DA;
            case AWAY_PLUS -> 0xFFDCB3AB;
        };
    }

    /** The card: what it is doing RIGHT NOW and why, then its stage, jars, bank and last arc. */
    private float drawStatus(PanelSurface s, Rect body, SecuritySyncPacket.CoilRow c, float y) {
        SecurityTheme.head(s, body.x, y, tr(K + "head.now"));
        // Moves y below the heading plus a 4-px gap.
        y += Text.lineHeight(0.6666667f) + 4;

        CoilStatus status = c.statusOf();
        CoilRules.HouseState hs = ctx.houseState();
        // The rule for the current house state; only the ON_GUARD and FIGHTING sub-lines put it
        // into their text.
        CoilRules.Rule rule = c.grid().rule(hs);

        String word = CoilWords.status(status).getString();
        // Statuses that need an argument have their own keys; every other status uses "sub." plus
        // its key with no arguments.
        String line = switch (status) {
            case ON_GUARD, FIGHTING -> tr(K + "sub." + status.key(), CoilWords.rule(rule));
            case NO_TARGETS -> tr(K + "sub.no_targets", CoilWords.state(hs));
            case BLOCKED -> tr(K + "sub.blocked", c.blockedBy());
            default -> tr(K + "sub." + status.key());
        };

        boolean angry = status.isFault();
        boolean hot = status.onGuard();
        boolean idle = status.standby();
        // Same precedence as the chip: fault, then on guard, then standby, else grey.
        int ink = angry ? 0xFFD0553F : hot ? 0xFF0E7A3E : idle ? 0xFF9A6B1E : 0xFF5B6B62;

        // Is 1 only when the coil is loaded, and it gates the four-row legend below the divider.
        int hasStrikes = c.loaded() ? 1 : 0;
        float wordX = body.x + 28;
        // The sub-line wraps to at most two lines.
        List<String> sub = Text.wrap(s, line, body.right() - 8 - wordX, 0.6666667f);
        int subLines = Math.min(2, sub.size());
        // Worked height: 32 base, plus 7 when the sub-line wraps to two lines, plus 49 for four
        // 11-px legend rows and a 5-px gap; a loaded coil with two sub-lines gives 32 + 7 + 49 =
        // 88.
        float height = 32 + (subLines > 1 ? 7 : 0) + (hasStrikes > 0 ? 4 * 11 + 5 : 0);
        Rect card = new Rect(body.x, y, body.w, height);
        // Only fault statuses get the reddish border.
        s.card(card, 4, 0xFFFFFFFF, angry ? 0xFFF0C6BC : 0xFFE2EAE5);

        float cx = card.x + 14;
        float cy = card.y + 15;
        int burst = angry ? 0xFFD0553F : hot ? 0xFF18A957 : idle ? 0xFFE0A03A : 0xFFC3CEC7;
        // Only on guard or fault get the outer halo; neutral statuses get a pale inner disc that
        // leaves a ring, and the others get a small highlight.
        if (hot || angry) s.circle(cx, cy, 8.5f, angry ? 0xFFFBEAE6 : 0xFFE7F6EC);
        s.circle(cx, cy, 5.5f, burst);
        if (hot || angry || idle) s.circle(cx - 1.6f, cy - 1.8f, 1.4f, 0x99FFFFFF);
        else s.circle(cx, cy, 4.5f, 0xFFF6FAF7);

        // The house-state badge takes its room out of the status word's line.
        Rect badge = SecurityTheme.chipRight(s, card.right() - 8, card.y + 10,
                CoilWords.state(hs).getString().toUpperCase(Locale.ROOT),
                stateWash(hs), stateInk(hs), stateEdge(hs));
        // The status word is cut to the room left of the badge, badge.x - 4 - wordX, so the badge
        // has to be drawn first.
        s.text(Text.truncate(s, word, badge.x - 4 - wordX, 1.0f),
                wordX, card.y + 6, ink, 1.0f);
        // Sub-lines sit 7 px apart from card.y + 17; any wrap past two lines is dropped.
        for (int i = 0; i < subLines; i++)
            s.text(sub.get(i), wordX, card.y + 17 + 7 * i, 0xFF67766D, 0.6666667f);

        if (hasStrikes > 0) {
            // The divider moves down 7 px when the sub-line takes two lines, matching the extra
            // height.
            s.hairlineH(card.x + 1, card.y + 28 + (subLines > 1 ? 7 : 0),
                    card.w - 2, 0xFFE2EAE5);
            String[] labels = {tr(K + "legend.stage"), tr(K + "legend.jars"),
                    tr(K + "legend.bank"), tr(K + "legend.last")};
            // The stage is shown against the number of CoilStage values; a negative sinceArc means
            // no arc yet, so "never" replaces the last-arc text.
            String[] vals = {
                    tr(K + "value.stage", c.stage(), CoilStage.values().length),
                    tr(K + "value.jars", c.volleys(), c.volleysMax()),
                    tr(K + "value.bank", c.strikes(), c.strikesMax()),
                    c.sinceArc() < 0 ? tr(K + "last.never")
                            : tr(K + "last.what", c.lastArc(), ago(c.sinceArc()))};
            // Values start past the longest label.
            float labW = 0;
            // The legend labels are measured so the values line up in one column.
            for (String l : labels) labW = Math.max(labW, s.textWidth(l, 0.6666667f));
            // Values start 8 px past the widest label, which itself starts 8 px in from the card
            // edge.
            float ex = card.x + 8 + labW + 8;
            float yy = card.y + 32 + (subLines > 1 ? 7 : 0);
            for (int i = 0; i < 4; i++) {
                s.text(labels[i], card.x + 8, yy + 1, 0xFF67766D, 0.6666667f);
                float x = ex;
                if (i == 1 || i == 2) {
                    // Jars and bank: one cell per slot, filled up to the current count.
                    int n = i == 1 ? c.volleys() : c.strikes();
                    int cap = i == 1 ? c.volleysMax() : c.strikesMax();
                    // Jar cells are 5 px wide and bank cells 3 px, each followed by a 1-px gap;
                    // for example, a cap of 4 jars takes 4 × 6 = 24 px, then 4 more before the
                    // text.
                    float w = i == 1 ? 5 : 3;
                    for (int k = 0; k < cap; k++) {
                        s.roundedRect(new Rect(x, yy + 1, w, 6), 1,
                                k < n ? 0xFF3A6EA0 : 0xFFE2EAE5);
                        x += w + 1;
                    }
                    x += 4;
                }
                String v = vals[i];
                // The value text is cut to whatever width remains before the card's right padding,
                // after any slot cells.
                s.text(Text.truncate(s, v, card.right() - 8 - x, 0.6666667f),
                        x, yy + 1, 0xFF5B6B62, 0.6666667f);
                yy += 11;
            }
        }
        y = card.bottom() + 4;

        // The joining note shows only for a loaded coil that is not governed.
        if (!c.governed() && c.loaded())
            y = note(s, body, y, tr(K + "joining"), 0xFF9A6B1E) + 2;
        // The net gap after the card is 12 px when no note follows: 4 added above, plus 8 here.
        return y + 12 - 4;
    }

    /** The on/off switch. */
    private float drawGuard(PanelSurface s, Rect body, SecuritySyncPacket.CoilRow c, float y,
                            float mouseX, float mouseY) {
        boolean on = c.on();
        // The lambda captures on at draw time, so a click always sends the inverse of the state
        // that was drawn.
        toggleRow(s, new Rect(body.x, y, body.w, 20),
                tr(K + (on ? "on" : "off")), tr(K + (on ? "on.foot" : "off.foot")),
                on, ctx.mayEditDevices(), mouseX, mouseY,
                () -> ctx.setCoilOn(c.pos(), !on));
        return y + 20 + 12;
    }

    // ─── the checklist ────────────────────────────────────────────────────────────────────

    /**
     * The rule grid: one row per target kind, and for each a cell under each house state.
     * The first three rows are checkboxes; members take a threshold instead.
     */
    private float drawRules(PanelSurface s, Rect body, SecuritySyncPacket.CoilRow c, float y,
                            float mouseX, float mouseY) {
        SecurityTheme.head(s, body.x, y, tr(K + "head.rules"));
        y += Text.lineHeight(0.6666667f) + 4;

        // Reading the permission only gates hover and clicks; cells are drawn either way.
        boolean can = ctx.mayEditDevices();
        boolean pvp = ctx.pvp();
        CoilRules.HouseState houseState = ctx.houseState();
        // Column j is drawn for states[j], while the highlight and the active name use
        // houseState.ordinal(); the two agree only while all() lists states in ordinal order.
        CoilRules.HouseState[] states = CoilRules.HouseState.all();

        // The row labels are sized to their longest translated word.
        float lab = 0;
        for (String row : ROWS)
            lab = Math.max(lab, s.textWidth(
                    tr(K + "row." + row), 0.6666667f));
        lab += 8;
        // For example, a body 200 px wide with a 60-px label column and five states gives cells 28
        // px wide.
        float cell = (body.w - lab) / states.length;

        // When the cells are too narrow for the state names, the names stack on two lines,
        // alternating between them.
        String[] names = new String[states.length];
        float namesW = 0;
        for (int i = 0; i < states.length; i++) {
            names[i] = CoilWords.state(states[i]).getString().toUpperCase(Locale.ROOT);
            namesW = Math.max(namesW, s.textWidth(names[i], 0.6666667f));
        }
        // Stacking starts when a cell is narrower than the widest state name plus 4 px.
        boolean stacked = cell < namesW + 4;
        float line = Text.lineHeight(0.6666667f) + 1;
        float stripe = stacked ? line * 2 + 3 : line + 3;
        // The grid height is the name stripe plus 18 px for each row.
        float gridH = stripe + ROWS.length * 18;
        // Highlight the column of the current house state.
        s.card(new Rect(body.x + lab + houseState.ordinal() * cell + 1, y - 1, cell - 2,
                        gridH + 1),
                4, stateWash(houseState), stateEdge(houseState));

        for (int j = 0; j < states.length; j++) {
            float sx = body.x + lab + j * cell + cell * 0.5f;
            float nw = s.textWidth(names[j], 0.6666667f);
            // Each name is centred on its column but clamped between the label edge and the body's
            // right edge, so end names are not cut off.
            float nx = Math.max(body.x + lab, Math.min(body.right() - nw, sx - nw * 0.5f));
            // With stacking, even columns use the upper line and odd columns the lower one.
            int stripeLine = stacked ? (j % 2) : 0;
            s.text(names[j], nx, y + 2 + stripeLine * line,
                    j == houseState.ordinal() ? stateInk(states[j]) : 0xFF67766D,
                    0.6666667f);
            // Names on the upper line get a tick down past the lower line to their column.
            if (stacked && stripeLine == 0)
                s.rect(sx - 0.5f, y + 2 + line - 1, 1, line + 1,
                        j == houseState.ordinal() ? stateEdge(states[j]) : 0xFFE2EAE5);
        }

        float ry = y + stripe;
        for (int r = 0; r < ROWS.length; r++) {
            String row = ROWS[r];
            boolean stranger = r >= 2;
            // locked only greys the label and the cells; clicks still register whenever the viewer
            // may edit.
            boolean locked = stranger && !pvp;
            s.textV(tr(K + "row." + row), body.x, ry + 8,
                    locked ? 0xFFC3CEC7 : 0xFF5B6B62, 0.6666667f);

            for (int j = 0; j < states.length; j++) {
                var state = states[j];
                // Cells read through shown, so a click shows at once even before the server
                // answers.
                CoilRules.Rule rule = shown(c, state);
                float sx = body.x + lab + j * cell + cell * 0.5f;
                float sy = ry + 8;

                // The members row is picked out by name; every other row is a checkbox indexed by
                // r.
                if ("members".equals(row)) {
                    drawMembersCell(s, c, state, rule, sx, sy, cell, can, locked, mouseX, mouseY);
                } else {
                    drawCheckCell(s, c, state, rule, r, sx, sy, can, locked, mouseX, mouseY);
                }
            }
            ry += 18;
        }

        // Notes below the grid.
        float nyy = ry + 2;
        // The notes stack in a fixed order, and each one after the first adds 2 px below the one
        // before.
        if (!pvp)
            nyy = note(s, body, nyy, tr(K + "note.pvp"),
                    0xFF9A6B1E) + 2;
        if (c.following())
            nyy = note(s, body, nyy, tr(K + "note.following"),
                    0xFF67766D) + 2;
        if (!can)
            nyy = note(s, body, nyy, tr(K + "note.member"),
                    0xFF67766D) + 2;
        nyy = note(s, body, nyy, tr(K + "note.members"),
                0xFF67766D) + 2;
        nyy = note(s, body, nyy, tr(K + "note.never"),
                0xFF67766D);
        return nyy + 12;
    }

    /** One checkbox cell; a click flips that rule for the cell's house state. */
    private void drawCheckCell(PanelSurface s, SecuritySyncPacket.CoilRow row, CoilRules.HouseState state,
                               CoilRules.Rule rule, int which, float cx, float cy,
                               boolean can, boolean locked, float mouseX, float mouseY) {
        // which follows ROWS: 0 reads hostile, 1 reads transform, and anything else reads
        // strangers.
        boolean on = which == 0 ? rule.hostile()
                : which == 1 ? rule.transform() : rule.strangers();
        Rect box = new Rect(cx - 6, cy - 6, 12, 12);
        // The hover fill shows only when the viewer may edit.
        boolean hover = can && hot(box, mouseX, mouseY);
        // A checked box in a locked row is filled grey instead of blue; an unchecked box only
        // shows the hover fill.
        s.card(box, 4, on ? (locked ? 0xFFC3CEC7 : 0xFF3A6EA0)
                        : (hover ? 0xFFF0F6F2 : 0xFFFFFFFF),
                on ? (locked ? 0xFFC3CEC7 : 0xFF2C5580) : (hover ? 0xFFA9C3DA : 0xFFC3CEC7));
        if (on) {
            // A check mark
            s.line(box.x + 3.0f, box.y + 6.2f, box.x + 5.2f, box.y + 8.4f, 1.4f, 0xFFFFFFFF);
            s.line(box.x + 5.2f, box.y + 8.4f, box.x + 9.2f, box.y + 3.6f, 1.4f, 0xFFFFFFFF);
        }
        // The click sends the whole rule with one field flipped, based on the rule that was shown
        // when the cell was drawn.
        if (can) hit(box, () -> ask(row, state, which == 0 ? rule.withHostile(!on)
                : which == 1 ? rule.withTransform(!on) : rule.withStrangers(!on)));
    }

    /** The members cell: a threshold, stepped by {@link CoilRules#nextBelow} on each click; zero is off. */
    private void drawMembersCell(PanelSurface s, SecuritySyncPacket.CoilRow row, CoilRules.HouseState state,
                                 CoilRules.Rule rule, float cx, float cy, float cellW,
                                 boolean can, boolean locked, float mouseX, float mouseY) {
        // A threshold of 0 means the rule is off and shows the "none" word.
        int n = rule.membersBelow();
        boolean off = n == 0;
        String word = off ? tr(K + "members.none") : tr(K + "members.below", n);
        // The box is at most 20 px wide and shrinks to fit narrow cells with 4 px to spare.
        float w = Math.min(cellW - 4, 20);
        Rect box = new Rect(cx - w * 0.5f, cy - 6, w, 12);
        boolean hover = can && hot(box, mouseX, mouseY);
        s.card(box, 4, off ? (hover ? 0xFFF0F6F2 : 0xFFFFFFFF)
                        : (locked ? 0xFFC3CEC7 : 0xFF3A6EA0),
                off ? (hover ? 0xFFA9C3DA : (locked ? 0xFFE2EAE5 : 0xFFC3CEC7))
                        : (locked ? 0xFFC3CEC7 : 0xFF2C5580));
        s.textCenterV(word, box.centerX(), box.centerY() + 0.5f,
                off ? (locked ? 0xFFC3CEC7 : 0xFF67766D) : 0xFFFFFFFF, 0.6666667f);
        // Each click sends the threshold that nextBelow gives for the current one, so repeated
        // clicks step through its sequence.
        if (can) hit(box, () -> ask(row, state, rule.withMembersBelow(CoilRules.nextBelow(n))));
    }

    /** The settings of the coil BLOCK: lock and redstone, then the ladder when unlocked. */
    private float drawAtBlock(PanelSurface s, Rect body, SecuritySyncPacket.Row row, SecuritySyncPacket.CoilRow c,
                              float y, float mouseX, float mouseY) {
        SecurityTheme.head(s, body.x, y, tr(K + "head.block"));
        y += Text.lineHeight(0.6666667f) + 4;

        boolean can = ctx.mayEditDevices();

        boolean lck = c.locked();
        toggleRow(s, new Rect(body.x, y, body.w, 20),
                tr(K + (lck ? "lock" : "unlock")),
                tr(K + (lck ? "lock.foot" : "unlock.foot")),
                lck, can, mouseX, mouseY, () -> ctx.setCoilLocked(c.pos(), !lck));
        // The first toggle takes 20 px plus a 2-px gap; the second leaves 4 px before the notes.
        y += 22;

        // The toggle reads on when the coil does NOT listen to redstone.
        boolean listens = c.hears();
        // The toggle shows as on when the coil does not hear redstone, and a click passes the
        // opposite of the current hears flag.
        toggleRow(s, new Rect(body.x, y, body.w, 20),
                tr(K + (listens ? "hears" : "deaf")),
                tr(K + (listens ? "hears.foot" : "deaf.foot")),
                !listens, can, mouseX, mouseY, () -> ctx.setCoilRedstone(c.pos(), !listens));
        y += 24;

        y = note(s, body, y, tr(K + (lck ? "note.locked" : "note.open")),
                0xFF67766D) + 2;
        y = note(s, body, y, tr(K + "note.removal"),
                0xFF67766D) + 12;

        // The ladder appears only when the block is unlocked; a locked block ends the pane after
        // the notes.
        if (!lck)
            y = drawLadder(s, body, row, y, mouseX, mouseY);
        return y;
    }

    /** Elapsed ticks as a short "ago" phrase. */
    private static String ago(int ticks) {
        // At 20 ticks a second, 1200 ticks are a minute and 72000 an hour; integer division rounds
        // down, so 3000 ticks give 2 minutes.
        if (ticks < 20) return tr(K + "ago.now");
        if (ticks < 1200) return tr(K + "ago.seconds", ticks / 20);
        if (ticks < 72000) return tr(K + "ago.minutes", ticks / 1200);
        return tr(K + "ago.hours", ticks / 72000);
    }

    private float note(PanelSurface s, Rect body, float y, String text, int ink) {
        // Wraps to the full body width and returns the y below the last line; text that wraps to
        // no lines returns y unchanged.
        for (String line : Text.wrap(s, text, body.w, 0.6666667f)) {
            s.text(line, body.x, y, ink, 0.6666667f);
            y += Text.lineHeight(0.6666667f) + 1;
        }
        return y;
    }
}

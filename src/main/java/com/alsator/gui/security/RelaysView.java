/*
 * Draws the relay page of the security panel and sends the changes made on it. For each selected
 * relay row from the latest sync it draws a live status card, and then either a fit button for a
 * relay not yet subscribed, or the settings (condition, behavior, pulse, mode, scope) followed by
 * a retire button. A click on a setting builds a new RelayConfig on top of whatever edit is
 * already in flight and hands it to the relay's Edits object. Edits keeps at most one request out
 * and one queued, and resolves them when the sync count moves on or when time runs out. update
 * advances these timers and a tick forecast, which lets countdowns keep moving between syncs.
 */
package com.alsator.gui.security;

import com.alsator.network.SecurityRelayActionPacket;
import com.alsator.network.SecuritySyncPacket;
import com.alsator.network.SecuritySyncPacket.RelayRow;
import com.alsator.power.SecurityDevice;
import com.alsator.power.SecurityDevice.DeviceState;
import com.alsator.security.SecurityKinds;
import com.alsator.security.SecurityMode;
import com.alsator.security.SensorKind;
import com.alsator.security.Truth;
import com.alsator.security.relay.RelayBehavior;
import com.alsator.security.relay.RelayCondition;
import com.alsator.security.relay.RelayConditions;
import com.alsator.security.relay.RelayConfig;
import com.alsator.security.relay.RelayContact;
import com.alsator.statsmk3.ui.PanelSurface;
import com.alsator.statsmk3.ui.Rect;
import com.alsator.statsmk3.ui.Text;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.UnaryOperator;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.Nullable;

/** Configure-and-status of fitted alarm relays. */
@OnlyIn(Dist.CLIENT)
public final class RelaysView extends DevicesView {

    private static final float STATION_H = 14f;
    /**
     * Card height is 32 for the header, plus CARD_ROW_H per legend line, plus 5 for padding; see
     * drawStatus.
     */
    private static final float CARD_ROW_H = 11f;   // one status legend row
    /** The most ticks forecast past the last sync. */
    private static final int MAX_CARRY = 20;

    /**
     * Prefix shared by every translation key built on this page.
     */
    private static final String K = "gui.create_stats.security.relays.";

    /**
     * One Edits per relay position, created lazily by drawSettings the first time a subscribed
     * relay's settings are drawn; noticeSync only resolves relays that have an entry here.
     */
    private final Map<BlockPos, Edits> edits = new HashMap<>();
    /**
     * Starts at -1, so the first noticeSync call treats the current sync count as new unless
     * syncCount itself returns -1.
     */
    private int syncSeen = -1;
    /** Seconds since the sync last genuinely advanced. */
    private float sinceSync;

    /**
     * Passes the relay device class up so the base view lists only relays.
     */
    public RelaysView(SecurityContext ctx) {
        super(ctx, SecurityDevice.DeviceClass.RELAY);
    }

    /**
     * Resolves a translation key with arguments into a plain string on the client, for measuring
     * and drawing.
     */
    static String tr(String key, Object... args) {
        return Component.translatable(key, args).getString();
    }

    // ----- live clocks ------------------------------------------------

    @Override
    public void update(float dt) {
        // Order matters: clocks advance first and noticeSync runs last, so a sync that arrived
        // this frame resets sinceSync to zero instead of being followed by this frame's dt.
        super.update(dt);
        sinceSync += dt;
        for (Edits e : edits.values()) {
            e.update(dt);
        }
        // Edits timers were just advanced, so an edit that timed out this frame is already cleared
        // before the new sync is offered to it.
        noticeSync();
    }

    private void noticeSync() {
        // The sync counter only changes when a new packet has been taken in, so comparing it is
        // enough to spot fresh data without looking at any rows.
        if (ctx.syncCount() == syncSeen) {
            return;
        }
        syncSeen = ctx.syncCount();
        sinceSync = 0f;
        for (RelayRow row : ctx.relays()) {
            Edits e = edits.get(row.pos());
            if (e != null) {
                // The relay's committed config and scope, as this sync reports them, are handed
                // over; a fresh Sender is passed so that a queued edit can go out straight away
                // with this sync's revision.
                e.onSync(row.revision(), configOf(row),
                        row.scoped() ? row.scope() : null, sender(row.pos()));
            }
        }
    }

    private Edits.Sender sender(BlockPos pos) {
        // The lambda captures the position, so Edits can send without knowing which relay it
        // belongs to.
        return (config, scope, rev) -> ctx.configureRelay(pos, config, scope, rev);
    }

    /** Ticks forecast since the last sync, capped. */
    private int carried() {
        // Converts seconds to ticks at 20 per second, capped at MAX_CARRY: 0.37 s gives 7 ticks,
        // and 2 s gives 40, capped to 20, so a stalled sync can't run a countdown far past what
        // the server reported.
        return Math.min(MAX_CARRY, (int) (sinceSync * 20f));
    }

    // ----- the stations -----------------------------------------------

    @Override
    protected boolean usesClearance(SecuritySyncPacket.Row row) {
        // Relays are not gated by clearance, so the base view skips its clearance handling for
        // these rows.
        return false;
    }

    @Override
    protected String noClearanceLine(SecuritySyncPacket.Row row) {
        return null;
    }

    @Override
    protected String rowNote(SecuritySyncPacket.Row row) {
        // Example note for a subscribed relay: the condition name, a comma, the behavior name, a
        // dot separator, then the bearing. A row with no relay data shows only the bearing.
        RelayRow relay = ctx.relay(row.pos());
        if (relay == null) {
            return row.bearing();
        }
        if (!relay.subscribed()) {
            return tr(K + "row.waiting") + "  .  " + row.bearing();
        }
        return conditionName(relay.condition()) + ", " + behaviorName(relay.behavior())
                + "  .  " + row.bearing();
    }

    @Override
    protected Rect stateChip(PanelSurface surface, float right, float y,
                             SecuritySyncPacket.Row row) {
        RelayRow relay = ctx.relay(row.pos());
        DeviceState state = row.stateOf();

        Rect chip;
        // A relay that is still waiting to be subscribed shows the waiting chip, unless it is
        // offline, where the offline chip in the else branch says more.
        if (relay != null && !relay.subscribed() && state != DeviceState.OFFLINE) {
            chip = SecurityTheme.chipRight(surface, right, y, tr(K + "chip.waiting"),
                    -133908, -6657250, -992060);
        } else {
            // The relay class's own word for the state.
            String label = deviceClass.stateLabel(state).getString().toUpperCase(Locale.ROOT);
            // The switch picks only the colors for each state; the text is always the relay
            // class's own state label, in upper case.
            chip = switch (state) {
                case ACTIVE -> SecurityTheme.chipRight(surface, right, y, label,
                        -1575188, -15828418, -4201267);
                case UNPOWERED -> SecurityTheme.chipRight(surface, right, y, label,
                        -133908, -6657250, -992060);
                case OFFLINE, BREACHED -> SecurityTheme.chipRight(surface, right, y, label,
                        -267546, -3123905, -997700);
                default -> SecurityTheme.chipRight(surface, right, y, label,
                        -591113, -10785950, -1905947);
            };
        }

        // A held relay gets a second chip beside the state, when there is room.
        String hold = tr(K + "held");
        // The held chip's width is its text at the small scale plus 12 of padding. It is drawn
        // only if its left edge would still sit at least 120 to the right of the list area's left,
        // so it can't run over the row's name.
        float holdW = surface.textWidth(hold, 0.6666667f) + 12f;
        if (relay != null && relay.subscribed() && relay.pending()
                && chip.x - 4f - holdW >= area.x + 120f) {
            Rect held = SecurityTheme.chipRight(surface, chip.x - 4f, y, hold,
                    -267546, -3123905, -997700);
            // The returned rect spans both chips, so the caller lays out the rest of the row
            // against their combined left edge.
            return new Rect(held.x, chip.y, chip.right() - held.x, chip.h);
        }
        return chip;
    }

    @Override
    protected int outlineOf(SecuritySyncPacket.Row row) {
        // Priority order: a pending hold outranks everything, then a not-yet-subscribed relay that
        // is online, and only then the plain device state.
        RelayRow relay = ctx.relay(row.pos());
        if (relay != null && relay.subscribed() && relay.pending()) {
            return -3123905;
        }
        if (relay != null && !relay.subscribed() && row.stateOf() != DeviceState.OFFLINE) {
            return -2056134;
        }
        return switch (row.stateOf()) {
            case ACTIVE -> -15161001;
            case UNPOWERED, DAMAGED -> -2056134;
            case OFFLINE, BREACHED -> -3123905;
            default -> -12947808;
        };
    }

    @Override
    protected float drawExtras(PanelSurface surface, Rect detail, SecuritySyncPacket.Row row,
                               float y, float mx, float my) {
        // Checked again here so that a sync arriving between update and draw resolves its edits
        // before the settings are drawn from them.
        noticeSync();
        RelayRow relay = ctx.relay(row.pos());
        if (relay == null) {
            return y;
        }
        // A relay not yet subscribed gets the fit section instead of settings and retire; a row
        // with no relay data gets no extras at all.
        y = drawStatus(surface, detail, relay, y, mx, my);
        if (!relay.subscribed()) {
            return drawAccept(surface, detail, relay, y, mx, my);
        }
        y = drawSettings(surface, detail, relay, y, mx, my);
        return drawRetire(surface, detail, relay, y, mx, my);
    }

    // ----- live state -------------------------------------------------

    /** One line of the status card's legend. */
    private record Line(String legend, String value, int ink, @Nullable String note,
                        int noteInk, float bar) {
        /**
         * Overridden only to carry the Nullable mark on the note accessor.
         */
        @Nullable
        public String note() {
            return note;
        }
    }

    /**
     * Live state: the output verdict with its dot, then a legend of contact,
     * readings, pulse and last trigger.
     */
    private float drawStatus(PanelSurface surface, Rect detail, RelayRow row, float y,
                             float mx, float my) {
        SecurityTheme.head(surface, detail.x, y, tr(K + "head.now"));
        y += Text.lineHeight(0.6666667f) + 4f;

        RelayCondition condition = RelayConditions.byId(row.condition());
        // A negative contact ordinal marks the relay as unloaded; contact stays null in that case
        // and every later use checks unloaded first.
        boolean unloaded = row.contact() < 0;
        RelayContact contact = unloaded ? null : RelayContact.byOrdinal(row.contact());
        int carried = carried();
        // The pulse countdown is forecast down by the carried ticks and floored at zero. For
        // example, 15 ticks left at sync with 7 carried shows 8.
        int display = Math.max(0, row.pulseLeft() - carried);
        // The time since the last trigger is forecast upward. -1 means it never triggered, and is
        // kept as it is so ago prints the never text.
        int since = row.sinceTrigger() < 0 ? -1 : row.sinceTrigger() + carried;

        // The verdict dot and the sub-word.
        String subKey;
        int subInk;
        int dot; // 0 grey . 1 green . -1 unknown . -2 possible (!)
        // The checks run in priority order, so a relay that is unsubscribed, unloaded, unbound or
        // unpowered reports that state no matter what its output reads.
        if (!row.subscribed()) {
            subKey = "waiting";
            subInk = -6657250;
            dot = 0;
        } else if (unloaded) {
            subKey = "unloaded";
            subInk = -10785950;
            dot = -1;
        } else if (contact == RelayContact.UNBOUND) {
            subKey = "unbound";
            subInk = -10785950;
            dot = 0;
        } else if (!row.powered()) {
            subKey = "no_power";
            subInk = -6657250;
            dot = -2;
        } else if (row.output() > 0) {
            subKey = "on";
            subInk = -15828418;
            dot = 1;
        } else {
            subKey = "off";
            subInk = -15787500;
            dot = 0;
        }

        List<Line> legend = new ArrayList<>();
        // The lowercased enum name of the contact picks the translation key, and the ink follows
        // from it: linked, lost, or anything else.
        String contactKey = unloaded ? "unloaded" : contact.name().toLowerCase(Locale.ROOT);
        legend.add(new Line(tr(K + "legend.contact"),
                tr(K + "contact." + contactKey),
                contact == RelayContact.LINKED ? -10785950
                        : contact == RelayContact.LOST ? -3123905
                        : -6657250, null, 0, -1f));

        // Only a subscribed relay has readings, a pulse and a last trigger worth showing;
        // otherwise the legend has just the contact line.
        if (row.subscribed()) {
            // A supervised condition reads a truth; a point condition reads events.
            int readFill = -10785950;
            String read;
            if (condition != null && !condition.isPoint()) {
                Truth truth = Truth.byOrdinal(row.truth());
                read = tr(K + "reads." + truth.name().toLowerCase(Locale.ROOT));
                readFill = truth == Truth.TRUE ? -15787500
                        : truth == Truth.UNKNOWN ? -6657250
                        : -10785950;
            } else {
                read = tr(K + "reads.event");
            }
            // How many of its sources are currently seen.
            String seen = row.sources() > 0
                    ? tr(K + "reads.seen", row.sources() - row.unavailable(), row.sources()) : null;
            legend.add(new Line(tr(K + "legend.reads"), read, readFill,
                    seen, row.unavailable() > 0 ? -6657250 : -9996691, -1f));
            // The pulse line appears only while a forecast pulse is still running. Its bar is the
            // fraction left: 8 of 20 gives 0.4. Math.max guards against a pulse of zero.
            if (display > 0) {
                legend.add(new Line(tr(K + "legend.pulse"), tr(K + "pulse.left", display),
                        -15828418, null, 0,
                        display / (float) Math.max(1, row.pulse())));
            }
            // Uses the forecast since value, so the elapsed time keeps counting between syncs.
            legend.add(new Line(tr(K + "legend.last"), ago(since),
                    -10785950, null, 0, -1f));
        }

        // Example: an unsubscribed relay has one legend line and a card 48 high; a subscribed
        // relay mid-pulse has four lines and a card 81 high.
        float cardH = 32f + legend.size() * CARD_ROW_H + 5f;
        Rect card = new Rect(detail.x, y, detail.w, cardH);
        boolean held = row.subscribed() && row.pending();
        // A held relay's card takes a different border color, matching the held chip drawn on it.
        surface.card(card, 4f, -1, held ? -997700 : -1905947);

        float iconX = card.x + 14f;
        float iconY = card.y + 15f;
        // The dot drawn follows the dot value picked above: -2 draws the struck-through circle, -1
        // the question mark, 1 the larger filled circle with a highlight, and anything else the
        // plain grey circle.
        switch (dot) {
            case -2 -> {
                surface.circle(iconX, iconY, 5.5f, -992060);
                surface.circle(iconX, iconY, 4.5f, -591113);
                surface.line(iconX - 3f, iconY + 3f, iconX + 3f, iconY - 3f, 1.25f,
                        -2056134);
            }
            case -1 -> {
                surface.circle(iconX, iconY, 5.5f, -1905947);
                surface.circle(iconX, iconY, 4.5f, -1);
                surface.textCenterV("?", iconX + 0.5f, iconY + 0.5f, -3944761, 0.6666667f);
            }
            case 1 -> {
                surface.circle(iconX, iconY, 8.5f, -1575188);
                surface.circle(iconX, iconY, 5.5f, -15161001);
                surface.circle(iconX - 1.6f, iconY - 1.8f, 1.4f, 0x99FFFFFF);
            }
            default -> {
                surface.circle(iconX, iconY, 5.5f, -3944761);
                surface.circle(iconX, iconY, 4.5f, -591113);
            }
        }
        float textX = card.x + 28f;
        float heldRight = card.right() - 8f;
        // The held chip is placed first, so the output title is cut short at the chip's left edge
        // and can't run under it.
        if (held) {
            Rect chip = SecurityTheme.chipRight(surface, heldRight, card.y + 10f,
                    tr(K + "held"), -267546, -3123905, -997700);
            heldRight = chip.x - 4f;
        }
        surface.text(Text.truncate(surface, tr(K + "output." + subKey), heldRight - textX, 1f),
                textX, card.y + 6f, subInk, 1f);
        // The sub-line is not shortened by the chip, because it sits below the chip's row.
        surface.text(Text.truncate(surface, tr(K + "output.sub." + subKey),
                card.right() - 8f - textX, 0.6666667f), textX, card.y + 17f,
                -9996691, 0.6666667f);
        // Divides the header, which ends by 28, from the legend, which starts at 32.
        surface.hairlineH(card.x + 1f, card.y + 28f, card.w - 2f, -1905947);

        // Legend rule: keys advance, values line up.
        float keyW = 0f;
        // The widest legend key sets a common column, so every value starts at the same x however
        // short its own key is.
        for (Line l : legend) {
            keyW = Math.max(keyW, surface.textWidth(l.legend(), 0.6666667f));
        }
        float valueX = card.x + 8f + keyW + 8f;
        float ly = card.y + 32f;
        for (Line l : legend) {
            surface.text(l.legend(), card.x + 8f, ly + 1f, -9996691, 0.6666667f);
            float right = card.right() - 8f;
            // A note sits right-aligned and takes its width from the value.
            float reserve = 0f;
            if (l.note() != null) {
                surface.textRight(l.note(), card.right() - 8f, ly + 1f, l.noteInk(), 0.6666667f);
                reserve = surface.textWidth(l.note(), 0.6666667f) + 8f;
            }
            float avail = right - valueX - reserve;
            String shown = Text.truncate(surface, l.value(), avail, 0.6666667f);
            surface.text(shown, valueX, ly + 1f, l.ink(), 0.6666667f);
            // A negative bar value marks a line with no budget; only the pulse line carries a bar.
            if (l.bar() >= 0f) {
                // A known budget, drawn as a bar after the value.
                float barX = valueX + surface.textWidth(shown, 0.6666667f) + 8f;
                // The bar is skipped when 12 or less would remain after the value, so no sliver
                // gets drawn.
                if (card.right() - 8f - barX > 12f) {
                    SecurityTheme.bar(surface, new Rect(barX, ly + 2f, card.right() - 8f - barX, 4f),
                            l.bar(), -15161001);
                }
            }
            ly += CARD_ROW_H;
        }
        y = card.bottom() + 4f;

        if (held) {
            // When a reset is blocked, the button is drawn disabled and not hit-tested, and the
            // reason is printed under it.
            String why = resetBlocked(row, condition);
            Rect reset = new Rect(detail.x, y, detail.w, 18f);
            SecurityTheme.button(surface, reset, tr(K + "reset"), true,
                    why == null && hot(reset, mx, my), why == null);
            if (why == null) {
                // The reset button sends action 2 for this relay position.
                hit(reset, () -> ctx.relayAction(row.pos(), SecurityRelayActionPacket.RESET));
            }
            y += 22f;
            if (why != null) {
                y = wrapNote(surface, detail, y, tr(why), -9996691);
            }
        }
        return y + 12f;
    }

    /** The lang key saying why a reset can't be asked for, or null when it can. */
    @Nullable
    private String resetBlocked(RelayRow row, @Nullable RelayCondition condition) {
        // Checks run in order: device rights, then a loaded and linked contact, then, for
        // supervised (non-point) conditions only, a truth that is known and not TRUE. Point
        // conditions skip the truth checks.
        if (!ctx.mayEditDevices()) {
            return K + "reset.why.forbidden";
        }
        if (RelayContact.byOrdinal(row.contact()) != RelayContact.LINKED || row.contact() < 0) {
            return K + "reset.why.contact";
        }
        if (condition != null && !condition.isPoint()) {
            Truth truth = Truth.byOrdinal(row.truth());
            if (truth == Truth.UNKNOWN) {
                return K + "reset.why.unknown";
            }
            if (truth == Truth.TRUE) {
                return K + "reset.why.active";
            }
        }
        return null;
    }

    /** Fit the relay: available only while it is offered as a candidate. */
    private float drawAccept(PanelSurface surface, Rect detail, RelayRow row, float y,
                             float mx, float my) {
        SecurityTheme.head(surface, detail.x, y, tr(K + "head.accept"));
        y += Text.lineHeight(0.6666667f) + 4f;
        y = wrapNote(surface, detail, y, tr(K + "accept.line"), -10785950);
        y += 4f;

        // A reason is given only for missing rights or an unloaded relay. A loaded relay whose
        // contact is not CANDIDATE gets a disabled button with no note.
        String why = null;
        if (!ctx.mayEditDevices()) {
            why = K + "accept.why.forbidden";
        } else if (row.contact() < 0) {
            why = K + "accept.why.unloaded";
        }
        boolean fittable = why == null && RelayContact.byOrdinal(row.contact()) == RelayContact.CANDIDATE;
        Rect accept = new Rect(detail.x, y, detail.w, 18f);
        SecurityTheme.button(surface, accept, tr(K + "accept"), true,
                fittable && hot(accept, mx, my), fittable);
        if (fittable) {
            // Fitting sends action 3 for this relay position.
            hit(accept, () -> ctx.relayAction(row.pos(), SecurityRelayActionPacket.ACCEPT));
        }
        y += 22f;
        if (why != null) {
            y = wrapNote(surface, detail, y, tr(why), -9996691);
        }
        return y + 12f;
    }

    // ----- the settings -----------------------------------------------

    private float drawSettings(PanelSurface surface, Rect detail, RelayRow row, float y,
                               float mx, float my) {
        boolean mayEdit = ctx.mayEditDevices();
        // Settings are locked both without device rights and while the relay is held, even for
        // someone who has the rights.
        boolean editable = mayEdit && !row.pending();
        // The Edits entry is created here, so it exists before any of the click handlers below can
        // call askConfig with it.
        Edits e = edits.computeIfAbsent(row.pos(), pos -> new Edits());
        RelayConfig base = configOf(row);
        RelayCondition condition = RelayConditions.byId(row.condition());

        if (!editable) {
            // Say why the settings are locked: held, or no device rights.
            boolean held = mayEdit && row.pending();
            y = wrapNote(surface, detail, y,
                    tr(held ? K + "locked.held" : K + "locked.member"),
                    held ? -3123905 : -9996691);
            y += 8f;
        }

        // 1. What it watches.
        float rowY = head(surface, detail, y, "watches", e);
        // The current row is chosen by comparing against the committed condition id from the row,
        // not against any edit still in flight; a pending choice shows only through its outline.
        for (RelayCondition c : RelayConditions.all()) {
            rowY = conditionRow(surface, detail, row, e, c, c.id().equals(row.condition()),
                    editable, rowY, mx, my);
        }
        // A committed id that RelayConditions doesn't know gets an extra row that is current and
        // not editable, so the selection is never shown blank.
        if (condition == null) {
            // A condition this client does not know still shows as chosen.
            rowY = conditionRow(surface, detail, row, e, null, true, false, rowY, mx, my);
        }

        // 2. What it answers with.
        rowY = head(surface, detail, rowY + 10f, "answers", e);
        RelayBehavior[] behaviors = RelayBehavior.all();
        float gap = 2f;
        // The row is split evenly into cells with 2 of gap between them: a width of 200 with four
        // behaviors gives (200 - 6) / 4 = 48.5 per cell.
        float cellW = (detail.w - gap * (behaviors.length - 1)) / behaviors.length;
        for (int i = 0; i < behaviors.length; i++) {
            RelayBehavior behavior = behaviors[i];
            Rect cell = new Rect(detail.x + i * (cellW + gap), rowY, cellW, 20f);
            String name = behaviorName(behavior.key());
            // With an unknown condition nothing is offered, so every behavior cell is drawn struck
            // through.
            boolean offered = condition != null && condition.offers(behavior);
            boolean active = behavior.key().equals(row.behavior());
            if (!offered) {
                // Not offered by this condition: struck through, never clickable.
                surface.card(cell, 4f, -591113, -1905947);
                surface.textCenterV(name, cell.centerX(), cell.centerY(),
                        -3944761, 0.6666667f);
                float sw = surface.textWidth(name, 0.6666667f);
                surface.hairlineH(cell.centerX() - sw * 0.5f - 1f, cell.centerY(),
                        sw + 2f, -3944761);
                continue;
            }
            option(surface, cell, name, active, editable, mx, my);
            // The outline marks the cell whose choice is the latest edit asked for, while that
            // edit is still out or queued.
            if (pending(e, "answers:" + behavior.key())) {
                surface.roundedRectOutline(cell, 4f, 1f, -12947808);
            }
            // Clicking the committed cell does nothing, because it would only re-send the config
            // that is already in place.
            if (editable && !active) {
                hit(cell, () -> askConfig(row, e, "answers:" + behavior.key(),
                        c -> c.withBehavior(behavior)));
            }
        }
        rowY += 24f;

        // The blurb describes the committed behavior, not one still waiting for an answer.
        RelayBehavior committed = RelayBehavior.byKey(row.behavior());
        if (committed != null) {
            rowY = wrapNote(surface, detail, rowY,
                    tr("relay.create_stats.behavior." + committed.key() + ".blurb"), -10785950);
        }
        // The note explaining missing behaviors appears only when the condition offers fewer than
        // all of them, with wording that depends on whether the condition is a point one.
        if (condition != null && condition.behaviors().size() < behaviors.length) {
            rowY = wrapNote(surface, detail, rowY + 1f,
                    tr(condition.isPoint() ? K + "behavior.why.point" : K + "behavior.why.supervision"),
                    -9996691);
        }
        y = rowY + 12f;

        // 3. The pulse stepper.
        if (committed == RelayBehavior.PULSE) {
            y = drawPulse(surface, detail, row, e, base, editable, y, mx, my);
        }

        // 4. The security mode it watches for.
        if (condition != null && condition.needsMode()) {
            rowY = head(surface, detail, y, "mode", e);
            SecurityMode[] modes = SecurityMode.all();
            float mw = (detail.w - gap * (modes.length - 1)) / modes.length;
            for (int i = 0; i < modes.length; i++) {
                SecurityMode mode = modes[i];
                Rect cell = new Rect(detail.x + i * (mw + gap), rowY, mw, 20f);
                boolean active = mode.key().equals(row.mode());
                option(surface, cell, tr("relay.create_stats.mode." + mode.key()),
                        active, editable, mx, my);
                if (pending(e, "mode:" + mode.key())) {
                    surface.roundedRectOutline(cell, 4f, 1f, -12947808);
                }
                if (editable && !active) {
                    hit(cell, () -> askConfig(row, e, "mode:" + mode.key(),
                            c -> c.withMode(mode.key())));
                }
            }
            rowY += 24f;
            // The blurb follows the committed mode key; an unknown key shows no blurb.
            SecurityMode mode = SecurityMode.byKey(row.mode());
            if (mode != null) {
                rowY = wrapNote(surface, detail, rowY,
                        tr("securitymode.create_stats." + mode.key() + ".blurb"), -9996691);
            }
            y = rowY + 12f;
        }

        // 5. Which devices it reads.
        if (condition != null && condition.narrowable()) {
            y = drawScope(surface, detail, row, e, condition, editable, y, mx, my);
        }
        return y;
    }

    /** A labelled section head with the sending line when one is out. */
    private float head(PanelSurface surface, Rect detail, float y, String which, Edits e) {
        SecurityTheme.head(surface, detail.x, y, tr(K + "head." + which));
        // The head shows the sending text when the latest asked target starts with this section's
        // name, such as mode:away under mode.
        if (e.busy() && e.asked() != null && e.asked().startsWith(which)) {
            surface.textRight(tr(K + "sending"), detail.right(), y,
                    -12947808, 0.6666667f);
        }
        return y + Text.lineHeight(0.6666667f) + 4f;
    }

    private static boolean pending(Edits e, String target) {
        // Unlike head, this needs an exact target match, so only the single cell that was clicked
        // gets outlined.
        return e.busy() && target.equals(e.asked());
    }

    /** A choice cell, drawn dimmed when it can't be picked. */
    private void option(PanelSurface surface, Rect cell, String name, boolean active,
                        boolean editable, float mx, float my) {
        // A committed choice keeps its active look even when the settings are locked; only the
        // choices that can't be picked are dimmed.
        if (!editable && !active) {
            // A read-only choice keeps its frame and dims its ink.
            surface.card(cell, 4f, -591113, -1905947);
            surface.textCenterV(name, cell.centerX(), cell.centerY(),
                    -3944761, 0.6666667f);
        } else {
            SecurityTheme.option(surface, cell, name, active, editable && !active && hot(cell, mx, my));
        }
    }

    /** One condition row, its blurb beside the name or wrapped below it. */
    private float conditionRow(PanelSurface surface, Rect detail, RelayRow base, Edits e,
                               @Nullable RelayCondition condition, boolean current, boolean editable,
                               float y, float mx, float my) {
        String id = condition == null ? "unsupported" : condition.langKey();
        String name = tr("relay.create_stats.condition." + id);
        String blurbKey = "relay.create_stats.condition." + id + ".blurb";
        // An untranslated key comes back as the key itself, which is how a missing blurb is
        // detected.
        String blurb = Component.translatable(blurbKey).getString();
        boolean hasBlurb = !blurb.equals(blurbKey);
        List<String> wrapped = current && hasBlurb
                ? Text.wrap(surface, blurb, detail.w - 20f - 8f, 0.6666667f) : List.of();
        // Only the current row wraps its blurb under the name, at 7 per line plus 2: two lines
        // make the row 14 + 14 + 2 = 30 high.
        float rowH = wrapped.isEmpty() ? 14f : 14f + wrapped.size() * 7f + 2f;
        Rect r = new Rect(detail.x, y, detail.w, rowH);

        // The row whose condition is the pending target gets the sending border, which takes
        // precedence over the current border.
        boolean sending = condition != null && pending(e, "watches:" + condition.id());
        boolean hover = editable && !current && condition != null && hot(r, mx, my);
        surface.card(r, 4f,
                current ? -1511434 : hover ? -985358 : -591113,
                sending ? -12947808 : current ? -5651494 : -1905947);
        int ink = current ? -13871744
                : editable ? -10785950 : -3944761;
        float yMid = r.y + 7f;
        SecurityIcons.small(surface, glyph(condition), r.x + 10f, yMid, 0.6f,
                current ? -13871744
                        : editable ? -9996691 : -3944761);
        surface.textV(name, r.x + 20f, yMid, ink, 0.6666667f);
        if (!current && hasBlurb) {
            // Unselected rows carry the blurb on the name's own line.
            float ax = r.x + 20f + surface.textWidth(name, 0.6666667f) + 6f;
            surface.textV(Text.truncate(surface, blurb, r.right() - 8f - ax, 0.6666667f),
                    ax, yMid, editable ? -9996691 : -3944761, 0.6666667f);
        }
        // The wrapped lines start 2 above the bottom of the 14-high name band, so they sit close
        // under the name.
        float by = r.y + 14f - 2f;
        for (String line : wrapped) {
            surface.text(line, r.x + 20f, by, -12947808, 0.6666667f);
            by += 7f;
        }
        if (editable && !current && condition != null) {
            // The change only swaps the condition id; askConfig then makes the behavior, mode and
            // scope fit the new condition.
            hit(r, () -> askConfig(base, e, "watches:" + condition.id(), c ->
                    c.withCondition(condition.id())));
        }
        return y + rowH + 2f;
    }

    /** The glyph drawn beside a condition, by what it watches. */
    private static SecurityIcons.Glyph glyph(@Nullable RelayCondition condition) {
        if (condition == null) {
            return SecurityIcons::sensor;
        }
        // The glyph is chosen by the condition's lang key; unknown keys and unknown conditions
        // both fall back to the sensor glyph.
        return switch (condition.langKey()) {
            case "lockdown" -> SecurityIcons::bell;
            case "tamper" -> SecurityIcons::tamper;
            case "fire" -> SecurityIcons::fire;
            case "water" -> SecurityIcons::water;
            case "denied" -> SecurityIcons::door;
            case "breached" -> SecurityIcons::shutter;
            case "mode" -> SecurityIcons::house;
            case "healthy" -> SecurityIcons::shield;
            default -> SecurityIcons::sensor;
        };
    }

    /** The pulse stepper. */
    private float drawPulse(PanelSurface surface, Rect detail, RelayRow row, Edits e,
                            RelayConfig base, boolean editable, float y, float mx, float my) {
        float rowY = head(surface, detail, y, "pulse", e);
        // The stepper counts from the pulse of any edit in flight, so the buttons are disabled at
        // the clamp limits of that value and not of the committed one.
        int current = e.base(base).pulseTicks();
        // Steps of ten ticks and one tick, down then up.
        int[] steps = {-10, -1, 1, 10};
        float bw = 22f;
        float pitch = 24f;
        // The label gets whatever width the four buttons, 24 apart, leave: a width of 200 gives
        // 200 - 96 = 104.
        float labelW = detail.w - pitch * steps.length;
        String full = tr(K + "pulse.ticks", row.pulse()) + "  .  "
                + tr(K + "pulse.seconds", seconds(row.pulse()));
        // The seconds ride along only while they fit beside the buttons.
        String foot = surface.textWidth(full, 0.6666667f) <= labelW - 4f
                ? full : tr(K + "pulse.ticks", row.pulse());

        for (int i = 0; i < steps.length; i++) {
            int delta = steps[i];
            // The two down buttons sit on the left and the two up buttons on the right: i = 2
            // lands at right - 48 + 2, and i = 3 at right - 24 + 2.
            float bx = i < 2
                    ? detail.x + i * pitch
                    : detail.right() - (steps.length - i) * pitch + 2f;
            Rect r = new Rect(bx, rowY, bw, 18f);
            // When clamping leaves the value unchanged, the button is disabled: at 200 both up
            // buttons are, and at 1 both down buttons are.
            int target = clampPulse(current + delta);
            boolean live = editable && target != current;
            SecurityTheme.button(surface, r, (delta > 0 ? "+" : "-") + Math.abs(delta), false,
                    live && hot(r, mx, my), live);
            if (live) {
                // The step is applied to the config askConfig resolves at click time, so quick
                // clicks stack: 10 with +10 sends 20, and a second +10 queues 30 on top of it.
                hit(r, () -> askConfig(row, e, "pulse", c -> c.withPulse(clampPulse(c.pulseTicks() + delta))));
            }
        }
        // The label is centred in the gap between the two button pairs.
        surface.textCenterV(foot, detail.x + pitch * 2f + labelW * 0.5f - 1f, rowY + 9f,
                -15787500, 0.6666667f);
        float fy = rowY + 21f;
        // While a pulse edit is out, the value it will set is shown under the committed value.
        if (pending(e, "pulse") && current != row.pulse()) {
            surface.textCenter("-> " + tr(K + "pulse.ticks", current), detail.centerX(),
                    fy, -12947808, 0.6666667f);
            fy += Text.lineHeight(0.6666667f) + 1f;
        }
        return fy + 12f;
    }

    private static int clampPulse(int ticks) {
        // Holds the pulse between 1 and 200 ticks.
        return Math.max(1, Math.min(200, ticks));
    }

    /** A tick count in seconds: exact, unrounded. */
    public static String seconds(int ticks) {
        // Divides by 20 ticks per second. The quotient always terminates, so the unrounded divide
        // can't throw: 30 gives 1.5, 1 gives 0.05, and 20 gives 1 once trailing zeros are
        // stripped.
        return BigDecimal.valueOf(ticks).divide(BigDecimal.valueOf(20))
                .stripTrailingZeros().toPlainString();
    }

    /** The per-relay narrowing scope. */
    private float drawScope(PanelSurface surface, Rect detail, RelayRow base, Edits e,
                            RelayCondition condition, boolean editable, float y, float mx, float my) {
        float rowY = head(surface, detail, y, "scope", e);
        // Only devices whose kind the condition accepts are offered; sensors of unknown kind are
        // left out because kindOf returns null for them.
        List<SecuritySyncPacket.Row> scoped = new ArrayList<>();
        for (SecuritySyncPacket.Row row : ctx.devices()) {
            String kind = kindOf(row);
            if (kind != null && condition.acceptsDevice(kind)) {
                scoped.add(row);
            }
        }
        // The whole-house row stands for no scope. It is current when the relay is not scoped, its
        // foot counts the devices that qualify, and it sends a null scope.
        rowY = scopeRow(surface, detail, base, e, tr(K + "scope.house"),
                tr(K + "scope.house.foot", scoped.size()),
                !base.scoped(), SecurityIcons::house, null, "scope:house", editable, rowY, mx, my);
        boolean scopedKnown = false;
        for (SecuritySyncPacket.Row row : scoped) {
            boolean chosen = base.scoped() && row.pos().equals(base.scope());
            // Records whether the committed scope matched a listed device, so that a missing one
            // can be shown below.
            scopedKnown |= chosen;
            rowY = scopeRow(surface, detail, base, e, row.name(), row.bearing(), chosen,
                    (s, x, cy, ink) -> deviceGlyph(s, row, x, cy, ink), row.pos(),
                    "scope:" + row.pos().asLong(), editable, rowY, mx, my);
        }
        // That fallback row passes false for editable, so it can't be clicked.
        if (base.scoped() && !scopedKnown) {
            // A saved scope naming a device this client does not hold is
            // kept and shown by its position, never swapped for the house.
            BlockPos s = base.scope();
            rowY = scopeRow(surface, detail, base, e, tr(K + "scope.elsewhere"),
                    s.getX() + " " + s.getY() + " " + s.getZ(), true, null, s,
                    "scope:elsewhere", false, rowY, mx, my);
        }
        // When nothing qualifies, only the house row remains, and the note explains why.
        if (scoped.isEmpty()) {
            rowY = wrapNote(surface, detail, rowY + 1f, tr(K + "scope.none"), -9996691);
        }
        return rowY + 12f - 2f;
    }

    private float scopeRow(PanelSurface surface, Rect detail, RelayRow base, Edits e, String name,
                           String value, boolean current, @Nullable SecurityIcons.Glyph glyph,
                           @Nullable BlockPos scope, String target, boolean editable, float y,
                           float mx, float my) {
        Rect r = new Rect(detail.x, y, detail.w, 14f);
        boolean hover = editable && !current && hot(r, mx, my);
        surface.card(r, 4f,
                current ? -1511434 : hover ? -985358 : -591113,
                pending(e, target) ? -12947808
                        : current ? -5651494 : -1905947);
        int ink = current ? -13871744
                : editable ? -10785950 : -3944761;
        if (glyph != null) {
            SecurityIcons.small(surface, glyph, r.x + 10f, r.centerY(), 0.6f,
                    current ? -13871744
                            : editable ? -9996691 : -3944761);
        }
        float valueW = surface.textWidth(value, 0.6666667f);
        // The name is cut to leave room for the value on the right, plus 16 of padding, and moves
        // left to 8 when the row has no glyph.
        surface.textV(Text.truncate(surface, name, r.w - 20f - valueW - 16f, 0.6666667f),
                r.x + (glyph != null ? 20f : 8f), r.centerY(), ink, 0.6666667f);
        surface.textRightV(value, r.right() - 8f, r.centerY(), current ? ink : -9996691, 0.6666667f);
        if (editable && !current) {
            // A scope click keeps the config and changes only the scope, built on any edit already
            // in flight.
            hit(r, () -> askScope(base, e, target, scope));
        }
        return y + 14f + 2f;
    }

    private static void deviceGlyph(PanelSurface surface, SecuritySyncPacket.Row row, float cx,
                                    float cy, int color) {
        // Picks the glyph by device class; sensors also pass their kind to the sensor glyph.
        switch (row.classOf()) {
            case DOOR -> SecurityIcons.door(surface, cx, cy, color);
            case SENSOR -> SecurityIcons.sensor(surface, cx, cy, color, row.sensorKindOf());
            case LOCKER -> SecurityIcons.locker(surface, cx, cy, color);
            case SHUTTER -> SecurityIcons.shutter(surface, cx, cy, color);
            case REPELLER -> SecurityIcons.repeller(surface, cx, cy, color);
            case RELAY -> SecurityIcons.relay(surface, cx, cy, color);
            case COIL -> SecurityIcons.coil(surface, cx, cy, color);
        }
    }

    /** The device-kind token a row scopes to, or null for a sensor of unknown kind. */
    @Nullable
    static String kindOf(SecuritySyncPacket.Row row) {
        // The switch covers every device class and returns a fixed token for each, except sensors,
        // which need a known sensor kind.
        return switch (row.classOf()) {
            case DOOR -> "door";
            case SENSOR -> {
                SensorKind kind = row.sensorKindOf();
                yield kind == null ? null : SecurityKinds.sensor(kind);
            }
            case LOCKER -> "locker";
            case SHUTTER -> "shutter";
            case REPELLER -> "repeller";
            case RELAY -> "relay";
            case COIL -> "coil";
        };
    }

    // ----- retire -----------------------------------------------------

    private float drawRetire(PanelSurface surface, Rect detail, RelayRow row, float y,
                             float mx, float my) {
        SecurityTheme.head(surface, detail.x, y, tr(K + "head.retire"));
        y += Text.lineHeight(0.6666667f) + 4f;
        boolean mayEdit = ctx.mayEditDevices();
        // While held, only the owner may retire the relay.
        boolean foreign = row.pending() && !ctx.isOwner();
        boolean usable = mayEdit && !foreign;
        // Retiring takes two clicks: the first arms this position, and the button then shows the
        // confirm text.
        boolean sure = armedFor("retire", row.pos());
        Rect retire = new Rect(detail.x, y, detail.w, 18f);
        danger(surface, retire, tr(sure ? K + "retire.confirm" : K + "retire"), sure,
                usable && hot(retire, mx, my), usable);
        if (usable) {
            hit(retire, () -> {
                // The armed state is read again when the click lands, so the first click only
                // arms, and the second disarms and sends action 4.
                if (armedFor("retire", row.pos())) {
                    disarm();
                    ctx.relayAction(row.pos(), SecurityRelayActionPacket.RETIRE);
                } else {
                    arm("retire", row.pos());
                }
            });
        }
        return wrapNote(surface, detail, y + 22f,
                tr(foreign && mayEdit ? K + "retire.why.held" : K + "retire.line"),
                -9996691) + 12f;
    }

    // ----- config edits -----------------------------------------------

    /**
     * Apply one change to the config a new choice builds on, fix up what
     * the resulting condition no longer allows, and send it.
     */
    private void askConfig(RelayRow row, Edits e, String target,
                           UnaryOperator<RelayConfig> change) {
        // The change applies to the latest config asked for, whether queued, sent or committed, so
        // successive clicks build on each other instead of undoing one another.
        RelayConfig config = change.apply(e.base(configOf(row)));
        // The scope is taken from the same edit as the config, so the two stay consistent.
        BlockPos scope = e.baseScope(row.scoped() ? row.scope() : null);
        RelayCondition condition = config.condition();
        if (condition != null && !condition.offers(config.behavior())) {
            // A condition the current answer cannot be asked with drags the
            // answer along with it.
            RelayBehavior chosen = null;
            // The first behavior in RelayBehavior.all() order that the condition offers replaces
            // the current one; if none is offered, the behavior stays as it was.
            for (RelayBehavior b : RelayBehavior.all()) {
                if (condition.offers(b)) {
                    chosen = b;
                    break;
                }
            }
            if (chosen != null) {
                config = config.withBehavior(chosen);
            }
        }
        // A condition that needs a mode but has no known mode gets AWAY.
        if (condition != null && condition.needsMode() && SecurityMode.byKey(config.mode()) == null) {
            config = config.withMode(SecurityMode.AWAY.key());
        }
        // The scope is dropped to whole-house when the condition is unknown, can't be narrowed, or
        // no longer accepts the scoped device's kind.
        if (scope != null && (condition == null || !condition.narrowable() || !scopeStillFits(condition, scope))) {
            scope = null;
        }
        // The edit is sent against the revision the row shows now; Edits uses it to tell an echo
        // apart from an answer.
        e.ask(row.revision(), config, scope, target, sender(row.pos()));
    }

    private void askScope(RelayRow row, Edits e, String target, @Nullable BlockPos scope) {
        // Only the scope changes; the config is whichever one the in-flight edit already holds.
        e.ask(row.revision(), e.base(configOf(row)), scope, target, sender(row.pos()));
    }

    /** Whether the scoped device still suits the condition; an unknown device is kept. */
    private boolean scopeStillFits(RelayCondition condition, BlockPos scope) {
        SecuritySyncPacket.Row row = ctx.device(scope);
        String kind = row == null ? null : kindOf(row);
        // A device this client has no row for is kept; a known device must have a kind the
        // condition accepts.
        return row == null || (kind != null && condition.acceptsDevice(kind));
    }

    // ----- statics ----------------------------------------------------

    /** The committed config as the row reports it. */
    static RelayConfig configOf(RelayRow row) {
        // Unknown behavior keys fall back to FOLLOW, and a pulse of zero or less to 10, so a
        // config built from a row is always complete; the last argument is null.
        RelayBehavior behavior = RelayBehavior.byKey(row.behavior());
        return new RelayConfig(row.condition(),
                behavior == null ? RelayBehavior.FOLLOW : behavior,
                row.pulse() <= 0 ? 10 : row.pulse(), row.mode(), null);
    }

    /** The condition's label, or the unsupported label when this client does not know it. */
    public static String conditionName(String id) {
        // An unknown id shows the unsupported label rather than the raw id.
        RelayCondition condition = RelayConditions.byId(id);
        return tr("relay.create_stats.condition."
                + (condition == null ? "unsupported" : condition.langKey()));
    }

    public static String behaviorName(String key) {
        // Unlike conditionName, an unknown behavior key is shown as the raw key.
        RelayBehavior behavior = RelayBehavior.byKey(key);
        return behavior == null ? key : tr("relay.create_stats.behavior." + behavior.key());
    }

    /**
     * At 20 ticks per second, 1200 ticks is a minute and 72000 an hour. Values are truncated: 2500
     * ticks shows 2 minutes, and anything under 20 shows the now text.
     */
    static String ago(int ticks) {
        if (ticks < 0) {
            return tr(K + "last.never");
        }
        if (ticks < 20) {
            return tr(K + "last.now");
        }
        if (ticks < 1200) {
            return tr(K + "last.seconds", ticks / 20);
        }
        if (ticks < 72000) {
            return tr(K + "last.minutes", ticks / 1200);
        }
        return tr(K + "last.hours", ticks / 72000);
    }

    private static float wrapNote(PanelSurface surface, Rect detail, float y,
                                  String text, int color) {
        // Returns the y below the last line, which lets callers chain notes and sections.
        for (String line : Text.wrap(surface, text, detail.w, 0.6666667f)) {
            surface.text(line, detail.x, y, color, 0.6666667f);
            y += Text.lineHeight(0.6666667f) + 1f;
        }
        return y;
    }

    /**
     * One relay's config edit in flight.
     *
     * <p>One edit is out at a time; a click that lands while one is out
     * queues as the latest and is sent once a sync answers the first. A
     * sync with the sent revision is waited out briefly, and an edit with
     * no answer at all is given up after a while.
     */
    public static final class Edits {

        /** Seconds a sync at the sent revision is waited out before it counts as the answer. */
        private static final float ANSWER_SECONDS = 2f;

        /** Seconds after which the edit is taken as lost. */
        private static final float GIVE_UP_SECONDS = 4f;

        /**
         * State of the request that is out, kept until a sync answers it or it times out.
         */
        private boolean sent;
        private RelayConfig sentConfig;
        private BlockPos sentScope;
        private long sentRevision;
        private float sentAge;
        /**
         * Counts the syncs seen since sending; it caps how many same-revision echoes are ignored.
         */
        private int sentSyncs;

        /**
         * Only the latest click queued while a request is out is kept; each new ask overwrites it.
         * queued is only set while sent is true.
         */
        private boolean queued;
        private RelayConfig queuedConfig;
        private BlockPos queuedScope;

        /**
         * Stays set until the edit resolves or times out, so the section heads and cell outlines
         * can show what is being sent.
         */
        private String asked;

        public boolean busy() {
            return sent || queued;
        }

        /** The target key of the latest asked edit, or null. */
        @Nullable
        public String asked() {
            return asked;
        }

        /** The config a new choice builds on: the queued or sent one, else the committed one. */
        public RelayConfig base(RelayConfig committed) {
            // Queued wins over sent, so a click made while both are present builds on the newest
            // choice.
            return queued ? queuedConfig : sent ? sentConfig : committed;
        }

        @Nullable
        public BlockPos baseScope(@Nullable BlockPos committed) {
            return queued ? queuedScope : sent ? sentScope : committed;
        }

        public void ask(long revision, RelayConfig config, @Nullable BlockPos scope,
                        String target, Sender sender) {
            // asked is updated even when the edit is only queued, so the outline moves to the
            // newest clicked cell at once.
            asked = target;
            if (sent) {
                queued = true;
                queuedConfig = config;
                queuedScope = scope;
                return;
            }
            send(config, scope, revision, sender);
        }

        private void send(RelayConfig config, @Nullable BlockPos scope, long revision, Sender sender) {
            sent = true;
            sentConfig = config;
            sentScope = scope;
            sentRevision = revision;
            // The timeout and echo count restart for each request sent, including a queued one
            // sent from onSync.
            sentAge = 0f;
            sentSyncs = 0;
            sender.send(config, scope, revision);
        }

        /**
         * A fresh line for this relay arrived, with the settings it shows.
         * See the class doc for what ends the wait.
         */
        public void onSync(long revision, RelayConfig config, @Nullable BlockPos scope,
                            Sender sender) {
            // Syncs arriving when nothing is out are ignored.
            if (!sent) {
                return;
            }
            sentSyncs++;
            // Only the first sync at the sent revision, and only within 2 s of sending, is treated
            // as an echo. Example: sent at revision 5, a revision 5 sync after 0.5 s is ignored,
            // and the next sync resolves the edit even if it is still at 5. A different revision
            // resolves it at once.
            boolean echo = revision == sentRevision
                    && sentSyncs < 2 && sentAge < ANSWER_SECONDS;
            if (echo) {
                return;
            }
            sent = false;
            boolean wasQueued = queued;
            queued = false;
            // A queued edit goes out only if it differs from what the sync now shows, and it is
            // sent with the sync's revision; otherwise the edit is finished and asked is cleared.
            if (wasQueued && !same(queuedConfig, queuedScope, config, scope)) {
                // A fresher choice queued behind the edit that just
                // resolved goes out now.
                send(queuedConfig, queuedScope, revision, sender);
            } else {
                asked = null;
            }
        }

        public void update(float frameSeconds) {
            // Age counts up only while a request is out; past 4 s both the sent and queued edits
            // are dropped with no further send, and the next sync redraws the committed settings.
            if (sent && (sentAge += frameSeconds) > GIVE_UP_SECONDS) {
                sent = false;
                queued = false;
                asked = null;
            }
        }

        private static boolean same(RelayConfig a, @Nullable BlockPos sa,
                                    RelayConfig b, @Nullable BlockPos sb) {
            // Compares field by field: condition id, behavior, pulse, mode, and a null-safe scope
            // match.
            return a.conditionId().equals(b.conditionId())
                    && a.behavior() == b.behavior()
                    && a.pulseTicks() == b.pulseTicks()
                    && a.mode().equals(b.mode())
                    && (sa == null ? sb == null : sa.equals(sb));
        }

        /**
         * Implemented by RelaysView.sender, which passes the edit to ctx.configureRelay for the
         * captured position.
         */
        @FunctionalInterface
        public interface Sender {

            void send(RelayConfig config, @Nullable BlockPos scope, long revision);
        }
    }
}

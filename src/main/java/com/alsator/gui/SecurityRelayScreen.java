/*
 * Shows one relay's last synced state on a fixed-size plate and turns clicks into packets for the
 * server. The screen is built from a sync packet, and each pushed packet arrives through accept(),
 * which swaps the view and lets the pending-edit tracker reconcile against the new revision.
 * tick() advances the counters, eases the held flag and polls every ten ticks. render() and
 * mouseClicked() both resolve the mouse through hits(), whose boxes must mirror the layout drawn
 * by drawSettings and drawCandidate. Setting changes pass through ask(), which repairs the
 * requested config before handing it to the edit tracker. Other actions are sent directly as
 * numbered operations.
 */
package com.alsator.gui;

import com.alsator.client.LocalGuiDensity;
import com.alsator.gui.meter.plate.GlassFont;
import com.alsator.gui.meter.plate.PlateGeometry;
import com.alsator.gui.meter.plate.PlateInk;
import com.alsator.gui.meter.plate.RatingPlate;
import com.alsator.gui.security.RelaysView;
import com.alsator.network.SecurityRelayActionPacket;
import com.alsator.network.SecurityRelaySyncPacket;
import com.alsator.security.SecurityMode;
import com.alsator.security.Truth;
import com.alsator.security.relay.RelayBehavior;
import com.alsator.security.relay.RelayCondition;
import com.alsator.security.relay.RelayConditions;
import com.alsator.security.relay.RelayConfig;
import com.alsator.security.relay.RelayContact;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.UnaryOperator;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * The Security Relay screen: a plate with the contact and output lamps, a status window, the held flag with its reset
 * button, and the keys for condition, behavior, pulse length and mode.
 *
 * The server pushes syncs; the screen also polls every {@link #POLL_TICKS} ticks and only renders what it was sent.
 */
@OnlyIn(value = Dist.CLIENT)
public class SecurityRelayScreen extends Screen implements LocalGuiDensity {

    /** Server poll cadence in ticks. */
    private static final int POLL_TICKS = 10;
    /** The fullscreen scrim behind the case. */
    private static final int SCRIM = 0xB8000000;

    /**
     * Prefix for this screen's translation keys; every tr() lookup below appends its own suffix to
     * it.
     */
    private static final String K = "gui.create_stats.security_relay.";

    // ---------------------------------------------------------- the case

    private static final int PW = 312;
    /**
     * The case size in GUI pixels. init() centres it, and every box and drawing call between the
     * push and pop in render() is relative to its top-left corner.
     */
    private static final int PH = 220;

    // the header: title, house line, lamps
    private static final int TITLE_Y = 8;
    private static final int HOUSE_Y = 20;
    private static final int LAMP_Y = 33;
    private static final int LENS = 13;          // the contact lamp's left edge

    // ---------------------------------------------------------- the window
    private static final int WIN_X = 12;
    /**
     * The four glass text lines are drawn at offsets 6, 16, 26 and 36, so they all fit inside this
     * 48-pixel height.
     */
    private static final int WIN_Y = 56;
    private static final int WIN_W = 226;
    private static final int WIN_H = 48;

    // the side column: the flag and the reset button stacked
    private static final int FLAG_X = 278;
    /**
     * drawFlag lets the flag drop through FLAG_H - 2 = 11 rows inside this window.
     */
    private static final int FLAG_Y = 58;
    private static final int FLAG_W = 20;
    private static final int FLAG_H = 13;

    private static final int RESET_X = 278;
    /**
     * RESET_X matches FLAG_X, which stacks the button under the flag. The button is drawn as a
     * RESET_D circle, and its hit box adds one pixel on each side.
     */
    private static final int RESET_Y = 80;
    private static final int RESET_D = 20;

    // ---------------------------------------------------------- the keys

    // group titles sit on the plate; the keys step beneath them
    private static final int RULE_Y = 110;
    /**
     * The first five conditions fill the left column and the rest fill the right one, one row
     * every COND_PITCH pixels. For example, index 6 lands at x 118, y 125 + 1*10 = 135.
     */
    private static final int[] COND_X = {14, 118};
    private static final int COND_Y = 125;
    private static final int COND_PITCH = 10;
    private static final int COND_W = 102;
    /**
     * The behavior keys stack at x 226, 14 pixels apart. With 12-pixel keys this leaves a 2-pixel
     * gap between them.
     */
    private static final int KEY_X = 226;
    private static final int KEY_W = 74;
    private static final int KEY_Y = 124;
    private static final int KEY_H = 12;
    private static final int KEY_PITCH = 14;
    /**
     * These rows hold the text baseline; the keys on these rows are drawn and hit-tested 2 pixels
     * above it.
     */
    private static final int PULSE_Y = 181;
    private static final int MODE_Y = 197;
    /**
     * The accept key is KEY_H + 4 = 16 pixels tall, both in hits() and in drawCandidate.
     */
    private static final int ACCEPT_Y = 176; // the acceptance key's own top

    /** Pulse step keys: x, width, step in ticks. */
    private static final int[][] PULSE_KEYS = {{50, 20, -10}, {72, 14, -1}, {174, 14, 1}, {190, 20, 10}};
    /**
     * The atlas size, passed to every blit from RatingPlate.ATLAS so that pixel rectangles map to
     * the correct UVs.
     */
    private static final int ATLAS_W = 128;
    private static final int ATLAS_H = 64;
    /**
     * Sprite rectangles in the atlas, each given as {u, v, width, height}.
     */
    private static final int[] SCREW = {0, 0, 5, 5};
    private static final int[] JEWEL_OFF = {8, 0, 5, 5};
    private static final int[] JEWEL_GREEN = {14, 0, 5, 5};
    private static final int[] JEWEL_AMBER = {20, 0, 5, 5};
    /**
     * These 22x16 key faces are stretched by key(), which keeps a 2-pixel border and tiles the
     * 18x12 middle.
     */
    private static final int[] KEY_UP = {0, 24, 22, 16};
    private static final int[] KEY_DOWN = {24, 24, 22, 16};
    private static final int[] KEY_HOVER = {48, 24, 22, 16};

    // inactive keys, and the key ink in its live and dimmed forms
    private static final int BLANK_FLOOR = 0xFF9BA1A6;
    private static final int BLANK_INK = 0xFF7D848A;
    private static final int BLANK_LIT = 0xFFB4BABE;
    /**
     * keyWord uses the dim ink when the keys are not editable and the key is not the selected one.
     */
    private static final int BRASS_INK = 0xFF4A3510;
    private static final int BRASS_INK_DIM = 0xFF7A6440;
    /** The unlit flag window's floor. */
    private static final int FLAG_FLOOR = 0xFF1D2124;

    /** Engraving ink, full and soft. */
    private static final int INK = 0xFF2B3035;
    /**
     * Soft ink marks unselected condition labels, the heads of inactive key groups and the status
     * line.
     */
    private static final int INK_SOFT = 0xFF4F565C;

    // ---------------------------------------------------------- state

    private SecurityRelaySyncPacket view;
    /**
     * Counts up to POLL_TICKS and goes back to zero at each poll, independent of when pushes
     * arrive.
     */
    private int sincePoll;
    /** Ticks since the last sync landed - lets timers advance between polls. */
    private int sinceSync;
    /**
     * Drives the contact lamp's blink and pulse patterns in contactLit().
     */
    private int ticks;
    /** Ticks since the reset button was last pressed - it shows pressed for a few ticks. */
    private int resetPressAge = 99;

    /** The held flag's drop, eased toward the server's pending state. */
    private float flagT;

    /** Pending edits: optimistic state, settling and sending. */
    private final RelaysView.Edits edits = new RelaysView.Edits();

    // ---------------------------------------------------------- centring

    private int px, py;

    // ---------------------------------------------------------- the plate

    private RatingPlate plate;
    /** Fixed wear pixels along the plate's edges, as x/y pairs. */
    private int[] wear = new int[0];

    public SecurityRelayScreen(SecurityRelaySyncPacket view) {
        super(Component.translatable("block.create_stats.security_relay"));
        this.view = view;
        // Starting at the target value means a relay that is already held opens with its flag
        // fully down instead of animating in.
        this.flagT = view.pending() ? 1f : 0f;
    }

    /**
     * The relay's position, taken from the current snapshot. The action packets use it in both of
     * their position arguments.
     */
    public BlockPos pos() { return view.pos(); }

    @Override
    public int maxEffectiveGuiScale() { return Integer.MAX_VALUE; }

    /** Swap in a pushed state and let the pending edits reconcile against its revision. */
    public void accept(SecurityRelaySyncPacket view) {
        // The view is swapped first so that anything sendConfig reads through pos() sees the new
        // snapshot. Zeroing sinceSync restarts the local advance of pulseLeft and sinceTrigger
        // from the fresh values.
        this.view = view;
        this.sinceSync = 0;
        // The tracker is given the new revision, the config and scope rebuilt from the packet, and
        // sendConfig as the way to send anything it decides to resend.
        edits.onSync(view.revision(), configOf(view), scopeOf(view), this::sendConfig);
    }

    @Override
    protected void init() {
        // Integer division floors any odd leftover; a width of 854 gives px = (854 - 312) / 2 =
        // 271.
        this.px = (this.width - PW) / 2;
        this.py = (this.height - PH) / 2;
        // The plate is rebuilt with the current screen size each time init runs, and the wear
        // pixels are recomputed the same way.
        this.plate = new RatingPlate(this.font, PlateGeometry.of(this.width, this.height), List.of());
        GlassFont.ensure();
        // wear: noise-picked pixels along the top, bottom and left edges, stable between openings
        List<Integer> w = new ArrayList<>();
        // vnoise is deterministic, so the same edge pixels are picked every time. Different salts
        // and thresholds give the top row at y 4 about 28% coverage, the bottom row at y 215 about
        // 22% and the left column at x 4 about 24%.
        for (int x = 4; x < PW - 4; x++) {
            if (vnoise(x, 4, 13) < 0.28f) { w.add(x); w.add(4); }       // along the top
            if (vnoise(x, PH - 5, 17) < 0.22f) { w.add(x); w.add(PH - 5); } // along the bottom
        }
        for (int y = 5; y < PH - 5; y++) {
            if (vnoise(4, y, 19) < 0.24f) { w.add(4); w.add(y); }       // down the left edge
        }
        // The pixels are stored as a flat array of x, y pairs, which drawPlate reads two entries
        // at a time.
        this.wear = w.stream().mapToInt(Integer::intValue).toArray();
    }

    // ---------------------------------------------------------- the heartbeat

    @Override
    public void tick() {
        super.tick();
        this.ticks++;
        this.sinceSync++;
        this.resetPressAge++;
        // The edit tracker is advanced once per tick, before render reads busy() or asked() from
        // it.
        edits.update(0.05f);

        // flag: drops with growing speed while pending, lifts quickly once cleared
        float tgt = view.pending() ? 1f : 0f;
        // Dropping speeds up as it goes: from 0 the value runs 0.2, then 0.2 + 0.2 + 0.06 = 0.46,
        // then 0.798, then it is clamped to 1, so the drop takes four ticks. Lifting removes 0.5
        // per tick and takes two ticks.
        if (tgt > this.flagT) this.flagT = Math.min(1f, this.flagT + 0.2f + this.flagT * 0.3f);
        else if (tgt < this.flagT) this.flagT = Math.max(0f, this.flagT - 0.5f);

        // The poll fires every ten ticks whether or not pushes arrive, so the view refreshes even
        // if a push is lost.
        if (++sincePoll >= POLL_TICKS) {
            sincePoll = 0;
            send(SecurityRelayActionPacket.REFRESH); // poll
        }
    }

    /**
     * Keeps the game running behind the screen, so tick() and the timers in the window keep
     * advancing.
     */
    @Override
    public boolean isPauseScreen() { return false; }

    /** Draws nothing; the scrim is drawn in {@link #render}. */
    @Override
    public void renderBackground(net.minecraft.client.gui.GuiGraphics graphics, int mx, int my, float partialTick) { }

    // ---------------------------------------------------------- the snapshot, accessors, and the packets to the server

    private RelayContact contact() { return RelayContact.byOrdinal(view.contact()); }

    /**
     * Every caller below checks for null before using the condition.
     */
    @Nullable
    private RelayCondition condition() { return RelayConditions.byId(view.condition()); }

    /** Edits need edit rights, a linked contact and no held latch. */
    private boolean editable() {
        // All three must hold: edit rights, a LINKED contact and no held latch. ask() does nothing
        // unless they do.
        SecurityRelaySyncPacket v = view;
        return v.mayEdit() && contact() == RelayContact.LINKED && !v.pending();
    }

    /** The stamp key saying why the keys are quiet, or null when they aren't. */
    @Nullable
    private String stampKey() {
        SecurityRelaySyncPacket v = view;
        // The order sets priority: an edit in flight beats read-only, which beats held, which
        // beats missing contact. Unlike editable(), this also reports the busy state.
        if (edits.busy()) return K + "stamp.sending";
        if (!v.mayEdit()) return K + "stamp.read_only";
        if (v.pending()) return K + "stamp.held";
        return contact() != RelayContact.LINKED ? K + "stamp.no_contact" : null;
    }

    /** The tooltip line for a key that can't be changed right now. */
    private String lockedTip() {
        SecurityRelaySyncPacket v = view;
        // This runs only when editable() is false. So if edit rights exist and nothing is held,
        // the contact must not be LINKED, and the tip is keyed by the contact state's lower-case
        // name.
        if (!v.mayEdit()) return tr(K + "tip.read_only");
        if (v.pending()) return tr(K + "tip.held");
        return tr(K + "tip.contact." + contact().name().toLowerCase(Locale.ROOT));
    }

    // ---------------------------------------------------------- config from the snapshot

    /** The house's name, or the unnamed placeholder. */
    private String houseName() {
        // An empty house name shows the unnamed placeholder; otherwise the name fills the house
        // key's argument.
        return view.house().isEmpty() ? tr("gui.create_stats.security.house_unnamed")
                : tr("gui.create_stats.security.house", view.house());
    }

    /** The device scope the relay watches, or null when it watches the whole house. */
    @Nullable
    private static BlockPos scopeOf(SecurityRelaySyncPacket v) {
        return v.scoped() ? v.scope() : null;
    }

    /**
     * The snapshot is turned into a config with defaults: an unknown behavior key becomes FOLLOW,
     * a pulse of zero or less becomes 10 ticks, and an empty mode becomes AWAY's key.
     */
    private static RelayConfig configOf(SecurityRelaySyncPacket v) {
        RelayBehavior b = RelayBehavior.byKey(v.behavior());
        return new RelayConfig(v.condition(), b == null ? RelayBehavior.FOLLOW : b, v.pulse() <= 0 ? 10 : v.pulse(),
                v.mode().isEmpty() ? SecurityMode.AWAY.key() : v.mode(), null);
    }

    /**
     * A bare numbered operation aimed at this relay. Polling, reset and accept all go through
     * here.
     */
    private void send(int op) {
        PacketDistributor.sendToServer(SecurityRelayActionPacket.simple(pos(), false, pos(), op), new CustomPacketPayload[0]);
    }

    /**
     * The revision that the edit was based on travels with it, together with the scope, which is
     * null when the whole house is watched.
     */
    private void sendConfig(RelayConfig config, @Nullable BlockPos scope, long revision) {
        PacketDistributor.sendToServer(SecurityRelayActionPacket.configure(pos(), false, pos(), config, scope, revision),
                new CustomPacketPayload[0]);
    }

    /**
     * One edit, applied on top of any pending edit and handed to the edit arbiter. The result is kept valid: a behavior
     * the condition doesn't offer is swapped for the first one it does, and a condition that needs a mode falls back to
     * AWAY when the mode is unknown. The device scope is kept only while the condition stays the same.
     */
    private void ask(String slot, UnaryOperator<RelayConfig> edit) {
        // Edits are ignored outright when the keys are locked, so nothing is sent or tracked.
        if (!editable()) return;
        // The base already includes any edit still pending, so consecutive clicks build on each
        // other instead of on the stale snapshot.
        RelayConfig base = edits.base(configOf(view));
        RelayConfig next = edit.apply(base);
        // Switching to another condition drops the scope to null, which means the whole house; the
        // scope is kept only when the condition stays the same.
        BlockPos scope = next.conditionId().equals(base.conditionId()) ? edits.baseScope(scopeOf(view)) : null;
        RelayCondition c = next.condition();
        // Behaviors are scanned in RelayBehavior.all() order and the first one offered wins. If
        // none is offered, the behavior is left as it was.
        if (c != null && !c.offers(next.behavior())) {
            for (RelayBehavior b : RelayBehavior.all()) {
                if (c.offers(b)) {
                    next = next.withBehavior(b);
                    break;
                }
            }
        }
        // An unknown mode key, including an empty one, is replaced with AWAY, but only when the
        // new condition needs a mode.
        if (c != null && c.needsMode() && SecurityMode.byKey(next.mode()) == null) {
            next = next.withMode(SecurityMode.AWAY.key());
        }
        // The slot tag is what asked() later compares against to light the key whose edit is in
        // flight.
        edits.ask(view.revision(), next, scope, slot, this::sendConfig);
    }

    // ---------------------------------------------------------- hit testing

    private record Hit(String kind, int x, int y, int w, int h, @Nullable RelayCondition cond,
                       @Nullable RelayBehavior behavior, int step, @Nullable SecurityMode mode) {
        /**
         * The bounds are half-open: a box at x 12 with width 70 covers columns 12 through 81.
         */
        boolean contains(int mx, int my) { return mx >= x && mx < x + w && my >= y && my < y + h; }
    }

    /**
     * A plain region that carries no condition, behavior, step or mode.
     */
    private static Hit part(String kind, int x, int y, int w, int h) {
        return new Hit(kind, x, y, w, h, null, null, 0, null);
    }

    /**
     * Order matters: at() scans from the end, so boxes added later win where two boxes overlap.
     */
    private List<Hit> hits() {
        List<Hit> out = new ArrayList<>();
        // The contact box covers x 12 to 81 and y 32 to 51. The output box is placed the same way
        // from the right edge, starting at x 230.
        out.add(part("contact", 12, HOUSE_Y + 12, 70, 20)); // the contact lamp and word
        out.add(part("output", PW - 12 - 70, HOUSE_Y + 12, 70, 20));   // the output lamp and number
        out.add(part("window", WIN_X, WIN_Y, WIN_W, WIN_H));
        out.add(part("flag", FLAG_X, FLAG_Y, FLAG_W, FLAG_H));
        // With the slop, the reset box covers x 277 to 298 and y 79 to 100.
        out.add(part("reset", FLAG_X - 1, RESET_Y - 1, RESET_D + 2, RESET_D + 2)); // one pixel of slop around the button

        RelayContact contact = contact();
        // Candidate and unbound relays show no setting keys, matching drawSettings, which hands
        // these states to drawCandidate.
        if (contact == RelayContact.CANDIDATE || contact == RelayContact.UNBOUND) {
            // only a candidate relay offers the accept key, and only to someone who may edit
            if (contact == RelayContact.CANDIDATE && view.mayEdit()) {
                int aw = acceptWidth();
                // The key is centred: a 40-pixel legend gives aw = 56 and x = (312 - 56) / 2 =
                // 128.
                out.add(part("accept", (PW - aw) / 2, ACCEPT_Y, aw, KEY_H + 4));
            }
            return out;
        }
        List<RelayCondition> conds = RelayConditions.all();
        for (int i = 0; i < conds.size(); i++) {
            // This uses the same column and row formula as drawSettings. The box starts 1 pixel
            // left of and 2 pixels above the label, so it covers both the jewel and the text.
            int cx = COND_X[i < 5 ? 0 : 1], cy = COND_Y + (i < 5 ? i : i - 5) * COND_PITCH;
            out.add(new Hit("cond", cx - 1, cy - 2, COND_W, COND_PITCH, conds.get(i), null, 0, null));
        }
        RelayBehavior[] behaviors = RelayBehavior.all();
        for (int i = 0; i < behaviors.length; i++) {
            out.add(new Hit("beh", KEY_X, KEY_Y + i * KEY_PITCH, KEY_W, KEY_H, null, behaviors[i], 0, null));
        }
        for (int[] p : PULSE_KEYS) {
            // Each pulse key takes its x, width and step from PULSE_KEYS, so the click handler
            // reads the step straight from the hit.
            out.add(new Hit("pulse", p[0], PULSE_Y - 2, p[1], KEY_H, null, null, p[2], null));
        }
        SecurityMode[] modes = SecurityMode.all();
        for (int i = 0; i < modes.length; i++) {
            // The mode keys are 38 pixels wide and placed 40 apart, at x 50, 90, 130 and onward.
            out.add(new Hit("mode", 50 + i * 40, MODE_Y - 2, 38, KEY_H, null, null, 0, modes[i]));
        }
        return out;
    }

    @Nullable
    private Hit at(double mx, double my) {
        // Screen coordinates are floored and shifted by the case origin, so they compare directly
        // with the plate-relative boxes.
        int rx = (int) Math.floor(mx) - px, ry = (int) Math.floor(my) - py;
        List<Hit> hits = hits();
        // Scanning backwards makes later boxes win where boxes overlap.
        for (int i = hits.size() - 1; i >= 0; i--) {
            if (hits.get(i).contains(rx, ry)) return hits.get(i);
        }
        return null;
    }

    /** The acceptance key's width, fitted to its upper-case legend. */
    private int acceptWidth() {
        // Both hits() and drawCandidate use this width, so the clickable box matches the drawn key
        // exactly.
        return this.font.width(tr(K + "accept").toUpperCase(Locale.ROOT)) + 16;
    }

    // ---------------------------------------------------------- input

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Only the left button is handled here; other buttons go to the default handling.
        if (button != 0) return super.mouseClicked(mx, my, button);
        Hit hit = at(mx, my);
        if (hit == null) return super.mouseClicked(mx, my, button);
        // The snapshot is captured once, so every "already selected" check compares against the
        // synced state rather than against pending edits.
        SecurityRelaySyncPacket v = view;
        switch (hit.kind()) {
            case "reset" -> {
                // The cap shows pressed for six ticks from the click, whatever the server answers.
                // Reset and accept go straight out without the editable() gate that ask() applies.
                this.resetPressAge = 0;
                send(SecurityRelayActionPacket.RESET); // reset
            }
            case "accept" -> send(SecurityRelayActionPacket.ACCEPT); // accept the house
            case "cond" -> {
                // Clicking the condition that is already synced sends nothing.
                if (hit.cond() != null && !hit.cond().id().equals(v.condition())) {
                    ask("cond:" + hit.cond().id(), c -> c.withCondition(hit.cond().id()));
                }
            }
            case "beh" -> {
                // only behaviors the current condition offers can be chosen
                RelayCondition cond = condition();
                // With no known condition, nothing can be chosen here, and a behavior the
                // condition does not offer is ignored even though its blank key still has a box.
                if (cond != null && cond.offers(hit.behavior()) && !hit.behavior().key().equals(v.behavior())) {
                    ask("beh:" + hit.behavior().key(), c -> c.withBehavior(hit.behavior()));
                }
            }
            case "pulse" -> {
                if (RelayBehavior.PULSE.key().equals(v.behavior())) {
                    // The step is applied to the base, which includes pending edits, and the
                    // result is clamped to 1 through 200. For example, 5 - 10 becomes 1 and 195 +
                    // 10 becomes 200.
                    ask("pulse", c -> c.withPulse(Math.max(1, Math.min(200, c.pulseTicks() + hit.step()))));
                }
            }
            case "mode" -> {
                RelayCondition cond = condition();
                // Mode clicks count only when the current condition needs a mode and the mode
                // differs from the synced one.
                if (cond != null && cond.needsMode() && !hit.mode().key().equals(v.mode())) {
                    ask("mode:" + hit.mode().key(), c -> c.withMode(hit.mode().key()));
                }
            }
            // The contact, output, window and flag boxes exist only for tooltips, so clicks on
            // them fall through.
            default -> {
                return super.mouseClicked(mx, my, button);
            }
        }
        // Every handled key consumes the click, even when its guard sent nothing.
        return true;
    }

    // ---------------------------------------------------------- rendering

    @Override
    public void render(net.minecraft.client.gui.GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // renderBackground draws nothing, so the scrim filled here after super.render is what
        // darkens the world.
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.fill(0, 0, this.width, this.height, SCRIM);

        // The hit is found once per frame and used both for the hover looks inside the translated
        // block and for the tooltip after it.
        Hit hit = at(mouseX, mouseY);

        var mp = graphics.pose();
        mp.pushPose();
        // Everything up to popPose is drawn in plate coordinates.
        mp.translate(px, py, 0);

        drawPlate(graphics);
        drawHeader(graphics);
        drawLamps(graphics);
        drawWindow(graphics);
        drawFlag(graphics);
        // The button shows pressed while resetPressAge is under 6 and lighter on hover.
        drawResetButton(graphics, resetPressAge < 6, hit != null && "reset".equals(hit.kind()));
        // the legends left of the flag and the reset button
        plate.engraveRight(graphics, tr(K + "legend.held"), FLAG_X - 4, FLAG_Y + 3, INK);
        // The legends are right-aligned 4 pixels left of the side column.
        plate.engraveRight(graphics, tr(K + "legend.reset"), FLAG_X - 4, RESET_Y + 6, INK);
        drawSettings(graphics, hit);

        mp.popPose();

        // The tooltip is drawn after popPose, so it uses the untranslated mouse position and lies
        // over the plate.
        if (hit != null) {
            List<net.minecraft.util.FormattedCharSequence> tip = tipFor(hit);
            if (!tip.isEmpty()) graphics.renderTooltip(this.font, tip, mouseX, mouseY);
        }
    }

    // ---------------------------------------------------------- the plate: frame, bevel, texture, wear, screws

    private void drawPlate(net.minecraft.client.gui.GuiGraphics graphics) {
        // Layers, outermost first: a 1-pixel dark frame, the body colour, the light top and left
        // bevel lines, then the dark bottom and right ones.
        graphics.fill(0, 0, PW, PH, 0xFF0B0D0F);
        graphics.fill(1, 1, PW - 1, PH - 1, 0xFF363C42);
        // the bevelled edges: light top and left, dark bottom and right
        graphics.fill(1, 1, PW - 1, 2, 0xFF4E565D);
        graphics.fill(1, 1, 2, PH - 1, 0xFF4E565D);
        graphics.fill(1, PH - 2, PW - 1, PH - 1, 0xFF202428);
        graphics.fill(PW - 2, 1, PW - 1, PH - 1, 0xFF202428);

        // The texture fills the 306x214 area inset 3 pixels, taken from the top-left of a 352x220
        // image.
        graphics.blit(RatingPlate.PLATE_TEXTURE, 3, 3, 0, 0, PW - 6, PH - 6, 352, 220);

        // the texture's inner edge highlight and shadow, then the wear pixels

        graphics.drawManaged(() -> {
            graphics.fill(3, 3, PW - 3, 4, 0xFFE4E8EB);
            graphics.fill(3, 3, 4, PH - 3, 0xFFE4E8EB);
            graphics.fill(3, PH - 4, PW - 3, PH - 3, 0xFF7B8288);
            graphics.fill(PW - 4, 3, PW - 3, PH - 3, 0xFF7B8288);
            // The wear array is read as x, y pairs, each drawn as a faint translucent white pixel.
            for (int i = 0; i < wear.length; i += 2) px(graphics, wear[i], wear[i + 1], 0x4AFFFFFF);
        });

        // the four corner screws
        sprite(graphics, SCREW, 6, 6);
        // The 5-pixel screws sit 6 pixels in from each corner; PW - 11 = 301 mirrors the left
        // screw's position.
        sprite(graphics, SCREW, PW - 11, 6);
        sprite(graphics, SCREW, 6, PH - 11);
        sprite(graphics, SCREW, PW - 11, PH - 11);
    }

    // ---------------------------------------------------------- the header: title, position, contact status

    private void drawHeader(net.minecraft.client.gui.GuiGraphics graphics) {
        plate.engrave(graphics, tr(K + "title"), 15, TITLE_Y);
        BlockPos pos = pos();
        // The block coordinates are stamped right-aligned at x 296, on the title's line.
        plate.stampRight(graphics, "X" + pos.getX() + " Y" + pos.getY() + " Z" + pos.getZ(), PW - 16, TITLE_Y);
        // The status key is chosen by contact state and takes the house name, then is cut to PW -
        // 30 = 282 pixels with an ellipsis.
        String status = tr(K + "status." + contact().name().toLowerCase(Locale.ROOT), houseName());
        plate.engrave(graphics, trim(status, PW - 30), 15, HOUSE_Y, INK_SOFT);
    }

    // ---------------------------------------------------------- the lamps: contact and output

    /** The contact lamp's ink; null when the relay is unpowered or unbound. */
    @Nullable
    private PlateInk.Ink contactInk() {
        // An unpowered relay gets no ink, whatever its contact state, so its lens draws dark.
        if (!view.powered()) return null;
        // The switch expression covers every RelayContact constant, so it has no default branch.
        return switch (contact()) {
            case LINKED -> PlateInk.GREEN;
            case UNKNOWN, CANDIDATE -> PlateInk.AMBER;
            case LOST -> PlateInk.RED;
            case UNBOUND -> null;
        };
    }

    /** Whether the contact lamp is lit this tick: UNKNOWN blinks, CANDIDATE pulses, the rest stay on. */
    private boolean contactLit() {
        return switch (contact()) {
            // UNKNOWN alternates between 20 ticks lit and 20 ticks dark.
            case UNKNOWN -> (ticks / 20) % 2 == 0;
            // sin(ticks / 8) repeats about every 50 ticks and stays above -0.2 for roughly 56% of
            // that, so CANDIDATE is lit for about 28 ticks of each cycle.
            case CANDIDATE -> Math.sin(ticks / 8.0) > -0.2;
            default -> true;
        };
    }

    private void drawLamps(net.minecraft.client.gui.GuiGraphics graphics) {
        SecurityRelaySyncPacket v = view;

        PlateInk.Ink mark = contactInk();
        // With no ink the lens is still drawn, unlit and in green's dim shades.
        lens(graphics, LENS, LAMP_Y, mark == null ? PlateInk.GREEN : mark, mark != null && contactLit());
        plate.engrave(graphics, tr(K + "lamp.contact"), 31, LAMP_Y);
        // The word key is no_power when unpowered; otherwise it is the contact state's lower-case
        // name.
        String name = !v.powered() ? "no_power" : contact().name().toLowerCase(Locale.ROOT);
        // Unpowered words are amber, while UNBOUND, which has no ink, uses the idle ink.
        PlateInk.Ink ink = !v.powered() ? PlateInk.AMBER : (mark == null ? PlateInk.IDLE : mark);
        plate.label(graphics, tr(K + "word." + name), 32, LAMP_Y + 11, ink.main());

        // The output lamp lights only when the relay is powered and its output is above zero. An
        // unpowered relay shows 0 whatever output was synced.
        boolean draws = v.powered() && v.output() > 0;
        lens(graphics, PW - 26, LAMP_Y, PlateInk.RED, draws);
        plate.engraveRight(graphics, tr(K + "lamp.output"), PW - 31, LAMP_Y, INK);
        String n = String.valueOf(v.powered() ? v.output() : 0);
        // The number is right-aligned by subtracting its glass-font width from x 281.
        plate.label(graphics, n, PW - 31 - GlassFont.width(n), LAMP_Y + 11,
                draws ? PlateInk.RED.main() : PlateInk.IDLE.mid());
    }

    /**
     * A round indicator lens: a faint halo when lit, a bevelled rim, and a face filled in the ink's shades with a small
     * glint at the upper left.
     */
    private static void lens(net.minecraft.client.gui.GuiGraphics graphics, int cx, int cy, PlateInk.Ink ink, boolean lit) {
        // This paints a 17x17 block from cx - 2 to cx + 14, centred 6 pixels in. Each pixel is
        // banded by its distance d from the centre: up to 5.4 is face, up to 6.6 is rim, up to 8.4
        // is halo when lit, and beyond is left alone. For example, offset (0, 6) gives fx -6, fy 0
        // and d 6, so it is a rim pixel, and fx + fy = -6 makes it dark.
        graphics.drawManaged(() -> {
            for (int dy = -2; dy < 15; dy++) {
                for (int dx = -2; dx < 15; dx++) {
                    float fx = dx - 6f, fy = dy - 6f;
                    double d = Math.sqrt(fx * fx + fy * fy);
                    if (d > 6.6) {
                        // outside the rim: a translucent halo when lit
                        if (lit && d <= 8.4) {
                            // The ink's own alpha is masked off and replaced with 70 near the rim
                            // or 34 further out.
                            px(graphics, cx + dx, cy + dy, (ink.main() & 0xFFFFFF) | ((d < 7.6 ? 70 : 34) << 24));
                        }
                    } else if (d > 5.4) {
                        // the rim, dark at the upper left and light at the lower right
                        int c = fx + fy < -1f ? 0xFF1A1D20 : fx + fy > 1f ? 0xFF5A6167 : INK;
                        px(graphics, cx + dx, cy + dy, c);
                    } else {
                        // the face: brighter centre when lit, dim shades when dark
                        int c;
                        if (lit) {
                            // Lit faces run bright inside 2.2, main in the middle band and mid
                            // beyond 4.2. Dark faces use only the dim and faint shades.
                            c = d < 2.2 ? ink.bright() : d > 4.2 ? ink.mid() : ink.main();
                        } else {
                            c = d > 4.2 ? ink.faint() : ink.dim();
                        }
                        // the glint
                        if ((fx == -2f && fy == -3f) || (fx == -3f && fy == -2f) || (fx == -2f && fy == -2f)) {
                            c = lit ? 0xFFFFFFFF : 0xFF5A6167;
                        }
                        px(graphics, cx + dx, cy + dy, c);
                    }
                }
            }
        });
    }

    // ---------------------------------------------------------- the window: rule, reading, timing, context

    private void drawWindow(net.minecraft.client.gui.GuiGraphics graphics) {
        SecurityRelaySyncPacket v = view;

        grimeRing(graphics, WIN_X, WIN_Y, WIN_W, WIN_H);
        plate.window(graphics, new PlateGeometry.Rect(WIN_X, WIN_Y, WIN_W, WIN_H), true);

        // four text lines inside the window
        int[] y = {WIN_Y + 6, WIN_Y + 16, WIN_Y + 26, WIN_Y + 36};
        RelayContact contact = contact();
        // Before the relay belongs to a house, the window shows only the waiting or no-house line,
        // plus the house name when one is known.
        if (contact == RelayContact.CANDIDATE || contact == RelayContact.UNBOUND) {
            GlassFont.glow(graphics, tr(K + (contact == RelayContact.CANDIDATE ? "window.waiting" : "window.no_house")), WIN_X + 6, y[0], PlateInk.AMBER, 1);
            if (!v.house().isEmpty()) {
                // glassFit allows (214 + 1) / 6 = 35 characters here.
                GlassFont.draw(graphics, glassFit(houseName().toUpperCase(Locale.ROOT), WIN_W - 12), WIN_X + 6, y[1], PlateInk.IDLE.mid(), 1);
            }
            return;
        }

        RelayCondition cond = condition();

        // Line 1: the condition on the left, the behavior (with pulse length) on the right.
        String head = RelaysView.behaviorName(v.behavior()).toUpperCase(Locale.ROOT)
                + (RelayBehavior.PULSE.key().equals(v.behavior()) ? " " + tr(K + "pulse_short", v.pulse()) : "");
        // headW is where the right-aligned head begins, and the condition name is cut to stop
        // before it. A 60-pixel head gives headW = 172 and a limit of 148 pixels, which is 24
        // characters.
        int headW = WIN_X + WIN_W - 6 - GlassFont.width(head);
        GlassFont.glow(graphics, glassFit(RelaysView.conditionName(v.condition()).toUpperCase(Locale.ROOT), headW - WIN_X - 12), WIN_X + 6, y[0], PlateInk.IDLE, 1);
        right(graphics, head, WIN_X + WIN_W - 6, y[0], PlateInk.IDLE.mid());

        // Line 2: no power, the condition's current reading, or a note that the condition is an event.
        if (!v.powered()) {
            GlassFont.draw(graphics, tr(K + "window.no_power"), WIN_X + 6, y[1], PlateInk.AMBER.main(), 1);
        } else if (cond != null && !cond.isPoint()) {
            // Only conditions that are not point conditions have a standing reading to show.
            Truth tr = Truth.byOrdinal(v.truth());
            String reading = tr("gui.create_stats.security_relay.reads." + tr.name().toLowerCase(Locale.ROOT));
            // UNKNOWN reads amber and FALSE is drawn plain. Any other reading glows green for the
            // healthy condition, idle for the mode condition and red for the rest.
            PlateInk.Ink tint = tr == Truth.UNKNOWN ? PlateInk.AMBER : tr == Truth.FALSE ? null
                    : "healthy".equals(cond.langKey()) ? PlateInk.GREEN : "mode".equals(cond.langKey()) ? PlateInk.IDLE : PlateInk.RED;
            if (tint != null) GlassFont.glow(graphics, reading, WIN_X + 6, y[1], tint, 1);
            else GlassFont.draw(graphics, reading, WIN_X + 6, y[1], PlateInk.IDLE.mid(), 1);
        } else {
            // Point conditions, and unknown condition ids, show the event note instead of a
            // reading.
            GlassFont.draw(graphics, tr("gui.create_stats.security_relay.reads.event"), WIN_X + 6, y[1], PlateInk.IDLE.mid(), 1);
        }
        // how many of the watched sources are seen, amber when some are unavailable
        if (v.sources() > 0) {
            // The count shows the seen sources out of the total; 5 sources with 2 unavailable
            // passes 3 and 5 and turns amber.
            right(graphics, tr(K + "seen", v.sources() - v.unavailable(), v.sources()), WIN_X + WIN_W - 6, y[1],
                    v.unavailable() > 0 ? PlateInk.AMBER.main() : PlateInk.IDLE.dim());
        }

        // Line 3: a running pulse with its remaining bar, or the time since the last trigger.
        int holdLeft = Math.max(0, v.pulseLeft() - Math.min(20, sinceSync));
        // holdLeft subtracts the ticks since the last sync, capped at 20, so the estimate stops
        // moving if syncs stall. For example, pulseLeft 30 with 8 ticks since sync gives 22.
        if (holdLeft > 0) {
            GlassFont.draw(graphics, tr(K + "window.pulse"), WIN_X + 6, y[2], PlateInk.GREEN.main(), 1);
            // The bar has 20 segments, filled in proportion to pulse time left and rounded up: 22
            // left of a 40-tick pulse fills 11. The max guards against a pulse of zero.
            int filled = (int) Math.ceil((double) (20 * holdLeft) / Math.max(1, v.pulse()));
            for (int i = 0; i < 20; i++) graphics.fill(WIN_X + 40 + i * 6, y[2] + 1, WIN_X + 44 + i * 6, y[2] + 6,
                    i < filled ? PlateInk.GREEN.main() : PlateInk.GREEN.faint());
            right(graphics, tr(K + "pulse_short", holdLeft), WIN_X + WIN_W - 6, y[2], PlateInk.GREEN.main());
        } else {
            // A negative sinceTrigger means the relay never triggered. Otherwise it advances by
            // the same capped tick count as holdLeft.
            int since = v.sinceTrigger() < 0 ? -1 : v.sinceTrigger() + Math.min(20, sinceSync);
            GlassFont.draw(graphics, since < 0 ? tr(K + "last.never") : tr(K + "last.ago", shortAgo(since)),
                    WIN_X + 6, y[2], since < 0 ? PlateInk.IDLE.dim() : PlateInk.IDLE.mid(), 1);
        }

        // Line 4: the held latch, the mode the condition needs, or whether a device or the whole house is watched.
        if (v.pending()) {
            GlassFont.glow(graphics, tr(K + "line.held"), WIN_X + 6, y[3], PlateInk.RED, 1);
        } else if (cond != null && cond.needsMode()) {
            // An empty mode is shown as away, matching the default in configOf.
            String mode = tr("relay.create_stats.mode." + (v.mode().isEmpty() ? "away" : v.mode()));
            GlassFont.draw(graphics, tr(K + "line.mode", mode.toUpperCase(Locale.ROOT)), WIN_X + 6, y[3], PlateInk.IDLE.mid(), 1);
        } else {
            GlassFont.draw(graphics, tr(K + (v.scoped() ? "line.device" : "line.house")), WIN_X + 6, y[3], PlateInk.IDLE.dim(), 1);
        }
    }

    // ---------------------------------------------------------- the keys: condition, behavior, pulse, mode

    private void drawSettings(net.minecraft.client.gui.GuiGraphics graphics, @Nullable Hit hit) {
        SecurityRelaySyncPacket v = view;
        // The dividing rule is drawn for every contact state, before the lower half branches.
        plate.rule(graphics, 12, RULE_Y, PW - 13, RULE_Y);

        RelayContact contact = contact();
        if (contact == RelayContact.CANDIDATE || contact == RelayContact.UNBOUND) {
            drawCandidate(graphics, hit);
            return;
        }

        // editable only gates the hover look and the ink brightness; selected and in-flight marks
        // are shown either way.
        boolean editable = editable();
        RelayCondition cond = condition();

        // conditions: a jewel and a label each, in two columns
        plate.engrave(graphics, tr(K + "head.watches"), 14, 114);
        List<RelayCondition> conds = RelayConditions.all();
        for (int i = 0; i < conds.size(); i++) {
            RelayCondition c = conds.get(i);
            // Uses the same column and row formula as hits(), which places the click boxes over
            // these rows.
            int cx = COND_X[i < 5 ? 0 : 1], cy = COND_Y + (i < 5 ? i : i - 5) * COND_PITCH;
            boolean on = c.id().equals(v.condition());
            boolean hover = editable && hit != null && "cond".equals(hit.kind()) && hit.cond() == c && !on;
            // The jewel is green for the synced condition, amber while an edit to it is in flight
            // or while it is hovered and editable, and off otherwise.
            sprite(graphics, on ? JEWEL_GREEN : (asked("cond:" + c.id()) || hover ? JEWEL_AMBER : JEWEL_OFF),
                    cx, cy + 1);
            plate.engrave(graphics, tr("relay.create_stats.condition." + c.langKey()), cx + 8, cy,
                    on ? INK : INK_SOFT);
        }

        plate.engrave(graphics, tr(K + "head.answers"), KEY_X, 114);
        RelayBehavior[] behaviors = RelayBehavior.all();
        for (int i = 0; i < behaviors.length; i++) {
            RelayBehavior b = behaviors[i];
            int ky = KEY_Y + i * KEY_PITCH;
            String word = RelaysView.behaviorName(b.key()).toUpperCase(Locale.ROOT);
            // Behaviors the condition does not offer are drawn blank, but hits() still gives them
            // boxes, so the tooltip can say why.
            if (cond != null && !cond.offers(b)) {
                blank(graphics, word, KEY_X, ky, KEY_W, KEY_H);
                continue;
            }
            boolean on = b.key().equals(v.behavior());
            boolean hover = editable && hit != null && "beh".equals(hit.kind()) && hit.behavior() == b && !on;
            // The key is lit only while the keys are editable, so locked keys keep dimmed words
            // except for the selected one.
            keyWord(graphics, word, KEY_X, ky, KEY_W, KEY_H, on, asked("beh:" + b.key()), hover, editable);
        }

        // The pulse row follows the synced behavior, not any pending edit.
        boolean pulseOn = RelayBehavior.PULSE.key().equals(v.behavior());
        plate.engrave(graphics, tr(K + "head.pulse"), 14,
                PULSE_Y, pulseOn ? INK : INK_SOFT);
        for (int[] p : PULSE_KEYS) {
            // The label is built from the step, giving -10, -1, +1 and +10.
            String word = (p[2] > 0 ? "+" : "-") + Math.abs(p[2]);
            if (pulseOn) {
                boolean hover = editable && hit != null && "pulse".equals(hit.kind()) && hit.step() == p[2];
                key(graphics, hover ? KEY_HOVER : KEY_UP, p[0], PULSE_Y - 2, p[1], KEY_H);
                graphics.drawString(this.font, word, p[0] + (p[1] - this.font.width(word)) / 2, PULSE_Y,
                        editable ? BRASS_INK : BRASS_INK_DIM, false);
            } else {
                // the pulse keys are inactive unless the behavior is PULSE
                blank(graphics, word, p[0], PULSE_Y - 2, p[1], KEY_H);
            }
        }
        // The readout window spans x 88 to 171, between the -1 key, which ends at x 86, and the +1
        // key, which starts at x 174.
        grimeRing(graphics, 88, PULSE_Y - 2, 84, KEY_H);
        plate.window(graphics, new PlateGeometry.Rect(88, PULSE_Y - 2, 84, KEY_H), false);
        String frag = RelaysView.seconds(v.pulse());
        // A one-tick pulse uses the singular key; RelaysView.seconds supplies the seconds text for
        // both forms.
        String norm = v.pulse() == 1 ? tr(K + "pulse_reading.one", frag) : tr(K + "pulse_reading", v.pulse(), frag);
        // The reading is centred on x (88 + 172) / 2 = 130. It is green when active, amber while a
        // pulse edit is in flight and dim when the behavior is not PULSE.
        GlassFont.draw(graphics, norm, (88 + 172) / 2 - GlassFont.width(norm) / 2, PULSE_Y + 1,
                !pulseOn ? PlateInk.IDLE.dim() : (asked("pulse") ? PlateInk.AMBER.main() : PlateInk.GREEN.main()), 1);

        boolean mayMode = cond != null && cond.needsMode();
        plate.engrave(graphics, tr(K + "head.mode"), 14,
                MODE_Y, mayMode ? INK : INK_SOFT);
        SecurityMode[] modes = SecurityMode.all();
        for (int i = 0; i < modes.length; i++) {
            SecurityMode m = modes[i];
            int mx = 50 + i * 40;
            String word = tr("relay.create_stats.mode." + m.key()).toUpperCase(Locale.ROOT);
            if (!mayMode) {
                blank(graphics, word, mx, MODE_Y - 2, 38, KEY_H);
                continue;
            }
            // An empty synced mode counts as AWAY, matching configOf, so AWAY's key shows as
            // selected.
            boolean on = m.key().equals(v.mode().isEmpty() ? SecurityMode.AWAY.key() : v.mode());
            boolean hover = editable && hit != null && "mode".equals(hit.kind()) && hit.mode() == m && !on;
            keyWord(graphics, word, mx, MODE_Y - 2, 38, KEY_H, on, asked("mode:" + m.key()), hover, editable);
        }

        // the stamp saying why the keys are quiet, if they are
        String stamp = stampKey();
        // The stamp is centred at x 262, just below the pulse row, whenever stampKey gives a
        // reason.
        if (stamp != null) stampCentre(graphics, tr(stamp), PW - 50, PULSE_Y + 8);
    }

    /** The lower deck for a candidate or unbound relay: an explanation, then the accept key when allowed. */
    private void drawCandidate(net.minecraft.client.gui.GuiGraphics graphics, @Nullable Hit hit) {
        SecurityRelaySyncPacket v = view;
        // Only a candidate relay gets the house-specific explanation and an accept key or member
        // note.
        boolean carving = contact() == RelayContact.CANDIDATE;
        String text = carving ? tr(K + "candidate.line", houseName()) : tr(K + "unbound.line");
        int y = COND_Y - 5;
        // The explanation wraps at 272 pixels and starts at y 120, 11 pixels per line, and y keeps
        // counting so the member note lands below it.
        for (net.minecraft.util.FormattedCharSequence line : this.font.split(Component.literal(text), PW - 40)) {
            engraveSeq(graphics, line, 20, y, INK);
            y += 11;
        }
        if (!carving) return;
        if (v.mayEdit()) {
            String word = tr(K + "accept").toUpperCase(Locale.ROOT);
            int kw = acceptWidth();
            // The key's position and size must match the accept box in hits() so clicks land on
            // what is drawn.
            key(graphics, hit != null && "accept".equals(hit.kind()) ? KEY_HOVER : KEY_UP,
                    (PW - kw) / 2, ACCEPT_Y, kw, KEY_H + 4);
            graphics.drawString(this.font, word,
                    (PW - this.font.width(word)) / 2, ACCEPT_Y + 4, BRASS_INK, false);
        } else {
            // Without edit rights, a note is engraved 6 pixels below the explanation instead of
            // the key.
            for (net.minecraft.util.FormattedCharSequence line : this.font.split(Component.literal(tr(K + "candidate.member")), PW - 40)) {
                engraveSeq(graphics, line, 20, y + 6, INK_SOFT);
                y += 11;
            }
        }
    }

    // ---------------------------------------------------------- tooltips

    private List<net.minecraft.util.FormattedCharSequence> tipFor(Hit hit) {
        SecurityRelaySyncPacket v = view;
        List<net.minecraft.util.FormattedCharSequence> lines = new ArrayList<>();
        // The contact state's lower-case name picks both the status and the explanation keys.
        String stateKey = contact().name().toLowerCase(Locale.ROOT);
        switch (hit.kind()) {
            case "contact" -> {
                if (!v.powered()) {
                    tip(lines, tr(K + "word.no_power"), ChatFormatting.WHITE);
                    tip(lines, tr(K + "tip.no_power"), ChatFormatting.GRAY);
                } else {
                    tip(lines, tr(K + "status." + stateKey, houseName()), ChatFormatting.WHITE);
                    tip(lines, tr(K + "tip.contact." + stateKey), ChatFormatting.GRAY);
                }
            }
            case "output" -> {
                // An unpowered relay reports 0 here, as the output number on the plate does.
                tip(lines, tr(K + "output", v.powered() ? v.output() : 0), ChatFormatting.WHITE);
                tip(lines, tr(K + "tip.output"), ChatFormatting.GRAY);
            }
            case "window" -> tip(lines, tr(K + "tip.window"), ChatFormatting.GRAY);
            case "flag" -> tip(lines, tr(K + "tip.flag"), ChatFormatting.GRAY);
            case "reset" -> {
                tip(lines, tr(K + "reset"), ChatFormatting.WHITE);
                // The second line differs depending on whether a latch is actually held to reset.
                tip(lines, v.pending() ? tr(K + "tip.reset") : tr(K + "tip.reset.none"), ChatFormatting.GRAY);
            }
            case "cond" -> {
                if (hit.cond() != null) {
                    tip(lines, tr("relay.create_stats.condition." + hit.cond().langKey()), ChatFormatting.WHITE);
                    tip(lines, tr("relay.create_stats.condition." + hit.cond().langKey() + ".blurb"), ChatFormatting.GRAY);
                    // A locked key gives the lock reason first. Otherwise picking a different
                    // condition while scoped warns that ask() will drop the scope.
                    if (!editable()) {
                        tip(lines, lockedTip(), ChatFormatting.GOLD);
                    } else if (v.scoped() && !hit.cond().id().equals(v.condition())) {
                        tip(lines, tr(K + "tip.scoped"), ChatFormatting.GOLD);
                    }
                }
            }
            case "beh" -> {
                RelayCondition cond = condition();
                tip(lines, RelaysView.behaviorName(hit.behavior().key()), ChatFormatting.WHITE);
                tip(lines, tr("relay.create_stats.behavior." + hit.behavior().key() + ".blurb"), ChatFormatting.GRAY);
                // The explanation for a behavior the condition does not offer takes precedence
                // over the lock reason and depends on whether the condition is a point condition.
                if (cond != null && !cond.offers(hit.behavior())) {
                    tip(lines, tr(cond.isPoint() ? K + "tip.point" : K + "tip.supervision"), ChatFormatting.GOLD);
                } else if (!editable()) {
                    tip(lines, lockedTip(), ChatFormatting.GOLD);
                }
            }
            case "pulse" -> {
                // Active pulse keys get no lines, and render skips an empty tooltip.
                if (!RelayBehavior.PULSE.key().equals(v.behavior())) tip(lines, tr(K + "tip.not_pulse"), ChatFormatting.GRAY);
            }
            case "mode" -> {
                RelayCondition cond = condition();
                // A mode tooltip shows only when no mode can be chosen.
                if (cond == null || !cond.needsMode()) tip(lines, tr(K + "tip.not_mode"), ChatFormatting.GRAY);
            }
            default -> { }
        }
        return lines;
    }

    private void tip(List<net.minecraft.util.FormattedCharSequence> out, String text, ChatFormatting style) {
        // Each text is wrapped at 220 pixels, and every wrapped line keeps the given style.
        out.addAll(this.font.split(Component.literal(text).withStyle(style), 220));
    }

    /**
     * A key shows as in flight only while the tracker is busy with exactly this slot tag, such as
     * "cond:" followed by the condition id.
     */
    private boolean asked(String tag) { return edits.busy() && tag.equals(edits.asked()); }

    // ---------------------------------------------------------- drawing helpers

    private static void px(net.minecraft.client.gui.GuiGraphics graphics, int x, int y, int argb) {
        // A single pixel drawn as a 1x1 fill.
        graphics.fill(x, y, x + 1, y + 1, argb);
    }

    private static void sprite(net.minecraft.client.gui.GuiGraphics graphics, int[] s, int x, int y) {
        // s holds u, v, width and height in the atlas; the sprite is drawn unscaled at x, y.
        graphics.blit(RatingPlate.ATLAS, x, y, s[0], s[1], s[2], s[3], ATLAS_W, ATLAS_H);
    }

    /** A stable per-pixel value noise in [0,1] - grain that never moves between frames. */
    private static float vnoise(int x, int y, int salt) {
        // An integer hash of the position and salt; int multiplication wraps on overflow. The low
        // 16 bits are scaled into the range 0 to 1, and equal inputs always give the same value,
        // which is why wear and grime never flicker.
        int h = x * 374761393 + y * 668265263 + salt * -2048144777;
        h = (h ^ (h >>> 13)) * 1274126177;
        h = h ^ (h >>> 16);
        return ((h & 0xFFFF) / 65535f);
    }

    /** Translucent dark pixels scattered around a window's frame. */
    private static final int GRIME = 0x2C000000;

    /**
     * The grime sits one pixel outside the rectangle on every side, so it never covers the window.
     * The top and bottom runs include the corners; different salts decorrelate the horizontal and
     * vertical runs, and about 34% of pixels are marked.
     */
    private static void grimeRing(net.minecraft.client.gui.GuiGraphics graphics, int x, int y, int w, int h) {
        graphics.drawManaged(() -> {
            for (int i = -1; i <= w; i++) {
                if (vnoise(x + i, y - 1, 31) < 0.34f) px(graphics, x + i, y - 1, GRIME);
                if (vnoise(x + i, y + h, 31) < 0.34f) px(graphics, x + i, y + h, GRIME);
            }
            for (int i = 0; i < h; i++) {
                if (vnoise(x - 1, y + i, 37) < 0.34f) px(graphics, x - 1, y + i, GRIME);
                if (vnoise(x + w, y + i, 37) < 0.34f) px(graphics, x + w, y + i, GRIME);
            }
        });
    }

    /** A key sprite stretched to any size: 2px corners and edges kept, the middle tiled. */
    private static void key(net.minecraft.client.gui.GuiGraphics graphics, int[] s, int x, int y, int w, int h) {
        // A nine-slice fill: for a 22x16 sprite the middle is 18x12. A 74-pixel width gives a
        // 2-pixel left edge, middle tiles of 18, 18, 18 and 16 from x 2 to 72, and a right edge at
        // 72. A 12-pixel height gives one 8-pixel middle row.
        int mw = s[2] - 4, mh = s[3] - 4;
        List<int[]> xr = new ArrayList<>(), yr = new ArrayList<>();
        xr.add(new int[]{0, 2, x});
        for (int sx = 2; sx < w - 2; sx += mw) xr.add(new int[]{2, Math.min(mw, w - 2 - sx), x + sx});
        xr.add(new int[]{s[2] - 2, 2, x + w - 2});
        yr.add(new int[]{0, 2, y});
        for (int sy = 2; sy < h - 2; sy += mh) yr.add(new int[]{2, Math.min(mh, h - 2 - sy), y + sy});
        yr.add(new int[]{s[3] - 2, 2, y + h - 2});
        for (int[] xi : xr) {
            for (int[] yi : yr) {
                // Each cell copies its slice from the sprite's origin plus its offset, so corners
                // and edges are never stretched.
                graphics.blit(RatingPlate.ATLAS, xi[2], yi[2], s[0] + xi[0], s[1] + yi[0],
                        xi[1], yi[1], ATLAS_W, ATLAS_H);
            }
        }
    }

    /**
     * A key carrying its word. Selected or pending keys are drawn pressed with a jewel (green when selected, amber while
     * pending) and the word nudged down-right; otherwise the key is up, or highlighted on hover. The word is dimmed unless
     * {@code light} is set or the key is selected. An inactive key is drawn with {@link #blank} instead.
     */
    private void keyWord(net.minecraft.client.gui.GuiGraphics graphics, String word, int x, int y, int w, int h,
                         boolean on, boolean asked, boolean hover, boolean light) {
        // Both a selected key and one with an edit in flight are drawn pressed.
        boolean down = on || asked;
        key(graphics, down ? KEY_DOWN : (hover ? KEY_HOVER : KEY_UP), x, y, w, h);
        // The amber jewel is used only while the edit is in flight and the key is not yet the
        // synced choice. For a 12-pixel key the jewel sits at y + 4.
        if (down) sprite(graphics, asked && !on ? JEWEL_AMBER : JEWEL_GREEN, x + 3, y + (h - 5) / 2 + 1);
        int shift = down ? 8 : 0, nudge = down ? 1 : 0;
        // A pressed key centres its word in the width left after the 8-pixel jewel space, then
        // nudges it one pixel down and right.
        graphics.drawString(this.font, word, x + shift + (w - shift - this.font.width(word)) / 2 + nudge,
                y + 2 + nudge, light || on ? BRASS_INK : BRASS_INK_DIM, false);
    }

    /** An inactive key: a cut in the plate with a washed-out legend. */
    private void blank(net.minecraft.client.gui.GuiGraphics g, String word, int x, int y, int w, int h) {
        plate.cut(g, x, y, w, h, BLANK_FLOOR);
        // The text is centred assuming 8-pixel glyphs, so a 12-pixel key puts it at y + 2.
        int tx = x + (w - this.font.width(word)) / 2, ty = y + (h - 8) / 2;
        g.drawString(this.font, word, tx + 1, ty + 1, BLANK_LIT, false);      // the highlight, one pixel down-right
        g.drawString(this.font, word, tx, ty, BLANK_INK, false);
    }

    private void stampCentre(net.minecraft.client.gui.GuiGraphics g, String text, int cx, int y) {
        int w = this.font.width(text);
        // The cut is sized to the text plus a few pixels, and the text gets a light copy one pixel
        // down and right for an engraved look.
        plate.cut(g, cx - w / 2 - 3, y - 2, w + 5, 11, 0xFFA4AAAF);
        g.drawString(this.font, text, cx - w / 2 + 1, y + 1, 0xFFD9DDE0, false);
        g.drawString(this.font, text, cx - w / 2, y, 0xFF5F666C, false);
    }

    private void engraveSeq(net.minecraft.client.gui.GuiGraphics g, net.minecraft.util.FormattedCharSequence seq, int x, int y, int colour) {
        // The light copy goes one pixel down and right, under the coloured text.
        g.drawString(this.font, seq, x + 1, y + 1, 0xFFD3D7DA, false);
        g.drawString(this.font, seq, x, y, colour, false);
    }

    private static void right(net.minecraft.client.gui.GuiGraphics g, String text, int rightX, int y, int c) {
        // The glass text is right-aligned by starting at rightX minus its measured width.
        GlassFont.draw(g, text, rightX - GlassFont.width(text), y, c, 1);
    }

    // ---------------------------------------------------------- pixel-drawn parts: the reset button and the flag

    /** The round reset button: a bevelled ring, and a red cap that sits one pixel down-right while pressed. */
    private static void drawResetButton(net.minecraft.client.gui.GuiGraphics g, boolean flash, boolean hover) {
        int ox = RESET_X, oy = RESET_Y;
        int d = RESET_D;
        // cx is 10, and the loops measure from 9.5, so the circle is symmetric across pixels 0
        // through 19.
        int cx = d / 2, cy = d / 2;
        int off = flash ? 1 : 0; // the pressed cap's offset
        g.drawManaged(() -> {
            for (int yy = 0; yy < d; yy++) {
                for (int xx = 0; xx < d; xx++) {
                    float dx = xx - (cx - 0.5f), dy = yy - (cy - 0.5f);
                    double r = Math.sqrt(dx * dx + dy * dy);
                    // The first pass draws only the outer bands: outline between 9.1 and 10 and
                    // bezel between 7.4 and 9.1. The cap's area is left for the second pass.
                    if (r > cx) continue;
                    if (r > cx - 0.9) {
                        px(g, ox + xx, oy + yy, 0xFF0B0D0F); // the cut's outline
                    } else if (r > cx - 2.6) {
                        // the bezel ring, light at the upper left and dark at the lower right
                        int tone = dx + dy < -2f ? 0xFF9AA1A7 : dx + dy > 2f ? 0xFF3A4046 : 0xFF6B7278;
                        px(g, ox + xx, oy + yy, tone);
                    }
                }
            }
            for (int yy = 0; yy < d; yy++) {
                for (int xx = 0; xx < d; xx++) {
                    // While pressed, the cap's centre moves one pixel down and right, but the ring
                    // stays still.
                    float dx = xx - (cx - 0.5f) - off, dy = yy - (cy - 0.5f) - off;
                    double r = Math.sqrt(dx * dx + dy * dy);
                    // The cap covers radius 6.9 and under, leaving a gap inside the bezel.
                    if (r > cx - 3.1) continue;
                    // lit grows toward the upper left. For example, (-4, -3) gives r 5 and lit
                    // 0.5, the middle highlight. (-4, -4) has lit 0.57 but r 5.66, so it misses
                    // the brightest tier, which needs r under 5.5.
                    float lit = (-dx - dy) / 14f;
                    int base = flash ? 0xFFA82A18 : (hover ? 0xFFDE3A24 : 0xFFC8321E);
                    if (lit > 0.28f) base = flash ? 0xFFC8321E : 0xFFE8604A;
                    if (lit > 0.55f && r < 5.5) base = flash ? 0xFFE0604A : 0xFFF79A86;
                    if (lit < -0.25f) base = flash ? 0xFF6E140A : 0xFF8E1E12;
                    // The cap's edge beyond 5.9 overrides every tier: lighter on the upper-left
                    // half and dark on the lower-right.
                    if (r > 5.9) base = (dx + dy < 0) ? (flash ? 0xFF8E1E12 : 0xFFB02A18) : 0xFF5A1209;
                    px(g, ox + xx, oy + yy, base);
                }
            }
        });
    }

    /**
     * Called after flagT has been eased by tick(), so the drop follows the pending state with a
     * lag of a few ticks.
     */
    private void drawFlag(net.minecraft.client.gui.GuiGraphics g) {
        // the flag's window, cut into the plate
        plate.cut(g, FLAG_X, FLAG_Y, FLAG_W, FLAG_H, FLAG_FLOOR);

        // A light line along the top and a dark line near the bottom give the cut some depth
        // before the flag is drawn over it.
        g.fill(FLAG_X + 1, FLAG_Y + 1, FLAG_X + FLAG_W - 1, FLAG_Y + 2, 0xFF3A4046);
        g.fill(FLAG_X + 2, FLAG_Y + FLAG_H - 3, FLAG_X + FLAG_W - 2, FLAG_Y + FLAG_H - 2, 0xFF15181B);

        // For example, flagT 0.46 gives round(11 * 0.46) = 5 rows.
        int maxH = FLAG_H - 2;
        int fh = Math.round(maxH * flagT);
        // A fully raised flag draws nothing beyond the empty window.
        if (fh <= 0) return;
        int top = FLAG_Y + 1;
        g.drawManaged(() -> {
            // diagonal stripes, anchored to the flag's lower edge as it drops
            for (int yy = 0; yy < fh; yy++) for (int xx = 0; xx < FLAG_W - 2; xx++) {
                // The stripes alternate every 3 pixels along the diagonal. Adding maxH - fh shifts
                // the pattern so the bands at the lower edge stay in place while the flag grows;
                // with fh 5 the shift is 6.
                int shade = Math.floorMod((xx + yy + (maxH - fh)) / 3, 2) == 1 ? 0xFFE9E1CF : 0xFFC8321E;
                px(g, FLAG_X + 1 + xx, top + yy, shade);
            }
            // A dark line marks the dropped flag's lower edge.
            g.fill(FLAG_X + 1, top + fh - 1, FLAG_X + FLAG_W - 1, top + fh, 0xFF5A1209);
        });
    }

    // ---------------------------------------------------------- text helpers

    private static String tr(String key, Object... args) {
        // The key is resolved to a plain string at once, so the glass font and the width
        // measurements get finished text.
        return Component.translatable(key, args).getString();
    }

    /** Fit {@code text} to {@code maxWidth}, eliding the tail once. */
    private String trim(String text, int maxWidth) {
        // Text that fits is returned as it is; otherwise it is cut to leave room for the ellipsis,
        // and only one is added.
        if (this.font.width(text) <= maxWidth) return text;
        return this.font.plainSubstrByWidth(text, maxWidth - this.font.width("...")) + "...";
    }

    /** Cut {@code text} to the glass font's characters that fit in {@code maxWidth} (6px per character). */
    private static String glassFit(String text, int maxWidth) {
        // Each glass character counts as 6 pixels, so 214 pixels allows 35. A negative width
        // allows 0, and the text is cut with no ellipsis.
        int maxChars = Math.max(0, (maxWidth + 1) / 6);
        return text.length() <= maxChars ? text : text.substring(0, maxChars);
    }

    /** Elapsed ticks as seconds, minutes or hours. */
    private static String shortAgo(int ticks) {
        // Divisions round down. With 20 ticks per second, 1199 ticks gives 59 seconds, 1200 gives
        // 1 minute and 72000 gives 1 hour.
        if (ticks < 20 * 60) return tr(K + "time.seconds", ticks / 20);
        if (ticks < 20 * 60 * 60) return tr(K + "time.minutes", ticks / (20 * 60));
        return tr(K + "time.hours", ticks / (20 * 60 * 60));
    }
}

/*
 * Draws the driver-helmet overlay on the client. renderVisor paints the visor glass and rim from
 * the helmet's visor angle, and renderHud paints the LED telemetry panels when the HUD is in view.
 * Each frame, view() gathers the visor, theme, boot phase, dash line, telemetry packet and slip
 * warning into one View, and the bar, the plates and the glow and LED queries all read that
 * record. Static state carries across frames: a 20-slot ring of g samples plus the two newest
 * packets, the eased bar height with its timestamp, and the toast clock that themeChanged stamps.
 * renderHud calls sample() before gPlate, so the trail and interpolation already hold this frame's
 * packet.
 */
package com.alsator.driverhelmet.client;

import com.alsator.driverhelmet.DashLine;
import com.alsator.driverhelmet.DriverHelmetItem;
import com.alsator.driverhelmet.DriverHelmets;
import com.alsator.driverhelmet.DriverTelemetryPacket;
import com.alsator.driverhelmet.HelmetVisor;
import com.alsator.driverhelmet.HudBoot;
import com.alsator.driverhelmet.HudLayout;
import com.alsator.driverhelmet.HudTheme;
import com.alsator.driverhelmet.LedBar;
import com.alsator.driverhelmet.LedFont;
import com.alsator.driverhelmet.VisorModes;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * The helmet's visor (client-side): the glass overlay with its moving rim, and the LED
 * telemetry HUD drawn over the game with the game's font and simple fills.
 *
 * <p>The whole HUD reduces to one record ({@link View}) — raw visor, resolved theme,
 * boot phase and this frame's telemetry — and every drawer below reads from it, so the
 * LED bar and the on-screen panels cannot disagree.
 */
public final class DriverHelmetHud {

    /**
     * Holder of static drawing code only; never instantiated.
     */
    private DriverHelmetHud() {}
    /**
     * The visor frame texture, blitted stretched over the whole GUI in renderVisor.
     */
    static final ResourceLocation FRAME =
            ResourceLocation.fromNamespaceAndPath("create_stats", "textures/gui/driver_helmet_visor.png");
    /**
     * The same pair serves as the source region and the texture size, so the entire PNG maps onto
     * the screen whatever its aspect.
     */
    private static final int FRAME_W = 512, FRAME_H = 320;   // matches the PNG; drawn stretched

    // Visor palette (RGB, no alpha): the glass tint and the visor rim.
    private static final int TINT = 0x12183E;   // wash colour over the live view
    private static final int LIP = 0x1E2028;    // the rim's bottom edge
    private static final int LIP_TAB = 0xFFB23A; // its centre tab

    /** Thin highlight line along the top of the rim. */
    private static final int IRIDIUM = 0x7FA4FF;

    /** How long a theme change toasts below the bar. */
    private static final long TOAST_NANOS = 1_600_000_000L;
    /** How long (ticks) an impact stays on the readout line. */
    private static final int IMPACT_TICKS = 80;
    /** |slip ratio| past which a driven wheel counts as spinning or locking. */
    private static final double WARN_SLIP = 0.3;
    /** Bar-height ease time-constant in seconds. */
    private static final double EASE_SECONDS = 0.08;
    /** Width the welcome crawl scrolls in from. */
    private static final int CRAWL_WINDOW = 97;
    /**
     * Capacity of the G-meter trail ring buffer; TRAIL_LAT and TRAIL_LON are parallel slots
     * holding one sample each.
     */
    private static final int TRAIL = 20;
    private static final float[] TRAIL_LAT = new float[TRAIL];
    private static final float[] TRAIL_LON = new float[TRAIL];
    /**
     * trailHead is the next slot to write and trailSize the number of valid slots (0..TRAIL); the
     * oldest valid slot is (trailHead - trailSize + TRAIL) % TRAIL.
     */
    private static int trailSize, trailHead;
    /**
     * The newest packet seen by sample() and the one before it; gPlate blends between them, and
     * both reset to null when telemetry drops.
     */
    private static DriverTelemetryPacket lastSampled, previous;
    /**
     * System.nanoTime() at the moment lastSampled changed; gPlate measures its 250 ms blend from
     * here.
     */
    private static long sampledNanos;
    // Theme-toast clock: Long.MIN_VALUE = never changed, so fresh joins don't toast.
    private static long themeToastNanos = Long.MIN_VALUE;
    // Bar height: eased value kept across frames.
    private static float barYEased = Float.NaN;
    /**
     * nanoTime of the last barY() call, used both for the easing step and for the 500 ms snap
     * check.
     */
    private static long barNanos;

    /** Called when the active theme changes; shows the theme toast. */
    static void themeChanged() { themeToastNanos = System.nanoTime(); }

    /** The worn helmet, or {@link ItemStack#EMPTY} when there is no player or no helmet. */
    private static ItemStack helmet() {
        var mc = Minecraft.getInstance();
        return mc.player == null ? ItemStack.EMPTY : DriverHelmets.worn(mc.player);
    }

    /** True in first person. */
    private static boolean firstPerson() {
        return Minecraft.getInstance().options.getCameraType().isFirstPerson();
    }

    /** The worn helmet when its HUD is in view, otherwise {@link ItemStack#EMPTY}. */
    private static ItemStack hudHelmet() {
        ItemStack helmet = helmet();
        if (helmet.isEmpty()) return ItemStack.EMPTY;
        // player is non-null here because helmet() returns a non-empty stack only when a player
        // exists.
        return VisorModes.hudInView(DriverHelmetItem.visor(helmet).open(), firstPerson(),
                Minecraft.getInstance().player.isPassenger()) ? helmet : ItemStack.EMPTY;
    }

    /**
     * True when the HUD would be drawn this frame, leaving aside the boot's DARK phase that
     * renderHud also skips.
     */
    static boolean showing() { return !hudHelmet().isEmpty(); }

    /** The visor glass: a tinted wash above the rim, the frame texture, and the rim itself,
     *  positioned by how far the visor is closed. */
    public static void renderVisor(GuiGraphics graphics, DeltaTracker partialTick) {
        ItemStack helmet = helmet();
        if (helmet.isEmpty() || !VisorModes.glassInView(firstPerson())) return;
        // 1 = fully closed, 0 = fully raised
        double closed = 1.0 - HelmetView.angle(DriverHelmetItem.visor(helmet)) / 76.0;
        int scaledW = graphics.guiWidth(), scaledH = graphics.guiHeight();
        // Puts the rim's lip relative to screen height. With scaledH 240 and closed 0.5, lipY =
        // round(0.5 * 256) - 10 = 118. Fully closed gives scaledH + 6, just below the screen, and
        // fully raised gives -10.
        int lipY = (int) Math.round(closed * (scaledH + 16)) - 10;
        // The frame reaches full opacity at 5/6 closed, so closed 0.5 gives alpha 0.6 and closed 0
        // gives 0.
        float alpha = (float) Math.max(0, Math.min(1, closed * 1.2));
        // Fully raised meets both tests (lipY + 4 = -6, alpha 0), so nothing at all is drawn when
        // the visor is up.
        if (lipY + 4 <= 0 && alpha < 1 / 255f) return;   // rim off-screen and frame invisible

        // Overlay fills must not write depth. The finally block restores the mask and flushes the
        // batch even if a draw throws.
        RenderSystem.depthMask(false);
        try {
            // The tint covers only the area above the lip, clamped to the screen. Fully closed, it
            // washes the whole view at 20% alpha.
            graphics.fill(0, 0, scaledW, Math.max(0, Math.min(scaledH, lipY)), argb(0.2, TINT));
            RenderSystem.enableBlend();
            graphics.setColor(1, 1, 1, alpha);
            graphics.blit(FRAME, 0, 0, scaledW, scaledH, 0f, 0f, FRAME_W, FRAME_H, FRAME_W, FRAME_H);
            // Resets the shader colour so the rim fills below are not scaled by the frame's alpha.
            graphics.setColor(1, 1, 1, 1);
            // The rim spans lipY - 6 to lipY + 4, so it is skipped once that band is entirely
            // off-screen.
            if (lipY > -8 && lipY < scaledH + 8) {
                // Rim stack from top down: a 1 px highlight, a 5 px dark lip, a 1 px black edge,
                // then a 15 px wide tab centred on the screen.
                graphics.fill(0, lipY - 6, scaledW, lipY - 5, argb(0.43, IRIDIUM));
                graphics.fill(0, lipY - 5, scaledW, lipY, argb(0.94, LIP));
                graphics.fill(0, lipY, scaledW, lipY + 1, argb(0.86, 0));
                graphics.fill(scaledW / 2 - 7, lipY - 2, scaledW / 2 + 8, lipY + 4, argb(1, LIP_TAB));
            }
        } finally {
            graphics.flush();
            RenderSystem.depthMask(true);
        }
    }

    // ------------------------------------------------------------------ model

    /**
     * One frame's worth of everything the HUD shows: the visor, its theme, the boot phase
     * and progress, the fade, the welcome text, this frame's dash line and telemetry, and
     * the current slip warning ({@link #warning}).
     */
    private record View(HelmetVisor visor, HudTheme theme, HudBoot.Phase phase, double into,
                         double fade, String crawl, @Nullable DashLine dash,
                         @Nullable DriverTelemetryPacket tel, LedBar.Warning warning) {}

    /**
     * Builds the View record once per call, so renderHud, currentLeds and glowReading each take a
     * fresh snapshot of the dash feed, telemetry and boot clock.
     */
    private static View view(HelmetVisor v) {
        var mc = Minecraft.getInstance();
        DashLine dash = DashFeed.current();
        DriverTelemetryPacket tel = DriverTelemetryPacket.current();
        HudSession.Boot boot = HudSession.boot(v);
        // Upper-cased with Locale.ROOT so the LED font sees stable letters in every locale. With
        // no player the text is just "WELCOME ".
        String crawl = "WELCOME " + (mc.player == null ? "" : mc.player.getGameProfile().getName()).toUpperCase(Locale.ROOT);
        // Prefers the packet's speed. Otherwise the smoothed dash km/h is divided by 3.6 into
        // metres per second, the inverse of the * 3.6 used to show topSpeed in km/h. With neither
        // source the speed is 0.
        double speed = tel != null ? tel.speed() : dash == null ? 0 : DashFeed.smoothKmh() / 3.6;
        // Welcome only plays when the boot wants it and the speed allows it.
        boolean welcome = boot.welcome() && HudBoot.welcomeAllowed(speed);
        // The crawl's length comes from its width in the large LED style (dot 2, gap 1, track 1)
        // against the 97 px window it scrolls in from.
        double crawlLength = HudBoot.welcomeLength(LedFont.width(crawl, 2, 1, 1), CRAWL_WINDOW);
        HudBoot.Phase phase = HudBoot.phase(boot.seconds(), welcome, crawlLength);
        // The phase, its progress (into) and the fade are all derived from the same boot.seconds()
        // reading, so they stay consistent within one frame.
        return new View(v, HudTheme.of(v.theme()), phase, HudBoot.into(boot.seconds(), phase), HudBoot.fade(boot.seconds()), crawl, dash, tel, warning(dash, tel));
    }

    /** Slip warning from the driven, grounded wheels: LOCK when one slips backwards under
     *  braking, otherwise SPIN when one slips forwards under throttle. */
    private static LedBar.Warning warning(@Nullable DashLine line, @Nullable DriverTelemetryPacket tel) {
        // Both sources are needed: slip comes from telemetry, throttle and braking from the dash
        // line.
        if (line == null || tel == null) return LedBar.Warning.NONE;
        boolean spin = false, lock = false;
        for (var w : tel.wheels()) {
            // Undriven wheels, wheels off the ground and wheels with no slip reading (NaN) never
            // raise a warning.
            if (!w.driven() || !w.contact() || Float.isNaN(w.slip())) continue;
            // Spin needs slip above +0.3 and more than 5% throttle in either direction. For
            // example, slip 0.4 at throttle -0.5 counts as spin.
            spin |= w.slip() > WARN_SLIP && Math.abs(line.throttle()) > 0.05;
            lock |= w.slip() < -WARN_SLIP && line.braking();
        }
        // LOCK outranks SPIN, so one wheel locking and another spinning gives LOCK.
        return lock ? LedBar.Warning.LOCK : spin ? LedBar.Warning.SPIN : LedBar.Warning.NONE;
    }

    // ------------------------------------------------------------------ leds

    /** This frame's LED-bar expression for a view — the same record that paints the
     *  screen, so the bar can't disagree with it. */
    private static LedBar.Frame leds(View v) {
        // DARK yields a bar with every segment off. LIVE drives the bar from throttle (0 with no
        // dash line), the slip warning, and HelmetView.now() divided by 20.
        return switch (v.phase()) {
            case DARK -> LedBar.uniform(0, 0);
            case SELF_TEST -> LedBar.selfTest(v.into());
            case WELCOME -> LedBar.sweep(v.into());
            case LIVE -> LedBar.live(v.dash() == null ? 0 : v.dash().throttle(), v.warning(), HelmetView.now() / 20.0);
        };
    }

    /** The current LED frame for the given visor. */
    static LedBar.Frame currentLeds(HelmetVisor visor) { return leds(view(visor)); }

    /** {throttle percent (live only), warning code}: the code is 1 for spin, 2 for lock,
     *  with bit 4 set while the welcome plays. */
    static int[] glowReading(HelmetVisor visor) {
        // A fresh view is built per call, so the reading matches what renderHud would show at that
        // instant.
        View v = view(visor);
        // The throttle value is signed. For example, 0.734 gives 73 and reverse at -0.5 gives -50.
        // It is 0 in every phase but LIVE.
        int throttle = v.phase() == HudBoot.Phase.LIVE && v.dash() != null ? (int) Math.round(v.dash().throttle() * 100) : 0;
        int warning = switch (v.warning()) { case SPIN -> 1; case LOCK -> 2; case NONE -> 0; };
        // The value 4 is OR'd on top of the warning code, so a lock during the welcome reads 6.
        if (v.phase() == HudBoot.Phase.WELCOME) warning |= 4;
        return new int[]{ throttle, warning };
    }

    // ------------------------------------------------------------------ draw

    /** Draws the telemetry HUD. */
    public static void renderHud(GuiGraphics graphics, DeltaTracker partialTick) {
        ItemStack helmet = hudHelmet();
        if (helmet.isEmpty()) return;
        View v = view(DriverHelmetItem.visor(helmet));
        // DARK draws nothing, not even the plates. The visor glass is drawn separately by
        // renderVisor.
        if (v.phase() == HudBoot.Phase.DARK) return;   // booting dark: nothing to draw
        var mc = Minecraft.getInstance();
        Font font = mc.font;
        int scaledW = graphics.guiWidth(), scaledH = graphics.guiHeight();
        HudLayout lay = HudLayout.of(scaledW, scaledH);
        // sample() runs every frame, even when the G plate is hidden by layout or chat, so the
        // trail keeps filling.
        sample(v.tel());
        int barY = barY(lay);

        RenderSystem.depthMask(false);
        try {
            // The colour multiplier scales every fill and string drawn below. The finally block
            // resets it to opaque.
            if (v.fade() < 1.0) {                        // fading: dim the whole HUD
                RenderSystem.enableBlend();              // so the drawers' alpha works too
                graphics.setColor(1, 1, 1, (float) v.fade());
            }
            throttleBar(graphics, font, lay, barY, v);
            dashPlate(graphics, font, lay, v);
            if (lay.wheels) wheelsPlate(graphics, font, lay, v.tel(), v.theme());
            // The G plate is hidden while the chat screen is open.
            if (lay.g && !(mc.screen instanceof ChatScreen)) gPlate(graphics, font, lay, v.tel(), v.visor(), v.theme());
            // The toast sits just under the bar, so it takes this frame's eased barY rather than
            // recomputing it.
            if (themeToastNanos != Long.MIN_VALUE && System.nanoTime() - themeToastNanos < TOAST_NANOS) toast(graphics, font, lay, barY, v.theme());
        } finally {
            graphics.flush();
            graphics.setColor(1, 1, 1, 1);
            RenderSystem.depthMask(true);
        }
    }

    /** The bar's height, eased toward the clear position so it doesn't snap; after a
     *  gap of more than 500 ms it jumps straight to the target. */
    private static int barY(HudLayout lay) {
        // The target height clears whatever TopClearance reports across the bar plate's horizontal
        // span, from barX - 6 to barX + 93, down to maxBarY + 32.
        int target = lay.barYBelow(TopClearance.blockedBottom(
                lay.barX - 6, lay.barX + 88 + 5, lay.maxBarY + 32));
        long now = System.nanoTime();
        // The first call (NaN) and any pause over 500 ms snap straight to the target instead of
        // easing from a stale height.
        if (Float.isNaN(barYEased) || now - barNanos > 500_000_000L) barYEased = target;
        else {
            double dt = (now - barNanos) / 1e9;
            // Exponential easing with a 0.08 s time constant. For example, a 16 ms frame moves 1 -
            // e^-0.2 ≈ 18% of the way, so going from 20 toward 40 lands on 23.6, which rounds to
            // 24.
            barYEased += (float) ((target - barYEased) * (1 - Math.exp(-dt / EASE_SECONDS)));
        }
        barNanos = now;
        return Math.round(barYEased);
    }

    private static void sample(@Nullable DriverTelemetryPacket tel) {
        // Losing telemetry empties the trail and the interpolation pair, so a reconnect starts
        // fresh rather than blending from old data.
        if (tel == null) { trailSize = 0; lastSampled = null; previous = null; return; }
        // This is an identity check: the same packet object on later frames adds nothing, so the
        // trail grows once per new packet, not once per frame.
        if (tel == lastSampled) return;
        previous = lastSampled;   // consecutive samples drive the point's interpolation
        lastSampled = tel;
        sampledNanos = System.nanoTime();
        TRAIL_LAT[trailHead] = tel.latG();
        TRAIL_LON[trailHead] = tel.lonG();
        // Writes wrap around the 20 slots and the size saturates at 20, so the oldest sample is
        // overwritten.
        trailHead = (trailHead + 1) % TRAIL;
        trailSize = Math.min(TRAIL, trailSize + 1);
    }

    // ---- throttle bar: the shared LED strip + a live readout line --------

    // Roles 1-5 map to theme colours; any other role falls back to the segment's own role.
    private static int roleColour(int role, int i, HudTheme t) {
        // Roles 1-5 pick a theme colour. Any other role, including the idle role 0, defers to the
        // static role LedBar.segment(i) gives segment i.
        return switch (role) {
            case 1 -> t.shiftLow;
            case 2 -> t.shiftMid;
            case 3 -> t.shiftHigh;
            case 4 -> t.bad;
            case 5 -> t.cool;
            default -> roleColour(LedBar.segment(i), i, t);
        };
    }

    /** The 15-segment LED bar on its plate, with a status line underneath; long problem
     *  or extras text scrolls. */
    private static void throttleBar(GuiGraphics g, Font font, HudLayout lay, int barY, View v) {
        HudTheme t = v.theme();
        int barX0 = lay.barX;
        // The plate runs from 6 px left of the bar to 5 px past its 88 px width, and from 4 px
        // above the LEDs to 24 px below the bar's top.
        plate(g, t, barX0 - 6, barY - 4, barX0 + 88 + 5, barY - 4 + 32 - 4);

        LedBar.Frame led = leds(v);
        // Unlit segments glow faintly: 6% during the self-test so the test pattern stands out, and
        // 20% otherwise.
        double idle = v.phase() == HudBoot.Phase.SELF_TEST ? 0.06 : 0.2;
        boolean reverse = v.phase() == HudBoot.Phase.LIVE && v.dash() != null && v.dash().throttle() < 0;
        // Fifteen 4 px segments at a 6 px pitch span 14 * 6 + 4 = 88 px, the width used for the
        // plate, the status text and the toast centre.
        for (int i = 0; i < 15; i++) {
            int x = barX0 + i * 6;
            int role = led.role()[i];
            float bri = led.level()[i];
            if (role == 0 || bri <= 0) {
                // In reverse, every unlit segment takes the theme's bad colour instead of its
                // position colour.
                int c = reverse ? t.bad : roleColour(LedBar.segment(i), i, t);
                g.fill(x, barY, x + 4, barY + 4, argb(idle, c));
            } else {
                int c = roleColour(role, i, t);
                // A lit segment gets a 1 px halo at 35% of its level and a core whose alpha never
                // drops below 20%, so even a faint segment stays visible.
                g.fill(x - 1, barY - 1, x + 4 + 1, barY + 4 + 1, argb(0.35 * bri, c));
                g.fill(x, barY, x + 4, barY + 4, argb(Math.max(0.2, bri), c));
            }
        }

        // Status line under the bar, highest priority first.
        int textY = barY + 4 + 5;
        DashLine reading = v.dash();
        DriverTelemetryPacket tel = v.tel();
        String text;
        int colour;
        boolean scroll = false;
        // The chain picks the first match: self-test, welcome, a recent impact, airborne, no dash
        // link, a problem, extras, then the idle label.
        if (v.phase() == HudBoot.Phase.SELF_TEST) { text = "System check"; colour = argb(0.8, t.text); }
        else if (v.phase() == HudBoot.Phase.WELCOME) { text = "All systems OK"; colour = argb(0.92, t.ok); }
        else if (tel != null && tel.impactAge() >= 0 && tel.impactAge() < IMPACT_TICKS) { text = String.format(Locale.ROOT, "IMPACT %.1f g", tel.impactG()); colour = argb(1, t.bad); }
        else if (tel != null && tel.airNow() > 0) { text = String.format(Locale.ROOT, "AIRBORNE %.1f s", tel.airNow()); colour = argb(1, t.warn); }
        else if (reading == null) { text = "No VCC link"; colour = argb(0.62, t.text); }
        else if (!reading.problem().isEmpty()) { text = "! " + reading.problem(); colour = argb(1, t.warn); scroll = true; }
        else if (!reading.extras().isEmpty()) { text = reading.extras(); colour = argb(0.86, t.text); scroll = font.width(text) > 88; }
        else { text = "VCC Mk IV"; colour = argb(0.92, t.ok); }

        // The scissor is 9 px high, one text line, and bounds the line to the bar's 88 px.
        int tw = font.width(text);
        // Scissor keeps scrolling text inside the bar's width.
        g.enableScissor(barX0, textY, barX0 + 88, textY + 9);
        if (scroll) {
            // The cast binds before %, so the offset is (int)(now * 1.2) mod cycle. The text
            // enters at the right edge and moves left until it clears the left edge plus a 24 px
            // gap. For example, a 100 px text gives a 212 px cycle.
            int cycle = tw + 88 + 24, x = barX0 + 88 - (int) (HelmetView.now() * 1.2) % cycle;
            g.drawString(font, text, x, textY, colour, false);
        } else {
            // Text that is not scrolling is centred in the 88 px bar.
            g.drawString(font, text, barX0 + (88 - tw) / 2, textY, colour, false);
        }
        g.disableScissor();
    }

    /** The new theme's name on a small plate under the bar. */
    private static void toast(GuiGraphics g, Font font, HudLayout lay, int barY, HudTheme t) {
        // The theme's name is looked up through its own translation key built from t.id, then
        // placed into the toast's translated template.
        MutableComponent line = Component.translatable("hud.create_stats.driver_helmet.theme", Component.translatable("hud.create_stats.driver_helmet.theme." + t.id));
        // The plate is 12 px wider than the text, centred on the bar's midpoint (barX + 44), and
        // starts at barY + 28 where the bar plate ends.
        int w = font.width(line) + 12, x0 = lay.barX + 44 - w / 2, y0 = barY - 4 + 32;
        plate(g, t, x0, y0, x0 + w, y0 + 13);
        g.drawString(font, line, x0 + 6, y0 + 3, argb(1, t.primary), false);
    }

    // ---- dash plate: flags, gear + speed, steering ----

    /** The dash plate: flag row, gear and speed (or the welcome crawl), and steering. */
    private static void dashPlate(GuiGraphics g, Font font, HudLayout lay, View v) {
        HudTheme t = v.theme();
        var line = v.dash();
        // During the self-test, every flag, the gear and the speed are forced on so every dot can
        // be checked.
        boolean test = v.phase() == HudBoot.Phase.SELF_TEST;
        plate(g, t, lay.dashX0, lay.dashY0, lay.dashX1, lay.dashY1);
        int x = lay.dashX0 + 7, right = lay.dashX1 - 6, top = lay.dashY0 + 6;

        // Flag row: filled when active, outlined when not; all filled during the self-test.
        String[] flagT = {"BRK", "BST", "HLD", "NV"};
        boolean[] flagOn = {line != null && line.braking(), line != null && line.boosting(),
                line != null && line.holding(), v.visor().nightVision()};
        int[] flagC = {t.bad, t.cool, t.warn, t.ok};
        int fx = x;
        for (int i = 0; i < flagT.length; i++) {
            // Flag widths come from the small LED style (dot 1, gap 0, track 1) plus 3 px padding
            // on each side; flags are spaced 2 px apart.
            int fw = LedFont.width(flagT[i], 1, 0, 1) + 6;
            if (!flagOn[i] && !test) {
                outline(g, fx, top - 2, fx + fw, top + 9, argb(0.28, t.text));
                led(g, flagT[i], fx + 3, top, argb(0.34, t.text), 1, 0, 1, 0);
            } else {
                g.fill(fx, top - 2, fx + fw, top + 9, argb(0.94, flagC[i]));
                led(g, flagT[i], fx + 3, top, argb(1, t.plate), 1, 0, 1, 0);
            }
            fx += fw + 2;
        }

        // Gear and km/h; the welcome crawl owns the whole row while it runs.
        int y = top + 15;
        if (v.phase() == HudBoot.Phase.WELCOME) {
            // The crawl starts at the right edge of its 97 px window and slides left 150 px per
            // unit of into. The scissor clips it to the row.
            int scroll = x + CRAWL_WINDOW - (int) Math.round(v.into() * 150);
            g.enableScissor(x - 3, y - 3, right + 1, y + 23);
            led(g, v.crawl(), scroll, y, argb(1, t.primary), 2, 1, 1, 0);
            g.disableScissor();
        } else {
            // '8' lights every segment in the self-test. '-' shows when there is no dash link.
            char gear = test ? '8' : line == null ? '-' : line.gear();
            int gc = gear == 'B' ? t.bad : gear == 'H' ? t.cool : t.primary;
            // The gear box is sized from the width of "D" in the large style. It has a 3 px
            // margin, and its 23 px height fits the 20 px LED glyph (7 rows at a 3 px pitch, minus
            // the last gap).
            outline(g, x - 3, y - 3, x + LedFont.width("D", 2, 1, 1) + 3, y + 23, argb(0.6, gc));
            led(g, String.valueOf(gear), x, y, argb(1, gc), 2, 1, 1, 0.08f);
            String kmh = test ? "888" :
                    line == null ? "---" : String.format(Locale.ROOT, "%03d", Math.min(999, Math.round(Math.abs(DashFeed.smoothKmh()))));
            int unitX = right - font.width("km/h");
            int speedRight = unitX - 5;
            int speedW = LedFont.width(kmh, 2, 1, 1);
            // The digits are right-aligned 5 px before the "km/h" unit, which itself is
            // right-aligned to the plate's inner edge.
            led(g, kmh, speedRight - speedW, y, argb(1, t.primary), 2, 1, 1, 0.08f);
            g.drawString(font, "km/h", unitX, y + 7, argb(0.84, t.text), false);
        }

        // Steering: a track with a centre mark and a marker at the current steer.
        int sy = y + 29;
        g.drawString(font, "Steer", x, sy - 3, argb(0.8, t.text), false);
        int barX0 = right - 58;
        // The track is 59 px wide with the centre mark at +29, so a steer of 1 moves the marker 27
        // px right of centre, to +56.
        g.fill(barX0, sy, barX0 + 59, sy + 2, argb(0.31, t.text));
        g.fill(barX0 + 29, sy - 3, barX0 + 30, sy + 5, argb(0.66, t.text));
        if (line != null && !test) {
            int markX = barX0 + 29 + (int) Math.round(line.steer() * 27);
            g.fill(markX - 1, sy - 3, markX + 2, sy + 5, argb(1, t.primary));
        }
    }

    // ---- wheel cluster, under the dash plate ---------------

    /** Wheels plate: the car in plan view — each wheel a glyph at its place, coloured by
     *  slip, with a load bar beside — and underneath the mean applied/actual drive, the
     *  worst slip and the lowest grip. */
    private static void wheelsPlate(GuiGraphics g, Font font, HudLayout lay,
            @Nullable DriverTelemetryPacket tel, HudTheme t) {
        int x0 = lay.dashX0, x1 = lay.dashX1, y0 = lay.wheelsY0, right = x1 - 6;
        plate(g, t, x0, y0, x1, lay.wheelsY1);
        g.drawString(font, "Wheels", x0 + 6, y0 + 4, argb(0.62, t.text), false);
        // With no packet, the list is empty, so the same empty branch reports the missing
        // telemetry.
        var wheels = tel == null ? List.<DriverTelemetryPacket.Wheel>of() : tel.wheels();
        int cx = (x0 + x1) / 2, cy = y0 + 34;
        if (wheels.isEmpty()) {
            String note = tel == null ? "No telemetry" : "No wheels found";
            g.drawString(font, note, cx - font.width(note) / 2, cy - 4, argb(0.55, t.text), false);
            return;
        }
        // The wheel count is right-aligned on the title row.
        g.drawString(font, "" + wheels.size(), right - font.width("" + wheels.size()), y0 + 4, argb(0.62, t.text), false);

        // Plan view scaled to the cluster: x grows right, +lon (forward) grows up.
        float minLat = Float.MAX_VALUE, maxLat = -Float.MAX_VALUE, minLon = Float.MAX_VALUE, maxLon = -Float.MAX_VALUE;
        for (var w : wheels) {
            minLat = Math.min(minLat, w.lat()); maxLat = Math.max(maxLat, w.lat());
            minLon = Math.min(minLon, w.lon()); maxLon = Math.max(maxLon, w.lon());
        }
        float midLat = (minLat + maxLat) / 2, midLon = (minLon + maxLon) / 2;
        // The scale is the smaller of 80 px across the lateral span and 28 px across the
        // longitudinal span, capped at 12 px per unit. Spans below 1 count as 1, which avoids
        // dividing by zero for one wheel. For example, with spans 1.6 and 3 the scale is min(12,
        // 50, 9.33) = 9.33.
        float scale = Math.min(12, Math.min(80 / Math.max(1, maxLat - minLat), 28 / Math.max(1, maxLon - minLon)));
        // The outline half-sizes add 6 and 7 px so glyphs at the extremes sit inside it. For
        // example, spans 1.6 and 3 at scale 9.33 give hw = 15 / 2 + 6 = 13 and hd = 28 / 2 + 7 =
        // 21.
        int hw = Math.round((maxLat - minLat) * scale) / 2 + 6, hd = Math.round((maxLon - minLon) * scale) / 2 + 7;
        outline(g, cx - hw, cy - hd, cx + hw + 1, cy + hd + 1, argb(0.22, t.text));
        g.fill(cx, cy - hd - 3, cx + 1, cy - hd - 1, argb(0.45, t.text));          // forward tick
        g.fill(cx - 1, cy - hd - 2, cx + 2, cy - hd - 1, argb(0.45, t.text));      // nose

        // Aggregates gathered in the same pass: applied/actual are means over driven
        // wheels, slip keeps the wheel with the largest |slip|, grip keeps the lowest.
        double appSum = 0, actSum = 0; int nApp = 0, nAct = 0;
        double worstSlip = 0, gripMin = Double.NaN; int nSlip = 0;
        for (var w : wheels) {
            int px = cx + Math.round((w.lat() - midLat) * scale);
            int py = cy - Math.round((w.lon() - midLon) * scale);   // forward up
            // The lowest grip is taken before the contact check, so airborne and undriven wheels
            // also count toward it. NaN grips are skipped.
            if (!Float.isNaN(w.grip()) && (Double.isNaN(gripMin) || w.grip() < gripMin)) gripMin = w.grip();
            if (w.driven()) {   // applied/actual only count driven wheels
                // The applied mean uses magnitudes, while the actual mean keeps its sign and skips
                // NaN readings.
                appSum += Math.abs(w.applied()); nApp++;
                if (!Float.isNaN(w.actual())) { actSum += w.actual(); nAct++; }
            }
            if (!w.contact()) {   // airborne: hollow outline
                outline(g, px - 3, py - 5, px + 4, py + 6, argb(0.45, t.text));
                continue;
            }
            int wheelColour; double fill;
            if (w.driven() && !Float.isNaN(w.slip())) {
                double s = Math.abs(w.slip());
                // Slip under 0.1 is ok, under 0.3 is warn, and at 0.3 or more is bad, the same
                // threshold the LED warning uses.
                wheelColour = s < 0.1 ? t.ok : s < WARN_SLIP ? t.warn : t.bad;
                // Grip dims the tyre: grip 0.5 gives alpha 0.45 + 0.275 = 0.725. A NaN grip draws
                // fully opaque.
                fill = Float.isNaN(w.grip()) ? 1.0 : 0.45 + 0.55 * Math.min(1, w.grip());
                nSlip++; if (Math.abs(w.slip()) > Math.abs(worstSlip)) worstSlip = w.slip();
            } else {
                wheelColour = t.text; fill = 0.55;   // no slip reading
            }
            // Two overlapping rectangles give the tyre clipped corners.
            g.fill(px - 3, py - 4, px + 4, py + 5, argb(fill, wheelColour));      // the tyre
            g.fill(px - 2, py - 5, px + 3, py + 6, argb(fill, wheelColour));
            // Load bar beside the wheel: vertical, filled from the bottom.
            int bx = px + (w.lat() >= midLat ? 5 : -5);
            // Load is clamped to 0..1 over 11 px. For example, load 0.5 rounds 5.5 to 6 px.
            int fillH = Math.round(Math.max(0, Math.min(1, w.load())) * 11);
            g.fill(bx, py - 5, bx + 1, py + 6, argb(0.16, t.text));
            if (fillH > 0) g.fill(bx, py + 6 - fillH, bx + 1, py + 6, argb(0.7, t.text));
        }

        // Two rows of two cells: App/Act, then Slip/Grip.
        int app2 = y0 + 61, slip2 = y0 + 71, mid = (x0 + x1) / 2;
        double mag = Math.abs(worstSlip);
        cell(g, font, "App", nApp == 0 ? "--" : String.format(Locale.ROOT, "%.0f", appSum / nApp), x0 + 6, mid - 3, app2, t.primary, t);
        cell(g, font, "Act", nAct == 0 ? "--" : String.format(Locale.ROOT, "%.0f", actSum / nAct), mid + 3, x1 - 6, app2, t.primary, t);
        // Slip keeps its sign. For example, a worst slip of -0.42 shows as "-42%" in the bad
        // colour.
        cell(g, font, "Slip", nSlip == 0 ? "--" : String.format(Locale.ROOT, "%+.0f%%", worstSlip * 100),
                x0 + 6, mid - 3, slip2, mag < 0.1 ? t.ok : mag < WARN_SLIP ? t.warn : t.bad, t);
        // Grip is capped at 100% for display. The colour is primary at 0.8 or above (or with no
        // reading), warn at 0.5 or above, and bad below that.
        cell(g, font, "Grip", Double.isNaN(gripMin) ? "--" : String.format(Locale.ROOT, "%.0f%%", Math.min(1, gripMin) * 100),
                mid + 3, x1 - 6, slip2,
                Double.isNaN(gripMin) || gripMin >= 0.8 ? t.primary : gripMin >= 0.5 ? t.warn : t.bad, t);
    }

    /** One labelled value in a two-cell row: dim label on the left, value right-aligned
     *  against {@code right}. */
    private static void cell(GuiGraphics g, Font font, String label, String value, int left, int right, int y0b, int colour, HudTheme t) {
        // The label is at 60% alpha on the left; the value is at full alpha.
        label(g, font, label, left, y0b, t);
        g.drawString(font, value, right - font.width(value), y0b, argb(1, colour), false);
    }

    // ---- G-meter plate -----------

    /** The G plate: a friction circle with the recent trail and the interpolated current
     *  point, followed by G, odometer/trip, attitude and air/impact readouts. */
    private static void gPlate(GuiGraphics g, Font font, HudLayout lay, @Nullable DriverTelemetryPacket tel, HelmetVisor v, HudTheme t) {
        int x0 = lay.gX0, x1 = lay.gX1, y0 = lay.gY0, right = x1 - 6;
        plate(g, t, x0, y0, x1, lay.gY1);
        g.drawString(font, "G", x0 + 6, y0 + 4, argb(0.62, t.text), false);
        // The scale is 30 px per g, so the outer ring marks 1 g and the inner ring 0.5 g.
        int cx = (x0 + x1) / 2, cy = y0 + 45;
        // Envelope rings and dotted cross-hair.
        ring(g, cx, cy, 30, 48, argb(0.22, t.text));
        ring(g, cx, cy, 15, 28, argb(0.16, t.text));
        // The cross-hair has 16 dots per axis, every 4 px from -30 to +30.
        for (int d = -30; d <= 30; d += 4) {
            g.fill(cx + d, cy, cx + d + 1, cy + 1, argb(0.12, t.text));
            g.fill(cx, cy + d, cx + 1, cy + d + 1, argb(0.12, t.text));
        }
        double latG = 0, lonG = 0;
        if (tel != null) {
            for (int i = 0; i < trailSize; i++) {   // oldest → newest, fading in
                // Walks from the oldest slot forward. With size 20 and head 5, i = 0 reads slot 5
                // and i = 19 reads slot 4.
                int slot = (trailHead - trailSize + i + TRAIL) % TRAIL;
                int px = cx + (int) Math.round(clamp(TRAIL_LAT[slot], 1.3) * 30);
                int py = cy - (int) Math.round(clamp(TRAIL_LON[slot], 1.3) * 30);
                // Alpha ramps with age, so the newest dot is at 0.48 and the oldest of a full
                // trail at 0.1.
                g.fill(px, py, px + 2, py + 2, argb(0.08 + 0.4 * (i + 1) / trailSize, t.cool));
            }
            // Point animation: blend between the two newest samples over 250 ms;
            // never extrapolate past the latest reading.
            double t2 = previous == null ? 1 : Math.min(1, (System.nanoTime() - sampledNanos) / 250_000_000.0);
            latG = previous == null ? tel.latG() : previous.latG() + (tel.latG() - previous.latG()) * t2;
            lonG = previous == null ? tel.lonG() : previous.lonG() + (tel.lonG() - previous.lonG()) * t2;
            // Readings clamp at ±1.3 g, so the point never strays more than 39 px from centre.
            int px = cx + (int) Math.round(clamp(latG, 1.3) * 30);
            int py = cy - (int) Math.round(clamp(lonG, 1.3) * 30);
            g.fill(px - 2, py - 2, px + 3, py + 3, argb(0.35, t.primary));
            g.fill(px - 1, py - 1, px + 2, py + 2, argb(1, t.primary));
            // The total is the magnitude of the interpolated point, not of the raw packet.
            String totalG = String.format(Locale.ROOT, "%.2fg", Math.hypot(latG, lonG));
            g.drawString(font, totalG, x1 - 6 - font.width(totalG), y0 + 4, argb(1, t.primary), false);
        }
        // With no packet, latG and lonG stay 0, so these rows show "--" instead.
        row(g, font, "Lateral", tel == null ? "--" : String.format(Locale.ROOT, "%+.2f g", latG), x0, x1, y0 + 81, t);
        row(g, font, "Long", tel == null ? "--" : String.format(Locale.ROOT, "%+.2f g", lonG), x0, x1, y0 + 90, t);
        row(g, font, "Vert", tel == null ? "--" : String.format(Locale.ROOT, "%.2f g", tel.vertG()), x0, x1, y0 + 99, t);
        row(g, font, "Peak 10s", tel == null ? "--" : String.format(Locale.ROOT, "%.2f g", tel.peakG()), x0, x1, y0 + 108, t);
        // The odometer falls back to the visor's stored odometer when there is no telemetry.
        row(g, font, "Odo", km(tel == null ? v.odometer() : tel.odometer()), x0, x1, y0 + 120, t);
        row(g, font, "Trip", tel == null ? "--" : km(tel.trip()), x0, x1, y0 + 129, t);
        row(g, font, "Time", tel == null ? "--" : clock(tel.tripTicks()), x0, x1, y0 + 138, t);
        row(g, font, "Top", tel == null ? "--" : String.format(Locale.ROOT, "%.0f km/h", tel.topSpeed() * 3.6), x0, x1, y0 + 147, t);
        int mid = (x0 + x1) / 2;
        cell(g, font, "Pitch", tel == null ? "--" : String.format(Locale.ROOT, "%+.0f°", tel.pitch()), x0 + 6, mid - 3, y0 + 159, t.primary, t);
        cell(g, font, "Roll", tel == null ? "--" : String.format(Locale.ROOT, "%+.0f°", tel.roll()), mid + 3, x1 - 6, y0 + 159, t.primary, t);
        boolean airborne = tel != null && tel.airNow() > 0;
        // The air cell shows the current airtime while airborne, in warn colour. Otherwise it
        // shows the last airtime if positive, or "--".
        cell(g, font, "Air", tel == null ? "--" : airborne ? String.format(Locale.ROOT, "%.1fs", tel.airNow())
                        : tel.lastAir() > 0 ? String.format(Locale.ROOT, "%.1fs", tel.lastAir()) : "--",
                x0 + 6, mid - 3, y0 + 171, airborne ? t.warn : t.primary, t);
        cell(g, font, "Hit", tel == null || tel.tripImpact() <= 0 ? "--" : String.format(Locale.ROOT, "%.1fg", tel.tripImpact()), mid + 3, x1 - 6, y0 + 171, t.primary, t);
    }

    private static String km(double metres) {
        // Precision drops as distance grows. For example, 9876 m shows as "9.88 km", 123450 m as
        // "123.5 km", and 1000 km or more with no decimals.
        double km = metres / 1000;
        return String.format(Locale.ROOT, km < 10 ? "%.2f km" : km < 1000 ? "%.1f km" : "%.0f km", km);
    }

    private static String clock(int ticks) {
        // Ticks are counted at 20 per second. For example, 7300 ticks is 365 s, shown as "06:05",
        // and 80000 ticks is 4000 s, shown as "1:06:40".
        int s = ticks / 20;
        return s >= 3600 ? String.format(Locale.ROOT, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60) :
                String.format(Locale.ROOT, "%02d:%02d", s / 60, s % 60);
    }

    // ---- drawing primitives ----------------------------------------------

    private static void plate(GuiGraphics g, HudTheme t, int x0, int y0, int x1, int y1) {
        // Plate opacity comes from the theme's plateAlpha, not a fixed value.
        g.fill(x0, y0, x1, y1, argb(t.plateAlpha, t.plate));
        // Top-edge stripe.
        g.fill(x0 + 1, y0, x1 - 1, y0 + 1, argb(0.67, t.stripe));
    }

    /**
     * Returns the x just past the label's end.
     */
    private static int label(GuiGraphics g, Font font, String s, int x, int y, HudTheme t) {
        g.drawString(font, s, x, y, argb(0.6, t.text), false);
        return x + font.width(s);
    }

    private static void row(GuiGraphics g, Font font, String name, String value, int x0, int x1, int y, HudTheme t) {
        // Label and value sit 6 px inside the plate edges, with the value right-aligned.
        label(g, font, name, x0 + 6, y, t);
        g.drawString(font, value, x1 - 6 - font.width(value), y, argb(1, t.primary), false);
    }

    /** A dotted circle of radius {@code rIn} made of {@code rOut} single-pixel dots. */
    private static void ring(GuiGraphics g, int cx, int cy, int rIn, int rOut, int colour) {
        for (int deg = 0; deg < rOut; deg++) {
            // Dot deg of rOut sits at an equal angle step, so 48 dots at radius 30 land 7.5°
            // apart.
            double a = 2 * Math.PI * deg / rOut;
            int px = cx + (int) Math.round(Math.cos(a) * rIn), py = cy + (int) Math.round(Math.sin(a) * rIn);
            g.fill(px, py, px + 1, py + 1, colour);
        }
    }

    private static void outline(GuiGraphics g, int x0, int y0, int x1, int y1, int colour) {
        // A 1 px border inside [x0, x1) by [y0, y1). The side strokes skip the corner pixels
        // already drawn by the top and bottom strokes.
        g.fill(x0, y0, x1, y0 + 1, colour);
        g.fill(x0, y1 - 1, x1, y1, colour);
        g.fill(x0, y0 + 1, x0 + 1, y1 - 1, colour);
        g.fill(x1 - 1, y0 + 1, x1, y1 - 1, colour);
    }

    /** Draws text in the 5×7 LED font: lit dots in {@code colour}, unlit dots (when
     *  {@code idle} > 0) in the same colour with its alpha scaled by {@code idle}.
     *  {@code dot} is the dot size, {@code gap} the space between dots and {@code track}
     *  the extra spacing between characters in dot units. */
    private static void led(GuiGraphics g, String text, int x, int y, int colour,
                            int dot, int gap, int track, float idle) {
        int pitch = dot + gap;
        // Unlit dots keep the RGB but scale the alpha. For example, alpha 255 with idle 0.08 gives
        // alpha 20.
        int dim = (int) ((colour >>> 24 & 0xFF) * idle) << 24 | colour & 0xFFFFFF;
        int pen = x;
        for (int c = 0, n = text.length(); c < n; c++) {
            char ch = text.charAt(c);
            // Each glyph is a 5 by 7 grid; a dot is drawn only where LedFont lights it, or as a
            // dim dot when idle is positive.
            for (int row = 0; row < 7; row++)
                for (int col = 0; col < 5; col++) {
                    int px = pen + col * pitch, py = y + row * pitch;
                    if (LedFont.lit(ch, col, row)) {
                        g.fill(px, py, px + dot, py + dot, colour);
                    } else if (idle > 0) {
                        g.fill(px, py, px + dot, py + dot, dim);
                    }
                }
            // The pen advances one glyph width plus tracking. For example, dot 2, gap 1, track 1
            // gives 5 * 3 - 1 + 2 = 16 px per character.
            pen += 5 * pitch - gap + track * dot;
        }
    }

    /**
     * Symmetric clamp to the range [-limit, limit].
     */
    private static double clamp(double v, double limit) { return Math.max(-limit, Math.min(limit, v)); }

    private static int argb(double a, int rgb) {
        // Alpha is clamped to 0..1 and scaled to 0..255 in the top byte. For example, argb(0.2,
        // TINT) gives alpha 51, which is 0x3312183E.
        return (int) Math.round(Math.max(0, Math.min(1, a)) * 255) << 24 | (rgb & 0xFFFFFF);
    }

}

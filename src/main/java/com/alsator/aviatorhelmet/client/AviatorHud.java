/*
 * Draws the aviator helmet's overlay in two independent passes that a caller invokes each frame:
 * renderLenses paints a tinted lens frame whose coverage follows the goggles' raise/lower motion,
 * and renderHud paints the instruments (heading ribbon, altitude tape with drum and statoscope,
 * engine telegraph, attitude reticle, mode text and a wrapped banner). Both read the worn helmet's
 * goggles and the lamp's warmth over time, and they skip drawing when no helmet is worn or the
 * goggles are out of view. Smoothed values live in the shared STATE, which renderHud refreshes
 * from the newest packet before anything is drawn. The draw helpers then read STATE for animated
 * values and the packet for raw marks, and all of them draw through one HudPen, whose glow each
 * helper sets before it draws.
 */
package com.alsator.aviatorhelmet.client;

import com.alsator.aviatorhelmet.AerialHudPacket;
import com.alsator.aviatorhelmet.AviatorGoggles;
import com.alsator.aviatorhelmet.AviatorHelmetItem;
import com.alsator.aviatorhelmet.AviatorHelmets;
import com.alsator.aviatorhelmet.AviatorHudLayout;
import com.alsator.aviatorhelmet.AviatorModes;
import com.alsator.aviatorhelmet.GoggleMotion;
import com.alsator.aviatorhelmet.HudTone;
import com.alsator.aviatorhelmet.LampWarmth;
import com.alsator.aviatorhelmet.client.HudPen.Align;
import com.alsator.driverhelmet.client.TopClearance;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * The aviator helmet's screen overlay. {@link #renderLenses} draws the tinted lens frame and
 * {@link #renderHud} draws the instruments, both for the worn helmet's {@link AviatorGoggles}, fed
 * by the latest {@link AerialHudPacket} through an {@link AviatorHudState}.
 */
public final class AviatorHud {
    static final ResourceLocation LENSES = ResourceLocation.fromNamespaceAndPath(
            "create_stats", "textures/gui/aviator_helmet_lenses.png");
    /**
     * Pixel size of the lens texture, passed to blit both as the source region and as the full
     * texture size.
     */
    private static final int LENSES_W = 512;
    private static final int LENSES_H = 400;
    /** The texture rows that span the screen height; the rest of the artwork runs past the bottom. */
    private static final double LENSES_SCREEN_H = 320.0;

    /**
     * Opaque RGB of the dark band and the brass line along the lifted lens's lower edge; RIM_ALPHA
     * supplies their shared alpha byte.
     */
    private static final int RIM = 0x120C06;
    private static final int BRASS = 0x966834;
    private static final int RIM_ALPHA = 215;
    /** How long the tone toast shows after the tone is switched, and when it last was. */
    private static final long TOAST_NANOS = 1_600_000_000L;
    /**
     * Set by toneChanged and compared against System.nanoTime() in renderHud; the toast shows
     * while the difference is under TOAST_NANOS.
     */
    private static long toneToastNanos = -(1L << 62);

    /** Starts the tone toast. */
    static void toneChanged() {
        toneToastNanos = System.nanoTime();
    }

    /**
     * Holds the smoothed readings and per-instrument glows; it is updated only in renderHud and
     * read by every instrument helper.
     */
    private static final AviatorHudState STATE = new AviatorHudState();
    /** The compass's top edge, eased toward clearing whatever {@link TopClearance} reports above it. */
    private static double compassTop = 14.0;

    private AviatorHud() {
    }

    /** The worn helmet's stack, or empty when none is worn or there is no player. */
    private static ItemStack helmet() {
        var minecraft = Minecraft.getInstance();
        return minecraft.player == null ? ItemStack.EMPTY : AviatorHelmets.worn(minecraft.player);
    }

    private static boolean firstPerson() {
        return Minecraft.getInstance().options.getCameraType().isFirstPerson();
    }

    /**
     * Draws the tinted lens frame, sliding it up off the screen as the goggles are raised.
     */
    public static void renderLenses(GuiGraphics graphics, DeltaTracker delta) {
        var stack = helmet();
        if (stack.isEmpty() || !AviatorModes.lensesInView(firstPerson())) return;

        var goggles = AviatorHelmetItem.goggles(stack);
        double time = GoggleView.secondsInto(goggles);
        double lens = GoggleMotion.lensCover(goggles.down(), time);
        // A lens cover this close to zero draws nothing visible, so the frame is skipped.
        if (lens <= 0.002) return;
        var tone = HudTone.of(goggles.tone());

        int screenW = graphics.guiWidth();
        int screenH = graphics.guiHeight();
        // Near-full cover is treated as full so the frame locks to the screen height instead of
        // wobbling by a rounding pixel.
        boolean covering = lens >= 0.999;
        // Raising the lenses slides the frame up out of the screen rather than compressing it.
        double rim = 1.05;
        // slide grows from 0 at full cover to 1.05 screen heights at none; e.g. screenH 240, lens
        // 0.5 gives slide 126 and lensH round(297.84 - 126) = 172.
        double slide = (1.0 - lens) * screenH * rim;
        int lensH = covering ? screenH : (int) Math.round(screenH * 1.241 - slide);
        if (lensH <= 0) return;

        // A dimming lamp dims the tint.
        double brightness = LampWarmth.warm(goggles.down(), time);
        // Squaring the cover makes the tint fade faster than the frame slides; e.g. lens 0.5 with
        // full brightness gives 0.25, and an unlit lamp scales that by 0.7.
        double opacity = lens * lens * (0.7 + 0.3 * brightness);

        // The overlay must not write depth; the finally block restores the depth mask even if a
        // draw call throws.
        RenderSystem.depthMask(false);
        try {
            // Tint first, then the lens artwork over it.
            int baseAlpha = tone.tint >>> 24 & 0xFF;
            // Keeps the tone's RGB and scales only its alpha; e.g. base alpha 128 at opacity 0.25
            // becomes 32, and an alpha of 0 skips the fill.
            int tint = (int) Math.round(baseAlpha * opacity) << 24 | (tone.tint & 0xFFFFFF);
            if (tint >>> 24 > 0) graphics.fill(0, 0, screenW, Math.min(screenH, lensH), tint);
            RenderSystem.enableBlend();
            // Clipping to the lens's current lower edge keeps the artwork and tint from showing
            // below the lifted rim.
            graphics.enableScissor(0, 0, screenW, Math.min(screenH, lensH));
            // The 400-row texture is stretched so that 320 of its rows fill the screen, making the
            // frame 1.25 screen heights tall; it moves up by the same slide as the edge.
            int lensFrameH = (int) Math.round(screenH * LENSES_H / LENSES_SCREEN_H);
            int lensTop = (int) Math.round(-slide);
            graphics.blit(LENSES, 0, lensTop, screenW, lensFrameH,
                    0, 0, LENSES_W, LENSES_H, LENSES_W, LENSES_H);
            graphics.disableScissor();
            // The rim is drawn only while the lower edge is on or just below the screen; at full
            // cover it would sit off-screen.
            if (!covering && lensH < screenH + 6) {
                // The lifted lens's lower edge: a dark band, then a brass line.
                graphics.fill(0, lensH - 5, screenW, lensH - 1, RIM_ALPHA << 24 | RIM);
                graphics.fill(0, lensH - 1, screenW, lensH + 1, RIM_ALPHA << 24 | BRASS);
            }
        } finally {
            // Flushing before the depth mask is restored makes the buffered lens quads render with
            // depth writes still off.
            graphics.flush();
            RenderSystem.depthMask(true);
        }
    }

    // ------------------------------------------------------------------------------------------
    // The instrument overlay.
    // ------------------------------------------------------------------------------------------

    /**
     * Draws the instrument overlay while the goggles are in view and the lamp is lit; with no
     * packet, only a dim reticle.
     */
    public static void renderHud(GuiGraphics graphics, DeltaTracker delta) {
        var minecraft = Minecraft.getInstance();
        var stack = helmet();
        // Also checks the player directly, because hudInView below needs the player's passenger
        // state.
        if (stack.isEmpty() || minecraft.player == null) return;

        var goggles = AviatorHelmetItem.goggles(stack);
        if (!AviatorModes.hudInView(goggles.down(), firstPerson(), minecraft.player.isPassenger())) {
            return;
        }
        double time = GoggleView.secondsInto(goggles);
        // The instruments stay dark until the lamp is lit, even when the goggles are down.
        if (!LampWarmth.lit(goggles.down(), time)) return;

        Font font = minecraft.font;
        int screenW = graphics.guiWidth();
        int screenH = graphics.guiHeight();
        var packet = AerialHudPacket.current();
        // STATE is stamped with the current time on every frame a packet exists, so its smoothing
        // keeps advancing between packet arrivals.
        if (packet != null) STATE.update(packet, System.nanoTime());

        // Ease the compass down until it clears whatever TopClearance reports across its span.
        var span = AviatorHudLayout.of(screenW, screenH).compassSpan();
        // The standoff is never less than 14 px, and otherwise sits 4 px below the lowest point
        // TopClearance reports over the compass span (a third of the screen height is passed as
        // its limit).
        double standoff = Math.max(14.0, TopClearance.blockedBottom(span[0], span[1], screenH / 3) + 4.0);
        // Moves 35% of the remaining gap per frame; e.g. from 14 toward 30 it goes 19.6, then
        // 23.24, so the compass glides rather than jumps.
        compassTop += (standoff - compassTop) * 0.35;
        // The layout is built twice: first without a compass top to find the compass span, then
        // again with the eased top so that every instrument is placed from it.
        var layout = AviatorHudLayout.of(screenW, screenH, (int) Math.round(compassTop));

        var pen = new HudPen(graphics, font, HudTone.of(goggles.tone()));
        pen.warm = LampWarmth.warm(goggles.down(), time);
        pen.level = LampWarmth.level(goggles.down(), time);
        // The banner is wrapped once per frame, outside the two passes, and the same lines are
        // reused by both.
        List<String> banner = packet == null ? List.of() : balanced(font, packet.banner(), layout.bannerWidth);

        RenderSystem.depthMask(false);
        try {
            RenderSystem.enableBlend();
            // Everything is drawn twice, the first pass as the ghost.
            for (int pass = 0; pass < 2; pass++) {
                // The same calls run in both passes; only the pen's ghost flag differs, so the
                // ghost and main images always match.
                pen.ghost(pass == 0);
                if (packet == null) {
                    // No packet yet: the reticle alone, dim.
                    pen.glow = 0.62;
                    reticle(pen, layout, 0, 0, false);
                } else {
                    draw(pen, layout, packet, banner);
                }
                // Names the new tone above the reticle for a moment after it is switched.
                if (System.nanoTime() - toneToastNanos < TOAST_NANOS) {
                    pen.glow = 1.0;
                    String name = Component.translatable("hud.create_stats.aviator_helmet.tone."
                            + HudTone.of(goggles.tone()).id).getString();
                    pen.text(Component.translatable(
                                    "hud.create_stats.aviator_helmet.tone", name).getString()
                            .toUpperCase(Locale.ROOT), layout.reticleX, layout.reticleY - 24, Align.CENTRE);
                }
            }
        } finally {
            graphics.flush();
            RenderSystem.depthMask(true);
        }
    }

    /**
     * The full instrument picture for a live packet; each instrument's glow comes from the state.
     */
    private static void draw(HudPen pen, AviatorHudLayout layout, AerialHudPacket packet, List<String> banner) {
        // Each instrument draws at its own glow from STATE, so instruments can fade independently
        // of one another.
        pen.glow = STATE.compassGlow;
        compass(pen, layout, packet);
        pen.glow = STATE.altGlow;
        altimeter(pen, layout, packet);
        pen.glow = STATE.telegraphGlow;
        telegraph(pen, layout, packet);
        pen.glow = STATE.attitudeGlow;
        reticle(pen, layout, STATE.roll, STATE.pitch, true);
        // The mode line and the optional dimmer sub-line beneath it use a fixed glow of 0.62, the
        // same level as the no-packet reticle.
        pen.glow = 0.62;
        pen.text(packet.mode(), layout.modeX, layout.modeY, Align.LEFT);
        if (!packet.sub().isEmpty()) pen.text(packet.sub(), layout.modeX, layout.modeY + 10, Align.LEFT, pen.core(), true);

        if (!banner.isEmpty()) {
            // Alert banners pulse once a second.
            pen.glow = packet.alert() ? 0.8 + 0.2 * Math.sin(System.nanoTime() / 1_000_000_000.0 * 2 * Math.PI) : 1;
            int color = packet.alert() ? pen.alert() : pen.core();
            int top = layout.bannerTop(banner.size());
            for (int line = 0; line < banner.size(); line++) {
                pen.text(banner.get(line), layout.width / 2.0, top + 10 * line, Align.CENTRE, color, false);
            }
        }
    }

    /**
     * The heading ribbon at 2 px per degree: a tick every 5 degrees, a label every 30, and the held
     * heading, track, wind and target marks.
     */
    private static void compass(HudPen pen, AviatorHudLayout layout, AerialHudPacket packet) {
        // Uses the smoothed heading when STATE holds a finite one, otherwise the packet's raw
        // value, so the ribbon still draws before STATE has one.
        double heading = Double.isFinite(STATE.heading) ? STATE.heading : packet.heading();
        int cx = layout.compassX, half = layout.compassHalf, y = layout.compassTop;
        pen.line(cx - half, y + 14, cx + half, y + 14);

        // Scans 122 whole degrees around the heading, about 122 px either side at 2 px per degree,
        // and drops any that fall outside the half-width.
        int first = (int) Math.floor(heading) - 60;
        for (int degree = first; degree <= first + 121; degree++) {
            // E.g. heading 87.3: degree 90 sits at cx + 5.4, rounded to 5, and since 90 % 30 is 0
            // it gets the long tick and the label E.
            int px = (int) Math.round(cx + (degree - heading) * 2.0);
            if (Math.abs(px - cx) > half) continue;
            // floorMod keeps negative degrees in 0..359, so the scan can start below zero near
            // north without breaking the tick spacing.
            int mod = Math.floorMod(degree, 360);
            if (mod % 10 == 0) {
                pen.thin(px, y + 14, px, y + 9);
                if (mod % 30 == 0) pen.text(cardinal(mod), px, y, Align.CENTRE);
            } else if (mod % 5 == 0) {
                pen.thin(px, y + 14, px, y + 12);
            }
        }

        // A fixed lubber line and caret mark the current heading at the ribbon centre.
        pen.line(cx, y + 16, cx, y + 22);
        pen.polyline(true, cx - 3, y + 22, cx, y + 19, cx + 3, y + 22);

        // The held heading: a chevron under the ribbon.
        if (!Float.isNaN(packet.heldHeading())) {
            int held = at(cx, heading, packet.heldHeading(), 2);
            if (Math.abs(held - cx) <= half) {
                pen.polyline(true, held - 3, y + 15, held, y + 18, held + 3, y + 15);
            }
        }

        // The track made good: a hollow diamond under the ribbon.
        if (!Float.isNaN(packet.track())) {
            int made = at(cx, heading, packet.track(), 2);
            if (Math.abs(made - cx) <= half) {
                pen.polyline(false, made, y + 15, made + 2, y + 17, made, y + 19, made - 2, y + 17, made, y + 15);
            }
        }

        if (packet.windSpeed() > 0.3F && !Float.isNaN(packet.windFrom())) {
            // A small wind rose left of the ribbon; the arrow points downwind, relative to the heading.
            double rx = cx - half - 16, ry = y + 8;
            // Thirteen points at 30° steps, where the last point repeats the first so the open
            // polyline closes into a ring of radius 7.
            double[] ring = new double[26];
            for (int step = 0; step < 13; step++) {
                double a = Math.toRadians(step * 30);
                ring[2 * step] = rx + 7 * Math.cos(a);
                ring[2 * step + 1] = ry + 7 * Math.sin(a);
            }
            pen.polyline(false, ring);
            // Adding 180 turns where the wind comes from into where it flows, and subtracting the
            // heading makes it relative; e.g. wind from 0 while heading 0 gives flow 180, which
            // points straight down.
            double flow = Math.toRadians(AviatorHudState.normalise(packet.windFrom() + 180 - heading));
            // With screen y pointing down, sin and -cos make 0° point up and angles turn
            // clockwise; the head's two barbs sit 3 px back and 2 px to each side of the tip.
            double hx = Math.sin(flow), hy = -Math.cos(flow);
            pen.line(rx - hx * 5, ry - hy * 5, rx + hx * 5, ry + hy * 5);
            double tx = rx + hx * 5, ty = ry + hy * 5;
            pen.polyline(true, tx - hx * 3 - hy * 2, ty - hy * 3 + hx * 2, tx, ty,
                    tx - hx * 3 + hy * 2, ty - hy * 3 - hx * 2);
            pen.text(String.format(Locale.ROOT, "%.1f", packet.windSpeed()), rx, ry + 7 + 3, Align.CENTRE,
                    pen.core(), true);
        }

        // The target bearing: a flag clamped to the ribbon's edges, with its label below.
        if (!Float.isNaN(packet.targetBearing())) {
            // Unlike the other marks, the target flag is clamped to the ribbon edge, so a target
            // behind the aircraft still shows which way to turn.
            int bearing = Math.max(cx - half, Math.min(cx + half, at(cx, heading, packet.targetBearing(), 2)));
            pen.line(bearing, y - 2, bearing, y + 13);
            pen.poly(bearing + 1, y - 2, bearing + 7, y + 1, bearing + 1, y + 4);
            if (!packet.targetLabel().isEmpty()) {
                pen.text(packet.targetLabel(), cx, y + 26, Align.CENTRE);
            }
        }
    }

    /** The ribbon x of a bearing, {@code scale} px per degree from the centre. */
    private static int at(int cx, double heading, double bearing, int scale) {
        // The 540 added before normalise and the 180 removed after centre the bearing difference
        // on the ribbon centre; e.g. if normalise wraps into 0..360, bearing 350 from heading 10
        // gives 160 - 180 = -20 degrees, 40 px left.
        return (int) Math.round(cx + (AviatorHudState.normalise(bearing - heading + 540) - 180) * scale);
    }

    private static String cardinal(int degrees) {
        return switch (degrees) {
            case 0 -> "N";
            case 90 -> "E";
            case 180 -> "S";
            case 270 -> "W";
            // Other labelled multiples of 30 show the tens of degrees, so 30 reads 3 and 330 reads
            // 33.
            default -> Integer.toString(degrees / 10);
        };
    }

    /**
     * The altitude tape at 3 px per block, with ceiling, terrain and held-altitude marks, the digit
     * drum, the ground distance and the climb statoscope.
     */
    private static void altimeter(HudPen pen, AviatorHudLayout layout, AerialHudPacket packet) {
        // Same fallback as the compass: the smoothed altitude when it is finite, otherwise the
        // packet's.
        double alt = Double.isFinite(STATE.altitude) ? STATE.altitude : packet.altitude();
        int x = layout.tapeX, mid = layout.tapeMid;
        int top = mid - layout.tapeHalf, bottom = mid + layout.tapeHalf;
        pen.line(x, top, x, bottom);

        // At 3 px per block the tape's half-height spans tapeHalf / 3 blocks, plus a margin of 2
        // so ticks reach both ends.
        int around = layout.tapeHalf / 3 + 2;
        int base = (int) Math.floor(alt);
        for (int height = base - around; height <= base + around; height++) {
            // Higher blocks draw further up; e.g. alt 64.5 puts block 70 at mid - 16.5, truncated
            // to mid - 16.
            int py = (int) (mid - (height - alt) * 3);
            if (py < top || py > bottom) continue;
            // Java's % keeps negative multiples at 0, so ticks below zero keep the same 10-block
            // and 2-block spacing.
            if (height % 10 == 0) {
                pen.thin(x, py, x + 6, py);
                // Keep the numeral clear of the drum.
                if (Math.abs(py - mid) > 10) pen.text(Integer.toString(height), x - 3, py - 4, Align.RIGHT);
            } else if (height % 2 == 0) {
                pen.thin(x, py, x + 3, py);
            }
        }

        if (!Float.isNaN(packet.ceiling())) {
            // The ceiling and terrain lines are placed on the same scale as the ticks and drawn
            // only when they fall within the tape.
            int cy = (int) (mid - (packet.ceiling() - alt) * 3);
            if (cy >= top && cy <= bottom) {
                pen.line(x - 8, cy, x + 12, cy);
                pen.line(x - 8, cy + 2, x + 12, cy + 2);
                pen.text("CEIL", x + 14, cy - 3, Align.LEFT);
            }
        }
        if (!Float.isNaN(packet.terrain())) {
            int gy = (int) (mid - (packet.terrain() - alt) * 3);
            if (gy >= top && gy <= bottom) {
                pen.line(x - 8, gy, x + 12, gy);
                for (int dash = -8; dash < 12; dash += 3) {
                    pen.thin(x + dash, gy + 1, x + dash + 3, gy + 5);
                }
            }
        }

        // The held altitude: a chevron clamped to the tape, with its figure left out when it is
        // near the current altitude or the terrain line.
        if (!Float.isNaN(packet.heldAltitude())) {
            double held = packet.heldAltitude();
            // The held-altitude chevron is pinned to the nearest tape end when out of range, so it
            // still shows direction.
            int hy = Math.max(top, Math.min(bottom, (int) (mid - (held - alt) * 3)));
            pen.polyline(true, x + 8, hy - 3, x + 12, hy, x + 8, hy + 3);
            boolean aboveGroundLabel = !Float.isNaN(packet.terrain())
                    && Math.abs(held - packet.terrain()) < 3.0;
            if (Math.abs(held - alt) >= 1.0 && !aboveGroundLabel) {
                pen.text(Long.toString(Math.round(held)), x + 14, hy - 4, Align.LEFT);
            }
        }

        drum(pen, alt, x - 2, mid);

        if (!Float.isNaN(packet.ground())) {
            // Below 10 blocks the ground distance shows one decimal at full glow; the previous
            // glow is restored after so the statoscope keeps the altimeter's glow.
            boolean close = packet.ground() < 10;
            double saved = pen.glow;
            if (close) pen.glow = 1.0;
            pen.text(String.format(Locale.ROOT, close ? "GND %.1f" : "GND %.0f", packet.ground()),
                    x, bottom + 6, Align.CENTRE, pen.core(), !close);
            pen.glow = saved;
        }

        // The statoscope: an arrow 8 px per block/s of climb from centre, clamped to -34..+34.
        int sx = layout.statoscopeX;
        pen.thin(sx, mid - 34, sx, mid + 34);
        for (int tick : new int[]{-4, -2, -1, 0, 1, 2, 4}) {
            int ty = mid - tick * 8;
            pen.thin(sx - (tick == 0 ? 4 : 2), ty, sx, ty);
        }
        double rate = STATE.climb;
        // Climbing moves the arrow up; e.g. 2.5 blocks/s gives -20 px, while 5 would give -40 and
        // is held at -34, just past the +4 tick at 32 px.
        int offset = (int) Math.max(-34, Math.min(34, -rate * 8));
        pen.poly(sx + 2, mid + offset, sx + 6, mid + offset - 3, sx + 6, mid + offset + 3);
        // The readout follows the arrow and shows the sign always, e.g. +2.5 or -0.8.
        pen.text(String.format(Locale.ROOT, "%+.1f", rate), sx + 9, mid + offset - 4, Align.LEFT);
        pen.text("RISE", sx - 8, mid - 34 - 12, Align.LEFT, pen.core(), true);
    }

    /**
     * The altitude readout in a box: the whole part, with its last digit rolling toward the next
     * through a clip window.
     */
    private static void drum(HudPen pen, double alt, int right, int mid) {
        int whole = (int) Math.floor(alt);
        double frac = alt - whole;
        String text = Integer.toString(whole);
        // The box is sized for the wider of this and the next whole number, so as the drum rolls
        // toward 1000 or toward 0 the box is already wide enough.
        int width = Math.max(pen.font().width(text), pen.font().width(Integer.toString(whole + 1))) + 6;
        int left = right - width;
        pen.rect(left, mid - 6, right, mid + 6);
        String head = text.substring(0, text.length() - 1);
        int x = left + 3;
        // pen.text returns the drawn width, which moves x to where the rolling last digit begins.
        if (!head.isEmpty()) x += pen.text(head, x, mid - 4, Align.LEFT);
        String last = text.substring(text.length() - 1);
        // abs keeps the digit positive below zero; e.g. alt -3.4 gives whole -4, last digit 4 and
        // below 3.
        String below = Integer.toString(Math.abs((whole + 1) % 10));
        // The fraction slides both digits up by up to 9 px; e.g. alt 127.4 drops 4, putting 7 at
        // mid - 8 and 8 at mid + 1.
        int drop = (int) Math.round(frac * 9);
        // The clip window matches the box interior, hiding whichever digit has rolled out.
        pen.clip(left + 1, mid - 5, right, mid + 6);
        pen.text(last, x, mid - 4 - drop, Align.LEFT);
        pen.text(below, x, mid + 5 - drop, Align.LEFT);
        pen.unclip();
    }

    /**
     * The engine-order telegraph: a half dial from astern to ahead with the order handle and the
     * engine needle, then the order in words, the speed, full speed and, when known, the lift.
     */
    private static void telegraph(HudPen pen, AviatorHudLayout layout, AerialHudPacket packet) {
        int cx = layout.telegraphX, cy = layout.telegraphY;
        // Thirty-one points at 6° steps trace the upper half circle of radius 34; y is subtracted
        // so the arc bulges upward.
        double[] face = new double[62];
        for (int step = 0; step <= 30; step++) {
            double a = Math.toRadians(step * 6);
            face[2 * step] = cx + 34 * Math.cos(a);
            face[2 * step + 1] = cy - 34 * Math.sin(a);
        }
        pen.polyline(true, face);
        pen.thin(cx - 34 - 2, cy, cx + 34 + 2, cy);
        for (double zone : new double[]{-1, -0.5, -0.25, 0, 0.25, 0.5, 1}) {
            // Maps order -1..1 to 180°..0°: astern points left, stop straight up, ahead right; the
            // handle and needle use the same mapping.
            double a = Math.toRadians(90 - zone * 90);
            pen.thin(cx + 29 * Math.cos(a), cy - 29 * Math.sin(a), cx + 34 * Math.cos(a), cy - 34 * Math.sin(a));
        }
        pen.text("AST", cx - 34 - 2, cy + 3, Align.LEFT);
        pen.text("AHD", cx + 34 + 2, cy + 3, Align.RIGHT);

        // The handle: the order, -1..1 across the dial.
        double order = Math.toRadians(90 - STATE.order * 90);
        pen.line(cx, cy, cx + 31 * Math.cos(order), cy - 31 * Math.sin(order));

        // The engine needle: shorter and thicker.
        double engine = Math.toRadians(90 - STATE.engine * 90);
        // The needle runs from 6 to 20 px out at width 2, so it stays distinct from the 31 px
        // handle beneath it.
        pen.line(cx + 6 * Math.cos(engine), cy - 6 * Math.sin(engine),
                cx + 20 * Math.cos(engine), cy - 20 * Math.sin(engine), pen.core(), true, 2);

        // The words come from the packet's raw order while the handle shows the smoothed
        // STATE.order, so the text names the exact setting.
        pen.text(orderWords(packet.order()), cx, cy + 14, Align.CENTRE);
        pen.text(String.format(Locale.ROOT, "%.1f b/s", STATE.speed), cx, cy + 26, Align.CENTRE);
        pen.text(String.format(Locale.ROOT, "FULL %.1f", packet.full()), cx, cy + 36, Align.CENTRE,
                pen.core(), true);

        // The lift as a percentage and a bar.
        if (Double.isFinite(STATE.lift)) {
            int bx = cx, by = cy + 56;
            pen.text(String.format(Locale.ROOT, "LIFT %d%%", Math.round(STATE.lift * 100)),
                    bx, by - 10, Align.CENTRE);
            pen.thin(bx - 30, by, bx + 30, by);
            // The bar is clamped to 0..60 px, but the percentage is not, so lift above 1 reads
            // e.g. LIFT 130% over a full bar.
            int run = (int) (60 * Math.max(0, Math.min(1, STATE.lift)));
            pen.line(bx - 30, by, bx - 30 + run, by);
        }
    }

    static String orderWords(double order) {
        // The standard settings by name; anything else as a percentage.
        double[] zones = {1, 0.5, 0.25, 0, -0.25, -0.5, -1};
        String[] words = {"FULL AHEAD", "HALF AHEAD", "SLOW AHEAD", "STOP", "SLOW ASTERN", "HALF ASTERN", "FULL ASTERN"};
        for (int i = 0; i < zones.length; i++) {
            // A tolerance of 0.01 absorbs float noise; e.g. 0.496 reads HALF AHEAD, 0.75 falls
            // through to AHEAD 75%, and -0.3 to ASTERN 30%.
            if (Math.abs(order - zones[i]) < 0.01) return words[i];
        }
        return (order > 0 ? "AHEAD " : "ASTERN ") + Math.round(Math.abs(order) * 100) + "%";
    }

    /**
     * The attitude reticle: a circle with wings along the roll and, when {@code pitchTape} is set,
     * a curved pitch scale with a marker.
     */
    private static void reticle(HudPen pen, AviatorHudLayout layout, double roll, double pitch, boolean pitchTape) {
        int cx = layout.reticleX, cy = layout.reticleY;
        // Twenty-five points at 15° steps, where the last repeats the first, close a circle of
        // radius 9.
        double[] seal = new double[50];
        for (int step = 0; step < 25; step++) {
            double a = Math.toRadians(step * 15);
            seal[2 * step] = cx + 9 * Math.cos(a);
            seal[2 * step + 1] = cy + 9 * Math.sin(a);
        }
        pen.polyline(true, seal);

        // A non-finite roll or pitch is drawn as level instead of leaving the reticle blank.
        double rollRad = Math.toRadians(Double.isFinite(roll) ? roll : 0);
        // The two wings run from 14 to 26 px out on opposite sides along the roll angle, leaving a
        // gap around the circle.
        for (int side = -1; side <= 1; side += 2) {
            pen.line(cx + side * 14 * Math.cos(rollRad), cy + side * 14 * Math.sin(rollRad),
                    cx + side * 26 * Math.cos(rollRad), cy + side * 26 * Math.sin(rollRad));
        }
        if (!pitchTape) return;

        // The pitch scale is a shallow parabola 36 px below centre, 52 px wide and rising 5 px at
        // its ends.
        int syy = cy + 36;
        double[] cup = new double[54];
        for (int step = 0; step < 27; step++) {
            int dx = -26 + step * 2;
            cup[2 * step] = cx + dx;
            cup[2 * step + 1] = syy + Math.round(Math.pow(dx / 26.0, 2) * 5);
        }
        pen.polyline(false, cup);
        for (int mark : new int[]{-10, -5, 0, 5, 10}) {
            // At 2.4 px per degree the marks sit at ±5 and ±10 degrees; the zero mark is one pixel
            // taller.
            int dx = (int) (mark * 2.4);
            long dy = syy + Math.round(Math.pow(dx / 26.0, 2) * 5);
            pen.thin(cx + dx, dy - (mark == 0 ? 3 : 2), cx + dx, dy - 1);
        }
        // The ball is held to ±24 px, i.e. ±10 degrees; e.g. pitch 5 gives 12 px and a cup depth
        // of round((12/26)^2 * 5) = 1.
        int ball = (int) Math.max(-24, Math.min(24, (Double.isFinite(pitch) ? pitch : 0) * 2.4));
        // The ball's 2 px square sits 2 px above the cup line at its x.
        long by = syy + Math.round(Math.pow(ball / 26.0, 2) * 5) - 2;
        pen.poly(cx + ball - 1, by - 1, cx + ball + 1, by - 1, cx + ball + 1, by + 1, cx + ball - 1, by + 1);
    }

    /**
     * Splits the banner into lines of even width, using no more lines than a split at
     * {@code maxWidth} gives.
     */
    static List<String> balanced(Font font, @Nullable String banner, int maxWidth) {
        // A null or blank banner gives no lines, so draw skips the banner block.
        if (banner == null || banner.isBlank()) return List.of();

        List<String> chosen = split(font, banner, maxWidth);
        // A banner that fits on one line is returned whole, unsplit.
        if (chosen.size() <= 1) return List.of(banner);
        // Widen from an even share of the text until it fits in as many lines, up to maxWidth.
        int target = chosen.size();
        // Starts from an equal share plus 24 px of slack; e.g. text 300 px wide that splits into 2
        // lines starts at 174 and widens by 8 until it fits in 2.
        int width = font.width(banner) / target + 24;
        while (split(font, banner, width).size() > target && width < maxWidth) width += 8;
        List<String> balanced = split(font, banner, Math.min(width, maxWidth));
        // If even maxWidth gives more lines than the first split, the first split at maxWidth is
        // kept.
        return balanced.size() > target ? chosen : balanced;
    }

    private static List<String> split(Font font, String text, int maxWidth) {
        List<String> lines = new ArrayList<>();
        // The font's splitter breaks lines at maxWidth, and each line is flattened to a plain
        // string.
        for (FormattedText line : font.getSplitter().splitLines(text, maxWidth, Style.EMPTY)) {
            lines.add(line.getString());
        }
        return lines;
    }
}

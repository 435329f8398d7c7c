/*
 * Draws the camera HUD each frame from the single `render` entry point. When the client looks
 * through a camera block entity, it draws letterbox bars first. It then draws either the film HUD,
 * or the mode framing, readouts and mode strip. When the client is away from the camera, it draws
 * a one-row status badge instead, and in every case a full-screen fade goes on last. The code only
 * reads state: view state from `CineView` statics, recording state from `CineRecorder`, and target
 * data and settings from the block entity. Rows are laid out by moving an x cursor by each item's
 * font width plus a fixed gap.
 */
package com.alsator.cinecam.client;

import com.alsator.cinecam.CineCameraBE;
import com.alsator.cinecam.core.CineHead;
import com.alsator.cinecam.core.CineMode;
import com.alsator.cinecam.core.FilmFormat;
import com.alsator.cinecam.core.FocusPull;
import com.alsator.cinecam.core.PhotoPrint;

import java.util.Arrays;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

/**
 * The camera HUD: letterbox bars, the per-mode framing and readouts while
 * looking through the camera, a badge while away from it, and the fade.
 */
public final class CineOverlay {
    /**
     * Holds only static members, so no instance is ever made.
     */
    private CineOverlay() {}

    private static final int INK = 0xFFE8E4DA;
    private static final int DIM = 0xFF9A968E;
    private static final int OK = 0xFF6FE36F;
    private static final int WARN = 0xFFE4B763;
    /** Tally light colour, pulsing while recording. */
    private static final int TALLY_ON = 0xFFE03030;
    private static final int TALLY_OFF = 0xFF502828;
    /**
     * Same RGB as DIM, but at alpha 0x5A, for the unlit focus-ladder notches.
     */
    private static final int NOTCH_OFF = 0x5A9A968E;
    /**
     * INK's RGB at alpha 0xB0, used for the focus corner marks.
     */
    private static final int AF_MARK = 0xB0E8E4DA;
    /**
     * Translucent black, drawn behind text where there is no letterbox bar or as the vignette's
     * edge colour.
     */
    private static final int BACKING = 0x90000000;
    /** Colour of the REC label. */
    private static final int REC = 0xFFFF5A5A;
    /**
     * How long the saved-file notice stays up after `CineRecorder.savedAtMs`.
     */
    private static final long SAVED_SHOWN_MS = 6000;

    /**
     * The fade is drawn after both branches so it darkens the whole HUD, and it is drawn even when
     * there is no camera.
     */
    public static void render(GuiGraphics g, DeltaTracker partial) {
        var mc = Minecraft.getInstance();
        var be = CineView.cameraBE();
        if (be != null && CineView.inView()) {
            view(g, mc, be);
        } else if (be != null && CineView.away()) {
            awayBadge(g, mc, be);
        }
        float fade = CineView.fadeAlpha();
        // The threshold skips a near-invisible fill. The alpha byte is round(fade*255) with RGB 0,
        // so fade 0.5 gives 0x80000000, a half-black screen.
        if (fade > 0.004f) {
            g.fill(0, 0, g.guiWidth(), g.guiHeight(), Math.round(fade * 255) << 24);
        }
    }

    private static void view(GuiGraphics g, Minecraft mc, CineCameraBE be) {
        Font font = mc.font;
        int w = g.guiWidth(), h = g.guiHeight();
        CineMode mode = be.cineMode();
        // Bars go down before any text so readouts draw over them. Only the film HUD uses the
        // returned height.
        double barPx = letterbox(g, mc);

        if (mode == CineMode.FILM) {
            if (CineView.filmHud) filmHud(g, font, be, w, h, barPx);
            return; // film mode has its own HUD only
        }
        if (mode == CineMode.PHOTO) {
            photoFrame(g, font, w, h, mc, be);
        } else {
            vignette(g, w, h);
            reticle(g, w, h, mode.colour());
        }

        // top-left: bearing and elevation of the sight line
        double[] fwd = CineView.sight(be);
        g.drawString(font, String.format(Locale.ROOT, "AZ %05.1f°",
            CineHead.bearing(fwd[0], fwd[2])) + "   "
            + String.format(Locale.ROOT, "EL %+05.1f°",
            CineHead.elevation(fwd[0], fwd[1], fwd[2])), 8, 8, INK, true);
        // Zero-padded to six digits and right-aligned against the 8 px margin. The right column
        // then stacks rows at y 8, 19 and 30.
        String frames = String.format(Locale.ROOT, "FR %06d", be.frames());
        g.drawString(font, frames, w - 8 - font.width(frames), 8, INK, true);
        // A negative lockedAtMs means there is no lock clock to show.
        if (CineView.lockedAtMs >= 0) {
            String since = sinceLock();
            g.drawString(font, since, w - 8 - font.width(since), 19, INK, true);
        }
        if (be.feConsumer().isBrownout()) {
            var brown = Component.translatable("create_stats.cine_camera.low_power");
            g.drawString(font, brown, w - 8 - font.width(brown), 30, WARN, true);
        }
        // At zoom 1.05 and below the readout is hidden unless auto-zoom is holding. It is drawn at
        // the vertical centre of the right edge.
        if (CineView.zoom > 1.05 || CineView.autoHolding) {
            String z = zoomLabel();
            g.drawString(font, z, w - 8 - font.width(z), h / 2 - 4, DIM, true);
        }

        // target block, above the mode strip
        int y = h - 58;
        g.drawString(font, targetLine(be), 8, y, INK, true);
        y += 11;
        // Status 1 is the value `targetLine` shows as locked, so range and motion are only shown
        // then.
        if (be.status() == 1) {
            g.drawString(font, rangeLine(be), 8, y, INK, true);
            g.drawString(font, String.format(Locale.ROOT,
                "SPD ~%.1f b/s   CLB %+.1f   HDG %03.0f", be.speed(), be.climb(), be.heading()),
                8, y + 11, INK, true);
        } else if (be.runSeconds() > 0) {
            // no lock: summary of the last tracked run
            g.drawString(font, Component.translatable("create_stats.cine_camera.last_run",
                be.runName().isEmpty() ? "?" : be.runName(),
                String.format(Locale.ROOT, "%.0f", be.runSeconds()),
                String.format(Locale.ROOT, "%.0f", be.runDistance()),
                String.format(Locale.ROOT, "%.1f", be.runTopSpeed()),
                String.format(Locale.ROOT, "%.0f", be.runTopHeight())),
                8, y, DIM, true);
        }

        modeStrip(g, font, w, h, mode);
        var keys = Component.translatable("create_stats.cine_camera.keys");
        g.drawString(font, keys, (w - font.width(keys)) / 2, h - 12, DIM, true);
    }

    /** Elapsed time since the lock, as T+MM:SS.T. */
    private static String sinceLock() {
        // Whole minutes come from integer division and seconds from the remainder, with one
        // decimal. For example, 75,200 ms gives 1 minute and 15.2 s, shown as "T+01:15.2".
        double ms = System.currentTimeMillis() - CineView.lockedAtMs;
        return String.format(Locale.ROOT, "T+%02d:%04.1f",
            (int) (ms / 60_000), (ms / 1000) % 60);
    }

    /**
     * Draws the letterbox bars in framebuffer pixels for the current aspect and band.
     * @return the bar height in GUI px (0 when none), for dodging the text.
     */
    private static double letterbox(GuiGraphics g, Minecraft mc) {
        int fbW = mc.getWindow().getWidth(), fbH = mc.getWindow().getHeight();
        // Bar height is band times half the spare framebuffer height. With a 1920x1080 window,
        // aspect 2 and band 1, that is (1080-960)/2 = 60 px. If the aspect is narrower than the
        // window, the max clamps this to 0 and no bars are drawn.
        int want = (int) Math.round(CineView.band * Math.max(0, (fbH - fbW / CineView.aspect) / 2.0));
        if (want <= 0) return 0;
        double s = mc.getWindow().getGuiScale(); // framebuffer px per GUI px
        g.pose().pushPose();
        // Scaling by 1/guiScale lets the fills use framebuffer pixels directly, so bar edges do
        // not snap to GUI pixels. The push and pop keep the scale from reaching later draws.
        g.pose().scale((float) (1 / s), (float) (1 / s), 1);
        g.fill(0, 0, fbW, want, 0xFF000000);
        g.fill(0, fbH - want, fbW, fbH, 0xFF000000);
        g.pose().popPose();
        // Converts back to GUI pixels: 60 framebuffer px at scale 2 is 30.
        return want / s;
    }

    /**
     * The film-mode HUD: tally and recording state, speed, frame count and lock
     * clock on the left of the top row; format, zoom and aspect on the right;
     * target line, blur readout and key help at the bottom.
     */
    private static void filmHud(GuiGraphics g, Font font, CineCameraBE be, int w, int h, double barPx) {
        // A bar at least 12 GUI px tall holds the 8 px text centred in it, so barPx 30 gives y 11.
        // A thinner bar puts the row at y 4 on a 16 px backing strip.
        int y = barPx >= 12 ? (int) ((barPx - 8) / 2) : 4;
        if (barPx < 12) g.fill(0, 0, w, 16, BACKING);

        // ── top left: recording state ──
        int x = 8;
        var state = CineRecorder.state();
        long now = System.currentTimeMillis();
        int tally = switch (state) {
            // now/500 % 2 flips every 500 ms, so the lamp blinks once a second while recording.
            case RECORDING -> now / 500 % 2 == 0 ? TALLY_ON : TALLY_OFF;
            case STARTING, SAVING -> WARN;
            default -> TALLY_OFF;
        };
        g.fill(x, y + 1, x + 5, y + 6, tally);
        x += 9;
        var stateTxt = switch (state) {
            case RECORDING -> Component.literal("REC " + filmTime(CineRecorder.filmedMs()))
                .withColor(REC);
            case STARTING -> Component.translatable("create_stats.cine_camera.film.starting")
                .withColor(WARN);
            case SAVING -> Component.translatable("create_stats.cine_camera.film.saving")
                .withColor(WARN);
            default -> Component.literal("STBY").withColor(DIM);
        };
        g.drawString(font, stateTxt, x, y, INK, true);
        // Each drawn item moves the cursor right by its width plus a 12 px gap. The later format
        // items use 10 px.
        x += font.width(stateTxt) + 12;
        Component spd = speedTag(be);
        if (spd != null) {
            g.drawString(font, spd, x, y, CineMode.FILM.colour(), true);
            x += font.width(spd) + 12;
        }
        if (be.feConsumer().isBrownout()) {
            var brown = Component.translatable("create_stats.cine_camera.low_power");
            g.drawString(font, brown, x, y, WARN, true);
            x += font.width(brown) + 12;
        }
        var film = Component.translatable("create_stats.cine_camera.mode.film");
        g.drawString(font, film, x, y, CineMode.FILM.colour(), true);
        x += font.width(film) + 10;
        String frames = String.format(Locale.ROOT, "FR %06d", be.frames());
        g.drawString(font, frames, x, y, INK, true);
        x += font.width(frames) + 10;
        if (CineView.lockedAtMs >= 0) g.drawString(font, sinceLock(), x, y, INK, true);

        // ── top right: aspect, zoom and format, right-aligned ──
        int rx = w - 8;
        var shape = CineRecorder.shape();
        // The recorder's shape wins while it has one; otherwise the camera's configured shape is
        // shown.
        String aspect = (shape != null ? shape : be.filmShape()).label();
        // The aspect label turns WARN for one second after aspectDeniedAtMs is set.
        g.drawString(font, aspect, rx - font.width(aspect), y,
            CineView.aspectDeniedAtMs >= 0 && now - CineView.aspectDeniedAtMs < 1000
                ? WARN : DIM, true);
        rx -= font.width(aspect) + 10;
        // zoom readout, highlighted while zoomed or auto-holding
        String z = zoomLabel();
        g.drawString(font, z, rx - font.width(z), y,
            CineView.zoom > 1.05 || CineView.autoHolding ? INK : DIM, true);
        rx -= font.width(z) + 10;
        // resolution and frame rate
        String mode = formatLabel(be);
        // The format is drawn bright only while recording.
        g.drawString(font, mode, rx - font.width(mode), y,
            state == CineRecorder.State.RECORDING ? INK : DIM, true);

        // ── bottom: target line and key help ──
        int bandH = 19; // the target line plus the key help line below it
        int ty;
        if (barPx >= bandH + 4) {
            // With h 240 and barPx 30 (at least 23), ty = 240-30+5.5, which truncates to 215.
            ty = (int) (h - barPx + (barPx - bandH) / 2); // centred in the bar
        } else {
            // The strip starts 4 px above the target line and runs to the bottom edge.
            ty = h - 4 - bandH; // bar too thin: draw on a backing strip
            g.fill(0, ty - 4, w, h, BACKING);
        }
        g.drawString(font, targetLine(be), 8, ty, INK, true);
        // The blur readout shares the target row, right-aligned, while the target name sits left.
        blurReadout(g, font, w, ty);
        String saved = CineRecorder.savedName;
        // The saved notice appears only once the recorder is idle and within SAVED_SHOWN_MS of the
        // save. It is centred on the target row.
        if (saved != null && state == CineRecorder.State.IDLE
            && now - CineRecorder.savedAtMs < SAVED_SHOWN_MS) {
            var ok = Component.translatable("create_stats.cine_camera.film.saved_hud", saved);
            g.drawString(font, ok, (w - font.width(ok)) / 2, ty, OK, true);
        }
        // shows the bound inventory key, so it follows rebinding
        var help = Component.translatable("create_stats.cine_camera.film_keys",
            Minecraft.getInstance().options.keyInventory.getTranslatedKeyMessage());
        // The help line fits if it leaves 8 px margins on both sides.
        if (font.width(help) <= w - 16) {
            g.drawString(font, help, (w - font.width(help)) / 2, ty + 11, DIM, true);
        } else {
            // too wide for the window: split into two lines at the
            // triple-space group separators
            String[] groups = help.getString().split(" {3}");
            int half = (groups.length + 1) / 2;
            String a = String.join("   ", Arrays.copyOfRange(groups, 0, half));
            String b = String.join("   ", Arrays.copyOfRange(groups, half, groups.length));
            g.drawString(font, a, (w - font.width(a)) / 2, ty + 11, DIM, true);
            g.drawString(font, b, (w - font.width(b)) / 2, ty + 22, DIM, true);
        }

        // The corner marks are drawn last, over the rest of the film HUD.
        if (FocusPull.on(CineView.tStop)) focusMarks(g, w, h);
    }

    /** Status badge shown while away from the camera's view. */
    private static void awayBadge(GuiGraphics g, Minecraft mc, CineCameraBE be) {
        Font font = mc.font;
        long now = System.currentTimeMillis();
        var state = CineRecorder.state();
        var st = switch (state) {
            case RECORDING -> Component.literal("REC " + filmTime(CineRecorder.filmedMs()))
                .withColor(REC);
            case STARTING -> Component.translatable("create_stats.cine_camera.film.starting")
                .withColor(WARN);
            case SAVING -> Component.translatable("create_stats.cine_camera.film.saving")
                .withColor(WARN);
            default -> Component.literal("STBY").withColor(DIM);
        };
        Vec3 pos = be.trunnionWorld();
        // Eye-to-trunnion distance rounded to whole blocks. It is 0 when the camera has no
        // trunnion position or there is no player.
        int away = pos != null && mc.player != null
            ? (int) Math.round(mc.player.getEyePosition().distanceTo(pos)) : 0;
        var dist = Component.translatable("create_stats.cine_camera.film.away_badge", away)
            .withColor(away > 120 ? WARN : DIM);
        var key = Component.translatable("create_stats.cine_camera.film.remote_stop",
            CineClientSetup.RECORD.getTranslatedKeyMessage()).withColor(DIM);
        String sz = formatLabel(be);
        Component spd = speedTag(be);
        int x = 8;
        int y = 8;
        // backing plate behind the whole row
        int wid = 9 + font.width(st) + 8 + (spd == null ? 0 : font.width(spd) + 8)
            + font.width(sz) + 8 + font.width(dist) + 8 + font.width(key);
        // The plate extends 4 px past the row on each side and spans y 4 to 20.
        g.fill(x - 4, y - 4, x + wid + 4, y + 12, BACKING);
        // tally lamp: pulsing only while recording
        g.fill(x, y + 1, x + 5, y + 6, state == CineRecorder.State.RECORDING
            ? now / 500 % 2 == 0 ? TALLY_ON : TALLY_OFF
            : state == CineRecorder.State.STARTING || state == CineRecorder.State.SAVING
                ? WARN : TALLY_OFF);
        x += 9;
        g.drawString(font, st, x, y, INK, true);
        x += font.width(st) + 8;
        if (spd != null) {
            g.drawString(font, spd, x, y, CineMode.FILM.colour(), true);
            x += font.width(spd) + 8;
        }
        g.drawString(font, sz, x, y, INK, true);
        x += font.width(sz) + 8;
        g.drawString(font, dist, x, y, DIM, true);
        x += font.width(dist) + 8;
        g.drawString(font, key, x, y, DIM, true);
    }

    /** The magnification readout: "x1.8", prefixed with AUTO while auto-zoom holds. */
    private static String zoomLabel() {
        // A zoom of 1.84 gives "x1.8", or "AUTO x1.8" while auto-zoom holds.
        var s = String.format(Locale.ROOT, "x%.1f", CineView.zoom);
        return CineView.autoHolding ? "AUTO " + s : s;
    }

    /** Slow-motion or time-lapse tag; null at normal speed. */
    private static @Nullable Component speedTag(CineCameraBE be) {
        // The speed of the recording in progress wins over the camera's configured speed.
        var run = CineRecorder.speed();
        var s = run != null ? run : be.filmSpeed();
        if (s == FilmFormat.Speed.NORMAL) return null;
        return Component.translatable(s.slow()
            ? "create_stats.cine_camera.hud.slow" : "create_stats.cine_camera.hud.lapse",
            s.label());
    }

    /** Resolution and frame rate: the recorder's while it has them, else the camera's settings. */
    private static String formatLabel(CineCameraBE be) {
        // A null size means the recorder has no running format. The fallback derives the size from
        // the camera's resolution and shape against the main render target, and also replaces the
        // recorder's fps.
        int[] run = CineRecorder.size();
        int fps = CineRecorder.fps();
        if (run == null) {
            var wnd = Minecraft.getInstance();
            run = FilmFormat.size(be.filmResolution(), be.filmShape().aspect(),
                wnd.getMainRenderTarget().width, wnd.getMainRenderTarget().height);
            fps = be.filmRate();
        }
        return FilmFormat.label(run[0], run[1]) + " " + fps + " FPS";
    }

    /**
     * The blur readout, right-aligned, with a row of notches to its left
     * showing the current rung of the focus ladder.
     */
    private static void blurReadout(GuiGraphics g, Font font, int w, int y) {
        double tS = CineView.tStop;
        // Rung 0 shows the blur-off label. Any other rung shows the clamped stop.
        int rung = FocusPull.rung(tS);
        // highlight the readout briefly after the iris changed
        boolean flash = CineView.irisAtMs >= 0
            && System.currentTimeMillis() - CineView.irisAtMs < 1600;
        var lens = rung == 0
            ? Component.translatable("create_stats.cine_camera.blur_off")
            : Component.translatable("create_stats.cine_camera.blur_on",
                stop(FocusPull.clampStop(tS)));
        int col = flash ? CineMode.FILM.colour() : rung == 0 ? DIM : INK;
        int right = w - 8;
        int lx = right - font.width(lens);
        g.drawString(font, lens, lx, y, col, true);
        // There are LADDER.length-1 notches, each 2 px wide on a 3 px pitch. This start point
        // makes the last notch end 6 px left of the text. Notch i is lit while i <= rung, so a
        // 5-entry ladder at rung 2 lights two of four.
        int mx = lx - 6 - (FocusPull.LADDER.length - 1) * 3 + 1;
        for (int i = 1; i < FocusPull.LADDER.length; i++) {
            g.fill(mx, y + 1, mx + 2, y + 7, i <= rung ? col : NOTCH_OFF);
            mx += 3;
        }
    }

    /** Recording time as mm:ss, or h:mm:ss from an hour on. */
    private static String filmTime(long ms) {
        // 125,000 ms gives "02:05", and 3,725,000 ms gives "1:02:05".
        long s = ms / 1000;
        return s >= 3600
            ? String.format(Locale.ROOT, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
            : String.format(Locale.ROOT, "%02d:%02d", s / 60, s % 60);
    }

    /** f-stop label: "1.4", "22" — at most one decimal. */
    private static String stop(double f) {
        // Whole values drop the decimal, so 22.0 prints "22" and 5.6 prints "5.6".
        return f == Math.rint(f) ? Integer.toString((int) f)
            : String.format(Locale.ROOT, "%.1f", f);
    }

    /** Four L-shaped corner marks around the screen centre. */
    private static void focusMarks(GuiGraphics g, int w, int h) {
        // Marks sit at cx±12 horizontally and cy±8 vertically. Each mark is a 4x1 and a 1x4 fill
        // sharing the corner pixel (ex, ey).
        int cx = w / 2, cy = h / 2, arm = 12, gap = 8, L = 4;
        for (int sx = -1; sx <= 1; sx += 2)
            for (int sy = -1; sy <= 1; sy += 2) {
                // The -1 on the right and bottom corners mirrors the left and top pixel spans
                // about the centre pixel.
                int ex = sx < 0 ? cx - arm : cx + arm - 1, ey = sy < 0 ? cy - gap : cy + gap - 1;
                // ax and ay shift the arms so that every mark points inward toward the centre.
                int ax = sx < 0 ? ex : ex - (L - 1), ay = sy < 0 ? ey : ey - (L - 1);
                g.fill(ax, ey, ax + L, ey + 1, AF_MARK);
                g.fill(ex, ay, ex + 1, ay + L, AF_MARK);
            }
    }

    private static Component targetLine(CineCameraBE be) {
        // Codes 1 and 2 map to locked and seeking; any other value reads as none.
        var status = switch (be.status()) {
            case 1 -> Component.translatable("create_stats.cine_camera.status.locked").withColor(OK);
            case 2 -> Component.translatable("create_stats.cine_camera.status.seeking").withColor(WARN);
            default -> Component.translatable("create_stats.cine_camera.status.none").withColor(DIM);
        };
        // With targetKind 0 only the status is shown. Otherwise the target name (or "?" when
        // empty) goes in front of it.
        if (be.targetKind() == 0) return status;
        return Component.literal(be.targetName().isEmpty() ? "?" : be.targetName())
            .append("  ").append(status);
    }

    private static Component rangeLine(CineCameraBE be) {
        // The uncertainty is floored at 1, so it never prints "±0".
        return Component.literal(String.format(Locale.ROOT,
            "RNG %.0f ±%.0f   HGT %.1f", be.range(), Math.max(1f, be.rangeSigma()), be.height()));
    }

    /** Numbered mode selectors, right-aligned; the current mode in its colour. */
    private static void modeStrip(GuiGraphics g, Font font, int w, int h, CineMode cur) {
        int x = w - 8;
        CineMode[] modes = CineMode.values();
        // Walking from the last mode leftward keeps the strip right-aligned with mode 1 leftmost.
        // Each label's number is its ordinal plus one.
        for (int i = modes.length - 1; i >= 0; i--) {
            var txt = Component.literal((i + 1) + " ")
                .append(Component.translatable("create_stats.cine_camera.mode." + modes[i].key()));
            x -= font.width(txt);
            g.drawString(font, txt, x, h - 26,
                modes[i] == cur ? modes[i].colour() : DIM, true);
            x -= 8;
        }
    }

    /** Dark gradients at the top and bottom edges. */
    private static void vignette(GuiGraphics g, int w, int h) {
        // The band is h/12 but at least 12 px, so h 240 gives 20. It fades from BACKING at the
        // edge to transparent.
        int band = Math.max(12, h / 12);
        g.fillGradient(0, 0, w, band, BACKING, 0);
        g.fillGradient(0, h - band, w, h, 0, BACKING);
    }

    private static void reticle(GuiGraphics g, int w, int h, int colour) {
        int cx = w / 2, cy = h / 2;
        // Keeps the mode colour's RGB at alpha 0xE0. The tick mask below drops that to 0x80.
        int hi = (colour & 0xFFFFFF) | 0xE0000000;
        // crosshair with a centre gap, and tick marks either side
        g.fill(cx - 12, cy, cx - 3, cy + 1, hi);
        g.fill(cx + 4, cy, cx + 13, cy + 1, hi);
        g.fill(cx, cy - 12, cx + 1, cy - 3, hi);
        g.fill(cx, cy + 4, cx + 1, cy + 13, hi);
        // Ticks are 1x3 px, placed 20, 30, 40 and 50 px either side of the centre.
        for (int k = 2; k <= 5; k++) {
            g.fill(cx - 10 * k, cy - 1, cx - 10 * k + 1, cy + 2, hi & 0x80FFFFFF);
            g.fill(cx + 10 * k, cy - 1, cx + 10 * k + 1, cy + 2, hi & 0x80FFFFFF);
        }
    }

    /** The square photo frame, with the map hint and the flash. */
    private static void photoFrame(GuiGraphics g, Font font, int w, int h, Minecraft mc, CineCameraBE be) {
        // The square is the short side minus 16, so w 427 and h 240 give side 224, left 101, top
        // 8. Only the columns beside the square are shaded.
        int side = Math.min(w, h) - 16;
        int left = (w - side) / 2, top = (h - side) / 2;
        int shade = 0x70000000;
        g.fill(0, 0, left, h, shade);
        g.fill(left + side, 0, w, h, shade);
        int arm = side / 10;
        int line = 0xE0FFFFFF;
        // corner brackets, not a rectangle
        for (int[] c : new int[][]{ {left, top, 1, 1}, {left + side, top, -1, 1},
            {left, top + side, 1, -1}, {left + side, top + side, -1, -1} }) {
            int x = c[0], y = c[1];
            // The -1 offsets for negative directions keep the 1 px lines inside the square's right
            // and bottom edges.
            g.fill(Math.min(x, x + c[2] * arm), y - (c[3] < 0 ? 1 : 0),
                Math.max(x, x + c[2] * arm), y + (c[3] > 0 ? 1 : 0), line);
            g.fill(x - (c[2] < 0 ? 1 : 0), Math.min(y, y + c[3] * arm),
                x + (c[2] > 0 ? 1 : 0), Math.max(y, y + c[3] * arm), line);
        }
        // Counts maps carried; with no player the count is 0.
        int have = mc.player == null ? 0 : mc.player.getInventory().countItem(Items.MAP);
        var target = be.photoTarget();
        int need = PhotoPrint.mapsFor(be.photoSide());
        // This switch has no default, so it must cover every photo target constant.
        var hint = switch (target) {
            case FILE -> Component.translatable("create_stats.cine_camera.photo.hint_file");
            case MAP -> Component.translatable("create_stats.cine_camera.photo.hint", need, have);
            case BOTH -> Component.translatable("create_stats.cine_camera.photo.hint_both", need, have);
        };
        // warn only when the target uses maps, too few are carried,
        // and the player is not in creative
        boolean short_ = target.maps() && have < need
            && (mc.player == null || !mc.player.getAbilities().instabuild);
        g.drawString(font, hint, (w - font.width(hint)) / 2, top + side - 14,
            short_ ? WARN : DIM, true);
        // Alpha is flash*200 on white, so flash 0.5 gives 0x64FFFFFF.
        if (CineView.flash > 0) g.fill(0, 0, w, h, ((int) (CineView.flash * 200) << 24) | 0xFFFFFF);
    }
}

/*
 * Drives a client-side HUD panel for tuning a block with a wrench. Each client tick resolves the
 * aimed block to a tuner host, records it as `target`, requests its survey and pushes a preview.
 * Scroll events on that same host either step the range or walk the station dial, then send the
 * new tune to the server. A GUI layer draws the panel for `target`. The static fields are shared
 * by all of these: `send` stores pending values, which `station`/`range` prefer over the host's
 * own values until the tick sees them confirmed or `PENDING_MS` passes.
 */
package com.alsator.client.tuner;

import com.alsator.network.TunerApplyPacket;
import com.alsator.tuner.TunerBand;
import com.alsator.tuner.TunerHost;
import com.alsator.tuner.TunerRange;
import com.alsator.tuner.TunerStation;
import com.simibubi.create.AllItems;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * The HUD panel shown above the hotbar while a wrench is aimed at a tuner host.
 *
 * <p>Scrolling steps the range; sneak-scrolling walks the station dial. Each change is
 * sent to the server and shown as <em>pending</em> until the host reports it or the
 * pending time runs out. While the host is locked, scrolling does nothing.</p>
 */
@EventBusSubscriber(modid = "create_stats", value = Dist.CLIENT)
public final class TunerWrenchPanel {
    /**
     * Fully opaque ARGB colours (alpha 0xFF) used for the panel's bevels, meter and text.
     */
    private static final int OUTLINE    = 0xFF000000;
    private static final int HIGHLIGHT  = 0xFFFFFFFF;
    private static final int FACE       = 0xFFC6C6C6;
    private static final int RECESSED   = 0xFF8B8B8B;
    private static final int SLOT_DARK  = 0xFF373737;
    private static final int SHADOW     = 0xFF555555;
    private static final int LABEL      = 0xFF404040;
    private static final int WARN       = 0xFFAA0000;

    /**
     * Inner margin in pixels on every side of the panel; it is also added to row offsets in
     * `draw`.
     */
    private static final int PAD = 5;
    /** Clearance between the panel and the bottom edge of the screen. */
    static final int LIFT = 62;

    /** How long a pending tune is shown before falling back to the host's value. */
    private static final long PENDING_MS = 3000;
    /**
     * Identity key: the same object is passed to `TunerPreviews.show` and `TunerPreviews.release`,
     * so both calls refer to this panel's preview.
     */
    private static final Object TOKEN = new Object();

    /**
     * Set only by the tick and cleared by `release`; scrolling acts only when the hovered host is
     * at this position, and rendering draws only for it.
     */
    @Nullable private static BlockPos target;
    @Nullable private static String pendingStation;
    /**
     * -1 means no pending range, so valid ranges are taken to be non-negative.
     */
    private static int pendingRange = -1;
    /**
     * One timestamp covers both pending values, because `send` always sets them together.
     */
    private static long pendingAt;

    private TunerWrenchPanel() {}

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        BlockEntity be = hovered(Minecraft.getInstance());
        // Losing the host (no wrench, a screen open, aiming elsewhere) clears all state and the
        // preview on every tick.
        if (!(be instanceof TunerHost host)) { release(); return; }

        var pos = be.getBlockPos();
        // Moving to another host drops the old pending values so they are not shown for the new
        // one; the position is stored immutable in case `getBlockPos` returns a mutable one.
        if (!pos.equals(target)) {
            release();
            target = pos.immutable();
        }
        TunerSurveys.request(pos);

        // Drop a pending value once the host confirms it or it has timed out.
        long now = Util.getMillis();
        // Each pending value clears on its own. Example: sending "a" at t=1000 while the host
        // still reports "b" at t=4001 gives 3001 > 3000, so the display falls back to "b".
        if (pendingStation != null && (pendingStation.equals(host.tunedStation()) || now - pendingAt > PENDING_MS)) {
            pendingStation = null;
        }
        if (pendingRange >= 0 && (pendingRange == host.tunedRange() || now - pendingAt > PENDING_MS)) {
            pendingRange = -1;
        }

        // The preview gets the displayed (possibly pending) station and range, plus the host's
        // held range for comparison.
        TunerPreviews.show(TOKEN, pos,
            TunerSurveys.find(pos, station(host)), range(host), host.tunedRange());
    }

    @SubscribeEvent
    public static void onScroll(InputEvent.MouseScrollingEvent event) {
        Minecraft mc = Minecraft.getInstance();
        BlockEntity be = hovered(mc);
        // Requiring `target` means the tick must already have picked up this host; a zero vertical
        // delta, such as a horizontal-only scroll, is left to other handlers.
        if (!(be instanceof TunerHost host) || !be.getBlockPos().equals(target)
                || event.getScrollDeltaY() == 0) return;
        // Cancelling keeps vanilla from handling the scroll, for example by changing the hotbar
        // slot, whenever the wrench is on the target.
        event.setCanceled(true);

        // Locked: scrolling changes nothing.
        if (host.tunerLock() != null) { TunerSounds.stop(); return; }

        // Only the sign is used, so each event moves exactly one step whatever its magnitude.
        int dir = event.getScrollDeltaY() > 0 ? 1 : -1;
        String tuned = station(host);
        int range = range(host);

        if (mc.player != null && mc.player.isShiftKeyDown()) {
            // Walk the dial one station in the scroll direction; the sweep sound plays
            // at the station's band position, or its place in the list without a band.
            List<String> stations = dial(host, target, tuned, range);
            int at = stations.indexOf(tuned);
            // Clamped to the list ends with no wrap-around. Example: ["", "a", "b"] with "b" tuned
            // and dir +1 gives min(2, 3) = 2, which is the same station, so the sweep stops and
            // nothing is sent.
            int next = Math.max(0, Math.min(stations.size() - 1, (at < 0 ? 0 : at) + dir));
            String newTuned = stations.get(next);
            if (newTuned.equals(tuned)) { TunerSounds.stop(); return; }
            TunerStation selected = TunerSurveys.find(target, newTuned);
            TunerBand band = host.dialBand();
            if (selected == null) {
                TunerSounds.stop();
            } else if (band != null) {
                TunerSounds.sweep(band.fraction(selected.dial()));
            } else {
                // Without a band, the sound position is the list index as a fraction, e.g. index 2
                // of 5 gives 2/4 = 0.5; `Math.max` keeps the divisor from being zero.
                TunerSounds.sweep((double) next / Math.max(1, stations.size() - 1));
            }
            // The displayed range is resent unchanged alongside the new station.
            send(target, newTuned, range);
            return;
        }

        // Step the range one notch in the scroll direction.
        var zone = host.tunerRange();
        int next = zone.step(range, dir);
        // `step` returning the same value marks the end of the range, so nothing is sent.
        if (next == range) { TunerSounds.stop(); return; }
        TunerSounds.detent(zone.notchOf(next), zone.notches());
        send(target, tuned, next);
    }

    @EventBusSubscriber(modid = "create_stats", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
    public static final class Layer {
        private Layer() {}

        @SubscribeEvent
        public static void register(RegisterGuiLayersEvent event) {
            // Registered below the chat layer, so chat draws over the panel.
            event.registerBelow(VanillaGuiLayers.CHAT,
                ResourceLocation.fromNamespaceAndPath("create_stats", "tuner_wrench"),
                TunerWrenchPanel::render);
        }
    }

    /** The block the player is aimed at under the wrench, if it's one of ours. */
    @Nullable private static BlockEntity hovered(Minecraft mc) {
        // The panel only applies to a living, non-spectator player holding a Create wrench in the
        // main hand, with no screen open.
        if (mc.player == null || mc.level == null || mc.screen != null
                || mc.player.isSpectator()
                || !AllItems.WRENCH.isIn(mc.player.getMainHandItem())) return null;
        if (!(mc.hitResult instanceof BlockHitResult hit)
                || hit.getType() != HitResult.Type.BLOCK) return null;
        // Resolve the aimed block to its tuner host.
        BlockPos host = TunerHost.hostPos(mc.level, hit.getBlockPos());
        BlockEntity be = host == null ? null : mc.level.getBlockEntity(host);
        return be instanceof TunerHost ? be : null;
    }

    /**
     * `pendingAt` is left as is; it is only read while a pending value is set, and `send` sets it
     * again.
     */
    private static void release() {
        target = null;
        pendingStation = null;
        pendingRange = -1;
        TunerPreviews.release(TOKEN);
    }

    /** Records the tune as pending and sends it to the server. */
    private static void send(BlockPos pos, String station, int range) {
        // Both values become pending even if only one changed. The unchanged one usually matches
        // the host already and clears on the next tick.
        pendingStation = station;
        pendingRange = range;
        pendingAt = Util.getMillis();
        PacketDistributor.sendToServer(new TunerApplyPacket(pos, station, range));
    }

    // === The panel =============================================================

    /** Held server value, or the pending one while the server hasn't answered. */
    private static String station(TunerHost host) {
        // A pending empty string is still non-null, so choosing "no station" is shown as pending
        // too.
        return pendingStation != null ? pendingStation : host.tunedStation();
    }

    private static int range(TunerHost host) {
        return pendingRange >= 0 ? pendingRange : host.tunedRange();
    }

    /** The station ids the dial walks: "" (no station) first, then the surveyed
     *  stations shown at the range (sorted by dial position on banded hosts),
     *  plus the tuned station if it isn't among them. */
    private static List<String> dial(TunerHost host, BlockPos pos, String tuned, int range) {
        // Before a survey arrives, `of` may return null and the dial is just "" plus the tuned
        // station.
        var survey = TunerSurveys.of(pos);
        List<TunerStation> mesh = new ArrayList<>();
        if (survey != null) for (var s : survey)
            if (s.shownAt(range, host.tunedStation()) || s.id().equals(tuned)) mesh.add(s);
        // Unbanded hosts keep the survey's order.
        if (host.dialBand() != null) mesh.sort(Comparator.comparingInt(TunerStation::dial));
        List<String> out = new ArrayList<>(mesh.size() + 1);
        out.add("");
        for (var s : mesh) out.add(s.id());
        // Appended last, so a tuned station missing from the survey can still be scrolled back to;
        // "" is already first, so it is never duplicated.
        if (!out.contains(tuned)) out.add(tuned);
        return out;
    }

    private static void render(GuiGraphics graphics, DeltaTracker tracker) {
        Minecraft mc = Minecraft.getInstance();
        // The block entity is checked again because `target` only updates on ticks and the block
        // may have changed since.
        if (target == null || mc.options.hideGui || mc.level == null
                || !(mc.level.getBlockEntity(target) instanceof TunerHost host)) return;
        draw(graphics, mc.font, host, target);
    }

    /** Draws the panel centred above the hotbar. */
    static void draw(GuiGraphics graphics, Font font, TunerHost host, BlockPos pos) {
        String tuned = station(host);
        int atRange = range(host);
        var zone = host.tunerRange();
        var survey = TunerSurveys.of(pos);
        TunerStation station = TunerSurveys.find(pos, tuned);
        Component stationName;
        Component preview;
        // There are three cases: a surveyed station, an id with no survey entry yet, or no station
        // at all.
        if (station != null) {
            stationName = Component.translatable(station.labelKey());
            preview = host.stationLine(station, atRange, false);
        } else if (!tuned.isEmpty()) {
            stationName = Component.literal(tuned);
            preview = Component.translatable("create_stats.tuner.listening");
        } else {
            stationName = Component.translatable("create_stats.tuner.no_station");
            preview = Component.translatable("create_stats.tuner.draws_nothing");
        }
        // The second argument is true only when no station is tuned.
        Component reach = host.costLabel(atRange, station == null && tuned.isEmpty());
        Component rangeName = host.rangeLabel(station, atRange);
        // Warning note: nothing spawns here, the station is out of range, or the host's own note.
        Component note = null;
        // Warning priority: nothing spawns (the survey is empty, or its only entry has a minimum
        // range of 0 or less), then the station is out of reach at this range, then the host's own
        // note, which may be null.
        if (survey != null && (survey.isEmpty()
                || (survey.size() == 1 && survey.get(0).minRange() <= 0))) {
            note = Component.translatable("create_stats.tuner.nothing_spawns", zone.max());
        } else if (station != null && station.minRange() > atRange) {
            note = Component.translatable("create_stats.tuner.out_of_reach", station.minRange());
        } else {
            note = host.tunerNote(station, atRange);
        }
        Component locked = host.tunerLock();
        Component footer = locked != null ? locked : Component.translatable("create_stats.tuner.wrench_hint");
        // The meter is five pixels per notch, matching the pitch passed to `notches`.
        int meterRight = zone.notches() * 5;
        // Width is the widest row. The top row is 22 (the 18-pixel slot plus a 4-pixel gap) plus
        // name, 8 and cost; the range row is its label, 8 and the meter; then the footer and the
        // indented preview.
        int width = Math.max(Math.max(22 + font.width(stationName) + 8 + font.width(reach),
                font.width(rangeName) + 8 + meterRight),
            Math.max(font.width(footer), 22 + font.width(preview)));
        if (note != null) width = Math.max(width, font.width(note));
        width += PAD * 2;
        // Without a note this is 10 + 18 + 3 + 10 + 3 + 10 - 2 = 52 pixels, and 62 with one.
        int height = PAD * 2 + 18 + 3 + 10 + (note != null ? 10 : 0) + 3 + 10 - 2;

        int x = (graphics.guiWidth() - width) / 2;
        // The panel's bottom edge always sits `LIFT` pixels above the screen bottom, so extra rows
        // grow it upward.
        int y = graphics.guiHeight() - LIFT - height;

        bevel(graphics, x, y, width, height);
        slot(graphics, x + PAD, y + PAD);
        if (station != null) {
            // The 16-pixel icon is inset by 1 inside the 18-pixel slot.
            TunerIcons.draw(graphics, station.icon(), x + PAD + 1, y + PAD + 1, 16);
        }

        // Station, its preview line, and the cost on the right.
        graphics.drawString(font, stationName, x + PAD + 22, y + PAD, LABEL, false);
        graphics.drawString(font, preview, x + PAD + 22, y + PAD + 10, SHADOW, false);
        graphics.drawString(font, reach,
            x + width - PAD - font.width(reach), y + PAD, LABEL, false);

        // Range, with the meter that tunes it.
        int my = y + PAD + 21;
        graphics.drawString(font, rangeName, x + PAD, my, LABEL, false);
        // Shifted 1 pixel right because each notch leaves a 1-pixel gap on its right, and 2 pixels
        // down to centre the 4-pixel meter on the text line.
        notches(graphics, x + width - PAD - meterRight + 1, my + 2, zone, atRange, 5);
        my += 10;

        // The warning note, if any.
        if (note != null) {
            graphics.drawString(font, note, x + PAD, my, WARN, false);
            my += 10;
        }

        // A groove, then the hint or the lock message.
        graphics.fill(x + PAD, my + 1, x + width - PAD, my + 2, RECESSED);
        graphics.drawString(font, footer, x + PAD, my + 4,
            locked != null ? WARN : SHADOW, false);
    }

    /** The range meter: one notch per step, filled up to the tuned one, which gets a dark outline. */
    private static void notches(GuiGraphics graphics, int x, int y,
            TunerRange zone, int range, int pitch) {
        // Example: with 4 notches and the range at notch 2, notches 0 to 2 are filled white, notch
        // 2 gets a black border, and notch 3 stays recessed.
        int solid = zone.notchOf(range);
        for (int i = 0; i < zone.notches(); i++) {
            int nx = x + i * pitch;
            // Each notch is `pitch - 1` pixels wide, leaving a 1-pixel gap, with a 1-pixel border
            // around its inner fill.
            graphics.fill(nx, y, nx + pitch - 1, y + 4, i == solid ? OUTLINE : SHADOW);
            graphics.fill(nx + 1, y + 1, nx + pitch - 2, y + 3,
                i <= solid ? HIGHLIGHT : RECESSED);
        }
    }

    /**
     * Draw order matters: outline, then face, then highlight on the top and left, then shadow on
     * the bottom and right, which overwrites the corners for a raised look.
     */
    private static void bevel(GuiGraphics graphics, int x, int y, int w, int h) {
        graphics.fill(x,         y,         x + w,     y + h,     OUTLINE);
        graphics.fill(x + 1,     y + 1,     x + w - 1, y + h - 1, FACE);
        graphics.fill(x + 1,     y + 1,     x + w - 1, y + 2,     HIGHLIGHT);
        graphics.fill(x + 1,     y + 1,     x + 2,     y + h - 1, HIGHLIGHT);
        graphics.fill(x + 1,     y + h - 2, x + w - 1, y + h - 1, SHADOW);
        graphics.fill(x + w - 2, y + 1,     x + w - 1, y + h - 1, SHADOW);
    }

    /** The recessed slot the station icon sits in. */
    private static void slot(GuiGraphics graphics, int x, int y) {
        // The reverse of the bevel: dark on the top and left, light on the bottom and right,
        // recessed inside, so the slot looks sunken.
        graphics.fill(x,     y,     x + 18, y + 18, SLOT_DARK);
        graphics.fill(x + 1, y + 1, x + 18, y + 18, HIGHLIGHT);
        graphics.fill(x + 1, y + 1, x + 17, y + 17, RECESSED);
    }
}

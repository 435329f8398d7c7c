/*
 * Takes the veins a scanner reports from the server, groups them into surveys keyed by rig and
 * target, and draws each vein's outline and label through walls. accept fills SURVEYS and, for
 * replayed charts, BATCHES. Each client tick, onClientTick settles batches, follows the crosshair,
 * eases every survey's veins into LIT (nearest first), checks nearby veins for mining and lays out
 * labels. Each frame, onRenderLevel reads LIT to draw lines, then labels, and stores the view
 * tangents that the next tick's place uses. All state is static; forget clears it when the level
 * unloads or is gone.
 */
package com.alsator.seismic.client;

import com.alsator.block.SeismicScannerBlock;
import com.alsator.blockentity.SeismicScannerBE;
import com.alsator.client.AnimationClock;
import com.alsator.client.ThroughWalls;
import com.alsator.network.SeismicRereadPacket;
import com.alsator.network.SeismicVeinsPacket;
import com.alsator.seismic.SeismicCatalog;
import com.alsator.seismic.SeismicGeometry;
import com.alsator.seismic.VeinOutline;
import com.alsator.seismic.VeinVisibility;
import com.alsator.seismic.archive.SurveyReread;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.simibubi.create.AllItems;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.createmod.catnip.outliner.LineOutline;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * Client-side drawing of the veins a seismic scanner reports: outlines and
 * labels drawn through walls around the rig that surveyed them, faded in by
 * each vein's echo and faded out by distance and time.
 */
@EventBusSubscriber(modid = "create_stats", value = Dist.CLIENT)
public final class SeismicReveals {

    /**
     * Everything here is static state and event handlers, so the class is never instantiated.
     */
    private SeismicReveals() {}

    /** A core line's thickness in blocks. */
    static final float WIDTH = 1f / 14f;
    /** Alpha of a finished line. */
    static final float LINE_ALPHA = 0.8f;
    /** How far the reveal flash whitens a line at its strongest. */
    static final float FLASH_WHITE = 0.6f;

    /** Full-bright packed light. */
    private static final int LIGHT = 15728880;

    /** A rig takes weight once the crosshair rests on it this long, so a
     * look across the wall does not. */
    static final int DWELL_TICKS = 10;
    /** Narrowest cone, in degrees, within which a surveyed rig hidden behind
     * the aimed block still takes the aim. */
    static final double HIDDEN_CONE_DEG = 4;
    /** How far the look reaches, in blocks. */
    static final double LOOK_REACH = 64.0;
    /** Veins farther than this from the eye are not checked for mining. */
    static final double MINED_REACH = 6;
    /** Ticks between mining checks. */
    static final int MINED_EVERY = 20;
    /** Hard ceiling on core lines submitted per frame. */
    static final int MAX_RUNS = 9000;
    /** Ceiling on labels laid per frame. */
    static final int MAX_LABELS = 24;
    /** Reveal time of a chart whose batch has not settled: never reached, yet
     * small enough not to overflow when subtracted from the game time. */
    private static final long UNSEEN = Long.MAX_VALUE / 2;

    /** One vein's drawing inputs and its baked lines, in world space. */
    private static final class Vein {
        /** The vein's name alone. */
        final String kind;
        /** The depth line of the label; built once, not every frame. */
        final String depth;
        /**
         * Packed RGB; only the low 24 bits are read when drawing lines and labels.
         */
        final int colour;
        /** When the vein is revealed: arrival plus the vein's own echo, or the
         * sheet's reveal for a replayed chart. */
        long revealAt;
        /** Replayed veins do not flash. */
        final boolean flashes;
        /** Centre of the lode, for the label's pivot. */
        final double cx, cy, cz;
        /** Whether this vein is the nearest of its kind in view this tick. */
        boolean leads;
        /** Eased visibility of the lines and the label, with the previous tick's
         * values for interpolation across the partial tick. */
        float shown, shownOld, label, labelOld;
        /** Whether its label holds a slot this tick. */
        boolean placed;
        /** Distance from the eye to the nearest cell, and whether the vein has been mined out. */
        double distance = Double.MAX_VALUE;
        /**
         * Once set, step drives the vein's target to zero and strikeMined skips it; nothing here
         * clears it again.
         */
        boolean mined;
        /** Occupied units, packed as three offset bytes from {@link #rig}, each
         * unit {@link #cell} blocks wide. */
        final BlockPos rig;
        /**
         * Unit width in blocks; accept raises anything below 1 to 1, so a cell of 1 means one unit
         * per block.
         */
        final int cell;
        /**
         * Each value holds x, y and z in bits 16–23, 8–15 and 0–7, each biased by 128, so offsets
         * span -128 to 127 units; for example 0x818080 is one unit east of the rig.
         */
        int[] packed;
        /** Kind and block count; rebuilt whenever {@link #packed} is. */
        String name;
        /** Outline runs, five floats each: start x, y, z, axis code
         * (0/1/2 = EAST/UP/SOUTH) and length. */
        float[] runs;
        /** World-space minimum corner of each unit. {@link #bounds} is their
         * combined box: min x, y, z, then max x, y, z. */
        float[] cells;
        double[] bounds;
        /** Rebuilds the name, runs, cells and bounds from the given units.
         * @param packed the occupied unit indices */
        void outline(int[] packed) {
            this.packed = packed;
            // With unit width 1 the name counts the units left, so it shrinks as strikeMined
            // removes them; with wider units it keeps the surveyed block count.
            this.name = kind + " " + (cell == 1 ? packed.length : blocks);
            // Only the first runCount runs of the edges result are copied; they use the same
            // five-value layout as runs, in units relative to the rig.
            int[] unit = VeinOutline.edges(packed);
            int signal = VeinOutline.runCount(unit);
            this.runs = new float[signal * 5];
            for (int i = 0; i < signal; i++) {
                // Starts and lengths are scaled by the unit width and the start moved to the rig,
                // while the axis code is copied as is; for example a unit run at (2, 0, -1) of
                // length 3 with cell 4 starts at rig plus (8, 0, -4) and spans 12 blocks.
                runs[i * 5] = rig.getX() + unit[i * 5] * cell;
                runs[i * 5 + 1] = rig.getY() + unit[i * 5 + 1] * cell;
                runs[i * 5 + 2] = rig.getZ() + unit[i * 5 + 2] * cell;
                runs[i * 5 + 3] = unit[i * 5 + 3];
                runs[i * 5 + 4] = unit[i * 5 + 4] * cell;
            }
            this.cells = new float[packed.length * 3];
            for (int i = 0; i < packed.length; i++) {
                // Each byte is unpacked, its 128 bias removed and the result scaled by the unit
                // width, giving the unit's minimum corner in blocks.
                cells[i * 3] = rig.getX() + ((packed[i] >>> 16 & 0xFF) - 128) * cell;
                cells[i * 3 + 1] = rig.getY() + ((packed[i] >>> 8 & 0xFF) - 128) * cell;
                cells[i * 3 + 2] = rig.getZ() + ((packed[i] & 0xFF) - 128) * cell;
            }
            // Starts inverted so the first unit sets every side; with no units the box stays
            // inverted and distance reads the vein as far beyond any range.
            double[] b = new double[] {
                    Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE,
                    -Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE };
            for (int i = 0; i + 2 < cells.length; i += 3) {
                for (int axis = 0; axis < 3; axis++) {
                    b[axis] = Math.min(b[axis], cells[i + axis]);
                    // The maximum side adds one unit width because cells holds minimum corners.
                    b[axis + 3] = Math.max(b[axis + 3], cells[i + axis] + cell);
                }
            }
            this.bounds = b;
        }

        /**
         * name is the vein's kind and count its surveyed block count; the packed cells go through
         * outline to bake the name, runs, cells and bounds.
         */
        Vein(String name, int count, String depth, int colour, long revealAt, boolean flashes, double cx, double cy, double cz,
                BlockPos rig, int[] cells, int cell) {
            this.kind = name;
            // Set before outline runs, since outline reads blocks when building the name.
            this.blocks = count;
            this.depth = depth;
            this.colour = colour;
            this.revealAt = revealAt;
            this.flashes = flashes;
            this.cx = cx;
            this.cy = cy;
            this.cz = cz;
            this.rig = rig;
            this.cell = cell;
            outline(cells);
        }
        /** Block count the vein was surveyed at. */
        final int blocks;
    }

    /** A survey is keyed by its rig and its target. */
    private record Key(BlockPos rig, String target) {}

    /** One survey's veins. */
    private static final class Survey {
        final BlockPos rig;
        final String target;
        /**
         * Impact game time; route compares it with incoming packets and newestHeld reports the
         * largest per rig.
         */
        final long impactAt;
        /**
         * Replayed surveys give their veins the sheet's reveal time, do not flash, and do not
         * extend the overview as veins arrive.
         */
        final boolean replayed;
        final List<Vein> veins = new ArrayList<>();
        /** Until when the whole survey stays shown; looking at the rig extends it. */
        long overviewUntil;
        /** When a newer survey replaced this one; {@code Long.MIN_VALUE} while current. */
        long retiredAt = Long.MIN_VALUE;
        /** Reveal time of a replayed chart, {@link #UNSEEN} until its batch settles. */
        long revealAt = UNSEEN;
        Survey(BlockPos rig, String target, long impactAt, boolean replayed) {
            this.rig = rig;
            this.target = target;
            this.impactAt = impactAt;
            this.replayed = replayed;
            // The overview starts at impact; accept pushes it past each live vein's reveal.
            this.overviewUntil = impactAt;
        }
    }

    /**
     * The current survey per rig and target; open replaces an entry and moves the old one to
     * RETIRING.
     */
    private static final Map<Key, Survey> SURVEYS = new HashMap<>();
    /** Replaced surveys still fading out. */
    private static final List<Survey> RETIRING = new ArrayList<>();

    /** A rig's state as of the tick it was last seen. */
    private record AtRig(long lastAt, int lastHow, boolean listening, long seenAt) {}

    /**
     * Filled by atRig and pruned each tick to entries seen this tick or the one before, so a rig
     * that stops reporting drops out within a tick.
     */
    private static final Map<BlockPos, AtRig> AT_RIG = new HashMap<>();

    /** Last asks as {last-ping stamp, game time sent}, per rig. */
    private static final Map<BlockPos, long[]> ASKED = new HashMap<>();
    /** Rigs the reread hint has been shown for. */
    private static final Set<BlockPos> HINTED = new HashSet<>();

    /** Replayed charts arriving for a rig, laid out together once they stop arriving. */
    private static final Map<BlockPos, Batch> BATCHES = new HashMap<>();

    /**
     * Holds a rig's replayed sheets in arrival order until a tick passes with none arriving.
     */
    private static final class Batch {
        final List<Survey> sheets = new ArrayList<>();
        /**
         * Game time of the newest opening sheet; finishSheets waits until now has moved past it.
         */
        long lastArrival;
    }

    /** Veins drawn this tick, nearest first. */
    private static final List<Vein> LIT = new ArrayList<>();

    /**
     * One line builder serves every vein, since only its cuboid buffering is used.
     */
    private static final LineOutline LINE = new LineOutline();
    private static final Vector3f ORIGIN = new Vector3f();
    /** Reused across lines. */
    private static final Vector4f COLOUR = new Vector4f();

    /** The rig under the crosshair and how many ticks it has stayed there. */
    private static BlockPos dwellRig;
    /**
     * Counts up in look while the aim holds and resets to zero whenever the aimed rig changes or
     * is lost.
     */
    private static int dwellTicks;
    /** Whether the crosshair is on the rig's recorder. */
    private static boolean onRecorder;
    /** Half-extent tangents of the view, read from the last frame's projection
     * matrix; zero falls back to the FOV option. */
    private static double viewTanV;
    /**
     * Written each frame by onRenderLevel and read by the following tick's place.
     */
    private static double viewTanH;

    /** Takes a survey's veins from the server. */
    public static void accept(SeismicVeinsPacket packet) {
        ClientLevel world = Minecraft.getInstance().level;
        // Uses game time when a level is loaded, otherwise the packet's impact time stands for
        // now.
        long now = world == null ? packet.impactAt() : world.getGameTime();
        BlockPos rig = packet.rig().immutable();
        long impactAt = packet.impactAt();
        // The target comes from targetOf, so one rig can hold a separate survey per station or per
        // kind.
        Key key = new Key(rig, targetOf(world, rig, packet));
        Survey held = SURVEYS.get(key);
        // route decides from the held impact and replay flag against the packet's: DROP ignores
        // the packet, JOIN adds to the held survey, RESTART empties it first, and anything else
        // opens a new one. RESTART reads held, so it relies on route choosing it only when a
        // survey is held.
        switch (SurveyReread.route(held == null ? Long.MIN_VALUE : held.impactAt,
                held != null && held.replayed, impactAt, packet.replay(), packet.opens())) {
            case DROP -> { return; }
            case JOIN -> { }
            case RESTART -> held.veins.clear();
            default -> held = open(key, held, impactAt, packet.replay(), now);
        }
        Survey current = held;
        /* A replayed chart waits for the rest of its batch before it is revealed. */
        if (packet.replay() && packet.opens()) {
            current.revealAt = UNSEEN;
            Batch batch = BATCHES.computeIfAbsent(rig, r -> new Batch());
            // A sheet that opens again within the same batch is listed once, so it takes a single
            // stagger slot.
            if (!batch.sheets.contains(current)) {
                batch.sheets.add(current);
            }
            // Each opening sheet moves the batch's last arrival to this tick, delaying its
            // settling.
            batch.lastArrival = now;
        }
        for (SeismicVeinsPacket.Vein vein : packet.veins()) {
            // Live veins reveal when their echo returns, for example impact 1000 with echo 40
            // reveals at 1040; a replayed survey's veins take its revealAt, which is UNSEEN until
            // finishSheets sets it.
            long revealAt = current.replayed ? current.revealAt : impactAt + vein.echo();
            // The depth line is the floor of the centre's Y, so a centre at 63.5 reads Y 63 and
            // one at -0.5 reads Y -1.
            double cy = rig.getY() + vein.cy();
            // The packet's offsets are moved to world space around the rig, and a unit width below
            // 1 is raised to 1.
            current.veins.add(new Vein(vein.label(), vein.count(),
                    "Y " + (int) Math.floor(cy), vein.colour(), revealAt, !current.replayed,
                    rig.getX() + vein.cx(), cy, rig.getZ() + vein.cz(), rig, vein.cells(),
                    Math.max(1, vein.cell())));
            if (!current.replayed) {
                // Each live vein keeps the overview open at least 100 ticks past its own reveal,
                // so the latest echo sets the end.
                current.overviewUntil = Math.max(current.overviewUntil, revealAt + 100);
            }
        }
    }

    /** Opens a fresh survey, retiring the old one. */
    private static Survey open(Key key, Survey held, long impactAt, boolean replayed, long now) {
        // The replaced survey keeps fading in RETIRING from now while the fresh one takes its key.
        if (held != null) {
            held.retiredAt = now;
            RETIRING.add(held);
        }
        Survey fresh = new Survey(key.rig(), key.target(), impactAt, replayed);
        SURVEYS.put(key, fresh);
        return fresh;
    }

    /**
     * The target is the packet's station, else the station a loaded scanner is tuned to, else
     * kind: plus the first vein's label; an empty packet with no station gives an empty target,
     * which heldOf and strikeMined skip.
     */
    private static String targetOf(ClientLevel world, BlockPos rig, SeismicVeinsPacket packet) {
        if (!packet.station().isEmpty()) {
            return packet.station();
        }
        if (world != null && world.getBlockEntity(rig) instanceof SeismicScannerBE be
                && !be.tunedStation().isEmpty()) {
            return be.tunedStation();
        }
        return packet.veins().isEmpty() ? "" : "kind:" + packet.veins().get(0).label();
    }

    /** Reveals every batch that received nothing this tick, staggering its sheets. */
    private static void finishSheets(long now) {
        Iterator<Map.Entry<BlockPos, Batch>> it = BATCHES.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<BlockPos, Batch> e = it.next();
            Batch batch = e.getValue();
            // lastArrival equals now while sheets keep coming, so a batch settles on the first
            // tick after its last arrival.
            if (batch.lastArrival >= now) {
                continue; /* still arriving */
            }
            int n = batch.sheets.size();
            for (int i = 0; i < n; i++) {
                Survey sheet = batch.sheets.get(i);
                // sheetDelay spreads sheets by their arrival index so they reveal in turn, and
                // every vein of a sheet takes the sheet's time.
                sheet.revealAt = now + VeinVisibility.sheetDelay(i, n);
                for (Vein vein : sheet.veins) {
                    vein.revealAt = sheet.revealAt;
                }
            }
            /* Keep the rig's surveys shown until a while after the last sheet is revealed. */
            long until = now + VeinVisibility.sheetDelay(n - 1, n)
                    + (long) Math.ceil(3.0) + 100;
            // Every survey of the rig is extended, not only the sheets in this batch.
            for (Survey sheet : SURVEYS.values()) {
                if (sheet.rig.equals(e.getKey())) {
                    sheet.overviewUntil = Math.max(sheet.overviewUntil, until);
                }
            }
            // Removing through the iterator keeps the walk over BATCHES valid.
            it.remove();
        }
    }

    /** Records a rig's state as seen this tick, and hints once per rig when it
     * holds a survey this client lacks. */
    public static void atRig(SeismicScannerBE be, long now) {
        // Each call overwrites the rig's entry with this tick's stamp; onClientTick drops entries
        // that are not renewed.
        BlockPos rig = be.getBlockPos().immutable();
        AT_RIG.put(rig, new AtRig(be.lastAt(), be.lastHow(),
                SurveyReread.listening(be.lastAt(), be.lastReach(), now), now));
        Minecraft mc = Minecraft.getInstance();
        // HINTED.add comes last, so a rig is recorded only when the hint is actually shown, once
        // per rig until forget clears the set.
        if (mc.player != null && !mc.player.isSpectator() && lacks(be, now) && HINTED.add(rig)) {
            mc.player.displayClientMessage(
                    Component.translatable("block.create_stats.seismic_scanner.report.reread_hint"), true);
        }
    }

    /** Whether the rig fired, is no longer listening, and this client holds
     * nothing as new as its last ping. */
    public static boolean lacks(SeismicScannerBE be, long now) {
        long lastAt = be.lastAt();
        // Long.MIN_VALUE means the rig never fired; the hint also needs lastHow of zero and
        // listening to have ended, and any held survey with an impact at or after the ping cancels
        // it.
        return lastAt != Long.MIN_VALUE && be.lastHow() == 0
                && !SurveyReread.listening(lastAt, be.lastReach(), now)
                && newestHeld(be.getBlockPos()) < lastAt;
    }

    /** The newest survey impact this client holds for the rig. */
    private static long newestHeld(BlockPos rig) {
        // Starts at Long.MIN_VALUE, so a rig with no surveys reads older than any ping.
        long newest = Long.MIN_VALUE;
        for (Survey s : SURVEYS.values()) {
            if (s.rig.equals(rig)) {
                newest = Math.max(newest, s.impactAt);
            }
        }
        return newest;
    }

    /** The station surveys held for the rig, at most 32. */
    private static List<SeismicRereadPacket.Held> heldOf(BlockPos rig) {
        // Kind-keyed and empty targets are left out; at most 32 entries are sent, in the map's
        // iteration order.
        List<SeismicRereadPacket.Held> held = new ArrayList<>();
        for (Survey s : SURVEYS.values()) {
            if (s.rig.equals(rig) && !s.target.isEmpty() && !s.target.startsWith("kind:")
                    && held.size() < 32) {
                held.add(new SeismicRereadPacket.Held(s.target, s.impactAt));
            }
        }
        return held;
    }

    /** Asks the server to resend the rig's surveys when {@link SurveyReread#shouldAsk} agrees. */
    private static void maybeAsk(BlockPos rig, long now) {
        AtRig seen = AT_RIG.get(rig);
        Player player = Minecraft.getInstance().player;
        // A rig not seen recently, or a missing or spectating player, never asks.
        if (seen == null || player == null || player.isSpectator()) {
            return;
        }
        long[] asked = ASKED.get(rig);
        if (!SurveyReread.shouldAsk(seen.lastAt(), seen.lastHow(), seen.listening(), newestHeld(rig),
                asked == null ? Long.MIN_VALUE : asked[0], asked == null ? Long.MIN_VALUE : asked[1], now)) {
            return;
        }
        // The ping stamp and send time are stored before sending, so the next shouldAsk check sees
        // this ask.
        ASKED.put(rig, new long[] { seen.lastAt(), now });
        PacketDistributor.sendToServer(new SeismicRereadPacket(rig, heldOf(rig)));
    }

    /** Cheap no-work guard for the overlay. */
    public static boolean active() {
        return !SURVEYS.isEmpty() || !RETIRING.isEmpty();
    }

    /** Per-tick update: settles batches, follows the look, eases every vein and
     * lays out the labels. */
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        // Nothing to do when no survey, rig state or batch is held; BATCHES is checked so a
        // settling batch still finishes.
        if (!active() && AT_RIG.isEmpty() && BATCHES.isEmpty()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        ClientLevel world = mc.level;
        if (world == null) {
            // Without a level all state is cleared, so surveys never outlive the world they came
            // from.
            forget();
            return;
        }
        long now = world.getGameTime();
        // Keeps rigs reported this tick or last and drops stamps ahead of now, such as after the
        // game time moves back.
        AT_RIG.values().removeIf(r -> r.seenAt() < now - 1 || r.seenAt() > now);
        // Batches settle before step runs, so newly set reveal times are used in this same tick.
        finishSheets(now);
        Camera camera = mc.gameRenderer.getMainCamera();
        Vec3 eye = camera.getPosition();
        look(mc, world, camera, now);
        LIT.clear();
        // Mining checks run on ticks divisible by MINED_EVERY, for example 0, 20 and 40.
        boolean mining = now % MINED_EVERY == 0;
        for (Survey s : SURVEYS.values()) {
            // step refills LIT, cleared just above, and sets each vein's distance before
            // strikeMined reads it.
            step(s, eye, now);
            if (mining) {
                strikeMined(world, s, eye);
            }
        }
        /* A retired survey is forgotten once nothing of it is shown. */
        Iterator<Survey> fading = RETIRING.iterator();
        while (fading.hasNext()) {
            Survey s = fading.next();
            // A retired survey is dropped only when none of its veins are drawn and more than 20
            // ticks have passed since it was replaced.
            if (!step(s, eye, now) && now - s.retiredAt > 20.0) {
                fading.remove();
            }
        }
        // Nearest first, because place hands out leads and label slots in this order and the
        // render spends the run cap in this order.
        LIT.sort(Comparator.comparingDouble(v -> v.distance));
        place(mc, camera, eye);
    }

    /** Tracks how long the crosshair rests on a rig; once it has rested long
     * enough, asks for a reread if on the recorder and keeps the rig's surveys shown. */
    private static void look(Minecraft mc, ClientLevel world, Camera camera, long now) {
        /* A held wrench, or an open screen, takes no aim. */
        BlockPos rig = mc.player != null && mc.screen == null && !holdsWrench(mc.player)
                ? aimedRig(mc.player, world, camera) : null;
        // Any change of aim, including to no rig, restarts the dwell count.
        if (rig == null || !rig.equals(dwellRig)) {
            dwellRig = rig;
            dwellTicks = 0;
        }
        // A rig counts only after DWELL_TICKS ticks of steady aim; the count keeps rising after
        // that, so the effects below repeat every tick while the aim holds.
        if (rig == null || ++dwellTicks < DWELL_TICKS) {
            return;
        }
        // Only aim resting on the recorder may ask for a reread.
        if (onRecorder) {
            maybeAsk(rig, now);
        }
        for (Survey s : SURVEYS.values()) {
            if (s.rig.equals(rig)) {
                // Keeps the rig's surveys in overview for 100 ticks past now while the aim holds.
                s.overviewUntil = Math.max(s.overviewUntil, now + 100);
            }
        }
    }

    /** Whether the main hand holds a wrench. */
    private static boolean holdsWrench(Player player) {
        return player.getMainHandItem().is(AllItems.WRENCH.get());
    }

    /** The rig the crosshair aims at: a scanner block hit directly, or a
     * surveyed rig hidden behind the hit within a narrow cone. Also sets
     * {@link #onRecorder}. */
    private static BlockPos aimedRig(Player player, ClientLevel world, Camera camera) {
        // Cleared first, so every path that does not test the recorder leaves it false.
        onRecorder = false;
        Vec3 eye = camera.getPosition();
        Vector3f dir = camera.getLookVector();
        Vec3 end = eye.add(dir.x() * LOOK_REACH, dir.y() * LOOK_REACH, dir.z() * LOOK_REACH);
        // Clips against block outlines out to LOOK_REACH and ignores fluids.
        BlockHitResult hit = world.clip(new ClipContext(eye, end, ClipContext.Block.OUTLINE,
                ClipContext.Fluid.NONE, player));
        if (hit.getType() == HitResult.Type.BLOCK) {
            BlockState state = world.getBlockState(hit.getBlockPos());
            if (state.getBlock() instanceof SeismicScannerBlock) {
                // base maps any hit part of the scanner to the position the rig is keyed by.
                BlockPos base = SeismicScannerBlock.base(state, hit.getBlockPos());
                boolean watched = held(base);
                // A scanner with no surveys and no recent state takes no aim.
                if (!watched && !AT_RIG.containsKey(base)) {
                    return null;
                }
                Vec3 at = hit.getLocation();
                /* The hit point in pixels, relative to the base, tested against the recorder. */
                int quarter = SeismicScannerBE.quarter(state.getValue(SeismicScannerBlock.FACING));
                // Coordinates are in sixteenths of a block from the base, so a hit 0.25 blocks
                // east of it gives 4.
                onRecorder = SeismicGeometry.onRecorder(quarter,
                        (at.x - base.getX()) * 16, (at.y - base.getY()) * 16, (at.z - base.getZ()) * 16);
                /* A surveyed rig counts from beyond arm's length; the recorder counts at any range. */
                Vec3 mid = middleOf(world, base);
                // && binds tighter than ||, so the recorder alone suffices; otherwise the rig
                // needs surveys, a middle and a squared distance above 64, that is beyond 8
                // blocks.
                if (watched && mid != null && eye.distanceToSqr(mid) > 64.0 || onRecorder) {
                    return base;
                }
                return null;
            }
        }
        /* Otherwise, the surveyed rig behind the hit that lies closest to the
         * line of sight. */
        double reach = hit.getType() == HitResult.Type.MISS ? LOOK_REACH : hit.getLocation().distanceTo(eye);
        BlockPos best = null;
        double bestDot = -1;
        for (Survey s : SURVEYS.values()) {
            Vec3 mid = middleOf(world, s.rig);
            if (mid == null) {
                continue;
            }
            double dx = mid.x - eye.x, dy = mid.y - eye.y, dz = mid.z - eye.z;
            double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
            if (dist > LOOK_REACH || dist <= reach) {
                continue;
            }
            // dot is the cosine of the angle between the look and the rig's direction, assuming a
            // unit look vector.
            double dot = (dx * dir.x() + dy * dir.y() + dz * dir.z()) / dist;
            /* The cone widens near the rig so its block stays inside it. */
            double theta = Math.max(Math.toRadians(HIDDEN_CONE_DEG), Math.atan(1.5 / dist));
            // Among rigs inside their cone, the one most aligned with the look wins.
            if (dot >= Math.cos(theta) && dot > bestDot) {
                bestDot = dot;
                best = s.rig;
            }
        }
        return best;
    }

    /** Whether any survey belongs to this rig. */
    private static boolean held(BlockPos rig) {
        for (Survey s : SURVEYS.values()) {
            if (s.rig.equals(rig)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the scanner's own middle when it is loaded, else a point half a block in and one block
     * up from the rig position.
     */
    private static Vec3 middleOf(ClientLevel world, BlockPos rig) {
        if (world.isLoaded(rig) && world.getBlockEntity(rig) instanceof SeismicScannerBE be) {
            return SeismicClient.middle(be);
        }
        return new Vec3(rig.getX() + 0.5, rig.getY() + 1.0, rig.getZ() + 0.5);
    }

    /** Drops the cells of nearby veins whose blocks are no longer the target.
     * Kind-keyed surveys cannot be checked. */
    private static void strikeMined(ClientLevel world, Survey survey, Vec3 eye) {
        if (survey.target.isEmpty() || survey.target.startsWith("kind:")) {
            return;
        }
        // Ore targets are checked against the block tag the target names; other station targets go
        // through the fixed cases in stillTarget.
        TagKey<Block> tag = SeismicCatalog.isOre(survey.target)
                ? TagKey.create(Registries.BLOCK, ResourceLocation.parse(survey.target)) : null;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (Vein v : survey.veins) {
            // Only veins within MINED_REACH, by the distance step just set, are checked; mined
            // veins are skipped.
            if (v.mined || v.distance > MINED_REACH) {
                continue;
            }
            int[] kept = new int[v.packed.length];
            int n = 0;
            for (int i = 0; i < v.packed.length; i++) {
                /* Units beyond six blocks are kept unchecked; a nearer unit stays
                 * while any of its blocks is still the target. */
                float cx = v.cells[i * 3], cy = v.cells[i * 3 + 1], cz = v.cells[i * 3 + 2];
                // Per-axis gap from the eye to the unit's box, zero inside it, the same measure
                // distance uses.
                double gx = Math.max(Math.max(cx - eye.x, 0), eye.x - (cx + v.cell));
                double gy = Math.max(Math.max(cy - eye.y, 0), eye.y - (cy + v.cell));
                double gz = Math.max(Math.max(cz - eye.z, 0), eye.z - (cz + v.cell));
                boolean behind = gx * gx + gy * gy + gz * gz > 6.0 * 6.0;
                boolean there = behind;
                // Walks every block of the unit with x fastest, then y, then z; with cell 2, p of
                // 5 is offset (1, 0, 1). It stops at the first block that still matches.
                for (int p = 0; !there && p < v.cell * v.cell * v.cell; p++) {
                    pos.set((int) cx + p % v.cell,
                            (int) cy + p / v.cell % v.cell,
                            (int) cz + p / (v.cell * v.cell));
                    there = stillTarget(world.getBlockState(pos), survey.target, tag);
                }
                if (there) {
                    kept[n++] = v.packed[i];
                }
            }
            // Nothing was struck, so the baked outline is kept.
            if (n == v.packed.length) {
                continue;
            }
            // With every unit gone the vein is marked mined instead of baking an empty outline;
            // otherwise name, runs, cells and bounds are rebuilt from the kept units.
            if (n == 0) {
                v.mined = true;
            } else {
                v.outline(Arrays.copyOf(kept, n));
            }
        }
    }

    /**
     * A tag decides by membership, the two fixed targets test for air or any fluid, and any other
     * target counts as present, so its units are never struck.
     */
    private static boolean stillTarget(BlockState state, String target, TagKey<Block> tag) {
        if (tag != null) {
            return state.is(tag);
        }
        if ("create_stats:voids".equals(target)) {
            return state.isAir();
        }
        if ("create_stats:liquids".equals(target)) {
            return !state.getFluidState().isEmpty();
        }
        return true; /* nothing to check against */
    }

    /** One survey's movement toward its targets, once per world tick. Returns
     * whether anything of it is still asking to be drawn. */
    private static boolean step(Survey survey, Vec3 eye, long now) {
        boolean alive = false;
        // Negative while the overview lasts, positive once it has ended.
        double overviewAge = now - survey.overviewUntil;
        // NaN tells VeinVisibility.target that the survey is still current.
        double retiringAge = survey.retiredAt == Long.MIN_VALUE
                ? Double.NaN : now - survey.retiredAt;
        for (Vein v : survey.veins) {
            // Refreshed every tick for the sort, leads, mining reach and the visibility target.
            v.distance = distance(v, eye);
            double target = v.mined ? 0
                    : VeinVisibility.target(now - v.revealAt, overviewAge, v.distance,
                            retiringAge);
            v.shownOld = v.shown;
            // ease moves shown toward the target each tick; shownOld keeps the previous value for
            // the render's partial-tick lerp.
            v.shown = (float) VeinVisibility.ease(v.shown, target);
            // A vein faded on both ticks with a zero target is zeroed outright, loses its label
            // slot and stays out of LIT.
            if (v.shown <= 0.01f && v.shownOld <= 0.01f && target <= 0) {
                v.shown = 0;
                v.label = 0;
                v.labelOld = 0;
                v.placed = false;
                continue;
            }
            alive = true;
            LIT.add(v);
        }
        return alive;
    }

    /** Distance to the vein's nearest unit; beyond 34 blocks the distance to
     * its bounding box stands in. */
    private static double distance(Vein vein, Vec3 eye) {
        double[] b = vein.bounds;
        double dx = Math.max(Math.max(b[0] - eye.x, 0), eye.x - b[3]);
        double dy = Math.max(Math.max(b[1] - eye.y, 0), eye.y - b[4]);
        double dz = Math.max(Math.max(b[2] - eye.z, 0), eye.z - b[5]);
        double gate = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Far veins use the box gap alone, so a box 40 blocks off returns 40 without walking its
        // units.
        if (gate > 34) {
            return gate;
        }
        double best = Double.MAX_VALUE;
        float[] u = vein.cells;
        int cell = vein.cell;
        for (int i = 0; i + 2 < u.length; i += 3) {
            double gx = Math.max(Math.max(u[i] - eye.x, 0), eye.x - (u[i] + cell));
            double gy = Math.max(Math.max(u[i + 1] - eye.y, 0), eye.y - (u[i + 1] + cell));
            double gz = Math.max(Math.max(u[i + 2] - eye.z, 0), eye.z - (u[i + 2] + cell));
            // Squared gaps are compared and the root is taken once at the end.
            best = Math.min(best, gx * gx + gy * gy + gz * gz);
        }
        return Math.sqrt(best);
    }

    /** Marks the nearest vein of each kind in view as a lead, then lays out
     * labels, leads first. */
    private static void place(Minecraft mc, Camera camera, Vec3 eye) {
        Vector3f look = camera.getLookVector();
        Vector3f up = camera.getUpVector();
        Vector3f left = camera.getLeftVector();
        // Before any frame has run, the tangents fall back to the FOV option and the window's
        // aspect; FOV 70 gives tanY about 0.70 and, at 1920 by 1080, tanX about 1.25.
        double tanY = viewTanV > 0 ? viewTanV
                : Math.tan(Math.toRadians(mc.options.fov().get()) / 2);
        double tanX = viewTanH > 0 ? viewTanH
                : tanY * mc.getWindow().getWidth() / Math.max(1, mc.getWindow().getHeight());
        /* LIT is nearest first, so the first of each kind in view wins. */
        java.util.Set<String> named = new java.util.HashSet<>();
        for (Vein v : LIT) {
            double dx = v.cx - eye.x;
            double dy = v.cy - eye.y;
            double dz = v.cz - eye.z;
            double depth = dx * look.x() + dy * look.y() + dz * look.z();
            // A lead must be visibly shown, more than a quarter block ahead and inside the view by
            // its centre; named.add comes last, so a kind is claimed only by a vein passing every
            // other test.
            v.leads = v.shown > 0.05f && depth > 0.25
                    && Math.abs((dx * left.x() + dy * left.y() + dz * left.z()) / depth) <= tanX
                    && Math.abs((dx * up.x() + dy * up.y() + dz * up.z()) / depth) <= tanY
                    && named.add(v.kind);
        }
        /* Label boxes in view-plane units: centre x, y and half-width, half-height. */
        List<double[]> boxes = new ArrayList<>();
        // Two passes, so leads claim label space before non-leads can crowd them out.
        for (Vein v : LIT) {
            if (v.leads) {
                place(mc, camera, eye, v, boxes);
            }
        }
        for (Vein v : LIT) {
            if (!v.leads) {
                place(mc, camera, eye, v, boxes);
            }
        }
    }

    private static void place(Minecraft mc, Camera camera, Vec3 eye, Vein v, List<double[]> boxes) {
        Vector3f look = camera.getLookVector();
        Vector3f up = camera.getUpVector();
        Vector3f left = camera.getLeftVector();
        double vx = v.cx - eye.x;
        double vy = v.cy - eye.y;
        double vz = v.cz - eye.z;
        double depth = vx * look.x() + vy * look.y() + vz * look.z();
        // A vein at or behind the eye keeps its previous placed flag and only eases its label.
        if (depth > 0.25) {
            /* A label that would overlap one already placed is not given. */
            boolean fits = boxes.size() < MAX_LABELS && v.shown > 0.05f;
            if (fits) {
                double worldScale = labelScale(Math.sqrt(vx * vx + vy * vy + vz * vz));
                // px and py are the centre's projection on the view plane at unit depth, the same
                // units as the tangents and the boxes.
                double px = (vx * left.x() + vy * left.y() + vz * left.z()) / depth;
                double py = (vx * up.x() + vy * up.y() + vz * up.z()) / depth;
                // Half-width is the wider line in pixels times the world scale plus a margin,
                // divided by depth into view-plane units; half-height is built the same way from
                // 17 pixels.
                double pw = (Math.max(mc.font.width(v.name), mc.font.width(v.depth))
                        * worldScale / 2 + 0.15) / depth;
                double ph = (17 * worldScale / 2 + 0.1) / depth;
                for (double[] b : boxes) {
                    // Two boxes overlap when their centres are closer than the summed half-extents
                    // on both axes.
                    if (Math.abs(px - b[0]) < pw + b[2] && Math.abs(py - b[1]) < ph + b[3]) {
                        fits = false;
                        break;
                    }
                }
                if (fits) {
                    boxes.add(new double[] { px, py, pw, ph });
                }
            }
            v.placed = fits;
        }
        v.labelOld = v.label;
        // The label eases toward the vein's shown value while placed, and toward zero otherwise.
        v.label = (float) VeinVisibility.ease(v.label, v.placed ? v.shown : 0);
    }

    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        // The event also fires for server levels, which must not clear the client state.
        if (event.getLevel().isClientSide()) {
            forget();
        }
    }

    /**
     * Resets every static collection and the look tracking, so no rig, hint, ask or batch carries
     * into the next level.
     */
    private static void forget() {
        SURVEYS.clear();
        RETIRING.clear();
        LIT.clear();
        dwellRig = null;
        dwellTicks = 0;
        onRecorder = false;
        AT_RIG.clear();
        ASKED.clear();
        HINTED.clear();
        BATCHES.clear();
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // Lines and labels are drawn once per frame, at the stage after particles.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }
        Matrix4f projection = event.getProjectionMatrix();
        // In a perspective projection the first two diagonal terms are the reciprocal half-angle
        // tangents; they are stored even when nothing is lit, so place always has current values,
        // and zero leaves place on its FOV fallback.
        viewTanV = projection.m11() != 0 ? Math.abs(1.0 / projection.m11()) : 0;
        viewTanH = projection.m00() != 0 ? Math.abs(1.0 / projection.m00()) : 0;
        if (LIT.isEmpty()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return;
        }
        // partial is the fraction of the current tick elapsed, used to lerp the eased values
        // between ticks.
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        double now = AnimationClock.time(mc.level, partial);
        Vec3 eye = event.getCamera().getPosition();
        PoseStack pose = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = Gpu.BUFFERS;
        VertexConsumer out = buffers.getBuffer(ThroughWalls.type());
        PoseStack.Pose last = pose.last();
        int runs = 0;
        for (Vein v : LIT) {
            float shown = Mth.lerp(partial, v.shownOld, v.shown);
            if (shown <= 0.01f) {
                continue;
            }
            // Alpha follows the interpolated visibility; live veins whiten by the flash curve
            // timed from their reveal, replayed ones never do.
            colour(v.colour, shown * LINE_ALPHA, v.flashes
                    ? (float) VeinVisibility.flash(now - v.revealAt) * FLASH_WHITE : 0);
            // The run cap is shared by all veins, so once MAX_RUNS lines are queued the remaining,
            // farther veins draw no lines.
            for (int i = 0; i + 4 < v.runs.length && runs < MAX_RUNS; i += 5, runs++) {
                // Runs are moved into eye-relative space before buffering.
                ORIGIN.set((float) (v.runs[i] - eye.x), (float) (v.runs[i + 1] - eye.y),
                        (float) (v.runs[i + 2] - eye.z));
                // Axis codes 0, 1 and 2 map to east, up and south, matching the layout outline
                // writes.
                Direction facing = v.runs[i + 3] == 0 ? Direction.EAST
                        : v.runs[i + 3] == 1 ? Direction.UP : Direction.SOUTH;
                LINE.bufferCuboidLine(last, out, ORIGIN, facing, v.runs[i + 4], WIDTH, COLOUR, LIGHT, false);
            }
        }
        /* Lines first, then the labels, drawn through walls. */
        buffers.endBatch(ThroughWalls.type());
        ThroughWalls.always(() -> labels(mc, pose, event, eye, partial));
    }

    private static void labels(Minecraft mc, PoseStack pose, RenderLevelStageEvent event, Vec3 eye,
            float partial) {
        Font font = mc.font;
        MultiBufferSource.BufferSource labels = Gpu.LABELS;
        for (Vein v : LIT) {
            // Labels below five percent after interpolation are skipped.
            float label = Mth.lerp(partial, v.labelOld, v.label);
            if (label <= 0.05f) {
                continue;
            }
            double vx = v.cx - eye.x;
            double vy = v.cy - eye.y;
            double vz = v.cz - eye.z;
            float worldScale = (float) labelScale(Math.sqrt(vx * vx + vy * vy + vz * vz));
            final float s = worldScale;
            pose.pushPose();
            // The label sits at the vein's centre, turned to face the camera, and the negative Y
            // scale sets the text upright.
            pose.translate(vx, vy, vz);
            pose.mulPose(event.getCamera().rotation());
            pose.scale(s, -s, s);
            // ink is the label's alpha byte, at least 8; label 0.5 gives 128 and a backdrop shade
            // of round(128 × 0.45) = 58 in the top byte.
            int ink = Math.max(8, Math.round(255 * Math.min(1f, label)));
            int shade = Math.round(ink * 0.45f) << 24;
            Matrix4f m = pose.last().pose();
            /* Each line is drawn twice: first a near-invisible pass carrying the
             * backdrop, then the text itself. The depth line sits beneath the
             * name, smaller and greyed. */
            float nameX = -font.width(v.name) / 2f;
            font.drawInBatch(v.name, nameX, -9, 0x04000000 | (v.colour & 0x00FFFFFF), false, m,
                    labels, Font.DisplayMode.SEE_THROUGH, shade, LIGHT);
            font.drawInBatch(v.name, nameX, -9, (ink << 24) | (v.colour & 0x00FFFFFF), false, m,
                    labels, Font.DisplayMode.SEE_THROUGH, 0, LIGHT);
            // The depth line is drawn at three-quarter size below the name, in the vein colour
            // mixed 55 percent toward grey at 90 percent of the name's alpha.
            pose.scale(0.75f, 0.75f, 0.75f);
            Matrix4f depth = pose.last().pose();
            float depthX = -font.width(v.depth) / 2f;
            int tint = mix(v.colour, 0xB8B8B8, 0.55f);
            font.drawInBatch(v.depth, depthX, 1, 0x04000000 | tint, false, depth, labels,
                    Font.DisplayMode.SEE_THROUGH, shade, LIGHT);
            font.drawInBatch(v.depth, depthX, 1,
                    (Math.round(ink * 0.9f) << 24) | tint, false, depth, labels,
                    Font.DisplayMode.SEE_THROUGH, 0, LIGHT);
            pose.popPose();
        }
        // Flushes every label queued this frame in one batch.
        labels.endBatch();
    }

    /** World units per label pixel: constant up to 7 blocks, then growing with
     * distance up to five times that at 35 blocks. */
    static double labelScale(double dist) {
        // For example 14 blocks gives 0.022 × 2 = 0.044; under 7 blocks it stays 0.022, and from
        // 35 blocks on it holds at 0.11.
        return 0.022 * Math.max(1, Math.min(5, dist / 7));
    }
    /** Per-channel lerp of one colour toward another. */
    private static int mix(int rgb, int toward, float by) {
        // Only the low three bytes are mixed, so the result carries no alpha; a red channel of
        // 0xFF toward 0xB8 by 0.55 gives round(255 − 71 × 0.55) = 216.
        int out = 0;
        for (int shift = 0; shift <= 16; shift += 8) {
            int from = rgb >> shift & 0xFF;
            out |= Math.round(from + ((toward >> shift & 0xFF) - from) * by) << shift;
        }
        return out;
    }

    private static void colour(int rgb, float alpha, float whiten) {
        // Each channel moves from the vein colour toward white by whiten, so whiten 0.6 turns a
        // channel of 0 into 0.6; the result goes into the shared COLOUR for the next lines.
        COLOUR.set(Mth.lerp(whiten, (rgb >> 16 & 0xFF) / 255f, 1f),
                Mth.lerp(whiten, (rgb >> 8 & 0xFF) / 255f, 1f),
                Mth.lerp(whiten, (rgb & 0xFF) / 255f, 1f), alpha);
    }

    /** Separate buffers for the lines and the labels, so each batches on its own. */
    private static final class Gpu {
        /**
         * Built when Gpu is first touched, on the first frame that draws lines.
         */
        static final MultiBufferSource.BufferSource BUFFERS = ThroughWalls.newBuffers();
        static final MultiBufferSource.BufferSource LABELS = ThroughWalls.newBuffers();

    }
}

/*
 * Draws the controller-to-fixture links of nearby switches and panels while the player holds a
 * Switch Link Card or a wrench. Each client tick picks the mode from the held items and eases the
 * visibility value up or down. Every SCAN_TICKS ticks it also rebuilds a LinkWeb from the block
 * entities in the chunks around the player and caches the outline box and centre of every link
 * end. Each frame after particles reads that cached state: it asks the web for the selection under
 * the crosshair, draws it through terrain and then solid, and with the card also draws every other
 * link. clear() resets all the static state on fade-out or level unload.
 */
package com.alsator.client;

import com.alsator.blockentity.SmartHomePanelBE;
import com.alsator.blockentity.SwitchBE;
import com.alsator.item.SwitchLinkCardItem;
import com.alsator.power.FixtureLinker;
import com.alsator.security.SecurityDevices;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.simibubi.create.AllItems;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.createmod.catnip.outliner.AABBOutline;
import net.createmod.catnip.outliner.LineOutline;
import net.createmod.catnip.render.PonderRenderTypes;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.event.level.LevelEvent;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * Renders the links between switches or panels and their fixtures in the world, as beads marching
 * along lines from controller to fixture, while the player holds a Switch Link Card or a wrench.
 *
 * <p>The scene is held by {@link LinkWeb}; this class scans the chunks around the player every
 * {@link #SCAN_TICKS} ticks, fades the scene in and out, and draws it.
 */
@EventBusSubscriber(modid = "create_stats", value = Dist.CLIENT)
public final class LinkView {

    /** What is being shown this frame. */
    enum Mode { OFF, CARD, WRENCH }

    /** Ticks between rescans of the world. */
    static final int SCAN_TICKS = 10;
    /** Ticks for the scene to grow to full size, and to fade out. */
    private static final int GROW_TICKS = 4, FADE_TICKS = 8;
    /** Full-size line width, in world units. */
    private static final float WIDTH = 0.0625f;
    /** Alpha of the pass drawn through terrain. */
    private static final float XRAY_ALPHA = 0.35f;
    /** Full-bright packed light. */
    private static final int LIGHT = 0x00F000F0;
    /**
     * With the card, the links outside the selection are drawn as beads until this many have been
     * written; the rest are drawn as plain lines.
     */
    static final int MAX_BEADS = 4096;

    private LinkView() {}

    /**
     * Which device is being shown, and so which links. A Switch Link Card shows every nearby link;
     * a wrench shows only the links of the block it is pointing at. With both, the card wins.
     */
    private static Mode shown = Mode.OFF;

    /** Ticks until the next rescan of the world. */
    private static int untilScan;

    /**
     * Eased visibility: 0 is gone, 1 is full lines. Grows over {@link #GROW_TICKS} and fades out
     * over {@link #FADE_TICKS} when the tool is put away.
     */
    private static float fade, lastFade;

    /**
     * The level the scene and caches were built from; a mismatch forces a rescan on the next tick
     * and suppresses drawing until then.
     */
    @Nullable private static ClientLevel scanned;

    /** The links near the player, nearest first. */
    @Nullable private static LinkWeb web;

    /**
     * The outline bounds of each spot and their centre, where its lines are anchored, measured
     * once per scan and reused every frame.
     */
    private static final Map<LinkWeb.Spot, Vec3> ANCHORS = new HashMap<>();
    /**
     * Both maps are filled together by measure() and emptied together by scan() and clear(), so a
     * spot has an anchor exactly when it has a box.
     */
    private static final Map<LinkWeb.Spot, AABB> BOXES = new HashMap<>();

    /** Scratch for drawing, so the frame loop allocates nothing. */
    private static final LineOutline LINE = new LineOutline();
    private static final Box BOX = new Box();
    private static final org.joml.Vector3d START = new org.joml.Vector3d();
    private static final org.joml.Vector3d END = new org.joml.Vector3d();
    /**
     * COLOUR is overwritten by colour() before every line or box, so its value holds only for the
     * draw call that follows.
     */
    private static final org.joml.Vector4f COLOUR = new org.joml.Vector4f();

    // ---------------------------------------------------------------------------------------
    // Which device is on screen.

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        var mc = Minecraft.getInstance();
        Mode nowShown = mc.player == null || mc.level == null ? Mode.OFF : modeOf(mc.player);
        // With no tool and no scene there is nothing to update, so idle ticks do no work until a
        // tool is held again.
        if (nowShown == Mode.OFF && web == null) return;

        // The previous value is kept so onRenderLevel can interpolate between the last two ticks
        // by the partial tick.
        lastFade = fade;
        if (nowShown == Mode.OFF) {
            // Each tick takes 0.125 off, so full visibility is gone after 8 ticks; shown keeps its
            // last mode and no rescan runs while fading, so the fade-out shows the last scene as
            // it was.
            fade = Math.max(0f, fade - 1f / FADE_TICKS);
            // Only when fully faded is the scene dropped, which makes the early return above apply
            // from the next tick.
            if (fade <= 0f) clear();
            return;
        }
        // Growing adds 0.25 per tick, so from zero the scene is full after 4 ticks; a tool taken
        // up again mid-fade resumes from the current value.
        fade = Math.min(1f, fade + 1f / GROW_TICKS);
        shown = nowShown;

        // Rescan at once when there is no scene or the level changed; otherwise every SCAN_TICKS.
        if (web == null || mc.level != scanned || --untilScan <= 0) {
            // Through short-circuiting, untilScan is only decremented when a scene exists and the
            // level is unchanged; after a scan sets it to 10, the tenth such tick brings it to 0
            // and rescans.
            scan(mc.level, mc.player);
            untilScan = SCAN_TICKS;
        }
    }

    /** Never draw a previous world's scene in the next one. */
    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        // An unload of a level that is not client-side leaves the scene alone.
        if (event.getLevel().isClientSide()) clear();
    }

    private static Mode modeOf(Player player) {
        // Both hands are tested for the card before either is tested for the wrench, so a card in
        // one hand outranks a wrench in the other.
        if (holds(player, true)) return Mode.CARD;
        if (holds(player, false)) return Mode.WRENCH;
        return Mode.OFF;
    }

    private static boolean holds(Player player, boolean card) {
        return isTool(player.getMainHandItem(), card) || isTool(player.getOffhandItem(), card);
    }

    /**
     * The flag picks which tool is tested, so holds() can ask once for the card and once for the
     * wrench over the same two hands.
     */
    private static boolean isTool(net.minecraft.world.item.ItemStack stack, boolean card) {
        return card
                ? stack.getItem() instanceof SwitchLinkCardItem
                : AllItems.WRENCH.isIn(stack);
    }

    /**
     * Re-walks the chunks around the player, rebuilds the scene from the links of the switches and
     * panels found there, and measures the ends of every link.
     */
    private static void scan(ClientLevel level, Player player) {
        scanned = level;
        ANCHORS.clear();
        BOXES.clear();

        Vec3 eye = player.getEyePosition();

        // Radius 4 gives a 9 by 9 square of chunks around the eye's chunk; since LinkWeb.near
        // keeps no end farther than REACH (64 blocks), every source it could keep lies inside that
        // square horizontally.
        int radius = Mth.ceil(4.0);
        int cx = SectionPos.blockToSectionCoord(eye.x), cz = SectionPos.blockToSectionCoord(eye.z);

        var sources = new ArrayList<BlockEntity>();
        for (int dx = -radius; dx <= radius; dx++) for (int dz = -radius; dz <= radius; dz++) {
            // getChunkNow gives only chunks already loaded on the client, so missing chunks are
            // skipped rather than loaded.
            LevelChunk chunk = level.getChunkSource().getChunkNow(cx + dx, cz + dz);
            if (chunk == null) continue;
            for (BlockEntity be : chunk.getBlockEntities().values())
                // Source of lines, not a drawn line: see drawnSource().
                if (be instanceof FixtureLinker && drawnSource(be)) sources.add(be);
        }

        var links = new ArrayList<LinkWeb.Link>();
        for (BlockEntity be : sources) {
            BlockPos from = be.getBlockPos();
            for (BlockPos to : ((FixtureLinker) be).linkedFixtures()) {
                // Self-links are dropped, and a fixture in an unloaded chunk is left out until a
                // later scan finds it loaded.
                if (to.equals(from) || !level.isLoaded(to)) continue; // wait for the chunk
                // A linked position that no longer holds a block entity draws no line.
                BlockEntity target = level.getBlockEntity(to);
                // Security devices draw no line.
                if (target != null && !SecurityDevices.isDevice(target))
                    links.add(new LinkWeb.Link(spot(from), spot(to)));
            }
        }
        // Range filtering, de-duplication and nearest-first ordering all happen in LinkWeb.near,
        // so only kept links are measured below.
        web = LinkWeb.near(links, eye.x, eye.y, eye.z);

        // Measure both ends of every link in the scene.
        for (LinkWeb.Link link : web.links()) {
            measure(level, link.controller());
            measure(level, link.fixture());
        }
    }

    /** A switch or panel whose links are drawn; security devices are not. */
    private static boolean drawnSource(BlockEntity be) {
        return (be instanceof SwitchBE || be instanceof SmartHomePanelBE) && !SecurityDevices.isDevice(be);
    }

    /** Caches the outline bounds of a spot, or its full block when it has no shape, and their centre. */
    private static void measure(ClientLevel level, LinkWeb.Spot s) {
        // An end shared by several links is measured once per scan, because the maps are cleared
        // only at the start of scan() and in clear().
        if (BOXES.containsKey(s)) return;
        BlockPos pos = new BlockPos(s.x(), s.y(), s.z());
        BlockState state = level.getBlockState(pos);
        VoxelShape shape = state.getShape(level, pos);
        // An empty shape, such as air, falls back to the full block, so the link still has an
        // anchor and a box.
        AABB box = shape.isEmpty() ? new AABB(pos) : shape.bounds().move(pos);
        BOXES.put(s, box);
        ANCHORS.put(s, box.getCenter());
    }

    private static LinkWeb.Spot spot(BlockPos p) {
        return new LinkWeb.Spot(p.getX(), p.getY(), p.getZ());
    }

    /**
     * Returns everything to the idle state, so onClientTick's early return applies and the next
     * tool use starts from zero visibility with an immediate scan.
     */
    private static void clear() {
        web = null;
        scanned = null;
        shown = Mode.OFF;
        fade = 0f;
        lastFade = 0f;
        untilScan = 0;
        ANCHORS.clear();
        BOXES.clear();
    }

    // ---------------------------------------------------------------------------------------
    // Drawing.

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // The event fires for several stages each frame; drawing at only one of them keeps each
        // link drawn once.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        if (web == null || shown == Mode.OFF) return;

        var mc = Minecraft.getInstance();
        // Between a level change and the next tick's rescan the caches describe the old level, so
        // nothing is drawn.
        if (mc.level == null || mc.level != scanned) return;

        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);

        // Line width follows the cube of the eased visibility.
        float emission = Mth.lerp(partial, lastFade, fade);
        // At full visibility the width is 0.0625; at half visibility it is 0.0625 × 0.125 ≈
        // 0.0078, so lines thin quickly as they fade.
        float alpha = WIDTH * emission * emission * emission;
        // The cutoff is reached when the eased value drops below about 0.117.
        if (alpha < 0.0001f) return; // faded out: nothing to draw

        LinkWeb.Selection selection = web.select(looked(mc));
        // The wrench shows only the looked-at block's links, so no selection means nothing to
        // draw; the card still draws the whole web below.
        if (shown == Mode.WRENCH && selection.isEmpty()) return; // pointing at nothing: nothing

        // March phase from the animation clock, smoothed by the partial tick.
        double march = LinkWeb.marchAt(
                AnimationClock.time(mc.level, partial));
        Vec3 cam = event.getCamera().getPosition();
        PoseStack stack = event.getPoseStack();
        var bufs = Gpu.BUFFERS;

        // The looked-at block's links and marks also show faintly through terrain.
        if (!selection.isEmpty()) {
            // This pass is ended with endBatch before the solid buffer is requested, so the faint
            // copy is drawn before the solid lines.
            VertexConsumer xray = bufs.getBuffer(ThroughWalls.type());
            for (LinkWeb.Link link : selection.links())
                line(stack, xray, cam, link, march, alpha, XRAY_ALPHA, true);
            for (LinkWeb.Mark mark : selection.outlined()) box(stack, xray, cam, mark, alpha, XRAY_ALPHA);
            bufs.endBatch(ThroughWalls.type());
        }

        // Solid pass: the selected links as marching beads; with the card, every other link as
        // still beads until MAX_BEADS have been written, then as plain lines.
        var solid = bufs.getBuffer(PonderRenderTypes.outlineSolid());
        // Counts segments from the selection too, so a long selection uses up part of MAX_BEADS
        // before the rest of the web is drawn.
        int beads = 0;
        for (LinkWeb.Link link : selection.links())
            beads += line(stack, solid, cam, link, march, alpha, 1f, true);

        if (shown == Mode.CARD) {
            // Unselected links get march 0, so their beads stand still; once beads reaches
            // MAX_BEADS each further link is one plain line and adds 1 to the count.
            for (LinkWeb.Link link : web.links())
                if (!selection.contains(link))
                    beads += line(stack, solid, cam, link, 0, alpha, 1f, beads < MAX_BEADS);
        }

        for (LinkWeb.Mark mark : selection.outlined()) box(stack, solid, cam, mark, alpha, 1f);
        bufs.endBatch(PonderRenderTypes.outlineSolid());
    }

    /** The block under the crosshair, as a spot, or {@code null}. */
    @Nullable
    private static LinkWeb.Spot looked(Minecraft mc) {
        // A crosshair on an entity or on nothing gives null, which select() turns into an empty
        // selection.
        return mc.hitResult instanceof BlockHitResult hit && hit.getType() == HitResult.Type.BLOCK
                ? spot(hit.getBlockPos()) : null;
    }

    /**
     * Draws one link between its anchors in its controller's colour and returns how many segments
     * it wrote: the beads at the given march phase, or one plain line when {@code limited} is false.
     * Zero when an end is unmeasured or the link is degenerate.
     */
    private static int line(PoseStack stack, VertexConsumer buf, Vec3 cam, LinkWeb.Link link, double march,
                            float alpha, float modeAlpha, boolean limited) {
        // Ends not measured in the last scan have no anchor, so the link is skipped and counts 0.
        Vec3 a = ANCHORS.get(link.controller()), b = ANCHORS.get(link.fixture());
        if (a == null || b == null) return 0;

        double dx = b.x - a.x, dy = b.y - a.y, dz = b.z - a.z;
        double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Degenerate: nothing to draw.
        if (length < 0.0001) return 0;

        // The colour comes from the controller's position; modeAlpha sets only the colour's alpha,
        // XRAY_ALPHA through terrain and 1 when solid.
        colour(LinkWeb.colourOf(link.controller()), modeAlpha);
        if (!limited) {
            START.set(a.x, a.y, a.z);
            END.set(b.x, b.y, b.z);
            LINE.bufferCuboidLine(stack, buf, cam, START, END, alpha, COLOUR, LIGHT, false);
            return 1;
        }

        double[] segments = LinkWeb.beads(length, march);
        for (int i = 0; i < segments.length; i += 2) {
            // Bead distances become fractions of the link: on a 2-block link, a bead at [0.25,
            // 0.375] runs from 12.5% to 18.75% of the way from controller to fixture.
            double t0 = segments[i] / length, t1 = segments[i + 1] / length;
            START.set(a.x + dx * t0, a.y + dy * t0, a.z + dz * t0);
            END.set(a.x + dx * t1, a.y + dy * t1, a.z + dz * t1);
            LINE.bufferCuboidLine(stack, buf, cam, START, END, alpha, COLOUR, LIGHT, false);
        }
        // The array holds from/to pairs, so half its length is the number of beads drawn.
        return segments.length / 2;
    }

    /** Outlines a marked block in its colour, if it was measured. */
    private static void box(PoseStack stack, VertexConsumer buf, Vec3 cam, LinkWeb.Mark mark, float alpha, float modeAlpha) {
        AABB box = BOXES.get(mark.spot());
        if (box == null) return;
        colour(mark.colour(), modeAlpha);
        BOX.edges(stack, buf, cam, box, alpha, COLOUR);
    }

    private static void colour(int rgb, float alpha) {
        // Unpacks 0xRRGGBB into 0–1 channels, so 0xFF8000 gives (1.0, about 0.502, 0.0) plus the
        // given alpha; any top byte is ignored.
        COLOUR.set(((rgb >> 16) & 0xFF) / 255f, ((rgb >> 8) & 0xFF) / 255f, (rgb & 0xFF) / 255f, alpha);
    }

    /** A subclass, for access to the protected {@code renderBoxEdges}. */
    private static final class Box extends AABBOutline {
        /**
         * Reused on every call so drawing a box allocates nothing.
         */
        private final Vector3f min = new Vector3f(), max = new Vector3f();

        Box() {
            super(new AABB(0, 0, 0, 1, 1, 1));
        }

        void edges(PoseStack stack, VertexConsumer buf, Vec3 cam, AABB box, float alpha, org.joml.Vector4f colour) {
            // Bounds are moved to camera-relative floats and padded outward by the same small
            // margin on every side, so the outline sits just outside the block's faces.
            min.set((float) (box.minX - cam.x) - 0.0078125f, (float) (box.minY - cam.y) - 0.0078125f,
                    (float) (box.minZ - cam.z) - 0.0078125f);
            max.set((float) (box.maxX - cam.x) + 0.0078125f, (float) (box.maxY - cam.y) + 0.0078125f,
                    (float) (box.maxZ - cam.z) + 0.0078125f);
            renderBoxEdges(stack, buf, min, max, alpha, colour, LIGHT, false);
        }
    }

    /** Holder, so the buffers are created on first draw and reused every frame. */
    private static final class Gpu {
        static final net.minecraft.client.renderer.MultiBufferSource.BufferSource BUFFERS =
                ThroughWalls.newBuffers();
    }
}

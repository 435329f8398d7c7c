/*
 * Draws a client-side map of the 32 by 32 chunk region around a crown block entity and turns mouse
 * gestures into chunk pick or drop requests for the server. init builds the view and the picture
 * once and asks the server for map data. The replies arrive through accept, which stores the law,
 * other chunks and picture data, and through reply, which sets a timed notice. Each frame, render
 * takes a fresh snapshot from the block entity through crown() and draws the ground, the hatching,
 * the marks, the title and the plate. The mouse handlers share press, pan and paint state, and a
 * release ends the gesture by sending a CrownPickPacket. tick closes the screen when the block is
 * gone or out of reach, and starts an edge pulse when the crown's heartbeat changes.
 */
package com.alsator.gui.crown;

import com.alsator.blockentity.SparkCrownBE;
import com.alsator.chunkloader.CrownConfig;
import com.alsator.chunkloader.core.CrownHold;
import com.alsator.chunkloader.core.CrownLaw;
import com.alsator.chunkloader.core.CrownPicks;
import com.alsator.chunkloader.core.CrownRegion;
import com.alsator.chunkloader.core.CrownState;
import com.alsator.chunkloader.map.CrownMapTooltip;
import com.alsator.chunkloader.map.CrownMapView;
import com.alsator.chunkloader.map.CrownPlate;
import com.alsator.chunkloader.net.CrownMapDataPacket;
import com.alsator.chunkloader.net.CrownMapRequestPacket;
import com.alsator.chunkloader.net.CrownPickPacket;
import com.alsator.chunkloader.net.CrownPickReplyPacket;
import com.alsator.flight.bridge.SableBridge;
import com.alsator.gui.meter.plate.GlassFont;
import com.alsator.gui.meter.plate.PlateInk;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.network.PacketDistributor;

/** Map of the crown's region. A left click toggles a chunk; shift-drag paints a path, shift+control-drag
 *  a rectangle; a plain drag pans and scrolling zooms. */
@OnlyIn(Dist.CLIENT)
public class CrownMapScreen extends Screen {

    /**
     * Colours are packed ARGB ints as GuiGraphics.fill takes them. The chunk fills carry alpha
     * 0x70 so the baked map picture stays visible beneath them.
     */
    static final int ROSE_FILL = 0x70ff5c94;
    static final int ROSE_EDGE = 0xffffc2d6;
    static final int RIDE_FILL = 0x70ff9630;
    static final int RIDE_EDGE = 0xffffd8a0;
    static final int EMBER = 0x008a2448;          // paired with an alpha so the pulse can fade it
    static final int WAIT_EDGE = 0xffb8406e;
    static final int RING = 0xc8fff6dc;
    static final int OTHER = 0xe6ebebf5;
    static final int GRID = 0x18000000;
    static final int REFUSED = 0x66101010;        // a cap you cannot exceed
    static final int REGION_EDGE = 0xb0ffffff;
    static final int OWN_RING = 0xffffc2d6;       // a hollow square
    static final int PAINT_FILL = 0x40ffffff;
    static final int HOVER_FILL = 0x30ffffff;
    static final int BACKING = 0x90000000;
    static final int NOTE = 0xffb0b0b0;
    static final int BEYOND = 0xff161616;
    static final int PLATE = 0xffaeb4b9;
    static final int HATCH_ALPHA = 0x4d;

    /**
     * Durations in client ticks: PULSE_TICKS is the length of the edge flash in beat(),
     * EMBER_TICKS is the period of the sine on non-ticking picks, and NOTICE_TICKS is how long a
     * server reply stays on screen.
     */
    static final int PULSE_TICKS = 6;
    static final int EMBER_TICKS = 40;
    static final int NOTICE_TICKS = 100;

    /**
     * HATCH and ARROWS name textures that ensureTextures builds at runtime and registers under
     * these ids. PLAYER is the vanilla map player decoration that the rotated arrow frames are
     * sampled from.
     */
    private static final ResourceLocation HATCH =
        ResourceLocation.fromNamespaceAndPath("create_stats", "dynamic/crown_map_hatch");
    private static final ResourceLocation ARROWS =
        ResourceLocation.fromNamespaceAndPath("create_stats", "dynamic/crown_map_player");
    private static final ResourceLocation PLAYER =
        ResourceLocation.withDefaultNamespace("textures/map/decorations/player.png");
    /**
     * Side of the square hatch texture. drawCrossing tiles it on a grid of multiples of this size
     * so the stripes line up across separate bands.
     */
    private static final int HATCH_SIZE = 320;

    /** Shared across screens; rebuilt whenever the texture manager no longer holds them. */
    private static DynamicTexture hatch;
    /**
     * arrows can stay null when the player decoration cannot be read; drawMarks then skips the
     * arrow.
     */
    private static DynamicTexture arrows;

    /**
     * The block position and its region coordinates are fixed at construction; tick closes the
     * screen if the block entity at pos is no longer this one.
     */
    private final SparkCrownBE be;
    private final BlockPos pos;
    private final int regionX;
    private final int regionZ;

    /**
     * view and picture are created in init. removed() nulls picture, so every use of it checks for
     * null first.
     */
    private CrownMapView view;
    private CrownMapPicture picture;
    /**
     * Stays null until the first data packet arrives; law() falls back to the local config until
     * then.
     */
    private CrownLaw law;
    /**
     * Packed chunk keys received from data packets. Keys are only ever added to this set, and each
     * one is drawn with a dotted outline.
     */
    private final LongOpenHashSet others = new LongOpenHashSet();

    /**
     * lastHeartbeat starts at a sentinel so the first heartbeat seen is only recorded and does not
     * flash. pulseAt starts far in the past so beat() returns 0 until a real change happens.
     */
    private int ticks;
    private int lastHeartbeat = Integer.MIN_VALUE;
    private int pulseAt = -1000;
    private Component notice;
    private int noticeColour;
    private int noticeUntil;

    /**
     * Gesture state for one left press. panning turns on after the cursor has moved more than 2
     * px. painting is decided by shift at press time, and paintRect by control. paintSamples holds
     * the chunks the stroke has crossed, with consecutive repeats removed.
     */
    private boolean pressed;
    private double pressX;
    private double pressY;
    private boolean panning;
    private boolean painting;
    private boolean paintRect;
    private boolean paintDrop;
    private final List<Long> paintSamples = new ArrayList<>();

    /**
     * Block coordinates become chunk coordinates by an arithmetic shift of 4, which floors: block
     * x -1 gives chunk -1, not 0. The region is then found from the chunk.
     */
    public CrownMapScreen(SparkCrownBE be) {
        super(Component.translatable("block.create_stats.spark_crown"));
        this.be = be;
        pos = be.getBlockPos();
        regionX = CrownRegion.regionOf(pos.getX() >> 4);
        regionZ = CrownRegion.regionOf(pos.getZ() >> 4);
    }

    BlockPos pos() {
        return pos;
    }

    /** The plate owns the bottom 21 rows. */
    private int mapHeight() {
        return height - 21;
    }

    /**
     * init runs on open and again on every resize. An existing view is only resized, so pan and
     * zoom survive. The picture is built once, so the map request is sent only on the first init.
     */
    @Override
    protected void init() {
        if (view == null) {
            view = new CrownMapView(regionX, regionZ, width, mapHeight());
        } else {
            view.resize(width, mapHeight());
        }
        GlassFont.ensure();
        ensureTextures();
        if (picture == null) {
            picture = new CrownMapPicture(view.windowChunkX(), view.windowChunkZ());
            PacketDistributor.sendToServer(new CrownMapRequestPacket(
                pos, view.windowChunkX(), view.windowChunkZ(), 64));
        }
    }

    /**
     * Closing and nulling the picture stops render and accept from touching it after the screen is
     * gone.
     */
    @Override
    public void removed() {
        if (picture != null) {
            picture.close();
            picture = null;
        }
        super.removed();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * The screen closes itself when the level is gone, the block entity is removed or replaced, or
     * the player has left interaction range. In that case the heartbeat check below is skipped.
     */
    @Override
    public void tick() {
        ticks++;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || be.isRemoved() || mc.level.getBlockEntity(pos) != be
            || !SableBridge.isPlayerInInteractionRangeFor(be, mc.player)) {
            onClose();
            return;
        }
        // When the heartbeat value changes between two ticks, the pulse is stamped at the current
        // tick, and beat() then brightens the blade edges for PULSE_TICKS.
        int hb = be.crown().heartbeat();
        if (lastHeartbeat != Integer.MIN_VALUE && hb != lastHeartbeat) pulseAt = ticks;
        lastHeartbeat = hb;
    }

    /**
     * The law is replaced on each packet, while other chunks accumulate across packets. The
     * picture may already be null if the packet lands after the screen was removed.
     */
    void accept(CrownMapDataPacket packet) {
        law = packet.law();
        for (long chunk : packet.others()) others.add(chunk);
        if (picture != null) picture.accept(packet);
    }

    /**
     * CrownMapTooltip.reply may return null, and then the previous notice is kept as it is.
     * Otherwise the new notice lasts NOTICE_TICKS from now.
     */
    void reply(CrownPickReplyPacket packet) {
        CrownMapTooltip.Line line =
            CrownMapTooltip.reply(crown(), packet.drop(), packet.asked(), packet.verdictList(), packet.refusedAt());
        if (line != null) {
            notice = component(line);
            noticeColour = line.colour();
            noticeUntil = ticks + NOTICE_TICKS;
        }
    }

    /** The last law the server sent, or the client's own config until one arrives. */
    private CrownLaw law() {
        return law != null ? law : CrownConfig.law();
    }

    /**
     * Builds a fresh snapshot on every call, so the picks, state and board always come from the
     * block entity's current client copy. The viewer counts as owner only when the owner and the
     * local player are both known and their UUIDs match.
     */
    private CrownMapTooltip.Crown crown() {
        UUID owner = be.owner();
        Player player = Minecraft.getInstance().player;
        return new CrownMapTooltip.Crown(pos.getX() >> 4, pos.getZ() >> 4, be.picks(), be.crown(),
            be.clientBoard(), law(), owner != null && player != null && owner.equals(player.getUUID()),
            owner != null, be.ownerName());
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The map fills the screen itself.
    }

    /**
     * Order matters: the picture is refreshed before drawing, the map area is clipped so marks
     * cannot spill onto the plate, and the title and plate are drawn outside the clip. Hover is
     * found only inside the map and not while panning. While painting, hover is suppressed and the
     * paint summary tooltip takes its place.
     */
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        CrownMapTooltip.Crown crown = crown();
        int mapHeight = mapHeight();
        if (picture != null) picture.refresh();
        Long hover = mouseX >= 0 && mouseX < width && mouseY >= 0 && mouseY < mapHeight && !panning
            ? view.chunkAt(mouseX, mouseY) : null;
        List<Long> paint = painting ? paintChunks(crown) : List.of();

        graphics.enableScissor(0, 0, width, mapHeight);
        graphics.fill(0, 0, width, mapHeight, BEYOND);
        drawGround(graphics);
        drawCrossing(graphics, mapHeight);
        drawMarks(graphics, crown, mapHeight, partialTick, painting ? null : hover, paint);
        graphics.disableScissor();

        drawTitle(graphics);
        drawPlate(graphics, crown, mapHeight);

        if (painting && !paint.isEmpty()) {
            graphics.renderComponentTooltip(font, components(CrownMapTooltip.paint(crown, paintDrop, paint)),
                mouseX, mouseY);
        } else if (hover != null && !painting) {
            graphics.renderComponentTooltip(font,
                components(CrownMapTooltip.lines(crown, CrownRegion.x(hover), CrownRegion.z(hover))),
                mouseX, mouseY);
        }
    }

    /** The baked map picture under the marks; the half-size image below zoom 16. */
    private void drawGround(GuiGraphics graphics) {
        if (picture == null) return;
        int left = view.pixelX(view.windowChunkX() * 16.0);
        int top = view.pixelZ(view.windowChunkZ() * 16.0);
        if (view.zoom() < 16) {
            graphics.blit(picture.halfId, left, top, 512, 512, 0, 0, 512, 512, 512, 512);
        } else {
            int size = (int) (1024 * view.scale());
            graphics.blit(picture.fullId, left, top, size, size, 0, 0, 1024, 1024, 1024, 1024);
        }
    }

    /** Hatches everything outside the region rectangle, tile by tile. */
    private void drawCrossing(GuiGraphics graphics, int mapHeight) {
        int[] rect = view.regionRect();
        int[][] outside = {
            {0, 0, width, Math.max(0, rect[1])},
            {0, Math.min(mapHeight, rect[3]), width, mapHeight},
            {0, Math.max(0, rect[1]), Math.max(0, rect[0]), Math.min(mapHeight, rect[3])},
            {Math.min(width, rect[2]), Math.max(0, rect[1]), width, Math.min(mapHeight, rect[3])}
        };
        for (int[] bands : outside) {
            // A band with no width or height is skipped, for example when the region fills the
            // screen on that side.
            if (bands[2] <= bands[0] || bands[3] <= bands[1]) continue;
            graphics.enableScissor(bands[0], bands[1], bands[2], bands[3]);
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            // Tiles start at the multiple of HATCH_SIZE at or before the band edge: a band
            // starting at x 400 starts tiling at 320. This keeps the stripe phase the same in
            // every band, and the scissor trims the overhang.
            for (int ty = bands[1] / HATCH_SIZE * HATCH_SIZE; ty < bands[3]; ty += HATCH_SIZE) {
                for (int tx = bands[0] / HATCH_SIZE * HATCH_SIZE; tx < bands[2]; tx += HATCH_SIZE) {
                    graphics.blit(HATCH, tx, ty, 0, 0, HATCH_SIZE, HATCH_SIZE, HATCH_SIZE, HATCH_SIZE);
                }
            }
            RenderSystem.disableBlend();
            graphics.disableScissor();
        }
    }

    /**
     * Marks are drawn in layers, and later fills cover earlier ones: grid, refused shading, the
     * dotted ring around blades, pick fills, glowing blade edges, waiting picks, the crown's own
     * chunk, other chunks, the paint preview, the region frame, hover, the crown glyph and the
     * player arrow.
     */
    private void drawMarks(GuiGraphics graphics, CrownMapTooltip.Crown crown, int mapHeight, float partialTick,
                           Long hover, List<Long> paint) {
        int zoom = view.zoom();
        int[] rect = view.regionRect();
        int ox = regionX * 32;
        int oz = regionZ * 32;
        long[] picks = crown.picks();
        int held = crown.held();
        CrownState state = crown.state();
        boolean riding = state.phase() == CrownHold.Phase.RIDING;

        // Grid lines are drawn only at zoom 16 and above, for the 31 inner chunk boundaries, and
        // clamped to both the region and the map.
        if (zoom >= 16) {
            for (int k = 1; k < 32; k++) {
                int sx = view.chunkPixelX(ox + k);
                int sz = view.chunkPixelZ(oz + k);
                graphics.fill(sx, Math.max(0, rect[1]), sx + 1, Math.min(mapHeight, rect[3]), GRID);
                graphics.fill(Math.max(0, rect[0]), sz, Math.min(width, rect[2]), sz + 1, GRID);
            }
        }
        // Shade the unpicked chunks when adding is refused by a station, player or board limit.
        if (capRefuses(crown, picks)) {
            // Chunks with indexOf of 0 or more are left clear; every other chunk of the region
            // gets the dark refused fill.
            for (int cx = ox; cx < ox + 32; cx++) {
                for (int cz = oz; cz < oz + 32; cz++) {
                    if (crown.indexOf(CrownRegion.pack(cx, cz)) >= 0) continue;
                    int x = view.chunkPixelX(cx);
                    int y = view.chunkPixelZ(cz);
                    graphics.fill(x, y, x + zoom, y + zoom, REFUSED);
                }
            }
        }

        // picks holds the held chunks first, at indices below held, and the waiting chunks after
        // them. blades are the held ones; near is every chunk among their eight neighbours that is
        // not itself a blade.
        Set<Long> blades = new HashSet<>();
        for (int index = 0; index < held; index++) blades.add(picks[index]);
        Set<Long> near = new HashSet<>();
        for (long chunk : blades) for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
            long n = CrownRegion.pack(CrownRegion.x(chunk) + dx, CrownRegion.z(chunk) + dz);
            if (!blades.contains(n)) near.add(n);
        }
        // Each near chunk draws a dotted side, every second pixel, only where that side faces a
        // chunk that is neither blade nor near. This outlines the outer edge of the one-chunk
        // ring.
        for (long outline : near) {
            int cx = CrownRegion.x(outline);
            int cz = CrownRegion.z(outline);
            int left = view.chunkPixelX(cx);
            int top = view.chunkPixelZ(cz);
            int right = left + zoom - 1;
            int bottom = top + zoom - 1;
            if (outside(cx, cz - 1, near, blades)) for (int x = left; x <= right; x += 2) graphics.fill(x, top, x + 1, top + 1, RING);
            if (outside(cx, cz + 1, near, blades)) for (int x = left; x <= right; x += 2) graphics.fill(x, bottom, x + 1, bottom + 1, RING);
            if (outside(cx - 1, cz, near, blades)) for (int y = top; y <= bottom; y += 2) graphics.fill(left, y, left + 1, y + 1, RING);
            if (outside(cx + 1, cz, near, blades)) for (int y = top; y <= bottom; y += 2) graphics.fill(right, y, right + 1, y + 1, RING);
        }

        int ember;
        {
            // base swings between 0.2 and 1.0 over EMBER_TICKS, so the alpha runs from 64 + 16 =
            // 80 up to 64 + 80 = 144 and back. It is ORed onto EMBER, whose alpha byte is zero.
            double base = 0.6 + 0.4 * Math.sin(2 * Math.PI * (ticks + partialTick) / EMBER_TICKS);
            ember = ((int) (64 + 80 * base) << 24) | EMBER;
        }
        for (int index = 0; index < held; index++) {
            int left = view.chunkPixelX(CrownRegion.x(picks[index]));
            int top = view.chunkPixelZ(CrownRegion.z(picks[index]));
            // A held pick that is not ticking pulses in ember. Otherwise all picks share one
            // colour, which depends on whether the whole hold is in the RIDING phase.
            int colour = !state.ticking(index) ? ember : riding ? RIDE_FILL : ROSE_FILL;
            graphics.fill(left, top, left + zoom, top + zoom, colour);
        }

        // With beat 0 the edge keeps its colour, and at the peak of a heartbeat pulse it reaches
        // white. Edges are drawn only where the neighbour is not a blade, so a block of picks gets
        // one outline.
        int glow = lerp(riding ? RIDE_EDGE : ROSE_EDGE, 0xffffffff, beat(partialTick));
        for (long chunk : blades) {
            int cx = CrownRegion.x(chunk);
            int cz = CrownRegion.z(chunk);
            int left = view.chunkPixelX(cx);
            int top = view.chunkPixelZ(cz);
            if (!blades.contains(CrownRegion.pack(cx, cz - 1))) graphics.fill(left, top, left + zoom, top + 1, glow);
            if (!blades.contains(CrownRegion.pack(cx, cz + 1))) graphics.fill(left, top + zoom - 1, left + zoom, top + zoom, glow);
            if (!blades.contains(CrownRegion.pack(cx - 1, cz))) graphics.fill(left, top, left + 1, top + zoom, glow);
            if (!blades.contains(CrownRegion.pack(cx + 1, cz))) graphics.fill(left + zoom - 1, top, left + zoom, top + zoom, glow);
        }

        Set<Long> wanted = new HashSet<>();
        // Picks from index held onward are waiting. They get dashed edges only on sides that face
        // no other waiting chunk.
        for (int index = held; index < picks.length; index++) wanted.add(picks[index]);
        for (long chunk : wanted) dashedEdges(graphics, CrownRegion.x(chunk), CrownRegion.z(chunk), zoom, wanted, WAIT_EDGE);

        // The crown's own chunk gets a hollow square inset by 2 px. At zoom 16 it is 12 px on a
        // side.
        int ox2 = view.chunkPixelX(pos.getX() >> 4) + 2;
        int oy2 = view.chunkPixelZ(pos.getZ() >> 4) + 2;
        int os = zoom - 4;
        graphics.fill(ox2, oy2, ox2 + os, oy2 + 1, ROSE_EDGE);
        graphics.fill(ox2, oy2 + os - 1, ox2 + os, oy2 + os, ROSE_EDGE);
        graphics.fill(ox2, oy2, ox2 + 1, oy2 + os, ROSE_EDGE);
        graphics.fill(ox2 + os - 1, oy2, ox2 + os, oy2 + os, ROSE_EDGE);

        // Chunks reported by the server as others get a dotted outline with one pixel every 2 px
        // on all four sides.
        for (long other : others) {
            int left = view.chunkPixelX(CrownRegion.x(other));
            int top = view.chunkPixelZ(CrownRegion.z(other));
            for (int n = 0; n < zoom; n += 2) {
                graphics.fill(left + n, top, left + n + 1, top + 1, OTHER);
                graphics.fill(left + n, top + zoom - 1, left + n + 1, top + zoom, OTHER);
                graphics.fill(left, top + n, left + 1, top + n + 1, OTHER);
                graphics.fill(left + zoom - 1, top + n, left + zoom, top + n + 1, OTHER);
            }
        }

        // The paint preview gets a light fill and a white outline of 2 px dashes every 3 px.
        for (long chunk : paint) {
            int left = view.chunkPixelX(CrownRegion.x(chunk));
            int top = view.chunkPixelZ(CrownRegion.z(chunk));
            graphics.fill(left, top, left + zoom, top + zoom, PAINT_FILL);
            for (int n = 0; n < zoom; n += 3) {
                graphics.fill(left + n, top, left + n + 2, top + 1, 0xffffffff);
                graphics.fill(left + n, top + zoom - 1, left + n + 2, top + zoom, 0xffffffff);
                graphics.fill(left, top + n, left + 1, top + n + 2, 0xffffffff);
                graphics.fill(left + zoom - 1, top + n, left + zoom, top + n + 2, 0xffffffff);
            }
        }

        // Region frame. The plus-shaped handles sit 6 px in from each corner, and each arm spans 9
        // px.
        graphics.fill(rect[0], rect[1], rect[2], rect[1] + 1, REGION_EDGE);
        graphics.fill(rect[0], rect[3] - 1, rect[2], rect[3], REGION_EDGE);
        graphics.fill(rect[0], rect[1], rect[0] + 1, rect[3], REGION_EDGE);
        graphics.fill(rect[2] - 1, rect[1], rect[2], rect[3], REGION_EDGE);
        int[][] handles = {{rect[0] + 6, rect[1] + 6}, {rect[2] - 7, rect[1] + 6}, {rect[0] + 6, rect[3] - 7}, {rect[2] - 7, rect[3] - 7}};
        for (int[] handle : handles) {
            graphics.fill(handle[0] - 4, handle[1], handle[0] + 5, handle[1] + 1, 0xffffffff);
            graphics.fill(handle[0], handle[1] - 4, handle[0] + 1, handle[1] + 5, 0xffffffff);
        }

        // The hover outline sits one pixel outside the chunk so it does not cover the marks
        // inside.
        if (hover != null) {
            int left = view.chunkPixelX(CrownRegion.x(hover));
            int top = view.chunkPixelZ(CrownRegion.z(hover));
            graphics.fill(left - 1, top - 1, left + zoom + 1, top, 0xffffffff);
            graphics.fill(left - 1, top + zoom, left + zoom + 1, top + zoom + 1, 0xffffffff);
            graphics.fill(left - 1, top, left, top + zoom, 0xffffffff);
            graphics.fill(left + zoom, top, left + zoom + 1, top + zoom, 0xffffffff);
            graphics.fill(left, top, left + zoom, top + zoom, HOVER_FILL);
        }

        int cx = view.pixelX(pos.getX());
        int cy = view.pixelZ(pos.getZ());
        // A 5 by 5 pixel glyph centred on the crown block's own pixel: k is black, R is rose, and
        // any other non-dot letter is near white.
        String[] glyph = {".kkk.", "kRRRk", "kRWRk", "kRRRk", ".kkk."};
        for (int j = 0; j < 5; j++) for (int k = 0; k < 5; k++) {
            char ch = glyph[j].charAt(k);
            if (ch == '.') continue;
            graphics.fill(cx - 2 + k, cy - 2 + j, cx - 1 + k, cy - 1 + j,
                ch == 'k' ? 0xff000000 : ch == 'R' ? 0xffff5c94 : 0xffffecee);
        }

        Player player = Minecraft.getInstance().player;
        if (player != null && arrows != null) {
            int px = view.pixelX(player.getX()) - 4;
            int py = view.pixelZ(player.getZ()) - 4;
            // Yaw is shifted by 180 and split into 16 steps of 22.5 degrees, and floorMod keeps
            // negative yaw in range. Yaw 0 gives frame 8, and yaw -90 gives 90 / 22.5 = frame 4.
            // The 8 px arrow is centred on the player by the offset of 4.
            int frame = Math.floorMod(Math.round((player.getYRot() + 180f) / 22.5f), 16);
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            graphics.blit(ARROWS, px, py, 8, 8, frame * 8f, 0, 8, 8, 128, 8);
            RenderSystem.disableBlend();
        }
    }

    /** Whether the first unpicked chunk of the owner's region is refused by a station, player or board
     *  limit. */
    private static boolean capRefuses(CrownMapTooltip.Crown crown, long[] picks) {
        if (!crown.viewerIsOwner()) return false;
        int ox = CrownRegion.regionOf(crown.ownChunkX()) * 32;
        int oz = CrownRegion.regionOf(crown.ownChunkZ()) * 32;
        for (int index = 0; index < 32 * 32; index++) {
            int cx = ox + index % 32;
            int cz = oz + index / 32;
            if (crown.indexOf(CrownRegion.pack(cx, cz)) >= 0) continue;
            CrownPicks.Verdict verdict = CrownMapTooltip.verdict(crown, cx, cz);
            return verdict == CrownPicks.Verdict.STATION_FULL || verdict == CrownPicks.Verdict.PLAYER_FULL
                || verdict == CrownPicks.Verdict.BOARD_CARRY || verdict == CrownPicks.Verdict.BOARD_SUPPLY;
        }
        return false;
    }

    /**
     * True when the neighbour is neither a blade nor part of the ring, meaning the side lies on
     * the ring's outer edge.
     */
    private static boolean outside(int cx, int cz, Set<Long> near, Set<Long> blades) {
        long key = CrownRegion.pack(cx, cz);
        return !blades.contains(key) && !near.contains(key);
    }

    /** Dashed outline on the sides that border no other chunk of the set. */
    private void dashedEdges(GuiGraphics graphics, int cx, int cz, int zoom, Set<Long> wanted, int colour) {
        int left = view.chunkPixelX(cx);
        int top = view.chunkPixelZ(cz);
        boolean up = !wanted.contains(CrownRegion.pack(cx, cz - 1));
        boolean down = !wanted.contains(CrownRegion.pack(cx, cz + 1));
        boolean west = !wanted.contains(CrownRegion.pack(cx - 1, cz));
        boolean east = !wanted.contains(CrownRegion.pack(cx + 1, cz));
        // Dashes are 2 px long every 3 px, so at zoom 16 each side gets 6 dashes.
        for (int n = 0; n < zoom; n += 3) {
            if (up) graphics.fill(left + n, top, left + n + 2, top + 1, colour);
            if (down) graphics.fill(left + n, top + zoom - 1, left + n + 2, top + zoom, colour);
            if (west) graphics.fill(left, top + n, left + 1, top + n + 2, colour);
            if (east) graphics.fill(left + zoom - 1, top + n, left + zoom, top + n + 2, colour);
        }
    }

    /**
     * Triangle pulse over PULSE_TICKS after pulseAt, rising from 0 to 1 and back. With 6 ticks,
     * 1.5 ticks in gives position 0.25 and beat 0.5, 3 ticks in gives 1, and anything outside the
     * window gives 0.
     */
    private double beat(float partialTick) {
        double position = (ticks - pulseAt + partialTick) / (float) PULSE_TICKS;
        return position < 0 || position > 1 ? 0 : 1 - Math.abs(2 * position - 1);
    }

    /**
     * Blends each byte separately, alpha included, from the low byte up. A t of 0 or less returns
     * from unchanged, and t above 1 is clamped to 1.
     */
    static int lerp(int from, int to, double t) {
        if (t <= 0) return from;
        int out = 0;
        for (int shift = 0; shift <= 24; shift += 8) {
            int a = from >>> shift & 0xff;
            int b = to >>> shift & 0xff;
            out |= ((int) Math.round(a + (b - a) * Math.min(1.0, t)) & 0xff) << shift;
        }
        return out;
    }

    /** Title, the missing-map note and the latest notice, each on a dark backing. */
    private void drawTitle(GuiGraphics graphics) {
        // The title, note and notice stack down from y 6 in 12 px rows. The note pushes the notice
        // down by 14 px only when the note is shown.
        MutableComponent title = Component.translatable("gui.create_stats.crown_map.title", regionX, regionZ);
        graphics.fill(4, 4, 8 + font.width(title), 16, BACKING);
        graphics.drawString(font, title, 6, 6, 0xffffffff, true);
        int y = 6 + 12;
        // The note appears only after the picture has finished looking for a map source and found
        // none.
        if (picture != null && picture.journeyMapLooked() && !picture.hasJourneyMap()) {
            MutableComponent note = Component.translatable("gui.create_stats.crown_map.note_no_map");
            graphics.fill(4, y, 8 + font.width(note), y + 12, BACKING);
            graphics.drawString(font, note, 6, y + 2, NOTE, true);
            y += 14;
        }
        // The notice is kept after it expires but is no longer drawn.
        if (notice != null && ticks < noticeUntil) {
            graphics.fill(4, y, 8 + font.width(notice), y + 12, BACKING);
            graphics.drawString(font, notice, 6, y + 2, noticeColour, true);
        }
    }

    /** The bottom plate: one framed cell per field, with an optional load bar. */
    private void drawPlate(GuiGraphics graphics, CrownMapTooltip.Crown crown, int mapHeight) {
        graphics.fill(0, mapHeight, width, mapHeight + 1, 0xff0b0d0f);
        graphics.fill(0, mapHeight + 1, width, height, PLATE);
        graphics.fill(0, mapHeight + 1, width, mapHeight + 2, 0xffe4e8eb);
        int[] legend = new int[4];
        for (int index = 0; index < legend.length; index++) legend[index] = font.width(CrownPlate.LEGENDS[index]);
        boolean enough = CrownPlate.narrow(width);
        List<CrownPlate.Field> fields = CrownPlate.layout(crown.state(), crown.board(), crown.law(), width, legend);
        for (int index = 0; index < fields.size(); index++) {
            CrownPlate.Field field = fields.get(index);
            CrownPlate.Window cell = CrownPlate.window(width, index, legend[index], field.hasBar(), enough);
            // The legend is drawn twice, light one pixel lower and dark on top, to look pressed
            // into the plate.
            graphics.drawString(font, field.legend(), cell.legendX(), mapHeight + 8, 0xffd3d7da, false);
            graphics.drawString(font, field.legend(), cell.legendX(), mapHeight + 7, 0xff2b3035, false);
            int top = mapHeight + 4;
            int bottom = top + 14;
            int left = cell.x0();
            int right = cell.x1();
            // The cell is drawn dark inside, with grey top and left edges and light bottom and
            // right edges, so it reads as a sunken window.
            graphics.fill(left, top, right, bottom, 0xff05080a);
            graphics.fill(left + 1, top + 1, right - 1, bottom - 1, 0xff0b1410);
            graphics.fill(left - 1, top - 1, right + 1, top, 0xff5a6167);
            graphics.fill(left - 1, top - 1, left, bottom + 1, 0xff5a6167);
            graphics.fill(left, bottom, right + 1, bottom + 1, 0xffe6eaed);
            graphics.fill(right, top, right + 1, bottom + 1, 0xffe6eaed);
            PlateInk.Ink ink = ink(field.ink());
            // Clip the text at the cell's inner edge.
            graphics.enableScissor(left + 1, top + 1, right - 1, bottom - 1);
            int textX = cell.textX();
            for (CrownPlate.Seg seg : field.segs()) {
                if (seg.figure()) GlassFont.glow(graphics, seg.text(), textX, mapHeight + 7, ink, 1);
                else GlassFont.draw(graphics, seg.text(), textX, mapHeight + 7, ink.mid(), 1);
                // Segments are laid out at a fixed 6 px per character, and the scissor cuts off
                // text that passes the cell's inner edge.
                textX += 6 * seg.text().length();
            }
            graphics.disableScissor();
            if (field.hasBar()) {
                loadBar(graphics, cell.barX(), mapHeight + 8, cell.barWidth(), 5,
                    field.bar(), ink);
            }
        }
    }

    /** A striped scale, filled up to the given fraction. */
    private static void loadBar(GuiGraphics graphics, int x, int y, int width, int height, double fill, PlateInk.Ink ink) {
        for (int column = 0; column < width; column++) {
            graphics.fill(x + column, y, x + column + 1, y + height,
                column % 2 == 0 ? ink.dim() : ink.faint());
        }
        int lit = (int) Math.round(width * Math.max(0.0, Math.min(1.0, fill)));
        if (lit > 0) {
            graphics.fill(x, y, x + lit, y + height, ink.mid());
            graphics.fill(x, y, x + lit, y + 1, ink.main());
        }
    }

    /**
     * Maps the layout's ink names onto the plate palette one to one.
     */
    private static PlateInk.Ink ink(CrownPlate.Ink ink) {
        return switch (ink) {
            case GREEN -> PlateInk.GREEN;
            case AMBER -> PlateInk.AMBER;
            case RED -> PlateInk.RED;
            case IDLE -> PlateInk.IDLE;
        };
    }

    /**
     * Only left clicks on the map start a gesture; the plate and other buttons go to the default
     * handling. A paint stroke drops chunks when it starts on a held chunk other than the crown's
     * own, and adds chunks otherwise.
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (mouseY >= mapHeight() || button != 0) return super.mouseClicked(mouseX, mouseY, button);
        pressed = true;
        pressX = mouseX;
        pressY = mouseY;
        panning = false;
        painting = hasShiftDown();
        paintSamples.clear();
        if (painting) {
            paintRect = hasControlDown();
            long start = view.chunkAt(mouseX, mouseY);
            CrownMapTooltip.Crown crown = crown();
            paintDrop = crown.indexOf(start) >= 0 && start != CrownRegion.pack(crown.ownChunkX(), crown.ownChunkZ());
            paintSamples.add(start);
        }
        return true;
    }

    /**
     * Paint samples clamp the cursor into the map so chunkAt always gets a map pixel, and a sample
     * is added only when it differs from the last one. Without paint, the view stays still until
     * the cursor has moved more than 2 px in x plus y from the press, and then every drag delta
     * pans it.
     */
    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (!pressed) return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
        if (painting) {
            long chunk = view.chunkAt(Math.max(0, Math.min(width - 1, mouseX)),
                Math.max(0, Math.min(mapHeight() - 1, mouseY)));
            if (paintSamples.isEmpty() || paintSamples.get(paintSamples.size() - 1) != chunk) paintSamples.add(chunk);
            return true;
        }
        if (!panning && Math.abs(mouseX - pressX) + Math.abs(mouseY - pressY) > 2) panning = true;
        if (panning) view.pan(dragX, dragY);
        return true;
    }

    /**
     * A release ends exactly one gesture: a paint stroke sends its whole chunk list, a pan sends
     * nothing, and a plain click asks the local verdict for that chunk. It sends only when that
     * verdict would change something, as a drop when the verdict is DROP and as an add otherwise.
     */
    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (!pressed || button != 0) return super.mouseReleased(mouseX, mouseY, button);
        pressed = false;
        if (painting) {
            painting = false;
            List<Long> chunks = paintChunks(crown());
            send(paintDrop, chunks);
            paintSamples.clear();
            return true;
        }
        if (panning) {
            panning = false;
            return true;
        }
        long chunk = view.chunkAt(mouseX, mouseY);
        CrownPicks.Verdict verdict =
            CrownMapTooltip.verdict(crown(), CrownRegion.x(chunk), CrownRegion.z(chunk));
        if (verdict.changes()) send(verdict == CrownPicks.Verdict.DROP, List.of(chunk));
        return true;
    }

    /**
     * Each scroll event moves one zoom step in the wheel's direction, about the cursor; scrolling
     * over the plate goes to the default handling.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (mouseY >= mapHeight() || scrollY == 0) return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
        view.zoomAbout(mouseX, mouseY, scrollY > 0 ? 1 : -1);
        return true;
    }

    /** The chunks under the stroke that the paint would change: held ones other than the crown's own when
     *  dropping, unheld ones in the crown's region when adding; at most 4096. */
    private List<Long> paintChunks(CrownMapTooltip.Crown crown) {
        // A rectangle uses only the first and last samples as corners; a path passes every sample
        // to CrownMapView.path. Dropping leaves out the crown's own chunk, and adding leaves out
        // chunks outside the crown's region, so painting never reaches past the region.
        if (paintSamples.isEmpty()) return List.of();
        long start = paintSamples.get(0);
        long end = paintSamples.get(paintSamples.size() - 1);
        List<Long> raw = paintRect
            ? CrownMapView.rectangle(CrownRegion.x(start), CrownRegion.z(start), CrownRegion.x(end), CrownRegion.z(end))
            : CrownMapView.path(paintSamples);
        long own = CrownRegion.pack(crown.ownChunkX(), crown.ownChunkZ());
        List<Long> painted = new ArrayList<>();
        for (long chunk : raw) {
            // Once 4096 chunks are collected, the rest of the stroke is ignored.
            if (painted.size() >= 4096) break;
            boolean held = crown.indexOf(chunk) >= 0;
            if (paintDrop) {
                if (held && chunk != own) painted.add(chunk);
            } else if (!held && CrownRegion.sameRegion(crown.ownChunkX(), crown.ownChunkZ(),
                CrownRegion.x(chunk), CrownRegion.z(chunk))) {
                painted.add(chunk);
            }
        }
        return painted;
    }

    /**
     * An empty list sends nothing, so a stroke that changes nothing costs no packet.
     */
    private void send(boolean drop, List<Long> chunks) {
        if (chunks.isEmpty()) return;
        long[] packed = new long[chunks.size()];
        for (int index = 0; index < packed.length; index++) packed[index] = chunks.get(index);
        PacketDistributor.sendToServer(new CrownPickPacket(pos, drop, packed));
    }

    private static List<Component> components(List<CrownMapTooltip.Line> lines) {
        List<Component> out = new ArrayList<>(lines.size());
        for (CrownMapTooltip.Line line : lines) out.add(component(line));
        return out;
    }

    /**
     * A Line argument that is itself a Line becomes a nested translatable component, one level
     * deep. The alpha byte is masked off because withColor takes RGB.
     */
    private static MutableComponent component(CrownMapTooltip.Line line) {
        Object[] args = new Object[line.args().size()];
        for (int index = 0; index < args.length; index++) {
            Object arg = line.args().get(index);
            args[index] = arg instanceof CrownMapTooltip.Line sub
                ? Component.translatable(sub.key(), sub.args().toArray()) : arg;
        }
        return Component.translatable(line.key(), args).withColor(line.colour() & 0xffffff);
    }

    /**
     * Each texture is rebuilt when the texture manager no longer returns the same object under its
     * id, for example after the manager replaced or dropped it. The hatch has a one-pixel diagonal
     * wherever (x + y) is a multiple of 5, in translucent black.
     */
    private static void ensureTextures() {
        Minecraft mc = Minecraft.getInstance();
        if (hatch == null || mc.getTextureManager().getTexture(HATCH, null) != hatch) {
            NativeImage image = new NativeImage(HATCH_SIZE, HATCH_SIZE, true);
            for (int y = 0; y < HATCH_SIZE; y++) for (int x = 0; x < HATCH_SIZE; x++) {
                image.setPixelRGBA(x, y, (x + y) % 5 == 0 ? 0x4d000000 : 0);
            }
            hatch = new DynamicTexture(image);
            mc.getTextureManager().register(HATCH, hatch);
        }
        if (arrows == null || mc.getTextureManager().getTexture(ARROWS, null) != arrows) {
            Optional<Resource> resource = mc.getResourceManager().getResource(PLAYER);
            // With the decoration missing, the method returns early and arrows keeps whatever
            // value it had.
            if (resource.isEmpty()) return;
            try (InputStream stream = resource.get().open(); NativeImage source = NativeImage.read(stream)) {
                // One 8x8 frame per 22.5 degrees of yaw.
                NativeImage sheet = new NativeImage(128, 8, true);
                for (int frame = 0; frame < 16; frame++) {
                    double angle = Math.toRadians(frame * 22.5);
                    double cos = Math.cos(angle);
                    double sin = Math.sin(angle);
                    for (int y = 0; y < 8; y++) for (int x = 0; x < 8; x++) {
                        // Rotate the sample, not the image: the nearest source texel stays a source texel.
                        double dx = x + 0.5 - 4;
                        double dy = y + 0.5 - 4;
                        // Each output texel centre is rotated back into an 8 by 8 source grid and
                        // scaled to the decoration's real size. Samples that land outside the grid
                        // stay transparent.
                        int sx = (int) Math.floor(dx * cos + dy * sin + 4);
                        int sy = (int) Math.floor(-dx * sin + dy * cos + 4);
                        sheet.setPixelRGBA(frame * 8 + x, y, sx < 0 || sx >= 8 || sy < 0 || sy >= 8 ? 0
                            : source.getPixelRGBA(sx * source.getWidth() / 8, sy * source.getHeight() / 8));
                    }
                }
                arrows = new DynamicTexture(sheet);
                mc.getTextureManager().register(ARROWS, arrows);
            } catch (IOException ex) {
                arrows = null; // no player arrow is drawn without it
            }
        }
    }
}

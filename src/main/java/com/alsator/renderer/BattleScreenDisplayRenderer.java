/*
 * Draws a battle status screen and five front lamp lenses for one block entity, using the
 * BattleReport it reads from that block entity on each frame. render first turns the pose to the
 * block's facing and draws the lenses in block units. It then moves onto the leaned screen plane,
 * in W by H units with y pointing down. From there it draws either a single far-away panel or the
 * full header, face map and footer. Face maps are turned into per-position dynamic textures that
 * are cached in a map. Every 200 render calls, entries whose block is gone are released.
 */
package com.alsator.renderer;

import com.alsator.battle.core.BattleReport;
import com.alsator.battle.core.HeaderStatus;
import com.alsator.block.BattleScreenDisplayBlock;
import com.alsator.blockentity.BattleScreenDisplayBE;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.Arrays;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.joml.Matrix4f;

/**
 * Draws the battle screen: a header with the ship name, hull integrity and a
 * blinking HIT chip, the face map in the middle, and a status line with the
 * gun lamps at the bottom. Five lamp lenses on the block front show the state
 * of the guns. Far from the camera the screen is a single lamp-coloured panel.
 */
@OnlyIn(Dist.CLIENT)
public class BattleScreenDisplayRenderer implements BlockEntityRenderer<BattleScreenDisplayBE> {

    /**
     * Screen size in screen units; the header, face band and footer coordinates below are laid out
     * inside this 128-unit-wide area.
     */
    private static final float W = 128, H = 73.14286f;
    private static final float LEAN = 22.5f;
    private static final double NEAR = 24;
    private static final int FULL_BRIGHT = 0xF000F0;
    /**
     * Z offset for chips and lamps, so they sit in front of the background fill drawn at z 0.
     */
    private static final float LAYER = 0.2f;
    private static final int BG = 0xFF101418, NAME = 0xFFE0A000,
            TEXT = 0xFFE8ECEA, DIM = 0xFF7C8682;
    private static final int HIT_BOX = 0xFFD03A26;

    /** Colour per face-map cell value (0..3). */
    private static final int[] CELL = {
            0x00000000,
            0xFF5F6A66,
            0xFFA9B4AE,
            0xFFE0402C,
    };

    /** Up to this many guns are drawn as single lamps on the status row. */
    private static final int FACE_LAMPS = 8;

    /** Front lens extents {x0, x1} in 1/16ths, one per front lamp. */
    private static final float[][] LENSES = {{12,14},{9,11},{6,8},{3,5},{1,2}};

    private final Font font;
    /**
     * Face textures keyed by block position; entries stay until releaseGone finds their block
     * entity gone.
     */
    private final java.util.Map<BlockPos, FaceTexture> textures = new java.util.HashMap<>();
    /**
     * Counts render calls across all screens, not ticks, so the cleanup cadence depends on frame
     * rate and the number of visible screens.
     */
    private int sweep;

    public BattleScreenDisplayRenderer(BlockEntityRendererProvider.Context ctx) {
        this.font = ctx.getFont();
    }

    @Override
    public int getViewDistance() {
        return com.alsator.ModConfiguration.cappedViewDistance(48);
    }

    @Override
    public void render(BattleScreenDisplayBE be, float partialTick, PoseStack pose,
            net.minecraft.client.renderer.MultiBufferSource buffers, int light, int overlay) {
        // On every 200th call, textures of removed screens are closed before this frame draws.
        if (++sweep % 200 == 0) releaseGone();
        BattleReport r = be.report();
        // Unpowered screens draw nothing.
        if (!r.powered() || com.alsator.power.client.FePowerVisuals.isDead(be.feConsumer())) return;
        BlockState state = be.getBlockState();
        net.minecraft.core.Direction f = state.hasProperty(BattleScreenDisplayBlock.FACING)
                ? state.getValue(BattleScreenDisplayBlock.FACING) : net.minecraft.core.Direction.NORTH;
        // Game time drives the HIT blink and status; the report's own clock is used only when the
        // block entity has no level.
        long now = be.getLevel() == null ? r.now() : be.getLevel().getGameTime();
        HeaderStatus.Status status = r.status(now);

        // Every path after this push must pop, including the far-away early return.
        pose.pushPose();
        pose.translate(0.5, 0.5, 0.5);
        // Rotates around the block centre, so the lenses and screen that follow are placed
        // relative to the block's FACING.
        pose.mulPose(Axis.YP.rotationDegrees(180f - f.toYRot()));
        pose.translate(-0.5, -0.5, -0.5);
        // Front lamps are drawn in block space, before the screen transform.
        frontLamps(r, pose.last().pose(), buffers,
                com.alsator.power.client.FePowerVisuals.screenBrightness(
                        be.getBlockPos(), be.feConsumer()));
        // Moves to the top edge of the leaned panel; its height and depth come from the cosine and
        // sine of LEAN over an 8/16 span.
        pose.translate(0.5 + 0.4375,
                (8 + 8 * Math.cos(Math.toRadians(LEAN))) / 16.0,
                (4 + 8 * Math.sin(Math.toRadians(LEAN))) / 16.0);
        pose.mulPose(Axis.YP.rotationDegrees(180f));
        pose.mulPose(Axis.XP.rotationDegrees(-LEAN));
        // A small nudge off the surface so the screen does not flicker against the block face.
        pose.translate(0, 0, 0.003);
        float s = 0.875f / 128f;
        // Maps 128 screen units to 0.875 of a block; the negative y scale makes y grow downward,
        // as font drawing expects.
        pose.scale(s, -s, s);
        Matrix4f m = pose.last().pose();

        float bright = com.alsator.power.client.FePowerVisuals
                .screenBrightness(be.getBlockPos(), be.feConsumer());
        // Far away, the whole screen is one flat panel in the status lamp colour.
        if (!near(be)) {
            // The far panel is 0.55 times as bright as the near screen at the same power level.
            fill(buffers, m, 0, 0, W, H, 0, dim(lampColour(status.kind().lamp()), 0.55f * bright));
            pose.popPose();
            return;
        }

        fill(buffers, m, 0, 0, W, H, 0, dim(BG, 1f));

        // Header: ship name on the left, hull integrity on the right.
        String name = r.shipName().isEmpty() ? (r.ground() ? "FORT" : "SHIP")
                : r.shipName().toUpperCase(java.util.Locale.ROOT);
        // Integrity is in permille, so 875 becomes "87%" (integer division drops the fraction);
        // "--" when the report has no reference.
        String hull = r.hasReference() ? (r.integrityPermille() / 10) + "%" : "--";
        int hw = font.width(hull);
        // A blinking HIT chip for 200 ticks after the last hit.
        boolean justHit = r.lastHitAt() >= 0 && now - r.lastHitAt() < 200;
        // The chip alternates 10 ticks on and 10 ticks off while justHit holds.
        boolean blinkOn = justHit && (now / 10) % 2 == 0;
        int box = font.width("HIT") + 6;
        // The name budget reserves room for the chip during the whole hit window, even on off
        // phases, so the name does not jump as it blinks.
        text(buffers, m, fit(name, 128f - 6 - hw - (justHit ? box + 6 : 0)),
                3, 2, dim(NAME, bright));
        text(buffers, m, hull, 128f - 3 - hw, 2, dim(TEXT, bright));
        if (blinkOn) {
            // The chip sits 5 units left of the hull text; for example, with hw 20 and box 23, x0
            // is 128 - 3 - 20 - 5 - 23 = 77.
            float x0 = 128f - 3 - hw - 5 - box, y0 = 1f;
            fill(buffers, m, x0, y0, x0 + box, y0 + 10, LAYER,
                    dim(HIT_BOX, bright));
            text(buffers, m, "HIT", x0 + 3, 2, 0xFFFFFFFF);
        }

        // The face map, stretched over the middle band.
        byte[] face = r.face();
        if (face.length > 0) {
            // An immutable copy is used as the key, because a mutable BlockPos key could change
            // after insertion.
            FaceTexture ft = textures.computeIfAbsent(be.getBlockPos().immutable(),
                    p -> new FaceTexture(p));
            ft.update(face, bright);
            VertexConsumer vf = buffers.getBuffer(RenderType.text(ft.id));
            // The 64x24 face texture is stretched over 128x48 units from y 13, so each cell covers
            // a 2x2 unit square.
            float fy = 7 + 3 * 2, fx = 0.2f;
            quad(vf, m, 0, fy, 128, fy + 48, fx);
        }
        // Footer: the status line, with the gun lamps right-aligned beside it.
        float statusBudget = faceLamps(r, buffers, m, bright);
        text(buffers, m, fit(statusLine(r, status), 128f - 6 - statusBudget),
                3, 63.14286f, dim(lampColour(status.kind().lamp()), bright));

        pose.popPose();
    }

    /** Draws one lamp per gun at the right of the status row, or a ready
     *  count when there are more than {@link #FACE_LAMPS} guns. Returns the
     *  width taken, so the status line can be shortened around it. */
    private float faceLamps(BattleReport r, net.minecraft.client.renderer.MultiBufferSource buffers,
            Matrix4f m, float bright) {
        int guns = r.gunCount();
        // With no guns there are no lamps, and the status line gets the full width.
        if (guns <= 0) return 0;
        if (guns > FACE_LAMPS) {
            String line = r.gunsReady() + " of " + guns + " ready";
            float w = font.width(line);
            text(buffers, m, line, 128f - 3 - w, 63.14286f, dim(TEXT, bright));
            // The 6 units of width returned here include the gap before the status text.
            return w + 6;
        }
        float size = 5f, gap = 2f;
        // Right-aligns the row; for example, 3 guns start at x 128 - 3 - 21 + 2 = 106, and the
        // last lamp ends at 125.
        float x = 128f - 3 - guns * (size + gap) + gap;
        // Stops at the shorter of gunCount and the guns list, so a list shorter than the count
        // leaves blank places and does not throw.
        for (int i = 0; i < guns && i < r.guns().size(); i++) {
            fill(buffers, m, x, 64.14286f, x + size, 64.14286f + size, LAYER,
                    dim(lampColour(r.guns().get(i).gunState().lamp()), bright));
            x += size + gap;
        }
        // For 3 guns this returns 25, which leaves 128 - 6 - 25 = 97 units for the status line.
        return guns * (size + gap) + 4;
    }

    /** The five lenses on the block front: lenses 0-3 show guns 0-3, the
     *  fifth sums up every further gun (red if any is red, green if all are
     *  green, else amber). */
    private static void frontLamps(BattleReport r, Matrix4f m,
            net.minecraft.client.renderer.MultiBufferSource buffers, float bright) {
        // Coordinates here are in block units (1/16ths divided by 16), because this runs before
        // the screen transform.
        if (r.guns().isEmpty()) return;
        final VertexConsumer vc = buffers.getBuffer(net.minecraft.client.renderer.RenderType.textBackground());
        final float z = 0.0605f;
        for (int c = 0; c < 5; c++) {
            final int argb;
            if (c < 4) {
                if (c >= r.guns().size()) continue;
                HeaderStatus.Lamp lamp = r.guns().get(c).gunState().lamp();
                // A GREY gun leaves its lens unlit; it is not drawn grey.
                if (lamp == HeaderStatus.Lamp.GREY) continue;
                argb = lampColour(lamp);
            } else if (r.gunCount() <= 4) continue;
            else {
                boolean green = true;
                boolean red = false;
                // Guns 4 onward are combined: any RED wins, otherwise all GREEN gives green; for
                // example, GREEN, AMBER, GREEN gives amber.
                for (int i = 4; i < r.guns().size(); i++) {
                    HeaderStatus.Lamp gate = r.guns().get(i).gunState().lamp();
                    green &= gate == HeaderStatus.Lamp.GREEN;
                    red |= gate == HeaderStatus.Lamp.RED;
                }
                argb = lampColour(red ? HeaderStatus.Lamp.RED
                        : green ? HeaderStatus.Lamp.GREEN : HeaderStatus.Lamp.AMBER);
            }
            int colour = dim(argb, bright);
            // Inset a quarter pixel inside the lens; the quad is drawn from both sides.
            float a = (LENSES[c][0] + 0.25f) / 16f, b = (LENSES[c][1] - 0.25f) / 16f;
            float top = 5.25f / 16f, bottom = 6.75f / 16f;
            int a8 = colour >>> 24 & 0xFF, rr = colour >> 16 & 0xFF,
                    g = colour >> 8 & 0xFF, bb = colour & 0xFF;
            vc.addVertex(m, a, top, z).setColor(rr, g, bb, a8).setLight(FULL_BRIGHT);
            vc.addVertex(m, a, bottom, z).setColor(rr, g, bb, a8).setLight(FULL_BRIGHT);
            vc.addVertex(m, b, bottom, z).setColor(rr, g, bb, a8).setLight(FULL_BRIGHT);
            vc.addVertex(m, b, top, z).setColor(rr, g, bb, a8).setLight(FULL_BRIGHT);
            // The same four corners are repeated in reverse winding, so the quad survives
            // back-face culling from either side.
            vc.addVertex(m, b, top, z).setColor(rr, g, bb, a8).setLight(FULL_BRIGHT);
            vc.addVertex(m, b, bottom, z).setColor(rr, g, bb, a8).setLight(FULL_BRIGHT);
            vc.addVertex(m, a, bottom, z).setColor(rr, g, bb, a8).setLight(FULL_BRIGHT);
            vc.addVertex(m, a, top, z).setColor(rr, g, bb, a8).setLight(FULL_BRIGHT);
        }
    }

    /** The status line text for the current status. */
    private static String statusLine(BattleReport r, HeaderStatus.Status status) {
        return switch (status.kind()) {
            case NO_POWER -> "NO POWER";
            case FIRE -> "FIRE ABOARD";
            case UNDER_FIRE -> "UNDER FIRE " + status.number() + "s";
            case WEAPONS_FREE -> "WEAPONS FREE";
            case SURVEYING -> "SURVEYING " + status.number() + "%";
            // With places to repair, ALL_CLEAR shows the count instead, for example "3 TO REPAIR".
            case ALL_CLEAR -> r.placeCount() > 0
                    ? r.placeCount() + " TO REPAIR" : "ALL CLEAR";
        };
    }

    /** Whether the screen is within 24 blocks of the camera, on a ship or in
     *  the world; true when its world position is unknown. */
    private static boolean near(BattleScreenDisplayBE be) {
        // The block's centre is mapped to a world point, so screens on a moving contraption are
        // measured where they actually are.
        net.minecraft.world.phys.Vec3 w = com.alsator.flight.bridge.SableBridge
                .worldPointOf(be, net.minecraft.world.phys.Vec3.atCenterOf(be.getBlockPos()));
        if (w == null) return true;
        // Compares squared distances, which avoids a square root; the limit is 24 blocks.
        return w.distanceToSqr(net.minecraft.client.Minecraft.getInstance()
                .gameRenderer.getMainCamera().getPosition()) <= NEAR * NEAR;
    }

    private static int lampColour(HeaderStatus.Lamp lamp) {
        return switch (lamp) {
            case RED -> 0xFFE0402C;
            case AMBER -> 0xFFE0A000;
            case GREEN -> 0xFF4CC45A;
            case GREY -> 0xFF8A9490;
        };
    }

    private static int dim(int argb, float f) {
        // Brightness at or above 0.999 returns the colour unchanged, which skips the rounding
        // work.
        if (f >= 0.999f) return argb;
        // Alpha is kept and each colour channel is scaled; for example, 0xFFE0A000 at 0.5 becomes
        // 0xFF705000.
        return argb & 0xFF000000
                | Math.round((argb >> 16 & 0xFF) * f) << 16
                | Math.round((argb >> 8 & 0xFF) * f) << 8
                | Math.round((argb & 0xFF) * f);
    }

    private String fit(String s, float maxPx) {
        // Text that fits is returned as is; otherwise characters are dropped from the end until
        // the text plus "." fits, so a budget narrower than "." yields just ".".
        if (font.width(s) <= maxPx) return s;
        while (!s.isEmpty() && font.width(s + ".") > maxPx) s = s.substring(0, s.length() - 1);
        return s + ".";
    }

    private void text(net.minecraft.client.renderer.MultiBufferSource buffers, Matrix4f m, String s,
            float x, float y, int argb) {
        // POLYGON_OFFSET keeps text in front of the fills on the same plane, and full-bright light
        // makes the screen ignore world lighting.
        font.drawInBatch(s, x, y, argb, false, m, buffers,
                Font.DisplayMode.POLYGON_OFFSET, 0, FULL_BRIGHT);
    }

    /** A flat coloured quad on the textBackground layer. */
    private static void fill(net.minecraft.client.renderer.MultiBufferSource buffers, Matrix4f m,
            float x0, float y0, float x1, float y1, float z, int argb) {
        VertexConsumer vc = buffers.getBuffer(net.minecraft.client.renderer.RenderType.textBackground());
        int a = argb >>> 24 & 0xFF, r = argb >> 16 & 0xFF, g = argb >> 8 & 0xFF, b = argb & 0xFF;
        vc.addVertex(m, x0, y0, z).setColor(r, g, b, a).setLight(FULL_BRIGHT);
        vc.addVertex(m, x0, y1, z).setColor(r, g, b, a).setLight(FULL_BRIGHT);
        vc.addVertex(m, x1, y1, z).setColor(r, g, b, a).setLight(FULL_BRIGHT);
        vc.addVertex(m, x1, y0, z).setColor(r, g, b, a).setLight(FULL_BRIGHT);
    }

    private static void quad(VertexConsumer vc, Matrix4f m, float x0, float y0, float x1, float y1, float z) {
        // White vertex colour leaves the texture's own colours unchanged; UVs 0..1 span the whole
        // face texture.
        vc.addVertex(m, x0, y0, z).setColor(255, 255, 255, 255).setUv(0, 0).setLight(FULL_BRIGHT);
        vc.addVertex(m, x0, y1, z).setColor(255, 255, 255, 255).setUv(0, 1).setLight(FULL_BRIGHT);
        vc.addVertex(m, x1, y1, z).setColor(255, 255, 255, 255).setUv(1, 1).setLight(FULL_BRIGHT);
        vc.addVertex(m, x1, y0, z).setColor(255, 255, 255, 255).setUv(1, 0).setLight(FULL_BRIGHT);
    }

    private void releaseGone() {
        net.minecraft.client.multiplayer.ClientLevel level = net.minecraft.client.Minecraft.getInstance().level;
        for (var it = textures.entrySet().iterator(); it.hasNext();) {
            var e = it.next();
            // With no client level every texture is released; otherwise only those whose position
            // no longer holds a screen block entity.
            if (level == null || !(com.alsator.flight.bridge.SableBridge
                    .getBlockEntityOnContraption(level, e.getKey()) instanceof BattleScreenDisplayBE)) {
                e.getValue().close();
                it.remove();
            }
        }
    }

    private static final class FaceTexture {
        final DynamicTexture texture;
        final ResourceLocation id;
        // Re-upload only when the face or the brightness changes.
        byte[] last = new byte[0];
        /**
         * -1 can never match a real brightness, so the first update always uploads.
         */
        float lastBright = -1f;

        FaceTexture(BlockPos pos) {
            this.texture = new DynamicTexture(64, 24, true);
            this.id = ResourceLocation.fromNamespaceAndPath(
                    "create_stats", "battle_face/" + Long.toHexString(pos.asLong()).toLowerCase(java.util.Locale.ROOT));
            net.minecraft.client.Minecraft.getInstance().getTextureManager().register(id, texture);
        }

        void update(byte[] face, float bright) {
            if (Arrays.equals(face, last) && Math.abs(bright - lastBright) < 0.01f) return;
            // A clone is stored, so later changes to the caller's array cannot make the next
            // comparison falsely equal.
            last = face.clone();
            lastBright = bright;
            // Two bits per cell, 64x24 cells.
            byte[] raw = com.alsator.battle.core.Projection.unpack2(face, 1536);
            NativeImage image = texture.getPixels();
            if (image == null) return;
            for (int i = 0; i < 24; i++)
                for (int x = 0; x < 64; x++) {
                    int argb = dim(CELL[raw[i * 64 + x] & 3], bright);
                    // ARGB -> ABGR (NativeImage is ABGR)
                    image.setPixelRGBA(x, i, (argb & 0xFF00FF00) | (argb >> 16 & 0xFF)
                            | ((argb & 0xFF) << 16));
                }
            // The pixels are sent to the GPU only after the whole image is written.
            texture.upload();
        }

        void close() {
            // Frees the registered texture; the caller must also drop the map entry, as
            // releaseGone does.
            net.minecraft.client.Minecraft.getInstance().getTextureManager().release(id);
        }
    }
}

/*
 * Draws a diagnostic junction block entity on the client: stud wires first, then a cabinet with a
 * screen, status lamps, a merge lever, an isolator handle, cord stubs and a hinged door. The three
 * moving parts each have an animation value in a static map keyed by block position. Each render
 * call advances those values by elapsed wall-clock time and then eases them when posing the parts.
 * Geometry is written in sixteenth-of-a-block units and scaled in box and plate. Every quad passes
 * through face, which takes its UVs from a tile of the parts atlas.
 */
package com.alsator.renderer;

import com.alsator.ModConfiguration;
import com.alsator.block.DiagnosticJunctionBlock;
import com.alsator.blockentity.CableBE;
import com.alsator.blockentity.DiagnosticJunctionBE;
import com.alsator.power.DiagnosticJunctionStuds;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.joml.Matrix4f;

@OnlyIn(Dist.CLIENT)
public class DiagnosticJunctionRenderer implements BlockEntityRenderer<DiagnosticJunctionBE> {

    private static final ResourceLocation PARTS = ResourceLocation.fromNamespaceAndPath("create_stats", "textures/block/junction_dynamic.png");
    private static final ResourceLocation CODE_CARD = ResourceLocation.fromNamespaceAndPath("create_stats", "textures/block/junction_code_card.png");

    /**
     * Converts the pixel coordinates used throughout (sixteenths of a block) into block units.
     */
    private static final float PX = 1f / 16f;
    /**
     * Inset applied to every tile edge, so sampling at a quad's border stays inside its tile and
     * does not reach the neighbouring tile.
     */
    private static final float PIXEL = 1f / 128f;
    private static final int TILE_COLS = 4;
    private static final int TILE_ROWS = 5;

    private record Tile(float u0, float v0, float u1, float v1) {}

    /**
     * Maps a cell of the 4-column by 5-row atlas grid to inset UVs. For example, tile(1, 0) gives
     * u 0.2578125..0.4921875 and v 0.0078125..0.1921875.
     */
    private static Tile tile(int col, int row) {
        return new Tile(col / (float) TILE_COLS + PIXEL, row / (float) TILE_ROWS + PIXEL,
            (col + 1) / (float) TILE_COLS - PIXEL, (row + 1) / (float) TILE_ROWS - PIXEL);
    }

    private static final Tile T_DOOR = tile(0, 0), T_DOOR_INNER = tile(1, 0), T_DOOR_EDGE = tile(2, 0), T_GASKET = tile(3, 0);
    private static final Tile T_LEVER = tile(0, 1), T_CAP = tile(1, 1), T_SWITCH_PLATE = tile(3, 1);
    private static final Tile T_HAZARD = tile(0, 2), T_HANDLE = tile(1, 2), T_BOSS = tile(2, 2), T_SCREW = tile(3, 2);
    private static final Tile T_CORD = tile(1, 3);
    private static final Tile T_PLATE_CABLE = tile(0, 4), T_PLATE_WIRE = tile(1, 4), T_RIM = tile(2, 4), T_LAMP = tile(3, 4);

    /**
     * Door slab bounds in pixels, in the local frame before the facing rotation.
     */
    private static final float DOOR_X0 = 3.05f, DOOR_Y0 = 2.4f, DOOR_Z0 = 6.05f, DOOR_X1 = 12.95f, DOOR_Y1 = 12.6f, DOOR_Z1 = 7.05f;
    /**
     * The hinge is a vertical line at the door's left edge. The negative angle sets the direction
     * the door swings open.
     */
    private static final float HINGE_X = 3.05f, HINGE_Z = 6.95f, OPEN_DEGREES = -112f;
    /**
     * Seconds for each animation value to travel the full range from 0 to 1.
     */
    private static final double DOOR_SECONDS = 0.75, SWITCH_SECONDS = 0.12, ISOLATOR_SECONDS = 0.22;

    private static final float SCREEN_X0 = 4.7f, SCREEN_Y0 = 8.1f, SCREEN_X1 = 11.7f, SCREEN_Y1 = 11.6f, SCREEN_Z = 2.98f;
    private static final float LAMP_Z = 2.52f, LAMP_Y0 = 7.05f, LAMP_Y1 = 7.42f, LAMP_X = 4.45f, LAMP_W = 0.75f, LAMP_STEP = 1.05f;

    private static final float SWITCH_X = 4.45f, SWITCH_Y = 4.35f, SWITCH_Z = 2.45f, SWITCH_TILT = 30f;
    private static final float ISO_X = 14.35f, ISO_Y = 8f, ISO_Z = 6.1f;

    private static final float CARD_X0 = 3.8f, CARD_Y0 = 3.1f, CARD_X1 = 9.85f, CARD_Y1 = 11.9f;
    private static final float GLAND_X0 = 6.6f, GLAND_X1 = 9.4f, GLAND_Z0 = 1f, GLAND_Z1 = 3.5f;

    /**
     * Shared by all renderer instances. Entries are created lazily in advance and pruned only by
     * cleanup.
     */
    private static final Map<BlockPos, Anim> ANIMS = new HashMap<>();

    /**
     * Progress values lie in 0..1 and move toward the block entity's current flags. lastNanos
     * measures the frame delta and lastAccess decides when an entry is stale.
     */
    private static final class Anim {
        float door, merge, isolate;
        long lastNanos, lastAccess;
    }

    /**
     * The context is not kept, so the renderer has no per-instance state.
     */
    public DiagnosticJunctionRenderer(BlockEntityRendererProvider.Context ctx) { }

    @Override
    public void render(DiagnosticJunctionBE be, float partialTicks, PoseStack poseStack,
                       MultiBufferSource buffer, int light, int overlay) {
        Direction facing = be.getBlockState().getValue(DiagnosticJunctionBlock.FACING);
        // Wire-kind junctions get stud wires, channel lamps and the merge lever. Other kinds get
        // cord stubs instead.
        boolean onWire = be.kind() == DiagnosticJunctionBlock.Kind.WIRE;

        // Called before the facing rotation is pushed, so stud points and link offsets use the
        // block-origin frame. The stud attach points take the facing themselves.
        drawStudWires(be, facing, poseStack, buffer, light);

        Anim anim = advance(be);

        poseStack.pushPose();
        poseStack.translate(0.5, 0.5, 0.5);
        // Rotates about the block centre so the model authored for north faces the block's
        // direction: south 180, west 90, east 270. Any other value, north included, stays at 0.
        poseStack.mulPose(Axis.YP.rotationDegrees(switch (facing) {
            case SOUTH -> 180f; case WEST -> 90f; case EAST -> 270f; default -> 0f;
        }));
        poseStack.translate(-0.5, -0.5, -0.5);

        VertexConsumer sprites = Buffers.live(buffer, RenderType.entityCutoutNoCull(PARTS));

        // Interior parts are skipped while the door is effectively shut (2% open or less). The
        // isolator and door are always drawn.
        if (anim.door > 0.02f) {
            renderScreen(be, poseStack, buffer);
            renderLamps(be, onWire, sprites, poseStack, light);
            if (onWire) renderMergeLever(be, anim, sprites, poseStack, light);
        }
        renderIsolator(anim, sprites, poseStack, light);
        if (!onWire) renderCordStubs(be, sprites, poseStack, light);
        renderDoor(be, onWire, anim, sprites, poseStack, buffer, light);

        poseStack.popPose();
    }

    private static Anim advance(DiagnosticJunctionBE be) {
        long now = System.nanoTime();
        // A newly seen block starts at its current targets, so a junction that is already open or
        // merged when first rendered does not animate from zero.
        Anim anim = ANIMS.computeIfAbsent(be.getBlockPos().immutable(), pos -> {
            Anim a = new Anim();
            a.door = be.isOpen() ? 1f : 0f;
            a.merge = be.isMerged() ? 1f : 0f;
            a.isolate = be.isCutOff() ? 1f : 0f;
            a.lastNanos = now;
            return a;
        });
        // Clamps dt to 0..0.08 s, so a long gap between renders moves the door at most 0.08 / 0.75
        // ≈ 0.107 of its travel in one step, and a negative delta moves nothing.
        double dt = Math.max(0.0, Math.min(0.08, (now - anim.lastNanos) / 1.0e9));
        anim.lastNanos = now;
        anim.lastAccess = now;
        // Progress here is linear. Easing is applied when each part is posed.
        anim.door = approach(anim.door, be.isOpen() ? 1f : 0f, dt / DOOR_SECONDS);
        anim.merge = approach(anim.merge, be.isMerged() ? 1f : 0f, dt / SWITCH_SECONDS);
        anim.isolate = approach(anim.isolate, be.isCutOff() ? 1f : 0f, dt / ISOLATOR_SECONDS);
        cleanup(now);
        return anim;
    }

    private static float approach(float value, float target, double amount) {
        // Steps toward the target by amount and clamps at the target, so it never passes it. For
        // example, value 0.95, target 1, amount 0.1 gives 1.
        return value < target ? Math.min(target, value + (float) amount) : Math.max(target, value - (float) amount);
    }

    /**
     * Smoothstep 3t² − 2t³ on a clamped input: 0 → 0, 0.25 → 0.15625, 0.5 → 0.5, 1 → 1.
     */
    private static float smooth(float t) {
        t = Math.max(0f, Math.min(1f, t));
        return t * t * (3f - 2f * t);
    }

    // Smoothstep with a dip before and an overshoot after the midpoint, for a snappy toggle.
    private static float snap(float t) {
        // At t = 0.25 this gives 0.156 − 0.099 ≈ 0.057, and at t = 0.9 about 1.015. At t = 0.5 the
        // added term flips from −0.14 to +0.14, so the output jumps from 0.36 to 0.64. The ends
        // stay exactly 0 and 1.
        t = Math.max(0f, Math.min(1f, t));
        return smooth(t) + 0.14f * (float) Math.sin(t * Math.PI) * (t < 0.5f ? -1f : 1f);
    }

    // Drops animation state not touched for 30 seconds once the map grows large.
    private static void cleanup(long now) {
        // Below 192 entries nothing is removed. At or above it, every entry untouched for more
        // than 30 s (30e9 ns) is dropped.
        if (ANIMS.size() < 192) return;
        var it = ANIMS.entrySet().iterator();
        while (it.hasNext()) {
            if (now - it.next().getValue().lastAccess > 30_000_000_000L) it.remove();
        }
    }

    private static void renderDoor(DiagnosticJunctionBE be, boolean onWire, Anim anim,
                                   VertexConsumer sprites, PoseStack poseStack,
                                   MultiBufferSource buffer, int light) {
        // The door angle uses the eased value. The raw value still gates the inside parts below.
        float a = smooth(anim.door);
        poseStack.pushPose();
        // Translate, rotate, translate back, so the door pivots about the hinge line instead of
        // the block corner.
        poseStack.translate(HINGE_X * PX, 0, HINGE_Z * PX);
        poseStack.mulPose(Axis.YP.rotationDegrees(OPEN_DEGREES * a));
        poseStack.translate(-HINGE_X * PX, 0, -HINGE_Z * PX);

        // The outer face uses the door tile, the inner face the inner tile, and the four edges the
        // edge tile.
        box(sprites, poseStack, DOOR_X0, DOOR_Y0, DOOR_Z0, DOOR_X1, DOOR_Y1, DOOR_Z1,
            T_DOOR, T_DOOR_INNER, T_DOOR_EDGE, T_DOOR_EDGE, 0xFFFFFFFF, light);

        // Four gasket strips frame the back of the door just behind its inner face. outward is
        // false so they face north, into the cabinet.
        plate(sprites, poseStack, 3.35f, 2.7f, 12.65f, 3.0f, 6.03f, T_GASKET, 0xFFFFFFFF, light, false);
        plate(sprites, poseStack, 3.35f, 12.0f, 12.65f, 12.3f, 6.03f, T_GASKET, 0xFFFFFFFF, light, false);
        plate(sprites, poseStack, 3.35f, 2.7f, 3.65f, 12.3f, 6.03f, T_GASKET, 0xFFFFFFFF, light, false);
        plate(sprites, poseStack, 12.349999f, 2.7f, 12.65f, 12.3f, 6.03f, T_GASKET, 0xFFFFFFFF, light, false);

        // The code card, its corner screws and the hazard plate sit on the door's inside. They are
        // drawn only once the door is more than 8% open.
        if (anim.door > 0.08f) {
            // The card has its own texture, so it gets its own buffer and spans the whole image
            // with a full 0..1 tile.
            VertexConsumer card = buffer.getBuffer(RenderType.entityCutoutNoCull(CODE_CARD));
            plate(card, poseStack, CARD_X0, CARD_Y0, CARD_X1, CARD_Y1, 6.0f,
                new Tile(0f, 0f, 1f, 1f), 0xFFFFFFFF, light, false);
            for (float cx : new float[]{3.75f, 9.400001f}) {
                for (float cy : new float[]{3.3f, 11.2f}) {
                    box(sprites, poseStack, cx, cy, 5.8500004f, cx + 0.5f, cy + 0.5f, 6.01f, T_SCREW, T_SCREW, T_SCREW, T_SCREW, 0xFFFFFFFF, light);
                }
            }
            plate(sprites, poseStack, 10.3f, 4.6f, 12.2f, 10.4f, 6.0f, T_HAZARD, 0xFFFFFFFF, light, false);
        }

        // The label plate on the outer face shows the wire or cable tile depending on kind.
        plate(sprites, poseStack, 5.2f, 9.2f, 10.8f, 11.0f, 7.07f,
            onWire ? T_PLATE_WIRE : T_PLATE_CABLE, 0xFFFFFFFF, light, true);
        box(sprites, poseStack, 7.2f, 3.15f, 7.05f, 8.8f, 4.4f, 7.21f, T_GASKET, T_GASKET, T_GASKET, T_GASKET, 0xFFFFFFFF, light);
        // The fault lamp is drawn at 15728880, the packed maximum block and sky light, so it glows
        // regardless of the world light.
        int fault = colourOf(be);
        box(sprites, poseStack, 7.4f, 3.35f, 7.07f, 8.6f, 4.2f, 7.3100004f, T_LAMP, T_LAMP, T_LAMP, T_LAMP, fault, 15728880);

        // Drawn inside the door's pose so the latch swings with the door.
        renderLatch(a, sprites, poseStack, light);
        poseStack.popPose();
    }

    private static void renderLatch(float openness, VertexConsumer sprites, PoseStack poseStack, int light) {
        plate(sprites, poseStack, 11.15f, 6.5f, 12.65f, 8.5f, 7.0800004f, T_RIM, 0xFFFFFFFF, light, true);
        box(sprites, poseStack, 11.55f, 6.9f, 7.05f, 12.25f, 8.1f, 7.8500004f, T_BOSS, T_BOSS, T_BOSS, T_BOSS, 0xFFFFFFFF, light);

        // The handle turns its full 90° during the first fifth of the eased door travel. For
        // example, openness 0.1 × 5 = 0.5 → smooth 0.5 → 45°.
        float handle = 90f * smooth(Math.min(1f, openness * 5f));
        float pivotX = 11.9f, pivotY = 7.5f;
        poseStack.pushPose();
        // Pivots the handle about the point (11.9, 7.5) on the Z axis.
        poseStack.translate(pivotX * PX, pivotY * PX, 0);
        poseStack.mulPose(Axis.ZP.rotationDegrees(handle));
        poseStack.translate(-pivotX * PX, -pivotY * PX, 0);
        box(sprites, poseStack, 10.8f, 7.15f, 7.8500004f, 13.0f, 7.85f, 8.25f, T_HANDLE, T_HANDLE, T_HANDLE, T_HANDLE, 0xFFFFFFFF, light);
        poseStack.popPose();
    }

    private static void renderMergeLever(DiagnosticJunctionBE be, Anim anim, VertexConsumer sprites,
                                         PoseStack poseStack, int light) {
        plate(sprites, poseStack, 3.6f, 3.1f, 5.2999997f, 5.6f, 2.47f, T_SWITCH_PLATE, 0xFFFFFFFF, light, true);
        box(sprites, poseStack, 4.0299997f, 3.9299998f, 2.45f, 4.87f, 4.77f, 2.75f, T_BOSS, T_BOSS, T_BOSS, T_BOSS, 0xFFFFFFFF, light);

        // Sweeps from +30° when unmerged to −30° when merged. snap slightly undershoots and
        // overshoots, so the lever briefly passes these limits. At merge 0.75 the tilt is 30 − 60
        // × 0.943 ≈ −26.6°.
        float tilt = SWITCH_TILT - 2f * SWITCH_TILT * snap(anim.merge);
        poseStack.pushPose();
        poseStack.translate(SWITCH_X * PX, SWITCH_Y * PX, 2.6000001f * PX);
        poseStack.mulPose(Axis.XP.rotationDegrees(tilt));
        poseStack.translate(-SWITCH_X * PX, -SWITCH_Y * PX, -2.6000001f * PX);
        box(sprites, poseStack, 4.21f, 4.11f, 2.6000001f, 4.6899996f, 4.5899997f, 3.8000002f, T_LEVER, T_LEVER, T_LEVER, T_LEVER, 0xFFFFFFFF, light);
        // The knob colour follows the live merged flag, not the animation, so it changes as soon
        // as the state toggles.
        int knob = be.isMerged() ? 0xFFFFC24A : 0xFF6BE39A;
        box(sprites, poseStack, 4.1099997f, 4.0099998f, 3.8000002f, 4.79f, 4.69f, 4.15f, T_CAP, T_CAP, T_CAP, T_CAP, knob, 15728880);
        poseStack.popPose();
    }

    private static void renderIsolator(Anim anim, VertexConsumer sprites, PoseStack poseStack, int light) {
        // Rotates up to 90° about an X-parallel axis through local y 8, z 6.1 as the junction is
        // cut off.
        float angle = 90f * snap(anim.isolate);
        poseStack.pushPose();
        poseStack.translate(0, ISO_Y * PX, ISO_Z * PX);
        poseStack.mulPose(Axis.XP.rotationDegrees(angle));
        poseStack.translate(0, -ISO_Y * PX, -ISO_Z * PX);
        box(sprites, poseStack, 14.85f, 7.7f, 5.7999997f, 15.400001f, 9.5f, 6.4f, T_HANDLE, T_HANDLE, T_HANDLE, T_HANDLE, 0xFFFFFFFF, light);
        box(sprites, poseStack, 14.75f, 9.5f, 5.68f, 15.5f, 9.85f, 6.52f, T_HANDLE, T_HANDLE, T_HANDLE, T_HANDLE, 0xFFFFFFFF, light);
        poseStack.popPose();
    }

    private static void renderScreen(DiagnosticJunctionBE be, PoseStack poseStack, MultiBufferSource buffer) {
        // When no texture is returned, the screen is skipped and the rest of the interior still
        // renders. The screen is drawn full-bright.
        ResourceLocation texture = DiagnosticJunctionTextureManager.getOrUpdateTexture(be);
        if (texture == null) return;
        VertexConsumer vc = buffer.getBuffer(RenderType.entityCutoutNoCull(texture));
        plate(vc, poseStack, SCREEN_X0, SCREEN_Y0, SCREEN_X1, SCREEN_Y1, SCREEN_Z,
            new Tile(0f, 0f, 1f, 1f), 0xFFFFFFFF, 15728880, true);
    }

    private static void renderLamps(DiagnosticJunctionBE be, boolean onWire, VertexConsumer sprites,
                                    PoseStack poseStack, int light) {
        // The first lamp shows the overall status colour.
        box(sprites, poseStack, LAMP_X, LAMP_Y0, 2.42f, LAMP_X + LAMP_W, LAMP_Y1,
            LAMP_Z, T_LAMP, T_LAMP, T_LAMP, T_LAMP, colourOf(be), 15728880);
        if (!onWire) return;
        // Channel lamps follow at LAMP_STEP spacing, giving x = 5.5, 6.55 and 7.6. While cut off,
        // all three show the dim colour in place of their channel fault.
        for (int channel = 0; channel < 3; channel++) {
            float x = LAMP_X + LAMP_STEP * (channel + 1);
            box(sprites, poseStack, x, LAMP_Y0, 2.42f, x + LAMP_W, LAMP_Y1,
                LAMP_Z, T_LAMP, T_LAMP, T_LAMP, T_LAMP,
                be.isCutOff() ? 0xFF4A2523 : faultColour(be.channel(channel)), 15728880);
        }
    }

    private static void renderCordStubs(DiagnosticJunctionBE be, VertexConsumer sprites,
                                        PoseStack poseStack, int light) {
        // Needs the level to look at neighbours. Only the blocks directly above and below are
        // checked for a cable.
        if (be.getLevel() == null) return;
        for (Direction side : new Direction[]{Direction.UP, Direction.DOWN}) {
            if (!(be.getLevel().getBlockEntity(be.getBlockPos().relative(side)) instanceof CableBE cable)) continue;
            // The gland stub takes the neighbouring cable's jacket colour and sits at the top or
            // bottom edge of the block.
            int cordColour = CableRenderer.jacketColour(cable.colour());
            float z0 = GLAND_Z0;
            float y0 = side == Direction.UP ? 14.1f : 0.15f;
            float y1 = side == Direction.UP ? 15.85f : 1.9f;
            box(sprites, poseStack, GLAND_X0, y0, z0, GLAND_X1, y1, GLAND_Z1,
                T_CORD, T_CORD, T_CORD, T_CORD, cordColour, light);
        }
    }

    private static void drawStudWires(DiagnosticJunctionBE be, Direction facing, PoseStack poseStack,
                                      MultiBufferSource buffer, int light) {
        // Exits unless this is a wire junction with at least one wire on its studs and a level to
        // resolve link ends.
        if (be.kind() != DiagnosticJunctionBlock.Kind.WIRE || be.wiresOnStuds() <= 0 || be.getLevel() == null) return;
        VertexConsumer wire = PowerConnectorRenderer.wireBuffer(buffer);
        Matrix4f matrix = poseStack.last().pose();
        BlockPos pos = be.getBlockPos();
        // Each of the six studs may have several links.
        for (int stud = 0; stud < 6; stud++) {
            Vec3 local = DiagnosticJunctionStuds.attachPoint(facing, stud);
            for (DiagnosticJunctionBE.StudLink link : be.studLinks(stud)) {
                // The far attach point is relative to the linked block, so the block delta is
                // added to express it from this block's origin. For example, a link two blocks
                // east with far.x 0.5 ends at x 2.5.
                Vec3 far = PowerConnectorRenderer.attachPoint(be.getLevel(), link.to());
                PowerConnectorRenderer.drawCable(wire, matrix, be.getLevel(), pos, link.to(),
                    (float) local.x, (float) local.y, (float) local.z,
                    (float) (link.to().getX() - pos.getX() + far.x),
                    (float) (link.to().getY() - pos.getY() + far.y),
                    (float) (link.to().getZ() - pos.getZ() + far.z), light, link.tier());
            }
        }
    }

    private static int colourOf(DiagnosticJunctionBE be) {
        // Cut-off overrides any fault with the red colour.
        return be.isCutOff() ? 0xFFFF5D49 : faultColour(be.fault());
    }

    private static int faultColour(DiagnosticJunctionBE.Fault fault) {
        return switch (fault) {
            case OVERLOAD, ROUTE_BLOCKED, ISOLATED -> 0xFFFF5D49;
            case BUFFER_FULL -> 0xFFF09A3C;
            case OPEN_CIRCUIT, SOURCE_STARVED, UNSTABLE -> 0xFFFFD56A;
            case BACKFEED -> 0xFF63D0E4;
            case NO_BUS -> 0xFF46564F;
            // Any fault value not listed above shows green.
            default -> 0xFF60FF8E;
        };
    }

    private static void box(VertexConsumer vc, PoseStack poseStack,
                            float x0, float y0, float z0, float x1, float y1, float z1,
                            Tile south, Tile north, Tile side, Tile endCap, int tint, int light) {
        // Scales to block units once, so the face calls below receive final coordinates.
        x0 *= PX; y0 *= PX; z0 *= PX; x1 *= PX; y1 *= PX; z1 *= PX;
        // South and north use z1 and z0. The west and east faces share the side tile, and the up
        // and down faces share the endCap tile.
        face(vc, poseStack, south, tint, light, Direction.SOUTH, x0,y0,z1, x1,y0,z1, x1,y1,z1, x0,y1,z1);
        face(vc, poseStack, north, tint, light, Direction.NORTH, x1,y0,z0, x0,y0,z0, x0,y1,z0, x1,y1,z0);
        face(vc, poseStack, side, tint, light, Direction.WEST, x0,y0,z0, x0,y0,z1, x0,y1,z1, x0,y1,z0);
        face(vc, poseStack, side, tint, light, Direction.EAST, x1,y0,z1, x1,y0,z0, x1,y1,z0, x1,y1,z1);
        face(vc, poseStack, endCap, tint, light, Direction.UP, x0,y1,z1, x1,y1,z1, x1,y1,z0, x0,y1,z0);
        face(vc, poseStack, endCap, tint, light, Direction.DOWN, x0,y0,z0, x1,y0,z0, x1,y0,z1, x0,y0,z1);
    }

    private static void plate(VertexConsumer vc, PoseStack poseStack,
                              float x0, float y0, float x1, float y1, float z,
                              Tile tile, int tint, int light, boolean outward) {
        // A single quad at depth z. When outward is false it faces north and lists x in reverse
        // order, so the tile is not mirrored when seen from behind.
        x0 *= PX; y0 *= PX; x1 *= PX; y1 *= PX; z *= PX;
        if (outward) face(vc, poseStack, tile, tint, light, Direction.SOUTH, x0,y0,z, x1,y0,z, x1,y1,z, x0,y1,z);
        else face(vc, poseStack, tile, tint, light, Direction.NORTH, x1,y0,z, x0,y0,z, x0,y1,z, x1,y1,z);
    }

    private static void face(VertexConsumer vc, PoseStack poseStack, Tile tile, int tint, int light,
                             Direction normal, float x0, float y0, float z0, float x1, float y1, float z1,
                             float x2, float y2, float z2, float x3, float y3, float z3) {
        PoseStack.Pose pose = poseStack.last();
        // Unpacks the ARGB tint. An opaque white tint leaves the texture colours unchanged.
        int a = tint >>> 24 & 255, r = tint >> 16 & 255, g = tint >> 8 & 255, b = tint & 255;
        float nx = normal.getStepX(), ny = normal.getStepY(), nz = normal.getStepZ();
        float[][] v = { {x0,y0,z0}, {x1,y1,z1}, {x2,y2,z2}, {x3,y3,z3} };
        // The bottom vertices take v1 because texture v grows downward, which keeps tiles upright
        // on the quad.
        float[][] uv = { {tile.u0, tile.v1}, {tile.u1, tile.v1}, {tile.u1, tile.v0}, {tile.u0, tile.v0} };
        for (int i = 0; i < 4; i++) {
            // Positions pass through the current pose matrix and the normal through the pose, so
            // the rotations pushed by callers apply to both.
            vc.addVertex(pose.pose(), v[i][0], v[i][1], v[i][2])
                .setColor(r, g, b, a)
                .setUv(uv[i][0], uv[i][1])
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(pose, nx, ny, nz);
        }
    }

    /**
     * Passes a base distance of 96 through the configured cap.
     */
    @Override public int getViewDistance() { return ModConfiguration.cappedViewDistance(96); }

    @Override
    public AABB getRenderBoundingBox(DiagnosticJunctionBE be) {
        // Non-wire junctions use their own block box grown by one block on each side.
        AABB box = new AABB(be.getBlockPos());
        if (be.kind() != DiagnosticJunctionBlock.Kind.WIRE) return box.inflate(1);
        // For wire junctions the box grows to contain every linked block, so cables stay in view
        // while this block is off-screen.
        PowerConnectorRenderer.WireBounds bounds = new PowerConnectorRenderer.WireBounds(be.getBlockPos());
        for (int stud = 0; stud < 6; stud++) {
            for (DiagnosticJunctionBE.StudLink link : be.studLinks(stud)) bounds.include(link.to());
        }
        return bounds.build();
    }

    @Override public boolean shouldRenderOffScreen(DiagnosticJunctionBE be) {
        // Only wire junctions, whose cables can reach beyond the block, are drawn while the block
        // itself is off-screen.
        return be.kind() == DiagnosticJunctionBlock.Kind.WIRE;
    }
}

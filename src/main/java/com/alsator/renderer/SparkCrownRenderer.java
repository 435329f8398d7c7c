/*
 * Draws a chunk-loading crown block each frame. A per-crown motion object, kept in a weak map, is
 * advanced to the scene clock and writes the current pose. Link wires are drawn first in plain
 * block space. The body and effects are then drawn inside a frame turned to the block's facing and
 * scaled to model pixels. The mesh goes through a matter sink, lit by three sampled light levels.
 * Effects go through a light sink twice: once onto a floor layer and once additively. When the
 * motion reports an advance, electric-spark particles are spawned at positions taken from the
 * light sink. The scratch vectors, cursor and layers array are instance fields, reused on every
 * call.
 */
package com.alsator.renderer;

import com.alsator.ModConfiguration;
import com.alsator.blockentity.SparkCrownBE;
import com.alsator.chunkloader.client.CrownLightSink;
import com.alsator.chunkloader.client.CrownMatterSink;
import com.alsator.chunkloader.client.CrownRenderTypes;
import com.alsator.chunkloader.core.CrownState;
import com.alsator.chunkloader.core.CrownStuds;
import com.alsator.chunkloader.look.CrownAnchors;
import com.alsator.chunkloader.look.CrownFx;
import com.alsator.chunkloader.look.CrownMesh;
import com.alsator.chunkloader.look.CrownMotion;
import com.alsator.chunkloader.look.CrownPose;
import com.alsator.client.ponder.SceneClock;
import com.alsator.holomk3.render.HoloRenderTypes;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Renders the Spark Crown: its mesh, its light effects and floor glow, the
 * sparks it throws while advancing, and the wires to its linked blocks.
 * It also draws while off screen.
 */
@OnlyIn(Dist.CLIENT)
public class SparkCrownRenderer implements BlockEntityRenderer<SparkCrownBE> {

    /** Past this distance from the crown centre it is drawn at its far detail level. */
    public static final double NEAR = 28.0;

    /** Per-crown presentation state; weak so a dead crown takes its motion along. */
    private static final Map<SparkCrownBE, CrownMotion> MOTIONS = new WeakHashMap<>();

    /**
     * Reused across every crown drawn by this renderer, so no state here should be assumed to
     * survive between render calls. Inside render the parameter named pose is the PoseStack, and
     * this.pose is this CrownPose.
     */
    private final CrownMesh mesh = new CrownMesh();
    private final CrownFx fx = new CrownFx();
    private final CrownAnchors anchors = new CrownAnchors();
    private final CrownPose pose = new CrownPose();
    private final CrownMatterSink matter = new CrownMatterSink();
    private final CrownLightSink light = new CrownLightSink();
    /**
     * Packed light for the block, the block above and the block two above, filled in render before
     * the matter sink receives the array.
     */
    private final int[] layers = new int[3];
    private final Vector3f right = new Vector3f();
    private final Vector3f up = new Vector3f();
    private final Vector3f eye = new Vector3f();
    private final Vector3f scratch = new Vector3f();
    private final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();

    public SparkCrownRenderer(BlockEntityRendererProvider.Context context) {}

    @Override
    public void render(SparkCrownBE be, float partialTicks, PoseStack pose,
            MultiBufferSource buffer, int combinedLight, int combinedOverlay) {
        Level level = be.getLevel();
        if (level == null) return;
        CrownState state = be.crown();

        // The first time a crown is seen its motion is created; it must be advanced before pose()
        // reads it.
        CrownMotion motion = MOTIONS.computeIfAbsent(be, b -> new CrownMotion());
        motion.advanceTo(SceneClock.now(level), state);
        motion.pose(partialTicks, this.pose);

        BlockPos origin = be.getBlockPos();
        Direction facing = be.facing();
        int turns = CrownStuds.turnsFor(facing.getName());

        Camera camera = Minecraft.getInstance().gameRenderer.getMainCamera();
        Vec3 cam = camera.getPosition();
        double dx = cam.x - (origin.getX() + 0.5);
        double dy = cam.y - (origin.getY() + 1.5);
        double dz = cam.z - (origin.getZ() + 0.5);
        // Distance is measured to the block centre at 1.5 blocks up; for example a camera 30
        // blocks away gives 900 > 784, so far is 1.
        int far = dx * dx + dy * dy + dz * dz > NEAR * NEAR ? 1 : 0;

        // Wires are drawn in block space, before the crown's rotation and scale.
        drawWires(be, facing, pose, buffer, combinedLight);

        pose.pushPose();

        // -- The body: turned to its facing and scaled to model pixels.
        pose.translate(0.5, 0.0, 0.5);
        // Quarter turns from the stud table, applied about the block centre; one turn rotates by
        // -90 degrees about Y.
        pose.mulPose(Axis.YP.rotationDegrees(-90f * turns));
        pose.translate(-0.5, 0.0, -0.5);
        // After this, one unit is one model pixel, so the mesh and effects work in a 0 to 16
        // block-sized frame.
        pose.scale(0.0625f, 0.0625f, 0.0625f);

        layers[0] = combinedLight;
        // The shared cursor is reset with set before each sample, so earlier moves on it do not
        // matter here.
        layers[1] = LevelRenderer.getLightColor(level, cursor.set(
            origin.getX(), origin.getY() + 1, origin.getZ()));
        layers[2] = LevelRenderer.getLightColor(level, cursor.set(
            origin.getX(), origin.getY() + 2, origin.getZ()));
        // The layers array must be filled before this call because the sink is handed the array
        // itself.
        matter.beginWorld(buffer.getBuffer(CrownRenderTypes.MATTER), pose.last(),
            turns, layers);
        mesh.build(this.pose, anchors, matter, far);
        matter.end();

        // -- Effects, all in the crown's frame: once onto the floor layer,
        // once additive.
        toCrown(camera.getLeftVector(), turns, right).negate();
        toCrown(camera.getUpVector(), turns, up);
        // Here the eye height is taken from the block floor rather than from the 1.5 centre used
        // for the far test.
        toCrown(scratch.set((float) dx, (float) (cam.y - origin.getY()), (float) dz),
            turns, eye);
        // Block units to model pixels, with the block centre at (8, y, 8); a camera 2 blocks east
        // and 1 above the floor with no turns gives (40, 16, 8).
        eye.mul(16f).add(8f, 0f, 8f);
        // Fills the light sink's floor flags before either light pass begins.
        floor(level, origin, turns);

        light.begin(buffer.getBuffer(CrownRenderTypes.FLOOR),
            pose.last().pose(), 1, right, up, eye, false);
        // Same emit call into the floor layer; the second pass below repeats it additively and
        // passes the advanced flag.
        this.fx.emit(this.pose, anchors, light, far);

        light.begin(buffer.getBuffer(HoloRenderTypes.ADDITIVE),
            pose.last().pose(), 0, right, up, eye, motion.advanced());
        this.fx.emit(this.pose, anchors, light, far);
        light.end();

        pose.popPose();

        // Runs after popPose because particles are placed in world coordinates.
        if (motion.advanced()) sparks(level, origin, turns);
    }

    /** World vector -> crown frame, turned by the given quarter turns. */
    private static Vector3f toCrown(Vector3f in, int turns, Vector3f out) {
        // Each quarter turn maps (x, z) to (z, -x) and leaves y alone; for example (1, 0) with one
        // turn becomes (0, -1).
        float x = in.x, z = in.z;
        for (int r = 0; r < turns; r++) { float t = z; z = -x; x = t; }
        return out.set(x, in.y, z);
    }

    private void floor(Level level, BlockPos origin, int turns) {
        // The 5x5 patch, probed in the crown's frame so the floor still sits
        // under the body when the crown is turned.
        for (int gx = -2; gx <= 2; gx++)
            for (int gz = -2; gz <= 2; gz++) {
                int x = gx, z = gz;
                // Each step maps (x, z) to (-z, x), opposite to toCrown; for example grid cell (2,
                // 0) with one turn probes world offset (0, 2).
                for (int r = 0; r < turns; r++) { int t = -z; z = x; x = t; }
                cursor.set(origin.getX() + x, origin.getY(), origin.getZ() + z);
                // A cell counts as open when its floor-level block is not solid-rendered and the
                // block below has a sturdy top face; the downward move is undone by the next set.
                boolean open = !level.getBlockState(cursor).isSolidRender(level, cursor);
                if (open) {
                    cursor.move(Direction.DOWN);
                    open = level.getBlockState(cursor).isFaceSturdy(
                        level, cursor, Direction.UP);
                }
                // Flags are stored row-major by grid x, from index 0 at (-2, -2) to 24 at (2, 2).
                light.floor[(gx + 2) * 5 + (gz + 2)] = open;
            }
    }

    private void sparks(Level level, BlockPos origin, int turns) {
        for (int i = 0; i < light.sparkCount; i++) {
            // Spark positions are stored as x, y, z triples in model pixels; dividing by 16 and
            // subtracting 0.5 recentres x and z on the block centre.
            float bx = (float) (light.sparks[i * 3] / 16.0 - 0.5);
            double by = light.sparks[i * 3 + 1] / 16.0;
            float bz = (float) (light.sparks[i * 3 + 2] / 16.0 - 0.5);
            for (int r = 0; r < turns; r++) { float t = -bz; bz = bx; bx = t; }
            // Two particles per spark, with horizontal speed in ±0.25 and upward speed between
            // 0.05 and 0.35.
            for (int k = 0; k < 2; k++) {
                level.addParticle(ParticleTypes.ELECTRIC_SPARK,
                    origin.getX() + 0.5 + bx, origin.getY() + by,
                    origin.getZ() + 0.5 + bz,
                    (level.random.nextDouble() - 0.5) * 0.5,
                    0.05 + level.random.nextDouble() * 0.3,
                    (level.random.nextDouble() - 0.5) * 0.5);
            }
        }
    }

    private static void drawWires(SparkCrownBE be, Direction facing,
            PoseStack pose, MultiBufferSource buffer, int light) {
        List<BlockPos> links = be.links();
        // Nothing is drawn without links or without a level.
        if (links.isEmpty() || be.getLevel() == null) return;
        int turns = CrownStuds.turnsFor(facing.getName());
        BlockPos origin = be.getBlockPos();
        VertexConsumer consumer = PowerConnectorRenderer.wireBuffer(buffer);
        Matrix4f out = pose.last().pose();
        for (BlockPos link : links) {
            // A wire leaves its stud; without one (-1) it starts from the
            // bay centre.
            int stud = be.studOf(link);
            double[] from = stud >= 0
                ? CrownStuds.attachPoint(turns, stud)
                : CrownStuds.bayCentre(turns);
            Vec3 attach = PowerConnectorRenderer.attachPoint(
                be.getLevel(), link, origin);
            // The start point is in block space; the end point is the link's offset from this
            // block plus the attach point inside the link block, and each link passes its own
            // tier.
            PowerConnectorRenderer.drawCable(consumer, out, be.getLevel(),
                origin, link,
                (float) from[0], (float) from[1], (float) from[2],
                (float) (link.getX() - origin.getX() + attach.x),
                (float) (link.getY() - origin.getY() + attach.y),
                (float) (link.getZ() - origin.getZ() + attach.z),
                light, be.tierOf(link));
        }
    }

    @Override
    public AABB getRenderBoundingBox(SparkCrownBE be) {
        BlockPos pos = be.getBlockPos();
        // The crown body and its effects around the block.
        AABB box = new AABB(
            pos.getX() - 2.5, pos.getY() - 0.1, pos.getZ() - 2.5,
            pos.getX() + 3.5, pos.getY() + 3.1, pos.getZ() + 3.5);

        // Linked wires widen the box so their far ends are not culled.
        if (be.links().isEmpty()) return box;
        PowerConnectorRenderer.WireBounds wires =
            new PowerConnectorRenderer.WireBounds(pos);
        for (BlockPos link : be.links()) wires.include(link);
        // The result is the smallest box that covers both the body box and every linked block.
        return box.minmax(wires.build());
    }

    @Override
    public boolean shouldRenderOffScreen(SparkCrownBE be) { return true; }

    public int getViewDistance() { return ModConfiguration.cappedViewDistance(160); }
}

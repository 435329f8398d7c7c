/*
 * Draws the contactor's moving parts each frame from a motion unit that the block entity holds and
 * that this renderer itself advances. `render` first draws the stud cables in plain block space.
 * It then steps the motion with the current time and block state, and throws particles for any
 * poles that report a break. Last, it turns the pose into the panel frame and draws each partial
 * model, moved by values read back from that same motion unit. The render bounds and the view
 * distance are widened so that cables reaching distant peers stay drawn.
 */
package com.alsator.renderer;

import com.alsator.ModConfiguration;
import com.alsator.block.ContactorBlock;
import com.alsator.block.MountedPart;
import com.alsator.blockentity.ContactorBE;
import com.alsator.blockentity.PowerConnectorBE;
import com.alsator.client.ModPartialModels;
import com.alsator.contactor.ContactorFrame;
import com.alsator.contactor.ContactorGeometry;
import com.alsator.contactor.ContactorLogic;
import com.alsator.contactor.ContactorMotion;
import com.alsator.contactor.ContactorStuds;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.engine_room.flywheel.lib.model.baked.PartialModel;

import java.util.List;

import net.createmod.catnip.render.CachedBuffers;
import net.createmod.catnip.render.SuperByteBuffer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.joml.Matrix4f;

/**
 * Renders the contactor's moving parts: the two side carriers, the slider and the tilting evener,
 * the three bridges, the flags, the two pilot lamps, the rings on studs holding a cable and the arc
 * glow over each pole. Sparks (and chute smoke under heavier loads) are thrown where contacts break,
 * and the cables hanging off the studs are drawn through the shared wire renderer.
 */
@OnlyIn(Dist.CLIENT)
public class ContactorRenderer implements BlockEntityRenderer<ContactorBE> {

    /**
     * Converts model pixels to block units: 16 pixels span one block, so an offset of 8 becomes
     * 0.5.
     */
    private static final float PX = 1 / 16f;
    private static final int PILOT_LIT = 0xFFFF4A33;
    private static final int PILOT_DARK = 0xFF4E2724;
    private static final int PILOT_STRIKE = 0xFFFFC9B8;

    public ContactorRenderer(BlockEntityRendererProvider.Context context) {}

    @Override
    public void render(ContactorBE be, float partialTick, PoseStack pose, MultiBufferSource bufferSource,
                       int light, int overlay) {
        BlockState state = be.getBlockState();
        Level level = be.getLevel();
        // Skips rendering when the state no longer holds a contactor, or when the block entity has
        // no level, because the coil lookup and particles below both need one.
        if (!(state.getBlock() instanceof ContactorBlock) || level == null) return;

        Direction facing = state.getValue(ContactorBlock.FACING);
        int spin = ContactorBlock.spin(state);
        boolean nc = state.getValue(ContactorBlock.NORMALLY_CLOSED);

        // Runs before the pose is pushed and oriented, so cables use the untouched block-space
        // matrix; `ContactorStuds.anchor` already applies facing and spin to each anchor.
        drawStudWires(be, facing, spin, pose, bufferSource, light);

        ContactorMotion.Unit motion = be.motion();
        // Steps the motion on wall-clock nanoseconds, so it advances once per frame drawn rather
        // than per game tick. The result is a bitmask with one bit per pole that broke contact
        // during this step; zero means nothing broke.
        int broken = motion.advance(System.nanoTime(),
                state.getValue(ContactorBlock.LEFT),
                state.getValue(ContactorBlock.RIGHT),
                ContactorBlock.coil(level, be.getBlockPos(), state, 0),
                ContactorBlock.coil(level, be.getBlockPos(), state, 1),
                nc, be.loads());
        if (broken != 0) throwSparks(level, be.getBlockPos(), facing, spin, nc, broken, motion);

        // Every part below is placed in the panel frame that `orient` sets up, and the matching
        // `popPose` at the end keeps the caller's stack balanced.
        pose.pushPose();
        ContactorRenderer.orient(pose, facing, spin);

        VertexConsumer solid = bufferSource.getBuffer(RenderType.solid());
        VertexConsumer cutout = bufferSource.getBuffer(RenderType.cutout());

        // carriers: one per side, each following its own side's drive
        moved(ContactorRenderer.part(ModPartialModels.CONTACTOR_CARRIER, state), 0, -motion.left().drive(), 0).light(light).renderInto(pose, solid);
        // The right carrier sits 7 pixels over from the left one. Drive is negated, so a positive
        // drive moves both carriers toward negative z in the panel frame.
        moved(ContactorRenderer.part(ModPartialModels.CONTACTOR_CARRIER, state), 7, -motion.right().drive(), 0).light(light).renderInto(pose, solid);

        double drive = motion.meanDrive();

        // slider: follows the mean drive of both sides
        moved(ContactorRenderer.part(ModPartialModels.CONTACTOR_SLIDER, state), 0, -drive, 0).light(light).renderInto(pose, solid);

        // evener: follows the mean drive and tilts by the unit's tilt
        turnedAboutView(moved(ContactorRenderer.part(ModPartialModels.CONTACTOR_EVENER, state), 0, -drive, 0),
                8.0, 8.25, 4.46, (float) motion.tilt())
                .light(light).renderInto(pose, solid);

        for (int pole = 0; pole < 3; pole++) {
            // The middle pole has its own bridge model. The normally-closed flag picks between the
            // two bridge sets.
            PartialModel partial = pole == 1
                    ? (nc ? ModPartialModels.CONTACTOR_BRIDGE_NC_MIDDLE
                          : ModPartialModels.CONTACTOR_BRIDGE_NO_MIDDLE)
                    : (nc ? ModPartialModels.CONTACTOR_BRIDGE_NC
                          : ModPartialModels.CONTACTOR_BRIDGE_NO);
            SuperByteBuffer bridge = ContactorRenderer.part(partial, state);
            // Each bridge is shifted sideways to its pole and drops along z by that pole's own
            // `bridgeDrop`, separate from the carriers' drive.
            moved(bridge, ContactorRenderer.poleOffset(pole), -motion.bridgeDrop(pole), 0)
                    .light(light).renderInto(pose, solid);
        }

        for (int pole = 0; pole < 3; pole++) {
            SuperByteBuffer flag = moved(ContactorRenderer.part(ModPartialModels.CONTACTOR_FLAG, state),
                    ContactorRenderer.poleOffset(pole), 0, 0);
            // The pivot uses pole zero's x because the rotation applies to the model in its own
            // frame, before the pole shift from `moved`. Each flag therefore turns about its own
            // pole.
            flippedAboutLongAxis(flag, ContactorGeometry.POLE_X[0], 12.7, 5.28, (float) motion.flagTurn(pole))
                    .light(light).renderInto(pose, cutout);
        }

        for (int side = 0; side < 2; side++) {
            double lit = motion.pilot(side);
            SuperByteBuffer lamp = moved(ContactorRenderer.part(ModPartialModels.CONTACTOR_PILOT, state),
                    side == 0 ? 0 : 12.799999999999999, 0, 0);
            // Lamps at or below 0.02 are drawn dark under world light. Brighter lamps are blended
            // toward the lit colour and drawn at a fixed light value instead of the world light.
            if (lit <= 0.02) {
                lamp.color(PILOT_DARK).light(light).renderInto(pose, solid);
            } else {
                int color = ContactorRenderer.mixArgb(PILOT_DARK, PILOT_LIT, (float) Math.min(1, lit));
                // Values above 1 add a further blend toward the strike colour over the next 0.35.
                // For example, lit 1.175 gives t = 0.5, and from 1.35 upward `mixArgb` clamps to
                // the full strike colour.
                if (lit > 1) color = ContactorRenderer.mixArgb(color, PILOT_STRIKE, (float) ((lit - 1) / 0.35));
                lamp.color(color).light(0xF000F0).renderInto(pose, solid);
            }
        }

        // the terminal rings over every stud that holds a cable
        for (int stud = 0; stud < 6; stud++) {
            // A ring is drawn only on studs that hold at least one cable.
            if (be.studLinks(stud).isEmpty()) continue;
            // Studs that `isLine` reports keep the base position; every other stud's ring is moved
            // 12.9 pixels toward negative z.
            double yShift = ContactorLogic.isLine(stud) ? 0 : -12.899999999999999;
            moved(ContactorRenderer.part(ModPartialModels.CONTACTOR_RING, state),
                    ContactorRenderer.poleOffset(ContactorLogic.poleOf(stud)), yShift, 0)
                    .light(light).renderInto(pose, solid);
        }

        // Arc glow uses the translucent buffer so that its per-part alpha blends over the parts
        // behind it.
        VertexConsumer additive = bufferSource.getBuffer(RenderType.translucent());
        for (int pole = 0; pole < 3; pole++) {
            double glow = motion.arcGlow(pole);
            if (glow <= 0) continue;
            double arcYShift = nc ? -0.9499999999999996 : 0;
            // Maps glow to an 8-bit alpha: glow 0.5 gives round(127.5) = 128. The clamp holds glow
            // above 1 at 255.
            int alpha = Mth.clamp((int) Math.round(255 * glow), 0, 255);
            // Each arc is drawn white, with only its alpha varying, and rises along z by
            // `arcRise`, starting lower when the contactor is normally closed.
            moved(ContactorRenderer.part(ModPartialModels.CONTACTOR_ARC, state),
                    ContactorRenderer.poleOffset(pole), arcYShift + motion.arcRise(pole), 0)
                    .color((alpha << 24) | 0xFFFFFF)
                    .light(0xF000F0)
                    .renderInto(pose, additive);
        }

        pose.popPose();
    }

    /**
     * Fetches the baked buffer for a partial model, tied to this block state.
     */
    private static SuperByteBuffer part(PartialModel partial, BlockState state) {
        return CachedBuffers.partial(partial, state);
    }

    /** Offset of pole {@code pole} from pole zero, in pixels. */
    private static double poleOffset(int pole) {
        // Pole zero therefore always gets 0, and the other poles get their distance from it along
        // the panel's x.
        return ContactorGeometry.POLE_X[pole] - ContactorGeometry.POLE_X[0];
    }

    // pixel offsets: x is mirrored, the second offset moves along z and the third along y
    private static SuperByteBuffer moved(SuperByteBuffer buffer, double plotX, double plotZ, double drop) {
        // Arguments map as x (negated), then z, then y. For example, `moved(b, 7, -2, 0)`
        // translates by (-7/16, 0, -2/16) blocks.
        return buffer.translate((float) (-plotX * PX), (float) (drop * PX), (float) (plotZ * PX));
    }

    /**
     * Turn a part by the given degrees about a vertical axis through the pivot, the pivot taken in
     * the same mirrored frame as {@link #moved}.
     */
    private static SuperByteBuffer turnedAboutView(SuperByteBuffer buffer, double px, double pz, double py,
                                                   float degrees) {
        // Mirrors the pivot across the block width to match the negated x in `moved`. With px = 8
        // the pivot lands at 0.5, the centre.
        float pivotX = (float) ((16.0 - px) * PX);
        float pivotY = (float) (py * PX);
        float pivotZ = (float) (pz * PX);
        // Moving to the pivot, rotating, then moving back turns the part about the pivot rather
        // than about the model origin.
        return buffer.translate(pivotX, pivotY, pivotZ)
                .rotate((float) Math.toRadians(degrees), Direction.UP)
                .translate(-pivotX, -pivotY, -pivotZ);
    }

    /**
     * Turn a part by the given degrees about the east axis through the pivot, the pivot taken in the
     * same mirrored frame as {@link #moved}.
     */
    private static SuperByteBuffer flippedAboutLongAxis(SuperByteBuffer buffer, double px, double pz, double py,
                                                        float degrees) {
        float pivotX = (float) ((16.0 - px) * PX);
        float pivotY = (float) (py * PX);
        float pivotZ = (float) (pz * PX);
        // Same pivot pattern as `turnedAboutView`, but the rotation runs about the east axis, so
        // the flag swings in the panel's y–z plane.
        return buffer.translate(pivotX, pivotY, pivotZ)
                .rotate((float) Math.toRadians(degrees), Direction.EAST)
                .translate(-pivotX, -pivotY, -pivotZ);
    }

    /** Turn the local panel frame (facing + spin) into the world. */
    private static void orient(PoseStack pose, Direction facing, int spin) {
        // Rotations happen about the block centre: first the yaw from the facing, then its pitch,
        // then the spin about the resulting vertical axis. Reordering these calls would misplace
        // every part.
        float[] euler = MountedPart.rotationDegrees(facing);
        pose.translate(0.5, 0.5, 0.5);
        if (euler[0] != 0) pose.mulPose(Axis.YP.rotationDegrees(euler[0]));
        if (euler[1] != 0) pose.mulPose(Axis.XP.rotationDegrees(euler[1]));
        if (spin != 0) pose.mulPose(Axis.YP.rotationDegrees(MountedPart.spinDegrees(spin)));
        pose.translate(-0.5, -0.5, -0.5);
    }

    /**
     * Sparks at each pole whose contacts broke, their count and speed set by the broken load, plus
     * smoke from the chute when the load calls for it.
     */
    private static void throwSparks(Level level, BlockPos pos, Direction facing, int spin, boolean nc,
                                    int brokenMask, ContactorMotion.Unit motion) {
        double gapY = ContactorGeometry.gapY(nc);
        for (int pole = 0; pole < 3; pole++) {
            // Bit n of the mask marks pole n, so a mask of 5 throws sparks at poles 0 and 2 only.
            if ((brokenMask & (1 << pole)) == 0) continue;
            // The broken load is rounded to a whole current. That current sets both the spark
            // count and the spark speed.
            int current = (int) Math.round(motion.brokeLoad(pole));
            int count = ContactorLogic.sparksPerPole(current);
            double throwStrength = ContactorLogic.sparkSpeed(current);
            // Converts the panel point at this pole's x, the contact gap height and depth 2.7 into
            // offsets within the block for this facing and spin.
            double[] world = ContactorFrame.toBlock(facing, spin, ContactorGeometry.POLE_X[pole], gapY, 2.7);
            for (int i = 0; i < count; i++) {
                // The x and z velocities lie in ±throwStrength. For y, `(r - 0.2) * 2` covers -0.4
                // to 1.6 times throwStrength, which biases sparks upward in world space.
                level.addParticle(ParticleTypes.ELECTRIC_SPARK,
                        pos.getX() + world[0],
                        pos.getY() + world[1],
                        pos.getZ() + world[2],
                        (level.random.nextDouble() - 0.5) * throwStrength * 2,
                        (level.random.nextDouble() - 0.2) * throwStrength * 2,
                        (level.random.nextDouble() - 0.5) * throwStrength * 2);
            }
            // smoke drifts out of the chute along the block's top direction
            int puffs = ContactorLogic.chutePuffs(current);
            if (puffs > 0) {
                double[] top = ContactorFrame.toBlock(facing, spin, ContactorGeometry.POLE_X[pole], 13.45, 5.1);
                // Smoke drifts along the panel's top direction at 0.02 per tick, and the particle
                // call adds 0.01 more in world y.
                Vec3 up = Vec3.atLowerCornerOf(ContactorFrame.topOf(facing, spin).getNormal()).scale(0.02);
                for (int i = 0; i < puffs; i++) {
                    level.addParticle(ParticleTypes.SMOKE,
                            pos.getX() + top[0], pos.getY() + top[1], pos.getZ() + top[2],
                            up.x, up.y + 0.01, up.z);
                }
            }
        }
    }

    @Override
    public boolean shouldRenderOffScreen(ContactorBE be) {
        // The cables can reach far from the block, so it keeps rendering even when its own cube is
        // off screen.
        return true;
    }

    /** Cables are drawn by this block, so its bounds cover every linked peer. */
    @Override
    public AABB getRenderBoundingBox(ContactorBE be) {
        // With no wires the box is just the block's own cube. Otherwise it is grown to include
        // every linked peer position across all six studs.
        if (be.wiresOnStuds() <= 0) return new AABB(be.getBlockPos());
        PowerConnectorRenderer.WireBounds bounds = new PowerConnectorRenderer.WireBounds(be.getBlockPos());
        for (int stud = 0; stud < 6; stud++) {
            for (ContactorBE.StudLink link : be.studLinks(stud)) {
                bounds.include(link.to());
            }
        }
        return bounds.build();
    }

    /** View distance reaches past the wire range, capped by the configuration. */
    public int getViewDistance() {
        // Adds 64 to the configured wire range so cables stay visible out to their full reach. The
        // configuration caps the sum.
        return ModConfiguration.cappedViewDistance(64 + PowerConnectorBE.wireRange());
    }

    /**
     * Each wire runs from its stud anchor to the peer's attach point, through the shared
     * {@link PowerConnectorRenderer#drawCable}.
     */
    private static void drawStudWires(ContactorBE be, Direction facing, int spin, PoseStack pose,
                                      MultiBufferSource bufferSource, int light) {
        if (be.wiresOnStuds() <= 0 || be.getLevel() == null) return;

        VertexConsumer lines = PowerConnectorRenderer.wireBuffer(bufferSource);
        // Captures the matrix before `orient` runs, so cable coordinates are block-relative, not
        // panel-relative.
        Matrix4f matrix = pose.last().pose();
        BlockPos from = be.getBlockPos();

        for (int stud = 0; stud < 6; stud++) {
            List<ContactorBE.StudLink> links = be.studLinks(stud);
            if (links.isEmpty()) continue;
            Vec3 anchor = ContactorStuds.anchor(facing, spin, stud);
            for (ContactorBE.StudLink link : links) {
                // The attach point is relative to the peer block, so it is added to the peer's
                // offset from this block below.
                Vec3 glyph = PowerConnectorRenderer.attachPoint(be.getLevel(), link.to(), from);
                // the near end is this block's anchor; the far end is the peer's attach point
                // expressed relative to this block
                PowerConnectorRenderer.drawCable(lines, matrix, be.getLevel(), from, link.to(),
                        (float) anchor.x, (float) anchor.y, (float) anchor.z,
                        (float) (link.to().getX() - from.getX() + glyph.x),
                        (float) (link.to().getY() - from.getY() + glyph.y),
                        (float) (link.to().getZ() - from.getZ() + glyph.z),
                        light, link.tier());
            }
        }
    }

    private static int mixArgb(int from, int to, float t) {
        // Clamps t to [0, 1], so callers may pass values outside that range.
        float u = Mth.clamp(t, 0, 1);
        // Alpha uses an unsigned shift so that opaque colours, whose top bit is set, do not
        // sign-extend. Each channel is then lerped on its own, for example 0x00 to 0xFF at t = 0.5
        // gives 127.
        int alpha = Mth.lerpInt(u, (from >>> 24) & 0xFF, (to >>> 24) & 0xFF);
        int red = Mth.lerpInt(u, (from >> 16) & 0xFF, (to >> 16) & 0xFF);
        int green = Mth.lerpInt(u, (from >> 8) & 0xFF, (to >> 8) & 0xFF);
        int blue = Mth.lerpInt(u, from & 0xFF, to & 0xFF);
        return (alpha << 24) | (red << 16) | (green << 8) | blue;
    }
}

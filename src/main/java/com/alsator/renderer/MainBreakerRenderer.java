/*
 * Draws the main breaker's moving and lit parts each frame. render picks the normal or creative
 * model set and draws the stud wires in plain block space. It then pushes a pose turned to the
 * block's facing and draws the handle, strut, lamps, load bar or bypass sweep, selector and
 * padlock in that frame. The animation state lives on the block entity: throw progress, selector
 * lean, time since impact and impact direction. advanceThrow and advanceSelector are called from
 * here, so rendering also steps those animations. Pulses and sweeps are timed from
 * System.nanoTime, wrapped to one cycle. The render bounds and view distance grow to cover
 * wires that run to distant peers.
 */
package com.alsator.renderer;

import com.alsator.ModConfiguration;
import com.alsator.block.MainBreakerBlock;
import com.alsator.block.MountedPart;
import com.alsator.blockentity.MainBreakerBE;
import com.alsator.blockentity.PowerConnectorBE;
import com.alsator.client.ModPartialModels;
import com.alsator.power.FeRates;
import com.alsator.power.MainBreakerStuds;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.engine_room.flywheel.lib.model.baked.PartialModel;

import java.util.List;

import net.createmod.catnip.render.CachedBuffers;
import net.createmod.catnip.render.SuperByteBuffer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.joml.Matrix4f;

/**
 * Renders the main breaker's moving and lit parts: the handle and its strut, the pilot lamp and
 * O/I marks, the load bar, the metered/bypass selector, the padlock and the wires on its studs.
 */
@OnlyIn(Dist.CLIENT)
public class MainBreakerRenderer implements BlockEntityRenderer<MainBreakerBE> {

    /** The quad model is authored in sixteenths of a block, on a 16x16x16 cube. */
    private static final float PX = 1 / 16f;
    /** Handle hinge (x, z in sixteenths). */
    private static final float PIVOT_X = 8f, PIVOT_Z = 8f;
    /** Handle sweep from open to closed. */
    private static final float SWEEP_DEG = 90f;
    /** Distance of the drive crank-pin from the hinge, in sixteenths. */
    private static final float CRANK_R = 2.4f;
    /** Fixed end of the strut (x, z in sixteenths). */
    private static final float ANCHOR_X = 3.9f, ANCHOR_Z = 3.9f;
    /** Duration of a full handle throw, in seconds. */
    private static final float THROW_SECONDS = 0.30f;
    /** Share of the throw at each end during which the handle stays still. */
    private static final float DWELL = 0.20f;

    /** Handle ring after contact. */
    private static final float RING_AMPLITUDE = 0.055f;
    /**
     * Length of the handle's ring after contact; handleFraction adds no ring once this much time
     * has passed.
     */
    private static final float RING_SECONDS = 0.16f;
    /**
     * At 13 Hz over the 0.16 s window, the handle swings through about two cycles.
     */
    private static final float RING_HZ = 13f;
    /**
     * Window over which the pilot's strike flash fades, using decay's squared falloff.
     */
    private static final float FLASH_SECONDS = 0.30f;

    /** Pilot and mark colours (ARGB). */
    private static final int PILOT_OPEN   = 0xFF33403A, PILOT_CLOSED = 0xFF6BE39A;
    private static final int PILOT_STRIKE = 0xFFEFFFF4, MARK_DARK = 0xFF3A4046, MARK_LIT = 0xFFFFF3DA;
    private static final int PILOT_HOT    = 0xFFFFB347, PILOT_FAULT = 0xFFFF4433;
    /**
     * Shared by the fault pilot and the hot top bar segment; |sin(t·1.1·π)| peaks about every 0.91
     * s.
     */
    private static final float FAULT_PULSE_HZ = 1.1f;

    /** Load bar: dark off-state, then one lit colour per segment (green -> amber -> red). */
    private static final int BAR_DARK = 0xFF23302B;
    /**
     * Indexed by segment number, so it needs at least as many entries as the bar has models.
     */
    private static final int[] BAR_LIT = new int[]{0xFF4FD08C, 0xFF9BDD5A, 0xFFEFC24A, 0xFFFF5A3C};
    /** Sweep colour shown while the breaker is closed in passthrough. */
    private static final int BYPASS_LIT = 0xFF6BE4FF;
    /**
     * At 0.55 Hz, one pass of the chase takes about 1.8 s.
     */
    private static final float BYPASS_SWEEP_HZ = 0.55f;

    /** Selector pivot, in sixteenths, and its lean. */
    private static final float SELECT_X = 11.6f, SELECT_Z = 4.4f;
    /**
     * Height of the selector's pivot, in sixteenths.
     */
    private static final float SELECT_PIVOT_Y = 5.55f;
    /**
     * Lean in degrees at either end of the selector's travel.
     */
    private static final float SELECT_LEAN_DEG = 26f;
    /**
     * Time given to advanceSelector for a full swing.
     */
    private static final float SELECT_SECONDS = 0.18f;
    /** Selector tint for each mode. */
    private static final int SELECT_METERED = 0xFFF2E8D2, SELECT_BYPASS = 0xFF6BE4FF;

    /**
     * Groups one variant's models so the normal and creative breakers share all the drawing code.
     */
    private record Parts(PartialModel handle, PartialModel tube, PartialModel rod, PartialModel pilot,
                         PartialModel markO, PartialModel markI, PartialModel padlock,
                         PartialModel selector, PartialModel[] bar) {}

    /**
     * Model set for breakers whose block is not creative.
     */
    private static final Parts NORMAL = new Parts(
            ModPartialModels.MAIN_BREAKER_HANDLE, ModPartialModels.MAIN_BREAKER_STRUT_TUBE,
            ModPartialModels.MAIN_BREAKER_STRUT_ROD, ModPartialModels.MAIN_BREAKER_PILOT,
            ModPartialModels.MAIN_BREAKER_MARK_O, ModPartialModels.MAIN_BREAKER_MARK_I,
            ModPartialModels.MAIN_BREAKER_PADLOCK, ModPartialModels.MAIN_BREAKER_SELECTOR,
            ModPartialModels.MAIN_BREAKER_BAR);

    /**
     * Chosen in render when the block reports isCreative().
     */
    private static final Parts CREATIVE = new Parts(
            ModPartialModels.CREATIVE_MAIN_BREAKER_HANDLE, ModPartialModels.CREATIVE_MAIN_BREAKER_STRUT_TUBE,
            ModPartialModels.CREATIVE_MAIN_BREAKER_STRUT_ROD, ModPartialModels.CREATIVE_MAIN_BREAKER_PILOT,
            ModPartialModels.CREATIVE_MAIN_BREAKER_MARK_O, ModPartialModels.CREATIVE_MAIN_BREAKER_MARK_I,
            ModPartialModels.CREATIVE_MAIN_BREAKER_PADLOCK,
            ModPartialModels.CREATIVE_MAIN_BREAKER_SELECTOR, ModPartialModels.CREATIVE_MAIN_BREAKER_BAR);

    /**
     * Holds no state; everything is read from the block entity on each call.
     */
    public MainBreakerRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(MainBreakerBE be, float partialTicks, PoseStack ps,
                       MultiBufferSource bufferSource, int light, int overlay) {
        BlockState state = be.getBlockState();
        // Draws nothing unless the state's block is a MainBreakerBlock; the pattern also binds
        // block for the creative check.
        if (!(state.getBlock() instanceof MainBreakerBlock block)) return;
        Parts parts = block.isCreative() ? CREATIVE : NORMAL;

        boolean closed = be.isClosed();
        boolean tripped = be.isTripped();

        // Stud wires are drawn in block space, before the facing rotation is applied.
        MainBreakerRenderer.drawStudWires(be, state, ps, bufferSource, light);

        // Handle angle from the throw progress, plus the ring after contact.
        float throwProgress = be.advanceThrow(be.throwTarget(), THROW_SECONDS);
        // For example, a raw progress of 0.5 maps to (0.5−0.2)/0.6 = 0.5, which smoothing leaves
        // at 0.5, so the handle is at 45°.
        float handleSweep = SWEEP_DEG * handleFraction(throwProgress, be);

        // Pushed here and popped at the end of render, so every part drawn in between uses the
        // facing frame.
        ps.pushPose();
        MainBreakerRenderer.orient(ps, state.getValue(MainBreakerBlock.FACING));

        // 1. Driven sub-assemblies that turn about the hinge: the handle and strut.
        MainBreakerRenderer.spunAbout(CachedBuffers.partial(parts.handle(), state), PIVOT_X, PIVOT_Z, handleSweep)
                .light(light).renderInto(ps, bufferSource.getBuffer(RenderType.solid()));
        // Gets the same sweep as the handle so the strut's pin stays on the handle.
        MainBreakerRenderer.drawStrut(ps, bufferSource, state, parts, light, handleSweep);

        // 2. Lamps: pilot and O/I marks. Rendered full-bright so the indicator states stay
        //    readable at night, and tinted per logical state.
        float impact = closed ? MainBreakerRenderer.decay(be.sinceImpact(), FLASH_SECONDS) * MainBreakerRenderer.onlyAfterClosing(be) : 0f;
        // impact is non-zero only when closed, within FLASH_SECONDS of the last impact, and only
        // if that impact was a close.
        MainBreakerRenderer.lamp(ps, bufferSource, state, parts.pilot(), MainBreakerRenderer.pilotColour(be, closed, impact));
        // I = circuit made, O = circuit open, and a tripped breaker lights neither.
        MainBreakerRenderer.lamp(ps, bufferSource, state, parts.markO(), (!closed && !tripped) ? MARK_LIT : MARK_DARK);
        MainBreakerRenderer.lamp(ps, bufferSource, state, parts.markI(), closed ? MARK_LIT : MARK_DARK);

        // 3. Load bar, or the bypass sweep while closed in passthrough.
        MainBreakerRenderer.drawLoadBar(ps, bufferSource, state, parts, be);

        // 4. Metered/Bypass selector, in the same facing frame as the parts above.
        MainBreakerRenderer.drawSelector(ps, bufferSource, state, parts, be, light);

        // 5. Padlock while locked.
        if (state.getValue(MainBreakerBlock.LOCKED)) {
            // Uses world light, unlike the full-bright lamps.
            CachedBuffers.partial(parts.padlock(), state).light(light)
                    .renderInto(ps, bufferSource.getBuffer(RenderType.solid()));
        }

        ps.popPose();
    }

    /// Load bar lit in proportion to the current load; the top segment pulses while the
    /// breaker is hot.
    private static void drawLoadBar(PoseStack ps, MultiBufferSource bufferSource, BlockState state,
                                    Parts parts, MainBreakerBE be) {
        var bar = parts.bar();
        // A closed breaker in passthrough shows the sweep in place of the load reading.
        if (be.isClosed() && be.isPassthrough()) {
            MainBreakerRenderer.drawBypassSweep(ps, bufferSource, state, bar);
            return;
        }
        // position counts lit segments. For example, a load of 0.6 on four segments gives 2.4:
        // segments 0 and 1 fully lit, segment 2 at 40%, segment 3 dark.
        float position = MainBreakerRenderer.loadFraction(be) * bar.length;
        float heat = be.thermalHeat();
        for (int i = 0; i < bar.length; i++) {
            float lit = Mth.clamp(position - i, 0f, 1f);
            int colour = lit <= 0f ? BAR_DARK : MainBreakerRenderer.mixArgb(BAR_DARK, BAR_LIT[i], lit);
            // While there is any heat, the top segment ignores the load and mixes between the last
            // two BAR_LIT colours, which needs at least two segments.
            if (heat > 0f && i == bar.length - 1) {
                // A hot breaker lights the top segment and pulses it.
                float pulse = 0.5f + 0.5f * Math.abs(Mth.sin((float) ((System.nanoTime() / 1e9 * FAULT_PULSE_HZ) % 1.0) * (float) Math.PI));
                // For example, heat 0.5 at the pulse peak gives min(1, 0.5 + 0.35) = 0.85 of the
                // way to red.
                colour = MainBreakerRenderer.mixArgb(BAR_LIT[bar.length - 2], BAR_LIT[bar.length - 1], Math.min(1f, heat + pulse * 0.35f));
            }
            MainBreakerRenderer.lamp(ps, bufferSource, state, bar[i], colour);
        }
    }

    /// A soft chase across the segments while the breaker bypasses metering.
    private static void drawBypassSweep(PoseStack ps, MultiBufferSource bufferSource, BlockState state,
                                        PartialModel[] bar) {
        // Time is scaled to sweep cycles and then wrapped to a single cycle.
        float phase = (float) ((System.nanoTime() / 1e9 * BYPASS_SWEEP_HZ) % 1.0);
        for (int i = 0; i < bar.length; i++) {
            // Over one cycle, the chase centre runs from −0.5 to length+0.5. With four segments
            // and phase 0.5 the centre is 2.0: segment 2 is fully lit, segments 1 and 3 sit at
            // 0.45, and segment 0 sits at the 0.18 floor.
            float distance = Math.abs(i - (phase % 1f * (bar.length + 1f) - 0.5f));
            // The 0.18 floor keeps every segment faintly lit.
            float lit = Math.max(0.18f, 1f - distance * 0.55f);
            MainBreakerRenderer.lamp(ps, bufferSource, state, bar[i], MainBreakerRenderer.mixArgb(BAR_DARK, BYPASS_LIT, lit));
        }
    }

    /// Two-position selector: it leans over while passthrough is set, and is tinted by mode.
    private static void drawSelector(PoseStack ps, MultiBufferSource bufferSource, BlockState state,
                                     Parts parts, MainBreakerBE be, int light) {
        boolean bypass = state.getValue(MainBreakerBlock.PASSTHROUGH);
        // The target is +1 for bypass and −1 for metered, and the returned value is scaled by
        // SELECT_LEAN_DEG, so ±1 gives a 26° lean either way.
        float angle = be.advanceSelector(bypass ? 1f : -1f, SELECT_SECONDS) * SELECT_LEAN_DEG;
        // Translating to the pivot, rotating, then translating back turns the selector about
        // (SELECT_X, SELECT_PIVOT_Y, SELECT_Z) rather than the model origin.
        CachedBuffers.partial(parts.selector(), state)
                .translate(SELECT_X * PX, SELECT_PIVOT_Y * PX, SELECT_Z * PX)
                .rotate((float) Math.toRadians(angle), Direction.SOUTH)
                .translate(-SELECT_X * PX, -SELECT_PIVOT_Y * PX, -SELECT_Z * PX)
                .color(bypass ? SELECT_BYPASS : SELECT_METERED)
                .light(light)
                .renderInto(ps, bufferSource.getBuffer(RenderType.solid()));
    }

    /** Current draw as a fraction of the breaker's rating; zero while open or looped. */
    private static float loadFraction(MainBreakerBE be) {
        if (!be.isClosed() || be.isLooped()) return 0f;
        // A creative breaker has no fixed rating, so the input and output stud rates are combined
        // with FeRates.plus.
        int rating = be.isCreative() ? FeRates.plus(be.studRate(MainBreakerStuds.Stud.INPUT.index()), be.studRate(MainBreakerStuds.Stud.OUTPUT.index())) : be.ratingFePerTick();
        // A rating of zero or less shows an empty bar instead of dividing by it.
        if (rating <= 0) return 0f;
        // For example, 600 FE/t on a rating of 1000 gives 0.6; anything over the rating clamps to
        // a full bar.
        return Mth.clamp((float) be.getRateFePerTick() / rating, 0f, 1f);
    }

    /**
     * Pulses red while tripped or looped. Otherwise dark when open, and when closed warms with
     * heat and flashes on contact.
     */
    private static int pilotColour(MainBreakerBE be, boolean closed, float impact) {
        if (be.isTripped() || be.isLooped()) {
            float pulse = 0.55f + 0.45f * Math.abs(Mth.sin((float) ((System.nanoTime() / 1e9 * FAULT_PULSE_HZ) % 1.0) * (float) Math.PI));
            // The pulse runs from 0.55 to 1, so the fault red never fades fully back to the open
            // colour.
            return MainBreakerRenderer.mixArgb(PILOT_OPEN, PILOT_FAULT, pulse);
        }
        if (!closed) return PILOT_OPEN;
        // Heat first warms the closed green toward amber, then impact mixes that toward the strike
        // white.
        return MainBreakerRenderer.mixArgb(MainBreakerRenderer.mixArgb(PILOT_CLOSED, PILOT_HOT, be.thermalHeat()), PILOT_STRIKE, impact);
    }

    /// Draws every non-empty input/output stud bundle from its owned stud to the actual peer connection endpoint.
    private static void drawStudWires(MainBreakerBE be, BlockState state, PoseStack ps,
                                      MultiBufferSource bufferSource, int light) {
        // Nothing to draw with no wires or no level; the level is also needed to find each peer's
        // attach point.
        if (be.wiresOnStuds() <= 0 || be.getLevel() == null) return;
        Direction facing = state.getValue(MainBreakerBlock.FACING);
        VertexConsumer consumer = PowerConnectorRenderer.wireBuffer(bufferSource);
        Matrix4f pose = ps.last().pose();
        BlockPos pos = be.getBlockPos();
        for (MainBreakerStuds.Stud stud : MainBreakerStuds.Stud.values()) {
            List<MainBreakerBE.StudLink> links = be.studLinks(stud.index());
            if (links.isEmpty()) continue;
            // Stud anchor in block coordinates for this facing; the pose here has not been through
            // orient.
            Vec3 anchor = MainBreakerStuds.anchor(facing, stud);
            for (MainBreakerBE.StudLink link : links) {
                // The far end is relative to this block: the peer's offset plus its attach point
                // within its own block.
                Vec3 end = PowerConnectorRenderer.attachPoint(be.getLevel(), link.to(), pos);
                PowerConnectorRenderer.drawCable(consumer, pose, be.getLevel(), pos, link.to(),
                        (float) anchor.x, (float) anchor.y, (float) anchor.z,
                        (float) (link.to().getX() - pos.getX() + end.x),
                        (float) (link.to().getY() - pos.getY() + end.y),
                        (float) (link.to().getZ() - pos.getZ() + end.z),
                        light, link.tier());
            }
        }
    }

    /** The linkage: a tube from the fixed anchor pointing at the crank-pin, and a rod from the
     *  pin pointing back along the same line. */
    private static void drawStrut(PoseStack ps, MultiBufferSource bufferSource, BlockState state,
                                  Parts parts, int light, float sweepDeg) {
        float theta = sweepDeg * Mth.DEG_TO_RAD;
        // The pin sits on a circle of radius CRANK_R about the hinge. At 0° it is at (10.4, 8) and
        // the tube yaw is atan2(4.1, 6.5) ≈ 32°; at 90° it is at (8, 10.4) and the yaw is ≈ 58°.
        float pinX = PIVOT_X + CRANK_R * Mth.cos(theta), pinZ = PIVOT_Z + CRANK_R * Mth.sin(theta);
        float tubeYaw = (float) Math.toDegrees(Math.atan2(pinZ - ANCHOR_Z, pinX - ANCHOR_X));

        // Tube and rod lie on the same anchor–pin line, so the strut looks like one telescoping
        // link as the handle turns.
        MainBreakerRenderer.placeYawed(CachedBuffers.partial(parts.tube(), state), ANCHOR_X, ANCHOR_Z, tubeYaw)
                .light(light).renderInto(ps, bufferSource.getBuffer(RenderType.solid()));
        // The rod sits on the pin and faces back toward the anchor.
        MainBreakerRenderer.placeYawed(CachedBuffers.partial(parts.rod(), state), pinX, pinZ, tubeYaw + 180f)
                .light(light).renderInto(ps, bufferSource.getBuffer(RenderType.solid()));
    }

    /** Full-bright, tinted: the indicator states are information, not shading. */
    private static void lamp(PoseStack ps, MultiBufferSource bufferSource, BlockState state, PartialModel model, int argb) {
        // Full-bright light so lamp colours read the same at any world light.
        CachedBuffers.partial(model, state)
                .color(argb).light(LightTexture.FULL_BRIGHT)
                .renderInto(ps, bufferSource.getBuffer(RenderType.solid()));
    }

    /** A unit rotation about a model point given in sixteenths, i.e. rotate about (x, z). */
    private static SuperByteBuffer spunAbout(SuperByteBuffer sbb, float x, float z, float deg) {
        // Negated so that a positive angle turns clockwise about +Y.
        return sbb.translate(x * PX, 0, z * PX)
                .rotate((float) Math.toRadians(-deg), Direction.UP)
                .translate(-x * PX, 0, -z * PX);
    }

    /** A unit yaw about a model point given in sixteenths. */
    private static SuperByteBuffer placeYawed(SuperByteBuffer sbb, float x, float z, float deg) {
        // Unlike spunAbout, this does not translate back, so the model's origin lands on (x, z)
        // and is yawed there.
        return sbb.translate(x * PX, 0, z * PX)
                .rotate((float) Math.toRadians(-deg), Direction.UP);
    }

    /** Smoothed travel between the dwells at each end, plus the ring after contact. */
    private static float handleFraction(float travel, MainBreakerBE be) {
        // The dwell holds the handle still: travel up to 0.2 gives 0, travel from 0.8 gives 1, and
        // the middle 0.6 is stretched to 0–1.
        float progress = Mth.clamp((travel - DWELL) / (1f - 2f * DWELL), 0f, 1f);
        // Smootherstep 6t⁵−15t⁴+10t³ starts and stops with no speed or acceleration; for example,
        // t = 0.25 gives about 0.10.
        float finalPosition = progress * progress * progress * (progress * (progress * 6f - 15f) + 10f);
        float sinceImpact = be.sinceImpact();
        // Returns the smoothed position with no ring once the ring window has passed or when no
        // impact direction is set.
        if (sinceImpact >= RING_SECONDS || be.impactDirection() == 0) return finalPosition;
        // The ring decays with the squared falloff, and its sign follows impactDirection, so the
        // handle bounces away from the end it just hit.
        return finalPosition + RING_AMPLITUDE * MainBreakerRenderer.decay(sinceImpact, RING_SECONDS)
                * Mth.sin(sinceImpact * RING_HZ * (float) (2 * Math.PI)) * be.impactDirection();
    }

    /** Squared falloff over the window; zero outside it. */
    private static float decay(float sinceImpact, float window) {
        // For example, 0.08 s into a 0.16 s window leaves 0.5, squared to 0.25; the bounds give
        // exactly 0 at both ends.
        if (sinceImpact <= 0f || sinceImpact >= window) return 0f;
        float remaining = 1f - sinceImpact / window;
        return remaining * remaining;
    }

    /** Only closing the breaker counts as a strike. */
    private static float onlyAfterClosing(MainBreakerBE be) {
        return be.impactDirection() > 0 ? 1f : 0f;
    }

    /** Linear RGB mix; the result is always opaque. */
    private static int mixArgb(int base, int overlay, float amount) {
        // At zero or less the base comes back unchanged, alpha included; otherwise alpha is forced
        // to 0xFF.
        if (amount <= 0f) return base;
        if (amount >= 1f) amount = 1f;
        // Each channel is interpolated on its own; for example, 0x00 toward 0xFF at 0.5 gives
        // about 0x7F.
        int red = Mth.lerpInt(amount, base >> 16 & 0xFF, overlay >> 16 & 0xFF);
        int green = Mth.lerpInt(amount, base >> 8 & 0xFF, overlay >> 8 & 0xFF);
        int blue = Mth.lerpInt(amount, base & 0xFF, overlay & 0xFF);
        return 0xFF000000 | red << 16 | green << 8 | blue;
    }

    /** Turns the pose to the facing using {@link MountedPart}'s rotation table. */
    private static void orient(PoseStack ps, Direction facing) {
        // turn[0] is a yaw about Y and turn[1] a pitch about X, both applied about the block
        // centre.
        float[] turn = MountedPart.rotationDegrees(facing);
        ps.translate(0.5, 0.5, 0.5);
        if (turn[0] != 0) ps.mulPose(Axis.YP.rotationDegrees(turn[0]));
        if (turn[1] != 0) ps.mulPose(Axis.XP.rotationDegrees(turn[1]));
        ps.translate(-0.5, -0.5, -0.5);
    }

    @Override
    public AABB getRenderBoundingBox(MainBreakerBE be) {
        int wires = be.wiresOnStuds();
        // With no wires, the bounds are just this block.
        if (wires <= 0) return new AABB(be.getBlockPos());
        PowerConnectorRenderer.WireBounds bounds = new PowerConnectorRenderer.WireBounds(be.getBlockPos());
        // Every linked peer is added so the box spans the full length of each cable.
        for (MainBreakerStuds.Stud stud : MainBreakerStuds.Stud.values())
            for (MainBreakerBE.StudLink link : be.studLinks(stud.index())) bounds.include(link.to());
        return bounds.build();
    }

    @Override
    public boolean shouldRenderOffScreen(MainBreakerBE be) {
        // Kept on so cables still draw when the breaker block itself is out of view.
        return true;
    }

    @Override
    public int getViewDistance() {
        // View distance grows by the wire range so long wires don't vanish early, then is capped
        // by the configuration.
        return ModConfiguration.cappedViewDistance(64 + PowerConnectorBE.wireRange());
    }
}

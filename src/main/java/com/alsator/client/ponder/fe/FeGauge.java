/*
 * The instruction from bar samples the share function every tick into share and prevShare and
 * advances the grow counter. Bar draws from those fields as translucent flat boxes. Render
 * interpolates both values by partial tick, so state only flows from step into the Bar's fields.
 */
package com.alsator.client.ponder.fe;

import com.alsator.client.ponder.Ease;
import com.alsator.client.ponder.KitInstruction;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.function.IntToDoubleFunction;

import net.createmod.catnip.outliner.Outline;
import net.createmod.catnip.render.SuperRenderTypeBuffer;
import net.createmod.ponder.foundation.PonderScene;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * A flat bar in the scene: a track that grows in from {@code from} to
 * {@code to}, filled green up to the current share, and painted over in the
 * over colour while the share is above one.
 */
public final class FeGauge {

    private FeGauge() {}

    static final int TRACK = 0x3A4550;
    static final int OVER = 0xFFB84A;

    static final class Bar extends Outline
    {
        /**
         * across is the bar's sideways direction; slab widens each box by 0.07 along it on both
         * sides.
         */
        Vec3 from = Vec3.ZERO, to = Vec3.ZERO, across = new Vec3(0, 0, 1);
        double share, prevShare;
        /** 0 to 1 over the first ticks: how far the track has grown in. */
        float grow, prevGrow;

        @Override
        public void render(PoseStack ms, SuperRenderTypeBuffer buffer, Vec3 camera, float pt)
        {
            float pw = params.getLineWidth() <= 0 ? 0 : params.getLineWidth() / 0.03125f;
            if (pw <= 0.01f) return;

            // The eased grow fraction places the track's end phi of the way from from to to.
            float phi = (float) Ease.OUT_CUBIC.clamped(Mth.lerp(pt, prevGrow, grow));
            double fill = Mth.lerp(pt, prevShare, share);
            VertexConsumer again = FeBoxes.translucent(buffer);
            PoseStack.Pose last = ms.last();

            // Track, then the fill on top, then the over-unity overlay across the whole track.
            Vec3 whole = to.subtract(from), seam = from.add(whole.scale(phi));
            slab(last, again, from, seam, FeBoxes.rgba(TRACK, 0.55f * pw));
            // Fill is capped at the full track and scaled by phi, so it never outruns the growing
            // track; share 0.5 with phi 1 fills half.
            double filled = Math.min(1, fill) * phi;
            slab(last, again, from, from.add(whole.scale(filled)),
                FeBoxes.rgba(FeFlow.GREEN, 0.9f * pw));
            // Above one, the overlay covers the whole grown track and is drawn last, over the
            // fill.
            if (fill > 1)
                slab(last, again, from, seam, FeBoxes.rgba(OVER, 0.9f * pw));
        }

        private void slab(PoseStack.Pose last, VertexConsumer again, Vec3 a, Vec3 b, Vector4f c)
        {
            // Zero-length segments, such as the fill at share 0, draw nothing.
            if (a.distanceToSqr(b) < 1e-6) return;
            Vec3 side = across.scale(0.07);
            // Corners are component-wise min and max, so the box is axis-aligned. Its bottom is
            // a.y whatever b is, and the slab is 0.025 thick.
            FeBoxes.box(this, last, again,
                new Vector3f((float)Math.min(a.x - side.x, b.x - side.x), (float)a.y,
                    (float)Math.min(a.z - side.z, b.z - side.z)),
                new Vector3f((float)Math.max(a.x + side.x, b.x + side.x), (float)a.y + 0.025f,
                    (float)Math.max(a.z + side.z, b.z + side.z)), c);
        }
    }

    public static KitInstruction bar(
        Object slot, Vec3 from, Vec3 to, Vec3 across, IntToDoubleFunction share, int tFirst, int tRegime)
    {
        return new KitInstruction(tFirst, tRegime) {
            private Bar bar;

            @Override protected void begin(PonderScene scene) {
                bar = new Bar();
                bar.from = from; bar.to = to; bar.across = across;
                // Seeding both values from the start tick keeps the first frame from sliding up
                // from zero.
                bar.share = bar.prevShare = share.applyAsDouble(start);
                scene.getOutliner().showOutline(slot, bar).lineWidth(0.03125f);
            }
            @Override protected void step(PonderScene scene, int tick, boolean ending) {
                if (bar == null) return;
                bar.prevShare = bar.share; bar.prevGrow = bar.grow;
                bar.share = share.applyAsDouble(tick);
                // Grows over 16 ticks: 1/16 on the first step, reaching 1 when tick - start is 15.
                bar.grow = Math.min(1, (tick - start + 1) / 16f);
                if (!ending) scene.getOutliner().keep(slot);
            }
        };
    }
}

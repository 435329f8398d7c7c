/*
 * Animates power wire spans in ponder scenes. grow draws a tube along a catenary from a point to a
 * far block's attachment, extending it over the instruction's length, and on the last tick writes
 * a link to the panel into the far block entity's saved data. sections fades groups of blocks in
 * and out whenever their per-tick predicates change.
 */
package com.alsator.client.ponder;

import com.alsator.CreateStats;
import com.alsator.client.ponder.fe.FePaths;
import com.alsator.power.WireTension;
import com.alsator.power.WireTier;
import com.alsator.renderer.PowerConnectorRenderer;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.IntPredicate;

import net.createmod.catnip.outliner.Outline;
import net.createmod.catnip.render.SuperRenderTypeBuffer;
import net.createmod.ponder.api.element.WorldSectionElement;
import net.createmod.ponder.api.level.PonderLevel;
import net.createmod.ponder.api.scene.Selection;
import net.createmod.ponder.foundation.PonderScene;
import net.createmod.ponder.foundation.element.WorldSectionElementImpl;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

public final class StudSpans {

    public static final int FADE = 15;

    private StudSpans() {}

    /**
     * Renders only a leading part of curve: grown and prevGrown run from 0 to 1, and once done is
     * set nothing more is drawn.
     */
    static final class Growing extends Outline {

        List<Vec3> curve = List.of();
        WireTier tier = WireTier.COPPER;
        float grown;
        float prevGrown;
        boolean done;
        int light;

        @Override
        public void render(PoseStack ms, SuperRenderTypeBuffer buffer, Vec3 camera, float pt) {
            if (done || curve.size() < 2) return;
            // Interpolates between the previous and current growth by partial tick and then eases
            // the result; values of 0.001 or less draw nothing.
            double g = Ease.OUT_CUBIC.clamped(Mth.lerp(pt, prevGrown, grown));
            if (g <= 1e-3) return;
            // Example with 5 points and g = 0.6: s = 2.4, so points 0 to 2 are kept and then a
            // point 40% of the way from point 2 to point 3 is added.
            double s = (curve.size() - 1) * g;
            int whole = (int) Math.floor(s);
            List<double[]> pts = new ArrayList<>();
            for (int i = 0; i <= whole && i < curve.size(); i++) {
                Vec3 value = curve.get(i);
                pts.add(new double[] {value.x, value.y, value.z});
            }
            if (whole < curve.size() - 1) {
                Vec3 end = curve.get(whole).lerp(curve.get(whole + 1), s - whole);
                pts.add(new double[] {end.x, end.y, end.z});
            }
            // A tube needs at least two points.
            if (pts.size() < 2) return;
            PowerConnectorRenderer.drawTube(
                    PowerConnectorRenderer.wireBuffer(buffer), ms.last().pose(), pts.toArray(new double[0][]),
                    light, tier.halfThickness() * 1.15, tier.strandA());
        }
    }

    public static KitInstruction grow(Object slot, Vec3 from, BlockPos panel, BlockPos far, WireTier tier, int x0, int len) {
        return new KitInstruction(x0, len) {
            private Growing outline;

            @Override
            protected void begin(PonderScene scene) {
                Growing grow = new Growing();
                outline = grow;
                grow.tier = tier;
                grow.curve = FePaths.catenary(
                    from, FePaths.attach(scene.getWorld(), far), WireTension.STANDARD.slack());
                grow.light = LevelRenderer.getLightColor(scene.getWorld(), panel);
                // slot is the outliner key, and step refreshes it with keep on every tick except
                // the last.
                scene.getOutliner().showOutline(slot, grow).lineWidth(1f / 32f);
            }

            @Override
            protected void step(PonderScene scene, int time, boolean last) {
                if (outline == null) return;
                outline.prevGrown = outline.grown;
                // Divides by totalTicks - 1, at least 1, so growth reaches 1 a tick early: with 11
                // ticks, age 0 gives 0.1 and age 9 gives 1.
                outline.grown = Math.min(1f, (time - start + 1) / (float) Math.max(1, totalTicks - 1));
                // On the last tick the real link is written, the outline stops drawing, and keep
                // is no longer called for the slot.
                if (last) {
                    farEnd(scene.getWorld(), far, panel, tier);
                    outline.done = true;
                } else {
                    scene.getOutliner().keep(slot);
                }
            }
        };
    }

    /**
     * Appends panel to the far block entity's Links with the tier's ordinal and a tension of -1,
     * then loads the changed tag back. It returns early if there is no block entity or the link
     * already exists, and logs any runtime failure.
     */
    public static void farEnd(PonderLevel level, BlockPos far, BlockPos panel, WireTier tier) {
        try {
            BlockEntity be = level.getBlockEntity(far);
            if (be == null) return;
            CompoundTag tag = be.saveWithoutMetadata(level.registryAccess());
            long[] links = tag.getLongArray("Links");
            for (long link : links) if (link == panel.asLong()) return;
            byte[] tiers = tag.getByteArray("LinkTiers");
            byte[] tension = tag.getByteArray("LinkTension");
            // Tier and tension arrays are sized to the link list so every entry lines up by index
            int count = links.length;
            // copyOf pads or trims the tier and tension arrays to count + 1, so the new entry at
            // index count lines up even when those arrays were shorter.
            links = Arrays.copyOf(links, count + 1);
            tiers = Arrays.copyOf(tiers, count + 1);
            tension = Arrays.copyOf(tension, count + 1);
            links[count] = panel.asLong();
            tiers[count] = (byte) tier.ordinal();
            tension[count] = -1;
            tag.putLongArray("Links", links);
            tag.putByteArray("LinkTiers", tiers);
            tag.putByteArray("LinkTension", tension);
            be.loadWithComponents(tag, level.registryAccess());
        } catch (RuntimeException failed) {
            CreateStats.LOGGER.warn("[Ponder] a span could not be written: {}", failed.toString());
        }
    }

    /**
     * visible.get(i) decides for each tick whether selection i is shown, and a change restarts
     * that section's fade.
     */
    public static KitInstruction sections(List<Selection> selections, List<IntPredicate> visible, int x0, int len) {
        return new KitInstruction(x0, len) {
            private WorldSectionElementImpl[] parts;
            private boolean[] vis;
            private int[] phase;

            @Override
            protected void begin(PonderScene scene) {
                parts = new WorldSectionElementImpl[selections.size()];
                vis = new boolean[selections.size()];
                phase = new int[selections.size()];
                for (int i = 0; i < selections.size(); i++) {
                    WorldSectionElementImpl part = new WorldSectionElementImpl(selections.get(i));
                    scene.addElement(part);
                    part.set(selections.get(i));
                    part.setVisible(false);
                    part.setFade(0f);
                    part.setFade(0f);
                    parts[i] = part;
                    // A phase of FADE means idle; since vis starts false, a predicate that is true
                    // on the first tick fades the section in.
                    phase[i] = FADE;
                }
            }

            @Override
            protected void step(PonderScene scene, int time, boolean last) {
                if (parts == null) return;
                for (int i = 0; i < parts.length; i++) {
                    boolean on = visible.get(i).test(time);
                    WorldSectionElement part = parts[i];
                    if (on != vis[i]) {
                        vis[i] = on;
                        // A change in the middle of a fade restarts it from 0 instead of
                        // continuing from the current opacity.
                        phase[i] = 0;
                        part.setVisible(true);
                        part.setFadeVec(new Vec3(0, 0.5, 0));
                    }
                    if (phase[i] < FADE) {
                        phase[i]++;
                        float t = phase[i] / (float) FADE;
                        // Fade-in is 1 - (1 - t)^2 and fade-out is 1 - t^2, with t = phase / FADE;
                        // at phase 5 of a fade-in, t is 1/3 and opacity is 1 - 4/9, about 0.56.
                        part.setFade(vis[i] ? 1f - (1f - t) * (1f - t) : 1f - t * t);
                        if (!vis[i] && phase[i] >= FADE) part.setVisible(false);
                    }
                }
            }
        };
    }
}

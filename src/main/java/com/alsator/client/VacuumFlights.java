/*
 * Keeps a client-side list of item flights and draws each one every frame after entities, placing
 * the item along a SwirlPath from its start to its end. add records a flight with the current game
 * time. onRenderLevel turns elapsed animation time into progress and renders the item while
 * progress is below one. Once progress reaches one, it plays a gulp with a puff of air and drops
 * the flight. The list is a shared static touched by add, rendering and logout, and it is emptied
 * on logout or whenever rendering finds no level.
 */
package com.alsator.client;

import com.alsator.registry.ModParticles;
import com.alsator.registry.ModSounds;
import com.alsator.vacuum.SwirlPath;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * Client-side item flights: a picked-up item swirls from where it stood to its destination, then
 * vanishes with a puff. Each flight has its own seed, so items gathered together take different
 * swirls.
 */
@EventBusSubscriber(modid = "create_stats", value = Dist.CLIENT)
public final class VacuumFlights {

    /**
     * A flight ends once the gap between AnimationClock.time and its stored start game time
     * reaches 7.
     */
    public static final float DURATION = 7.0F;

    private VacuumFlights() {}

    private record Flight(Vec3 from, Vec3 to, ItemStack stack, int seed, float radius, long start) {}

    private static final List<Flight> FLIGHTS = new ArrayList<>();

    public static void add(Vec3 from, Vec3 to, ItemStack stack, int seed, float radius) {
        Level level = Minecraft.getInstance().level;
        // New flights are refused past 256 entries. The test is size > 256, so the list can hold
        // up to 257.
        if (level == null || stack.isEmpty() || FLIGHTS.size() > 256) {
            return;
        }
        // Only one item is ever drawn, so a single-count copy is stored instead of the caller's
        // stack.
        FLIGHTS.add(new Flight(from, to, stack.copyWithCount(1), seed, radius, level.getGameTime()));
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES || FLIGHTS.isEmpty()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) {
            FLIGHTS.clear();
            return;
        }
        double now = AnimationClock.time(level, event.getPartialTick().getGameTimeDeltaPartialTick(false));
        Vec3 cam = event.getCamera().getPosition();
        PoseStack pose = event.getPoseStack();
        MultiBufferSource.BufferSource buffer = mc.renderBuffers().bufferSource();

        Iterator<Flight> it = FLIGHTS.iterator();
        while (it.hasNext()) {
            Flight f = it.next();
            // Progress runs from 0 to 1; 3.5 units after the start it is 0.5.
            double p = (now - f.start) / DURATION;
            if (p >= 1.0) {
                puff(level, f.to);
                it.remove();
                continue;
            }

            // The seed's low byte sets the swirl's starting angle; seed 0x80 gives 128/255 × 2π,
            // about π. Bits 8 to 15 separately drive the tumble, so the angle and the tumble vary
            // independently.
            double offset = ((f.seed & 0xff) / 255.0) * Math.PI * 2;
            double[] at = SwirlPath.at(
                    new double[] {f.from.x, f.from.y, f.from.z},
                    new double[] {f.to.x, f.to.y, f.to.z},
                    f.radius, 1.25, offset, Math.max(0, p));

            // Samples light at the item's current block. A result of zero is replaced by full
            // brightness, 0xF000F0, in the render call.
            int light = LevelRenderer.getLightColor(level, BlockPos.containing(at[0], at[1], at[2]));

            pose.pushPose();
            // The pose stack is camera-relative, so the item's world position is offset by the
            // camera position.
            pose.translate(at[0] - cam.x, at[1] - cam.y, at[2] - cam.z);
            float s = 0.45f * SwirlPath.scale(p);
            pose.scale(s, s, s);
            float tumble = SwirlPath.tumble(p, ((f.seed >>> 8) & 0xff) / 255.0);
            pose.mulPose(Axis.YP.rotationDegrees(tumble));
            pose.mulPose(Axis.XP.rotationDegrees(tumble * 0.7f));

            mc.getItemRenderer().renderStatic(
                    f.stack, ItemDisplayContext.GROUND,
                    light == 0 ? 0xF000F0 : light,
                    OverlayTexture.NO_OVERLAY,
                    pose, buffer, level, f.seed);
            pose.popPose();
        }
        // The buffered geometry of all flights is flushed once after the loop.
        buffer.endBatch();
    }

    /**
     * Plays the gulp at a pitch between 0.85 and 1.15, plus three air particles within 0.15 of the
     * point, each pulled back toward it.
     */
    private static void puff(Level level, Vec3 at) {
        level.playLocalSound(at.x, at.y, at.z, ModSounds.VACUUM_GULP.get(), SoundSource.BLOCKS,
                0.3f, 0.85f + level.random.nextFloat() * 0.3f, false);
        for (int i = 0; i < 3; i++) {
            double dx = (level.random.nextDouble() - 0.5) * 0.3;
            double dy = (level.random.nextDouble() - 0.5) * 0.3;
            double dz = (level.random.nextDouble() - 0.5) * 0.3;
            level.addParticle(ModParticles.VACUUM_AIR.get(), at.x + dx, at.y + dy, at.z + dz,
                    at.x, at.y, at.z);
        }
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Drops pending flights so none carry over into the next world.
        FLIGHTS.clear();
    }
}

/*
 * Keeps a small client-side list of recent arcs, each holding its endpoints, seed and start tick,
 * and draws them as translucent bolts in the world. add() records an arc and submits its light.
 * The client tick re-submits the light for every arc younger than LIFE. The render pass after
 * particles draws each live arc and is the only place expired arcs are removed. Age is counted in
 * game ticks from each arc's start, so fade and expiry follow game time rather than frame rate,
 * and logging out empties the list.
 */
package com.alsator.powertrack.client;

import com.alsator.client.dynlight.DynamicLights;
import com.alsator.dynlight.PointLight;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/**
 * The short-lived electric arc a collector throws when it touches the rail: a jagged, blue-white
 * bolt between two points that fades over a few ticks, with a dynamic-light flash at its foot.
 * Spawned from {@link ClientRail#collectorTick}.
 *
 * <p>{@link #bolt} is deterministic in the arc's seed and age, so the same zigzag is drawn for the
 * same inputs.</p>
 */
@EventBusSubscriber(modid = "create_stats", value = Dist.CLIENT)
public final class ArcEffects {
    /** An arc's lifetime, in ticks. */
    public static final int LIFE = 4;
    /** Light level of an arc's flash. */
    public static final int FLASH_LIGHT = 13;

    /**
     * top and bottom are world positions; start is the level's game time when the arc was added,
     * and every age below is measured from it.
     */
    private record Arc(Vec3 top, Vec3 bottom, int seed, long start) {
    }

    private static final List<Arc> ARCS = new ArrayList<>();
    /**
     * Cap on live arcs; once it is reached, add() drops new arcs until the render pass has removed
     * expired ones.
     */
    private static final int MAX = 64;

    private ArcEffects() {
    }

    /** Add an arc from a top point down to the rail, and flash the light that goes with it. */
    public static void add(final Vec3 top, final Vec3 bottom, final int seed) {
        final Level level = Minecraft.getInstance().level;
        // Without a level there is no game time to stamp the arc with, so nothing is recorded or
        // lit.
        if (level == null || ARCS.size() >= MAX) return;
        final Arc arc = new Arc(top, bottom, seed, level.getGameTime());
        ARCS.add(arc);
        // the flash itself - re-submitted each tick while the arc lives.
        DynamicLights.submit(arc, PointLight.at(bottom, FLASH_LIGHT));
    }

    /** Re-submit the flash light of every arc that is still alive. */
    @SubscribeEvent
    public static void onClientTick(final ClientTickEvent.Post event) {
        final Level level = Minecraft.getInstance().level;
        if (level == null || ARCS.isEmpty()) return;
        final long now = level.getGameTime();
        for (final Arc a : ARCS) {
            final long age = now - a.start();
            // Expired arcs are only skipped here, not removed; removal happens in onRender.
            if (age >= LIFE) continue;
            DynamicLights.submit(a, PointLight.at(a.bottom(), FLASH_LIGHT));
        }
    }

    @SubscribeEvent
    public static void onRender(final RenderLevelStageEvent event) {
        // Arcs are drawn once per frame at the after-particles stage; every other stage, and an
        // empty list, returns at once.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || ARCS.isEmpty()) return;
        final Minecraft mc = Minecraft.getInstance();
        final Level level = mc.level;
        // With no level the arcs can no longer be aged, so all of them are dropped.
        if (level == null) {
            ARCS.clear();
            return;
        }
        final long now = level.getGameTime();
        // The partial tick lets age, and so the fade, advance smoothly between game ticks.
        final float pt = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        final Vec3 cam = event.getCamera().getPosition();
        final PoseStack pose = event.getPoseStack();
        final MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        final VertexConsumer consumer = buffers.getBuffer(RenderType.lightning());

        final Iterator<Arc> it = ARCS.iterator();
        while (it.hasNext()) {
            final Arc a = it.next();
            // Age in fractional ticks: one tick after the start with partial tick 0.5 gives 1.5.
            final double age = now - a.start() + pt;
            // Arcs past their lifetime, and arcs whose start lies more than about a tick ahead of
            // the current game time, are removed here.
            if (age >= LIFE || age < -1.0) {
                it.remove();
                continue;
            }
            // A fresh flash burns full, then fades over its few ticks.
            final float fade = (float) Math.max(0.0, 1.0 - age / LIFE);
            pose.pushPose();
            // Render poses are camera-relative, so the bolt's origin is moved to its bottom point
            // minus the camera position.
            pose.translate(a.bottom().x - cam.x, a.bottom().y - cam.y, a.bottom().z - cam.z);
            // The bolt runs from the bottom up to the top as a local offset; age is passed as
            // whole ticks, so the zigzag changes once per tick, not every frame.
            bolt(pose.last().pose(), consumer, a.top().subtract(a.bottom()), a.seed(), (int) (now - a.start()), fade);
            pose.popPose();
        }
        // Flushes the lightning buffer so these quads are drawn during this stage.
        buffers.endBatch(RenderType.lightning());
    }

    /**
     * Stroke a jagged bolt from the local origin to {@code offset}: a bright white filament inside a
     * wider coloured glow, over a handful of jittered segments. The jag is drawn from a RNG seeded by
     * {@code seed} and {@code age}, so the same inputs give the same zigzag.
     */
    public static void bolt(
        final Matrix4f pose,
        final VertexConsumer consumer,
        final Vec3 offset,
        final int seed,
        final int age,
        final float fade
    ) {
        final double dx = offset.x;
        final double dy = offset.y;
        final double dz = offset.z;
        final int segments = 5;
        // Seed and age combine in long arithmetic, so seed * 31 cannot overflow int; equal seed
        // and age always give the same jitter.
        final Random jag = new Random(seed * 31L + age);
        final float[][] points = new float[segments][3];
        for (int i = 0; i < segments; i++) {
            // With five points, t runs 0, 0.25, 0.5, 0.75, 1, spacing them evenly along the
            // offset.
            final double t = i / (double) (segments - 1);
            // End points get no jitter, so the bolt always meets its bottom and top exactly; inner
            // points shift by up to 0.06 blocks in x and z.
            final double j = (i == 0 || i == segments - 1) ? 0.0 : 0.06;
            // Two random draws are taken for every point, even the ends where they are multiplied
            // by zero, so each point always uses the same place in the sequence.
            points[i][0] = (float) (dx * t + (jag.nextDouble() - 0.5) * 2.0 * j);
            // Height is never jittered, so the bolt climbs evenly from bottom to top.
            points[i][1] = (float) (dy * t);
            points[i][2] = (float) (dz * t + (jag.nextDouble() - 0.5) * 2.0 * j);
        }
        for (int i = 0; i + 1 < segments; i++) {
            // Each of the four segments gets a wide, dimmer blue glow first and a thin, brighter
            // near-white core over it; alphas are 150 and 235 at full fade, 93 and 146 at fade
            // 0.625.
            ribbon(pose, consumer, points[i], points[i + 1], 0.070f, 0x7F, 0xC8, 0xFF, (int) (150 * fade));
            ribbon(pose, consumer, points[i], points[i + 1], 0.025f, 0xF4, 0xFB, 0xFF, (int) (235 * fade));
        }
        // a blue halo + hot core at the foot of the bolt makes the strike clear bloom-less
        final float halo = fade * fade;
        // points[0] is the local origin, the bolt's bottom. The outer star fades linearly and the
        // core star with the square, so fade 0.5 gives alphas 45 and 57.
        star(pose, consumer, points[0], 0.22f, 0x8C, 0xC8, 0xFF, (int) (90 * fade));
        star(pose, consumer, points[0], 0.10f, 0xFF, 0xFF, 0xFF, (int) (230 * halo));
    }

    /** A small three-axis cross-star (3 double-sided quads) at {@code c}, visible from every view. */
    private static void star(
        final Matrix4f pose,
        final VertexConsumer consumer,
        final float[] c,
        final float s,
        final int r,
        final int g,
        final int b,
        final int alpha
    ) {
        final float cx = c[0];
        final float cy = c[1];
        final float cz = c[2];
        // Three squares of side 2s centred on c, one in each axis plane, so some face is turned
        // toward any camera.
        final float[][][] quads = {
            {{cx - s, cy - s, cz}, {cx + s, cy - s, cz}, {cx + s, cy + s, cz}, {cx - s, cy + s, cz}},
            {{cx, cy - s, cz - s}, {cx, cy - s, cz + s}, {cx, cy + s, cz + s}, {cx, cy + s, cz - s}},
            {{cx - s, cy, cz - s}, {cx + s, cy, cz - s}, {cx + s, cy, cz + s}, {cx - s, cy, cz + s}},
        };
        for (final float[][] q : quads) {
            // Each quad is emitted once in order and once reversed, so one of the two windings
            // faces the viewer from either side.
            for (int i = 0; i < 4; i++) consumer.addVertex(pose, q[i][0], q[i][1], q[i][2]).setColor(r, g, b, alpha);
            for (int i = 3; i >= 0; i--) consumer.addVertex(pose, q[i][0], q[i][1], q[i][2]).setColor(r, g, b, alpha);
        }
    }

    /**
     * Draws a straight band of half-width w between the two points as two crossed double-sided
     * quads: pass 0 widens it along x and pass 1 along z, so a mostly vertical segment looks solid
     * from any horizontal direction.
     */
    private static void ribbon(
        final Matrix4f pose,
        final VertexConsumer consumer,
        final float[] from,
        final float[] to,
        final float w,
        final int r,
        final int g,
        final int b,
        final int alpha
    ) {
        for (int pass = 0; pass < 2; pass++) {
            final float ox = pass == 0 ? w : 0f;
            final float oz = pass == 0 ? 0f : w;
            consumer.addVertex(pose, from[0] - ox, from[1], from[2] - oz).setColor(r, g, b, alpha);
            consumer.addVertex(pose, from[0] + ox, from[1], from[2] + oz).setColor(r, g, b, alpha);
            consumer.addVertex(pose, to[0] + ox, to[1], to[2] + oz).setColor(r, g, b, alpha);
            consumer.addVertex(pose, to[0] - ox, to[1], to[2] - oz).setColor(r, g, b, alpha);

            // The same quad again with reversed winding, so it is also visible from behind.
            consumer.addVertex(pose, to[0] - ox, to[1], to[2] - oz).setColor(r, g, b, alpha);
            consumer.addVertex(pose, to[0] + ox, to[1], to[2] + oz).setColor(r, g, b, alpha);
            consumer.addVertex(pose, from[0] + ox, from[1], from[2] + oz).setColor(r, g, b, alpha);
            consumer.addVertex(pose, from[0] - ox, from[1], from[2] - oz).setColor(r, g, b, alpha);
        }
    }

    @SubscribeEvent
    public static void onLogout(final ClientPlayerNetworkEvent.LoggingOut event) {
        // Drops every arc on disconnect so none carry into the next session.
        ARCS.clear();
    }
}

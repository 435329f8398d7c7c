/*
 * Registers, during client setup, a drawer with TunerPreviews for the mob repeller's block entity
 * type, and that drawer turns the eased radius into outline polylines. When the station has column
 * set, the outline is a vertical column running from the level's lowest to highest build height.
 * Otherwise it is a sphere. The polylines go to TunerPreviews.polylines with a 0.5 offset on each
 * axis, which centres the shape on the block because the pose arrives translated to the block's
 * minimum corner.
 */
package com.alsator.client.tuner;

import com.alsator.registry.ModBlockEntities;
import com.alsator.repeller.VolumeOutline;
import com.alsator.tuner.TunerStation;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Draws the Repeller's coverage: a sphere, or a tall column when a Tuner
 * has set "column" on. Like every preview it goes through
 * {@link TunerPreviews}, so it grows, recolours and fades the same way.
 */
@EventBusSubscriber(modid = "create_stats", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class RepellerPreview {

    /** Vertical spacing of the column's rings. */
    private static final int COLUMN_RING_EVERY = 16;

    private RepellerPreview() {
    }

    @SubscribeEvent
    public static void setup(final FMLClientSetupEvent event) {
        // enqueueWork defers registration to the main thread, so the plain HashMap in
        // TunerPreviews is written from that thread only.
        event.enqueueWork(() -> TunerPreviews.register(
            ModBlockEntities.MOB_REPELLER.get(), RepellerPreview::draw));
    }

    static void draw(final PoseStack.Pose pose, final VertexConsumer buffer,
                     final BlockEntity blockEntity, final @Nullable TunerStation station,
                     final double radius, final int colour) {
        // Nothing is drawn for a zero or negative radius. Otherwise the segment count is radius
        // times two, rounded and held between 32 and 96: radius 10 gives 32, radius 30 gives 60
        // and radius 64 gives 96.
        if (radius <= 0) {
            return;
        }
        // Fewer segments for short radii.
        final int steps = (int) Math.max(32, Math.min(96, Math.round(radius * 2)));

        final List<double[]> lines;
        if (station != null && station.column()) {
            final Level level = blockEntity.getLevel();
            // from and to are offsets from the block's vertical centre, because the shape is drawn
            // about that centre; without a level the bounds fall back to -64 and 320.
            final double mid = blockEntity.getBlockPos().getY() + 0.5;
            final double from = (level == null ? -64 : level.getMinBuildHeight()) - mid;
            final double to = (level == null ? 320 : level.getMaxBuildHeight()) - mid;
            // There is one ring per COLUMN_RING_EVERY blocks plus one, and never fewer than two. A
            // block at y 63 (mid 63.5) with bounds -64 and 320 spans 384, which gives 24 + 1 = 25
            // rings.
            final int rings = (int) Math.max(2, Math.round((to - from) / COLUMN_RING_EVERY) + 1);
            lines = VolumeOutline.column(radius, from, to, rings, 12, steps);
        } else {
            lines = VolumeOutline.sphere(radius, 7, 12, steps);
        }
        TunerPreviews.polylines(pose, buffer, lines, 0.5, 0.5, 0.5, colour);
    }
}

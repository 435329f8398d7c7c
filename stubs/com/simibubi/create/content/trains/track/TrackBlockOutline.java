// Stands in for Create's com.simibubi.create.content.trains.track.TrackBlockOutline.
package com.simibubi.create.content.trains.track;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.world.phys.shapes.VoxelShape;

public class TrackBlockOutline {

    public static void renderShape(VoxelShape shape, PoseStack ms, VertexConsumer vb, Boolean valid) {
    }
}

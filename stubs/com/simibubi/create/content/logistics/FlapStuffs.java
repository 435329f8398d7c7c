// Stands in for Create's com.simibubi.create.content.logistics.FlapStuffs.
package com.simibubi.create.content.logistics;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.createmod.catnip.render.SuperByteBuffer;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

public class FlapStuffs {

    public static final Vec3 TUNNEL_PIVOT = new Vec3(0, 10 / 16f, 1 / 32f);

    public static void renderFlaps(PoseStack ms, VertexConsumer vc, SuperByteBuffer flapBuffer, Vec3 pivot,
            Direction funnelFacing, float flapness, float zOffset, int light) {
    }
}

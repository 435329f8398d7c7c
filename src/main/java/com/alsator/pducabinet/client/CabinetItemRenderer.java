/*
 * Renders the cabinet item by drawing the same mesh as the placed block, with the door shut, the
 * flag down and every lamp lit, using the shared empty-readout panel texture.
 */
package com.alsator.pducabinet.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/** Cabinet drawn as an item. There is no block entity, so it shows the empty readout. */
public final class CabinetItemRenderer extends BlockEntityWithoutLevelRenderer {
    private static CabinetItemRenderer instance;

    private CabinetItemRenderer() {
        // Needs the running client's dispatcher and entity models, so the instance cannot be built
        // before the client is up.
        super(Minecraft.getInstance().getBlockEntityRenderDispatcher(),
            Minecraft.getInstance().getEntityModels());
    }

    /** Stateless, so one shared instance serves every use. */
    public static CabinetItemRenderer get() {
        if (instance == null) {
            instance = new CabinetItemRenderer();
        }
        return instance;
    }

    @Override
    public void renderByItem(ItemStack stack, ItemDisplayContext context, PoseStack pose,
            MultiBufferSource buffer, int light, int overlay) {
        pose.pushPose();
        // Shifts the model half a block down before drawing; the pose is popped afterwards so the
        // caller's stack is left as it was.
        pose.translate(0.0, -0.5, 0.0);
        CabinetMesh.draw(pose, buffer, light, overlay, CabinetTextures.item(), 0.0, 0.0, 0);
        pose.popPose();
    }
}

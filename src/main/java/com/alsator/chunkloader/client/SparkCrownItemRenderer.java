/*
 * Draws the crown block's item form. renderByItem renders the block's default state, then builds
 * the crown mesh in a fixed item pose into the solid block sheet through a CrownMatterSink. A
 * single instance, made on first request, holds the mesh, anchors, pose and sink and reuses them
 * for every stack it draws.
 */
package com.alsator.chunkloader.client;

import com.alsator.chunkloader.look.CrownAnchors;
import com.alsator.chunkloader.look.CrownMesh;
import com.alsator.chunkloader.look.CrownPose;
import com.alsator.registry.ModBlocks;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * The crown as an item: the block model, with the crown mesh built in its item
 * pose on top of it.
 */
@OnlyIn(Dist.CLIENT)
public final class SparkCrownItemRenderer extends BlockEntityWithoutLevelRenderer {
    private static SparkCrownItemRenderer INSTANCE;

    private final CrownMesh mesh = new CrownMesh();
    private final CrownAnchors anchors = new CrownAnchors();
    private final CrownPose pose = CrownPose.item();
    private final CrownMatterSink matter = new CrownMatterSink();

    private SparkCrownItemRenderer() {
        super(Minecraft.getInstance().getBlockEntityRenderDispatcher(),
                Minecraft.getInstance().getEntityModels());
    }

    public static SparkCrownItemRenderer get() {
        // Created on the first call to get. The super constructor reads the client's block entity
        // render dispatcher and entity models.
        if (INSTANCE == null) INSTANCE = new SparkCrownItemRenderer();
        return INSTANCE;
    }

    @Override
    public void renderByItem(ItemStack stack, ItemDisplayContext ctx, PoseStack pose,
                             MultiBufferSource buffers, int light, int overlay) {
        // The fixture block itself.
        Minecraft.getInstance().getBlockRenderer().renderSingleBlock(
                ModBlocks.SPARK_CROWN.get().defaultBlockState(),
                pose, buffers, light, overlay);
        // The crown mesh, in 1/16-block units.
        pose.pushPose();
        // Mesh coordinates are in sixteenths of a block, so scaling by 1/16 maps 16 mesh units
        // onto one block.
        pose.scale(1.0f / 16, 1.0f / 16, 1.0f / 16);
        // beginItem must run before build and end after it. The matrix is taken inside the push,
        // so the sink sees the 1/16 scale and popPose drops it again for the caller.
        matter.beginItem(buffers.getBuffer(Sheets.solidBlockSheet()), pose.last(), light, overlay);
        mesh.build(this.pose, anchors, matter, 0);
        matter.end();
        pose.popPose();
    }
}

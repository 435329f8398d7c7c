/*
 * Renders the helmet item as three partial models: the cap unposed, and the strap and goggles
 * posed by GoggleMotion for the seconds since the last flick. The goggles component supplies the
 * down flag, the tone and the timing, GoggleView turns that timing into seconds, and GoggleDraw
 * applies the transforms. When the helmet is drawn on a head with the goggles down, a glow in the
 * tone's colour is added, warmed and brightened per LampWarmth.
 */
package com.alsator.aviatorhelmet.client;

import com.alsator.aviatorhelmet.AviatorGoggles;
import com.alsator.aviatorhelmet.AviatorHelmetItem;
import com.alsator.aviatorhelmet.GoggleMotion;
import com.alsator.aviatorhelmet.HudTone;
import com.alsator.aviatorhelmet.LampWarmth;
import com.alsator.client.ModPartialModels;
import com.alsator.registry.ModBlocks;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.ModelBlockRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.NeoForgeRenderTypes;
import net.neoforged.neoforge.client.model.data.ModelData;

/**
 * Draws the helmet item from its cap, strap and goggles parts, posed by the goggles'
 * motion, plus the lamp glow when worn with the goggles down.
 */
public class AviatorHelmetItemRenderer extends BlockEntityWithoutLevelRenderer {

    static final ResourceLocation GLOW = ResourceLocation.fromNamespaceAndPath(
            "create_stats", "textures/entity/driver_helmet_glow.png");

    private static AviatorHelmetItemRenderer instance;

    /**
     * Private, so the single shared instance is reached only through get.
     */
    private AviatorHelmetItemRenderer() {
        super(Minecraft.getInstance().getBlockEntityRenderDispatcher(),
                Minecraft.getInstance().getEntityModels());
    }

    public static AviatorHelmetItemRenderer get() {
        // Made on the first request and reused for every stack afterwards; all drawing state
        // arrives through renderByItem's arguments.
        if (instance == null) instance = new AviatorHelmetItemRenderer();
        return instance;
    }

    @Override
    public void renderByItem(ItemStack stack, ItemDisplayContext context, PoseStack pose,
                             MultiBufferSource buffers, int light, int overlay) {
        Minecraft mc = Minecraft.getInstance();
        AviatorGoggles goggles = AviatorHelmetItem.goggles(stack);
        // Without a level, draw the settled pose.
        double seconds = mc.level == null ? 60 : GoggleView.secondsInto(goggles);
        // motion holds {angle, stretch}: the strap uses the angle only, and the goggles use both.
        double[] motion = GoggleMotion.pose(goggles.down(), seconds);

        // The helmet block's default state is the state handed to every partial-model render
        // below.
        BlockState air = ModBlocks.AVIATOR_HELMET.getDefaultState();
        ModelBlockRenderer br = mc.getBlockRenderer().getModelRenderer();
        // All three parts and their poses write into this one translucent, unlit item buffer.
        VertexConsumer cutout = buffers.getBuffer(
                NeoForgeRenderTypes.ITEM_UNSORTED_UNLIT_TRANSLUCENT.get());

        br.renderModel(pose.last(), cutout, air, ModPartialModels.AVIATOR_HELMET_CAP.get(),
                1.0f, 1.0f, 1.0f, light, overlay, ModelData.EMPTY, null);
        // The push/pop keeps the strap transform from reaching the goggles, which start again from
        // the cap's pose.
        pose.pushPose();
        GoggleDraw.strapPose(pose, motion[0]);
        br.renderModel(pose.last(), cutout, air, ModPartialModels.AVIATOR_HELMET_STRAP.get(),
                1.0f, 1.0f, 1.0f, light, overlay, ModelData.EMPTY, null);
        pose.popPose();

        pose.pushPose();
        GoggleDraw.gogglePose(pose, motion[0], motion[1]);
        br.renderModel(pose.last(), cutout, air, ModPartialModels.AVIATOR_HELMET_GOGGLES.get(),
                1.0f, 1.0f, 1.0f, light, overlay, ModelData.EMPTY, null);

        // Drawn before the goggle pose is popped, so the glow follows the goggles' angle and
        // stretch, and only in the HEAD display context.
        if (context == ItemDisplayContext.HEAD && goggles.down()) {
            lamp(pose, buffers, goggles, seconds);
        }
        pose.popPose();
    }

    /** Draws the lamp glow in the tone's colour, warmed and dimmed by the lamp's warm-up. */
    private static void lamp(PoseStack pose, MultiBufferSource buffers, AviatorGoggles goggles,
                             double seconds) {
        // The caller has already checked that the goggles are down, so true is passed; before
        // landing nothing is drawn.
        if (!LampWarmth.lit(true, seconds)) return;
        double warm = LampWarmth.warm(true, seconds);
        HudTone tone = HudTone.of(goggles.tone());
        float factor = (float) LampWarmth.level(true, seconds);
        VertexConsumer glow = buffers.getBuffer(RenderType.eyes(GLOW));
        // The tone's core colour is blended from COLD by the warmth, and its brightness is scaled
        // by level's factor.
        GoggleDraw.lamp(glow, pose.last(), HudTone.warmed(tone.core, warm), factor);
    }
}

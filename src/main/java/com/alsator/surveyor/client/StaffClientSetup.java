/*
 * Hooks the surveyor staff into client rendering during mod setup. parts registers every model
 * listed in SurveyorStaffRenderer.PARTS as a standalone model. itemRenderer attaches client
 * extensions to the staff item that pass its rendering to SurveyorStaffRenderer and place it in
 * first person.
 */
package com.alsator.surveyor.client;

import com.alsator.registry.ModItems;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

/** Client setup for the surveyor staff: its extra models and its item renderer. */
@EventBusSubscriber(modid = "create_stats", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class StaffClientSetup {

    /** How far the staff dips at the height of the swing. */
    static final float TAP_DEPTH = 0.09f;

    private StaffClientSetup() {
    }

    @SubscribeEvent
    public static void parts(ModelEvent.RegisterAdditional event) {
        // Each part is registered as a standalone model so that it is loaded along with the item
        // models.
        for (ResourceLocation part : SurveyorStaffRenderer.PARTS) {
            event.register(ModelResourceLocation.standalone(part));
        }
    }

    @SubscribeEvent
    public static void itemRenderer(RegisterClientExtensionsEvent event) {
        event.registerItem(new IClientItemExtensions() {
            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                return SurveyorStaffRenderer.get();
            }

            @Override
            public boolean applyForgeHandTransform(PoseStack pose, LocalPlayer player,
                                                   HumanoidArm arm, ItemStack stack, float partialTick, float equip,
                                                   float swing) {
                // Place the staff on the holding arm's side, lowered by the equip progress and dipping with
                // the swing.
                int side = arm == HumanoidArm.RIGHT ? 1 : -1;
                // sin(sqrt(swing)·π) is 0 at swing 0 and at swing 1 and peaks at swing 0.25, where
                // sqrt is 0.5. So the staff sinks the full 0.09 early in the swing and then rises
                // back, and an equip value of 1 lowers it a further 0.6.
                pose.translate(0.56f * side,
                        -0.52f + equip * -0.6f + -TAP_DEPTH * Mth.sin(Mth.sqrt(swing) * (float) Math.PI),
                        -0.72f);
                // Returning true marks the transform as handled, so the default hand transform is
                // not applied on top of it.
                return true;
            }
        }, ModItems.SURVEYOR_STAFF.get());
    }
}

/*
 * Hides the hat layer of a humanoid model while an aviator helmet wearer renders, then puts it
 * back. before runs at lowest priority and records the entity, the model and the hat's prior
 * visibility in static fields. after restores from those fields only for the same entity. Each
 * wearer's Pre must therefore be followed by its Post before another wearer renders.
 */
package com.alsator.aviatorhelmet.client;

import com.alsator.aviatorhelmet.AviatorHelmets;

import javax.annotation.Nullable;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLivingEvent;

/**
 * Hides the hat layer of a helmet wearer's model while it renders, and restores it afterwards.
 */
@EventBusSubscriber(modid = "create_stats", value = Dist.CLIENT)
public final class AviatorHatHider {

    @Nullable
    private static LivingEntity wearer;

    @Nullable
    private static HumanoidModel<?> hiddenFrom;

    private static boolean hatWasVisible;

    private AviatorHatHider() {}

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void before(RenderLivingEvent.Pre<?, ?> event) {
        var entity = event.getEntity();
        if (AviatorHelmets.worn(entity).isEmpty()) return;
        // A model that isn't humanoid is left untouched and nothing is recorded, so the matching
        // after returns at once.
        if (event.getRenderer().getModel() instanceof HumanoidModel<?> model) {
            wearer = entity;
            hiddenFrom = model;
            hatWasVisible = model.hat.visible;
            model.hat.visible = false;
        }
    }

    @SubscribeEvent
    public static void after(RenderLivingEvent.Post<?, ?> event) {
        if (event.getEntity() != wearer) return;
        // The recorded visibility is restored rather than forced to true, so a hat that was
        // already hidden stays hidden.
        if (hiddenFrom != null) hiddenFrom.hat.visible = hatWasVisible;
        wearer = null;
        hiddenFrom = null;
    }
}

/*
 * Tracks the staff-holding entity being rendered right now in one shared static field. The
 * pre-render handler sets it, the post-render handler clears it, and the staff renderer reads it
 * in between through current().
 */
package com.alsator.surveyor.client;

import com.alsator.surveyor.SurveyorStaffItem;

import javax.annotation.Nullable;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLivingEvent;

/**
 * Remembers which living entity holding a surveyor staff is being rendered right now, so the staff's renderer
 * can ask for it.
 */
@EventBusSubscriber(modid = "create_stats", value = Dist.CLIENT)
public final class StaffHolders {

    @Nullable
    private static LivingEntity current;

    private StaffHolders() {
    }

    /** Runs last among the handlers of this event. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void before(RenderLivingEvent.Pre<?, ?> event) {
        var entity = event.getEntity();
        // Entities holding no staff leave the field as it was.
        if (entity.getMainHandItem().getItem() instanceof SurveyorStaffItem
                || entity.getOffhandItem().getItem() instanceof SurveyorStaffItem) {
            current = entity;
        }
    }

    @SubscribeEvent
    public static void after(RenderLivingEvent.Post<?, ?> event) {
        // The identity check clears the field only when the entity finishing its render is the one
        // recorded. The post event of any other entity leaves it set.
        if (event.getEntity() == current) {
            current = null;
        }
    }

    /** The holder being rendered, or null outside such a render. */
    @Nullable
    static LivingEntity current() {
        return current;
    }
}

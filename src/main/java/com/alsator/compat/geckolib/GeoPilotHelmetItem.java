/*
 * Adds GeckoLib animation to the pilot helmet. One controller picks the deploy or retract clip
 * each frame from the wearer's visor state, and the per-item instance cache holds the animation
 * state. A memoized render provider hands GeckoLib a single, lazily built
 * PilotHelmetGeoArmorRenderer. Both createGeoRenderer and getRenderProvider read that one memoized
 * supplier, so they always expose the same provider object.
 */
package com.alsator.compat.geckolib;

import com.alsator.client.PilotHelmetVisorState;
import com.alsator.item.PilotHelmetItem;
import com.google.common.base.Suppliers;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.core.Holder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.animatable.client.GeoRenderProvider;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * GeckoLib-animated pilot helmet. Extends the plain {@link PilotHelmetItem} stat
 * holder and layers in the {@link GeoItem} animation/render plumbing, playing a
 * deploy or retract animation for the visor.
 */
public final class GeoPilotHelmetItem extends PilotHelmetItem implements GeoItem {
    /**
     * Play-and-hold keeps the clip's last frame, so the visor stays open or shut after the clip
     * ends instead of looping.
     */
    private static final RawAnimation DEPLOY = RawAnimation.begin().thenPlayAndHold("deploy");
    private static final RawAnimation RETRACT = RawAnimation.begin().thenPlayAndHold("retract");

    /**
     * Built once per item instance and returned unchanged by getAnimatableInstanceCache.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    private final Supplier<Object> renderProvider = newRenderProvider();

    public GeoPilotHelmetItem(Holder<ArmorMaterial> material, ArmorItem.Type type, Item.Properties properties) {
        super(material, type, properties);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Deployed or retracted according to the wearer's effective visor state.
        controllers.add(new AnimationController<>(this, "visor", 5, state -> {
            // When the render data carries no living entity, such as a helmet drawn with no
            // wearer, entity stays null, open is false and the retract clip is chosen.
            LivingEntity entity = state.getData(DataTickets.ENTITY) instanceof LivingEntity living ? living : null;
            // Tests the stack the wearer has in the head slot, not this item itself.
            boolean open = entity != null && PilotHelmetVisorState.effectiveDeployed(entity, entity.getItemBySlot(EquipmentSlot.HEAD));
            // The 5 given to the controller above is the number of ticks GeckoLib blends over when
            // switching between these two clips.
            return state.setAndContinue(open ? DEPLOY : RETRACT);
        }));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    @Override
    public void createGeoRenderer(Consumer<GeoRenderProvider> consumer) {
        consumer.accept((GeoRenderProvider) renderProvider.get());
    }

    @Override
    public Object getRenderProvider() {
        return renderProvider.get();
    }

    /**
     * Suppliers.memoize runs the lambda only on the first get. The anonymous provider then builds
     * its renderer on the first armour render call, so no renderer exists until the client
     * actually draws the helmet.
     */
    private static Supplier<Object> newRenderProvider() {
        return Suppliers.memoize(() -> new GeoRenderProvider() {
            private PilotHelmetGeoArmorRenderer renderer;

            @Override
            public <T extends LivingEntity> HumanoidModel<?> getGeoArmorRenderer(
                    T livingEntity, ItemStack itemStack, EquipmentSlot equipmentSlot, HumanoidModel<T> original) {
                if (this.renderer == null) this.renderer = new PilotHelmetGeoArmorRenderer();
                return this.renderer;
            }
        });
    }
}

// Stands in for NeoForge's net.neoforged.neoforge.client.NeoForgeRenderTypes.
package net.neoforged.neoforge.client;

import java.util.function.Supplier;

import net.minecraft.client.renderer.RenderType;

public enum NeoForgeRenderTypes {
    ITEM_LAYERED_SOLID(RenderType::solid),
    ITEM_LAYERED_CUTOUT(RenderType::cutout),
    ITEM_LAYERED_TRANSLUCENT(RenderType::translucent),
    ITEM_UNSORTED_TRANSLUCENT(RenderType::translucent),
    ITEM_UNLIT_TRANSLUCENT(RenderType::translucent),
    ITEM_UNSORTED_UNLIT_TRANSLUCENT(RenderType::translucent),
    TRANSLUCENT_ON_PARTICLES_TARGET(RenderType::translucent);

    private final Supplier<RenderType> renderTypeSupplier;

    NeoForgeRenderTypes(Supplier<RenderType> renderTypeSupplier) {
        this.renderTypeSupplier = renderTypeSupplier;
    }

    public RenderType get() {
        return renderTypeSupplier.get();
    }
}

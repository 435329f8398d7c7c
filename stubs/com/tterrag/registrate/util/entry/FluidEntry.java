// Stands in for Registrate's com.tterrag.registrate.util.entry.FluidEntry.
package com.tterrag.registrate.util.entry;

import java.util.function.Supplier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.material.Fluid;

public class FluidEntry<T extends Fluid> extends RegistryEntry<Fluid, T> {

    private final Supplier<? extends T> source;

    public FluidEntry(ResourceKey<Fluid> key, Supplier<T> flowing, Supplier<? extends T> source) {
        super(key, flowing);
        this.source = source;
    }

    public T getSource() {
        return source.get();
    }
}

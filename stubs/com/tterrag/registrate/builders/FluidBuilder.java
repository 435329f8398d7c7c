// Stands in for Registrate's com.tterrag.registrate.builders.FluidBuilder.
package com.tterrag.registrate.builders;

import com.tterrag.registrate.AbstractRegistrate;
import com.tterrag.registrate.util.entry.FluidEntry;
import com.tterrag.registrate.util.entry.RegistryEntry;
import com.tterrag.registrate.util.nullness.NonNullFunction;
import java.util.function.Supplier;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.neoforge.fluids.FluidType;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public class FluidBuilder<T extends Fluid, P> {

    public static final class Properties {
        private final ResourceLocation stillTexture;
        private final ResourceLocation flowingTexture;
        private Supplier<? extends Fluid> source = () -> null;
        private Supplier<? extends Fluid> flowing = () -> null;
        private Supplier<? extends FluidType> fluidType = () -> null;

        Properties(ResourceLocation stillTexture, ResourceLocation flowingTexture) {
            this.stillTexture = stillTexture;
            this.flowingTexture = flowingTexture;
        }

        public ResourceLocation stillTexture() {
            return stillTexture;
        }

        public ResourceLocation flowingTexture() {
            return flowingTexture;
        }

        public Fluid source() {
            return source.get();
        }

        public Fluid flowing() {
            return flowing.get();
        }

        public FluidType fluidType() {
            return fluidType.get();
        }
    }

    @FunctionalInterface
    public interface FluidTypeFactory {
        FluidType create(FluidType.Properties properties, ResourceLocation stillTexture,
                ResourceLocation flowingTexture);
    }

    private final AbstractRegistrate<?> owner;
    private final P parent;
    private final String name;
    private final Properties properties;
    private final FluidTypeFactory typeFactory;
    private final NonNullFunction<Properties, T> sourceFactory;
    private final NonNullFunction<Properties, T> flowingFactory;

    public FluidBuilder(AbstractRegistrate<?> owner, P parent, String name, ResourceLocation stillTexture,
            ResourceLocation flowingTexture, FluidTypeFactory typeFactory,
            NonNullFunction<Properties, T> sourceFactory, NonNullFunction<Properties, T> flowingFactory) {
        this.owner = owner;
        this.parent = parent;
        this.name = name;
        this.properties = new Properties(stillTexture, flowingTexture);
        this.typeFactory = typeFactory;
        this.sourceFactory = sourceFactory;
        this.flowingFactory = flowingFactory;
    }

    public P build() {
        return parent;
    }

    public FluidEntry<T> register() {
        ResourceKey<FluidType> typeKey = ResourceKey.create(NeoForgeRegistries.Keys.FLUID_TYPES,
                ResourceLocation.fromNamespaceAndPath(owner.getModid(), name));
        properties.fluidType = owner.register(NeoForgeRegistries.Keys.FLUID_TYPES, name,
                () -> typeFactory.create(FluidType.Properties.create()
                        .descriptionId("fluid." + owner.getModid() + "." + name),
                        properties.stillTexture, properties.flowingTexture),
                value -> new RegistryEntry<FluidType, FluidType>(typeKey, value));
        RegistryEntry<Fluid, T> source = owner.register(Registries.FLUID, name,
                () -> sourceFactory.apply(properties),
                value -> new RegistryEntry<Fluid, T>(key(name), value));
        String flowingName = "flowing_" + name;
        FluidEntry<T> entry = owner.register(Registries.FLUID, flowingName,
                () -> flowingFactory.apply(properties), value -> new FluidEntry<>(key(flowingName), value, source));
        properties.source = source;
        properties.flowing = entry;
        return entry;
    }

    private ResourceKey<Fluid> key(String path) {
        return ResourceKey.create(Registries.FLUID, ResourceLocation.fromNamespaceAndPath(owner.getModid(), path));
    }
}

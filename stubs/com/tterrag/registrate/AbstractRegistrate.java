// Stands in for Registrate's com.tterrag.registrate.AbstractRegistrate.
package com.tterrag.registrate;

import com.tterrag.registrate.builders.BlockBuilder;
import com.tterrag.registrate.builders.BlockEntityBuilder;
import com.tterrag.registrate.builders.ItemBuilder;
import com.tterrag.registrate.util.entry.RegistryEntry;
import com.tterrag.registrate.util.nullness.NonNullFunction;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.RegisterEvent;

public abstract class AbstractRegistrate<S extends AbstractRegistrate<S>> {

    public static final class Registration<R, T extends R> {
        private final ResourceKey<? extends Registry<R>> registry;
        private final ResourceLocation id;
        private final Supplier<? extends T> creator;
        private final Object creativeTab;
        private RegistryEntry<R, ? extends R> entry;
        private T value;

        Registration(ResourceKey<? extends Registry<R>> registry, ResourceLocation id, Supplier<? extends T> creator,
                Object creativeTab) {
            this.registry = registry;
            this.id = id;
            this.creator = creator;
            this.creativeTab = creativeTab;
        }

        public ResourceKey<? extends Registry<R>> registry() {
            return registry;
        }

        public ResourceLocation id() {
            return id;
        }

        public Object creativeTab() {
            return creativeTab;
        }

        public RegistryEntry<R, ? extends R> entry() {
            return entry;
        }

        public T build() {
            if (value == null)
                value = creator.get();
            return value;
        }

        public T value() {
            return value;
        }
    }

    private final String modid;
    private final List<Registration<?, ?>> registrations = new ArrayList<>();
    private Object creativeTab;

    protected AbstractRegistrate(String modid) {
        this.modid = modid;
    }

    @SuppressWarnings("unchecked")
    protected S self() {
        return (S) this;
    }

    public String getModid() {
        return modid;
    }

    public List<Registration<?, ?>> getRegistrations() {
        return List.copyOf(registrations);
    }

    public S defaultCreativeTab(ResourceKey<CreativeModeTab> tab) {
        this.creativeTab = tab;
        return self();
    }

    public S setCreativeTab(DeferredHolder<CreativeModeTab, CreativeModeTab> tab) {
        this.creativeTab = tab;
        return self();
    }

    public <R, T extends R, E extends RegistryEntry<R, T>> E register(ResourceKey<? extends Registry<R>> registry,
            String name, Supplier<? extends T> creator, Function<Supplier<T>, E> entryFactory) {
        Registration<R, T> registration = new Registration<>(registry,
                ResourceLocation.fromNamespaceAndPath(modid, name), creator, creativeTab);
        E entry = entryFactory.apply(registration::build);
        registration.entry = entry;
        registrations.add(registration);
        return entry;
    }

    public S registerEventListeners(IEventBus bus) {
        bus.addListener(RegisterEvent.class, this::onRegister);
        return self();
    }

    private void onRegister(RegisterEvent event) {
        Set<ResourceKey<? extends Registry<?>>> keys = new LinkedHashSet<>();
        for (Registration<?, ?> registration : registrations)
            keys.add(registration.registry);
        for (ResourceKey<? extends Registry<?>> key : keys)
            registerAll(event, key);
    }

    @SuppressWarnings("unchecked")
    private <R> void registerAll(RegisterEvent event, ResourceKey<? extends Registry<?>> key) {
        ResourceKey<? extends Registry<R>> typed = (ResourceKey<? extends Registry<R>>) key;
        event.register(typed, helper -> {
            for (Registration<?, ?> registration : registrations) {
                if (registration.registry.equals(key))
                    helper.register(registration.id, (R) registration.build());
            }
        });
    }

    @SuppressWarnings("unchecked")
    public <R> Collection<RegistryEntry<R, R>> getAll(ResourceKey<? extends Registry<R>> registry) {
        List<RegistryEntry<R, R>> entries = new ArrayList<>();
        for (Registration<?, ?> registration : registrations) {
            if (registration.registry.equals(registry))
                entries.add((RegistryEntry<R, R>) registration.entry);
        }
        return entries;
    }

    public Object getCreativeTab(RegistryEntry<?, ?> entry) {
        for (Registration<?, ?> registration : registrations) {
            if (registration.entry == entry)
                return registration.creativeTab;
        }
        return null;
    }

    public <T extends net.minecraft.world.level.block.Block> BlockBuilder<T, S> block(String name,
            NonNullFunction<BlockBehaviour.Properties, T> factory) {
        return new BlockBuilder<>(self(), self(), name, factory);
    }

    public <T extends Item> ItemBuilder<T, S> item(String name, NonNullFunction<Item.Properties, T> factory) {
        return new ItemBuilder<>(self(), self(), name, factory);
    }

    public <T extends BlockEntity> BlockEntityBuilder<T, S> blockEntity(String name,
            BlockEntityBuilder.BlockEntityFactory<T> factory) {
        return new BlockEntityBuilder<>(self(), self(), name, factory);
    }
}

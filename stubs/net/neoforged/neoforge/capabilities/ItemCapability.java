// Stands in for NeoForge's net.neoforged.neoforge.capabilities.ItemCapability.
package net.neoforged.neoforge.capabilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class ItemCapability<T, C> extends BaseCapability<T, C> {
    private final Map<Item, List<ICapabilityProvider<ItemStack, C, T>>> providers = new HashMap<>();

    private ItemCapability(ResourceLocation name, Class<T> typeClass, Class<C> contextClass) {
        super(name, typeClass, contextClass);
    }

    public static <T, C> ItemCapability<T, C> create(ResourceLocation name, Class<T> typeClass, Class<C> contextClass) {
        return new ItemCapability<>(name, typeClass, contextClass);
    }

    public static <T> ItemCapability<T, Void> createVoid(ResourceLocation name, Class<T> typeClass) {
        return create(name, typeClass, void.class);
    }

    void add(Item item, ICapabilityProvider<ItemStack, C, T> provider) {
        providers.computeIfAbsent(item, key -> new ArrayList<>()).add(provider);
    }

    public boolean isRegistered(Item item) {
        return providers.containsKey(item);
    }

    public int providerCount() {
        int count = 0;
        for (List<?> list : providers.values()) {
            count += list.size();
        }
        return count;
    }

    public T getCapability(ItemStack stack, C context) {
        if (stack.isEmpty()) {
            return null;
        }
        List<ICapabilityProvider<ItemStack, C, T>> forItem = providers.get(stack.getItem());
        if (forItem != null) {
            for (ICapabilityProvider<ItemStack, C, T> provider : forItem) {
                T found = provider.getCapability(stack, context);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}

/*
 * Holds one manual page and resolves its icon, title and body on demand from suppliers and a key.
 */
package com.alsator.manual;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public record FactoryManualPage(
    String id,
    Supplier<ItemStack> iconSupplier,
    Supplier<Component> titleSupplier,
    String bodyKey
) {

    public ItemStack iconStack() {
        // Copies the supplied stack, so callers may change the result freely.
        return iconSupplier.get().copy();
    }

    public Component title() {
        return titleSupplier.get();
    }

    public Component body() {
        return Component.translatable(bodyKey);
    }
}

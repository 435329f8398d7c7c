// Stands in for Minecraft's net.minecraft.core.component.TypedDataComponent.
package net.minecraft.core.component;

public record TypedDataComponent<T>(DataComponentType<T> type, T value) {
}

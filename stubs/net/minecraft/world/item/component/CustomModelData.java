// Stands in for Minecraft's net.minecraft.world.item.component.CustomModelData.
package net.minecraft.world.item.component;

public record CustomModelData(int value) {
    public static final CustomModelData DEFAULT = new CustomModelData(0);
}

// Stands in for Minecraft's net.minecraft.world.item.component.ItemLore.
package net.minecraft.world.item.component;

import net.minecraft.network.chat.Component;

import java.util.ArrayList;
import java.util.List;

public record ItemLore(List<Component> lines, List<Component> styledLines) {
    public static final ItemLore EMPTY = new ItemLore(List.of());

    public ItemLore(List<Component> lines) {
        this(lines, lines);
    }

    public ItemLore withLineAdded(Component line) {
        List<Component> added = new ArrayList<>(lines);
        added.add(line);
        return new ItemLore(added);
    }
}

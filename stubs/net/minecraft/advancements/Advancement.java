// Stands in for Minecraft's net.minecraft.advancements.Advancement.
package net.minecraft.advancements;

import java.util.Optional;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public record Advancement(Optional<ResourceLocation> parent, AdvancementRequirements requirements, Optional<Component> name) {
    public Advancement(Optional<ResourceLocation> parent, AdvancementRequirements requirements) {
        this(parent, requirements, Optional.empty());
    }

    public boolean isRoot() {
        return parent.isEmpty();
    }
}

// Stands in for Minecraft's net.minecraft.world.item.ArmorMaterial.
package net.minecraft.world.item;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.item.crafting.Ingredient;

import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

public record ArmorMaterial(Map<ArmorItem.Type, Integer> defense, int enchantmentValue, Holder<SoundEvent> equipSound,
                            Supplier<Ingredient> repairIngredient, List<Layer> layers, float toughness,
                            float knockbackResistance) {
    public int getDefense(ArmorItem.Type type) {
        return defense.getOrDefault(type, 0);
    }

    public static final class Layer {
        private final ResourceLocation assetName;
        private final String suffix;
        private final boolean dyeable;

        public Layer(ResourceLocation assetName, String suffix, boolean dyeable) {
            this.assetName = assetName;
            this.suffix = suffix;
            this.dyeable = dyeable;
        }

        public Layer(ResourceLocation assetName) {
            this(assetName, "", false);
        }

        public ResourceLocation texture(boolean innerModel) {
            return ResourceLocation.fromNamespaceAndPath(assetName.getNamespace(),
                    "textures/models/armor/" + assetName.getPath() + "_layer_" + (innerModel ? 2 : 1) + suffix + ".png");
        }

        public boolean dyeable() {
            return dyeable;
        }
    }
}

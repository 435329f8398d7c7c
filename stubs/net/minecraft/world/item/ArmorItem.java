// Stands in for Minecraft's net.minecraft.world.item.ArmorItem.
package net.minecraft.world.item;

import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class ArmorItem extends Item implements Equipable {
    protected final Type type;
    protected final Holder<ArmorMaterial> material;
    private final int defense;
    private final float toughness;

    public ArmorItem(Holder<ArmorMaterial> material, Type type, Properties properties) {
        super(properties);
        this.material = material;
        this.type = type;
        this.defense = material.value().getDefense(type);
        this.toughness = material.value().toughness();
    }

    public Type getType() {
        return type;
    }

    public Holder<ArmorMaterial> getMaterial() {
        return material;
    }

    public int getDefense() {
        return defense;
    }

    public float getToughness() {
        return toughness;
    }

    @Override
    public int getEnchantmentValue() {
        return material.value().enchantmentValue();
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        return swapWithEquipmentSlot(this, level, player, hand);
    }

    @Override
    public EquipmentSlot getEquipmentSlot() {
        return type.getSlot();
    }

    @Override
    public Holder<SoundEvent> getEquipSound() {
        return material.value().equipSound();
    }

    public enum Type implements StringRepresentable {
        HELMET(EquipmentSlot.HEAD, 11, "helmet"),
        CHESTPLATE(EquipmentSlot.CHEST, 16, "chestplate"),
        LEGGINGS(EquipmentSlot.LEGS, 15, "leggings"),
        BOOTS(EquipmentSlot.FEET, 13, "boots"),
        BODY(EquipmentSlot.BODY, 16, "body");

        private final EquipmentSlot slot;
        private final int durabilityMultiplier;
        private final String name;

        Type(EquipmentSlot slot, int durabilityMultiplier, String name) {
            this.slot = slot;
            this.durabilityMultiplier = durabilityMultiplier;
            this.name = name;
        }

        public int getDurability(int factor) {
            return durabilityMultiplier * factor;
        }

        public EquipmentSlot getSlot() {
            return slot;
        }

        public String getName() {
            return name;
        }

        public boolean hasTrims() {
            return this != BODY;
        }

        @Override
        public String getSerializedName() {
            return name;
        }
    }
}

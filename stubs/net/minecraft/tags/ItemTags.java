// Stands in for Minecraft's net.minecraft.tags.ItemTags.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public final class ItemTags {
    public static final TagKey<Item> WOOL = create("wool");
    public static final TagKey<Item> PLANKS = create("planks");
    public static final TagKey<Item> LOGS = create("logs");
    public static final TagKey<Item> LOGS_THAT_BURN = create("logs_that_burn");
    public static final TagKey<Item> SAPLINGS = create("saplings");
    public static final TagKey<Item> LEAVES = create("leaves");
    public static final TagKey<Item> SAND = create("sand");
    public static final TagKey<Item> COALS = create("coals");
    public static final TagKey<Item> FISHES = create("fishes");
    public static final TagKey<Item> SWORDS = create("swords");
    public static final TagKey<Item> AXES = create("axes");
    public static final TagKey<Item> PICKAXES = create("pickaxes");
    public static final TagKey<Item> SHOVELS = create("shovels");
    public static final TagKey<Item> HOES = create("hoes");
    public static final TagKey<Item> DYEABLE = create("dyeable");
    public static final TagKey<Item> TRIMMABLE_ARMOR = create("trimmable_armor");
    public static final TagKey<Item> HEAD_ARMOR = create("head_armor");
    public static final TagKey<Item> CHEST_ARMOR = create("chest_armor");
    public static final TagKey<Item> LEG_ARMOR = create("leg_armor");
    public static final TagKey<Item> FOOT_ARMOR = create("foot_armor");
    public static final TagKey<Item> SMALL_FLOWERS = create("small_flowers");
    public static final TagKey<Item> FLOWERS = create("flowers");
    public static final TagKey<Item> BEDS = create("beds");
    public static final TagKey<Item> DOORS = create("doors");
    public static final TagKey<Item> BUTTONS = create("buttons");
    public static final TagKey<Item> SIGNS = create("signs");
    public static final TagKey<Item> BOATS = create("boats");
    public static final TagKey<Item> ARROWS = create("arrows");
    public static final TagKey<Item> MUSIC_DISCS = create("music_discs");
    public static final TagKey<Item> CREEPER_DROP_MUSIC_DISCS = create("creeper_drop_music_discs");
    public static final TagKey<Item> REPAIRS_LEATHER_ARMOR = create("repairs_leather_armor");
    public static final TagKey<Item> REPAIRS_IRON_ARMOR = create("repairs_iron_armor");
    public static final TagKey<Item> REPAIRS_NETHERITE_ARMOR = create("repairs_netherite_armor");

    private ItemTags() {
    }

    private static TagKey<Item> create(String name) {
        return TagKey.create(Registries.ITEM, ResourceLocation.withDefaultNamespace(name));
    }

    public static TagKey<Item> create(ResourceLocation name) {
        return TagKey.create(Registries.ITEM, name);
    }
}

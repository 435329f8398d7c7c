// Stands in for NeoForge's net.neoforged.neoforge.common.Tags.
package net.neoforged.neoforge.common;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;

public final class Tags {
    private Tags() {
    }

    private static <T> TagKey<T> tag(ResourceKey<? extends Registry<T>> registry, String path) {
        return TagKey.create(registry, ResourceLocation.fromNamespaceAndPath("c", path));
    }

    public static final class Blocks {
        public static final TagKey<Block> BARRELS = tag(Registries.BLOCK, "barrels");
        public static final TagKey<Block> BOOKSHELVES = tag(Registries.BLOCK, "bookshelves");
        public static final TagKey<Block> CHESTS = tag(Registries.BLOCK, "chests");
        public static final TagKey<Block> END_STONES = tag(Registries.BLOCK, "end_stones");
        public static final TagKey<Block> GLASS_BLOCKS = tag(Registries.BLOCK, "glass_blocks");
        public static final TagKey<Block> GLASS_PANES = tag(Registries.BLOCK, "glass_panes");
        public static final TagKey<Block> GRAVELS = tag(Registries.BLOCK, "gravels");
        public static final TagKey<Block> NETHERRACKS = tag(Registries.BLOCK, "netherracks");
        public static final TagKey<Block> ORES = tag(Registries.BLOCK, "ores");
        public static final TagKey<Block> PLAYER_WORKSTATIONS_CRAFTING_TABLES = tag(Registries.BLOCK, "player_workstations/crafting_tables");
        public static final TagKey<Block> SANDSTONE_BLOCKS = tag(Registries.BLOCK, "sandstone/blocks");

        private Blocks() {
        }
    }

    public static final class Items {
        public static final TagKey<Item> INGOTS = tag(Registries.ITEM, "ingots");
        public static final TagKey<Item> NUGGETS = tag(Registries.ITEM, "nuggets");

        private Items() {
        }
    }

    public static final class Biomes {
        public static final TagKey<Biome> IS_ICY = tag(Registries.BIOME, "is_icy");
        public static final TagKey<Biome> IS_SANDY = tag(Registries.BIOME, "is_sandy");
        public static final TagKey<Biome> IS_SNOWY = tag(Registries.BIOME, "is_snowy");

        private Biomes() {
        }
    }
}

// Stands in for Create's com.simibubi.create.AllBlocks.
package com.simibubi.create;

import com.google.common.base.Suppliers;
import com.simibubi.create.content.logistics.vault.ItemVaultBlock;
import com.tterrag.registrate.util.entry.BlockEntry;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;

public class AllBlocks {

    public static final BlockEntry<RotatedPillarBlock> SHAFT = block("shaft", RotatedPillarBlock::new);
    public static final BlockEntry<RotatedPillarBlock> FLYWHEEL = block("flywheel", RotatedPillarBlock::new);
    public static final BlockEntry<Block> DISPLAY_LINK = block("display_link", Block::new);
    public static final BlockEntry<Block> FLUID_TANK = block("fluid_tank", Block::new);
    public static final BlockEntry<Block> CREATIVE_FLUID_TANK = block("creative_fluid_tank", Block::new);
    public static final BlockEntry<Block> CLIPBOARD = block("clipboard", Block::new);
    public static final BlockEntry<ItemVaultBlock> ITEM_VAULT = block("item_vault", ItemVaultBlock::new);
    public static final BlockEntry<Block> RAILWAY_CASING = block("railway_casing", Block::new);
    public static final BlockEntry<Block> STRESSOMETER = block("stressometer", Block::new);
    public static final BlockEntry<Block> SPEEDOMETER = block("speedometer", Block::new);
    public static final BlockEntry<Block> THRESHOLD_SWITCH = block("stockpile_switch", Block::new);
    public static final BlockEntry<Block> SMART_OBSERVER = block("content_observer", Block::new);
    public static final BlockEntry<Block> TRACK_STATION = block("track_station", Block::new);
    public static final BlockEntry<Block> FACTORY_GAUGE = block("factory_gauge", Block::new);
    public static final BlockEntry<Block> ANDESITE_TUNNEL = block("andesite_tunnel", Block::new);
    public static final BlockEntry<Block> BRASS_TUNNEL = block("brass_tunnel", Block::new);
    public static final BlockEntry<Block> CHUTE = block("chute", Block::new);
    public static final BlockEntry<Block> SMART_CHUTE = block("smart_chute", Block::new);
    public static final BlockEntry<Block> MECHANICAL_PRESS = block("mechanical_press", Block::new);
    public static final BlockEntry<Block> MECHANICAL_SAW = block("mechanical_saw", Block::new);
    public static final BlockEntry<Block> ENCASED_FAN = block("encased_fan", Block::new);
    public static final BlockEntry<Block> DEPLOYER = block("deployer", Block::new);
    public static final BlockEntry<Block> MECHANICAL_MIXER = block("mechanical_mixer", Block::new);
    public static final BlockEntry<Block> SPOUT = block("spout", Block::new);
    public static final BlockEntry<Block> CRUSHING_WHEEL = block("crushing_wheel", Block::new);
    public static final BlockEntry<Block> MECHANICAL_CRAFTER = block("mechanical_crafter", Block::new);
    public static final BlockEntry<Block> BASIN = block("basin", Block::new);

    private static <T extends Block> BlockEntry<T> block(String name, Function<BlockBehaviour.Properties, T> factory) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("create", name);
        Supplier<T> block = Suppliers.memoize(() ->
                Registry.register(BuiltInRegistries.BLOCK, id, factory.apply(BlockBehaviour.Properties.of())));
        Supplier<Item> item = Suppliers.memoize(() ->
                Registry.register(BuiltInRegistries.ITEM, id, new BlockItem(block.get(), new Item.Properties())));
        return new BlockEntry<>(ResourceKey.create(Registries.BLOCK, id), block, item);
    }
}

// Stands in for Create's com.simibubi.create.AllBlockEntityTypes.
package com.simibubi.create;

import com.google.common.base.Suppliers;
import com.simibubi.create.content.logistics.vault.ItemVaultBlockEntity;
import com.simibubi.create.content.trains.track.TrackBlockEntity;
import com.tterrag.registrate.util.entry.BlockEntityEntry;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntityType;

public class AllBlockEntityTypes {

    public static final BlockEntityEntry<TrackBlockEntity> TRACK = track();
    public static final BlockEntityEntry<ItemVaultBlockEntity> ITEM_VAULT = itemVault();

    private static BlockEntityEntry<TrackBlockEntity> track() {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("create", "track");
        Supplier<BlockEntityType<TrackBlockEntity>> type = Suppliers.memoize(() -> {
            AtomicReference<BlockEntityType<TrackBlockEntity>> holder = new AtomicReference<>();
            holder.set(BlockEntityType.Builder.<TrackBlockEntity>of(
                    (pos, state) -> new TrackBlockEntity(holder.get(), pos, state)).build(null));
            return Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, id, holder.get());
        });
        return new BlockEntityEntry<>(ResourceKey.create(Registries.BLOCK_ENTITY_TYPE, id), type, List.of(), null,
                null, true);
    }

    private static BlockEntityEntry<ItemVaultBlockEntity> itemVault() {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("create", "item_vault");
        Supplier<BlockEntityType<ItemVaultBlockEntity>> type = Suppliers.memoize(() -> {
            AtomicReference<BlockEntityType<ItemVaultBlockEntity>> holder = new AtomicReference<>();
            holder.set(BlockEntityType.Builder.<ItemVaultBlockEntity>of(
                    (pos, state) -> new ItemVaultBlockEntity(holder.get(), pos, state), AllBlocks.ITEM_VAULT.get()).build(null));
            return Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, id, holder.get());
        });
        return new BlockEntityEntry<>(ResourceKey.create(Registries.BLOCK_ENTITY_TYPE, id), type, List.of(),
                null, null, true);
    }
}

/*
 * Holds the server-wide frequency table for entity types. It reads measured kHz values from a
 * registered data map keyed by entity type, and lists every registered type whose category is not
 * MISC. It hands both to FrequencyTable.build and caches the result in a volatile field. The
 * Registration subscriber registers the data map type on the mod bus. The Reload subscriber clears
 * the cache when entity type data maps are updated, so the next table() call rebuilds from the new
 * values.
 */
package com.alsator.repeller;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.registries.datamaps.DataMapType;
import net.neoforged.neoforge.registries.datamaps.DataMapsUpdatedEvent;
import net.neoforged.neoforge.registries.datamaps.RegisterDataMapTypesEvent;

import org.jetbrains.annotations.Nullable;

/**
 * The frequency table for all entity types (see {@link FrequencyTable}).
 *
 * <p>Measured frequencies come from a data map; every other non-MISC entity type in the
 * registry gets a slot as well. The table is built lazily and dropped whenever the entity
 * type data maps are updated.</p>
 */
public final class RepellerFrequencies
{
    /**
     * Entry value in the data map, read from a single "khz" field.
     */
    public record Frequency(double khz)
    {
        public static final Codec<Frequency> CODEC = RecordCodecBuilder.create(instance ->
            instance.group(
                Codec.DOUBLE.fieldOf("khz").forGetter(Frequency::khz)
            ).apply(instance, Frequency::new));
    }

    public static final DataMapType<EntityType<?>, Frequency> DATA_MAP = DataMapType.builder(
        ResourceLocation.fromNamespaceAndPath("create_stats", "repeller_frequencies"),
        Registries.ENTITY_TYPE,
        Frequency.CODEC).build();

    /**
     * Null until first use and again after each entity type data map update.
     */
    @Nullable
    private static volatile FrequencyTable table;

    private RepellerFrequencies()
    {
    }

    public static FrequencyTable table()
    {
        // The field is read once into a local, so a concurrent reset cannot turn the return value
        // into null. Two threads may both build, and with the same registry and data map they get
        // the same table.
        FrequencyTable current = table;
        if (current == null)
        {
            current = build();
            table = current;
        }
        return current;
    }

    /** The frequency, in tenths of a kHz, assigned to this type. */
    public static int tenthsOf(EntityType<?> type)
    {
        // Types not in the table, such as MISC types, still get an answer from FrequencyTable's
        // hash fallback.
        return table().tenthsOf(idOf(type));
    }

    public static String idOf(EntityType<?> type)
    {
        return BuiltInRegistries.ENTITY_TYPE.getKey(type).toString();
    }

    /** The type registered under {@code id}, or null when there is none or it is a MISC type. */
    @Nullable
    public static EntityType<?> typeOf(String id)
    {
        // Null, empty or unparsable ids all yield null without a registry lookup.
        ResourceLocation location = id == null || id.isEmpty() ? null : ResourceLocation.tryParse(id);
        if (location == null || !BuiltInRegistries.ENTITY_TYPE.containsKey(location)) return null;
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(location);
        return type.getCategory() == MobCategory.MISC ? null : type;
    }

    private static FrequencyTable build()
    {
        Map<String, Double> measures = new HashMap<>();
        for (Map.Entry<ResourceKey<EntityType<?>>, Frequency> entry
            : BuiltInRegistries.ENTITY_TYPE.getDataMap(DATA_MAP).entrySet())
        {
            // Keys become plain "namespace:path" strings, the same form that idOf produces, so
            // measures match roster ids.
            measures.put(entry.getKey().location().toString(), entry.getValue().khz());
        }
        List<String> ids = new ArrayList<>();
        for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE)
        {
            // MISC types get no slot of their own.
            if (type.getCategory() != MobCategory.MISC) ids.add(idOf(type));
        }
        return FrequencyTable.build(measures, ids);
    }

    @EventBusSubscriber(modid = "create_stats", bus = EventBusSubscriber.Bus.MOD)
    public static final class Registration
    {
        private Registration()
        {
        }

        @SubscribeEvent
        public static void register(RegisterDataMapTypesEvent event)
        {
            event.register(DATA_MAP);
        }
    }

    /** Drops the cached table when the entity type data maps change; the next
     *  {@link #table()} call rebuilds it. */
    @EventBusSubscriber(modid = "create_stats")
    public static final class Reload
    {
        private Reload()
        {
        }

        @SubscribeEvent
        public static void onDataMaps(DataMapsUpdatedEvent event)
        {
            // Updates for other registries keep the cached table.
            if (event.getRegistryKey().equals(Registries.ENTITY_TYPE)) table = null;
        }
    }
}

package com.alsator.power;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.energy.IEnergyStorage;

import org.jetbrains.annotations.Nullable;

/**
 * Classifies energy handlers from other mods as network mouths (cables, ports)
 * or as real energy storage.
 *
 * <p>The block a handler sits in decides first, through the two block tags
 * below; the answer is remembered per handler class. Without a tag answer,
 * known class-name prefixes are matched instead.</p>
 */
public final class FeForeignHandlers {

    /** Blocks whose handlers only move power: cables, connectors, ports. */
    public static final TagKey<Block> FOREIGN_NETWORK_MOUTHS = TagKey.create(Registries.BLOCK,
            ResourceLocation.fromNamespaceAndPath("create_stats", "foreign_network_mouths"));

    /**
     * Real energy storage from other mods. Checked before the mouth tag, so a
     * block in both is treated as storage.
     */
    public static final TagKey<Block> FOREIGN_ENERGY_STORAGE = TagKey.create(Registries.BLOCK,
            ResourceLocation.fromNamespaceAndPath("create_stats", "foreign_energy_storage"));

    /**
     * Matched with startsWith, so an entry ending in "." or "$" covers a whole package or every
     * nested class, and one without covers that class and any class whose name extends it.
     */
    private static final String[] NETWORK_MOUTHS = {
            "com.mrh0.createaddition.blocks.connector.",
            "org.antarcticgardens.cna.content.electricity.connector.",
            "mekanism.common.tile.transmitter.",
            "mekanism.common.content.network.",
            "cofh.thermal.core.tileentity.device.",
            "cofh.lib.energy.EnergyStorageCoFH$",
            "cofh.thermal.dynamics.",
            "sonar.fluxnetworks.common.connection.",
            "sonar.fluxnetworks.common.blockentity.",
            "owmii.powah.block.cable.",
            "owmii.lib.block.AbstractEnergyBlock$",
            "com.enderio.conduits.common.",
            "de.maxhenkel.pipez.blocks.tileentity.",
            "appeng.blockentity.networking.EnergyAcceptorBlockEntity",
            "appeng.me.energy.",
            "blusunrize.immersiveengineering.common.blocks.metal.ConnectorBlockEntity",
            "blusunrize.immersiveengineering.api.energy."
    };

    /** Class-name prefixes of handlers known to be real energy storage. */
    private static final String[] KNOWN_STORAGE = {
            "com.mrh0.createaddition.blocks.modular_accumulator.",
            "mekanism.common.tile.multiblock.TileEntityInductionCasing",
            "mekanism.common.content.matrix.",
            "owmii.powah.block.energycell.",
            "owmii.powah.block.reactor.",
            "cofh.thermal.core.tileentity.storage.EnergyCellTile",
            "blusunrize.immersiveengineering.common.blocks.metal.CapacitorBlockEntity",
            "appeng.blockentity.networking.EnergyCellBlockEntity"
    };

    /**
     * Memoised prefix answers keyed by class name; concurrent maps because lookups may come from
     * more than one thread. Entries live until forgetLearned.
     */
    private static final Map<String, Boolean> CACHE = new ConcurrentHashMap<>();
    /**
     * Kept apart from CACHE because a class can be tested against both lists and each answer is
     * stored separately.
     */
    private static final Map<String, Boolean> STORAGE_CACHE = new ConcurrentHashMap<>();

    /** What one block's tag says about the handler inside it. */
    private enum Declared { MOUTH, STORAGE, NEITHER }

    /** The tag answer seen for each handler class, recorded once per class. */
    private static final Map<String, Declared> LEARNED = new ConcurrentHashMap<>();

    private FeForeignHandlers() {}

    /**
     * Record what the block at {@code pos} declares for this handler's class.
     * Our own handlers and classes already learned are skipped.
     */
    public static void learn(@Nullable BlockGetter level, @Nullable BlockPos pos,
                             @Nullable IEnergyStorage handler) {
        // Nothing to read without all three, so nothing is recorded.
        if (level == null || pos == null || handler == null) return;
        // Our own handlers are classified by type below, so a tag on their block never overrides
        // that.
        if (handler instanceof FeReserve || handler instanceof FeConsumer) return;
        String key = handler.getClass().getName();
        // First block seen wins for the whole class; later blocks holding the same class are not
        // consulted until forgetLearned.
        if (LEARNED.containsKey(key)) return;
        BlockState state = level.getBlockState(pos);
        LEARNED.put(key, state.is(FOREIGN_ENERGY_STORAGE) ? Declared.STORAGE
                : state.is(FOREIGN_NETWORK_MOUTHS) ? Declared.MOUTH : Declared.NEITHER);
    }

    /** True for a foreign handler that only moves power (a cable or port), never for storage. */
    public static boolean isNetworkMouth(IEnergyStorage handler) {
        if (handler == null) return false;
        if (handler instanceof FeReserve || handler instanceof FeConsumer) return false;
        // Storage is checked first, so a class matching both prefix lists or tagged storage is
        // never a mouth.
        if (isKnownStorage(handler)) return false;
        Declared declared = LEARNED.get(handler.getClass().getName());
        if (declared == Declared.MOUTH) return true;
        if (declared == Declared.STORAGE) return false;
        // Without a tag answer, a handler reporting no capacity counts as a mouth.
        if (handler.getMaxEnergyStored() <= 0) return true;
        // Reached only with positive capacity and no tag answer; the prefix list then decides,
        // defaulting to false.
        return CACHE.computeIfAbsent(handler.getClass().getName(), FeForeignHandlers::matchesMouth);
    }

    /** True for a handler that is real energy storage, ours or another mod's. */
    public static boolean isKnownStorage(IEnergyStorage handler) {
        if (handler == null) return false;
        // Our own reserve is always storage and our own consumer never is, whatever any tag or
        // list says.
        if (handler instanceof FeReserve) return true;
        if (handler instanceof FeConsumer) return false;
        // The block's declared tag outranks the class-name list.
        Declared declared = LEARNED.get(handler.getClass().getName());
        if (declared == Declared.STORAGE) return true;
        if (declared == Declared.MOUTH) return false;
        // Falls back to the class-name list only when no block tag was learned or the tag said
        // NEITHER.
        return STORAGE_CACHE.computeIfAbsent(handler.getClass().getName(), FeForeignHandlers::matchesStorage);
    }

    /** Drop every learned or memoised answer. */
    public static void forgetLearned() {
        // All three maps are cleared together so no memoised prefix answer outlives the tag
        // answers it was ranked against.
        LEARNED.clear();
        CACHE.clear();
        STORAGE_CACHE.clear();
    }

    private static boolean matchesMouth(String className) {
        return matchesAny(className, NETWORK_MOUTHS);
    }

    private static boolean matchesStorage(String className) {
        return matchesAny(className, KNOWN_STORAGE);
    }

    private static boolean matchesAny(String className, String[] prefixes) {
        for (String prefix : prefixes) {
            if (className.startsWith(prefix)) return true;
        }
        return false;
    }
}

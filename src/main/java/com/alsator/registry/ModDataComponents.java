/*
 * Declares the mod's item data component types in a single deferred register under the
 * create_stats namespace. Each type pairs a persistent codec, used when an item stack is saved,
 * with a stream codec, used when it is sent over the network, so the value survives both reloads
 * and client sync. The four integer components use Codec.INT on disk and VAR_INT on the wire. The
 * record-valued components reuse the codecs their own classes provide. No holder resolves until
 * register(bus) has attached the register and registration has run.
 */
package com.alsator.registry;

import com.alsator.aviatorhelmet.AviatorGoggles;
import com.alsator.driverhelmet.HelmetVisor;
import com.alsator.security.LockerSeal;
import com.mojang.serialization.Codec;

import net.minecraft.core.GlobalPos;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The mod's data components.
 */
public class ModDataComponents {
    /**
     * Entries become create_stats:name, for example create_stats:content.
     */
    public static final DeferredRegister<DataComponentType<?>> COMPONENTS = DeferredRegister
            .create(Registries.DATA_COMPONENT_TYPE, "create_stats");

    /**
     * VAR_INT writes small values in fewer bytes than a fixed int while Codec.INT stores the full
     * range on disk.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Integer>> CONTENT = COMPONENTS
            .register("content",
                    () -> DataComponentType.<Integer>builder()
                            .persistent(Codec.INT)
                            .networkSynchronized(ByteBufCodecs.VAR_INT)
                            .build());

    /** See {@link LockerSeal}. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<LockerSeal>> LOCKER_SEAL = COMPONENTS
            .register("locker_seal",
                    () -> DataComponentType.<LockerSeal>builder()
                            .persistent(LockerSeal.CODEC)
                            .networkSynchronized(LockerSeal.STREAM_CODEC)
                            .build());

    /** The FE a capacitor is holding. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Integer>> STORED_FE = COMPONENTS
            .register("stored_fe",
                    () -> DataComponentType.<Integer>builder()
                            .persistent(Codec.INT)
                            .networkSynchronized(ByteBufCodecs.VAR_INT)
                            .build());

    /** The mode a capacitor is currently set to. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Integer>> CAPACITOR_MODE = COMPONENTS
            .register("capacitor_mode",
                    () -> DataComponentType.<Integer>builder()
                            .persistent(Codec.INT)
                            .networkSynchronized(ByteBufCodecs.VAR_INT)
                            .build());

    /** Where a hose was last tied to, as a dimension and a position together. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<GlobalPos>> VACUUM_HOSE = COMPONENTS
            .register("vacuum_hose",
                    () -> DataComponentType.<GlobalPos>builder()
                            .persistent(GlobalPos.CODEC)
                            .networkSynchronized(GlobalPos.STREAM_CODEC)
                            .build());

    /** See {@link HelmetVisor}. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<HelmetVisor>> HELMET_VISOR = COMPONENTS
            .register("helmet_visor",
                    () -> DataComponentType.<HelmetVisor>builder()
                            .persistent(HelmetVisor.CODEC)
                            .networkSynchronized(HelmetVisor.STREAM_CODEC)
                            .build());

    /** See {@link AviatorGoggles}. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<AviatorGoggles>> AVIATOR_GOGGLES = COMPONENTS
            .register("aviator_goggles",
                    () -> DataComponentType.<AviatorGoggles>builder()
                            .persistent(AviatorGoggles.CODEC)
                            .networkSynchronized(AviatorGoggles.STREAM_CODEC)
                            .build());

    /**
     * Must be called while the mod event bus is being set up, before any holder here is read.
     */
    public static void register(IEventBus bus) {
        COMPONENTS.register(bus);
    }
}

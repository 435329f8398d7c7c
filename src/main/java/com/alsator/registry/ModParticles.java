/*
 * Registers one particle type, create_stats:vacuum_air, through a deferred register that register
 * attaches to the mod event bus.
 */
package com.alsator.registry;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Particle type registry.
 * Registered particle ID: create_stats:vacuum_air
 */
public final class ModParticles {

    private ModParticles() {}

    /**
     * Unlike the other registers in this package, this one is public, so callers can reach the
     * register itself. Its entries still resolve only after register has run.
     */
    public static final DeferredRegister<ParticleType<?>> PARTICLES =
        DeferredRegister.create(Registries.PARTICLE_TYPE, "create_stats");

    /** Vacuum air particle; does not override Minecraft's particle limit. */
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> VACUUM_AIR =
        PARTICLES.register("vacuum_air", () -> new SimpleParticleType(false));

    /**
     * Call this once with the mod event bus, before the registry event fires.
     */
    public static void register(IEventBus eventBus) {
        PARTICLES.register(eventBus);
    }
}

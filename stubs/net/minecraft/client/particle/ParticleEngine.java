// Stands in for Minecraft's net.minecraft.client.particle.ParticleEngine.
package net.minecraft.client.particle;

import java.util.ArrayList;
import java.util.List;

public class ParticleEngine {
    private final List<Particle> particles = new ArrayList<>();
    private final java.util.Map<net.minecraft.core.particles.ParticleType<?>, ParticleProvider<?>> providers =
            new java.util.HashMap<>();

    public <T extends net.minecraft.core.particles.ParticleOptions> void register(
            net.minecraft.core.particles.ParticleType<T> type, ParticleProvider<T> provider) {
        providers.put(type, provider);
    }

    /** The sprite set stays empty here, as no atlas is stitched: its sprites read as none. */
    public <T extends net.minecraft.core.particles.ParticleOptions> void register(
            net.minecraft.core.particles.ParticleType<T> type, SpriteParticleRegistration<T> registration) {
        providers.put(type, registration.create(new SpriteSet() {
            @Override
            public net.minecraft.client.renderer.texture.TextureAtlasSprite get(int age, int lifetime) {
                return null;
            }

            @Override
            public net.minecraft.client.renderer.texture.TextureAtlasSprite get(
                    net.minecraft.util.RandomSource random) {
                return null;
            }
        }));
    }

    /** Builds the particle through its type's provider, in the client's current level, and keeps it. */
    @SuppressWarnings("unchecked")
    public <T extends net.minecraft.core.particles.ParticleOptions> Particle createParticle(T options, double x,
            double y, double z, double xSpeed, double ySpeed, double zSpeed) {
        ParticleProvider<T> provider = (ParticleProvider<T>) providers.get(options.getType());
        if (provider == null) {
            return null;
        }
        Particle particle = provider.createParticle(options, net.minecraft.client.Minecraft.getInstance().level, x, y,
                z, xSpeed, ySpeed, zSpeed);
        add(particle);
        return particle;
    }

    /** The live particles, oldest first. */
    public List<Particle> particles() {
        return List.copyOf(particles);
    }

    public void add(Particle particle) {
        if (particle != null) {
            particles.add(particle);
        }
    }

    public void tick() {
        for (Particle particle : List.copyOf(particles)) {
            particle.tick();
            if (!particle.isAlive()) {
                particles.remove(particle);
            }
        }
    }

    @FunctionalInterface
    public interface SpriteParticleRegistration<T extends net.minecraft.core.particles.ParticleOptions> {
        ParticleProvider<T> create(SpriteSet sprites);
    }
}

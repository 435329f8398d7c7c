// Stands in for Minecraft's net.minecraft.client.particle.ParticleProvider.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleOptions;

@FunctionalInterface
public interface ParticleProvider<T extends ParticleOptions> {
    Particle createParticle(T type, ClientLevel level, double x, double y, double z, double xSpeed, double ySpeed,
            double zSpeed);

    @FunctionalInterface
    interface Sprite<T extends ParticleOptions> {
        TextureSheetParticle createParticle(T type, ClientLevel level, double x, double y, double z, double xSpeed,
                double ySpeed, double zSpeed);
    }
}

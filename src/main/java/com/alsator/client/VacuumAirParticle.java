/*
 * A client-side puff particle that is pulled toward a fixed target point each tick. Its velocity
 * eases toward a mix of straight pull and sideways swirl. Its alpha combines a fade-in by age with
 * a fade-out by distance. The Provider passes the spawn call's velocity arguments through as the
 * target coordinates.
 */
package com.alsator.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.world.phys.Vec3;

// "air being drawn into the mouth": a short-lived puff that accelerates toward
// the target with a faint tangential spin. It fades in on birth and fades out
// as it converges on the target. It has no gravity or physics: the pull makes
// all the motion.
public class VacuumAirParticle extends TextureSheetParticle {

    private final Vec3 target;
    /**
     * Picked at random as +1 or -1, so neighbouring puffs swirl in opposite directions.
     */
    private final double spinSign;
    private final SpriteSet sprites;
    private final float fullAlpha;

    protected VacuumAirParticle(ClientLevel level, double x, double y, double z,
                                double targetX, double targetY, double targetZ,
                                SpriteSet sprites) {
        super(level, x, y, z);
        this.target = new Vec3(targetX, targetY, targetZ);
        this.sprites = sprites;
        this.spinSign = random.nextBoolean() ? 1 : -1;
        // Lives between 18 and 27 ticks unless it reaches the target first.
        this.lifetime = 18 + random.nextInt(10);
        // Size between 0.035 and 0.07.
        this.quadSize = 0.035f + random.nextFloat() * 0.035f;
        this.gravity = 0;
        this.hasPhysics = false;
        // Peak alpha between 0.35 and 0.6. Alpha starts at 0, so a new puff is invisible until its
        // first tick.
        this.fullAlpha = 0.35f + random.nextFloat() * 0.25f;
        this.alpha = 0;
        // uniformly light grey tint
        float v = 0.9f + random.nextFloat() * 0.1f;
        this.rCol = v;
        this.gCol = v;
        this.bCol = v;
        this.xd = 0;
        this.yd = 0;
        this.zd = 0;
        setSpriteFromAge(sprites);
    }

    @Override
    public void tick() {
        // The previous position is kept for interpolation between ticks.
        this.xo = x;
        this.yo = y;
        this.zo = z;
        // Post-increment: the age check uses the old value, and the fade-in below uses the new
        // one.
        if (age++ >= lifetime) {
            remove();
            return;
        }
        Vec3 pos = new Vec3(x, y, z);
        Vec3 toTarget = target.subtract(pos);
        double d = toTarget.length();
        // Within 0.12 blocks the puff is removed before the direction is normalized, which also
        // keeps d away from zero.
        if (d < 0.12) {
            // reached the target
            remove();
            return;
        }

        // speed toward the target grows as the particle gets closer, capped at 0.5
        Vec3 toward = toTarget.scale(1 / d);
        // Example: d=2 gives 0.05+0.08=0.13. At d=0.35 or less the raw value is about 0.507, which
        // the cap cuts to 0.5.
        double speed = Math.min(0.5, 0.05 + 0.16 / Math.max(0.35, d));

        // faint tangential swirl, fading out within 5 blocks of the target
        Vec3 side = new Vec3(0, 1, 0).cross(toward);
        if (side.lengthSqr() < 1.0E-6) side = new Vec3(1, 0, 0).cross(toward);
        side = side.normalize();
        // Example: d=2 and speed 0.13 give 0.13*0.8*0.6 = about 0.062 sideways. At 5 blocks or
        // more the swirl is zero.
        double swirl = spinSign * speed * 0.8 * Math.max(0, 1 - d / 5.0);

        Vec3 want = toward.scale(speed).add(side.scale(swirl));
        // ease the velocity toward the desired direction -- no instant snap
        xd += (want.x - xd) * 0.4;
        yd += (want.y - yd) * 0.4;
        zd += (want.z - zd) * 0.4;
        move(xd, yd, zd);

        // fade in over four ticks, fade out within 0.6 blocks of the target
        float fadeIn = Math.min(1, age / 4.0f);
        // Full opacity beyond 0.6 blocks; at 0.3 blocks it is half.
        float fadeOut = (float) Math.min(1, d / 0.6);
        this.alpha = fullAlpha * fadeIn * fadeOut;

        setSpriteFromAge(sprites);
    }

    @Override
    public ParticleRenderType getRenderType() {
        return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
    }

    public static class Provider implements ParticleProvider<SimpleParticleType> {

        private final SpriteSet sprites;

        public Provider(SpriteSet sprites) {
            this.sprites = sprites;
        }

        // the velocity arguments carry the target position
        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level,
                                       double x, double y, double z, double xd, double yd, double zd) {
            // The xd, yd and zd arguments become the target position, not a velocity; the
            // constructor starts the particle at rest.
            return new VacuumAirParticle(level, x, y, z, xd, yd, zd, sprites);
        }
    }
}

/*
 * Server-side energy effects for an FeConsumer: drawing energy from adjacent blocks that expose an
 * energy capability, and playing a sound, with sparks on power loss, when its powered state
 * changes. handleTransition runs both, charging first and then polling the consumer's transition
 * value, which the sign of the sound choice reads.
 */
package com.alsator.power;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;

public final class FePowerFx {
    private FePowerFx() {
    }

    public static void handleTransition(Level level, BlockPos pos, FeConsumer power) {
        chargeFromNeighbors(level, pos, power);
        playTransition(level, pos, power.pollTransition());
    }

    /**
     * Fills the consumer's free space from the six neighbours in Direction order, asking each
     * through the face that touches this block. Each transfer is simulated on both sides first, so
     * the source only really gives what the consumer said it would accept, and want then shrinks
     * by what was really received.
     */
    public static void chargeFromNeighbors(Level level, BlockPos pos, FeConsumer power) {
        if (level == null || level.isClientSide()) return;
        if (power.isSuppressed()) return;
        int want = power.getMaxEnergyStored() - power.getEnergyStored();
        if (want <= 0) return;
        for (Direction direction : Direction.values()) {
            // Stop once the consumer is full rather than querying the remaining neighbours.
            if (want <= 0) return;
            IEnergyStorage source = level.getCapability(
                Capabilities.EnergyStorage.BLOCK,
                pos.relative(direction),
                direction.getOpposite()
            );
            if (source == null || !source.canExtract()) continue;
            int offered = source.extractEnergy(want, true);
            if (offered <= 0) continue;
            int accept = power.receiveEnergy(offered, true);
            if (accept <= 0) continue;
            int moved = source.extractEnergy(accept, false);
            if (moved <= 0) continue;
            want -= power.receiveEnergy(moved, false);
        }
    }

    /**
     * A positive transition plays the activation sound, a negative one the deactivation sound plus
     * sparks, and 0 does nothing; the null player argument sends the sound to all nearby players.
     */
    public static void playTransition(Level level, BlockPos pos, int transition) {
        if (transition == 0 || level == null || level.isClientSide()) return;
        if (transition > 0) {
            level.playSound(null, pos, SoundEvents.BEACON_ACTIVATE, SoundSource.BLOCKS, 0.55f, 1.45f);
        } else {
            level.playSound(null, pos, SoundEvents.BEACON_DEACTIVATE, SoundSource.BLOCKS, 0.65f, 0.75f);
            // Particles can only be sent from a server level.
            if (level instanceof ServerLevel server) {
                server.sendParticles(
                    ParticleTypes.ELECTRIC_SPARK,
                    pos.getX() + 0.5,
                    pos.getY() + 0.6,
                    pos.getZ() + 0.5,
                    12,
                    0.3,
                    0.25,
                    0.3,
                    0.05
                );
            }
        }
    }
}

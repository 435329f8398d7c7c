/*
 * Plays client-side sounds and spawns particles for a powered door while it moves, chosen by the
 * door's effective opening style. Each tick, tick reads the door's progress and move timing,
 * starts a looping sound, and fires one-shot midway and arrival clips at fixed fractions of the
 * move. Each one-shot is gated by a cue slot that the block entity lets be claimed once per move.
 * On a double door only one half plays sounds, while particles come from both halves and depend on
 * the opening style and the sealness value.
 */
package com.alsator.client;

import com.alsator.block.DoorMaterial;
import com.alsator.block.DoorOpening;
import com.alsator.block.PoweredDoorBlock;
import com.alsator.blockentity.PoweredDoorBE;
import com.alsator.sound.DoorClip;
import com.alsator.sound.DoorSound;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoorHingeSide;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Client-side sound and particle cues for powered doors, chosen from the door's effective {@link DoorOpening}.
 */
@OnlyIn(Dist.CLIENT)
public final class PoweredDoorEffects {
    // Cue slots, each claimed at most once per move.
    private static final int CUE_MIDWAY = 0;
    /**
     * Slot indices passed to claimCue, so the midway and arrival cues are tracked separately.
     */
    private static final int CUE_ARRIVAL = 1;

    private PoweredDoorEffects() {}

    public static void tick(PoweredDoorBE be) {
        Level level = be.getLevel();
        BlockState state = be.getBlockState();
        if (level == null || !(state.getBlock() instanceof PoweredDoorBlock pdb)) {
            return;
        }

        DoorOpening opening = be.effectiveStyle();
        DoorSound.Kit kit = DoorSound.kit(opening);
        // sealness equals progress when the door's open flag is set and 1 - progress otherwise.
        float toward = be.progress(0f);
        float sealness = be.isOpen() ? toward : 1f - toward;

        // Everything here runs only while the door is moving; a settled door makes no sound and no
        // particles.
        if (!be.settled()) {
            // Only one half of a double door plays sounds.
            if (speaksForDoor(level, be)) {
                if (kit.loop() != null) {
                    // Called on every moving tick of the speaking half, not only on the first.
                    PoweredDoorSoundInstance.startIfNeeded(be, kit.loop(), kit.loopFrom(), kit.loopTo());
                }

                int travel = be.moveTicks();
                int elapsed = be.elapsedTicks();
                // claimCue comes last in the && chain, so the slot is claimed only once the cue
                // tick has been reached.
                if (kit.midway() != null && elapsed >= cueTick(kit.midwayAt(), travel) && be.claimCue(CUE_MIDWAY)) {
                    play(level, be, pdb.material(), kit.midway(), 0.75f);
                }
                if (elapsed >= cueTick(kit.arriveAt(), travel) && be.claimCue(CUE_ARRIVAL)) {
                    arrive(level, be, pdb.material(), kit, be.isOpen());
                }
            }
            // Outside speaksForDoor, so both halves of a double door emit particles.
            particles(level, be, opening, sealness);
        }
    }

    /** Converts a 0..1 motion fraction into an absolute tick without letting a 1-tick move skip it. */
    static int cueTick(float fraction, int moveTicks) {
        // Example: fraction 0.5 over 10 ticks gives tick 5; fraction 1.0 over 10 gives min(9, 10)
        // = 9, the last moving tick; a 1-tick or 0-tick move always gives 0.
        return Math.max(0, Math.min(moveTicks - 1, (int) (fraction * moveTicks)));
    }

    private static boolean speaksForDoor(Level level, PoweredDoorBE be) {
        BlockPos pos = be.getBlockPos();
        BlockPos partner = PoweredDoorBlock.partnerOf(level, pos, be.getBlockState());
        // A single door has no partner and always speaks; in a pair, the half with the lower
        // position by BlockPos ordering speaks.
        return partner == null || pos.compareTo(partner) < 0;
    }

    private static void arrive(Level level, PoweredDoorBE be, DoorMaterial material, DoorSound.Kit kit, boolean open) {
        DoorClip arrival = kit.arrival(open);
        play(level, be, material, arrival, 1f);

        BlockPos pos = be.getBlockPos();
        // Layers a second material sound under the arrival clip at 22 percent of the material's
        // volume.
        level.playLocalSound(pos.getX() + .5D, pos.getY() + 1D, pos.getZ() + .5D, DoorSound.substance(material),
            SoundSource.BLOCKS, DoorSound.volume(material) * 0.22f, DoorSound.substancePitch(material), false);
    }

    private static void play(Level level, PoweredDoorBE be, DoorMaterial material, DoorClip clip, float volumeScale) {
        BlockPos pos = be.getBlockPos();
        // Sounds are placed at the block's horizontal centre, one block above its base.
        level.playLocalSound(pos.getX() + .5D, pos.getY() + 1D, pos.getZ() + .5D, DoorSound.event(clip),
            SoundSource.BLOCKS, DoorSound.volume(material) * volumeScale, DoorSound.pitch(material), false);
    }

    private static void particles(Level level, PoweredDoorBE be, DoorOpening opening, float sealness) {
        RandomSource r = level.getRandom();
        BlockPos pos = be.getBlockPos();
        BlockState state = be.getBlockState();
        Direction facing = state.getValue(PoweredDoorBlock.FACING);

        switch (opening) {
            case SLIDE, STACK_SLIDE, FOLD_RETRACT -> {
                // Occasional puffs at the wall-pocket side early in the travel.
                if (sealness < 0.05f || sealness > 0.45f || r.nextFloat() > 0.35f) return;
                Direction pocket = pocketSide(state, facing);
                // Offset 0.55 toward the pocket side and 0.35 against the facing direction, with
                // height spread over 1.6 blocks.
                puff(level,
                    r,
                    pos.getX() + .5D + pocket.getStepX() * 0.55D + facing.getStepX() * -0.35D,
                    pos.getY() + .15D + r.nextFloat() * 1.6D,
                    pos.getZ() + .5D + pocket.getStepZ() * 0.55D + facing.getStepZ() * -0.35D);
            }
            case PLUG_RETRACT -> {
                // Only while sealness is at most 0.18, on half of ticks, with up to 0.2 horizontal
                // jitter either way.
                if (sealness > 0.18f || r.nextFloat() > 0.5f) return;
                puff(level,
                    r,
                    pos.getX() + .5D + facing.getStepX() * -0.4D + r.nextFloat() * .4D - .2D,
                    pos.getY() + .4D + r.nextFloat() * 1.2D,
                    pos.getZ() + .5D + facing.getStepZ() * -0.4D + r.nextFloat() * .4D - .2D);
            }
            case ROLL_UP -> {
                // Thin smoke drifting down from the top of the frame.
                if (r.nextFloat() > 0.45f) return;
                // Falls at 0.04 to 0.07 blocks per tick from 1.85 above the base, spread over the
                // middle 0.7 of the block.
                level.addParticle(ParticleTypes.SMOKE,
                    pos.getX() + .15D + r.nextFloat() * .7D,
                    pos.getY() + 1.85D,
                    pos.getZ() + .15D + r.nextFloat() * .7D,
                    0D,
                    -0.04D - r.nextFloat() * .03D,
                    0D);
            }
            case FOLD_PARK, CONCERTINA -> {
                // Puffs only around mid-travel.
                if (Math.abs(sealness - 0.5f) > 0.18f || r.nextFloat() > 0.2f) return;
                puff(level,
                    r,
                    pos.getX() + .5D,
                    pos.getY() + .6D + r.nextFloat() * 1.0D,
                    pos.getZ() + .5D);
            }
            default -> {}
        }
    }

    private static Direction pocketSide(BlockState state, Direction facing) {
        // A RIGHT hinge puts the pocket counter-clockwise of facing; any other hinge puts it
        // clockwise.
        return state.getValue(PoweredDoorBlock.HINGE) == DoorHingeSide.RIGHT
            ? facing.getCounterClockWise() : facing.getClockWise();
    }

    private static void puff(Level level, RandomSource r, double x, double y, double z) {
        // Smoke drifts up to 0.005 sideways either way and rises 0.005 to 0.015 per tick.
        level.addParticle(ParticleTypes.SMOKE,
            x,
            y,
            z,
            (r.nextDouble() - .5D) * 0.01D,
            0.005D + r.nextDouble() * 0.01D,
            (r.nextDouble() - .5D) * 0.01D);
    }
}

/*
 * Plays the garage door's client sound and particles. tick, run per door block entity, skips doors
 * that are unformed or not on a header block. It then asks the loop to start when the kit has one,
 * fires the arrival sound once per move through claimCue at a tick worked out by cueTick, and
 * emits smoke.
 */
package com.alsator.client;

import com.alsator.block.GarageDoorHeaderBlock;
import com.alsator.block.GarageDoorSite;
import com.alsator.blockentity.GarageDoorBE;
import com.alsator.sound.DoorSound;
import com.alsator.sound.GarageDoorSound;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Client-side sound and particles for a formed garage door.
 */
@OnlyIn(Dist.CLIENT)
public final class GarageDoorEffects {

    /** Cue index claimed once per move for the arrival sound. */
    private static final int CUE_ARRIVAL = 0;

    /** Offset of the dust from the header's centre, towards its facing. */
    private static final double CURTAIN_FACE = 0.125;

    private GarageDoorEffects() {}

    public static void tick(GarageDoorBE be) {
        Level level = be.getLevel();
        BlockState state = be.getBlockState();
        if (level == null || !be.formed() || !(state.getBlock() instanceof GarageDoorHeaderBlock)) return;

        DoorSound.Kit kit = GarageDoorSound.kit();
        if (kit.loop() != null) {
            // startIfNeeded itself refuses a second loop for the same header, or one out of the
            // listener's range, so calling this every tick is expected.
            GarageDoorSoundInstance.startIfNeeded(be, kit.loop(), kit.loopFrom(), kit.loopTo());
        }

        // `>=` rather than `==`, so a skipped tick does not drop the cue.
        if (be.elapsedTicks() >= cueTick(kit.arriveAt(), be.moveTicks()) && be.claimCue(CUE_ARRIVAL)) arrive(level, be, kit);

        particles(level, be, state);
    }

    /**
     * The tick within a move at which a cue placed at fraction {@code arriveAt} fires, clamped to the move.
     */
    static int cueTick(float arriveAt, int moveTicks) {
        // With moveTicks 40, arriveAt 0.9 gives tick 36, while 1.0 gives 40, clamped to 39;
        // moveTicks 0 gives 0.
        return Math.max(0, Math.min(moveTicks - 1, (int) (arriveAt * moveTicks)));
    }

    private static void arrive(Level level, GarageDoorBE be, DoorSound.Kit kit) {
        // Both sounds play at the same point, scaled by the door's area.
        Vec3 from = be.audiblePos();
        int area = be.area();
        float volume = GarageDoorSound.volume(area);
        float pitch = GarageDoorSound.pitch(area);

        level.playLocalSound(from.x, from.y, from.z, DoorSound.event(kit.arrival(be.isOpen())),
                SoundSource.BLOCKS, volume, pitch, false);
        // A quieter, lower metal thud under the arrival sound.
        level.playLocalSound(from.x, from.y, from.z, SoundType.METAL.getPlaceSound(),
                SoundSource.BLOCKS, volume * 0.22f, pitch * 0.8f, false);
    }

    /**
     * Smoke drifting down from a random spot along the header's width, on about half the ticks.
     */
    private static void particles(Level level, GarageDoorBE be, BlockState state) {
        RandomSource random = level.getRandom();
        if (random.nextFloat() > 0.5F) return;

        Direction forward = state.getValue(GarageDoorHeaderBlock.FACING);
        Direction driven = GarageDoorSite.widthAxis(forward);
        // Picks a block along the door's width starting at the origin; nextInt needs width to be
        // at least 1.
        BlockPos slab = be.originPos().relative(driven, random.nextInt(be.width()));

        // The puff spreads ±0.2 around a point 0.125 towards the facing, starts 0.05 below the
        // header block, and falls at 0.03 to 0.05 per tick.
        level.addParticle(ParticleTypes.SMOKE,
                slab.getX() + 0.5 + forward.getStepX() * CURTAIN_FACE + random.nextDouble() * 0.4 - 0.2,
                slab.getY() - 0.05,
                slab.getZ() + 0.5 + forward.getStepZ() * CURTAIN_FACE + random.nextDouble() * 0.4 - 0.2,
                0.0, -0.03 - random.nextFloat() * 0.02, 0.0);
    }
}

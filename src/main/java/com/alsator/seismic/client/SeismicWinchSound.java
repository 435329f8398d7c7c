/*
 * Plays one looping winch sound per scanner position while that rig charges near the player. keep
 * starts a new instance only when none for the position is still active, and records it in a
 * shared map. Each instance then ticks on its own: it re-reads the block entity, moves to the
 * rig's world point and ramps volume toward a target set by the charge intake. Once it has faded
 * to silence it removes itself from the map and stops.
 */
package com.alsator.seismic.client;

import com.alsator.blockentity.SeismicScannerBE;
import com.alsator.flight.bridge.SableBridge;
import com.alsator.registry.ModSounds;
import com.alsator.seismic.SeismicRig;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * The winch sound of a charging seismic rig: louder and higher as the intake rises, faded out
 * when the rig stops charging or the player walks away. Positioned at the rig in the world
 * through Sable.
 */
@OnlyIn(Dist.CLIENT)
public final class SeismicWinchSound extends AbstractTickableSoundInstance {

    /** Distance within which a rig starts its winch sound. */
    static final double REACH = 14.0;

    /** Distance beyond which a playing winch fades out. */
    private static final double DROP = 18.0;

    /** Volume change per tick, in and out, so the sound has no click. */
    private static final float RAMP = 0.06f;

    /** Instances currently playing, by rig position. */
    private static final Map<BlockPos, SeismicWinchSound> PLAYING = new HashMap<>();

    private final BlockPos pos;
    private final Level world;

    private SeismicWinchSound(Level world, BlockPos pos) {
        // Seeded from the position, so each rig's sound randomness is repeatable; it starts quiet
        // and low, and tick ramps it from there.
        super(ModSounds.SEISMIC_WINCH.get(), SoundSource.BLOCKS, RandomSource.create(pos.asLong()));
        this.world = world;
        this.pos = pos;
        // A local point in the block, kept as the position until place finds a world point for it.
        this.x = pos.getX() + 0.8;
        this.y = pos.getY() + 0.3;
        this.z = pos.getZ() + 0.5;
        this.looping = true;
        this.delay = 0;
        this.volume = 0.12f;
        this.pitch = 0.8f;
    }

    /**
     * Starts this rig's winch sound if the player is near and none is playing for it yet. One
     * instance per rig.
     */
    public static void keep(Level level, BlockPos pos) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        if (!(level.getBlockEntity(pos) instanceof SeismicScannerBE be)) return;
        // SeismicClient.away is compared against REACH squared, which is 196.
        if (SeismicClient.away(be) > REACH * REACH) return;

        SeismicWinchSound held = PLAYING.get(pos);
        // An existing entry is reused only if it belongs to this same level and the sound manager
        // still has it active; otherwise a fresh instance replaces it, for example after a level
        // change.
        if (held != null && held.world == level && mc.getSoundManager().isActive(held)) return;

        // The immutable copy keeps the map key from changing if a mutable position was passed in.
        SeismicWinchSound fresh = new SeismicWinchSound(level, pos.immutable());
        fresh.place(be);
        PLAYING.put(fresh.pos, fresh);
        mc.getSoundManager().play(fresh);
    }

    private void place(SeismicScannerBE be) {
        Vec3 at = SableBridge.worldPointOf(be,
            new Vec3(pos.getX() + 0.8, pos.getY() + 0.3, pos.getZ() + 0.5));
        if (at != null) { this.x = at.x; this.y = at.y; this.z = at.z; }
    }

    @Override
    public void tick() {
        Minecraft mc = Minecraft.getInstance();
        SeismicScannerBE be = null;
        // be stays null when the player is in another level, the chunk is unloaded or the block is
        // no longer a scanner.
        if (mc.level == world && world.isLoaded(pos) && mc.player != null
                && world.getBlockEntity(pos) instanceof SeismicScannerBE found) be = found;
        if (be != null) place(be);

        // An unloaded rig's change is unknown; treat it as quiet.
        boolean near = be != null
            && mc.player.distanceToSqr(x, y, z) <= DROP * DROP;
        // A target of 0 fades the sound out. It is raised only while charging, and since a sound
        // starts within REACH (14) but fades only past DROP (18), a player between the two keeps a
        // winch that is already playing.
        float target = 0;
        if (near && be.state() == SeismicRig.State.CHARGING) {
            // The gain saturates at an intake of 4096; an intake of 2048 gives gain 0.5, a volume
            // target of 0.34 and a pitch heading for 1.025, closing a fifth of the gap each tick.
            float gain = Math.min(1f, be.intakeShown() / 4096f);
            target = 0.18f + 0.32f * gain;          // never silent, never deafening
            pitch += (0.75f + 0.55f * gain - pitch) * 0.2f;
        }

        // Moves at most RAMP per tick toward the target without overshooting, so fading from 0.5
        // to 0 takes 9 ticks.
        volume = volume < target ? Math.min(target, volume + RAMP) : Math.max(target, volume - RAMP);
        // Stops only once both the volume and the target are zero; remove(pos, this) drops the
        // entry only if it still maps to this instance, so a newer sound for the same rig stays
        // registered.
        if (volume <= 0.001f && target <= 0f) {
            PLAYING.remove(pos, this);
            stop();
        }
    }
}

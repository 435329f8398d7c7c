/*
 * Keeps one looping hum sound per energised contactor on the client, with loudness that follows
 * how many of its two coils are on. Block code calls keep to start a hum when the player is within
 * reach and none is active for that position. After that the sound runs itself: each tick it
 * re-reads the coils and eases its volume toward the matching level. Once it is silent with no
 * coil on, it removes itself from the shared PLAYING map and stops, so the next keep call creates
 * a fresh one.
 */
package com.alsator.client;

import com.alsator.block.ContactorBlock;
import com.alsator.registry.ModSounds;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * The holding-coil hum of an energised {@link com.alsator.block.ContactorBlock}. It is a looping
 * tick-sound whose volume follows how many coils are energised:
 *
 * <ul>
 *   <li><b>both coils</b> on → full hum;
 *   <li><b>one coil</b> on → a softer hum;
 *   <li><b>no coil</b> on → silent.
 * </ul>
 *
 * One sound per contactor, created on demand (only within earshot) and dropped once it's both
 * unpowered and fully faded.
 */
@OnlyIn(Dist.CLIENT)
public final class ContactorHumSound extends AbstractTickableSoundInstance {

    /** Beyond this distance no new sound instance is created. */
    static final double REACH = 12.0d;
    /** Beyond this distance a playing hum fades out; a little past its reach so a hovering player doesn't thrash it. */
    private static final double DROP = 16.0d;

    /** Loudness with one coil on. */
    private static final float ONE_COIL = 0.18f;
    /** Loudness with both coils on. */
    private static final float TWO_COILS = 0.27f;
    /** Per-tick loudness change, so turning on or dropping out fades rather than clicking. */
    private static final float RAMP = 0.045f;

    /** At most one hum per contactor. */
    private static final Map<BlockPos, ContactorHumSound> PLAYING = new HashMap<>();

    private final BlockPos pos;
    private final Level world;

    /**
     * Starts at 0.09 rather than silence so the first ticks ramp from there, and seeds the sound's
     * random source from the packed position so each contactor's instance is reproducible.
     */
    private ContactorHumSound(Level level, BlockPos pos) {
        super(ModSounds.CONTACTOR_HUM.get(), SoundSource.BLOCKS, RandomSource.create(pos.asLong()));
        this.world = level;
        this.pos = pos;
        // Places the sound at the block centre, the same point keep measures reach against.
        this.x = pos.getX() + 0.5d;
        this.y = pos.getY() + 0.5d;
        this.z = pos.getZ() + 0.5d;
        this.looping = true;
        this.delay = 0;
        this.volume = 0.09f;
        // A little per-contactor pitch spread, so a row of cubicles isn't one synchronised drone. Drawn
        // from the block position, not Math.random(), so it is stable for a given contactor.
        this.pitch = 0.97f + 0.06f * ((Math.floorMod(pos.hashCode(), 17)) / 16.0f);
    }

    /** Keeps this contactor's hum playing, creating it if the player is in reach and none is active. */
    public static void keep(Level level, BlockPos pos) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        // Compares squared distances to avoid a square root: REACH 12 gives a limit of 144.
        if (mc.player.distanceToSqr(pos.getX() + 0.5d, pos.getY() + 0.5d, pos.getZ() + 0.5d) > REACH * REACH) return;

        ContactorHumSound existing = PLAYING.get(pos);
        // Reuses the existing hum only if it belongs to this level and the sound manager still
        // reports it active; otherwise a new instance replaces the map entry.
        if (existing != null && existing.world == level && mc.getSoundManager().isActive(existing)) return;
        // Stores an immutable copy of the position because the caller's position may be mutable,
        // and a changing map key would break lookup.
        ContactorHumSound created = new ContactorHumSound(level, pos.immutable());
        PLAYING.put(created.pos, created);
        mc.getSoundManager().play(created);
    }

    /** How many of the two coils are energised. */
    private static int coilsIn(Level level, BlockPos contactorPos, BlockState state) {
        // Counts coil index 0 and coil index 1 separately, giving 0, 1 or 2.
        return (ContactorBlock.coil(level, contactorPos, state, 0) ? 1 : 0)
                + (ContactorBlock.coil(level, contactorPos, state, 1) ? 1 : 0);
    }

    @Override
    public void tick() {
        Minecraft mc = Minecraft.getInstance();

        int coils = 0;
        // A level change, an unloaded chunk, a missing player or a distance past DROP (16, squared
        // 256) all leave coils at 0, so the hum fades out instead of cutting off.
        if (mc.level == world && world.isLoaded(pos) && mc.player != null
                && mc.player.distanceToSqr(x, y, z) <= DROP * DROP) {
            coils = coilsIn(world, pos, world.getBlockState(pos));
        }

        float target = coils == 0 ? 0.0f : coils == 1 ? ONE_COIL : TWO_COILS;
        // Moves at most RAMP per tick without overshooting; from 0.09 toward 0.27 it goes 0.135,
        // 0.18, 0.225, 0.27, and toward 0 it takes two ticks.
        volume = volume < target ? Math.min(target, volume + RAMP) : Math.max(target, volume - RAMP);

        // Nothing pulling it and nothing audible left → let it go.
        if (volume <= 0.001f && coils == 0) {
            // Removes the entry only if it still maps to this instance, so a newer hum created by
            // keep for the same position is left in place.
            PLAYING.remove(pos, this);
            stop();
        }
    }
}

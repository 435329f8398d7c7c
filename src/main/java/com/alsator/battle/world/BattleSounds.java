/*
 * Plays the battle cues as world sounds at a block, each with a fixed vanilla sound, volume and
 * pitch, all in the block sound category.
 */
package com.alsator.battle.world;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;

/** Battle sound cues: bells and note blocks played as block sounds. */
public final class BattleSounds {
    private BattleSounds() {
    }

    /** A loud bell toll. */
    public static void bell(Level level, BlockPos at) {
        // A volume above 1 lets the sound carry farther, since hearing range grows with volume.
        play(level, at, SoundEvents.BELL_BLOCK, 2f, 1.0f);
    }

    /** A salvo firing: the bell's resonant ring. */
    public static void fire(Level level, BlockPos at) {
        play(level, at, SoundEvents.BELL_RESONATE, 1.5f, 1.0f);
    }

    /** A gun destroyed: a low bass note. */
    public static void gunDown(Level level, BlockPos at) {
        // Pitch 0.5 is an octave below normal, the lowest note-block pitch.
        play(level, at, SoundEvents.NOTE_BLOCK_BASS.value(), 1f, 0.5f);
    }

    /** A marked target destroyed: a chime. */
    public static void targetDown(Level level, BlockPos at) {
        play(level, at, SoundEvents.NOTE_BLOCK_CHIME.value(), 1f, 1.0f);
    }

    private static void play(Level level, BlockPos at, SoundEvent sound, float vol, float pitch) {
        // The null player means no one is left out, so everyone in range hears the cue, including
        // whoever caused it.
        level.playSound(null, at, sound, SoundSource.BLOCKS, vol, pitch);
    }
}

/*
 * Contract for blocks whose running hum loop is tracked and switched outside this package.
 */
package com.alsator.vacuum;

/**
 * Sound-loop state for machinery that manages its own running hum.
 */
public interface VacuumSoundHost {

    boolean fanRunning();

    boolean isSoundPlaying();

    void setSoundPlaying(boolean playing);

    boolean isRemoved();
}

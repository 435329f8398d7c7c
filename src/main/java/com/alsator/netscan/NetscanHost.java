package com.alsator.netscan;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

/**
 * What the scan engine needs from its block entity; {@link NetscanEngine} is shared across both
 * scanner forms.
 */
public interface NetscanHost {

    ScannerTier scannerTier();

    ScannerForm scannerForm();

    NetscanEngine scanEngine();

    /** The kinetic block the scan floods from, or null when the scanner is unclamped. */
    BlockPos scanSeed();

    /**
     * True when the scanner is running. An unpowered scanner does nothing server-side: no sweep,
     * no history samples, no live pushes (beyond clearing its graph).
     */
    boolean scanPowered();

    Level scanLevel();

    BlockPos scanPos();
}

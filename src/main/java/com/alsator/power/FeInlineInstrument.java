package com.alsator.power;

import net.minecraft.core.Direction;

/**
 * A device that measures FE passing between an input face and an output face,
 * optionally with a throughput ceiling.
 */
public interface FeInlineInstrument {

    /** "No throughput ceiling" sentinel. */
    int NO_CEILING = Integer.MAX_VALUE;

    /** The watched input-side port. */
    Direction inputFace();

    /** The watched output-side port. */
    Direction outputFace();

    /** Whether a ceiling exists for this device. */
    default boolean capsThroughput() { return false; }

    /** Raw configured ceiling, or {@link #NO_CEILING}. */
    default int throughputCeiling() { return NO_CEILING; }

    /** Managed-transfer ceiling, or {@link #NO_CEILING}. */
    default int managedThroughputCeiling() { return NO_CEILING; }

    /** Record FE moved by managed transfer and whether it was clipped. */
    void recordManagedTransfer(int managedFe, boolean clipped);
}

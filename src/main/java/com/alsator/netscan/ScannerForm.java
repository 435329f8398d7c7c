package com.alsator.netscan;

/**
 * The scanner forms: INLINE runs on the rotation of its own shaft, CLAMP is powered separately
 * and clamps onto a kinetic block.
 */
public enum ScannerForm {
    INLINE,
    CLAMP;

    /**
     * Inline scanners report missing rotation; clamp scanners report missing power.
     */
    public boolean isInline() {
        return this == INLINE;
    }
}

/*
 * Lists a block's possible roles, each with a lower-case serialized name, and maps saved ordinals
 * back to constants.
 */
package com.alsator.netscan.scan;

/**
 * What role a block plays in the network. Saved by ordinal, so the order must not change.
 */
public enum ScanNodeKind {
    SOURCE("source"),
    GEARING("gearing"),
    MACHINE("machine"),
    TRANSFER("transfer"),
    INSTRUMENT("instrument"),
    OTHER("other");

    private final String serializedName;

    ScanNodeKind(String serializedName) {
        this.serializedName = serializedName;
    }

    public String getSerializedName() {
        return serializedName;
    }

    /** True only for machines, the blocks that draw stress. */
    public boolean isLoad() {
        return this == MACHINE;
    }

    public boolean isSource() {
        return this == SOURCE;
    }

    public static ScanNodeKind byOrdinal(int ordinal) {
        ScanNodeKind[] values = values();
        // Guards the range, so a saved value of 6 or -1 returns OTHER instead of throwing.
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : OTHER;
    }
}

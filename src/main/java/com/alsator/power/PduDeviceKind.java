/*
 * Classifies devices as machine, storage or board; every kind except storage counts as a load, and
 * an out-of-range ordinal decodes to MACHINE.
 */
package com.alsator.power;

public enum PduDeviceKind {

    MACHINE,

    STORAGE,

    BOARD;

    public boolean isLoad() {
        return this != STORAGE;
    }

    public boolean isBoard() {
        return this == BOARD;
    }

    public static PduDeviceKind byOrdinal(int ordinal) {
        PduDeviceKind[] all = values();
        return ordinal < 0 || ordinal >= all.length ? MACHINE : all[ordinal];
    }
}

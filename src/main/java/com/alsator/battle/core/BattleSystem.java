/*
 * Lists a ship's accountable systems, each with a short key and the unit its count is measured in;
 * ordinals index per-system data such as a report's systems list.
 */
package com.alsator.battle.core;

/**
 * The accountable systems of a ship.
 */
public enum BattleSystem {
    HULL("hull", Unit.BLOCKS),
    LIFT("lift", Unit.BLOCKS),
    PROPULSION("propulsion", Unit.PROPELLERS),
    POWER("power", Unit.BLOCKS),
    GUNS("guns", Unit.BLOCKS),
    CONTROL("control", Unit.BLOCKS),
    CARGO("cargo", Unit.BLOCKS);

    /** What a system's count is measured in: blocks, or propellers. */
    public enum Unit { BLOCKS, PROPELLERS }

    /**
     * Cached once because values() returns a fresh array on every call.
     */
    private static final BattleSystem[] VALUES = values();

    private final String key;
    private final Unit unit;

    BattleSystem(String key, Unit unit) {
        this.key = key;
        this.unit = unit;
    }

    public String key() { return key; }
    public Unit unit() { return unit; }

    public static BattleSystem byOrdinal(int ordinal) {
        // Out-of-range ordinals fall back to HULL instead of throwing.
        return ordinal >= 0 && ordinal < VALUES.length ? VALUES[ordinal] : HULL;
    }
}

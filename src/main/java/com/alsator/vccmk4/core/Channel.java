package com.alsator.vccmk4.core;

/**
 * The bindings a control can follow: the vanilla movement keys and the three aux keys. Each id is
 * the binding's number on the wire, 1..9 (see {@link KeyIds#isBinding}); NONE is 0, unbound.
 */
public enum Channel {
    NONE, FORWARD, BACK, LEFT, RIGHT, JUMP, SPRINT, AUX1, AUX2, AUX3;

    private static final Channel[] BY_ID = values();

    public int id() {
        return ordinal();
    }

    /** The channel with this id; NONE for any id that names no binding. */
    public static Channel byId(int id) {
        return id >= 0 && id < BY_ID.length ? BY_ID[id] : NONE;
    }
}

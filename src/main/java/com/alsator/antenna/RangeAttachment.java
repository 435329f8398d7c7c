/*
 * Stores an antenna tier per implementer; presence and removal are built from its getter and
 * setter.
 */
package com.alsator.antenna;

public interface RangeAttachment {
    AntennaTier getAntennaTier();

    void setAntennaTier(AntennaTier tier);

    default boolean hasAntenna() {
        return getAntennaTier().isAttached();
    }

    default void removeAntenna() {
        // Removal means resetting to NONE, so the tier is never cleared to null here.
        setAntennaTier(AntennaTier.NONE);
    }
}

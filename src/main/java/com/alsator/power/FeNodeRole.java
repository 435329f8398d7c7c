/*
 * Classifies an attached energy storage into a role from its canReceive and canExtract flags plus
 * simulated transfers. A null storage maps to none, known storage is probed in both directions,
 * one-way handlers get shared constant roles without probing, network mouths collapse to source or
 * sink by which probe succeeds, and any other two-way handler becomes storage.
 */
package com.alsator.power;

import net.neoforged.neoforge.energy.IEnergyStorage;

/**
 * What stands behind a foreign mouth, as one capability snapshot.
 *
 * @param kind          the classified kind of the attached body
 * @param givesNow      a simulated extract would currently succeed
 * @param takesNow      a simulated receive would currently succeed
 * @param isReserve     the body is treated as storage
 */
public record FeNodeRole(Kind kind, boolean givesNow, boolean takesNow, boolean isReserve) {

    public enum Kind {
        /** Unclassified or refusing. */
        NONE,
        /** Gives energy only. */
        GENERATOR,
        /** Takes energy only. */
        LOAD,
        /** Measured storage. */
        STORAGE
    }

    /**
     * Shared instances returned wherever no probing is needed.
     */
    private static final FeNodeRole NONE_ROLE = new FeNodeRole(Kind.NONE, false, false, false);
    private static final FeNodeRole SOURCE_ROLE = new FeNodeRole(Kind.GENERATOR, true, false, false);
    private static final FeNodeRole SINK_ROLE = new FeNodeRole(Kind.LOAD, false, true, false);

    public static FeNodeRole none() {
        return NONE_ROLE;
    }

    public static FeNodeRole of(FeGridNode node) {
        return of(node.attachedStorage(), node.transferRate());
    }

    public static FeNodeRole of(IEnergyStorage storage, int transferRate) {
        if (storage == null) {
            return NONE_ROLE;
        }
        boolean canReceive = storage.canReceive();
        boolean canExtract = storage.canExtract();
        // Known storage is checked before the flags, so it stays STORAGE with reserve set even if
        // it refuses both directions.
        if (FeForeignHandlers.isKnownStorage(storage)) {
            int probe = Math.max(1, transferRate);
            return new FeNodeRole(Kind.STORAGE,
                    canExtract && storage.extractEnergy(probe, true) > 0,
                    canReceive && storage.receiveEnergy(probe, true) > 0,
                    true);
        }
        if (!canReceive) {
            return canExtract
                    ? SOURCE_ROLE
                    : NONE_ROLE;
        }
        if (!canExtract) {
            return SINK_ROLE;
        }
        int probe = Math.max(1, transferRate);
        // Simulated transfers of one transfer rate (at least one unit) probe current liveness.
        boolean gives = storage.extractEnergy(probe, true) > 0;
        boolean takes = storage.receiveEnergy(probe, true) > 0;
        if (FeForeignHandlers.isNetworkMouth(storage)) {
            // For a network mouth, a successful extract probe wins, so one that both gives and
            // takes counts as a source.
            if (gives) {
                return SOURCE_ROLE;
            }
            return takes
                    ? SINK_ROLE
                    : NONE_ROLE;
        }
        // A two-way handler of neither special type is reserve storage even when both probes fail
        // right now.
        if (!gives && !takes) {
            return new FeNodeRole(Kind.STORAGE, false, false, true);
        }
        return new FeNodeRole(Kind.STORAGE, gives, takes, true);
    }
}

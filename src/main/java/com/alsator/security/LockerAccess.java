/*
 * Pure rules for whether a locker opens without a code and whether a code may be claimed.
 */
package com.alsator.security;

public final class LockerAccess {

    private LockerAccess() {
    }

    /**
     * Personal lockers depend only on the door being on site, not interlocked, and allowed by the
     * owner door. An unclaimed shared locker opens only while its leaf is shut. A claimed one
     * needs the door on site and not interlocked, refuses while the owner is at this door with the
     * leaf open, and otherwise follows the guest door.
     */
    public static boolean opensWithoutCode(LockerMode mode, boolean claimed, boolean leafOpen,
                                           boolean doorOnSite, boolean interlocked,
                                           boolean allowedByGuestDoor, boolean allowedByOwnerDoor,
                                           boolean ownerAtThisDoor) {
        if (mode.personal()) {
            return doorOnSite && !interlocked && allowedByOwnerDoor;
        }
        if (!claimed) {
            return !leafOpen;
        }
        if (!doorOnSite || interlocked) {
            return false;
        }
        if (ownerAtThisDoor && leafOpen) {
            return false;
        }
        return allowedByGuestDoor;
    }

    public static boolean mayClaimCode(LockerMode mode, boolean freshTransaction,
                                       boolean opensWithoutCodeNow, boolean codesLocked) {
        return (freshTransaction || mode.personal()) && !opensWithoutCodeNow && !codesLocked;
    }
}

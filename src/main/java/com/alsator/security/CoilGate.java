/*
 * Pure access rules for coils: which outcome a settings change gets, and how a roster entry maps
 * onto a coil rule person.
 */
package com.alsator.security;

import com.alsator.stormcoil.CoilRules;

import java.util.UUID;

import org.jetbrains.annotations.Nullable;

public enum CoilGate {

    ALLOW,
    PANEL_SETS,
    LOCKED,
    NO_CLEARANCE,
    OUT_OF_CONTACT;

    public enum Box {
        TARGETS,
        HEIGHT
    }

    /**
     * Order sets precedence: no governing panel allows everything, a lock beats the rest, TARGETS
     * always goes to the panel, and only HEIGHT weighs contact, then permission; governed,
     * unlocked HEIGHT in contact without permission gives NO_CLEARANCE.
     */
    public static CoilGate decide(Box box, boolean panelGoverns, boolean locked, boolean inContact, boolean permitted) {
        if (!panelGoverns) {
            return ALLOW;
        }
        if (locked) {
            return LOCKED;
        }
        if (box == Box.TARGETS) {
            return PANEL_SETS;
        }
        if (!inContact) {
            return OUT_OF_CONTACT;
        }
        return permitted ? ALLOW : NO_CLEARANCE;
    }

    public static boolean removalTrips(boolean permitted) {
        return RepellerGate.removalTrips(permitted);
    }

    /**
     * Owner and any non-MEMBER role become KEYHOLDER; a null roster or uuid gives UNKNOWN, and an
     * unlisted uuid gives STRANGER.
     */
    public static CoilRules.Person personOf(@Nullable SecurityRoster roster, @Nullable UUID uuid) {
        if (roster == null || uuid == null) {
            return CoilRules.Person.UNKNOWN;
        }
        if (roster.isOwner(uuid)) {
            return CoilRules.Person.KEYHOLDER;
        }
        SecurityRoster.Entry e = roster.find(uuid);
        if (e == null) {
            return CoilRules.Person.STRANGER;
        }
        if (e.role() != SecurityRole.MEMBER) {
            return CoilRules.Person.KEYHOLDER;
        }
        return CoilRules.Person.member(e.level());
    }
}

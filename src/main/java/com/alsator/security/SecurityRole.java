/*
 * Ranks roster members as OWNER, ADMIN or MEMBER and answers what each may edit. Owners and admins
 * may change the roster and devices; only the owner may change the panel. Lookups by ordinal and
 * by name both fall back to MEMBER, the least privileged role.
 */
package com.alsator.security;

import java.util.Locale;

import net.minecraft.network.chat.Component;

public enum SecurityRole {
    OWNER, ADMIN, MEMBER;

    private static final SecurityRole[] ORDER = values();

    public boolean isOwner() {
        return this == OWNER;
    }

    public boolean mayEditRoster() {
        return this != MEMBER;
    }

    public boolean mayEditDevices() {
        return this != MEMBER;
    }

    public boolean mayEditPanel() {
        return this == OWNER;
    }

    public String key() {
        return this.name().toLowerCase(Locale.ROOT);
    }

    /** The translated name of this role. */
    public Component label() {
        return Component.translatable("role.create_stats." + key());
    }

    public static SecurityRole byOrdinal(int ordinal) {
        return (ordinal < 0 || ordinal >= ORDER.length) ? MEMBER : ORDER[ordinal];
    }

    public static SecurityRole byName(String name) {
        // Matches the upper-case constant name that SecurityRoster.save writes, not key().
        for (SecurityRole r : ORDER) if (r.name().equals(name)) return r;
        return MEMBER;
    }
}

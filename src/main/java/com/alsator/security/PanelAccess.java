/*
 * Decides whether a player at a panel is let straight in or asked for its password, using flags
 * and a standing value the caller supplies.
 */
package com.alsator.security;

/**
 * Who may open a panel, decided here, once, where a test can hold it.
 */
public final class PanelAccess {
    private PanelAccess() {
    }

    public enum Entry {
        /** Let them through. */
        OPEN,
        /** Ask them for the password, and wait. */
        PASSWORD
    }

    /** Standing at which a player is let in without the password, when none is required. */
    public static final int KEYHOLDER = 5;

    /**
     * What a panel demands of a player who is standing in front of it.
     *
     * @param guarded          whether this panel is guarded at all; an unguarded
     *                         panel is open to everyone
     * @param passwordRequired whether the owner set a password gate; on, everyone
     *                         is asked
     * @param trusted          whether they are trusted, which lets them in
     * @param keyholders       their standing, which lets them in at {@link #KEYHOLDER}
     */
    public static Entry demand(boolean guarded, boolean passwordRequired, boolean trusted, int keyholders) {
        // Checks run in priority order: an unguarded panel is always open, and a password gate
        // then asks everyone, trusted players included. Only after that do trust or standing let a
        // player in. E.g. an untrusted player with standing 4 is asked, while one at 5 or more is
        // let in.
        if (!guarded) return Entry.OPEN;
        if (passwordRequired) return Entry.PASSWORD;
        if (trusted) return Entry.OPEN;
        return keyholders >= KEYHOLDER ? Entry.OPEN : Entry.PASSWORD;
    }

    /** On joining, only whether a password is required decides. */
    public static Entry demandOnJoin(boolean passwordRequired) {
        // Trust and standing play no part on joining.
        return passwordRequired ? Entry.PASSWORD : Entry.OPEN;
    }
}

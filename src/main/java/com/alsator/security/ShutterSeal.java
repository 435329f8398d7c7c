/*
 * Decides from five flags whether a shutter bank should close; released is checked first, so it
 * overrides lockdown, impairment, breach and alarm alike.
 */
package com.alsator.security;

/**
 * What a shutter bank converges to.
 */
public final class ShutterSeal {

    /**
     * A released bank never seals; otherwise any one of the other
     * conditions seals it.
     */
    public static boolean wantsSealed(boolean released, boolean lockdown, boolean impaired,
                                      boolean breached, boolean alarmed) {
        if (released) return false;
        if (lockdown) return true;
        if (impaired) return true;
        return breached || alarmed;
    }

    private ShutterSeal() {}
}

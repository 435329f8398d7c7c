/*
 * Wraps the shared logger so each family of diagnostics writes only while its own flag in the
 * common config is on. The flag is read again on every call rather than cached, and when it is off
 * the message is never formatted.
 */
package com.alsator;

/**
 * Gates the heavier runtime diagnostics behind explicit config flags.
 */
public final class DebugLogging {

    private DebugLogging() {
    }

    public static boolean fccVerboseEnabled() {
        return ModConfiguration.COMMON.fccVerboseLogging.get();
    }

    public static boolean rpmGovernorVerboseEnabled() {
        return ModConfiguration.COMMON.rpmGovernorVerboseLogging.get();
    }

    public static boolean antennaDebugEnabled() {
        return ModConfiguration.COMMON.antennaDebugLogging.get();
    }

    public static void fccInfo(String message, Object... args) {
        if (fccVerboseEnabled()) {
            CreateStats.LOGGER.info(message, args);
        }
    }

    /**
     * Uses the same FCC flag as fccInfo but writes at debug level, so it appears only when both
     * the flag is on and the logger itself admits debug.
     */
    public static void fccDebug(String message, Object... args) {
        if (fccVerboseEnabled()) {
            CreateStats.LOGGER.debug(message, args);
        }
    }

    public static void rpmGovernorInfo(String message, Object... args) {
        if (rpmGovernorVerboseEnabled()) {
            CreateStats.LOGGER.info(message, args);
        }
    }

    /**
     * Shares the antenna flag with antennaInfo and writes at info level in the same way.
     */
    public static void pa(String message, Object... args) {
        if (antennaDebugEnabled()) {
            CreateStats.LOGGER.info(message, args);
        }
    }

    public static void antennaInfo(String message, Object... args) {
        if (antennaDebugEnabled()) {
            CreateStats.LOGGER.info(message, args);
        }
    }
}

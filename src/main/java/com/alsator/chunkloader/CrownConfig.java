/*
 * Builds the crown rules from five common-config values on every call, so config changes show on
 * the next read; any failure while reading yields CrownLaw.DEFAULT.
 */
package com.alsator.chunkloader;

import com.alsator.ModConfiguration;
import com.alsator.chunkloader.core.CrownLaw;

/**
 * Reads the Spark Crown section of the common config. If the config isn't loaded yet (or a
 * value can't be read), it falls back to {@link CrownLaw#DEFAULT}.
 */
public final class CrownConfig {

    private CrownConfig() {}

    public static CrownLaw law() {
        try {
            ModConfiguration.Common c = ModConfiguration.COMMON;
            return new CrownLaw(
                c.sparkCrownBaseFePerTick.get(),
                c.sparkCrownGrowthPercent.get(),
                c.sparkCrownMaxPerStation.get(),
                c.sparkCrownMaxPerPlayer.get(),
                c.sparkCrownRideSeconds.get());
        } catch (RuntimeException configNotLoadedYet) {
            // Any RuntimeException thrown by one of the get calls lands here, including one thrown
            // before the config is loaded.
            return CrownLaw.DEFAULT;
        }
    }
}

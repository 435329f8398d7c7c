/*
 * Stats link display source whose passive refresh interval is read from mod configuration on each
 * call.
 */
package com.alsator.display;

import com.alsator.ModConfiguration;

public class AeroStatsLinkDisplaySource extends AutoStatsLinkDisplaySource {
    @Override
    public int getPassiveRefreshTicks() {
        return ModConfiguration.getEffectiveStatsLinkRefreshTicks();
    }
}

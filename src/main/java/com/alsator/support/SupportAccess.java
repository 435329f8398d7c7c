/*
 * Identity and audit trail of the support terminal, on the server. isCreator answers whether a
 * player is the mod's creator; this build names no creator, so it recognises nobody and the
 * creator paths of SupportPolicy stay closed: access comes only from grants and permission nodes.
 * Audit lines go to the mod's log. auditAlways and auditTier2 are always written, and the first of
 * them switches the routine tier-1 audit on for the rest of the server's run; resetAuditEnabled
 * switches it off again when the server stops.
 */
package com.alsator.support;

import com.alsator.CreateStats;

import java.util.Arrays;
import java.util.stream.Collectors;

import net.minecraft.server.level.ServerPlayer;

/** Who the creator is, and the support audit log. */
public final class SupportAccess {

    private static volatile boolean auditEnabled;

    private SupportAccess() {
    }

    /** No player is recognised as the creator. */
    public static boolean isCreator(ServerPlayer player) {
        return false;
    }

    /** A routine read (tier 1): written once the audit is on. */
    public static void audit(ServerPlayer player, String tier, String what) {
        if (auditEnabled) {
            write(player, tier, what);
        }
    }

    /** An access event (grant, revoke, key proof): always written. */
    public static void auditAlways(ServerPlayer player, String event, Object... details) {
        auditEnabled = true;
        write(player, event, details);
    }

    /** A tier-2 action or session change: always written. */
    public static void auditTier2(ServerPlayer player, String event, Object... details) {
        auditEnabled = true;
        write(player, "tier2 " + event, details);
    }

    public static void resetAuditEnabled() {
        auditEnabled = false;
    }

    private static void write(ServerPlayer player, String event, Object... details) {
        CreateStats.LOGGER.info("[SUPPORT-AUDIT] {} ({}) {}: {}", player.getGameProfile().getName(),
                player.getUUID(), event, Arrays.stream(details).map(String::valueOf).collect(Collectors.joining(" ")));
    }
}

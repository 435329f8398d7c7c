/*
 * Cancels the break of a claimed security panel by anyone who does not own it, is not in creative
 * and lacks permission level 2, and reports each refused attempt. onBreak runs on the server only:
 * it asks mayBreak, cancels the event, then calls report. report throttles per player and panel
 * using a static map of last report times. Within the cooldown the message and the panel's TAMPER
 * trip are skipped, but the break is still cancelled. onLogout drops a leaving player's entries
 * from that map.
 */
package com.alsator.security;

import com.alsator.blockentity.HomeSecurityPanelBE;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

/**
 * A claimed panel does not break for just anyone.
 *
 * <p>Only its owner, a creative player or an operator may break a claimed
 * panel. Anyone else is refused, told so, and the attempt is reported to the
 * panel as tamper.
 */
public final class PanelGuard {
    private PanelGuard() {
    }

    /**
     * Ticks between reports of the same player at the same panel, so one attempt
     * held down says one thing, not twenty.
     */
    private static final int REPORT_COOLDOWN = 20;
    /**
     * Keys join the player UUID and the packed position with "@", and values are the game time of
     * the last report. The map is static, so every level shares it, and it is kept in memory only.
     */
    private static final Map<String, Long> LAST_REPORT = new HashMap<>();

    /**
     * May this player take the panel off the wall?
     *
     * @param claimed    whether it is claimed at all
     * @param owner      whether they own it
     * @param creative   whether they are in creative
     * @param operator   whether they are an operator
     */
    public static boolean mayBreak(boolean claimed, boolean owner, boolean creative, boolean operator) {
        // Anyone may break an unclaimed panel; for a claimed one, any single remaining flag is
        // enough.
        return !claimed || owner || creative || operator;
    }

    @SubscribeEvent
    public static void onBreak(BlockEvent.BreakEvent event) {
        if (!(event.getLevel() instanceof Level level) || level.isClientSide()) return;
        BlockPos pos = event.getPos();
        if (!(level.getBlockEntity(pos) instanceof HomeSecurityPanelBE panel)) return;

        Player player = event.getPlayer();
        // Without a player there is no one to check.
        if (player == null) return;

        // Permission level 2 is what counts as an operator here.
        if (mayBreak(panel.isClaimed(), panel.isOwnedBy(player.getUUID()),
                player.isCreative(), player.hasPermissions(2))) {
            return;
        }

        // Cancelling is what keeps the block in place; report only adds the message and the tamper
        // trip.
        event.setCanceled(true);
        report(level, panel, player, pos);
    }

    private static void report(Level level, HomeSecurityPanelBE panel, Player player, BlockPos pos) {
        long now = level.getGameTime();
        String key = player.getUUID() + "@" + pos.asLong();
        Long last = LAST_REPORT.get(key);
        // Example: a report at tick 100 silences later ones until tick 120. An attempt at 119 is
        // refused quietly, and one at 120 is reported again.
        if (last != null && now - last < REPORT_COOLDOWN) return;
        LAST_REPORT.put(key, now);

        player.displayClientMessage(Component.translatable("message.create_stats.security.panel_protected"), true);

        // Reported to the panel itself as tamper.
        panel.tripped(pos, SensorKind.TAMPER, player.getGameProfile().getName() + " tried to break the panel");
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        forget(event.getEntity().getUUID());
    }

    /** Drops the memory of one player's attempts, so the map does not keep players who are gone. */
    static void forget(@org.jetbrains.annotations.Nullable UUID player) {
        if (player == null) return;
        // Matches the "uuid@" prefix that report builds, so this player's keys for every panel are
        // removed and no one else's.
        LAST_REPORT.keySet().removeIf(key -> key.startsWith(player.toString() + "@"));
    }
}

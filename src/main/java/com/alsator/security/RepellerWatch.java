/*
 * Listens for block breaks at the lowest priority and reports the removal of a Mob Repeller to the
 * panel it is tied to, either as tamper or as a recorded change. It never cancels the break.
 */
package com.alsator.security;

import com.alsator.blockentity.HomeSecurityPanelBE;
import com.alsator.blockentity.MobRepellerBE;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.BlockEvent;

/**
 * Reports a Mob Repeller being broken to its panel: as tamper when the player
 * is not cleared, otherwise as a recorded change.
 */
@EventBusSubscriber(modid = "create_stats")
public final class RepellerWatch {
    private RepellerWatch() {
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onBreak(BlockEvent.BreakEvent event) {
        // Breaks that an earlier handler already cancelled are skipped, so a refused break is not
        // also reported as a removal.
        if (event.isCanceled()) return;
        if (!(event.getLevel() instanceof Level level) || level.isClientSide()) return;

        BlockPos pos = event.getPos();
        if (!(level.getBlockEntity(pos) instanceof MobRepellerBE repeller)) return;

        Player player = event.getPlayer();
        HomeSecurityPanelBE panel = repeller.panel();
        // Without a player or a linked panel nothing is reported; the break itself goes ahead
        // either way.
        if (player == null || panel == null) return;

        String name = player.getGameProfile().getName();
        // An uncleared player trips TAMPER and the method returns, so only cleared players reach
        // the CHANGED record below.
        if (RepellerGate.removalTrips(repeller.clears(player))) {
            panel.tripped(pos, SensorKind.TAMPER, name + " took down a Mob Repeller");
            return;
        }

        // A cleared removal is still recorded.
        panel.recordDevice(player, pos, "taken down", SecurityLog.Verdict.CHANGED);
    }
}

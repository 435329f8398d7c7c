/*
 * Server-side break listener at lowest priority, so it sees only breaks that no earlier handler
 * cancelled. It resolves the broken block to its coil master, and if that coil has a security
 * panel it either trips a tamper alarm or logs the removal, depending on whether the breaker
 * clears the coil.
 */
package com.alsator.security;

import com.alsator.block.StormCoilPartBlock;
import com.alsator.blockentity.HomeSecurityPanelBE;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.BlockEvent;

@EventBusSubscriber(modid = "create_stats")
public final class CoilBreakWatch {

    private CoilBreakWatch() {
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onBreak(BlockEvent.BreakEvent event) {
        if (event.isCanceled() || !(event.getLevel() instanceof Level level) || level.isClientSide()) {
            return;
        }
        // The master position, not the broken part, is what carries the coil block entity and what
        // the panel is told about.
        BlockPos master = StormCoilPartBlock.master(level, event.getPos(), event.getState());
        if (master == null || !(level.getBlockEntity(master) instanceof CoilDevice coil)) {
            return;
        }
        Player player = event.getPlayer();
        HomeSecurityPanelBE panel = coil.securityPanel();
        if (player == null || panel == null) {
            return;
        }
        String who = player.getGameProfile().getName();
        // removalTrips delegates to RepellerGate, so coil and repeller removals follow the same
        // rule.
        if (CoilGate.removalTrips(coil.clears(player))) {
            panel.tripped(master, SensorKind.TAMPER, who + " took down a Storm Coil");
        } else {
            panel.recordDevice(player, master, "taken down", SecurityLog.Verdict.CHANGED);
        }
    }
}

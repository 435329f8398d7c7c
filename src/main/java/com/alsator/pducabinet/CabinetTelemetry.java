/*
 * Keeps a weak set of server-side cabinets. After each level's tick it drops removed block
 * entities and has every remaining cabinet in that level capture a fresh readout. watch must run
 * once the cabinet has a level; a cabinet with no level, or one on the client, is ignored.
 */
package com.alsator.pducabinet;

import com.alsator.blockentity.PduCabinetBE;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * Loaded-cabinet index. After each level tick, every server-side cabinet still loaded in that level captures its
 * readout.
 */
@EventBusSubscriber(modid = "create_stats")
public final class CabinetTelemetry {
    // Weakly held so cabinets that are never removed explicitly can still be collected.
    private static final Set<PduCabinetBE> LOADED = Collections.newSetFromMap(new WeakHashMap<>());

    private CabinetTelemetry() {}

    public static void watch(PduCabinetBE cabinet) {
        if (cabinet.getLevel() != null && !cabinet.getLevel().isClientSide()) LOADED.add(cabinet);
    }

    @SubscribeEvent
    public static void afterLevelTick(LevelTickEvent.Post event) {
        if (event.getLevel().isClientSide()) return;
        // Pruning first stops removed cabinets from capturing.
        LOADED.removeIf(BlockEntity::isRemoved);

        for (PduCabinetBE cabinet : LOADED)
            if (cabinet.getLevel() == event.getLevel()) cabinet.captureReadout();
    }
}

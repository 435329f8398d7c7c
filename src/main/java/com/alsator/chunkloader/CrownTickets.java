/*
 * Owns the NeoForge ticket controller for crowns. hold and release force or unforce one picked
 * chunk under the station's block position. validate checks reloaded tickets against
 * CrownRegistry. Refusals from forceChunk are swallowed and reported once per run through a shared
 * static flag.
 */
package com.alsator.chunkloader;

import com.alsator.chunkloader.core.CrownRegion;

import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongIterator;

import java.util.ArrayList;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.world.chunk.RegisterTicketControllersEvent;
import net.neoforged.neoforge.common.world.chunk.TicketController;
import net.neoforged.neoforge.common.world.chunk.TicketHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Spark Crown's chunk ticket controller. On load, only ticking block tickets that the
 * registry still accounts for are kept; every other ticket is dropped.
 */
@EventBusSubscriber(modid = "create_stats", bus = EventBusSubscriber.Bus.MOD)
public final class CrownTickets {

    private static final Logger LOG = LoggerFactory.getLogger("create_stats/spark_crown");

    /**
     * Its validator is validate, which decides which saved tickets survive when a level loads.
     */
    public static final TicketController CONTROLLER = new TicketController(
            ResourceLocation.fromNamespaceAndPath("create_stats", "chunk_station"), CrownTickets::validate);

    private static boolean warned;

    private CrownTickets() {}

    @SubscribeEvent
    public static void register(RegisterTicketControllersEvent event) {
        event.register(CONTROLLER);
    }

    static void validate(ServerLevel level, TicketHelper helper) {
        CrownRegistry registry = CrownRegistry.get(level);
        String dimension = CrownRegistry.dimensionOf(level);
        int kept = 0, dropped = 0;

        for (var entry : new ArrayList<>(helper.getBlockTickets().entrySet())) {
            long station = entry.getKey().asLong();
            // Every non-ticking ticket is removed, because hold and release only ever use ticking
            // ones.
            LongIterator shells = new LongArrayList(entry.getValue().nonTicking()).iterator();
            while (shells.hasNext()) {
                helper.removeTicket(entry.getKey(), shells.next(), false);
                dropped++;
            }
            LongIterator picks = new LongArrayList(entry.getValue().ticking()).iterator();
            while (picks.hasNext()) {
                long packed = picks.next();
                // A ticking ticket survives only when the registry records this station position
                // in this dimension holding that chunk within its held prefix.
                if (registry.keepsTicket(dimension, station, packed)) kept++;
                else { helper.removeTicket(entry.getKey(), packed, true); dropped++; }
            }
        }
        // Every entity-owned ticket is removed. The owner set is copied first so the removals do
        // not change the collection being looped over.
        for (UUID orphan : new ArrayList<>(helper.getEntityTickets().keySet())) {
            helper.removeAllTickets(orphan);
            dropped++;
        }
        if (kept > 0 || dropped > 0) LOG.info("Spark Crown tickets in {}: kept {}, dropped {}", dimension, kept, dropped);
    }

    /**
     * Forces the picked chunk with a ticking ticket owned by the station; false if refused.
     */
    public static boolean hold(ServerLevel level, BlockPos station, long picked) {
        try {
            // The last two arguments add the ticket and make it ticking. hold returns false only
            // when forceChunk throws.
            CONTROLLER.forceChunk(level, station, CrownRegion.x(picked), CrownRegion.z(picked), true, true);
            return true;
        } catch (RuntimeException e) {
            warnOnce(e);
            return false;
        }
    }

    public static void release(ServerLevel level, BlockPos station, long picked) {
        try {
            // Passing false removes the ticket. The ticking flag matches the one hold uses, so the
            // same ticket is addressed.
            CONTROLLER.forceChunk(level, station, CrownRegion.x(picked), CrownRegion.z(picked), false, true);
        } catch (RuntimeException e) {
            warnOnce(e);
        }
    }

    private static void warnOnce(RuntimeException e) {
        // Nothing resets the flag, so after the first refusal all later ones are silent for the
        // rest of the run.
        if (!warned) {
            warned = true;
            LOG.warn("Spark Crown chunk ticket refused: {}", e.toString());
        }
    }
}

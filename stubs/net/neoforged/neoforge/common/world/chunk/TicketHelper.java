// Stands in for NeoForge's net.neoforged.neoforge.common.world.chunk.TicketHelper.
package net.neoforged.neoforge.common.world.chunk;

import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;

public class TicketHelper {
    private final TicketController controller;
    private final Map<BlockPos, TicketSet> blockTickets;
    private final Map<UUID, TicketSet> entityTickets;

    public TicketHelper(TicketController controller, Map<BlockPos, TicketSet> blockTickets,
            Map<UUID, TicketSet> entityTickets) {
        this.controller = controller;
        this.blockTickets = blockTickets;
        this.entityTickets = entityTickets;
    }

    public Map<BlockPos, TicketSet> getBlockTickets() {
        return blockTickets;
    }

    public Map<UUID, TicketSet> getEntityTickets() {
        return entityTickets;
    }

    public void removeAllTickets(BlockPos owner) {
        blockTickets.remove(owner);
    }

    public void removeAllTickets(UUID owner) {
        entityTickets.remove(owner);
    }

    public void removeTicket(BlockPos owner, long chunk, boolean ticking) {
        TicketSet set = blockTickets.get(owner);
        if (set != null) {
            (ticking ? set.ticking() : set.nonTicking()).remove(chunk);
        }
    }

    public void removeTicket(UUID owner, long chunk, boolean ticking) {
        TicketSet set = entityTickets.get(owner);
        if (set != null) {
            (ticking ? set.ticking() : set.nonTicking()).remove(chunk);
        }
    }

    public TicketController getController() {
        return controller;
    }
}

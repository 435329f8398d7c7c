// Stands in for NeoForge's net.neoforged.neoforge.common.world.chunk.TicketController.
package net.neoforged.neoforge.common.world.chunk;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;

public final class TicketController {
    private final ResourceLocation id;
    private final LoadingValidationCallback callback;
    private final Map<BlockPos, TicketSet> blockTickets = new HashMap<>();
    private final Map<UUID, TicketSet> entityTickets = new HashMap<>();

    public TicketController(ResourceLocation id, LoadingValidationCallback callback) {
        this.id = id;
        this.callback = callback;
    }

    public TicketController(ResourceLocation id) {
        this(id, null);
    }

    public ResourceLocation id() {
        return id;
    }

    public LoadingValidationCallback callback() {
        return callback;
    }

    public boolean forceChunk(ServerLevel level, BlockPos owner, int chunkX, int chunkZ, boolean add, boolean ticking) {
        return change(blockTickets.computeIfAbsent(owner.immutable(), key -> newSet()), chunkX, chunkZ, add, ticking);
    }

    public boolean forceChunk(ServerLevel level, Entity owner, int chunkX, int chunkZ, boolean add, boolean ticking) {
        return forceChunk(level, owner.getUUID(), chunkX, chunkZ, add, ticking);
    }

    public boolean forceChunk(ServerLevel level, UUID owner, int chunkX, int chunkZ, boolean add, boolean ticking) {
        return change(entityTickets.computeIfAbsent(owner, key -> newSet()), chunkX, chunkZ, add, ticking);
    }

    public TicketHelper helper() {
        return new TicketHelper(this, blockTickets, entityTickets);
    }

    private static TicketSet newSet() {
        return new TicketSet(new LongOpenHashSet(), new LongOpenHashSet());
    }

    private static boolean change(TicketSet set, int chunkX, int chunkZ, boolean add, boolean ticking) {
        long packed = ChunkPos.asLong(chunkX, chunkZ);
        return add ? (ticking ? set.ticking() : set.nonTicking()).add(packed)
                : (ticking ? set.ticking() : set.nonTicking()).remove(packed);
    }
}

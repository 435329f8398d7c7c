// Stands in for Minecraft's net.minecraft.server.level.ServerChunkCache.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.levelgen.RandomState;

public class ServerChunkCache extends ChunkSource {
    public final ChunkMap chunkMap;
    private final ServerLevel level;
    private final ChunkGenerator generator = new ChunkGenerator();
    private final RandomState randomState = new RandomState();

    public ServerChunkCache(ServerLevel level) {
        super(level);
        this.level = level;
        this.chunkMap = new ChunkMap(level);
    }

    @Override
    public ServerLevel getLevel() {
        return level;
    }

    public ChunkGenerator getGenerator() {
        return generator;
    }

    public RandomState randomState() {
        return randomState;
    }

    /**
     * A changed block, sent at once to each client in this JVM whose player is in this level: the client level gets
     * the block's state as the server has it, then the block entity's update packet when it gives one.
     */
    public void blockChanged(BlockPos pos) {
        for (ServerPlayer player : level.players()) {
            if (player.connection instanceof ServerGamePacketListenerImpl impl && impl.local() != null
                    && impl.local().getLevel() != null) {
                BlockState state = level.getBlockState(pos);
                impl.local().getLevel().setBlock(pos, state, Block.UPDATE_ALL | Block.UPDATE_KNOWN_SHAPE);
                BlockEntity blockEntity = state.hasBlockEntity() ? level.getBlockEntity(pos) : null;
                Packet<ClientGamePacketListener> data = blockEntity != null ? blockEntity.getUpdatePacket() : null;
                if (data != null) {
                    data.handle(impl.local());
                }
            }
        }
    }
}

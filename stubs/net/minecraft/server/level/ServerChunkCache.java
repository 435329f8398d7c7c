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
     * A changed block, sent to each client in this JVM whose player is in this level: on the client's next tick the
     * client level gets the block's state as the server had it, then the block entity's update packet when it gave one.
     */
    public void blockChanged(BlockPos pos) {
        for (ServerPlayer player : level.players()) {
            if (player.connection instanceof ServerGamePacketListenerImpl impl && impl.local() != null
                    && impl.local().getLevel() != null) {
                BlockState state = level.getBlockState(pos);
                BlockEntity blockEntity = state.hasBlockEntity() ? level.getBlockEntity(pos) : null;
                Packet<ClientGamePacketListener> data = blockEntity != null ? blockEntity.getUpdatePacket() : null;
                BlockPos at = pos.immutable();
                net.minecraft.client.Minecraft.getInstance().tell(() -> {
                    impl.local().getLevel().setBlock(at, state, Block.UPDATE_ALL | Block.UPDATE_KNOWN_SHAPE);
                    if (data != null) {
                        data.handle(impl.local());
                    }
                });
            }
        }
    }
}

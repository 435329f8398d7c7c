// Stands in for Minecraft's net.minecraft.world.level.LevelAccessor.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.ticks.TickPriority;

public interface LevelAccessor extends LevelReader, LevelWriter, EntityGetter {
    long dayTime();

    long nextSubTickCount();

    LevelData getLevelData();

    MinecraftServer getServer();

    ChunkSource getChunkSource();

    RandomSource getRandom();

    void scheduleTick(BlockPos pos, Block block, int delay);

    void scheduleTick(BlockPos pos, Fluid fluid, int delay);

    default void scheduleTick(BlockPos pos, Block block, int delay, TickPriority priority) {
        scheduleTick(pos, block, delay);
    }

    default void scheduleTick(BlockPos pos, Fluid fluid, int delay, TickPriority priority) {
        scheduleTick(pos, fluid, delay);
    }

    void blockUpdated(BlockPos pos, Block block);

    void playSound(Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch);

    void addParticle(ParticleOptions particle, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed);

    void levelEvent(Player player, int type, BlockPos pos, int data);

    default void levelEvent(int type, BlockPos pos, int data) {
        levelEvent(null, type, pos, data);
    }

    void gameEvent(Holder<GameEvent> event, Vec3 position, GameEvent.Context context);

    default void gameEvent(Entity entity, Holder<GameEvent> event, Vec3 position) {
        gameEvent(event, position, new GameEvent.Context(entity, null));
    }

    default void gameEvent(Entity entity, Holder<GameEvent> event, BlockPos pos) {
        gameEvent(event, Vec3.atCenterOf(pos), new GameEvent.Context(entity, null));
    }

    default void gameEvent(Holder<GameEvent> event, BlockPos pos, GameEvent.Context context) {
        gameEvent(event, Vec3.atCenterOf(pos), context);
    }
}

// Stands in for Minecraft's net.minecraft.server.level.ServerLevel.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.ServerTickRateManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.PrimaryLevelData;
import net.minecraft.world.level.storage.ServerLevelData;

public class ServerLevel extends Level implements WorldGenLevel {
    private final MinecraftServer server;
    private final ServerLevelData serverLevelData;
    private final ServerChunkCache chunkSource;
    private final DimensionDataStorage dataStorage;
    private final StructureManager structureManager;
    private final List<ScheduledTick> blockTicks = new ArrayList<>();
    private final Map<MapId, MapItemSavedData> maps = new HashMap<>();
    private int nextMapId;
    private long seed;

    public ServerLevel(MinecraftServer server) {
        this(server, Level.OVERWORLD);
    }

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        this(server, dimension, new PrimaryLevelData(server.getGameRules()));
    }

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, ServerLevelData levelData) {
        super(false, dimension, levelData);
        this.server = server;
        this.serverLevelData = levelData;
        this.chunkSource = new ServerChunkCache(this);
        this.dataStorage = new DimensionDataStorage(server.registryAccess());
        this.structureManager = new StructureManager(this);
        server.addLevel(this);
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    /** A server level reads the server's recipes, as the host's does. */
    @Override
    public net.minecraft.world.item.crafting.RecipeManager getRecipeManager() {
        return server.getRecipeManager();
    }

    @Override
    public ServerLevel getLevel() {
        return this;
    }

    @Override
    public long getSeed() {
        return seed;
    }

    @Override
    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    public StructureManager structureManager() {
        return structureManager;
    }

    public ServerTickRateManager tickRateManager() {
        return server.tickRateManager();
    }

    public void tick(BooleanSupplier haveTime) {
        serverLevelData.setGameTime(serverLevelData.getGameTime() + 1);
        if (getGameRules().getBoolean(GameRules.RULE_DAYLIGHT)) {
            serverLevelData.setDayTime(serverLevelData.getDayTime() + 1);
        }
        updateSkyBrightness();
        runBlockTicks();
        runRandomTicks(getGameRules().getInt(GameRules.RULE_RANDOMTICKING));
        tickBlockEntities();
        for (Entity entity : getAllEntities()) {
            if (!(entity instanceof ServerPlayer) && !entity.isRemoved()) {
                entity.tick();
            }
        }
    }

    private void runBlockTicks() {
        long now = getGameTime();
        List<ScheduledTick> due = new ArrayList<>();
        for (Iterator<ScheduledTick> it = blockTicks.iterator(); it.hasNext();) {
            ScheduledTick tick = it.next();
            if (tick.time() <= now) {
                due.add(tick);
                it.remove();
            }
        }
        for (ScheduledTick tick : due) {
            BlockState state = getBlockState(tick.pos());
            if (tick.block() != null && state.is(tick.block())) {
                state.tick(this, tick.pos(), random);
            }
        }
    }

    private void runRandomTicks(int randomTickSpeed) {
        if (randomTickSpeed <= 0) {
            return;
        }
        for (Map.Entry<BlockPos, BlockState> entry : List.copyOf(getBlockStates().entrySet())) {
            BlockState state = entry.getValue();
            if (state.isRandomlyTicking() && random.nextInt(4096) < randomTickSpeed && getBlockState(entry.getKey()) == state) {
                state.randomTick(this, entry.getKey(), random);
            }
        }
    }

    @Override
    public void scheduleTick(BlockPos pos, Block block, int delay) {
        BlockPos key = pos.immutable();
        for (ScheduledTick tick : blockTicks) {
            if (tick.pos().equals(key) && tick.block() == block) {
                return;
            }
        }
        blockTicks.add(new ScheduledTick(key, block, getGameTime() + Math.max(delay, 1)));
    }

    @Override
    public void scheduleTick(BlockPos pos, Fluid fluid, int delay) {
    }

    /** A block set with the client flag goes to the players of this level through the chunk source, as the host's does. */
    @Override
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        chunkSource.blockChanged(pos);
    }

    public void setDayTime(long time) {
        serverLevelData.setDayTime(time);
    }

    public BlockPos getSharedSpawnPos() {
        return serverLevelData.getSpawnPos();
    }

    public float getSharedSpawnAngle() {
        return serverLevelData.getSpawnAngle();
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<ServerPlayer> players() {
        return (List<ServerPlayer>) (List<?>) super.players();
    }

    public boolean addNewPlayer(ServerPlayer player) {
        return addFreshEntity(player);
    }

    public void removePlayerImmediately(ServerPlayer player, Entity.RemovalReason reason) {
        player.setRemoved(reason);
        entities.remove(player);
    }

    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        return players().size();
    }

    public <T extends ParticleOptions> boolean sendParticles(ServerPlayer player, T particle, boolean force, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        return player != null && player.level() == this;
    }

    public void destroyBlockProgress(int breakerId, BlockPos pos, int progress) {
    }

    public boolean isVillage(BlockPos pos) {
        return false;
    }

    public boolean isVillage(net.minecraft.core.SectionPos pos) {
        return false;
    }

    public boolean isNaturalSpawningAllowed(BlockPos pos) {
        return isLoaded(pos);
    }

    public boolean isNaturalSpawningAllowed(ChunkPos pos) {
        return true;
    }

    /** Where a bolt aimed at {@code pos} lands: on a lightning rod near it, else at {@code pos}. */
    public BlockPos findLightningTargetAround(BlockPos pos) {
        return findLightningRod(pos).orElse(pos);
    }

    /** The nearest lightning rod within 16 blocks of {@code pos} that tops its column; the answer is the cell above it. */
    private java.util.Optional<BlockPos> findLightningRod(BlockPos pos) {
        BlockPos best = null;
        for (Map.Entry<BlockPos, BlockState> entry : getBlockStates().entrySet()) {
            BlockPos rod = entry.getKey();
            if (entry.getValue().is(net.minecraft.world.level.block.Blocks.LIGHTNING_ROD) && rod.distSqr(pos) <= 256
                    && rod.getY() == getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.WORLD_SURFACE, rod.getX(), rod.getZ()) - 1
                    && (best == null || rod.distSqr(pos) < best.distSqr(pos))) {
                best = rod;
            }
        }
        return best == null ? java.util.Optional.empty() : java.util.Optional.of(best.above());
    }

    public MapId getFreeMapId() {
        return new MapId(nextMapId++);
    }

    public void setMapData(MapId id, MapItemSavedData data) {
        maps.put(id, data);
    }

    public void save(Object progress, boolean flush, boolean skipSave) {
        dataStorage.save();
    }

    private record ScheduledTick(BlockPos pos, Block block, long time) {
    }
}

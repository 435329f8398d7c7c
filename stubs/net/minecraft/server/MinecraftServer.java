// Stands in for Minecraft's net.minecraft.server.MinecraftServer.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import java.nio.file.Path;
import java.security.KeyPair;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class MinecraftServer implements CommandSource, AutoCloseable {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final Deque<Runnable> pendingTasks = new ArrayDeque<>();
    private final Thread serverThread = Thread.currentThread();
    private final PlayerList playerList = new PlayerList(this);
    private final GameProfileCache profileCache = new GameProfileCache();
    private final Commands commands = new Commands();
    private final RecipeManager recipeManager = new RecipeManager();
    private final GameRules gameRules = new GameRules();
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private final ServerTickRateManager tickRateManager = new ServerTickRateManager(this);
    private final RegistryAccess.Frozen registryAccess = RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY);
    private final Path serverDirectory = Path.of(".");
    private boolean running = true;
    private boolean pvp = true;
    private int tickCount;

    public MinecraftServer() {
    }

    public void addLevel(ServerLevel level) {
        levels.putIfAbsent(level.dimension(), level);
    }

    public ServerLevel overworld() {
        ServerLevel level = levels.get(Level.OVERWORLD);
        if (level == null) {
            level = new ServerLevel(this, Level.OVERWORLD);
        }
        return level;
    }

    public ServerLevel getLevel(ResourceKey<Level> key) {
        return levels.get(key);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public Set<ResourceKey<Level>> levelKeys() {
        return levels.keySet();
    }

    /** One server tick, with NeoForge's server tick events around it and its level tick events around each level's. */
    public void tickServer(BooleanSupplier haveTime) {
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(haveTime, this));
        tickCount++;
        runAllTasks();
        for (ServerLevel level : levels.values().toArray(new ServerLevel[0])) {
            NeoForge.EVENT_BUS.post(new LevelTickEvent.Pre(haveTime, level));
            if (tickRateManager.runsNormally()) {
                level.tick(haveTime);
            }
            NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(haveTime, level));
        }
        // Each player ticks, as the host's connection ticks it, and its open menu sends its changes to the client.
        for (ServerPlayer player : playerList.getPlayers()) {
            player.tick();
            player.containerMenu.broadcastChanges();
        }
        tickRateManager.tick();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(haveTime, this));
    }

    public void runAllTasks() {
        Runnable task;
        while ((task = pendingTasks.poll()) != null) {
            task.run();
        }
    }

    public void execute(Runnable task) {
        if (isSameThread()) {
            task.run();
        } else {
            tell(task);
        }
    }

    public synchronized void tell(Runnable task) {
        pendingTasks.add(task);
    }

    public java.util.concurrent.CompletableFuture<Void> submit(Runnable task) {
        execute(task);
        return java.util.concurrent.CompletableFuture.completedFuture(null);
    }

    public boolean isSameThread() {
        return Thread.currentThread() == serverThread;
    }

    public int getTickCount() {
        return tickCount;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public int getPlayerCount() {
        return playerList.getPlayerCount();
    }

    public int getMaxPlayers() {
        return playerList.getMaxPlayers();
    }

    public GameProfileCache getProfileCache() {
        return profileCache;
    }

    public Commands getCommands() {
        return commands;
    }

    public RecipeManager getRecipeManager() {
        return recipeManager;
    }

    public ServerAdvancementManager getAdvancements() {
        return advancements;
    }

    public GameRules getGameRules() {
        return gameRules;
    }

    public ServerTickRateManager tickRateManager() {
        return tickRateManager;
    }

    public RegistryAccess.Frozen registryAccess() {
        return registryAccess;
    }

    public CommandSourceStack createCommandSourceStack() {
        ServerLevel level = overworld();
        return new CommandSourceStack(this, level == null ? Vec3.ZERO : Vec3.atLowerCornerOf(level.getSharedSpawnPos()), Vec2.ZERO, level, 4, "Server",
                Component.literal("Server"), this, null);
    }

    public boolean isPvpAllowed() {
        return pvp;
    }

    public void setPvpAllowed(boolean pvp) {
        this.pvp = pvp;
    }

    public boolean usesAuthentication() {
        return false;
    }

    public KeyPair getKeyPair() {
        return null;
    }

    public boolean isSingleplayerOwner(GameProfile profile) {
        return false;
    }

    public boolean isDedicatedServer() {
        return true;
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isStopped() {
        return !running;
    }

    public float getCurrentSmoothedTickTime() {
        return 0.0F;
    }

    public Path getWorldPath(LevelResource resource) {
        return serverDirectory.resolve("world").resolve(resource.getId()).normalize();
    }

    @Override
    public void sendSystemMessage(Component message) {
    }

    @Override
    public boolean acceptsSuccess() {
        return true;
    }

    @Override
    public boolean acceptsFailure() {
        return true;
    }

    @Override
    public boolean shouldInformAdmins() {
        return true;
    }

    @Override
    public void close() {
        running = false;
    }
}

// Stands in for Minecraft's net.minecraft.server.players.PlayerList.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private int viewDistance = 10;
    private int simulationDistance = 10;
    private int maxPlayers = 20;

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public void placeNewPlayer(ServerPlayer player) {
        if (!players.contains(player)) {
            players.add(player);
            server.getProfileCache().add(player.getGameProfile());
            player.initInventoryMenu();
            player.serverLevel().addNewPlayer(player);
        }
    }

    public void remove(ServerPlayer player) {
        players.remove(player);
        player.serverLevel().removePlayerImmediately(player, net.minecraft.world.entity.Entity.RemovalReason.UNLOADED_WITH_PLAYER);
    }

    public List<ServerPlayer> getPlayers() {
        return Collections.unmodifiableList(players);
    }

    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer player : players) {
            if (player.getUUID().equals(id)) {
                return player;
            }
        }
        return null;
    }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer player : players) {
            if (player.getGameProfile().getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    private final java.util.Set<UUID> ops = new java.util.HashSet<>();

    /** Makes the profile an operator (permission level 4), as the server's ops list does. */
    public void op(com.mojang.authlib.GameProfile profile) {
        ops.add(profile.getId());
    }

    public void deop(com.mojang.authlib.GameProfile profile) {
        ops.remove(profile.getId());
    }

    public boolean isOp(com.mojang.authlib.GameProfile profile) {
        return ops.contains(profile.getId());
    }

    public int getPlayerCount() {
        return players.size();
    }

    public int getMaxPlayers() {
        return maxPlayers;
    }

    public int getViewDistance() {
        return viewDistance;
    }

    public void broadcastSystemMessage(Component message, boolean overlay) {
        server.sendSystemMessage(message);
        for (ServerPlayer player : players) {
            player.sendSystemMessage(message, overlay);
        }
    }
}

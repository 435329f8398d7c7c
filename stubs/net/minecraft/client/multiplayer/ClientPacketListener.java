// Stands in for Minecraft's net.minecraft.client.multiplayer.ClientPacketListener.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.network.protocol.game.ServerGamePacketListener;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.block.entity.BlockEntity;
import standin.LocalPayloadContext;

public class ClientPacketListener implements ClientGamePacketListener {
    private final Map<UUID, PlayerInfo> playerInfoMap = new LinkedHashMap<>();
    private final List<Object> sent = new ArrayList<>();
    private final RecipeManager recipeManager = new RecipeManager();
    private final ServerGamePacketListener server;
    private final Connection connection = new Connection();
    private ClientLevel level;

    public ClientPacketListener() {
        this(null);
    }

    /** A connection to a server in this JVM: the game packets sent are handed to the server's listener for the player. */
    public ClientPacketListener(ServerGamePacketListener server) {
        this.server = server;
        if (server instanceof net.minecraft.server.network.ServerGamePacketListenerImpl impl) {
            impl.setLocal(this);
        }
    }

    public Collection<PlayerInfo> getOnlinePlayers() {
        return playerInfoMap.values();
    }

    public PlayerInfo getPlayerInfo(UUID id) {
        return playerInfoMap.get(id);
    }

    public PlayerInfo getPlayerInfo(String name) {
        for (PlayerInfo info : playerInfoMap.values()) {
            if (info.getProfile().getName().equals(name)) {
                return info;
            }
        }
        return null;
    }

    public void addPlayer(GameProfile profile) {
        playerInfoMap.put(profile.getId(), new PlayerInfo(profile, false));
    }

    public ClientLevel getLevel() {
        return level;
    }

    public void setLevel(ClientLevel level) {
        this.level = level;
    }

    @SuppressWarnings("unchecked")
    public void send(Packet<?> packet) {
        sent.add(packet);
        if (server != null) {
            ((Packet<ServerGamePacketListener>) packet).handle(server);
        }
    }

    /**
     * A block entity's data from the server, loaded by the client level's block entity at that position (made by the
     * block when the server's block change set it); a block entity of another type is left as it is.
     */
    @Override
    public void handleBlockEntityData(ClientboundBlockEntityDataPacket packet) {
        BlockEntity blockEntity = level.getBlockEntity(packet.getPos());
        if (blockEntity != null && blockEntity.getType() == packet.getType()) {
            blockEntity.onDataPacket(connection, packet, level.registryAccess());
        }
    }

    /** The recipes the server sent on joining. */
    public RecipeManager getRecipeManager() {
        return recipeManager;
    }

    /** A payload for the server: run at once by the server's handler for it, with the server's player, when joined in this JVM. */
    public void send(CustomPacketPayload payload) {
        sent.add(payload);
        if (server instanceof net.minecraft.server.network.ServerGamePacketListenerImpl impl) {
            LocalPayloadContext.deliver(payload, impl.player, PacketFlow.SERVERBOUND);
        }
    }

    public boolean hasChannel(CustomPacketPayload.Type<?> type) {
        return true;
    }

    public void sendCommand(String command) {
        sent.add(command);
    }

    protected void applyLightData(int chunkX, int chunkZ,
            net.minecraft.network.protocol.game.ClientboundLightUpdatePacketData data) {
    }
}

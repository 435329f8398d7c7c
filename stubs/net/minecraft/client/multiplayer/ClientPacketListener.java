// Stands in for Minecraft's net.minecraft.client.multiplayer.ClientPacketListener.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundContainerClosePacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetContentPacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetDataPacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.network.protocol.game.ServerGamePacketListener;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.IContainerFactory;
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

    /** A payload from the server: run at once by the client's handler for it, with the local player. */
    @Override
    public void handleCustomPayload(ClientboundCustomPayloadPacket packet) {
        LocalPayloadContext.deliver(packet.payload(), Minecraft.getInstance().player, PacketFlow.CLIENTBOUND);
    }

    /**
     * A menu the server opened: the client's menu is made from its type with the same id (a NeoForge factory reads the
     * extra data the server wrote), becomes the local player's, and the screen registered for the type shows it.
     */
    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void handleOpenScreen(ClientboundOpenScreenPacket packet) {
        MenuScreens.ScreenConstructor constructor = MenuScreens.getConstructor(packet.type());
        if (constructor == null) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        AbstractContainerMenu menu = packet.type().constructor() instanceof IContainerFactory<?> factory
                ? factory.create(packet.containerId(), minecraft.player.getInventory(), packet.extraData())
                : packet.type().create(packet.containerId(), minecraft.player.getInventory());
        Screen screen = constructor.create(menu, minecraft.player.getInventory(), packet.title());
        minecraft.player.containerMenu = menu;
        minecraft.setScreen(screen);
    }

    @Override
    public void handleContainerContent(ClientboundContainerSetContentPacket packet) {
        AbstractContainerMenu menu = menu(packet.containerId());
        if (menu != null) {
            menu.initializeContents(packet.stateId(), packet.items(), packet.carried());
        }
    }

    @Override
    public void handleContainerSetSlot(ClientboundContainerSetSlotPacket packet) {
        AbstractContainerMenu menu = menu(packet.containerId());
        if (menu != null) {
            menu.setItem(packet.slot(), packet.stateId(), packet.item());
        }
    }

    @Override
    public void handleContainerSetData(ClientboundContainerSetDataPacket packet) {
        AbstractContainerMenu menu = menu(packet.containerId());
        if (menu != null) {
            menu.setData(packet.id(), packet.value());
        }
    }

    /** The server closed the menu: the local player's closes without telling the server again. */
    @Override
    public void handleContainerClose(ClientboundContainerClosePacket packet) {
        Minecraft.getInstance().player.clientSideCloseContainer();
    }

    /** The local player's menu with that id: 0 is its inventory menu. */
    private static AbstractContainerMenu menu(int containerId) {
        Player player = Minecraft.getInstance().player;
        return containerId == 0 ? player.inventoryMenu
                : player.containerMenu.containerId == containerId ? player.containerMenu : null;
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

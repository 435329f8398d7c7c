// Stands in for Minecraft's net.minecraft.server.level.ServerPlayer.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import java.util.OptionalInt;
import net.minecraft.core.NonNullList;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundContainerClosePacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetContentPacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetDataPacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerSynchronizer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;

public class ServerPlayer extends net.minecraft.world.entity.player.Player {
    public ServerGamePacketListenerImpl connection;
    public final ServerPlayerGameMode gameMode;
    public final MinecraftServer server;
    private ClientInformation clientInformation;
    private final PlayerAdvancements advancements;
    private final ServerStatsCounter stats = new ServerStatsCounter();
    private int permissionLevel;
    /** Sends a menu's contents and changes to this player's client, as the host's player does. */
    private final ContainerSynchronizer containerSynchronizer = new ContainerSynchronizer() {
        @Override
        public void sendInitialData(AbstractContainerMenu menu, NonNullList<ItemStack> items, ItemStack carried, int[] data) {
            send(new ClientboundContainerSetContentPacket(menu.containerId, menu.incrementStateId(), items, carried));
            for (int i = 0; i < data.length; i++) {
                sendDataChange(menu, i, data[i]);
            }
        }

        @Override
        public void sendSlotChange(AbstractContainerMenu menu, int slot, ItemStack stack) {
            send(new ClientboundContainerSetSlotPacket(menu.containerId, menu.incrementStateId(), slot, stack));
        }

        @Override
        public void sendDataChange(AbstractContainerMenu menu, int id, int value) {
            send(new ClientboundContainerSetDataPacket(menu.containerId, id, value));
        }
    };

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile, ClientInformation clientInformation) {
        super(level, level.getSharedSpawnPos(), level.getSharedSpawnAngle(), profile);
        this.server = server;
        this.clientInformation = clientInformation;
        this.gameMode = new ServerPlayerGameMode(this);
        this.advancements = new PlayerAdvancements(this);
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    public MinecraftServer getServer() {
        return server;
    }

    public boolean setGameMode(GameType gameType) {
        return gameMode.changeGameModeForPlayer(gameType);
    }

    @Override
    public boolean isSpectator() {
        return gameMode.getGameModeForPlayer() == GameType.SPECTATOR;
    }

    @Override
    public boolean isCreative() {
        return gameMode.getGameModeForPlayer() == GameType.CREATIVE;
    }

    public void playNotifySound(SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public boolean hasDisconnected() {
        return connection == null || server.getPlayerList().getPlayer(getUUID()) != this;
    }

    public ChunkPos chunkPosition() {
        return new ChunkPos(blockPosition());
    }

    public PlayerAdvancements getAdvancements() {
        return advancements;
    }

    public ServerStatsCounter getStats() {
        return stats;
    }

    public boolean hasPermissions(int level) {
        return permissionLevel >= level || (level <= 4 && server != null && server.getPlayerList().isOp(getGameProfile()));
    }

    @Override
    public void sendSystemMessage(Component message) {
        sendSystemMessage(message, false);
    }

    public void sendSystemMessage(Component message, boolean overlay) {
    }

    private void send(Packet<?> packet) {
        if (connection != null) {
            connection.send(packet);
        }
    }

    public void initInventoryMenu() {
        inventoryMenu.setSynchronizer(containerSynchronizer);
    }

    /** Closes an open menu first, then opens the new one on the client too, with the extra data written for it. */
    @Override
    protected OptionalInt openMenu(MenuProvider provider, RegistryFriendlyByteBuf extraData) {
        if (containerMenu != inventoryMenu) {
            closeContainer();
        }
        OptionalInt id = super.openMenu(provider, extraData);
        if (id.isPresent()) {
            send(new ClientboundOpenScreenPacket(containerMenu.containerId, containerMenu.getType(), provider.getDisplayName(), extraData));
            containerMenu.setSynchronizer(containerSynchronizer);
        }
        return id;
    }

    /** Closes the menu here and on the client. */
    @Override
    public void closeContainer() {
        send(new ClientboundContainerClosePacket(containerMenu.containerId));
        doCloseContainer();
    }

    /** Closes the menu here only, as when the client closed it. */
    public void doCloseContainer() {
        super.closeContainer();
    }
}

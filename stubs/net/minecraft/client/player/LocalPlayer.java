// Stands in for Minecraft's net.minecraft.client.player.LocalPlayer.
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundContainerClosePacket;

public class LocalPlayer extends AbstractClientPlayer {
    public final ClientPacketListener connection;
    protected final Minecraft minecraft;
    public Input input = new Input();

    public LocalPlayer(Minecraft minecraft, ClientLevel level, ClientPacketListener connection,
            com.mojang.authlib.GameProfile profile) {
        super(level, profile);
        this.minecraft = minecraft;
        this.connection = connection;
    }

    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
    }

    /** Closes the menu and its screen, and tells the server. */
    @Override
    public void closeContainer() {
        if (connection != null) {
            connection.send(new ServerboundContainerClosePacket(containerMenu.containerId));
        }
        clientSideCloseContainer();
    }

    public void clientSideCloseContainer() {
        super.closeContainer();
        minecraft.setScreen(null);
    }

    public float getViewXRot(float partialTick) {
        return getXRot();
    }

    public float getViewYRot(float partialTick) {
        return getYRot();
    }

    public int getPermissionLevel() {
        return 0;
    }
}

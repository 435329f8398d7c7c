// Stands in for Minecraft's net.minecraft.client.multiplayer.MultiPlayerGameMode.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.level.GameType;

public class MultiPlayerGameMode {
    private final Minecraft minecraft;
    private GameType localPlayerMode = GameType.SURVIVAL;

    public MultiPlayerGameMode(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public GameType getPlayerMode() {
        return localPlayerMode;
    }

    public GameType getGameModeForPlayer() {
        return localPlayerMode;
    }

    public void handleInventoryButtonClick(int containerId, int buttonId) {
        if (minecraft.player != null && minecraft.player.containerMenu != null
                && minecraft.player.containerMenu.containerId == containerId) {
            minecraft.player.containerMenu.clickMenuButton(minecraft.player, buttonId);
        }
    }

    public void handleInventoryMouseClick(int containerId, int slotId, int mouseButton, ClickType clickType,
            Player player) {
        if (player.containerMenu != null && player.containerMenu.containerId == containerId) {
            player.containerMenu.clicked(slotId, mouseButton, clickType, player);
        }
    }
}

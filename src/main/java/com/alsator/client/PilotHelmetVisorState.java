/*
 * Decides whether a pilot helmet's visor counts as down, and sends the client's request to flip
 * it. effectiveDeployed combines the helmet's manual flag with its seated auto-deploy option, and
 * isLocalVisorDeployed applies that to the local player's head slot. requestToggle shows the
 * expected result and asks the server to flip the manual flag.
 */
package com.alsator.client;

import com.alsator.item.PilotHelmetData;
import com.alsator.item.PilotHelmetItem;
import com.alsator.network.ToggleVisorPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Single source of truth for pilot-helmet visor deployment.
 *
 * <p>The manual flag lives in {@link PilotHelmetData}; seated auto-deploy is a
 * modifier evaluated against the wearer and helmet. {@link #requestToggle()}
 * asks the server to flip the manual flag.
 */
public final class PilotHelmetVisorState {
    private PilotHelmetVisorState() {
    }

    /**
     * @param wearer the entity wearing the helmet
     * @param worn   the stack in the wearer's head slot
     * @return whether the visor is down, either manually or because the
     *         wearer is seated with auto-deploy enabled
     */
    public static boolean effectiveDeployed(LivingEntity wearer, ItemStack worn) {
        if (wearer == null || worn == null || worn.isEmpty()) return false;
        if (!(worn.getItem() instanceof PilotHelmetItem)) return false;
        PilotHelmetData data = PilotHelmetItem.getData(worn);
        // The manual flag wins; otherwise auto-deploy also needs a vehicle. Example: manual up,
        // auto on and riding gives true, while the same settings on foot give false.
        if (data.isVisorDeployed()) return true;
        return data.isAutoIfSeated() && wearer.getVehicle() != null;
    }

    /** Local-player convenience for client HUD/GUI paths. */
    public static boolean isLocalVisorDeployed() {
        Player player = Minecraft.getInstance().player;
        if (player == null) return false;
        return effectiveDeployed(player, player.getItemBySlot(EquipmentSlot.HEAD));
    }

    /** Shows the new visor state and asks the server to toggle the worn helmet's visor. */
    public static void requestToggle() {
        Minecraft mc = Minecraft.getInstance();
        Player player = mc.player;
        if (player == null) return;
        ItemStack visibleHelmet = player.getItemBySlot(EquipmentSlot.HEAD);
        if (visibleHelmet.isEmpty() || !(visibleHelmet.getItem() instanceof PilotHelmetItem)) return;
        // The shown message is predicted from the manual flag alone; the seated auto-deploy option
        // is not consulted here.
        boolean target = !PilotHelmetItem.getData(visibleHelmet).isVisorDeployed();
        player.displayClientMessage(Component.translatable(target
                        ? "message.create_stats.pilot_helmet.visor.down"
                        : "message.create_stats.pilot_helmet.visor.up"),
                true);
        // The packet is a shared instance with no payload, so the server decides the new value
        // itself. The night-vision packet differs: it carries the target value.
        PacketDistributor.sendToServer(ToggleVisorPacket.INSTANCE);
    }

    /** No-op; there is no client-side state to reset. */
    public static void clear() {
    }
}

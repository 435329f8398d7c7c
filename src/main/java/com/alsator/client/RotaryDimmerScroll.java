/*
 * Lets the scroll wheel turn a rotary dimmer on the client. When the player aims at a dimmer with
 * an empty main hand or a wrench, the scroll is cancelled and a DimmerTurnPacket carrying one step
 * is sent to the server.
 */
package com.alsator.client;

import com.alsator.block.RotaryDimmerBlock;
import com.alsator.network.DimmerTurnPacket;
import com.simibubi.create.AllItems;

import net.minecraft.client.Minecraft;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Turns a rotary dimmer with the scroll wheel.
 *
 * <p>This lives on the client and cancels the event so the hotbar does not scroll too. The test for
 * "a wrench" is Create's own.
 */
@EventBusSubscriber(modid = "create_stats", value = Dist.CLIENT)
public final class RotaryDimmerScroll {
    private RotaryDimmerScroll() {
    }

    @SubscribeEvent
    public static void onScroll(InputEvent.MouseScrollingEvent event) {
        Minecraft mc = Minecraft.getInstance();
        // Scrolling with a screen open, as a spectator, or without a player or world is left
        // alone.
        if (mc.player == null || mc.level == null || mc.screen != null || mc.player.isSpectator()) {
            return;
        }
        // A purely horizontal scroll has a Y delta of 0 and turns nothing.
        if (event.getScrollDeltaY() == 0) {
            return;
        }
        ItemStack held = mc.player.getMainHandItem();
        // Only an empty hand or a wrench turns the dimmer; anything else is just a scroll.
        if (!held.isEmpty() && !AllItems.WRENCH.isIn(held)) {
            return;
        }
        if (!(mc.hitResult instanceof BlockHitResult hit) || hit.getType() != HitResult.Type.BLOCK) {
            return;
        }
        if (!(mc.level.getBlockState(hit.getBlockPos()).getBlock() instanceof RotaryDimmerBlock)) {
            return;
        }

        // Only the sign of the delta is sent, so a delta of 3.0 still gives a step of 1, and -0.5
        // gives -1.
        event.setCanceled(true);
        PacketDistributor.sendToServer(
                new DimmerTurnPacket(hit.getBlockPos(), event.getScrollDeltaY() > 0 ? 1 : -1));
    }
}

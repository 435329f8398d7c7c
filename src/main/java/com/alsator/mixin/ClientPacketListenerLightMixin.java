/*
 * Hooks the client's packet listener so that, once server light data for a chunk is applied,
 * client dynamic lights are told about that chunk.
 */
package com.alsator.mixin;

import com.alsator.client.dynlight.ClientDynamicLights;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ClientboundLightUpdatePacketData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ClientPacketListener.class)
public abstract class ClientPacketListenerLightMixin {

    /**
     * After the server's light data for a chunk has been applied, notifies the
     * client dynamic lights for that chunk.
     */
    @Inject(method = "applyLightData", at = @At("TAIL"), require = 0)
    private void createstats$reassertDynamicLights(int chunkX, int chunkZ,
            ClientboundLightUpdatePacketData data, CallbackInfo ci) {
        // Called at TAIL, after the server's light values for this chunk are in place, so any
        // dynamic-light handling happens on top of them.
        ClientDynamicLights.onServerLightData(chunkX, chunkZ);
    }
}

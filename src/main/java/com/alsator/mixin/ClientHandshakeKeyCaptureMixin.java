/*
 * Records the server's encoded public key from the login hello packet in SupportClientState, at
 * the start of the client's handleHello.
 */
package com.alsator.mixin;

import com.alsator.support.SupportClientState;

import net.minecraft.client.multiplayer.ClientHandshakePacketListenerImpl;
import net.minecraft.network.protocol.login.ClientboundHelloPacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Captures the server public key from the login hello packet.
 */
@Mixin(ClientHandshakePacketListenerImpl.class)
public abstract class ClientHandshakeKeyCaptureMixin {

    /**
     * require = 0 lets the mixin apply even if handleHello is not found, which makes this hook
     * optional.
     */
    @Inject(method = "handleHello", at = @At("HEAD"), require = 0)
    private void createstats$captureServerKey(ClientboundHelloPacket packet, CallbackInfo ci) {
        try {
            byte[] encoded = packet.getPublicKey().getEncoded();
            SupportClientState.captureServerKey(encoded);
        } catch (Exception ignored) {
            // Any exception while reading the key is swallowed and null is recorded in its place.
            SupportClientState.captureServerKey(null);
        }
    }
}

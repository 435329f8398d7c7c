/*
 * Carries a server's request to show a toast on the client. The toast has an item icon, which may
 * be empty, a title and a body. The codec writes these three values in order and the decoder reads
 * them back the same way. The handler queues the packet onto the main thread and passes it to the
 * client screen code for display.
 */
package com.alsator.network;

import com.alsator.util.ClientScreenAccess;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server → client request to show a smart home toast: an optional item icon,
 * a title and a body.
 */
public record SmartHomeToastPacket(
        /** The item icon; may be empty. */
        ItemStack icon,
        /** The toast's title. */
        Component title,
        /** The toast's body text. */
        Component body
) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<SmartHomeToastPacket> TYPE =
            new CustomPacketPayload.Type<>(
                    ResourceLocation.fromNamespaceAndPath("create_stats", "smart_home_toast")
            );

    public static final StreamCodec<RegistryFriendlyByteBuf, SmartHomeToastPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, msg) -> {
                        // The optional item codec accepts an empty stack, so a toast can be sent
                        // without an icon.
                        ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, msg.icon());
                        ComponentSerialization.STREAM_CODEC.encode(buf, msg.title());
                        ComponentSerialization.STREAM_CODEC.encode(buf, msg.body());
                    },
                    buf -> new SmartHomeToastPacket(
                            ItemStack.OPTIONAL_STREAM_CODEC.decode(buf),
                            ComponentSerialization.STREAM_CODEC.decode(buf),
                            ComponentSerialization.STREAM_CODEC.decode(buf))
            );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(SmartHomeToastPacket packet, final IPayloadContext context) {
        // Display is deferred to the main thread through enqueueWork, because the handler itself
        // runs on the network thread.
        context.enqueueWork(() -> ClientScreenAccess.showSmartHomeToast(packet));
    }
}

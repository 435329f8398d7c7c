/*
 * Switches the worn pilot helmet's night vision setting on or off for the server player. The
 * packet carries only the wanted state, and nothing changes unless a pilot helmet is in the head
 * slot. Switching on from off is refused, with a message, while the player has a night vision
 * effect longer than 280 ticks. Switching off from on removes a night vision effect only if under
 * 250 ticks remain. The updated helmet data is then written back to the stack.
 */
package com.alsator.network;

import com.alsator.item.PilotHelmetData;
import com.alsator.item.PilotHelmetItem;

import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * C→S: set the night vision on/off state of the pilot helmet worn in the head slot.
 *
 * Turning on is refused while the player already has a longer, externally applied
 * night vision effect. Turning off only removes a short-lived effect, so an unrelated
 * external effect is never stripped.
 */
public class PilotHelmetNightVisionTogglePacket implements CustomPacketPayload {

    public static final Type<PilotHelmetNightVisionTogglePacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("create_stats", "pilot_helmet_nv_toggle"));

    public static final StreamCodec<FriendlyByteBuf, PilotHelmetNightVisionTogglePacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, pkt) -> pkt.encode(buf),
                    PilotHelmetNightVisionTogglePacket::new);

    /**
     * The state the client asks for, not a toggle, so a repeated packet asks for the same state
     * and does not flip it back.
     */
    private final boolean desiredEnabled;

    public PilotHelmetNightVisionTogglePacket(boolean desiredEnabled) {
        this.desiredEnabled = desiredEnabled;
    }

    public PilotHelmetNightVisionTogglePacket(FriendlyByteBuf buf) {
        // The whole payload is this one boolean.
        this.desiredEnabled = buf.readBoolean();
    }

    private void encode(FriendlyByteBuf buf) {
        buf.writeBoolean(desiredEnabled);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(PilotHelmetNightVisionTogglePacket pkt, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer sp)) return;
            ItemStack helmet = sp.getItemBySlot(EquipmentSlot.HEAD);
            if (!(helmet.getItem() instanceof PilotHelmetItem)) return;
            PilotHelmetData data = PilotHelmetItem.getData(helmet);
            // Read before the setter so both edge checks below compare the stored state with the
            // wanted one.
            boolean wasEnabled = data.isNightVisionEnabled();

            // Press-on conflict: if the player already has an external night vision
            // effect on the rising edge, don't stack - inform and leave the state unchanged.
            if (pkt.desiredEnabled && !wasEnabled && hasExternalNightVision(sp)) {
                sp.displayClientMessage(Component.translatable("message.create_stats.pilot_helmet.nv_blocked").withStyle(ChatFormatting.YELLOW), true);
                // Returns before setData, so a blocked request leaves the stored helmet data as it
                // was.
                return;
            }
            data.setNightVisionEnabled(pkt.desiredEnabled);

            // Turning off only removes a short-lived effect; longer external effects stay.
            if (wasEnabled && !pkt.desiredEnabled) {
                var inst = sp.getEffect(MobEffects.NIGHT_VISION);
                // Only effects with fewer than 250 ticks left are removed; a 260-tick effect is
                // neither removed here nor counted as external, since that needs more than 280.
                if (inst != null && inst.getDuration() < 250) sp.removeEffect(MobEffects.NIGHT_VISION);
            }
            // Stores the updated data on the helmet stack; every path that changes the setting
            // ends here.
            PilotHelmetItem.setData(helmet, data);
        });
    }

    /** A night vision effect lasting longer than 280 ticks is treated as externally applied. */
    private static boolean hasExternalNightVision(ServerPlayer sp) {
        // Strictly greater than 280, so an effect of exactly 280 ticks does not block switching
        // on.
        MobEffectInstance inst = sp.getEffect(MobEffects.NIGHT_VISION);
        return inst != null && inst.getDuration() > 280;
    }
}

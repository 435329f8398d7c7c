/*
 * Applies a full set of pilot helmet settings from the client to a helmet held in the hand the
 * packet names. Mode names travel as strings and are turned back into enum values on the server,
 * with unknown names falling back to FIGHTER and CLASSIC. Vignette strength and HUD scale are
 * clamped in the constructor, so encoded and decoded packets always hold clamped values. The
 * decoder treats everything after the first three fields as optional and fills in defaults when
 * the buffer runs out. Night vision follows the same external-effect rules as the toggle packet,
 * but a blocked request still saves the other settings.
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
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Sent from the client when the user changes pilot helmet settings: HUD mode,
 * auto-if-seated, vignette, HUD scale factor, night-vision toggle and night-vision mode.
 * The hand index identifies which hand holds the helmet being updated.
 *
 * Validation:
 *   - the hand index must be valid and that hand must still hold a pilot helmet item
 *   - vignette and HUD scale are clamped; unknown mode names fall back to defaults
 */
public class PilotHelmetSettingsPacket implements CustomPacketPayload {

    public static final Type<PilotHelmetSettingsPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("create_stats", "pilot_helmet_settings"));

    public static final StreamCodec<FriendlyByteBuf, PilotHelmetSettingsPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, pkt) -> pkt.encode(buf),
                    PilotHelmetSettingsPacket::new);

    private final int handIndex;        // 0 = MAIN_HAND, 1 = OFF_HAND
    private final String modeName;
    private final boolean autoIfSeated;
    /**
     * Always within 0 to 100 after construction.
     */
    private final int vignetteStrength;
    /**
     * Always within 1.0 to 3.0 after construction.
     */
    private final float hudScaleFactor;
    private final boolean nightVisionEnabled;
    private final String nightVisionModeName;

    public PilotHelmetSettingsPacket(InteractionHand hand, PilotHelmetData.Mode mode,
                                     boolean autoIfSeated, int vignetteStrength, float hudScaleFactor,
                                     boolean nightVisionEnabled,
                                     PilotHelmetData.NightVisionMode nightVisionMode) {
        // Null arguments become defaults: hand index 0 (main hand), mode FIGHTER and night-vision
        // mode CLASSIC.
        this(
                hand == null ? 0 : hand.ordinal(),
                mode == null ? PilotHelmetData.Mode.FIGHTER.name() : mode.name(),
                autoIfSeated,
                vignetteStrength,
                hudScaleFactor,
                nightVisionEnabled,
                nightVisionMode == null ? PilotHelmetData.NightVisionMode.CLASSIC.name()
                        : nightVisionMode.name());
    }

    private PilotHelmetSettingsPacket(int handIndex, String modeName, boolean autoIfSeated,
                                      int vignetteStrength, float hudScaleFactor,
                                      boolean nightVisionEnabled,
                                      String nightVisionModeName) {
        this.handIndex = handIndex;
        this.modeName = modeName == null ? PilotHelmetData.Mode.FIGHTER.name() : modeName;
        this.autoIfSeated = autoIfSeated;
        // Clamping here covers both construction paths: 150 becomes 100 and -5 becomes 0; a scale
        // of 0.5 becomes 1.0 and 4.0 becomes 3.0.
        this.vignetteStrength = Math.max(0, Math.min(100, vignetteStrength));
        this.hudScaleFactor = Math.max(1.0F, Math.min(3.0F, hudScaleFactor));
        this.nightVisionEnabled = nightVisionEnabled;
        this.nightVisionModeName = nightVisionModeName == null
                ? PilotHelmetData.NightVisionMode.CLASSIC.name() : nightVisionModeName;
    }

    /**
     * Hand, mode and auto-if-seated must be present; each later field is read only while bytes
     * remain, otherwise it takes its default: vignette 5, scale 1.0, night vision off, mode
     * CLASSIC.
     */
    public PilotHelmetSettingsPacket(FriendlyByteBuf buf) {
        this(
            buf.readVarInt(),
            buf.readUtf(32),
            buf.readBoolean(),
            buf.isReadable() ? buf.readVarInt() : 5,
            buf.isReadable(Float.BYTES) ? buf.readFloat() : 1.0F,
            buf.isReadable() ? buf.readBoolean() : false,
            buf.isReadable() ? buf.readUtf(24) : PilotHelmetData.NightVisionMode.CLASSIC.name()
        );
    }

    private void encode(FriendlyByteBuf buf) {
        buf.writeVarInt(handIndex);
        // The string limits of 32 and 24 match the limits the decoder passes to readUtf.
        buf.writeUtf(modeName, 32);
        buf.writeBoolean(autoIfSeated);
        buf.writeVarInt(vignetteStrength);
        buf.writeFloat(hudScaleFactor);
        buf.writeBoolean(nightVisionEnabled);
        buf.writeUtf(nightVisionModeName, 24);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(PilotHelmetSettingsPacket pkt, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer sp)) return;
            InteractionHand[] hands = InteractionHand.values();
            // The index is checked against InteractionHand.values() before indexing, so an
            // out-of-range value is ignored.
            if (pkt.handIndex < 0 || pkt.handIndex >= hands.length) return;
            InteractionHand hand = hands[pkt.handIndex];
            ItemStack held = sp.getItemInHand(hand);
            // The helmet must be held in that hand; the head slot is not checked here, unlike the
            // night vision toggle.
            if (!(held.getItem() instanceof PilotHelmetItem)) return;
            PilotHelmetData data = PilotHelmetItem.getData(held);
            // Mode, vignette, scale and night-vision mode are applied before the night vision
            // conflict check and are saved even when night vision is declined.
            data.setMode(parseMode(pkt.modeName));
            data.setAutoIfSeated(pkt.autoIfSeated);
            data.setVignetteStrength(pkt.vignetteStrength);
            data.setHudScaleFactor(pkt.hudScaleFactor);
            data.setNightVisionMode(parseNvMode(pkt.nightVisionModeName));
            boolean desiredNv = pkt.nightVisionEnabled;
            boolean wasEnabled = data.isNightVisionEnabled();
            // Press-on conflict: if the player already has an external night vision
            // effect, don't stack another one. Decline the helmet-sourced NV and tell
            // them why.
            if (desiredNv && !wasEnabled && hasExternalNightVision(sp)) {
                // Forces the stored state to off rather than leaving it unchanged, because the
                // rest of this packet's settings are still saved below.
                data.setNightVisionEnabled(false);
                sp.displayClientMessage(Component.translatable("message.create_stats.pilot_helmet.nv_blocked").withStyle(ChatFormatting.YELLOW), true);
            } else {
                data.setNightVisionEnabled(desiredNv);
            }
            // Turning off only removes a short-lived effect; longer external effects stay.
            if (wasEnabled && !data.isNightVisionEnabled()) {
                var inst = sp.getEffect(MobEffects.NIGHT_VISION);
                // Same limit as the toggle packet: only effects with fewer than 250 ticks left are
                // removed.
                if (inst != null && inst.getDuration() < 250) sp.removeEffect(MobEffects.NIGHT_VISION);
            }
            // Writes all updated settings back onto the held stack in one call.
            PilotHelmetItem.setData(held, data);
        });
    }

    /** A night vision effect lasting longer than 280 ticks is treated as externally applied. */
    private static boolean hasExternalNightVision(ServerPlayer sp) {
        MobEffectInstance inst = sp.getEffect(MobEffects.NIGHT_VISION);
        // Strictly greater than 280 ticks counts as external.
        return inst != null && inst.getDuration() > 280;
    }

    private static PilotHelmetData.Mode parseMode(String s) {
        // Fields are never null after construction, so only an unknown name reaches this fallback,
        // through IllegalArgumentException.
        try { return PilotHelmetData.Mode.valueOf(s); }
        catch (IllegalArgumentException e) { return PilotHelmetData.Mode.FIGHTER; }
    }

    private static PilotHelmetData.NightVisionMode parseNvMode(String s) {
        // Unknown night-vision mode names fall back to CLASSIC the same way.
        try { return PilotHelmetData.NightVisionMode.valueOf(s); }
        catch (IllegalArgumentException e) { return PilotHelmetData.NightVisionMode.CLASSIC; }
    }
}

/*
 * Sends a client's HUD layout for a stats display panel to the server, where it replaces the panel
 * controller's HUD settings. The tag is sanitized both when the packet is built and when it is
 * decoded, so the server only sees what PanelHudSettings can load and save again. handle resolves
 * the clicked panel to its controller and checks the player's reach against that controller. It
 * then loads the settings and runs the controller's normalize, refresh and sync steps in that
 * order.
 */
package com.alsator.network;

import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.display.PanelHudSettings;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class HudLayoutConfigPacket implements CustomPacketPayload {

    public static final Type<HudLayoutConfigPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("create_stats", "hud_layout_config"));

    public static final StreamCodec<FriendlyByteBuf, HudLayoutConfigPacket> STREAM_CODEC = StreamCodec.of(
            (buf, packet) -> packet.encode(buf),
            HudLayoutConfigPacket::new);

    private final BlockPos pos;
    private final CompoundTag hudSettingsTag;

    public HudLayoutConfigPacket(BlockPos pos, CompoundTag hudSettingsTag) {
        this.pos = pos;
        this.hudSettingsTag = sanitize(hudSettingsTag);
    }

    public HudLayoutConfigPacket(FriendlyByteBuf buf) {
        this.pos = buf.readBlockPos();
        // A null tag from the buffer becomes an empty CompoundTag, so handle never loads null.
        this.hudSettingsTag = sanitize(buf.readNbt());
    }

    private void encode(FriendlyByteBuf buf) {
        buf.writeBlockPos(pos);
        buf.writeNbt(hudSettingsTag);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(HudLayoutConfigPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            ServerPlayer player = (ServerPlayer) context.player();
            if (player == null)
                return;

            if (!player.level().isLoaded(packet.pos))
                return;
            if (!(player.level().getBlockEntity(packet.pos) instanceof StatsDisplayPanelBE panel))
                return;

            // Settings are written to the controller returned here, not to the clicked block, and
            // reach is also judged by the controller.
            StatsDisplayPanelBE controller = panel.getControllerBE();
            if (!controller.isPlayerInInteractionRange(player))
                return;

            controller.getSettings().setPanelHudSettings(PanelHudSettings.load(packet.hudSettingsTag));
            // Normalize comes before refresh so derived data is rebuilt from the final settings,
            // and sync comes last so clients receive both.
            controller.normalizeSettingsState();
            controller.refreshDerivedDataAfterSettingsChange();
            controller.markDirtyAndSync();
        });
    }

    // Round-trips the tag through PanelHudSettings so only known, normalised values remain.
    private static CompoundTag sanitize(CompoundTag tag) {
        if (tag == null) {
            return new CompoundTag();
        }
        return PanelHudSettings.load(tag).save();
    }
}

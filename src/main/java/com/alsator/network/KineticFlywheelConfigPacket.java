/*
 * Carries one of three kinetic flywheel commands from a client to the server: replace its
 * settings, force it to park, or release it. Only UPDATE_SETTINGS carries a
 * KineticFlywheelSettings payload. The encoder writes that payload after the position and action,
 * and the buffer constructor reads it back only for that action. The handler runs on the server
 * thread, requires the sender to be within 8 blocks of the block centre and a KineticFlywheelBE at
 * the position, and then dispatches on the action.
 */
package com.alsator.network;

import com.alsator.blockentity.KineticFlywheelBE;
import com.alsator.blockentity.KineticFlywheelSettings;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class KineticFlywheelConfigPacket implements CustomPacketPayload {
    public static final Type<KineticFlywheelConfigPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("create_stats", "kinetic_flywheel_config"));
    public static final StreamCodec<FriendlyByteBuf, KineticFlywheelConfigPacket> STREAM_CODEC =
            StreamCodec.of((buf, pkt) -> pkt.encode(buf), KineticFlywheelConfigPacket::new);

    private final BlockPos pos;
    private final Action action;
    private final KineticFlywheelSettings settings;

    /**
     * Sent by ordinal through writeEnum and readEnum, so reordering these constants changes which
     * action a given encoding selects.
     */
    public enum Action {
        UPDATE_SETTINGS,
        FORCE_PARK,
        RELEASE
    }

    public KineticFlywheelConfigPacket(BlockPos pos, KineticFlywheelSettings settings) {
        this.pos = pos;
        this.action = Action.UPDATE_SETTINGS;
        this.settings = settings;
    }

    /**
     * Used for FORCE_PARK and RELEASE. Passing UPDATE_SETTINGS here leaves settings null, and the
     * handler then skips the update.
     */
    public KineticFlywheelConfigPacket(BlockPos pos, Action action) {
        this.pos = pos;
        this.action = action;
        this.settings = null;
    }

    public KineticFlywheelConfigPacket(FriendlyByteBuf buf) {
        this.pos = buf.readBlockPos();
        this.action = buf.readEnum(Action.class);
        if (action == Action.UPDATE_SETTINGS && buf.isReadable()) {
            this.settings = KineticFlywheelSettings.decode(buf);
        } else {
            this.settings = null;
        }
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeBlockPos(pos);
        buf.writeEnum(action);
        if (action == Action.UPDATE_SETTINGS && settings != null) {
            settings.encode(buf);
        }
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(KineticFlywheelConfigPacket pkt, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            ServerPlayer sp = (ServerPlayer) ctx.player();
            if (sp == null) return;
            // 64.0 is a squared distance, which means 8 blocks from the block centre. A player 8.5
            // blocks away on one axis gives 72.25 and is rejected.
            if (sp.distanceToSqr(pkt.pos.getX() + 0.5, pkt.pos.getY() + 0.5, pkt.pos.getZ() + 0.5) > 64.0) return;

            if (sp.level().getBlockEntity(pkt.pos) instanceof KineticFlywheelBE be) {
                switch (pkt.action) {
                    case UPDATE_SETTINGS -> {
                        if (pkt.settings != null) {
                            be.setSettings(pkt.settings);
                        }
                    }
                    case FORCE_PARK -> be.forcePark();
                    case RELEASE -> be.release();
                }
            }
        });
    }
}

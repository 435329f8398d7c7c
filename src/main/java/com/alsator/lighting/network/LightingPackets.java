/*
 * Defines two client-to-server payloads and the helpers that send them. sendWrenchAim packs a
 * block position and a target point. Its handler, on the server, looks up a loaded StageLightBE at
 * that position and aims it at the point. sendMasterBlackout carries a single boolean, and its
 * handler sets the master controller to that value.
 */
package com.alsator.lighting.network;

import com.alsator.blockentity.StageLightBE;
import com.alsator.lighting.MasterLightingController;
import com.alsator.lighting.fixture.AimingHelper;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class LightingPackets {

    public record WrenchAimPayload(BlockPos pos, double x, double y, double z) implements CustomPacketPayload {
        /**
         * TYPE is the payload's identifier. The codec writes the fields in a fixed order that the
         * reader must match exactly.
         */
        public static final CustomPacketPayload.Type<WrenchAimPayload> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("create_stats", "wrench_aim"));
        public static final StreamCodec<FriendlyByteBuf, WrenchAimPayload> CODEC = StreamCodec.of(
                (buf, msg) -> {
                    // The write order (pos, x, y, z) must mirror the read order in the decoder
                    // below; reordering either side would shift every field.
                    buf.writeBlockPos(msg.pos);
                    buf.writeDouble(msg.x);
                    buf.writeDouble(msg.y);
                    buf.writeDouble(msg.z);
                },
                buf -> new WrenchAimPayload(buf.readBlockPos(), buf.readDouble(), buf.readDouble(), buf.readDouble())
        );

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        public static void handle(final WrenchAimPayload msg, final IPayloadContext context) {
            // enqueueWork defers the lambda to the game's main thread, where world and block
            // entity access belongs.
            context.enqueueWork(() -> {
                // The level is the sending player's; the ServerLevel check restricts the work to
                // the server side.
                if (context.player().level() instanceof ServerLevel level) {
                    // Checking isLoaded first keeps the lookup from pulling in a chunk that is not
                    // loaded.
                    if (level.isLoaded(msg.pos)) {
                        var be = level.getBlockEntity(msg.pos);
                        // A missing block entity, or one of another type, makes the packet a
                        // no-op.
                        if (be instanceof StageLightBE lightBe) {
                            com.alsator.lighting.fixture.AimingHelper.aimAtPosition(lightBe, new Vec3(msg.x, msg.y, msg.z));
                        }
                    }
                }
            });
        }
    }

    public record MasterBlackoutPayload(boolean blackout) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<MasterBlackoutPayload> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("create_stats", "master_blackout"));
        public static final StreamCodec<FriendlyByteBuf, MasterBlackoutPayload> CODEC = StreamCodec.of(
                (buf, msg) -> buf.writeBoolean(msg.blackout),
                buf -> new MasterBlackoutPayload(buf.readBoolean())
        );

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        public static void handle(final MasterBlackoutPayload msg, final IPayloadContext context) {
            context.enqueueWork(() -> {
                // Sets the state rather than toggling it, so the server ends up with exactly the
                // value the client sent.
                com.alsator.lighting.MasterLightingController.setBlackout(msg.blackout);
            });
        }
    }

    public static void sendWrenchAim(BlockPos pos, Vec3 target) {
        // The Vec3 is split into three doubles because the payload and its codec carry the
        // coordinates separately.
        PacketDistributor.sendToServer(new WrenchAimPayload(pos, target.x, target.y, target.z));
    }

    public static void sendMasterBlackout(boolean active) {
        PacketDistributor.sendToServer(new MasterBlackoutPayload(active));
    }
}

/*
 * Keeps the server's HUD subscriber set for flight control computers in step with a client's pilot
 * helmet. The packet holds a controller position as a packed long and an enabled flag. An
 * enabled=false request always unsubscribes from the claimed position. An enabled=true request
 * subscribes only if the worn helmet's stored FCC link names the same dimension and position, the
 * player is within 256 blocks and an FCC block entity is there. Every failed check unsubscribes
 * the claimed position instead, so a rejected subscribe also drops any earlier entry for that key.
 */
package com.alsator.network;

import com.alsator.flight.blockentity.FlightControlComputerBE;
import com.alsator.flight.runtime.FccHudSubscriptionState;
import com.alsator.item.PilotHelmetData;
import com.alsator.item.PilotHelmetItem;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * C→S: add/remove a pilot player from an FCC's HUD subscriber set
 * (see {@link FccHudSubscriptionState}).
 *
 * A null controllerPos is sent as BlockPos.ZERO; the enabled flag selects
 * subscribe or unsubscribe.
 */
public class PilotHelmetFccSubscriptionPacket implements CustomPacketPayload {

    public static final Type<PilotHelmetFccSubscriptionPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("create_stats", "pilot_helmet_fcc_subscription"));

    /** Maximum squared distance (256 blocks) between the player and the linked FCC. */
    private static final double MAX_LINK_DISTANCE_SQR = 65536.0;

    /**
     * Writes through encode and reads through the buffer constructor, so both must keep the same
     * order: a long, then a boolean.
     */
    public static final StreamCodec<FriendlyByteBuf, PilotHelmetFccSubscriptionPacket> STREAM_CODEC =
            StreamCodec.of((buf, pkt) -> pkt.encode(buf), PilotHelmetFccSubscriptionPacket::new);

    private final long controllerPosLong;
    private final boolean enabled;

    public PilotHelmetFccSubscriptionPacket(BlockPos controllerPos, boolean enabled) {
        // A null position is sent as the packed BlockPos.ZERO, so the server treats it as a claim
        // on the origin block.
        this(controllerPos == null ? BlockPos.ZERO.asLong() : controllerPos.asLong(), enabled);
    }

    private PilotHelmetFccSubscriptionPacket(long controllerPosLong, boolean enabled) {
        this.controllerPosLong = controllerPosLong;
        this.enabled = enabled;
    }

    public PilotHelmetFccSubscriptionPacket(FriendlyByteBuf buf) {
        // Reads fields in the same order encode writes them.
        this(buf.readLong(), buf.readBoolean());
    }

    private void encode(FriendlyByteBuf buf) {
        buf.writeLong(controllerPosLong);
        buf.writeBoolean(enabled);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(PilotHelmetFccSubscriptionPacket pkt, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer sp)) return;
            // Unpacks the long back into the coordinates the client sent; this claimed position is
            // the key for both subscribe and unsubscribe.
            BlockPos controllerPos = BlockPos.of(pkt.controllerPosLong);
            if (!pkt.enabled) {
                // Unsubscribe from the *claimed* controllerPos, not from whatever link
                // the helmet currently points at - if the helmet was already removed/
                // replaced by the time this packet is processed, there's no link to read
                // from, but unsubscribing from the claimed key is exactly what cleans up
                // the set entry made on an earlier enabled=true packet.
                FccHudSubscriptionState.unsubscribe(sp.getUUID(), controllerPos);
                return;
            }

            // Only the head slot is checked, so a helmet that is held but not worn can't
            // subscribe.
            ItemStack helmet = sp.getItemBySlot(EquipmentSlot.HEAD);
            if (!(helmet.getItem() instanceof PilotHelmetItem)) {
                FccHudSubscriptionState.unsubscribe(sp.getUUID(), controllerPos);
                return;
            }
            PilotHelmetData.LinkedNode fccLink = PilotHelmetItem.getData(helmet).getFccLink();
            // Fail-closed: a subscribe claim is only honored if it matches the helmet's
            // stored FCC link (dimension included - raw BlockPos comparison alone would
            // accept the same coords in a different dimension), the target is within
            // range and an FCC is actually there.
            if (!fccLink.isLinked() || fccLink.getTargetPos() == null
                    || fccLink.getDimensionId() == null) {
                FccHudSubscriptionState.unsubscribe(sp.getUUID(), controllerPos);
                return;
            }
            // The link's dimension is compared with the player's current level, so the same
            // coordinates in another dimension are rejected.
            if (!sp.level().dimension().location().equals(fccLink.getDimensionId())
                    || !controllerPos.equals(fccLink.getTargetPos())) {
                FccHudSubscriptionState.unsubscribe(sp.getUUID(), controllerPos);
                return;
            }
            // Distance is taken from the player to the controller block's centre.
            if (sp.distanceToSqr(controllerPos.getX() + 0.5, controllerPos.getY() + 0.5, controllerPos.getZ() + 0.5) > MAX_LINK_DISTANCE_SQR) {
                FccHudSubscriptionState.unsubscribe(sp.getUUID(), controllerPos);
                return;
            }
            // Checks that an FCC block entity still stands at the position, so a link to a broken
            // controller does not subscribe.
            if (!(sp.level().getBlockEntity(controllerPos) instanceof FlightControlComputerBE)) {
                FccHudSubscriptionState.unsubscribe(sp.getUUID(), controllerPos);
                return;
            }
            // Reached only after every check passes.
            FccHudSubscriptionState.subscribe(sp.getUUID(), controllerPos);
        });
    }
}

/*
 * Carries one menu action from the client to the server as three varints: the container id, an
 * action code and a value. On the server, handle defers its work to the main thread. It drops the
 * packet unless the sender's open menu is a VccMk2Menu with the same id and a block entity, then
 * dispatches on the action code. Several codes pack two fields into value with shifts and masks,
 * which handle unpacks.
 */
package com.alsator.vccmk2;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client -> server container action for {@link VccMk2Menu}. The handler only
 * acts when the sender's open menu matches the packet's container id.
 */
public record VccMk2ActionPacket(int containerId, int action, int value) implements CustomPacketPayload {

    /**
     * These numbers are the values sent on the wire and matched in handle, so renumbering one
     * changes what every sent code means. The declaration order is not significant.
     */
    public static final int SET_PROFILE  = 0;
    public static final int TOGGLE_ARM   = 1;
    public static final int TOGGLE_MODE  = 2;
    public static final int TOGGLE_SLOT  = 3;
    public static final int BIND_ALL     = 4;
    public static final int CLEAR_ALL    = 5;
    public static final int SET_ROLE     = 6;  // value = slot << 4 | roleOrdinal
    public static final int AUTO_ASSIGN  = 7;
    public static final int NOSE_ROTATE  = 8;
    public static final int TOGGLE_STAB  = 9;
    /** Bind a held freq to a card slot. value = cardSlot << 6 | index. */
    public static final int FREQ_ASSIGN  = 10;
    /** Return a slot's freq. value = slot. */
    public static final int FREQ_RETURN  = 11;
    /** Place a card into a slot. value = cardSlot << 6 | index. */
    public static final int PLACE_CARD   = 12;
    /** Toggle redstone engine for value = engine index. */
    public static final int SET_ENGINE_TYPE = 13;
    /** Set axis demand. value = axisIdx << 12 | ((demand+1)*1000). */
    public static final int SET_AXIS        = 14;
    /** Shift the gearbox. value = gear. */
    public static final int SET_GEAR        = 15;
    /** Steer mode. value = mode. */
    public static final int SET_STEER_MODE  = 16;
    /** Drive mode. value = mode. */
    public static final int SET_DRIVE_MODE  = 17;
    /** Mid-axle drive. value = 0 off / 1 on. */
    public static final int SET_MID_AXLE    = 18;
    /** Diff mode. value = mode. */
    public static final int SET_DIFF        = 19;
    /** Steering sense. value = 0 normal / 1 inverted. */
    public static final int SET_STEER_INVERT = 20;
    /** Bind a held freq to a lights channel. value = channel << 6 | index. */
    public static final int LIGHTS_FREQ_ASSIGN = 23;
    /** Return a lights channel's freq. value = channel. */
    public static final int LIGHTS_FREQ_RETURN = 24;
    /** Set an AUX channel. value = channel << 1 | on. */
    public static final int SET_AUX         = 21;
    /** Handbrake. value = 0 released / 1 set. */
    public static final int SET_HANDBRAKE   = 22;
    /** Clear a vision sensor slot. value = sensor index. */
    public static final int SENSOR_CLEAR    = 25;

    public static final Type<VccMk2ActionPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("create_stats", "vcc_mk2_action"));

    /**
     * Fields are written and read in the same order: container id, action, then value.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, VccMk2ActionPacket> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, VccMk2ActionPacket::containerId,
                    ByteBufCodecs.VAR_INT, VccMk2ActionPacket::action,
                    ByteBufCodecs.VAR_INT, VccMk2ActionPacket::value,
                    VccMk2ActionPacket::new);

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(VccMk2ActionPacket pkt, IPayloadContext ctx) {
        // The menu and block entity are only read inside the deferred task, after the packet has
        // left the network thread.
        ctx.enqueueWork(() -> {
            Player player = ctx.player();
            if (player == null) return;
            // A stale id, for example from a menu the player has since closed, makes the whole
            // packet a no-op.
            if (!(player.containerMenu instanceof VccMk2Menu menu)
                    || menu.containerId != pkt.containerId) return;
            VccMk2BlockEntity be = menu.blockEntity();
            if (be == null) return;
            switch (pkt.action) {
                case SET_PROFILE  -> be.setProfile(VccMk2CraftProfile.byOrdinal(pkt.value));
                case TOGGLE_ARM   -> be.toggleArmed();
                case TOGGLE_MODE  -> be.toggleAutoMode();
                case TOGGLE_SLOT  -> be.toggleCardSlot(player, pkt.value);
                case BIND_ALL     -> be.bindAllCards(player);
                case CLEAR_ALL    -> be.clearAllCards(player);
                // The low 4 bits give the role ordinal 0..15 and the rest give the slot. Slot 3
                // with role 2 arrives as 50, and 50 >> 4 is 3 while 50 & 0xF is 2.
                case SET_ROLE     -> be.toggleRole(pkt.value >> 4, VccMk2Role.byOrdinal(pkt.value & 0xF));
                case AUTO_ASSIGN  -> be.autoAssignRoles();
                case NOSE_ROTATE  -> be.rotateNose();
                case TOGGLE_STAB  -> be.toggleStabilization();
                // The low 6 bits give the index 0..63. Card slot 3 with index 5 arrives as 197,
                // and 197 >> 6 is 3 while 197 & 0x3F is 5.
                case FREQ_ASSIGN  -> be.assignFreq(player, pkt.value >> 6, pkt.value & 0x3F);
                case FREQ_RETURN  -> be.returnFreq(player, pkt.value);
                case PLACE_CARD   -> be.placeCardInSlot(player, pkt.value >> 6, pkt.value & 0x3F);
                // The new state is the inverse of the current one read on the server, so value
                // carries only the engine index and each packet flips it.
                case SET_ENGINE_TYPE -> be.setRedstoneEngine(player, pkt.value, !be.isRedstoneEngine(pkt.value));
                // The low 12 bits give the demand plus 1, in thousandths. Axis 2 with demand 0.5
                // arrives as 9692, which yields axis 2 and 1500 / 1000 - 1 = 0.5. A demand of
                // -1..1 spans 0..2000, which fits in the mask.
                case SET_AXIS        -> be.setAxisDemand(pkt.value >> 12, (pkt.value & 0xFFF) / 1000f - 1f);
                case SET_GEAR        -> be.setGear(pkt.value);
                case SET_STEER_MODE  -> be.setSteerMode(pkt.value);
                case SET_DRIVE_MODE  -> be.setDriveMode(pkt.value);
                case SET_MID_AXLE    -> be.setMidAxleDrive(pkt.value != 0);
                case SET_DIFF        -> be.setDiffMode(pkt.value);
                case SET_STEER_INVERT -> be.setSteerInvert(pkt.value != 0);
                // Channel 2 switched on arrives as 5: 5 >> 1 is 2, and bit 0 is 1.
                case SET_AUX          -> be.setAux(pkt.value >> 1,
                        (pkt.value & 1) != 0);
                case SET_HANDBRAKE    -> be.setHandbrake(pkt.value != 0);
                case LIGHTS_FREQ_ASSIGN -> be.assignLightsFreq(player, pkt.value >> 6, pkt.value & 0x3F);
                case LIGHTS_FREQ_RETURN -> be.returnLightsFreq(player, pkt.value);
                case SENSOR_CLEAR    -> be.clearSensor(pkt.value);
                // Unknown action codes are ignored.
                default -> {}
            }
        });
    }
}

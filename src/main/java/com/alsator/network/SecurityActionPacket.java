/*
 * Carries one edit from a client to a home security panel in a single flat shape: panel position,
 * integer action code, target block, optional player, an int value and a short text. Each action
 * reads only the fields noted beside its constant, and the static builders fill the rest with
 * fixed defaults. The handler checks reach, the panel block entity and the player's admission,
 * then refreshes that admission. It dispatches the code to one panel method, passing the sending
 * player along. After any dispatch, including an unknown code, it sends a SecuritySyncPacket so
 * the client redraws from server state.
 */
package com.alsator.network;

import com.alsator.blockentity.HomeSecurityPanelBE;
import com.alsator.security.SecurityMode;
import com.alsator.security.SecurityRole;
import com.alsator.stormcoil.CoilRules;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.GameProfileCache;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SecurityActionPacket(BlockPos panelPos, int action, BlockPos target,
        Optional<UUID> player, int value, String text) implements CustomPacketPayload {

    /**
     * These integers are the wire values of the action field, so changing one changes what packets
     * already in use mean. The comment beside each lists the fields that action reads.
     */
    public static final int REFRESH         = 0;
    public static final int SET_LEVEL       = 1;   // target, value
    public static final int SET_DEVICE_NAME = 2;   // target, text
    public static final int UNLINK          = 3;   // target
    public static final int ADD_PLAYER      = 4;   // text = player name
    public static final int REMOVE_PLAYER   = 5;   // player
    public static final int SET_PLAYER_LEVEL = 6;  // player, value = granted level
    public static final int SET_PLAYER_ROLE = 7;   // player, value = SecurityRole ordinal
    public static final int TRANSFER        = 8;   // player = new owner
    public static final int FAIL_SECURE     = 9;   // value 0/1
    public static final int PROXIMITY       = 10;  // value
    public static final int HOUSE_NAME      = 11;  // text
    public static final int SET_MODE        = 12;  // value = mode ordinal
    public static final int CLEAR_LOCKDOWN  = 13;
    public static final int SET_ENTRANCE    = 14;  // target
    public static final int SET_SENSOR_ARMED  = 15; // target, value 0/1
    public static final int SET_SENSOR_RANGE  = 16; // target, value
    public static final int SET_LOCKER_CODE   = 17; // target, text
    public static final int SEAL_SHUTTER      = 18; // target, value
    public static final int SET_SHUTTER_DUSK  = 19; // target, value
    public static final int SEAL_ALL_SHUTTERS = 20; // value
    public static final int SET_DOOR_RANGE    = 21; // target, value
    public static final int SET_PASSWORD      = 22; // text
    public static final int SET_ALWAYS_ASK    = 23; // value
    public static final int JOIN_HOUSEHOLD    = 24; // player
    public static final int FINISH_SETUP      = 26;
    public static final int REMOVE_HOUSEHOLD  = 27; // player
    public static final int SET_REPELLER_ON   = 28; // target, value
    public static final int SET_REPELLER_LOCK = 29; // target, value
    public static final int SET_REPELLER_REDSTONE = 30; // target, value
    public static final int TUNE_REPELLER    = 31; // target, text, value
    public static final int SWITCH_ALL_REPELLERS = 32; // value = on / off
    public static final int SURVEY_REPELLER = 33; // target
    public static final int FORGET_DEVICE = 34; // target
    public static final int SET_COIL_ON = 35; // target, value = on / off
    public static final int SET_COIL_LOCK = 36; // target, value = locked / open
    public static final int SET_COIL_REDSTONE = 37; // target, value
    /**
     * The one int value packs two parts, which the handler separates with CoilRules.editState and
     * CoilRules.editRule.
     */
    public static final int SET_COIL_RULE = 38; // target, value encodes state and rule
    public static final int SWITCH_ALL_COILS = 39; // value = on / off

    /**
     * This is a squared distance, which is 8 blocks from the panel's center.
     */
    private static final double REACH_SQ = 64.0;

    public static final Type<SecurityActionPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("create_stats", "security_action"));

    /**
     * The order is panel, action, target, a presence flag, the UUID only when present, value and
     * text. Text is capped at 64 characters on both sides, so longer names or codes cannot be
     * sent.
     */
    public static final StreamCodec<FriendlyByteBuf, SecurityActionPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, p) -> {
                        buf.writeBlockPos(p.panelPos());
                        buf.writeVarInt(p.action());
                        buf.writeBlockPos(p.target());
                        buf.writeBoolean(p.player().isPresent());
                        p.player().ifPresent(buf::writeUUID);
                        buf.writeVarInt(p.value());
                        buf.writeUtf(p.text(), 64);
                    },
                    buf -> new SecurityActionPacket(
                            buf.readBlockPos(),
                            buf.readVarInt(),
                            buf.readBlockPos(),
                            buf.readBoolean() ? Optional.of(buf.readUUID()) : Optional.empty(),
                            buf.readVarInt(),
                            buf.readUtf(64)));

    // ---- builders -------------------------------------------------------------

    public static SecurityActionPacket refresh(BlockPos panel) {
        // The handler has no case for REFRESH, so it falls to the default branch and only the sync
        // reply is sent. The target is filled with the panel position because the codec always
        // writes a target.
        return new SecurityActionPacket(panel, REFRESH, panel, Optional.empty(), 0, "");
    }

    /**
     * This is for device actions that read a target and a value, and the text is left empty.
     */
    public static SecurityActionPacket device(BlockPos panel, int action, BlockPos target, int value) {
        return new SecurityActionPacket(panel, action, target, Optional.empty(), value, "");
    }

    public static SecurityActionPacket rename(BlockPos panel, BlockPos target, String name) {
        return new SecurityActionPacket(panel, SET_DEVICE_NAME, target, Optional.empty(), 0, name);
    }

    /**
     * Player actions put the panel position in target only so the codec has a block to write, and
     * the handler does not read it for these codes.
     */
    public static SecurityActionPacket person(BlockPos panel, int action, UUID player, int value) {
        return new SecurityActionPacket(panel, action, panel,
                Optional.of(player), value, "");
    }

    /** A panel-level action carrying text and a value (renames, mode, fail-secure...). */
    public static SecurityActionPacket panel(BlockPos panel, int action, int value, String text) {
        return new SecurityActionPacket(panel, action, panel, Optional.empty(), value, text);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(SecurityActionPacket pkt, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // The pattern match rejects a missing player and casts in one step.
            if (!(ctx.player() instanceof ServerPlayer sp)) return;
            // Reach is measured from the panel's center, not from the target block, so a distant
            // device can be edited from beside the panel.
            if (sp.distanceToSqr(
                    pkt.panelPos().getX() + 0.5,
                    pkt.panelPos().getY() + 0.5,
                    pkt.panelPos().getZ() + 0.5) > REACH_SQ) return;
            if (!(sp.level().getBlockEntity(pkt.panelPos()) instanceof HomeSecurityPanelBE panel)) return;

            // A player the panel does not admit gets nothing done; if the panel
            // is unpowered, the client is told to show it shut.
            if (!panel.admits(sp)) {
                if (!panel.powered()) {
                    PacketDistributor.sendToPlayer(sp, OpenSecurityPanelPacket.shut(pkt.panelPos()));
                }
                return;
            }
            // Refresh the player's admission before acting.
            panel.refreshAdmission(sp);

            // Boolean settings arrive as value != 0, so any nonzero value, for example 2, counts
            // as on.
            switch (pkt.action()) {
                case SET_LEVEL      -> panel.setRequiredLevel(pkt.target(), pkt.value(), sp);
                case SET_DEVICE_NAME -> panel.setDeviceName(pkt.target(), pkt.text(), sp);
                case UNLINK         -> {
                    // This is the only role check made in this handler; the other cases pass sp to
                    // the panel methods. A player whose role lacks mayEditDevices gets no unlink
                    // but still gets the sync reply.
                    if (panel.roleOf(sp).mayEditDevices()) {
                        panel.toggleLinkIfLinked(pkt.target(), sp);
                    }
                }
                case ADD_PLAYER     -> addByName(panel, sp, pkt.text());
                // Player-based cases do nothing when the optional is empty, and the sync reply is
                // still sent.
                case REMOVE_PLAYER  -> pkt.player().ifPresent(p -> panel.removePlayer(p, sp));
                case SET_PLAYER_LEVEL ->
                        pkt.player().ifPresent(p -> panel.setPlayerLevel(p, pkt.value(), sp));
                case SET_PLAYER_ROLE -> pkt.player().ifPresent(p ->
                        panel.setPlayerRole(p, SecurityRole.byOrdinal(pkt.value()), sp));
                case TRANSFER       -> pkt.player().ifPresent(p -> panel.transferOwnership(p, sp));
                case FAIL_SECURE    -> panel.setFailSecure(pkt.value() != 0, sp);
                case PROXIMITY      -> panel.setProximity(pkt.value(), sp);
                case HOUSE_NAME     -> panel.setHouseName(pkt.text(), sp);
                case SET_MODE       -> panel.setMode(SecurityMode.byOrdinal(pkt.value()), sp);
                case CLEAR_LOCKDOWN -> panel.clearLockdown(sp);
                case SET_ENTRANCE   -> panel.setEntrance(pkt.target(), sp);
                case SET_SENSOR_ARMED ->
                        panel.setSensorArmed(pkt.target(), pkt.value() != 0, sp);
                case SET_SENSOR_RANGE ->
                        panel.setSensorRadius(pkt.target(), pkt.value(), sp);
                case SET_LOCKER_CODE ->
                        panel.setLockerCode(pkt.target(), pkt.text(), sp);
                case SEAL_SHUTTER ->
                        panel.setShutterSealed(pkt.target(), pkt.value() != 0, sp);
                case SET_SHUTTER_DUSK ->
                        panel.setShutterDusk(pkt.target(), pkt.value() != 0, sp);
                case SEAL_ALL_SHUTTERS ->
                        panel.sealAllShutters(pkt.value() != 0, sp);
                case SET_DOOR_RANGE -> panel.setDoorProximity(pkt.target(), pkt.value(), sp);
                case SET_PASSWORD   -> panel.setPassword(pkt.text(), sp);
                case SET_ALWAYS_ASK -> panel.setAlwaysAsk(pkt.value() != 0, sp);
                case JOIN_HOUSEHOLD -> pkt.player().ifPresent(h -> panel.joinHousehold(h, sp));
                case FINISH_SETUP   -> panel.finishSetup(sp);
                case REMOVE_HOUSEHOLD -> pkt.player().ifPresent(h -> panel.removeHousehold(h, sp));
                case SET_REPELLER_ON ->
                        panel.setRepellerOn(pkt.target(), pkt.value() != 0, sp);
                case SET_REPELLER_LOCK ->
                        panel.setRepellerLocked(pkt.target(), pkt.value() != 0, sp);
                case SET_REPELLER_REDSTONE ->
                        panel.setRepellerRedstone(pkt.target(), pkt.value() != 0, sp);
                case TUNE_REPELLER -> panel.tuneRepeller(pkt.target(), pkt.text(), pkt.value(), sp);
                case SWITCH_ALL_REPELLERS -> panel.switchAllRepellers(pkt.value() != 0, sp);
                case SURVEY_REPELLER -> panel.surveyRepeller(pkt.target(), sp);
                case FORGET_DEVICE -> panel.forgetDevice(pkt.target(), sp);
                case SET_COIL_ON -> panel.setCoilOn(pkt.target(), pkt.value() != 0, sp);
                case SET_COIL_LOCK -> panel.setCoilLocked(pkt.target(), pkt.value() != 0, sp);
                case SET_COIL_REDSTONE ->
                        panel.setCoilRedstone(pkt.target(), pkt.value() != 0, sp);
                // Both parts are taken from the same packed value and passed to the panel
                // together.
                case SET_COIL_RULE -> panel.setCoilRule(pkt.target(),
                        CoilRules.editState(pkt.value()),
                        CoilRules.editRule(pkt.value()), sp);
                case SWITCH_ALL_COILS -> panel.switchAllCoils(pkt.value() != 0, sp);
                // Unknown codes and REFRESH change nothing here, and control still reaches the
                // sync below.
                default             -> { }
            }
            // Send the updated state back to the client.
            PacketDistributor.sendToPlayer(sp, SecuritySyncPacket.of(panel, sp));
        });
    }

    /** Resolve a typed player name, online or from the profile cache, and add them. */
    private static void addByName(HomeSecurityPanelBE panel, ServerPlayer sp, String name) {
        // A blank name, or a player with no server, adds nobody.
        if (name == null || name.isBlank() || sp.getServer() == null) return;
        // Online players are looked up first, and the name stored is the one from their game
        // profile, not the typed text.
        ServerPlayer found = sp.getServer().getPlayerList().getPlayerByName(name);
        if (found != null) {
            panel.addPlayer(found.getUUID(), found.getGameProfile().getName(), sp);
            return;
        }
        // Offline players are looked up in the profile cache. If no profile matches, nothing is
        // added and the player only sees the unchanged state in the sync reply.
        GameProfileCache cache = sp.getServer().getProfileCache();
        if (cache != null) {
            cache.get(name).ifPresent(profile ->
                    panel.addPlayer(profile.getId(), profile.getName(), sp));
        }
    }
}

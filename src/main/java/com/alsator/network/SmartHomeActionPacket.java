/*
 * Carries one smart-home panel action from client to server as a var-int code, a target position
 * and a packed int value. The static factories pack each action's arguments into the value, and
 * the handler's switch unpacks them with matching shifts and masks, so the two must be changed
 * together. On the server thread, the handler drops the packet unless the sender is a player
 * within 8 blocks of a loaded SmartHomePanelBE. Otherwise it applies the action and always replies
 * with a SmartHomeSyncPacket built from the panel.
 */
package com.alsator.network;

import com.alsator.blockentity.SmartHomePanelBE;
import com.alsator.home.HouseModel;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client → server: an action on a smart-home panel. Server-authoritative: the server
 * applies it and answers with a fresh {@link SmartHomeSyncPacket}.
 */
public record SmartHomeActionPacket(BlockPos panelPos, int action, BlockPos target, int value)
        implements CustomPacketPayload {

    /**
     * These codes are wire values that the handler's switch matches, so renumbering one breaks
     * clients that encode the old number.
     */
    public static final int ACTION_REFRESH = 0;
    public static final int ACTION_GATE = 1;
    public static final int ACTION_MODE = 2;
    public static final int ACTION_ALL = 3;
    public static final int ACTION_UNLINK = 4;
    public static final int ACTION_FACE = 5;
    public static final int ACTION_COLOUR = 6;
    public static final int ACTION_ROOM_ALL = 7;
    public static final int ACTION_STANDBY_OFF = 8;
    public static final int ACTION_CLAIM = 9;
    public static final int ACTION_ROOM_DELETE = 10;
    public static final int ACTION_ROOM_FOLLOW = 11;
    public static final int ACTION_ROOM_ICON = 12;
    public static final int ACTION_SCENE_RECALL = 13;
    /** {@code value}: slot&15 | latched<<4 | (room+1)<<5. */
    public static final int ACTION_SCENE_SAVE = 14;
    public static final int ACTION_SCENE_DELETE = 15;
    public static final int ACTION_SCENE_ICON = 16;
    public static final int ACTION_RULE = 17;
    public static final int ACTION_TOASTS = 18;
    public static final int ACTION_KIND_ALL = 19;
    public static final int ACTION_ROOM_LIGHTS = 20;

    public static final Type<SmartHomeActionPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("create_stats", "smart_home_action"));

    public static final StreamCodec<FriendlyByteBuf, SmartHomeActionPacket> STREAM_CODEC = StreamCodec.of(
            (buf, pkt) -> {
                buf.writeBlockPos(pkt.panelPos());
                buf.writeVarInt(pkt.action());
                buf.writeBlockPos(pkt.target());
                buf.writeVarInt(pkt.value());
            },
            buf -> new SmartHomeActionPacket(buf.readBlockPos(), buf.readVarInt(), buf.readBlockPos(),
                    buf.readVarInt()));

    /** The footer refresh: {@code index} (at least −1) and {@code after} are handed
     *  back to the sync packet the server answers with. */
    public static SmartHomeActionPacket refresh(BlockPos panel, int index, boolean after) {
        // An index below -1 is raised to -1 before shifting. Index 3 with after set sends 7, which
        // the handler's default branch splits back into room 3 and wanted true. Index -1 sends -1,
        // and the arithmetic shift gives -1 back.
        return new SmartHomeActionPacket(panel, ACTION_REFRESH, panel, Math.max(-1, index) << 1 | (after ? 1 : 0));
    }

    public static SmartHomeActionPacket gate(BlockPos panel, BlockPos row, boolean gated) {
        return new SmartHomeActionPacket(panel, ACTION_GATE, row, gated ? 1 : 0);
    }

    public static SmartHomeActionPacket mode(BlockPos panel, BlockPos row, int mode) {
        return new SmartHomeActionPacket(panel, ACTION_MODE, row, mode);
    }

    public static SmartHomeActionPacket unlink(BlockPos panel, BlockPos row) {
        return new SmartHomeActionPacket(panel, ACTION_UNLINK, row, 0);
    }

    public static SmartHomeActionPacket face(BlockPos panel, boolean sfx) {
        return new SmartHomeActionPacket(panel, ACTION_FACE, panel, sfx ? 1 : 0);
    }

    public static SmartHomeActionPacket colour(BlockPos panel, BlockPos row, int colour) {
        return new SmartHomeActionPacket(panel, ACTION_COLOUR, row, colour);
    }

    public static SmartHomeActionPacket roomAll(BlockPos panel, int room, boolean gated) {
        // Adding 2 before the shift keeps rooms -1 and -2 non-negative. Room -1 with gated set
        // sends 3, which decodes to (3 >> 1) - 2 = -1.
        return new SmartHomeActionPacket(panel, ACTION_ROOM_ALL, panel, (room + 2) << 1 | (gated ? 1 : 0));
    }

    public static SmartHomeActionPacket standbyOff(BlockPos panel) {
        return new SmartHomeActionPacket(panel, ACTION_STANDBY_OFF, panel, 0);
    }

    public static SmartHomeActionPacket claim(BlockPos panel, BlockPos rig) {
        return new SmartHomeActionPacket(panel, ACTION_CLAIM, rig, 0);
    }

    public static SmartHomeActionPacket roomDelete(BlockPos panel, int room) {
        return new SmartHomeActionPacket(panel, ACTION_ROOM_DELETE, panel, room);
    }

    public static SmartHomeActionPacket roomFollow(BlockPos panel, int room, boolean on) {
        return new SmartHomeActionPacket(panel, ACTION_ROOM_FOLLOW, panel, room << 1 | (on ? 1 : 0));
    }

    public static SmartHomeActionPacket roomIcon(BlockPos panel, int room, boolean forward) {
        return new SmartHomeActionPacket(panel, ACTION_ROOM_ICON, panel, room << 1 | (forward ? 1 : 0));
    }

    public static SmartHomeActionPacket sceneRecall(BlockPos panel, int scene) {
        return new SmartHomeActionPacket(panel, ACTION_SCENE_RECALL, panel, scene);
    }

    /** @param ownedRoom sent plus one, so −1 fits. */
    public static SmartHomeActionPacket sceneSave(BlockPos panel, int slot, int ownedRoom, boolean latched) {
        // Slot 3, latched, owned room -1 sends 3 | 16 | 0 = 19. The handler reads slot 19 & 15 =
        // 3, room (19 >> 5) - 1 = -1 and latched from bit 16. Slots above 15 wrap.
        return new SmartHomeActionPacket(panel, ACTION_SCENE_SAVE, panel,
                slot & 15 | (latched ? 16 : 0) | (ownedRoom + 1) << 5);
    }

    public static SmartHomeActionPacket sceneDelete(BlockPos panel, int slot) {
        return new SmartHomeActionPacket(panel, ACTION_SCENE_DELETE, panel, slot);
    }

    public static SmartHomeActionPacket sceneIcon(BlockPos panel, int slot, boolean forward) {
        return new SmartHomeActionPacket(panel, ACTION_SCENE_ICON, panel, slot << 1 | (forward ? 1 : 0));
    }

    public static SmartHomeActionPacket rule(BlockPos panel, HouseModel.Rule rule, int room) {
        // The shift binds tighter than &, and & tighter than |, so room + 1 is masked to four
        // bits. Ordinal 2 with room 0 sends 33, and room 15 would wrap to -1.
        return new SmartHomeActionPacket(panel, ACTION_RULE, panel,
                rule.ordinal() << 4 | (room + 1) & 15);
    }

    public static SmartHomeActionPacket toasts(BlockPos panel, boolean on) {
        return new SmartHomeActionPacket(panel, ACTION_TOASTS, panel, on ? 1 : 0);
    }

    public static SmartHomeActionPacket kindAll(BlockPos panel, int kind, boolean on) {
        return new SmartHomeActionPacket(panel, ACTION_KIND_ALL, panel, kind << 1 | (on ? 1 : 0));
    }

    public static SmartHomeActionPacket roomLights(BlockPos panel, int room, boolean on) {
        // Uses the same +2 room offset as roomAll. roomLights(panel, 0, true) sends 5, and the
        // handler calls setLights with room 0 and false.
        return new SmartHomeActionPacket(panel, ACTION_ROOM_LIGHTS, panel,
                (room + 2) << 1 | (on ? 1 : 0));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(SmartHomeActionPacket pkt, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // Only a player within 8 blocks of a loaded panel may act on it.
            if (!(ctx.player() instanceof ServerPlayer player)) return;
            BlockPos pos = pkt.panelPos();
            // 64 is 8 squared, and the distance is measured to the centre of the panel's block.
            if (!player.level().isLoaded(pos) || player.distanceToSqr(pos.getX() + 0.5,
                    pos.getY() + 0.5, pos.getZ() + 0.5) > 64) return;
            if (!(player.level().getBlockEntity(pos) instanceof SmartHomePanelBE panel)) return;

            // The footer refresh wants nothing but the fresh sync below.
            int dbgRoom = -1;
            // These remain -1 and false for every action except the default branch, and both go
            // into the reply.
            boolean dbgWanted = false;
            switch (pkt.action()) {
                case ACTION_GATE -> panel.setRowGated(pkt.target(), pkt.value() != 0);
                case ACTION_MODE -> panel.setRowMode(pkt.target(), pkt.value());
                // This ignores any room in the value, always uses -1 and reads only the low bit;
                // no factory here builds this action.
                case ACTION_ALL -> panel.setRoomGated(-1, (pkt.value() & 1) != 0);
                case ACTION_UNLINK -> panel.toggleLinkIfLinked(pkt.target());
                case ACTION_FACE -> panel.setHiFiFace(pkt.value() != 0);
                case ACTION_COLOUR -> panel.setRowColour(pkt.target(), pkt.value());
                case ACTION_ROOM_ALL -> panel.setRoomGated((pkt.value() >> 1) - 2, (pkt.value() & 1) != 0);
                case ACTION_STANDBY_OFF -> panel.switchOffStandby();
                case ACTION_CLAIM -> {
                    // The rig is accepted inside the house's footprint plus 32 blocks of margin.
                    int[] f = panel.footprint();
                    BlockPos rig = pkt.target();
                    // The comparisons treat f[0] and f[2] as the X bounds and f[1] and f[3] as the
                    // Z bounds; height is not checked. With f = {0, 0, 10, 10}, a rig at X from
                    // -32 to 42 passes.
                    if (rig.getX() >= f[0] - 32 && rig.getX() <= f[2] + 32
                            && rig.getZ() >= f[1] - 32 && rig.getZ() <= f[3] + 32
                            && player.level().isLoaded(rig)) {
                        // A non-null result is used as a translation key and shown to the player
                        // in the action bar; null means the claim went through.
                        String err = panel.claimRoom(rig);
                        if (err != null) player.displayClientMessage(Component.translatable(err), true);
                    }
                }
                case ACTION_ROOM_DELETE -> panel.deleteRoom(pkt.value());
                case ACTION_ROOM_FOLLOW -> {
                    // house() is changed directly here, so setChanged marks the block entity as
                    // modified.
                    panel.house().setFollowPeople(pkt.value() >> 1, (pkt.value() & 1) != 0);
                    panel.setChanged();
                }
                case ACTION_ROOM_ICON -> {
                    // A set low bit steps the icon by -1 and a clear bit by +1. roomIcon(panel, 2,
                    // true) sends 5, which gives room 2 and a step of -1.
                    panel.house().cycleRoomIcon(pkt.value() >> 1, (pkt.value() & 1) != 0 ? -1 : 1);
                    panel.setChanged();
                }
                case ACTION_SCENE_RECALL -> panel.recallScene(pkt.value());
                // This mirrors the sceneSave factory's packing of slot, owned room and latched.
                case ACTION_SCENE_SAVE -> panel.saveScene(pkt.value() & 15, (pkt.value() >> 5) - 1,
                        (pkt.value() & 16) != 0);
                case ACTION_SCENE_DELETE -> panel.deleteScene(pkt.value());
                case ACTION_SCENE_ICON -> {
                    panel.house().cycleSceneIcon(pkt.value() >> 1, (pkt.value() & 1) != 0 ? -1 : 1);
                    panel.setChanged();
                }
                case ACTION_RULE -> {
                    int ri = pkt.value() >> 4;
                    // Validate, not trust: the ordinal comes off the wire.
                    if (ri >= 0 && ri < HouseModel.Rule.values().length) {
                        // The low four bits carry room + 1, so 0 gives room -1 again.
                        panel.house().setRule(HouseModel.Rule.values()[ri], (pkt.value() & 15) - 1);
                        panel.setChanged();
                    }
                }
                case ACTION_TOASTS -> {
                    panel.house().setToasts(pkt.value() != 0);
                    panel.setChanged();
                }
                // The kind is in the upper bits and the on flag in the low bit, as packed by
                // kindAll.
                case ACTION_KIND_ALL -> panel.setKindGated(pkt.value() >> 1, (pkt.value() & 1) != 0);
                case ACTION_ROOM_LIGHTS -> // the low bit is passed on inverted
                        panel.setLights((pkt.value() >> 1) - 2, (pkt.value() & 1) == 0);
                // ACTION_REFRESH has no case of its own, so it lands here along with any unknown
                // code.
                default -> {
                    dbgWanted = (pkt.value() & 1) != 0;
                    dbgRoom = pkt.value() >> 1;
                    panel.rebuildIfStale();
                }
            }
            // Every packet that passes the checks above gets a reply, including a claim that
            // failed and a rule ordinal that was out of range.
            PacketDistributor.sendToPlayer(player, SmartHomeSyncPacket.of(panel, dbgRoom, dbgWanted));
        });
    }
}

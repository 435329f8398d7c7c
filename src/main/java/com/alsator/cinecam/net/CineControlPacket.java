/*
 * Carries one camera command from client to server as a position, an op code, two floats, an int
 * and a UUID; the factories fill unused fields with zeros and the nil UUID. The handler runs on
 * the server thread, checks that the sender is a server player, that the block is loaded and holds
 * a CineCameraBE, and that the player is near it. It then dispatches on op, reading arguments from
 * a, b or kind depending on the command. The reach test is shared with the photo packet.
 */
package com.alsator.cinecam.net;

import com.alsator.cinecam.CineCameraBE;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Camera commands from a player near the camera.
 */
public record CineControlPacket(BlockPos pos, int op, float a, float b, int kind,
                                UUID id)
        implements CustomPacketPayload {

    /**
     * Sent as var-ints; no constant uses 9, and the handler ignores values it does not list.
     */
    public static final int AIM = 0;
    public static final int LOCK = 1;
    public static final int RELEASE = 2;
    public static final int MODE = 3;
    public static final int MARK = 4;
    public static final int IRIS = 5;
    public static final int RECORD = 6;
    public static final int FORMAT = 7;
    public static final int PHOTO = 8;
    public static final int ZOOM = 10;
    public static final int SOUND = 11;

    /**
     * Sent by commands that carry no subject, since the codec always writes a UUID.
     */
    private static final UUID NONE = new UUID(0, 0);

    public static final Type<CineControlPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("create_stats", "cine_control"));

    /**
     * Writer and reader must keep the same field order; op and kind are var-ints, so small values
     * take one byte.
     */
    public static final StreamCodec<FriendlyByteBuf, CineControlPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, p) -> {
                        buf.writeBlockPos(p.pos()); buf.writeVarInt(p.op());
                        buf.writeFloat(p.a()); buf.writeFloat(p.b());
                        buf.writeVarInt(p.kind()); buf.writeUUID(p.id()); },
                    buf -> new CineControlPacket(buf.readBlockPos(), buf.readVarInt(),
                            buf.readFloat(), buf.readFloat(), buf.readVarInt(), buf.readUUID()));

    /** A scalar command carries no subject. */
    public static CineControlPacket of(BlockPos pos, int op, float a, float b) {
        return new CineControlPacket(pos, op, a, b, 0, NONE);
    }

    /** A lock. {@code kind} is 1 for an entity, 2 for a sub-level. */
    public static CineControlPacket lock(BlockPos pos, int kind, UUID id) {
        return new CineControlPacket(pos, LOCK, 0, 0, kind, id);
    }

    /** The film format. */
    public static CineControlPacket format(BlockPos pos, int stock) {
        return new CineControlPacket(pos, FORMAT, 0, 0, stock, NONE);
    }

    /** The photo format. */
    public static CineControlPacket photo(BlockPos pos, int side) {
        return new CineControlPacket(pos, PHOTO, 0, 0, side, NONE);
    }

    /** An integer setting, carried in {@code kind}. */
    public static CineControlPacket setting(BlockPos pos, int op, int value) {
        // Used for SOUND and ZOOM, which the handler reads from kind.
        return new CineControlPacket(pos, op, 0, 0, value, NONE);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    // --- server side -------------------------------------------------------------------------

    /**
     * Whether the player can reach the camera: within eight blocks from the eye to the trunnion,
     * or within Sable's interaction range.
     */
    public static boolean near(ServerPlayer player, CineCameraBE camera) {
        net.minecraft.world.phys.Vec3 spot = camera.trunnionWorld();
        // trunnionWorld can be null, and then only the bridge range check can allow access.
        if (spot != null && player.getEyePosition().distanceTo(spot) <= 8.0) {
            return true;
        }
        return com.alsator.flight.bridge.SableBridge.isPlayerInInteractionRangeFor(
                camera, player);
    }

    public static void handle(CineControlPacket packet, IPayloadContext context) {
        // The checks and camera changes run on the main server thread, not the network thread.
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            ServerLevel level = player.serverLevel();
            // The loaded check comes before the block entity is read.
            if (!level.isLoaded(packet.pos())
                    || !(level.getBlockEntity(packet.pos()) instanceof CineCameraBE camera)
                    || !near(player, camera)) return;

            switch (packet.op()) {
                case AIM -> {
                    // NaN or infinite angles are rejected; other values pass unchanged.
                    if (Float.isFinite(packet.a()) && Float.isFinite(packet.b())) {
                        camera.handAim(packet.a(), packet.b());
                    }
                }
                case LOCK -> lock(level, camera, packet.kind(), packet.id());
                case RELEASE -> camera.release();
                // The mode travels as a float and is truncated, so 2.9 becomes 2.
                case MODE -> camera.setMode((int) packet.a());
                case MARK -> camera.mark();
                // Any non-zero kind turns film sound on.
                case SOUND -> camera.setFilmSound(packet.kind() != 0);
                case ZOOM -> camera.setAutoZoom(packet.kind());
                case IRIS -> camera.setTStop(packet.a());
                // Above 0.5 starts recording, so 1 starts and 0 stops.
                case RECORD -> camera.setRecording(packet.a() > 0.5f, player);
                case FORMAT -> camera.setFilmFormat(packet.kind());
                case PHOTO -> camera.setPhotoFormat(packet.kind());
                default -> { }
            }
        });
    }

    /** Lock onto an entity (kind 1) or a sub-level (kind 2), if it exists and is in range. */
    private static void lock(ServerLevel level, CineCameraBE camera, int kind, UUID id) {
        net.minecraft.world.phys.Vec3 cam = camera.trunnionWorld();
        // Without a camera position there is nothing to measure range from, so nothing is locked.
        if (cam == null) return;
        final double range = 256.0;

        if (kind == 1) {
            Entity target = level.getEntity(id);
            // Removed entities and ones past 256 blocks are refused; the entity's display name is
            // stored with the lock.
            if (target == null || target.isRemoved() || target.position().distanceTo(cam) > range) return;
            camera.lock(1, id, target.getName().getString());
        } else if (kind == 2) {
            Object sub = com.alsator.flight.bridge.SableBridge.findSubLevelById(level, id);
            // Null means the bridge found no sub-level with that id.
            if (sub == null) return;
            org.joml.Vector3d c = com.alsator.flight.bridge.SableBridge.subLevelWorldCenter(sub);
            if (c == null || c.distance(cam.x, cam.y, cam.z) > range) return;
            String name = com.alsator.flight.bridge.SableBridge.subLevelName(sub);
            // A missing name is stored as an empty string.
            camera.lock(2, id, name == null ? "" : name);
        }
    }
}

/*
 * Answers the map screen's two requests on the server: a picture request is answered with
 * loaded-chunk samples and per-region guesses, and a pick or drop request is applied to the crown
 * and answered with its verdicts. Both entry points first resolve the crown through crownFor and
 * do nothing at all when it is missing or out of reach. A picture is clipped to a 64-chunk window
 * around the crown's region, rate-limited per player through the shared LAST_PICTURE map, and sent
 * as sample packets first. The guess packets follow later, through callbacks that may run after
 * the request has returned.
 */
package com.alsator.chunkloader.map;

import com.alsator.blockentity.SparkCrownBE;
import com.alsator.chunkloader.CrownConfig;
import com.alsator.chunkloader.CrownRegistry;
import com.alsator.chunkloader.core.CrownLaw;
import com.alsator.chunkloader.core.CrownPicks;
import com.alsator.chunkloader.core.CrownRegion;
import com.alsator.chunkloader.net.CrownMapDataPacket;
import com.alsator.chunkloader.net.CrownMapRequestPacket;
import com.alsator.chunkloader.net.CrownPickPacket;
import com.alsator.chunkloader.net.CrownPickReplyPacket;
import com.alsator.flight.bridge.SableBridge;

import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Turns the map's packets into their replies: pictures of what is loaded, and picks or drops
 * carried out on the crown.
 */
public final class CrownMapService {

    /**
     * The shortest gap between two pictures for one player, in ticks.
     */
    static final int PICTURE_TICKS = 10;

    /**
     * Last game tick a picture was sent, per player UUID; it is shared by all players and crowns
     * and is only read and written by answer.
     */
    private static final Map<UUID, Long> LAST_PICTURE = new HashMap<>();

    private CrownMapService() {}

    /**
     * The crown a player is asking about, or null if it is not loaded, is not a crown, or is out
     * of the player's reach.
     */
    private static SparkCrownBE crownFor(ServerPlayer player, BlockPos point) {
        ServerLevel level = player.serverLevel();
        if (!level.isLoaded(point)
                || !(level.getBlockEntity(point) instanceof SparkCrownBE crown)) {
            return null;
        }
        return SableBridge.isPlayerInInteractionRangeFor(crown, player) ? crown : null;
    }

    /**
     * One picture of the requested square: the known samples, sent in packets of up to 1024
     * chunks, then the guesses for each region the square touches once they are ready.
     * Requests closer together than {@link #PICTURE_TICKS} are ignored.
     */
    public static void answer(ServerPlayer player, CrownMapRequestPacket request) {
        // An unknown, unloaded or out-of-reach crown gets no reply at all, not an empty picture.
        SparkCrownBE crown = crownFor(player, request.crown());
        if (crown == null) {
            return;
        }
        ServerLevel level = player.serverLevel();

        long now = level.getGameTime();
        Long last = LAST_PICTURE.get(player.getUUID());
        // With PICTURE_TICKS at 10, a picture at tick 100 makes requests at ticks 100 to 109 be
        // ignored and one at 110 pass; if the game time is now below the stored tick, the request
        // passes and the stored tick is replaced.
        if (last != null && now - last < PICTURE_TICKS && now >= last) {
            return;
        }
        LAST_PICTURE.put(player.getUUID(), now);

        BlockPos pos = crown.getBlockPos();
        // The window starts 16 chunks before the first chunk of the crown's 32-chunk region and
        // spans 64 chunks, leaving a 16-chunk margin on each side; if the region starts at chunk
        // 32, the window covers chunks 16 up to, but not including, 80.
        int regionMinX = CrownRegion.regionOf(pos.getX() >> 4) * 32 - 16;
        int regionMinZ = CrownRegion.regionOf(pos.getZ() >> 4) * 32 - 16;

        // The slice to read: the requested square, clipped to the 64-chunk window around the
        // crown's region.
        int minX = Math.max(regionMinX, request.chunkX());
        int minZ = Math.max(regionMinZ, request.chunkZ());
        // A negative size is treated as zero, which makes the slice empty; for example, a request
        // at chunkX 70 with size 20 in a window ending at 80 yields minX 70 and maxX 80.
        int maxX = Math.min(regionMinX + 64,
                request.chunkX() + Math.max(0, request.size()));
        int maxZ = Math.min(regionMinZ + 64,
                request.chunkZ() + Math.max(0, request.size()));
        // Bounds are exclusive on the max side, so an empty or fully clipped slice sends nothing.
        if (maxX <= minX || maxZ <= minZ) {
            return;
        }

        CrownLaw law = CrownConfig.law();
        // The chunks this crown holds inside the slice, sent only once, in the first data packet.
        long[] pictured = CrownRegistry.get(level).heldIn(CrownRegistry.dimensionOf(level),
                minX, minZ, maxX, maxZ, pos.asLong());
        CrownSamples known = CrownSamples.get(level);

        LongArrayList chunks = new LongArrayList();
        ByteArrayOutputStream service = new ByteArrayOutputStream();

        boolean first = true;
        for (int chunkZ = minZ; chunkZ < maxZ; chunkZ++) {
            for (int chunkX = minX; chunkX < maxX; chunkX++) {
                // Chunks with no known sample are left out entirely; the packed coordinate list
                // and the byte stream stay in the same order, so the client pairs them by
                // position.
                byte[] row = known.of(chunkX, chunkZ);
                if (row == null) {
                    continue;
                }
                chunks.add(CrownRegion.pack(chunkX, chunkZ));
                service.writeBytes(row);

                // Every 1024 samples become one packet; the guess fields are left zero-sized here
                // because guesses travel in their own packets.
                if (chunks.size() == 1024) {
                    send(player, new CrownMapDataPacket(pos, law, chunks.toLongArray(),
                            service.toByteArray(),
                            0, 0, 0, 0, new byte[0], first ? pictured : new long[0]));
                    first = false;
                    chunks.clear();
                    service.reset();
                }
            }
        }

        // Whatever did not fill a packet goes in the last one; the held chunks are sent at least once.
        if (first || !chunks.isEmpty()) {
            // When the slice had no samples at all, first is still true here, so a packet with
            // empty chunk and byte arrays is sent just to carry the held chunks.
            send(player, new CrownMapDataPacket(pos, law, chunks.toLongArray(),
                    service.toByteArray(),
                    0, 0, 0, 0, new byte[0], first ? pictured : new long[0]));
        }

        // Asked for only after the samples for this picture have been read and sent.
        CrownSamples.refresh(level, minX, minZ, maxX, maxZ);

        // The guesses are sent per region, once each region's guesses are ready.
        for (int regionZ = CrownRegion.regionOf(minZ); regionZ <= CrownRegion.regionOf(maxZ - 1); regionZ++) {
            for (int regionX = CrownRegion.regionOf(minX); regionX <= CrownRegion.regionOf(maxX - 1); regionX++) {
                // The loop variables change on each pass, so effectively final copies are needed
                // for the lambda.
                int rx = regionX;
                int rz = regionZ;
                CrownGuesses.whenReady(level, regionX, regionZ, stations ->
                        sendGuesses(player, level, pos, law, stations, rx, rz, minX, minZ, maxX, maxZ));
            }
        }
    }

    /**
     * The guesses of one region, cut down to the part of the slice that was asked about, in a
     * packet of their own.
     */
    private static void sendGuesses(ServerPlayer player, ServerLevel level, BlockPos pos, CrownLaw law,
                                    byte[] stations, int regionX, int regionZ,
                                    int minX, int minZ, int maxX, int maxZ) {
        // The callback can run after the request, so it drops the guesses if the player has left
        // or is now in another level.
        if (player.hasDisconnected() || player.serverLevel() != level) {
            return;
        }
        // The slice is cut to this region's 32 by 32 chunks; with region 1 covering chunks 32 to
        // 63 and a slice from 40 to 80, groupX is 40 and groupW is 64 minus 40, which is 24.
        int groupX = Math.max(minX, regionX * 32);
        int groupZ = Math.max(minZ, regionZ * 32);
        int groupW = Math.min(maxX, regionX * 32 + 32) - groupX;
        int groupH = Math.min(maxZ, regionZ * 32 + 32) - groupZ;
        if (groupW <= 0 || groupH <= 0) {
            return;
        }
        byte[] held = new byte[groupW * groupH];
        for (int dz = 0; dz < groupH; dz++) {
            // The stations are 32 chunks per row, row by row; each row of the cut starts at its
            // row times 32 plus the column offset inside the region, which is 8 in the example
            // above.
            System.arraycopy(stations,
                    (groupZ + dz - regionZ * 32) * 32 + (groupX - regionX * 32),
                    held, dz * groupW, groupW);
        }
        // The sample and held-chunk fields are left empty, so this packet carries only the guess
        // grid.
        send(player, new CrownMapDataPacket(pos, law, new long[0], new byte[0],
                groupX, groupZ, groupW, groupH, held, new long[0]));
    }
    /**
     * Toggles each sent chunk whose state matches the request (held ones for a drop, free ones for
     * a pick), stopping at the first verdict that changes nothing, and replies with the verdicts.
     */
    public static void pick(ServerPlayer player, CrownPickPacket packet) {
        SparkCrownBE crown = crownFor(player, packet.crown());
        if (crown == null) {
            return;
        }

        List<CrownPicks.Verdict> verdicts = new ArrayList<>();
        long last = 0L;
        for (long point : packet.chunks()) {
            // A drop only touches chunks the crown already picked, and a pick only touches chunks
            // it has not; other chunks are skipped without a verdict.
            if (crown.hasPick(point) != packet.drop()) {
                continue;
            }
            CrownPicks.Verdict verdict = crown.togglePick(player, point);
            verdicts.add(verdict);
            // Point of the last judged chunk, used with the last verdict in the reply; it stays 0
            // when nothing was judged.
            last = point;
            if (!verdict.changes()) {
                break;
            }
        }

        // Only the last verdict is announced, and nothing when no chunk was toggled.
        if (!verdicts.isEmpty()) {
            crown.announce(player, verdicts.get(verdicts.size() - 1));
        }

        // The reply carries how many chunks were sent, so the client can tell how many went
        // through before any stop.
        send(player, CrownPickReplyPacket.of(crown.getBlockPos(), packet.drop(),
                packet.chunks().length, verdicts, last));
    }

    private static void send(ServerPlayer player, CustomPacketPayload payload) {
        PacketDistributor.sendToPlayer(player, payload);
    }

}

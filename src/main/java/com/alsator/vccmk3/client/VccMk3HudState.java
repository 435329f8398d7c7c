/*
 * Holds the latest HUD packet, when it arrived, and which control block is pinned, all in volatile
 * statics. Without a pin, packet() returns null and the overlay draws nothing. With a pin, a frame
 * up to 2 seconds old shows normally, from 2 to 8 seconds it shows as stale, and past 8 seconds it
 * is hidden.
 */
package com.alsator.vccmk3.client;

import com.alsator.vccmk3.network.VccMk3HudPacket;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;

/** Client-side state for the overlay: the most recent HUD frame plus the craft
 *  the player has pinned, which is what controls whether the overlay shows. */
public final class VccMk3HudState {

    /** Two seconds without a frame before the overlay calls it a lapse. */
    private static final long STALE_AFTER_MS = 2000L;

    /** Past this the frame is not drawn at all rather than shown as stale. */
    private static final long HIDE_AFTER_MS = 8000L;

    @Nullable
    private static volatile VccMk3HudPacket latest;
    private static volatile long receivedAtMs;
    @Nullable
    private static volatile BlockPos pinned;

    private VccMk3HudState() {
    }

    /**
     * The time is stamped even for a null packet.
     */
    public static void accept(@Nullable VccMk3HudPacket packet) {
        latest = packet;
        receivedAtMs = System.currentTimeMillis();
    }

    /**
     * What the overlay should draw, or {@code null} to draw nothing at all —
     * no pin, no packet yet, or signal too old to show.
     */
    @Nullable
    public static VccMk3HudPacket packet() {
        VccMk3HudPacket p = latest;
        if (p == null || pinned == null) {
            return null;
        }
        // For example, a frame received 5 seconds ago is still returned, and isStale is true for
        // it.
        return System.currentTimeMillis() - receivedAtMs > HIDE_AFTER_MS ? null : p;
    }

    public static boolean isStale() {
        return latest != null && pinned != null
                && System.currentTimeMillis() - receivedAtMs > STALE_AFTER_MS;
    }

    @Nullable
    public static BlockPos pinned() {
        return pinned;
    }

    public static boolean isPinned(BlockPos pos) {
        BlockPos p = pinned;
        return p != null && p.equals(pos);
    }

    /** Pin a control block, or {@code null} to unpin; unpinning also drops the last frame. */
    public static void setPinned(@Nullable BlockPos pos) {
        // Storing an immutable copy means later changes to a mutable position passed in cannot
        // move the pin.
        pinned = pos == null ? null : pos.immutable();
        // Only unpinning drops the frame. Switching the pin to another block keeps the old frame
        // until a new one arrives.
        if (pos == null) {
            // No pin, no frame.
            latest = null;
            receivedAtMs = 0L;
        }
    }

    public static void clear() {
        latest = null;
        pinned = null;
        receivedAtMs = 0L;
    }
}

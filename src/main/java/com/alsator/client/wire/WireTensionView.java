/*
 * Keeps an eased slack per wire span for drawing and holds the preview the tension dial publishes.
 * slack picks the target tension, previewed over the world's, then eases a cached value toward its
 * slack and drops entries left unread. light returns full brightness for spans the preview
 * highlights. The dial calls preview every frame while open and clearPreview when it closes; all
 * state is static.
 */
package com.alsator.client.wire;

import com.alsator.blockentity.PowerConnectorBE;
import com.alsator.power.WireTension;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.minecraft.Util;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;

import org.jetbrains.annotations.Nullable;

/**
 * Client-side slack of wires as drawn, eased toward the actual value, and the
 * host of the live preview the tension ring publishes.
 */
public final class WireTensionView {

    /** Time constant of the exponential ease, in milliseconds. */
    private static final double EASE_MS = 70;
    /** A shown slack not read for this long is dropped. */
    private static final long FORGET_MS = 5000;

    /** Per span: the slack shown, and when it was last read. */
    private static final Map<Long, double[]> SHOWN = new HashMap<>();
    /**
     * Limits purge to one scan per FORGET_MS.
     */
    private static long lastPurge;

    /** The connector the open ring is dialling; null when no ring is open. */
    @Nullable
    private static BlockPos previewConnector;
    private static Map<Long, WireTension> previewTension = Map.of();
    private static Set<Long> previewHighlight = Set.of();

    private WireTensionView() {
    }

    /**
     * The slack of the wire between two connectors as drawn, easing toward the
     * slack of its current or previewed tension over about {@link #EASE_MS}.
     */
    public static double slack(@Nullable BlockGetter level, BlockPos a, BlockPos b) {
        double truth = target(level, a, b).slack();
        var now = Util.getMillis();
        purge(now);
        var cell = SHOWN.get(spanKey(a, b));
        if (cell == null) {
            // A span read for the first time starts at its target, with no ease in.
            SHOWN.put(spanKey(a, b), new double[] { truth, now });
            return truth;
        }
        double dt = Math.max(0, now - cell[1]);
        cell[1] = now;
        // Frame-rate independent: after 70 ms k is about 0.63, so 63% of the gap closes; with dt
        // 0, k is 0 and nothing moves.
        double k = 1 - Math.exp(-dt / EASE_MS);
        cell[0] += (truth - cell[0]) * k;
        // Snaps once within 1e-6 so the value settles exactly on the target.
        if (Math.abs(truth - cell[0]) < 1.0e-6)
            cell[0] = truth;
        return cell[0];
    }

    /** Full-bright packed light for wires highlighted by the preview. */
    private static final int PREVIEW_LIGHT = 0x00F000F0;

    /**
     * Light for a wire: spans highlighted by the ring's preview draw
     * full-bright, everything else uses {@code fallback}.
     */
    public static int light(BlockPos a, BlockPos b, int fallback) {
        if (previewConnector == null)
            return fallback;
        // Only spans with one end at the dialled connector and the other end in the highlight set
        // glow.
        boolean glow = a.equals(previewConnector) && previewHighlight.contains(b.asLong())
            || b.equals(previewConnector) && previewHighlight.contains(a.asLong());
        return glow ? PREVIEW_LIGHT : fallback;
    }

    /** The ring is dialling the connector to the given per-far-end tensions. */
    public static void preview(BlockPos connector, Map<Long, WireTension> tension, Set<Long> highlight) {
        previewConnector = connector.immutable();
        // The maps are stored by reference; the dial builds new ones each frame.
        previewTension = tension;
        previewHighlight = highlight;
    }

    /** The ring closed; the links show their own tension again. */
    public static void clearPreview() {
        previewConnector = null;
        previewTension = Map.of();
        previewHighlight = Set.of();
    }

    private static WireTension target(@Nullable BlockGetter level, BlockPos a, BlockPos b) {
        // The preview overrides only spans touching the dialled connector that have an entry; all
        // others use the tension stored in the world.
        if (previewConnector != null) {
            WireTension pick = null;
            if (a.equals(previewConnector))
                pick = previewTension.get(b.asLong());
            else if (b.equals(previewConnector))
                pick = previewTension.get(a.asLong());
            if (pick != null)
                return pick;
        }
        return PowerConnectorBE.tensionBetween(level, a, b);
    }

    /** Symmetric in its endpoints. */
    private static long spanKey(BlockPos a, BlockPos b) {
        long x = a.asLong(), y = b.asLong();
        // min and max order the endpoints, so (a, b) and (b, a) give the same key.
        return Math.min(x, y) * 0x9e3779b97f4a7c15L ^ Long.rotateLeft(Math.max(x, y), 31);
    }

    private static void purge(long now) {
        if (now - lastPurge < FORGET_MS)
            return;
        lastPurge = now;
        // The read time is kept as a double in cell[1] and cast back to compare; entries unread
        // for longer than FORGET_MS are removed.
        for (Iterator<double[]> it = SHOWN.values().iterator(); it.hasNext(); )
            if (now - (long) it.next()[1] > FORGET_MS)
                it.remove();
    }
}

/*
 * Finds the axis-aligned box around a set of block positions and turns it into a centre and a
 * pixels-per-block scale for the 3D scene. of makes one pass over the positions and returns a
 * Frame; that Frame's scale then fits the extent into a view of any size.
 */
package com.alsator.gui.pdu;

import net.minecraft.core.BlockPos;

/**
 * Where the panel scene sits and how big it is: pure arithmetic over the
 * scene's block positions, kept apart from the renderer.
 */
public final class PduSceneFrame {
    private PduSceneFrame() {
    }

    /** The camera's starting three-quarter pose, in degrees. */
    public static final float START_YAW = 35f;
    public static final float START_PITCH = 28f;

    /** Share of the shorter side of the view that the scene's extent fills. */
    public static final double FILL = 0.52;

    /**
     * The centre of the blocks in world units and the length of their
     * longest span; {@link #scale} turns that span into GUI units.
     */
    public record Frame(double cx, double cy, double cz, double extent) {
        public double scale(int width, int height, float zoom) {
            // Fits the longest span into 52 percent of the shorter view side. Extent 5 in a
            // 120-pixel-tall view gives 12.48 pixels per block at zoom 1.
            return Math.min(width, height) * FILL / extent * zoom;
        }
    }

    /** The frame around the given blocks, or null when there are none. */
    public static Frame of(Iterable<BlockPos> blocks) {
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE,
                minZ = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE,
                maxZ = -Double.MAX_VALUE;
        boolean any = false;
        for (BlockPos pos : blocks) {
            any = true;
            minX = Math.min(minX, pos.getX());
            minY = Math.min(minY, pos.getY());
            minZ = Math.min(minZ, pos.getZ());
            maxX = Math.max(maxX, pos.getX());
            maxY = Math.max(maxY, pos.getY());
            maxZ = Math.max(maxZ, pos.getZ());
        }
        if (!any)
            return null;
        // +1 covers the far block's own width; the extent never drops below 1.
        double extent = Math.max(1d, Math.max(maxX - minX,
                Math.max(maxY - minY, maxZ - minZ)) + 1d);
        // Block coordinates name a block's low corner, so blocks 0 to 4 span 0 to 5 and their
        // centre is (0 + 4 + 1) / 2 = 2.5.
        return new Frame((minX + maxX + 1d) / 2d, (minY + maxY + 1d) / 2d,
                (minZ + maxZ + 1d) / 2d, extent);
    }
}

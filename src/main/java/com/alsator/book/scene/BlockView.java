/*
 * Maps scene points to screen pixels: turn() rotates by yaw about the vertical axis and then by
 * pitch, project() scales the result and adds the offsets, and the other methods build on project.
 * Inputs to the Px methods are in sixteenths of a block while scale is pixels per block. fit()
 * finds the scale and offsets that centre a group of boxes in a figure.
 */
package com.alsator.book.scene;

import java.util.List;

/**
 * The camera in one figure: an orientation, a scale, and where the turned origin lands on screen.
 */
public record BlockView(double yaw, double pitch, double scale, double offsetX, double offsetY) {

    /** The screen size of one sixteenth of a block. */
    public double pixel() {
        // E.g. a scale of 32 pixels per block gives 2 pixels per sixteenth.
        return scale / 16.0;
    }

    /** Turn a point into view space: right, up, and depth toward the viewer. */
    public double[] turn(double x, double y, double z) {
        double yawRad = Math.toRadians(yaw);
        double pitchRad = Math.toRadians(pitch);
        // Yaw mixes x and z about the vertical axis; pitch then mixes y with the yawed depth. With
        // yaw 90 and pitch 0, a point at x 1 moves to depth -1.
        double xAfterYaw = x * Math.cos(yawRad) + z * Math.sin(yawRad);
        double zAfterYaw = -x * Math.sin(yawRad) + z * Math.cos(yawRad);
        double yOut = y * Math.cos(pitchRad) - zAfterYaw * Math.sin(pitchRad);
        double zOut = y * Math.sin(pitchRad) + zAfterYaw * Math.cos(pitchRad);
        return new double[] {xAfterYaw, yOut, zOut};
    }

    /** Turn and project a point in blocks, returning {@code (px, py, depth)}. */
    public double[] project(double x, double y, double z) {
        double[] turned = turn(x, y, z);
        // Screen y subtracts the scaled up component because screen y grows downward; depth is
        // scaled but not offset.
        return new double[] {offsetX + scale * turned[0], offsetY - scale * turned[1], scale * turned[2]};
    }

    /** Project a point measured in sixteenths of a block. */
    public double[] projectPx(double blockX, double blockY, double blockZ) {
        return project(blockX / 16.0, blockY / 16.0, blockZ / 16.0);
    }

    /** Whether a direction faces the viewer: its turned depth is positive. */
    public boolean facesViewer(double x, double y, double z) {
        // The 1e-6 threshold counts directions seen edge-on as not facing the viewer.
        return turn(x, y, z)[2] > 1e-6;
    }

    /**
     * The screen rectangle a box occupies, as {@code {minX, minY, maxX, maxY}}. Projects all
     * eight corners of the box.
     */
    public double[] boundsPx(double[] box) {
        // Starting from the extreme doubles lets the first corner set all four bounds.
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        for (int corner = 0; corner < 8; corner++) {
            // Bits 0, 1 and 2 of the corner index pick the min or max of x, y and z, so indices 0
            // to 7 visit each of the eight corners once.
            double x = box[(corner & 1) == 0 ? 0 : 3];
            double y = box[(corner & 2) == 0 ? 1 : 4];
            double z = box[(corner & 4) == 0 ? 2 : 5];
            double[] screen = projectPx(x, y, z);
            minX = Math.min(minX, screen[0]);
            minY = Math.min(minY, screen[1]);
            maxX = Math.max(maxX, screen[0]);
            maxY = Math.max(maxY, screen[1]);
        }
        return new double[] {minX, minY, maxX, maxY};
    }

    /** A view that draws every box inside the margin, centred, scaled to the group's silhouette. */
    public static BlockView fit(double yaw, double pitch, List<double[]> boxes, int width, int height, int margin) {
        // Bounds are measured at scale 1 and offset 0, so they are in blocks, and since projection
        // is linear in scale, multiplying them by the chosen scale gives the final extent.
        BlockView unplaced = new BlockView(yaw, pitch, 1.0, 0, 0);
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        for (double[] box : boxes) {
            double[] screen = unplaced.boundsPx(box);
            minX = Math.min(minX, screen[0]);
            minY = Math.min(minY, screen[1]);
            maxX = Math.max(maxX, screen[2]);
            maxY = Math.max(maxY, screen[3]);
        }
        // Taking the smaller ratio fits both axes, and the 1e-6 floor keeps a flat extent from
        // dividing by zero. E.g. 200 wide with margin 10 over a 2-block span gives 90, 100 high
        // over a 1-block span gives 80, so scale is 80.
        double scale = Math.min((width - 2.0 * margin) / Math.max(1e-6, maxX - minX),
                (height - 2.0 * margin) / Math.max(1e-6, maxY - minY));
        // The offsets move the scaled midpoint of the bounds to the figure's centre.
        return new BlockView(yaw, pitch, scale,
                width / 2.0 - scale * (minX + maxX) / 2.0,
                height / 2.0 - scale * (minY + maxY) / 2.0);
    }
}

/*
 * Draws an airship's side or top view inside a screen rectangle. frame() fits the ship's cell grid
 * into the rectangle and may rotate it about the centre of mass, giving a ShipFrame. Every other
 * drawing method maps grid cells or world positions through that frame, so hull, envelope, seams,
 * gas fill, markers, arrows and altitude lines all share one scale, origin and rotation. State is
 * read from the AerialView in v, and ticks drives the streak animation. Labels go through tag(),
 * and when it returns false most callers try once more on the other side.
 */
package com.alsator.vccmk4.console;
import com.alsator.vccmk4.air.core.LeaveMode;
import com.alsator.vccmk4.network.AerialView;

import java.util.ArrayList;
import java.util.List;

public final class AerialConsole extends ConsoleKit {

    /**
     * Ship state that every drawing pass reads. It must be set before any of them runs, because
     * none of them checks it for null.
     */
    private AerialView v;
    /**
     * Animation clock. streaks() multiplies it by a step that depends on speed, so the value only
     * needs to grow steadily.
     */
    private int ticks;

    /// Where we put the thing on-screen and what space in the [0..cols]x[0..rows] grid that is mapped to.
    private record ShipFrame(double ox, double oy, double px, int rows, boolean fromAbove, double originLon,
            double originAcross, double cell, double comX, double comY, double cos, double sin) {
        /**
         * Turns a world position into screen pixels. The offset from the grid origin is divided by
         * cell to give cells, then multiplied by px. The side view flips y so that a larger up
         * sits higher on screen. The point is then rotated, and at(0, 0) lands exactly on (comX,
         * comY), the pivot.
         */
        double[] at(double lon, double up) {
            return turn(ox + (lon - originLon) / cell * px,
                    fromAbove ? oy + (up - originAcross) / cell * px : oy + rows * px - (up - originAcross) / cell * px);
        }

        /**
         * Rotates a screen point about (comX, comY) by the frame angle. The top view has cos 1 and
         * sin 0, so the point comes back unchanged.
         */
        double[] turn(double x, double y) {
            double dx = x - comX;
            double dy = y - comY;
            return new double[] { comX + dx * cos + dy * sin, comY - dx * sin + dy * cos };
        }

        /**
         * Rotates a direction, so no pivot is applied. In the side view y is negated first, so
         * dir(0, 1) means world-up and points up the screen before rotation.
         */
        double[] dir(double x, double y) {
            double dx = x;
            double dy = fromAbove ? y : -y;
            return new double[] { dx * cos + dy * sin, -dx * sin + dy * cos };
        }

        /**
         * px is pixels per grid cell and one cell spans cell world units, so this ratio converts
         * world distances to pixels.
         */
        double pxPerBlock() {
            return px / cell;
        }
    }

    private void streaks(AerialView.Side side, ShipFrame frame, int left, int top, int right, int bottom, int lowest) {
        // Forward air speed sets both streak length and scroll rate. Nothing is drawn if the speed
        // is not finite or its magnitude is below 0.3.
        double speed = v.flight().airForward();
        if (!Float.isFinite(v.flight().airForward()) || Math.abs(speed) < 0.3) {
            return;
        }
        // The streak band stays 20 px below the top and 6 px above the smaller of lowest and
        // bottom. A band shorter than 6 px draws nothing.
        double y0 = top + 20;
        double y1 = Math.min(lowest, bottom) - 6;
        if (y1 - y0 < 6) {
            return;
        }
        int span = right - left - 8;
        // Length is 5 px plus 2 per unit of speed, capped at 20; speed 3 gives 11.
        int len = (int) Math.round(Math.min(20, 5 + 2 * Math.abs(speed)));
        for (int k = 0; k < 10; k++) {
            // k times the golden-ratio fraction, wrapped into [0, 1), spreads the ten rows across
            // the band with no visible pattern. k = 0, 1, 2 give 0.13, 0.748 and 0.366 of the band
            // height.
            double y = Math.round(y0 + (y1 - y0) * ((k * 0.618034 + 0.13) % 1));
            // The scroll step per tick is 0.6 + |speed| / 2, capped at 6 px. Adding k * 53
            // staggers the streaks so they do not move in step.
            int phase = (int) Math.round(ticks * Math.min(6, 0.6 + Math.abs(speed) * 0.5)) + k * 53;
            // floorMod wraps the offset into the span minus the streak length, so a streak never
            // runs past the right edge. max(1, ...) avoids a zero modulus on narrow panels. The
            // phase is negated for positive speed, which makes streaks drift leftward as ticks
            // grow.
            double x = left + 4 + Math.floorMod(speed > 0 ? -phase : phase, Math.max(1, span - len));
            rectQuad(x, y, x + len, y + 1, 0xB0FFFFFF);
        }
    }

    private void heightLines(ShipFrame frame, AerialView.Flight flight, int left, int top, int right, int bottom, boolean tagged) {
        // The altitude offset from the ship turns directly into a view offset at the frame's scale.
        double pxPerBlock = frame.pxPerBlock();
        // The ceiling is a horizontal screen line at comY, shifted by the altitude gap. A ceiling
        // 10 blocks above the ship at 2 px per block sits 20 px above the centre of mass. A line
        // within 16 px of the top or bottom is skipped.
        if (Float.isFinite(flight.ceiling())) {
            double y = frame.comY() + (flight.altitude() - flight.ceiling()) * pxPerBlock;
            if (y > top + 16 && y < bottom - 16) {
                String label = tr("side.ceiling", num0(flight.ceiling()));
                // Tagged mode replaces the line with a right-aligned label just above that y.
                // Untagged mode draws dashes 3 px on and 3 px off.
                if (tagged) {
                    tag(label, right - 6 - host.width(label) - 4, (int) Math.round(y) - 11, 0xFFFF5555, left, top, right, bottom);
                } else {
                    for (int x = left + 2; x < right - 2; x += 6) {
                        rectQuad(x, y, Math.min(right - 2, x + 3), y + 1, 0xFFFF5555);
                    }
                }
            }
        }
        // The hold line appears only when the target differs from the current altitude by at least
        // half a block; otherwise it would sit on comY. Its label goes just below the line, the
        // opposite side from the ceiling label.
        if (Float.isFinite(flight.targetAltitude()) && Math.abs(flight.targetAltitude() - flight.altitude()) >= 0.5f) {
            double y = frame.comY() + (flight.altitude() - flight.targetAltitude()) * pxPerBlock;
            if (y > top + 16 && y < bottom - 16) {
                String label = tr("side.hold", num0(flight.targetAltitude()));
                if (tagged) {
                    tag(label, right - 6 - host.width(label) - 4, (int) Math.round(y) + 2, 0xFFFFFF55, left, top, right, bottom);
                } else {
                    for (int x = left + 2; x < right - 2; x += 6) {
                        rectQuad(x, y, Math.min(right - 2, x + 3), y + 1, 0xFFFFFF55);
                    }
                }
            }
        }
    }

    private void clearance(AerialView.Side side, ShipFrame frame, AerialView.Flight flight, double baseY, int left, int top, int right, int bottom) {
        // A clearance that is not finite or is below 1 draws nothing.
        if (!Float.isFinite(flight.keel()) || flight.keel() < 1f) {
            return;
        }
        // The bracket rises from baseY by the clearance in pixels and sits 6 px left of the grid's
        // left edge. It is dropped if it comes within 8 px of the panel side, passes the top
        // margin, or is shorter than 10 px.
        double topY = baseY - flight.keel() * frame.pxPerBlock();
        double edgeX = frame.ox() - 6;
        if (edgeX < left + 8 || topY < top + 4 || baseY - topY < 10) {
            return;
        }
        // A vertical bar with short caps at both ends makes the measuring bracket.
        rectQuad(edgeX, topY, edgeX + 1, baseY, 0xFFF2F2F2);
        rectQuad(edgeX - 2, topY, edgeX + 3, topY + 1, 0xFFF2F2F2);
        rectQuad(edgeX - 2, baseY - 1, edgeX + 3, baseY, 0xFFF2F2F2);
        String label = tr("side.clearance", num0(flight.keel()));
        // The label is centred on the bracket and goes to its right. If tag() returns false, it is
        // retried on the left.
        int labelY = (int) Math.round((topY + baseY) / 2.0) - 5;
        if (!tag(label, (int) edgeX + 4, labelY, 0xFFF2F2F2, left, top, right, bottom)) {
            tag(label, (int) edgeX - host.width(label) - 8, labelY, 0xFFF2F2F2, left, top, right, bottom);
        }
    }

    /// `upper` selects the view from above; otherwise the side view, rotated by `angle` degrees.
    private ShipFrame frame(AerialView.Side side, int left, int top, int right, int bottom, boolean upper, double angle) {
        // The top view uses the top grid's row count, the side view the side grid's. Columns are
        // shared by both.
        int rows = upper ? side.topRows() : side.rows();
        double width = right - left;
        double height = bottom - top;
        // Fit the bounding box of the grid rotated by the angle.
        double sinAbs = Math.abs(Math.sin(Math.toRadians(angle)));
        // The divisor adds the other side times |sin| without shrinking by cos, so it never
        // underestimates the rotated grid's extent. Example: 40 cols by 10 rows in a 200 by 100
        // area gives min(5, 10) = 5 px per cell at 0°, and min(200/45, 100/30) ≈ 3.33 at 30°. The
        // scale never drops below 0.5.
        double scale = Math.max(0.5, Math.min(width / (side.cols() + rows * sinAbs), height / (rows + side.cols() * sinAbs)));
        double gridW = side.cols() * scale;
        double gridH = rows * scale;
        // The grid is centred in the panel before rotation. The rotation pivot is the world
        // origin, not the grid centre.
        double x0 = left + (width - gridW) / 2.0;
        double y0 = top + (height - gridH) / 2.0;

        double originUp = upper ? side.originLat() : side.originUp();
        // This is the screen position of world (0, 0), using the same mapping as at(). It becomes
        // comX/comY, so rotation leaves that point fixed. The top view uses originLat as its
        // second axis and gets a zero angle.
        double originX = x0 + (0.0 - side.originLon()) / side.cell() * scale;
        double originY = upper ? y0 + (0 - originUp) / side.cell() * scale : y0 + gridH - (0 - originUp) / side.cell() * scale;
        double radians = Math.toRadians(upper ? 0 : angle);
        return new ShipFrame(x0, y0, scale, rows, upper, side.originLon(), originUp, side.cell(), originX, originY, Math.cos(radians), Math.sin(radians));
    }

    /**
     * Cell classes are 0 for empty, 1 for filled non-envelope and 2 for envelope, read from the
     * top grid or the side grid. drawShip builds its runs by comparing these values.
     */
    private static int cellKind(AerialView.Side side, boolean upper, int col, int row) {
        if (!(upper ? side.topAt(col, row) : side.at(col, row))) {
            return 0;
        }
        return (upper ? side.topEnv(col, row) : side.env(col, row)) ? 2 : 1;
    }

    /**
     * Covers columns colFrom to colTo of one row (colTo exclusive, fractions allowed), between
     * topFrac and bottomFrac of the row height. The box is grown by inset screen pixels on every
     * side, and all four corners are rotated so runs stay aligned with the turned ship.
     */
    private void runQuad(ShipFrame frame, int row, double colFrom, double colTo, double inset, double topFrac, double bottomFrac, int colour) {
        double left = frame.ox() + colFrom * frame.px() - inset;
        double right = frame.ox() + colTo * frame.px() + inset;
        double top, bottom;
        if (frame.fromAbove()) {
            top = frame.oy() + (row + topFrac) * frame.px() - inset;
            bottom = frame.oy() + (row + bottomFrac) * frame.px() + inset;
        } else {
            top = frame.oy() + (frame.rows() - row - 1 + topFrac) * frame.px() - inset;
            bottom = frame.oy() + (frame.rows() - row - 1 + bottomFrac) * frame.px() + inset;
        }
        double[] ds = frame.turn(left, top);
        double[] ds1 = frame.turn(right, top);
        double[] ds2 = frame.turn(right, bottom);
        double[] ds3 = frame.turn(left, bottom);
        quadCw(ds[0], ds[1], ds1[0], ds1[1], ds2[0], ds2[1], ds3[0], ds3[1], colour);
    }

    private void drawShip(AerialView.Side side, ShipFrame frame, boolean upper, boolean withGas) {
        int rows = upper ? side.topRows() : side.rows();
        int cols = side.cols();

        // Records the first and last rows holding any envelope cell. Breaking after the first hit
        // in a row is enough because only the row number matters. lastRow stays -1 with no
        // envelope, which later skips fabric and gas.
        int firstRow = rows, lastRow = -1;
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                if (cellKind(side, upper, col, row) == 2) {
                    firstRow = Math.min(firstRow, row);
                    lastRow = Math.max(lastRow, row);
                    break;
                }
            }
        }

        // Every filled run is first drawn in black, grown by 0.35 of a cell clamped to 0.6..1.2
        // px. The fills that follow use a smaller inset, so black shows only as a rim around the
        // shape. Drawing the outline after the fills would cover them.
        double inset = Math.max(0.6, Math.min(1.2, frame.px() * 0.35));
        for (int row = 0; row < rows; row++) {
            // Dark outline under every run of filled cells.
            for (int col = 0; col < cols; ) {
                if (cellKind(side, upper, col, row) == 0) {
                    col++;
                } else {
                    int start = col;
                    while (col < cols && cellKind(side, upper, col, row) != 0) {
                        col++;
                    }
                    runQuad(frame, row, start, col, inset, 0.0, 1.0, 0xFF000000);
                }
            }
        }

        // Runs split wherever the kind changes, so hull and envelope get separate colours.
        // Envelope rows are shaded by fabric() according to where they sit between firstRow and
        // lastRow.
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; ) {
                int kind = cellKind(side, upper, col, row);
                if (kind == 0) {
                    col++;
                    continue;
                }
                int start = col;
                while (col < cols && cellKind(side, upper, col, row) == kind) {
                    col++;
                }
                runQuad(frame, row, start, col, 0.35, 0.0, 1.0, kind == 2 ? fabric(row, firstRow, lastRow, upper) : 0xFF7F847D);
            }
        }

        // Edge strip height, as a fraction of a cell, aims at about 1.2 px and is kept within
        // 0.2..0.45. At px 4 this gives 0.3, i.e. 1.2 px.
        double edgeH = Math.max(0.2, Math.min(0.45, 1.2 / Math.max(1, frame.px())));
        for (int row = 0; row < rows; row++) {
            // ca is the row above on screen. Top-view rows run downward, so it is row - 1;
            // side-view rows run upward, so it is row + 1. Hull cells with an empty cell there get
            // a strip along their top edge.
            int ca = upper ? row - 1 : row + 1;
            boolean topSide = upper;
            for (int col = 0; col < cols; ) {
                boolean top = cellKind(side, upper, col, row) == 1 && cellKind(side, upper, col, ca) == 0;
                if (!top) {
                    col++;
                    continue;
                }
                int start = col;
                while (col < cols && cellKind(side, upper, col, row) == 1 && cellKind(side, upper, col, ca) == 0) {
                    col++;
                }
                if (topSide) {
                    runQuad(frame, row, start, col, 0.0, 0.0, edgeH, 0xFFA8ADA5);
                } else {
                    runQuad(frame, row, start, col, 0.0, 0.0, edgeH, 0xFFA8ADA5);
                }
            }
        }

        // Joints between neighbouring hull cells.
        boolean fine = frame.px() >= 4;
        // Hull joints are drawn only at 5 px per cell or more. Each is a ±0.06-cell band, first at
        // every boundary between two hull cells side by side, then along boundaries with the
        // previous row.
        if (frame.px() >= 5) {
            int seam = alpha(0xFF553A1F, 154);
            for (int row = 0; row < rows; row++) {
                for (int col = 1; col < cols; col++) {
                    if (cellKind(side, upper, col, row) == 1 && cellKind(side, upper, col - 1, row) == 1) {
                        runQuad(frame, row, col - 0.06, col + 0.06, 0, 0, 1, seam);
                    }
                }
                if (row == 0) {
                    continue;
                }
                for (int col = 0; col < cols; ) {
                    if (cellKind(side, upper, col, row) != 1 || cellKind(side, upper, col, row - 1) != 1) {
                        col++;
                        continue;
                    }
                    int start = col;
                    while (col < cols && cellKind(side, upper, col, row) == 1 && cellKind(side, upper, col, row - 1) == 1) {
                        col++;
                    }
                    // In the top view row - 1 lies above on screen, so the joint sits at this
                    // row's top edge. In the side view row - 1 lies below, so the joint sits at
                    // the bottom edge.
                    if (upper) {
                        runQuad(frame, row, start, col, 0, -0.06, 0.06, seam);
                    } else {
                        runQuad(frame, row, start, col, 0, 0.94, 1.06, seam);
                    }
                }
            }
        }

        // Without envelope rows there are no fabric seams and no gas to draw.
        if (lastRow < 0) {
            return;
        }

        // Seam spacing in columns is 1 from 4 px per cell upward. Below that, seams are about 6 px
        // apart and never closer than 3 columns: px 2 gives 3 and px 1 gives 6.
        int seamStep = fine ? 1 : Math.max(3, (int) Math.ceil(6 / Math.max(0.5, frame.px())));
        if (fine) {
            int horizontal = 0x26000000;
            for (int row = 1; row < rows; row++) {
                for (int col = 0; col < cols; ) {
                    if (cellKind(side, upper, col, row) != 2 || cellKind(side, upper, col, row - 1) != 2) {
                        col++;
                        continue;
                    }
                    int start = col;
                    while (col < cols && cellKind(side, upper, col, row) == 2 && cellKind(side, upper, col, row - 1) == 2) {
                        col++;
                    }
                    runQuad(frame, row, start, col, 0, upper ? -0.05 : 0.95, upper ? 0.05 : 1.05, horizontal);
                }
            }
        }
        // Each seam column is traced through every unbroken run of envelope rows, so a gap in the
        // envelope breaks the line.
        for (int seamCol = seamStep; seamCol < cols; seamCol += seamStep) {
            for (int row = 0; row < rows; ) {
                if (cellKind(side, upper, seamCol, row) != 2) {
                    row++;
                    continue;
                }
                int start = row;
                while (row < rows && cellKind(side, upper, seamCol, row) == 2) {
                    row++;
                }
                seam(frame, seamCol, start, row);
            }
        }

        if (!withGas) {
            return;
        }
        double gasShare = gasShare();
        // The negated comparison also returns on NaN.
        if (!(gasShare > 0.005)) {
            return;
        }
        // Gas fills whole envelope rows in proportion to the fill ratio, capped at 1. It starts at
        // lastRow and works toward firstRow. Envelope rows 3..12 at 45 % give round(4.5) = 5 rows,
        // 12 down to 8.
        int gasRows = (int) Math.round((lastRow - firstRow + 1) * Math.min(1.0, gasShare));
        int gasColour = steamy() ? 0xFFE8F4FF : 0xFFFF9E2C;
        for (int row = lastRow; row > lastRow - gasRows && row >= firstRow; row--) {
            // depth runs from 0 at lastRow to 1 at the last gas row. Opacity falls linearly to 40
            // % of the base: steam goes from 80 to 32, otherwise from 70 to 28.
            double depth = gasRows <= 1 ? 0 : (double) (lastRow - row) / (gasRows - 1);
            int alpha = alpha(gasColour, (int) Math.round((steamy() ? 80 : 70) * (1.0 - 0.6 * depth)));
            for (int col = 0; col < cols; ) {
                if (cellKind(side, upper, col, row) != 2) {
                    col++;
                    continue;
                }
                int start = col;
                while (col < cols && cellKind(side, upper, col, row) == 2) {
                    col++;
                }
                runQuad(frame, row, start, col, 0.35, 0.0, 1.0, alpha);
            }
        }
    }

    /**
     * Shades an envelope row by its place between low and high. The side view brightens toward
     * high, while the top view peaks mid-way and darkens toward both ends. Shade is raised to the
     * power 0.8 and mapped to 0.15..1 of the way from the first colour to the second. Side view
     * with low 3, high 13 and index 8 gives 0.15 + 0.85 * 0.5^0.8 ≈ 0.64. max(1.0, ...) prevents
     * division by zero for a single-row envelope.
     */
    private static int fabric(int index, int low, int high, boolean upper) {
        double frac = (index - low) / Math.max(1.0, high - low);
        double shade = upper ? 1 - Math.abs(frac - 0.5) * 2 : frac;
        return mix(0xFFA6AAAB, 0xFFF6F6F4, 0.15 + 0.85 * Math.pow(Math.max(0, Math.min(1, shade)), 0.8));
    }

    /**
     * Draws a 1 px line on the left boundary of column col, from startRow to endRow (exclusive).
     * In the side view the span is flipped into screen order, so endRow gives the upper end.
     */
    private void seam(ShipFrame frame, int col, int startRow, int endRow) {
        double x = frame.ox() + col * frame.px();
        double y1, y2;
        if (frame.fromAbove()) {
            y1 = frame.oy() + startRow * frame.px();
            y2 = frame.oy() + endRow * frame.px();
        } else {
            y1 = frame.oy() + (frame.rows() - endRow) * frame.px();
            y2 = frame.oy() + (frame.rows() - startRow) * frame.px();
        }
        double[] ds = frame.turn(x, y1);
        double[] ds1 = frame.turn(x, y2);
        line(ds[0], ds[1], ds1[0], ds1[1], 1, 0x26000000);
    }

    private double gasShare() {
        // Sums gas, counting negatives as 0, over balloons with positive capacity and divides by
        // their summed capacity. Returns 0 when there is no capacity. The result can exceed 1,
        // which is why the gas fill clamps it.
        double gas = 0, capacity = 0;
        for (AerialView.Balloon balloon : v.balloons()) {
            if (!(balloon.capacity() > 0)) {
                continue;
            }
            gas += Math.max(0, balloon.gas());
            capacity += balloon.capacity();
        }
        return capacity > 0 ? gas / capacity : 0;
    }

    private boolean steamy() {
        // True when steam holds more than half of all gas across every balloon, including those
        // with no capacity. With no gas at all it returns false.
        double steam = 0, total = 0;
        for (AerialView.Balloon balloon : v.balloons()) {
            total += Math.max(0, balloon.gas());
            if ("steam".equals(balloon.kind())) {
                steam += Math.max(0, balloon.gas());
            }
        }
        return total > 0 && steam > total / 2;
    }

    private void forces(AerialView.Side side, ShipFrame frame, int left, int top, int right, int bottom) {
        AerialView.Flight flight = v.flight();
        // Markers must fall inside the panel shrunk by 4 px. Anything outside is skipped, not
        // clamped.
        double minX = left + 4, minY = top + 4, maxX = right - 4, maxY = bottom - 4;

        for (int index = 0; index < v.balloons().size(); index++) {
            AerialView.Balloon balloon = v.balloons().get(index);
            // Marker sits just below the envelope, or two blocks under the balloon if there is none.
            double envelopeBottom = envelopeBottom(side, balloon.lon());
            double[] ds = frame.at(balloon.lon(), Double.isFinite(envelopeBottom)
                    ? envelopeBottom - 0.4
                    : balloon.up() - 2);
            if (!inBox(ds, minX, minY, maxX, maxY)) {
                continue;
            }
            // Lit burners draw a flame scaled by the lit fraction, which is 1 when heaters is 0 to
            // avoid dividing by zero. Otherwise a small grey square is drawn.
            if (balloon.lit() > 0) {
                flame(ds[0], ds[1], balloon.heaters() > 0 ? (double) balloon.lit() / balloon.heaters() : 1, index, frame, false);
            } else {
                square(ds[0], ds[1], 1.2, 0xFF808080);
            }
            // Tooltip for a 9 by 10 px area around the marker. It shows the balloon label (B1, B2
            // and so on in list order), kind, gas, capacity and lift, then the burner count, and a
            // hand-driven note when the balloon is not driven.
            List<String> list = new ArrayList<>();
            list.add(tr("side.balloon", "B" + (index + 1), tr("kind." + balloon.kind()), num0(balloon.gas()), num0(balloon.capacity()), pct(balloon.lift())));
            list.add(tr("side.burners", balloon.lit(), balloon.heaters()));
            if (!balloon.driven()) {
                list.add(tr("side.balloon.hand"));
            }
            hit((int) ds[0] - 4, (int) ds[1] - 6, 9, 10, null, null, list);
        }
        for (int index = 0; index < v.engines().size(); index++) {
            AerialView.Engine engine = v.engines().get(index);
            double[] ds = frame.at(engine.lon(), engine.up());
            if (inBox(ds, minX, minY, maxX, maxY)) {
                engineGlyph(frame, ds, engine, index, false);
            }
        }

        // Lift acts at the lift-weighted centre of the balloons.
        double weightScale = 1 + load();
        // Negative lift counts as 0 in both the total and the weighted sums, so the centre is an
        // average over the lifting balloons only.
        double totalLift = 0, liftLon = 0, liftUp = 0;
        for (AerialView.Balloon balloon : v.balloons()) {
            double lift = Math.max(0, balloon.lift());
            totalLift += lift;
            liftLon += lift * balloon.lon();
            liftUp += lift * balloon.up();
        }
        // at(0, 0) is the pivot itself, so this is the centre of mass on screen.
        double[] ds = frame.at(0, 0);
        // The base arrow length is 20 % of the panel height, clamped to 10..26 px.
        double arrowLength = Math.max(10, Math.min(26, (bottom - top) * 0.2));

        // Status tags stack downward from 16 px below the top. labelY moves 12 px only when tag()
        // returns true, so a refused tag leaves no gap.
        int labelY = top + 16;
        // staff 2 selects the locked text; any other non-zero value selects the plain one.
        if (v.staff() != 0 && tag(tr(v.staff() == 2 ? "side.staff_locked" : "side.staff"), left + 4, labelY, 0xFFFFAA00, left, top, right, bottom)) {
            labelY += 12;
        }

        // The navigation tag shows when mode is 4 or leave equals the GO_TO ordinal. Source 1
        // names a lodestone and anything else a table. The tooltip lists line, coordinates and an
        // optional table note, or the problem text when nothing was found. No hover area is added
        // for an empty list.
        if (v.mode() == 4 || v.leave() == LeaveMode.GO_TO.ordinal()) {
            AerialView.Nav nav = v.nav();
            List<String> list = new ArrayList<>();
            String s;
            if (nav.found()) {
                s = tr("goto.tag", tr(nav.source() == 1 ? "goto.lodestone" : "goto.table"), num0(nav.distance()));
                list.add(tr("goto.line", tr(nav.source() == 1 ? "goto.lodestone" : "goto.table"), num0(nav.distance()), heading3(nav.bearing())));
                list.add(tr("goto.at", num0(nav.x()), num0(nav.y()), num0(nav.z())));
                if (nav.tableElsewhere()) {
                    list.add(tr("goto.table_elsewhere"));
                }
            } else {
                s = tr("goto.none");
                if (!nav.problem().isEmpty()) {
                    list.add(nav.problem());
                }
            }
            if (tag(s, left + 4, labelY, nav.found() ? 0xFF55FFFF : 0xFFFFAA00, left, top, right, bottom)) {
                if (!list.isEmpty()) {
                    hit(left + 4, labelY, host.width(s) + 4, 10, null, null, list);
                }
                labelY += 12;
            }
        }

        if (flight.weighing() && tag(tr("side.weighing"), left + 4, labelY, 0xFFFFAA00, left, top, right, bottom)) {
            labelY += 12;
        }
        // The load tag is last in the stack, so labelY is not advanced after it.
        if (load() > 0.02 && Float.isFinite(v.mass())) {
            tag(tr("side.load", big(v.mass() * load())), left + 4, labelY, 0xFFFFAA00, left, top, right, bottom);
        }

        if (totalLift > 0.001) {
            double[] liftPoint = frame.at(liftLon / totalLift, liftUp / totalLift);
            // Arrow length scales with lift relative to the weight, capped at twice the base length.
            double liftArrow = arrowLength * Math.min(2.0, totalLift / weightScale);
            // Example: lift 1.5 with load 0.25 gives 1.5 / 1.25 = 1.2 times the base length.
            // dir(0, 1) is world-up, rotated with the side view.
            double[] liftDir = frame.dir(0, 1);
            if (inBox(liftPoint, minX, minY, maxX, maxY)) {
                double tipX = liftPoint[0] + liftDir[0] * liftArrow;
                double tipY = liftPoint[1] + liftDir[1] * liftArrow;
                outlinedArrow(liftPoint[0], liftPoint[1], tipX, tipY, 2.0, 4.0, 0xFFFFFF55);
                // The hover box spans from the base upward by the arrow length, which matches an
                // arrow pointing straight up.
                hit((int) liftPoint[0] - 4, (int) (liftPoint[1] - liftArrow), 9, (int) liftArrow + 4, null, null, List.of(tr("side.lift", pct(totalLift))));
                String s = tr("side.lift.tag", pct(totalLift));
                // The label goes right of the tip, or left of it if tag() returns false.
                if (!tag(s, (int) tipX + 5, (int) tipY - 5, 0xFFFFFF55, left, top, right, bottom)) {
                    tag(s, (int) tipX - host.width(s) - 9, (int) tipY - 5, 0xFFFFFF55, left, top, right, bottom);
                }
            }
        }

        // The weight arrow starts 4 px below the centre of mass and points straight down; it is
        // not rotated with the frame. Weight is mass × (1 + load), and the load share is appended
        // only when load exceeds 0.005.
        if (inBox(ds, minX, minY, maxX, maxY)) {
            outlinedArrow(ds[0], ds[1] + 4, ds[0], ds[1] + 4 + arrowLength, 2.0, 4.0, 0xFFE8E8E8);
            centreOfMass(ds[0], ds[1]);
            List<String> list = new ArrayList<>();
            list.add(tr("side.com"));
            list.add(tr("side.weight", big(v.mass() * (1 + load())), load() > 0.005 ? tr("side.weight.load", big(v.mass() * load())) : ""));
            hit((int) ds[0] - 4, (int) ds[1] - 4, 9, (int) arrowLength + 10, null, null, list);
            String s = tr("side.weight.tag", big(v.mass() * (1 + load())));
            int tagY = (int) (ds[1] + 4 + arrowLength) - 6;
            if (!tag(s, (int) ds[0] + 6, tagY, 0xFFF2F2F2, left, top, right, bottom)) {
                tag(s, (int) ds[0] - host.width(s) - 10, tagY, 0xFFF2F2F2, left, top, right, bottom);
            }
        }
    }

    private void outlinedArrow(double x1, double y1, double x2, double y2, double shaftWidth, double headSize, int colour) {
        // The arrow is drawn twice. First comes a black one, 2 px wider, with a head 1.8 larger,
        // reaching 1 px behind the tail and 1.5 px past the tip. The coloured arrow on top then
        // leaves a dark outline. Zero-length arrows are skipped, because the unit vector would
        // divide by zero.
        double dx = x2 - x1;
        double dy = y2 - y1;
        double hypot = Math.hypot(dx, dy);
        if (hypot < 1.0E-6) {
            return;
        }
        double ux = dx / hypot;
        double uy = dy / hypot;
        arrow(x1 - ux, y1 - uy, x2 + ux * 1.5, y2 + uy * 1.5, shaftWidth + 2.0, headSize + 1.8, 0xFF000000);
        arrow(x1, y1, x2, y2, shaftWidth, headSize, colour);
    }

}

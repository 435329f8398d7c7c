// Stands in for Sable's dev.ryanhcode.sable.companion.math.BoundingBox3dc.
package dev.ryanhcode.sable.companion.math;

public interface BoundingBox3dc {

    double minX();

    double minY();

    double minZ();

    double maxX();

    double maxY();

    double maxZ();
}

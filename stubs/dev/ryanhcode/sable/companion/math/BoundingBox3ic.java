// Stands in for Sable's dev.ryanhcode.sable.companion.math.BoundingBox3ic.
package dev.ryanhcode.sable.companion.math;

public interface BoundingBox3ic {

    int minX();

    int minY();

    int minZ();

    int maxX();

    int maxY();

    int maxZ();
}

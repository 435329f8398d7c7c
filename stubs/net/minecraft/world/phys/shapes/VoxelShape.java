// Stands in for Minecraft's net.minecraft.world.phys.shapes.VoxelShape.
package net.minecraft.world.phys.shapes;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class VoxelShape {
    private final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    public List<AABB> toAabbs() {
        return boxes;
    }

    public boolean isEmpty() {
        return boxes.isEmpty();
    }

    public AABB bounds() {
        if (boxes.isEmpty()) {
            throw new UnsupportedOperationException("No bounds for empty shape.");
        }
        AABB b = boxes.get(0);
        for (AABB box : boxes) {
            b = b.minmax(box);
        }
        return b;
    }

    public double min(Direction.Axis axis) {
        return boxes.isEmpty() ? Double.POSITIVE_INFINITY : bounds().min(axis);
    }

    public double max(Direction.Axis axis) {
        return boxes.isEmpty() ? Double.NEGATIVE_INFINITY : bounds().max(axis);
    }

    public VoxelShape move(double x, double y, double z) {
        List<AABB> moved = new ArrayList<>();
        for (AABB box : boxes) {
            moved.add(box.move(x, y, z));
        }
        return new VoxelShape(moved);
    }

    public VoxelShape move(Vec3 v) {
        return move(v.x, v.y, v.z);
    }

    public VoxelShape optimize() {
        return this;
    }

    public VoxelShape singleEncompassing() {
        return boxes.isEmpty() ? this : new VoxelShape(List.of(bounds()));
    }

    public void forAllBoxes(Shapes.DoubleLineConsumer consumer) {
        for (AABB b : boxes) {
            consumer.consume(b.minX, b.minY, b.minZ, b.maxX, b.maxY, b.maxZ);
        }
    }

    public void forAllEdges(Shapes.DoubleLineConsumer consumer) {
        for (AABB b : boxes) {
            double[] xs = {b.minX, b.maxX};
            double[] ys = {b.minY, b.maxY};
            double[] zs = {b.minZ, b.maxZ};
            for (double y : ys) {
                for (double z : zs) {
                    consumer.consume(b.minX, y, z, b.maxX, y, z);
                }
            }
            for (double x : xs) {
                for (double z : zs) {
                    consumer.consume(x, b.minY, z, x, b.maxY, z);
                }
            }
            for (double x : xs) {
                for (double y : ys) {
                    consumer.consume(x, y, b.minZ, x, y, b.maxZ);
                }
            }
        }
    }

    public BlockHitResult clip(Vec3 from, Vec3 to, BlockPos pos) {
        BlockHitResult best = null;
        double bestDist = Double.MAX_VALUE;
        for (AABB box : boxes) {
            AABB moved = box.move(pos);
            Optional<Vec3> hit = moved.clip(from, to);
            if (hit.isPresent()) {
                double d = hit.get().distanceToSqr(from);
                if (d < bestDist) {
                    bestDist = d;
                    best = new BlockHitResult(hit.get(), faceOf(moved, hit.get()), pos, moved.contains(from));
                }
            }
        }
        return best;
    }

    private static Direction faceOf(AABB box, Vec3 p) {
        double eps = 1.0E-7;
        if (Math.abs(p.x - box.minX) < eps) return Direction.WEST;
        if (Math.abs(p.x - box.maxX) < eps) return Direction.EAST;
        if (Math.abs(p.y - box.minY) < eps) return Direction.DOWN;
        if (Math.abs(p.y - box.maxY) < eps) return Direction.UP;
        if (Math.abs(p.z - box.minZ) < eps) return Direction.NORTH;
        return Direction.SOUTH;
    }

    public Optional<Vec3> closestPointTo(Vec3 point) {
        Vec3 best = null;
        double bestDist = Double.MAX_VALUE;
        for (AABB b : boxes) {
            Vec3 c = new Vec3(Math.clamp(point.x, b.minX, b.maxX), Math.clamp(point.y, b.minY, b.maxY),
                    Math.clamp(point.z, b.minZ, b.maxZ));
            double d = c.distanceToSqr(point);
            if (d < bestDist) {
                bestDist = d;
                best = c;
            }
        }
        return Optional.ofNullable(best);
    }

    @Override
    public String toString() {
        return "VoxelShape" + boxes;
    }
}

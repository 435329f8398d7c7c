// Stands in for Ponder's net.createmod.ponder.api.scene.Selection.
package net.createmod.ponder.api.scene;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

public class Selection implements Iterable<BlockPos>, Predicate<BlockPos> {

    private final Set<BlockPos> positions = new LinkedHashSet<>();

    public static Selection of(Iterable<BlockPos> positions) {
        Selection selection = new Selection();
        for (BlockPos pos : positions) {
            selection.positions.add(pos.immutable());
        }
        return selection;
    }

    public static Selection cuboid(BlockPos min, BlockPos max) {
        Selection selection = new Selection();
        int x0 = Math.min(min.getX(), max.getX());
        int y0 = Math.min(min.getY(), max.getY());
        int z0 = Math.min(min.getZ(), max.getZ());
        int x1 = Math.max(min.getX(), max.getX());
        int y1 = Math.max(min.getY(), max.getY());
        int z1 = Math.max(min.getZ(), max.getZ());
        for (int x = x0; x <= x1; x++) {
            for (int y = y0; y <= y1; y++) {
                for (int z = z0; z <= z1; z++) {
                    selection.positions.add(new BlockPos(x, y, z));
                }
            }
        }
        return selection;
    }

    public Selection add(Selection other) {
        Selection result = copy();
        result.positions.addAll(other.positions);
        return result;
    }

    public Selection substract(Selection other) {
        Selection result = copy();
        result.positions.removeAll(other.positions);
        return result;
    }

    public Selection copy() {
        Selection result = new Selection();
        result.positions.addAll(positions);
        return result;
    }

    public Vec3 getCenter() {
        if (positions.isEmpty()) {
            return Vec3.ZERO;
        }
        double x = 0;
        double y = 0;
        double z = 0;
        for (BlockPos pos : positions) {
            x += pos.getX() + 0.5;
            y += pos.getY() + 0.5;
            z += pos.getZ() + 0.5;
        }
        int n = positions.size();
        return new Vec3(x / n, y / n, z / n);
    }

    public int size() {
        return positions.size();
    }

    @Override
    public boolean test(BlockPos pos) {
        return positions.contains(pos);
    }

    @Override
    public Iterator<BlockPos> iterator() {
        return positions.iterator();
    }
}

// Stands in for Ponder's net.createmod.ponder.foundation.PonderSceneBuildingUtil.
package net.createmod.ponder.foundation;

import net.createmod.ponder.api.scene.PositionUtil;
import net.createmod.ponder.api.scene.SceneBuildingUtil;
import net.createmod.ponder.api.scene.Selection;
import net.createmod.ponder.api.scene.SelectionUtil;
import net.createmod.ponder.api.scene.VectorUtil;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.world.phys.Vec3;

public class PonderSceneBuildingUtil implements SceneBuildingUtil, SelectionUtil, VectorUtil, PositionUtil {

    private final int width;
    private final int height;
    private final int depth;

    public PonderSceneBuildingUtil(int width, int height, int depth) {
        this.width = Math.max(1, width);
        this.height = Math.max(1, height);
        this.depth = Math.max(1, depth);
    }

    @Override
    public SelectionUtil select() {
        return this;
    }

    @Override
    public VectorUtil vector() {
        return this;
    }

    @Override
    public PositionUtil grid() {
        return this;
    }

    @Override
    public BlockPos at(int x, int y, int z) {
        return new BlockPos(x, y, z);
    }

    @Override
    public BlockPos zero() {
        return at(0, 0, 0);
    }

    @Override
    public Vec3 centerOf(int x, int y, int z) {
        return new Vec3(x + 0.5, y + 0.5, z + 0.5);
    }

    @Override
    public Vec3 centerOf(BlockPos pos) {
        return centerOf(pos.getX(), pos.getY(), pos.getZ());
    }

    @Override
    public Vec3 topOf(int x, int y, int z) {
        return new Vec3(x + 0.5, y + 1, z + 0.5);
    }

    @Override
    public Vec3 topOf(BlockPos pos) {
        return topOf(pos.getX(), pos.getY(), pos.getZ());
    }

    @Override
    public Vec3 blockSurface(BlockPos pos, Direction face) {
        return blockSurface(pos, face, 0);
    }

    @Override
    public Vec3 blockSurface(BlockPos pos, Direction face, float margin) {
        double reach = 0.5 + margin;
        return new Vec3(pos.getX() + 0.5 + face.getStepX() * reach, pos.getY() + 0.5 + face.getStepY() * reach,
                pos.getZ() + 0.5 + face.getStepZ() * reach);
    }

    @Override
    public Vec3 of(double x, double y, double z) {
        return new Vec3(x, y, z);
    }

    @Override
    public Selection everywhere() {
        return Selection.cuboid(at(0, 0, 0), at(width - 1, height - 1, depth - 1));
    }

    @Override
    public Selection position(int x, int y, int z) {
        return position(at(x, y, z));
    }

    @Override
    public Selection position(BlockPos pos) {
        return Selection.cuboid(pos, pos);
    }

    @Override
    public Selection fromTo(int x, int y, int z, int x2, int y2, int z2) {
        return Selection.cuboid(at(x, y, z), at(x2, y2, z2));
    }

    @Override
    public Selection fromTo(BlockPos pos1, BlockPos pos2) {
        return Selection.cuboid(pos1, pos2);
    }

    @Override
    public Selection column(int x, int z) {
        return fromTo(x, 0, z, x, height - 1, z);
    }

    @Override
    public Selection layer(int y) {
        return layers(y, 1);
    }

    @Override
    public Selection layers(int y, int layerCount) {
        return fromTo(0, y, 0, width - 1, y + Math.max(1, layerCount) - 1, depth - 1);
    }

    @Override
    public Selection layersFrom(int y) {
        return fromTo(0, y, 0, width - 1, Math.max(y, height - 1), depth - 1);
    }

    @Override
    public Selection cuboid(BlockPos origin, Vec3i size) {
        return Selection.cuboid(origin, origin.offset(size));
    }
}

// Stands in for Catnip's net.createmod.catnip.math.BlockFace.
package net.createmod.catnip.math;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public class BlockFace {

    private final BlockPos pos;
    private final Direction face;

    public BlockFace(BlockPos pos, Direction face) {
        this.pos = pos;
        this.face = face;
    }

    public BlockPos getPos() {
        return pos;
    }

    public Direction getFace() {
        return face;
    }

    public Direction getOppositeFace() {
        return face.getOpposite();
    }

    public BlockPos getConnectedPos() {
        return pos.relative(face);
    }

    public BlockFace getOpposite() {
        return new BlockFace(getConnectedPos(), getOppositeFace());
    }

    public boolean isEquivalent(BlockFace other) {
        if (equals(other)) {
            return true;
        }
        return other != null && getConnectedPos().equals(other.getPos()) && getPos().equals(other.getConnectedPos());
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof BlockFace other && Objects.equals(pos, other.pos) && face == other.face;
    }

    @Override
    public int hashCode() {
        return Objects.hash(pos, face);
    }

    @Override
    public String toString() {
        return pos + "/" + face;
    }
}

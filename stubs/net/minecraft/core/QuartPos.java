// Stands in for Minecraft's net.minecraft.core.QuartPos.
package net.minecraft.core;

public final class QuartPos {
    public static final int BITS = 2;
    public static final int SIZE = 4;

    private QuartPos() {
    }

    public static int fromBlock(int coord) {
        return coord >> BITS;
    }

    public static int toBlock(int coord) {
        return coord << BITS;
    }

    public static int fromSection(int coord) {
        return coord << BITS;
    }

    public static int toSection(int coord) {
        return coord >> BITS;
    }
}

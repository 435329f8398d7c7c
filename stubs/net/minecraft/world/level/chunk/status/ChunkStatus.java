// Stands in for Minecraft's net.minecraft.world.level.chunk.status.ChunkStatus.
package net.minecraft.world.level.chunk.status;

public class ChunkStatus {
    public static final ChunkStatus EMPTY = new ChunkStatus("empty", 0);
    public static final ChunkStatus STRUCTURE_STARTS = new ChunkStatus("structure_starts", 1);
    public static final ChunkStatus NOISE = new ChunkStatus("noise", 2);
    public static final ChunkStatus SURFACE = new ChunkStatus("surface", 3);
    public static final ChunkStatus FEATURES = new ChunkStatus("features", 4);
    public static final ChunkStatus LIGHT = new ChunkStatus("light", 5);
    public static final ChunkStatus FULL = new ChunkStatus("full", 6);

    private final String name;
    private final int index;

    private ChunkStatus(String name, int index) {
        this.name = name;
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}

// Stands in for Minecraft's net.minecraft.nbt.NbtAccounter.
package net.minecraft.nbt;

public class NbtAccounter {
    private final long quota;
    private final int maxDepth;
    private long usage;
    private int depth;

    public NbtAccounter(long quota, int maxDepth) {
        this.quota = quota;
        this.maxDepth = maxDepth;
    }

    public static NbtAccounter create(long quota) {
        return new NbtAccounter(quota, Tag.MAX_DEPTH);
    }

    public static NbtAccounter unlimitedHeap() {
        return new NbtAccounter(Long.MAX_VALUE, Tag.MAX_DEPTH);
    }

    public void accountBytes(long bytes) {
        usage += bytes;
        if (usage > quota) {
            throw new NbtException("Tried to read NBT tag that was too big; tried to allocate: " + usage + " bytes where max allowed: " + quota);
        }
    }

    public void pushDepth() {
        if (depth >= maxDepth) {
            throw new NbtException("Tried to read NBT tag with too high complexity, depth > " + maxDepth);
        }
        depth++;
    }

    public void popDepth() {
        depth--;
    }

    public long getUsage() {
        return usage;
    }

    public int getDepth() {
        return depth;
    }
}

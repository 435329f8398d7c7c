// Stands in for Minecraft's com.mojang.blaze3d.vertex.ByteBufferBuilder.
package com.mojang.blaze3d.vertex;

public class ByteBufferBuilder implements AutoCloseable {
    private final int capacity;

    public ByteBufferBuilder(int capacity) {
        this.capacity = capacity;
    }

    public int capacity() {
        return capacity;
    }

    public void clear() {
    }

    @Override
    public void close() {
    }
}

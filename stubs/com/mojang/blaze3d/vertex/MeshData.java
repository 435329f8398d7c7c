// Stands in for Minecraft's com.mojang.blaze3d.vertex.MeshData.
package com.mojang.blaze3d.vertex;

public class MeshData implements AutoCloseable {
    private final VertexFormat.Mode mode;
    private final VertexFormat format;
    private final int vertexCount;

    public MeshData(VertexFormat.Mode mode, VertexFormat format, int vertexCount) {
        this.mode = mode;
        this.format = format;
        this.vertexCount = vertexCount;
    }

    public VertexFormat.Mode mode() {
        return mode;
    }

    public VertexFormat format() {
        return format;
    }

    public int vertexCount() {
        return vertexCount;
    }

    @Override
    public void close() {
    }
}

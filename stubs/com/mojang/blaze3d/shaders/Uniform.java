// Stands in for Minecraft's com.mojang.blaze3d.shaders.Uniform.
package com.mojang.blaze3d.shaders;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

public class Uniform {
    private final String name;
    private final float[] values = new float[16];

    public Uniform(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void set(float x) {
        values[0] = x;
    }

    public void set(float x, float y) {
        values[0] = x;
        values[1] = y;
    }

    public void set(float x, float y, float z) {
        values[0] = x;
        values[1] = y;
        values[2] = z;
    }

    public void set(float x, float y, float z, float w) {
        values[0] = x;
        values[1] = y;
        values[2] = z;
        values[3] = w;
    }

    public void set(int x) {
        values[0] = x;
    }

    public void set(Vector3f vector) {
        set(vector.x(), vector.y(), vector.z());
    }

    public void set(Vector4f vector) {
        set(vector.x(), vector.y(), vector.z(), vector.w());
    }

    public void set(Matrix4f matrix) {
        matrix.get(values);
    }

    public void set(float[] newValues) {
        System.arraycopy(newValues, 0, values, 0, Math.min(newValues.length, values.length));
    }
}

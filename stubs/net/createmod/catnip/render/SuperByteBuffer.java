// Stands in for Catnip's net.createmod.catnip.render.SuperByteBuffer.
package net.createmod.catnip.render;

import org.joml.Matrix4f;
import org.joml.Quaternionfc;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.engine_room.flywheel.lib.transform.TransformStack;
import net.minecraft.world.level.BlockAndTintGetter;

public class SuperByteBuffer implements TransformStack<SuperByteBuffer> {

    private final Matrix4f transforms = new Matrix4f();
    private final java.util.ArrayDeque<Matrix4f> stack = new java.util.ArrayDeque<>();
    private int packedLight;
    private int color = 0xFFFFFFFF;
    private int overlay;
    private boolean diffuse = true;

    public SuperByteBuffer() {
    }

    public static int maxLight(int packedLight1, int packedLight2) {
        int block = Math.max(packedLight1 & 0xFFFF, packedLight2 & 0xFFFF);
        int sky = Math.max((packedLight1 >>> 16) & 0xFFFF, (packedLight2 >>> 16) & 0xFFFF);
        return block | (sky << 16);
    }

    public void renderInto(PoseStack ms, VertexConsumer consumer) {
        reset();
    }

    public SuperByteBuffer reset() {
        transforms.identity();
        stack.clear();
        packedLight = 0;
        color = 0xFFFFFFFF;
        overlay = 0;
        diffuse = true;
        return this;
    }

    @Override
    public SuperByteBuffer translate(float x, float y, float z) {
        transforms.translate(x, y, z);
        return this;
    }

    @Override
    public SuperByteBuffer rotate(Quaternionfc quaternion) {
        transforms.rotate(quaternion);
        return this;
    }

    @Override
    public SuperByteBuffer scale(float x, float y, float z) {
        transforms.scale(x, y, z);
        return this;
    }

    @Override
    public SuperByteBuffer pushPose() {
        stack.push(new Matrix4f(transforms));
        return this;
    }

    @Override
    public SuperByteBuffer popPose() {
        if (!stack.isEmpty()) {
            transforms.set(stack.pop());
        }
        return this;
    }

    public SuperByteBuffer transform(PoseStack poseStack) {
        transforms.mul(poseStack.last().pose());
        return this;
    }

    public SuperByteBuffer light(int packedLight) {
        this.packedLight = packedLight;
        return this;
    }

    public SuperByteBuffer useLevelLight(BlockAndTintGetter level) {
        return this;
    }

    public SuperByteBuffer useLevelLight(BlockAndTintGetter level, Matrix4f lightTransform) {
        return this;
    }

    public SuperByteBuffer overlay(int overlay) {
        this.overlay = overlay;
        return this;
    }

    public SuperByteBuffer color(int argb) {
        this.color = argb;
        return this;
    }

    public SuperByteBuffer color(int r, int g, int b, int a) {
        this.color = ((a & 0xFF) << 24) | ((r & 0xFF) << 16) | ((g & 0xFF) << 8) | (b & 0xFF);
        return this;
    }

    public SuperByteBuffer color(float r, float g, float b, float a) {
        return color((int) (r * 255), (int) (g * 255), (int) (b * 255), (int) (a * 255));
    }

    public SuperByteBuffer disableDiffuse() {
        this.diffuse = false;
        return this;
    }

    public int getLight() {
        return packedLight;
    }

    public int getColor() {
        return color;
    }

    public boolean isDiffuse() {
        return diffuse;
    }

    public Matrix4f getTransforms() {
        return transforms;
    }
}

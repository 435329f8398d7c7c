// Stands in for Catnip's net.createmod.catnip.outliner.Outline.
package net.createmod.catnip.outliner;

import java.util.Optional;

import org.joml.Vector3d;
import org.joml.Vector3f;
import org.joml.Vector4f;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.createmod.catnip.render.BindableTexture;
import net.createmod.catnip.render.SuperRenderTypeBuffer;
import net.createmod.catnip.theme.Color;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

public abstract class Outline {

    protected final OutlineParams params;
    protected final Vector4f colorTemp = new Vector4f();

    protected Outline() {
        this.params = new OutlineParams();
    }

    public abstract void render(PoseStack ms, SuperRenderTypeBuffer buffer, Vec3 camera, float pt);

    public void tick() {
    }

    public OutlineParams getParams() {
        return params;
    }

    public void bufferCuboidLine(PoseStack poseStack, VertexConsumer consumer, Vec3 camera, Vector3d start, Vector3d end,
            float width, Vector4f color, int lightmap, boolean disableNormals) {
    }

    public void bufferCuboidLine(PoseStack.Pose pose, VertexConsumer consumer, Vector3f origin, Direction direction,
            float length, float width, Vector4f color, int lightmap, boolean disableNormals) {
    }

    public void bufferQuad(PoseStack.Pose pose, VertexConsumer consumer, Vector3f pos0, Vector3f pos1, Vector3f pos2,
            Vector3f pos3, Vector4f color, int lightmap, Vector3f normal) {
    }

    public void bufferQuad(PoseStack.Pose pose, VertexConsumer consumer, Vector3f pos0, Vector3f pos1, Vector3f pos2,
            Vector3f pos3, Vector4f color, float minU, float minV, float maxU, float maxV, int lightmap, Vector3f normal) {
    }

    public static class OutlineParams {

        protected Optional<BindableTexture> faceTexture = Optional.empty();
        protected Optional<BindableTexture> hightlightedFaceTexture = Optional.empty();
        protected Direction highlightedFace;
        protected boolean fadeLineWidth = true;
        protected boolean disableCull;
        protected boolean disableLineNormals;
        protected float alpha = 1;
        protected int lightmap = 0xF000F0;
        protected Color rgb = Color.WHITE.copy();
        private float lineWidth = 1 / 32f;

        public OutlineParams colored(int color) {
            rgb = new Color(color, false);
            return this;
        }

        public OutlineParams colored(Color color) {
            rgb = color.copy();
            return this;
        }

        public OutlineParams lightmap(int light) {
            lightmap = light;
            return this;
        }

        public OutlineParams lineWidth(float width) {
            this.lineWidth = width;
            return this;
        }

        public OutlineParams withFaceTexture(BindableTexture texture) {
            faceTexture = Optional.ofNullable(texture);
            return this;
        }

        public OutlineParams withFaceTextures(BindableTexture texture, BindableTexture highlightTexture) {
            faceTexture = Optional.ofNullable(texture);
            hightlightedFaceTexture = Optional.ofNullable(highlightTexture);
            return this;
        }

        public OutlineParams clearTextures() {
            return withFaceTextures(null, null);
        }

        public OutlineParams highlightFace(Direction face) {
            highlightedFace = face;
            return this;
        }

        public OutlineParams disableLineNormals() {
            disableLineNormals = true;
            return this;
        }

        public OutlineParams disableCull() {
            disableCull = true;
            return this;
        }

        public float getLineWidth() {
            return fadeLineWidth ? alpha * lineWidth : lineWidth;
        }

        public Direction getHighlightedFace() {
            return highlightedFace;
        }

        public Optional<BindableTexture> getFaceTexture() {
            return faceTexture;
        }

        public Color getColor() {
            return rgb;
        }

        public void loadColor(Vector4f vec) {
            vec.set(rgb.getRedAsFloat(), rgb.getGreenAsFloat(), rgb.getBlueAsFloat(), rgb.getAlphaAsFloat() * alpha);
        }
    }
}

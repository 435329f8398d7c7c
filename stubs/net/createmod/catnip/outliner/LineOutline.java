// Stands in for Catnip's net.createmod.catnip.outliner.LineOutline.
package net.createmod.catnip.outliner;

import com.mojang.blaze3d.vertex.PoseStack;

import net.createmod.catnip.render.SuperRenderTypeBuffer;
import net.minecraft.world.phys.Vec3;

public class LineOutline extends Outline {

    protected Vec3 start = Vec3.ZERO;
    protected Vec3 end = Vec3.ZERO;

    public LineOutline set(Vec3 start, Vec3 end) {
        this.start = start;
        this.end = end;
        return this;
    }

    public Vec3 getStart() {
        return start;
    }

    public Vec3 getEnd() {
        return end;
    }

    @Override
    public void render(PoseStack ms, SuperRenderTypeBuffer buffer, Vec3 camera, float pt) {
    }

    public static class EndChasingLineOutline extends LineOutline {

        private final boolean lockStart;
        private float progress;
        private float prevProgress;

        public EndChasingLineOutline(boolean lockStart) {
            this.lockStart = lockStart;
        }

        public EndChasingLineOutline setProgress(float progress) {
            prevProgress = this.progress;
            this.progress = progress;
            return this;
        }

        public boolean isLockStart() {
            return lockStart;
        }

        public float getProgress() {
            return progress;
        }
    }
}

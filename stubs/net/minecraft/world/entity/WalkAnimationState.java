// Stands in for Minecraft's net.minecraft.world.entity.WalkAnimationState.
package net.minecraft.world.entity;

public class WalkAnimationState {
    private float speed;
    private float position;

    public void update(float targetSpeed, float factor) {
        speed += (targetSpeed - speed) * factor;
        position += speed;
    }
}

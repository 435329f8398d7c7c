// Stands in for Minecraft's net.minecraft.world.phys.Vec2.
package net.minecraft.world.phys;

public class Vec2 {
    public static final Vec2 ZERO = new Vec2(0, 0);
    public static final Vec2 ONE = new Vec2(1, 1);

    public final float x;
    public final float y;

    public Vec2(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public Vec2 scale(float f) {
        return new Vec2(x * f, y * f);
    }

    public float dot(Vec2 o) {
        return x * o.x + y * o.y;
    }

    public Vec2 add(Vec2 o) {
        return new Vec2(x + o.x, y + o.y);
    }

    public Vec2 add(float f) {
        return new Vec2(x + f, y + f);
    }

    public Vec2 negated() {
        return new Vec2(-x, -y);
    }

    public Vec2 normalized() {
        float len = length();
        return len < 1.0E-4f ? ZERO : new Vec2(x / len, y / len);
    }

    public float length() {
        return (float) Math.sqrt(lengthSquared());
    }

    public float lengthSquared() {
        return x * x + y * y;
    }

    public float distanceToSqr(Vec2 o) {
        float dx = o.x - x, dy = o.y - y;
        return dx * dx + dy * dy;
    }

    public boolean equals(Vec2 o) {
        return o != null && x == o.x && y == o.y;
    }
}

/*
 * Defines the three mounting positions a shutter can take. Each has a serialized name and a depth
 * offset: CENTER sits at zero, while FRONT and BACK are shifted and count as flush. forClickedFace
 * picks the starting mount, and next cycles through them.
 */
package com.alsator.block;

import net.minecraft.core.Direction;
import net.minecraft.util.StringRepresentable;

import org.jetbrains.annotations.Nullable;

public enum ShutterMount implements StringRepresentable {

    CENTER("center", 0f),
    FRONT("front", -5f),
    BACK("back", 5f);

    private final String name;
    private final float depth;

    ShutterMount(String name, float depth) {
        this.name = name;
        this.depth = depth;
    }

    @Override
    public String getSerializedName() {
        return name;
    }

    public float depth() {
        return depth;
    }

    public boolean flush() {
        return this != CENTER;
    }

    public ShutterMount next() {
        ShutterMount[] all = values();
        // Wraps around in declaration order, so BACK.next() gives CENTER because (2 + 1) % 3 = 0.
        return all[(ordinal() + 1) % all.length];
    }

    public static ShutterMount forClickedFace(@Nullable Direction face) {
        // A null face, UP or DOWN gives CENTER; any horizontal face gives BACK, never FRONT.
        return face != null && face.getAxis()
                .isHorizontal() ? BACK : CENTER;
    }
}

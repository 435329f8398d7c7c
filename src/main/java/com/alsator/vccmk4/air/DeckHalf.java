/*
 * Two halves, left and right, each serialized as its lowercase name.
 */
package com.alsator.vccmk4.air;

import net.minecraft.util.StringRepresentable;

/** Left or right half. */
public enum DeckHalf implements StringRepresentable {
    LEFT("left"),
    RIGHT("right");

    private final String name;

    DeckHalf(String name) {
        this.name = name;
    }

    @Override
    public String getSerializedName() {
        return name;
    }
}

/*
 * Names the lower, middle and upper pieces of a shutter by serialized name; every piece except
 * LOWER reports slave() as true.
 */
package com.alsator.block;

import net.minecraft.util.StringRepresentable;

public enum ShutterSegment implements StringRepresentable {

    LOWER("lower"),
    MIDDLE("middle"),
    UPPER("upper");

    private final String name;

    ShutterSegment(String name) {
        this.name = name;
    }

    @Override
    public String getSerializedName() {
        return name;
    }

    public boolean slave() {
        return this != LOWER;
    }
}

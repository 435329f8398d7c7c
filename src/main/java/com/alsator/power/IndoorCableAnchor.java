/*
 * Where an indoor cable sits in its cell: FREE in the centre, clipped against one face, or clipped
 * into the corner of two perpendicular faces. A clipped cable's centre lies IndoorCable.STANDOFF
 * off each face it clips to and in the middle on the other axes. with and of build anchors face by face;
 * hug clips a free cable to a face that supports it, keeping off the axis it runs along.
 */
package com.alsator.power;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

import net.minecraft.core.Direction;
import net.minecraft.util.StringRepresentable;

import org.jetbrains.annotations.Nullable;

/** The faces of its cell an indoor cable is clipped against. */
public enum IndoorCableAnchor implements StringRepresentable {
    FREE(),
    DOWN(Direction.DOWN), UP(Direction.UP), NORTH(Direction.NORTH), SOUTH(Direction.SOUTH), WEST(Direction.WEST), EAST(Direction.EAST),
    DOWN_NORTH(Direction.DOWN, Direction.NORTH), DOWN_SOUTH(Direction.DOWN, Direction.SOUTH),
    DOWN_WEST(Direction.DOWN, Direction.WEST), DOWN_EAST(Direction.DOWN, Direction.EAST),
    UP_NORTH(Direction.UP, Direction.NORTH), UP_SOUTH(Direction.UP, Direction.SOUTH),
    UP_WEST(Direction.UP, Direction.WEST), UP_EAST(Direction.UP, Direction.EAST),
    NORTH_WEST(Direction.NORTH, Direction.WEST), NORTH_EAST(Direction.NORTH, Direction.EAST),
    SOUTH_WEST(Direction.SOUTH, Direction.WEST), SOUTH_EAST(Direction.SOUTH, Direction.EAST);

    /** The order hug tries faces in: the floor first, then the walls, the ceiling last. */
    private static final Direction[] HUG_ORDER = {
        Direction.DOWN, Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST, Direction.UP};

    private final List<Direction> faces;

    IndoorCableAnchor(Direction... faces) {
        this.faces = List.of(faces);
    }

    @Override
    public String getSerializedName() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** The faces this anchor clips to: none, one, or two perpendicular ones. */
    public List<Direction> faces() {
        return faces;
    }

    public boolean clipsTo(Direction face) {
        return faces.contains(face);
    }

    /** The anchor clipped to {@code face} alone. */
    public static IndoorCableAnchor of(Direction face) {
        for (IndoorCableAnchor anchor : values()) {
            if (anchor.faces.size() == 1 && anchor.faces.get(0) == face) return anchor;
        }
        return FREE;
    }

    /** The corner of two perpendicular faces; for faces on one axis, the anchor on {@code a} alone. */
    public static IndoorCableAnchor of(Direction a, Direction b) {
        if (a.getAxis() == b.getAxis()) return of(a);
        for (IndoorCableAnchor anchor : values()) {
            if (anchor.faces.size() == 2 && anchor.faces.contains(a) && anchor.faces.contains(b)) return anchor;
        }
        return of(a);
    }

    /** This anchor clipped to {@code face} as well, where that makes a corner; otherwise unchanged. */
    public IndoorCableAnchor with(Direction face) {
        if (faces.contains(face)) return this;
        if (faces.isEmpty()) return of(face);
        if (faces.size() == 1 && faces.get(0).getAxis() != face.getAxis()) return of(faces.get(0), face);
        return this;
    }

    /**
     * A free cable clips to the first supported face off {@code axis}, unless it was laid on from a
     * free neighbour ({@code axis} given and {@code anchored} false), where it stays centred in line
     * with it. An anchored cable keeps its anchor.
     */
    public IndoorCableAnchor hug(@Nullable Direction.Axis axis, boolean anchored, Predicate<Direction> supported) {
        if (this != FREE || (axis != null && !anchored)) return this;
        for (Direction face : HUG_ORDER) {
            if (face.getAxis() != axis && supported.test(face)) return of(face);
        }
        return FREE;
    }

    /** The cable's centre on {@code axis}, in block units: the standoff off a clipped face, else the middle. */
    public float centreOn(Direction.Axis axis) {
        for (Direction face : faces) {
            if (face.getAxis() == axis) {
                return face.getAxisDirection() == Direction.AxisDirection.POSITIVE ? 1 - IndoorCable.STANDOFF : IndoorCable.STANDOFF;
            }
        }
        return 0.5f;
    }

    /** An axis the anchor leaves free: across a corner, along one wall, upright when free. */
    public Direction.Axis freeAxis() {
        if (faces.isEmpty()) return Direction.Axis.Y;
        List<Direction.Axis> free = new ArrayList<>(List.of(Direction.Axis.X, Direction.Axis.Z, Direction.Axis.Y));
        for (Direction face : faces) free.remove(face.getAxis());
        return free.get(0);
    }
}

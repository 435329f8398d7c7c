/*
 * Decides, through a View of the world, how an indoor wire links to each neighbour and which
 * positions a run continues to. of ranks a wire of the same colour first, then a bore, then a
 * device. continuations asks of for all six directions and keeps only the wire and bore targets,
 * giving the next steps for tracing a run.
 */
package com.alsator.power;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

import org.jetbrains.annotations.Nullable;

/**
 * The rule for whether an indoor wire connects to a neighbour.
 */
public final class IndoorCableLinks {

    private IndoorCableLinks() {}

    /** What an indoor wire can touch in one direction.*/
    public enum Link {
        /**
         * NONE covers empty space, a wire of another colour, and anything that neither gives nor
         * takes power on that face.
         */
        NONE, CABLE, DEVICE, BORE
    }

    /** The world reads a link decision is made from. */
    public interface View {
        /** Whether {@code pos} holds an indoor wire. */
        boolean isIndoorCable(BlockPos pos);

        /** The wire's colour, or {@link IndoorCableLinks#NO_COLOUR}; meaningful only where {@link #isIndoorCable} holds. */
        int colourAt(BlockPos pos);

        /** Does the block at {@code pos} give power or accept it on {@code face}? */
        boolean isDevice(BlockPos pos, Direction face);

        /** A bored continuation of the run leaving {@code from} towards {@code direction}, or {@code null}. */
        @Nullable
        BlockPos boreTowards(BlockPos from, Direction direction);
    }

    /** {@link View#colourAt} answers this for a wire with no dye in it.*/
    public static final int NO_COLOUR = -1;

    /**
     * The link {@code direction}'s neighbour makes with the wire at {@code pos}: a neighbouring
     * wire links only when its colour matches, then a bore, then a device.
     */
    public static Link of(View view, BlockPos pos, Direction direction) {
        BlockPos neighbour = pos.relative(direction);
        if (view.isIndoorCable(neighbour)) {
            // A neighbouring wire decides alone: a colour mismatch gives NONE without checking for
            // a bore or a device, and two undyed wires both answer NO_COLOUR, so they link.
            return view.colourAt(neighbour) == view.colourAt(pos) ? Link.CABLE : Link.NONE;
        }
        // A bore is asked about only when the neighbour is not a wire, and it wins over a device
        // on that side.
        if (view.boreTowards(pos, direction) != null) return Link.BORE;
        // The device is asked about its face that points back at this wire.
        if (view.isDevice(neighbour, direction.getOpposite())) return Link.DEVICE;
        return Link.NONE;
    }

    /**
     * The positions a wire at {@code pos} carries on to: same-colour wires, and the far end of every
     * bore it anchors. Devices end a run and are not returned.
     */
    public static List<BlockPos> continuations(View view, BlockPos pos) {
        List<BlockPos> result = new ArrayList<>(4);
        for (Direction d : Direction.values()) {
            BlockPos next = switch (of(view, pos, d)) {
                case CABLE -> pos.relative(d);
                case BORE -> view.boreTowards(pos, d);
                case NONE, DEVICE -> null;
            };
            // Duplicates are dropped in case a bore lands on a position already listed.
            if (next != null && !result.contains(next)) result.add(next);
        }
        return result;
    }
}

package com.alsator.power;

import net.minecraft.core.BlockPos;

/**
 * A panel whose studs {@link FeWireTerminal}s can be wired onto.
 */
public interface FeStudPanel {
    /** The panel's world position. */
    BlockPos panelPos();

    /** How many wires are already on {@code stud}. */
    int studLinkCount(int stud);

    /** The maximum number of wires per stud. */
    int maxLinksPerStud();

    /** Is this panel already wired to the terminal at {@code connectorPos}? */
    boolean isLinkedToConnector(BlockPos connectorPos);

    /** Wires {@code terminal} onto {@code stud} with a wire of {@code tier}. */
    void linkStud(int stud, FeWireTerminal terminal, WireTier tier);

    /** Drops every wire on {@code stud}; returns how many were dropped. */
    int dropStudWires(int stud);

    /** Forgets every wire on this panel that leads to the terminal at {@code connectorPos}. */
    void forgetLinksTo(BlockPos connectorPos);
}

/*
 * Extends a grid node with wire-network membership and sends its delivery allowance and delivery
 * booking to the enclosing FeWireNetwork, keyed by nodeKey. Without a network, the allowance is
 * unlimited and nothing is booked.
 */
package com.alsator.power;

import javax.annotation.Nullable;

import net.minecraft.world.level.Level;

/**
 * A grid node that belongs to a wire network, whose deliveries are
 * limited by that network's per-conductor allowance.
 */
public interface FeGridMember extends FeGridNode {

    /** True once this member no longer exists in the level. */
    boolean isGone(Level level);

    /** Record this tick's throughput. */
    void setLastFlow(int fe);

    default int lastFlow() {
        // The default ignores setLastFlow and always reports 0.
        return 0;
    }

    /** Drop the enclosing network's topology. */
    void invalidateNetwork();

    /** The network this node belongs to, or null if none. */
    @Nullable
    default FeWireNetwork network() {
        return null;
    }

    /** Record that this node has been adopted into {@code network}. */
    default void adoptNetwork(FeWireNetwork network) {
    }

    /**
     * The network's remaining allowance for this conductor; unlimited
     * without a network.
     */
    @Override
    default int deliveryAllowance() {
        FeWireNetwork net = network();
        // network() is read once, so the null check and the lookup use the same network.
        return net == null ? Integer.MAX_VALUE : net.conductorAllowance(nodeKey());
    }

    @Override
    default void bookDelivery(int fe) {
        // With no network the delivery is recorded nowhere, which matches the unlimited allowance
        // above.
        FeWireNetwork net = network();
        if (net != null) {
            net.bookConductorDelivery(nodeKey(), fe);
        }
    }
}

/*
 * Strategy the grid uses to read each node's serving tier and to mark its load as shed. The
 * default uses the FePriority ordinal of an attached FeConsumer, so CRITICAL is tier 0 and is
 * served first.
 */
package com.alsator.power;

/**
 * How the grid reads a node's serving tier and marks it as shed.
 * {@link #DEFAULT} uses the consumer's declared priority.
 */
public interface FeServePolicy {
    /** Tier index for this node; lower serves first. */
    int tierOrdinalOf(FeGridNode node);

    /** Mark whether this node's load is shed. */
    void markShed(FeGridNode node, boolean shedding);

    /** The consumer's declared tier, or {@link FePriority#DEFAULT} for other storage. */
    FeServePolicy DEFAULT = new FeServePolicy() {
            @Override
            public int tierOrdinalOf(FeGridNode node) {
                // Storage that is not an FeConsumer is served at the NORMAL tier.
                return node.attachedStorage() instanceof FeConsumer consumer
                        ? consumer.priority().ordinal()
                        : FePriority.DEFAULT.ordinal();
            }

            @Override
            public void markShed(FeGridNode node, boolean shedding) {
                // Storage that is not an FeConsumer has no shed flag, so marking it does nothing.
                if (node.attachedStorage() instanceof FeConsumer consumer) {
                    consumer.setLoadShed(shedding);
                }
            }
        };
}

package com.alsator.power;

/**
 * A block entity that consumes FE.
 */
public interface IFeConsumer {

    /** The consumer's FE handle. */
    FeConsumer feConsumer();

    /** Called when the consumer loses its FE power; does nothing by default.
     */
    default void onFePowerLost() {}
}

/*
 * Lets a component be switched into or out of a gated state.
 */
package com.alsator.power;

public interface Gateable {

    void setGated(boolean gated);

    boolean isGated();
}

// Stands in for Registrate's com.tterrag.registrate.util.nullness.NonNullBiFunction.
package com.tterrag.registrate.util.nullness;

import java.util.function.BiFunction;

@FunctionalInterface
public interface NonNullBiFunction<T, U, R> extends BiFunction<T, U, R> {
}

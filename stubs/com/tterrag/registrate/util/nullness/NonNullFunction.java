// Stands in for Registrate's com.tterrag.registrate.util.nullness.NonNullFunction.
package com.tterrag.registrate.util.nullness;

import java.util.function.Function;

@FunctionalInterface
public interface NonNullFunction<T, R> extends Function<T, R> {
}

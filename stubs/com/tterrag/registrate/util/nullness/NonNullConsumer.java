// Stands in for Registrate's com.tterrag.registrate.util.nullness.NonNullConsumer.
package com.tterrag.registrate.util.nullness;

import java.util.function.Consumer;

@FunctionalInterface
public interface NonNullConsumer<T> extends Consumer<T> {
}

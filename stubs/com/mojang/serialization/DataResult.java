// Stands in for DataFixerUpper's com.mojang.serialization.DataResult.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

public sealed interface DataResult<R> permits DataResult.Success, DataResult.Error {

    static <R> DataResult<R> success(R result) {
        return new Success<>(result, Lifecycle.stable());
    }

    static <R> DataResult<R> success(R result, Lifecycle lifecycle) {
        return new Success<>(result, lifecycle);
    }

    static <R> DataResult<R> error(Supplier<String> message) {
        return new Error<>(message, Optional.empty(), Lifecycle.experimental());
    }

    static <R> DataResult<R> error(Supplier<String> message, R partial) {
        return new Error<>(message, Optional.ofNullable(partial), Lifecycle.experimental());
    }

    static <R> DataResult<R> error(Supplier<String> message, Lifecycle lifecycle) {
        return new Error<>(message, Optional.empty(), lifecycle);
    }

    static <R> DataResult<R> error(Supplier<String> message, R partial, Lifecycle lifecycle) {
        return new Error<>(message, Optional.ofNullable(partial), lifecycle);
    }

    Optional<R> result();

    Optional<Error<R>> error();

    Lifecycle lifecycle();

    Optional<R> resultOrPartial();

    default Optional<R> resultOrPartial(Consumer<String> onError) {
        ifError(e -> onError.accept(e.message()));
        return resultOrPartial();
    }

    default boolean isSuccess() {
        return this instanceof Success;
    }

    default boolean isError() {
        return this instanceof Error;
    }

    default boolean hasResultOrPartial() {
        return resultOrPartial().isPresent();
    }

    default R getOrThrow() {
        return getOrThrow(IllegalStateException::new);
    }

    default <E extends Throwable> R getOrThrow(Function<String, E> exception) throws E {
        if (this instanceof Success<R> success) {
            return success.value();
        }
        throw exception.apply(((Error<R>) this).message());
    }

    default R getPartialOrThrow() {
        return getPartialOrThrow(IllegalStateException::new);
    }

    default <E extends Throwable> R getPartialOrThrow(Function<String, E> exception) throws E {
        Optional<R> value = resultOrPartial();
        if (value.isPresent()) {
            return value.get();
        }
        throw exception.apply(((Error<R>) this).message());
    }

    default R orElse(R other) {
        return result().orElse(other);
    }

    default R orElseGet(Supplier<? extends R> other) {
        return result().orElseGet(other);
    }

    default DataResult<R> ifSuccess(Consumer<? super R> consumer) {
        if (this instanceof Success<R> success) {
            consumer.accept(success.value());
        }
        return this;
    }

    default DataResult<R> ifError(Consumer<? super Error<R>> consumer) {
        if (this instanceof Error<R> error) {
            consumer.accept(error);
        }
        return this;
    }

    <T> DataResult<T> map(Function<? super R, ? extends T> function);

    <T> DataResult<T> flatMap(Function<? super R, ? extends DataResult<T>> function);

    DataResult<R> mapError(UnaryOperator<String> function);

    DataResult<R> setPartial(R partial);

    default DataResult<R> setPartial(Supplier<R> partial) {
        return setPartial(partial.get());
    }

    DataResult<R> setLifecycle(Lifecycle lifecycle);

    default DataResult<R> addLifecycle(Lifecycle lifecycle) {
        return setLifecycle(lifecycle().add(lifecycle));
    }

    DataResult<R> promotePartial(Consumer<String> onError);

    default <R2, S> DataResult<S> apply2(BiFunction<R, R2, S> function, DataResult<R2> second) {
        return flatMap(r -> second.map(r2 -> function.apply(r, r2)));
    }

    record Success<R>(R value, Lifecycle lifecycle) implements DataResult<R> {
        @Override
        public Optional<R> result() {
            return Optional.ofNullable(value);
        }

        @Override
        public Optional<Error<R>> error() {
            return Optional.empty();
        }

        @Override
        public Optional<R> resultOrPartial() {
            return Optional.ofNullable(value);
        }

        @Override
        public <T> DataResult<T> map(Function<? super R, ? extends T> function) {
            return new Success<>(function.apply(value), lifecycle);
        }

        @Override
        public <T> DataResult<T> flatMap(Function<? super R, ? extends DataResult<T>> function) {
            return function.apply(value).addLifecycle(lifecycle);
        }

        @Override
        public DataResult<R> mapError(UnaryOperator<String> function) {
            return this;
        }

        @Override
        public DataResult<R> setPartial(R partial) {
            return this;
        }

        @Override
        public DataResult<R> setLifecycle(Lifecycle lifecycle) {
            return new Success<>(value, lifecycle);
        }

        @Override
        public DataResult<R> promotePartial(Consumer<String> onError) {
            return this;
        }

        @Override
        public String toString() {
            return "DataResult.Success[" + value + "]";
        }
    }

    record Error<R>(Supplier<String> messageSupplier, Optional<R> partialValue, Lifecycle lifecycle) implements DataResult<R> {
        public String message() {
            return messageSupplier.get();
        }

        @Override
        public Optional<R> result() {
            return Optional.empty();
        }

        @Override
        public Optional<Error<R>> error() {
            return Optional.of(this);
        }

        @Override
        public Optional<R> resultOrPartial() {
            return partialValue;
        }

        @Override
        public <T> Error<T> map(Function<? super R, ? extends T> function) {
            return new Error<>(messageSupplier, partialValue.map(function), lifecycle);
        }

        @Override
        public <T> DataResult<T> flatMap(Function<? super R, ? extends DataResult<T>> function) {
            if (partialValue.isEmpty()) {
                return new Error<>(messageSupplier, Optional.empty(), lifecycle);
            }
            DataResult<T> second = function.apply(partialValue.get());
            if (second instanceof Error<T> other) {
                return new Error<>(() -> message() + "; " + other.message(), other.partialValue(), lifecycle.add(other.lifecycle()));
            }
            return new Error<>(messageSupplier, second.result(), lifecycle.add(second.lifecycle()));
        }

        @Override
        public Error<R> mapError(UnaryOperator<String> function) {
            return new Error<>(() -> function.apply(message()), partialValue, lifecycle);
        }

        @Override
        public Error<R> setPartial(R partial) {
            return new Error<>(messageSupplier, Optional.ofNullable(partial), lifecycle);
        }

        @Override
        public Error<R> setLifecycle(Lifecycle lifecycle) {
            return new Error<>(messageSupplier, partialValue, lifecycle);
        }

        @Override
        public DataResult<R> promotePartial(Consumer<String> onError) {
            onError.accept(message());
            return partialValue.<DataResult<R>>map(value -> new Success<>(value, lifecycle)).orElse(this);
        }

        @Override
        public String toString() {
            return "DataResult.Error['" + message() + "'" + partialValue.map(p -> ": " + p).orElse("") + "]";
        }
    }
}

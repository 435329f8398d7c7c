// Stands in for DataFixerUpper's com.mojang.serialization.Dynamic.
package com.mojang.serialization;

import java.util.Objects;

public class Dynamic<T> {
    private final DynamicOps<T> ops;
    private final T value;

    public Dynamic(DynamicOps<T> ops) {
        this(ops, ops.empty());
    }

    public Dynamic(DynamicOps<T> ops, T value) {
        this.ops = ops;
        this.value = value == null ? ops.empty() : value;
    }

    public DynamicOps<T> getOps() {
        return ops;
    }

    public T getValue() {
        return value;
    }

    public <U> Dynamic<U> convert(DynamicOps<U> outOps) {
        return new Dynamic<>(outOps, ops.convertTo(outOps, value));
    }

    public <V> V cast(DynamicOps<V> outOps) {
        return convert(outOps).getValue();
    }

    public DataResult<Dynamic<T>> get(String key) {
        return ops.get(value, key).map(v -> new Dynamic<>(ops, v));
    }

    public <A> DataResult<A> read(Decoder<A> decoder) {
        return decoder.parse(ops, value);
    }

    public DataResult<String> asString() {
        return ops.getStringValue(value);
    }

    public String asString(String defaultValue) {
        return asString().result().orElse(defaultValue);
    }

    public int asInt(int defaultValue) {
        return ops.getNumberValue(value, defaultValue).intValue();
    }

    public long asLong(long defaultValue) {
        return ops.getNumberValue(value, defaultValue).longValue();
    }

    public double asDouble(double defaultValue) {
        return ops.getNumberValue(value, defaultValue).doubleValue();
    }

    public boolean asBoolean(boolean defaultValue) {
        return ops.getBooleanValue(value).result().orElse(defaultValue);
    }

    public Dynamic<T> createString(String text) {
        return new Dynamic<>(ops, ops.createString(text));
    }

    public Dynamic<T> createInt(int number) {
        return new Dynamic<>(ops, ops.createInt(number));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Dynamic<?> other && Objects.equals(ops, other.ops) && Objects.equals(value, other.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(ops, value);
    }

    @Override
    public String toString() {
        return "Dynamic[" + value + "]";
    }
}

// Stands in for Minecraft's net.minecraft.util.StringRepresentable.
package net.minecraft.util;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

public interface StringRepresentable {
    String getSerializedName();

    static <E extends Enum<E> & StringRepresentable> EnumCodec<E> fromEnum(Supplier<E[]> values) {
        return fromEnumWithMapping(values, Function.identity());
    }

    static <E extends Enum<E> & StringRepresentable> EnumCodec<E> fromEnumWithMapping(Supplier<E[]> values, Function<String, String> keyMapper) {
        E[] constants = values.get();
        Map<String, E> byName = Arrays.stream(constants)
                .collect(Collectors.toMap(e -> keyMapper.apply(e.getSerializedName()), e -> e, (a, b) -> a));
        return new EnumCodec<>(constants, byName);
    }

    static <T extends StringRepresentable> Codec<T> fromValues(Supplier<T[]> values) {
        T[] constants = values.get();
        Map<String, T> byName = Arrays.stream(constants)
                .collect(Collectors.toMap(StringRepresentable::getSerializedName, e -> e, (a, b) -> a));
        return Codec.stringResolver(StringRepresentable::getSerializedName, byName::get);
    }

    class EnumCodec<E extends Enum<E> & StringRepresentable> implements Codec<E> {
        private final Codec<E> codec;
        private final Map<String, E> byName;

        public EnumCodec(E[] values, Map<String, E> byName) {
            this.byName = byName;
            this.codec = Codec.stringResolver(StringRepresentable::getSerializedName, byName::get);
        }

        @Override
        public <T> DataResult<Pair<E, T>> decode(DynamicOps<T> ops, T input) {
            return codec.decode(ops, input);
        }

        @Override
        public <T> DataResult<T> encode(E input, DynamicOps<T> ops, T prefix) {
            return codec.encode(input, ops, prefix);
        }

        public E byName(String name) {
            return name == null ? null : byName.get(name);
        }

        public E byName(String name, E defaultValue) {
            E value = byName(name);
            return value != null ? value : defaultValue;
        }
    }
}

// Stands in for Catnip's net.createmod.catnip.data.Couple.
package net.createmod.catnip.data;

import java.util.Iterator;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

public class Couple<T> extends Pair<T, T> implements Iterable<T> {

    protected Couple(T first, T second) {
        super(first, second);
    }

    public static <T> Couple<T> create(T first, T second) {
        return new Couple<>(first, second);
    }

    public static <T> Couple<T> create(Supplier<T> factory) {
        return new Couple<>(factory.get(), factory.get());
    }

    public T get(boolean first) {
        return first ? getFirst() : getSecond();
    }

    public void set(boolean first, T value) {
        if (first) {
            setFirst(value);
        } else {
            setSecond(value);
        }
    }

    @Override
    public Couple<T> copy() {
        return create(first, second);
    }

    public <S> Couple<S> map(Function<T, S> function) {
        return create(function.apply(first), function.apply(second));
    }

    public void replace(Function<T, T> function) {
        first = function.apply(first);
        second = function.apply(second);
    }

    public boolean both(Predicate<T> test) {
        return test.test(first) && test.test(second);
    }

    public boolean either(Predicate<T> test) {
        return test.test(first) || test.test(second);
    }

    public void forEachWithContext(BiConsumer<T, Boolean> consumer) {
        consumer.accept(first, true);
        consumer.accept(second, false);
    }

    @Override
    public void forEach(Consumer<? super T> consumer) {
        consumer.accept(first);
        consumer.accept(second);
    }

    @Override
    public Couple<T> swap() {
        return create(second, first);
    }

    @Override
    public Iterator<T> iterator() {
        return java.util.Arrays.asList(first, second).iterator();
    }

    public List<T> asList() {
        return java.util.Arrays.asList(first, second);
    }
}

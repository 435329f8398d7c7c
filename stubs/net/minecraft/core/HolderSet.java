// Stands in for Minecraft's net.minecraft.core.HolderSet.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.tags.TagKey;

public interface HolderSet<T> extends Iterable<Holder<T>> {
    Stream<Holder<T>> stream();

    int size();

    Holder<T> get(int index);

    boolean contains(Holder<T> holder);

    default Optional<TagKey<T>> unwrapKey() {
        return Optional.empty();
    }

    @SafeVarargs
    static <T> HolderSet<T> direct(Holder<T>... holders) {
        return new ListBacked<>(List.of(holders));
    }

    static <T> HolderSet<T> direct(List<? extends Holder<T>> holders) {
        return new ListBacked<>(new ArrayList<>(holders));
    }

    static <T> HolderSet<T> empty() {
        return new ListBacked<>(List.of());
    }

    class ListBacked<T> implements HolderSet<T> {
        protected List<Holder<T>> contents;

        ListBacked(List<Holder<T>> contents) {
            this.contents = contents;
        }

        @Override
        public Stream<Holder<T>> stream() {
            return contents.stream();
        }

        @Override
        public int size() {
            return contents.size();
        }

        @Override
        public Holder<T> get(int index) {
            return contents.get(index);
        }

        @Override
        public boolean contains(Holder<T> holder) {
            for (Holder<T> h : contents) {
                if (h.equals(holder) || h.value() == holder.value()) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public Iterator<Holder<T>> iterator() {
            return contents.iterator();
        }
    }

    class Named<T> extends ListBacked<T> {
        private final TagKey<T> key;

        public Named(TagKey<T> key, List<Holder<T>> contents) {
            super(new ArrayList<>(contents));
            this.key = key;
        }

        public TagKey<T> key() {
            return key;
        }

        public void bind(List<Holder<T>> contents) {
            this.contents = new ArrayList<>(contents);
        }

        @Override
        public Optional<TagKey<T>> unwrapKey() {
            return Optional.of(key);
        }
    }
}

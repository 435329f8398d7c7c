// Stands in for Minecraft's net.minecraft.util.random.WeightedEntry.
package net.minecraft.util.random;

public interface WeightedEntry {
    Weight getWeight();

    static <T> Wrapper<T> wrap(T data, int weight) {
        return new Wrapper<>(data, Weight.of(weight));
    }

    class IntrusiveBase implements WeightedEntry {
        private final Weight weight;

        public IntrusiveBase(int weight) {
            this.weight = Weight.of(weight);
        }

        public IntrusiveBase(Weight weight) {
            this.weight = weight;
        }

        @Override
        public Weight getWeight() {
            return weight;
        }
    }

    record Wrapper<T>(T data, Weight weight) implements WeightedEntry {
        public T getData() {
            return data;
        }

        @Override
        public Weight getWeight() {
            return weight;
        }
    }
}

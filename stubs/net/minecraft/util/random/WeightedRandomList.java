// Stands in for Minecraft's net.minecraft.util.random.WeightedRandomList.
package net.minecraft.util.random;

import java.util.List;
import java.util.Optional;
import net.minecraft.util.RandomSource;

public class WeightedRandomList<E extends WeightedEntry> {
    private final List<E> items;
    private final int totalWeight;

    WeightedRandomList(List<? extends E> items) {
        this.items = List.copyOf(items);
        int total = 0;
        for (E item : this.items) {
            total += item.getWeight().asInt();
        }
        this.totalWeight = total;
    }

    public static <E extends WeightedEntry> WeightedRandomList<E> create() {
        return new WeightedRandomList<>(List.of());
    }

    @SafeVarargs
    public static <E extends WeightedEntry> WeightedRandomList<E> create(E... items) {
        return new WeightedRandomList<>(List.of(items));
    }

    public static <E extends WeightedEntry> WeightedRandomList<E> create(List<E> items) {
        return new WeightedRandomList<>(items);
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public Optional<E> getRandom(RandomSource random) {
        if (totalWeight <= 0) {
            return Optional.empty();
        }
        int target = random.nextInt(totalWeight);
        for (E item : items) {
            target -= item.getWeight().asInt();
            if (target < 0) {
                return Optional.of(item);
            }
        }
        return Optional.empty();
    }

    public List<E> unwrap() {
        return items;
    }
}

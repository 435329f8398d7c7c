// Stands in for Minecraft's net.minecraft.stats.Stat.
package net.minecraft.stats;

public class Stat<T> {
    private final StatType<T> type;
    private final T value;

    protected Stat(StatType<T> type, T value) {
        this.type = type;
        this.value = value;
    }

    public StatType<T> getType() {
        return type;
    }

    public T getValue() {
        return value;
    }

    public String getName() {
        return type.getName() + ":" + value;
    }

    @Override
    public String toString() {
        return getName();
    }
}

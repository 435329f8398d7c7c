// Stands in for Minecraft's net.minecraft.util.random.Weight.
package net.minecraft.util.random;

public class Weight {
    private final int value;

    private Weight(int value) {
        this.value = value;
    }

    public static Weight of(int value) {
        return new Weight(value);
    }

    public int asInt() {
        return value;
    }

    @Override
    public String toString() {
        return Integer.toString(value);
    }
}

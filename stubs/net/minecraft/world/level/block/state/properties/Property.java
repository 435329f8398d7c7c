// Stands in for Minecraft's net.minecraft.world.level.block.state.properties.Property.
package net.minecraft.world.level.block.state.properties;

import java.util.Collection;
import java.util.Optional;

public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final Class<T> clazz;

    protected Property(String name, Class<T> clazz) {
        this.name = name;
        this.clazz = clazz;
    }

    public String getName() {
        return name;
    }

    public Class<T> getValueClass() {
        return clazz;
    }

    public abstract Collection<T> getPossibleValues();

    public abstract String getName(T value);

    public abstract Optional<T> getValue(String name);

    @SuppressWarnings("unchecked")
    public String getNameUnchecked(Comparable<?> value) {
        return getName((T) value);
    }

    @Override
    public String toString() {
        return "Property{name=" + name + ", clazz=" + clazz + ", values=" + getPossibleValues() + "}";
    }
}

// Stands in for Minecraft's net.minecraft.world.level.block.state.StateDefinition.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.world.level.block.state.properties.Property;

public class StateDefinition<O, S extends StateHolder<O, S>> {
    private final O owner;
    private final Map<String, Property<?>> propertiesByName;
    private final Factory<O, S> factory;
    private final Map<Map<Property<?>, Comparable<?>>, S> states = new HashMap<>();
    private List<S> possibleStates;

    protected StateDefinition(O owner, Map<String, Property<?>> properties, Factory<O, S> factory) {
        this.owner = owner;
        this.propertiesByName = properties;
        this.factory = factory;
    }

    public Collection<Property<?>> getProperties() {
        return Collections.unmodifiableCollection(propertiesByName.values());
    }

    public Property<?> getProperty(String name) {
        return propertiesByName.get(name);
    }

    public S any() {
        Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>();
        for (Property<?> property : propertiesByName.values()) {
            values.put(property, property.getPossibleValues().iterator().next());
        }
        return intern(values);
    }

    public List<S> getPossibleStates() {
        if (possibleStates == null) {
            List<Map<Property<?>, Comparable<?>>> combos = new ArrayList<>();
            combos.add(new LinkedHashMap<>());
            for (Property<?> property : propertiesByName.values()) {
                List<Map<Property<?>, Comparable<?>>> next = new ArrayList<>();
                for (Map<Property<?>, Comparable<?>> combo : combos) {
                    for (Comparable<?> value : property.getPossibleValues()) {
                        Map<Property<?>, Comparable<?>> copy = new LinkedHashMap<>(combo);
                        copy.put(property, value);
                        next.add(copy);
                    }
                }
                combos = next;
            }
            List<S> list = new ArrayList<>();
            for (Map<Property<?>, Comparable<?>> combo : combos) {
                list.add(intern(combo));
            }
            possibleStates = List.copyOf(list);
        }
        return possibleStates;
    }

    S with(Map<Property<?>, Comparable<?>> from, Property<?> property, Comparable<?> value) {
        Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>(from);
        values.put(property, value);
        return intern(values);
    }

    private S intern(Map<Property<?>, Comparable<?>> values) {
        S state = states.get(values);
        if (state == null) {
            Map<Property<?>, Comparable<?>> frozen = Collections.unmodifiableMap(new LinkedHashMap<>(values));
            state = factory.create(owner, frozen);
            state.definition = this;
            states.put(frozen, state);
        }
        return state;
    }

    @Override
    public String toString() {
        return "StateDefinition{owner=" + owner + ", properties=" + propertiesByName.keySet() + "}";
    }

    public interface Factory<O, S> {
        S create(O owner, Map<Property<?>, Comparable<?>> values);
    }

    public static class Builder<O, S extends StateHolder<O, S>> {
        private final O owner;
        private final Map<String, Property<?>> properties = new LinkedHashMap<>();

        public Builder(O owner) {
            this.owner = owner;
        }

        public Builder<O, S> add(Property<?>... props) {
            for (Property<?> property : props) {
                properties.put(property.getName(), property);
            }
            return this;
        }

        public StateDefinition<O, S> create(Factory<O, S> factory) {
            return new StateDefinition<>(owner, Collections.unmodifiableMap(new LinkedHashMap<>(properties)), factory);
        }
    }
}

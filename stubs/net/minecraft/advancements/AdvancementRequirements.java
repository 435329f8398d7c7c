// Stands in for Minecraft's net.minecraft.advancements.AdvancementRequirements.
package net.minecraft.advancements;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

public record AdvancementRequirements(List<List<String>> requirements) {
    public static final AdvancementRequirements EMPTY = new AdvancementRequirements(List.of());

    public static AdvancementRequirements allOf(Collection<String> criteria) {
        List<List<String>> groups = new ArrayList<>();
        for (String criterion : criteria) {
            groups.add(List.of(criterion));
        }
        return new AdvancementRequirements(List.copyOf(groups));
    }

    public static AdvancementRequirements anyOf(Collection<String> criteria) {
        return new AdvancementRequirements(List.of(List.copyOf(criteria)));
    }

    public int size() {
        return requirements.size();
    }

    public boolean test(Predicate<String> predicate) {
        if (requirements.isEmpty()) {
            return false;
        }
        for (List<String> group : requirements) {
            if (group.stream().noneMatch(predicate)) {
                return false;
            }
        }
        return true;
    }

    public int count(Predicate<String> predicate) {
        int count = 0;
        for (List<String> group : requirements) {
            if (group.stream().anyMatch(predicate)) {
                count++;
            }
        }
        return count;
    }

    public boolean isEmpty() {
        return requirements.isEmpty();
    }

    public Set<String> names() {
        Set<String> names = new LinkedHashSet<>();
        for (List<String> group : requirements) {
            names.addAll(group);
        }
        return names;
    }
}

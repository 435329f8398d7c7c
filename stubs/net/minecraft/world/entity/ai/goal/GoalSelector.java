// Stands in for Minecraft's net.minecraft.world.entity.ai.goal.GoalSelector.
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

public class GoalSelector {
    private final Set<WrappedGoal> availableGoals = new LinkedHashSet<>();

    public void addGoal(int priority, Goal goal) {
        availableGoals.add(new WrappedGoal(priority, goal));
    }

    public void removeAllGoals(Predicate<Goal> filter) {
        availableGoals.removeIf(wrapped -> {
            if (filter.test(wrapped.getGoal())) {
                wrapped.stop();
                return true;
            }
            return false;
        });
    }

    public void removeGoal(Goal goal) {
        removeAllGoals(g -> g == goal);
    }

    public void tick() {
        List<WrappedGoal> sorted = new ArrayList<>(availableGoals);
        sorted.sort(Comparator.comparingInt(WrappedGoal::getPriority));
        for (WrappedGoal wrapped : sorted) {
            if (wrapped.isRunning()) {
                if (!wrapped.canContinueToUse()) {
                    wrapped.stop();
                } else {
                    wrapped.tick();
                }
            } else if (wrapped.canUse()) {
                wrapped.start();
            }
        }
    }

    public Set<WrappedGoal> getAvailableGoals() {
        return availableGoals;
    }
}

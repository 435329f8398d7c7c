// Stands in for Minecraft's net.minecraft.advancements.AdvancementProgress.
package net.minecraft.advancements;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AdvancementProgress implements Comparable<AdvancementProgress> {
    private final Map<String, CriterionProgress> criteria = new LinkedHashMap<>();
    private AdvancementRequirements requirements = AdvancementRequirements.EMPTY;

    public AdvancementProgress() {
    }

    public void update(AdvancementRequirements requirements) {
        this.requirements = requirements;
        criteria.keySet().retainAll(requirements.names());
        for (String name : requirements.names()) {
            criteria.putIfAbsent(name, new CriterionProgress());
        }
    }

    public boolean isDone() {
        return requirements.test(this::isCriterionDone);
    }

    public boolean hasProgress() {
        for (CriterionProgress progress : criteria.values()) {
            if (progress.isDone()) {
                return true;
            }
        }
        return false;
    }

    public boolean grantProgress(String criterion) {
        CriterionProgress progress = criteria.get(criterion);
        if (progress != null && !progress.isDone()) {
            progress.grant();
            return true;
        }
        return false;
    }

    public boolean revokeProgress(String criterion) {
        CriterionProgress progress = criteria.get(criterion);
        if (progress != null && progress.isDone()) {
            progress.revoke();
            return true;
        }
        return false;
    }

    private boolean isCriterionDone(String criterion) {
        CriterionProgress progress = criteria.get(criterion);
        return progress != null && progress.isDone();
    }

    public CriterionProgress getCriterion(String criterion) {
        return criteria.get(criterion);
    }

    public float getPercent() {
        if (requirements.isEmpty()) {
            return 0.0F;
        }
        return (float) requirements.count(this::isCriterionDone) / (float) requirements.size();
    }

    public Iterable<String> getRemainingCriteria() {
        List<String> remaining = new ArrayList<>();
        for (Map.Entry<String, CriterionProgress> entry : criteria.entrySet()) {
            if (!entry.getValue().isDone()) {
                remaining.add(entry.getKey());
            }
        }
        return remaining;
    }

    public Iterable<String> getCompletedCriteria() {
        List<String> completed = new ArrayList<>();
        for (Map.Entry<String, CriterionProgress> entry : criteria.entrySet()) {
            if (entry.getValue().isDone()) {
                completed.add(entry.getKey());
            }
        }
        return completed;
    }

    @Override
    public int compareTo(AdvancementProgress other) {
        return Float.compare(getPercent(), other.getPercent());
    }
}

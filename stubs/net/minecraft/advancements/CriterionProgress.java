// Stands in for Minecraft's net.minecraft.advancements.CriterionProgress.
package net.minecraft.advancements;

import java.time.Instant;

public class CriterionProgress {
    private Instant obtained;

    public CriterionProgress() {
    }

    public CriterionProgress(Instant obtained) {
        this.obtained = obtained;
    }

    public boolean isDone() {
        return obtained != null;
    }

    public void grant() {
        obtained = Instant.now();
    }

    public void revoke() {
        obtained = null;
    }

    public Instant getObtained() {
        return obtained;
    }
}

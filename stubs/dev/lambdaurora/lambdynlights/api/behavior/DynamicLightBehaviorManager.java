// Stands in for LambDynamicLights' dev.lambdaurora.lambdynlights.api.behavior.DynamicLightBehaviorManager.
package dev.lambdaurora.lambdynlights.api.behavior;

public interface DynamicLightBehaviorManager {

    void add(DynamicLightBehavior behavior);

    boolean remove(DynamicLightBehavior behavior);
}

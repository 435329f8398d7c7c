/*
 * Carries one interval's measurements into EfficiencyGrader and derives the two utilization ratios
 * it needs. Capacity controls everything: at zero or below, hasNetwork is false and the grader
 * returns noNetwork. Both ratio methods also return 0 in that case instead of dividing. Each known
 * flag tells the grader whether the matching value takes part in the equilibrium.
 */
package com.alsator.efficiency;

/**
 * Raw facts about a stress-unit network for one evaluation interval. Utilization feeds the load
 * dimension and peak utilization the reserve dimension; the overstress facts feed uptime, resilience
 * and the overstress penalty.
 *
 * @param capacitySU               effective stress capacity
 * @param stressSU                 observed stress-unit load
 * @param peakStressSU             the largest stress observed recently
 * @param stressCv                 recent-window stress-demand coefficient of variation (flat load near 0)
 * @param stressCvKnown            true when the stress coefficient of variation is known
 * @param rpmCv                    recent-window RPM coefficient of variation
 * @param rpmKnown                 true when the RPM coefficient of variation is known
 * @param overstressed             whether the network is currently overstressed
 * @param longestOverstressRunSeconds longest overstressed run in seconds
 * @param resilienceKnown          true when the overstress run length is known
 * @param overstressRate           prior overstress occurrence rate, used to seed uptime
 * @param overstressRateKnown      true when the overstress rate is known
 * @param computedAtTick           the tick at which this was assembled
 */
public record EfficiencyInputs(
    float capacitySU,
    float stressSU,
    float peakStressSU,
    float stressCv,
    boolean stressCvKnown,
    float rpmCv,
    boolean rpmKnown,
    boolean overstressed,
    float longestOverstressRunSeconds,
    boolean resilienceKnown,
    float overstressRate,
    boolean overstressRateKnown,
    long computedAtTick) {

    /**
     * Utilization over the interval: u = stressSU / capacitySU, or 0 without capacity.
     */
    public float utilization() {
        if (capacitySU <= 0f) {
            return 0f;
        }
        // The ratio is not clamped, so it exceeds 1 when load is above capacity; the load kernel
        // and overstress severity both handle values above 1.
        return stressSU / capacitySU;
    }

    /**
     * {@code u* = max(u, peakStressSU / capacity)}, or 0 without capacity.
     */
    public float peakUtilization() {
        if (capacitySU <= 0f) {
            return 0f;
        }
        // The peak is never below the current utilization. Example: capacity 256, stress 128 and
        // peak 200 give u = 0.5 and u* = 0.78125.
        return Math.max(utilization(), peakStressSU / capacitySU);
    }

    /**
     * A network exists when it has positive capacity.
     */
    public boolean hasNetwork() {
        // Matches the guard in both ratio methods, so once this passes, the grader's ratios always
        // come from a real division.
        return capacitySU > 0f;
    }
}

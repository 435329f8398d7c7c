/*
 * Lists the readings an annunciator rule can take from one grid solve instead of from a physical
 * metric. Each constant carries a saved name, a display name and the unit it reports in, and its
 * own read override pulls or derives its number from a FeGridSolver.Result. byName turns a saved
 * name back into a constant, and next steps through the constants in declaration order, wrapping
 * from the last to the first.
 */
package com.alsator.alarm.annunciator;

import com.alsator.data.MetricType;
import com.alsator.power.FeGridSolver;

/**
 * A live fact about the energy grid an annunciator can watch instead of a
 * physical metric.
 */
public enum GridFact {
    BANK_CHARGE("bank_charge", "Bank Charge", MetricType.FILL_LEVEL) {
        @Override public float read(FeGridSolver.Result result) {
            // Charge is the reserve as a clamped percentage of the reserve capacity. For example,
            // 500 of 2000 gives 25, and a capacity of zero gives 0.
            return percent(result.reserve(), result.reserveCapacity());
        }
    },
    BANK_STORED("bank_stored", "Bank Stored", MetricType.ENERGY_FE) {
        @Override public float read(FeGridSolver.Result result) {
            return result.reserve();
        }
    },
    BANK_CAPACITY("bank_capacity", "Bank Capacity", MetricType.ENERGY_FE) {
        @Override public float read(FeGridSolver.Result result) {
            return result.reserveCapacity();
        }
    },
    BANK_FLOW("bank_flow", "Bank Flow", MetricType.ENERGY_FE_PER_TICK) {
        @Override public float read(FeGridSolver.Result result) {
            return result.reserveNet();
        }
    },
    ENDURANCE("endurance", "Endurance", MetricType.ENDURANCE_TICKS) {
        @Override public float read(FeGridSolver.Result result) {
            int ticks = result.enduranceTicks();
            // Integer.MAX_VALUE (grid not draining) is reported as the largest float so it never
            // reads as low. Any other tick count is divided by 20 to give seconds, so 1200 ticks
            // reads as 60.
            return ticks == Integer.MAX_VALUE ? Float.MAX_VALUE : ticks / 20f;
        }
    },
    DEMAND("demand", "Demand", MetricType.ENERGY_FE_PER_TICK) {
        @Override public float read(FeGridSolver.Result result) {
            return result.demand();
        }
    },
    DELIVERED("delivered", "Delivered", MetricType.ENERGY_FE_PER_TICK) {
        @Override public float read(FeGridSolver.Result result) {
            return result.delivered();
        }
    },
    SHORTFALL("shortfall", "Shortfall", MetricType.ENERGY_FE_PER_TICK) {
        @Override public float read(FeGridSolver.Result result) {
            return result.shortfall();
        }
    },
    SATISFACTION("satisfaction", "Satisfaction", MetricType.FILL_LEVEL) {
        @Override public float read(FeGridSolver.Result result) {
            // No demand counts as fully satisfied (100). Otherwise the value is delivered over
            // demand as a percentage, so 30 delivered against 40 demanded reads 75.
            return result.demand() <= 0 ? 100f : percent(result.delivered(), result.demand());
        }
    },
    SHED("shed", "Load Shed", MetricType.ENERGY_FE_PER_TICK) {
        @Override public float read(FeGridSolver.Result result) {
            return result.shed();
        }
    },
    GENERATED("generated", "Generated", MetricType.ENERGY_FE_PER_TICK) {
        @Override public float read(FeGridSolver.Result result) {
            return result.generated();
        }
    },
    WIRE_CHARGE("wire_charge", "Wire Buffer", MetricType.FILL_LEVEL) {
        @Override public float read(FeGridSolver.Result result) {
            // Fill of the wire buffer, which is the solve's stored and capacity values rather than
            // the reserve bank's.
            return percent(result.stored(), result.capacity());
        }
    };

    private final String serializedName;
    private final String displayName;
    private final MetricType metricType;

    GridFact(String serializedName, String displayName, MetricType metricType) {
        this.serializedName = serializedName;
        this.displayName = displayName;
        this.metricType = metricType;
    }

    /** Pulls this fact's value out of one solve. */
    public abstract float read(FeGridSolver.Result result);

    public String getSerializedName() {
        return serializedName;
    }

    public String displayName() {
        return displayName;
    }

    /** The unit this fact reports in. */
    public MetricType metricType() {
        return metricType;
    }

    /**
     * A whole of zero or less yields 0, so nothing ever divides by zero. Float math avoids int
     * overflow, and the result is clamped to 0..100, so 3000 of 2000 gives 100 and a negative part
     * gives 0.
     */
    private static float percent(int part, int whole) {
        if (whole <= 0) return 0f;
        return Math.max(0f, Math.min(100f, part * 100f / whole));
    }

    public GridFact next() {
        GridFact[] values = values();
        // Wraps from the last constant back to the first.
        return values[(ordinal() + 1) % values.length];
    }

    /**
     * Matches the saved name or the constant name, ignoring case. An unknown or null name falls
     * back to BANK_CHARGE, so this method never returns null.
     */
    public static GridFact byName(String name) {
        for (GridFact fact : values()) {
            if (fact.serializedName.equalsIgnoreCase(name) || fact.name().equalsIgnoreCase(name)) {
                return fact;
            }
        }
        return BANK_CHARGE;
    }
}

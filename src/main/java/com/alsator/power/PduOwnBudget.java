/*
 * Computes the compound's per-tick FE/t gates from one Inputs snapshot. rideThrough turns stored
 * energy above the floor into a per-tick rate, and of combines it with supply, standing draw and
 * the two ride allowances, capping each gate at the wire ceiling. Surplus mode swaps run and
 * critical for ceiling-based figures and judges throughput against total demand instead of supply.
 */
package com.alsator.power;

/**
 * The compound's budgets, settled in one place.
 *
 * <p>The buffer funds a {@code horizon}-tick ride-through (its energy above the
 * floor, spread over the horizon), and the budgets below are what is then
 * available to serve, all capped by the compound's wire ceiling:
 *
 * <ul>
 *   <li><b>{@link Budgets#run}</b> — supply net of the standing draw, plus the
 *   ride-through and the reserve ride; in surplus, the ceiling net of the
 *   standing draw.</li>
 *   <li><b>{@link Budgets#admit}</b> — the planned supply net of the standing
 *   draw.</li>
 *   <li><b>{@link Budgets#critical}</b> — full supply, full ride-through and the
 *   full ride; in surplus, the whole ceiling.</li>
 *   <li><b>{@link Budgets#restoreSupply}</b> — the planned supply net of the
 *   standing draw, not capped by the ceiling.</li>
 *   <li><b>{@link Budgets#throughputLimited}</b> — whether the wire ceiling,
 *   rather than supply, is what bounds the compound.</li>
 * </ul>
 */
public final class PduOwnBudget {

    private PduOwnBudget() {}

    /**
     * @param gen            normal supply, FE/t
     * @param planGen        planned supply, FE/t; net of the standing draw it is
     *                       the admit budget
     * @param standing       steady demand of the devices that are running
     * @param ceiling        the compound's wire ceiling (FE/t)
     * @param energy         stored energy, FE
     * @param floorEnergy    the store's hard floor, FE (ride-through never digs below it)
     * @param horizon        ride-through horizon, ticks (at least 1)
     * @param surplus        surplus mode: run is the ceiling net of the standing
     *                       draw, critical the whole ceiling
     * @param fullRide       ride added to the critical budget, FE/t
     * @param reserveRide    ride added to the run budget, FE/t
     * @param totalDemand    total demand, compared with the ceiling in surplus
     */
    public record Inputs(int gen, int planGen, int standing, int ceiling, int energy, int floorEnergy,
                         int horizon, boolean surplus, int fullRide, int reserveRide, int totalDemand) {
        public Inputs {
            // A horizon below one becomes one, which keeps rideThrough from dividing by zero and
            // offers the whole reserve in a single tick.
            if (horizon < 1) horizon = 1;
        }
    }

    /** How many FE/t the reserve above the floor can pay across the ride-through horizon. */
    public static int rideThrough(Inputs s) {
        // Worked example: 1000 FE stored, floor 200 and horizon 40 give 800 / 40 = 20 FE/t; energy
        // at or below the floor gives 0.
        return Math.max(0, s.energy() - s.floorEnergy()) / s.horizon();
    }

    /** The resolved gates, FE/t. */
    public record Budgets(int run, int admit, int critical, long restoreSupply, boolean throughputLimited) {}

    public static Budgets of(Inputs s) {
        int winding = rideThrough(s);
        // Negative ceiling and standing draw are clamped to zero, so every capped gate is at least
        // zero.
        int ceiling = Math.max(0, s.ceiling());
        int standing = Math.max(0, s.standing());
        // supply net of the standing draw, plus the ride-through and the reserve ride
        int run = s.surplus() ? Math.max(0, ceiling - standing)
                : Math.min(ceiling, FeRates.plus(Math.max(0, s.gen() - standing),
                        FeRates.plus(winding, Math.max(0, s.reserveRide()))));
        // the plan: planned supply net of the standing draw
        long margin = Math.max(0, s.planGen() - standing);
        // Worked example: planGen 120 and standing 30 give a margin of 90; with a ceiling of 60
        // admit is 60, while restoreSupply keeps the uncapped 90.
        int admit = (int) Math.min(ceiling, margin);
        int critical = s.surplus() ? ceiling
                : Math.min(ceiling, FeRates.plus(Math.max(0, s.gen()), FeRates.plus(winding, Math.max(0, s.fullRide()))));

        // the wire ceiling, not supply, bounds the compound
        boolean throughputLimited = s.surplus() ? s.totalDemand() > ceiling
                : ceiling < (long) Math.max(0, s.gen()) + winding + Math.max(0, s.reserveRide());
        return new Budgets(run, admit, critical, margin, throughputLimited);
    }
}

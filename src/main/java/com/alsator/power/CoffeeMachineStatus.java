/*
 * Turns a coffee machine block entity's state into one status report, or none, by testing its
 * conditions in a fixed priority. The order is a running brew, frothing, the silent cases, a
 * finished drink, a refusal reason, a missing cup, a part-filled cup, and then steamed milk or
 * ready. Running reports carry a total, a remaining count and the drink expected when the cycle
 * ends, which doneText() works out.
 */
package com.alsator.power;

import com.alsator.blockentity.CoffeeMachineBE;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * The Home page's view of the coffee machine.
 */
public final class CoffeeMachineStatus {

    /** Fill level at which a cup counts as full. */
    private static final float BRIMMED = 0.999f;

    private CoffeeMachineStatus() {
    }

    /**
     * What the machine should say at this moment.
     *
     * @return a report; or {@code null} to say nothing, when the machine is off, when its shed is
     *         managed, or when it is rated to draw power but none is measured
     */
    @Nullable
    public static ApplianceStatus of(CoffeeMachineBE be) {
        if (!be.isOn()) return null;

        // A running brew comes first.
        if (be.isBrewing()) {
            // Elapsed time is clamped into 0..44, so the remaining count stays within the 44-step
            // total. An elapsed value of 50 reports 0 remaining.
            int done = (int) Math.min(44L, Math.max(0L, be.brewElapsed()));
            return ApplianceStatus.running(
                    be.isPouring()
                            ? Component.translatable("status.create_stats.home.pouring")
                            : Component.translatable("status.create_stats.home.brewing"),
                    44, 44 - done, doneText(be));
        }

        // Then frothing.
        if (be.isFrothing()) {
            // Progress is taken as a fraction of a 30-step cycle, so a progress of 0.4 gives
            // round(0.6 * 30) = 18 remaining.
            int remaining = Math.round((1 - be.frothProgress(0f)) * 30);
            return ApplianceStatus.running(Component.translatable("status.create_stats.home.frothing"),
                    30, remaining, doneText(be));
        }

        // Nothing to say when the shed is managed, or when a rated draw is not being measured.
        int rated = be.ratedDrawFePerTick();
        // Because && binds tighter than ||, this means a managed shed, or a positive rating with
        // no measured draw. A machine rated at zero is never silenced by the second test, and
        // brewing and frothing still report because they are checked first.
        if (be.isManagedShed() || rated > 0 && be.measuredDrawFePerTick() <= 0) return null;

        // A finished drink in the mug.
        if (be.hasMug() && be.isFull()) {
            boolean milked = be.hasMilk();
            return ApplianceStatus.idle(milked
                    ? Component.translatable("status.create_stats.home.latte_ready")
                    : Component.translatable("status.create_stats.home.coffee_ready"));
        }

        // Why the machine would refuse to brew.
        CoffeeMachineBE.Refusal why = be.checkReady();
        if (why == CoffeeMachineBE.Refusal.UNLOCKED)
            return ApplianceStatus.idle(Component.translatable("status.create_stats.home.portafilter"));
        if (why == CoffeeMachineBE.Refusal.NO_BEANS)
            return ApplianceStatus.idle(Component.translatable("status.create_stats.home.no_beans"));
        if (why == CoffeeMachineBE.Refusal.NO_POWER)
            return ApplianceStatus.idle(Component.translatable("status.create_stats.home.charging"));

        if (!be.hasMug()) return ApplianceStatus.idle(Component.translatable("status.create_stats.home.no_cup"));

        // A partly filled cup, as a percentage.
        float part = be.displayFill(0f);
        // This is reached only with a mug present. A fill of 0.374 shows as 37 percent.
        if (part > 0f)
            return ApplianceStatus.idle(Component.translatable(
                    "status.create_stats.home.cup_part", Math.round(part * 100)));
        if (be.hasMilk()) return ApplianceStatus.idle(Component.translatable("status.create_stats.home.steamed_milk"));
        return ApplianceStatus.idle(Component.translatable("status.create_stats.home.ready"));
    }

    /**
     * The drink that will be ready when the current cycle ends, if any.
     */
    @Nullable
    private static Component doneText(CoffeeMachineBE be) {
        if (!be.hasMug()) return null;
        // Milk being frothed counts as milk here, so its cycle names a latte.
        boolean milked = be.hasMilk() || be.isFrothing();

        // A brew into a cup that is not yet full names the drink only when displayFill(44.0F)
        // reaches BRIMMED.
        if (be.isBrewing() && !be.isFull() && be.displayFill(44.0F) >= BRIMMED)
            return milked
                    ? Component.translatable("status.create_stats.home.latte_ready")
                    : Component.translatable("status.create_stats.home.coffee_ready");

        // Frothing milk into a full cup of coffee yields a latte.
        if (be.isFrothing() && !be.hasMilk() && be.isFull())
            return Component.translatable("status.create_stats.home.latte_ready");

        // Without a mug, or in any other case, the running report names no drink.
        return null;
    }
}

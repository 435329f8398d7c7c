/*
 * Returns how much of the budget, capped by bank energy, exceeds the spend cap left after the
 * per-tank budget, floored at 0.
 */
package com.alsator.power;

public final class PduBankDraw {

    private PduBankDraw() {
    }

    public static int shortfall(int budgetFE, int bankEnergyFE, int spendCapFE, int perTankBudgetFE) {
        return Math.max(0, Math.min(Math.max(0, budgetFE), Math.max(0, bankEnergyFE))
                - Math.max(0, spendCapFE - Math.max(0, perTankBudgetFE)));
    }
}

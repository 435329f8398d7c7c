// Stands in for Create's com.simibubi.create.content.fluids.tank.BoilerData.
package com.simibubi.create.content.fluids.tank;

import net.createmod.catnip.animation.LerpedFloat;

public class BoilerData {

    public int activeHeat;
    public float waterSupply;
    public int attachedEngines;
    public int attachedWhistles;
    public boolean passiveHeat;
    public LerpedFloat gauge = LerpedFloat.linear();

    public boolean isActive() {
        return attachedEngines > 0 || attachedWhistles > 0;
    }

    public int getTheoreticalHeatLevel() {
        return activeHeat;
    }

    public int getMaxHeatLevelForBoilerSize(int boilerSize) {
        return Math.min(18, boilerSize / 4);
    }

    public int getMaxHeatLevelForWaterSupply() {
        return (int) Math.min(18, waterSupply);
    }
}

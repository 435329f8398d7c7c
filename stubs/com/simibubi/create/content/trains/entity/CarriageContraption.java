// Stands in for Create's com.simibubi.create.content.trains.entity.CarriageContraption.
package com.simibubi.create.content.trains.entity;

import com.simibubi.create.content.contraptions.Contraption;
import net.minecraft.core.Direction;

public class CarriageContraption extends Contraption {

    private Direction assemblyDirection;

    public CarriageContraption(Direction assemblyDirection) {
        this.assemblyDirection = assemblyDirection;
    }

    public Direction getAssemblyDirection() {
        return assemblyDirection;
    }
}

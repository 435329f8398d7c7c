// Stands in for Create's com.simibubi.create.content.trains.entity.CarriageContraptionEntity.
package com.simibubi.create.content.trains.entity;

import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import java.util.UUID;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class CarriageContraptionEntity extends AbstractContraptionEntity {

    public UUID trainId;
    public int carriageIndex;
    private Carriage carriage;

    public CarriageContraptionEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    public Carriage getCarriage() {
        return carriage;
    }

    public void setCarriage(Carriage carriage) {
        this.carriage = carriage;
        this.trainId = carriage == null || carriage.train == null ? null : carriage.train.id;
    }
}

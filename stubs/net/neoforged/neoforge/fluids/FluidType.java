// Stands in for NeoForge's net.neoforged.neoforge.fluids.FluidType.
package net.neoforged.neoforge.fluids;

import net.minecraft.network.chat.Component;

public class FluidType {
    private final String descriptionId;
    private final int lightLevel;
    private final int density;
    private final int temperature;
    private final int viscosity;

    public FluidType(Properties properties) {
        this.descriptionId = properties.descriptionId;
        this.lightLevel = properties.lightLevel;
        this.density = properties.density;
        this.temperature = properties.temperature;
        this.viscosity = properties.viscosity;
    }

    public Component getDescription() {
        return Component.translatable(getDescriptionId());
    }

    public Component getDescription(FluidStack stack) {
        return getDescription();
    }

    public String getDescriptionId() {
        return descriptionId;
    }

    public int getLightLevel() {
        return lightLevel;
    }

    public int getDensity() {
        return density;
    }

    public int getTemperature() {
        return temperature;
    }

    public int getViscosity() {
        return viscosity;
    }

    @Override
    public String toString() {
        return "FluidType[" + descriptionId + "]";
    }

    public static final class Properties {
        private String descriptionId = "fluid_type";
        private int lightLevel = 0;
        private int density = 1000;
        private int temperature = 300;
        private int viscosity = 1000;

        private Properties() {
        }

        public static Properties create() {
            return new Properties();
        }

        public Properties descriptionId(String descriptionId) {
            this.descriptionId = descriptionId;
            return this;
        }

        public Properties lightLevel(int lightLevel) {
            this.lightLevel = lightLevel;
            return this;
        }

        public Properties density(int density) {
            this.density = density;
            return this;
        }

        public Properties temperature(int temperature) {
            this.temperature = temperature;
            return this;
        }

        public Properties viscosity(int viscosity) {
            this.viscosity = viscosity;
            return this;
        }

        public Properties canSwim(boolean canSwim) {
            return this;
        }

        public Properties canDrown(boolean canDrown) {
            return this;
        }

        public Properties canPushEntity(boolean canPushEntity) {
            return this;
        }

        public Properties canExtinguish(boolean canExtinguish) {
            return this;
        }

        public Properties supportsBoating(boolean supportsBoating) {
            return this;
        }

        public Properties motionScale(double motionScale) {
            return this;
        }

        public Properties fallDistanceModifier(float fallDistanceModifier) {
            return this;
        }

        public Properties rarity(net.minecraft.world.item.Rarity rarity) {
            return this;
        }
    }
}

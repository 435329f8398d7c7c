// Stands in for Minecraft's net.minecraft.world.level.biome.Biome.
package net.minecraft.world.level.biome;

import net.minecraft.core.BlockPos;
import net.minecraft.util.StringRepresentable;

public class Biome {
    public static final Biome PLAINS = new Biome(new ClimateSettings(true, 0.8F, TemperatureModifier.NONE, 0.4F), MobSpawnSettings.EMPTY);

    private final ClimateSettings climateSettings;
    private final MobSpawnSettings mobSettings;

    public Biome(ClimateSettings climateSettings, MobSpawnSettings mobSettings) {
        this.climateSettings = climateSettings;
        this.mobSettings = mobSettings;
    }

    public MobSpawnSettings getMobSettings() {
        return mobSettings;
    }

    public boolean hasPrecipitation() {
        return climateSettings.hasPrecipitation();
    }

    public Precipitation getPrecipitationAt(BlockPos pos) {
        if (!hasPrecipitation()) {
            return Precipitation.NONE;
        }
        return coldEnoughToSnow(pos) ? Precipitation.SNOW : Precipitation.RAIN;
    }

    public float getBaseTemperature() {
        return climateSettings.temperature();
    }

    public float getTemperature(BlockPos pos) {
        float temperature = climateSettings.temperature();
        if (pos.getY() > 80) {
            temperature -= (pos.getY() - 80) * 0.05F / 40.0F;
        }
        return temperature;
    }

    public boolean coldEnoughToSnow(BlockPos pos) {
        return getTemperature(pos) < 0.15F;
    }

    public ClimateSettings getModifiedClimateSettings() {
        return climateSettings;
    }

    public enum Precipitation implements StringRepresentable {
        NONE("none"),
        RAIN("rain"),
        SNOW("snow");

        private final String name;

        Precipitation(String name) {
            this.name = name;
        }

        @Override
        public String getSerializedName() {
            return name;
        }
    }

    public enum TemperatureModifier implements StringRepresentable {
        NONE("none"),
        FROZEN("frozen");

        private final String name;

        TemperatureModifier(String name) {
            this.name = name;
        }

        @Override
        public String getSerializedName() {
            return name;
        }

        public float modifyTemperature(net.minecraft.core.BlockPos pos, float temperature) {
            return temperature;
        }
    }

    public record ClimateSettings(boolean hasPrecipitation, float temperature, TemperatureModifier temperatureModifier, float downfall) {
    }
}

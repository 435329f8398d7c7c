/*
 * Bundles the inputs one weather face render pass reads, and derives from them the forecast, the
 * smoothed temperature in the chosen unit with its letter, and a change countdown that keeps
 * running between syncs. Forecast and timer come straight from the panel. The temperature comes
 * from the smoothed values, so it can lag the synced reading.
 */
package com.alsator.gui.weather;

import com.alsator.blockentity.WeatherPanelBE;
import com.alsator.renderer.WeatherFaceTextureManager;
import com.alsator.weather.ClimateModel;
import com.alsator.weather.Forecast;

import net.minecraft.client.gui.Font;

/**
 * The shared inputs one weather face render pass needs.
 *
 * @param panel            the synced weather panel block entity
 * @param anim             smoothed displayed values
 * @param palette          the theme colours for this pass
 * @param elapsedSinceSync time since the last sync, used to extrapolate the change timer
 * @param font             the font for width-aware text
 */
public record WeatherContext(
        WeatherPanelBE panel,
        WeatherAnim anim,
        WeatherTheme.Palette palette,
        float nightness,
        float partialTick,
        float elapsedSinceSync,
        Font font,
        boolean fahrenheit,
        boolean stale) {

    /** The panel's last-synced forecast. */
    public Forecast forecast() { return panel.forecast(); }

    /** Smoothed displayed Celsius; use {@link #toDisplayUnits(float)} for the user's unit preference. */
    public float temperature() { return anim.temperature(); }

    /** Celsius to Fahrenheit when this pass renders in Fahrenheit, otherwise unchanged. */
    public float toDisplayUnits(float celsius) {
        // Pair with unit(), so that the number and its letter both come from the same fahrenheit
        // flag.
        return fahrenheit ? ClimateModel.toFahrenheit(celsius) : celsius;
    }

    /** The unit letter matching {@link #toDisplayUnits(float)}: {@code "C"} or {@code "F"}. */
    public String unit() { return fahrenheit ? "F" : "C"; }

    /**
     * Ticks until the next condition change, reduced by the time elapsed since the last sync —
     * {@code -1} when the panel carries no valid timer.
     */
    public int ticksToNextChange() {
        int t = panel.ticksToNextChange();
        // A negative synced value becomes -1. Otherwise the elapsed time is rounded, subtracted
        // and floored at 0: 200 ticks synced with 37.6 elapsed gives 162, while 250 elapsed gives
        // 0 rather than a negative count.
        return t < 0 ? -1 : Math.max(0, t - Math.round(elapsedSinceSync));
    }

    /** The client's current temperature unit preference. */
    public static boolean fahrenheitPreference() {
        // Static, so it can be read before any context exists, for example to fill in the
        // fahrenheit component.
        return WeatherFaceTextureManager.fahrenheit();
    }
}

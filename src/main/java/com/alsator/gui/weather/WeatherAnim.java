/*
 * Holds the smoothed values the weather panel draws: sync stores fresh targets, and update or
 * updateTo moves each displayed value toward its target with UiFx.approach at its own speed. The
 * first sync snaps everything to its target; update does nothing before that. A condition change
 * restarts the palette and glyph crossfades from the previous condition, a rising forecast day-0
 * index starts a dayShift pulse, and a change in the rounded temperature restarts the digit-roll
 * timer read by digitRoll.
 */
package com.alsator.gui.weather;

import com.alsator.gui.UiFx;
import com.alsator.weather.Condition;
import com.alsator.weather.Forecast;

/**
 * The weather panel's animation state.
 *
 * <p>Every displayed value is a spring chasing the latest synced target, so values glide
 * instead of stepping. Everything advances from {@link #update} only, and nothing here touches
 * MC state.
 */
public final class WeatherAnim {

    // Spring speeds for UiFx.approach.
    private static final float SPEED_TEMPERATURE = 0.25f;
    private static final float SPEED_PRESSURE = 0.35f;
    private static final float SPEED_HUMIDITY = 0.25f;
    /**
     * Cloud cover is the slowest spring, so cover changes drift in gradually.
     */
    private static final float SPEED_CLOUD = 0.06f;
    private static final float SPEED_RAIN = 0.15f;
    private static final float SPEED_PALETTE = 0.12f;
    private static final float SPEED_GLYPH = 0.18f;
    private static final float SPEED_DAY_SHIFT = 0.16f;
    private static final float SPEED_POP = 0.18f;

    /** Digit-roll span, in the same units as the step passed to {@link #update}. */
    public static final float DIGIT_ROLL_TICKS = 3f;

    /**
     * False until the first sync; update ignores steps before then so values don't chase zero
     * targets.
     */
    private boolean primed;

    private float temperature;
    private float targetTemperature;
    private float pressure;
    private float targetPressure;
    private float humidity;
    private float targetHumidity;
    private float cloudiness;
    private float targetCloudiness;
    private float rainLevel;
    private float targetRainLevel;

    /** Palette crossfade: {@link #from} holds while {@link #paletteMix} climbs 0 -&gt; 1. */
    private Condition from = Condition.CLEAR;
    private Condition to = Condition.CLEAR;
    private float paletteMix = 1f;
    /** Glyph crossfade progress, on its own clock. */
    private float glyphMix = 1f;

    /**
     * Precipitation chance for the first five forecast days; days the forecast lacks get 0.
     */
    private final float[] pop = new float[5];
    private final float[] targetPop = new float[5];

    /** Set to 1 when forecast day 0's index advances, then eases back to 0. */
    private float dayShift;
    /**
     * The sentinel ensures the first day index seen never triggers a shift.
     */
    private int lastTodayIndex = Integer.MIN_VALUE;

    /**
     * Starting at the full span makes digitRoll report 1, so no roll plays before any change.
     */
    private float sinceDigitChange = DIGIT_ROLL_TICKS;
    private int shownWholeTemperature;
    private int previousWholeTemperature;

    /**
     * NaN marks that no clock value has been seen yet.
     */
    private double lastUpdate = Double.NaN;

    /**
     * Point the springs at fresh values. The first call snaps every value straight to its target.
     */
    public void sync(Condition condition, float temperatureC, float pressureKPa, float humidityPct,
                     float cloudOpacity, float rainLevel, Forecast forecast) {
        this.targetTemperature = temperatureC;
        // A NaN reading keeps the previous target; until a real value arrives it stays at its
        // initial 0.
        this.targetPressure = Float.isNaN(pressureKPa) ? targetPressure : pressureKPa;
        this.targetHumidity = humidityPct;
        this.targetCloudiness = UiFx.clamp01(cloudOpacity);
        this.targetRainLevel = UiFx.clamp01(rainLevel);
        for (int i = 0; i < targetPop.length; i++) {
            // With a three-day forecast, slots 3 and 4 get 0.
            targetPop[i] = i < forecast.days().size() ? forecast.days().get(i).popPercent() : 0f;
        }
        if (!forecast.days().isEmpty()) {
            noteTodayIndex(forecast.days().get(0).dayIndex());
        }
        // The new fade starts from the previous target condition, even if the last fade had not
        // finished.
        if (condition != to) {
            // Palette and glyph restart their crossfades together.
            from = to;
            to = condition;
            paletteMix = 0f;
            glyphMix = 0f;
        }
        // Runs after the condition check, so on the first call it cancels that crossfade and
        // starts settled on the given condition.
        if (!primed) {
            primed = true;
            temperature = targetTemperature;
            pressure = targetPressure;
            humidity = targetHumidity;
            cloudiness = targetCloudiness;
            rainLevel = targetRainLevel;
            System.arraycopy(targetPop, 0, pop, 0, pop.length);
            from = to = condition;
            paletteMix = glyphMix = 1f;
            dayShift = 0f;
            // Shown and previous whole values match, so the readout starts with no roll.
            shownWholeTemperature = Math.round(temperature);
            previousWholeTemperature = shownWholeTemperature;
        }
    }

    /** Flags a day shift when today's index advances past the last one seen. */
    private void noteTodayIndex(int todayIndex) {
        // Only a forward step in the index triggers the pulse; a lower index is just recorded.
        if (lastTodayIndex != Integer.MIN_VALUE && todayIndex > lastTodayIndex) {
            dayShift = 1f;
        }
        lastTodayIndex = todayIndex;
    }

    /** Advance to a clock value, capping the step at 4 so a long pause does not jump the
     *  whole panel onto its targets. */
    public void updateTo(double time) {
        // The first call only records the clock, since there is no earlier value to measure a step
        // from.
        if (Double.isNaN(lastUpdate)) {
            lastUpdate = time;
            return;
        }
        float dt = (float) (time - lastUpdate);
        // Zero or negative steps are ignored and do not move lastUpdate.
        if (dt <= 0f) return;
        lastUpdate = time;
        // lastUpdate 100 and time 130 give a 30-unit gap, but the springs advance by only 4.
        update(Math.min(4f, dt));
    }

    /** Advance every spring by dt. */
    public void update(float dt) {
        if (!primed) return;
        temperature = UiFx.approach(temperature, targetTemperature, dt, SPEED_TEMPERATURE);
        pressure = UiFx.approach(pressure, targetPressure, dt, SPEED_PRESSURE);
        humidity = UiFx.approach(humidity, targetHumidity, dt, SPEED_HUMIDITY);
        cloudiness = UiFx.approach(cloudiness, targetCloudiness, dt, SPEED_CLOUD);
        rainLevel = UiFx.approach(rainLevel, targetRainLevel, dt, SPEED_RAIN);
        paletteMix = UiFx.approach(paletteMix, 1f, dt, SPEED_PALETTE);
        glyphMix = UiFx.approach(glyphMix, 1f, dt, SPEED_GLYPH);
        dayShift = UiFx.approach(dayShift, 0f, dt, SPEED_DAY_SHIFT);
        for (int i = 0; i < pop.length; i++) {
            pop[i] = UiFx.approach(pop[i], targetPop[i], dt, SPEED_POP);
        }

        // If temperature glides from 20.4 to 20.6, the rounded value goes from 20 to 21: previous
        // becomes 20 and the roll timer restarts.
        int whole = Math.round(temperature);
        if (whole != shownWholeTemperature) {
            previousWholeTemperature = shownWholeTemperature;
            shownWholeTemperature = whole;
            sinceDigitChange = 0f;
        } else {
            sinceDigitChange += dt;
        }
    }

    public boolean isPrimed() { return primed; }

    public float temperature() { return temperature; }

    public float pressure() { return pressure; }

    public float humidity() { return humidity; }

    public float cloudiness() { return cloudiness; }

    public float rainLevel() { return rainLevel; }

    /**
     * Days outside 0..4 report 0.
     */
    public float pop(int day) { return day >= 0 && day < pop.length ? pop[day] : 0f; }

    public float dayShift() { return dayShift; }

    public Condition fromCondition() { return from; }

    public Condition toCondition() { return to; }

    /** Eased 0..1 glyph crossfade progress. */
    public float glyphMix() { return UiFx.easeInOut(glyphMix); }

    /** The rendered palette: the two condition palettes crossfaded on one progress value, then
     *  passed through {@link WeatherTheme#guard}. */
    public WeatherTheme.Palette palette(float nightness) {
        WeatherTheme.Palette a = WeatherTheme.paletteFor(from, nightness);
        WeatherTheme.Palette b = WeatherTheme.paletteFor(to, nightness);
        // Both palettes share the current nightness, so only the condition part crossfades.
        return WeatherTheme.guard(WeatherTheme.crossfade(a, b, UiFx.easeInOut(paletteMix)));
    }

    /** Shown temperature, for the digit-roll. */
    public int wholeTemperature() { return shownWholeTemperature; }

    public int previousWholeTemperature() { return previousWholeTemperature; }

    /** 0..1 progress through the current digit-roll; 1 means settled. */
    public float digitRoll() {
        // 1.5 units after a change this gives 0.5; after 3 or more it stays at 1.
        return UiFx.clamp01(sinceDigitChange / DIGIT_ROLL_TICKS);
    }
}

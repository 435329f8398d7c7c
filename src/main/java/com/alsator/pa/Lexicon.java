/*
 * Defines the fixed set of clip ids that announcements may use and turns numbers into sequences of
 * those ids. number() spells out an integer, and speakWhole recurses through billion, million,
 * thousand and hundred down to the lookup tables for 0 to 99. quantity() rounds a measured value
 * to a whole number, or to one decimal below ten, before calling number(). allClips() lists every
 * constant and table entry by hand so they can be checked against the sound registry; a new clip
 * constant has to be added there as well.
 */
package com.alsator.pa;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The closed vocabulary the announcement system is allowed to speak, as clip ids.
 */
public final class Lexicon {
    /**
     * Only static members; no instances.
     */
    private Lexicon() {}

    // ---- leading tones ----
    public static final String ATTENTION = "attention";
    public static final String CAUTION = "caution";
    public static final String WARNING = "warning";
    public static final String ALERT = "alert";
    public static final String ALL_CLEAR = "all_clear";

    // ---- connective tissue ----
    public static final String UNIT = "unit";
    public static final String AND = "and";
    public static final String AT = "at";
    public static final String IS = "is";
    public static final String OF = "of";
    public static final String OTHERS = "others";
    public static final String OUTSTANDING = "outstanding";
    public static final String NOMINAL = "nominal";
    public static final String REPORT = "report";
    public static final String END_OF_REPORT = "end_of_report";
    public static final String NO_FAULTS = "no_faults";

    /** 0..19. */
    private static final String[] UNITS = {
            "zero", "one", "two", "three", "four", "five", "six", "seven", "eight", "nine",
            "ten", "eleven", "twelve", "thirteen", "fourteen", "fifteen", "sixteen", "seventeen", "eighteen", "nineteen"
    };

    /** Index = tens digit; 0 and 1 are placeholders, handled through {@link #UNITS}. */
    private static final String[] TENS = {
            "", "", "twenty", "thirty", "forty", "fifty", "sixty", "seventy", "eighty", "ninety"
    };

    /**
     * Scale words, chosen by scaleWord from the divisor that speakWhole used.
     */
    public static final String HUNDRED = "hundred";
    public static final String THOUSAND = "thousand";
    public static final String MILLION = "million";
    public static final String BILLION = "billion";
    public static final String POINT = "point";
    public static final String NEGATIVE = "negative";
    public static final String PERCENT = "percent";

    // ---- units ----
    public static final String RPM = "rpm";
    public static final String STRESS_UNITS = "stress_units";
    public static final String FE = "fe";
    public static final String FE_PER_TICK = "fe_per_tick";
    public static final String MILLIBUCKETS = "millibuckets";
    public static final String PER_MINUTE = "per_minute";
    public static final String ITEMS = "items";
    public static final String DEGREES = "degrees";
    public static final String SECONDS = "seconds";
    public static final String MINUTES = "minutes";

    // ---- attributes ----
    public static final String CAPACITY = "capacity";
    public static final String STRESS = "stress";
    public static final String SPEED = "speed";
    public static final String FILL = "fill";
    public static final String FLOW = "flow";
    public static final String CHARGE = "charge";
    public static final String DEMAND = "demand";
    public static final String SHORTFALL = "shortfall";
    public static final String ENDURANCE = "endurance";
    public static final String THROUGHPUT = "throughput";
    public static final String TEMPERATURE = "temperature";
    public static final String LEVEL = "level";
    public static final String STOCK = "stock";

    // ---- kinds ----
    public static final String STRESS_NETWORK = "stress_network";
    public static final String POWER_GRID = "power_grid";
    public static final String BATTERY_BANK = "battery_bank";
    public static final String FLUID_TANK = "fluid_tank";
    public static final String ITEM_STORE = "item_store";
    public static final String BOILER = "boiler";
    public static final String PANEL = "panel";
    public static final String ALARM = "alarm";
    public static final String TRAIN = "train";
    public static final String STATION = "station";
    public static final String MACHINE = "machine";

    // ---- qualifiers ----
    public static final String NORMAL = "normal";
    public static final String HIGH = "high";
    public static final String LOW = "low";
    public static final String EMPTY = "empty";
    public static final String FULL = "full";
    public static final String RISING = "rising";
    public static final String FALLING = "falling";
    public static final String STEADY = "steady";
    public static final String OVERSTRESSED = "overstressed";
    public static final String OFFLINE = "offline";
    public static final String RESTORED = "restored";
    public static final String STOPPED = "stopped";
    public static final String DELAYED = "delayed";
    public static final String CRITICAL = "critical";

    /** Speak an integer as clip ids, greedy and recursive. */
    public static List<String> number(long value) {
        // Returns a new list on each call; a negative value gets the NEGATIVE clip followed by the
        // spelling of its magnitude.
        List<String> out = new ArrayList<>();
        if (value < 0) {
            out.add(NEGATIVE);
            value = -value;
        }
        speakWhole(value, out);
        return out;
    }

    private static void speakWhole(long n, List<String> out) {
        // UNITS covers 0 to 19 directly, so these values never reach TENS.
        if (n < 20) {
            out.add(UNITS[(int) n]);
            return;
        }
        if (n < 100) {
            // Here n is between 20 and 99, so n / 10 is 2 to 9 and never hits a placeholder; e.g.
            // 47 gives "forty", "seven", and 40 gives just "forty".
            out.add(TENS[(int) (n / 10)]);
            if (n % 10 != 0) out.add(UNITS[(int) (n % 10)]);
            return;
        }
        // The largest scale not above n is used. The quotient and the remainder are spoken
        // recursively: 1234 becomes "one thousand two hundred thirty four", and 100 becomes "one
        // hundred" with no remainder part.
        for (long scale : new long[]{1_000_000_000L, 1_000_000L, 1_000L, 100L}) {
            if (n >= scale) {
                speakWhole(n / scale, out);
                out.add(scaleWord(scale));
                if (n % scale > 0) speakWhole(n % scale, out);
                return;
            }
        }
    }

    private static String scaleWord(long scale) {
        if (scale == 100) return HUNDRED;
        if (scale == 1_000) return THOUSAND;
        if (scale == 1_000_000) return MILLION;
        // Every scale other than 100, 1,000 and 1,000,000 maps to BILLION, which covers the only
        // remaining divisor in the loop.
        return BILLION;
    }

    /**
     * Speak a measured quantity: non-whole values below ten get one decimal,
     * everything else is rounded to a whole number.
     */
    public static List<String> quantity(double value) {
        double a = Math.abs(value);
        // Values of ten or more, and whole values, go through Math.round, which rounds halves up:
        // 12.5 is spoken as thirteen and -12.5 as negative twelve.
        if (a >= 10 || a == Math.floor(a)) {
            return number(Math.round(value));
        }
        List<String> out = new ArrayList<>();
        long whole = (long) Math.floor(a);
        // The tenth is computed from the absolute value, and the sign is added separately below.
        int tenth = (int) Math.round((a - whole) * 10);
        if (value < 0 && (whole > 0 || tenth > 0)) out.add(NEGATIVE);
        // Rounding can carry into the whole part: 3.96 gives a tenth of 10 and is spoken as
        // "four", not "three point ten".
        if (tenth == 10) {
            out.addAll(number(whole + 1));
            return out;
        }
        out.addAll(number(whole));
        if (tenth > 0) {
            out.add(POINT);
            // At this point tenth is 1 to 9, so it indexes UNITS within range; e.g. 2.5 gives "two
            // point five".
            out.add(UNITS[tenth]);
        }
        return out;
    }

    /** Every clip this class can emit, for verification against the sound registry. */
    public static Set<String> allClips() {
        // LinkedHashSet keeps the listing order and drops any repeats.
        Set<String> all = new LinkedHashSet<>();
        Collections.addAll(all,
                ATTENTION, CAUTION, WARNING, ALERT, ALL_CLEAR,
                UNIT, AND, AT, IS, OF, OTHERS, OUTSTANDING, NOMINAL, REPORT, END_OF_REPORT, NO_FAULTS);
        Collections.addAll(all, UNITS);
        // The empty placeholders for indexes 0 and 1 are skipped, so no empty clip id is reported.
        for (String ten : TENS) if (!ten.isEmpty()) all.add(ten);
        Collections.addAll(all, HUNDRED, THOUSAND, MILLION, BILLION, POINT, NEGATIVE);
        Collections.addAll(all, PERCENT, RPM, STRESS_UNITS, FE, FE_PER_TICK, MILLIBUCKETS,
                PER_MINUTE, ITEMS, DEGREES, SECONDS, MINUTES);
        Collections.addAll(all, CAPACITY, STRESS, SPEED, FILL, FLOW, CHARGE, DEMAND, SHORTFALL,
                ENDURANCE, THROUGHPUT, TEMPERATURE, LEVEL, STOCK);
        Collections.addAll(all, STRESS_NETWORK, POWER_GRID, BATTERY_BANK, FLUID_TANK, ITEM_STORE,
                BOILER, PANEL, ALARM, TRAIN, STATION, MACHINE);
        Collections.addAll(all, NORMAL, HIGH, LOW, EMPTY, FULL, RISING, FALLING, STEADY,
                OVERSTRESSED, OFFLINE, RESTORED, STOPPED, DELAYED, CRITICAL);
        return all;
    }
}

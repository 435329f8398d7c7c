/*
 * Builds the player-facing text for a time switch from a 24-bit hourly program mask, a mode and
 * the world time. Each method wraps a TimeSwitchProgram helper, such as range listing, clock
 * formatting or next-change lookup, and picks a translation key. status puts mode, program and
 * next change together into one line. The class keeps no state, so its methods can be called in
 * any order.
 */
package com.alsator.timeswitch;

import java.util.Locale;

import javax.annotation.Nullable;

import com.alsator.timeswitch.TimeSwitchProgram.Mode;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public final class TimeSwitchText {

    private TimeSwitchText() {}

    /**
     * Uses a limit of three ranges before falling back to the count summary.
     */
    public static Component program(int mask) {
        return program(mask, 3);
    }

    public static Component program(int mask, int maxForms) {
        // Only the low 24 bits, one per hour, are tested for the empty and full cases: 0 gives
        // "none" and 0xFFFFFF gives "all".
        int m = mask & 0xFFFFFF;
        if (m == 0) {
            return Component.translatable("create_stats.time_switch.program.none");
        }
        if (m == 0xFFFFFF) {
            return Component.translatable("create_stats.time_switch.program.all");
        }
        // forms is the number of ranges TimeSwitchProgram.ranges finds. With maxForms 3, a program
        // split into four separate ranges shows the "many" key with TimeSwitchProgram.count(mask)
        // and 4, instead of listing them.
        int forms = TimeSwitchProgram.ranges(mask).size();
        if (forms > maxForms) {
            return Component.translatable("create_stats.time_switch.program.many",
                TimeSwitchProgram.count(mask), forms);
        }
        return Component.translatable("create_stats.time_switch.program", ranges(mask));
    }

    /**
     * The "to" word and the joiner are resolved with getString from translations at call time, so
     * the plain string follows the current language.
     */
    public static String ranges(int mask) {
        return TimeSwitchProgram.describe(mask,
            Component.translatable("create_stats.time_switch.range_to").getString(),
            Component.translatable("create_stats.time_switch.range_joiner").getString());
    }

    /**
     * ON and OFF report a held mode. AUTO reports the current hour through clock(hourOf(time)),
     * with pin_in when on is true and pin_out otherwise.
     */
    public static Component why(boolean on, int mask, Mode mode, long time) {
        Component reason = switch (mode) {
            case ON -> Component.translatable("create_stats.time_switch.held_on");
            case OFF -> Component.translatable("create_stats.time_switch.held_off");
            case AUTO -> {
                String now = TimeSwitchProgram.clock(TimeSwitchProgram.hourOf(time));
                yield on
                    ? Component.translatable("create_stats.time_switch.pin_in", now)
                    : Component.translatable("create_stats.time_switch.pin_out", now);
            }
        };
        return reason;
    }

    @Nullable
    public static Component next(boolean on, int mask, Mode mode, long time) {
        // A negative hour from nextChange means no upcoming change. The method then returns null
        // so callers can leave the line out, and status relies on this.
        int hour = TimeSwitchProgram.nextChange(time, mask, mode);
        if (hour < 0) {
            return null;
        }
        return Component.translatable(on ? "create_stats.time_switch.opens_at"
            : "create_stats.time_switch.closes_at", TimeSwitchProgram.clock(hour));
    }

    public static String now(long time) {
        // Minutes come from the tick within the current hour, with 1000 ticks scaled to 60
        // minutes. For example, a tick-of-day of 6500 gives 500 * 60 / 1000 = 30. Locale.ROOT
        // keeps the digits ASCII.
        int minute = (int) (TimeSwitchProgram.tickOfDay(time) % 1000 * 60 / 1000);
        return String.format(Locale.ROOT, "%02d:%02d",
            TimeSwitchProgram.hourOf(time), minute);
    }

    /**
     * Labels the one-hour slot starting at hour. The % 24 wraps the end, so hour 23 runs to
     * clock(0).
     */
    public static Component pin(int hour, boolean on) {
        return Component.translatable(on ? "create_stats.time_switch.hover.pin_on"
            : "create_stats.time_switch.hover.pin_off",
            TimeSwitchProgram.clock(hour), TimeSwitchProgram.clock((hour + 1) % 24));
    }

    /**
     * When current is true, the label is nested as the argument of the mode_set key. Otherwise the
     * bare label is returned.
     */
    public static Component detent(Mode mode, boolean current) {
        MutableComponent label = switch (mode) {
            case ON -> Component.translatable("create_stats.time_switch.hover.mode_on");
            case AUTO -> Component.translatable("create_stats.time_switch.hover.mode_auto");
            case OFF -> Component.translatable("create_stats.time_switch.hover.mode_off");
        };
        return current
            ? Component.translatable("create_stats.time_switch.hover.mode_set", label)
            : label;
    }

    public static Component mode(Mode mode) {
        return switch (mode) {
            case ON -> Component.translatable("create_stats.time_switch.mode.on");
            case AUTO -> Component.translatable("create_stats.time_switch.mode.auto");
            case OFF -> Component.translatable("create_stats.time_switch.mode.off");
        };
    }

    public static Component preset(TimeSwitchProgram.Preset preset) {
        return switch (preset) {
            case DUSK_TO_DAWN -> Component.translatable("create_stats.time_switch.preset.dusk_to_dawn");
            case DAYTIME -> Component.translatable("create_stats.time_switch.preset.daytime");
            case CLEAR -> Component.translatable("create_stats.time_switch.preset.clear");
            case INVERT -> Component.translatable("create_stats.time_switch.preset.invert");
        };
    }

    /**
     * Picks status_next only when next is non-null. In the other case an empty component is still
     * passed as the third argument, so both keys receive the same argument list. program is called
     * with its default limit of three ranges.
     */
    public static Component status(boolean on, int mask, Mode mode, long time) {
        Component next = next(on, mask, mode, time);
        return Component.translatable(next == null ? "create_stats.time_switch.status"
                : "create_stats.time_switch.status_next",
            mode(mode), program(mask), next == null ? Component.empty() : next);
    }
}

/*
 * Parses one fixed-format text dash line into gear, speed, throttle, steer, a boost flag,
 * free-form extras and an optional problem after a pipe. A line that does not match gives null.
 */
package com.alsator.driverhelmet;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;

public record DashLine(char gear, double speed, double throttle, double steer, boolean boosting, String extras, String problem) {

    /**
     * Group 5 captures everything after steer. For "VCC  D  12.5 b/s  drive +45%  steer -10%
     * BOOST  x  | stall", parse yields gear D, speed 12.5, throttle 0.45, steer -0.10, boost true,
     * extras "x" and problem "stall".
     */
    private static final Pattern HEAD = Pattern.compile("^VCC  (\\S)  (-?\\d+(?:\\.\\d+)?) b/s  drive ([+-]\\d+)%  steer ([+-]\\d+)%(.*)$");

    @Nullable
    public static DashLine parse(@Nullable String dash) {
        if (dash == null) {
            return null;
        }
        Matcher m = HEAD.matcher(dash);
        if (!m.matches()) {
            return null;
        }
        String rest = m.group(5);
        String problem = "";
        // The problem part is split off first, so a later BOOST check sees only the text before
        // the pipe.
        int pipe = rest.indexOf("  | ");
        if (pipe >= 0) {
            problem = rest.substring(pipe + 4).trim();
            rest = rest.substring(0, pipe);
        }
        boolean boost = false;
        if (rest.startsWith("  BOOST")) {
            boost = true;
            rest = rest.substring("  BOOST".length());
        }
        return new DashLine(m.group(1).charAt(0), Double.parseDouble(m.group(2)), Integer.parseInt(m.group(3)) / 100.0, Integer.parseInt(m.group(4)) / 100.0, boost, rest.trim(), problem);
    }

    public double kmh() {
        // Multiplies by 3.6, so 10 b/s shows as 36.
        return speed * 3.6;
    }

    public boolean braking() {
        return gear == 'B';
    }

    public boolean holding() {
        return gear == 'H';
    }
}

/*
 * Turns an airframe readout and its active alerts into the short text lines of the display, in a
 * fixed order: name and altitude, an optional headline, the helm order, speeds, heading and wind,
 * lift, navigation, route and fuel. Each optional line appears only when its values are finite or
 * present. The list is then cut to the caller's maximum, so later lines are dropped first. The
 * headline picks a single message by priority from the alerts and the helm's stated intent.
 */
package com.alsator.aerial;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Builds the short text lines of the aerial display. */
public final class AerialText {
    public record Headline(String text, AerialAlerts.Level level) {}

    private AerialText() {}

    public static List<String> lines(AirframeReadout estimate, List<AerialAlerts.Alert> active, int max) {
        List<String> out = new ArrayList<>();
        String name = estimate.snapshot.name().isBlank() ? "Aerial" : estimate.snapshot.name();
        out.add(name + "  ALT " + whole(estimate.altitude)
                + (Double.isFinite(estimate.agl) ? "  AGL " + whole(estimate.agl) : ""));
        AerialSnapshot.Helm helm = estimate.snapshot.helm();
        // A null headline adds no line.
        Headline head = headline(estimate, active);
        if (head != null) out.add(head.text());
        // Shown only for a known helm while flying; the held heading is wrapped, rounded and taken
        // modulo 360, so 359.6 prints as 000 rather than 360.
        if (helm.known() && helm.flying()) out.add(HelmWords.order(helm.order())
                + (Double.isFinite(helm.heldAltitude()) ? "  HOLD " + whole(helm.heldAltitude()) : "")
                + (Double.isFinite(helm.heldHeading())
                    ? String.format(Locale.ROOT, "  HDG %03d", Math.round(AirframeMath.wrap360(helm.heldHeading())) % 360L) : ""));
        out.add(String.format(Locale.ROOT, "IAS %.1f  GS %.1f  V/S %+.1f",
                estimate.indicatedAirspeed, estimate.groundSpeed, estimate.verticalSpeed)
                + (Double.isFinite(estimate.minHoldSpeed)
                    ? String.format(Locale.ROOT, "  MIN %.1f", estimate.minHoldSpeed) : ""));
        StringBuilder motion = new StringBuilder(String.format(Locale.ROOT,
                "HDG %03d  TRK %03d", Math.round(estimate.heading) % 360L, Math.round(estimate.track) % 360L));
        // Wind is appended only when the air was measured and both wind values are finite.
        if (estimate.airMeasured && Double.isFinite(estimate.windSpeed) && Double.isFinite(estimate.windFrom))
            motion.append(String.format(Locale.ROOT, "  WIND %.1f FROM %03d", estimate.windSpeed, Math.round(estimate.windFrom) % 360L));
        out.add(motion.toString());
        if (Double.isFinite(estimate.reserve)) out.add(String.format(Locale.ROOT, "LIFT %+.0f%%", estimate.reserve * 100.0)
                + (Double.isFinite(estimate.ceilingY) ? "  CEILING Y " + whole(estimate.ceilingY) : ""));
        if (estimate.nav != null) {
            String tag = estimate.nav.label().isBlank() ? "target" : estimate.nav.label();
            out.add(String.format(Locale.ROOT, "NAV %s %s m", tag, whole(estimate.nav.distance()))
                    + (Double.isFinite(estimate.nav.eta()) ? "  ETA " + AerialAlerts.duration(estimate.nav.eta()) : ""));
        }
        // The total prints as count minus one beside the active index; a crossTrack of zero or
        // more reads R, a negative one reads L, with its magnitude shown.
        if (estimate.route != null) out.add(String.format(Locale.ROOT, "ROUTE WP%d/%d  XTK %.1f %s",
                estimate.route.active(), estimate.route.count() - 1, Math.abs(estimate.route.crossTrack()),
                estimate.route.crossTrack() >= 0 ? "R" : "L"));
        if (Double.isFinite(estimate.enduranceSeconds)) out.add("FUEL " + AerialAlerts.duration(estimate.enduranceSeconds));
        // A max of zero or less yields an empty list; a shortened result is a subList view of the
        // working list.
        return out.size() <= max ? out : out.subList(0, Math.max(0, max));
    }

    /**
     * Priority: the first CRITICAL alert wins, then a non-blank helm intent (level CAUTION when
     * intentAlert is set, otherwise a null level), then the first CAUTION alert; otherwise null.
     */
    public static Headline headline(AirframeReadout estimate, List<AerialAlerts.Alert> active) {
        for (AerialAlerts.Alert alert : active) if (alert.level() == AerialAlerts.Level.CRITICAL)
            return new Headline(alert.text(), alert.level());
        AerialSnapshot.Helm helm = estimate.snapshot.helm();
        if (helm.known() && !helm.intent().isBlank())
            return new Headline(helm.intent(), helm.intentAlert() ? AerialAlerts.Level.CAUTION : null);
        for (AerialAlerts.Alert alert : active) if (alert.level() == AerialAlerts.Level.CAUTION)
            return new Headline(alert.text(), alert.level());
        return null;
    }

    private static String whole(double value) {
        // Rounds to the nearest whole number; NaN or infinite values show as --.
        return Double.isFinite(value) ? Long.toString(Math.round(value)) : "--";
    }
}

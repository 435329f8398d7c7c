/*
 * Turns a RouteTrack into the translated text lines of a route card. card builds its lines from
 * the track's fields and looks up the pathway in PathwayClientCache for its name and stop labels.
 * It uses state and RouteWords for the smaller pieces. Lines always come in a fixed order, and
 * optional ones are left out rather than left blank.
 */
package com.alsator.surveyor.client;

import com.alsator.surveyor.RouteTrack;
import com.alsator.surveyor.RouteWords;
import com.alsator.surveyor.core.Pathway;
import com.alsator.surveyor.core.RouteRunner;
import com.alsator.surveyor.core.Stop;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.resources.language.I18n;

/** Translated text for route read-outs. */
public final class RouteText {

    private RouteText() {
    }

    /** {@code "<stop prefix> <rules>"}, through the translator. */
    public static String rules(Stop stop) {
        return I18n.get("create_stats.surveyor.stop_prefix") + " " + RouteWords.rules(stop);
    }

    /**
     * The translated name of the runner state with the given ordinal.
     */
    public static String state(int ordinal) {
        // The state's key is appended to a fixed prefix to form the language key.
        return I18n.get("create_stats.surveyor.state." + RouteRunner.State.byOrdinal(ordinal).key);
    }

    /**
     * The read-out lines for a track: name and state, then speed, pathway and next stop, then the wait text
     * or the cargo, then the last lap time.
     */
    public static List<String> card(RouteTrack track) {
        List<String> lines = new ArrayList<>();
        // The reason, when there is one, is appended to the state line.
        String state = state(track.state());
        // Fields on a line are separated by two spaces.
        lines.add(track.name() + "  " + state + (track.reason().isEmpty() ? "" : ": " + track.reason()));
        List<String> name = new ArrayList<>();
        // Locale.ROOT keeps a dot as the decimal mark, and the absolute value hides direction, so
        // a speed of -4 reads as 4.0 b/s.
        name.add(String.format(Locale.ROOT, "%.1f b/s", Math.abs(track.speed())));
        PathwayClientCache.Entry entry = PathwayClientCache.get(track.pathway());
        if (entry != null) {
            Pathway path = entry.pathway;
            name.add(path.name());
            // A negative stop index means there is no next stop. The node check keeps label from
            // being asked about a stop the pathway does not have.
            if (track.nextStop() >= 0 && path.node(track.nextStop()) != null) {
                // The ETA is shown only when it is known.
                String eta = track.eta() >= 0
                        ? " " + I18n.get("create_stats.surveyor.eta", RouteWords.seconds(Math.round(track.eta()))) : "";
                name.add(I18n.get("create_stats.surveyor.next_stop", path.label(track.nextStop())) + eta);
            }
        }
        lines.add(String.join("  ", name));
        // The wait text takes precedence over the cargo count.
        if (track.waitFraction() >= 0 && !track.waitText().isEmpty()) {
            lines.add(track.waitText());
        } else if (track.cargo() >= 0) {
            lines.add(I18n.get("create_stats.surveyor.cargo", track.cargo()));
        }
        // Lap time, once at least one lap has been completed.
        if (track.laps() > 0 && track.lastLap() > 0) {
            lines.add(I18n.get("create_stats.surveyor.lap", track.laps(),
                    RouteWords.seconds(Math.round(track.lastLap()))));
        }
        return lines;
    }
}

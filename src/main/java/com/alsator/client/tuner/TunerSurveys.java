/*
 * Keeps a single station survey, for whichever tuner position the server last answered about, and
 * throttles survey requests. request asks due whether to send, and due refuses while a fresh
 * survey or a recent unanswered request for the same position exists, recording the request
 * otherwise. receive stores a reply and clears the pending mark, and of and find read the list
 * back only for a matching position. All state is static, shared by every screen.
 */
package com.alsator.client.tuner;

import com.alsator.network.TunerSurveyPacket;
import com.alsator.tuner.TunerStation;

import java.util.List;

import net.minecraft.Util;
import net.minecraft.core.BlockPos;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * The last station survey received from the server, for a single tuner position.
 *
 * Each reply replaces the previous one wholesale.
 */
public final class TunerSurveys {

    // How long a received survey, or an unanswered request, counts as current.
    private static final long FRESH_MS = 4000;

    @Nullable
    private static BlockPos pos;
    @Nullable
    private static List<TunerStation> stations;
    private static long receivedAt;

    /**
     * The last position asked for, and when, so requests are not repeated while one is
     * still pending.
     */
    @Nullable
    private static BlockPos askedFor;
    private static long askedAt;

    private TunerSurveys() {}

    /**
     * Ask for the survey of {@code pos}, at most once every {@link #FRESH_MS}.
     */
    public static void request(BlockPos pos) {
        if (due(pos)) {
            PacketDistributor.sendToServer(new TunerSurveyPacket(pos.immutable()));
        }
    }

    /**
     * Whether a new request for {@code pos} should be sent, marking it as asked when it should.
     * Not due while a fresh survey for it is held or a recent request is still pending.
     */
    public static boolean due(BlockPos pos) {
        long now = Util.getMillis();
        // Example: a survey received 3 s ago blocks a request; at 5 s one goes out, so an open
        // screen refreshes about every four seconds.
        if (pos.equals(TunerSurveys.pos) && stations != null && (now - receivedAt) < FRESH_MS) {
            return false;
        }
        // An unanswered request is sent again once FRESH_MS has passed.
        if (pos.equals(askedFor) && (now - askedAt) < FRESH_MS) {
            return false;
        }
        // Calling due has a side effect: a true result marks the position as asked.
        askedFor = pos.immutable();
        askedAt = now;
        return true;
    }

    public static void receive(BlockPos pos, List<TunerStation> found) {
        TunerSurveys.pos = pos.immutable();
        // Stored as a new reference, which TunerScreen.layout relies on to notice a new survey.
        TunerSurveys.stations = found;
        receivedAt = Util.getMillis();
        // A reply for another position leaves the pending mark for this one in place.
        if (pos.equals(askedFor)) {
            askedFor = null;
        }
    }

    /**
     * The survey of {@code pos}, or {@code null} when the last survey was for another position
     * or none has arrived.
     */
    @Nullable
    public static List<TunerStation> of(BlockPos pos) {
        return pos.equals(TunerSurveys.pos) ? stations : null;
    }

    /**
     * The station with the given id in the survey of {@code pos}, or {@code null}.
     */
    @Nullable
    public static TunerStation find(BlockPos pos, String id) {
        List<TunerStation> seen = of(pos);
        // An empty id, meaning off, never matches.
        if (seen == null || id.isEmpty()) {
            return null;
        }
        for (TunerStation s : seen) {
            if (s.id().equals(id)) {
                return s;
            }
        }
        return null;
    }
}

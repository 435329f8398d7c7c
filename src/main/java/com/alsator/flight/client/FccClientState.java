/*
 * Keeps the client's copy of flight control computer state in three independent buffers: one keyed
 * by the container id of the open FCC screen, one for the pinned HUD and one for the helmet HUD,
 * the last two keyed by controller position. applySnapshot and applyTelemetry route each incoming
 * packet into every buffer it matches, then forward it to the open screen when the container ids
 * agree. Readers such as snapshotFor, snapshotForPinned, helmetSnapshot and helmetTelemetryFrame
 * then pull from those buffers. Each telemetry buffer also adds up distance travelled, as packet
 * speed times the time between arrivals. The helmet buffer keeps its two latest packets so frames
 * can be extrapolated between them. pinHud or pinHelmetHud must set a target before that HUD's
 * buffer accepts packets, and clear resets all three.
 */
package com.alsator.flight.client;

import com.alsator.flight.FlightMode;
import com.alsator.flight.NoseAxis;
import com.alsator.flight.SensorRequirement;
import com.alsator.flight.network.FccGuiSnapshot;
import com.alsator.flight.network.FccGuiSnapshotPacket;
import com.alsator.flight.network.FccTelemetryPacket;
import com.alsator.flight.screen.FlightControlComputerScreen;
import com.alsator.flight.workbench.FccDiagramProfile;

import java.util.EnumSet;
import java.util.List;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

public final class FccClientState {

    /**
     * Upper bound on how far the helmet HUD extrapolates past the latest
     * telemetry packet; once the packet is older than the stale limit, no
     * extrapolation is applied at all.
     */
    private static final double MAX_HELMET_EXTRAPOLATION_SECONDS = 0.35D;
    /**
     * Worked example with both limits at 0.35 s and packets arriving 0.05 s apart: a frame 0.2 s
     * after the latest packet extrapolates only 0.05 s, and a frame 0.4 s after it extrapolates 0
     * s.
     */
    private static final double MAX_HELMET_STALE_SECONDS = 0.35D;

    /**
     * Container id that lastSnapshot, lastTelemetry and distanceTravelledMeters belong to; -1
     * after clear.
     */
    private static volatile int cachedContainerId = -1;
    /**
     * Each field is volatile, so any single write is visible across threads; readers that need a
     * packet and its timestamp together copy them into locals first.
     */
    private static volatile FccGuiSnapshot lastSnapshot = null;
    private static volatile FccTelemetryPacket lastTelemetry = null;
    /**
     * Long.MIN_VALUE means no packet has been received yet; accumulateDistance checks for it
     * before it computes an interval.
     */
    private static volatile long lastTelemetryNanos = Long.MIN_VALUE;
    /**
     * Running total for the container-keyed stream, read through distanceTravelledMeters(int).
     */
    private static volatile double distanceTravelledMeters = 0.0D;

    /**
     * Independent HUD buffers keyed by controller position. Open GUIs write into
     * the container-keyed cache above; the pinned and helmet HUDs keep their own
     * caches so they can be rendered while that GUI is closed.
     */
    @Nullable private static volatile BlockPos pinnedControllerPos = null;
    /**
     * Snapshot last received for pinnedControllerPos; cleared whenever the pin target changes.
     */
    private static volatile FccGuiSnapshot pinnedSnapshot = null;
    private static volatile FccTelemetryPacket pinnedTelemetry = null;
    /**
     * Arrival time of pinnedTelemetry, used only as the start of the next distance interval.
     */
    private static volatile long pinnedTelemetryNanos = Long.MIN_VALUE;
    private static volatile double pinnedDistanceTravelledMeters = 0.0D;

    /**
     * Null means helmet mirroring is off, and no packet is then kept in the helmet fields.
     */
    @Nullable private static volatile BlockPos helmetControllerPos = null;
    private static volatile FccGuiSnapshot helmetSnapshot = null;
    /**
     * Packet that came before helmetTelemetry in the same stream, with its arrival time. It exists
     * only so helmetTelemetryFrame can turn the pair into per-second rates, and it is nulled when
     * the stream changes.
     */
    private static volatile FccTelemetryPacket previousHelmetTelemetry = null;
    private static volatile long previousHelmetTelemetryNanos = Long.MIN_VALUE;
    private static volatile FccTelemetryPacket helmetTelemetry = null;
    private static volatile long helmetTelemetryNanos = Long.MIN_VALUE;
    private static volatile double helmetDistanceTravelledMeters = 0.0D;

    private FccClientState() {}

    /**
     * Apply a snapshot to the open FCC GUI whose {@code containerId} matches the
     * packet, and to the pinned / helmet caches when the snapshot's controller
     * position matches theirs. While an FCC GUI is open, snapshots that match
     * none of these are discarded.
     */
    public static void applySnapshot(FccGuiSnapshotPacket packet) {
        // Null when no FCC screen is open, which decides whether unmatched snapshots are kept
        // below.
        Integer openContainerId = openContainerId();
        FccGuiSnapshot snapshot = packet.snapshot();
        // Snapshots are matched to the pinned and helmet buffers by controller position, not by
        // container id.
        boolean pinned = pinnedControllerPos != null && snapshot.fccPos().equals(pinnedControllerPos);
        boolean helmet = helmetControllerPos != null && snapshot.fccPos().equals(helmetControllerPos);
        boolean openGui = openContainerId != null && openContainerId == packet.containerId();
        if (!openGui && !pinned && !helmet && openContainerId != null) {
            // Stale reply for a container we're not currently displaying (and
            // not pinned). Discard.
            return;
        }

        // With no FCC screen open, a snapshot that matches no HUD still becomes the
        // container-keyed cache, while one that matches a HUD goes only into that HUD's buffer.
        // For example, with no screen open and the helmet pinned to this snapshot's controller,
        // only helmetSnapshot changes.
        if (openGui || (openContainerId == null && !pinned && !helmet)) {
            switchCachedContainer(packet.containerId());
            lastSnapshot = snapshot;
        }

        if (pinned) {
            pinnedSnapshot = snapshot;
        }
        if (helmet) {
            helmetSnapshot = snapshot;
        }

        // The screen is notified only when its own menu container id equals the packet's, the same
        // test that set openGui.
        FlightControlComputerScreen screen = openScreen();
        if (screen != null
                && screen.getMenu().containerId == packet.containerId()) {
            screen.onSnapshot(snapshot);
        }
    }

    /**
     * Apply a telemetry packet to the open GUI if its container id matches, and
     * to the pinned / helmet caches if its controller position matches theirs.
     * Packets matching none of these are discarded.
     */
    public static void applyTelemetry(FccTelemetryPacket packet) {
        Integer openContainerId = openContainerId();
        // Telemetry carries its controller position as a packed long; BlockPos.of unpacks it so it
        // can be compared with the HUD targets.
        BlockPos packetPos = BlockPos.of(packet.controllerPosLong());
        boolean openGui = openContainerId != null && openContainerId == packet.containerId();
        boolean pinned = pinnedControllerPos != null && packetPos.equals(pinnedControllerPos);
        boolean helmet = helmetControllerPos != null && packetPos.equals(helmetControllerPos);
        // Unlike applySnapshot, telemetry that matches nothing is dropped even when no screen is
        // open.
        if (!openGui && !pinned && !helmet) {
            return;
        }
        // One timestamp is shared by every buffer this packet updates.
        long now = System.nanoTime();
        if (openGui) {
            // Distance is added before lastTelemetryNanos and lastTelemetry are overwritten,
            // because accumulateDistance needs the previous packet and its arrival time. The
            // pinned and helmet blocks follow the same order.
            switchCachedContainer(packet.containerId());
            distanceTravelledMeters = accumulateDistance(distanceTravelledMeters, lastTelemetry, lastTelemetryNanos, packet, now);
            lastTelemetryNanos = now;
            lastTelemetry = packet;
        }
        if (pinned) {
            pinnedDistanceTravelledMeters = accumulateDistance(pinnedDistanceTravelledMeters, pinnedTelemetry, pinnedTelemetryNanos, packet, now);
            pinnedTelemetryNanos = now;
            pinnedTelemetry = packet;
        }
        if (helmet) {
            // Only a packet that continues the same container and controller stream moves the
            // current helmet packet into the previous slot. Otherwise the pair is broken, so
            // helmetTelemetryFrame shows raw values instead of rates computed across two streams.
            if (sameTelemetryStream(helmetTelemetry, packet)) {
                previousHelmetTelemetry = helmetTelemetry;
                previousHelmetTelemetryNanos = helmetTelemetryNanos;
            } else {
                previousHelmetTelemetry = null;
                previousHelmetTelemetryNanos = Long.MIN_VALUE;
            }
            helmetDistanceTravelledMeters = accumulateDistance(helmetDistanceTravelledMeters, helmetTelemetry, helmetTelemetryNanos, packet, now);
            helmetTelemetryNanos = now;
            helmetTelemetry = packet;
        }

        FlightControlComputerScreen screen = openScreen();
        if (screen != null && screen.getMenu().containerId == packet.containerId()) {
            screen.onTelemetry(packet);
        }
    }

    /**
     * Arm the HUD overlay to mirror a specific controller after the GUI closes.
     * Cached state is reset when PIN targets a different controller so the HUD
     * doesn't briefly describe the wrong flight after the player retargets it.
     */
    public static void pinHud(@Nullable BlockPos controllerPos) {
        // Passing the position that is already pinned keeps the caches, so repeated calls don't
        // reset the distance total; passing null unpins and clears them.
        if (!java.util.Objects.equals(pinnedControllerPos, controllerPos)) {
            pinnedSnapshot = null;
            pinnedTelemetry = null;
            pinnedTelemetryNanos = Long.MIN_VALUE;
            pinnedDistanceTravelledMeters = 0.0D;
        }
        pinnedControllerPos = controllerPos;
    }

    /**
     * A null argument is never reported as pinned, even when nothing is pinned.
     */
    public static boolean isHudPinned(@Nullable BlockPos controllerPos) {
        return controllerPos != null && controllerPos.equals(pinnedControllerPos);
    }

    /**
     * Arm helmet HUD mirroring for a controller, independent of {@link #pinHud}.
     * Cached helmet state is reset when the target controller changes.
     */
    public static void pinHelmetHud(@Nullable BlockPos controllerPos) {
        // Same reset rule as pinHud, and it also clears the previous-packet slot used for
        // extrapolation.
        if (!java.util.Objects.equals(helmetControllerPos, controllerPos)) {
            helmetSnapshot = null;
            previousHelmetTelemetry = null;
            previousHelmetTelemetryNanos = Long.MIN_VALUE;
            helmetTelemetry = null;
            helmetTelemetryNanos = Long.MIN_VALUE;
            helmetDistanceTravelledMeters = 0.0D;
        }
        helmetControllerPos = controllerPos;
    }

    @Nullable
    public static FccTelemetryPacket pinnedTelemetry() {
        // Checks the packet's own position against the pin again, so a caller gets null rather
        // than another controller's packet.
        if (pinnedControllerPos == null || pinnedTelemetry == null) return null;
        BlockPos packetPos = BlockPos.of(pinnedTelemetry.controllerPosLong());
        return packetPos.equals(pinnedControllerPos) ? pinnedTelemetry : null;
    }

    @Nullable
    public static FccTelemetryPacket helmetTelemetry() {
        if (helmetControllerPos == null || helmetTelemetry == null) return null;
        BlockPos packetPos = BlockPos.of(helmetTelemetry.controllerPosLong());
        return packetPos.equals(helmetControllerPos) ? helmetTelemetry : null;
    }

    /**
     * Returns positive infinity when there is no usable helmet packet, so a comparison against any
     * finite age limit treats it as too old. Example: a packet received 250 ms ago gives 0.25.
     */
    public static double helmetTelemetryAgeSeconds() {
        // Copied into locals so the checks and the age below all use one packet and one timestamp.
        FccTelemetryPacket packet = helmetTelemetry;
        long receivedNanos = helmetTelemetryNanos;
        if (helmetControllerPos == null || packet == null || receivedNanos == Long.MIN_VALUE) return Double.POSITIVE_INFINITY;
        BlockPos packetPos = BlockPos.of(packet.controllerPosLong());
        if (!packetPos.equals(helmetControllerPos)) return Double.POSITIVE_INFINITY;
        return Math.max(0.0D, (System.nanoTime() - receivedNanos) / 1_000_000_000.0D);
    }

    /**
     * Smoothed HUD frame for helmet telemetry. Between packets, attitude and
     * velocity are extrapolated from the deltas between the last two received
     * telemetry frames, and altitude from the reported climb rate.
     */
    @Nullable
    public static HelmetTelemetryFrame helmetTelemetryFrame() {
        if (helmetControllerPos == null) return null;
        FccTelemetryPacket latest = helmetTelemetry;
        if (latest == null) return null;
        if (!BlockPos.of(latest.controllerPosLong()).equals(helmetControllerPos)) return null;

        FccTelemetryPacket previous = previousHelmetTelemetry;
        long latestNanos = helmetTelemetryNanos;
        long previousNanos = previousHelmetTelemetryNanos;
        // Seconds since the latest helmet packet arrived, floored at zero.
        double frameDelta = Math.max(0.0D, (System.nanoTime() - latestNanos) / 1_000_000_000.0D);
        // Rates need a valid previous packet from the same stream; without one the frame carries
        // the latest packet's raw values.
        if (previous == null || previousNanos == Long.MIN_VALUE || !sameTelemetryStream(previous, latest)) {
            return HelmetTelemetryFrame.fromLatest(latest);
        }

        // Interval between the two packets, floored at 1 ms so the rate divisions below never
        // divide by zero, even when both packets carry the same timestamp.
        double packetDelta = Math.max(0.001D, (latestNanos - previousNanos) / 1_000_000_000.0D);
        // Example with packets 0.05 s apart: 0.02 s after the latest packet the extrapolation is
        // 0.02 s, and 0.2 s after it is min(0.2, min(0.35, 0.05)) = 0.05 s. The HUD therefore
        // never projects further than one packet interval, and past 0.35 s it shows the raw latest
        // values.
        double extrapolation = frameDelta > MAX_HELMET_STALE_SECONDS
                ? 0.0D
                : Math.min(frameDelta, Math.min(MAX_HELMET_EXTRAPOLATION_SECONDS, packetDelta));

        // The heading difference is wrapped first, so a turn from 350 to 10 degrees counts as +20
        // rather than -340; pitch and roll differences are not wrapped.
        float headingRate = Mth.wrapDegrees(latest.headingDeg() - previous.headingDeg()) / (float) packetDelta;
        float pitchRate = (latest.pitchDeg() - previous.pitchDeg()) / (float) packetDelta;
        float rollRate = (latest.rollDeg() - previous.rollDeg()) / (float) packetDelta;
        float velXRate = (latest.velX() - previous.velX()) / (float) packetDelta;
        float velYRate = (latest.velY() - previous.velY()) / (float) packetDelta;
        float velZRate = (latest.velZ() - previous.velZ()) / (float) packetDelta;

        // Altitude is projected with the reported climb rate rather than a packet delta, and
        // climbRate itself is passed through unchanged. The projected heading is wrapped again.
        return new HelmetTelemetryFrame(
                latest,
                wrapTelemetryDegrees(latest.headingDeg() + headingRate * (float) extrapolation),
                latest.pitchDeg() + pitchRate * (float) extrapolation,
                latest.rollDeg() + rollRate * (float) extrapolation,
                latest.altitude() + latest.climbRate() * extrapolation,
                latest.climbRate(),
                latest.velX() + velXRate * (float) extrapolation,
                latest.velY() + velYRate * (float) extrapolation,
                latest.velZ() + velZRate * (float) extrapolation);
    }

    /**
     * One helmet HUD frame: the source packet plus the attitude, altitude and velocity values to
     * show, which may be projected past the packet's own.
     */
    public record HelmetTelemetryFrame(
            FccTelemetryPacket packet,
            float headingDeg,
            float pitchDeg,
            float rollDeg,
            double altitude,
            float climbRate,
            float velX,
            float velY,
            float velZ) {
        /**
         * Frame with no extrapolation, used when there is no usable previous packet.
         */
        private static HelmetTelemetryFrame fromLatest(FccTelemetryPacket packet) {
            return new HelmetTelemetryFrame(packet,
                    packet.headingDeg(), packet.pitchDeg(), packet.rollDeg(),
                    packet.altitude(), packet.climbRate(),
                    packet.velX(), packet.velY(), packet.velZ());
        }
    }

    /** {@code true} when the given controller is the one currently pinned. */
    public static boolean acceptsTelemetryFor(BlockPos controllerPos) {
        // Only the pinned HUD target is consulted; the helmet target and the open screen play no
        // part.
        return pinnedControllerPos != null && pinnedControllerPos.equals(controllerPos);
    }

    /** {@code FccGuiSnapshot} for the given menu container, or null if none cached. */
    public static FccGuiSnapshot snapshotFor(int containerId) {
        // Matches on container id alone, so a snapshot stored while no screen was open is returned
        // for the container id it arrived with.
        return cachedContainerId == containerId ? lastSnapshot : null;
    }

    @Nullable
    public static FccGuiSnapshot snapshotForPinned(int containerId) {
        // Prefers the pinned buffer, then the container-keyed snapshot when it describes the
        // pinned controller.
        if (pinnedControllerPos == null) return null;
        if (pinnedSnapshot != null && pinnedSnapshot.fccPos().equals(pinnedControllerPos)) {
            return pinnedSnapshot;
        }
        // Fall back to the container-keyed snapshot when it describes the pinned controller.
        if (cachedContainerId == containerId && lastSnapshot != null
                && lastSnapshot.fccPos().equals(pinnedControllerPos)) {
            return lastSnapshot;
        }
        // This accepts the container-keyed snapshot for the pinned controller whatever container
        // it came from.
        if (lastSnapshot != null && lastSnapshot.fccPos().equals(pinnedControllerPos)) {
            return lastSnapshot;
        }
        return null;
    }

    @Nullable
    public static FccGuiSnapshot helmetSnapshot() {
        // Falls back to the container-keyed snapshot when it describes the helmet controller,
        // whatever its container id.
        if (helmetControllerPos == null) return null;
        if (helmetSnapshot != null && helmetSnapshot.fccPos().equals(helmetControllerPos)) {
            return helmetSnapshot;
        }
        if (lastSnapshot != null && lastSnapshot.fccPos().equals(helmetControllerPos)) {
            return lastSnapshot;
        }
        return null;
    }

    /** {@code FccTelemetryPacket} for the given menu container, or null if none cached. */
    public static FccTelemetryPacket telemetryFor(int containerId) {
        return cachedContainerId == containerId ? lastTelemetry : null;
    }

    /**
     * After this, no telemetry is kept until pinHud or pinHelmetHud sets a target or an FCC screen
     * is open.
     */
    public static void clear() {
        cachedContainerId = -1;
        lastSnapshot = null;
        lastTelemetry = null;
        lastTelemetryNanos = Long.MIN_VALUE;
        distanceTravelledMeters = 0.0D;
        // Also tear down the pinned and helmet HUD caches.
        pinnedControllerPos = null;
        pinnedSnapshot = null;
        pinnedTelemetry = null;
        pinnedTelemetryNanos = Long.MIN_VALUE;
        pinnedDistanceTravelledMeters = 0.0D;

        helmetControllerPos = null;
        helmetSnapshot = null;
        previousHelmetTelemetry = null;
        previousHelmetTelemetryNanos = Long.MIN_VALUE;
        helmetTelemetry = null;
        helmetTelemetryNanos = Long.MIN_VALUE;
        helmetDistanceTravelledMeters = 0.0D;
    }

    @Nullable
    private static Integer openContainerId() {
        // Boxed so that null can mean no FCC screen; the == comparisons in the apply methods unbox
        // it, after checking it for null.
        FlightControlComputerScreen screen = openScreen();
        return screen != null
                ? Integer.valueOf(screen.getMenu().containerId)
                : null;
    }

    @Nullable
    private static FlightControlComputerScreen openScreen() {
        Minecraft mc = Minecraft.getInstance();
        // Null when there is no client instance or the current screen is not an FCC screen.
        return mc != null && mc.screen instanceof FlightControlComputerScreen s ? s : null;
    }

    /** Empty snapshot used as a safe default before the first sync arrives. */
    public static FccGuiSnapshot empty() {
        // A new instance is built on every call, and nothing here stores it in any buffer.
        return new FccGuiSnapshot(
                BlockPos.ZERO, FlightMode.OFF, NoseAxis.POS_Z,
                FccDiagramProfile.BALLOON_ZEPPELIN,
                0.0D, 0.0D, 0.0D,
                EnumSet.noneOf(SensorRequirement.class),
                false, 0, 0, 0, 0, 0,
                "", null, null, null, null,
                0, 0, 0, 0,
                "", 1,
                0, 0, 0, 0, 0,
                List.of(),
                List.of(), List.of(), List.of(), List.of(),
                List.of(), List.of(),
                0, 0, 0, 0, 0, 0,
                2, null, "", "No Pathfinder linked",
                false, 0.0F, 0, 0, 0.0D, 0,
                List.of(), true, false, false,
                0.0D, 0.0D, 0,
                8.0F, Double.NaN, Double.NaN, Double.NaN,
                "", 1.0F, true, 100.0F);
    }



    /**
     * The container-keyed total wins when its id matches. Otherwise the pinned total is used when
     * the latest pinned packet came from that container, and 0 otherwise; the helmet total is
     * never returned here.
     */
    public static double distanceTravelledMeters(int containerId) {
        if (cachedContainerId == containerId) {
            return distanceTravelledMeters;
        }
        if (pinnedTelemetry != null && pinnedTelemetry.containerId() == containerId) {
            return pinnedDistanceTravelledMeters;
        }
        return 0.0D;
    }

    /**
     * Add the distance covered at the new packet's speed over the time since the
     * previous packet of the same stream. Packets from another container or
     * controller leave the total unchanged.
     */
    private static double accumulateDistance(double current, @Nullable FccTelemetryPacket previous, long previousNanos,
                                             FccTelemetryPacket packet, long nowNanos) {
        // Without a previous packet there is no interval, so the first packet of a stream adds
        // nothing.
        if (previous == null || previousNanos == Long.MIN_VALUE) return current;
        if (previous.containerId() != packet.containerId()
                || previous.controllerPosLong() != packet.controllerPosLong()) {
            return current;
        }
        // Example: previous packet 0.5 s ago and new velocity (3, 0, 4) add sqrt(9 + 16) x 0.5 =
        // 2.5 m. The new packet's speed is applied over the whole interval.
        double dt = Math.max(0.0D, (nowNanos - previousNanos) / 1_000_000_000.0D);
        return current + Math.sqrt(packet.velX() * packet.velX() + packet.velY() * packet.velY()
                + packet.velZ() * packet.velZ()) * dt;
    }

    private static void switchCachedContainer(int containerId) {
        if (cachedContainerId != containerId) {
            lastSnapshot = null;
            lastTelemetry = null;
            lastTelemetryNanos = Long.MIN_VALUE;
            distanceTravelledMeters = 0.0D;
        }
        cachedContainerId = containerId;
    }

    /**
     * Same stream means the same container id and the same packed controller position; a null on
     * either side gives false.
     */
    private static boolean sameTelemetryStream(@Nullable FccTelemetryPacket previous, @Nullable FccTelemetryPacket latest) {
        return previous != null
                && latest != null
                && previous.containerId() == latest.containerId()
                && previous.controllerPosLong() == latest.controllerPosLong();
    }

    /**
     * Maps the projected heading back into the -180..180 range that Mth.wrapDegrees produces,
     * matching the wrapped heading rate.
     */
    private static float wrapTelemetryDegrees(float degrees) {
        return Mth.wrapDegrees(degrees);
    }

}

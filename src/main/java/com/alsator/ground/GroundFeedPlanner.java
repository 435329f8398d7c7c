/*
 * Builds each tick's telemetry packet. Every section is encoded with GroundCodec.section. Fast
 * sections are always included. A slow section is included only when its CRC32 differs from the
 * one last sent, or on a full refresh. The included sections are joined by GroundCodec.join. The
 * sent CRCs and lastFull persist across calls, so one planner serves a single stream of ticks.
 */
package com.alsator.ground;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;
import java.util.zip.CRC32;

/**
 * Decides which sections of the telemetry travel this tick.
 *
 * <p>Fast sections always do. Slow sections go when their bytes changed, or all of them once
 * per refresh period.</p>
 */
public final class GroundFeedPlanner {

    public static final int REFRESH_TICKS = 200; // 10 s

    private final long[] sent = new long[GroundCodec.Section.values().length];
    private long lastFull = Long.MIN_VALUE;

    public GroundFeedPlanner() {
        reset();
    }

    /** Forgets what was sent, so the next packet carries every section. */
    public void reset() {
        // CRC32 values are never negative, so -1 matches no checksum and every slow section goes
        // in the next packet.
        Arrays.fill(sent, -1L);
        lastFull = Long.MIN_VALUE;
    }

    /** The wire bytes of the next section packet. */
    public byte[] next(GroundSnapshot snapshot, long gameTime) {
        // For example, with lastFull at 1000 a refresh happens at 1200 but not at 1199.
        boolean refresh = lastFull == Long.MIN_VALUE
                || gameTime - lastFull >= REFRESH_TICKS
                || gameTime < lastFull; // time going backwards also forces a full refresh
        Map<GroundCodec.Section, byte[]> changed = new EnumMap<>(GroundCodec.Section.class);
        for (GroundCodec.Section section : GroundCodec.Section.values()) {
            byte[] bytes = GroundCodec.section(snapshot, section);
            if (section.fast()) {
                changed.put(section, bytes);
                continue;
            }
            long crc = crc(bytes);
            if (refresh || crc != sent[section.ordinal()]) {
                changed.put(section, bytes);
                // A CRC is recorded only when its section is actually sent.
                sent[section.ordinal()] = crc;
            }
        }
        if (refresh) {
            lastFull = gameTime;
        }
        return GroundCodec.join(changed);
    }

    static long crc(byte[] bytes) {
        CRC32 crc = new CRC32();
        crc.update(bytes);
        return crc.getValue();
    }
}

/*
 * One instance per connection keeps a CRC32 for each slow section and the tick of the last full
 * refresh. Each call to next encodes every section. Fast sections are always kept; a slow section
 * is kept only on a refresh or when its checksum differs from the one last sent. reset forces the
 * next call to send everything.
 */
package com.alsator.aerial;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;
import java.util.zip.CRC32;

/**
 * Plans what one connection puts on the wire each ping: the fast sections always, the slow sections only when their
 * encoded bytes have changed since last sent, and every section on the periodic refresh.
 */
public final class AerialFeedPlanner {

    /** Full-set cadence in ticks. */
    public static final int REFRESH_TICKS = 200;

    /**
     * After reset each entry is -1, which no CRC32 value (0 to 2^32 - 1) can equal, so every slow
     * section counts as changed.
     */
    private final long[] sent = new long[AerialCodec.Section.values().length];
    private long lastFull = Long.MIN_VALUE;

    public AerialFeedPlanner() {
        reset();
    }

    /** Forget everything sent, so the next ping carries every section once. */
    public void reset() {
        Arrays.fill(sent, -1L);
        lastFull = Long.MIN_VALUE;
    }

    /** The joined body for this ping. */
    public byte[] next(AerialSnapshot snapshot, long nowTick) {
        // A refresh happens when nothing has been sent yet, when at least 200 ticks have passed,
        // or when the tick went backwards. With the last full refresh at 1000, tick 1199 is not a
        // refresh but 1200 is.
        boolean refresh = lastFull == Long.MIN_VALUE || nowTick - lastFull >= REFRESH_TICKS || nowTick < lastFull;
        Map<AerialCodec.Section, byte[]> out = new EnumMap<>(AerialCodec.Section.class);
        for (AerialCodec.Section section : AerialCodec.Section.values()) {
            byte[] body = AerialCodec.section(snapshot, section);
            if (section.fast()) {
                out.put(section, body);
                continue;
            }
            long crc = crc(body);
            if (refresh || crc != sent[section.ordinal()]) {
                out.put(section, body);
                sent[section.ordinal()] = crc;
            }
        }
        // The refresh cadence counts only from full sends, not from change-driven sends.
        if (refresh) lastFull = nowTick;
        return AerialCodec.join(out);
    }

    static long crc(byte[] body) {
        CRC32 crc = new CRC32();
        crc.update(body);
        return crc.getValue();
    }
}

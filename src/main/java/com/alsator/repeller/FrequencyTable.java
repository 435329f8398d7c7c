/*
 * Gives every entity id a slot between MIN_TENTHS and MAX_TENTHS, with no two ids sharing a slot
 * while free slots remain. build sorts the measured ids by name, rounds and clamps each measure,
 * and claims that slot or the nearest free one. It then places every id left over from entityIds
 * at a slot derived from an FNV-1a hash of the id. A shared BitSet of taken slots carries the
 * state between both passes. The finished map is read-only, and lookups for unknown ids fall back
 * to the same hash slot.
 */
package com.alsator.repeller;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * Assigns every entity id a distinct frequency, in tenths of a kHz.
 *
 * <p>Measured types claim their value rounded to the tenth. When two types land on the same
 * slot, the later one walks outward to the nearest free slot. Types with no measure start
 * from a slot picked by a hash of their id, so the same roster yields the same table on
 * every run.</p>
 */
public final class FrequencyTable
{
    /** 200–650 kHz, to the tenth. */
    public static final int MIN_TENTHS = 200;
    public static final int MAX_TENTHS = 650;

    /**
     * Inclusive count of slots: 650 - 200 + 1 = 451. Bit i of the taken set stands for slot
     * MIN_TENTHS + i.
     */
    public static final int SLOTS = MAX_TENTHS - MIN_TENTHS + 1;

    private final Map<String, Integer> tenths;

    private FrequencyTable(Map<String, Integer> tenths)
    {
        this.tenths = Collections.unmodifiableMap(tenths);
    }

    /**
     * Build the table from the measured frequencies, then give every remaining id a slot.
     *
     * @param measures id → measured frequency in kHz; null and NaN values are skipped, the
     *                 rest are clamped into range
     * @param entityIds every id that should get a slot even without a measure
     */
    public static FrequencyTable build(Map<String, Double> measures, Collection<String> entityIds)
    {
        BitSet taken = new BitSet(SLOTS);
        Map<String, Integer> claims = new HashMap<>();

        // Measured ids are walked in sorted order, not HashMap order, so a collision always
        // displaces the id that sorts later. An id with a measure gets a slot even if entityIds
        // doesn't list it.
        for (String id : new TreeSet<>(measures.keySet()))
        {
            Double measured = measures.get(id);
            if (measured == null || measured.isNaN()) continue;
            // The measure is scaled to tenths and rounded before clamping; for example, 30.04
            // becomes 300.4, which rounds to slot 300.
            int tenths = clampTenths((int) Math.round(measured * 10.0));
            claims.put(id, claim(taken, tenths));
        }

        TreeSet<String> strays = new TreeSet<>(entityIds);
        // Ids that already claimed a slot through a measure are not placed a second time. Because
        // measured ids claim first, a hashed id never pushes a measured one off its slot.
        strays.removeAll(claims.keySet());
        for (String id : strays)
        {
            claims.put(id, claim(taken, homeSlot(id)));
        }

        return new FrequencyTable(claims);
    }

    /** The claimed frequency in tenths, or the home slot for an id the table doesn't hold. */
    public int tenthsOf(String entityId)
    {
        Integer tenths = this.tenths.get(entityId);
        // Unknown ids get their hash slot without claiming it, so the result may equal another
        // id's slot.
        return tenths != null ? tenths : homeSlot(entityId);
    }

    public boolean contains(String entityId)
    {
        return this.tenths.containsKey(entityId);
    }

    public int size()
    {
        return this.tenths.size();
    }

    /** All ids, lowest frequency first, with the id as the tiebreak. */
    public List<String> byFrequency()
    {
        List<String> ids = new ArrayList<>(this.tenths.keySet());
        ids.sort((Comparator<String>) (a, b) ->
        {
            // Ids present in the sort are keys of the map, so both get() calls return a value.
            int compare = Integer.compare(this.tenths.get(a), this.tenths.get(b));
            return compare != 0 ? compare : a.compareTo(b);
        });
        return ids;
    }

    /** Tenths as a number with one decimal, e.g. {@code 283.5}. */
    public static String format(int tenths)
    {
        return (tenths / 10) + "." + Math.abs(tenths % 10);
    }

    /** The slot an id starts from when no measure pins it. */
    public static int homeSlot(String entityId)
    {
        // remainderUnsigned treats the hash as an unsigned 64-bit number, so the offset is always
        // 0..450 even when the hash is negative.
        return MIN_TENTHS + (int) Long.remainderUnsigned(fnv1a64(entityId), SLOTS);
    }

    /** FNV-1a 64-bit: no seed, no JVM hashing, so the pick only changes with the id. */
    public static long fnv1a64(String value)
    {
        long hash = 0xcbf29ce484222325L;
        for (byte b : value.getBytes(StandardCharsets.UTF_8))
        {
            // Masking with 0xff feeds each UTF-8 byte as 0..255, not as a sign-extended Java byte.
            hash ^= b & 0xff;
            hash *= 0x100000001b3L;
        }
        return hash;
    }

    static int clampTenths(int raw)
    {
        return Math.max(MIN_TENTHS, Math.min(MAX_TENTHS, raw));
    }

    /** Nearest free slot walking outward from home, trying above before below at each distance. */
    private static int claim(BitSet taken, int home)
    {
        // Visits home, home+1, home-1, home+2, home-2 and so on. For example, if 300 is taken and
        // 301 is free, the result is 301; if 301 is also taken, the next try is 299. Offsets past
        // either end of the range are skipped, and the other side keeps going.
        for (int step = 0; step < SLOTS; step++)
        {
            int up = home + step;
            if (up <= MAX_TENTHS && !taken.get(up - MIN_TENTHS))
            {
                taken.set(up - MIN_TENTHS);
                return up;
            }
            int down = home - step;
            // At step 0, down equals up, which was just checked, so it is skipped.
            if (step > 0 && down >= MIN_TENTHS && !taken.get(down - MIN_TENTHS))
            {
                taken.set(down - MIN_TENTHS);
                return down;
            }
        }
        // Every slot is taken; keep the home slot.
        return home;
    }
}

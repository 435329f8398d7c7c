/*
 * Records one row of fixed channels per runner tick into a ring buffer and turns the kept window
 * into a CSV dump, a compressed binary blob and ride-quality measures. The runner calls begin,
 * then put for each channel it knows, then end; end copies the staged row into the ring at head
 * and overwrites the oldest sample once count reaches capacity. Reads address samples by offset
 * from the oldest kept one through index. save writes a deflated, checksummed blob, and load
 * rebuilds a new trace by replaying rows through begin and end, so the ring rules apply there too.
 */
package com.alsator.surveyor.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.zip.CRC32;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/// The black box: one row of channels per runner tick, held in a bounded ring, with
/// timestamped notes, a CSV dump, a compact binary save/load, and summary measures
/// of how the ride went.
public final class RouteTrace {

    /**
     * MAX_ROWS caps both any constructed ring and the row count load accepts; 72,000 rows is an
     * hour at the same rate.
     */
    public static final int CAPACITY = 1_200; // samples: 60 seconds at 20 ticks per second
    public static final int MAX_ROWS = 72_000;
    public static final int MAX_NOTES = 64;

    public static final double G = 11.0;           // acceleration of one "g" in trace units
    public static final double JOLT_G = 2.0;       // combined acceleration, in g, that counts as a jolt
    public static final double SURGE_BAND = 0.3;   // smoothed acceleration beyond which a surge direction is taken
    public static final double STRAIGHT_KAPPA = 0.01; // curvature below this over the whole window counts as straight

    /// Wheel movement that counts as a change of direction when looking for hunting.
    public static final double HUNT_BAND = 0.25;

    /// Every column, with the scale it is stored at.
    public enum Ch {
        STATE(1), MODE(1),
        S(0), X(0), Z(0), LATERAL(1_000),
        HEADING(100),
        SPEED(500), ACCEL(100),
        YAW_RAW(1_000), YAW(1_000),
        PLAN(500), TARGET(500), TARGET_ACCEL(100),
        CMD_THROTTLE(10_000), CMD_BRAKE(10_000), CMD_STEER(10_000),
        OUT_THROTTLE(10_000), OUT_BRAKE(10_000), OUT_STEER(10_000),
        WHEEL_WANT(100), WHEEL_SENT(100),
        KAPPA(10_000), PATH_KAPPA(10_000),
        OBSTACLE(100), GAP(100),
        PITCH(100), ROLL(100);

        /// 0 means float storage; otherwise values are stored as shorts in units of 1/scale.
        public final int scale;
        Ch(int scale) { this.scale = scale; }
        public boolean isFloat() { return scale == 0; }
    }

    /**
     * Cached once because values() returns a fresh array on each call; its order fixes the column
     * order in rows, in the CSV and in the binary form.
     */
    static final Ch[] CH = Ch.values();

    /// A text marker at a game tick.
    public record Note(long tick, String text) {}

    private final int capacity;
    private final long[] ticks;
    /**
     * Channel-major layout lets col() and save read one channel contiguously, and ticks shares the
     * same ring slot index.
     */
    private final float[][] data;          // layout: [channel][sample]
    private final ArrayDeque<Note> notes = new ArrayDeque<>();
    /**
     * head is the slot the next end() writes and count is how many slots hold samples, never above
     * capacity.
     */
    private int head, count;

    // The runner fills one row, then commits it.
    private final float[] row = new float[CH.length];
    /**
     * Long.MIN_VALUE marks that no row is open, which is what end() checks before committing.
     */
    private long rowTick = Long.MIN_VALUE;

    public RouteTrace() { this(CAPACITY); }

    public RouteTrace(int capacity) {
        // Requests are clamped into 1..MAX_ROWS, so 0 or a negative gives a one-sample ring and
        // 100,000 gives 72,000.
        this.capacity = Math.max(1, Math.min(MAX_ROWS, capacity));
        this.data = new float[CH.length][this.capacity];
        this.ticks = new long[this.capacity];
    }

    public int capacity() { return capacity; }

    /// Start filling the row for this tick.
    public void begin(long gameTime) {
        rowTick = gameTime;
        Arrays.fill(row, Float.NaN);   // anything not written is a gap, not a zero
    }

    /**
     * Writes only the staged row, and nothing reaches the ring until end(); a put without begin
     * changes the row, but the next begin clears it.
     */
    public void put(Ch ch, double value) { row[ch.ordinal()] = (float) value; }

    /// Commit the row. Without [begin] nothing is stored - calling it twice
    /// cannot add a second identical row.
    public void end() {
        if (rowTick == Long.MIN_VALUE) return;
        // Every channel is copied, so channels not put this tick store NaN.
        for (int c = 0; c < CH.length; c++) data[c][head] = row[c];
        ticks[head] = rowTick;
        // Example with capacity 3: after four commits head is 1, count stays 3, and slot 0 holds
        // the fourth row over the first.
        head = (head + 1) % capacity;
        count = Math.min(capacity, count + 1);
        rowTick = Long.MIN_VALUE;
    }

    /// A marker; empty text is ignored, long text is cut to 200 characters and the oldest
    /// note is dropped once [MAX_NOTES] are held.
    public void note(long gameTime, String text) {
        if (text == null || text.isEmpty()) return;
        while (notes.size() >= MAX_NOTES) notes.removeFirst();
        notes.addLast(new Note(gameTime, text.length() > 200 ? text.substring(0, 200) : text));
    }

    /**
     * The data arrays are not wiped, because resetting count is enough: every read goes through
     * index and count.
     */
    public void clear() { head = 0; count = 0; notes.clear(); rowTick = Long.MIN_VALUE; }
    public int size() { return count; }

    /// Sample [offset] counted from the oldest kept sample. NaN means "not measured".
    /// @param offset 0 … [size]-1, oldest first
    public double get(Ch ch, int offset) { return data[ch.ordinal()][index(offset)]; }

    /**
     * The oldest kept sample sits count slots behind head, and floorMod keeps the wrapped result
     * non-negative. Example: capacity 5, head 2, count 5 maps offset 0 to slot 2 and offset 4 to
     * slot 1. Offsets outside 0..size-1 are not checked.
     */
    private int index(int offset) { return Math.floorMod(head - count + offset, capacity); }

    public long tick(int offset) { return ticks[index(offset)]; }

    /**
     * Returns a snapshot copy, so later note() calls do not alter it.
     */
    public List<Note> notes() { return List.copyOf(notes); }

    /// Every sample in order with the tick in the first column; unmeasured cells are left
    /// empty. Notes follow as "# tick text" lines.
    public String csv() {
        var sb = new StringBuilder("tick");
        // Header names are the lower-case enum names in ordinal order, matching the column order
        // written for each row below.
        for (var c : CH) sb.append(',').append(c.name().toLowerCase(Locale.ROOT));
        sb.append('\n');
        for (int i = 0; i < count; i++) {
            sb.append(tick(i));
            for (var c : CH) {
                var v = get(c, i);
                sb.append(',');
                // Float channels get three decimals and scaled ones four.
                if (!Double.isNaN(v)) sb.append(String.format(Locale.ROOT,
                        c.isFloat() ? "%.3f" : "%.4f", v));
            }
            sb.append('\n');
        }
        // Notes come after all rows as one block and are not interleaved by tick.
        for (var n : notes) sb.append("# ").append(n.tick()).append(' ').append(n.text()).append('\n');
        return sb.toString();
    }

    public record Measures(int jolts, double joltPeakG, double surgesPerMinute,
                           double cruiseSeconds, double speedErrorRms,
                           double worstSlowing, int brakeApplications,
                           double wheelHuntPerSecond, double straightSeconds, double sideChangesPerSecond,
                           double crossTrackRms, double crossTrackMax,
                           double runningSeconds) {
        @Override
        public String toString() {
            return String.format(Locale.ROOT,
                    "jolts %d (peak %.1f g), surges %.1f/min over %.0f s cruise, speed err %.2f, "
                    + "slowing %.2f b/s2, brakes %d, wheel hunting %.2f/s over %.0f s straight, "
                    + "sides %.3f/s, xtrack rms %.2f max %.2f, running %.0f s",
                    jolts, joltPeakG, surgesPerMinute, cruiseSeconds, speedErrorRms,
                    worstSlowing, brakeApplications, wheelHuntPerSecond, straightSeconds, sideChangesPerSecond,
                    crossTrackRms, crossTrackMax, runningSeconds);
        }
    }

    /// Whether a STATE value is one of the moving runner states.
    static boolean running(double state) {
        // Rounding absorbs the float storage of STATE, and the value is compared with
        // RouteRunner.State ordinals, so the meaning of stored states follows that enum's order.
        var st = (int) Math.round(state);
        return st == RouteRunner.State.RUNNING.ordinal() || st == RouteRunner.State.APPROACHING.ordinal()
                || st == RouteRunner.State.DEPARTING.ordinal();
    }

    /// Whether a STATE value is a moving state, joining or waiting.
    static boolean normal(double state) {
        var st = (int) Math.round(state);
        return running(state) || st == RouteRunner.State.JOINING.ordinal()
                || st == RouteRunner.State.WAITING.ordinal();
    }

    public Measures measures() { return measures(60); }

    /// @param settleTicks how many consecutive running ticks must pass before the
    ///   settled measures start counting
    public Measures measures(int settleTicks) {
        // Every sample is taken as 20 ticks per second, whatever gaps exist in the recorded ticks.
        final double dt = 0.05;                 // one runner tick in seconds
        final int n = count;
        // Columns are copied out once, oldest first, so the loop below indexes plain arrays by
        // offset.
        double[] v = col(Ch.SPEED), state = col(Ch.STATE);
        double[] plan = col(Ch.PLAN), yaw = col(Ch.YAW), yawRaw = col(Ch.YAW_RAW);
        double[] lat = col(Ch.LATERAL), brake = col(Ch.OUT_BRAKE), steer = col(Ch.OUT_STEER);
        double[] wheel = col(Ch.WHEEL_SENT), kappa = col(Ch.PATH_KAPPA);
        double[] tAccel = col(Ch.TARGET_ACCEL), target = col(Ch.TARGET);

        // The wanted speed: the target where recorded, the plan otherwise.
        double[] want = new double[n];
        for (int i = 0; i < n; i++) want[i] = fin(target[i]) ? target[i] : plan[i];

        // Acceleration from consecutive speed samples (20 ticks per second); a gap or a
        // missing speed gives NaN, not zero.
        double[] a = new double[n];
        for (int i = 1; i < n; i++) {
            // Example: speeds 2.00 then 2.10 on ticks 100 and 101 give 0.10 times 20 = 2.0; the
            // same speeds on ticks 100 and 102 give NaN.
            a[i] = consecutive(i) && fin(v[i]) && fin(v[i - 1]) ? (v[i] - v[i - 1]) * 20.0 : Double.NaN;
        }
        // Smoothed over up to five samples, skipping non-finite ones.
        double[] as = new double[n];
        for (int i = 0; i < n; i++) {
            double s = 0; int c = 0;
            // The window starts at index 1 because a[0] has no predecessor, so at i = 0 it
            // averages only a[1] and a[2].
            for (int k = Math.max(1, i - 2); k <= Math.min(n - 1, i + 2); k++) {
                if (fin(a[k])) { s += a[k]; c++; }
            }
            as[i] = c == 0 ? Double.NaN : s / c;
        }
        int nJolt = 0; double peakG = 0;
        int nRun = 0, runStreak = 0;
        int nLat = 0; double sumY2 = 0, maxY = 0;
        int nSpeed = 0; double cruiseSeconds = 0, sumErr2 = 0;
        int surges = 0, surgeSign = 0; double worstSlowing = 0;
        int nBrakeOn = 0, brakeNow = 0; double nStraight = 0; int nSide = 0, sideSign = 0;
        int hunts = 0, huntDir = 0; double huntRef = Double.NaN;

        for (int i = 0; i < n; i++) {
            boolean running = fin(state[i]) && running(state[i]);
            // Any non-running tick, including a missing STATE, resets the streak. settled
            // therefore means settleTicks running ticks in an unbroken row; the default of 60 is
            // three seconds.
            runStreak = running ? runStreak + 1 : 0;
            boolean settled = runStreak >= settleTicks;

            // Jolts count over all normal states: longitudinal acceleration combined with
            // the centripetal part (speed times yaw rate).
            if (fin(state[i]) && normal(state[i]) && fin(a[i])) {
                double yr = fin(yaw[i]) ? yaw[i] : fin(yawRaw[i]) ? yawRaw[i] : 0.0;
                double centripetal = fin(v[i]) ? v[i] * yr : 0.0;
                double magG = Math.hypot(a[i], centripetal) / G;
                if (magG >= JOLT_G) { nJolt++; peakG = Math.max(peakG, magG); }
            }
            // Leaving the running states resets brake, surge and hunt tracking, so onsets and
            // reversals never pair across a stop; the jolt check above has already run for this
            // tick.
            if (!running) { brakeNow = 0; surgeSign = 0; huntRef = Double.NaN; huntDir = 0; continue; }
            nRun++;

            // Brake above 0.001 counts as applied, and holding it across ticks is a single
            // application.
            boolean brakingNow = fin(brake[i]) && brake[i] > 0.001;
            if (brakingNow && brakeNow == 0) nBrakeOn++;   // counts brake onsets
            brakeNow = brakingNow ? 1 : 0;

            // Running time and brake onsets count from the first running tick; everything below
            // waits for the streak.
            if (!settled) continue;

            if (fin(lat[i])) { double y = Math.abs(lat[i]); sumY2 += y * y; nLat++; maxY = Math.max(maxY, y); }
            double s = fin(steer[i]) ? steer[i] : 0;
            // The ±0.05 dead band ignores small steering, and a zero side keeps the previous sign.
            // So left, straight, left counts no change, while left then right counts one.
            int side = s > 0.05 ? 1 : s < -0.05 ? -1 : 0;
            if (side != 0 && sideSign != 0 && side != sideSign) nSide++;
            if (side != 0) sideSign = side;

            // Cruise: requested acceleration small or absent and the wanted speed steady.
            boolean flat = !fin(tAccel[i]) || Math.abs(tAccel[i]) < 0.15;
            // Any tick that fails the cruise test clears surgeSign, so a counted reversal must
            // happen within one unbroken cruise stretch.
            if (!flat || !steady(want, i) || !fin(v[i]) || !fin(want[i])) { surgeSign = 0; }
            else {
                cruiseSeconds += dt;
                nSpeed++;
                sumErr2 += (v[i] - want[i]) * (v[i] - want[i]);
                double ai = as[i];
                // Example: smoothed values 0.4, 0.1, -0.4, 0.5 set the sign to +1, leave it, flip
                // to -1 counting one surge, then flip to +1 counting a second; values inside ±0.3
                // change nothing.
                if (fin(ai)) {
                    // Surges count reversals of the smoothed acceleration's direction.
                    if (ai > SURGE_BAND) { if (surgeSign < 0) surges++; surgeSign = 1; }
                    else if (ai < -SURGE_BAND) { if (surgeSign > 0) surges++; surgeSign = -1; }
                }
            }
            // Keeps the hardest smoothed deceleration, as a positive number, while slowing is
            // requested; it stays 0 if acceleration never goes negative then.
            if (slowing(plan, tAccel, i) && fin(as[i])) worstSlowing = Math.max(worstSlowing, -as[i]);

            // Wheel hunting: reversals of the sent wheel value by more than HUNT_BAND on straight track.
            if (isStraight(kappa, i) && fin(wheel[i])) {
                nStraight += dt;
                double wh = wheel[i];
                // The first straight sample only sets the reference. huntRef then follows the
                // extreme in the current direction until the wheel backs off from it by more than
                // HUNT_BAND. Example: 0, 0.3, 0.5, 0.2 turns upward at 0.3, lifts the reference to
                // 0.5, then 0.2 < 0.25 turns downward and counts one hunt.
                if (Double.isNaN(huntRef)) huntRef = wh;
                else if (huntDir >= 0 && wh < huntRef - HUNT_BAND) {
                    if (huntDir > 0) hunts++;   // reversal counted once, at the extreme
                    huntDir = -1; huntRef = wh;
                } else if (huntDir <= 0 && wh > huntRef + HUNT_BAND) {
                    if (huntDir < 0) hunts++;
                    huntDir = 1; huntRef = wh;
                } else if (huntDir > 0) huntRef = Math.max(huntRef, wh);
                else if (huntDir < 0) huntRef = Math.min(huntRef, wh);
            } else { huntRef = Double.NaN; huntDir = 0; }
        }

        // The floor only prevents a zero divisor; with nLat at 0 the side rate is returned as 0
        // anyway. Rates divide counts by seconds, so 3 surges over 90 s of cruise give 2 per
        // minute.
        double lpSec = Math.max(1e-9, nLat * dt);
        return new Measures(nJolt, peakG,
                cruiseSeconds > 0 ? surges / (cruiseSeconds / 60.0) : 0.0,
                cruiseSeconds,
                nSpeed > 0 ? Math.sqrt(sumErr2 / nSpeed) : 0.0,
                worstSlowing,
                nBrakeOn,
                nStraight > 0 ? hunts / nStraight : 0.0, nStraight,
                nLat > 0 ? nSide / lpSec : 0.0,
                nLat > 0 ? Math.sqrt(sumY2 / nLat) : 0.0,
                nLat > 0 ? maxY : 0.0,
                nRun * dt);
    }

    /// Whether the value at [i] is at least 0.5 and everything within 40 samples either side
    /// is finite and within 5% of the highest of them.
    private boolean steady(double[] v, int i) {
        // Example: values between 9.6 and 10.0 pass because 0.4 ≤ 0.5, but a window touching 9.4
        // or holding any NaN fails; near the ends the window is simply shorter.
        if (!fin(v[i]) || v[i] < 0.5) return false;
        double hi = v[i], lo = v[i];
        for (int k = Math.max(0, i - 40); k <= Math.min(count - 1, i + 40); k++) {
            if (!fin(v[k])) return false;
            hi = Math.min(hi, v[k]);   // hi tracks the FLOOR
            lo = Math.max(lo, v[k]);   // lo tracks the CEILING
        }
        return (lo - hi) <= 0.05 * lo;
    }

    /// Slowing down: the requested acceleration where recorded, otherwise the plan's
    /// change over the last 10 samples.
    private boolean slowing(double[] plan, double[] tAccel, int i) {
        if (fin(tAccel[i])) return tAccel[i] < -0.2;
        if (i < 10 || !fin(plan[i]) || !fin(plan[i - 10])) return false;
        // This is the plan's change over ten ticks, half a second, as a rate: a drop from 6.0 to
        // 5.8 gives -0.4 and counts as slowing.
        return (plan[i] - plan[i - 10]) / (10 * 0.05) < -0.2;
    }

    /// Straight: path curvature finite and below [STRAIGHT_KAPPA] within 20 samples either side.
    private boolean isStraight(double[] kappa, int i) {
        // Any missing curvature in the 41-sample window makes the sample not straight, so straight
        // time never spans a recording gap.
        for (int k = Math.max(0, i - 20); k <= Math.min(count - 1, i + 20); k++) {
            if (!fin(kappa[k]) || Math.abs(kappa[k]) >= STRAIGHT_KAPPA) return false;
        }
        return true;
    }

    /// Whether sample [i] directly follows sample i-1 in game ticks.
    private boolean consecutive(int i) {
        // Compares recorded ticks, so a game-time jump, or a gap in a loaded file, makes the
        // acceleration at that sample NaN.
        return tick(i) - tick(i - 1) == 1;
    }

    private double[] col(Ch c) {
        double[] out = new double[count];
        for (int i = 0; i < count; i++) out[i] = get(c, i);
        return out;
    }

    private static boolean fin(double d) { return !Double.isNaN(d) && !Double.isInfinite(d); }

    static final int MAGIC = 0x52545243;   // "RTRC"
    static final int FORMAT = 1;
    static final short NAN = Short.MIN_VALUE; // "not measured"; -32767 is the lowest real value.

    /// Largest raw form save can write: header, MAX_ROWS ticks, every channel at four bytes per
    /// value, and MAX_NOTES notes of 200 characters at up to three bytes each.
    private static final int MAX_INFLATED = 28 + MAX_ROWS * 4 + CH.length * (4 + MAX_ROWS * 4)
            + MAX_NOTES * (10 + 3 * 200);

    /// Binary form: magic, format, channel count, row count, first tick then tick deltas,
    /// each channel's scale followed by its values, then the notes. The whole is deflated
    /// and a big-endian CRC32 of the compressed bytes is appended.
    public byte[] save() {
        // All writes go to memory; if the IOException path is ever taken the result is an empty
        // array, which load treats as empty input.
        try {
            var raw = new ByteArrayOutputStream();
            var o = new DataOutputStream(raw);
            o.writeInt(MAGIC);
            o.writeInt(FORMAT);
            o.writeInt(CH.length);
            o.writeInt(count);
            // Ticks are delta-coded, each delta clamped to the int range.
            long last = count > 0 ? tick(0) : 0;
            // A zero-row trace still writes a first tick of 0, which load reads and discards.
            o.writeLong(last);
            for (int i = 1; i < count; i++) {
                long t = tick(i);
                // Example: ticks 100, 101, 105 write 100 and then deltas 1 and 4; a delta beyond
                // the int range is stored clamped.
                o.writeInt((int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, t - last)));
                last = t;
            }
            for (var c : CH) {
                // Storing each channel's scale lets load decode a column without this build's
                // enum, which is how unknown trailing channels are read past.
                o.writeInt(c.scale);
                for (int i = 0; i < count; i++) {
                    double v = get(c, i);
                    // Float channels keep full float precision, while the others shrink to two
                    // bytes per sample.
                    if (c.isFloat()) o.writeFloat((float) v);
                    else o.writeShort(quantise(v, c.scale));
                }
            }
            o.writeInt(notes.size());
            for (var n : notes) { o.writeLong(n.tick()); o.writeUTF(n.text()); }
            o.flush();

            var packed = deflate(raw.toByteArray());
            // The CRC covers only the compressed bytes and fills the last four bytes high byte
            // first, the order load reassembles.
            var out = Arrays.copyOf(packed, packed.length + 4);
            int sum = crc(packed, packed.length);
            for (int j = 0; j < 4; j++) out[packed.length + j] = (byte) (sum >>> (24 - 8 * j));
            return out;
        } catch (IOException e) { return new byte[0]; }
    }

    /// Fixed point at 1/scale, clamped to ±32767; NaN becomes [NAN].
    static short quantise(double v, int scale) {
        if (Double.isNaN(v)) return NAN;
        // Example: 1.23456 at scale 100 becomes 123, and 400.0 at scale 100 would be 40000 so it
        // clamps to 32767. The negative clamp stops at -32767, keeping real values off the NAN
        // sentinel.
        double q = Math.rint(v * scale);
        if (q >= Short.MAX_VALUE) return Short.MAX_VALUE;
        if (q <= -Short.MAX_VALUE) return -Short.MAX_VALUE;
        return (short) q;
    }

    static float dequantise(short v, int scale) {
        if (v == NAN) return Float.NaN;
        // The max guards a zero scale, although load only calls this for non-zero scales.
        return (float) ((double) v / Math.max(1, scale));
    }

    private static byte[] deflate(byte[] in) {
        var d = new Deflater(Deflater.BEST_COMPRESSION);
        try {
            // Calling finish() first makes deflate() flush everything and eventually report
            // finished, which ends the loop below.
            d.setInput(in); d.finish();
            var out = new ByteArrayOutputStream(in.length / 4 + 64);
            var buf = new byte[8192];
            while (!d.finished()) out.write(buf, 0, d.deflate(buf));
            return out.toByteArray();
        } finally { d.end(); }   // releases the native memory
    }

    private static byte[] inflate(byte[] in) throws DataFormatException {
        var flat = new Inflater();
        try {
            flat.setInput(in);
            var out = new ByteArrayOutputStream(in.length * 4 + 64);
            var buf = new byte[8192];
            // Hard ceiling on the inflated size.
            int total = 0;
            // Ends at end of stream or on a truncated stream with no input left. It also throws
            // once more than MAX_INFLATED bytes come out, which bounds memory for any input.
            while (!flat.finished()) {
                int n = flat.inflate(buf);
                if (n == 0 && (flat.needsInput() || flat.needsDictionary())) break;   // truncated stream
                out.write(buf, 0, n);
                if ((total += n) > MAX_INFLATED) throw new DataFormatException("too large");
            }
            // A truncated stream returns what was inflated so far; the reads in load then run out
            // and the trace comes back empty.
            return out.toByteArray();
        } finally { flat.end(); }
    }

    private static int crc(byte[] data, int len) {
        var c = new CRC32();
        c.update(data, 0, len);
        // The unsigned 32-bit value is narrowed to an int, which keeps all its bits for comparison
        // with the stored four bytes.
        return (int) c.getValue();
    }

    /// Usage: `RouteTrace <trace file>` - prints the csv and the measures of a saved trace.
    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.out.println("usage: RouteTrace <trace file>");
            return;
        }
        // Any damage is absorbed by load, in which case this prints an empty CSV and all-zero
        // measures.
        var bytes = Files.readAllBytes(Path.of(args[0]));
        var trace = load(bytes);
        System.out.print(trace.csv());
        System.out.println("# " + trace.measures());
    }

    /// Rebuild a trace from [save]'s bytes. Channels beyond this build's set are read past.
    ///
    /// @return a new trace; empty on any rejection or damaged input
    public static RouteTrace load(byte[] bytes) {
        var fresh = new RouteTrace();
        // Fewer than five bytes cannot hold a checksum plus any payload.
        if (bytes == null || bytes.length < 5) return fresh;
        int clen = bytes.length - 4;
        int sum = 0;
        // Reassembles the big-endian CRC written by save; masking turns each signed byte into
        // 0..255 before it is shifted in.
        for (int j = 0; j < 4; j++) sum = sum << 8 | bytes[clen + j] & 0xFF;
        if (sum != crc(bytes, clen)) return fresh;
        try {
            var in = new DataInputStream(new ByteArrayInputStream(inflate(Arrays.copyOf(bytes, clen))));
            // The short-circuit skips reading FORMAT once the magic already differs.
            if (in.readInt() != MAGIC || in.readInt() != FORMAT) return fresh;
            int channels = in.readInt();
            int rows = in.readInt();
            // Sizes are checked before anything is allocated, so arrays are only ever sized from
            // validated counts.
            if (rows < 0 || rows > MAX_ROWS || channels < 0 || channels > 256) return fresh;
            // Capacity is at least CAPACITY and at least rows, so every loaded row fits and none
            // is overwritten.
            var t = new RouteTrace(Math.max(CAPACITY, rows));
            long[] stamps = new long[rows];
            if (rows > 0) stamps[0] = in.readLong();
            else in.readLong();
            // Rebuilds absolute ticks by summing the deltas, the inverse of save.
            for (int i = 1; i < rows; i++) stamps[i] = stamps[i - 1] + in.readInt();
            var cols = new float[CH.length][rows];
            for (var col : cols) Arrays.fill(col, Float.NaN);   // columns not in the file stay "not measured"
            // Unknown channels are still read in full, because their values must be consumed to
            // reach the next channel and the notes.
            for (int c = 0; c < channels; c++) {
                boolean known = c < CH.length;
                int scale = in.readInt();
                for (int i = 0; i < rows; i++) {
                    float v = scale == 0 ? in.readFloat() : dequantise(in.readShort(), scale);
                    if (known) cols[c][i] = v;
                }
            }
            int noteCount = in.readInt();
            // Notes beyond MAX_NOTES are left unread, which is harmless because nothing is read
            // after them.
            for (int i = 0; i < noteCount && i < MAX_NOTES; i++) t.note(in.readLong(), in.readUTF());
            for (int i = 0; i < rows; i++) {
                // Replaying through begin and end stores rows exactly as live recording would;
                // filling row directly skips put, but end still copies every channel.
                t.begin(stamps[i]);
                for (int c = 0; c < CH.length; c++) t.row[c] = cols[c][i];
                t.end();
            }
            return t;
        } catch (IOException | DataFormatException | RuntimeException e) {
            // Damaged or hostile input never escapes this method.
            return new RouteTrace();
        }
    }

    /**
     * Returns a fresh mutable list each call, so callers may change it without touching CH.
     */
    static List<Ch> channels() { return new ArrayList<>(List.of(CH)); }
}

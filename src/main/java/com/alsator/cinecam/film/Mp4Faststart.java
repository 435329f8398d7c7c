/*
 * Turns a fragmented MP4 into one plain file with its index first. parse walks the top-level
 * boxes, takes the track headers from moov, and collects each fragment's samples into per-track
 * tables and a file-ordered list of runs. rewrite builds the index twice: first with zero chunk
 * offsets to learn its size, then with the real offsets. It then writes ftyp, the index and a
 * 64-bit mdat header, and copies every run's bytes in the same order. rewriteInPlace stages the
 * result beside the film and moves it over the original, and clearLeftovers sweeps staging files
 * that have sat untouched too long.
 */
package com.alsator.cinecam.film;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.AccessDeniedException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Rewrites a fragmented MP4 into a plain one whose index sits in front of its media data, so a player can open
 * the film without reading to the end first.
 *
 * <p>The samples are copied over as they are; the index is rebuilt to name the places they will sit once the
 * index itself is at the front.
 */
public final class Mp4Faststart {

    /** Where a rewrite builds its output before it is moved over the original. */
    public static final String PART = ".indexing";

    /** How old a staging file must be before it counts as left behind. */
    static final long LEFTOVER_MS = 10L * 60 * 1000;

    /** How many times a move is tried before the failure stands, including the first. */
    private static final int MOVE_TRIES = 8;

    /**
     * Holds only static methods, so it is never instantiated.
     */
    private Mp4Faststart() {
    }

    /** Whether the film's samples are laid out in fragments. */
    public static boolean fragmented(Path movie) throws IOException {
        // Only the top-level boxes are scanned, and the answer comes from the first box that
        // settles it. A moof anywhere, or an mvex inside a moov, means fragmented.
        try (FileChannel in = FileChannel.open(movie, StandardOpenOption.READ)) {
            for (Box b : boxes(in, 0, in.size())) {
                if (b.is("moof")) {
                    return true;
                }
                if (b.is("moov")) {
                    // The whole moov is read into memory. Its children are then walked inside that
                    // buffer, with positions relative to the moov body.
                    ByteBuffer moov = read(in, b.body, b.end);
                    for (Box c : boxes(moov, 0, moov.limit())) {
                        if (c.is("mvex")) {
                            return true;
                        }
                    }
                }
            }
            // Also the answer for an empty file, where the size of zero leaves the loop with
            // nothing to visit.
            return false;
        }
    }

    /**
     * Rewrites a fragmented film into one whose index comes first, replacing {@code recording} with the result.
     *
     * @param recording the film to rewrite
     * @param stop      asked between runs of samples and once more before the replace; when it answers true
     *                  the rewrite is abandoned with an IOException and the original is left as it was
     * @throws IOException if the film cannot be read, will not be replaced, or the rewrite was stopped
     */
    public static void rewriteInPlace(Path recording, java.util.function.BooleanSupplier stop) throws IOException {
        // For example, clip.mp4 stages as clip.mp4.indexing in the same folder, which is the name
        // pattern clearLeftovers looks for.
        Path staging = recording.resolveSibling(recording.getFileName() + PART);
        try {
            rewrite(recording, staging, stop);
            // Checked again after the last run and the force, so a stop that arrives late still
            // keeps the original in place.
            if (stop.getAsBoolean()) {
                throw new IOException("stopped before the film was replaced");
            }
            // Once the move succeeds the staging path no longer exists, and the deleteIfExists in
            // the finally does nothing.
            replace(staging, recording);
        } finally {
            // After a successful move there is nothing left here; otherwise the copy is cleaned up.
            Files.deleteIfExists(staging);
        }
    }

    /**
     * Puts the copy over the original, retrying with a growing pause while something else holds it.
     *
     * @throws IOException if the copy still cannot be moved after the last try
     */
    private static void replace(Path from, Path to) throws IOException {
        // The pause grows by 100 ms per failed try: 100, 200, … 700 ms after tries one to seven.
        // The eighth failure is thrown, after about 2.8 s of waiting in all.
        for (int attempt = 1; ; attempt++) {
            try {
                try {
                    // The atomic move is tried first. Where the file system cannot do that, a
                    // plain replacing move is used instead.
                    Files.move(from, to, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                } catch (AtomicMoveNotSupportedException e) {
                    Files.move(from, to, StandardCopyOption.REPLACE_EXISTING);
                }
                return;
            } catch (AccessDeniedException e) {
                if (attempt >= MOVE_TRIES) {
                    throw e;
                }
            } catch (FileSystemException e) {
                // Other file system errors are retried too, except a missing file, which waiting will not
                // bring back.
                if (attempt >= MOVE_TRIES || e instanceof NoSuchFileException) {
                    throw e;
                }
            }
            // Reached only after a failure that is going to be retried.
            try {
                Thread.sleep(100L * attempt);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so that callers further up still see the
                // interruption.
                Thread.currentThread().interrupt();
                throw new IOException("interrupted while replacing " + to, e);
            }
        }
    }

    /**
     * Deletes the staging files older than {@link #LEFTOVER_MS} that a rewrite left behind.
     *
     * @return how many were removed
     */
    public static int clearLeftovers(Path folder) {
        int removed = 0;
        // A missing path or a plain file yields zero without any listing.
        if (!Files.isDirectory(folder)) {
            return 0;
        }
        long now = System.currentTimeMillis();
        // The glob matches only names ending in the staging suffix.
        try (DirectoryStream<Path> all = Files.newDirectoryStream(folder, "*" + PART)) {
            for (Path p : all) {
                try {
                    // Age comes from the last modification time. For example, a file last touched
                    // 11 minutes ago is 660000 ms old, which is more than 600000, so it is
                    // removed. deleteIfExists answers false when the file has already gone, and
                    // such a file is not counted.
                    if (now - Files.getLastModifiedTime(p).toMillis() > LEFTOVER_MS
                            && Files.deleteIfExists(p)) {
                        removed++;
                    }
                } catch (IOException e) {
                    // Gone or locked: skipped.
                }
            }
        } catch (IOException ignored) {
            // A folder that cannot be listed has nothing to sweep.
        }
        return removed;
    }

    /**
     * Writes the plain film to target and leaves source untouched. The target is created or
     * truncated. stop is asked before each run is copied. The source must hold its moov before any
     * moof, or parse throws.
     */
    public static void rewrite(Path source, Path target, java.util.function.BooleanSupplier stop) throws IOException {
        try (FileChannel in = FileChannel.open(source, StandardOpenOption.READ)) {
            Movie movie = parse(in);

            // The new file is a fresh ftyp, the index, a header announcing the run of samples, then the
            // samples themselves.
            byte[] ftyp = box("ftyp", cat(ascii("isom"), u32(0x200), ascii("isomiso2avc1mp41")));

            // Measuring pass. Every co64 entry is a fixed 8 bytes whether it holds zero or a real
            // offset, so this index has the same length the final one will have.
            byte[] layout = movie.moov(null);
            // The samples begin after ftyp, the index and the 16-byte mdat header. The ftyp is 32
            // bytes (8 header, 4 brand, 4 version, 16 compatible brands), so with a 5000-byte
            // index the first run starts at 32 + 5000 + 16 = 5048.
            long mdat = ftyp.length + layout.length + 16;
            long[] offsets = new long[movie.runs.size()];
            long position = mdat;
            // Runs are placed back to back in parse order. For example, run lengths of 1000 and
            // 500 give offsets 5048 and 6048, and position ends at 6548.
            for (int i = 0; i < offsets.length; i++) {
                offsets[i] = position;
                position += movie.runs.get(i).length;
            }
            // Second pass, with the real offsets. offsets[i] belongs to movie.runs.get(i).
            byte[] moov = movie.moov(offsets);
            if (moov.length != layout.length) {
                // The offsets were planned for an index of the measured size; any other size makes them wrong.
                throw new IOException("the index changed size between passes");
            }

            // TRUNCATE_EXISTING makes an old staging file with the same name start from empty.
            try (FileChannel out = FileChannel.open(target, StandardOpenOption.CREATE,
                    StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)) {
                writeFully(out, ByteBuffer.wrap(ftyp));
                writeFully(out, ByteBuffer.wrap(moov));
                // An extended size, because the run is as long as the film is and the 32-bit field stops
                // at 4 GiB.
                ByteBuffer header = ByteBuffer.allocate(16);
                // A size field of 1 says a 64-bit size follows the type. That size counts the
                // 16-byte header plus all sample bytes, so in the example above it is 16 + 6548 −
                // 5048 = 1516.
                header.putInt(1).put(ascii("mdat")).putLong(16 + position - mdat).flip();
                writeFully(out, header);

                // Runs are copied in the same order their offsets were assigned, so each one lands
                // exactly where co64 names it.
                for (Run run : movie.runs) {
                    if (stop.getAsBoolean()) {
                        throw new IOException("stopped");
                    }
                    long copied = 0;
                    while (copied < run.length) {
                        // transferTo may move fewer bytes than asked, so the loop continues from
                        // where it stopped. A result of zero or less means the source holds fewer
                        // bytes than the run claims.
                        long n = in.transferTo(run.from + copied, run.length - copied, out);
                        if (n <= 0) {
                            throw new IOException("the film ended inside a sample run at " + (run.from + copied));
                        }
                        copied += n;
                    }
                }
                // Flushes the written content to the device before the caller moves the file over
                // the original.
                out.force(false);
            }
        }
    }

    // --- atoms -------------------------------------------------------------------------------

    private record Box(String type, long start, long body, long end) {
        /**
         * Compares the four-character type exactly, case included.
         */
        boolean is(String t) {
            return type.equals(t);
        }
    }

    /** Contiguous samples, as one chunk each. */
    private record Run(int track, long from, long length, int samples) {
    }

    /**
     * Collects one track's state: readTrak fills the headers, then every readTrun appends samples.
     * tkhd and mdhd hold box bodies only and are re-wrapped in moov(). hdlr, edts and stsd hold
     * whole boxes and are written back as they are.
     */
    private static final class Track {
        /**
         * The track_ID from tkhd. It is the key in Movie.tracks and is compared with Run.track.
         */
        final int id;

        byte[] tkhd;
        byte[] mdhd;
        byte[] hdlr;
        byte[] edts;
        /**
         * Every minf child except stbl, kept whole and in order. It stays empty when the track has
         * no minf.
         */
        byte[] minfHead = new byte[0];
        byte[] stsd;
        /**
         * The mdhd timescale, in units per second of media time. A value of zero makes the track's
         * duration count as zero in moov().
         */
        long timescale;

        // Defaults from the trex box, for fragments that give none of their own.
        int trexDuration;
        int trexSize;
        int trexFlags;

        // One entry per sample, in order, as the finished table needs them.
        final Ints durations = new Ints();
        final Ints sizes = new Ints();
        final Ints compositions = new Ints();
        /**
         * Indexed by zero-based sample number. A set bit marks a sample that is not a sync sample.
         */
        final BitSet nonSync = new BitSet();
        /**
         * Set only by a negative offset in a version 1 trun. It makes ctts be written as version
         * 1.
         */
        boolean signedCompositions;

        /**
         * length is the sum of durations in the track timescale and becomes the mdhd duration.
         * clock is the same sum, used to check each fragment's tfdt.
         */
        long length;
        long clock;

        Track(int id) {
            this.id = id;
        }

        /**
         * The sample count, taken from durations since the three lists never differ in size.
         */
        int count() {
            return durations.size;
        }
    }

    /**
     * Holds everything parse gathers and rebuilds the index from it. tracks keeps the order of the
     * trak boxes, so the traks are written back in that order.
     */
    private static final class Movie {
        /**
         * The mvhd body only, without its box header.
         */
        byte[] mvhd;
        long movieScale;
        final Map<Integer, Track> tracks = new LinkedHashMap<>();
        /**
         * File order across all tracks. It is also the order of the output mdat and of the offsets
         * passed to moov().
         */
        final List<Run> runs = new ArrayList<>();

        /**
         * Rebuilds the index for a file whose samples begin at the offsets given, one per run.
         *
         * @param at where each run will sit once the index is in front of it, or null while measuring the
         *           index before those offsets exist
         */
        byte[] moov(long[] at) throws IOException {
            ByteArrayOutputStream traks = new ByteArrayOutputStream();
            long duration = 0;
            for (Track t : tracks.values()) {
                // Converts to the movie timescale, multiplying before dividing. For example,
                // 180000 units at 90000 per second with a movie scale of 1000 gives 2000.
                long trackDuration = t.timescale == 0 ? 0 : t.length * movieScale / t.timescale;
                duration = Math.max(duration, trackDuration);

                // Optional tables come back as empty arrays when they are not needed, so cat
                // leaves them out of stbl entirely.
                byte[] stbl = box("stbl", cat(t.stsd, stts(t), ctts(t), stss(t), stsc(t), stsz(t), co64(t, at)));
                byte[] minf = box("minf", cat(t.minfHead, stbl));
                // mdhd gets the duration in the track's own timescale, while tkhd gets it in the
                // movie timescale.
                byte[] mdia = box("mdia", cat(box("mdhd", withDuration(t.mdhd, false, t.length)), t.hdlr, minf));
                traks.write(box("trak", cat(
                        box("tkhd", withDuration(t.tkhd, true, trackDuration)),
                        t.edts == null ? new byte[0] : t.edts,
                        mdia)));
            }
            // The movie duration is the longest track duration.
            return box("moov", cat(box("mvhd", withDuration(mvhd, false, duration)), traks.toByteArray()));
        }

        byte[] stts(Track t) {
            // Count, duration: one row per run of equal durations rather than one per sample.
            Ints counts = new Ints(), values = new Ints();
            // For example, durations 3000, 3000, 3000, 1500 become the rows (3, 3000) and (1,
            // 1500).
            runLengths(t.durations, counts, values);
            return table("stts", 0, counts, values);
        }

        byte[] ctts(Track t) {
            boolean any = false;
            for (int i = 0; i < t.compositions.size && !any; i++) {
                any = t.compositions.get(i) != 0;
            }
            // ctts is left out when every composition offset is zero.
            if (!any) {
                return new byte[0];
            }
            Ints counts = new Ints(), values = new Ints();
            runLengths(t.compositions, counts, values);
            // Version 1 marks the offsets as signed.
            return table("ctts", t.signedCompositions ? 1 : 0, counts, values);
        }

        byte[] stss(Track t) {
            // stss is left out when no sample was flagged non-sync.
            if (t.nonSync.isEmpty()) {
                return new byte[0];
            }
            // The table lists the sync samples, numbered from one; without it every sample counts as sync.
            Ints syncA = new Ints();
            // For example, five samples with 1, 2 and 4 flagged non-sync list samples 0 and 3 as
            // sync, written as 1 and 4.
            for (int i = 0; i < t.count(); i++) {
                if (!t.nonSync.get(i)) {
                    syncA.add(i + 1);
                }
            }
            // The first 8 bytes are the version and flags word and the entry count, then each
            // entry takes 4 bytes.
            ByteBuffer b = ByteBuffer.allocate(8 + 4 * syncA.size);
            b.putInt(0).putInt(syncA.size);
            for (int i = 0; i < syncA.size; i++) {
                b.putInt(syncA.get(i));
            }
            return box("stss", b.array());
        }

        byte[] stsc(Track t) {
            // Every run is one chunk, so one row per change in samples per chunk.
            Ints firstChunk = new Ints(), perChunk = new Ints();
            // Chunks are numbered from 1 and count only this track's runs. For example, runs of
            // 30, 30 and 12 samples give the rows (1, 30) and (3, 12).
            int chunk = 0;
            for (Run r : runs) {
                if (r.track != t.id) {
                    continue;
                }
                chunk++;
                if (perChunk.size == 0 || perChunk.get(perChunk.size - 1) != r.samples) {
                    firstChunk.add(chunk);
                    perChunk.add(r.samples);
                }
            }
            ByteBuffer b = ByteBuffer.allocate(8 + 12 * firstChunk.size);
            b.putInt(0).putInt(firstChunk.size);
            for (int i = 0; i < firstChunk.size; i++) {
                // The third field points every chunk at the first sample description.
                b.putInt(firstChunk.get(i)).putInt(perChunk.get(i)).putInt(1);
            }
            return box("stsc", b.array());
        }

        byte[] stsz(Track t) {
            ByteBuffer b = ByteBuffer.allocate(12 + 4 * t.sizes.size);
            // A fixed sample size of zero says every size is listed, one entry per sample.
            b.putInt(0).putInt(0).putInt(t.sizes.size);
            for (int i = 0; i < t.sizes.size; i++) {
                b.putInt(t.sizes.get(i));
            }
            return box("stsz", b.array());
        }

        /**
         * Offsets are always 64-bit, so each entry's width never depends on the offset's value.
         */
        byte[] co64(Track t, long[] at) {
            int chunks = 0;
            for (Run r : runs) {
                if (r.track == t.id) {
                    chunks++;
                }
            }
            ByteBuffer b = ByteBuffer.allocate(8 + 8 * chunks);
            b.putInt(0).putInt(chunks);
            // at is indexed by the run's position among all runs. Skipping other tracks' runs
            // keeps this track's offsets matched to its own chunks.
            for (int i = 0; i < runs.size(); i++) {
                if (runs.get(i).track == t.id) {
                    b.putLong(at == null ? 0 : at[i]);
                }
            }
            // A table must not change size between the two passes, so the number is fixed and the
            // entries wait; measuring with zeros writes the real ones in the space they will use.
            return box("co64", b.array());
        }
    }

    // --- parsing -----------------------------------------------------------------------------

    private static Movie parse(FileChannel in) throws IOException {
        Movie movie = new Movie();
        boolean seenMoov = false;

        // moov must come before any moof, since fragments look up tracks and trex defaults that
        // readMoov records. Other top-level boxes are skipped, and mdat bytes are reached only
        // through run offsets.
        for (Box top : boxes(in, 0, in.size())) {
            if (top.is("moov")) {
                seenMoov = true;
                ByteBuffer moov = read(in, top.body, top.end);
                readMoov(movie, moov);
            } else if (top.is("moof")) {
                if (!seenMoov) {
                    throw new IOException("a fragment before the movie box");
                }
                // The whole moof is read, header included, so buffer positions equal distances
                // from the moof start. The last argument is the header length, 8 or 16, where the
                // children begin.
                readMoof(movie, read(in, top.start, top.end), top.start, (int) (top.body - top.start));
            }
        }
        // mvhd stays null when the moov had none.
        if (!seenMoov || movie.mvhd == null) {
            throw new IOException("no movie box");
        }
        if (movie.tracks.isEmpty()) {
            throw new IOException("no tracks");
        }
        // Every track needs its four headers and at least one fragment sample, or the rewrite is
        // refused.
        for (Track t : movie.tracks.values()) {
            if (t.tkhd == null || t.mdhd == null || t.hdlr == null || t.stsd == null) {
                throw new IOException("track " + t.id + " is missing its headers");
            }
            if (t.count() == 0) {
                throw new IOException("track " + t.id + " has no samples");
            }
        }
        return movie;
    }

    private static void readMoov(Movie movie, ByteBuffer moov) throws IOException {
        // Positions here are relative to the moov body, because the buffer starts there.
        for (Box b : boxes(moov, 0, moov.limit())) {
            if (b.is("mvhd")) {
                movie.mvhd = bytes(moov, b.body, b.end);
                movie.movieScale = timescale(movie.mvhd);
            } else if (b.is("trak")) {
                Track t = readTrak(moov, b);
                movie.tracks.put(t.id, t);
            } else if (b.is("mvex")) {
                for (Box c : boxes(moov, b.body, b.end)) {
                    if (c.is("trex")) {
                        // trex body: version and flags at 0, track_ID at 4, description index at
                        // 8, then the default duration, size and flags at 12, 16 and 20.
                        int id = moov.getInt((int) c.body + 4);
                        Track t = movie.tracks.get(id);
                        if (t != null) {
                            t.trexDuration = moov.getInt((int) c.body + 12);
                            t.trexSize = moov.getInt((int) c.body + 16);
                            t.trexFlags = moov.getInt((int) c.body + 20);
                        }
                    }
                }
            }
        }
    }

    private static Track readTrak(ByteBuffer moov, Box trak) throws IOException {
        Track t = null;
        byte[] tkhd = null;
        byte[] edts = null;

        // First pass: the tkhd gives the id that the Track needs, and edts is kept whole if
        // present.
        for (Box b : boxes(moov, trak.body, trak.end)) {
            if (b.is("tkhd")) {
                tkhd = bytes(moov, b.body, b.end);
                // track_ID follows the version and flags word and the creation and modification
                // times. These times are 4 bytes each in version 0 and 8 bytes each in version 1,
                // hence offset 12 or 20.
                int version = tkhd[0] & 0xFF;
                t = new Track(ByteBuffer.wrap(tkhd).getInt(version == 1 ? 20 : 12));
            } else if (b.is("edts")) {
                edts = bytes(moov, b.start, b.end);
            }
        }
        if (t == null) {
            throw new IOException("a track without its header");
        }
        t.tkhd = tkhd;
        t.edts = edts;

        // Second pass, over mdia children only. A later mdia would overwrite what an earlier one
        // set.
        for (Box mdia : boxes(moov, trak.body, trak.end)) {
            if (!mdia.is("mdia")) {
                continue;
            }
            for (Box b : boxes(moov, mdia.body, mdia.end)) {
                if (b.is("mdhd")) {
                    t.mdhd = bytes(moov, b.body, b.end);
                    t.timescale = timescale(t.mdhd);
                } else if (b.is("hdlr")) {
                    t.hdlr = bytes(moov, b.start, b.end);
                } else if (b.is("minf")) {
                    // Everything under stbl except stsd is dropped, because those tables are
                    // rebuilt from the fragments. The other minf children are kept in their order.
                    ByteArrayOutputStream keep = new ByteArrayOutputStream();
                    for (Box c : boxes(moov, b.body, b.end)) {
                        if (c.is("stbl")) {
                            for (Box s : boxes(moov, c.body, c.end)) {
                                if (s.is("stsd")) {
                                    t.stsd = bytes(moov, s.start, s.end);
                                }
                            }
                        } else {
                            keep.write(bytes(moov, c.start, c.end));
                        }
                    }
                    t.minfHead = keep.toByteArray();
                }
            }
        }
        return t;
    }

    /**
     * at is the moof's file offset, and positions in moof are relative to it. from skips the moof
     * header.
     */
    private static void readMoof(Movie movie, ByteBuffer moof, long at, int from) throws IOException {
        // The first traf without a base of its own starts at the moof.
        long defaultBase = at;
        for (Box traf : boxes(moof, from, moof.limit())) {
            if (!traf.is("traf")) {
                continue;
            }
            Track t = null;
            long base = at;
            int duration = 0, size = 0, flags = 0;
            boolean hadBase = false;

            for (Box b : boxes(moof, traf.body, traf.end)) {
                if (b.is("tfhd")) {
                    int p = (int) b.body;
                    // The tfhd flags are the low 24 bits. The optional fields follow track_ID in
                    // fixed order: base offset, description index, duration, size, flags.
                    int tf = moof.getInt(p) & 0xFFFFFF;
                    int id = moof.getInt(p + 4);
                    t = movie.tracks.get(id);
                    if (t == null) {
                        throw new IOException("a fragment of unknown track " + id);
                    }
                    // The trex defaults come first, then any value tfhd carries overrides them.
                    duration = t.trexDuration;
                    size = t.trexSize;
                    flags = t.trexFlags;
                    p += 8;
                    if ((tf & 0x000001) != 0) {
                        base = moof.getLong(p);
                        hadBase = true;
                        p += 8;
                    }
                    if ((tf & 0x000002) != 0) {
                        p += 4; // sample description index, not used
                    }
                    if ((tf & 0x000008) != 0) {
                        duration = moof.getInt(p);
                        p += 4;
                    }
                    if ((tf & 0x000010) != 0) {
                        size = moof.getInt(p);
                        p += 4;
                    }
                    if ((tf & 0x000020) != 0) {
                        flags = moof.getInt(p);
                    }
                    // Without an explicit base, flag 0x020000 picks the moof start. Otherwise the
                    // base is where the previous traf's data ended.
                    if (!hadBase) {
                        base = (tf & 0x020000) != 0 ? at : defaultBase;
                    }
                }
            }
            if (t == null) {
                throw new IOException("a track fragment without its header");
            }

            // Where the next trun's data starts if it gives no data offset of its own.
            long cursor = base;
            for (Box b : boxes(moof, traf.body, traf.end)) {
                if (b.is("tfdt")) {
                    // Each fragment must start where the track's samples so far left off.
                    long decode = (moof.get((int) b.body) & 0xFF) == 1 ? moof.getLong((int) b.body + 4)
                            : moof.getInt((int) b.body + 4) & 0xFFFFFFFFL;
                    // tfdt version 1 holds a 64-bit time, otherwise an unsigned 32-bit one. For
                    // example, after three samples of 3000 the clock is 9000, so the next tfdt
                    // must say 9000.
                    if (decode != t.clock) {
                        throw new IOException("track " + t.id + " fragment starts at " + decode
                                + ", not " + t.clock);
                    }
                } else if (b.is("trun")) {
                    // Each trun returns the end of its data, which the next trun continues from.
                    cursor = readTrun(movie, t, moof, b, base, cursor, duration, size, flags);
                }
            }
            // A following fragment that names no base starts where this one's data ended.
            defaultBase = cursor;
        }
    }

    /**
     * Appends one trun's samples to the track and records them as one Run. It returns the file
     * offset just past that run's data.
     */
    private static long readTrun(Movie movie, Track t, ByteBuffer moof, Box trun, long base, long cursor,
                                 int defDuration, int defSize, int defFlags) throws IOException {
        int p = (int) trun.body;
        int head = moof.getInt(p);
        // The version is the top byte and the flags are the lower 24 bits.
        int version = head >>> 24;
        int flags = head & 0xFFFFFF;
        int count = moof.getInt(p + 4);
        p += 8;

        long from = cursor;
        // A signed offset from the base. For example, base 1000 and offset 120 put the samples at
        // 1120.
        if ((flags & 0x000001) != 0) {
            from = base + moof.getInt(p);
            p += 4;
        }
        Integer first = null;
        // Replaces the flags of sample 0 only.
        if ((flags & 0x000004) != 0) {
            first = moof.getInt(p);
            p += 4;
        }

        long size = 0;
        for (int i = 0; i < count; i++) {
            // Per-sample fields appear in order (duration, size, flags, composition), each only
            // when its flag bit is set, and each overrides the default.
            int duration = defDuration, sampleSize = defSize, sampleFlags = i == 0 && first != null ? first : defFlags;
            int composition = 0;
            if ((flags & 0x000100) != 0) {
                duration = moof.getInt(p);
                p += 4;
            }
            if ((flags & 0x000200) != 0) {
                sampleSize = moof.getInt(p);
                p += 4;
            }
            if ((flags & 0x000400) != 0) {
                sampleFlags = moof.getInt(p);
                p += 4;
            }
            if ((flags & 0x000800) != 0) {
                composition = moof.getInt(p);
                p += 4;
                // In version 0 the value is kept as its raw bits, and the table stays unsigned.
                if (version == 1 && composition < 0) {
                    t.signedCompositions = true;
                }
            }
            // A size of 2^31 or more reads as a negative int.
            if (sampleSize < 0) {
                throw new IOException("a sample larger than an MP4 can say");
            }
            // The zero-based index this sample takes, read before the lists grow.
            int sample = t.count();
            t.durations.add(duration);
            t.sizes.add(sampleSize);
            t.compositions.add(composition);
            // Bit 16 of a sample's flags is sample_is_non_sync.
            if ((sampleFlags & 0x10000) != 0) {
                t.nonSync.set(sample);
            }
            // Durations are added as unsigned 32-bit values.
            t.length += duration & 0xFFFFFFFFL;
            t.clock += duration & 0xFFFFFFFFL;
            size += sampleSize;
        }
        // An empty trun adds no run, so no zero-sample chunk reaches stsc or co64.
        if (count > 0) {
            movie.runs.add(new Run(t.id, from, size, count));
        }
        return from + size;
    }

    // --- boxes -------------------------------------------------------------------------------

    private static List<Box> boxes(FileChannel in, long from, long to) throws IOException {
        List<Box> out = new ArrayList<>();
        ByteBuffer head = ByteBuffer.allocate(16);
        long at = from;
        // Needs 8 bytes for a header. A tail shorter than that is ignored.
        while (at + 8 <= to) {
            head.clear().limit(8);
            readFully(in, head, at);
            head.flip();
            long size = head.getInt() & 0xFFFFFFFFL;
            String type = new String(new byte[]{head.get(), head.get(), head.get(), head.get()},
                    StandardCharsets.ISO_8859_1);
            long body = at + 8;
            // Size 1 means a 64-bit size follows the type. Size 0 means the box runs to the end of
            // the range.
            if (size == 1) {
                head.clear().limit(8);
                readFully(in, head, at + 8);
                head.flip();
                size = head.getLong();
                body = at + 16;
            } else if (size == 0) {
                size = to - at;
            }
            // A box must cover its own header and end inside the range. This also makes every step
            // at least 8 bytes, so the loop always advances; a stated size of 4 throws.
            if (size < body - at || at + size > to) {
                throw new IOException("a broken " + type + " box at " + at);
            }
            out.add(new Box(type, at, body, at + size));
            at += size;
        }
        return out;
    }

    /**
     * Same walk over a buffer, using absolute reads that leave the buffer's position alone. Box
     * positions are buffer indices.
     */
    private static List<Box> boxes(ByteBuffer buffer, long from, long to) throws IOException {
        List<Box> out = new ArrayList<>();
        int at = (int) from;
        while (at + 8 <= to) {
            long size = buffer.getInt(at) & 0xFFFFFFFFL;
            String type = new String(new byte[]{buffer.get(at + 4), buffer.get(at + 5), buffer.get(at + 6),
                    buffer.get(at + 7)}, StandardCharsets.ISO_8859_1);
            int body = at + 8;
            if (size == 1) {
                size = buffer.getLong(at + 8);
                body = at + 16;
            } else if (size == 0) {
                size = to - at;
            }
            if (size < body - at || at + size > to) {
                throw new IOException("a broken " + type + " box at " + at);
            }
            out.add(new Box(type, at, body, at + size));
            at += size;
        }
        return out;
    }

    /** Reads a header box whole into memory; its size is bounded by what an array can hold. */
    private static ByteBuffer read(FileChannel in, long from, long to) throws IOException {
        // Keeps the allocation safely below the array size limit. A larger header box is refused
        // rather than truncated.
        if (to - from > Integer.MAX_VALUE - 64) {
            throw new IOException("a header box too large to read");
        }
        ByteBuffer buffer = ByteBuffer.allocate((int) (to - from));
        readFully(in, buffer, from);
        buffer.flip();
        return buffer;
    }

    private static void readFully(FileChannel in, ByteBuffer buffer, long at) throws IOException {
        while (buffer.hasRemaining()) {
            // Positional reads leave the channel's own position unchanged. A read of 0 just loops,
            // and -1 means end of file.
            int n = in.read(buffer, at);
            if (n < 0) {
                throw new IOException("the film ends early at " + at);
            }
            at += n;
        }
    }

    private static void writeFully(FileChannel out, ByteBuffer buffer) throws IOException {
        // A channel is not guaranteed to take it all in one call.
        while (buffer.hasRemaining()) {
            out.write(buffer);
        }
    }

    // --- building ----------------------------------------------------------------------------

    private static byte[] bytes(ByteBuffer buffer, long from, long to) {
        // Copies [from, to) with absolute reads, leaving the buffer's position untouched.
        byte[] out = new byte[(int) (to - from)];
        for (int i = 0; i < out.length; i++) {
            out[i] = buffer.get((int) from + i);
        }
        return out;
    }

    private static long timescale(byte[] headerBox) {
        ByteBuffer b = ByteBuffer.wrap(headerBox);
        // Byte 0 is the version. The timescale follows the creation and modification times, which
        // are 4 or 8 bytes each, at offset 12 or 20. This holds for both mvhd and mdhd bodies.
        return b.getInt(headerBox[0] == 1 ? 20 : 12) & 0xFFFFFFFFL;
    }

    /**
     * Works on a copy, so both index passes start from the same unchanged header. In mvhd and mdhd
     * the duration follows the timescale (16 or 24). In tkhd it follows track_ID and a reserved
     * word (20 or 28). Version 0 clamps the duration to 32 bits.
     */
    private static byte[] withDuration(byte[] headerBox, boolean track, long duration) {
        byte[] out = headerBox.clone();
        ByteBuffer b = ByteBuffer.wrap(out);
        if (out[0] == 1) {
            b.putLong(track ? 28 : 24, duration);
        } else {
            b.putInt(track ? 20 : 16, (int) Math.min(duration, 0xFFFFFFFFL));
        }
        return out;
    }

    /**
     * Merges adjacent equal values: counts and distinct grow in step, one entry per stretch.
     */
    private static void runLengths(Ints values, Ints counts, Ints distinct) {
        for (int i = 0; i < values.size; i++) {
            int v = values.get(i);
            if (distinct.size > 0 && distinct.get(distinct.size - 1) == v) {
                counts.set(counts.size - 1, counts.get(counts.size - 1) + 1);
            } else {
                counts.add(1);
                distinct.add(v);
            }
        }
    }

    private static byte[] table(String type, int version, Ints counts, Ints values) {
        ByteBuffer b = ByteBuffer.allocate(8 + 8 * counts.size);
        // The version goes in the top byte of the version and flags word, then the entry count,
        // then one count and value pair per row.
        b.putInt(version << 24).putInt(counts.size);
        for (int i = 0; i < counts.size; i++) {
            b.putInt(counts.get(i)).putInt(values.get(i));
        }
        return box(type, b.array());
    }

    /**
     * Writes a big-endian 32-bit size of 8 plus the body, then the type and the body. The catch
     * only satisfies the checked signature of the stream calls.
     */
    private static byte[] box(String type, byte[] body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(8 + body.length);
        try {
            DataOutputStream d = new DataOutputStream(out);
            d.writeInt(8 + body.length);
            d.write(ascii(type));
            d.write(body);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    /**
     * Empty parts add nothing, which is how optional boxes drop out of their parent.
     */
    private static byte[] cat(byte[]... parts) {
        int n = 0;
        for (byte[] p : parts) {
            n += p.length;
        }
        byte[] out = new byte[n];
        int at = 0;
        for (byte[] p : parts) {
            System.arraycopy(p, 0, out, at, p.length);
            at += p.length;
        }
        return out;
    }

    /**
     * Four big-endian bytes.
     */
    private static byte[] u32(int value) {
        return ByteBuffer.allocate(4).putInt(value).array();
    }

    /**
     * One byte per character, so a four-letter type gives exactly four bytes.
     */
    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    /** An int list that grows without boxing. */
    private static final class Ints {
        /**
         * Starts at 256 slots and doubles whenever full: 256, 512, 1024.
         */
        int[] a = new int[256];
        int size;

        void add(int v) {
            if (size == a.length) {
                a = Arrays.copyOf(a, size * 2);
            }
            a[size++] = v;
        }

        int get(int i) {
            // Reads the backing array directly. Callers keep i below size.
            return a[i];
        }

        void set(int i, int v) {
            a[i] = v;
        }
    }
}

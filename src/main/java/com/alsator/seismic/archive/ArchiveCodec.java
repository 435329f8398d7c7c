/*
 * Serialises a SeismicArchive to bytes and back. encode writes a header, then a table of distinct
 * target names in first-seen order, then each blow's fields using varint, zigzag and delta coding,
 * and finally a big-endian CRC32 of everything before it. decode reverses these steps: it verifies
 * the checksum before parsing, parses only up to the checksum, bounds every count before
 * allocating, rejects leftover bytes, and passes the rebuilt blows and next id to
 * SeismicArchive.restore. Out and In are the matching writer and reader, so each field must be
 * written and read at the same position and in the same coding.
 */
package com.alsator.seismic.archive;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

/**
 * The archive's binary format: a magic, a version, the next id, the target names,
 * every blow, and a CRC32 over all of it.
 *
 * <p>Cells are delta coded within a blow. The deltas are taken modulo 2^32, and
 * decoding sums them with the same wrap, so the absolute values come back exactly
 * even where the high byte carries the kind.
 */
public final class ArchiveCodec {
    static final int MAGIC = 0x53415243; // "SARC"
    static final int VERSION = 1;

    private ArchiveCodec() {}

    public static byte[] encode(SeismicArchive archive) {
        Out out = new Out();
        out.int32(MAGIC);
        out.byte8(VERSION);
        // Written as an unsigned varint, so a negative value would take five bytes.
        out.varint(archive.nextId());

        // Targets are few and repeated; each is written once and referenced by index.
        List<ArchiveBlow> blows = archive.blows();
        Map<String, Integer> targets = new LinkedHashMap<>();
        // putIfAbsent with the current size numbers each new name 0, 1, 2 and so on in first-seen
        // order, and the LinkedHashMap writes the names back in that same order, so each index
        // matches its name's position in the table.
        for (ArchiveBlow b : blows) targets.putIfAbsent(b.target, targets.size());
        out.varint(targets.size());
        for (String t : targets.keySet()) out.utf(t);

        out.varint(blows.size());
        for (ArchiveBlow b : blows) {
            out.varint(b.id); out.zigzag(b.x); out.zigzag(b.y); out.zigzag(b.z);
            // The target is written as its index into the table above, not as text.
            out.varint(targets.get(b.target)); out.varint(b.reach); out.varlong(b.at); out.zigzag(b.floor);
            out.int64(b.holeLo); out.int64(b.holeHi);
            // front and recorded are narrowed to float here, so a decoded blow may differ from the
            // live one by float rounding.
            out.float32((float) b.front); out.float32((float) b.recorded);
            // Bit 0 holds done and bit 1 holds full; decode reads them back with the same masks.
            out.byte8((b.done ? 1 : 0) | (b.full ? 2 : 0));
            out.varint(b.veinsFound); out.varint(b.blocksFound); out.float32(b.nearestFound);
            int[] cells = b.cells;
            out.varint(cells.length);
            // Deltas start from 0, so the first delta is the first cell itself.
            int prev = 0;
            for (int cell : cells) {
                // For example, cells 0x01000005 then 0x02000003 give deltas 0x01000005 and
                // 0x00FFFFFE.
                out.varint(cell - prev); // wraps mod 2^32; decoded with the same wrap.
                prev = cell;
            }
            // The surface, delta coded as zigzag values.
            out.zigzag(b.surfaceX0); out.zigzag(b.surfaceZ0); out.varint(b.surfaceN);
            // Heights start from 0 and each difference is taken in int, so neighbouring columns of
            // similar height give small zigzag values and short varints.
            short sp = 0;
            for (short sh : b.surface) { out.zigzag(sh - sp); sp = sh; }
        }
        // Checksum last, over everything before it; a damaged archive is refused on decode.
        CRC32 crc = new CRC32();
        // buf() holds what has been written so far, which does not include the checksum itself.
        crc.update(out.buf(), 0, out.size());
        // Written big-endian, the byte order decode reassembles from the last four bytes.
        out.int32((int) crc.getValue());
        return out.toByteArray();
    }

    public static SeismicArchive decode(byte[] data) throws IOException {
        // Nine bytes is the smallest prefix that can hold the magic, the version and the checksum;
        // any later read that runs short throws a truncated error from In.
        if (data == null || data.length < 9) throw new IOException("archive too short");
        CRC32 crc = new CRC32();
        // The checksum covers every byte except the last four, matching what encode fed to its
        // CRC.
        crc.update(data, 0, data.length - 4);
        int wanted = (data[data.length - 4] & 0xFF) << 24
                | (data[data.length - 3] & 0xFF) << 16
                | (data[data.length - 2] & 0xFF) << 8
                | (data[data.length - 1] & 0xFF);
        if ((int) crc.getValue() != wanted) throw new IOException("archive checksum mismatch");
        // The reader's end stops before the checksum, so no field can read into it.
        In in = new In(data, data.length - 4);
        if (in.int32() != MAGIC) throw new IOException("not an archive");
        int version = in.byte8();
        // Only this version is read; there is no migration.
        if (version != VERSION) throw new IOException("archive version " + version + " is not " + VERSION);
        int nextId = in.varint();

        // Every count goes through count(), so a crafted length cannot size an allocation past its
        // cap; utf() also caps each name at 1024 bytes.
        int nTargets = in.count(4096);
        List<String> targets = new ArrayList<>(nTargets);
        for (int i = 0; i < nTargets; i++) targets.add(in.utf());

        int nBlows = in.count(4096);
        List<ArchiveBlow> blows = new ArrayList<>(nBlows);
        long totalCells = 0;
        // Every size read from the file is bounded before anything is allocated for it:
        // the checksum guards against damage, not against a crafted file.
        for (int r = 0; r < nBlows; r++) {
            int id = in.varint();
            int x = in.zigzag(), y = in.zigzag(), z = in.zigzag();
            int target = in.varint();
            // Checked here because the index is used with get() further down.
            if (target < 0 || target >= targets.size()) throw new IOException("target index out of range");
            int reach = in.varint();
            long at = in.varlong();
            int floor = in.zigzag();
            long holeLo = in.int64(), holeHi = in.int64();
            float front = in.float32(), recorded = in.float32();
            int flags = in.byte8();
            int vein = in.varint(), nearBlocks = in.varint();
            float nearestFound = in.float32();
            // One blow holds at most 65536 cells, and the running total below caps the whole
            // archive at four million.
            int n = in.count(65536);
            totalCells += n;
            if (totalCells > 4_000_000L) throw new IOException("archive holds more cells than any archive can");
            int[] cells = new int[n];
            int prev = 0;
            // int addition wraps just as the encoder's subtraction did, so each running sum
            // restores the exact cell.
            for (int i = 0; i < n; i++) { prev += in.varint(); cells[i] = prev; }
            int sx0 = in.zigzag(), sz0 = in.zigzag();
            int sn = in.count(64); // bounded before the square is ever allocated
            // With at most 64 samples per side the grid holds at most 4096 shorts, and its length
            // is exactly sn * sn, so restored always keeps it.
            short[] surface = new short[sn * sn];
            int sp = 0;
            // Sums in int and narrows to short, undoing the encoder's differences between
            // consecutive heights.
            for (int i = 0; i < surface.length; i++) { sp += in.zigzag(); surface[i] = (short) sp; }
            // restored clamps reach, front, recorded and the counts and sorts the cells, so
            // decoded values land in range even when the bytes carried values outside it.
            blows.add(ArchiveBlow.restored(id, x, y, z, targets.get(target), reach, at, floor, holeLo, holeHi, front, recorded,
                    (flags & 1) != 0, (flags & 2) != 0, vein, nearBlocks, nearestFound, cells, sx0, sz0, sn, surface));
        }
        // Bytes left between the last blow and the checksum mean the layout did not match, so the
        // archive is refused.
        if (in.remaining() != 0) throw new IOException("archive has " + in.remaining() + " bytes left over");
        return SeismicArchive.restore(blows, nextId);
    }

    /**
     * Writes fixed-width values big-endian and varints in 7-bit groups, lowest group first, into a
     * growing byte buffer.
     */
    static final class Out {
        private final ByteArrayOutputStream b = new ByteArrayOutputStream(4096);
        byte[] buf() { return b.toByteArray(); }
        int size() { return b.size(); }
        byte[] toByteArray() { return b.toByteArray(); }
        void byte8(int v) { b.write(v & 0xFF); }
        void int32(int v) { b.write(v >>> 24); b.write((v >>> 16) & 0xFF); b.write((v >>> 8) & 0xFF); b.write(v & 0xFF); }
        void int64(long v) { int32((int) (v >>> 32)); int32((int) v); }
        void float32(float v) { int32(Float.floatToIntBits(v)); }
        void varint(int v) {
            // Each byte carries seven bits, low bits first, and its high bit signals that more
            // bytes follow; the unsigned shift means a negative int always takes five bytes; 300
            // is written as 0xAC 0x02.
            while ((v & ~0x7F) != 0) { b.write((v & 0x7F) | 0x80); v >>>= 7; }
            b.write(v);
        }
        void varlong(long v) {
            // varlong applies zigzag first, so small negative longs stay short: -1 becomes 1 and 1
            // becomes 2.
            long z = (v << 1) ^ (v >> 63);
            while ((z & ~0x7FL) != 0) { b.write((int) ((z & 0x7F) | 0x80)); z >>>= 7; }
            b.write((int) z);
        }
        /**
         * Maps 0, -1, 1, -2 to 0, 1, 2, 3, so values near zero of either sign take one byte.
         */
        void zigzag(int v) { varint((v << 1) ^ (v >> 31)); }
        void utf(String s) {
            byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
            // The length is the UTF-8 byte count, not the char count.
            varint(bytes.length);
            b.write(bytes, 0, bytes.length);
        }
    }

    /**
     * Reads a fixed slice that ends at end; every read goes through byte8, which throws once the
     * position reaches end.
     */
    static final class In {
        private final byte[] d;
        private final int end;
        private int p;
        In(byte[] d, int end) { this.d = d; this.end = end; }
        int remaining() { return end - p; }
        int byte8() throws IOException {
            if (p >= end) throw new IOException("truncated");
            return d[p++] & 0xFF;
        }
        /**
         * Java evaluates the four byte8 calls left to right, so the first byte read becomes the
         * most significant.
         */
        int int32() throws IOException { return byte8() << 24 | byte8() << 16 | byte8() << 8 | byte8(); }
        /**
         * The low half is masked to 32 unsigned bits before the OR, so its sign cannot fill the
         * high half.
         */
        long int64() throws IOException { return (long) int32() << 32 | int32() & 0xFFFFFFFFL; }
        float float32() throws IOException { return Float.intBitsToFloat(int32()); }
        int varint() throws IOException {
            int r = 0;
            // Reads at most five bytes; bits of the fifth byte above bit 31 fall off the shift,
            // and a value still asking for a sixth byte is refused.
            for (int shift = 0; shift < 35; shift += 7) {
                int b = byte8();
                r |= (b & 0x7F) << shift;
                if ((b & 0x80) == 0) return r;
            }
            throw new IOException("varint too long");
        }
        long varlong() throws IOException {
            long r = 0;
            for (int shift = 0; shift < 70; shift += 7) {
                int b = byte8();
                r |= (long) (b & 0x7F) << shift;
                // Undoes the encoder's zigzag: an even r gives r / 2 and an odd r gives -(r + 1) /
                // 2.
                if ((b & 0x80) == 0) return (r >>> 1) ^ -(r & 1);
            }
            throw new IOException("varlong too long");
        }
        int zigzag() throws IOException { int v = varint(); return (v >>> 1) ^ -(v & 1); }
        /**
         * A length that is about to size an allocation, refused unless it lies in
         * {@code [0, max]}.
         */
        int count(int max) throws IOException {
            int v = varint();
            // A varint with bit 31 set decodes as negative, so v < 0 catches a five-byte value
            // that would otherwise act as a huge length.
            if (v < 0 || v > max) throw new IOException("count " + v + " out of range");
            return v;
        }
        String utf() throws IOException {
            int n = count(1024);
            // Checked against end rather than the array length, so a name cannot run into the
            // checksum.
            if (p + n > end) throw new IOException("truncated");
            String s = new String(d, p, n, StandardCharsets.UTF_8);
            p += n;
            return s;
        }
    }
}

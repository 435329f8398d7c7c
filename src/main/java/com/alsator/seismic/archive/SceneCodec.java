/*
 * Turns a SurveyScene into a deflated byte array and back. encode writes a fixed header, then a
 * pool of distinct target strings, then bowls, rigs, layers with their bodies, and the surface
 * grid, with every target given as a pool index; it then deflates the whole buffer. decode
 * inflates under a size cap and reads the fields in exactly the same order. Along the way it
 * checks the header, bounds every list length and the running totals of bodies and cells, and
 * rejects leftover bytes. The field order in the two methods must stay in step, and a layout
 * change without a new VERSION makes stored data unreadable.
 */
package com.alsator.seismic.archive;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * Deflated binary form of a {@link SurveyScene}: targets are interned into a
 * pool, cell lists and surface heights are delta-coded, and decoding is capped
 * in list sizes, bodies, cells and inflated length.
 */
public final class SceneCodec {

    /**
     * Written as the first four bytes of the uncompressed stream; decode refuses anything else
     * with "not a scene".
     */
    static final int MAGIC = 0x5353434E; // "SSCN"
    /**
     * Stored as one byte after the magic, and decode accepts only an exact match, so any change to
     * the layout below needs a new value here.
     */
    static final int VERSION = 1;

    /**
     * Upper bound on the inflated size decode accepts, 2,097,152 bytes; inflate throws as soon as
     * its output passes it.
     */
    public static final int MAX_INFLATED = 2 * 1024 * 1024;

    /**
     * Applies to the total number of bodies over all layers, not per layer; decode sums them as it
     * goes.
     */
    private static final int MAX_BODIES = 50_000;
    /**
     * Total cells over all bodies in all layers, 200,000, summed the same way as the bodies.
     */
    private static final int MAX_CELLS = 2_00_000;

    private SceneCodec() {
    }

    public static byte[] encode(SurveyScene scene) {
        ArchiveCodec.Out out = new ArchiveCodec.Out();
        out.int32(MAGIC);
        out.byte8(VERSION);
        out.varlong(scene.stamp);
        out.varlong(scene.builtAt);
        // every target is written once and referred to by its index
        Map<String, Integer> pool = new LinkedHashMap<>();
        for (SurveyScene.Bowl b : scene.bowls) {
            pool.putIfAbsent(b.target, pool.size());
        }
        for (SurveyScene.Rig r : scene.rigs) {
            pool.putIfAbsent(r.target, pool.size());
        }
        for (SurveyScene.Layer l : scene.layers) {
            pool.putIfAbsent(l.target, pool.size());
        }
        // The pool keys are written in insertion order, which the LinkedHashMap keeps, so the
        // position at which decode reads a string equals the index stored here; putIfAbsent keeps
        // the first index, so bowls on "a" and "b" plus a rig on "a" give a=0, b=1 and the rig
        // writes 0.
        out.varint(pool.size());
        for (String t : pool.keySet()) {
            out.utf(t);
        }

        out.varint(scene.bowls.size());
        for (SurveyScene.Bowl b : scene.bowls) {
            out.varint(b.id);
            out.zigzag(b.x);
            out.zigzag(b.y);
            out.zigzag(b.z);
            out.varint(pool.get(b.target));
            out.varint(b.reach);
            out.float32(b.recorded);
            out.float32(b.front);
            out.varlong(b.at);
            out.zigzag(b.floor);
            out.int64(b.holeLo);
            out.int64(b.holeHi);
            // Both booleans share one byte, bit 0 for done and bit 1 for full, so a bowl that is
            // both writes 3; decode tests the same bits.
            out.byte8((b.done ? 1 : 0) | (b.full ? 2 : 0));
            out.varint(b.veins);
            out.varint(b.blocks);
            out.float32(b.nearest);
        }

        out.varint(scene.rigs.size());
        for (SurveyScene.Rig r : scene.rigs) {
            out.zigzag(r.x);
            out.zigzag(r.y);
            out.zigzag(r.z);
            out.byte8(r.linked ? 1 : 0);
            out.varint(pool.get(r.target));
            out.varlong(r.lastAt);
            out.varint(r.blows);
        }

        out.varint(scene.layers.size());
        for (SurveyScene.Layer l : scene.layers) {
            out.varint(pool.get(l.target));
            out.varint(l.bodies.size());
            for (SurveyScene.Body b : l.bodies) {
                out.varint(b.kind);
                out.varint(b.count);
                out.byte8(b.grain);
                out.zigzag(b.ox);
                out.zigzag(b.oy);
                out.zigzag(b.oz);
                // Box extents are stored as non-negative sizes and the low corner as an offset
                // from the body origin, which keeps both small; origin 100, minX 96, maxX 104 is
                // written as size 8 and offset -4, and decode rebuilds max as min plus size.
                out.varint(b.maxX - b.minX);
                out.varint(b.maxY - b.minY);
                out.varint(b.maxZ - b.minZ);
                out.zigzag(b.minX - b.ox);
                out.zigzag(b.minY - b.oy);
                out.zigzag(b.minZ - b.oz);
                out.float32(b.cx);
                out.float32(b.cy);
                out.float32(b.cz);
                out.varlong(b.newest);
                out.varlong(b.oldest);
                out.varint(b.echo);
                out.zigzag(b.nearX);
                out.zigzag(b.nearY);
                out.zigzag(b.nearZ);
                out.float32(b.nearDist);
                // Cells follow their count as gaps from the previous value, starting from 0, so an
                // ascending list 5, 9, 12 is written as 5, 4, 3 and decode adds the gaps back up.
                out.varint(b.cells.length);
                int cursor = 0;
                for (int cell : b.cells) {
                    out.varint(cell - cursor);
                    cursor = cell;
                }
            }
        }

        SurveyScene.Surface s = scene.surface;
        out.zigzag(s.x0());
        out.zigzag(s.z0());
        out.varint(s.nx());
        out.varint(s.nz());
        // Heights are delta-coded in row order from a start of 0, so 64, 66, 63 becomes 64, 2, -3;
        // the subtraction happens in int, and zigzag keeps the negative steps short.
        short running = 0;
        for (short h : s.heights()) {
            out.zigzag(h - running);
            running = h;
        }

        byte[] raw = out.toByteArray();
        // BEST_SPEED favours fast compression over size. The loop drains the deflater in 8 KiB
        // chunks until it reports finished, which needs finish() to have been called first, and
        // end() in finally releases the deflater even if a write fails.
        Deflater d = new Deflater(Deflater.BEST_SPEED);
        try {
            d.setInput(raw);
            d.finish();
            ByteArrayOutputStream z = new ByteArrayOutputStream(raw.length / 2 + 64);
            byte[] buf = new byte[8192];
            while (!d.finished()) {
                z.write(buf, 0, d.deflate(buf));
            }
            return z.toByteArray();
        } finally {
            d.end();
        }
    }

    public static SurveyScene decode(byte[] packed) throws IOException {
        // Null or empty input yields the shared empty scene rather than an error, so an absent
        // blob decodes like a scene with nothing in it.
        if (packed == null || packed.length == 0) {
            return SurveyScene.EMPTY;
        }
        byte[] raw = inflate(packed);
        ArchiveCodec.In in = new ArchiveCodec.In(raw, raw.length);
        if (in.int32() != MAGIC) {
            throw new IOException("not a scene");
        }
        int version = in.byte8();
        if (version != VERSION) {
            throw new IOException("scene version " + version + " is not " + VERSION);
        }
        long stamp = in.varlong();
        long builtAt = in.varlong();

        // Each list length is read with 4096 as its cap, and the lists are presized to that
        // checked count.
        int targets = in.count(4096);
        List<String> pool = new ArrayList<>(targets);
        for (int i = 0; i < targets; i++) {
            pool.add(in.utf());
        }

        int nBowls = in.count(4096);
        List<SurveyScene.Bowl> bowls = new ArrayList<>(nBowls);
        for (int i = 0; i < nBowls; i++) {
            int id = in.varint();
            int x = in.zigzag();
            int y = in.zigzag();
            int z = in.zigzag();
            // Every pool index goes through pooled, so an index outside the pool read above fails
            // the decode with an IOException.
            String target = pooled(pool, in.varint());
            int reach = in.varint();
            float recorded = in.float32();
            float front = in.float32();
            long at = in.varlong();
            int floor = in.zigzag();
            long lo = in.int64();
            long hi = in.int64();
            int flags = in.byte8();
            int veins = in.varint();
            int blocks = in.varint();
            float nearest = in.float32();
            bowls.add(new SurveyScene.Bowl(id, x, y, z, target, reach, recorded, front, at, floor,
                    lo, hi, (flags & 1) != 0, (flags & 2) != 0, veins, blocks, nearest));
        }

        int nRigs = in.count(4096);
        List<SurveyScene.Rig> rigs = new ArrayList<>(nRigs);
        for (int i = 0; i < nRigs; i++) {
            int x = in.zigzag();
            int y = in.zigzag();
            int z = in.zigzag();
            boolean linked = in.byte8() != 0;
            String target = pooled(pool, in.varint());
            long lastAt = in.varlong();
            int blows = in.varint();
            rigs.add(new SurveyScene.Rig(x, y, z, linked, target, lastAt, blows));
        }

        int nLayers = in.count(4096);
        List<SurveyScene.Layer> layers = new ArrayList<>(nLayers);
        // These budgets run across all layers and bodies: two layers of 30,000 bodies each pass
        // the per-count cap of 50,000, but the second pushes the sum to 60,000 and fails.
        int bodyBudget = 0;
        int cellBudget = 0;
        for (int i = 0; i < nLayers; i++) {
            String target = pooled(pool, in.varint());
            int nBodies = in.count(MAX_BODIES);
            bodyBudget += nBodies;
            if (bodyBudget > MAX_BODIES) {
                throw new IOException("too many bodies");
            }
            List<SurveyScene.Body> bodies = new ArrayList<>(nBodies);
            for (int j = 0; j < nBodies; j++) {
                int kind = in.varint();
                int count = in.varint();
                // The grain byte is clamped into 1..8 instead of rejected, so 0 reads as 1 and 20
                // as 8.
                int grain = Math.max(1, Math.min(8, in.byte8()));
                int ox = in.zigzag();
                int oy = in.zigzag();
                int oz = in.zigzag();
                int dx = in.varint();
                int dy = in.varint();
                int dz = in.varint();
                int minX = ox + in.zigzag();
                int minY = oy + in.zigzag();
                int minZ = oz + in.zigzag();
                float cx = in.float32();
                float cy = in.float32();
                float cz = in.float32();
                long newest = in.varlong();
                long oldest = in.varlong();
                int echo = in.varint();
                int nearX = in.zigzag();
                int nearY = in.zigzag();
                int nearZ = in.zigzag();
                float nearDist = in.float32();
                int nCells = in.count(MAX_CELLS);
                cellBudget += nCells;
                if (cellBudget > MAX_CELLS) {
                    throw new IOException("too many cells");
                }
                int[] cells = new int[nCells];
                int cursor = 0;
                for (int k = 0; k < nCells; k++) {
                    cursor += in.varint();
                    cells[k] = cursor;
                }
                bodies.add(new SurveyScene.Body(target, kind, count, grain, ox, oy, oz, cells,
                        minX, minY, minZ, minX + dx, minY + dy, minZ + dz,
                        cx, cy, cz, newest, oldest, echo, nearX, nearY, nearZ, nearDist));
            }
            layers.add(new SurveyScene.Layer(target, bodies));
        }

        int sx0 = in.zigzag();
        int sz0 = in.zigzag();
        // Each side is capped at 256, so the heights array holds at most 65,536 entries; the
        // running sum is kept in an int and narrowed to short on each store, matching the int
        // subtraction in encode.
        int nx = in.count(256);
        int nz = in.count(256);
        short[] heights = new short[nx * nz];
        int h = 0;
        for (int i = 0; i < heights.length; i++) {
            h += in.zigzag();
            heights[i] = (short) h;
        }
        // Every byte of the inflated stream must be consumed; trailing data means the layout did
        // not match, and the scene is refused.
        if (in.remaining() != 0) {
            throw new IOException("scene has " + in.remaining() + " bytes left over");
        }
        return new SurveyScene(stamp, builtAt, layers, bowls, rigs,
                new SurveyScene.Surface(sx0, sz0, nx, nz, heights));
    }

    /**
     * Maps a stored index to its target, throwing IOException when the index is negative or not
     * less than the pool size.
     */
    private static String pooled(List<String> pool, int i) throws IOException {
        if (i < 0 || i >= pool.size()) {
            throw new IOException("target index out of range");
        }
        return pool.get(i);
    }

    private static byte[] inflate(byte[] packed) throws IOException {
        Inflater inf = new Inflater();
        try {
            inf.setInput(packed);
            // Three times the packed size is only an initial capacity guess; the stream grows as
            // needed up to the cap checked below.
            ByteArrayOutputStream out = new ByteArrayOutputStream(packed.length * 3);
            byte[] buf = new byte[8192];
            while (!inf.finished()) {
                int n;
                try {
                    n = inf.inflate(buf);
                } catch (DataFormatException e) {
                    throw new IOException("scene is not deflated: " + e.getMessage());
                }
                // A zero-byte step while the inflater wants more input or a dictionary means the
                // stream ended early; without this check the loop would spin forever on truncated
                // data.
                if (n == 0 && (inf.needsInput() || inf.needsDictionary())) {
                    throw new IOException("scene truncated");
                }
                out.write(buf, 0, n);
                // The size is checked after every chunk, so at most one 8 KiB buffer beyond
                // MAX_INFLATED is held before the throw.
                if (out.size() > MAX_INFLATED) {
                    throw new IOException("scene inflates past " + MAX_INFLATED + " bytes");
                }
            }
            return out.toByteArray();
        } finally {
            inf.end();
        }
    }
}

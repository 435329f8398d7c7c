/*
 * Runs the shell scan over a ground built from a plain list of iron cells and turns what it finds
 * into stage-space records the scenes replay. survey packs each ore cell into a long key and
 * answers the scan's ground queries from that set. It steps the scan until done, sorts the found
 * veins nearest first and converts each through vein into stage coordinates, outline runs and
 * labels. The echoes array is filled in the same order as the veins, so pair i belongs to vein i.
 */
package com.alsator.client.ponder.seismic;

import com.alsator.seismic.SeismicCatalog;
import com.alsator.seismic.SeismicCharge;
import com.alsator.seismic.SeismicTrace;
import com.alsator.seismic.SeismicWave;
import com.alsator.seismic.ShellScan;
import com.alsator.seismic.SurveyShells;
import com.alsator.seismic.VeinBook;
import com.alsator.seismic.VeinOutline;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Runs a complete survey over a scripted ground of iron cells, for the ponder
 * scenes to replay.
 */
public final class SeismicPonderSurvey {

    public static final String IRON = "c:ores/iron";

    /** One vein's facts, in stage coordinates. */
    public record Vein(String kind, String label, String depth, int colour, int count,
            int echo, double nearest, int amplitude, double[] centre, double[] near,
            int[][] cells, int[] runs) {}

    /** A finished survey; {@code echoes} holds echo tick and amplitude pairs per vein. */
    public record Survey(List<Vein> veins, int reach, double strength, int[] echoes,
            int nearest, int bottom, int[] rig) {

        /**
         * Largest echo delay across all veins, or 0 when the survey found none.
         */
        public int lastEcho() {
            int last = 0;
            for (Vein vein : veins) {
                last = Math.max(last, vein.echo());
            }
            return last;
        }

        /** Ticks the survey listens for, given its reach. */
        public int readingTick() {
            return SeismicWave.listenTicks(reach);
        }
    }

    private SeismicPonderSurvey() {}

    public static Survey survey(int[] rig, int level, List<int[]> ore) {
        // Packed keys give kindAt exact membership lookups.
        Set<Long> iron = new HashSet<>();
        for (int[] cell : ore) {
            iron.add(key(cell[0], cell[1], cell[2]));
        }
        // One shared section object serves every block and comes back as the context passed to
        // kindAt.
        Object section = new Object();
        ShellScan.Ground<Object> ground = new ShellScan.Ground<>() {
            @Override public Object section(int bx, int by, int bz) {
                return section;
            }

            @Override public int kindAt(Object context, int bx, int by, int bz) {
                // Kind 0 for every iron cell and -1 for anything else.
                return iron.contains(key(bx, by, bz)) ? 0 : -1;
            }

            @Override public boolean covered(int bx, int by, int bz) {
                return true;
            }
        };

        // Reach follows from the level and the burst the charge gives that level.
        int reach = SeismicCharge.surveyRadius(level, SeismicCharge.burstFor(level));
        ShellScan scan = new ShellScan<>(ground, rig[0], rig[1], rig[2], reach,
                new VeinBook(32768, true));
        List<VeinBook.Vein> found = new ArrayList<>();
        // Each step may return any number of veins, and every one is kept.
        while (!scan.done()) {
            found.addAll(scan.step());
        }
        // Nearest vein first.
        found.sort((Comparator<VeinBook.Vein>) (a, b) -> Float.compare(a.nearest(), b.nearest()));

        List<Vein> veins = new ArrayList<>();
        // Two slots per vein: the echo tick at 2i and the amplitude at 2i + 1.
        int[] echoes = new int[found.size() * 2];
        for (int i = 0; i < found.size(); i++) {
            VeinBook.Vein vein = found.get(i);
            veins.add(vein(rig, vein));
            echoes[i * 2] = vein.echoTick();
            echoes[i * 2 + 1] = SeismicTrace.echoAmplitude(vein.count(), vein.nearest());
        }
        // The rig array is cloned, so later edits to the caller's array do not reach the survey.
        return new Survey(List.copyOf(veins), reach,
                SeismicTrace.blowStrength(
                        SeismicCharge.reachOf(SeismicCharge.burstFor(level))),
                echoes, scan.nearest(), SeismicCatalog.bowlBottom(COLUMN, reach), rig.clone());
    }

    private static Vein vein(int[] rig, VeinBook.Vein vein) {
        // Cells come as packed offsets from the rig and are unpacked through SurveyShells.
        int[] cells = vein.blocks();
        int[][] world = new int[cells.length][];
        double gestaltDistance = Double.MAX_VALUE;
        double[] near = null;
        for (int i = 0; i < cells.length; i++) {
            int dx = SurveyShells.dx(cells[i]);
            int dy = SurveyShells.dy(cells[i]);
            int dz = SurveyShells.dz(cells[i]);
            world[i] = new int[] {rig[0] + dx, rig[1] + dy, rig[2] + dz};
            double d = SurveyShells.distanceOf(dx, dy, dz);
            // Strict less-than keeps the first cell on ties; with no cells, near stays null.
            if (d < gestaltDistance) {
                gestaltDistance = d;
                near = new double[] {world[i][0] + 0.5, world[i][1] + 0.5, world[i][2] + 0.5};
            }
        }
        // Outline edges come in runs of five: x, y, z offsets moved into stage
        // space, followed by two values passed through unchanged.
        int[] shellCells = VeinOutline.cells(cells, VeinOutline.cellFor(vein.count()));
        int[] edges = VeinOutline.edges(shellCells);
        int[] runs = new int[edges.length];
        // The i + 4 bound skips a trailing group shorter than five, and those slots stay 0.
        for (int i = 0; i + 4 < edges.length; i += 5) {
            runs[i] = rig[0] + edges[i];
            runs[i + 1] = rig[1] + edges[i + 1];
            runs[i + 2] = rig[2] + edges[i + 2];
            runs[i + 3] = edges[i + 3];
            runs[i + 4] = edges[i + 4];
        }
        double[] centre = {rig[0] + vein.cx(), rig[1] + vein.cy(), rig[2] + vein.cz()};
        // On the strip, rig y 5 and a centre at y 2.5 give world y 61.5, so the depth reads Y 61.
        String depth = "Y " + (int) Math.floor(SeismicStage.worldY(centre[1], rig[1]));
        String staticLabel = SeismicCatalog.veinLabel(IRON, vein.kind());
        // The count label is the static label, a space and the vein's block count.
        return new Vein(staticLabel, staticLabel + " " + vein.count(), depth,
                SeismicCatalog.colour(IRON, vein.kind()), vein.count(), vein.echoTick(),
                vein.nearest(), SeismicTrace.echoAmplitude(vein.count(), vein.nearest()),
                centre, near, world, runs);
    }

    private static final int COLUMN = 64;

    /** Packs a block position into one long, 21 bits per axis. */
    private static long key(int x, int y, int z) {
        // Each axis is shifted by 1024 so small negatives stay non-negative; values from -1024 up
        // to 2,096,127 on each axis pack without overlap.
        return ((long) (x + 1024) << 42) | ((long) (y + 1024) << 21) | (long) (z + 1024);
    }

    /** Distance from a stage point to the nearest of the vein's cells. */
    public static double distance(Vein vein, double x, double y, double z) {
        double best = Double.MAX_VALUE;
        for (int[] cell : vein.cells()) {
            // Per axis this is the gap to the unit cell from c to c + 1, and zero when the
            // coordinate lies within it; for a cell at x 3 and a point at x 5 the gap is 1.
            double dx = Math.max(Math.max(cell[0] - x, 0), x - (cell[0] + 1));
            double dy = Math.max(Math.max(cell[1] - y, 0), y - (cell[1] + 1));
            double dz = Math.max(Math.max(cell[2] - z, 0), z - (cell[2] + 1));
            best = Math.min(best, dx * dx + dy * dy + dz * dz);
        }
        // A vein with no cells leaves best at Double.MAX_VALUE.
        return Math.sqrt(best);
    }
}

/*
 * Holds the client-side state that one scanner dashboard's views share: the fixed font and block
 * position, the scanner's tier and flags, the latest scan graph, the selection and the layout
 * mode. Views read the public fields directly and write selected or mode. layout() caches the
 * placement computed from graph and mode, so views drawing in the same frame reuse one result.
 */
package com.alsator.netscan.client;

import com.alsator.netscan.ScannerForm;
import com.alsator.netscan.ScannerTier;
import com.alsator.netscan.scan.ScanGraph;
import com.alsator.netscan.scan.ScanLayout;
import com.alsator.netscan.scan.ScanLayoutMode;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.core.BlockPos;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * The dashboard's model: the scanner's state and the current scan, shared by the views that read it.
 */
@OnlyIn(Dist.CLIENT)
public final class ScanContext {

    public final Font font;
    public final BlockPos pos;

    public ScannerTier tier = ScannerTier.FIELD;
    public ScannerForm form = ScannerForm.INLINE;
    public ScanGraph graph = ScanGraph.EMPTY;
    public boolean powered;
    public boolean seedMissing;
    public boolean sweeping;
    public int sweepCount;
    public List<float[]> history = List.of();

    /** The element the Inspector reads. Clicking another element in the Ledger moves it. */
    public BlockPos selected;
    /** How the graph is laid out. */
    public ScanLayoutMode mode = ScanLayoutMode.DRIVE;

    private ScanLayout.Result layout;
    /**
     * Together with layoutMode, this is the key of the cached layout; the null check on layout
     * forces the first computation, whatever this starts as.
     */
    private int layoutHash = Integer.MIN_VALUE;
    private ScanLayoutMode layoutMode;

    public ScanContext(Font font, BlockPos pos) {
        this.font = font;
        this.pos = pos;
    }

    /**
     * The placement of the current graph under the current mode, computed once and shared.
     *
     * <p>The cache is keyed on the content of the graph and the mode, so it is only recomputed
     * when either of them changes.
     */
    public ScanLayout.Result layout() {
        // A new graph with the same contentHash under the same mode keeps the old placement,
        // because equal hashes are treated as equal content.
        if (layout == null || layoutHash != graph.contentHash() || layoutMode != mode) {
            layout = ScanLayout.layout(graph, mode);
            layoutHash = graph.contentHash();
            layoutMode = mode;
        }
        return layout;
    }

    /** Whether the network is scanned deeply enough to show a given detail. */
    public boolean allows(int requiredLevel) {
        // Example: a tier whose detailLevel is 2 allows requirements 1 and 2 but not 3.
        return tier.detailLevel() >= requiredLevel;
    }

    /** The plain name of the tier that first unlocks something, for the panels that say so. */
    public static String unlockedBy(int requiredLevel) {
        // A level of 3 or more names the top tier and 2 names the middle one. Anything below 2,
        // including 0 or negatives, falls to Field.
        return requiredLevel >= 3 ? "Industrial" : requiredLevel == 2 ? "Advanced" : "Field";
    }
}

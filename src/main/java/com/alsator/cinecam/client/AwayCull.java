/*
 * Lets the level renderer cull sections for a second camera by temporarily installing a separate
 * occlusion graph, visible-section list and previous-camera values, then restoring the player's.
 * Calls go open, then begin and end in pairs around each rig render, then close. begin saves the
 * renderer's own objects into the player fields, and end writes the rig's camera values back
 * before restoring them. The static compiled, loaded and invalidated hooks reach the current
 * instance through the shared active field and feed whichever graph the renderer does not hold.
 * warming lets callers tell a freshly bound, still empty list apart from a settled one.
 */
package com.alsator.cinecam.client;

import com.alsator.mixin.LevelRendererCullAccessor;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.SectionOcclusionGraph;
import net.minecraft.client.renderer.ViewArea;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.fml.ModList;

/**
 * Occlusion culling for a camera that is not the player's.
 *
 * <p>Keeps a second {@link SectionOcclusionGraph}, visible-section list and set
 * of previous-camera values. {@link #begin} swaps them into the
 * {@link LevelRenderer} in place of the player's, {@link #end} stores the
 * rig's state and puts the player's back. While swapped, renderer
 * notifications are forwarded to the graph that is not installed so it stays
 * current.
 */
public final class AwayCull {
    // Sodium and Embeddium replace vanilla culling, so there is nothing to swap.
    private static final boolean REPLACED = ModList.get().isLoaded("sodium") || ModList.get().isLoaded("embeddium");

    // How long after binding an area an empty visible list counts as warming up.
    private static final long WARMUP_NANOS = 1_000_000_000L;

    /** The instance that receives the static renderer notifications. */
    @Nullable
    private static volatile AwayCull active;

    /**
     * The rig's own graph, created once and rebound with waitAndReset when the area changes or the
     * instance closes, so it is never replaced.
     */
    private final SectionOcclusionGraph graph = new SectionOcclusionGraph();
    /**
     * Preallocated with room for 10,000 sections; the renderer fills it while it is installed, and
     * it is cleared whenever the graph is rebound.
     */
    private final ObjectArrayList<SectionRenderDispatcher.RenderSection> visible = new ObjectArrayList<>(10_000);

    // The view area the rig's graph is bound to.
    @Nullable private volatile ViewArea area;

    /**
     * The rig's previous-camera values, installed into the renderer's prev-*
     * fields while swapped and read back afterwards.
     */
    private double camX = Double.MIN_VALUE;
    /**
     * Double.MIN_VALUE is the sentinel these fields start with, so a newly bound area begins with
     * no remembered camera.
     */
    private double camY = Double.MIN_VALUE;
    private double camZ = Double.MIN_VALUE;
    private double rotX = Double.MIN_VALUE;
    private double rotY = Double.MIN_VALUE;

    /** When the current area was bound; start of the warmup window. */
    private long emptyFrom = System.nanoTime();

    /**
     * The player fields hold the renderer's own objects and camera values only between begin and
     * end; end puts them back and nulls the references.
     */
    @Nullable private volatile SectionOcclusionGraph playerGraph;
    @Nullable private ObjectArrayList<SectionRenderDispatcher.RenderSection> playerVisible;
    private double playerX, playerY, playerZ, playerRotX, playerRotY;
    /**
     * Read by other(), which the static hooks call, so it is volatile like the references they may
     * read.
     */
    private volatile boolean swapped;

    /** Makes this instance the target of the static notification hooks. */
    void open() {
        // The last instance opened wins; there is a single slot for all hooks.
        active = this;
    }

    /** Releases the hook slot and resets the rig's graph and area. */
    void close() {
        // The identity check stops an older instance that closes late from detaching a newer one.
        if (active == this) active = null;
        // Unbinding the graph and nulling area makes other() return null while not swapped, so the
        // hooks stop feeding it.
        graph.waitAndReset(null);
        visible.clear();
        area = null;
    }

    /**
     * Saves the player's culling state and installs the rig's in the renderer;
     * {@link #end} swaps back. Does nothing when culling is replaced or the
     * renderer has no view area.
     */
    void begin(LevelRenderer levelRenderer) {
        // With culling replaced, swapped stays false, so the matching end also does nothing.
        if (REPLACED) return;
        final var accessor = (LevelRendererCullAccessor) levelRenderer;

        final ViewArea viewArea = accessor.createstats$viewArea();
        if (viewArea == null) return;

        // Identity comparison: only a different ViewArea object triggers a rebind. The same area
        // keeps the graph's work from earlier frames.
        if (viewArea != area) {
            // New area: rebind the rig's graph and forget its camera state.
            graph.waitAndReset(viewArea);
            visible.clear();
            this.area = viewArea;
            rotX = rotY = camX = camY = camZ = Double.MIN_VALUE;
            // Restart the warmup window.
            emptyFrom = System.nanoTime();
        }

        // Save the player's state and install the rig's.
        playerGraph = accessor.createstats$graph();
        playerVisible = accessor.createstats$visible();
        playerX = accessor.createstats$prevCamX();
        playerY = accessor.createstats$prevCamY();
        playerZ = accessor.createstats$prevCamZ();
        playerRotX = accessor.createstats$prevCamRotX();
        playerRotY = accessor.createstats$prevCamRotY();

        accessor.createstats$setGraph(graph);
        accessor.createstats$setVisible(visible);
        accessor.createstats$setPrevCamX(camX);
        accessor.createstats$setPrevCamY(camY);
        accessor.createstats$setPrevCamZ(camZ);
        accessor.createstats$setPrevCamRotX(rotX);
        accessor.createstats$setPrevCamRotY(rotY);
        // Set last, so the hooks switch to feeding the player's graph only once the rig's is
        // installed.
        swapped = true;
    }

    /**
     * Reads back the rig's camera state and restores the player's graph,
     * visible list and camera state in the renderer.
     */
    void end(LevelRenderer levelRenderer) {
        // Makes end a no-op after a begin that returned early, and clears the flag first so the
        // hooks target the rig's graph again.
        if (!swapped) return;
        swapped = false;

        final var accessor = (LevelRendererCullAccessor) levelRenderer;

        // The renderer has updated its prev-* fields during the rig's render; keeping them lets
        // the next begin continue from the rig's last camera.
        camX = accessor.createstats$prevCamX();
        camY = accessor.createstats$prevCamY();
        camZ = accessor.createstats$prevCamZ();
        rotX = accessor.createstats$prevCamRotX();
        rotY = accessor.createstats$prevCamRotY();

        // Re-read, in case the area swapped while it was out.
        final ViewArea thisFrame = accessor.createstats$viewArea();
        // Recording thisFrame as the area means the next begin will not rebind the rig's graph.
        // Only the player's graph, which was out of the renderer during the change, is reset to
        // the new area, and its camera values are set to the sentinel.
        if (thisFrame != area) {
            area = thisFrame;
            if (playerGraph != null) playerGraph.waitAndReset(thisFrame);
            if (playerVisible != null) playerVisible.clear();
            playerX = playerY = playerZ = playerRotX = playerRotY = Double.MIN_VALUE;
        }

        accessor.createstats$setGraph(playerGraph);
        accessor.createstats$setVisible(playerVisible);
        accessor.createstats$setPrevCamX(playerX);
        accessor.createstats$setPrevCamY(playerY);
        accessor.createstats$setPrevCamZ(playerZ);
        accessor.createstats$setPrevCamRotX(playerRotX);
        accessor.createstats$setPrevCamRotY(playerRotY);

        playerGraph = null;
        playerVisible = null;
    }

    /**
     * True while the rig's visible list is still empty within the warmup
     * window after its area was bound.
     */
    boolean warming() {
        // WARMUP_NANOS is one second. An empty list 0.4 s after binding gives true; at 1.2 s, or
        // once any section is visible, it gives false.
        return !REPLACED && visible.isEmpty() && System.nanoTime() - emptyFrom < WARMUP_NANOS;
    }

    /**
     * The graph not currently installed in the renderer: the player's while
     * swapped, otherwise the rig's if it is bound to an area.
     */
    @Nullable
    private SectionOcclusionGraph other() {
        // While swapped the renderer updates the rig's graph itself, so the player's is the one
        // that would miss notifications.
        if (swapped) return playerGraph;
        return area != null ? graph : null;
    }

    // Renderer notifications, forwarded to the graph that is swapped out so it
    // does not miss them.

    public static void compiled(SectionRenderDispatcher.RenderSection section) {
        // active is read once into a local so a concurrent close cannot null it between the check
        // and the call.
        final var active = AwayCull.active;
        final SectionOcclusionGraph other = active != null && !REPLACED ? active.other() : null;
        if (other != null) other.onSectionCompiled(section);
    }

    public static void loaded(ChunkPos pos) {
        final var active = AwayCull.active;
        final SectionOcclusionGraph other = active != null && !REPLACED ? active.other() : null;
        if (other != null) other.onChunkLoaded(pos);
    }

    public static void invalidated() {
        final var active = AwayCull.active;
        final SectionOcclusionGraph other = active != null && !REPLACED ? active.other() : null;
        if (other != null) other.invalidate();
    }
}

/*
 * Holds the rail map screen's camera, view mode, selection, display toggles and mouse-gesture
 * state, and works out smoothed on-screen positions for trains; callers do all the drawing. Camera
 * centre and scale are springs: commands only move their targets, and update() steps them once per
 * frame. Mouse input runs press, then drag, then release (or cancelGesture). drag reports when a
 * real gesture has begun, and release reports a plain click. Each frame, update also advances the
 * mode morph, eases every train's Motion toward its snapshot position, and retargets the camera
 * onto a followed train. The screen/layout conversions read the viewport, so setViewport must run
 * before they give meaningful results.
 */
package com.alsator.train.map;

import com.alsator.statsmk3.ui.Easing;
import com.alsator.statsmk3.ui.Rect;
import com.alsator.statsmk3.ui.Spring;
import com.alsator.train.smart.RailSnapshot;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Owns the map's camera, drawing mode, and interaction <em>state</em>. It is
 * rendering- and layout-agnostic — it asks {@link MapLayout} where things are,
 * but it draws nothing itself.
 *
 * <h2>Smooth camera</h2>
 * <p>Pan and zoom are {@link Spring}s rather than values: dragging, jumping to a
 * station or following a train all <em>set a target</em> and let the camera
 * glide there. Because the spring decouples where the user wants to be from
 * where the camera is, scroll-wheel notches that arrive every few frames turn
 * into a continuous glide instead of visible steps.</p>
 *
 * <h2>Gestures</h2>
 * <p>A press is ambiguous — it could be the start of a pan or the start of
 * dragging a node. That ambiguity is resolved by movement: below
 * {@link #DRAG_SLOP} pixels the gesture has not "started", so a short press
 * release still registers as a click. Crossing the slop decides which gesture it
 * is, based on what was under the cursor at press time.</p>
 *
 * <h2>Trains</h2>
 * <p>Snapshots arrive far less often than the screen redraws. Instead of showing
 * the snapshot position directly, every train keeps a {@link Motion} that
 * glides toward the snapshot target and leaves a short trail behind it.</p>
 */
@OnlyIn(Dist.CLIENT)
public final class MapView {

    /**
     * Scale is screen pixels per layout unit, because screenX multiplies layout distances by it.
     * Every method that sets a new scale clamps it into this range: zoomAt, centreOn with a scale,
     * fit, fitLine and frameTrains.
     */
    private static final float MIN_SCALE = 0.004f;
    private static final float MAX_SCALE = 6f;

    // ---- camera --------------------------------------------------------

    private final Spring centreX = Spring.ui(0f);
    /**
     * With centreX, this is the layout point shown at the viewport centre. value() is what is
     * drawn this frame; target() is where commands aim.
     */
    private final Spring centreY = Spring.ui(0f);
    /**
     * Until a fit runs, one layout unit covers 0.1 pixels.
     */
    private final Spring scale = Spring.ui(0.1f);

    /**
     * Stays EMPTY until setViewport is called; fit, fitLine and frameTrains return without changes
     * while it is empty.
     */
    private Rect viewport = Rect.EMPTY;
    /**
     * Set only by fit, so callers can ask everFitted() to fit the network once on first open.
     */
    private boolean everFitted;

    // ---- mode -----------------------------------------------------------

    private MapLayout.Mode mode = MapLayout.Mode.GEOGRAPHIC;
    /** The mode being left, so the morph has something to morph from. */
    private MapLayout.Mode previousMode = MapLayout.Mode.GEOGRAPHIC;
    /** 0 = just switched, 1 = fully in {@link #mode}. */
    private float morph = 1f;
    /**
     * The morph runs linearly from 0 to 1 over this many seconds in update; at dt 0.05 that takes
     * 17 frames.
     */
    private static final float MORPH_SECONDS = 0.85f;

    // ---- selection & hover ----------------------------------------------

    private UUID selectedTrain;
    /**
     * -1 means nothing is selected; selectNode and selectLine toggle between -1 and the index.
     */
    private int selectedNode = -1;
    private int selectedLine = -1;
    /** Train whose camera the view is locked to, if any. */
    private UUID followTrain;
    private int hoverNode = -1;
    private UUID hoverTrain;
    /**
     * Never null, because setSearch maps null to an empty string.
     */
    private String search = "";
    private boolean searchFocused;
    /**
     * Insertion-ordered; each toggleGroup call adds or removes one name.
     */
    private final Set<String> expandedGroups = new LinkedHashSet<>();
    private boolean autoGroup = true;
    /**
     * Never null, because setDimension maps null to an empty string.
     */
    private String dimension = "";

    // ---- display toggles -------------------------------------------------

    private boolean showGrid = true;
    private boolean showLabels = true;
    private boolean animate = true;
    private boolean showTrack = true;
    private boolean dimIdle = true;

    // ---- gestures ---------------------------------------------------------

    private static final float DRAG_SLOP = 3.5f;

    /**
     * PENDING covers the time between a press and the cursor crossing DRAG_SLOP; NONE means no
     * button is held.
     */
    public enum Gesture { PENDING, PANNING, MOVING_NODE, NONE }

    /**
     * press sets PENDING, drag promotes it to PANNING or MOVING_NODE, and release or cancelGesture
     * returns it to NONE.
     */
    private Gesture gesture = Gesture.NONE;
    /**
     * Chosen at press time and only acted on if the gesture becomes MOVING_NODE.
     */
    private int grabbedNode = -1;
    /**
     * The press point is used only for the slop test; lastX/lastY give the per-move deltas.
     */
    private double pressX;
    private double pressY;
    private double lastX;
    private double lastY;
    /** Recent camera velocity (layout units / second), used to glide on release. */
    private float flingX;
    private float flingY;

    // ---- cursor & player --------------------------------------------------

    /** Cursor position projected into layout coordinates, or {@link Float#NaN}. */
    private float cursorX = Float.NaN;
    private float cursorY = Float.NaN;
    /**
     * NaN doubles as the "no player" flag. clearPlayer resets only this field, so playerZ and
     * playerFacing mean something only while hasPlayer() is true. playerZ holds the layout y
     * passed to setPlayer.
     */
    private float playerX = Float.NaN;
    private float playerZ;
    private float playerFacing;
    /**
     * Eased 0–1 focus on the selected line, so selecting a line fades in and
     * out instead of cutting.
     */
    private final Spring focusFade = Spring.ui(0f);

    // ---- train motion -----------------------------------------------------

    /** A train's displayed position: where it glides towards, and its tail. */
    public static final class Motion {
        /**
         * Displayed position in layout units, eased toward the train's target every frame.
         */
        public float x;
        public float y;
        /** Direction of travel, unit length. Eases rather than snapping, so a
         *  train turning a corner visibly rotates into it instead of flipping. */
        public float headingX = 1f;
        /**
         * Starts at zero, so a new train's heading points along +x.
         */
        public float headingY;
        /** Ring buffer of recent positions: {@code [i*2]} x, {@code [i*2+1]} y. */
        public final float[] trail = new float[TRAIL_POINTS * 2];
        /**
         * trailCount grows up to TRAIL_POINTS; trailHead is the slot the next sample is written
         * to.
         */
        public int trailCount;
        int trailHead;
        /**
         * Collects frame time until the next trail sample is due.
         */
        float sampleTimer;
        /**
         * False until the first target is known, so the first update can place the train instead
         * of easing it.
         */
        boolean seeded;

        /** Trail entry {@code i}, where {@code 0} is the oldest recorded one. */
        public float trailX(int i) { return trail[((trailHead - trailCount + i + TRAIL_POINTS) % TRAIL_POINTS) * 2]; }
        public float trailY(int i) { return trail[((trailHead - trailCount + i + TRAIL_POINTS) % TRAIL_POINTS) * 2 + 1]; }
    }

    /**
     * 14 samples taken every 0.10 s give a trail about 1.4 seconds long.
     */
    private static final int TRAIL_POINTS = 14;
    private static final float TRAIL_SAMPLE_SECONDS = 0.10f;

    /**
     * Keyed by train id. Each update prunes this map down to trains in the current snapshot that
     * have a target position.
     */
    private final Map<UUID, Motion> motions = new HashMap<>();
    /**
     * Sum of all update dt values, read by callers through clock().
     */
    private float clock;
    /**
     * One-slot holder handed to layout.edgePath; alongRun reads the path back from slot 0. Because
     * it is shared, the contents are only valid until the next alongRun call.
     */
    private final float[][] runPath = new float[1][];

    // ====================================================================
    //  accessors the screens read
    // ====================================================================

    public MapLayout.Mode mode() { return mode; }
    public MapLayout.Mode previousMode() { return previousMode; }
    /**
     * Callers get the eased value, while the morph field itself advances linearly.
     */
    public float morph() { return Easing.easeInOut(morph); }
    public boolean morphing() { return morph < 1f; }

    public void setMode(MapLayout.Mode next) {
        if (next == mode) return;
        // If the last switch is still less than half done, the older previousMode stays as the
        // source, since the screen still looks mostly like it. For example, GEOGRAPHIC to
        // SCHEMATIC and then another switch at morph 0.3 keeps GEOGRAPHIC as the mode being left.
        // Picking the current mode returns early, so the morph does not restart.
        previousMode = morph < 0.5f ? previousMode : mode;
        mode = next;
        morph = 0f;
    }

    public UUID selectedTrain() { return selectedTrain; }

    public void selectTrain(UUID id) {
        // Picking the already selected train, or null, clears the selection; clearing also stops
        // following.
        selectedTrain = (id != null && !id.equals(selectedTrain)) ? id : null;
        if (selectedTrain == null) followTrain = null;
    }

    public int selectedNode() { return selectedNode; }

    public void selectNode(int node) {
        // Picking the selected node again deselects it.
        selectedNode = node == selectedNode ? -1 : node;
    }

    public int selectedLine() { return selectedLine; }

    public void selectLine(int line) {
        selectedLine = line == selectedLine ? -1 : line;
        // focusFade eases toward 1 while a line is selected and back to 0 when none is, which
        // focus() exposes.
        focusFade.set(selectedLine >= 0 ? 1f : 0f);
    }

    /** Eased focus on the selected line, 0–1. */
    public float focus() { return focusFade.value(); }

    public UUID followTrain() { return followTrain; }

    public void toggleFollow(UUID id) {
        // The same id or null stops following; any other id starts following it and also selects
        // it.
        followTrain = id != null && id.equals(followTrain) ? null : id;
        if (followTrain != null) selectedTrain = followTrain;
    }

    public int hoverNode() { return hoverNode; }
    public UUID hoverTrain() { return hoverTrain; }

    public void setHover(int node, UUID train) {
        hoverNode = node;
        hoverTrain = train;
    }

    public String search() { return search; }
    public void setSearch(String s) { search = s == null ? "" : s; }

    public boolean searchFocused() { return searchFocused; }
    public void setSearchFocused(boolean f) { searchFocused = f; }

    /** Whether a station name passes the current filter (empty filter = none). */
    public boolean matchesSearch(String name) {
        // An empty filter matches nothing, so no station is highlighted without a search. The
        // substring test lowercases both sides with Locale.ROOT, so matching does not depend on
        // the user's default locale.
        if (search.isEmpty() || name == null) return false;
        return name.toLowerCase(Locale.ROOT).contains(search.toLowerCase(Locale.ROOT));
    }

    public Set<String> expandedGroups() { return expandedGroups; }

    public void toggleGroup(String group) {
        if (group == null || group.isEmpty()) return;
        // remove returns false when the group is absent, so a single call flips membership.
        if (!expandedGroups.remove(group)) expandedGroups.add(group);
    }

    public boolean autoGroup() { return autoGroup; }
    public void setAutoGroup(boolean value) { autoGroup = value; }

    public String dimension() { return dimension; }
    public void setDimension(String dim) { dimension = dim == null ? "" : dim; }

    public boolean showGrid() { return showGrid; }
    public void toggleGrid() { showGrid = !showGrid; }

    public boolean showLabels() { return showLabels; }
    public void toggleLabels() { showLabels = !showLabels; }

    public boolean animate() { return animate; }
    public void toggleAnimate() { animate = !animate; }

    public boolean dimIdle() { return dimIdle; }
    public void toggleDimIdle() { dimIdle = !dimIdle; }

    public boolean showTrack() { return showTrack; }
    public void toggleTrack() { showTrack = !showTrack; }

    public float clock() { return clock; }

    // ====================================================================
    //  camera
    // ====================================================================

    public Rect viewport() { return viewport; }

    /** Layout → screen, both axes. */
    public float screenX(float layoutX) { return viewport.centerX() + (layoutX - centreX.value()) * scale.value(); }
    /**
     * Uses the displayed spring values, not the targets. Example: viewport centre 200, centre 100,
     * scale 2, layoutX 110 gives 200 + 10·2 = 220.
     */
    public float screenY(float layoutY) { return viewport.centerY() + (layoutY - centreY.value()) * scale.value(); }

    /** Screen → layout, both axes. */
    public float layoutX(double screenX) { return centreX.value() + (float) (screenX - viewport.centerX()) / scale.value(); }
    /**
     * Exact inverse of screenX/screenY: with the same numbers, screen 220 maps back to 100 + 20/2
     * = 110.
     */
    public float layoutY(double screenY) { return centreY.value() + (float) (screenY - viewport.centerY()) / scale.value(); }

    public float scale() { return scale.value(); }

    public void setViewport(Rect rect) { viewport = rect; }

    /** Zoom by {@code factor} keeping the world point under {@code (mx, my)} fixed. */
    public void zoomAt(double mx, double my, float factor) {
        // Works from target values, so scroll notches that arrive mid-glide compound instead of
        // restarting from the drawn scale. If clamping leaves the scale unchanged (already at 6
        // and zooming in), nothing moves and following continues.
        float current = scale.target();
        float next = Math.max(MIN_SCALE, Math.min(MAX_SCALE, current * factor));
        if (Math.abs(next - current) < 0.000001f) return;

        // The layout point currently under the cursor must stay there.
        float anchorX = centreX.target() + (float) (mx - viewport.centerX()) / current;
        float anchorY = centreY.target() + (float) (my - viewport.centerY()) / current;

        scale.set(next);
        centreX.set(anchorX - (float) (mx - viewport.centerX()) / next);
        centreY.set(anchorY - (float) (my - viewport.centerY()) / next);
        // Any manual zoom ends train following.
        followTrain = null;
    }

    /** Pan by a screen-space delta, jumping the spring so dragging feels 1:1. */
    public void panBy(double dxPixels, double dyPixels) {
        // The floor on scale keeps the division finite.
        float s = Math.max(1e-5f, scale.value());
        // jump moves the drawn value at once, so the content stays under the cursor instead of
        // lagging behind the spring.
        centreX.jump(centreX.value() - (float) (dxPixels / s));
        centreY.jump(centreY.value() - (float) (dyPixels / s));
        followTrain = null;
    }

    // ====================================================================
    //  gestures
    // ====================================================================

    public void press(double mx, double my, int nodeUnderCursor, MapLayout layout) {
        // Fling is cleared so velocity from an earlier drag never leaks into this gesture.
        gesture = Gesture.PENDING;
        pressX = mx;
        pressY = my;
        lastX = mx;
        lastY = my;
        flingX = 0f;
        flingY = 0f;
        // Nodes can only be moved in modes that allow arranging them.
        grabbedNode = MapLayout.arrangeable(mode) && layout != null
                ? nodeUnderCursor : -1;
    }

    /**
     * Feed cursor motion. Returns {@code true} once a gesture is under way, so
     * the caller can stop treating this as a click.
     *
     * @param forcePan  pan even if a node was grabbed at press time
     * @param dtSeconds time since the last call, used to estimate camera velocity
     */
    public boolean drag(double mx, double my, boolean forcePan, MapLayout layout, float dtSeconds) {
        // Motion without a preceding press is ignored.
        if (gesture == Gesture.NONE) return false;
        if (gesture == Gesture.PENDING) {
            // Inside 3.5 px of the press point the gesture stays PENDING, so release will still
            // count it as a click. Moving (3, 2) gives about 3.6 px, which starts the gesture.
            if (Math.hypot(mx - pressX, my - pressY) < DRAG_SLOP) return false;
            // The choice depends on the node under the cursor at press time, not on what is under
            // it now.
            gesture = !forcePan && grabbedNode >= 0 ? Gesture.MOVING_NODE : Gesture.PANNING;
        }

        // lastX still holds the press point on the first promoted move, so that delta includes the
        // slop distance and the pan catches up with the cursor.
        double dx = mx - lastX;
        double dy = my - lastY;
        lastX = mx;
        lastY = my;

        // Node moves pin the node under the cursor and leave the camera and fling untouched.
        if (gesture == Gesture.MOVING_NODE && layout != null) {
            // The dragged node follows the cursor; it is snapped on release.
            layout.pin(grabbedNode, layoutX(mx), layoutY(my));
            return true;
        }

        panBy(dx, dy);
        // Skips the velocity estimate for near-zero frame times, which would blow up the division.
        if (dtSeconds > 1e-4f) {
            float s = Math.max(1e-5f, scale.value());
            // The camera moves opposite to the cursor, hence the minus. Dragging 10 px right in
            // 0.02 s at scale 0.5 aims the fling at -1000 layout units per second, smoothed by
            // approach.
            flingX = Easing.approach(flingX, (float) (-dx / s / dtSeconds), 0.05f, dtSeconds);
            flingY = Easing.approach(flingY, (float) (-dy / s / dtSeconds), 0.05f, dtSeconds);
        }
        return true;
    }

    /**
     * Finish a gesture. Returns {@code true} if it was a <em>click</em> (a press
     * released without crossing {@link #DRAG_SLOP}), so the caller can treat it
     * as a selection instead.
     */
    public boolean release(MapLayout layout) {
        // Captured before the reset, because the outcome depends on the state the gesture ended
        // in.
        Gesture was = gesture;
        gesture = Gesture.NONE;

        // "Drop" the node: snap its schematic position to the grid.
        if (was == Gesture.MOVING_NODE && layout != null && grabbedNode >= 0) {
            // Reads the node's schematic position after the drag and pins it again at the
            // snapX/snapY of that position.
            layout.pin(grabbedNode, layout.snapX(layout.x(grabbedNode, MapLayout.Mode.SCHEMATIC)),
                    layout.snapY(layout.y(grabbedNode, MapLayout.Mode.SCHEMATIC)));
        }
        grabbedNode = -1;

        // Only a pan coasts; dropping a node or clicking leaves the camera where it is.
        if (was == Gesture.PANNING) glide();
        // A gesture still PENDING never crossed the slop, which is what makes it a click.
        return was == Gesture.PENDING;
    }

    /** Hand the camera the fling velocity so it coasts instead of stopping dead. */
    private void glide() {
        // Speeds below 12 units per second are dropped. Otherwise the target moves 0.34 s worth of
        // velocity ahead, so a fling of 300 units per second sends the centre 102 units further
        // and the spring eases it there.
        if ((float) Math.hypot(flingX, flingY) < 12f) return;
        centreX.set(centreX.value() + flingX * 0.34f);
        centreY.set(centreY.value() + flingY * 0.34f);
        flingX = 0f;
        flingY = 0f;
    }

    public Gesture gesture() { return gesture; }
    public boolean dragging() { return gesture == Gesture.PANNING || gesture == Gesture.MOVING_NODE; }
    public int grabbedNode() { return gesture == Gesture.MOVING_NODE ? grabbedNode : -1; }

    /**
     * Unlike release, this neither snaps a dragged node nor starts a glide.
     */
    public void cancelGesture() {
        gesture = Gesture.NONE;
        grabbedNode = -1;
        flingX = 0f;
        flingY = 0f;
    }

    // ====================================================================
    //  discrete view commands
    // ====================================================================

    /** Nudge the camera by a screen-space offset, e.g. from the keyboard. */
    public void nudge(float dxPixels, float dyPixels) {
        // Builds on the targets, so repeated key presses accumulate even while the camera is still
        // moving. A positive dx moves the centre right, which shifts the content left.
        float s = Math.max(1e-5f, scale.value());
        centreX.set(centreX.target() + dxPixels / s);
        centreY.set(centreY.target() + dyPixels / s);
        followTrain = null;
    }

    /** Zoom on the viewport centre. */
    public void zoomBy(float factor) { zoomAt(viewport.centerX(), viewport.centerY(), factor); }

    /** Cursor position in layout coordinates. */
    public void setCursor(float layoutX, float layoutY) {
        cursorX = layoutX;
        cursorY = layoutY;
    }

    public void clearCursor() {
        cursorX = Float.NaN;
        cursorY = Float.NaN;
    }

    /**
     * A NaN x is the "no cursor" flag set by clearCursor.
     */
    public boolean hasCursor() { return !Float.isNaN(cursorX); }
    public float cursorLayoutX() { return cursorX; }
    public float cursorLayoutY() { return cursorY; }

    /** Record where the player is standing, in layout coordinates. */
    public void setPlayer(float layoutX, float layoutY, float facing) {
        playerX = layoutX;
        playerZ = layoutY;
        playerFacing = facing;
    }

    public void clearPlayer() { playerX = Float.NaN; }
    public boolean hasPlayer() { return !Float.isNaN(playerX); }
    public float playerX() { return playerX; }
    public float playerZ() { return playerZ; }
    public float playerFacing() { return playerFacing; }

    /** Glide the camera to the player. */
    public void centreOnPlayer() {
        // Does nothing while no player position is recorded.
        if (hasPlayer()) centreOn(playerX, playerZ);
    }

    /** Glide the camera onto a layout point, keeping the current zoom. */
    public void centreOn(float layoutX, float layoutY) {
        // The scale target stays as it is.
        centreX.set(layoutX);
        centreY.set(layoutY);
        followTrain = null;
    }

    /** Glide the camera onto a layout point at a chosen zoom level. */
    public void centreOn(float layoutX, float layoutY, float newScale) {
        centreOn(layoutX, layoutY);
        // The requested scale is clamped to MIN_SCALE..MAX_SCALE.
        scale.set(Math.max(MIN_SCALE, Math.min(MAX_SCALE, newScale)));
    }

    /** Centre a node without touching the zoom. */
    public void centreOn(MapLayout layout, int nodeIndex) {
        // Negative indices (no node) are ignored. The position comes from the current mode, not
        // the morph blend.
        if (nodeIndex < 0) return;
        centreOn(layout.x(nodeIndex, mode), layout.y(nodeIndex, mode));
    }

    /** Fit the whole network into the viewport. */
    public void fit(RailMap map, MapLayout layout, boolean instant) {
        if (map.isEmpty() || viewport.isEmpty()) return;

        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE;
        float minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (int i = 0; i < map.nodes().size(); i++) {
            // Only nodes visible in the current mode count toward the bounds.
            if (!layout.visible(i, mode)) continue;
            float x = layout.x(i, mode);
            float y = layout.y(i, mode);
            minX = Math.min(minX, x);
            maxX = Math.max(maxX, x);
            minY = Math.min(minY, y);
            maxY = Math.max(maxY, y);
        }
        // No visible node leaves the bounds inverted, so the camera and everFitted stay unchanged.
        if (minX > maxX) return;

        // A floor of 24 units stops a single station from dictating the zoom. One node in an
        // 800×600 viewport gives min(672/24, 504/24) = 21, which is then clamped to 6.
        float width = Math.max(maxX - minX, 24f);
        float height = Math.max(maxY - minY, 24f);
        // The 0.84 factor leaves an 8% margin on each side.
        float fitScale = Math.min(viewport.w * 0.84f / width, viewport.h * 0.84f / height);
        fitScale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, fitScale));

        centreX.set((minX + maxX) * 0.5f);
        centreY.set((minY + maxY) * 0.5f);
        scale.set(fitScale);
        // Instant fits also jump the drawn values, so the first frame already shows the fitted
        // view.
        if (instant) {
            centreX.jump((minX + maxX) * 0.5f);
            centreY.jump((minY + maxY) * 0.5f);
            scale.jump(fitScale);
        }
        everFitted = true;
        followTrain = null;
    }

    /** Fit a single line's stations into the viewport. */
    public void fitLine(RailMap map, MapLayout layout, int lineIndex) {
        // Out-of-range indices are ignored. This uses a wider 15% margin, does not check node
        // visibility, and leaves everFitted and followTrain as they are.
        if (lineIndex < 0 || lineIndex >= map.lines().size()) return;
        RailMap.Line line = map.lines().get(lineIndex);

        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE;
        float minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (int node : line.nodes) {
            float x = layout.x(node, mode);
            float y = layout.y(node, mode);
            minX = Math.min(minX, x);
            maxX = Math.max(maxX, x);
            minY = Math.min(minY, y);
            maxY = Math.max(maxY, y);
        }
        // A line with no nodes leaves the bounds inverted, so the camera is not moved.
        if (minX > maxX || viewport.isEmpty()) return;

        float width = Math.max(maxX - minX, 24f);
        float height = Math.max(maxY - minY, 24f);
        centreX.set((minX + maxX) * 0.5f);
        centreY.set((minY + maxY) * 0.5f);
        scale.set(Math.max(MIN_SCALE, Math.min(MAX_SCALE,
                Math.min(viewport.w * 0.7f / width, viewport.h * 0.7f / height))));
    }

    /** Frame one or several trains. */
    public void frameTrains(Collection<UUID> trains, float zoomFill) {
        // Bounds come from displayed Motion positions, so trains that have no Motion yet are
        // skipped.
        if (trains == null || viewport.isEmpty()) return;
        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE;
        float minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        int count = 0;
        for (UUID id : trains) {
            Motion motion = motions.get(id);
            if (motion == null) continue;
            minX = Math.min(minX, motion.x);
            maxX = Math.max(maxX, motion.x);
            minY = Math.min(minY, motion.y);
            maxY = Math.max(maxY, motion.y);
            count++;
        }
        if (count == 0) return;

        // The 48-unit floor keeps one train from zooming in to the limit.
        float width = Math.max(maxX - minX, 48f);
        float height = Math.max(maxY - minY, 48f);
        // Fill is the fraction of the viewport to use, floored at 0.1. At 0.5 with a 48-unit span
        // and a 480 px wide viewport, the scale is 5 (if the height allows it).
        float fill = Math.max(0.1f, zoomFill);
        centreX.set((minX + maxX) * 0.5f);
        centreY.set((minY + maxY) * 0.5f);
        scale.set(Math.max(MIN_SCALE, Math.min(MAX_SCALE,
                Math.min(viewport.w * fill / width, viewport.h * fill / height))));
        followTrain = null;
    }

    public boolean everFitted() { return everFitted; }

    // ====================================================================
    //  per-frame update
    // ====================================================================

    /** Advance every animation — call once per rendered frame. */
    public void update(float dtSeconds, RailMap map, MapLayout layout) {
        // Springs step before the follow retarget below, so a target set for a followed train is
        // first stepped on the next frame.
        clock += dtSeconds;
        centreX.step(dtSeconds);
        centreY.step(dtSeconds);
        scale.step(dtSeconds);
        focusFade.step(dtSeconds);

        if (morph < 1f) morph = Math.min(1f, morph + dtSeconds / MORPH_SECONDS);

        updateMotion(dtSeconds, map, layout);

        // The follow target is rewritten every frame. If the followed train has no Motion, the
        // camera simply stops retargeting while followTrain stays set.
        if (followTrain != null) {
            Motion m = motions.get(followTrain);
            if (m != null) {
                centreX.set(m.x);
                centreY.set(m.y);
            }
        }
    }

    private void updateMotion(float dtSeconds, RailMap map, MapLayout layout) {
        RailSnapshot snap = map.snapshot();
        // Trains whose target is null never join this set, so their Motion is dropped at the end.
        Set<UUID> alive = new LinkedHashSet<>();

        for (RailSnapshot.TrainState train : snap.trains()) {
            float[] target = trainLayoutPosition(map, layout, train);
            if (target == null) continue;
            alive.add(train.id);

            Motion motion = motions.computeIfAbsent(train.id, k -> new Motion());
            if (!motion.seeded) {
                // First sighting: start there, not at the origin — otherwise
                // every train visibly flies in from (0, 0) when the tab opens.
                motion.x = target[0];
                motion.y = target[1];
                motion.seeded = true;
            }

            float ox = motion.x;
            float oy = motion.y;
            // Both axes ease toward the target, so a snapshot jump turns into a glide over several
            // frames.
            motion.x = Easing.approach(motion.x, target[0], 0.09f, dtSeconds);
            motion.y = Easing.approach(motion.y, target[1], 0.09f, dtSeconds);

            // Ease the heading too, so a train rounding a corner turns smoothly.
            // A standstill keeps the previous heading rather than pointing nowhere.
            float dx = motion.x - ox;
            float dy = motion.y - oy;
            // The distance eased this frame; below 0.001 the train counts as standing still.
            float step = (float) Math.sqrt(dx * dx + dy * dy);
            if (step > 0.001f) {
                motion.headingX = Easing.approach(motion.headingX, dx / step, 0.08f, dtSeconds);
                motion.headingY = Easing.approach(motion.headingY, dy / step, 0.08f, dtSeconds);
            }

            // Trail
            motion.sampleTimer += dtSeconds;
            // The timer resets to 0 rather than subtracting, so leftover time is dropped and
            // samples come at most one per 0.1 s.
            if (motion.sampleTimer >= TRAIL_SAMPLE_SECONDS) {
                motion.sampleTimer = 0f;
                // Writes at the head and then advances it, so once 14 samples exist the oldest one
                // is overwritten.
                motion.trail[motion.trailHead * 2] = motion.x;
                motion.trail[motion.trailHead * 2 + 1] = motion.y;
                motion.trailHead = (motion.trailHead + 1) % TRAIL_POINTS;
                motion.trailCount = Math.min(TRAIL_POINTS, motion.trailCount + 1);
            }
        }

        // Removes Motions of trains that left the snapshot or have no position.
        motions.keySet().retainAll(alive);
    }

    /** Displayed motion for one train, or {@code null} if it has none. */
    public Motion motion(UUID id) { return motions.get(id); }

    /**
     * Where a train should <em>display</em>, in layout space, blended between the
     * schematic and geographic positions so it survives a mode change.
     */
    private float[] trainLayoutPosition(RailMap map, MapLayout layout, RailSnapshot.TrainState train) {
        // The leg starts at the current station if the train is at one,
        // otherwise at its origin.
        int targetNode = map.nodeOfStation(train.destinationStation);
        int current = map.nodeOfStation(train.currentStation);
        // Away from a station, the leg starts at the node that originNodeOf reports.
        int origin = current >= 0 ? current : map.originNodeOf(train);

        // World x and z serve directly as geographic layout coordinates.
        float worldX = (float) train.x;
        float worldY = (float) train.z;
        // Without a valid position, the train is placed by leg progress along the geographic leg.
        // If neither end node is known, it returns null, which hides the train and drops its
        // Motion.
        if (!train.positionValid) {
            if (targetNode < 0 && origin < 0) return null;
            float[] snapped = alongRun(map, layout, origin >= 0 ? origin : targetNode,
                    targetNode >= 0 ? targetNode : origin, train.legProgress(), MapLayout.Mode.GEOGRAPHIC);
            worldX = snapped[0];
            worldY = snapped[1];
        }

        // Geographic mode (and the geographic half of any morph) lives at the
        // *true* position — that point is the whole meaning of the mode.
        float geo = geographicWeight();
        // Fully geographic views skip the schematic work entirely.
        if (geo > 0.999f) return new float[] { worldX, worldY };

        // Anything not geographic positions around its stations by leg progress,
        // so trains visibly run along the edges.
        MapLayout.Mode drawMode = mode == MapLayout.Mode.GEOGRAPHIC ? previousMode : mode;
        // Defaults to the world position, which is also what is blended when neither end node is
        // known.
        float sx = worldX, sy = worldY;
        if (origin >= 0 || targetNode >= 0) {
            int a = origin >= 0 ? origin : targetNode;
            int b = targetNode >= 0 ? targetNode : origin;
            if (layout.visible(a, drawMode) && layout.visible(b, drawMode)) {
                // Follow the drawn path of the leg rather than a straight chord.
                float t = (a == b) ? 0f : train.legProgress();
                float[] pos = alongRun(map, layout, a, b, t, drawMode);
                sx = pos[0];
                sy = pos[1];
            } else if (layout.visible(a, drawMode)) {
                sx = layout.x(a, drawMode);
                sy = layout.y(a, drawMode);
            } else if (layout.visible(b, drawMode)) {
                sx = layout.x(b, drawMode);
                sy = layout.y(b, drawMode);
            } else if (!layout.visible(a, drawMode) && !layout.visible(b, drawMode)) {
                // Hidden in this mode: keep the geographic position while it
                // still carries weight.
                if (geo > 0.01f) return new float[] { worldX, worldY };
                return null;
            }
        }

        // Linear blend by geographic weight: with geo 0.25, sx 0 and worldX 100, x becomes 25.
        return new float[] {
                sx + (worldX - sx) * geo,
                sy + (worldY - sy) * geo };
    }

    /**
     * Point at {@code t} ∈ [0,1] along the leg {@code aNode → bNode}. Follows the
     * edge's drawn path when one exists; otherwise interpolates linearly.
     */
    private float[] alongRun(RailMap map, MapLayout layout, int aNode, int bNode, float t,
                             MapLayout.Mode mode) {
        float ax = layout.x(aNode, mode);
        float ay = layout.y(aNode, mode);
        float bx = layout.x(bNode, mode);
        float by = layout.y(bNode, mode);

        RailMap.Edge edge = map.edgeBetween(aNode, bNode);
        if (edge == null) {
            // Without an edge between the nodes, the train moves along the straight chord.
            return new float[] { ax + (bx - ax) * t, ay + (by - ay) * t };
        }
        // Fewer than two path points cannot define a segment, so the chord is used instead.
        int n = layout.edgePath(edge, mode, mode, 1f, runPath);
        if (n < 2) return new float[] { ax + (bx - ax) * t, ay + (by - ay) * t };

        // Paths run from edge.a, so a leg travelling the other way flips t: 0.3 from the b side
        // becomes 0.7.
        float along = edge.a == aNode ? t : 1f - t;
        float[] p = MapLayout.along(runPath[0], n, along);
        // Copies the result out of the point that along returns.
        return new float[] { p[0], p[1] };
    }

    /** Weight of the geographic layout right now, combining position and morph. */
    public float geographicWeight() {
        // Example: GEOGRAPHIC to SCHEMATIC at eased morph 0.25 gives 0.75, and SCHEMATIC to
        // GEOGRAPHIC gives 0.25. With both modes non-geographic it is 0. With both geographic, as
        // at start-up, it is (1 - c) + c = 1.
        float current = morph();
        float fromWorld = previousMode == MapLayout.Mode.GEOGRAPHIC ? (1f - current) : 0f;
        float toWorld = mode == MapLayout.Mode.GEOGRAPHIC ? current : 0f;
        return fromWorld + toWorld;
    }

    // ====================================================================
    //  hit testing
    // ====================================================================

    /** Hit test a train marker under the cursor. */
    public UUID trainAt(RailMap map, double mx, double my, float radius) {
        UUID best = null;
        // Distances are compared squared against radius², and strict < means ties keep the earlier
        // train.
        double bestDistance = radius * radius;
        for (RailSnapshot.TrainState train : map.snapshot().trains()) {
            Motion motion = motions.get(train.id);
            if (motion == null) continue;
            // Hits are tested against the displayed, eased position, matching what is drawn.
            double dx = screenX(motion.x) - mx;
            double dy = screenY(motion.y) - my;
            double d2 = dx * dx + dy * dy;
            if (d2 < bestDistance) {
                bestDistance = d2;
                best = train.id;
            }
        }
        return best;
    }

    /** Hit test a station node under the cursor, skipping nodes that are mostly faded out. */
    public int nodeAt(RailMap map, MapLayout layout, double mx, double my, float maxRadius) {
        int best = -1;
        double bestDistance = maxRadius * maxRadius;
        // Positions and presence are blended by the eased morph, so clicks hit nodes where they
        // appear mid-transition; nodes under half presence are skipped.
        float t = morph();
        for (int i = 0; i < map.nodes().size(); i++) {
            if (layout.presence(i, previousMode, mode, t) < 0.5f) continue;
            double dx = screenX(layout.x(i, previousMode, mode, t)) - mx;
            double dy = screenY(layout.y(i, previousMode, mode, t)) - my;
            double d2 = dx * dx + dy * dy;
            if (d2 < bestDistance) {
                bestDistance = d2;
                best = i;
            }
        }
        return best;
    }

    /** Station nodes that match the current search. */
    public List<Integer> searchHits(RailMap map) {
        List<Integer> hits = new ArrayList<>();
        // Returns a new list each call, which is empty when there is no search.
        if (search.isEmpty()) return hits;
        for (int i = 0; i < map.nodes().size(); i++) {
            // Names are filtered through matchesSearch, so a null name never matches.
            if (matchesSearch(map.nodes().get(i).name)) hits.add(i);
        }
        return hits;
    }
}

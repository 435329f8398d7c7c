/*
 * Paints the train faces of a panel onto a vector surface by choosing, from the model's face mode,
 * which face painter to run. Every path first fills the face with the style's ground and advances
 * the surface layer, so the artwork sits above it. The diagram face is painted here. It reads the
 * sampled rail map and the live network, draws an optional header, and then either a full graph,
 * through a reused per-thread graph view, or a small sparkline glyph when the face or the level of
 * detail is too small.
 */
package com.alsator.statsmk3.paint;

import com.alsator.statsmk3.ui.PanelSurface;
import com.alsator.statsmk3.ui.Rect;
import com.alsator.statsmk3.ui.Shapes;
import com.alsator.statsmk3.ui.Text;
import com.alsator.statsmk3.ui.Tokens;
import com.alsator.train.map.ClientRailMap;
import com.alsator.train.map.RailHistory;
import com.alsator.train.map.RailMap;
import com.alsator.train.map.TrainGraphArt;
import com.alsator.train.map.TrainGraphView;
import com.alsator.train.smart.ClientRailNetwork;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * The vector dispatcher for the six train faces: given a surface, a face rectangle and a
 * {@link PanelModel}, paint the face's ground and then its artwork.
 */
@OnlyIn(Dist.CLIENT)
public final class TrainFacePainter {

    /**
     * Only static painters live here, so the class is never instantiated.
     */
    private TrainFacePainter() {
    }

    /**
     * Emits the train face {@code model} calls for, reporting whether the mode was a train mode at
     * all.
     *
     * <p>Every train face opens on its own ground so a repaint over an old frame leaves no ghost.
     */
    public static boolean paint(PanelSurface surface, Rect face, PanelModel model, Lod lod) {
        // A non-train mode returns false before anything is drawn, so the caller can fall through
        // to another painter on a clean face.
        if (!model.faceMode.isTrain()) return false;

        Shapes.rect(surface, face, model.style.ground);
        // The layer advance orders the artwork above the ground fill; every entry point keeps this
        // ground-then-layer sequence.
        surface.advanceLayer();

        switch (model.faceMode) {
            case TRAIN_BOARD  -> TrainBoardFace.paint(surface, face, model, lod, model.boardStation);
            case TRAIN_MAP    -> TrainMapFace.paint(surface, face, model, lod);
            case TRAIN_DIAGRAM -> paintDiagramBody(surface, face, model, lod);
            case TRAIN_ROUTE  -> TrainRouteFace.paint(surface, face, model, lod);
            case TRAIN_FOCUS  -> TrainFocusFace.paint(surface, face, model, lod);
            case TRAIN_STATUS -> TrainStatusFace.paint(surface, face, model, lod);
            // By this point the ground has already been painted, yet the caller still receives
            // false.
            default           -> {
                // A train mode without a face here paints nothing beyond the ground.
                return false;
            }
        }
        // True is reached only through the six face cases above.
        return true;
    }

    /** The departure board for {@code stationName}, ground painted. */
    public static void paintBoard(PanelSurface surface, Rect face, PanelModel model, Lod lod, String stationName) {
        // Unlike paint, these direct entry points skip the mode check and draw the named face
        // whatever the model's mode is.
        Shapes.rect(surface, face, model.style.ground);
        surface.advanceLayer();
        TrainBoardFace.paint(surface, face, model, lod, stationName);
    }

    /** The rendered rail map, ground painted. */
    public static void paintMap(PanelSurface surface, Rect face, PanelModel model, Lod lod) {
        Shapes.rect(surface, face, model.style.ground);
        surface.advanceLayer();
        TrainMapFace.paint(surface, face, model, lod);
    }

    /** A scheduled route's stop chain, ground painted. */
    public static void paintRoute(PanelSurface surface, Rect face, PanelModel model, Lod lod) {
        Shapes.rect(surface, face, model.style.ground);
        surface.advanceLayer();
        TrainRouteFace.paint(surface, face, model, lod);
    }

    /** A train in the close-up configuration, ground painted. */
    public static void paintFocus(PanelSurface surface, Rect face, PanelModel model, Lod lod) {
        Shapes.rect(surface, face, model.style.ground);
        surface.advanceLayer();
        TrainFocusFace.paint(surface, face, model, lod);
    }

    /** The fleet ledger, ground painted. */
    public static void paintStatus(PanelSurface surface, Rect face, PanelModel model, Lod lod) {
        Shapes.rect(surface, face, model.style.ground);
        surface.advanceLayer();
        TrainStatusFace.paint(surface, face, model, lod);
    }

    /** The diagram face on its own, ground painted. */
    public static void paintDiagram(PanelSurface surface, Rect face, PanelModel model, Lod lod) {
        Shapes.rect(surface, face, model.style.ground);
        surface.advanceLayer();
        paintDiagramBody(surface, face, model, lod);
    }

    /**
     * The diagram body: resolves the model's diagram line, draws an optional header with the
     * line's label and running count, then hands the plot area to {@link TrainGraphArt}. Faces
     * too small for a plot fall back to the glyph.
     */
    private static void paintDiagramBody(PanelSurface surface, Rect face, PanelModel model, Lod lod) {
        FaceType type  = FaceType.of(face);
        RailMap  map   = ClientRailMap.sampled();
        if (map.isEmpty()) {
            TrainFaceArt.noData(surface, face, type, "No railway", "Waiting for the network");
            return;
        }

        // A negative index is treated as no line matching the model's diagram line name.
        int line = ClientRailMap.lineNamed(map, model.diagramLine);
        if (line < 0) {
            TrainFaceArt.noData(surface, face, type, "No scheduled service",
                    "A diagram plots one service against time");
            return;
        }
        RailMap.Line chosen = map.lines().get(line);

        // At glyph detail the header and the plot are both skipped.
        if (lod.isGlyph()) {
            paintDiagramGlyph(surface, face, type, map, line);
            return;
        }

        // Header: the line's label on the left, the running count on the right.
        float contentTop = face.y + type.pad * 0.75f;
        // The header needs both the level of detail and a smaller side of at least 96; a 120 by 80
        // face gets no header.
        if (lod.showsHeader() && Math.min(face.w, face.h) >= 96) {
            int    active = chosen.activeTrains(ClientRailNetwork.get());
            String count  = active + " running";
            // The count's width plus one pad is held back from the label's budget. The label is
            // therefore truncated to face.w minus two pads minus this amount and never runs under
            // the right-aligned count.
            float  labelR = surface.textWidth(count, type.micro) + type.pad;

            surface.text(
                    Text.truncate(surface, Text.track(chosen.label(map)),
                            face.w - type.pad * 2 - labelR, type.micro),
                    face.x + type.pad, contentTop,
                    Tokens.fade(-6774611, lod.headerAlpha()), type.micro);

            surface.textRight(count, face.right() - type.pad, contentTop,
                    Tokens.fade(active > 0 ? -13315175 : -10524813, lod.headerAlpha()),
                    type.micro);

            // The plot starts one micro line plus a gap below where the header text began.
            contentTop += Text.lineHeight(type.micro) + type.gap;
        }

        // The plot is inset by 0.75 pad on every side, so its width shrinks by 1.5 pads. Its
        // height runs from contentTop down to 0.75 pad above the face bottom.
        Rect plotArea = new Rect(
                face.x + type.pad * 0.75f, contentTop,
                face.w - type.pad * 1.5f, face.bottom() - type.pad * 0.75f - contentTop);
        // Either dimension under its threshold (90 wide, 70 tall) drops back to the glyph, which
        // uses the whole face.
        if (plotArea.w < 90 || plotArea.h < 70) {
            // Too small for a plot.
            paintDiagramGlyph(surface, face, type, map, line);
            return;
        }
        // The view is reused across calls on the same thread, so its line, planned-curve state and
        // live mode are reset here on every paint.
        TrainGraphView view = FACE_VIEW.get();
        view.setLine(line);
        // The planned curve only when the face flag asks for it and the plot is large enough.
        boolean wantPlanned = model.faceFlag(64)
                && Math.min(plotArea.w, plotArea.h) >= 140f;
        // togglePlanned only flips the state, so the current value is compared first to reach the
        // wanted one.
        if (view.showPlanned() != wantPlanned) view.togglePlanned();
        view.goLive();
        TrainGraphArt.draw(surface, plotArea, map, view);

        // A NaN latest time is taken as no history recorded yet, and a faded note is centred over
        // the plot.
        if (Float.isNaN(RailHistory.latestTime())) {
            surface.textCenterV("Recording", plotArea.centerX(), plotArea.centerY(),
                    Tokens.alpha(-10524813, 0.7f), type.micro);
        }
    }

    /**
     * The diagram at a size that cannot carry a plot: a sparkline of the pulse history and the
     * running count beneath it.
     */
    private static void paintDiagramGlyph(PanelSurface surface, Rect face, FaceType type,
                                          RailMap map, int line) {
        RailMap.Line chosen = map.lines().get(line);
        int    active = chosen.activeTrains(ClientRailNetwork.get());
        int    tint   = active > 0 ? -13315175 : -10524813;
        RailHistory.Pulse series = RailHistory.pulse();
        String    load = active + (active == 1 ? " running" : " running");

        // The bottom of the face is reserved for one micro line of the count plus a gap.
        float reserve = Text.lineHeight(type.micro) + type.gap;
        // The plot is inset two gaps from the left and top; it loses four gaps of width and three
        // gaps plus the reserve of height.
        Rect  plot = new Rect(
                face.x + type.gap * 2, face.y + type.gap * 2,
                face.w - type.gap * 4, face.h - reserve - type.gap * 3);

        int n = series.size();
        // At least four pulse samples and a non-empty plot are needed before a curve is drawn.
        if (n > 3 && !plot.isEmpty()) {
            // Downsample to roughly 40 points.
            int step = Math.max(1, n / 40);
            // Ceiling division gives exactly the number of indices the stride loop visits, so poly
            // is filled without overrun.
            int pts  = (n + step - 1) / step;
            float[] poly = new float[pts * 2];

            // Starting the maximum at 1 keeps the division below finite when every sampled value
            // is zero.
            int yMax = 1;
            for (int i = 0; i < n; i += step) yMax = Math.max(yMax, series.moving(i));

            int p = 0;
            for (int i = 0; i < n; i += step, p++) {
                // x is scaled over n minus 1, so a strided last index falls short of the right
                // edge. With 100 samples and step 2, the last point sits at 98/99 of the width.
                float x = plot.x + plot.w * ((float) i / Math.max(1, n - 1));
                // Larger values rise toward the top because y is measured up from the plot bottom.
                float y = plot.bottom() - plot.h * ((float) series.moving(i) / yMax);
                poly[p * 2]     = x;
                poly[p * 2 + 1] = y;
            }
            if (pts > 1) {
                // The area is filled down to the plot bottom with a fading tint, then the stroke
                // is drawn over it at no less than one unit of width.
                Shapes.areaFill(surface, poly, pts, plot.bottom(),
                        Tokens.alpha(tint, 0.25f), Tokens.alpha(tint, 0.02f));
                Shapes.polyline(surface, poly, pts, Math.max(1f, 1.4f * type.unit),
                        Tokens.alpha(tint, 0.9f));
            }
        }

        // The count is always drawn, even when no curve was plotted.
        surface.textCenter(load, face.centerX(), face.bottom() - reserve,
                Tokens.alpha(tint, 0.9f), type.micro);
    }

    /** One reusable graph view per thread for the diagram faces. */
    private static final ThreadLocal<TrainGraphView> FACE_VIEW =
            ThreadLocal.withInitial(TrainGraphView::new);
}

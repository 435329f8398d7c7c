/*
 * Carries one frame's inputs to an instrument: the primary channel, the visible channels, the
 * style, detail level, time and y-axis range, plus reusable point buffers. All fields are public
 * and mutable, so one instance can be refilled for each frame. series() builds the draw order with
 * the primary first, and with() sets the primary and returns the same instance.
 */
package com.alsator.statsmk3.instrument;

import com.alsator.statsmk3.YAxisRange;
import com.alsator.statsmk3.paint.ChannelView;
import com.alsator.statsmk3.paint.Lod;
import com.alsator.statsmk3.paint.PanelStyle;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Everything an instrument needs for one frame, beyond its [Rect]. Filled by
 * the renderer, read by the instrument.
 */
@OnlyIn(Dist.CLIENT)
public final class InstrumentCtx {

    /** The main channel. */
    public ChannelView primary;
    /** All visible channels. */
    public List<ChannelView> all = new ArrayList<>();

    public PanelStyle style = new PanelStyle();
    public Lod lod = Lod.FULL;
    public float time;
    /** Y scale for the panel. */
    public YAxisRange yAxis = YAxisRange.auto();

    /** Point buffer for the panel chart body. */
    public final Plot.Points plotPoints = new Plot.Points();
    /** Line vertex buffer. */
    public float[] linePoints = new float[0];
    /** Y range as a two-element buffer. */
    public final float[] extent = new float[2];

    /** The channels with [primary] first, the rest in their order in [all]. */
    public List<ChannelView> series() {
        // With no list, the result is the primary alone, or an empty list when there is no
        // primary.
        if (all == null || all.isEmpty()) return primary == null ? List.of() : List.of(primary);
        // The list itself is returned when it already starts with the primary.
        if (primary == null || all.get(0).id.equals(primary.id)) return all;
        // Otherwise the shared ordered list is rebuilt, so a list returned earlier changes on the
        // next call. Every entry whose id equals the primary's is skipped, and the primary is
        // included even if it is not in all.
        ordered.clear();
        ordered.add(primary);
        for (ChannelView view : all) if (!view.id.equals(primary.id)) ordered.add(view);
        return ordered;
    }

    private final List<ChannelView> ordered = new ArrayList<>();

    /** Sets the primary channel; returns self so call sites can chain. */
    public InstrumentCtx with(ChannelView channel) {
        this.primary = channel;
        return this;
    }
}

/*
 * Shows the synced security log as a scrolling list, either every entry or only the DENIED ones,
 * switched by two buttons in the heading. Each frame rebuilds the filtered list, sizes the scroll
 * from it and draws only the rows that reach the clipped box. drawLine is static and takes the
 * context and row rect explicitly, laying out a verdict tag on the right, an optional detail
 * column and truncated text filling the rest.
 */
package com.alsator.gui.security;

import com.alsator.network.SecuritySyncPacket;
import com.alsator.security.SecurityLog;
import com.alsator.statsmk3.ui.PanelSurface;
import com.alsator.statsmk3.ui.Rect;
import com.alsator.statsmk3.ui.Scroll;
import com.alsator.statsmk3.ui.Text;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * The log screen: every recorded entry, or only the denied ones.
 */
@OnlyIn(Dist.CLIENT)
public final class LogView extends SecurityView
{
    private final Scroll   scroll = new Scroll();
    /**
     * Set by the Denied button and cleared by All; it selects the filter and the empty-list
     * message.
     */
    private boolean        deniedOnly;

    public LogView(SecurityContext ctx){super(ctx);}

    @Override public String id(){return "log";}
    @Override public String label(){return "Log";}
    @Override public String group(){return "policy";}

    @Override
    public void drawIcon(PanelSurface s, float x, float y, int size)
    {
        SecurityIcons.clock(s, x, y, size);
    }

    @Override
    public void draw(PanelSurface s, float mx, float my)
    {
        float y = area.y;
        s.text("Log", area.x, y, -15787500, 1.5F);

        // Denied sits 62 wide flush with the right edge and All is 62 wide, 4px to its left; this
        // local shadows the field, which is reached as this.deniedOnly.
        Rect deniedOnly = new Rect(area.right() - 62, y, 62, 18);
        SecurityTheme.button(s, deniedOnly, "Denied", this.deniedOnly, hot(deniedOnly, mx, my), true);
        hit(deniedOnly, () -> this.deniedOnly = true);
        Rect all = new Rect(deniedOnly.x - 62 - 4, y, 62, 18);
        SecurityTheme.button(s, all, "All", !this.deniedOnly, hot(all, mx, my), true);
        hit(all, () -> this.deniedOnly = false);

        y += Text.lineHeight(1.5F) + 8F;
        List<SecuritySyncPacket.Line> lines = filtered();
        Rect box = new Rect(area.x, y, area.w, area.bottom() - y);
        s.card(box, 8F, -1, -1905947);
        Rect inside = box.inset(12, 8, 12, 8);

        // Returns before setMetrics, so an empty list leaves the scroll sized from the last
        // non-empty frame.
        if(lines.isEmpty())
        {
            s.textCenterV(this.deniedOnly ? "Nothing has been turned away" : "Nothing recorded yet",
                box.centerX(), box.centerY(), -9996691, 1.0F);
            return;
        }

        float row = 13F;
        // Content height is rows times 13, so 40 entries give 520 against the visible box height.
        scroll.setMetrics(lines.size() * row, inside.h);
        s.clip(inside);
        float top = inside.y - scroll.value();
        for(int i = 0; i < lines.size(); i++)
        {
            float ly = top + i * row;
            Rect line = new Rect(inside.x, ly, inside.w, row);
            // Rows entirely outside the box are skipped; rows only partly inside are drawn and cut
            // off by the clip.
            if(line.bottom() < inside.y || line.y > inside.bottom()) continue;
            drawLine(s, ctx, line, lines.get(i), true);
        }
        s.unclip();
    }

    private List<SecuritySyncPacket.Line> filtered()
    {
        // The unfiltered case hands back the context's list itself; filtering builds a new list in
        // the same order.
        if(!deniedOnly) return ctx.log();
        List<SecuritySyncPacket.Line> out = new ArrayList<>();
        for(SecuritySyncPacket.Line l: ctx.log())
            if(l.verdictOf() == SecurityLog.Verdict.DENIED) out.add(l);
        return out;
    }

    /**
     * Draws one log entry with its verdict tag on the right. With {@code detail}
     * set the detail gets its own column on wide rows; without it the detail is
     * appended to the text.
     */
    static void drawLine(PanelSurface s, SecurityContext ctx, Rect a, SecuritySyncPacket.Line line, boolean detail)
    {
        // Text and fill colours for the tag are chosen per verdict, with one shared fallback for
        // any other verdict.
        int ink = switch(line.verdictOf())
        {
            case PASSED -> -15828418;
            case DENIED -> -3123905;
            case FAULT  -> -6657250;
            default     -> -10785950;
        };
        int fill = switch(line.verdictOf())
        {
            case PASSED -> -1575188;
            case DENIED -> -267546;
            case FAULT  -> -133908;
            default     -> -591113;
        };

        // The tag is as wide as its verdict name plus 12, 11 high and centred on the row.
        float w = s.textWidth(line.verdictOf().name(), 0.6666667F) + 12;
        Rect tag = new Rect(a.right() - w, a.centerY() - 5.5F, w, 11);
        s.roundedRect(tag, 4F, fill);
        s.textCenterV(line.verdictOf().name(), tag.centerX(), tag.centerY(), ink, 0.6666667F);

        float right = tag.x - 8;
        // The detail column appears only on rows wider than 300 and then moves the text's right
        // edge left by its width plus 12; with detail set on a narrower row the detail is not
        // drawn at all.
        if(detail && a.w > 300)
        {
            s.textRightV(line.detail(), right, a.centerY(), -9996691, 0.6666667F);
            right -= s.textWidth(line.detail(), 0.6666667F) + 12;
        }
        String text = line.who() + "  .  " + line.target() + (detail ? "" : "  .  " + line.detail());
        // The text keeps at least 20 wide even when the tag and detail leave less room.
        s.textV(Text.truncate(s, text, Math.max(20F, right - a.x), 0.6666667F), a.x, a.centerY(),
            -10785950, 0.6666667F);
    }

    @Override public void update(float dt){scroll.update(dt);}
    /**
     * Wheel input only moves the list's scroll and reports whether the scroll used it.
     */
    @Override public boolean scroll(double mx, double my, double d){return scroll.wheel(d);}

    @Override
    public void drawDock(PanelSurface s, Rect a, float mx, float my)
    {
        SecurityDock.circuit(s, ctx, a);
    }
}

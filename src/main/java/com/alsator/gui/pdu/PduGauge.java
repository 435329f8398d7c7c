/*
 * Draws one horizontal gauge with GuiGraphics fills: a background box, a one-pixel outline through
 * PduTheme.outline, a fill bar inside the border, and an optional marker with a downward pointer.
 */
package com.alsator.gui.pdu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;

/**
 * The one gauge drawing: an outlined track with a fill. A value reads against
 * a fixed track and scale, not a bar stretched to the text beside it.
 */
public final class PduGauge {
	private PduGauge() {}

	/**
	 * Fills the leftmost {@code fill} fraction of the track at {@code (x,y)}.
	 * {@code markeredFraction >= 0} also draws a marker at that fraction; a
	 * negative value draws none.
	 */
	public static void drawHorizontal(GuiGraphics g, int x, int y, int width, int height,
			float fill, float markeredFraction, int fillColour) {
		g.fill(x, y, x + width, y + height, -15591909);
		PduTheme.outline(g, x, y, width, height, -13748414);
		// The fill runs inside the 1 px border and clamps to [0, 1], so a width of 52 at fill 0.5
		// paints 25 px and an overrange fill never crosses the outline.
		int px = Math.round((width - 2) * Mth.clamp(fill, 0f, 1f));
		g.fill(x + 1, y + 1, x + 1 + px, y + height - 1, fillColour);
		if (markeredFraction >= 0f) {
			// The marker uses the same inner scale as the fill; a fraction of 1 puts it at x +
			// width - 1.
			int mx = x + 1 + Math.round((width - 2) * Mth.clamp(markeredFraction, 0f, 1f));
			g.fill(mx, y - 1, mx + 1, y + height + 1, -5206970); // stem
			// Rows 5, 3 and 1 px wide, stepping down to the stem, form a pointer above the track.
			g.fill(mx - 2, y - 4, mx + 3, y - 3, -5206970);      // pointer above the track
			g.fill(mx - 1, y - 3, mx + 2, y - 2, -5206970);
			g.fill(mx,     y - 2, mx + 1, y - 1, -5206970);
		}
	}
}

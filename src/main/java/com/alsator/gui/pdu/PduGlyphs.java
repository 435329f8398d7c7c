/*
 * Draws the PDU's small glyphs from GuiGraphics rectangle fills rather than font characters.
 * drawPip maps a branch device to a PduTableModel status and paints a 6x6 pip: a fill gauge for
 * storage, a shape per status otherwise. drawLock builds a padlock from a body, a shackle and an
 * optional bolt. tierColour gives each FePriority its accent. drawPip returns its ink so adjacent
 * text can match it.
 */
package com.alsator.gui.pdu;

import com.alsator.blockentity.PowerDistributionUnitBE;
import com.alsator.power.FeLock;
import com.alsator.power.FePriority;

import net.minecraft.client.gui.GuiGraphics;

/**
 * The PDU's drawn glyphs: status, priority and lock are drawn with fills, not
 * font characters.
 */
public final class PduGlyphs {
	private PduGlyphs() {}

	/**
	 * One 6x6 pip. Returns the ink it was drawn with, so a caller accenting
	 * adjacent text can stay on the same hue.
	 */
	public static int drawPip(GuiGraphics g, int x, int y, PowerDistributionUnitBE.BranchDevice device) {
		// The status is derived from the device; the lock is read separately only to colour a
		// running pip.
		PduTableModel.Status status = PduTableModel.Status.of(device);
		boolean forced = device.lock() == FeLock.FORCE_ON;

		if (status == PduTableModel.Status.STORAGE) {
			// A storage device shows its fill level.
			float fill = device.fill();
			// The storage ink steps at fill 0.15 and 0.3, giving three bands from low to healthy.
			int ink = fill < 0.15f ? -3187638
					: fill < 0.3f ? -2513855
							: -10835498;
			g.fill(x, y, x + 6, y + 6, -15591909);
			// The level rises from the pip's bottom and is at least 1 px, so an empty store still
			// shows; a fill of 0.5 paints 3 px.
			g.fill(x, y + 6 - Math.max(1, Math.round(6 * fill)), x + 6, y + 6, ink);
			return ink;
		}

		// Holding, Shed and Breaker share the warning ink; a forced-on running
		// device gets its own ink.
		int ink = switch (status) {
			case OFF -> -11116436;
			case HOLDING, SHED, BREAKER -> -2513855;
			// STORAGE has already returned above; it is listed only because the switch expression
			// must cover every status.
			case STORAGE, RUNNING -> forced ? -10835498 : -10502273;
		};
		switch (status) {
			// Off is a 2 px bar across the pip's middle.
			case OFF -> g.fill(x, y + 2, x + 6, y + 4, ink);
			case HOLDING -> { // open bars: waiting, not running
				g.fill(x, y, x + 6, y + 2, ink);
				g.fill(x, y + 4, x + 6, y + 6, ink);
			}
			// Shed is a hollow square outline, set apart from Holding's bars by shape as well as
			// ink.
			case SHED -> PduTheme.outline(g, x, y, 6, 6, ink);
			case BREAKER -> { // a gap down the middle: open, not running
				g.fill(x, y + 2, x + 2, y + 4, ink);
				g.fill(x + 6 - 2, y + 2, x + 6, y + 4, ink);
			}
			case STORAGE, RUNNING -> g.fill(x, y, x + 6, y + 6, ink);
		}
		return ink;
	}

	/**
	 * A padlock, 7 wide by 8 tall. {@code FORCE_ON} is a closed shackle over a
	 * solid body; {@code FORCE_OFF} a closed shackle over an outlined body with
	 * an inner bolt; {@code NONE} an open shackle over an outlined body. The
	 * states differ in shape, not by hue alone.
	 */
	public static void drawLock(GuiGraphics g, int x, int y, FeLock lock, boolean bright) {
		int ink = switch (lock) {
			// bright only changes the unlocked ink; both forced states keep one ink.
			case NONE -> bright ? -1775121 : -7694684;
			case FORCE_ON -> -10835498;
			case FORCE_OFF -> -11116436;
		};
		final int bodyH = 5;
		int bx = x + 1;
		// The body starts 3 px down, below the shackle's bar and arms, and with its 5 px height it
		// fills the glyph's 8 px.
		int by = y + 3;
		// The body: solid for FORCE_ON, outlined otherwise.
		if (lock == FeLock.FORCE_ON) {
			g.fill(bx, by, bx + 6, by + bodyH, ink);
		} else {
			PduTheme.outline(g, bx, by, 6, bodyH, ink);
		}
		// The shackle: a top bar over the body with its arms.
		if (lock == FeLock.NONE) {
			// Open shackle: only the left arm reaches the body.
			g.fill(bx + 1, y, bx + 5, y + 1, ink);
			// The open shackle has only its left arm down to the body; the closed one below adds
			// the right arm.
			g.fill(bx + 1, y + 1, bx + 2, by, ink);
		} else {
			// Closed shackle: a U with its mouth toward the body.
			g.fill(bx + 1, y, bx + 5, y + 1, ink);
			g.fill(bx + 1, y + 1, bx + 2, by, ink);
			g.fill(bx + 4, y + 1, bx + 5, by, ink);
		}
		// FORCE_OFF also shows an inner bolt inside the outlined body.
		if (lock == FeLock.FORCE_OFF) {
			// The bolt is a 2x1 mark inside the outlined body, so FORCE_OFF differs from NONE by
			// shape as well as shackle.
			g.fill(bx + 2, by + 2, bx + 4, by + 3, ink);
		}
	}

	/** The accent of one priority tier. */
	public static int tierColour(FePriority priority) {
		return switch (priority) {
			case CRITICAL -> -3187638;
			case HIGH -> -2513855;
			case NORMAL -> -10835498;
			case LOW -> -7694684;
			case OPTIONAL -> -11116436;
		};
	}
}

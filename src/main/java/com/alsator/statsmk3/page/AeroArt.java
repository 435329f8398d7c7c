/*
 * Draws Flight's two fallback overlays using drawing helpers and no state of its own: a
 * translucent veil with a centred pill over a panel whose feed is stale, and a centred holding
 * card when there is no frame to show. Both size their boxes from measured text, so a box grows
 * with its words up to the room it is given. A small helper counts alerts at or above a level.
 */
package com.alsator.statsmk3.page;

import com.alsator.aerial.AerialAlerts;
import com.alsator.aerial.AerialFrame;
import com.alsator.statsmk3.ui.PanelSurface;
import com.alsator.statsmk3.ui.Rect;
import com.alsator.statsmk3.ui.Shapes;
import com.alsator.statsmk3.ui.Tokens;

import java.util.List;
import java.util.Locale;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/** Flight's two special states: the veil over a stale feed, and the card shown when there is no frame. */
@OnlyIn(Dist.CLIENT)
public final class AeroArt {
	private AeroArt() {}

	/**
	 * Counts alerts whose level compares at or above the given one, so that level itself is
	 * included; an empty list gives 0.
	 */
	static int countAtLeast(List<AerialAlerts.Alert> alerts, AerialAlerts.Level level) {
		int count = 0;
		for (AerialAlerts.Alert alert : alerts)
			if (alert.level().compareTo(level) >= 0) count++;
		return count;
	}

	/** STALE: the instruments keep their last report held, and the words say so. */
	public static void staleVeil(PanelSurface surface, Rect panel, AerialFrame frame) {
		// The veil uses the ground colour of AeroSkin.DECK with alpha 0.45 through Tokens.alpha,
		// so the held instruments still show beneath it.
		Shapes.rect(surface, panel, Tokens.alpha(-16119026, 0.45f));
		surface.advanceLayer();
		String age = AerialAlerts.duration(frame.age());
		String text = AeroTabs.first(surface, panel.w - 24, String.format(Locale.ROOT,
			"NO FEED FOR %s: the last report, held", age),
			String.format(Locale.ROOT, "NO FEED FOR %s", age), "NO FEED");
		// When no wording comes back, the veil stays up with no pill drawn over it.
		if (text.isEmpty()) return;
		// The pill is the text width plus 10 on each side and 18 tall, centred on the panel; a
		// radius of 9 is half its height, so both ends are round.
		float width = surface.textWidth(text, 1.0f) + 20;
		Rect pill = new Rect(panel.centerX() - width * 0.5f, panel.centerY() - 9, width, 18);
		Shapes.roundedRect(surface, pill, 9, -42425);
		surface.textCenterV(text, pill.centerX(), pill.centerY(), -16119026, 1.0f);
	}

	/** Holding card: either the panel is linked and no report has arrived yet, or nothing is linked at all. */
	public static void empty(PanelSurface surface, Rect content, boolean linked) {
		String mark = linked ? "Waiting for the Aerial's first report" : "No VCC Mk IV Aerial linked";
		String[] lines = linked
			? new String[] {"The link is there; the ship has not answered yet.", "A panel without power does not ask."}
			: new String[] {"Point a Display Link from the Aerial at this panel,", "and pick the VCC Mk IV Aerial source."};
		float width = surface.textWidth(mark, 1.5f);
		for (String line : lines) width = Math.max(width, surface.textWidth(line, 1));
		// Card width is the widest of the mark at scale 1.5 and the two lines at scale 1, plus 32,
		// capped at content.w - 8; a widest text of 200 in content 180 wide gives min(172, 232) =
		// 172.
		width = Math.min(content.w - 8, width + 32);
		Rect card = new Rect(content.centerX() - width * 0.5f, content.centerY() - 38, width, 76);
		Shapes.card(surface, card, 8, -15263199, -14407374);
		// The mark keeps scale 1.5 only if it fits within the card width less 16; otherwise it
		// drops to 1.
		float markScale = surface.textWidth(mark, 1.5f) <= card.w - 16 ? 1.5f : 1.0f;
		surface.textCenter(AeroTabs.fit(surface, mark, card.w - 16), card.centerX(), card.y + 14, -1249550, markScale);
		float lineY = card.y + 38;
		for (String line : lines) {
			surface.textCenter(AeroTabs.fit(surface, line, card.w - 16), card.centerX(), lineY, -10524813, 1.0f);
			lineY += 13;
		}
	}
}

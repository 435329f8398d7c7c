package com.alsator.statsmk3.instrument;

import com.alsator.statsmk3.ui.PanelSurface;
import com.alsator.statsmk3.ui.Rect;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * One way of drawing one or more channels. Instances are registered once per
 * id in {@link InstrumentRegistry}; everything specific to a draw comes in
 * through the {@link InstrumentCtx}.
 */
@OnlyIn(Dist.CLIENT)
public interface Instrument {

	/** Stable identifier used to look the instrument up, e.g. {@code "area"}. */
	String id();

	/** Human-readable name. */
	String displayName();

	/** Short description of what this instrument shows. */
	String description();

	/** Paint into {@code area}. */
	void draw(PanelSurface s, Rect area, InstrumentCtx ctx);

	/** False for instruments that never read the channel history. */
	default boolean needsHistory() {
		// Returns true by default, so only instruments that override this are treated as not
		// reading history.
		return true;
	}

	/** Smallest size at which this instrument is still readable. */
	default float minSize() {
		// Higher than Horizon's 16; instruments that do not override this need 28 units.
		return 28f;
	}
}

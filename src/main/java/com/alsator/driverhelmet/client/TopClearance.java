/*
 * Collects how far down the screen the elements the HUD's top plate must avoid reach. Boss bar
 * bottoms are gathered from overlay events during a frame and published at the next frame start,
 * so blockedBottom uses the previous frame's bars. Jade's tooltip rectangle is read by reflection
 * from static fields of its overlay class. Those fields are looked up lazily and only once, and
 * any failure stops Jade reads for the rest of the session and logs a warning.
 */
package com.alsator.driverhelmet.client;

import com.alsator.CreateStats;

import java.lang.reflect.Field;

import net.minecraft.client.renderer.Rect2i;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.CustomizeGuiOverlayEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

/**
 * Tells the HUD's top plate how far down the boss bars and Jade's tooltip box reach, so it can keep out of their way.
 */
@EventBusSubscriber(modid = "create_stats", value = Dist.CLIENT)
public final class TopClearance {

	private TopClearance() {}

	/**
	 * Loaded with Class.forName. Its public static fields shown and rect are read, and rect's own
	 * field rect holds the Rect2i.
	 */
	private static final String JADE_OVERLAY = "snownee.jade.overlay.OverlayRenderer";

	/** Height of a boss bar below its y. */
	private static final int BOSS_BAR_HEIGHT = 5;

	/** The bottom of the boss bars drawn so far this frame, and of those drawn last frame. */
	private static int bossDrawing, bossBottom;

	/* Jade's overlay fields, read by reflection because Jade is optional. */
	private static boolean jadeResolved;
	private static Field jadeShown;
	private static Field jadeRect;
	private static Field jadeRectRect;

	/** A new frame: last frame's boss bars become the ones to keep clear of. */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void frameStart(RenderGuiEvent.Pre event) {
		// Because of this swap, a bar that stops being drawn still counts for one more frame, and
		// a new bar counts from the next frame.
		bossBottom = bossDrawing;
		bossDrawing = 0;
	}

	/** Cancelled boss bars are not drawn and are ignored. */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void bossBar(CustomizeGuiOverlayEvent.BossEventProgress event) {
		// With bars drawn at y 12 and 31, bossDrawing ends at 36.
		if (!event.isCanceled())
			bossDrawing = Math.max(bossDrawing, event.getY() + BOSS_BAR_HEIGHT);
	}

	/**
	 * The lowest y the plate must keep clear of, for a plate spanning {@code left} to {@code right} with its top at
	 * {@code plateTop}.
	 */
	public static int blockedBottom(int left, int right, int plateTop) {
		// Boss bars always count, whichever columns the plate spans.
		int result = bossBottom;
		Rect2i box = jadeBox();
		// The column test is strict on both sides. With a plate from 100 to 200, a box at x 180 of
		// width 50 overlaps it, but a box ending exactly at 100 does not.
		if (box != null
			&& box.getWidth() > 0
			&& box.getY() < plateTop
			&& box.getX() < right
			&& left < box.getX() + box.getWidth())
			// Jade's box starts above the plate and overlaps its columns
			result = Math.max(result, box.getY() + box.getHeight());
		return result;
	}

	/**
	 * Jade's tooltip box while it is shown, or {@code null}.
	 */
	private static Rect2i jadeBox() {
		if (!resolveJade())
			return null;
		try {
			// The fields are static, so the receiver is null.
			if (!jadeShown.getBoolean(null))
				return null;
			Object rect = jadeRect.get(null);
			return rect == null ? null : (Rect2i) jadeRectRect.get(rect);
		} catch (ReflectiveOperationException | RuntimeException e) {
			// jadeResolved stays true, so with jadeShown null resolveJade returns false from now
			// on and this warning is logged only once.
			jadeShown = null;
			CreateStats.LOGGER.warn("[Driver Helmet] reading Jade's tooltip box failed; the HUD's top plate will not move out of its way: {}", e.toString());
			return null;
		}
	}

	/** Looks up Jade's fields once; Jade being absent is not an error. */
	private static boolean resolveJade() {
		if (jadeResolved)
			return jadeShown != null;
		// Set before the attempt, so the lookup is tried only once, whether it succeeds or fails.
		jadeResolved = true;
		try {
			Class<?> overlay = Class.forName(JADE_OVERLAY);
			jadeShown = overlay.getField("shown");
			jadeRect = overlay.getField("rect");
			jadeRectRect = jadeRect.getType()
				.getField("rect");
		} catch (ClassNotFoundException absent) {
			// An absent Jade disables the reads without a warning.
			jadeShown = null;
		} catch (ReflectiveOperationException | RuntimeException e) {
			jadeShown = null;
			CreateStats.LOGGER.warn(
				"[Driver Helmet] Jade is installed but its tooltip box could not be found; the HUD's top plate will not move out of its way: {}",
				e.toString());
		}
		return jadeShown != null;
	}

}

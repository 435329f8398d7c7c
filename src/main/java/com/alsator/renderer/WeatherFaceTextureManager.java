/*
 * Keeps one CPU-side image and one GPU texture per panel, keyed by block position in a static map
 * that both the animation lookup and the texture lookup fill on first use. Each texture lookup
 * stamps the entry's access tick and builds a short text signature of what the face shows. It
 * repaints and re-uploads only when that signature changes or 100 ticks have passed since the last
 * paint. Every 200 lookups, entries not touched for over 400 ticks are released, and disposeFor
 * and disposeAll release entries at once. The image holds only the text and degree ring, while the
 * renderer draws the sky, streaks, glyph and timeline as quads.
 */
package com.alsator.renderer;

import com.alsator.ModConfiguration;
import com.alsator.blockentity.WeatherPanelBE;
import com.alsator.gui.weather.WeatherAnim;
import com.alsator.weather.ClimateModel;
import com.alsator.weather.Condition;
import com.mojang.blaze3d.platform.NativeImage;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Owns a 384x192 {@link NativeImage}/{@link DynamicTexture} pair per weather panel and redraws
 * it when the panel's displayed state changes.
 */
@OnlyIn(Dist.CLIENT)
public final class WeatherFaceTextureManager {

	public static final int W = 384;
	public static final int H = 192;
	/**
	 * Even with an unchanged signature, the face is repainted once this many ticks have passed
	 * since its last paint, so text finer than the signature stays current.
	 */
	private static final int IDLE_REDRAW_TICKS = 100;
	private static final int MAX_IDLE_TICKS = 400;
	/**
	 * Counted in calls to getOrUpdateTexture across all panels, not in ticks.
	 */
	private static final int CLEANUP_INTERVAL = 200;
	private static final int INK = 0xFFFFFFFF;

	/** Layout geometry of the face, in texture pixels. */
	public static final float GLYPH_X = 14;
	public static final float GLYPH_Y = 48;
	public static final float GLYPH_SIZE = 96;
	private static final float TEXT_X = 128;
	private static final float TEXT_RIGHT = 372;
	private static final float TEMP_Y = 20;
	private static final float TEMP_SIZE = 70;
	private static final float WORD_Y = 102;
	private static final float WORD_SIZE = 28;
	private static final float PRESSURE_Y = 108;
	private static final float PRESSURE_SIZE = 22;
	private static final float COUNTDOWN_Y = 142;
	private static final float COUNTDOWN_SIZE = 22;
	/** The sky timeline bar (drawn by the world renderer over the texture's empty bottom band). */
	public static final float BAR_Y = 170;
	public static final float BAR_H = 10;

	private static final class Entry {
		NativeImage image;
		DynamicTexture texture;
		ResourceLocation location;
		long lastAccessTick;
		long lastDrawTick = Long.MIN_VALUE;
		/**
		 * An empty signature never equals a built one, which always contains separators, so the
		 * first lookup always paints.
		 */
		String signature = "";
		/** The face's animation state. */
		final WeatherAnim anim = new WeatherAnim();
	}

	/** The per-panel animation state; ticked by the world renderer. */
	public static WeatherAnim animFor(WeatherPanelBE be) {
		// Looking up the animation also creates the entry and its texture; if creation fails, a
		// fresh WeatherAnim is handed out each call, so animation state does not carry over
		// between frames.
		Entry entry = entryFor(be.getBlockPos());
		return entry == null ? new WeatherAnim() : entry.anim;
	}

	private static final Map<BlockPos, Entry> ENTRIES = new HashMap<>();
	private static int cleanupCounter;

	private WeatherFaceTextureManager() {
	}

	/** Returns the face texture for {@code be}, redrawing first if anything changed. */
	public static ResourceLocation getOrUpdateTexture(WeatherPanelBE be) {
		Entry entry = entryFor(be.getBlockPos());
		// Null means the texture could not be created; the caller then draws no text layer.
		if (entry == null)
			return null;
		long now = gameTime();
		entry.lastAccessTick = now;

		String sig = signatureOf(be);
		// The countdown is bucketed by 1000 ticks in the signature, so 5999 and 5001 remaining
		// give the same signature; the 100-tick idle repaint keeps the finer countdown text moving
		// between buckets.
		if (!sig.equals(entry.signature) || now - entry.lastDrawTick >= IDLE_REDRAW_TICKS) {
			entry.signature = sig;
			entry.lastDrawTick = now;
			draw(entry, be);
		}
		// The sweep runs from inside a lookup, so entries for panels that are no longer rendered
		// are only freed while some other panel is still being drawn.
		if (++cleanupCounter >= CLEANUP_INTERVAL) {
			cleanupCounter = 0;
			cleanupStale(now);
		}
		return entry.location;
	}

	private static Entry entryFor(BlockPos pos) {
		Entry entry = ENTRIES.get(pos);
		// A failed creation is not cached, so creation is tried again on the next lookup.
		if (entry == null) {
			entry = create(pos);
			if (entry != null)
				ENTRIES.put(pos, entry);
		}
		return entry;
	}

	private static String signatureOf(WeatherPanelBE be) {
		// Holds exactly the values the painted text depends on, in display units: for example
		// "RAIN|18|C|5|1013" for rain at 18 degrees Celsius, with 5000 to 5999 ticks to the next
		// change and 1013 hPa.
		return be.condition() + "|"
			+ Math.round(displayTemperature(be)) + "|"
			+ (fahrenheit() ? 'F' : 'C') + "|"
			+ (be.ticksToNextChange() / 1000) + "|"
			+ (Float.isNaN(be.pressure()) ? "--" : Math.round(be.pressure()));
	}

	/** Whether temperatures are displayed in Fahrenheit; storage and math stay in Celsius. */
	public static boolean fahrenheit() {
		try {
			return ModConfiguration.CLIENT.weatherFahrenheit.get();
		} catch (Exception e) { // config unavailable: default to Celsius
			return false;
		}
	}

	/** The temperature a panel shows, in the configured display units. */
	public static float displayTemperature(WeatherPanelBE be) {
		return fahrenheit() ? ClimateModel.toFahrenheit(be.temperatureC()) : be.temperatureC();
	}

	private static void draw(Entry entry, WeatherPanelBE be) {
		NativeImage image = entry.image;
		// Every paint starts from a blank image, since text from the previous state would
		// otherwise stay on the face.
		HiFiCanvas.clear(image, 0);

		// A panel without a sky reads NO SKY.
		if (be.condition() == Condition.NONE) {
			HiFiFont.draw(image, "NO SKY", TEXT_X, 60, 46, 5.5f, INK);
			HiFiFont.draw(image, "NO WEATHER HERE", TEXT_X, 118, 22, 2.6f, INK);
			upload(entry);
			return;
		}

		// Big temperature + a ring degree mark + C/F.
		String temp = Integer.toString(Math.round(displayTemperature(be)));
		HiFiFont.draw(image, temp, TEXT_X, TEMP_Y, TEMP_SIZE, 9.333333f, INK);
		// The degree ring sits 13 pixels past the measured width of the number, and the unit
		// letter follows 15 pixels after that, so both track the number's width.
		float degX = TEXT_X + HiFiFont.width(temp, TEMP_SIZE) + 13;
		HiFiCanvas.ring(image, degX, TEMP_Y + 13, 9, 5, INK);
		HiFiFont.draw(image, fahrenheit() ? "F" : "C", degX + 15, TEMP_Y + 2, 30, 3.6f, INK);

		// Condition word beneath the temperature.
		HiFiFont.draw(image, word(be.condition()), TEXT_X, WORD_Y, WORD_SIZE, 3.2f, INK);

		// Barometric pressure, right-aligned to the face's right edge.
		if (!Float.isNaN(be.pressure())) {
			String pressure = Math.round(be.pressure()) + " HPA";
			// Right-aligned by subtracting the measured width from x = 372, so "1013 HPA" ends at
			// the same edge whatever its length.
			HiFiFont.draw(image, pressure, TEXT_RIGHT - HiFiFont.width(pressure, PRESSURE_SIZE),
				PRESSURE_Y, PRESSURE_SIZE, 2.4f, INK);
		}

		// Countdown to the next weather change.
		int ticks = be.ticksToNextChange();
		// A negative tick count means no change is scheduled, and no countdown line is drawn.
		if (ticks >= 0) {
			String line = (be.condition() == Condition.CLEAR ? "RAIN IN " : "CLEARING IN ")
				+ WeatherPanelBE.mcTime(ticks).toUpperCase(Locale.ROOT);
			// The line is clipped to 244 pixels, which is the room between the text column at 128
			// and the right edge at 372.
			HiFiFont.draw(image, HiFiFont.clip(line, 22, 244), TEXT_X, COUNTDOWN_Y,
				COUNTDOWN_SIZE, 2.4f, INK);
		}

		// The sky timeline across the bottom band is drawn by the world renderer as quads.
		upload(entry);
	}

	private static String word(Condition condition) {
		return switch (condition) {
			case CLEAR -> "CLEAR";
			case RAIN -> "RAIN";
			case STORM -> "STORM";
			case SNOW -> "SNOW";
			case DRY -> "DRY / RAIN NEARBY";
			case NONE -> "NO SKY";
		};
	}

	private static void upload(Entry entry) {
		entry.texture.upload();
		entry.texture.setFilter(true, false); // smooth glyphs, no mipmaps
	}

	private static Entry create(BlockPos pos) {
		try {
			// If the image, texture or registration fails, the exception yields a null entry
			// rather than reaching the renderer.
			NativeImage image = new NativeImage(W, H, false);
			DynamicTexture texture = new DynamicTexture(image);
			Entry entry = new Entry();
			entry.image = image;
			entry.texture = texture;
			entry.location = Minecraft.getInstance().getTextureManager()
				.register("create_stats/weather_face_" + pos.getX() + "_" + pos.getY() + "_" + pos.getZ(), texture);
			entry.lastAccessTick = gameTime();
			return entry;
		} catch (Exception e) {
			return null;
		}
	}

	private static void cleanupStale(long now) {
		for (Iterator<Map.Entry<BlockPos, Entry>> it = ENTRIES.entrySet().iterator(); it.hasNext();) {
			Entry entry = it.next().getValue();
			// Uses the iterator's remove so entries can be dropped while the map is being walked.
			if (now - entry.lastAccessTick > MAX_IDLE_TICKS) {
				dispose(entry);
				it.remove();
			}
		}
	}

	private static void dispose(Entry entry) {
		try {
			// The registration is released before the texture is closed; any failure during either
			// step is swallowed so that teardown always continues.
			Minecraft.getInstance().getTextureManager().release(entry.location);
			entry.texture.close();
		} catch (Exception ignored) {
		}
	}

	/** Releases every temporary texture. */
	public static void disposeAll() {
		for (Entry entry : ENTRIES.values())
			dispose(entry);
		ENTRIES.clear();
	}

	/** Releases the temporary texture owned by one panel. */
	public static void disposeFor(BlockPos pos) {
		Entry entry = ENTRIES.remove(pos);
		if (entry != null)
			dispose(entry);
	}

	private static long gameTime() {
		Minecraft mc = Minecraft.getInstance();
		// With no level loaded, time reads as 0, which also applies to entries created before a
		// world is present.
		return mc.level == null ? 0 : mc.level.getGameTime();
	}
}

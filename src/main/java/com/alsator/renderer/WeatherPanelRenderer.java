/*
 * Draws a weather panel's face as flat quads in the block's local space, turned to the block's
 * facing. Before drawing, it pushes the panel's current readings into that panel's WeatherAnim and
 * advances it, then takes a palette blended for the time of day that colours every layer. The
 * layers are stacked in depth steps of Z_STEP above Z0: the sky gradient, the precipitation
 * streaks, the timeline bar with forecast bands, the text texture from WeatherFaceTextureManager,
 * and the condition glyph on top. Positions are given in the face's 384x192 texture pixels; tx and
 * ty map them into the glass rectangle in blockstate pixels, and quad scales those by PX into
 * block units.
 */
package com.alsator.renderer;

import com.alsator.ModConfiguration;
import com.alsator.block.WeatherPanelBlock;
import com.alsator.blockentity.WeatherPanelBE;
import com.alsator.client.AnimationClock;
import com.alsator.gui.weather.WeatherAnim;
import com.alsator.gui.weather.WeatherTheme;
import com.alsator.weather.Condition;
import com.alsator.weather.Forecast;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.joml.Matrix4f;

@OnlyIn(Dist.CLIENT)
public class WeatherPanelRenderer implements BlockEntityRenderer<WeatherPanelBE> {

	private static final ResourceLocation WHITE = ResourceLocation.fromNamespaceAndPath("create_stats", "textures/block/weather_white.png");
	private static final ResourceLocation GLYPHS = ResourceLocation.fromNamespaceAndPath("create_stats", "textures/block/weather_glyphs.png");

	/**
	 * One blockstate pixel in block units, which is 1/16.
	 */
	private static final float PX = 0.0625f;
	/** Depth of the face's base layer. */
	private static final float Z0 = 0.10195313f;
	/** Depth separation between the face's layers. */
	private static final float Z_STEP = PX * 0.0078125f;
	/** Face interior in blockstate pixels. */
	private static final float GLASS_X0 = 2, GLASS_X1 = 14;
	private static final float GLASS_Y0 = 5, GLASS_Y1 = 11;
	/**
	 * Texture pixels per blockstate pixel: 384 / 12 = 192 / 6 = 32.
	 */
	private static final float FACE_PX = 32f;
	/**
	 * The glyph texture is taken as six equal cells side by side, indexed by condition ordinal.
	 */
	private static final int GLYPH_COUNT = 6;
	/**
	 * Streak count at a rain level of 1; fewer are drawn as the level drops.
	 */
	private static final int MAX_STREAKS = 26;

	public WeatherPanelRenderer(BlockEntityRendererProvider.Context ctx) {
	}

	@Override
	public void render(WeatherPanelBE be, float pt, PoseStack poseStack, MultiBufferSource buffer,
		int light, int overlay) {
		// Skips block entities whose block has been replaced, since FACING is read from the state
		// below.
		if (!(be.getBlockState().getBlock() instanceof WeatherPanelBlock))
			return;
		// A sleeping panel draws no face.
		if (!be.isAwake())
			return;
		if (be.getLevel() == null)
			return;

		WeatherAnim anim = WeatherFaceTextureManager.animFor(be);
		feed(be, anim, pt);
		WeatherTheme.Palette p = anim.palette(nightness(be, pt));

		poseStack.pushPose();
		poseStack.translate(0.5, 0.5, 0.5);
		poseStack.mulPose(Axis.YP.rotationDegrees(switch (be.getBlockState().getValue(WeatherPanelBlock.FACING)) {
			case SOUTH -> 180;
			case WEST -> 90;
			case EAST -> 270;
			default -> 0;
		}));
		poseStack.translate(-0.5, -0.5, -0.5);
		Matrix4f pose = poseStack.last().pose();
		// Block light is raised to at least 13 so the face stays readable in the dark, while sky
		// light is kept as given.
		int fl = LightTexture.pack(Math.max(LightTexture.block(light), 13), LightTexture.sky(light));
		// Sky, streaks and timeline share one buffer on a white texture, so their colour comes
		// only from vertex colours.
		VertexConsumer solid = buffer.getBuffer(RenderType.entityTranslucent(WHITE));
		sky(solid, pose, p, fl);
		precipitation(solid, pose, be, anim, p, fl, pt);
		timeline(solid, pose, be, p, fl, pt);
		ResourceLocation texture = WeatherFaceTextureManager.getOrUpdateTexture(be);
		if (texture != null)
			quad(buffer.getBuffer(RenderType.entityTranslucent(texture)), pose,
				GLASS_X0, GLASS_Y0, GLASS_X1, GLASS_Y1, 0, 0, 1, 1, p.ink(), p.ink(), fl, Z0 + Z_STEP * 3);
		glyph(buffer, pose, anim, p, fl);
		poseStack.popPose();
	}

	private static void feed(WeatherPanelBE be, WeatherAnim anim, float pt) {
		Level level = be.getLevel();
		float live = level == null ? 0 : level.getRainLevel(pt);
		int change = be.ticksToNextChange();
		// In clear weather, approaching rain raises the shown rain level.
		float clearingDepth = be.condition() == Condition.CLEAR && change >= 0
			? 1 - Math.min(1, change / 8000F) : 0;
		anim.sync(be.condition(), WeatherFaceTextureManager.displayTemperature(be), be.pressure(), be.humidity(),
			Math.max(live, clearingDepth), live, be.forecast());
		anim.updateTo(level == null ? 0 : AnimationClock.time(level, pt));
	}

	private static float nightness(WeatherPanelBE be, float pt) {
		Level level = be.getLevel();
		if (level == null)
			return 0;
		float sun = (float) Math.cos(level.getTimeOfDay(pt) * Math.PI * 2);
		// Zero while the cosine is above 0.3125, 1 while it is below -0.3125, and linear in
		// between: a time of day of 0 gives 0, 0.25 gives 0.5, and 0.5 gives 1.
		return Math.max(0, Math.min(1, 0.5f - sun * 1.6f));
	}

	private static void sky(VertexConsumer c, Matrix4f m, WeatherTheme.Palette p, int light) {
		quad(c, m, GLASS_X0, GLASS_Y0, GLASS_X1, GLASS_Y1, 0, 0, 1, 1, p.skyTop(), p.skyBottom(), light, Z0);
	}

	private static void timeline(VertexConsumer c, Matrix4f m, WeatherPanelBE be, WeatherTheme.Palette p,
		int light, float pt) {
		Forecast forecast = be.forecast();
		if (forecast.bands().isEmpty())
			return;
		// The bar spans texture x 14 to 372 and y 170 to 180; since ty flips the axis, bottom is
		// the smaller block-space y and is passed as y0.
		float left = tx(14), right = tx(372), top = ty(WeatherFaceTextureManager.BAR_Y),
			bottom = ty(WeatherFaceTextureManager.BAR_Y + WeatherFaceTextureManager.BAR_H);
		quad(c, m, left, bottom, right, top, 0, 0, 1, 1, fade(p.ink(), 0.14f), fade(p.ink(), 0.14f), light, Z0 + Z_STEP * 2);
		float elapsed = elapsedSinceSync(be, pt);
		for (Forecast.Band band : forecast.bands()) {
			// Band ticks are measured from the last sync, so subtracting the elapsed ticks scrolls
			// bands left over a 12000-tick window: a start of 3000 with 1000 elapsed sits at 2000
			// / 12000 ≈ 0.167 of the bar.
			float start = (band.startTick() - elapsed) / 12000f;
			float end = (band.endTick() - elapsed) / 12000f;
			start = Math.max(0, Math.min(1, start));
			end = Math.max(0, Math.min(1, end));
			// Bands fully past or beyond the window clamp to zero width and are skipped, as are
			// slivers thinner than 0.1 percent.
			if (end - start <= 0.001f)
				continue;
			int color = bandColour(band.condition(), p);
			if (!band.certain())
				color = fade(color, 0.35f);
			quad(c, m, left + (right - left) * start, bottom, left + (right - left) * end, top,
				0, 0, 1, 1, color, color, light, Z0 + Z_STEP * 2.25f);
		}
	}

	private static int bandColour(Condition condition, WeatherTheme.Palette p) {
		return condition == Condition.CLEAR ? fade(p.ink(), 0.30f) : p.accent();
	}

	private static void precipitation(VertexConsumer c, Matrix4f m, WeatherPanelBE be, WeatherAnim anim,
		WeatherTheme.Palette p, int light, float pt) {
		Condition condition = be.condition();
		if (condition != Condition.RAIN && condition != Condition.STORM && condition != Condition.SNOW)
			return;
		// Scales with the animated rain level: 0.5 gives round(26 × 0.5) = 13 streaks, and a level
		// that rounds to zero draws nothing.
		int count = Math.round(MAX_STREAKS * anim.rainLevel());
		if (count <= 0)
			return;
		boolean snow = condition == Condition.SNOW;
		Level level = be.getLevel();
		float time = level == null ? 0 : AnimationClock.wrapped(level, pt);
		float speed = snow ? 0.9f : 4.2f, lengthPx = snow ? 3.0f : 13.0f;
		int color = fade(snow ? 0xFFFFFFFF : p.ink(), snow ? 0.85f : 0.30f);
		for (int i = 0; i < count; i++) {
			// The fractional part of i × 37.13 gives each streak a fixed pseudo-random column;
			// adding 368 before the modulo keeps the snow sway, which can push x below zero, in
			// range, and the 8-pixel offset keeps streaks off the left edge.
			float seed = (i * 37.13f) % 1, x = 8 + (seed * 368
				+ (snow ? (float) Math.sin(time * 0.03f + i) * 6 : 0) + 368) % 368;
			// Streaks fall at a constant speed and wrap every 192 pixels, with the seed staggering
			// their starting heights.
			float y = (time * speed + seed * 192) % 192;
			float width = snow ? 2.4f : 1.6f;
			quad(c, m, tx(x), ty(y + lengthPx), tx(x + width), ty(y), 0, 0, 1, 1, color, color, light,
				Z0 + Z_STEP * 1);
		}
	}

	private static void glyph(MultiBufferSource buffer, Matrix4f m, WeatherAnim anim, WeatherTheme.Palette p, int light) {
		VertexConsumer c = buffer.getBuffer(RenderType.entityTranslucent(GLYPHS));
		float mix = anim.glyphMix();
		// During a condition change the old glyph fades out while the new one fades in, starting 4
		// texture pixels lower and rising into place as mix goes to 1.
		if (mix < 0.999f)
			drawGlyph(c, m, anim.fromCondition(), p.accent(), 1 - mix, 0, light);
		drawGlyph(c, m, anim.toCondition(), p.accent(), mix, (1 - mix) * 4, light);
	}

	private static void drawGlyph(VertexConsumer c, Matrix4f m, Condition condition, int accent, float alpha,
		float rise, int light) {
		if (alpha <= 0.004f)
			return;
		// Clamps the ordinal so a condition beyond the sixth cannot sample outside the glyph
		// texture.
		int state = Math.min(GLYPH_COUNT - 1, Math.max(0, condition.ordinal()));
		float x = WeatherFaceTextureManager.GLYPH_X, y = WeatherFaceTextureManager.GLYPH_Y + rise,
			size = WeatherFaceTextureManager.GLYPH_SIZE;
		int color = fade(accent, alpha);
		quad(c, m, tx(x), ty(y + size), tx(x + size), ty(y), state / (float) GLYPH_COUNT, 0,
			(state + 1) / (float) GLYPH_COUNT, 1, color, color, light, Z0 + Z_STEP * 4);
	}

	private static float tx(float pixel) {
		// Texture x 0 maps to the glass's left edge at 2 and 384 maps to 14.
		return GLASS_X0 + pixel / FACE_PX;
	}

	private static float ty(float pixel) {
		// Texture y grows downward while block y grows upward, so 0 maps to the glass top at 11
		// and 192 maps to 5.
		return GLASS_Y1 - pixel / FACE_PX;
	}

	private static float elapsedSinceSync(WeatherPanelBE be, float pt) {
		Level level = be.getLevel();
		// A sync time of 0 is treated as never synced, so bands are shown unshifted.
		if (level == null || be.syncGameTime() == 0)
			return 0;
		return Math.max(0, level.getGameTime() - be.syncGameTime() + pt);
	}

	private static int fade(int color, float alpha) {
		alpha = Math.max(0, Math.min(1, alpha));
		// Only the alpha channel is scaled: full alpha at 0.14 gives round(255 × 0.14) = 36, and
		// RGB is kept.
		int a = Math.round(((color >>> 24) & 0xFF) * alpha);
		return (a << 24) | (color & 0x00FFFFFF);
	}

	private static void quad(VertexConsumer c, Matrix4f m, float x0, float y0, float x1, float y1,
		float u0, float v0, float u1, float v1, int c0, int c1, int light, float z) {
		// Corners go top-left, bottom-left, bottom-right, top-right; c0 colours the y1 edge and c1
		// the y0 edge, so sky passes skyTop at the top for a vertical gradient, and v0 lands on
		// the top edge to match the texture's downward y.
		vertex(c, m, x0 * PX, y1 * PX, u0, v0, c0, light, z);
		vertex(c, m, x0 * PX, y0 * PX, u0, v1, c1, light, z);
		vertex(c, m, x1 * PX, y0 * PX, u1, v1, c1, light, z);
		vertex(c, m, x1 * PX, y1 * PX, u1, v0, c0, light, z);
	}

	private static void vertex(VertexConsumer c, Matrix4f m, float x, float y, float u, float v,
		int argb, int light, float z) {
		c.addVertex(m, x, y, z).setColor(argb >> 16 & 255, argb >> 8 & 255, argb & 255, argb >>> 24).setUv(u, v)
			.setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, 0, -1);
	}

	@Override
	public boolean shouldRenderOffScreen(WeatherPanelBE be) {
		return false;
	}

	public int getViewDistance() {
		return ModConfiguration.cappedViewDistance(32);
	}
}

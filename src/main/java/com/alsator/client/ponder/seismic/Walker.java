/*
 * Moves parrots along keyframed paths in ponder scenes and draws overlays that follow them. A Walk
 * holds the path and an optional look window, and can be sampled at fractional ticks. Pose reads
 * the Walk each scene tick to place, turn and animate the bird. rings() and sight() return
 * KitInstructions that build their overlay in begin and then, on each step, push the current tick
 * and a fade level. The overlays render the walker's position one tick behind, lerped by partial
 * tick. Rings and RingTags share one Walk and Ring list, so the dashed circles and their edge
 * labels move together.
 */
package com.alsator.client.ponder.seismic;

import com.alsator.client.ponder.KitInstruction;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.createmod.catnip.outliner.Outline;
import net.createmod.catnip.render.PonderRenderTypes;
import net.createmod.catnip.render.SuperRenderTypeBuffer;
import net.createmod.ponder.api.element.ParrotPose;
import net.createmod.ponder.api.level.PonderLevel;
import net.createmod.ponder.foundation.PonderScene;
import net.createmod.ponder.foundation.ui.PonderUI;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Parrot;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;
import org.joml.Vector4f;

/**
 * Scripted parrot walks for ponder scenes, and the ring and sight overlays drawn around them.
 */
public final class Walker {
	/** Blocks a parrot covers per tick. */
	public static final double PACE = 0.21585;
	/** Eye height above the walk's ground line. */
	public static final double EYE = 0.5;

	/**
	 * Holds only static members and nested types, so it is never instantiated.
	 */
	private Walker() {
	}

	/**
	 * {@code Walk} is configured with chainable calls (e.g. {@code .look(...)}).
	 */
	@SuppressWarnings("UnusedReturnValue")
	public static final class Walk {
		/**
		 * Keyframe ticks, assumed ascending and the same length as points; index i of each
		 * describes one keyframe.
		 */
		final int[] ticks;
		final double[][] points; // x,z
		/**
		 * One height shared by every keyframe, so walks stay level.
		 */
		final double y;

		Vec3 look;      // a point to gaze at while lookFrom <= tick < lookTo
		/**
		 * Both bounds start at Integer.MAX_VALUE, so looking() is false for every tick until
		 * look() sets a window.
		 */
		int lookFrom = Integer.MAX_VALUE;
		int lookTo = Integer.MAX_VALUE;

		public Walk(double y, int[] ticks, double[][] points) {
			this.y = y;
			this.ticks = ticks;
			this.points = points;
		}

		/**
		 * The window is half-open: looking at tick from, no longer at tick to.
		 */
		public Walk look(Vec3 point, int from, int to) {
			this.look = point;
			this.lookFrom = from;
			this.lookTo = to;
			return this;
		}

		/**
		 * A null look point makes this false whatever the window.
		 */
		public boolean looking(int t) {
			return look != null && t >= lookFrom && t < lookTo;
		}

		/**
		 * Clamps to the first point before the first keyframe and to the last point after the last
		 * one, and lerps linearly in between; t is a double so renderers can pass partial ticks.
		 * Example: ticks {0, 10}, points {{0,0},{2,4}}, t = 5 gives p = 0.5 and (1, y, 2).
		 */
		public Vec3 at(double t) {
			if (t <= ticks[0])
				return new Vec3(points[0][0], y, points[0][1]);
			for (int i = 1; i < ticks.length; i++) {
				if (t <= ticks[i]) {
					// Math.max keeps the divisor above zero if two keyframes share a tick.
					double p = (t - ticks[i - 1]) / Math.max(1e-9, ticks[i] - ticks[i - 1]);
					return new Vec3(Mth.lerp(p, points[i - 1][0], points[i][0]),
						y, Mth.lerp(p, points[i - 1][1], points[i][1]));
				}
			}
			double[] end = points[points.length - 1];
			return new Vec3(end[0], y, end[1]);
		}

		/**
		 * Adds EYE above the path height; Sight starts its line from here.
		 */
		public Vec3 eye(double t) {
			return at(t).add(0, EYE, 0);
		}

		/** Vanilla yaw heading at tick t, following look-overs; NaN while holding still. */
		double heading(int t) {
			// An active look window takes priority over direction of travel. Otherwise the heading
			// points at the next tick's position.
			Vec3 here = at(t);
			if (looking(t))
				return yawTo(here, look);
			Vec3 next = at(t + 1);
			// Movement under 0.001 blocks (squared 1e-6) counts as standing still, and NaN tells
			// Pose to keep its current yaw.
			if (next.distanceToSqr(here) > 1.0E-6)
				return yawTo(here, next);
			return Double.NaN;
		}

		/**
		 * Converts the angle from +x given by atan2 into yaw, wrapped to [-180, 180). Example: a
		 * target along +z gives 90 - 90 = 0; one along +x gives -90.
		 */
		static double yawTo(Vec3 from, Vec3 to) {
			return Mth.wrapDegrees(
				Math.toDegrees(Math.atan2(to.z - from.z, to.x - from.x)) - 90.0);
		}

		/**
		 * Ticks a parrot takes to cover a distance at its own pace.
		 */
		public static int ticksFor(double blocks) {
			// Rounds to whole ticks; 2.159 blocks / 0.21585 is about 10.0, so 10 ticks.
			return (int) Math.round(blocks / PACE);
		}
	}

	/**
	 * A parrot that follows a {@link Walk}, turning towards its heading and animating its legs
	 * by the distance it moved.
	 */
	public static final class Pose extends ParrotPose {
		final Walk walk;
		/**
		 * Subtracted from every walk position, so walks are written in the coordinates this origin
		 * is taken from.
		 */
		final Vec3 origin;
		final double startYaw;
		/**
		 * Counts tick() calls so the first two can snap position and yaw.
		 */
		int ticks;

		Pose(Walk walk, Vec3 origin, double startYaw) {
			this.walk = walk;
			this.origin = origin;
			this.startYaw = startYaw;
		}

		/**
		 * Each call builds a fresh red-blue parrot in the ponder level.
		 */
		@Override public Parrot create(PonderLevel world) {
			Parrot parrot = new Parrot(EntityType.PARROT, world);
			parrot.setVariant(Parrot.Variant.RED_BLUE);
			return parrot;
		}

		@Override
		public void tick(PonderScene scene, Parrot bird, Vec3 origin) {
			// The speed is measured before setPos, so it is the distance covered since the last
			// tick.
			int t = scene.getCurrentTime();
			Vec3 spot = walk.at(t).subtract(this.origin);
			double dx = spot.x - bird.getX();
			double dz = spot.z - bird.getZ();
			double speed = Math.sqrt(dx * dx + dz * dz);
			bird.setPos(spot.x, spot.y, spot.z);
			if (ticks < 2) { // snap the first ticks so there is no interpolation from the spawn point
				bird.xo = spot.x; bird.yo = spot.y; bird.zo = spot.z;
				bird.setYRot((float) startYaw); bird.yRotO = (float) startYaw;
			}
			ticks++;
			// rotLerp turns 40% of the shortest angular gap each tick, smoothing corners; a NaN
			// heading leaves the yaw untouched.
			double heading = walk.heading(t);
			if (!Double.isNaN(heading))
				bird.setYRot(Mth.rotLerp(0.4f, bird.getYRot(), (float) heading));
			// Scales distance per tick by 4 and caps it at 1; at PACE (about 0.216 blocks) that is
			// about 0.86.
			bird.walkAnimation.update((float) Math.min(1.0, speed * 4.0), 0.4f);
		}
	}

	/**
	 * Wraps the package-private constructor for callers outside the package.
	 */
	public static Pose pose(Walk walk, Vec3 origin, double startYaw) {
		return new Pose(walk, origin, startYaw);
	}

	/* ----------------------------------------------------------------------------------
	 * The rings kit: dashed rings around the walker, clipped to a ledge
	 * ---------------------------------------------------------------------------------- */

	private static final ResourceLocation WHITE =
		ResourceLocation.withDefaultNamespace("textures/misc/white.png");

	/** One ring: its radius in blocks, colour, opacity and label. */
	public record Ring(double radius, int rgb, float alpha, String text) {
	}

	static final int NEAR_RGB = 0xE8F2FF;
	static final int FAR_RGB = 0x9AA6B4;
	static final int WITNESS_RGB = 0xF2D99A;

	/**
	 * Dashed rings drawn flat on the ledge top, centred on the walker and clipped to the
	 * ledge's bounds.
	 */
	static final class Rings extends Outline {
		/**
		 * Set in begin and never changed afterwards.
		 */
		Walk walk;
		List<Ring> rings = List.of();
		/**
		 * Integer.MIN_VALUE until the first step, and render draws nothing while it remains.
		 */
		int tick = Integer.MIN_VALUE;
		double top;
		/**
		 * The ledge rectangle in world x and z; dashes with either end outside it are dropped.
		 */
		double x0, x1, z0, z1;
		float level;            // written each step; interpolated between steps
		float levelOld;
		private final Vector4f colour = new Vector4f();

		@Override
		public void render(PoseStack ms, SuperRenderTypeBuffer buffer, Vec3 camera, float pt) {
			// Lerping between the last two stepped levels smooths the 0.1-per-step fade across
			// frames.
			float level = Mth.lerp(pt, levelOld, this.level);
			if (tick == Integer.MIN_VALUE || level <= 0.02f)
				return;
			VertexConsumer vb = buffer.getBuffer(PonderRenderTypes.outlineTranslucent(WHITE, false));
			// tick - 1 + pt spans the previous tick's position to the current one, the same span
			// the parrot's entity rendering interpolates across, so the rings stay centred under
			// the bird.
			Vec3 at = walk.at(tick - 1 + pt); // the walker's position, interpolated
			for (Ring ring : rings)
				ring(ms, vb, at, ring.radius(), ring.rgb(), level * ring.alpha());
		}

		/**
		 * Unpacks 0xRRGGBB into floats and caps opacity at 0.9. The dash pattern comes from arc
		 * length, radius * angle, so spacing stays the same on every ring; a radius-3 ring has
		 * segments of about 0.026 blocks.
		 */
		private void ring(PoseStack ms, VertexConsumer vb, Vec3 at, double radius,
			int rgb, float alpha) {
			colour.set(((rgb >> 16) & 0xFF) / 255f, ((rgb >> 8) & 0xFF) / 255f, (rgb & 0xFF) / 255f,
				alpha * 0.9f);
			final int segments = 720; // dashes of 0.45 blocks every 0.75 blocks of arc
			final double lift = 0.03;
			for (int i = 0; i < segments; i++) {
				double a0 = Math.PI * 2 * i / segments;
				double a1 = Math.PI * 2 * (i + 1) / segments;
				if ((radius * a0) % 0.75 > 0.45)
					continue; // a gap between dashes
				double x0s = at.x + radius * Math.cos(a0), z0s = at.z + radius * Math.sin(a0);
				double x1s = at.x + radius * Math.cos(a1), z1s = at.z + radius * Math.sin(a1);
				// Whole segments are dropped rather than cut, so the ring stops within one short
				// segment of the ledge edge.
				if (!inside(x0s, z0s) || !inside(x1s, z1s))
					continue; // off the ledge
				// 0xF000F0 is full-bright packed light, so the lines ignore scene lighting.
				bufferCuboidLine(ms, vb, Vec3.ZERO,
					new Vector3d(x0s, top + lift, z0s), new Vector3d(x1s, top + lift, z1s),
					1f / 16f, colour, 0xF000F0, false);
			}
		}

		/**
		 * Bounds are inclusive, so points exactly on the edge are kept.
		 */
		private boolean inside(double x, double z) {
			return x >= x0 && x <= x1 && z >= z0 && z <= z1;
		}
	}

	/**
	 * Screen-space labels where each ring crosses the ledge's edge line.
	 */
	static final class RingTags extends SeismicOverlay {
		Walk walk;
		List<Ring> rings = List.of();
		int tick = Integer.MIN_VALUE;
		double top;
		/**
		 * edge is the z of the line the labels sit on, and x0 and x1 are its ends.
		 */
		double edge, x0, x1;


		@Override
		protected void draw(PonderScene scene, PonderUI screen, GuiGraphics graphics, float pt, float level) {
			// level is the overlay's own fade, driven by fadeToward in step.
			if (walk == null || tick == Integer.MIN_VALUE)
				return;
			Vec3 at = walk.at(tick - 1 + pt);
			for (Ring ring : rings)
				tags(scene, screen, graphics, pt, level, at, ring.radius(), ring.text(), ring.rgb());
		}

		/**
		 * Projects each crossing at ledge height to screen space and draws the label centred 8
		 * pixels above it, at z 300. The width gets 4 pixels of padding, and width - width / 2
		 * keeps odd widths whole: 11 gives -5 to 6.
		 */
		private void tags(PonderScene scene, PonderUI screen, GuiGraphics graphics, float pt,
							float level, Vec3 at, double radius, String text, int rgb) {
			Font font = screen.getFontRenderer();
			for (double[] crossing : crossings(at, radius, edge, x0, x1)) {
				// The fade near the ends of the edge line is multiplied by the overlay fade, so
				// labels near the ledge corners dim.
				float alpha = level * (float) crossing[1];
				if (alpha <= 0.02f)
					continue;
				Vec2 screenPos = scene.getTransform()
					.sceneToScreen(new Vec3(crossing[0], top, edge), pt);
				PoseStack ms = graphics.pose();
				ms.pushPose();
				ms.translate(Math.round(screenPos.x), Math.round(screenPos.y) - 8, 300);
				int width = font.width(text) + 4;
				graphics.fill(-width / 2, -1, width - width / 2, 9, fill(0x66000000, alpha));
				graphics.drawString(font, text, -width / 2 + 2, 0,
					argb(rgb, alpha), false);
				ms.popPose();
			}
		}
	}

	/**
	 * [x, opacity] for each crossing of the circle with the line z = lineZ; the opacity fades
	 * to 0 within one block of the ends of [x0, x1].
	 */
	public static double[][] crossings(Vec3 at, double radius, double lineZ, double x0, double x1) {
		double dz = lineZ - at.z;
		if (Math.abs(dz) >= radius)
			return new double[0][];
		double half = Math.sqrt(radius * radius - dz * dz);
		double[][] out = new double[2][];
		for (int side = 0; side < 2; side++) {
			double x = at.x + (side == 0 ? -half : half);
			double depth = Mth.clamp(Math.min(x - x0, x1 - x), 0, 1);
			out[side] = new double[] {x, depth * depth * (3 - 2 * depth)};
		}
		return out;
	}

	/**
	 * begin builds both overlays from the same arguments and registers them. step must follow
	 * begin; until then it does nothing.
	 */
	public static KitInstruction rings(Object slot, Walk walk, double top,
		double x0, double x1, double z0, double z1, List<Ring> rings, int start, int hold) {
		return new KitInstruction(start, hold) {
			private Rings outline;
			private RingTags tags;

			@Override
			protected void begin(PonderScene scene) {
				outline = new Rings();
				outline.walk = walk;
				outline.rings = rings;
				outline.top = top;
				outline.x0 = x0;
				outline.x1 = x1;
				outline.z0 = z0;
				outline.z1 = z1;
				scene.getOutliner().showOutline(slot, outline).lineWidth(1f / 32f);
				tags = new RingTags();
				tags.walk = walk;
				tags.rings = rings;
				tags.top = top;
				tags.edge = z1; // labels sit on the ledge's z1 edge
				tags.x0 = x0;
				tags.x1 = x1;
				tags.setVisible(true);
				scene.addElement(tags);
			}

			@Override
			protected void step(PonderScene scene, int tick, boolean end) {
				if (outline == null)
					return;
				outline.tick = tick;
				// levelOld is saved before level changes so that render can lerp between them.
				outline.levelOld = outline.level;
				// Example: start 20 and totalTicks 60 give 79 - tick, so the target drops to 0
				// from tick 70. At 0.1 per step, a full fade takes exactly those ten steps.
				float target = start + totalTicks - tick - 1 < 10 ? 0 : 1; // fade out over the last ten ticks
				outline.level = outline.level < target ? Math.min(target, outline.level + 0.1f)
					: Math.max(target, outline.level - 0.1f);
				tags.tick = tick;
				tags.fadeToward(target);
				// The outline is renewed under slot on every step but the final one, and the
				// labels are hidden on the final step.
				if (!end)
					scene.getOutliner().keep(slot);
				else
					tags.setVisible(false);
			}
		};
	}

	/**
	 * Where the walker is looking: a faint dashed line from its eyes to the walk's look point.
	 */
	static final class Sight extends Outline {
		Walk walk;
		/**
		 * Nothing is drawn before the first step, because level starts at 0 and render skips
		 * levels at or below 0.02.
		 */
		int tick = Integer.MIN_VALUE;
		float level;
		float levelOld;
		private final Vector4f colour = new Vector4f();

		@Override
		public void render(PoseStack ms, SuperRenderTypeBuffer buffer, Vec3 camera, float pt) {
			// Lerps the fade by partial tick, like Rings does.
			float level = Mth.lerp(pt, levelOld, this.level);
			if (walk == null || walk.look == null || level <= 0.02f)
				return;
			VertexConsumer vb = buffer.getBuffer(PonderRenderTypes.outlineTranslucent(WHITE, false));
			colour.set(1f, 0.96f, 0.82f, level * 0.85f); // warm white
			// Starts 0.05 above the eye, and tick - 1 + pt matches the bird's interpolated
			// position.
			Vec3 from = walk.eye(tick - 1 + pt).add(0, 0.05, 0);
			Vec3 spanV = walk.look.subtract(from);
			double span = spanV.length();
			Vec3 dir = spanV.scale(1 / Math.max(1e-6, span));
			// The phase grows 0.08 blocks per tick, so dashes of 0.2 blocks, spaced 0.6 apart,
			// creep towards the look point. They start at least 0.4 from the eye and stop 0.3
			// short of the target.
			double phase = (tick + pt) * 0.08;
			for (double s = 0.4 + phase % 0.6; s + 0.2 < span - 0.3; s += 0.6) {
				Vec3 a = from.add(dir.scale(s)), b = from.add(dir.scale(s + 0.2));
				bufferCuboidLine(ms, vb, Vec3.ZERO, new Vector3d(a.x, a.y, a.z), new Vector3d(b.x, b.y, b.z),
					1f / 14f, colour, 0xF000F0, false);
			}
		}
	}

	/**
	 * The line fades in and out with the walk's look window, not with the instruction's span.
	 */
	public static KitInstruction sight(Object slot, Walk walk, int start, int hold) {
		return new KitInstruction(start, hold) {
			private Sight sight;

			@Override
			protected void begin(PonderScene scene) {
				sight = new Sight();
				sight.walk = walk;
				scene.getOutliner().showOutline(slot, sight).lineWidth(1f / 32f);
			}

			@Override
			protected void step(PonderScene scene, int tick, boolean end) {
				if (sight == null)
					return;
				sight.tick = tick;
				sight.levelOld = sight.level;
				float target = walk.looking(tick) ? 1 : 0;
				// At 0.125 per step, a full fade takes eight steps.
				sight.level = sight.level < target ? Math.min(target, sight.level + 0.125f)
					: Math.max(target, sight.level - 0.125f);
				if (!end)
					scene.getOutliner().keep(slot);
			}
		};
	}
}

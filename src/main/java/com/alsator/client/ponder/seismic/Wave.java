/*
 * Draws an expanding seismic wave front and, optionally, echo beams in ponder scenes. The front's
 * radius at each moment comes from SeismicWave.frontAt, applied to the time since impact. Front
 * cuts that sphere with each axis-aligned Face and draws the resulting circle, clipped to the face
 * and lifted off it by PROUD. wave() returns a KitInstruction whose begin registers a Front and
 * whose step only feeds it the scene tick. All timing is derived in render from tick, partial tick
 * and impact.
 */
package com.alsator.client.ponder.seismic;

import com.alsator.client.ThroughWalls;
import com.alsator.client.ponder.KitInstruction;
import com.alsator.seismic.SeismicWave;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.createmod.catnip.outliner.Outline;
import net.createmod.catnip.render.PonderRenderTypes;
import net.createmod.catnip.render.SuperRenderTypeBuffer;
import net.createmod.ponder.foundation.PonderScene;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;
import org.joml.Vector4f;

/**
 * An expanding seismic wave front traced over flat faces, with echo beams running from
 * surveyed veins back to the strike point.
 */
public final class Wave {
	/** The front's colour. */
	static final int FRONT = 0xF2F1EA;

	static final float FRONT_WIDTH = 1f / 18f;
	static final float ECHO_WIDTH = 1f / 11f;
	/** How far the rings sit off their face, so the face does not hide them. */
	static final double PROUD = 0.03;
	/**
	 * Steps per drawn circle or half circle; raising it makes clipped ends fit the face edges more
	 * closely.
	 */
	static final int SEGMENTS = 120;
	private static final ResourceLocation WHITE =
		ResourceLocation.withDefaultNamespace("textures/misc/white.png");

	private Wave() {
	}

	/**
	 * A flat exposed face: a fixed coordinate and the rectangle the surface covers on it.
	 * {@code axis} names the fixed one (0 = x, 1 = y, 2 = z); {@code u}/{@code v} are the
	 * other two ascending. {@code hole}, if set, is a {u0,u1,v0,v1} rectangle cut out of it.
	 *
	 * {@code facing} is the side the surface looks out of; drawn points are offset that way.
	 */
	public record Face(int axis, double at, double u0, double u1, double v0, double v1,
			double[] hole, int facing) {
		/**
		 * A 1e-6 tolerance keeps points on the outer border. The hole test uses <= and >=, so
		 * points on the hole's own edges are kept too.
		 */
		boolean keeps(double u, double v) {
			if (u < u0 - 1e-6 || u > u1 + 1e-6 || v < v0 - 1e-6 || v > v1 + 1e-6)
				return false;
			return hole == null || u <= hole[0] || u >= hole[1] || v <= hole[2] || v >= hole[3];
		}

		/**
		 * Maps (u, v) back to world coordinates in the same axis order that Front.ring uses for
		 * its centre. Example: facing -1 at 5 gives 4.97 for the fixed coordinate.
		 */
		Vector3d point(double u, double v) {
			double flush = at + facing * PROUD;
			return switch (axis) {
				case 0 -> new Vector3d(flush, v, u);
				case 1 -> new Vector3d(u, flush, v);
				default -> new Vector3d(u, v, flush);
			};
		}
	}

	/**
	 * Draws the wave front's ring on each face and, when a survey is given, the echo beams.
	 */
	static final class Front extends Outline {
		Vec3 strike = Vec3.ZERO;
		List<Face> faces = List.of();
		/**
		 * Also scales the front's narrowing; the width drops to 60% by this radius.
		 */
		double fadeAt = 12;          // radius by which the front has faded out
		SeismicPonderSurvey.Survey survey;   // null = no echoes
		/** The scene tick the wave starts from; nothing is drawn before it. */
		int impact;
		int tick = Integer.MIN_VALUE;
		private final Vector4f colour = new Vector4f();

		@Override
		public void render(PoseStack ms, SuperRenderTypeBuffer buffer, Vec3 camera, float pt) {
			if (tick == Integer.MIN_VALUE)
				return;
			// age is in fractional ticks since impact, so nothing is drawn at or before impact.
			double age = tick + pt - impact;
			if (age <= 0)
				return;
			double radius = SeismicWave.frontAt(age);
			// Fade in just after impact, and out as the front nears fadeAt.
			double fade = smooth(age / 1.5) * (1 - smooth(radius / fadeAt));
			if (fade > 0.02) {
				VertexConsumer vb = buffer.getBuffer(PonderRenderTypes.outlineTranslucent(WHITE, false));
				colour.set(0xF2 / 255f, 0xF1 / 255f, 0xEA / 255f, (float) (0.95 * fade));
				float width = (float) ((FRONT_WIDTH) * (1 - 0.4 * smooth(radius / fadeAt)));
				for (Face face : faces)
					ring(ms, vb, face, radius, width);
			}
			// The echoes depend only on age, so they still draw after the front has faded.
			if (survey != null)
				echoes(ms, buffer.getBuffer(ThroughWalls.type()), age);
		}

		/** The front's circle where it cuts a face, clipped to the face. */
		private void ring(PoseStack ms, VertexConsumer vb, Face face, double radius, float width) {
			// Projects the strike onto the face plane and takes its perpendicular distance. The
			// circle's radius on the face is then the sphere's half chord: radius 5 at distance 3
			// gives 4.
			double cu, cv, dist;
			switch (face.axis()) {
				case 0 -> { cu = strike.z; cv = strike.y; dist = Math.abs(face.at() - strike.x); }
				case 1 -> { cu = strike.x; cv = strike.z; dist = Math.abs(face.at() - strike.y); }
				default -> { cu = strike.x; cv = strike.y; dist = Math.abs(face.at() - strike.z); }
			}
			if (radius <= dist)
				return; // the wave has not reached this surface yet
			double half = Math.sqrt(radius * radius - dist * dist);
			// Horizontal faces get the whole circle; vertical faces only the half below the strike.
			boolean down = face.axis() != 1;
			// On vertical faces, angles from PI to 2PI have a sine of 0 or less, so only the half
			// at or below the strike is sampled.
			double dvLo = down ? Math.PI : 0, dvHi = down ? 2 * Math.PI : 2 * Math.PI;
			double prevU = Double.NaN, prevV = 0;
			boolean prevIn = false;
			// Samples SEGMENTS + 1 points; a segment is drawn only when both its ends are kept, so
			// k = 0 only seeds the previous point.
			for (int k = 0; k <= SEGMENTS; k++) {
				double w = dvLo + (dvHi - dvLo) * k / SEGMENTS;
				double u = cu + half * Math.cos(w), v = cv + half * Math.sin(w);
				boolean in = face.keeps(u, v) && (!down || v <= cv + 1e-6);
				if (in && prevIn)
					bufferCuboidLine(ms, vb, Vec3.ZERO, face.point(prevU, prevV), face.point(u, v),
						width, colour, 0xF000F0, false);
				prevU = u;
				prevV = v;
				prevIn = in;
			}
		}

		/**
		 * Echo beams: for each vein, a short dash travelling from the vein's nearest point
		 * towards the strike, arriving at the vein's echo time.
		 */
		private void echoes(PoseStack ms, VertexConsumer vb, double age) {
			for (SeismicPonderSurvey.Vein vein : survey.veins()) {
				double nearest = vein.nearest() / 1.6;
				double echo = vein.echo();
				// Only from when the vein is reached until shortly after its echo.
				if (age < nearest || age > echo + 0.5 || echo - nearest < 1e-6)
					continue;
				double sweep = Math.min(1, (age - nearest) / (echo - nearest));
				double[] near = vein.near();
				Vec3 pelvis = new Vec3(near[0], near[1], near[2]);
				Vec3 gap = strike.subtract(pelvis);
				double gapLen = gap.length();
				Vec3 dir = gap.scale(1 / Math.max(1e-6, gapLen));
				Vec3 head = pelvis.add(gap.scale(sweep));
				// A dash of at most 0.55 blocks behind the head.
				Vec3 tail = head.subtract(dir.scale(Math.min(0.55, gapLen * sweep)));
				int rgb = vein.colour();
				// The vein's colour, lightened, fading in and out.
				double inBloom = smooth((age - nearest) / 0.6) * (1 - smooth((age - echo + 0.3) / 0.8));
				if (inBloom > 0.02) {
					// Each channel becomes 0.4 + 0.6 * channel, so even black draws as 0.4 grey.
					colour.set(Math.min(1f, 0.4f + ((rgb >> 16) & 0xFF) / 255f * 0.6f),
						Math.min(1f, 0.4f + ((rgb >> 8) & 0xFF) / 255f * 0.6f),
						Math.min(1f, 0.4f + (rgb & 0xFF) / 255f * 0.6f), (float) inBloom);
					bufferCuboidLine(ms, vb, Vec3.ZERO, new Vector3d(tail.x, tail.y, tail.z),
						new Vector3d(head.x, head.y, head.z), ECHO_WIDTH, colour, 0xF000F0, false);
				}
			}
		}
	}

	/**
	 * Clamped smoothstep: 0 at or below 0, 1 at or above 1; smooth(0.5) = 0.5.
	 */
	static double smooth(double x) {
		double t = Math.max(0, Math.min(1, x));
		return t * t * (3 - 2 * t);
	}

	public static KitInstruction wave(Object slot, Vec3 strike, List<Face> faces,
			double fadeAt, SeismicPonderSurvey.Survey survey, int impact, int start, int hold) {
		return new KitInstruction(start, hold) {
			private Front front;

			@Override
			protected void begin(PonderScene scene) {
				front = new Front();
				front.strike = strike;
				front.faces = faces;
				front.fadeAt = fadeAt;
				front.survey = survey;
				front.impact = impact;
				scene.getOutliner().showOutline(slot, front).lineWidth(1f / 32f);
			}

			@Override
			protected void step(PonderScene scene, int tick, boolean end) {
				// A step before begin does nothing; later steps renew the outline under slot on
				// every step but the last.
				if (front == null)
					return;
				front.tick = tick;
				if (!end)
					scene.getOutliner().keep(slot);
			}
		};
	}
}

/*
 * Bakes each edge of a power-rail stage into quads once, then each frame draws the subset that
 * time allows inside a Ponder scene, plus fading lightning arcs. The constructor meshes each shape
 * and records, per quad, its distance along the edge and whether it is a chair; render compares
 * those distances with the gates a Reveal returns for the blended time. The instruction built by
 * show creates the picture when its scene begins, and each step pushes the scene tick in through
 * at, which render blends with the partial tick. Cable taps are numbered in edge order, and the
 * constructor, taps() and render all share that numbering.
 */
package com.alsator.client.ponder.powertrack;

import com.alsator.client.ponder.KitInstruction;
import com.alsator.powertrack.client.ArcEffects;
import com.alsator.powertrack.client.PowerRailRenderer;
import com.alsator.powertrack.core.RailLayout;
import com.alsator.powertrack.core.RailMesher;
import com.alsator.powertrack.core.SectionGraph;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntToDoubleFunction;

import net.createmod.catnip.outliner.Outline;
import net.createmod.catnip.render.SuperRenderTypeBuffer;
import net.createmod.ponder.foundation.PonderScene;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.phys.Vec3;

/**
 * A power rail drawn as an {@link Outline} inside a Ponder scene, using the same quads
 * {@link PowerRailRenderer} draws. The quads are baked once and revealed over time by a
 * {@link Reveal}; lightning arcs struck on it fade out over four ticks.
 */
public final class RailPicture extends Outline {

	/** One of the stage's edges, meshed alone. */
	private static final class Edge {
		/**
		 * Position of the shape in the layout's list; this is the edge number handed to the
		 * Reveal.
		 */
		final int index;
		/**
		 * Point at distance 0 along the shape; render translates the pose here before emitting the
		 * edge's quads.
		 */
		final double[] origin;
		/** The edge's quads, relative to {@link #origin}. */
		final RailMesher.Quad[] quads;
		/** Distance along the edge of each quad's centre. */
		final double[] along;
		/** true = chair quad (porcelain or iron), false = rail quad. */
		final boolean[] chair;
		/** The quads each cable tap adds, and where along the edge it sits. */
		final List<RailMesher.Quad[]> tapQuads = new ArrayList<>();
		/**
		 * Parallel to tapQuads: entry k is the position along the edge of the tap whose quads are
		 * entry k of tapQuads.
		 */
		final List<Double> tapAt    = new ArrayList<>();

		Edge(int index, double[] origin, RailMesher.Quad[] quads,
			 double[] along, boolean[] chair) {
			this.index = index;
			this.origin = origin;
			this.quads = quads;
			this.along = along;
			this.chair = chair;
		}
	}

	/** A lightning bolt from {@code bottom} to {@code top}, struck at {@code tick}. */
	public record Arc(Vec3 top, Vec3 bottom, int seed, int tick) {}

	/**
	 * Supplies the gates render tests each quad against: a quad is drawn once its distance along
	 * the edge is at most the gate. Tap numbers count across all edges in layout order.
	 */
	public interface Reveal {
		/** How far along the edge its chairs are shown at the given time. */
		double chairs(int edge, double time);
		/** How far along the edge its rail is shown at the given time. */
		double rail(int edge, double time);
		/** The tick at which the given cable tap starts to appear. */
		int tapAt(int tap);
	}

	/** Reveals chairs and rail together, starting at {@code tick} and advancing {@code rate} per tick. */
	public static Reveal together(final int tick, final double rate, final IntToDoubleFunction climb) {
		// Both gates stay at zero until tick and then grow linearly; for example, tick 10 and rate
		// 0.5 give 1.5 blocks at time 13. climb maps each global tap number to the tick its cable
		// starts to grow, truncated to an int.
		return new Reveal() {
			public double chairs(int i, double time) { return Math.max(0, (time - tick) * rate); }
			public double rail(int i, double time)   { return Math.max(0, (time - tick) * rate); }
			public int tapAt(int i) { return (int) climb.applyAsDouble(i); }
		};
	}

	/** Everything shown from the start. */
	public static Reveal all() {
		// A start tick far in the past and a huge rate put both gates beyond any edge length at
		// any scene time. Every tap starts at that same far-past tick, so its quads are already
		// fully shown.
		return together(-1 << 29, 1e6, i -> -1 << 29);
	}

	private final List<Edge> edges = new ArrayList<>();
	private final Reveal reveal;

	/** Arcs struck and not yet faded. */
	private final List<Arc> arcs = new ArrayList<>();
	/**
	 * Scene tick of the latest step and of the one before it; render blends the two for reveals
	 * and ages arcs against tick alone.
	 */
	private int tick;
	private int tickOld;
	/** Ticks a cable tap takes to appear fully. */
	private static final int TAP_TICKS = 6;

	/**
	 * Set by show before the outline is shown. render draws nothing while it is null, and reads
	 * light from its world.
	 */
	private PonderScene scene;

	public RailPicture(PowerTrackStage.Stage stage, Reveal reveal) {
		this.reveal = reveal;
		RailLayout layout = stage.layout();
		List<RailMesher.Tap> taps = stage.meshTaps();
		// One Edge per shape, in layout order, so an edge's index equals its shape's position.
		for (int si = 0; si < layout.shapes().size(); si++) {
			RailLayout.Shape shape = layout.shapes().get(si);
			List<SectionGraph.Piece> pieces = layout.sections().pieces(shape.lo(), shape.hi());
			// Mesh without taps, then with each tap in turn: the quads appended after the
			// plain mesh are that tap's.
			double[] origin = shape.point(0);
			List<RailMesher.Quad> meshed = RailMesher.meshEdge(shape, pieces, List.of(), origin);
			RailMesher.Quad[] quads = meshed.toArray(new RailMesher.Quad[0]);
			double[] along = new double[quads.length];
			boolean[] chair = new boolean[quads.length];
			for (int q = 0; q < quads.length; q++) {
				along[q] = alongOf(shape, origin, quads[q]);
				// A quad is a chair when its UV equals the porcelain or iron UV; every other quad
				// is rail and follows the rail gate.
				chair[q] = quads[q].uv() == RailMesher.UV_PORCELAIN || quads[q].uv() == RailMesher.UV_IRON;
			}
			Edge edge = new Edge(si, origin, quads, along, chair);
			for (RailMesher.Tap tap : taps) {
				// Only taps whose lo and hi match this shape's ends belong to this edge. Their
				// order in meshTaps fixes their global numbers, so it must match what Reveal.tapAt
				// expects.
				if (tap.lo() != shape.lo() || tap.hi() != shape.hi()) continue;
				List<RailMesher.Quad> all = RailMesher.meshEdge(shape, pieces, List.of(tap), origin);
				// The quad count of the plain mesh is the prefix cut off here; toArray on the next
				// line copies the sub-list view out of the full list.
				List<RailMesher.Quad> cable = all.subList(meshed.size(), all.size());
				edge.tapQuads.add(cable.toArray(new RailMesher.Quad[0]));
				edge.tapAt.add(tap.at());
			}
			edges.add(edge);
		}
	}

	/** Distance along the edge of a quad's centre, found by projecting the centre onto
	 *  the edge's sampled chords and taking the closest. */
	static double alongOf(RailLayout.Shape shape, double[] origin, RailMesher.Quad quad) {
		float[] xyz = quad.xyz();
		// The centre is the mean of the four corners, each stored as three floats; only x and z
		// are used, so height never affects the result.
		double cx = origin[0] + (xyz[0] + xyz[3] + xyz[6] + xyz[9]) / 4.0;
		double cz = origin[2] + (xyz[2] + xyz[5] + xyz[8] + xyz[11]) / 4.0;
		double bestD = Double.MAX_VALUE, bestTotal = 0;
		int samples = shape.samples();
		for (int s = 0; s + 1 < samples; s++) {
			double a0 = shape.length() * s / (samples - 1);
			double a1 = shape.length() * (s + 1) / (samples - 1);
			double[] p0 = shape.point(a0);
			double[] p1 = shape.point(a1);
			double ex = p1[0] - p0[0], ez = p1[2] - p0[2];
			double elen2 = ex * ex + ez * ez;
			// A chord shorter than 1e-6 projects onto its start. t is clamped to the chord, so a
			// quad past either end maps to 0 or to the length.
			double t = elen2 < 1e-12 ? 0
				: Math.max(0, Math.min(1, ((cx - p0[0]) * ex + (cz - p0[2]) * ez) / elen2));
			double px = p0[0] + ex * t, pz = p0[2] + ez * t;
			double d = (cx - px) * (cx - px) + (cz - pz) * (cz - pz);
			if (d < bestD) {
				bestD = d;
				// For example, with length 4, 5 samples and the best hit on chord 2 at t 0.5, the
				// result is 4 * 2.5 / 4 = 2.5.
				bestTotal = shape.length() * (s + t) / (samples - 1);
			}
		}
		return bestTotal;
	}

	/**
	 * Total cable taps across all edges; render uses the same count when it numbers taps.
	 */
	public int taps() {
		int n = 0;
		for (Edge edge : edges) n += edge.tapQuads.size();
		return n;
	}

	/** Adds a lightning strike; it fades over four ticks from its own tick. */
	public void strike(Arc arc) {
		arcs.add(arc);
	}

	/** Sets the picture's clock; called on each step by {@link #show}. */
	void at(int now) {
		// Shifting before setting keeps the two values exactly one step apart, so render's blend
		// spans only the latest step.
		tickOld = tick;
		this.tick = now;
	}

	public void tick() {
	}

	public void render(PoseStack ms, SuperRenderTypeBuffer buffer, Vec3 cameraPos, float pt) {
		Minecraft minecraft = Minecraft.getInstance();
		if (scene == null) return;
		// For example, tickOld 20, tick 21 and pt 0.25 give 20.25.
		double now = tickOld + (tick - tickOld) * pt;
		TextureAtlasSprite rail = minecraft.getTextureAtlas(InventoryMenu.BLOCK_ATLAS)
			.apply(PowerRailRenderer.RAIL_TEXTURE);
		VertexConsumer builder = buffer.getBuffer(RenderType.cutoutMipped());
		// Per-frame cache of packed light, keyed by cell and shared across all edges and taps, so
		// each cell is read from the scene world only once.
		Map<Long, Integer> lights = new HashMap<>();
		BlockPos.MutableBlockPos scratch = new BlockPos.MutableBlockPos();
		// Global tap counter, advanced across edges in the same order the constructor added taps,
		// so it matches Reveal.tapAt numbering.
		int tapNo = 0;
		for (Edge edge : edges) {
			// Chairs and rail are revealed separately.
			double chairGate = reveal.chairs(edge.index, now);
			double railGate  = reveal.rail(edge.index, now);
			ms.pushPose();
			ms.translate(edge.origin[0], edge.origin[1], edge.origin[2]);
			PoseStack.Pose pose = ms.last();
			for (int q = 0; q < edge.quads.length; q++) {
				double gate = edge.chair[q] ? chairGate : railGate;
				// Each quad is tested on its own, so the order of quads in the mesh does not
				// affect which ones show.
				if (edge.along[q] > gate) continue;
				emit(builder, pose, edge.quads[q], rail, scene, lights, scratch);
			}
			// Each tap's quads appear gradually over TAP_TICKS from its reveal tick.
			for (int tp = 0; tp < edge.tapQuads.size(); tp++, tapNo++) {
				double age = now - reveal.tapAt(tapNo);
				if (age < 0) continue;
				RailMesher.Quad[] band = edge.tapQuads.get(tp);
				// For example, a band of 12 quads at age 2.5 shows ceil(12 * 2.5 / 6) = 5 quads,
				// the first five in mesh order. From age 6 on, all 12 are shown.
				int shown = (int) Math.min(band.length, Math.ceil(band.length * Math.min(1, age / TAP_TICKS)));
				for (int q = 0; q < shown; q++) emit(builder, pose, band[q], rail, scene, lights, scratch);
			}
			ms.popPose();
		}
		// Arcs flash for four ticks, fading, and are then dropped.
		if (!arcs.isEmpty()) {
			VertexConsumer bolt = buffer.getBuffer(RenderType.lightning());
			for (Arc arc : arcs) {
				// Age uses the raw tick plus pt, not the blended time. An arc struck for a later
				// tick has a negative age and waits.
				double age = (tick - arc.tick()) + pt;
				if (age < 0 || age >= 4) continue;
				float brightness = (float) Math.max(0, 1 - age / 4.0);
				ms.pushPose();
				ms.translate(arc.bottom().x, arc.bottom().y, arc.bottom().z);
				// The bolt is drawn in a pose translated to the bottom, with the top given as an
				// offset, and it receives the whole-tick age.
				ArcEffects.bolt(ms.last().pose(), bolt, arc.top().subtract(arc.bottom()),
					arc.seed(), tick - arc.tick(), brightness);
				ms.popPose();
			}
			// Arcs are removed only after drawing, and only once four whole ticks have passed
			// since they were struck.
			arcs.removeIf(a -> tick - a.tick() >= 4);
		}
	}

	/** Emits one quad, lit by the scene's light at its light cell (cached per frame). */
	private static void emit(VertexConsumer builder, PoseStack.Pose pose,
							  RailMesher.Quad quad, TextureAtlasSprite rail,
							  PonderScene scene, Map<Long, Integer> lights, BlockPos.MutableBlockPos scratch) {
		// The light cell comes from the quad itself and is packed into a long as the cache key;
		// the scratch position is reused for the world lookup.
		long cell = BlockPos.asLong(quad.lightX(), quad.lightY(), quad.lightZ());
		Integer cached = lights.get(cell);
		if (cached == null) {
			cached = LevelRenderer.getLightColor(
				scene.getWorld(), scratch.set(quad.lightX(), quad.lightY(), quad.lightZ()));
			lights.put(cell, cached);
		}
		PowerRailRenderer.emit(builder, pose, quad, rail, cached);
	}

	/** Shows a rail picture in the given outliner slot and keeps it until the instruction ends. */
	public static KitInstruction show(final Object slot, final PowerTrackStage.Stage stage,
									   final Reveal reveal, final RailPicture[] out, final int start, final int duration) {
		// begin builds the picture when the instruction starts and hands it out through out[0], so
		// code holding the array can reach it, for example to strike arcs. Each step moves the
		// clock and keeps the outline alive, except on the last step.
		return new KitInstruction(start, duration) {
			private RailPicture pic;
			@Override protected void begin(PonderScene scene) {
				pic = new RailPicture(stage, reveal);
				pic.scene = scene;
				// Both clocks start at start, so the first frame draws at that tick without any
				// blend.
				pic.tick = start;
				pic.tickOld = start;
				out[0] = pic;
				scene.getOutliner().showOutline(slot, pic).lineWidth(1 / 32f);
			}
			@Override protected void step(PonderScene scene, int now, boolean last) {
				// Nothing happens when a step arrives before begin has built the picture.
				if (pic == null) return;
				pic.at(now);
				if (!last) scene.getOutliner().keep(slot);
			}
		};
	}
}

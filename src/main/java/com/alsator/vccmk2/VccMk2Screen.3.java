/*
 * Renders the mixer page of the VccMk2 screen. It draws six view tabs, a blueprint schematic of
 * the bound engines and a nose-direction button. A side panel shows either the selected engine's
 * inspector or the role legend, with the axis list below it. drawMixer is the entry point and
 * calls the other drawing methods in layer order, so later layers paint over earlier ones. Three
 * fields carry state between frames: the view direction governs every projection, the selected row
 * picks inspector or legend, and the hovered axis turns on pulsing push previews. Propeller
 * offsets are turned from world blocks into a craft body frame (right, forward, up) using the nose
 * direction, and both the push arrows and the balance text are built from that frame.
 */
package com.alsator.vccmk2;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public class VccMk2Screen extends AbstractContainerScreen<VccMk2Menu> {

	// Mixer: viewing direction of the schematic, not a rotation.
	private enum MixView { TOP, BOTTOM, FRONT, REAR, LEFT, RIGHT }
	private MixView mixView = MixView.TOP;
	// Mixer: the row whose driven axes are being inspected (-1 = none).
	private int mixSelRow = -1;
	// Mixer: the hovered axis, drawn as push arrows on the craft.
	private int mixPreviewAxis = -1;

	/**
	 * The index order is the axis number used throughout: 0 throttle, 1 vertical, 2 yaw, 3 pitch,
	 * 4 roll. It matches the cases in mixAxisPushLocal and the special cases in mixBalanceText and
	 * mixBalanceWarn, so reordering it would mislabel them.
	 */
	private static final String[] AXES = { "Throttle", "Vertical", "Yaw", "Pitch", "Roll" };


	private void drawMixer(GuiGraphics g, int mx, int my) {
		VccMk2BlockEntity te = menu.blockEntity();
		int ox = stageX() + 22;
		g.drawString(font, "Mixer  ·  Roles & Mixing", ox, stageY() + 12, 0xFFE2E7ED, false);
		// A null block entity counts as zero engines, which also keeps drawMixNodes, which
		// dereferences te, from running.
		int count = te != null ? te.boundPropellerCount() : 0;
		g.drawString(font, count > 0
						? "Every engine gets a role. Auto-assign first, then tap any node to fine-tune."
						: "Bind propeller cards in the Bind station, then come back to assign roles.",
				ox, stageY() + 26, 0xFF8A95A0, false);

		// view selector: six view-direction tabs
		MixView[] views = MixView.values();
		// The labels must stay in the same order as MixView so that tab i shows and selects
		// views[i]; the loop bound of 6 assumes both have six entries.
		String[] labels = { "Top", "Bottom", "Front", "Rear", "Left", "Right" };
		for (int i = 0; i < 6; i++) {
			int[] vb = mixViewBtnRect(i);
			boolean on = views[i] == mixView;
			boolean hover = inRect(mx, my, vb[0], vb[1], vb[2], vb[3]);
			g.fill(vb[0], vb[1], vb[0] + vb[2], vb[1] + vb[3],
					on ? 0xFF24290F : (hover ? 0xFF161C25 : 0xFF11161D));
			g.renderOutline(vb[0], vb[1], vb[2], vb[3], on ? 0xFFF0CD78 : 0xFF8A6E3C);
			g.drawString(font, labels[i], vb[0] + (vb[2] - font.width(labels[i])) / 2, vb[1] + 5,
					on ? 0xFFF0CD78 : 0xFF8A95A0, false);
		}

		// schematic panel
		int[] sc = mixSchematicRect();
		g.fill(sc[0], sc[1], sc[0] + sc[2], sc[1] + sc[3], 0xFF080C11);
		g.renderOutline(sc[0], sc[1], sc[2], sc[3], 0xFF8A6E3C);
		drawMixGrid(g, sc, te);

		if (count == 0) {
			String a = "No engines bound yet.";
			String b = "Open Bind and link your propeller cards.";
			g.drawString(font, a, sc[0] + (sc[2] - font.width(a)) / 2, sc[1] + sc[3] / 2 - 12, 0xFF8A95A0, false);
			g.drawString(font, b, sc[0] + (sc[2] - font.width(b)) / 2, sc[1] + sc[3] / 2 + 2, 0xFF39414C, false);
		} else {
			drawMixCraftBody(g, sc, te);
			drawMixNodes(g, sc, te, mx, my);
		}
		// Drawn after the body and nodes so the nose button paints over them.
		drawMixNose(g, sc, te, mx, my);
		int[] side = mixSideRect();
		// A selection only counts while its slot still has a linked propeller card; otherwise it
		// is cleared here during drawing and the legend is shown instead.
		boolean inspecting = mixSelRow >= 0 && te != null && te.linkedPos(VccMk2BlockEntity.propSlot(mixSelRow), "FccPropellerCard") != null;
		if (inspecting) drawMixInspector(g, side, te, mx, my);
		else { mixSelRow = -1; drawMixLegend(g, side, te, mx, my); }
		drawMixAxes(g, side, mx, my);
	}

	/** A plain blueprint grid with the view's name in the lower corner. */
	private void drawMixGrid(GuiGraphics g, int[] sc, VccMk2BlockEntity te) {
		int x0 = sc[0], y0 = sc[1], w = sc[2], h = sc[3];
		int grid = 0xFF121821;
		for (int x = x0; x <= x0 + w; x += 24) g.fill(x, y0, x + 1, y0 + h, grid);
		for (int y = y0; y <= y0 + h; y += 24) g.fill(x0, y, x0 + w, y + 1, grid);
		String lab = switch (mixView) { case TOP -> "TOP VIEW"; case BOTTOM -> "BOTTOM VIEW"; case FRONT -> "FRONT VIEW"; case REAR -> "REAR VIEW"; case LEFT -> "LEFT VIEW"; case RIGHT -> "RIGHT VIEW"; };
		g.drawString(font, lab, x0 + 8, y0 + h - 14, 0xFF39414C, false);
	}

	/** Sketches the craft as a flat body outline from the node bounding box, with a
	 *  wedge on the nose side and the center-of-mass marker. */
	private void drawMixCraftBody(GuiGraphics g, int[] sc, VccMk2BlockEntity te) {
		int[][] p = mixNodePositions(sc);
		int minx = Integer.MAX_VALUE, miny = Integer.MAX_VALUE, maxx = Integer.MIN_VALUE, maxy = Integer.MIN_VALUE, count = 0;
		for (int[] q : p) {
			if (q == null) continue;
			count++;
			minx = Math.min(minx, q[0]); maxx = Math.max(maxx, q[0]);
			miny = Math.min(miny, q[1]); maxy = Math.max(maxy, q[1]);
		}
		// With no placed nodes the bounds stay at their MAX/MIN sentinels, so nothing is drawn.
		if (count == 0) return;
		int pad = 22;
		// The box is padded 22 px around the nodes and then clamped inside the panel. It stays 6
		// px from the sides, 26 px from the top so it clears the nose button (which ends 26 px
		// down), and 18 px from the bottom where the view label sits.
		int fx0 = Math.max(sc[0] + 6, minx - pad), fy0 = Math.max(sc[1] + 26, miny - pad);
		int fx1 = Math.min(sc[0] + sc[2] - 6, maxx + pad), fy1 = Math.min(sc[1] + sc[3] - 18, maxy + pad);
		int section = 0x1AF0CD78; // inside the hull
		int cx = (fx0 + fx1) / 2, cy = (fy0 + fy1) / 2;
		double[] localUp = mixProjectLocal(0, 1, 0); // the craft's nose in screen space
		// Screen y grows downward, so the projected y is negated. Only the signs are kept, which
		// picks one of four wedge sides, or none when forward projects to zero.
		int sx = (int) Math.signum(localUp[0]), sy = (int) Math.signum(-localUp[1]);
		int len = 22; // wedge depth
		// flat wedge on the nose side
		if (sy < 0) drawWedge(g, cx, fy0, (fx1 - fx0) / 2, len, 0, -1, section);
		else if (sy > 0) drawWedge(g, cx, fy1, (fx1 - fx0) / 2, len, 0, 1, section);
		else if (sx > 0) drawWedge(g, fx1, cy, (fy1 - fy0) / 2, len, 1, 0, section);
		else if (sx < 0) drawWedge(g, fx0, cy, (fy1 - fy0) / 2, len, -1, 0, section);
		// The wedge starts on the body's edge and extends outward, so it does not overlap the
		// translucent body fill.
		g.fill(fx0, fy0, fx1, fy1, section);
		g.renderOutline(fx0, fy0, fx1 - fx0, fy1 - fy0, 0xFF8A6E3C);
		// nose label or orientation hint at the tip
		if (sx == 0 && sy == 0) {
			// the nose points along the view axis
			String hint = mixView == MixView.FRONT ? "nose toward you" : "tail toward you";
			g.drawString(font, hint, cx - font.width(hint) / 2, fy0 - 12, 0xFFF0CD78, false);
		} else {
			// The label sits 6 px past the wedge tip. For a 100 px wide box with the nose to the
			// right, ax = cx + 50 + 22 + 6 = cx + 78.
			int ax = cx + sx * ((fx1 - fx0) / 2 + len + 6);
			int ay = cy + sy * ((fy1 - fy0) / 2 + len + 6);
			g.drawString(font, "NOSE", ax - font.width("NOSE") / 2, ay - 4, 0xFFF0CD78, false);
		}
		// center of mass, projected
		double[] c = mixScaleCenter(sc);
		// Elements 1 and 2 of mixScaleCenter's result are used as the marker's screen x and y.
		int ccx = (int) Math.round(c[1]), ccy = (int) Math.round(c[2]);
		g.fill(ccx - 5, ccy, ccx + 5, ccy + 1, 0xFFF0CD78);
		g.fill(ccx, ccy - 5, ccx + 1, ccy + 5, 0xFFF0CD78);
		g.drawString(font, "CoM", ccx + 7, ccy - 11, 0xFF8A6E3C, false);
	}

	/** Tapering flat wedge of half-width {@code spreadHalf} starting at (cx, cy), extending
	 *  {@code len} px along (dirX, dirY) where exactly one of them is ±1. */
	private void drawWedge(GuiGraphics g, int cx, int cy, int spreadHalf, int len, int dirX, int dirY, int color) {
		// Wedges that are too narrow or have zero length are skipped, so the loop below never
		// divides by a zero len.
		if (spreadHalf < 2 || len < 1) return;
		for (int step = 0; step < len; step++) {
			// The half-width tapers linearly toward zero. With spreadHalf 40 and len 22, step 0
			// gives 40, step 11 gives 20 and step 21 gives 1.
			int half = (int) (spreadHalf * (1.0 - (double) step / len));
			if (half < 1) continue;
			if (dirY != 0) {
				int y = cy + dirY * step;
				g.fill(cx - half, y, cx + half, y + 1, color);
			} else {
				int x = cx + dirX * step;
				g.fill(x, cy - half, x + 1, cy + half, color);
			}
		}
	}

	private int[] mixNoseBtnRect() {
		int[] sc = mixSchematicRect();
		// A 114 by 18 button inset 8 px from the panel's top and right edges (sc[2] - 122 + 114 =
		// sc[2] - 8).
		return new int[]{ sc[0] + sc[2] - 122, sc[1] + 8, 114, 18 };
	}

	private void drawMixNose(GuiGraphics g, int[] sc, VccMk2BlockEntity te, int mx, int my) {
		int[] r = mixNoseBtnRect();
		boolean hover = inRect(mx, my, r[0], r[1], r[2], r[3]);
		g.fill(r[0], r[1], r[0] + r[2], r[1] + r[3], hover ? 0xFF161C25 : 0xE60C1117);
		g.renderOutline(r[0], r[1], r[2], r[3], hover ? 0xFFF0CD78 : 0xFF8A6E3C);
		String dir = te != null ? noseName(te.noseDirection()) : "-";
		g.drawString(font, "Nose " + dir, r[0] + 8, r[1] + 5, 0xFFF0CD78, false);
		g.drawString(font, "↻", r[0] + r[2] - 13, r[1] + 5, hover ? 0xFFF0CD78 : 0xFF8A95A0, false);
	}

	private static String noseName(Direction d) {
		// Horizontal directions get a compass letter and their world axis; vertical ones fall back
		// to the direction's own name.
		return switch (d) { case NORTH -> "N (-Z)"; case SOUTH -> "S (+Z)"; case EAST -> "E (+X)"; case WEST -> "W (-X)"; default -> d.getName(); };
	}

	private void drawMixNodes(GuiGraphics g, int[] sc, VccMk2BlockEntity te, int mx, int my) {
		int[][] p = mixNodePositions(sc);
		long now = System.currentTimeMillis();
		// pulse swings between 0 and 1 with a period of about 1.13 s (2π × 180 ms).
		double pulse = 0.5 + 0.5 * Math.sin(now / 180.0); // drives the push pulse
		for (int i = 0; i < 8; i++) {
			if (p[i] == null) continue;
			int cx = p[i][0], cy = p[i][1];
			// te is non-null here because drawMixer calls this method only when the bound count is
			// above zero.
			int mask = te.rowRoleMask(i);
			int color = primaryColor(mask);
			// push preview: ring the engines the hovered axis drives and draw their push
			boolean hot = mixPreviewAxis >= 0 && axisRowResponds(te, i, mixPreviewAxis);
			if (hot) {
				int pad = (int) (5 * pulse);
				// The ring is drawn before the node square so the square covers its inside; pad
				// grows it by up to 5 px on each side.
				g.renderOutline(cx - 12 - pad, cy - 12 - pad, 24 + pad * 2, 24 + pad * 2, 0xFF78E6CD);
				drawMixPush(g, te, i, cx, cy);
			}
			g.fill(cx - 9, cy - 9, cx + 9, cy + 9, dim(color, 0.34));
			g.renderOutline(cx - 9, cy - 9, 18, 18, color);
			String num = Integer.toString(i + 1);
			g.drawString(font, num, cx - font.width(num) / 2 + 1, cy - 3, 0xFF0A0E13, false);
			// assigned-role pips
			if (mask == 0) {
				g.drawString(font, "-", cx + 11, cy - 3, 0xFF39414C, false);
			} else {
				// Pips stack downward from the node's top edge, 6 px apart, one for each assigned
				// role in ASSIGNABLE order.
				int py = cy - 9;
				for (VccMk2Role role : VccMk2Role.ASSIGNABLE) {
					if ((mask & role.bit()) == 0) continue;
					g.fill(cx + 11, py, cx + 17, py + 5, role.color());
					py += 6;
				}
			}
			// unwired warning
			if (mask != 0 && !te.hasOutput(i)) {
				g.drawString(font, "!", cx - 2, cy - 20, 0xFFE07070, false);
				g.renderOutline(cx - 10, cy - 10, 20, 20, 0xFFE07070);
			}
			// selection mark, or hover highlight
			if (i == mixSelRow) {
				g.renderOutline(cx - 11, cy - 11, 22, 22, 0xFFF0CD78);
				g.renderOutline(cx - 12, cy - 12, 24, 24, 0xFFF0CD78);
			} else if (inRect(mx, my, cx - 9, cy - 9, 18, 18)) {
				g.renderOutline(cx - 11, cy - 11, 22, 22, 0xFFE2E7ED);
			}
			tip(mx, my, cx - 9, cy - 9, 18, 18, "Engine " + (i + 1), roleSummary(mask), whyRow(mask));
		}
	}

	private static int primaryColor(int mask) {
		// The first role in PRIORITY order that the mask holds sets the node colour; an empty mask
		// gives grey.
		for (VccMk2Role role : VccMk2Role.PRIORITY) if ((mask & role.bit()) != 0) return role.color();
		return 0xFF4A525C;
	}

	/** One engine answers to an axis when any of its roles mixes it. */
	private static boolean axisRowResponds(VccMk2BlockEntity te, int slot, int axis) {
		for (VccMk2Role r : VccMk2Role.ASSIGNABLE) if (te.hasRole(slot, r) && axisResponds(axis, r)) return true;
		return false;
	}

	/** Push direction of one engine under one axis, in craft body coordinates
	 *  (x = right, y = forward, z = up); null when the engine does not respond. */
	private double[] mixAxisPushLocal(VccMk2BlockEntity te, int slot, int axis) {
		if (te == null || !axisRowResponds(te, slot, axis)) return null;
		BlockPos prop = te.linkedPos(VccMk2BlockEntity.propSlot(slot), "FccPropellerCard");
		if (prop == null) return null;
		BlockPos core = te.getBlockPos();
		Direction nose = te.noseDirection();
		// Offsets are whole-block differences from the core to the linked propeller.
		double wx = prop.getX() - core.getX(), wz = prop.getZ() - core.getZ(); // world offsets
		double wy = prop.getY() - core.getY();
		// world -> body: right = -stepZ * wx + stepX * wz, fwd = stepX * wx + stepZ * wz
		double px = wx * -nose.getStepZ() + wz * nose.getStepX();
		double pz = wx * nose.getStepX() + wz * nose.getStepZ();
		return switch (axis) {
			case 0 -> new double[]{0, 1, 0}; // forward
			case 1 -> new double[]{0, 0, 1}; // up
			// Yaw pushes along the turning tangent of the offset, (-forward, right), without
			// normalizing. An engine 3 forward pushes (-3, 0, 0), to the left, and one at the
			// center gives a zero vector.
			case 2 -> new double[]{-pz, px, 0};
			// Pitch pushes engines ahead of center up and those behind it down. Roll pushes
			// right-side engines down and left-side ones up. Engines on the dividing line get a
			// zero vector.
			case 3 -> new double[]{0, 0, Math.signum(pz)};
			case 4 -> new double[]{0, 0, -Math.signum(px)};
			default -> null;
		};
	}

	/** Body-space direction pointing from the schematic toward the viewer. */
	private double[] mixViewNormalLocal() {
		return switch (mixView) {
			case TOP -> new double[]{0, 0, 1};
			case BOTTOM -> new double[]{0, 0, -1};
			case FRONT -> new double[]{0, 1, 0};
			case REAR -> new double[]{0, -1, 0};
			case LEFT -> new double[]{-1, 0, 0};
			case RIGHT -> new double[]{1, 0, 0};
		};
	}

	/** Push arrow on one engine node: projected direction when it has a screen
	 *  component, a ring swelling toward or away from the eye when the push
	 *  runs along the view axis. */
	private void drawMixPush(GuiGraphics g, VccMk2BlockEntity te, int slot, int cx, int cy) {
		double[] local = mixAxisPushLocal(te, slot, mixPreviewAxis);
		if (local == null) return;
		double[] s = mixProjectLocal(local[0], local[1], local[2]);
		// The projected vector is normalized here, so an unnormalized yaw push still yields a unit
		// arrow. A length below 0.05 is treated as lying along the view axis.
		double len = Math.hypot(s[0], s[1]);
		double t = System.currentTimeMillis() / 1000.0;
		if (len > 0.05) {
			drawAxisArrow(g, cx, cy, s[0] / len, -s[1] / len, t); // flip y: up is -y on screen
		} else {
			double[] n = mixViewNormalLocal();
			// The dot product with the view normal sets the ring's direction. When it is also
			// under 0.05, as for a zero push, nothing is drawn.
			double depth = local[0] * n[0] + local[1] * n[1] + local[2] * n[2]; // + toward the viewer
			if (Math.abs(depth) > 0.05) drawMixOutOfPlane(g, cx, cy, depth > 0, t);
		}
	}

	/** Screen-plane arrow from the node edge along (dx, dy), with a dot
	 *  travelling from the shaft start toward the tip. */
	private void drawAxisArrow(GuiGraphics g, int cx, int cy, double dx, double dy, double t) {
		int gap = 11, len = 15;
		// The shaft runs from 11 px (just outside the node's 9 px half-size) to 26 px from the
		// center; for direction (1, 0) that is cx + 11 to cx + 26.
		int x0 = cx + (int) Math.round(dx * gap), y0 = cy + (int) Math.round(dy * gap);
		int x1 = cx + (int) Math.round(dx * (gap + len)), y1 = cy + (int) Math.round(dy * (gap + len));
		int col = 0xFF78E6CD;
		VccMk2CockpitArt.lineT(g, x0, y0, x1, y1, dim(col, 0.85));
		double a = Math.atan2(dy, dx);
		for (int s = -1; s <= 1; s += 2) {
			// The arrowhead wings point back from the tip, 0.5 rad either side of the reversed
			// direction, each 5 px long.
			double wing = a + Math.PI + s * 0.5;
			VccMk2CockpitArt.lineT(g, x1, y1,
					x1 + (int) Math.round(Math.cos(wing) * 5), y1 + (int) Math.round(Math.sin(wing) * 5), col);
		}
		// The travelling dot restarts every 0.625 s (1 / 1.6).
		double ph = (t * 1.6) % 1.0;
		int px = x0 + (int) Math.round(dx * ph * len), py = y0 + (int) Math.round(dy * ph * len);
		g.fill(px - 1, py - 1, px + 2, py + 2, 0xFFFFFFFF);
	}

	/** Push along the view axis: a fading ring swelling toward or shrinking away
	 *  from the eye. */
	private void drawMixOutOfPlane(GuiGraphics g, int cx, int cy, boolean towards, double t) {
		double ph = (t * 1.2) % 1.0;
		// Toward the viewer the radius grows from 4 to 13 px over each 0.83 s cycle; away from the
		// viewer it shrinks from 13 to 4. Alpha falls from 210 to 0 over the same cycle.
		int radius = towards ? 4 + (int) (ph * 9) : 13 - (int) (ph * 9);
		int alpha = (int) (210.0 * (1.0 - ph));
		VccMk2CockpitArt.ring(g, cx, cy, Math.max(2, radius), (alpha << 24) | 0x78E6CD, 18);
	}

	/** Mean body-frame position of the engines an axis drives. */
	private double[] mixRespondCentroid(VccMk2BlockEntity te, int axis) {
		// The result is [forward mean, right mean, count, extent]; the empty result has count 0
		// and extent 1.
		if (te == null) return new double[]{0, 0, 0, 1};
		Direction nose = te.noseDirection();
		BlockPos core = te.getBlockPos();
		// extent starts at 1, so the percentage division in mixBalanceText never divides by zero.
		double sx = 0, sz = 0, extent = 1;
		int n = 0;
		for (int i = 0; i < 8; i++) {
			if (!axisRowResponds(te, i, axis)) continue;
			BlockPos prop = te.linkedPos(VccMk2BlockEntity.propSlot(i), "FccPropellerCard");
			if (prop == null) continue;
			double wx = prop.getX() - core.getX(), wz = prop.getZ() - core.getZ();
			double px = wx * -nose.getStepZ() + wz * nose.getStepX();
			double pz = wx * nose.getStepX() + wz * nose.getStepZ();
			sx += px; sz += pz; n++;
			extent = Math.max(extent, Math.max(Math.abs(px), Math.abs(pz)));
		}
		// sx sums right offsets and sz sums forward ones, so they are swapped into [fwd, right]
		// order on return.
		return n == 0 ? new double[]{0, 0, 0, 1} : new double[]{sz / n, sx / n, n, extent}; // [fwd, right, count, extent]
	}

	/** What the driven engines imply for balance: lift and thrust report their
	 *  offset from center, other axes just the engine count. */
	private String mixBalanceText(VccMk2BlockEntity te, int axis) {
		double[] c = mixRespondCentroid(te, axis);
		if (c[2] == 0) return "No engines drive " + AXES[axis] + " yet.";
		// Offsets are expressed as a percentage of the farthest engine coordinate. Lift engines at
		// forward 3 and -1 give mean 1 and extent 3, so fwd = 33 and the text reads "Lift 33%
		// forward, nose may rise."
		int fwd = (int) Math.round(c[0] / c[3] * 100), right = (int) Math.round(c[1] / c[3] * 100);
		int n = (int) c[2];
		if (axis == 1) {
			// Under 8% on both axes counts as centered; mixBalanceWarn uses the same 8% threshold,
			// and the two must agree.
			if (Math.abs(fwd) < 8 && Math.abs(right) < 8) return "Lift balanced about center, steady hover.";
			// The larger of the two offsets decides which warning is reported.
			return Math.abs(fwd) >= Math.abs(right)
					? "Lift " + Math.abs(fwd) + "% " + (fwd > 0 ? "forward, nose may rise." : "rear, tail may rise.")
					: "Lift " + Math.abs(right) + "% " + (right > 0 ? "right, may bank right." : "left, may bank left.");
		}
		if (axis == 0) {
			if (Math.abs(right) < 8) return n + (n == 1 ? " engine pushes" : " engines push") + " forward, tracking true.";
			return "Thrust " + Math.abs(right) + "% " + (right > 0 ? "right, may veer right." : "left, may veer left.");
		}
		return n + (n == 1 ? " engine drives " : " engines drive ") + AXES[axis] + ".";
	}

	/** True when no engine drives the axis, or when the throttle or lift engines
	 *  sit off center. */
	private boolean mixBalanceWarn(VccMk2BlockEntity te, int axis) {
		double[] c = mixRespondCentroid(te, axis);
		if (c[2] == 0) return true;
		// Only throttle and vertical warn about offset; yaw, pitch and roll warn only when nothing
		// drives them.
		return (axis == 0 || axis == 1)
				&& (Math.abs((int) Math.round(c[0] / c[3] * 100)) >= 8 || Math.abs((int) Math.round(c[1] / c[3] * 100)) >= 8);
	}

	private void drawMixLegend(GuiGraphics g, int[] panel, VccMk2BlockEntity te, int mx, int my) {
		int px = panel[0], py = panel[1], sw = panel[2];
		// The panel's height stops 12 px above the axes block that drawMixer draws beneath it.
		panel(g, px, py, sw, mixAxesRect()[1] - py - 12);
		g.drawString(font, "ROLES", px + 12, py + 10, 0xFFF0CD78, false);
		// Role rows start 30 px below the panel top and are 18 px apart.
		int ry = py + 30;
		for (VccMk2Role role : VccMk2Role.ASSIGNABLE) {
			int n = te != null ? te.roleCount(role) : 0;
			g.fill(px + 12, ry, px + 24, ry + 12, dim(role.color(), 0.3));
			g.renderOutline(px + 12, ry, 12, 12, role.color());
			g.drawString(font, role.label(), px + 32, ry + 2, n > 0 ? 0xFFE2E7ED : 0xFF8A95A0, false);
			if (n > 0) g.drawString(font, "x" + n, px + sw - 30, ry + 2, role.color(), false);
			ry += 18;
		}
		int[] bt = mixAutoBtnRect();
		// The hint above the auto-assign button depends on whether the profile is a ground
		// vehicle.
		boolean ground = te != null && te.profile().isGround();
		g.drawString(font, ground
						? "Seeds Drive on the wheels and Steer on the front axle." : "Reads each engine's thrust direction to seed Lift / Thrust.",
				px + 12, bt[1] - 14, 0xFF8A95A0, false);
		button(g, bt[0], bt[1], bt[2], bt[3], "AUTO-ASSIGN ROLES", 0xFFF0CD78, mx, my);
		tip(mx, my, bt[0], bt[1], bt[2], bt[3], "Auto-assign Roles", "Reads geometry to seed Lift, Thrust, Drive and Steer.");
	}
}

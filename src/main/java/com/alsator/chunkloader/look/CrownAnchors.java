/*
 * Holds one frame of laid-out crown geometry in fixed arrays: per-pod data up to
 * CrownGeometry.MAX, two knobs per tier, two yoke ends, plus heart and cap values. clear resets
 * only counts, flags and scalars, and leaves old coordinates in the arrays. Readers must therefore
 * check pods, knob[] and yokeEnd[] before trusting a position.
 */
package com.alsator.chunkloader.look;

import java.util.Arrays;

/**
 * The crown's laid-out geometry for one frame: pod anchors, knob
 * anchors, yoke ends, the heart and the cap opening. Pure data,
 * rebuilt in place so one instance can be reused.
 */
public final class CrownAnchors {
	public int pods;

	/** Per pod: its slot, tier, ink and placement. */
	public final int[] tier = new int[CrownGeometry.MAX];
	public final int[] ink = new int[CrownGeometry.MAX];
	public final int[] k = new int[CrownGeometry.MAX];
	public final double[] x = new double[CrownGeometry.MAX];
	public final double[] y = new double[CrownGeometry.MAX];
	public final double[] z = new double[CrownGeometry.MAX];
	public final double[] size = new double[CrownGeometry.MAX];
	public final double[] glow = new double[CrownGeometry.MAX];
	public final double[] mount = new double[CrownGeometry.MAX];
	public final double[] az = new double[CrownGeometry.MAX];

	/** Per-arc radius and angle span. */
	public final double[] r = new double[CrownGeometry.MAX];
	public final double[] a0 = new double[CrownGeometry.MAX];
	public final double[] a1 = new double[CrownGeometry.MAX];

	/** Per knob (two per tier): present, position. */
	public final boolean[] knob = new boolean[10];
	public final double[] knobX = new double[10];
	public final double[] knobY = new double[10];
	public final double[] knobZ = new double[10];

	/** Yoke arm 0 / 1 tip. */
	public final boolean[] yokeEnd = new boolean[2];
	public final double[] yokeX = new double[2];
	public final double[] yokeY = new double[2];
	public final double[] yokeZ = new double[2];

	/** Axle roll. */
	public double yoke;

	/** The heart sphere position and size. */
	public double heartX;
	public double heartY;
	public double heartZ;
	public double heartSize;

	/** Cap opening: 0 closed .. 1 open. */
	public double capOpen;

	public void clear() {
		pods = 0;
		Arrays.fill(knob, false);
		yokeEnd[0] = false;
		yokeEnd[1] = false;
		yoke = 0;
		heartSize = 0;
		capOpen = 0;
	}

	void knob(int j, int kk, double px, double py, double pz) {
		// Expects j in 0..4 and kk of 0 or 1; tier 3 with kk 1 writes slot 7. The method is
		// package-private, so only code in the look package places knobs.
		int i = j * 2 + kk;
		knob[i] = true;
		knobX[i] = px;
		knobY[i] = py;
		knobZ[i] = pz;
	}
}

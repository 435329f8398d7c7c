/*
 * Holds one set of int colour values for drawing a dial gauge, covering its bezel, face, ticks,
 * labels, needle, pivot, the green, yellow and red zones, and the glass overlay.
 */
package com.alsator.renderer;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Client-only, so code that runs on a dedicated server must not refer to this type.
 */
@OnlyIn(Dist.CLIENT)
record GaugeColorSet(
        int bezelHighlight,
        int bezelMid,
        int bezelShadow,
        int bezelRivet,
        int dialFace,
        int tickMajor,
        int tickMinor,
        int numberLabel,
        int unitLabel,
        int needleBody,
        int needleBorder,
        int needleCounterWeight,
        int pivotCenter,
        int pivotHighlight,
        int zoneGreen,
        int zoneYellow,
        int zoneRed,
        int glassReflection,
        int glassEdgeTint) {
}

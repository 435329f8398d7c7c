/*
 * Holds every colour Flight's tabs paint with as one immutable record, grouped by instrument:
 * shell, inks, dials, telegraph, tapes, horizon, hull, gauges and readouts. Each tab reads its
 * colours from the skin it is handed, so passing another record recolours the tabs.
 */
package com.alsator.statsmk3.page;

import com.alsator.statsmk3.ui.Tokens;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/** Flight's paint: one record of colour tokens that every tab draws from. */
@OnlyIn(Dist.CLIENT)
public record AeroSkin(
	String name,
	/** shell */
	int ground, int card, int cardEdge, int title,
	/** inks */
	int ink, int ink2, int ink3,
	/** dials */
	int dialFace, int dialRim, int dialInk, int dialInk2,
	/** telegraph sectors and the pointer pair */
	int astern, int ahead, int orderNeedle, int answerNeedle,
	/** tapes and their window */
	int tapeFace, int tapeInk, int window, int windowInk,
	/** the artificial horizon */
	int skyTop, int skyLow, int earth, int earthEdge,
	/** the hull and its envelope */
	int hull, int hullEdge, int envelope, int envelopeSeam,
	/** gauges */
	int gas, int held, int limit,
	/** readouts */
	int engine, int destination) {

	/**
	 * DECK is the only skin defined here and the one AeroView uses by default. Several slots share
	 * a value, so title, ink3 and dialInk2 are one colour, ink, orderNeedle and windowInk are
	 * another, and answerNeedle and engine both use Tokens.ENGINE.
	 */
	public static final AeroSkin DECK = new AeroSkin("Flight deck",
		-16119026, -15263199, -14407374, -10524813,
		-1249550, -6774611, -10524813,
		-15658216, -13486012, -6774611, -10524813,
		Tokens.mix(-15658216, -3585990, 0.3f), Tokens.mix(-15658216, -10524813, 0.18f), -1249550, Tokens.ENGINE,
		-15658216, -6774611, -16119026, -1249550,
		Tokens.mix(-16119026, Tokens.SERIES[0], 0.2f), Tokens.mix(-16119026, Tokens.SERIES[0], 0.07f),
		Tokens.mix(-16119026, -10796760, 0.75f), -7574977,
		Tokens.mix(-15263199, -10524813, 0.85f), Tokens.mix(-15263199, -6774611, 0.55f),
		Tokens.mix(-15263199, -6774611, 0.4f), Tokens.mix(-15263199, -6774611, 0.28f),
		Tokens.GAS, -1854655, -3585990,
		Tokens.ENGINE, -12597048);
}

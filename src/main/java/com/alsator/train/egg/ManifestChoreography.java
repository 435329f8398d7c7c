/*
 * Holds an eight-frame pixel-art dance as fixed text grids and maps game time onto them. frameAt
 * splits game time into 5-tick frames inside a 40-tick loop. poseAt passes that frame to pose,
 * which returns a copy of one row array from POSES. The timing comes only from the tick number, so
 * every caller given the same tick gets the same frame. The loop is as long as ManifestEgg's bar,
 * so frame 0 always starts on a bar boundary.
 */
package com.alsator.train.egg;

/**
 * The Manifest dance, frame by frame. Each pose is a {@value #WIDTH}x{@value #HEIGHT}
 * grid of pixel codes from {@link #PALETTE}, one string per row, and the loop walks
 * through the {@link #MOVES} in order, driven purely by game time.
 */
public final class ManifestChoreography {
	private ManifestChoreography() {}

	/**
	 * Every row string in POSES is WIDTH characters long and every pose has HEIGHT rows. FRAMES
	 * must equal both MOVES.length and POSES.length, because pose wraps its index by FRAMES and
	 * then reads POSES directly.
	 */
	public static final int WIDTH = 12, HEIGHT = 18, FRAMES = 8;

	// One frame per half beat: the whole loop is one bar.
	public static final int FRAME_TICKS = ManifestEgg.HALF_BEAT_TICKS;
	/**
	 * 5 ticks per frame times 8 frames gives 40 ticks, the same as ManifestEgg.BAR_TICKS, so each
	 * loop starts on a tick where ManifestEgg.isMove is true.
	 */
	public static final int LOOP_TICKS = FRAME_TICKS * FRAMES;

	// Pixel codes used in POSES; '.' is an empty pixel.
	public static final String PALETTE = ".kehcdw";
	/**
	 * MOVES[i] names the pose stored at POSES[i].
	 */
	public static final String[] MOVES = { "wave in", "wave out", "step right", "step left",
			"point", "turn", "clap", "ta-da" };

	/**
	 * Colours are packed 0xRRGGBB integers, the same layout ManifestEgg.COLOURS uses.
	 */
	public static final int SKIN = 0xF0C29A;
	public static final int WHITE = 0xF6F2FF;
	public static final int EYE = 0x2A1820;
	public static final int[] HAIR = { 0x43291B, 0x7A4424, 0xE7C66E, 0xA8452A, 0x35253D, 0x5C3A28 };

	/**
	 * Folds the tick into the loop, then divides by the frame length. For tick 1037, 1037 mod 40
	 * is 37, and 37 / 5 gives frame 7 (ta-da). floorMod keeps negative ticks in range, so tick -3
	 * also becomes 37 and frame 7.
	 */
	public static int frameAt(long gameTick) {
		return Math.floorMod(gameTick, LOOP_TICKS) / FRAME_TICKS;
	}

	/** The pose at a world tick, one row per string; row 0 is the top of the figure. */
	public static String[] poseAt(long gameTick) {
		return pose(frameAt(gameTick));
	}

	/**
	 * Any int is accepted because floorMod wraps it: frame 8 gives pose 0 and frame -1 gives pose
	 * 7. The clone stops callers from editing the shared row array; the row strings themselves are
	 * immutable.
	 */
	public static String[] pose(int frame) {
		return POSES[Math.floorMod(frame, FRAMES)].clone();
	}

	/**
	 * Reports the real array length, which differs from FRAMES only if a pose is added or removed
	 * without changing the constant.
	 */
	static int poseCount() {
		return POSES.length;
	}

	// One per frame, in MOVES order.
	private static final String[][] POSES = {
			{ // wave in
					"............",
					"............",
					"....hhhh....",
					"..whhhhhh...",
					"..khhhkkh...",
					".k.hekkeh...",
					".k.hkkkkh...",
					"..khhkkhh...",
					"...kcccck...",
					"....cccc.k..",
					"....wwwwk...",
					"...cccccc...",
					"..ccdccdcc..",
					"..dddddddd..",
					"....k..k....",
					"....k..k....",
					"....w..w....",
					"...ww..ww..." },
			{ // wave out
					"............",
					"............",
					"....hhhh....",
					"w..hhhhhh...",
					"k..hhhkkh...",
					".k.hekkeh...",
					".k.hkkkkh...",
					"..khhkkhh...",
					"...kcccck...",
					"....cccc.k..",
					"....wwwwk...",
					"...cccccc...",
					"..ccdccdcc..",
					"..dddddddd..",
					"....k..k....",
					"....k..k....",
					"....w..w....",
					"...ww..ww..." },
			{ // step right
					"............",
					"............",
					".....hhhh...",
					"....hhhhhh..",
					"....hhhkkh..",
					"....hekkeh..",
					"....hkkkkh..",
					"....hhkkhh..",
					"....kcccckkw",
					"...k.cccc...",
					"..w..wwww...",
					"....cccccc..",
					"...ccdccdcc.",
					"...dddddddd.",
					".....k..k...",
					"....k...k...",
					"...w....w...",
					"..w.....ww.." },
			{ // step left - the mirror of it
					"............",
					"............",
					"...hhhh.....",
					"..hhhhhh....",
					"..hhhkkh....",
					"..hekkeh....",
					"..hkkkkh....",
					"..hhkkhh....",
					"wkkcccck....",
					"...cccc.k...",
					"...wwww..w..",
					"..cccccc....",
					".ccdccdcc...",
					".dddddddd...",
					"...k..k.....",
					"...k...k....",
					"...w....w...",
					"..ww.....w.." },
			{ // point - arm up and out
					"w...........",
					"k...........",
					".k..hhhh....",
					".k.hhhhhh...",
					"..khhhkkh...",
					"..khekkeh...",
					"..khkkkkh...",
					"...khkkhh...",
					"...kcccck...",
					"....cccc.k..",
					"....wwwwk...",
					"....cccccc..",
					"...ccdccdcc.",
					"...dddddddd.",
					".....k..k...",
					".....k..k...",
					".....w..w...",
					"....ww..ww.." },
			{ // turn - seen from behind
					"............",
					"............",
					"....hhhh....",
					"...hhhhhh...",
					"...hhhhhh...",
					"...hhhhhh...",
					"...hhhhhh...",
					"...hhhhhh...",
					"...khhhhk...",
					"...khhhhk...",
					"...kwwwwk...",
					"...cccccc...",
					"..ccdccdcc..",
					"..dddddddd..",
					"....k..k....",
					"....k..k....",
					"....w..w....",
					"...ww..ww..." },
			{ // clap - both hands up over the head
					".....ww.....",
					"....k..k....",
					"...khhhhk...",
					"..khhhhhhk..",
					"..khhhkkhk..",
					"..khekkehk..",
					"..khkkkkhk..",
					"..khhkkhhk..",
					"...kcccck...",
					"....cccc....",
					"....wwww....",
					"...cccccc...",
					"..ccdccdcc..",
					"..dddddddd..",
					"....k..k....",
					"....k..k....",
					"....w..w....",
					"...ww..ww..." },
			{ // ta-da - both arms out
					"w..........w",
					"k...hhhh...k",
					".k.hhhhhh.k.",
					".k.hhhkkh.k.",
					"..khekkehk..",
					"..khkkkkhk..",
					"..khhkkhhk..",
					"...kcccck...",
					"....cccc....",
					"....wwww....",
					"...cccccc...",
					"..ccdccdcc..",
					"..dddddddd..",
					"....k..k....",
					"....k..k....",
					"...w....w...",
					"............",
					"............" }
	};
}

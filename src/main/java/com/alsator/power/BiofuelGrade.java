/*
 * Burn-time bands in ticks, with helpers that express a grade as GREEN-sized bricks.
 */
package com.alsator.power;

public enum BiofuelGrade {

    GREEN(20),
    FIBRE(40),
    CROP(80),
    PLANK(100),
    PACKED(180),
    PRESSED(200),
    DENSE(360),
    LOG(600),
    BALE(720);

    public static final int PRESS_BATCH = 9;

    private final int burnTicks;

    BiofuelGrade(int burnTicks) {
        this.burnTicks = burnTicks;
    }

    public int burnTicks() {
        return this.burnTicks;
    }

    public int pressedBricks() {
        // The count of GREEN burn times in this grade: LOG at 600 gives 30.
        return this.burnTicks / GREEN.burnTicks;
    }

    public boolean compacts() {
        // True for GREEN, FIBRE, CROP and PLANK, which give fewer than 9 bricks; PACKED gives
        // exactly 9 and PRESSED is excluded.
        return this != PRESSED && this.pressedBricks() < PRESS_BATCH;
    }
}

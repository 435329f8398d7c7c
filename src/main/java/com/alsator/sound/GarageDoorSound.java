/*
 * Gives the garage door the ROLL_UP kit and derives its pitch and volume from aperture area. It
 * maps the area to a hardness and passes that to DoorSound's hardness curves.
 */
package com.alsator.sound;

import com.alsator.block.DoorOpening;

import net.minecraft.util.Mth;

/**
 * The Garage Door reuses the shared {@link DoorSound} recipe with the {@code ROLL_UP} kit;
 * its aperture area maps to a listed hardness that drives pitch and volume.
 */
public final class GarageDoorSound {

    private GarageDoorSound() {}

    public static DoorSound.Kit kit() {
        return DoorSound.kit(DoorOpening.ROLL_UP);
    }

    public static final int LIGHTEST_AREA = 4;
    public static final int HEAVIEST_AREA = 54;

    private static final float LIGHT_HARDNESS = 2.6f;
    private static final float HEAVY_HARDNESS = 4.4f;

    /** Aperture area → listed hardness, interpolated between the light and heavy ends. */
    public static float hardnessFor(int area) {
        // The float cast avoids integer division. Area 29 gives t = 25 / 50 = 0.5 and hardness
        // 3.5, which DoorSound turns into mass 0.4 and pitch 1.03. Areas outside 4–54 clamp to 2.6
        // or 4.4.
        float t = Mth.clamp((area - LIGHTEST_AREA) / (float) (HEAVIEST_AREA - LIGHTEST_AREA), 0f, 1f);
        return Mth.lerp(t, LIGHT_HARDNESS, HEAVY_HARDNESS);
    }

    public static float pitch(int area) {
        return DoorSound.pitchForHardness(hardnessFor(area));
    }

    public static float volume(int area) {
        return DoorSound.volumeForHardness(hardnessFor(area));
    }
}

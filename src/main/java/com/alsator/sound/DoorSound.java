/*
 * Turns a door's opening kind and material into sound choices. kit() picks a fixed Kit of clips
 * and timing points for each DoorOpening, and event() resolves a clip to its registered
 * SoundEvent. The hardness helpers map a material's listed hardness to pitch and volume through
 * one shared 0–1 mass value. The substance helpers add the material's own place sound as a second,
 * lower layer. Everything is static and holds no state.
 */
package com.alsator.sound;

import com.alsator.block.DoorMaterial;
import com.alsator.block.DoorOpening;
import com.alsator.registry.ModSounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

/**
 * The shared mechanical-door sound model. Each {@link DoorOpening kind}
 * maps to a {@link Kit}: a command-started clip, an optional layer with it,
 * an optional loop bed, an optional midway clip, ending with the arrival clip.
 */
public final class DoorSound {

    private DoorSound() {}

    /* ── Kits ──────────── */

    /**
     * One mechanism's sound story as phases: {@code depart} + {@code departLayer} start the
     * work, {@code loop} plays between {@code loopFrom} and {@code loopTo}, {@code midway}
     * plays at {@code midwayAt}, and the arrival clip lands at {@code arriveAt}.
     */
    public record Kit(
            DoorClip depart,
            @Nullable DoorClip departLayer,
            @Nullable DoorClip loop,
            float loopFrom, float loopTo,
            @Nullable DoorClip midway, float midwayAt,
            float arriveAt, @Nullable DoorClip arriveShut) {

        /** The tail clip this arrival plays. */
        public DoorClip arrival(boolean seated) {
            // A seated arrival always plays SEAT. An unseated one plays arriveShut when the kit
            // has one and falls back to SEAT otherwise, so among the kits below only ROLL_UP
            // (FLOOR_BAR) differs between the two cases.
            return seated ? DoorClip.SEAT : (arriveShut != null ? arriveShut : DoorClip.SEAT);
        }

        /** Every clip the kit uses, including the shared seat clip. */
        public List<DoorClip> clips() {
            // Collects clips in phase order and skips null optional slots. SEAT always comes last,
            // even when arriveShut is set. The list is not deduplicated, so a clip that fills two
            // slots appears twice.
            List<DoorClip> all = new ArrayList<>();
            all.add(depart);
            if (departLayer != null) all.add(departLayer);
            if (loop != null) all.add(loop);
            if (midway != null) all.add(midway);
            if (arriveShut != null) all.add(arriveShut);
            all.add(DoorClip.SEAT);
            return all;
        }

        public @Nullable DoorClip departLayer() { return departLayer; }
        public @Nullable DoorClip loop() { return loop; }
        public @Nullable DoorClip midway() { return midway; }
        public @Nullable DoorClip arriveShut() { return arriveShut; }
    }

    /**
     * Maps each opening kind to its kit. Kinds without a loop layer lean on the
     * depart→arrive pair alone.
     */
    public static Kit kit(DoorOpening opening) {
        // The switch has no default, so a new DoorOpening constant fails to compile until it gets
        // a kit here. Kits without a loop or midway clip pass 0f for those timings. In every kit
        // with a loop, loopTo stays below arriveAt.
        return switch (opening) {
            // door swings open on its leaf; pin clicks into the frame
            case SWING -> new Kit(DoorClip.LATCH, DoorClip.HINGE_SWEEP, null, 0f, 0f,
                    null, 0f, 0.92f, null);
            // gate on rollers, servo whine riding under its travel
            case SLIDE -> new Kit(DoorClip.LATCH, null, DoorClip.SERVO_LOOP, 0.05f, 0.90f,
                    null, 0f, 0.95f, null);
            case STACK_SLIDE -> new Kit(DoorClip.LATCH, null, DoorClip.SERVO_LOOP, 0.05f, 0.92f,
                    null, 0f, 0.96f, null);
            // seal hiss breaking, servo pull
            case PLUG_RETRACT -> new Kit(DoorClip.SEAL_HISS, null, DoorClip.SERVO_LOOP, 0.10f, 0.90f,
                    null, 0f, 0.95f, null);
            // folding kinds: servo bed with one knuckle pop midway
            case FOLD_PARK, CONCERTINA, WINGS -> new Kit(DoorClip.LATCH, null, DoorClip.SERVO_LOOP,
                    0.05f, 0.90f, DoorClip.KNUCKLE, 0.50f, 0.95f, null);
            case FOLD_RETRACT -> new Kit(DoorClip.LATCH, null, DoorClip.SERVO_LOOP,
                    0.05f, 0.92f, DoorClip.KNUCKLE, 0.45f, 0.96f, null);
            // segment curtain: latch unlocks, drum runs the whole travel, bar locks at the floor
            case ROLL_UP -> new Kit(DoorClip.LATCH, null, DoorClip.DRUM_LOOP,
                    0.03f, 0.95f, null, 0f, 0.97f, DoorClip.FLOOR_BAR);
        };
    }

    public static SoundEvent event(DoorClip clip) {
        return ModSounds.doorClip(clip);
    }

    /* ── Material interpretation: listed hardness drives pitch/volume ─────── */

    private static final float LIGHTEST = 2.5f;
    private static final float HEAVIEST = 5.0f;
    private static final float PITCH_LIGHT = 1.15f;
    private static final float PITCH_HEAVY = 0.85f;
    private static final float GAIN_LIGHT = 0.30f;
    private static final float GAIN_HEAVY = 0.46f;

    /**
     * Normalises hardness onto 0–1 across LIGHTEST..HEAVIEST and clamps values outside it. For
     * example, 3.75 gives (3.75 − 2.5) / 2.5 = 0.5, while 1.0 clamps to 0 and 6.0 clamps to 1.
     */
    private static float mass(float hardness) {
        return Mth.clamp((hardness - LIGHTEST) / (HEAVIEST - LIGHTEST), 0f, 1f);
    }

    public static float pitchForHardness(float hardness) {
        // Heavier material plays lower: mass 0.5 gives 1.15 + 0.5 × (0.85 − 1.15) = 1.0.
        return Mth.lerp(mass(hardness), PITCH_LIGHT, PITCH_HEAVY);
    }

    public static float volumeForHardness(float hardness) {
        // Heavier material plays louder: mass 0.5 gives 0.30 + 0.5 × 0.16 = 0.38, and the result
        // always stays within 0.30–0.46.
        return Mth.lerp(mass(hardness), GAIN_LIGHT, GAIN_HEAVY);
    }

    public static float pitch(DoorMaterial material) {
        return pitchForHardness(material.hardness());
    }

    public static float volume(DoorMaterial material) {
        return volumeForHardness(material.hardness());
    }

    /* ── Substance layer: the material's place sound ─── */

    public static final float SUBSTANCE_GAIN = 0.22f;
    public static final float SUBSTANCE_PITCH = 0.80f;

    public static SoundEvent substance(DoorMaterial material) {
        // Takes the place sound of the material's block sound type, so this layer follows whatever
        // sound type the material reports.
        return material.soundType().getPlaceSound();
    }

    public static float substancePitch(DoorMaterial material) {
        // Lowers the hardness pitch by a further 20%, so the heaviest material gives 0.85 × 0.80 =
        // 0.68.
        return pitch(material) * SUBSTANCE_PITCH;
    }
}

// Stands in for Minecraft's net.minecraft.world.level.block.SoundType.
package net.minecraft.world.level.block;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

public class SoundType {
    public static final SoundType EMPTY = of("intentionally_empty");
    public static final SoundType WOOD = of("wood");
    public static final SoundType GRAVEL = of("gravel");
    public static final SoundType GRASS = of("grass");
    public static final SoundType STONE = of("stone");
    public static final SoundType METAL = new SoundType(1.0F, 1.5F, "metal");
    public static final SoundType GLASS = of("glass");
    public static final SoundType WOOL = of("wool");
    public static final SoundType SAND = of("sand");
    public static final SoundType CROP = of("crop");
    public static final SoundType LANTERN = of("lantern");
    public static final SoundType SWEET_BERRY_BUSH = of("sweet_berry_bush");
    public static final SoundType NETHERITE_BLOCK = of("netherite_block");
    public static final SoundType COPPER = of("copper");
    public static final SoundType DECORATED_POT = of("decorated_pot");
    public static final SoundType AMETHYST = of("amethyst");
    public static final SoundType CHAIN = of("chain");
    public static final SoundType SCAFFOLDING = of("scaffolding");

    public final float volume;
    public final float pitch;
    private final SoundEvent breakSound;
    private final SoundEvent stepSound;
    private final SoundEvent placeSound;
    private final SoundEvent hitSound;
    private final SoundEvent fallSound;

    public SoundType(float volume, float pitch, SoundEvent breakSound, SoundEvent stepSound, SoundEvent placeSound, SoundEvent hitSound, SoundEvent fallSound) {
        this.volume = volume;
        this.pitch = pitch;
        this.breakSound = breakSound;
        this.stepSound = stepSound;
        this.placeSound = placeSound;
        this.hitSound = hitSound;
        this.fallSound = fallSound;
    }

    private SoundType(float volume, float pitch, String name) {
        this(volume, pitch, event(name, "break"), event(name, "step"), event(name, "place"), event(name, "hit"), event(name, "fall"));
    }

    private static SoundType of(String name) {
        return new SoundType(1.0F, 1.0F, name);
    }

    private static SoundEvent event(String name, String kind) {
        return SoundEvent.createVariableRangeEvent(ResourceLocation.withDefaultNamespace("block." + name + "." + kind));
    }

    public float getVolume() {
        return volume;
    }

    public float getPitch() {
        return pitch;
    }

    public SoundEvent getPlaceSound() {
        return placeSound;
    }

    public SoundEvent getHitSound() {
        return hitSound;
    }
}

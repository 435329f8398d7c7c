/*
 * Describes each powered-door material: its map colour, sound, hardness, blast resistance and the
 * opening modes its door may use. Metal, stone and glass designs list their own openings and
 * strength. The six wooden designs pass only a colour and share wood sound, 3/5 strength and one
 * common opening set. The set for a material is fixed when the enum is built and cannot be
 * changed. byName and all() read a cached copy of the constant array.
 */
package com.alsator.block;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;

import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;

/**
 * The physical identity of one powered-door design: map colour, sound, strength and the
 * opening modes it supports.
 */
public enum DoorMaterial {

    /**
     * Non-wooden constants use the full constructor. The order in which their openings are listed
     * does not matter, because the constructor collects them into an EnumSet.
     */
    IRON(MapColor.METAL, SoundType.METAL, 3f, 5f,
        DoorOpening.SWING, DoorOpening.SLIDE, DoorOpening.STACK_SLIDE, DoorOpening.PLUG_RETRACT),
    REINFORCED(MapColor.COLOR_GRAY, SoundType.METAL, 5f, 12f,
        DoorOpening.SLIDE, DoorOpening.STACK_SLIDE, DoorOpening.PLUG_RETRACT),
    QUARTZ(MapColor.QUARTZ, SoundType.METAL, 3f, 5f,
        DoorOpening.SWING, DoorOpening.SLIDE, DoorOpening.FOLD_RETRACT, DoorOpening.STACK_SLIDE),

    /**
     * Wooden constants go through the one-argument constructor, so they all hold the same
     * Wood.OPENINGS instance.
     */
    OAK(MapColor.WOOD), SPRUCE(MapColor.PODZOL), BIRCH(MapColor.SAND), JUNGLE(MapColor.DIRT),
    ACACIA(MapColor.COLOR_ORANGE), DARK_OAK(MapColor.COLOR_BROWN),

    ANDESITE(MapColor.STONE, SoundType.STONE, 2.5f, 6f, DoorOpening.SWING, DoorOpening.SLIDE),
    BRASS(MapColor.GOLD, SoundType.METAL, 3f, 6f,
        DoorOpening.SWING, DoorOpening.SLIDE, DoorOpening.STACK_SLIDE,
        DoorOpening.FOLD_RETRACT, DoorOpening.PLUG_RETRACT),
    COPPER(MapColor.COLOR_ORANGE, SoundType.COPPER, 3f, 6f,
        DoorOpening.SLIDE, DoorOpening.PLUG_RETRACT),
    ZINC(MapColor.COLOR_LIGHT_GRAY, SoundType.METAL, 3f, 6f,
        DoorOpening.SWING, DoorOpening.SLIDE, DoorOpening.FOLD_RETRACT),

    INDUSTRIAL_IRON(MapColor.COLOR_GRAY, SoundType.METAL, 4f, 9f,
        DoorOpening.SWING, DoorOpening.SLIDE, DoorOpening.ROLL_UP),
    ONYX(MapColor.COLOR_BLACK, SoundType.METAL, 3.5f, 7f,
        DoorOpening.SLIDE, DoorOpening.STACK_SLIDE, DoorOpening.FOLD_RETRACT),
    SALON(MapColor.COLOR_BROWN, SoundType.METAL, 3f, 6f,
        DoorOpening.SWING, DoorOpening.SLIDE, DoorOpening.PLUG_RETRACT),
    CRYSTAL(MapColor.COLOR_LIGHT_BLUE, SoundType.GLASS, 2.5f, 5f,
        DoorOpening.SLIDE, DoorOpening.STACK_SLIDE, DoorOpening.PLUG_RETRACT),
    ATRIUM(MapColor.COLOR_BROWN, SoundType.METAL, 4f, 10f,
        DoorOpening.SWING, DoorOpening.SLIDE, DoorOpening.FOLD_PARK, DoorOpening.CONCERTINA);

    /** The opening set shared by every wooden material. */
    private static final class Wood {
        /**
         * The set sits in a nested holder because enum constants are initialised before the enum's
         * own static fields. A static field on DoorMaterial would still be null when OAK's
         * constructor reads it, but the holder class is initialised on first use.
         */
        static final Set<DoorOpening> OPENINGS = Collections.unmodifiableSet(EnumSet.of(
            DoorOpening.SWING, DoorOpening.SLIDE, DoorOpening.FOLD_PARK,
            DoorOpening.FOLD_RETRACT, DoorOpening.CONCERTINA));
    }

    /**
     * Locale.ROOT keeps the lower-casing independent of the JVM's default locale.
     */
    private final String key = name().toLowerCase(Locale.ROOT);
    private final MapColor mapColor;
    private final SoundType sound;
    private final float hardness;
    private final float resistance;
    private final Set<DoorOpening> openings;

    DoorMaterial(MapColor mapColor, SoundType sound, float hardness, float resistance,
                 DoorOpening... openings) {
        this.mapColor = mapColor;
        this.sound = sound;
        this.hardness = hardness;
        this.resistance = resistance;
        // An EnumSet drops duplicate openings and iterates in DoorOpening declaration order. An
        // empty varargs list gives an empty set.
        EnumSet<DoorOpening> set = EnumSet.noneOf(DoorOpening.class);
        set.addAll(Arrays.asList(openings));
        this.openings = Collections.unmodifiableSet(set);
    }

    /** Wooden material: wood sound, 3/5 strength and the shared wooden opening set. */
    DoorMaterial(MapColor mapColor) {
        this.mapColor = mapColor;
        this.sound = SoundType.WOOD;
        this.hardness = 3f;
        this.resistance = 5f;
        this.openings = Wood.OPENINGS;
    }

    /** Lower-case key used in block ids (e.g. {@code "industrial_iron"}). */
    public String key() {
        return key;
    }

    /** Block id for this material's door. */
    public String blockId() {
        // For example, BRASS gives "brass_powered_door".
        return key + "_powered_door";
    }

    /**
     * True exactly for the wooden constants, since no other constant passes SoundType.WOOD.
     */
    public boolean isWood() {
        return sound == SoundType.WOOD;
    }

    /** The opening modes this material supports. */
    public Set<DoorOpening> openings() {
        return openings;
    }

    public float hardness() {
        return hardness;
    }

    public SoundType soundType() {
        return sound;
    }

    /** The first supported opening in enum order, or Swing if none is supported. */
    public DoorOpening defaultOpening() {
        // The method scans in DoorOpening order, not the order the constant listed its openings.
        // REINFORCED lacks SWING, so it gets SLIDE. SWING is returned for an empty set only, and
        // no constant here has one.
        for (DoorOpening opening : DoorOpening.values())
            if (openings.contains(opening)) return opening;
        return DoorOpening.SWING;
    }

    /** Apply this material to block Properties (colour, sound, strength, no occlusion). */
    public BlockBehaviour.Properties apply(BlockBehaviour.Properties properties) {
        // noOcclusion stops neighbouring block faces from being culled behind this block.
        return properties
            .mapColor(mapColor)
            .sound(sound)
            .strength(hardness, resistance)
            .noOcclusion();
    }

    /** Resolve a material by key or enum name, falling back to iron — never to null. */
    public static DoorMaterial byName(String name) {
        // Both "industrial_iron" and "INDUSTRIAL_IRON" match INDUSTRIAL_IRON. Any other spelling,
        // or null, falls through to IRON.
        for (DoorMaterial material : ORDER) {
            if (material.key.equals(name) || material.name().equals(name))
                return material;
        }
        return IRON;
    }

    /**
     * values() returns a fresh clone on every call. This single copy is used by byName, and all()
     * hands out this same array.
     */
    private static final DoorMaterial[] ORDER = values();

    public static DoorMaterial[] all() {
        return ORDER;
    }
}

/*
 * Bundles the per-tier tuning for the two shutter tiers. This covers block id, base and per-block
 * travel ticks, hardness and resistance, a departure DoorClip with its gain and pitch, and map
 * colour. apply layers these onto block properties supplied by the caller. travelTicksFor scales
 * travel time with gap size, and lookups by ordinal or name fall back to WINDOW on unknown input.
 */
package com.alsator.block;

import com.alsator.sound.DoorClip;

import java.util.Locale;

import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;

public enum ShutterTier {

    WINDOW("window_shutter", 12, 6, 2f, 6f, DoorClip.LATCH, 0.9f, 1.15f, MapColor.TERRACOTTA_WHITE),

    BLAST("blast_shutter", 20, 10, 4f, 1200f, DoorClip.SEAL_HISS, 1.0f, 0.85f, MapColor.COLOR_GRAY);

    /**
     * Cached once so all() and the lookups avoid cloning values() on every call; all() hands out
     * this shared array, so callers must not modify it.
     */
    private static final ShutterTier[] ORDER = values();

    private final String blockId;
    private final int travelTicks;
    private final int perBlockTicks;
    private final float hardness;
    private final float resistance;
    private final DoorClip depart;
    private final float gain;
    private final float pitch;
    private final MapColor mapColor;

    ShutterTier(String blockId, int travelTicks, int perBlockTicks, float hardness, float resistance, DoorClip depart,
        float gain, float pitch, MapColor mapColor) {
        this.blockId = blockId;
        this.travelTicks = travelTicks;
        this.perBlockTicks = perBlockTicks;
        this.hardness = hardness;
        this.resistance = resistance;
        this.depart = depart;
        this.gain = gain;
        this.pitch = pitch;
        this.mapColor = mapColor;
    }

    public String blockId() {
        return blockId;
    }

    public String key() {
        return name().toLowerCase(Locale.ROOT);
    }

    public int travelTicks() {
        return travelTicks;
    }

    public int perBlockTicks() {
        return perBlockTicks;
    }

    public int travelTicksFor(int gap) {
        // The gap is clamped to 2..8, so time grows linearly in that range: BLAST with gap 5 gives
        // 20 + 10 * (5 - 2) = 50 ticks, gap 1 gives 20, and gap 12 caps at 20 + 60 = 80.
        int clamped = Math.max(2, Math.min(8, gap));
        return travelTicks + perBlockTicks * (clamped - 2);
    }

    public DoorClip depart() {
        return depart;
    }

    public float gain() {
        return gain;
    }

    public float pitch() {
        return pitch;
    }

    public BlockBehaviour.Properties apply(BlockBehaviour.Properties base) {
        // BLAST sounds like netherite and every other tier like copper; noOcclusion lets
        // neighbouring faces render, and drops need the correct tool.
        return base.mapColor(mapColor)
            .strength(hardness, resistance)
            .sound(this == BLAST ? SoundType.NETHERITE_BLOCK : SoundType.COPPER)
            .noOcclusion()
            .requiresCorrectToolForDrops();
    }

    public float integrity() {
        return -1f;
    }

    public static ShutterTier[] all() {
        return ORDER;
    }

    public static ShutterTier byOrdinal(int ordinal) {
        // Any out-of-range ordinal, negatives included, returns WINDOW instead of throwing.
        return ordinal >= 0 && ordinal < ORDER.length ? ORDER[ordinal] : WINDOW;
    }

    public static ShutterTier byName(String name) {
        for (ShutterTier tier : ORDER) {
            // Matches either the constant name in any case or the exact block id, so "blast" and
            // "blast_shutter" both give BLAST; a null name matches neither and falls through to
            // WINDOW.
            if (tier.name().equalsIgnoreCase(name) || tier.blockId.equals(name))
                return tier;
        }
        return WINDOW;
    }
}

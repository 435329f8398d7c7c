/*
 * Decides whether an item counts as biofuel and how long it burns. Acceptance goes by item tags
 * and composter values; grading checks per-grade band tags from longest burn down. burnTicksOf
 * passes the grade, composter chance and furnace burn time to BiofuelValue.burnTicks, which picks
 * the first usable source.
 */
package com.alsator.power;

import java.util.Locale;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.ComposterBlock;

public final class BiofuelFuel {

    public static final TagKey<Item> BIOFUEL = TagKey.create(Registries.ITEM,
            ResourceLocation.fromNamespaceAndPath("create_stats", "biofuel"));

    public static final TagKey<Item> RAW_BIOFUEL = TagKey.create(Registries.ITEM,
            ResourceLocation.fromNamespaceAndPath("create_stats", "raw_biofuel"));

    public static final TagKey<Item> NOT_BIOFUEL = TagKey.create(Registries.ITEM,
            ResourceLocation.fromNamespaceAndPath("create_stats", "not_biofuel"));

    /**
     * Listed by falling burn ticks, so an item tagged in several bands gets the longest-burning
     * one.
     */
    private static final BiofuelGrade[] BANDS_HIGHEST_FIRST = {
            BiofuelGrade.BALE,
            BiofuelGrade.LOG,
            BiofuelGrade.DENSE,
            BiofuelGrade.PRESSED,
            BiofuelGrade.PACKED,
            BiofuelGrade.PLANK,
            BiofuelGrade.CROP,
            BiofuelGrade.FIBRE,
            BiofuelGrade.GREEN
    };

    private BiofuelFuel() {
    }

    public static TagKey<Item> bandTag(BiofuelGrade grade) {
        // The tag path is "biofuel/" plus the lower-case grade name, for example
        // create_stats:biofuel/bale for BALE; a new key is built on every call.
        return TagKey.create(Registries.ITEM,
                ResourceLocation.fromNamespaceAndPath("create_stats", "biofuel/" + grade.name().toLowerCase(Locale.ROOT)));
    }

    public static BiofuelGrade gradeOf(ItemStack stack) {
        if (stack.isEmpty()) {
            return null;
        }
        for (BiofuelGrade band : BANDS_HIGHEST_FIRST) {
            if (stack.is(bandTag(band))) {
                return band;
            }
        }
        return null;
    }

    public static boolean accepts(ItemStack stack) {
        // The NOT_BIOFUEL tag overrides both the BIOFUEL tag and a composter value.
        if (stack.isEmpty() || stack.is(NOT_BIOFUEL)) {
            return false;
        }
        return stack.is(BIOFUEL) || ComposterBlock.getValue(stack) > 0.0F;
    }

    public static int burnTicksOf(ItemStack stack) {
        // Does not check accepts: an item with no grade, composter value or furnace time still
        // gets the fallback burn time.
        return stack.isEmpty() ? 0 : BiofuelValue.burnTicks(gradeOf(stack), ComposterBlock.getValue(stack), stack.getBurnTime(null));
    }
}

/*
 * Registers three custom recipe kinds: arc smelting, slicing and baking. Each kind is a recipe
 * type paired with a serializer registered under the same path, using two deferred registers in
 * the create_stats namespace. The recipe JSON type field names the serializer that reads the file,
 * while recipe lookups go through the type holders. register attaches both registers to the mod
 * bus together.
 */
package com.alsator.registry;

import com.alsator.recipe.ArcRecipe;
import com.alsator.recipe.BakingRecipe;
import com.alsator.recipe.SlicingRecipe;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class ModRecipes {

    private static final DeferredRegister<RecipeType<?>> TYPES =
        DeferredRegister.create(Registries.RECIPE_TYPE, "create_stats");

    private static final DeferredRegister<RecipeSerializer<?>> SERIALIZERS =
        DeferredRegister.create(Registries.RECIPE_SERIALIZER, "create_stats");

    /**
     * This register overload passes the full id to the factory. The anonymous type's toString
     * therefore returns, for example, create_stats:arc_smelting instead of a default object
     * string.
     */
    public static final DeferredHolder<RecipeType<?>, RecipeType<ArcRecipe>> ARC_TYPE =
    TYPES.register("arc_smelting",
            name -> new RecipeType<ArcRecipe>() {
                @Override
                public String toString() {
                    return name.toString();
                }
            });

    /**
     * The serializer path equals the type path, so a recipe file whose type is
     * create_stats:arc_smelting is read by this serializer.
     */
    public static final DeferredHolder<RecipeSerializer<?>, ArcRecipe.Serializer> ARC_SERIALIZER =
            SERIALIZERS.register("arc_smelting", ArcRecipe.Serializer::new);

    public static final DeferredHolder<RecipeType<?>, RecipeType<SlicingRecipe>> SLICING_TYPE =
    TYPES.register("slicing",
            name -> new RecipeType<SlicingRecipe>() {
                @Override
                public String toString() {
                    return name.toString();
                }
            });

    public static final DeferredHolder<RecipeSerializer<?>, SlicingRecipe.Serializer> SLICING_SERIALIZER =
            SERIALIZERS.register("slicing", SlicingRecipe.Serializer::new);

    public static final DeferredHolder<RecipeType<?>, RecipeType<BakingRecipe>> BAKING_TYPE =
    TYPES.register("baking",
            name -> new RecipeType<BakingRecipe>() {
                @Override
                public String toString() {
                    return name.toString();
                }
            });

    public static final DeferredHolder<RecipeSerializer<?>, BakingRecipe.Serializer> BAKING_SERIALIZER =
            SERIALIZERS.register("baking", BakingRecipe.Serializer::new);

    /**
     * Both registers must be attached. Attaching only TYPES would leave recipe files naming these
     * ids with no serializer to decode them.
     */
    public static void register(IEventBus modEventBus) {
        TYPES.register(modEventBus);
        SERIALIZERS.register(modEventBus);
    }

    private ModRecipes() {}
}

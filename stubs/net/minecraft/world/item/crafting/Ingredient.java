// Stands in for Minecraft's net.minecraft.world.item.crafting.Ingredient.
package net.minecraft.world.item.crafting;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

public class Ingredient implements Predicate<ItemStack> {
    public static final Ingredient EMPTY = new Ingredient(new ItemStack[0], null);

    private static final Codec<Ingredient> VALUE_CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.STRING.optionalFieldOf("item").forGetter(Ingredient::itemId),
            Codec.STRING.optionalFieldOf("tag").forGetter(Ingredient::tagId)
    ).apply(instance, Ingredient::fromIds));
    public static final Codec<Ingredient> CODEC = VALUE_CODEC;
    public static final Codec<Ingredient> CODEC_NONEMPTY = VALUE_CODEC;

    public static final StreamCodec<RegistryFriendlyByteBuf, Ingredient> CONTENTS_STREAM_CODEC = StreamCodec.of(
            (buf, ingredient) -> {
                ItemStack.OPTIONAL_LIST_STREAM_CODEC.encode(buf, Arrays.asList(ingredient.items));
                buf.writeUtf(ingredient.tag == null ? "" : ingredient.tag.location().toString());
            },
            buf -> {
                List<ItemStack> stacks = ItemStack.OPTIONAL_LIST_STREAM_CODEC.decode(buf);
                String tag = buf.readUtf();
                return new Ingredient(stacks.toArray(new ItemStack[0]),
                        tag.isEmpty() ? null : TagKey.create(net.minecraft.core.registries.Registries.ITEM,
                                ResourceLocation.parse(tag)));
            });

    private final ItemStack[] items;
    private final TagKey<Item> tag;

    private Ingredient(ItemStack[] items, TagKey<Item> tag) {
        this.items = items;
        this.tag = tag;
    }

    private static Ingredient fromIds(Optional<String> item, Optional<String> tag) {
        if (tag.isPresent()) {
            return of(TagKey.create(net.minecraft.core.registries.Registries.ITEM, ResourceLocation.parse(tag.get())));
        }
        if (item.isEmpty()) {
            return EMPTY;
        }
        Item air = Items.AIR;
        Item found = BuiltInRegistries.ITEM.get(ResourceLocation.parse(item.get()));
        return found == null || found == air ? EMPTY : of(found);
    }

    private Optional<String> itemId() {
        return items.length == 0 || tag != null ? Optional.empty()
                : Optional.of(BuiltInRegistries.ITEM.getKey(items[0].getItem()).toString());
    }

    private Optional<String> tagId() {
        return tag == null ? Optional.empty() : Optional.of(tag.location().toString());
    }

    public static Ingredient of() {
        return EMPTY;
    }

    public static Ingredient of(ItemLike... items) {
        List<ItemStack> stacks = new ArrayList<>();
        for (ItemLike item : items) {
            stacks.add(new ItemStack(item));
        }
        return stacks.isEmpty() ? EMPTY : new Ingredient(stacks.toArray(new ItemStack[0]), null);
    }

    public static Ingredient of(ItemStack... stacks) {
        List<ItemStack> kept = new ArrayList<>();
        for (ItemStack stack : stacks) {
            if (!stack.isEmpty()) {
                kept.add(stack);
            }
        }
        return kept.isEmpty() ? EMPTY : new Ingredient(kept.toArray(new ItemStack[0]), null);
    }

    public static Ingredient of(TagKey<Item> tag) {
        return new Ingredient(new ItemStack[0], tag);
    }

    /** The listed items, or the items the tag holds now. */
    public ItemStack[] getItems() {
        return tag == null ? items : net.minecraft.core.registries.BuiltInRegistries.ITEM.getTag(tag)
                .map(set -> set.stream().map(holder -> new ItemStack(holder.value())).toArray(ItemStack[]::new)).orElse(items);
    }

    @Override
    public boolean test(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return false;
        }
        if (tag != null && stack.is(tag)) {
            return true;
        }
        for (ItemStack candidate : items) {
            if (candidate.is(stack.getItem())) {
                return true;
            }
        }
        return false;
    }

    public boolean isEmpty() {
        return items.length == 0 && tag == null;
    }

    public boolean hasNoItems() {
        return items.length == 0;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Ingredient other) || !java.util.Objects.equals(tag, other.tag)
                || items.length != other.items.length) {
            return false;
        }
        for (int i = 0; i < items.length; i++) {
            if (!ItemStack.matches(items[i], other.items[i])) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        int h = tag == null ? 0 : tag.hashCode();
        for (ItemStack stack : items) {
            h = 31 * h + ItemStack.hashItemAndComponents(stack);
        }
        return h;
    }
}

// Stands in for Minecraft's net.minecraft.world.item.ItemStack.
package net.minecraft.world.item;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Item) null, 0);

    private static final Codec<Item> ITEM_CODEC = Codec.STRING.xmap(
            id -> itemById(ResourceLocation.parse(id)),
            item -> BuiltInRegistries.ITEM.getKey(item).toString());
    public static final Codec<ItemStack> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            ITEM_CODEC.fieldOf("id").forGetter(ItemStack::getItem),
            Codec.INT.optionalFieldOf("count", 1).forGetter(ItemStack::getCount),
            DataComponentPatch.CODEC.optionalFieldOf("components", DataComponentPatch.EMPTY)
                    .forGetter(ItemStack::getComponentsPatch)
    ).apply(instance, ItemStack::new));
    public static final Codec<ItemStack> STRICT_CODEC = CODEC;
    public static final Codec<ItemStack> SINGLE_ITEM_CODEC = CODEC;

    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> OPTIONAL_STREAM_CODEC = StreamCodec.of(
            (buf, stack) -> buf.writeNbt(stack.isEmpty() ? new CompoundTag() : stack.save(buf.registryAccess())),
            buf -> parseOptional(buf.registryAccess(), buf.readNbt()));
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> STREAM_CODEC = OPTIONAL_STREAM_CODEC;
    public static final StreamCodec<RegistryFriendlyByteBuf, List<ItemStack>> OPTIONAL_LIST_STREAM_CODEC = StreamCodec.of(
            (buf, list) -> {
                buf.writeVarInt(list.size());
                for (ItemStack stack : list) {
                    OPTIONAL_STREAM_CODEC.encode(buf, stack);
                }
            },
            buf -> {
                int size = buf.readVarInt();
                List<ItemStack> list = new java.util.ArrayList<>(size);
                for (int i = 0; i < size; i++) {
                    list.add(OPTIONAL_STREAM_CODEC.decode(buf));
                }
                return list;
            });
    public static final StreamCodec<RegistryFriendlyByteBuf, List<ItemStack>> LIST_STREAM_CODEC = OPTIONAL_LIST_STREAM_CODEC;

    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();
    private final Set<DataComponentType<?>> removed = new LinkedHashSet<>();
    private Entity entityRepresentation;

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.asItem();
        this.count = count;
        if (this.item != null) {
            components.putAll(this.item.defaultComponents());
        }
    }

    private ItemStack(Item item, int count, DataComponentPatch patch) {
        this(item, count);
        applyComponents(patch);
    }

    public boolean isEmpty() {
        return this == EMPTY || item == null || item == Items.AIR || count <= 0;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public boolean is(Item other) {
        return getItem() == other;
    }

    public boolean is(TagKey<Item> tag) {
        return BuiltInRegistries.ITEM.wrapAsHolder(getItem()).is(tag);
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void limitSize(int max) {
        if (!isEmpty() && count > max) {
            setCount(max);
        }
    }

    public void grow(int amount) {
        setCount(count + amount);
    }

    public void shrink(int amount) {
        grow(-amount);
    }

    public void consume(int amount, LivingEntity entity) {
        if (entity == null || !entity.hasInfiniteMaterials()) {
            shrink(amount);
        }
    }

    public ItemStack split(int amount) {
        int taken = Math.min(amount, getCount());
        ItemStack out = copyWithCount(taken);
        shrink(taken);
        return out;
    }

    public ItemStack copy() {
        if (isEmpty()) {
            return EMPTY;
        }
        ItemStack out = new ItemStack(item, count);
        out.components.clear();
        out.components.putAll(components);
        out.removed.addAll(removed);
        return out;
    }

    public ItemStack copyWithCount(int count) {
        if (isEmpty()) {
            return EMPTY;
        }
        ItemStack out = copy();
        out.setCount(count);
        return out;
    }

    public ItemStack copyAndClear() {
        if (isEmpty()) {
            return EMPTY;
        }
        ItemStack out = copy();
        setCount(0);
        return out;
    }

    public ItemStack transmuteCopy(ItemLike newItem, int newCount) {
        if (isEmpty()) {
            return EMPTY;
        }
        ItemStack out = new ItemStack(newItem, newCount);
        out.components.putAll(components);
        return out;
    }

    public int getMaxStackSize() {
        return isEmpty() ? 1 : item.getDefaultMaxStackSize();
    }

    public boolean isStackable() {
        return getMaxStackSize() > 1 && (!isDamageableItem() || !isDamaged());
    }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        return (T) components.get(type);
    }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T defaultValue) {
        T value = get(type);
        return value != null ? value : defaultValue;
    }

    public boolean has(DataComponentType<?> type) {
        return components.containsKey(type);
    }

    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<? super T> type, T value) {
        if (this == EMPTY) {
            return null;
        }
        if (value == null) {
            return (T) remove(type);
        }
        removed.remove(type);
        return (T) components.put(type, value);
    }

    @SuppressWarnings("unchecked")
    public <T> T remove(DataComponentType<? extends T> type) {
        if (this == EMPTY) {
            return null;
        }
        if (item != null && item.defaultComponents().containsKey(type)) {
            removed.add(type);
        }
        return (T) components.remove(type);
    }

    public <T> T update(DataComponentType<T> type, T defaultValue, UnaryOperator<T> updater) {
        return set(type, updater.apply(getOrDefault(type, defaultValue)));
    }

    public <T, U> T update(DataComponentType<T> type, T defaultValue, U argument, BiFunction<T, U, T> updater) {
        return set(type, updater.apply(getOrDefault(type, defaultValue), argument));
    }

    public void copyFrom(ItemStack other, DataComponentType<?>... types) {
        for (DataComponentType<?> type : types) {
            Object value = other.components.get(type);
            if (value == null) {
                remove(type);
            } else {
                removed.remove(type);
                components.put(type, value);
            }
        }
    }

    public boolean isComponentsPatchEmpty() {
        return getComponentsPatch().isEmpty();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public DataComponentPatch getComponentsPatch() {
        DataComponentPatch.Builder builder = DataComponentPatch.builder();
        Map<DataComponentType<?>, Object> defaults = item == null ? Map.of() : item.defaultComponents();
        for (Map.Entry<DataComponentType<?>, Object> entry : components.entrySet()) {
            if (!Objects.equals(defaults.get(entry.getKey()), entry.getValue())) {
                builder.set((DataComponentType) entry.getKey(), entry.getValue());
            }
        }
        for (DataComponentType<?> type : removed) {
            builder.remove(type);
        }
        return builder.build();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private DataComponentPatch getPersistentPatch() {
        DataComponentPatch.Builder builder = DataComponentPatch.builder();
        Map<DataComponentType<?>, Object> defaults = item == null ? Map.of() : item.defaultComponents();
        for (Map.Entry<DataComponentType<?>, Object> entry : components.entrySet()) {
            if (entry.getKey().codec() != null && !Objects.equals(defaults.get(entry.getKey()), entry.getValue())) {
                builder.set((DataComponentType) entry.getKey(), entry.getValue());
            }
        }
        for (DataComponentType<?> type : removed) {
            builder.remove(type);
        }
        return builder.build();
    }

    public void applyComponents(DataComponentPatch patch) {
        for (Map.Entry<DataComponentType<?>, Optional<?>> entry : patch.entrySet()) {
            if (entry.getValue().isPresent()) {
                removed.remove(entry.getKey());
                components.put(entry.getKey(), entry.getValue().get());
            } else {
                remove(entry.getKey());
            }
        }
    }

    public Component getHoverName() {
        Component custom = get(DataComponents.CUSTOM_NAME);
        return custom != null ? custom : getItem().getName(this);
    }

    public Component getDisplayName() {
        return Component.literal("[").append(getHoverName()).append("]");
    }

    public String getDescriptionId() {
        return getItem().getDescriptionId(this);
    }

    public List<Component> getTooltipLines(Item.TooltipContext context, Player player, TooltipFlag flag) {
        List<Component> lines = new java.util.ArrayList<>();
        lines.add(getHoverName());
        getItem().appendHoverText(this, context, lines, flag);
        return lines;
    }

    public boolean hasFoil() {
        return getItem().isFoil(this);
    }

    public boolean isEnchanted() {
        return false;
    }

    public Rarity getRarity() {
        return Rarity.COMMON;
    }

    public boolean isDamageableItem() {
        return !isEmpty() && item.getMaxDamage() > 0;
    }

    public boolean isDamaged() {
        return isDamageableItem() && getDamageValue() > 0;
    }

    public int getDamageValue() {
        return damage;
    }

    public void setDamageValue(int damage) {
        this.damage = Math.max(0, Math.min(damage, getMaxDamage()));
    }

    public int getMaxDamage() {
        return isEmpty() ? 0 : item.getMaxDamage();
    }

    private int damage;

    public void hurtAndBreak(int amount, LivingEntity entity, net.minecraft.world.entity.EquipmentSlot slot) {
        if (!isDamageableItem() || entity != null && entity.hasInfiniteMaterials()) {
            return;
        }
        setDamageValue(getDamageValue() + amount);
        if (getDamageValue() >= getMaxDamage()) {
            shrink(1);
            setDamageValue(0);
        }
    }

    public boolean isBarVisible() {
        return getItem().isBarVisible(this);
    }

    public int getBarWidth() {
        return getItem().getBarWidth(this);
    }

    public int getBarColor() {
        return getItem().getBarColor(this);
    }

    public int getBurnTime(RecipeType<?> recipeType) {
        if (isEmpty()) {
            return 0;
        }
        Item item = getItem();
        if (item == Items.LAVA_BUCKET) {
            return 20000;
        }
        if (item == Items.COAL) {
            return 1600;
        }
        if (item == Items.OAK_PLANKS) {
            return 300;
        }
        if (item == Items.STICK) {
            return 100;
        }
        return 0;
    }

    public UseAnim getUseAnimation() {
        return getItem().getUseAnimation(this);
    }

    public int getUseDuration(LivingEntity entity) {
        return getItem().getUseDuration(this, entity);
    }

    public ItemStack finishUsingItem(Level level, LivingEntity entity) {
        return getItem().finishUsingItem(this, level, entity);
    }

    public void inventoryTick(Level level, Entity entity, int slot, boolean selected) {
        if (!isEmpty()) {
            getItem().inventoryTick(this, level, entity, slot, selected);
        }
    }

    public void setEntityRepresentation(Entity entity) {
        this.entityRepresentation = entity;
    }

    public Entity getEntityRepresentation() {
        return entityRepresentation;
    }

    public void forEach(Consumer<Map.Entry<DataComponentType<?>, Object>> consumer) {
        components.entrySet().forEach(consumer);
    }

    public Tag save(HolderLookup.Provider registries) {
        return save(registries, new CompoundTag());
    }

    public Tag save(HolderLookup.Provider registries, Tag prefix) {
        CompoundTag tag = prefix instanceof CompoundTag compound ? compound : new CompoundTag();
        if (isEmpty()) {
            return tag;
        }
        tag.putString("id", BuiltInRegistries.ITEM.getKey(item).toString());
        tag.putInt("count", count);
        if (damage > 0) {
            tag.putInt("damage", damage);
        }
        DataComponentPatch patch = getPersistentPatch();
        if (!patch.isEmpty()) {
            DataComponentPatch.CODEC.encodeStart(NbtOps.INSTANCE, patch).result()
                    .ifPresent(encoded -> tag.put("components", encoded));
        }
        return tag;
    }

    public Tag saveOptional(HolderLookup.Provider registries) {
        return isEmpty() ? new CompoundTag() : save(registries, new CompoundTag());
    }

    public static Optional<ItemStack> parse(HolderLookup.Provider registries, Tag tag) {
        if (!(tag instanceof CompoundTag compound) || !compound.contains("id")) {
            return Optional.empty();
        }
        ResourceLocation id = ResourceLocation.tryParse(compound.getString("id"));
        if (id == null) {
            return Optional.empty();
        }
        Item found = itemById(id);
        if (found == null || found == Items.AIR) {
            return Optional.empty();
        }
        ItemStack stack = new ItemStack(found, compound.contains("count") ? compound.getInt("count") : 1);
        stack.damage = compound.getInt("damage");
        if (compound.contains("components")) {
            DataComponentPatch.CODEC.parse(NbtOps.INSTANCE, compound.get("components")).result()
                    .ifPresent(stack::applyComponents);
        }
        return Optional.of(stack);
    }

    public static ItemStack parseOptional(HolderLookup.Provider registries, CompoundTag tag) {
        return tag == null || tag.isEmpty() ? EMPTY : parse(registries, tag).orElse(EMPTY);
    }

    private static Item itemById(ResourceLocation id) {
        Item air = Items.AIR;
        Item found = BuiltInRegistries.ITEM.get(id);
        return found == null ? air : found;
    }

    public static boolean matches(ItemStack a, ItemStack b) {
        if (a == b) {
            return true;
        }
        return a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }

    public static boolean isSameItem(ItemStack a, ItemStack b) {
        return a.is(b.getItem());
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (!a.is(b.getItem())) {
            return false;
        }
        if (a.isEmpty() && b.isEmpty()) {
            return true;
        }
        return a.components.equals(b.components);
    }

    public static boolean listMatches(List<ItemStack> a, List<ItemStack> b) {
        if (a.size() != b.size()) {
            return false;
        }
        for (int i = 0; i < a.size(); i++) {
            if (!matches(a.get(i), b.get(i))) {
                return false;
            }
        }
        return true;
    }

    public static int hashItemAndComponents(ItemStack stack) {
        return stack.isEmpty() ? 0 : 31 * stack.getItem().hashCode() + stack.components.hashCode();
    }

    @Override
    public String toString() {
        return getCount() + " " + (isEmpty() ? "minecraft:air" : String.valueOf(BuiltInRegistries.ITEM.getKey(item)));
    }
}

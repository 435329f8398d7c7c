// Stands in for NeoForge's net.neoforged.neoforge.fluids.FluidStack.
package net.neoforged.neoforge.fluids;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

public final class FluidStack {
    public static final FluidStack EMPTY = new FluidStack(null, 0);

    public static final StreamCodec<RegistryFriendlyByteBuf, FluidStack> OPTIONAL_STREAM_CODEC = StreamCodec.of(
            (buf, stack) -> {
                buf.writeVarInt(stack.getAmount());
                if (stack.getAmount() > 0) {
                    buf.writeUtf(BuiltInRegistries.FLUID.getKey(stack.getFluid()).toString());
                }
            },
            buf -> {
                int amount = buf.readVarInt();
                if (amount <= 0) {
                    return EMPTY;
                }
                Fluid fluid = BuiltInRegistries.FLUID.get(ResourceLocation.parse(buf.readUtf()));
                return new FluidStack(fluid, amount);
            });

    public static final StreamCodec<RegistryFriendlyByteBuf, FluidStack> STREAM_CODEC = OPTIONAL_STREAM_CODEC;

    private static final Map<ResourceLocation, FluidType> DEFAULT_TYPES = new ConcurrentHashMap<>();

    private final Fluid fluid;
    private int amount;

    public FluidStack(Fluid fluid, int amount) {
        this.fluid = fluid;
        this.amount = amount;
    }

    public Fluid getFluid() {
        return isEmpty() ? Fluids.EMPTY : fluid;
    }

    public FluidType getFluidType() {
        return typeOf(getFluid());
    }

    static FluidType typeOf(Fluid fluid) {
        try {
            Object type = fluid.getClass().getMethod("getFluidType").invoke(fluid);
            if (type instanceof FluidType fluidType) {
                return fluidType;
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // A fluid without its own type is described by its registry name.
        }
        ResourceLocation id = BuiltInRegistries.FLUID.getKey(fluid);
        return DEFAULT_TYPES.computeIfAbsent(id, key -> new FluidType(FluidType.Properties.create()
                .descriptionId("block." + key.getNamespace() + "." + key.getPath())));
    }

    public int getAmount() {
        return isEmpty() ? 0 : amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public boolean isEmpty() {
        return fluid == null || fluid == Fluids.EMPTY || amount <= 0;
    }

    public void grow(int amount) {
        this.amount += amount;
    }

    public void shrink(int amount) {
        this.amount -= amount;
    }

    public FluidStack copy() {
        return isEmpty() ? EMPTY : new FluidStack(fluid, amount);
    }

    public FluidStack copyWithAmount(int amount) {
        return isEmpty() ? EMPTY : new FluidStack(fluid, amount);
    }

    public FluidStack split(int amount) {
        int taken = Math.min(amount, getAmount());
        FluidStack part = copyWithAmount(taken);
        shrink(taken);
        return part;
    }

    public boolean is(Fluid other) {
        return getFluid() == other;
    }

    public boolean is(TagKey<Fluid> tag) {
        return getFluid().is(tag);
    }

    public boolean is(FluidType type) {
        return getFluidType() == type;
    }

    public Component getHoverName() {
        return getFluidType().getDescription(this);
    }

    public Component getDisplayName() {
        return getHoverName();
    }

    public String getDescriptionId() {
        return getFluidType().getDescriptionId();
    }

    public Tag saveOptional(HolderLookup.Provider provider) {
        CompoundTag tag = new CompoundTag();
        if (!isEmpty()) {
            tag.putString("id", BuiltInRegistries.FLUID.getKey(fluid).toString());
            tag.putInt("amount", amount);
        }
        return tag;
    }

    public Tag save(HolderLookup.Provider provider) {
        return saveOptional(provider);
    }

    public static FluidStack parseOptional(HolderLookup.Provider provider, CompoundTag tag) {
        if (tag == null || !tag.contains("id")) {
            return EMPTY;
        }
        Fluid fluid = BuiltInRegistries.FLUID.get(ResourceLocation.parse(tag.getString("id")));
        return new FluidStack(fluid, tag.getInt("amount"));
    }

    public static boolean isSameFluid(FluidStack first, FluidStack second) {
        return first.getFluid() == second.getFluid();
    }

    public static boolean isSameFluidSameComponents(FluidStack first, FluidStack second) {
        return isSameFluid(first, second);
    }

    public static boolean matches(FluidStack first, FluidStack second) {
        return first.getAmount() == second.getAmount() && isSameFluidSameComponents(first, second);
    }

    @Override
    public String toString() {
        return getAmount() + " mb " + (isEmpty() ? "empty" : BuiltInRegistries.FLUID.getKey(fluid));
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getFluid());
    }
}

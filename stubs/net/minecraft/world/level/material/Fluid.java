// Stands in for Minecraft's net.minecraft.world.level.material.Fluid.
package net.minecraft.world.level.material;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.neoforged.neoforge.fluids.FluidType;

public abstract class Fluid {
    protected final StateDefinition<Fluid, FluidState> stateDefinition;
    private FluidState defaultFluidState;
    private FluidType fluidType;

    protected Fluid() {
        StateDefinition.Builder<Fluid, FluidState> builder = new StateDefinition.Builder<>(this);
        createFluidStateDefinition(builder);
        this.stateDefinition = builder.create(FluidState::new);
        registerDefaultState(stateDefinition.any());
    }

    protected void createFluidStateDefinition(StateDefinition.Builder<Fluid, FluidState> builder) {
    }

    public StateDefinition<Fluid, FluidState> getStateDefinition() {
        return stateDefinition;
    }

    protected final void registerDefaultState(FluidState state) {
        this.defaultFluidState = state;
    }

    public final FluidState defaultFluidState() {
        return defaultFluidState;
    }

    public FluidType getFluidType() {
        if (fluidType == null) {
            ResourceLocation key = BuiltInRegistries.FLUID.getKey(this);
            String id = key == null ? "minecraft.empty" : key.getNamespace() + "." + key.getPath();
            fluidType = new FluidType(FluidType.Properties.create().descriptionId("block." + id));
        }
        return fluidType;
    }

    public Item getBucket() {
        return Items.AIR;
    }

    public boolean isSource(FluidState state) {
        return false;
    }

    public int getAmount(FluidState state) {
        return 0;
    }

    public float getOwnHeight(FluidState state) {
        return state.getAmount() / 9.0F;
    }

    public int getTickDelay(net.minecraft.world.level.LevelReader level) {
        return 5;
    }

    protected BlockState createLegacyState(FluidState state) {
        return Blocks.AIR.defaultBlockState();
    }

    protected float getExplosionResistance() {
        return 0.0F;
    }

    public boolean is(TagKey<Fluid> tag) {
        return BuiltInRegistries.FLUID.wrapAsHolder(this).is(tag);
    }

    public Holder.Reference<Fluid> builtInRegistryHolder() {
        return new Holder.Reference<>(BuiltInRegistries.FLUID.getResourceKey(this).orElse(null), this);
    }

    protected boolean isEmpty() {
        return false;
    }

    @Override
    public String toString() {
        return "Fluid{" + BuiltInRegistries.FLUID.getKey(this) + "}";
    }
}

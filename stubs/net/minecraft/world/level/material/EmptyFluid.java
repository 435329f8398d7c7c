// Stands in for Minecraft's net.minecraft.world.level.material.EmptyFluid.
package net.minecraft.world.level.material;

public class EmptyFluid extends Fluid {
    @Override
    protected boolean isEmpty() {
        return true;
    }
}

// Stand-in for the host's FluidVariant: only what Sanctuary calls.
package net.fabricmc.fabric.api.transfer.v1.fluid;

public interface FluidVariant {
    net.minecraft.world.level.material.Fluid getFluid();
}

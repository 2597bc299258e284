// Stand-in for JEI's IJeiFluidIngredient: only what Sanctuary calls.
package mezz.jei.api.fabric.ingredients.fluids;

public interface IJeiFluidIngredient {
    net.fabricmc.fabric.api.transfer.v1.fluid.FluidVariant getFluidVariant();
}

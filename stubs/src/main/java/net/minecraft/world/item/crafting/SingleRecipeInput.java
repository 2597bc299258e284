// Stand-in for Minecraft's SingleRecipeInput: only what Sanctuary calls.
package net.minecraft.world.item.crafting;

public record SingleRecipeInput(net.minecraft.world.item.ItemStack item) {
}

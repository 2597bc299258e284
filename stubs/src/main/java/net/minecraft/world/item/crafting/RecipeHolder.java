// Stand-in for Minecraft's RecipeHolder: only what Sanctuary calls.
package net.minecraft.world.item.crafting;

public class RecipeHolder<T extends net.minecraft.world.item.crafting.Recipe<?>> {
    private final net.minecraft.resources.ResourceKey<net.minecraft.world.item.crafting.Recipe<?>> id;
    private final T value;

    public RecipeHolder(net.minecraft.resources.ResourceKey<net.minecraft.world.item.crafting.Recipe<?>> id, T value) {
        this.id = id;
        this.value = value;
    }

    public net.minecraft.resources.ResourceKey<net.minecraft.world.item.crafting.Recipe<?>> id() {
        return id;
    }

    public T value() {
        return value;
    }
}

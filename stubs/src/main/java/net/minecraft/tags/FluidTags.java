// Stand-in for Minecraft's FluidTags: only what Sanctuary calls.
package net.minecraft.tags;

/**
 * Fluid tag keys under a registry key built here rather than Registries.FLUID.
 */
public class FluidTags {

    public static final TagKey<net.minecraft.world.level.material.Fluid> WATER = create("water");

    public static final TagKey<net.minecraft.world.level.material.Fluid> LAVA = create("lava");

    private static TagKey<net.minecraft.world.level.material.Fluid> create(String name) {
        return TagKey.create(net.minecraft.resources.ResourceKey.createRegistryKey(net.minecraft.resources.Identifier.withDefaultNamespace("fluid")),
                net.minecraft.resources.Identifier.withDefaultNamespace(name));
    }
}

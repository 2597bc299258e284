// Stand-in for Minecraft's Enchantments: only what Sanctuary calls.
package net.minecraft.world.item.enchantment;

public class Enchantments {
    public static final net.minecraft.resources.ResourceKey<Enchantment> SILK_TOUCH = net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.ENCHANTMENT, net.minecraft.resources.Identifier.withDefaultNamespace("silk_touch"));
}

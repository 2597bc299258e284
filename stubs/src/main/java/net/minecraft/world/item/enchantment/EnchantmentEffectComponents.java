// Stand-in for Minecraft's EnchantmentEffectComponents: only what Sanctuary calls.
package net.minecraft.world.item.enchantment;

public class EnchantmentEffectComponents {
}

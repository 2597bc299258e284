// Stand-in for Minecraft's EnchantmentHelper: only what Sanctuary calls.
package net.minecraft.world.item.enchantment;

public class EnchantmentHelper {
}

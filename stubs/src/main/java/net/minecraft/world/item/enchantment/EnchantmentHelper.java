// Stand-in for Minecraft's EnchantmentHelper: only what Sanctuary calls.
package net.minecraft.world.item.enchantment;

public class EnchantmentHelper {
    /**
     * Always 0 here, while Minecraft reads the real level.
     */
    public static int getItemEnchantmentLevel(net.minecraft.core.Holder<net.minecraft.world.item.enchantment.Enchantment> enchantment, net.minecraft.world.item.ItemStack stack) {
        return 0;
    }
    public static boolean has(net.minecraft.world.item.ItemStack stack, net.minecraft.core.component.DataComponentType<?> effect) { return false; }
}

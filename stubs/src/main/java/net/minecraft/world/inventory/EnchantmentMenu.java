// Stand-in for Minecraft's EnchantmentMenu: only what Sanctuary calls.
package net.minecraft.world.inventory;

public class EnchantmentMenu {
}

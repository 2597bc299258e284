// Stand-in for Minecraft's Enchantments: only what Sanctuary calls.
package net.minecraft.world.item.enchantment;

public class Enchantments {
}

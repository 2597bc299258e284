// Stand-in for Minecraft's Enchantment: only what Sanctuary calls.
package net.minecraft.world.item.enchantment;

public class Enchantment {
}

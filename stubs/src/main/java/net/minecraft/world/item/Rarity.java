// Stand-in for Minecraft's Rarity: only what Sanctuary calls.
package net.minecraft.world.item;

public class Rarity {
}

// Stand-in for Minecraft's PotionContents: only what Sanctuary calls.
package net.minecraft.world.item.alchemy;

public class PotionContents {
}

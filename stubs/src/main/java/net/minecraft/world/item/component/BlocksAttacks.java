// Stand-in for Minecraft's BlocksAttacks: only what Sanctuary calls.
package net.minecraft.world.item.component;

public class BlocksAttacks {
}

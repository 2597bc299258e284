// Stand-in for Minecraft's Inventory: only what Sanctuary calls.
package net.minecraft.world.entity.player;

public class Inventory {
}

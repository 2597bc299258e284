// Stand-in for Minecraft's BrewingStandMenu: only what Sanctuary calls.
package net.minecraft.world.inventory;

public class BrewingStandMenu {
}

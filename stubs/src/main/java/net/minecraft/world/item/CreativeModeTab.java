// Stand-in for Minecraft's CreativeModeTab: only what Sanctuary calls.
package net.minecraft.world.item;

public class CreativeModeTab {
}

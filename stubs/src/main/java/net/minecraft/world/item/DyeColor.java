// Stand-in for Minecraft's DyeColor: only what Sanctuary calls.
package net.minecraft.world.item;

public class DyeColor {
}

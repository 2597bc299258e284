// Stand-in for Minecraft's MapColor: only what Sanctuary calls.
package net.minecraft.world.level.material;

public class MapColor {
}

// Stand-in for Minecraft's CaveVines: only what Sanctuary calls.
package net.minecraft.world.level.block;

public class CaveVines {
}

// Stand-in for Minecraft's StructureManager: only what Sanctuary calls.
package net.minecraft.world.level;

public class StructureManager {
}

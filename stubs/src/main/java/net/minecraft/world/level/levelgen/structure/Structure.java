// Stand-in for Minecraft's Structure: only what Sanctuary calls.
package net.minecraft.world.level.levelgen.structure;

public class Structure {
}

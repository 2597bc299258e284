// Stand-in for Minecraft's BlockRotProcessor: only what Sanctuary calls.
package net.minecraft.world.level.levelgen.structure.templatesystem;

public class BlockRotProcessor {
}

// Stand-in for Minecraft's BlockMatchTest: only what Sanctuary calls.
package net.minecraft.world.level.levelgen.structure.templatesystem;

public class BlockMatchTest {
}

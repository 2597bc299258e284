// Stand-in for Minecraft's CappedProcessor: only what Sanctuary calls.
package net.minecraft.world.level.levelgen.structure.templatesystem;

public class CappedProcessor {
}

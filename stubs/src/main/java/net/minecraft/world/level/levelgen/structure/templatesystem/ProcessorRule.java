// Stand-in for Minecraft's ProcessorRule: only what Sanctuary calls.
package net.minecraft.world.level.levelgen.structure.templatesystem;

public class ProcessorRule {
}

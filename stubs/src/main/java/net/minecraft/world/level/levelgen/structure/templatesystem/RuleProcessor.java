// Stand-in for Minecraft's RuleProcessor: only what Sanctuary calls.
package net.minecraft.world.level.levelgen.structure.templatesystem;

public class RuleProcessor {
}

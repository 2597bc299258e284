// Stand-in for Minecraft's PosRuleTest: only what Sanctuary calls.
package net.minecraft.world.level.levelgen.structure.templatesystem;

public abstract class PosRuleTest {
}

// Stand-in for Minecraft's RuleBlockEntityModifier: only what Sanctuary calls.
package net.minecraft.world.level.levelgen.structure.templatesystem.rule.blockentity;

public interface RuleBlockEntityModifier {
}

// Stand-in for Minecraft's AppendLoot: only what Sanctuary calls.
package net.minecraft.world.level.levelgen.structure.templatesystem.rule.blockentity;

public class AppendLoot {
}

// Stand-in for Minecraft's RuleProcessor: only what Sanctuary calls.
package net.minecraft.world.level.levelgen.structure.templatesystem;

public class RuleProcessor extends StructureProcessor {
    private final java.util.List<? extends ProcessorRule> rules;

    public RuleProcessor(java.util.List<? extends ProcessorRule> rules) {
        this.rules = rules;
    }
}

// Stand-in for Minecraft's PosAlwaysTrueTest: only what Sanctuary calls.
package net.minecraft.world.level.levelgen.structure.templatesystem;

public class PosAlwaysTrueTest extends PosRuleTest {
    public static final PosAlwaysTrueTest INSTANCE = new PosAlwaysTrueTest();

    private PosAlwaysTrueTest() {
    }
}

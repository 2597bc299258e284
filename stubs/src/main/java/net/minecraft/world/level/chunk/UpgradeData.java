// Stand-in for Minecraft's UpgradeData: only what Sanctuary calls.
package net.minecraft.world.level.chunk;

public class UpgradeData {
    public static final UpgradeData EMPTY = new UpgradeData();
}

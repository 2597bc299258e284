// Stand-in for Minecraft's WorldData: only what Sanctuary calls.
package net.minecraft.world.level.storage;

public class WorldData {
    private final ServerLevelData overworld = new ServerLevelData();

    public ServerLevelData overworldData() {
        return overworld;
    }

    /**
     * Always true here.
     */
    public boolean isAllowCommands() {
        return true;
    }
}

// Stand-in for Minecraft's ServerLevelData: only what Sanctuary calls.
package net.minecraft.world.level.storage;

public class ServerLevelData {

    /**
     * Always false here.
     */
    public boolean isInitialized() {
        return false;
    }
}

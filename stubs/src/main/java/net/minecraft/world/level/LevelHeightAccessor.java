// Stand-in for Minecraft's LevelHeightAccessor: only what Sanctuary calls.
package net.minecraft.world.level;

public interface LevelHeightAccessor {
    int getHeight();

    int getMinY();

    default int getMaxY() {
        return getMinY() + getHeight() - 1;
    }
}

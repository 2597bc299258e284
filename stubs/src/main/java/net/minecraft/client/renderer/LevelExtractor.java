// Stand-in for the host's LevelExtractor: only what Sanctuary calls.
package net.minecraft.client.renderer;

public class LevelExtractor {
    public void setSectionDirty(int x, int y, int z) { }
}

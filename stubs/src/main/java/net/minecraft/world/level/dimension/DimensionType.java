// Stand-in for Minecraft's DimensionType: only what Sanctuary calls.
package net.minecraft.world.level.dimension;

public class DimensionType {
    /** Which sky a dimension draws. */
    public enum Skybox { NONE, OVERWORLD, END }
    public Skybox skybox() { return Skybox.OVERWORLD; }
    /**
     * Always true, where Minecraft reads it from each dimension.
     */
    public boolean hasSkyLight() { return true; }
}

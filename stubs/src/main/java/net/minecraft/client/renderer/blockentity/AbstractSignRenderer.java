// Stand-in for Minecraft's AbstractSignRenderer: only what Sanctuary calls.
package net.minecraft.client.renderer.blockentity;

public class AbstractSignRenderer {
    /**
     * Always opaque black here; Minecraft darkens the sign's dye color.
     */
    public static int getDarkColor(net.minecraft.world.level.block.entity.SignText text) { return 0xFF000000; }
}

// Stand-in for Minecraft's Fluid: only what Sanctuary calls.
package net.minecraft.world.level.material;

public class Fluid {

    /**
     * Five for every fluid here; Minecraft's lava waits longer than water.
     */
    public int getTickDelay(net.minecraft.world.level.LevelReader level) {
        return 5;
    }
    public net.minecraft.world.item.Item getBucket() { return net.minecraft.world.item.Items.AIR; }
}

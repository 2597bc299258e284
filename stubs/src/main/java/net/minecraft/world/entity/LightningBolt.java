// Stand-in for Minecraft's LightningBolt: only what Sanctuary calls.
package net.minecraft.world.entity;

public class LightningBolt extends net.minecraft.world.entity.Entity {
    /**
     * Always null here; Minecraft gives the block under the bolt.
     */
    private net.minecraft.core.BlockPos getStrikePosition() {
        return null;
    }
}

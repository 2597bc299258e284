// Stand-in for Minecraft's BellBlockEntity: only what Sanctuary calls.
package net.minecraft.world.level.block.entity;

public class BellBlockEntity extends net.minecraft.world.level.block.entity.BlockEntity {
    public boolean shaking;
    public int ticks;
}

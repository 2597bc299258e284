// Stand-in for Minecraft's BaseContainerBlockEntity: only what Sanctuary calls.
package net.minecraft.world.level.block.entity;

public class BaseContainerBlockEntity extends net.minecraft.world.level.block.entity.BlockEntity implements net.minecraft.world.Container {

    /**
     * Always true here; Minecraft checks the lock first.
     */
    public boolean canOpen(net.minecraft.world.entity.player.Player player) {
        return true;
    }
    public boolean isLocked() { return false; }
}

// Stand-in for Minecraft's PistonMovingBlockEntity: only what Sanctuary calls.
package net.minecraft.world.level.block.piston;

public class PistonMovingBlockEntity extends net.minecraft.world.level.block.entity.BlockEntity {
    public boolean isSourcePiston() {
        return false;
    }

    public boolean isExtending() {
        return false;
    }

    public net.minecraft.world.level.block.state.BlockState getMovedState() {
        return null;
    }

    public float getProgress(float partialTick) {
        return 0.0F;
    }

    public net.minecraft.core.Direction getMovementDirection() {
        return null;
    }

    public net.minecraft.core.Direction getDirection() {
        return null;
    }

    private static final ThreadLocal<net.minecraft.core.Direction> NOCLIP = new ThreadLocal<>();
}

// Stand-in for Minecraft's PistonMovingBlockEntity: only what Sanctuary calls.
package net.minecraft.world.level.block.piston;

public class PistonMovingBlockEntity extends net.minecraft.world.level.block.entity.BlockEntity {
    private net.minecraft.world.level.block.state.BlockState movedState;
    private net.minecraft.core.Direction direction;
    private boolean extending;
    private boolean isSourcePiston;

    public PistonMovingBlockEntity() {
    }

    public PistonMovingBlockEntity(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state, net.minecraft.world.level.block.state.BlockState movedState, net.minecraft.core.Direction direction, boolean extending, boolean isSourcePiston) {
        super(null, pos, state);
        this.movedState = movedState;
        this.direction = direction;
        this.extending = extending;
        this.isSourcePiston = isSourcePiston;
    }

    public boolean isSourcePiston() {
        return isSourcePiston;
    }

    public boolean isExtending() {
        return extending;
    }

    public net.minecraft.world.level.block.state.BlockState getMovedState() {
        return movedState;
    }

    /**
     * Always 0; the game interpolates move progress from 0 to 1.
     */
    public float getProgress(float partialTick) {
        return 0.0F;
    }

    /**
     * Null; the game returns the direction, reversed when retracting.
     */
    public net.minecraft.core.Direction getMovementDirection() {
        return null;
    }

    public net.minecraft.core.Direction getDirection() {
        return direction;
    }

    private static final ThreadLocal<net.minecraft.core.Direction> NOCLIP = new ThreadLocal<>();
}

// Stand-in for Minecraft's BlockHitResult: only what Sanctuary calls.
package net.minecraft.world.phys;

public class BlockHitResult extends net.minecraft.world.phys.HitResult {

    private net.minecraft.core.Direction direction;

    private net.minecraft.core.BlockPos blockPos;

    public net.minecraft.core.Direction getDirection() {
        return direction;
    }

    public net.minecraft.core.BlockPos getBlockPos() {
        return blockPos;
    }

    private boolean inside;

    public BlockHitResult(net.minecraft.world.phys.Vec3 location, net.minecraft.core.Direction direction, net.minecraft.core.BlockPos blockPos, boolean inside) {
        this.location = location;
        this.direction = direction;
        this.blockPos = blockPos;
        this.inside = inside;
    }

    public boolean isInside() {
        return inside;
    }

    private boolean miss;

    public static BlockHitResult miss(net.minecraft.world.phys.Vec3 location, net.minecraft.core.Direction direction, net.minecraft.core.BlockPos blockPos) {
        BlockHitResult result = new BlockHitResult(location, direction, blockPos, false);
        result.miss = true;
        return result;
    }

    @Override
    public Type getType() {
        return miss ? Type.MISS : Type.BLOCK;
    }
}

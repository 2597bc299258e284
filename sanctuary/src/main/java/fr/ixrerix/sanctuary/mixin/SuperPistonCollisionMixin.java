/*
 * Changes how a moving piston block entity collides while a super piston base is retracting. Both
 * injections act only when the entity is the source piston, is not extending, and its moved state
 * is a SuperPistonBlocks.Base; otherwise vanilla runs unchanged. One answers collision-related
 * state queries with the head derived from the base, the other builds a combined base-and-head
 * shape whose head slides back as progress grows.
 */
package fr.ixrerix.sanctuary.mixin;

import fr.ixrerix.sanctuary.multiblock.SuperPistonBlocks;
import fr.ixrerix.sanctuary.multiblock.SuperPistons;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.piston.PistonBaseBlock;
import net.minecraft.world.level.block.piston.PistonMovingBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(PistonMovingBlockEntity.class)
public abstract class SuperPistonCollisionMixin {
    /**
     * Per-thread direction held by vanilla while the piston moves entities; compared with this
     * entity's movement direction below.
     */
    @Shadow
    @Final
    private static ThreadLocal<Direction> NOCLIP;

    /**
     * Returns the head state that SuperPistons.headForBase derives from the moved base, instead of
     * the base itself, for collision-related queries.
     */
    @Inject(method = "getCollisionRelatedBlockState", at = @At("HEAD"), cancellable = true)
    private void sanctuary$head(CallbackInfoReturnable<BlockState> callback) {
        PistonMovingBlockEntity self = (PistonMovingBlockEntity) (Object) this;
        if (self.isSourcePiston() && !self.isExtending()
                && self.getMovedState().getBlock() instanceof SuperPistonBlocks.Base) {
            callback.setReturnValue(SuperPistons.headForBase(self.getMovedState(), 1));
        }
    }

    @Inject(method = "getCollisionShape", at = @At("HEAD"), cancellable = true)
    private void sanctuary$shape(BlockGetter level, BlockPos pos, CallbackInfoReturnable<VoxelShape> callback) {
        PistonMovingBlockEntity self = (PistonMovingBlockEntity) (Object) this;
        BlockState state = self.getMovedState();
        if (!self.isSourcePiston() || self.isExtending() || !(state.getBlock() instanceof SuperPistonBlocks.Base)) {
            return;
        }
        // The base outline is taken from the EXTENDED=true variant of the moved state.
        VoxelShape base = SuperPistonBlocks.baseShape(state.setValue(PistonBaseBlock.EXTENDED, true));
        float progress = self.getProgress(1.0F);
        // While the move is unfinished and this thread's noclip direction equals the movement
        // direction, only the base is solid, so the head does not collide during that pass.
        if (progress < 1.0F && NOCLIP.get() == self.getMovementDirection()) {
            callback.setReturnValue(base);
            return;
        }
        // The head is offset along the facing by the remaining distance: at progress 0.25 it moves
        // 0.75 blocks along the direction's step, and at 1.0 the offset is zero.
        double distance = 1.0F - progress;
        Direction direction = self.getDirection();
        VoxelShape head = SuperPistons.headForBase(state, 1).getCollisionShape(level, pos)
                .move(direction.getStepX() * distance, direction.getStepY() * distance,
                        direction.getStepZ() * distance);
        // The union of base and head replaces vanilla's shape.
        callback.setReturnValue(Shapes.or(base, head));
    }
}

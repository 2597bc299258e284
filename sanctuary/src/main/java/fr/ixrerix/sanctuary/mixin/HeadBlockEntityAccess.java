/*
 * Adds a setter for a block entity's worldPosition; @Mutable makes that final field writable, so a
 * block entity can be given another position.
 */
package fr.ixrerix.sanctuary.mixin;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(BlockEntity.class)
public interface HeadBlockEntityAccess {
    @Mutable @Accessor("worldPosition")
    void sanctuary$position(BlockPos position);
}

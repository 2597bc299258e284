/*
 * Gives menus opened at a session position a ContainerLevelAccess built by HeadBlockService.access
 * instead of the default one.
 */
package fr.ixrerix.sanctuary.mixin;

import fr.ixrerix.sanctuary.cosmetics.HeadBlockService;

import net.minecraft.core.BlockPos;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ContainerLevelAccess.class)
public interface HeadBlockMenuAccessMixin {
    /**
     * Injects into the interface's static factory; when no session covers the position, the normal
     * create runs unchanged.
     */
    @Inject(method = "create", at = @At("HEAD"), cancellable = true)
    private static void sanctuary$access(Level level, BlockPos pos, CallbackInfoReturnable<ContainerLevelAccess> ci) {
        HeadBlockService.Session s = HeadBlockService.at(level, pos);
        if (s != null) ci.setReturnValue(HeadBlockService.access(s));
    }
}

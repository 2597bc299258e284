/*
 * Redirects a level's sounds, events, item spawns and block updates around head-block sessions
 * from HeadBlockService. The hooks keyed on HeadBlockService.current act only when that session
 * belongs to this level. The block event and block update hooks instead look up a session by
 * position.
 */
package fr.ixrerix.sanctuary.mixin;

import fr.ixrerix.sanctuary.cosmetics.HeadBlockService;
import fr.ixrerix.sanctuary.cosmetics.HeadEquipment;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.JukeboxBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ServerLevel.class)
public abstract class HeadBlockServerLevelMixin {
    @ModifyVariable(method = "playSeededSound(Lnet/minecraft/world/entity/Entity;DDDLnet/minecraft/core/Holder;"
            + "Lnet/minecraft/sounds/SoundSource;FFJ)V", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private Entity sanctuary$soundAudience(Entity excluded) {
        HeadBlockService.Session s = HeadBlockService.current();
        return s != null && s.level() == (Object) this ? null : excluded;
    }

    @ModifyVariable(method = "playSeededSound(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/entity/Entity;"
            + "Lnet/minecraft/core/Holder;Lnet/minecraft/sounds/SoundSource;FFJ)V",
            at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private Entity sanctuary$entitySoundAudience(Entity excluded) {
        HeadBlockService.Session s = HeadBlockService.current();
        return s != null && s.level() == (Object) this ? null : excluded;
    }

    @ModifyVariable(method = "levelEvent", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private Entity sanctuary$eventAudience(Entity excluded) {
        HeadBlockService.Session s = HeadBlockService.current();
        return s != null && s.level() == (Object) this ? null : excluded;
    }

    // Suppresses the jukebox record start/stop level events while a head-worn jukebox is active
    @Inject(method = "levelEvent", at = @At("HEAD"), cancellable = true)
    private void sanctuary$recordSound(Entity player, int event, BlockPos pos, int data, CallbackInfo ci) {
        HeadBlockService.Session s = HeadBlockService.current();
        if (s != null && s.level() == (Object) this && s.entity instanceof JukeboxBlockEntity
                && (event == 1010 || event == 1011)) {
            ci.cancel();
        }
    }

    @Inject(method = "addFreshEntity", at = @At("HEAD"), cancellable = true)
    private void sanctuary$returnItems(Entity entity, CallbackInfoReturnable<Boolean> ci) {
        HeadBlockService.Session s = HeadBlockService.current();
        // Only item entities are intercepted, and only while the session's returning flag is set.
        if (s == null || s.level() != (Object) this || !s.returning || !(entity instanceof ItemEntity item)) return;
        ItemStack stack = item.getItem();
        // Clearing the flag lets an item entity that HeadEquipment.drop itself spawns through this
        // method be added normally instead of being intercepted again. The finally block restores
        // the flag even if the drop throws.
        s.returning = false;
        try {
            HeadEquipment.drop(s.wearer, stack);
        } finally {
            s.returning = true;
        }
        // Returning true cancels vanilla, so the original item entity is never added, but the
        // caller still sees success.
        ci.setReturnValue(true);
    }

    @Inject(method = "blockEvent", at = @At("HEAD"), cancellable = true)
    private void sanctuary$event(BlockPos pos, Block block, int type, int data, CallbackInfo ci) {
        HeadBlockService.Session s = HeadBlockService.at((ServerLevel) (Object) this, pos);
        if (s != null) {
            // The session receives the event type and data in place of the vanilla block event
            // queue.
            s.event(type, data);
            ci.cancel();
        }
    }

    @Inject(method = "sendBlockUpdated", at = @At("HEAD"), cancellable = true)
    private void sanctuary$update(BlockPos pos, BlockState old, BlockState state, int flags, CallbackInfo ci) {
        // Vanilla's update notification for a session's position is skipped entirely.
        if (HeadBlockService.at((ServerLevel) (Object) this, pos) != null) ci.cancel();
    }
}

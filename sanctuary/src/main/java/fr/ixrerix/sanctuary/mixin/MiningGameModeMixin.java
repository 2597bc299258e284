package fr.ixrerix.sanctuary.mixin;

import fr.ixrerix.sanctuary.mining.MiningVanillaAccess;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ServerPlayerGameMode;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/** The player's game mode drops its own block breaking, and its crack overlay, when a Sanctuary operation takes the blocks over. */
@Mixin(ServerPlayerGameMode.class)
public abstract class MiningGameModeMixin implements MiningVanillaAccess {
    @Shadow @Final protected ServerPlayer player;
    @Shadow private boolean isDestroyingBlock;
    @Shadow private boolean hasDelayedDestroy;
    @Shadow private BlockPos destroyPos;

    /**
     * Clearing both flags leaves vanilla with no break in progress or pending. A progress of -1
     * removes the crack overlay at destroyPos for this player's id.
     */
    @Override
    public void sanctuary$cancelVanillaMining() {
        this.isDestroyingBlock = false;
        this.hasDelayedDestroy = false;
        this.player.level().destroyBlockProgress(this.player.getId(), this.destroyPos, -1);
    }
}

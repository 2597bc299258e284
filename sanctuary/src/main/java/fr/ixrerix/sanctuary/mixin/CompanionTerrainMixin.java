/*
 * Adjusts freezing, block speed and movement collision for players with certain companions. The
 * freeze hook rewrites the new frozen-tick count before it is stored. The speed hook rewrites the
 * finished block speed factor. The collision hook extends the list of entity shapes that collision
 * reads. The speed hook takes the companion from CompanionLocalState and so runs on both client
 * and server, while the freeze hook checks CompanionService and acts only for server players.
 */
package fr.ixrerix.sanctuary.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import fr.ixrerix.sanctuary.companion.CompanionEffects;
import fr.ixrerix.sanctuary.companion.CompanionLocalState;
import fr.ixrerix.sanctuary.companion.CompanionPlatform;
import fr.ixrerix.sanctuary.companion.CompanionService;
import fr.ixrerix.sanctuary.companion.CompanionType;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Freezing, Honey Block-aware movement and the happy ghast's cloud platform. */
@Mixin(Entity.class)
public abstract class CompanionTerrainMixin {
    /**
     * Per-entity carry of skipped freeze progress; each qualifying increment adds 0.2, so the
     * value stays near a multiple of 0.2 below 1.
     */
    @Unique private double sanctuary$freezeFraction;

    /** With the Sheep companion, roughly one in five freeze increments is skipped. */
    @ModifyVariable(method = "setTicksFrozen", at = @At("HEAD"), argsOnly = true)
    private int sanctuary$freeze(int value) {
        // Only a one-tick increase for a server player with the Sheep companion is touched;
        // thawing, resets and jumps of more than one tick pass through unchanged.
        if (!((Object)this instanceof ServerPlayer p) || value != p.getTicksFrozen() + 1 || !CompanionService.has(p, CompanionType.SHEEP)) return value;
        sanctuary$freezeFraction += 0.2;
        // Trace: five increments give 0.2, 0.4, 0.6, 0.8 and then about 1.0, so the fifth call
        // returns the old count and subtracts 1; the 0.999 threshold absorbs rounding in the
        // summed doubles.
        if (sanctuary$freezeFraction >= 0.999) { sanctuary$freezeFraction -= 1; return value - 1; }
        return value;
    }

    /**
     * Runs after vanilla has computed the factor, so each branch starts from the block's own
     * value.
     */
    @Inject(method = "getBlockSpeedFactor", at = @At("RETURN"), cancellable = true)
    private void sanctuary$honey(CallbackInfoReturnable<Float> cir) {
        if (!((Object)this instanceof Player p)) return;
        CompanionType type = CompanionLocalState.passive(p);
        float base = cir.getReturnValue();
        // Surefoot is read from the server's effect record on the server and from a locally stored
        // game-time deadline on the client; Math.max lifts slowing blocks to 1 but keeps faster
        // ones. Slime on honey, either in the player's block or the one below, closes 15% of the
        // gap to normal speed, e.g. a base of 0.4 becomes 0.4 + 0.6 × 0.15 = 0.49.
        if (type == CompanionType.CAMEL_HUSK && (p instanceof ServerPlayer server
                ? CompanionEffects.has(server, CompanionEffects.Kind.SUREFOOT)
                : p.level().getGameTime() < CompanionLocalState.surefootUntil)) cir.setReturnValue(Math.max(1, base));
        else if (type == CompanionType.SLIME && (p.level().getBlockState(p.blockPosition()).is(Blocks.HONEY_BLOCK)
                || p.level().getBlockState(p.getBlockPosBelowThatAffectsMyMovement()).is(Blocks.HONEY_BLOCK)))
            cir.setReturnValue(base + (1 - base) * 0.15F);
        // A separate if, but the companion types exclude each other, so only one branch changes
        // the value; Bogged on mud multiplies the vanilla base by 1.10, e.g. 1.0 becomes 1.1.
        if (type == CompanionType.BOGGED && p.level().getBlockState(p.getBlockPosBelowThatAffectsMyMovement()).is(Blocks.MUD))
            cir.setReturnValue(base * 1.10F);
    }

    /** The cloud platform joins the entity shapes that movement collides with (the player stands on it). */
    @WrapOperation(method = "collide", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/Level;getEntityCollisions(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/phys/AABB;)Ljava/util/List;"))
    private List<VoxelShape> sanctuary$cloudPlatform(Level level, Entity entity, AABB area, Operation<List<VoxelShape>> original) {
        // Vanilla's entity collisions are gathered first, then CompanionPlatform.collide receives
        // the entity, the swept box and that list, and its result is what collide uses.
        return CompanionPlatform.collide(entity, area, original.call(level, entity, area));
    }
}

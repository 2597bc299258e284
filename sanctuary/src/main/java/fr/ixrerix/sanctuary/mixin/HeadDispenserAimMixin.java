/*
 * Re-aims projectiles fired by a dispenser that a living entity wears as a head block. The
 * projectile spawn call is wrapped. When the dispensing block maps to a HeadBlockService session
 * for that same block entity, the projectile is moved to the wearer's head, owned by the wearer
 * and shot along their look vector. Otherwise, the vanilla arguments pass through unchanged.
 */
package fr.ixrerix.sanctuary.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import fr.ixrerix.sanctuary.cosmetics.HeadBlockService;

import net.minecraft.core.dispenser.BlockSource;
import net.minecraft.core.dispenser.ProjectileDispenseBehavior;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(ProjectileDispenseBehavior.class)
public abstract class HeadDispenserAimMixin {
    // A dispenser worn as a head block fires from the wearer's head along their line of sight
    @WrapOperation(method = "execute", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/entity/projectile/Projectile;spawnProjectileUsingShoot"
                    + "(Lnet/minecraft/world/entity/projectile/Projectile;Lnet/minecraft/server/level/ServerLevel;"
                    + "Lnet/minecraft/world/item/ItemStack;DDDFF)Lnet/minecraft/world/entity/projectile/Projectile;"))
    private Projectile sanctuary$aim(Projectile projectile, ServerLevel level, ItemStack stack,
                                     double x, double y, double z, float power, float uncertainty,
                                     Operation<Projectile> original, @Local(argsOnly = true) BlockSource source) {
        HeadBlockService.Session session = HeadBlockService.at(level, source.pos());
        // If any of these checks fails, the projectile keeps the position, owner and direction
        // vanilla gave it.
        if (session != null && session.entity == source.blockEntity()
                && source.state().is(Blocks.DISPENSER) && session.valid(session.wearer)) {
            LivingEntity wearer = session.wearer;
            Vec3 look = wearer.getLookAngle();
            // This is the eye position lifted 0.4925 and pushed 0.35 along the look vector:
            // looking straight along +x gives eye + (0.35, 0.4925, 0).
            projectile.setPos(wearer.getEyePosition().add(0.0, 0.4925, 0.0).add(look.scale(0.35)));
            projectile.setOwner(wearer);
            // Only the direction changes; power and uncertainty keep their vanilla values, so
            // speed and spread match a normal dispenser.
            x = look.x;
            y = look.y;
            z = look.z;
        }
        return original.call(projectile, level, stack, x, y, z, power, uncertainty);
    }
}

/*
 * Tags mobs spawned with reason COMMAND, SPAWN_ITEM_USE, MOB_SUMMONED or SPAWNER with the entity
 * tag sanctuary:no_familiar_training. The tag is added at the start of finalizeSpawn, before
 * vanilla's own setup. Any other spawn reason leaves the mob untagged, and adding the tag again
 * has no further effect.
 */
package fr.ixrerix.sanctuary.mixin;

import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.level.ServerLevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Mob.class)
public abstract class FamiliarTrainingSpawnMixin {
    @Inject(method = "finalizeSpawn", at = @At("HEAD"))
    private void sanctuary$nonTrainingSpawn(ServerLevelAccessor level, DifficultyInstance difficulty,
            EntitySpawnReason reason, SpawnGroupData data, CallbackInfoReturnable<SpawnGroupData> cir) {
        if (reason == EntitySpawnReason.COMMAND || reason == EntitySpawnReason.SPAWN_ITEM_USE
                || reason == EntitySpawnReason.MOB_SUMMONED || reason == EntitySpawnReason.SPAWNER)
            ((Mob)(Object)this).entityTags().add("sanctuary:no_familiar_training");
    }
}

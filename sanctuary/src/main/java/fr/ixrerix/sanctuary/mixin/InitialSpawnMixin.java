/*
 * Finishes world spawn setup after vanilla has chosen the initial spawn, so the choice made here
 * replaces vanilla's. Levels generated by ExpansionChunkGenerator get their spawn from the
 * expansion session's landing point; all others go to SanctuarySpawn.
 */
package fr.ixrerix.sanctuary.mixin;

import fr.ixrerix.sanctuary.expansion.ExpansionChunkGenerator;
import fr.ixrerix.sanctuary.expansion.ExpansionRuntime;
import fr.ixrerix.sanctuary.worldgen.SanctuarySpawn;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.progress.LevelLoadListener;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.level.storage.ServerLevelData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MinecraftServer.class)
public abstract class InitialSpawnMixin {
    @Inject(method = "setInitialSpawn", at = @At("RETURN"))
    private static void sanctuary$initialSpawn(ServerLevel level, ServerLevelData data, boolean bonusChest,
            boolean debugWorld, LevelLoadListener listener, CallbackInfo ci) {
        if (level.getChunkSource().getGenerator() instanceof ExpansionChunkGenerator) {
            BlockPos pos = ExpansionRuntime.session(level).landing("sanctuary");
            // The respawn point is always recorded in the Overworld with yaw and pitch zero. The
            // early return keeps SanctuarySpawn from running afterwards.
            level.setRespawnData(LevelData.RespawnData.of(Level.OVERWORLD, pos, 0.0F, 0.0F));
            return;
        }
        SanctuarySpawn.initialize(level);
    }
}

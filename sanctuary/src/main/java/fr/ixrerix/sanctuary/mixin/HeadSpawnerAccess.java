/*
 * Exposes a setter for a spawner's spawnDelay so callers can set the countdown directly.
 */
package fr.ixrerix.sanctuary.mixin;

import net.minecraft.world.level.BaseSpawner;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(BaseSpawner.class)
public interface HeadSpawnerAccess {
    @Accessor("spawnDelay")
    void sanctuary$delay(int delay);
}

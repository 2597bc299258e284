/*
 * Exposes the SimpleRegionStorage behind the entity storage, so callers can reach entity chunk
 * data at that level.
 */
package fr.ixrerix.sanctuary.mixin;

import net.minecraft.world.level.chunk.storage.EntityStorage;
import net.minecraft.world.level.chunk.storage.SimpleRegionStorage;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(EntityStorage.class)
public interface ExpansionVoidEntityStorageAccess {
	@Accessor("simpleRegionStorage") SimpleRegionStorage sanctuary$simpleRegionStorage();
}

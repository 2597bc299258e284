/*
 * Exposes a section storage's region storage, its loaded sections, its pending loads and its load
 * lock. The storage map is typed with PoiSection, so callers should use it only on a section
 * storage that holds POI sections. The returned maps are the live fields.
 */
package fr.ixrerix.sanctuary.mixin;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import net.minecraft.world.entity.ai.village.poi.PoiSection;
import net.minecraft.world.level.chunk.storage.SectionStorage;
import net.minecraft.world.level.chunk.storage.SimpleRegionStorage;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(SectionStorage.class)
public interface ExpansionVoidPoiStorageAccess {
	@Accessor("simpleRegionStorage") SimpleRegionStorage sanctuary$simpleRegionStorage();
	@Accessor("storage") Long2ObjectMap<Optional<PoiSection>> sanctuary$storage();
	@Accessor("pendingLoads") Long2ObjectMap<CompletableFuture<?>> sanctuary$pendingLoads();
	@Accessor("loadLock") Object sanctuary$loadLock();
}

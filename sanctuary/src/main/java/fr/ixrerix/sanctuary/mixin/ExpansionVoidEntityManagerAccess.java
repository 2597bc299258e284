/*
 * Exposes private fields of the persistent entity section manager: its disk storage, its in-memory
 * section storage, the queue of chunk entity batches waiting to load and the per-chunk load status
 * map. Each accessor returns the live field, so reads see vanilla's current state and changes
 * affect it.
 */
package fr.ixrerix.sanctuary.mixin;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;

import java.util.Queue;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.entity.ChunkEntities;
import net.minecraft.world.level.entity.EntityPersistentStorage;
import net.minecraft.world.level.entity.EntitySectionStorage;
import net.minecraft.world.level.entity.PersistentEntitySectionManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Accessors for the entity manager's private storage and chunk load state. */
@Mixin(PersistentEntitySectionManager.class)
public interface ExpansionVoidEntityManagerAccess {
	@Accessor("permanentStorage") EntityPersistentStorage<Entity> sanctuary$permanentStorage();
	@Accessor("sectionStorage") EntitySectionStorage<Entity> sanctuary$sectionStorage();
	@Accessor("loadingInbox") Queue<ChunkEntities<Entity>> sanctuary$loadingInbox();
	/**
	 * The wildcard enum value type lets callers read statuses as enums without naming vanilla's
	 * enum, and keeps them from putting values in.
	 */
	@Accessor("chunkLoadStatuses") Long2ObjectMap<? extends Enum<?>> sanctuary$chunkLoadStatuses();
}

/*
 * Exposes the server level's entity manager and its two block-event collections: the queued block
 * events and the list vanilla keeps for rescheduling. The accessors return the live collections.
 */
package fr.ixrerix.sanctuary.mixin;

import it.unimi.dsi.fastutil.objects.ObjectLinkedOpenHashSet;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockEventData;
import net.minecraft.world.level.entity.PersistentEntitySectionManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ServerLevel.class)
public interface ExpansionVoidServerLevelAccess {
	@Accessor("entityManager") PersistentEntitySectionManager<Entity> sanctuary$entityManager();
	@Accessor("blockEvents") ObjectLinkedOpenHashSet<BlockEventData> sanctuary$blockEvents();
	@Accessor("blockEventsToReschedule") List<BlockEventData> sanctuary$blockEventsToReschedule();
}

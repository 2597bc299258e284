/*
 * Counts the item stacks that are currently loaded on the server and returns them as a Snapshot
 * with four parts: online players' inventories plus the stack on each player's cursor,
 * block-entity containers in full loaded chunks, container entities, and dropped item entities.
 * snapshot goes through the players first, then through each level's chunks and entities. Along
 * the way it adds up totals per item id and fills the Coverage counters. Containers whose loot
 * table has not been rolled yet are counted as containers, but their contents are not read.
 */
package fr.ixrerix.sanctuary.knowledge.census;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.RandomizableContainer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.vehicle.ContainerEntity;
import net.minecraft.world.item.ItemStack;

public final class StockCensus {
	private StockCensus() {}

	/**
	 * Throws IllegalStateException when called off the server thread, because it reads live world
	 * and inventory state directly.
	 */
	public static Snapshot snapshot(MinecraftServer server) {
		if (!server.isSameThread()) throw new IllegalStateException("Stock census must run on the server thread");
		var players = new TreeMap<String, Long>();
		var blocks = new TreeMap<String, Long>();
		var entities = new TreeMap<String, Long>();
		var ground = new TreeMap<String, Long>();
		long loadedDimensions = 0;
		long loadedChunks = 0;
		long blockContainers = 0;
		long entityContainers = 0;
		long groundItems = 0;
		long pendingLoot = 0;
		long pendingBlockEntities = 0;
		for (var player : server.getPlayerList().getPlayers()) {
			count(player.getInventory(), players);
			// Adds the stack held on the cursor in an open menu, which is not stored in the
			// player's inventory.
			if (player.containerMenu != null) add(player.containerMenu.getCarried(), players);
		}
		for (var level : server.getAllLevels()) {
			loadedDimensions++;
			for (var chunk : LoadedChunks.full(level)) {
				loadedChunks++;
				// Subtracting the loaded block entities from the positions the chunk lists gives
				// the ones still waiting to be created; for example, 12 positions with 10 loaded
				// adds 2.
				pendingBlockEntities += chunk.getBlockEntitiesPos().size() - chunk.getBlockEntities().size();
				for (var blockEntity : chunk.getBlockEntities().values()) {
					if (blockEntity.isRemoved() || !(blockEntity instanceof Container container)) continue;
					// Unrolled loot has no real contents yet, so such a container only goes into
					// the pendingLoot tally and is not read.
					if (pendingLoot(container)) {
						pendingLoot++;
						continue;
					}
					blockContainers++;
					count(container, blocks);
				}
			}
			for (var entity : level.getAllEntities()) {
				// Players are skipped here because the first loop already counted their
				// inventories.
				if (entity.isRemoved() || entity instanceof ServerPlayer) continue;
				if (entity instanceof ItemEntity item) {
					groundItems++;
					add(item.getItem(), ground);
					continue;
				}
				if (entity instanceof Container container) {
					if (pendingLoot(container)) {
						pendingLoot++;
						continue;
					}
					entityContainers++;
					count(container, entities);
				}
			}
		}
		return new Snapshot(server.getTickCount(), players, blocks, entities, ground,
				new Coverage(loadedDimensions, loadedChunks, server.getPlayerList().getPlayers().size(),
						blockContainers, entityContainers, groundItems, pendingLoot, pendingBlockEntities));
	}

	/**
	 * True when a block container or a container entity still has a loot table that has not been
	 * rolled.
	 */
	private static boolean pendingLoot(Container container) {
		return container instanceof RandomizableContainer randomizable && randomizable.getLootTable() != null
				|| container instanceof ContainerEntity entity && entity.getContainerLootTable() != null;
	}

	private static void count(Container container, Map<String, Long> result) {
		for (int slot = 0; slot < container.getContainerSize(); slot++) {
			add(container.getItem(slot), result);
		}
	}

	/**
	 * Keys each stack by its registry id string. Math::addExact makes a total that passes
	 * Long.MAX_VALUE throw ArithmeticException instead of wrapping. Empty stacks are skipped, so
	 * they never create a key.
	 */
	private static void add(ItemStack stack, Map<String, Long> result) {
		if (stack.isEmpty()) return;
		result.merge(BuiltInRegistries.ITEM.getKey(stack.getItem()).toString(), (long) stack.getCount(), Math::addExact);
	}

	/**
	 * Copies the map into a sorted TreeMap before wrapping it, so the snapshot keeps id order and
	 * later changes to the source map do not reach it.
	 */
	private static Map<String, Long> immutable(Map<String, Long> items) {
		return Collections.unmodifiableMap(new TreeMap<>(items));
	}

	public record Snapshot(long serverTick, Map<String, Long> playerItems, Map<String, Long> blockContainerItems,
			Map<String, Long> entityContainerItems, Map<String, Long> groundItems, Coverage coverage) {
		public Snapshot {
			playerItems = immutable(playerItems);
			blockContainerItems = immutable(blockContainerItems);
			entityContainerItems = immutable(entityContainerItems);
			groundItems = immutable(groundItems);
		}

		/**
		 * Sums one item id across all four maps, treating a missing key as 0; for example, 5 held
		 * plus 3 on the ground gives 8. Overflow throws ArithmeticException.
		 */
		public long total(String itemId) {
			return Math.addExact(Math.addExact(playerItems.getOrDefault(itemId, 0L), blockContainerItems.getOrDefault(itemId, 0L)),
					Math.addExact(entityContainerItems.getOrDefault(itemId, 0L), groundItems.getOrDefault(itemId, 0L)));
		}
	}

	// Fixed flags stating which stocks the census leaves out.
	public record Coverage(
			long dimensions,
			long loadedChunks,
			long onlinePlayers,
			long scannedBlockContainers,
			long scannedEntityContainers,
			long groundItemEntities,
			long pendingLootContainers,
			long pendingBlockEntities
	) {
		/**
		 * These values are constants and do not depend on the counters in the record.
		 */
		public boolean partial() { return true; }
		public boolean loadedOnly() { return true; }
		public boolean nestedContentsIncluded() { return false; }
		public boolean offlineIncluded() { return false; }
		public boolean enderStorageIncluded() { return false; }
		public boolean menuInputsIncluded() { return false; }
		public boolean mobInventoriesIncluded() { return false; }
		public boolean mobEquipmentIncluded() { return false; }
	}
}

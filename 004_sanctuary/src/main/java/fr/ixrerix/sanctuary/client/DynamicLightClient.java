/*
 * Gathers light sources on the client every few ticks and publishes them for renderers. register
 * loads the config and turns configured item overrides into a per-item table. It also hooks a
 * toggle key, a disconnect reset and an end-of-tick handler into Fabric events. Each tick checks
 * the level, periodically scans nearby entities into a DynamicLightField, publishes a new snapshot
 * when update reports a change, then drains a bounded number of dirty sections for re-render.
 * Readers go through snapshot, which only hands out the published field for the level it was built
 * for.
 */
package fr.ixrerix.sanctuary.client;

import com.mojang.blaze3d.platform.InputConstants;

import fr.ixrerix.sanctuary.cosmetics.HeadCosmeticService;
import fr.ixrerix.sanctuary.lighting.DynamicLightField;
import fr.ixrerix.sanctuary.lighting.ItemLightEmission;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public final class DynamicLightClient {
	// Published snapshot, tied to the level it was computed for.
	private record View(ClientLevel level, DynamicLightField.Snapshot field) {
	}

	/**
	 * Volatile so readers see a whole View swapped in at once; it starts with no level and the
	 * EMPTY snapshot.
	 */
	private static volatile View view = new View(null, DynamicLightField.Snapshot.EMPTY);
	private static DynamicLightField field = new DynamicLightField();
	/**
	 * Null until register runs; tick reads it without a check, so register must come first.
	 */
	private static DynamicLightConfig config;
	private static final Map<Item, Integer> overrides = new IdentityHashMap<>();
	private static int ticks;
	private DynamicLightClient() {
	}

	public static void register(KeyMapping.Category category) {
		config = DynamicLightConfig.load();
		config.itemOverrides.forEach((key, value) -> {
			Identifier id = Identifier.tryParse(key);
			if (id != null && value != null) {
				// Override values are clamped to 0..15, so 20 becomes 15 and -3 becomes 0; an
				// override of 0 suppresses the item's own light. Unparsable or unregistered ids
				// are dropped.
				BuiltInRegistries.ITEM.getOptional(id).ifPresent(item -> overrides.put(item, Math.max(0, Math.min(15, value))));
			}
		});
		KeyMapping toggle = KeyMappingHelper.registerKeyMapping(new KeyMapping(
				"sanctuary.lights.key", InputConstants.Type.KEYBOARD, InputConstants.UNKNOWN.getValue(), category));
		ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> reset(null));
		ClientTickEvents.END_CLIENT_TICK.register(client -> {
			while (toggle.consumeClick()) {
				config.enabled = !config.enabled;
				// Zeroing ticks makes the next tick rebuild sources at once, so toggling off
				// clears lights without waiting for the interval.
				ticks = 0;
				if (client.player != null) {
					client.player.sendOverlayMessage(Component.translatable(config.enabled
							? "sanctuary.lights.on" : "sanctuary.lights.off"));
				}
			}
			tick(client);
		});
	}

	public static DynamicLightField.Snapshot snapshot(ClientLevel level) {
		View current = view;
		// A level mismatch yields EMPTY, so lights computed for a previous level are never handed
		// out for a new one.
		return current.level == level ? current.field : DynamicLightField.Snapshot.EMPTY;
	}

	public static int pendingSections() {
		return field.pendingCount();
	}

	private static void reset(ClientLevel level) {
		field = new DynamicLightField();
		view = new View(level, field.snapshot());
		ticks = 0;
	}

	// Configured overrides take precedence over the item's own light level.
	private static int emission(ItemStack stack) {
		// -1 stands for no override; stored overrides are never negative after the clamp in
		// register.
		return overrides.getOrDefault(stack.getItem(), -1) >= 0
				? overrides.get(stack.getItem()) : ItemLightEmission.of(stack);
	}

	private static void tick(Minecraft client) {
		// Runs before the null and pause check so leaving a level drops the old field even while
		// no level is loaded.
		if (view.level != client.level) {
			reset(client.level);
		}
		if (client.level == null || client.getCameraEntity() == null || client.isPaused()) {
			return;
		}
		// As loaded, updateIntervalTicks is at least 2, so the modulo is never by zero; with 4,
		// sources are rebuilt on ticks 0, 4, 8 and so on.
		if (ticks++ % config.updateIntervalTicks == 0) {
			// When disabled, this empty list still goes to update, which clears existing lights.
			List<DynamicLightField.Source> sources = List.of();
			if (config.enabled) {
				Vec3 eye = client.getCameraEntity().getEyePosition();
				DynamicLightField.Collector collect = new DynamicLightField.Collector(config.dropClusterSize);
				// Compared with squared distances to avoid a square root; a range of 48 gives
				// 2304.
				double distance = config.range * config.range;
				for (Entity entity : client.level.entitiesForRendering()) {
					if (entity.isRemoved() || entity.distanceToSqr(eye) > distance) {
						continue;
					}
					boolean drop = entity instanceof ItemEntity;
					// Burning entities emit full light whatever they hold.
					int light = entity.isOnFire() ? 15 : 0;
					double y = entity.getY() + entity.getBbHeight() * 0.5D;
					if (entity instanceof ItemEntity item) {
						light = Math.max(light, emission(item.getItem()));
					} else if (entity instanceof LivingEntity living) {
						// Spectator players are skipped even when on fire.
						if (living instanceof Player player && player.isSpectator()) {
							continue;
						}
						light = Math.max(light, Math.max(emission(living.getMainHandItem()), emission(living.getOffhandItem())));
						light = Math.max(light, emission(living.getItemBySlot(EquipmentSlot.HEAD)));
						light = Math.max(light, emission(HeadCosmeticService.appearance(living)));
						// Living entities are lit from eye height; others from the middle of their
						// bounding box.
						y = entity.getEyeY();
					}
					if (light > 0) {
						collect.add(entity.getId(), drop, entity.getX(), y, entity.getZ(), light);
					}
				}
				// The local player's id, or -1 with no player, goes to finish along with the
				// camera eye position.
				sources = collect.finish(config.maxSources, eye.x, eye.y, eye.z,
						client.player == null ? -1L : client.player.getId());
			}
			if (field.update(sources)) {
				view = new View(client.level, field.snapshot());
			}
		}
		// Drain runs on every unpaused tick, not only on rebuild ticks, so section re-renders are
		// spread out at sectionUpdatesPerTick per tick.
		field.drain(config.sectionUpdatesPerTick, key -> client.levelExtractor.setSectionDirty(
				DynamicLightField.sectionX(key), DynamicLightField.sectionY(key), DynamicLightField.sectionZ(key)));
	}
}

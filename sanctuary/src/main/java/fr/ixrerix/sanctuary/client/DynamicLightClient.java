/*
 * Each client tick this file first lets a key flip the feature on or off. Then, every configured
 * number of ticks, it scans the entities being rendered near the camera and works out a light
 * level and an optional tint for each one from fire and from held, worn, cosmetic or dropped
 * items. Those sources go into a DynamicLightField. When the field reports a change, a fresh View
 * is published for renderers to read through snapshot(level). Every tick, a bounded number of
 * pending section keys are drained and marked dirty. Changing level or disconnecting replaces the
 * field and clears the colour cache.
 */
package fr.ixrerix.sanctuary.client;

import com.mojang.blaze3d.platform.InputConstants;

import fr.ixrerix.sanctuary.client.shader.ColoredLightMaterials;
import fr.ixrerix.sanctuary.client.shader.VanillaLight;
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
import net.minecraft.client.renderer.block.BlockStateModelSet;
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
	/**
	 * Level and snapshot are replaced together in one volatile write, so a reader never pairs one
	 * level with another level's snapshot.
	 */
	private record View(ClientLevel level, DynamicLightField.Snapshot field) {
	}

	private static volatile View view = new View(null, DynamicLightField.Snapshot.EMPTY);
	private static DynamicLightField field = new DynamicLightField();
	private static DynamicLightConfig config;
	/**
	 * Per-item light overrides from the config, already clamped to 0..15 and keyed by item
	 * identity.
	 */
	private static final Map<Item, Integer> overrides = new IdentityHashMap<>();
	private static int ticks;
	private static boolean invalidatingSections; //set while sections are being marked dirty
	private static final ColoredLightMaterials colors = new ColoredLightMaterials();
	/**
	 * Last block model set seen; when the client returns a different instance, cached item colours
	 * are discarded.
	 */
	private static Object models;

	/**
	 * Lets other code tell that a section is being marked dirty by this class's drain step rather
	 * than by anything else.
	 */
	public static boolean invalidatingSections() {
		return invalidatingSections;
	}

	//Energy-weighted colour of one source, keeping the strongest value per channel.
	private static final class ColorMix {
		double r, g, b;

		/**
		 * Unlit inputs are ignored, so a colour only counts when its source actually emits light.
		 */
		void add(int light, int color) {
			if (light <= 0) return;
			double energy = Math.pow(0.8, 15 - light); //each missing light level dims the colour by 20%
			r = Math.max(r, ((color >> 16) & 255) * energy);
			g = Math.max(g, ((color >> 8) & 255) * energy);
			b = Math.max(b, (color & 255) * energy);
		}

		/**
		 * Scales so the brightest channel becomes 255, e.g. r=100, g=50, b=0 gives 0xFF8000; the
		 * 1e-8 floor keeps an empty mix at 0 instead of dividing by zero.
		 */
		int result() {
			double m = Math.max(1.0e-8, Math.max(r, Math.max(g, b)));
			return ((int) Math.round(r / m * 255) << 16)
					| ((int) Math.round(g / m * 255) << 8)
					| (int) Math.round(b / m * 255);
		}
	}

	private DynamicLightClient() {
	}

	/**
	 * Must run before the first tick, since tick reads config; override entries with unparsable
	 * ids, unknown items or null values are skipped, and values are clamped, so 20 becomes 15 and
	 * -3 becomes 0.
	 */
	public static void register(KeyMapping.Category category) {
		config = DynamicLightConfig.load();
		config.itemOverrides.forEach((key, value) -> {
			Identifier id = Identifier.tryParse(key);
			if (id != null && value != null) {
				BuiltInRegistries.ITEM.getOptional(id).ifPresent(item ->
						overrides.put(item, Math.max(0, Math.min(15, value))));
			}
		});
		KeyMapping toggle = KeyMappingHelper.registerKeyMapping(new KeyMapping(
				"sanctuary.lights.key", InputConstants.Type.KEYBOARD, InputConstants.UNKNOWN.getValue(), category));
		ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> reset(null));
		ClientTickEvents.END_CLIENT_TICK.register(client -> {
			while (toggle.consumeClick()) {
				config.enabled = !config.enabled;
				// Resetting the counter makes the next scan run on this same tick; when disabled,
				// that scan submits an empty source list, which clears existing lights.
				ticks = 0;
				if (client.player != null) {
					client.player.sendOverlayMessage(Component.translatable(config.enabled
							? "sanctuary.lights.on" : "sanctuary.lights.off"));
				}
			}
			tick(client);
		});
	}

	/**
	 * Callers asking about any level other than the published one get EMPTY.
	 */
	public static DynamicLightField.Snapshot snapshot(ClientLevel level) {
		View current = view;
		return current.level == level ? current.field : DynamicLightField.Snapshot.EMPTY;
	}

	public static int pendingSections() {
		return field.pendingCount();
	}

	private static void reset(ClientLevel level) {
		field = new DynamicLightField();
		view = new View(level, field.snapshot());
		ticks = 0;
		colors.clear();
		models = null;
	}

	/**
	 * A configured override wins whenever present, so an override of 0 silences an item that would
	 * normally glow; otherwise ItemLightEmission decides.
	 */
	private static int emission(ItemStack stack) {
		return overrides.getOrDefault(stack.getItem(), -1) >= 0
				? overrides.get(stack.getItem())
				: ItemLightEmission.of(stack);
	}

	private static void tick(Minecraft client) {
		// The level change is checked before the null and paused guards, so leaving a world still
		// drops the old field.
		if (view.level != client.level) reset(client.level);
		if (client.level == null || client.getCameraEntity() == null || client.isPaused()) return;
		// With an interval of 4, scans run on counts 0, 4, 8 and so on, while draining below still
		// happens every tick.
		if (ticks++ % config.updateIntervalTicks == 0) {
			List<DynamicLightField.Source> sources = List.of();
			if (config.enabled) {
				BlockStateModelSet currentModels = client.getModelManager().getBlockStateModelSet();
				if (models != currentModels) {
					colors.clear();
					models = currentModels;
				}
				boolean tinted = VanillaLight.coloredLights();
				Vec3 eye = client.getCameraEntity().getEyePosition();
				var collect = new DynamicLightField.Collector(config.dropClusterSize);
				double distance = config.range * config.range;
				for (Entity entity : client.level.entitiesForRendering()) {
					if (entity.isRemoved() || entity.distanceToSqr(eye) > distance) continue;
					boolean drop = entity instanceof ItemEntity;
					// Burning entities count as full light 15 with an orange tint.
					int light = entity.isOnFire() ? 15 : 0;
					var mix = new ColorMix();
					if (light > 0) mix.add(light, 0xFFAA55);
					// Non-living entities emit from mid-height; living ones switch to eye height
					// below.
					double y = entity.getY() + entity.getBbHeight() * 0.5;
					if (entity instanceof ItemEntity item) {
						int emitted = emission(item.getItem());
						light = Math.max(light, emitted);
						if (emitted > 0 && tinted) mix.add(emitted, colors.color(item.getItem()));
					} else if (entity instanceof LivingEntity living) {
						// Spectator players are skipped entirely, even when on fire.
						if (living instanceof Player player && player.isSpectator()) continue;
						// The brightest of the main hand, off hand, head slot and head cosmetic
						// sets the entity's level, and each glowing stack contributes to the tint.
						for (ItemStack stack : new ItemStack[]{
								living.getMainHandItem(), living.getOffhandItem(),
								living.getItemBySlot(EquipmentSlot.HEAD),
								HeadCosmeticService.appearance(living)}) {
							int emitted = emission(stack);
							light = Math.max(light, emitted);
							if (emitted > 0 && tinted) mix.add(emitted, colors.color(stack));
						}
						y = entity.getEyeY();
					}
					if (light > 0) {
						// Without coloured lights every source is plain white.
						collect.add(entity.getId(), drop, entity.getX(), y, entity.getZ(), light,
								tinted ? mix.result() : 0xFFFFFF);
					}
				}
				// Source count is capped by maxSources; the local player's id is passed, or -1
				// when there is no player.
				sources = collect.finish(config.maxSources, eye.x, eye.y, eye.z,
						client.player == null ? -1L : client.player.getId());
			}
			// A new View is created only when the update reports a change.
			if (field.update(sources)) view = new View(client.level, field.snapshot());
		}
		// The finally block guarantees the flag is cleared even if marking a section dirty throws.
		invalidatingSections = true;
		try {
			field.drain(config.sectionUpdatesPerTick, key -> client.levelExtractor.setSectionDirty(
					DynamicLightField.sectionX(key), DynamicLightField.sectionY(key), DynamicLightField.sectionZ(key)));
		} finally {
			invalidatingSections = false;
		}
	}
}

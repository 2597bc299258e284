/*
 * Sets up every client-side part of the mod when the client starts; onInitializeClient only
 * forwards to the static registerClient, which does the work. Most subsystems register themselves.
 * A shared key category is created partway through and handed to each later subsystem that binds
 * keys. Two network receivers apply server data on the client thread, a disconnect hook resets
 * boat settings, and a tick hook turns presses of one key into opening the progression screen.
 */
package fr.ixrerix.sanctuary.client;

import com.mojang.blaze3d.platform.InputConstants;

import fr.ixrerix.sanctuary.SanctuaryMod;
import fr.ixrerix.sanctuary.boats.ChickenBoat;
import fr.ixrerix.sanctuary.knowledge.BlockKnowledgePayloads;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public final class SanctuaryKnowledgeClient implements ClientModInitializer {
	@Override public void onInitializeClient() {
		registerClient();
	}

	public static void registerClient() {
		SanctuaryResourcePack.register();
		VortexCloudRenderer.register();
		ProgressionClient.register();
		StarClient.register();
		WeatherClient.register();
		ConstellationClient.register();
		StarInspectionClient.register();
		CrewBoatClient.register();
		// The receiver may run off the client thread, so execute defers the write of the static
		// settings until the client thread runs it.
		ClientPlayNetworking.registerGlobalReceiver(ChickenBoat.Sync.TYPE,
				(packet, context) -> context.client().execute(
						() -> ChickenBoat.clientSettings = packet.settings()));
		// Resetting on disconnect keeps one server's boat settings from carrying into the next
		// session.
		ClientPlayConnectionEvents.DISCONNECT.register((handler, client) ->
				ChickenBoat.clientSettings = ChickenBoat.Settings.DEFAULT);
		RecipeClient.register();
		NotificationClient.register();
		FoodDetailsClient.register();
		FoodKnowledgeClient.register();
		MultiblockScreen.register();
		FourneauModels.register();
		MetatableClient.register();
		ClayWorkshopScreen.register();
		GraveScreen.register();
		GraveInventoryScreen.register();
		TutorialClient.register();
		// Every key binding below is registered into this one category, so it has to exist before
		// those register calls.
		KeyMapping.Category category = KeyMapping.Category.register(SanctuaryMod.id("sanctuary"));
		DynamicLightClient.register(category);
		ZoomClient.register(category);
		LyingClient.register(category);
		CompanionClient.register(category);
		KeyMapping open = KeyMappingHelper.registerKeyMapping(new KeyMapping(
				"sanctuary.blocodex.key", InputConstants.Type.KEYBOARD,
				5, category));
		MiningClient.register(category);
		HotbarClient.register(category);
		InventorySortClient.register(category);
		BuildingClient.register();
		PlanClient.register(category);
		ClientPlayNetworking.registerGlobalReceiver(BlockKnowledgePayloads.SnapshotPart.TYPE,
				(packet, context) -> context.client().execute(() -> {
					Screen current = context.client().gui.screen();
					if (current instanceof SanctuaryBlocodexScreen screen) {
						screen.accept(packet);
					}
				}));
		ClientTickEvents.END_CLIENT_TICK.register((Minecraft client) -> {
			// The loop drains all queued presses, so none are left over for a later tick. Presses
			// made with no player or with a screen already open are consumed and ignored.
			while (open.consumeClick()) {
				if (client.player != null && client.gui.screen() == null) {
					ProgressionClient.open(null);
				}
			}
		});
	}
}

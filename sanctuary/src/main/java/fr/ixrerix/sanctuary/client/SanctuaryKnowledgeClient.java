package fr.ixrerix.sanctuary.client;

import com.mojang.blaze3d.platform.InputConstants;

import fr.ixrerix.sanctuary.SanctuaryMod;
import fr.ixrerix.sanctuary.boats.ChickenBoat;
import fr.ixrerix.sanctuary.client.panorama.PanoramaCapture;
import fr.ixrerix.sanctuary.client.shader.EdgeHighlights;
import fr.ixrerix.sanctuary.client.shader.NaturalWater;
import fr.ixrerix.sanctuary.client.shader.PixelShadows;
import fr.ixrerix.sanctuary.knowledge.BlockKnowledgePayloads;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.screens.Screen;

/**
 * Fabric client entry point that registers every client feature in turn. It creates one key
 * category, which is then shared by the key-bound features. Chicken boat settings follow server
 * sync packets and return to defaults on disconnect. Blocodex snapshot parts are forwarded to the
 * open blocodex screen. A key opens the progression screen.
 */
public final class SanctuaryKnowledgeClient implements ClientModInitializer {
	@Override
	public void onInitializeClient() {
		registerClient();
	}

	public static void registerClient() {
		SanctuaryResourcePack.register();
		NaturalWater.register();
		VortexCloudRenderer.register();
		PixelShadows.register();
		EdgeHighlights.register();
		ProgressionClient.register(); StarClient.register();
		WeatherClient.register(); ConstellationClient.register(); StarInspectionClient.register(); CrewBoatClient.register();
		// Settings are replaced on the client thread, not the network thread.
		ClientPlayNetworking.registerGlobalReceiver(ChickenBoat.Sync.TYPE, (sync, context) -> context.client().execute(() -> ChickenBoat.clientSettings = sync.settings()));
		ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> ChickenBoat.clientSettings = ChickenBoat.Settings.DEFAULT);
		RecipeClient.register(); NotificationClient.register(); FoodDetailsClient.register(); FoodKnowledgeClient.register(); MultiblockScreen.register(); FourneauModels.register(); WrenchTextureModels.register();
		// The category must exist before the features below that take it are registered.
		MetatableClient.register(); ClayWorkshopScreen.register(); GraveScreen.register(); GraveInventoryScreen.register(); TutorialClient.register(); var category = KeyMapping.Category.register(SanctuaryMod.id("sanctuary"));
		DynamicLightClient.register(category); ZoomClient.register(category); LyingClient.register(category); CompanionClient.register(category);
		var open = KeyMappingHelper.registerKeyMapping(new KeyMapping("sanctuary.blocodex.key", InputConstants.Type.KEYBOARD, 5, category));
		MiningClient.register(category); HotbarClient.register(category); InventorySortClient.register(category); BuildingClient.register();
		PlanClient.register(category); PanoramaCapture.register();
		// Parts that arrive while no blocodex screen is open are dropped.
		ClientPlayNetworking.registerGlobalReceiver(BlockKnowledgePayloads.SnapshotPart.TYPE, (part, context) -> context.client().execute(() -> {
			Screen currentScreen = context.client().gui.screen();
			if (currentScreen instanceof SanctuaryBlocodexScreen screen) screen.accept(part);
		}));
		// Every queued press is consumed, but the screen only opens when a player exists and no
		// other screen is showing.
		ClientTickEvents.END_CLIENT_TICK.register(client -> {
			while (open.consumeClick()) if (client.player != null && client.gui.screen() == null) ProgressionClient.open(null);
		});
	}
}

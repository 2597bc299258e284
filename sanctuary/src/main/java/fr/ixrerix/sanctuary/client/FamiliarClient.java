/*
 * Keeps the client's copy of the familiar and duel state sent by the server in static fields, and
 * gives the screens helpers to read that state and send requests back. register sets up the orders
 * key, the packet receivers and a tick handler that turns key taps and holds into requests. Each
 * view packet is parsed from JSON into profile and bond, stamped with the local nanosecond clock,
 * and passed to whichever familiar screen is open through accept. Disconnect, the start of
 * configuration and a parse failure all call reset, which clears every field. The time helpers
 * estimate server time from the last view plus the local time elapsed since it arrived.
 */
package fr.ixrerix.sanctuary.client;

import com.mojang.blaze3d.platform.InputConstants;

import fr.ixrerix.sanctuary.SanctuaryMod;
import fr.ixrerix.sanctuary.companion.CompanionLocalState;
import fr.ixrerix.sanctuary.familiar.FamiliarBattle;
import fr.ixrerix.sanctuary.familiar.FamiliarBond;
import fr.ixrerix.sanctuary.familiar.FamiliarCatalog;
import fr.ixrerix.sanctuary.familiar.FamiliarDuelNetwork;
import fr.ixrerix.sanctuary.familiar.FamiliarIdentity;
import fr.ixrerix.sanctuary.familiar.FamiliarNetwork;
import fr.ixrerix.sanctuary.familiar.FamiliarProfile;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.UUID;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationNetworking;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public final class FamiliarClient {
	/**
	 * profile and bond are null when the last view carried an empty string for them, and after
	 * reset.
	 */
	public static FamiliarProfile profile;
	public static FamiliarBond bond;
	public static FamiliarNetwork.View view;
	public static FamiliarDuelNetwork.View duel;
	public static long duelReceived;
	private static long received;
	private static KeyMapping orders;
	private static int heldTicks;
	private static boolean waitingForRelease;

	private FamiliarClient() {
	}

	public static void register(KeyMapping.Category category) {
		ArenaClient.register();
		orders = KeyMappingHelper.registerKeyMapping(new KeyMapping(
				"sanctuary.familiar.orders_key",
				InputConstants.Type.KEYBOARD,
				11,
				category
		));
		ClientLifecycleEvents.CLIENT_STARTED.register(FamiliarClient::migrateOrdersKey);
		ClientConfigurationNetworking.registerGlobalReceiver(
				FamiliarNetwork.Capability.TYPE,
				(packet, context) -> {
				}
		);
		ClientPlayNetworking.registerGlobalReceiver(
				FamiliarDuelNetwork.View.TYPE,
				(packet, context) -> context.client().execute(() -> {
					duel = packet;
					// Records when the view arrived so the duel screen can count remaining time
					// down locally between packets.
					duelReceived = System.nanoTime();
					// A screen opened here is found by the check below, and accept then builds it
					// from the packet just stored.
					if (packet.open()) {
						context.client().gui.setScreen(new FamiliarDuelScreen());
					}
					Screen current = context.client().gui.screen();
					if (current instanceof FamiliarDuelScreen screen) {
						screen.accept();
					}
				})
		);
		ClientPlayNetworking.registerGlobalReceiver(
				FamiliarNetwork.View.TYPE,
				(packet, context) -> context.client().execute(() -> {
							try {
								profile = packet.profile().isEmpty()
										? null
										: FamiliarCatalog.JSON.fromJson(packet.profile(), FamiliarProfile.class);
								bond = packet.bond().isEmpty()
										? null
										: FamiliarCatalog.JSON.fromJson(packet.bond(), FamiliarBond.class);
								view = packet;
								received = System.nanoTime();
								// Combat controls are on only while a familiar profile exists and
								// the view is not in work mode.
								CompanionLocalState.combatControls = profile != null && !packet.work();
								Screen current = context.client().gui.screen();
								if (current instanceof FamiliarScreen screen) {
									screen.accept();
								} else if (current instanceof FamiliarExperienceScreen screen) {
									screen.accept();
								} else if (!packet.message().isEmpty() && context.client().player != null) {
									context.client().player.sendOverlayMessage(feedback(packet.message()));
								}
							} catch (RuntimeException error) {
								reset();
							}
						}
				)
		);
		ClientPlayConnectionEvents.DISCONNECT.register(
				(handler, client) -> reset()
		);
		ClientConfigurationConnectionEvents.INIT.register(
				(handler, client) -> reset()
		);
		// A short tap sends a quick order; holding the key for 8 ticks opens the orders screen.
		ClientTickEvents.END_CLIENT_TICK.register(client -> {
			// Drains every queued click so that presses made while input was blocked do not count
			// on later ticks.
			boolean pressed = false;
			while (orders.consumeClick()) {
				pressed = true;
			}
			boolean down = orders.isDown();
			if (client.player == null || !client.player.isAlive()
					|| !ProgressionClient.active()
					|| client.gui.screen() != null
					|| !client.isWindowActive()) {
				// Any blocking state cancels a hold in progress, and a key that is still down must
				// be released first, so closing a screen while holding the key fires nothing.
				heldTicks = 0;
				waitingForRelease = down;
				return;
			}
			if (waitingForRelease) {
				if (!down) {
					waitingForRelease = false;
				}
				return;
			}
			// Trace: on the press tick heldTicks becomes 1 and, if the key is still down, 2; it
			// then climbs by one each tick and reaches 8 six ticks later, which opens the screen.
			// Releasing the key earlier sends "quick", even on the press tick itself.
			if (pressed && heldTicks == 0) {
				heldTicks = 1;
			}
			if (heldTicks == 0) {
				return;
			}
			if (!down) {
				heldTicks = 0;
				action("quick");
				return;
			}
			if (++heldTicks >= 8) {
				heldTicks = 0;
				// Makes the player release the key before a new count can start, so the hold that
				// opened the screen cannot trigger again.
				waitingForRelease = true;
				action("refresh");
				client.gui.setScreen(new FamiliarOrdersScreen());
			}
		});
	}

	// Moves the orders key off its former binding once; a marker file records that this ran.
	private static void migrateOrdersKey(Minecraft client) {
		Path marker = FabricLoader.getInstance()
				.getConfigDir()
				.resolve("sanctuary-familiar-key-v2.txt");
		if (Files.exists(marker)) {
			return;
		}
		try {
			// The binding is reset only while it still sits on the former key, so a key the player
			// chose is kept; the marker is written either way, so this check runs only once.
			if (orders.matches(InputConstants.Type.KEYBOARD.getOrCreate(
					9
			))) {
				orders.setKey(orders.getDefaultKey());
				// resetMapping rebuilds the key lookup so the new binding takes effect at once,
				// and save writes it to the options file.
				KeyMapping.resetMapping();
				client.options.save();
			}
			Files.createDirectories(marker.getParent());
			// CREATE_NEW fails with an IOException if the marker already exists, and that failure
			// is only logged.
			Files.writeString(
					marker,
					"beta.069\n",
					StandardOpenOption.CREATE_NEW
			);
		} catch (IOException error) {
			SanctuaryMod.LOGGER.warn(
					"Cannot record familiar shortcut migration",
					error
			);
		}
	}

	public static void reset() {
		profile = null;
		bond = null;
		view = null;
		duel = null;
		received = 0L;
		duelReceived = 0L;
		heldTicks = 0;
		waitingForRelease = false;
		CompanionLocalState.combatControls = false;
	}

	public static void duelAction(String action, int slot, int count) {
		// Nothing is sent when no duel view exists; each request carries the id and revision of
		// the last duel view received.
		if (duel != null && ClientPlayNetworking.canSend(FamiliarDuelNetwork.Request.TYPE)) {
			ClientPlayNetworking.send(new FamiliarDuelNetwork.Request(
					duel.id(),
					duel.revision(),
					action,
					slot,
					count
			));
		}
	}

	public static boolean french() {
		// Any selected language code starting with "fr" picks French; every other language gets
		// English.
		return Minecraft.getInstance().getLanguageManager().getSelected().startsWith("fr");
	}

	public static Component text(String fr, String en) {
		return Component.literal(french() ? fr : en);
	}

	public static Component name(FamiliarProfile.Technique technique) {
		return text(technique.nameFr(), technique.nameEn());
	}

	public static Component help(FamiliarProfile.Technique technique) {
		return text(technique.helpFr(), technique.helpEn());
	}

	public static void action(String action) {
		if (ClientPlayNetworking.canSend(FamiliarNetwork.Request.TYPE)) {
			ClientPlayNetworking.send(new FamiliarNetwork.Request(action));
		}
	}

	public static void experience(String action) {
		// Sends the bond id and the stored experience as last seen by the client.
		if (bond != null && ClientPlayNetworking.canSend(FamiliarNetwork.XpRequest.TYPE)) {
			ClientPlayNetworking.send(new FamiliarNetwork.XpRequest(
					bond.id(),
					bond.storedXp(),
					action
			));
		}
	}

	public static long charge(ItemStack stack) {
		UUID id = FamiliarIdentity.get(stack);
		// Returns 0 for an item without an identity or before any view arrives. Items missing from
		// the charges map fall back to the bond's stored experience when the item is the current
		// bond, and to 0 otherwise.
		if (id == null || view == null) {
			return 0L;
		}
		return view.charges().getOrDefault(
				id,
				bond != null && bond.id().equals(id) ? bond.storedXp() : 0L
		);
	}

	public static void open(Screen parent) {
		// Asks for a fresh view first; when it arrives, the new screen is updated through accept.
		action("refresh");
		Minecraft.getInstance().gui.setScreen(new FamiliarScreen(parent));
	}

	public static long now() {
		// Example: view.now() 10_000 and 2_500_000_000 ns since arrival give 12_500. Returns 0
		// before any view.
		return view == null
				? 0L
				: view.now() + (System.nanoTime() - received) / 1_000_000L;
	}

	public static int remaining(long until) {
		// Rounds up to whole seconds: until 12_001 with now 10_000 gives (2_001 + 999) / 1000 = 3.
		// A deadline already past gives 0 after the clamp.
		return (int) Math.max(0L, (until - now() + 999L) / 1000L);
	}

	public static Component feedback(String message) {
		// Messages starting with "work." use the companion labels with that prefix removed, so
		// "work.x" looks up "x".
		return message.startsWith("work.")
				? CompanionClient.label(message.substring("work.".length()))
				: FamiliarBattle.label(message);
	}

	public static Component controls() {
		return FamiliarBattle.label(
				"controls",
				orders.getTranslatedKeyMessage(),
				CompanionClient.controls()
		);
	}
}

/*
 * Client-side holder of recipe-catalogue state, fed by server snapshots and read by the catalogue
 * hooks and the recipe screens. register points the CatalogueAccess hooks at this class's static
 * fields and wires the network receivers and connection events. Snapshot parts are reassembled in
 * accept on the client thread, then parsed into the public fields. The plugin filtering is
 * reapplied when the effective state changes, and any open recipe screen is refreshed. reset
 * clears everything when a connection starts configuring and on disconnect.
 */
package fr.ixrerix.sanctuary.client;

import com.google.gson.JsonParser;

import fr.ixrerix.sanctuary.inventory.SanctuaryInventoryCapacity;
import fr.ixrerix.sanctuary.inventory.SanctuaryOverflowAccess;
import fr.ixrerix.sanctuary.inventory.SanctuaryOverflowSlot;
import fr.ixrerix.sanctuary.recipes.RecipeKnowledge;
import fr.ixrerix.sanctuary.recipes.RecipePayloads;

import mezz.jei.api.sanctuary.CatalogueAccess;
import mezz.jei.gui.recipes.RecipesGui;

import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationNetworking;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public final class RecipeClient {
	public static RecipeKnowledge knowledge;
	/**
	 * ready turns true only after a complete snapshot parses; invalid comes from the server flag
	 * or from a failed parse.
	 */
	public static boolean active, invalid, operatorAllowed, operator, ready;
	public static int xp;
	/**
	 * revision starts at -1 and nextPart at 0, so any part other than part 0 is dropped until a
	 * part 0 begins an assembly.
	 */
	private static int revision = -1, nextPart, total;
	private static final StringBuilder PENDING = new StringBuilder();
	/**
	 * Fingerprint of the state last pushed to the plugin; a real fingerprint always contains
	 * colons, so the first parsed snapshot always triggers an apply.
	 */
	private static String applied = "";

	private RecipeClient() {}

	public static void register() {
		CatalogueAccess.allowed = RecipeClient::allowed;
		CatalogueAccess.configButtonVisible = () -> false;
		CatalogueAccess.blueprints = () -> active;
		// With no plugin runtime, every recipe passes; otherwise the plugin decides visibility.
		CatalogueAccess.recipe = (c, r) -> SanctuaryJeiPlugin.runtime() == null || SanctuaryJeiPlugin.visible(c, r);
		CatalogueAccess.ingredient = SanctuaryJeiPlugin::knows;
		// With the extended inventory, expose the 36 main player slots plus the overflow slots
		CatalogueAccess.inventory = (m, l) -> {
			var p = Minecraft.getInstance().player;
			// Without a player or the extended capacity, the slot list passed in is returned
			// unchanged.
			if (p == null || !SanctuaryInventoryCapacity.active(p)) return l;
			return m.slots.stream().filter(s -> (s.container == p.getInventory() && s.getContainerSlot() < 36) || (s instanceof SanctuaryOverflowSlot && s.container == SanctuaryOverflowAccess.of(p))).filter(s -> s.isActive() && s.mayPlace(ItemStack.EMPTY)).toList();
		};
		ClientConfigurationNetworking.registerGlobalReceiver(RecipePayloads.Capability.TYPE, (p, c) -> {});
		// execute hops to the client thread, so accept and every static field change happen there.
		ClientPlayNetworking.registerGlobalReceiver(RecipePayloads.Snapshot.TYPE, (p, c) -> c.client().execute(() -> accept(p)));
		// Clearing at configuration start and on disconnect keeps one server's state from leaking
		// into the next session.
		ClientConfigurationConnectionEvents.INIT.register((h, m) -> reset());
		ClientPlayConnectionEvents.DISCONNECT.register((h, m) -> reset());
	}

	public static Component label(String key, Object... args) {
		return Component.translatable("sanctuary.recipes." + key, args);
	}

	public static Component collectionName(String id) {
		String key = "sanctuary.recipes.collection." + id.replace(':', '.');
		return Component.translatableWithFallback(key, id);
	}

	public static boolean allowed() {
		// Example: ready, valid, active, not operator, knowledge unlearned gives false; when not
		// active, knowledge is not consulted.
		return ready && !invalid && (!active || operator || knowledge != null && knowledge.learned());
	}

	public static void reset() {
		ready = false;
		knowledge = null;
		active = false;
		invalid = false;
		operator = false;
		operatorAllowed = false;
		PENDING.setLength(0);
		revision = -1;
		nextPart = 0;
		applied = "";
	}

	public static void request(String action) {
		if (ClientPlayNetworking.canSend(RecipePayloads.Request.TYPE)) ClientPlayNetworking.send(new RecipePayloads.Request(action));
	}

	// Snapshots arrive split into ordered parts; the JSON is parsed once every part of a revision is in
	private static void accept(RecipePayloads.Snapshot p) {
		// Parts are accepted only when total is between 1 and 40 and part lies within that total;
		// anything else is dropped.
		if (p.total() < 1 || p.total() > 40 || p.part() < 0 || p.part() >= p.total()) return;
		// A part 0 always starts a fresh assembly and discards any unfinished one.
		if (p.part() == 0) {
			PENDING.setLength(0);
			revision = p.revision();
			nextPart = 0;
			total = p.total();
		}
		// Example: revision 5 with 3 parts; if part 2 arrives while nextPart is 1, it is dropped
		// and the assembly stalls until a new part 0.
		if (p.revision() != revision || p.part() != nextPart || p.total() != total) return;
		PENDING.append(p.json());
		// After the last part nextPart equals total, and parsing proceeds.
		if (++nextPart < total) return;
		try {
			var obj = JsonParser.parseString(PENDING.toString()).getAsJsonObject();
			active = obj.get("active").getAsBoolean();
			invalid = obj.get("invalid").getAsBoolean();
			operatorAllowed = obj.get("operatorAllowed").getAsBoolean();
			// The operator flag is honoured only when the server also allows operators.
			operator = operatorAllowed && obj.get("operator").getAsBoolean();
			xp = obj.get("xp").getAsInt();
			knowledge = invalid ? null : RecipeKnowledge.parse(obj.get("knowledge").toString());
			// xp is left out, so an xp-only change does not reapply the plugin filter.
			String fingerprint = active + ":" + invalid + ":" + operator + ":" + (knowledge == null ? "" : knowledge.json());
			ready = true;
			NotificationClient.recipes(knowledge, active && !invalid, obj.has("totalRecipes") ? obj.get("totalRecipes").getAsInt() : 0);
			if (!applied.equals(fingerprint)) {
				// An open recipes GUI is closed before the filter changes underneath it.
				if (Minecraft.getInstance().gui.screen() instanceof RecipesGui gui) gui.onClose();
				SanctuaryJeiPlugin.apply();
				applied = fingerprint;
			}
			// Only the recipe-related screen currently open is told about the new data.
			if (Minecraft.getInstance().gui.screen() instanceof RecipeScreen screen) screen.refresh();
			else if (Minecraft.getInstance().gui.screen() instanceof DiscoveryStatsScreen screen) screen.knowledgeUpdated();
			else if (Minecraft.getInstance().gui.screen() instanceof ProgressionScreen screen) screen.accept("");
		} catch (RuntimeException invalidPayload) {
			// Any runtime failure, such as a missing field or malformed JSON, marks the state
			// invalid and not ready, and reapplies the filter without knowledge.
			invalid = true;
			ready = false;
			knowledge = null;
			SanctuaryJeiPlugin.apply();
		}
	}

	public static void aptitude(net.minecraft.client.gui.layouts.LinearLayout contents, int width, net.minecraft.client.gui.Font font) {
		var section = contents.addChild(net.minecraft.client.gui.layouts.LinearLayout.vertical().spacing(4));
		AptitudeHeading.add(section, width, font, "recipes", label("catalogue"));
		section.addChild(new net.minecraft.client.gui.components.MultiLineTextWidget(label("description"), font).setMaxWidth(width));
		// 4 is passed as the label argument and matches the xp threshold checked below.
		var buy = section.addChild(net.minecraft.client.gui.components.Button.builder(label(invalid ? "invalid" : knowledge != null && knowledge.learned() ? "learned" : "buy", 4), b -> request("buy")).width(width).build());
		// Enabled only for a ready, valid, unlearned catalogue when the player has at least 4 xp.
		buy.active = ready && !invalid && knowledge != null && !knowledge.learned() && xp >= 4;
	}
}

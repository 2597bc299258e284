/*
 * Serves the arena menu on the server: it registers a request payload coming from clients and a
 * view payload going back, and handles each request through the server's executor. request
 * throttles the request, checks it and hands its action to Arenas. It then records which match and
 * page the player is viewing in WATCHERS and answers through send. tick resends that view every 20
 * ticks until the player's last accepted request is more than 140 ticks old. send builds a JSON
 * snapshot, either a paged list of events or one match with paged entrants, plus the player's
 * companion slots.
 */
package fr.ixrerix.sanctuary.arena;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import fr.ixrerix.sanctuary.SanctuaryMod;
import fr.ixrerix.sanctuary.companion.CompanionInventory;
import fr.ixrerix.sanctuary.familiar.FamiliarBattle;
import fr.ixrerix.sanctuary.familiar.FamiliarBond;
import fr.ixrerix.sanctuary.familiar.FamiliarLevels;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/** Handles arena menu requests and sends the arena view to clients. */
public final class ArenaNetwork {
	/**
	 * Rows per page for both the event list and the entrant list; send clamps any requested page
	 * to the last page that has rows.
	 */
	public static final int PAGE_SIZE = 12;
	/**
	 * Players currently viewing the menu, mapped to the match id, page and tick of their last
	 * accepted request; tick refreshes only players in this map.
	 */
	private static final Map<ServerPlayer, Watch> WATCHERS = new WeakHashMap<>();
	/**
	 * Tick of each player's last accepted request other than close, used for the three-tick
	 * throttle.
	 */
	private static final Map<ServerPlayer, Integer> REQUESTS = new WeakHashMap<>();

	private ArenaNetwork() {
	}

	public static void register() {
		PayloadTypeRegistry.serverboundPlay().register(Request.TYPE, Request.CODEC);
		PayloadTypeRegistry.clientboundPlay().register(View.TYPE, View.CODEC);
		// The receiver does no work itself; it queues request on the server with execute.
		ServerPlayNetworking.registerGlobalReceiver(Request.TYPE,
			(payload, context) -> context.server().execute(() -> request(context.player(), payload)));
		// Disconnect drops both entries so the periodic refresh stops for that player at once.
		ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
			WATCHERS.remove(handler.player);
			REQUESTS.remove(handler.player);
		});
	}

	public static void request(ServerPlayer player, Request request) {
		// Close skips the throttle and only stops refreshes; no view is sent back.
		if (request.action.equals("close")) {
			WATCHERS.remove(player);
			return;
		}
		int tick = player.level().getServer().getTickCount();
		// Ignore requests arriving less than 3 ticks after the previous one.
		if (tick - REQUESTS.getOrDefault(player, -100) < 3) {
			return;
		}
		// Only accepted requests move the timestamp, and the -100 default lets a first request
		// through. With the last accepted at tick 100, a request at 102 is dropped and one at 104
		// passes.
		REQUESTS.put(player, tick);
		// Spectators may only view the menu and claim.
		if (player.isSpectator() && !java.util.Set.of("open", "refresh", "claim").contains(request.action)) {
			return;
		}
		// An empty id means no match is addressed; a malformed id drops the request without any
		// reply.
		UUID id = null;
		try {
			if (!request.id.isEmpty()) {
				id = UUID.fromString(request.id);
			}
		} catch (IllegalArgumentException ignored) {
			return;
		}
		// An unknown id also gives null, and actions such as join pass that null on to Arenas.
		Arenas.Match match = id == null ? null : Arenas.get(player.level().getServer(), id);
		String message = "";
		boolean open = request.action.equals("open");
		// Actions that change a match must carry the revision the client last saw; a mismatch
		// answers "changed" and does nothing. Viewing, claiming and betting are exempt, as is any
		// request with no match.
		if (match != null && !java.util.Set.of("open", "refresh", "claim", "bet").contains(request.action)
				&& request.revision != match.revision) {
			message = "changed";
		} else {
			try {
				message = switch (request.action) {
					case "open", "refresh" -> "";
					case "create" -> {
						// Options must be exactly five comma-separated values. A bad mode name or
						// number throws IllegalArgumentException and becomes "unavailable", while
						// parseBoolean treats any text except "true" as false.
						String[] values = request.options.split(",");
						if (values.length != 5) {
							yield "unavailable";
						}
						Arenas.Rules rules = new Arenas.Rules(Arenas.Mode.valueOf(values[0]),
							Boolean.parseBoolean(values[1]), Boolean.parseBoolean(values[2]),
							Integer.parseInt(values[3]), Integer.parseInt(values[4]));
						yield Arenas.create(player, rules, request.slot, request.value);
					}
					case "join" -> Arenas.join(match, player);
					case "ready" -> Arenas.ready(match, player);
					case "start" -> Arenas.start(match, player);
					case "leave" -> {
						// Leaving only works on the match the player is actually in.
						if (match != null && match == Arenas.match(player)) {
							Arenas.withdraw(player);
							yield "updated";
						}
						yield "unavailable";
					}
					case "cancel" -> {
						// Only the host may cancel, only while the match is still OPEN and not
						// legacy.
						if (match != null && !match.legacy && match.host.equals(player.getUUID())
								&& match.phase == Arenas.Phase.OPEN) {
							Arenas.finish(match, null, "cancelled");
							yield "updated";
						}
						yield "unavailable";
					}
					case "bet" -> Arenas.bet(match, player, UUID.fromString(request.target), request.value);
					case "claim" -> {
						// Claiming needs no match, and it answers "updated" even when there is no
						// ledger.
						ArenaLedger ledger = Arenas.ledger(player.level().getServer());
						if (ledger != null) {
							ledger.claim(player);
						}
						yield "updated";
					}
					default -> "unavailable";
				};
			} catch (IllegalArgumentException ignored) {
				message = "unavailable";
			}
		}
		// A create request carries no id, so the view switches to the match the player now belongs
		// to.
		if (message.equals("created")) {
			match = Arenas.match(player);
		}
		// The page is bounded to 0..1,000,000 here and cut to the last real page in send; the
		// watch tick resets to now, which restarts the refresh window.
		WATCHERS.put(player, new Watch(match == null ? "" : match.id.toString(),
			Math.max(0, Math.min(request.page, 1_000_000)), tick));
		send(player, message, open);
	}

	public static void tick(MinecraftServer server) {
		// Refreshes run once every 20 ticks.
		if (server.getTickCount() % 20 != 0) {
			return;
		}
		// The keys are copied because the loop removes entries, and only players on this server
		// are handled.
		for (ServerPlayer player : List.copyOf(WATCHERS.keySet())) {
			if (player.level().getServer() == server) {
				// Example: a last request at tick 1000 is refreshed through tick 1140 (age 140)
				// and removed at 1160 (age 160).
				if (server.getTickCount() - WATCHERS.get(player).tick > 140 || player.isRemoved()) {
					WATCHERS.remove(player);
				} else {
					send(player, "", false);
				}
			}
		}
	}

	private static String clip(String value) {
		// Names are cut to 160 characters.
		return value.length() > 160 ? value.substring(0, 160) : value;
	}

	/**
	 * Fields shared by the rows of the event list and the detail of a single match.
	 */
	private static JsonObject summary(Arenas.Match match) {
		JsonObject data = new JsonObject();
		data.addProperty("id", match.id.toString());
		data.addProperty("name", match.name);
		data.addProperty("phase", match.phase.name());
		data.addProperty("mode", match.rules.mode().name());
		data.addProperty("duel", match.rules.duel());
		data.addProperty("size", match.entrants.size());
		data.addProperty("entry", match.entry);
		return data;
	}

	public static void send(ServerPlayer player, String message, boolean open) {
		if (!ServerPlayNetworking.canSend(player, View.TYPE)) {
			return;
		}
		// Without a watch entry, the id is empty and the page is 0, so the first page of the event
		// list is shown.
		Watch watch = WATCHERS.getOrDefault(player, new Watch("", 0, 0));
		JsonObject data = new JsonObject();
		data.addProperty("message", message);
		ArenaLedger ledger = Arenas.ledger(player.level().getServer());
		data.addProperty("pending", ledger != null && ledger.pending(player));
		data.addProperty("healthy", ledger != null && ledger.healthy());
		data.addProperty("enrolled", Arenas.enrolled(player));
		ArrayList<Arenas.Match> events = new ArrayList<>(Arenas.list(player.level().getServer()));
		// List.sort is stable, so finished events move to the end and the others keep their order
		// from Arenas.list.
		events.sort(Comparator.comparingInt(value -> value.phase == Arenas.Phase.FINISHED ? 1 : 0));
		// If the watched match no longer exists, the event list is shown instead.
		Arenas.Match match = watch.id.isEmpty() ? null : Arenas.get(player.level().getServer(),
			UUID.fromString(watch.id));
		ItemStack currency = ItemStack.EMPTY;
		if (match == null) {
			// Example: with 25 events the last page is 24/12 = 2, so a request for page 5 shows
			// page 2. With no events, (0-1)/12 truncates to 0.
			int page = Math.min(watch.page, Math.max(0, (events.size() - 1) / PAGE_SIZE));
			data.addProperty("page", page);
			data.addProperty("total", events.size());
			JsonArray list = new JsonArray();
			events.stream().skip((long) page * PAGE_SIZE).limit(PAGE_SIZE).forEach(value -> list.add(summary(value)));
			data.add("events", list);
		} else {
			JsonObject detail = summary(match);
			currency = match.currency.copy();
			detail.addProperty("legacy", match.legacy);
			detail.addProperty("revision", match.revision);
			detail.addProperty("host", match.host.toString());
			detail.addProperty("radius", match.rules.radius());
			detail.addProperty("seconds", match.rules.seconds());
			detail.addProperty("supplies", match.rules.supplies());
			// Rounds up to whole thousands: a gap of 1500 gives (1500+999)/1000 = 2, and a
			// deadline already past gives 0.
			detail.addProperty("remaining", Math.max(0L, (match.until - FamiliarBattle.now() + 999L) / 1000L));
			detail.addProperty("dimension", match.level.dimension().identifier().toString());
			detail.addProperty("x", (int) match.center.x);
			detail.addProperty("y", (int) match.center.y);
			detail.addProperty("z", (int) match.center.z);
			detail.addProperty("winner", match.winner == null ? "" : match.entrants.get(match.winner).name);
			detail.addProperty("reason", match.reason);
			// Finished matches report the pots stored on the match, and others ask the ledger,
			// where true means entry pot and false means bet pot. With no ledger the value is 0.
			detail.addProperty("entryPot",
				match.phase == Arenas.Phase.FINISHED ? match.entryPot
					: ledger == null ? 0L : ledger.pot(match.id, true));
			detail.addProperty("betPot", match.phase == Arenas.Phase.FINISHED ? match.betPot
				: ledger == null ? 0L : ledger.pot(match.id, false));
			// The viewer's own entrant; the three flags stay false for someone who is only
			// watching.
			Arenas.Entrant own = match.entrants.get(player.getUUID());
			detail.addProperty("participant", own != null);
			detail.addProperty("ready", own != null && own.ready);
			detail.addProperty("out", own != null && own.out);
			int page = Math.min(watch.page, Math.max(0, (match.entrants.size() - 1) / PAGE_SIZE));
			data.addProperty("page", page);
			data.addProperty("total", match.entrants.size());
			JsonArray entrants = new JsonArray();
			match.entrants.values().stream().skip((long) page * PAGE_SIZE).limit(PAGE_SIZE).forEach(entry -> {
				JsonObject row = new JsonObject();
				row.addProperty("id", entry.id.toString());
				row.addProperty("name", clip(entry.name));
				row.addProperty("ready", entry.ready);
				row.addProperty("out", entry.out);
				// One decimal place: 12.345 becomes round(123.45) = 123, then 12.3.
				row.addProperty("damage", Math.round(entry.damage * 10F) / 10F);
				FamiliarBond bond = FamiliarBattle.bond(entry.player);
				// The pet name is only looked up when the entrant has a bond.
				row.addProperty("pet", bond == null ? ""
					: clip(FamiliarBattle.egg(entry.player).getHoverName().getString()));
				row.addProperty("health", Math.round(entry.player.getHealth() * 10F) / 10F);
				row.addProperty("petHealth", Math.round(FamiliarLevels.current(bond) * 10F) / 10F);
				entrants.add(row);
			});
			detail.add("entrants", entrants);
			data.add("match", detail);
		}
		// Companion slot indexes and copies of their items are sent as parallel lists, in the same
		// order.
		List<Integer> slots = CompanionInventory.slots(player, true);
		ServerPlayNetworking.send(player, new View(data.toString(), currency, slots,
			slots.stream().map(slot -> player.getInventory().getItem(slot).copy()).toList(), open));
	}

	/**
	 * The codec caps action at 16 characters, the two ids at 36 (a UUID string's length) and
	 * options at 96; readUtf rejects anything longer.
	 */
	public record Request(String action, String id, String target, int revision, int slot, int value, int page,
		String options) implements CustomPacketPayload {
		public static final CustomPacketPayload.Type<Request> TYPE =
			new CustomPacketPayload.Type<>(SanctuaryMod.id("arena_request"));
		public static final StreamCodec<RegistryFriendlyByteBuf, Request> CODEC = CustomPacketPayload.codec(
			(payload, buffer) -> {
				buffer.writeUtf(payload.action, 16); buffer.writeUtf(payload.id, 36); buffer.writeUtf(payload.target, 36);
				buffer.writeVarInt(payload.revision); buffer.writeVarInt(payload.slot); buffer.writeVarInt(payload.value);
				buffer.writeVarInt(payload.page); buffer.writeUtf(payload.options, 96);
			},
			buffer -> new Request(buffer.readUtf(16), buffer.readUtf(36), buffer.readUtf(36), buffer.readVarInt(),
				buffer.readVarInt(), buffer.readVarInt(), buffer.readVarInt(), buffer.readUtf(96)));
		@Override public CustomPacketPayload.Type<Request> type() { return TYPE; }
	}

	/**
	 * Data holds the JSON snapshot up to 32767 characters; slots and items are parallel lists of
	 * equal length.
	 */
	public record View(String data, ItemStack currency, List<Integer> slots, List<ItemStack> items, boolean open)
		implements CustomPacketPayload {
		public static final CustomPacketPayload.Type<View> TYPE =
			new CustomPacketPayload.Type<>(SanctuaryMod.id("arena_view"));
		public static final StreamCodec<RegistryFriendlyByteBuf, View> CODEC = CustomPacketPayload.codec(
			(payload, buffer) -> {
				buffer.writeUtf(payload.data, 32767); ItemStack.OPTIONAL_STREAM_CODEC.encode(buffer, payload.currency);
				buffer.writeVarInt(payload.slots.size());
				for (int index = 0; index < payload.slots.size(); index++) {
					buffer.writeVarInt(payload.slots.get(index));
					ItemStack.OPTIONAL_STREAM_CODEC.encode(buffer, payload.items.get(index));
				}
				buffer.writeBoolean(payload.open);
			},
			buffer -> {
				String data = buffer.readUtf(32767); ItemStack currency = ItemStack.OPTIONAL_STREAM_CODEC.decode(buffer);
				int count = buffer.readVarInt();
				// The count is checked before the loop, so a bad count cannot make the decoder
				// build huge lists.
				if (count < 0 || count > 54) {
					throw new IllegalArgumentException("Invalid arena inventory");
				}
				ArrayList<Integer> slots = new ArrayList<>();
				ArrayList<ItemStack> items = new ArrayList<>();
				for (int index = 0; index < count; index++) {
					slots.add(buffer.readVarInt());
					items.add(ItemStack.OPTIONAL_STREAM_CODEC.decode(buffer));
				}
				// The flag is read last, matching the order the encoder writes it.
				return new View(data, currency, List.copyOf(slots), List.copyOf(items), buffer.readBoolean());
			});
		@Override public CustomPacketPayload.Type<View> type() { return TYPE; }
	}

	/**
	 * Which match (an empty id means the list) and page a player is viewing, and the tick of their
	 * last accepted request.
	 */
	private record Watch(String id, int page, long tick) {
	}
}

/*
 * Keeps a JSON journal under the world folder of item wagers for two-seat familiar duels, so that
 * staked items can be paid out or refunded even after a restart. reserve takes both stakes from
 * the players' inventories, records the match and stamps each player with a "paid" receipt. finish
 * records the winning seat or a refund. claim later pays each seat once, switches its receipt to
 * "settled" and drops the match when both seats are done. Each step writes the journal through
 * AtomicJson and re-reads the player's save to confirm the receipt landed; any failure clears
 * healthy, after which reserve, finish and claim do nothing.
 */
package fr.ixrerix.sanctuary.familiar;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;

import fr.ixrerix.sanctuary.SanctuaryMod;
import fr.ixrerix.sanctuary.companion.CompanionInventory;
import fr.ixrerix.sanctuary.mixin.FamiliarPlayerSaveAccess;
import fr.ixrerix.sanctuary.progression.AtomicJson;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.RegistryOps;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.LevelResource;

public final class FamiliarStakes {
	/**
	 * Per-player receipt of the form "<match id>/paid" or "<match id>/settled", stored with player
	 * data and kept through death, so claim can tell whether a stake was taken and whether it was
	 * already paid.
	 */
	public static final AttachmentType<String> RECEIPT = AttachmentRegistry.create(
		SanctuaryMod.id("familiar_duel_receipt"), builder -> builder.persistent(Codec.STRING).copyOnDeath()
	);
	/**
	 * Byte cap passed to AtomicJson for both reading and writing the journal.
	 */
	private static final int LIMIT = 8_388_608;
	private final MinecraftServer server;
	private final Path path;
	/**
	 * Last journal bytes read or written, handed back to AtomicJson.write on every save.
	 */
	private byte[] previous;
	/**
	 * Live "matches" object keyed by match UUID; write() serializes it directly, so any edit here
	 * is what gets persisted.
	 */
	private final JsonObject entries;
	private boolean healthy = true;

	public FamiliarStakes(MinecraftServer server) throws Exception {
		this.server = server;
		this.path = server.getWorldPath(LevelResource.ROOT).resolve("sanctuary/familiar-stakes-v1.json");
		previous = AtomicJson.read(path, LIMIT);
		if (previous == null) {
			entries = new JsonObject();
			return;
		}
		var root = AtomicJson.parse(new String(previous, StandardCharsets.UTF_8));
		AtomicJson.fields(root, "schema", "matches");
		if (root.getAsJsonObject().get("schema").getAsBigDecimal().intValueExact() != 1)
			throw new IllegalArgumentException("Unknown stake schema");
		entries = root.getAsJsonObject().getAsJsonObject("matches");
		// Same 1024 cap that reserve enforces before adding a match.
		if (entries.size() > 1024) throw new IllegalArgumentException("Too many pending stakes");
		for (var entry : entries.entrySet()) {
			UUID.fromString(entry.getKey());
			JsonObject item = entry.getValue().getAsJsonObject();
			AtomicJson.fields(item, "players", "stakes", "outcome", "done");
			JsonArray players = item.getAsJsonArray("players"), stakes = item.getAsJsonArray("stakes"), done = item.getAsJsonArray("done");
			// Each match needs exactly two distinct players with one stake and one done flag per
			// seat.
			if (players.size() != 2 || stakes.size() != 2 || done.size() != 2 || players.get(0).equals(players.get(1)))
				throw new IllegalArgumentException("Invalid stake participants");
			for (int i = 0; i < 2; i++) {
				UUID.fromString(players.get(i).getAsString());
				// Decoding only checks that the stake still parses against the current registries;
				// the stack is discarded.
				decode(stakes.get(i));
				if (!done.get(i).isJsonPrimitive() || !done.get(i).getAsJsonPrimitive().isBoolean()) throw new IllegalArgumentException("Invalid receipt");
			}
			String outcome = item.get("outcome").getAsString();
			if (!Set.of("pending", "active", "refund", "0", "1").contains(outcome)) throw new IllegalArgumentException("Invalid outcome");
			// Matches interrupted by a restart are refunded
			if (outcome.equals("pending") || outcome.equals("active")) item.addProperty("outcome", "refund");
		}
		// Persists the refund conversions before any claim can run.
		write();
	}

	public boolean healthy() {
		return healthy;
	}

	/**
	 * True while the player holds a seat whose done flag is false, including decided but unclaimed
	 * matches, which blocks them from a new wager.
	 */
	public boolean pending(ServerPlayer player) {
		for (var value : entries.asMap().values()) {
			JsonObject item = value.getAsJsonObject();
			for (int i = 0; i < 2; i++)
				if (item.getAsJsonArray("players").get(i).getAsString().equals(player.getStringUUID())
					&& !item.getAsJsonArray("done").get(i).getAsBoolean()) return true;
		}
		return false;
	}

	/**
	 * Inventory removal is only planned at first and is not committed until the journal holds the
	 * match as "pending". If the server stops between that write and the commits, a restart turns
	 * it into a refund, and claim returns stakes only to players whose receipt says "paid".
	 * "active" is written only after both receipts are checkpointed.
	 */
	public boolean reserve(UUID id, ServerPlayer a, ServerPlayer b, ItemStack stakeA, ItemStack stakeB) {
		if (!healthy || pending(a) || pending(b) || entries.size() >= 1024) return false;
		var commits = List.of(new CompanionInventory.Plan(a), new CompanionInventory.Plan(b));
		var stakes = List.of(stakeA, stakeB);
		var players = List.of(a, b);
		for (int i = 0; i < 2; i++) {
			ItemStack stake = stakes.get(i);
			// An empty stake means that seat wagers nothing; a failed take returns false before
			// the journal is touched.
			if (!stake.isEmpty() && !commits.get(i).take(candidate -> ItemStack.isSameItemSameComponents(candidate, stake), stake.getCount()))
				return false;
		}
		try {
			JsonObject item = new JsonObject();
			JsonArray ids = new JsonArray(), values = new JsonArray(), done = new JsonArray();
			for (int i = 0; i < 2; i++) {
				ids.add(players.get(i).getStringUUID());
				values.add(encode(stakes.get(i)));
				done.add(false);
			}
			item.add("players", ids);
			item.add("stakes", values);
			item.addProperty("outcome", "pending");
			item.add("done", done);
			entries.add(id.toString(), item);
			write();
			for (int i = 0; i < 2; i++) {
				commits.get(i).commit();
				players.get(i).setAttached(RECEIPT, id + "/paid");
				checkpoint(players.get(i), id + "/paid");
			}
			item.addProperty("outcome", "active");
			write();
			return true;
		} catch (Exception error) {
			// The journal entry and any receipts already set are left in place.
			fail(error);
			return false;
		}
	}

	/**
	 * A negative seat records a refund; otherwise the seat index becomes the outcome, e.g. seat 1
	 * is stored as "1". An unknown id is ignored.
	 */
	public void finish(UUID id, int seat) {
		if (!healthy) return;
		JsonElement value = entries.get(id.toString());
		if (value == null) return;
		try {
			JsonObject item = value.getAsJsonObject();
			item.addProperty("outcome", seat < 0 ? "refund" : Integer.toString(seat));
			write();
		} catch (Exception error) {
			fail(error);
		}
	}

	public void claim(ServerPlayer player) {
		if (!healthy) return;
		try {
			// Iterates over a copy of the keys because settled matches are removed inside the
			// loop.
			for (String id : new ArrayList<>(entries.keySet())) {
				JsonObject item = entries.getAsJsonObject(id);
				String outcome = item.get("outcome").getAsString();
				// Undecided matches are skipped until finish records an outcome.
				if (outcome.equals("active") || outcome.equals("pending")) continue;
				for (int i = 0; i < 2; i++) {
					if (!item.getAsJsonArray("players").get(i).getAsString().equals(player.getStringUUID())
						|| item.getAsJsonArray("done").get(i).getAsBoolean()) continue;
					String actual = player.getAttachedOrElse(RECEIPT, "");
					// With a paid receipt: a refund returns this seat's own stake, a win returns
					// both stakes, and a loss pays nothing but still settles. For example, with
					// outcome "0" and i = 1, payouts stays empty and the receipt becomes settled.
					if (actual.equals(id + "/paid")) {
						var plan = new CompanionInventory.Plan(player);
						ArrayList<ItemStack> payouts = new ArrayList<>();
						if (outcome.equals("refund")) payouts.add(decode(item.getAsJsonArray("stakes").get(i)));
						else if (outcome.equals(Integer.toString(i)))
							for (var stake : item.getAsJsonArray("stakes")) payouts.add(decode(stake));
						for (var stake : payouts)
							if (!stake.isEmpty() && !plan.give(stake)) {
								FamiliarBattle.send(player, "duel.inventory_full");
								return;
							}
						plan.commit();
						player.setAttached(RECEIPT, id + "/settled");
						checkpoint(player, id + "/settled");
					} else if (actual.equals(id + "/settled")) {
						checkpoint(player, actual);
					} else if (!outcome.equals("refund")) {
						throw new IllegalStateException("Missing paid receipt for decided match " + id);
					}
					item.getAsJsonArray("done").set(i, new JsonPrimitive(true));
					write();
				}
				JsonArray done = item.getAsJsonArray("done");
				// Once both seats are done the match leaves the journal, which also frees the
				// players for new wagers.
				if (done.get(0).getAsBoolean() && done.get(1).getAsBoolean()) {
					entries.remove(id);
					write();
				}
			}
		} catch (Exception error) {
			fail(error);
		}
	}

	private JsonElement encode(ItemStack stack) {
		// Registry-aware ops let item components that refer to registries be encoded; getOrThrow
		// raises on failure.
		return ItemStack.OPTIONAL_CODEC.encodeStart(RegistryOps.create(JsonOps.INSTANCE, server.registryAccess()), stack).getOrThrow();
	}

	private ItemStack decode(JsonElement value) {
		return ItemStack.OPTIONAL_CODEC.parse(RegistryOps.create(JsonOps.INSTANCE, server.registryAccess()), value).getOrThrow();
	}

	private void write() throws Exception {
		JsonObject root = new JsonObject();
		root.addProperty("schema", 1);
		root.add("matches", entries);
		previous = AtomicJson.write(path, previous, FamiliarCatalog.JSON.toJson(root), LIMIT);
	}

	// Saves the player and verifies the receipt actually reached the player data file
	private void checkpoint(ServerPlayer player, String receipt) throws Exception {
		((FamiliarPlayerSaveAccess) server.getPlayerList()).sanctuary$saveDuelPlayer(player);
		// Reads the player's .dat file back from disk with a 32 MiB read limit.
		Path save = server.getWorldPath(LevelResource.PLAYER_DATA_DIR).resolve(player.getStringUUID() + ".dat");
		var loaded = NbtIo.readCompressed(save, NbtAccounter.create(33_554_432L));
		if (!contains(loaded, receipt)) throw new IllegalStateException("Stake player checkpoint did not persist");
	}

	/**
	 * Searches compound and list tags at any depth for the receipt key holding exactly this
	 * receipt.
	 */
	private boolean contains(Tag value, String receipt) {
		if (value instanceof CompoundTag tag) {
			if (tag.getString("sanctuary:familiar_duel_receipt").orElse("").equals(receipt)) return true;
			for (String key : tag.keySet()) if (contains(tag.get(key), receipt)) return true;
		} else if (value instanceof ListTag list) {
			for (Tag item : list) if (contains(item, receipt)) return true;
		}
		return false;
	}

	private void fail(Exception error) {
		// Leaves the journal and receipts untouched so they can be recovered.
		healthy = false;
		SanctuaryMod.LOGGER.error("Familiar wagers paused: journal and native receipts retained for recovery", error);
	}
}

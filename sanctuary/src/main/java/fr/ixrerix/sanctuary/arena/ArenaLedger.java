/*
 * Keeps a crash-safe JSON journal of arena stakes taken from players (deposits) and items owed
 * back to them (payouts), stored under the world folder. Every inventory change follows one order:
 * the journal records the intent, the inventory plan commits, a receipt is attached to the player
 * and their file is saved and read back, then the journal records completion. After a crash, the
 * constructor and claim compare the saved receipt with the journal to decide whether an
 * interrupted step took effect. Any exception during bookkeeping marks the ledger unhealthy, after
 * which claim, deposit, leave and finish do nothing.
 */
package fr.ixrerix.sanctuary.arena;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;

import fr.ixrerix.sanctuary.SanctuaryMod;
import fr.ixrerix.sanctuary.companion.CompanionInventory;
import fr.ixrerix.sanctuary.familiar.FamiliarCatalog;
import fr.ixrerix.sanctuary.mixin.FamiliarPlayerSaveAccess;
import fr.ixrerix.sanctuary.progression.AtomicJson;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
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

public final class ArenaLedger {
	/**
	 * Last receipt checkpointed for a player. It persists with player data and survives death, so
	 * claim can compare it with a deposit id plus "/paid" or with a payout's transfer receipt.
	 */
	public static final AttachmentType<String> RECEIPT = AttachmentRegistry
		.create(SanctuaryMod.id("arena_receipt"), b -> b.persistent(Codec.STRING).copyOnDeath());
	/**
	 * Cap of 32 MiB (33,554,432 bytes) for reading and writing the journal and for reading the
	 * player file back.
	 */
	private static final int LIMIT = 32 << 20;
	private final MinecraftServer server;
	private final Path path;
	private byte[] previous;
	private JsonObject deposits = new JsonObject(), payouts = new JsonObject();
	/**
	 * Cleared by fail and never set back to true in this class.
	 */
	private boolean healthy = true;
	/**
	 * Any malformed entry throws out of the constructor. With no file, the ledger starts empty and
	 * writes nothing.
	 */
	public ArenaLedger(MinecraftServer server) throws Exception {
		this.server = server;
		path = server.getWorldPath(LevelResource.ROOT).resolve("sanctuary/arena-stakes-v1.json");
		previous = AtomicJson.read(path, LIMIT);
		if (previous == null) return;
		var root = AtomicJson.parse(new String(previous, StandardCharsets.UTF_8)).getAsJsonObject();
		AtomicJson.fields(root, "schema", "deposits", "payouts");
		// intValueExact also rejects fractional or out-of-range schema values.
		if (root.get("schema").getAsBigDecimal().intValueExact() != 1) throw new IllegalArgumentException("Unknown arena journal");
		deposits = root.getAsJsonObject("deposits");
		payouts = root.getAsJsonObject("payouts");
		for (var e : deposits.entrySet()) {
			UUID.fromString(e.getKey());
			var d = e.getValue().getAsJsonObject();
			AtomicJson.fields(d, "player", "item", "count", "match", "target", "entry", "state");
			validate(d);
			if (d.get("count").getAsLong() < 1 || d.get("count").getAsLong() > 54 * 64 || !d.get("entry").isJsonPrimitive() || !d.get("entry").getAsJsonPrimitive().isBoolean())
				throw new IllegalArgumentException("Invalid deposit");
			UUID.fromString(d.get("match").getAsString());
			UUID.fromString(d.get("target").getAsString());
			if (!Set.of("pending", "held", "refund").contains(d.get("state").getAsString())) throw new IllegalArgumentException("Invalid deposit state");
			// Every stake that was held when the journal was last written becomes a refund on
			// load. Pending entries stay pending so claim can resolve them against the receipt.
			d.addProperty("state", d.get("state").getAsString().equals("pending") ? "pending" : "refund");
		}
		for (var e : payouts.entrySet()) {
			UUID.fromString(e.getKey());
			var d = e.getValue().getAsJsonObject();
			validate(d);
			if (d.has("transfer")) {
				AtomicJson.fields(d, "player", "item", "count", "transfer", "moving");
				var moving = d.get("moving").getAsBigDecimal().longValueExact();
				// moving is the part of count in mid-transfer, so it must lie between 1 and count
				// and within the 3456 cap.
				if (moving < 1 || moving > 54 * 64 || moving > d.get("count").getAsLong() || d.get("transfer").getAsString().length() > 64)
					throw new IllegalArgumentException("Invalid transfer");
			} else AtomicJson.fields(d, "player", "item", "count");
		}
		write();
	}
	private void validate(JsonObject d) {
		UUID.fromString(d.get("player").getAsString());
		if (decode(d.get("item")).getCount() != 1) throw new IllegalArgumentException("Invalid unit item");
		if (d.get("count").getAsBigDecimal().longValueExact() < 0) throw new IllegalArgumentException("Negative stake");
	}
	public boolean healthy() {
		return healthy;
	}
	/**
	 * True while the player has any payout owed or any deposit not yet held, meaning an earlier
	 * step is unresolved for them.
	 */
	public boolean pending(ServerPlayer p) {
		return payouts.asMap().values().stream().anyMatch(v -> v.getAsJsonObject().get("player").getAsString().equals(p.getStringUUID()))
			|| deposits.asMap().values().stream().anyMatch(v -> {
				var d = v.getAsJsonObject();
				return d.get("player").getAsString().equals(p.getStringUUID()) && !d.get("state").getAsString().equals("held");
			});
	}
	/**
	 * claim runs first so leftovers from earlier failures are settled, and the stake is refused if
	 * anything for this player is still unresolved.
	 */
	public boolean deposit(UUID match, ServerPlayer p, UUID target, boolean entry, ItemStack item, int count) {
		if (!healthy || !p.isAlive() || p.isRemoved() || item.isEmpty() || count < 1 || count > 54 * 64) return false;
		claim(p);
		if (!healthy || pending(p)) return false;
		var plan = new CompanionInventory.Plan(p);
		// The plan only stages the removal. Nothing leaves the inventory until commit.
		if (!plan.take(s -> ItemStack.isSameItemSameComponents(s, item), count)) return false;
		try {
			var id = UUID.randomUUID().toString();
			var d = amount(p.getUUID(), item, count);
			d.addProperty("match", match.toString());
			d.addProperty("target", target.toString());
			d.addProperty("entry", entry);
			d.addProperty("state", "pending");
			deposits.add(id, d);
			// The pending entry reaches disk before the items are taken, so a crash after commit
			// leaves a record that claim can refund.
			write();
			plan.commit();
			// If saving the id plus "/paid" receipt fails, the entry stays pending, and claim
			// refunds it only when that receipt is found on the player.
			checkpoint(p, id + "/paid");
			d.addProperty("state", "held");
			write();
			return true;
		} catch (Exception e) {
			fail(e);
			return false;
		}
	}
	/**
	 * Sums held stakes on one side of a match: entries when entry is true, bets otherwise.
	 * addExact throws on overflow.
	 */
	public long pot(UUID match, boolean entry) {
		long n = 0;
		for (var v : deposits.asMap().values()) {
			var d = v.getAsJsonObject();
			if (d.get("match").getAsString().equals(match.toString()) && d.get("entry").getAsBoolean() == entry && d.get("state").getAsString().equals("held"))
				n = Math.addExact(n, d.get("count").getAsLong());
		}
		return n;
	}
	public boolean hasBet(UUID match, UUID player) {
		return deposits.asMap().values().stream().anyMatch(v -> {
			var d = v.getAsJsonObject();
			return d.get("match").getAsString().equals(match.toString()) && d.get("player").getAsString().equals(player.toString())
				&& !d.get("entry").getAsBoolean();
		});
	}
	/**
	 * Each stake in the match whose target is the leaving player is paid back to its depositor. A
	 * stake not yet held throws, which pauses the ledger instead of refunding a take that was
	 * never confirmed.
	 */
	public void leave(UUID match, UUID player) {
		if (!healthy) return;
		try {
			for (var id : new ArrayList<>(deposits.keySet())) {
				var d = deposits.getAsJsonObject(id);
				if (!d.get("match").getAsString().equals(match.toString()) || !d.get("target").getAsString().equals(player.toString())) continue;
				if (!d.get("state").getAsString().equals("held")) throw new IllegalStateException("Unresolved withdrawn stake");
				credit(UUID.fromString(d.get("player").getAsString()), decode(d.get("item")), d.get("count").getAsLong());
				deposits.remove(id);
			}
			write();
		} catch (Exception e) {
			fail(e);
		}
	}
	public void finish(UUID match, UUID winner) {
		if (!healthy) return;
		try {
			var chosen = new LinkedHashMap<String, JsonObject>();
			for (var e : deposits.entrySet()) if (e.getValue().getAsJsonObject().get("match").getAsString().equals(match.toString()))
				chosen.put(e.getKey(), e.getValue().getAsJsonObject());
			// If any stake of the match is unresolved, held ones are marked refund and nothing is
			// paid out; claim later returns them.
			if (chosen.values().stream().anyMatch(d -> !d.get("state").getAsString().equals("held"))) {
				for (var d : chosen.values()) if (d.get("state").getAsString().equals("held")) d.addProperty("state", "refund");
				write();
				return;
			}
			if (winner == null) for (var d : chosen.values()) credit(UUID.fromString(d.get("player").getAsString()), decode(d.get("item")), d.get("count").getAsLong());
			else for (boolean entry : List.of(true, false)) {
				var pool = chosen.values().stream().filter(d -> d.get("entry").getAsBoolean() == entry).toList();
				if (pool.isEmpty()) continue;
				long total = 0;
				var weights = new TreeMap<UUID, Long>();
				for (var d : pool) {
					long n = d.get("count").getAsLong();
					total = Math.addExact(total, n);
					// Only bettors who backed the winner get a weight, and repeat stakes from one
					// player are summed.
					if (d.get("target").getAsString().equals(winner.toString())) weights.merge(UUID.fromString(d.get("player").getAsString()), n, Math::addExact);
				}
				var item = decode(pool.getFirst().get("item"));
				// The winner takes the whole entry pool. Backers of the winner share the whole bet
				// pool by stake; if nobody backed the winner, each bet is refunded. Each pool pays
				// out in its first deposit's item.
				if (entry) credit(winner, item, total);
				else if (weights.isEmpty()) for (var d : pool) credit(UUID.fromString(d.get("player").getAsString()), item, d.get("count").getAsLong());
				else for (var allocation : split(total, weights).entrySet()) credit(allocation.getKey(), item, allocation.getValue());
			}
			for (var id : chosen.keySet()) deposits.remove(id);
			write();
		} catch (Exception e) {
			fail(e);
		}
	}
	/**
	 * Gives each key the floor of its proportional share, then hands out the remainder one unit at
	 * a time in key order. Example: total 10 with weights A=1 and B=2 gives floors 3 and 6, so 9
	 * are used and the extra unit goes to A, for A=4 and B=6.
	 */
	public static Map<UUID, Long> split(long total, SortedMap<UUID, Long> weights) {
		long sum = 0;
		for (long n : weights.values()) sum = Math.addExact(sum, n);
		if (sum <= 0 || total < 0) throw new IllegalArgumentException("Invalid pot");
		var result = new LinkedHashMap<UUID, Long>();
		long used = 0;
		for (var e : weights.entrySet()) {
			// BigInteger keeps total times weight from overflowing before the division.
			long n = BigInteger.valueOf(total).multiply(BigInteger.valueOf(e.getValue())).divide(BigInteger.valueOf(sum)).longValueExact();
			result.put(e.getKey(), n);
			used = Math.addExact(used, n);
		}
		// Each floor loses less than one unit, so the remainder is smaller than the number of keys
		// and one pass covers it.
		for (UUID id : result.keySet()) {
			if (used == total) break;
			result.put(id, result.get(id) + 1);
			used++;
		}
		return result;
	}
	/**
	 * Resolves the player's pending or refund deposits, then pays owed items as far as inventory
	 * space allows. The journal is written after each step.
	 */
	public void claim(ServerPlayer p) {
		if (!healthy || !p.isAlive() || p.isRemoved()) return;
		try {
			for (var id : new ArrayList<>(deposits.keySet())) {
				var d = deposits.getAsJsonObject(id);
				if (!d.get("player").getAsString().equals(p.getStringUUID())) continue;
				var state = d.get("state").getAsString();
				if (state.equals("held")) continue;
				// A pending deposit is refunded only if the saved receipt shows the take happened.
				// Otherwise the items never left, and the entry is just dropped.
				if (state.equals("refund") || p.getAttachedOrElse(RECEIPT, "").equals(id + "/paid"))
					credit(p.getUUID(), decode(d.get("item")), d.get("count").getAsLong());
				deposits.remove(id);
				write();
			}
			for (var id : new ArrayList<>(payouts.keySet())) {
				var d = payouts.getAsJsonObject(id);
				if (!d.get("player").getAsString().equals(p.getStringUUID())) continue;
				if (d.has("transfer")) {
					// A matching receipt means the last transfer reached the player file, so the
					// moved amount is deducted. Otherwise the transfer is discarded and the full
					// count stays owed.
					if (p.getAttachedOrElse(RECEIPT, "").equals(d.get("transfer").getAsString())) {
						checkpoint(p, d.get("transfer").getAsString());
						d.addProperty("count", d.get("count").getAsLong() - d.get("moving").getAsLong());
					}
					d.remove("transfer");
					d.remove("moving");
					write();
				}
				long left = d.get("count").getAsLong();
				if (left == 0) {
					payouts.remove(id);
					write();
					continue;
				}
				var item = decode(d.get("item"));
				var plan = new CompanionInventory.Plan(p);
				int capacity = 0;
				for (int slot : CompanionInventory.slots(p, true)) {
					var at = p.getInventory().getItem(slot);
					if (at.isEmpty()) capacity += item.getMaxStackSize();
					else if (ItemStack.isSameItemSameComponents(at, item)) capacity += Math.max(0, item.getMaxStackSize() - at.getCount());
				}
				// Capped at 3456 per pass, which also keeps the int cast in range.
				int moved = (int) Math.min(left, Math.min(capacity, 54 * 64));
				if (moved > 0 && !plan.give(item.copyWithCount(moved))) throw new IllegalStateException("Payout capacity changed");
				left -= moved;
				// With no room, the payout stays journaled for a later claim.
				if (moved == 0) continue;
				var receipt = UUID.randomUUID() + "/received";
				d.addProperty("transfer", receipt);
				d.addProperty("moving", moved);
				write();
				plan.commit();
				checkpoint(p, receipt);
				d.addProperty("count", left);
				d.remove("transfer");
				d.remove("moving");
				if (left == 0) payouts.remove(id);
				write();
			}
		} catch (Exception e) {
			fail(e);
		}
	}
	private JsonObject amount(UUID player, ItemStack item, long count) {
		var d = new JsonObject();
		d.addProperty("player", player.toString());
		d.add("item", encode(item.copyWithCount(1)));
		d.addProperty("count", count);
		return d;
	}
	private void credit(UUID player, ItemStack item, long count) {
		if (count > 0) payouts.add(UUID.randomUUID().toString(), amount(player, item, count));
	}
	private JsonElement encode(ItemStack stack) {
		return ItemStack.CODEC.encodeStart(RegistryOps.create(JsonOps.INSTANCE, server.registryAccess()), stack).getOrThrow();
	}
	private ItemStack decode(JsonElement value) {
		return ItemStack.CODEC.parse(RegistryOps.create(JsonOps.INSTANCE, server.registryAccess()), value).getOrThrow();
	}
	private void write() throws Exception {
		var root = new JsonObject();
		root.addProperty("schema", 1);
		root.add("deposits", deposits);
		root.add("payouts", payouts);
		previous = AtomicJson.write(path, previous, FamiliarCatalog.JSON.toJson(root), LIMIT);
	}
	/**
	 * Throws unless the receipt is found in the player file after the save, so callers mark
	 * completion only once it is on disk.
	 */
	private void checkpoint(ServerPlayer p, String receipt) throws Exception {
		p.setAttached(RECEIPT, receipt);
		((FamiliarPlayerSaveAccess) server.getPlayerList()).sanctuary$saveDuelPlayer(p);
		var file = server.getWorldPath(LevelResource.PLAYER_DATA_DIR).resolve(p.getStringUUID() + ".dat");
		if (!contains(NbtIo.readCompressed(file, NbtAccounter.create(LIMIT)), receipt)) throw new IllegalStateException("Arena receipt not saved");
	}
	/**
	 * Walks the whole NBT tree, including lists, looking for the receipt under
	 * "sanctuary:arena_receipt".
	 */
	private boolean contains(Tag tag, String receipt) {
		if (tag instanceof CompoundTag c) {
			if (c.getString("sanctuary:arena_receipt").orElse("").equals(receipt)) return true;
			for (var key : c.keySet()) if (contains(c.get(key), receipt)) return true;
		} else if (tag instanceof ListTag list) for (var child : list) if (contains(child, receipt)) return true;
		return false;
	}
	private void fail(Exception e) {
		healthy = false;
		SanctuaryMod.LOGGER.error("Arena items paused; journal retained for recovery", e);
	}
}

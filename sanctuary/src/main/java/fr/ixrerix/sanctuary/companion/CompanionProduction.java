/*
 * Adds companion production bonuses: a nearby bee companion gives tracked crops a small extra
 * growth chance, and a nearby blaze companion gives furnaces an occasional extra cooking step.
 * Crop cycles live in one JSON journal per level in the CROPS attachment, mirrored by a Book
 * cached per level; furnace cycles are JSON in each furnace's FURNACE attachment, cached in
 * FURNACES. cropRoll and the furnaceBefore/furnaceAfter pair are called from outside, the furnace
 * pair around one furnace tick, while the end-of-level-tick handler prunes crop cycles and
 * interrupt stops one player's cycles. A stopped cycle is never switched back on; only a new cycle
 * brings the bonus back.
 */
package fr.ixrerix.sanctuary.companion;

import com.mojang.serialization.Codec;

import fr.ixrerix.sanctuary.SanctuaryMod;
import fr.ixrerix.sanctuary.mixin.CompanionFurnaceAccess;
import fr.ixrerix.sanctuary.progression.AtomicJson;

import java.util.Comparator;
import java.util.Objects;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class CompanionProduction {
	/**
	 * Written only through save, so a journal that failed to parse keeps its stored string.
	 */
	public static final AttachmentType<String> CROPS = AttachmentRegistry.create(SanctuaryMod.id("companion_crop_cycles"), b -> b.persistent(Codec.STRING));
	public static final AttachmentType<String> FURNACE = AttachmentRegistry.create(SanctuaryMod.id("companion_furnace_cycle"), b -> b.persistent(Codec.STRING));
	private static final com.google.gson.Gson JSON = new com.google.gson.Gson();
	/**
	 * One random token per running server; cycles record it in run, so present rejects any cycle
	 * restored from before a restart and it gets stopped on its next check.
	 */
	private static final java.util.Map<net.minecraft.server.MinecraftServer, String> RUNS = new java.util.WeakHashMap<>();

	private static String run(ServerLevel level) {
		return RUNS.computeIfAbsent(level.getServer(), s -> java.util.UUID.randomUUID().toString());
	}
	/**
	 * Parse result tied to the exact raw string it came from; failed marks a string that did not
	 * parse, so it is not parsed again every tick.
	 */
	private record FurnaceCache(String raw, Cycle cycle, boolean failed) {}

	private static final java.util.Map<net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity, FurnaceCache> FURNACES = new java.util.WeakHashMap<>();
	private static final java.util.Map<ServerLevel, Book> BOOKS = new java.util.WeakHashMap<>();

	/**
	 * raw is the journal string last parsed or written, which book compares with the attachment to
	 * spot stale data; keys are BlockPos.asLong values as decimal strings.
	 */
	private static final class Book {
		String raw;
		boolean failed;
		final java.util.Map<String, Cycle> cycles = new java.util.HashMap<>();
	}

	/**
	 * The constructor throws IllegalArgumentException for a schema other than 1, a null field, an
	 * item id over 128 chars, a negative age or ticks outside 0..100000, and UUID.fromString
	 * throws if owner is not a UUID.
	 */
	public record Cycle(int schema, String owner, String run, String item, int age, int ticks, boolean valid) {
		public Cycle {
			if (schema != 1 || owner == null || run == null || item == null || item.length() > 128
				|| age < 0 || ticks < 0 || ticks > 100000) throw new IllegalArgumentException("Invalid production cycle");
			java.util.UUID.fromString(owner);
		}

		/**
		 * age, tick and stop return changed copies, so each change must be put back into its map.
		 */
		Cycle age(int value) {
			return new Cycle(schema, owner, run, item, value, ticks, valid);
		}

		Cycle tick() {
			return new Cycle(schema, owner, run, item, age, ticks + 1, valid);
		}

		Cycle stop() {
			return new Cycle(schema, owner, run, item, age, ticks, false);
		}
	}

	private record Saved(int schema, java.util.Map<String, Cycle> cycles) {}

	private CompanionProduction() {
	}

	public static void register() {
		// Only levels already loaded through book are pruned, and a failed journal is skipped; the
		// loop iterates a copy because it puts and removes entries.
		ServerTickEvents.END_LEVEL_TICK.register(level -> {
			Book book = BOOKS.get(level);

			if (book == null || book.failed) {
				return;
			}

			boolean changed = false;

			for (var entry : new java.util.ArrayList<>(book.cycles.entrySet())) {
				BlockPos pos = BlockPos.of(Long.parseLong(entry.getKey()));
				Cycle cycle = entry.getValue();

				// An unloaded crop cannot be checked, so a running cycle is stopped rather than
				// removed.
				if (!level.hasChunkAt(pos)) {
					if (cycle.valid()) {
						book.cycles.put(entry.getKey(), cycle.stop());
						changed = true;
					}

					continue;
				}

				BlockState state = level.getBlockState(pos);

				// The entry is dropped once the block is no longer a crop, is a different crop
				// block than recorded, or is fully grown.
				if (!(state.getBlock() instanceof CropBlock crop)
					|| !cycle.item().equals(BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString())
					|| crop.isMaxAge(state)) {
					book.cycles.remove(entry.getKey());
					changed = true;
				} else if (cycle.valid() && !present(level, pos, cycle, CompanionType.BEE)) {
					book.cycles.put(entry.getKey(), cycle.stop());
					changed = true;
				}
			}

			if (changed) save(level, book);
		});
		// Drops every cache tied to the stopped server, including furnaces whose level is already
		// null.
		ServerLifecycleEvents.SERVER_STOPPED.register(s -> {
			BOOKS.keySet().removeIf(l -> l.getServer() == s);
			RUNS.remove(s);
			FURNACES.keySet().removeIf(f -> f.getLevel() == null || f.getLevel().getServer() == s);
		});
	}

	/**
	 * Stops the player's running cycles in every cached journal and cached furnace; furnaces not
	 * in FURNACES are stopped by the present check in furnaceBefore instead.
	 */
	public static void interrupt(ServerPlayer p) {
		for (var entry : BOOKS.entrySet()) {
			boolean changed = false;
			Book book = entry.getValue();

			if (book.failed) continue;

			for (var cycle : new java.util.ArrayList<>(book.cycles.entrySet()))
				if (cycle.getValue().valid() && cycle.getValue().owner().equals(p.getUUID().toString())) {
					book.cycles.put(cycle.getKey(), cycle.getValue().stop());
					changed = true;
				}

			if (changed) {
				save(entry.getKey(), book);
			}
		}

		for (var entry : new java.util.ArrayList<>(FURNACES.entrySet())) {
			Cycle c = entry.getValue().cycle();

			if (c == null || !c.valid() || !c.owner().equals(p.getUUID().toString())) {
				continue;
			}

			Cycle stopped = c.stop();
			String raw = JSON.toJson(stopped);
			// Caching under the same raw string lets the next furnaceBefore skip parsing.
			entry.getKey().setAttached(FURNACE, raw);
			entry.getKey().setChanged();
			FURNACES.put(entry.getKey(), new FurnaceCache(raw, stopped, false));
		}
	}

	/**
	 * Returns the cached Book and parses only when the attachment string differs from the one last
	 * read or written.
	 */
	private static Book book(ServerLevel level) {
		Book b = BOOKS.computeIfAbsent(level, k -> new Book());
		String raw = level.getAttached(CROPS);

		if (Objects.equals(raw, b.raw)) {
			return b;
		}

		// The new string is recorded before parsing, so a bad journal is not parsed again on each
		// call; failed stays set until the attachment changes.
		b.raw = raw;
		b.cycles.clear();
		b.failed = false;

		if (raw == null) {
			return b;
		}

		try {
			// 1 << 18 caps the journal at 262144 characters.
			if (raw.length() > 1 << 18) throw new IllegalArgumentException("Oversized crop journal");

			var tree = AtomicJson.parse(raw);

			AtomicJson.fields(tree, "schema", "cycles");

			Saved saved = JSON.fromJson(tree, Saved.class);

			if (saved.schema() != 1 || saved.cycles() == null || saved.cycles().size() > 512) throw new IllegalArgumentException("Invalid crop journal");

			// Every key must parse as a long so the tick handler's
			// BlockPos.of(Long.parseLong(...)) cannot throw.
			for (var entry : saved.cycles().entrySet()) {
				Long.parseLong(entry.getKey());
				Objects.requireNonNull(entry.getValue());
			}

			b.cycles.putAll(saved.cycles());
		} catch (RuntimeException error) {
			// Neither the tick handler nor cropRoll saves a failed book, so the stored string
			// stays as it is while the bonus is off.
			b.failed = true;

			SanctuaryMod.LOGGER.error("Invalid companion crop journal; bonus disabled, original data retained", error);
		}

		return b;
	}

	private static void save(ServerLevel level, Book b) {
		// Setting raw to what was written stops the next book call from parsing it again.
		b.raw = JSON.toJson(new Saved(1, b.cycles));

		level.setAttached(CROPS, b.raw);
	}

	/**
	 * Picks a player within 4 blocks (distance squared at most 16) of the block centre who has the
	 * companion and production permission there; ties go to the smallest UUID string, so player
	 * order does not matter.
	 */
	private static ServerPlayer owner(ServerLevel level, BlockPos pos, CompanionType type) {
		return (ServerPlayer) level.players().stream()
			.filter(p -> p.position().distanceToSqr(Vec3.atCenterOf(pos)) <= 16
				&& CompanionService.has(p, type) && CompanionWorld.permitted(p, pos, "production"))
			.min(Comparator.comparing(p -> p.getUUID().toString())).orElse(null);
	}

	/**
	 * A cycle keeps its bonus only while valid, from this server session, and with its owner in
	 * this level within 4 blocks, still holding the companion and permission.
	 */
	private static boolean present(ServerLevel level, BlockPos pos, Cycle cycle, CompanionType type) {
		if (!cycle.valid() || !cycle.run().equals(run(level))) {
			return false;
		}

		ServerPlayer p = level.players().stream().filter(q -> q.getUUID().toString().equals(cycle.owner())).findFirst().orElse(null);

		return p != null && p.level() == level && p.position().distanceToSqr(Vec3.atCenterOf(pos)) <= 16
			&& CompanionService.has(p, type) && CompanionWorld.permitted(p, pos, "production");
	}

	/**
	 * Returning original leaves the growth roll as it was; 0 forces success. Every call on a crop
	 * with a live journal also updates and saves that crop's entry.
	 */
	public static int cropRoll(ServerLevel level, BlockPos pos, BlockState state, RandomSource random, int bound, int original) {
		if (!(state.getBlock() instanceof CropBlock crop)) return original;

		Book book = book(level);
		if (book.failed) return original;

		String key = Long.toString(pos.asLong());
		Cycle cycle = book.cycles.get(key);
		int age = crop.getAge(state);

		// An age below the recorded one means the crop was reset, for example replanted, so the
		// old cycle is discarded.
		if (cycle != null && age < cycle.age()) {
			book.cycles.remove(key);
			cycle = null;
		}

		if (cycle == null) {
			// New cycles start only at age 0 and only below 512 tracked, the same limit book
			// enforces on load.
			if (age != 0 || book.cycles.size() >= 512) return original;

			ServerPlayer owner = owner(level, pos, CompanionType.BEE);

			if (owner == null) return original;

			cycle = new Cycle(1, owner.getUUID().toString(), run(level), BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString(), age, 0, true);
		}

		// Age is updated even on stopped cycles so the age-drop check above still catches a
		// replant.
		cycle = cycle.age(age);

		if (!present(level, pos, cycle, CompanionType.BEE)) {
			cycle = cycle.stop();
		}

		// If original is uniform over 0..bound-1, the bonus adds 0.1/bound: with bound 26,
		// original is non-zero 25/26 of the time, times 0.1/25 gives 0.1/26, so success rises from
		// 1/26 to 1.1/26.
		book.cycles.put(key, cycle);
		save(level, book);

		// Small extra chance to force a successful growth roll while the cycle stays valid
		return cycle.valid() && original != 0 && bound > 1 && random.nextDouble() < 0.1 / (bound - 1) ? 0 : original;
	}

	/**
	 * Returns the cycle to hand to furnaceAfter, or null for no bonus; stored JSON is capped at
	 * 2048 characters, and a string that fails is cached as failed and left in place until the
	 * attachment changes.
	 */
	public static Cycle furnaceBefore(ServerLevel level, BlockPos pos, net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity furnace) {
		CompanionFurnaceAccess access = (CompanionFurnaceAccess) furnace;
		String raw = furnace.getAttached(FURNACE);
		Cycle cycle = null;
		FurnaceCache cached = FURNACES.get(furnace);

		if (cached != null && Objects.equals(raw, cached.raw()))
			if (cached.failed())
				return null;
			else
				cycle = cached.cycle();
		else if (raw != null)
			try {
				if (raw.length() > 2048)
					throw new IllegalArgumentException();

				var tree = AtomicJson.parse(raw);

				AtomicJson.fields(tree, "schema", "owner", "run", "item", "age", "ticks", "valid");

				cycle = JSON.fromJson(tree, Cycle.class);

				FURNACES.put(furnace, new FurnaceCache(raw, cycle, false));
			} catch (RuntimeException error) {
				FURNACES.put(furnace, new FurnaceCache(raw, null, true));

				return null;
			}

		ItemStack input = furnace.getItem(0);
		String item = BuiltInRegistries.ITEM.getKey(input.getItem()).toString();

		// A cooking value of 0 replaces any stored cycle with a fresh one for the current input;
		// otherwise a changed input item or an absent owner stops it.
		if (access.sanctuary$cooking() == 0) {
			ServerPlayer owner = owner(level, pos, CompanionType.BLAZE);
			cycle = owner == null ? null : new Cycle(1, owner.getUUID().toString(), run(level), item, 0, 0, true);
		} else if (cycle != null && (!cycle.item().equals(item) || !present(level, pos, cycle, CompanionType.BLAZE)))
			cycle = cycle.stop();

		// With no cycle, the stored string and cache entry are cleared.
		if (cycle == null) {
			if (raw != null) furnace.removeAttached(FURNACE);
			FURNACES.remove(furnace);

			return null;
		}

		return cycle;
	}

	/**
	 * Cooking that rose with the owner present counts a tick; cooking that stalled or an absent
	 * owner stops the cycle, while a drop to 0 leaves it unchanged. The result is always written
	 * back and cached.
	 */
	public static void furnaceAfter(ServerLevel level, BlockPos pos, net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity furnace, Cycle cycle, int before) {
		if (cycle == null) return;

		CompanionFurnaceAccess access = (CompanionFurnaceAccess) furnace;
		int after = access.sanctuary$cooking();

		if (after > before && present(level, pos, cycle, CompanionType.BLAZE)) {
			cycle = cycle.tick();

			// Every tenth tick, advance cooking by one extra step at the cost of one fuel tick
			if (cycle.ticks() % 10 == 0 && access.sanctuary$fuel() > 1 && after < access.sanctuary$total() - 1) {
				// On a tenth counted tick with cooking 57, total 200 and fuel 30, cooking becomes
				// 58 and fuel 29; after < total - 1 keeps the extra step from reaching total.
				access.sanctuary$cooking(after + 1);
				access.sanctuary$fuel(access.sanctuary$fuel() - 1);
			}
		} else if (after != 0)
			cycle = cycle.stop();

		String encoded = JSON.toJson(cycle);
		furnace.setAttached(FURNACE, encoded);
		FURNACES.put(furnace, new FurnaceCache(encoded, cycle, false));
		furnace.setChanged();
	}
}

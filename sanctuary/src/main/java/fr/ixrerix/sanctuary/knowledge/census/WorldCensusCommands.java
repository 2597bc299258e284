/*
 * Registers the /sanctuary census command tree and turns census snapshots into translated chat
 * lines. The bare command prints the capture tick, each dimension's terrain progress and the stock
 * totals. The block and item subcommands first check an id against the block or item registry,
 * then print that id's counts. Every message key is built from the shared sanctuary.census.
 * prefix.
 */
package fr.ixrerix.sanctuary.knowledge.census;

import fr.ixrerix.sanctuary.operator.OperatorService;

import java.util.Map;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.IdentifierArgument;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public final class WorldCensusCommands {
	private static final String TEXT = "sanctuary.census.";

	private WorldCensusCommands() {}

	public static void register() {
		// The requires check sits on the census node, so it also gates block and item. Suggestions
		// list registry ids, but any parsed identifier is accepted here and checked later in block
		// or item.
		CommandRegistrationCallback.EVENT.register((dispatcher, registries, environment) -> dispatcher.register(
				Commands.literal("sanctuary")
						.then(Commands.literal("census")
								.requires(OperatorService::canCommand)
								.executes(context -> summary(context.getSource()))
								.then(Commands.literal("block")
										.then(Commands.argument("id", IdentifierArgument.id())
												.suggests((context, builder) -> SharedSuggestionProvider.suggest(
														BuiltInRegistries.BLOCK.keySet().stream()
																.map(Identifier::toString), builder))
												.executes(context -> block(context.getSource(),
														IdentifierArgument.getId(context, "id").toString()))))
								.then(Commands.literal("item")
										.then(Commands.argument("id", IdentifierArgument.id())
												.suggests((context, builder) -> SharedSuggestionProvider.suggest(
														BuiltInRegistries.ITEM.keySet().stream()
																.map(Identifier::toString), builder))
												.executes(context -> item(context.getSource(),
														IdentifierArgument.getId(context, "id").toString())))))));
	}

	/**
	 * Terrain lines give counted versus loaded chunks and sections plus the oldest pending age.
	 * The stock line gives one saturating total for each of the four sources.
	 */
	private static int summary(CommandSourceStack source) {
		WorldCensusService.Snapshot snapshot = WorldCensusService.capture(source.getServer());
		send(source, "scope", snapshot.terrain().capturedTick());
		for (TerrainCensus.DimensionSnapshot dimension : snapshot.terrain().dimensions()) {
			send(source, "terrain", dimension.dimensionId(), dimension.countedChunks(),
					dimension.loadedChunks(), dimension.countedSections(), dimension.loadedSections(),
					dimension.oldestPendingTicks());
		}
		StockCensus.Snapshot stocks = snapshot.stocks();
		send(source, "stocks", total(stocks.playerItems()), total(stocks.blockContainerItems()),
				total(stocks.entityContainerItems()), total(stocks.groundItems()));
		send(source, "pending_loot", stocks.coverage().pendingLootContainers());
		send(source, "help");
		return 1;
	}

	/**
	 * Returns 0 with a failure message for an unknown id. Otherwise it prints one line per
	 * dimension, showing 0 where the block is absent from counted sections. Pending sections are
	 * not included, which is why the counted and loaded section numbers are printed beside each
	 * count.
	 */
	private static int block(CommandSourceStack source, String value) {
		Identifier id = Identifier.tryParse(value);
		if (id == null || !BuiltInRegistries.BLOCK.containsKey(id)) {
			source.sendFailure(Component.translatable(TEXT + "unknown_block", value));
			return 0;
		}
		TerrainCensus.Snapshot snapshot = TerrainCensus.snapshot(source.getServer());
		send(source, "scope", snapshot.capturedTick());
		for (TerrainCensus.DimensionSnapshot dimension : snapshot.dimensions()) {
			send(source, "block", id.toString(), dimension.dimensionId(),
					dimension.blockCounts().getOrDefault(id.toString(), 0L), dimension.countedSections(),
					dimension.loadedSections());
		}
		return 1;
	}

	/**
	 * Reads StockCensus alone, with no terrain refresh; a source without the item reports 0.
	 */
	private static int item(CommandSourceStack source, String value) {
		Identifier id = Identifier.tryParse(value);
		if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) {
			source.sendFailure(Component.translatable(TEXT + "unknown_item", value));
			return 0;
		}
		StockCensus.Snapshot stocks = StockCensus.snapshot(source.getServer());
		String key = id.toString();
		send(source, "scope", stocks.serverTick());
		send(source, "item", key, stocks.playerItems().getOrDefault(key, 0L),
				stocks.blockContainerItems().getOrDefault(key, 0L),
				stocks.entityContainerItems().getOrDefault(key, 0L), stocks.groundItems().getOrDefault(key, 0L));
		send(source, "pending_loot", stocks.coverage().pendingLootContainers());
		return 1;
	}

	// Sums the counts, saturating at Long.MAX_VALUE.
	private static long total(Map<String, Long> counts) {
		long total = 0L;
		// The check runs before adding, so the sum cannot overflow. Example: total Long.MAX_VALUE
		// - 5 and count 10 gives 5 < 10, so the result is Long.MAX_VALUE.
		for (long count : counts.values()) total = Long.MAX_VALUE - total < count ? Long.MAX_VALUE : total + count;
		return total;
	}

	private static void send(CommandSourceStack source, String key, Object... arguments) {
		// false keeps this feedback from being broadcast to other operators.
		source.sendSuccess(() -> Component.translatable(TEXT + key, arguments), false);
	}
}

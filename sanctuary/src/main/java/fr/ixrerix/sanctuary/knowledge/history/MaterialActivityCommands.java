/*
 * Registers the command /sanctuary history [date] for game-master sources and prints the material
 * activity MaterialActivityHistory recorded for that day. When no date is given, it uses today's
 * date in UTC. show checks the date, fetches the snapshot, and sends a scope line, a summary, and
 * at most 16 rows ordered by count, all as translatable text.
 */
package fr.ixrerix.sanctuary.knowledge.history;

import com.mojang.brigadier.arguments.StringArgumentType;

import java.io.IOException;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.Map;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

public final class MaterialActivityCommands {
	/**
	 * Prefix shared by every translation key this command sends.
	 */
	private static final String TEXT = "sanctuary.history.";

	private MaterialActivityCommands() {}

	public static void register() {
		CommandRegistrationCallback.EVENT.register((dispatcher, registries, environment) -> dispatcher.register(Commands.literal("sanctuary")
				.then(Commands.literal("history")
						.requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
						.executes(context -> show(context.getSource(), LocalDate.now(ZoneOffset.UTC).toString()))
						.then(Commands.argument("date", StringArgumentType.word())
								.executes(context -> show(context.getSource(), StringArgumentType.getString(context, "date")))))));
	}

	private static int show(CommandSourceStack source, String value) {
		LocalDate day;
		try {
			// The pattern requires a four-digit year and a two-digit month and day before parsing;
			// LocalDate.parse then rejects impossible days such as 2023-02-30.
			if (!value.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")) {
				throw new DateTimeParseException("Expected YYYY-MM-DD", value, 0);
			}
			day = LocalDate.parse(value);
			// A year written as 0000 parses to year 0, and this check rejects it.
			if (day.getYear() < 1) throw new DateTimeParseException("Expected a positive year", value, 0);
		} catch (DateTimeParseException error) {
			source.sendFailure(Component.translatable(TEXT + "date_invalid", value));
			return 0;
		}
		try {
			var snapshot = MaterialActivityHistory.snapshot(source.getServer(), day);
			send(source, "scope");
			// A day with no record still returns success, after sending only the missing line.
			if (!snapshot.recorded()) {
				send(source, "missing", day.toString());
				return 1;
			}
			send(source, "summary", day.toString(), snapshot.counts().size(), snapshot.unsaved());
			// Highest counts come first, and ties are ordered by key so the listing is
			// deterministic.
			snapshot.counts().entrySet().stream()
					.sorted(Map.Entry.<MaterialActivity, Long>comparingByValue().reversed()
							.thenComparing(Map.Entry.comparingByKey()))
					.limit(16)
					.forEach(entry -> {
						var activity = entry.getKey();
						send(source, "row", Component.translatable(TEXT + "action." + activity.action()),
								activity.registry(), activity.materialId(), entry.getValue());
					});
			// Tells the sender how many entries were left out, for example 16 shown out of 40.
			if (snapshot.counts().size() > 16) {
				send(source, "limited", 16, snapshot.counts().size());
			}
			return 1;
		} catch (IOException | RuntimeException error) {
			source.sendFailure(Component.translatable(TEXT + "error", error.getMessage()));
			return 0;
		}
	}

	/**
	 * Passing false means the feedback goes only to the sender and is not broadcast to other
	 * operators.
	 */
	private static void send(CommandSourceStack source, String key, Object... arguments) {
		source.sendSuccess(() -> Component.translatable(TEXT + key, arguments), false);
	}
}

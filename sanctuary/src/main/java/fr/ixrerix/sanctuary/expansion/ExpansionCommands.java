/*
 * Registers the operator-only "/sanctuary expansion" Brigadier tree through Fabric's command
 * callback, with subcommands to list, visit, resume, create, preview and quickly add islands. Each
 * executor looks up the level's session through ExpansionRuntime.session and runs inside run,
 * which turns any exception into a translated failure message and a result of 0. create and
 * preview share one argument tree and differ only in calling session.candidate or session.create.
 * quick fills omitted arguments with defaults and always attaches the new island to the island
 * with id "sanctuary".
 */
package fr.ixrerix.sanctuary.expansion;

import static net.minecraft.commands.Commands.argument;
import static net.minecraft.commands.Commands.literal;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import fr.ixrerix.sanctuary.operator.OperatorService;

import java.util.Set;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;

/** Operator commands to list, visit, resume, create, preview and quickly add expansion islands. */
public final class ExpansionCommands {
    /**
     * Every message, label and error key is built from this prefix, so translation files must use
     * the same root.
     */
    private static final String PREFIX = "sanctuary.expansion.";

    private ExpansionCommands() {
    }

    public static void register() {
        // The tree is rebuilt and registered each time Fabric fires the command registration
        // event.
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
            // The operator check is attached to this node at registration, so every subcommand
            // below it inherits the check.
            LiteralArgumentBuilder<CommandSourceStack> expansion = literal("expansion")
                    .executes(ExpansionCommands::help)
                    .then(literal("help").executes(ExpansionCommands::help))
                    .then(literal("list").executes(context -> run(context, () -> {
                        var level = context.getSource().getLevel();
                        var session = ExpansionRuntime.session(level);
                        // Sends one line per island: direction, climate and relief as translated
                        // labels, and the status as a "state." key.
                        for (var island : session.islands()) {
                            context.getSource().sendSuccess(() -> Component.translatable(
                                    PREFIX + "entry", session.name(island), island.parent(),
                                    label("direction", island.direction()), label("climate", island.climate()),
                                    island.diameter(), label("relief", island.relief()), island.centerX(), island.centerZ(),
                                    Component.translatable(PREFIX + "state." + island.status())), false);
                        }
                        context.getSource().sendSuccess(() -> Component.translatable(
                                PREFIX + "progress", session.progress()), false);
                        // The island count becomes the command result, so an empty session returns
                        // 0 even though it succeeds.
                        return session.islands().size();
                    })))
                    .then(literal("visit").then(islandArgument().executes(context -> run(context, () -> {
                        // Throws CommandSyntaxException when the source is not a player, such as
                        // the console; run reports it as literal text.
                        var player = context.getSource().getPlayerOrException();
                        if (player.isPassenger()) throw new IllegalArgumentException("dismount_first");
                        var session = ExpansionRuntime.session(context.getSource().getLevel());
                        var target = session.landing(word(context, "island"));
                        // The +0.5 centres the player on the landing block, the empty flag set
                        // makes the coordinates absolute, and the current yaw and pitch are kept.
                        boolean moved = player.teleportTo(context.getSource().getLevel(), target.getX() + 0.5,
                                target.getY(), target.getZ() + 0.5, Set.of(), player.getYRot(), player.getXRot(), true);
                        if (!moved) throw new IllegalArgumentException("teleport_failed");
                        // Clears fall distance gathered before the jump, so reaching the landing
                        // does no fall damage.
                        player.fallDistance = 0.0;
                        context.getSource().sendSuccess(() -> Component.translatable(
                                PREFIX + "visited", word(context, "island")), false);
                        return 1;
                    }))))
                    .then(literal("resume").then(islandArgument().executes(context -> run(context, () -> {
                        ExpansionRuntime.session(context.getSource().getLevel()).resume(word(context, "island"));
                        context.getSource().sendSuccess(() -> Component.translatable(
                                PREFIX + "resumed", word(context, "island")), false);
                        return 1;
                    }))))
                    .then(createTree("create", false))
                    .then(createTree("preview", true))
                    .then(literal("quick")
                            .then(argument("direction", StringArgumentType.word())
                                    .suggests((context, builder) -> SharedSuggestionProvider.suggest(
                                            ExpansionIsland.DIRECTIONS, builder))
                                    .executes(context -> quick(context, null, 0, null))
                                    .then(argument("climate", StringArgumentType.word())
                                            .suggests((context, builder) -> SharedSuggestionProvider.suggest(
                                                    ExpansionIsland.CLIMATES, builder))
                                            .executes(context -> quick(context, word(context, "climate"), 0, null))
                                            .then(argument("diameter", IntegerArgumentType.integer(64, 1024))
                                                    .suggests((context, builder) -> SharedSuggestionProvider.suggest(
                                                            java.util.List.of("64", "128", "256", "512", "1024"), builder))
                                                    .executes(context -> quick(context, word(context, "climate"),
                                                            IntegerArgumentType.getInteger(context, "diameter"), null))
                                                    .then(argument("relief", StringArgumentType.word())
                                                            .suggests((context, builder) -> {
                                                                // Relief choices depend on the level generator's
                                                                // root generation, with 12 used when the level's
                                                                // generator is not an ExpansionChunkGenerator.
                                                                var generator = context.getSource().getLevel()
                                                                        .getChunkSource().getGenerator();
                                                                int generation = generator instanceof ExpansionChunkGenerator current
                                                                        ? current.rootGeneration()
                                                                        : 12;
                                                                return SharedSuggestionProvider.suggest(
                                                                        ExpansionIsland.reliefs(generation), builder);
                                                            })
                                                            .executes(context -> quick(context, word(context, "climate"),
                                                                    IntegerArgumentType.getInteger(context, "diameter"),
                                                                    word(context, "relief")))
                                                            .then(distanceArgument()
                                                                    .executes(context -> quick(context, word(context, "climate"),
                                                                            IntegerArgumentType.getInteger(context, "diameter"),
                                                                            word(context, "relief"),
                                                                            IntegerArgumentType.getInteger(context, "distance")))))))));
            // Mounts the expansion tree under the root "sanctuary" literal.
            dispatcher.register(literal("sanctuary").then(expansion.requires(OperatorService::canCommand)));
        });
    }

    /**
     * Suggests the ids of existing islands.
     */
    private static RequiredArgumentBuilder<CommandSourceStack, String> islandArgument() {
        return argument("island", StringArgumentType.word()).suggests((context, builder) -> {
            try {
                var session = ExpansionRuntime.session(context.getSource().getLevel());
                return SharedSuggestionProvider.suggest(
                        session.islands().stream().map(ExpansionIsland::id), builder);
            } catch (IllegalArgumentException refused) {
                return builder.buildFuture();
            }
        });
    }

    /**
     * Shared by create and preview: id, parent, direction, climate, diameter and relief, with an
     * optional distance that defaults to 0.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> createTree(String name, boolean preview) {
        return literal(name).then(argument("id", StringArgumentType.word())
                .then(argument("parent", StringArgumentType.word())
                        .suggests((context, builder) -> {
                            try {
                                var session = ExpansionRuntime.session(context.getSource().getLevel());
                                return SharedSuggestionProvider.suggest(session.islands().stream().map(ExpansionIsland::id), builder);
                            } catch (IllegalArgumentException refused) {
                                return builder.buildFuture();
                            }
                        })
                        .then(argument("direction", StringArgumentType.word())
                                .suggests((context, builder) -> SharedSuggestionProvider.suggest(ExpansionIsland.DIRECTIONS, builder))
                                .then(argument("climate", StringArgumentType.word())
                                        .suggests((context, builder) -> SharedSuggestionProvider.suggest(ExpansionIsland.CLIMATES, builder))
                                        .then(argument("diameter", IntegerArgumentType.integer(64, 1024))
                                                .suggests((context, builder) -> SharedSuggestionProvider.suggest(java.util.List.of("64", "128", "256", "512", "1024"), builder))
                                                .then(argument("relief", StringArgumentType.word())
                                                        .suggests((context, builder) -> {
                                                            var generator = context.getSource().getLevel()
                                                                    .getChunkSource().getGenerator();
                                                            int generation = generator instanceof ExpansionChunkGenerator current
                                                                    ? current.rootGeneration() : 12;
                                                            return SharedSuggestionProvider.suggest(ExpansionIsland.reliefs(generation), builder);
                                                        })
                                                        .executes(context -> create(context, preview, 0))
                                                        .then(distanceArgument()
                                                                .executes(context -> create(context, preview,
                                                                        IntegerArgumentType.getInteger(context, "distance"))))))))));
    }

    private static RequiredArgumentBuilder<CommandSourceStack, Integer> distanceArgument() {
        // Brigadier rejects distances outside 0 to ExpansionPlacement.MAX_DISTANCE while parsing,
        // before any executor runs.
        return argument("distance", IntegerArgumentType.integer(0, ExpansionPlacement.MAX_DISTANCE))
                .suggests((context, builder) -> SharedSuggestionProvider.suggest(
                        java.util.List.of("1024", "2048", "4096"), builder));
    }

    private static int create(CommandContext<CommandSourceStack> context, boolean preview, int distance) {
        return run(context, () -> {
            var session = ExpansionRuntime.session(context.getSource().getLevel());
            // preview asks the session only for the candidate, while create adds it to the
            // session; both results are reported by describe.
            ExpansionIsland result = preview
                    ? session.candidate(word(context, "id"), word(context, "parent"), word(context, "direction"),
                    word(context, "climate"), IntegerArgumentType.getInteger(context, "diameter"),
                    word(context, "relief"), distance)
                    : session.create(word(context, "id"), word(context, "parent"), word(context, "direction"),
                    word(context, "climate"), IntegerArgumentType.getInteger(context, "diameter"),
                    word(context, "relief"), distance);
            describe(context, result, preview);
            return 1;
        });
    }

    private static int quick(CommandContext<CommandSourceStack> context, String requestedClimate, int requestedDiameter, String requestedRelief) {
        // Without a distance argument the requested distance is 0.
        return quick(context, requestedClimate, requestedDiameter, requestedRelief, 0);
    }

    private static int quick(CommandContext<CommandSourceStack> context, String requestedClimate, int requestedDiameter,
                             String requestedRelief, int requestedDistance) {
        return run(context, () -> {
            var session = ExpansionRuntime.session(context.getSource().getLevel());
            // Counting starts at the island count and moves up past taken ids; with three islands
            // and "island_3" already used, the id becomes "island_4". The list is finite, so the
            // loop ends.
            int next = session.islands().size();
            // First free "island_N" id, starting from the current island count.
            while (true) {
                String possible = "island_" + next;
                if (session.islands().stream().noneMatch(island -> island.id().equals(possible))) break;
                next++;
            }
            String direction = word(context, "direction");
            // quick's direction argument is a free word with suggestions only, so it is checked
            // here and refused with the key invalid_direction.
            if (!ExpansionIsland.DIRECTIONS.contains(direction)) throw new IllegalArgumentException("invalid_direction");
            String id = "island_" + next;
            // A nonzero requested diameter wins. Otherwise, when the first island's generation is
            // spatial, the size comes from ExpansionRandomSize seeded by the world seed and the
            // new id; otherwise it is 128.
            int diameter = requestedDiameter != 0 ? requestedDiameter
                    : ExpansionIsland.spatialGeneration(session.islands().getFirst().generation())
                    ? ExpansionRandomSize.choose(context.getSource().getLevel().getSeed(), id)
                    : 128;
            // With no climate given, the climate tied to the direction is used.
            String climate = requestedClimate == null ? ExpansionIsland.directionalClimate(direction) : requestedClimate;
            // With no relief given, one is derived from the world seed, id, diameter, climate and
            // the first island's generation, so the same inputs always give the same relief.
            String relief = requestedRelief == null ? ExpansionOcean23.quickRelief(
                    context.getSource().getLevel().getSeed(), id, diameter, climate,
                    session.islands().getFirst().generation()) : requestedRelief;
            var result = session.create(id, "sanctuary", direction, climate, diameter, relief, requestedDistance);
            describe(context, result, false);
            return 1;
        });
    }

    private static void describe(CommandContext<CommandSourceStack> context, ExpansionIsland island, boolean preview) {
        context.getSource().sendSuccess(() -> Component.translatable(
                PREFIX + (preview ? "preview" : "created"), island.id(), island.centerX(), island.centerZ(),
                label("climate", island.climate()), island.diameter(), label("relief", island.relief())), false);
        // The reload notice is sent only for real creations that ExpansionVoidReuse says need a
        // reload, never for previews.
        if (!preview && ExpansionVoidReuse.requiresReload(context.getSource().getLevel(), island.id())) {
            context.getSource().sendSuccess(() -> Component.translatable(
                    PREFIX + "reuse_reload", island.id()), false);
        }
    }

    private static int help(CommandContext<CommandSourceStack> context) {
        context.getSource().sendSuccess(() -> Component.translatable(PREFIX + "help"), false);
        return 1;
    }

    private static String word(CommandContext<CommandSourceStack> context, String name) {
        return StringArgumentType.getString(context, name);
    }

    private static Component label(String category, String id) {
        return Component.translatable(PREFIX + category + "." + id);
    }

    /**
     * Every executor passes through here, so no exception, checked or not, escapes to Brigadier;
     * failures return 0 and successes return the action's own count.
     */
    private static int run(CommandContext<CommandSourceStack> context, Action action) {
        try {
            return action.run();
        } catch (Exception error) {
            // A missing message falls back to the exception's simple class name, such as
            // "NullPointerException".
            String reason = error.getMessage() == null ? error.getClass().getSimpleName() : error.getMessage();
            // Messages of only lowercase letters and underscores are treated as key suffixes, so
            // "parent_not_ready" becomes "sanctuary.expansion.error.parent_not_ready"; any other
            // text, such as one with spaces or capitals, is shown literally.
            Component detail = reason.matches("[a-z_]+")
                    ? Component.translatable(PREFIX + "error." + reason)
                    : Component.literal(reason);
            context.getSource().sendFailure(Component.translatable(PREFIX + "error", detail));
            return 0;
        }
    }

    @FunctionalInterface
    private interface Action {
        /**
         * Declared to throw Exception so lambdas can call methods with checked exceptions, such as
         * getPlayerOrException.
         */
        int run() throws Exception;
    }
}

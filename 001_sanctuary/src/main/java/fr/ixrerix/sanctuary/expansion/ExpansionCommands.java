/*
 * Builds and registers the `/sanctuary expansion` command tree for listing, visiting, resuming,
 * creating, previewing and quickly creating expansion islands. Access to the whole subtree is
 * gated by OperatorService::canCommand. Every branch except help runs inside `run`, which turns
 * any thrown exception into a translated failure message and a result of 0. Each branch fetches
 * the level's session from ExpansionRuntime and passes it the parsed arguments. `create` and
 * `preview` share one argument chain built by `createTree` and differ only in calling `candidate`
 * instead of `create`. `describe` reports the resulting island in the same way for both.
 */
package fr.ixrerix.sanctuary.expansion;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import fr.ixrerix.sanctuary.operator.OperatorService;

import java.util.List;
import java.util.Set;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

/**
 * Static-only holder for the command registration and its helpers; the private constructor keeps
 * it from being instantiated.
 */
public final class ExpansionCommands {
    /**
     * Root of every translation key used here; for example, label("climate", c) yields
     * "sanctuary.expansion.climate." + c, and an error reason "dismount_first" yields
     * "sanctuary.expansion.error.dismount_first".
     */
    private static final String PREFIX = "sanctuary.expansion.";

    private ExpansionCommands() {
    }

    /**
     * Adds a listener to Fabric's command registration event, so the tree is built and registered
     * whenever the dispatcher is populated, not at the time of this call.
     */
    public static void register() {
        CommandRegistrationCallback.EVENT.register((dispatcher, registries, environment) -> {
            // The bare `expansion` literal and its `help` child both print the same help text.
            var expansion = Commands.literal("expansion")
                    .executes(ExpansionCommands::help)
                    .then(Commands.literal("help").executes(ExpansionCommands::help))
                    .then(Commands.literal("list").executes(context -> run(context, () -> {
                        // One chat line per island: name, parent, translated direction, climate
                        // and relief labels, size, centre and a state label keyed by "state." +
                        // status.
                        var session = ExpansionRuntime.session(context.getSource().getLevel());
                        for (var island : session.islands()) {
                            context.getSource().sendSuccess(() -> Component.translatable(
                                    PREFIX + "entry", session.name(island), island.parent(),
                                    label("direction", island.direction()), label("climate", island.climate()),
                                    island.diameter(), label("relief", island.relief()),
                                    island.centerX(), island.centerZ(),
                                    Component.translatable(PREFIX + "state." + island.status())
                            ), false);
                        }
                        // The progress line comes after all entries; the command's result is the
                        // island count, so an empty session returns 0 just as a failure does.
                        context.getSource().sendSuccess(() -> Component.translatable(PREFIX + "progress", session.progress()), false);
                        return session.islands().size();
                    })))
                    .then(Commands.literal("visit").then(islandArgument().executes(context -> run(context, () -> {
                        // Throws for non-player sources such as the console; `run` turns that into
                        // a failure message.
                        var player = context.getSource().getPlayerOrException();
                        // Riding players are refused with the "dismount_first" error key rather
                        // than being teleported while mounted.
                        if (player.isPassenger()) {
                            throw new IllegalArgumentException("dismount_first");
                        }
                        BlockPos landing = ExpansionRuntime.session(context.getSource().getLevel())
                                .landing(word(context, "island"));
                        // Adding 0.5 centres the player on the landing block; the empty flag set
                        // makes all coordinates absolute, and the current yaw and pitch are kept.
                        boolean moved = player.teleportTo(context.getSource().getLevel(), landing.getX() + 0.5D,
                                landing.getY(), landing.getZ() + 0.5D, Set.of(), player.getYRot(), player.getXRot(), true);
                        if (!moved) {
                            throw new IllegalArgumentException("teleport_failed");
                        }
                        // Clears accumulated fall distance so a fall in progress before the
                        // teleport does not cause damage on arrival.
                        player.fallDistance = 0.0D;
                        context.getSource().sendSuccess(() -> Component.translatable(
                                PREFIX + "visited", word(context, "island")
                        ), false);
                        return 1;
                    }))))
                    .then(Commands.literal("resume").then(islandArgument().executes(context -> run(context, () -> {
                        // Delegates to the session by island id, then confirms using the same
                        // argument text.
                        ExpansionRuntime.session(context.getSource().getLevel()).resume(word(context, "island"));
                        context.getSource().sendSuccess(() -> Component.translatable(
                                PREFIX + "resumed", word(context, "island")
                        ), false);
                        return 1;
                    }))))
                    .then(createTree("create", false))
                    .then(createTree("preview", true))
                    .then(Commands.literal("quick")
                    .then(Commands.argument("direction", StringArgumentType.word())
                                    .suggests((context, builder) -> SharedSuggestionProvider.suggest(ExpansionIsland.DIRECTIONS, builder))
                                    .executes(context -> quick(context, null, 0, null))
                                    .then(Commands.argument("climate", StringArgumentType.word())
                                            .suggests((context, builder) -> SharedSuggestionProvider.suggest(ExpansionIsland.CLIMATES, builder))
                                            .executes(context -> quick(context, word(context, "climate"), 0, null))
                                            .then(Commands.argument("diameter", IntegerArgumentType.integer(64, 1024))
                                                    .suggests((context, builder) -> SharedSuggestionProvider.suggest(List.of("64", "128", "256", "512", "1024"), builder))
                                                    .executes(context -> quick(context, word(context, "climate"), IntegerArgumentType.getInteger(context, "diameter"), null))
                                            .then(Commands.argument("relief", StringArgumentType.word())
                                                    .suggests((context, builder) -> {
                                                        // Relief suggestions depend on the generator's root
                                                        // generation; levels not using
                                                        // ExpansionChunkGenerator fall back to passing 12.
                                                        var generator = context.getSource().getLevel().getChunkSource().getGenerator();
                                                        return SharedSuggestionProvider.suggest(ExpansionIsland.reliefs(
                                                                generator instanceof ExpansionChunkGenerator chunkGenerator
                                                                        ? chunkGenerator.rootGeneration() : 12
                                                        ), builder);
                                                    })
                                                    .executes(context -> quick(context, word(context, "climate"),
                                                            IntegerArgumentType.getInteger(context, "diameter"), word(context, "relief")))
                                                    .then(distanceArgument()
                                                            .executes(context -> quick(context, word(context, "climate"),
                                                                    IntegerArgumentType.getInteger(context, "diameter"), word(context, "relief"),
                                                                    IntegerArgumentType.getInteger(context, "distance"))))
                                            ))
                                    )));
            // The requirement is attached to the `expansion` node, so every subcommand below it
            // inherits the operator check.
            dispatcher.register(Commands.literal("sanctuary").then(expansion.requires(OperatorService::canCommand)));
        });
    }

    /**
     * Suggests existing island ids; if the session lookup throws IllegalArgumentException,
     * completion yields no suggestions instead of an error.
     */
    private static RequiredArgumentBuilder<CommandSourceStack, String> islandArgument() {
        return Commands.argument("island", StringArgumentType.word())
                .suggests((context, builder) -> {
                    try {
                        return SharedSuggestionProvider.suggest(ExpansionRuntime.session(context.getSource().getLevel())
                                .islands().stream().map(ExpansionIsland::id), builder);
                    } catch (IllegalArgumentException ignored) {
                        return builder.buildFuture();
                    }
                });
    }

    /**
     * Argument order is id, parent, direction, climate, diameter, relief, then optional distance.
     * Only the relief and distance nodes execute, so the first six arguments are all required.
     * Brigadier enforces the 64–1024 diameter range; the listed sizes are only hints.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> createTree(String name, boolean preview) {
        return Commands.literal(name)
                .then(Commands.argument("id", StringArgumentType.word())
                        .then(Commands.argument("parent", StringArgumentType.word())
                                .suggests((context, builder) -> {
                                    try {
                                        return SharedSuggestionProvider.suggest(ExpansionRuntime.session(context.getSource().getLevel())
                                                .islands().stream().map(ExpansionIsland::id), builder);
                                    } catch (IllegalArgumentException ignored) {
                                        return builder.buildFuture();
                                    }
                                })
                                .then(Commands.argument("direction", StringArgumentType.word())
                                        .suggests((context, builder) -> SharedSuggestionProvider.suggest(ExpansionIsland.DIRECTIONS, builder))
                                        .then(Commands.argument("climate", StringArgumentType.word())
                                                .suggests((context, builder) -> SharedSuggestionProvider.suggest(ExpansionIsland.CLIMATES, builder))
                                                .then(Commands.argument("diameter", IntegerArgumentType.integer(64, 1024))
                                                        .suggests((context, builder) -> SharedSuggestionProvider.suggest(List.of("64", "128", "256", "512", "1024"), builder))
                                                        .then(Commands.argument("relief", StringArgumentType.word())
                                                                .suggests((context, builder) -> {
                                                                    var generator = context.getSource().getLevel().getChunkSource().getGenerator();
                                                                    return SharedSuggestionProvider.suggest(ExpansionIsland.reliefs(
                                                                            generator instanceof ExpansionChunkGenerator chunkGenerator
                                                                                    ? chunkGenerator.rootGeneration() : 12), builder);
                                                                })
                                                                .executes(context -> create(context, preview, 0))
                                                                .then(distanceArgument()
                                                                        .executes(context -> create(context, preview,
                                                                                IntegerArgumentType.getInteger(context, "distance"))))
                                                        ))))));
    }

    /**
     * Minimum distance is accepted from 0 to 100000; branches that omit it pass 0 instead.
     */
    private static RequiredArgumentBuilder<CommandSourceStack, Integer> distanceArgument() {
        return Commands.argument("distance", IntegerArgumentType.integer(0, 100_000))
                .suggests((context, builder) -> SharedSuggestionProvider.suggest(List.of("1024", "2048", "4096"), builder));
    }

    /**
     * Reads the same six arguments in both modes; `preview` only switches the session call from
     * `create` to `candidate` and changes the reporting key.
     */
    private static int create(CommandContext<CommandSourceStack> context, boolean preview, int minimumDistance) {
        return run(context, () -> {
            var session = ExpansionRuntime.session(context.getSource().getLevel());
            var island = preview
                    ? session.candidate(word(context, "id"), word(context, "parent"), word(context, "direction"),
                    word(context, "climate"), IntegerArgumentType.getInteger(context, "diameter"), word(context, "relief"), minimumDistance)
                    : session.create(word(context, "id"), word(context, "parent"), word(context, "direction"),
                    word(context, "climate"), IntegerArgumentType.getInteger(context, "diameter"), word(context, "relief"), minimumDistance);
            describe(context, island, preview);
            return 1;
        });
    }

    /**
     * Convenience overload used by quick branches without a distance argument, passing a minimum
     * distance of 0.
     */
    private static int quick(CommandContext<CommandSourceStack> context, String climate, int diameter, String relief) {
        return quick(context, climate, diameter, relief, 0);
    }

    private static int quick(CommandContext<CommandSourceStack> context, String climate, int diameter, String relief, int minimumDistance) {
        return run(context, () -> {
            var session = ExpansionRuntime.session(context.getSource().getLevel());
            // First free "island_N" id, starting at the current island count
            int next = session.islands().size();
            while (true) {
                String possible = "island_" + next;
                // For example, with three islands it tries "island_3" first; if that id is already
                // taken, it moves on to "island_4", and so on.
                if (session.islands().stream().noneMatch(i -> i.id().equals(possible))) {
                    break;
                }
                next++;
            }
            String direction = word(context, "direction");
            // The direction is a free word in this branch, so it is checked against DIRECTIONS
            // before any id, size or relief is derived.
            if (!ExpansionIsland.DIRECTIONS.contains(direction)) {
                throw new IllegalArgumentException("invalid_direction");
            }
            String id = "island_" + next;
            // A non-zero diameter is used as given. Otherwise, if the first island's generation
            // counts as spatial, the size comes from ExpansionRandomSize using the world seed and
            // the new id; in every other case it defaults to 128.
            int chosenDiameter = diameter != 0 ? diameter : ExpansionIsland.spatialGeneration(
                    session.islands().getFirst().generation())
                    ? ExpansionRandomSize.choose(context.getSource().getLevel().getSeed(), id) : 128;
            // Without an explicit climate, the climate is derived from the direction.
            String chosenClimate = climate == null ? ExpansionIsland.directionalClimate(direction) : climate;
            // Without an explicit relief, ExpansionOcean23 picks one from the seed, id, chosen
            // diameter, chosen climate and first island's generation, so this step must follow the
            // diameter and climate choices.
            String chosenRelief = relief == null ? ExpansionOcean23.quickRelief(context.getSource().getLevel().getSeed(),
                    id, chosenDiameter, chosenClimate,
                    session.islands().getFirst().generation()) : relief;
            // Quick islands always use "sanctuary" as their parent.
            var island = session.create(id, "sanctuary", direction, chosenClimate,
                    chosenDiameter, chosenRelief, minimumDistance);
            describe(context, island, false);
            return 1;
        });
    }

    /**
     * Reports id, centre, climate, diameter and relief under either the "preview" or the "created"
     * key. The reload notice is checked only for real creations, when ExpansionVoidReuse says the
     * new island needs one.
     */
    private static void describe(CommandContext<CommandSourceStack> context, ExpansionIsland island, boolean preview) {
        context.getSource().sendSuccess(() -> Component.translatable(
                PREFIX + (preview ? "preview" : "created"), island.id(), island.centerX(), island.centerZ(),
                label("climate", island.climate()), island.diameter(), label("relief", island.relief())
        ), false);
        if (!preview && ExpansionVoidReuse.requiresReload(context.getSource().getLevel(), island.id())) {
            context.getSource().sendSuccess(() -> Component.translatable(
                    PREFIX + "reuse_reload", island.id()), false);
        }
    }

    private static int help(CommandContext<CommandSourceStack> context) {
        context.getSource().sendSuccess(() -> Component.translatable(PREFIX + "help"), false);
        return 1;
    }

    /**
     * Brigadier throws IllegalArgumentException if the named argument is not part of the matched
     * branch, so callers read only arguments their branch defines.
     */
    private static String word(CommandContext<CommandSourceStack> context, String key) {
        return StringArgumentType.getString(context, key);
    }

    /**
     * Builds a translatable label such as PREFIX + "relief." + id, leaving the display text to the
     * language files.
     */
    private static Component label(String category, String id) {
        return Component.translatable(PREFIX + category + "." + id);
    }

    /**
     * Catches every Exception thrown by the action, sends it as a failure and returns 0, which
     * Brigadier treats as an unsuccessful run.
     */
    private static int run(CommandContext<CommandSourceStack> context, Action action) {
        try {
            return action.run();
        } catch (Exception exception) {
            // Exceptions without a message fall back to the class's simple name; that name
            // contains capitals, so it is shown literally.
            String reason = exception.getMessage() == null ? exception.getClass().getSimpleName() : exception.getMessage();
            // snake_case messages are error translation keys, anything else is shown as-is
            Component detail = reason.matches("[a-z_]+") ? Component.translatable(PREFIX + "error." + reason) : Component.literal(reason);
            context.getSource().sendFailure(Component.translatable(PREFIX + "error", detail));
            return 0;
        }
    }

    /**
     * Works like Callable but returns a primitive int and may throw checked exceptions, such as
     * the one from getPlayerOrException, which `run` then catches.
     */
    @FunctionalInterface
    private interface Action {
        int run() throws Exception;
    }
}

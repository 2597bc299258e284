/*
 * Registers operator-only subcommands under "sanctuary discovery" that add blocks, items and mobs
 * to players' known sets, either one registry entry or a whole category at a time. Each subcommand
 * builds a Selection lazily from the command context, and targets attaches both a self-targeted
 * form and a "players" form to it. discover then rejects air and mobs without a spawn egg, checks
 * each player's state and capacity, and only then writes the companion record, block knowledge and
 * recipe knowledge.
 */
package fr.ixrerix.sanctuary.knowledge;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import fr.ixrerix.sanctuary.companion.CompanionQueries;
import fr.ixrerix.sanctuary.companion.CompanionRecord;
import fr.ixrerix.sanctuary.companion.CompanionService;
import fr.ixrerix.sanctuary.operator.OperatorService;
import fr.ixrerix.sanctuary.progression.ProgressEffects;
import fr.ixrerix.sanctuary.recipes.RecipeKnowledge;
import fr.ixrerix.sanctuary.recipes.RecipeService;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.ResourceArgument;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

/** Operator-only commands that grant block, item and mob discoveries to players. */
public final class DiscoveryCommands {
    /**
     * Lists of what one command invocation grants; any of the three may be empty.
     */
    private record Selection(List<Block> blocks, List<Item> items, List<EntityType<?>> mobs) {}
    /**
     * Reads the selection from the parsed context, so argument lookups can throw the same syntax
     * exceptions as other Brigadier argument reads.
     */
    @FunctionalInterface
    private interface SelectionArgument { Selection get(CommandContext<CommandSourceStack> context) throws CommandSyntaxException; }

    /**
     * Every branch ends in targets, so each of "all", "blocks all", "items all", "mobs all",
     * "block", "item" and "mob" accepts an optional player list.
     */
    public static void register() {
        CommandRegistrationCallback.EVENT.register((dispatcher, registries, environment) -> {
            LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("discovery")
                    .requires(OperatorService::canCommand);
            root.then(targets(Commands.literal("all"), context -> all(true, true, true)));
            root.then(Commands.literal("blocks").then(targets(Commands.literal("all"), context -> all(true, false, false))));
            root.then(Commands.literal("items").then(targets(Commands.literal("all"), context -> all(false, true, false))));
            root.then(Commands.literal("mobs").then(targets(Commands.literal("all"), context -> all(false, false, true))));
            root.then(Commands.literal("block").then(targets(Commands.argument("block", ResourceArgument.resource(registries, Registries.BLOCK)),
                    context -> new Selection(List.of(ResourceArgument.getResource(context, "block", Registries.BLOCK).value()), List.of(), List.of()))));
            root.then(Commands.literal("item").then(targets(Commands.argument("item", ResourceArgument.resource(registries, Registries.ITEM)),
                    context -> new Selection(List.of(), List.of(ResourceArgument.getResource(context, "item", Registries.ITEM).value()), List.of()))));
            root.then(Commands.literal("mob").then(targets(Commands.argument("mob", ResourceArgument.resource(registries, Registries.ENTITY_TYPE)),
                    context -> new Selection(List.of(), List.of(), List.of(ResourceArgument.getResource(context, "mob", Registries.ENTITY_TYPE).value())))));
            dispatcher.register(Commands.literal("sanctuary").then(root));
        });
    }

    /**
     * T is the builder's own self type, so the same helper works for a literal node or a registry
     * argument node and returns that node for chaining.
     */
    private static <T extends ArgumentBuilder<CommandSourceStack, T>> T targets(T node, SelectionArgument selection) {
        // Without a "players" argument the source itself is the target, and getPlayerOrException
        // fails the command when the source is not a player, such as the console.
        return node.executes(context -> discover(context, selection.get(context), List.of(context.getSource().getPlayerOrException())))
                .then(Commands.argument("players", net.minecraft.commands.arguments.EntityArgument.players())
                        .executes(context -> discover(context, selection.get(context),
                                net.minecraft.commands.arguments.EntityArgument.getPlayers(context, "players"))));
    }

    /**
     * Applies the same filters discover checks, so a category selection never trips the
     * invalid-selection failure: air blocks, the air item and entity types with no spawn egg are
     * left out.
     */
    private static Selection all(boolean blocks, boolean items, boolean mobs) {
        return new Selection(
                blocks ? BuiltInRegistries.BLOCK.stream().filter(block -> !block.defaultBlockState().isAir()).toList() : List.of(),
                items ? BuiltInRegistries.ITEM.stream().filter(item -> item != net.minecraft.world.item.Items.AIR).toList() : List.of(),
                mobs ? BuiltInRegistries.ENTITY_TYPE.stream()
                        .filter(t -> net.minecraft.world.item.SpawnEggItem.byId(t).isPresent()).toList() : List.of()); }

    private static int discover(CommandContext<CommandSourceStack> context, Selection selection, Collection<ServerPlayer> players) {
        CommandSourceStack source = context.getSource();
        // Single-entry arguments can name air or an egg-less mob, and the whole command then fails
        // with 0 before any player is touched.
        if (selection.blocks.stream().anyMatch(block -> block.defaultBlockState().isAir())
                || selection.items.contains(net.minecraft.world.item.Items.AIR)
                || selection.mobs.stream().anyMatch(t -> net.minecraft.world.item.SpawnEggItem.byId(t).isEmpty())) {
            source.sendFailure(Component.translatable("sanctuary.discovery.invalid")); return 0;
        }
        // Vanilla mobs are stored by bare path and modded ones by full id, e.g. "minecraft:cow"
        // becomes "cow" while "mymod:fox" stays "mymod:fox".
        List<String> species = selection.mobs.stream()
                .map(BuiltInRegistries.ENTITY_TYPE::getKey)
                .map(id -> id.getNamespace().equals("minecraft") ? id.getPath() : id.toString())
                .toList();
        int changed = 0;
        for (ServerPlayer player : players) {
            var record = CompanionService.record(player); var effects = ProgressEffects.get(player);
            // A player missing either the companion record or progression effects, or whose block
            // or recipe knowledge is not healthy, is skipped with a message while the loop goes on
            // to the other players.
            if (effects == null || record == null || !BlockKnowledgeService.healthy(player)
                    || !RecipeService.healthy(player)) {
                source.sendFailure(Component.translatable("sanctuary.discovery.unavailable", player.getDisplayName()));
                continue;
            }
            // Copies the current item knowledge and adds every selected item plus the item form of
            // every selected block, so the capacity check sees the size after granting.
            HashSet<String> discoveredItems = new HashSet<>(RecipeService.knowledge(player).items);
            for (Item item : selection.items) {
                discoveredItems.add(BuiltInRegistries.ITEM.getKey(item).toString());
            }
            for (Block block : selection.blocks) {
                if (block.asItem() != net.minecraft.world.item.Items.AIR) {
                    discoveredItems.add(BuiltInRegistries.ITEM.getKey(block.asItem()).toString());
                }
            }
            CompanionRecord updated;
            // Both the species update and the item capacity check run before anything is saved,
            // and either one's IllegalArgumentException skips this player with nothing changed.
            try {
                updated = CompanionQueries.discoverSpecies(record, species);
                if (discoveredItems.size() > RecipeKnowledge.MAX_IDS) {
                    throw new IllegalArgumentException("Discovery capacity");
                }
            } catch (IllegalArgumentException invalid) {
                source.sendFailure(Component.translatable(
                        "sanctuary.discovery.unavailable", player.getDisplayName()));
                continue;
            }
            // Saving only after validation keeps the companion record and the knowledge services
            // from diverging when a check fails.
            CompanionService.save(player, updated);
            for (Block block : selection.blocks) {
                BlockKnowledgeService.discover(player, block);
            }
            for (Item item : selection.items) {
                // Items that place a block also mark that block as discovered.
                if (item instanceof net.minecraft.world.item.BlockItem block) {
                    BlockKnowledgeService.discover(player, block.getBlock());
                }
                RecipeService.discover(player, item);
            }
            // Refreshes once after all grants rather than after each item.
            RecipeService.refresh(player);
            // The final true also reports the grant to other operators, with the counts taken from
            // the selection rather than from what was new.
            source.sendSuccess(() -> Component.translatable("sanctuary.discovery.granted",
                    player.getDisplayName(), selection.blocks.size(), selection.items.size(),
                    selection.mobs.size()), true);
            changed++;
        }
        // Counts players actually updated, so a run where every target was skipped returns 0.
        return changed;
    }

    private DiscoveryCommands() {}
}

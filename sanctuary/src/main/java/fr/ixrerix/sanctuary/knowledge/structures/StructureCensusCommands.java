/*
 * Registers the operator-only `/sanctuary census structures` command tree and prints census
 * results to the sender as translatable chat lines. The bare command reports the whole census,
 * `island` narrows that report to one island, `dimension` lists one dimension's structure
 * families, and `aerial` lists sites in the sender's current level. Each handler and each
 * tab-completion reads fresh data from StructureCensusService when it runs, so suggestions follow
 * the live census. Handlers return 1 when they produce a report and 0 after sending a failure
 * message.
 */
package fr.ixrerix.sanctuary.knowledge.structures;

import com.mojang.brigadier.arguments.StringArgumentType;

import fr.ixrerix.sanctuary.operator.OperatorService;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.IdentifierArgument;
import net.minecraft.network.chat.Component;

public final class StructureCensusCommands {
    /**
     * Prefix for every message key used here; each suffix passed to send or sendFailure needs its
     * own translation entry.
     */
    private static final String TEXT = "sanctuary.structures.census.";

    /**
     * Holds only static members, so it is never instantiated.
     */
    private StructureCensusCommands() {}

    /**
     * Hooks into Fabric's command registration event, so the tree is built whenever the dispatcher
     * is populated rather than at the time of this call.
     */
    public static void register() {
        CommandRegistrationCallback.EVENT.register((dispatcher, registries, environment) -> {
            // Built as a separate node and then attached under census, so the permission check on
            // census also covers every structures subcommand.
            var structures = Commands.literal("structures")
                    .executes(context -> report(context.getSource(), null))
                    .then(Commands.literal("aerial")
                            .executes(context -> aerial(context.getSource(), null))
                            .then(Commands.argument("site", StringArgumentType.word())
                                    .suggests((context, builder) -> SharedSuggestionProvider.suggest(
                                            StructureCensusService.aerialSites(context.getSource().getLevel()).stream()
                                                    .map(StructureCensusService.AerialSite::id),
                                            builder))
                                    .executes(context -> aerial(context.getSource(),
                                            StringArgumentType.getString(context, "site")))))
                    .then(Commands.literal("island")
                            .then(Commands.argument("id", StringArgumentType.word())
                                    .suggests((context, builder) -> SharedSuggestionProvider.suggest(
                                            StructureCensusService.snapshot(context.getSource().getServer())
                                                    .regions().stream()
                                                    .map(StructureCensusService.Region::island)
                                                    .distinct(), builder))
                                    .executes(context -> report(context.getSource(),
                                            StringArgumentType.getString(context, "id")))))
                    .then(Commands.literal("dimension")
                            .then(Commands.argument("id", IdentifierArgument.id())
                                    .suggests((context, builder) -> SharedSuggestionProvider.suggest(
                                            StructureCensusService.snapshot(context.getSource().getServer())
                                                    .dimensions().stream().map(StructureCensusService.Dimension::dimension),
                                            builder))
                                    .executes(context -> dimension(context.getSource(),
                                            IdentifierArgument.getId(context, "id").toString()))));
            // Only sources that pass OperatorService::canCommand can see or run anything below
            // census, because the predicate sits on that parent node.
            dispatcher.register(Commands.literal("sanctuary")
                    .then(Commands.literal("census").requires(OperatorService::canCommand)
                            .then(structures)));
        });
    }

    /**
     * A null island produces the whole-census report. A non-null island limits regions to that
     * island and adds per-family lines.
     */
    private static int report(CommandSourceStack source, String island) {
        StructureCensusService.View snapshot = StructureCensusService.snapshot(source.getServer());
        if (!snapshot.available()) {
            source.sendFailure(Component.translatable(TEXT + "unavailable"));
            return 0;
        }
        StructureCensusMemory.Snapshot evidence = snapshot.evidence();
        // Native starts are sites whose key is not a feature, and the rest are feature sites; for
        // example, 10 sites with 3 feature keys are reported as 7 and 3.
        long nativeStarts = evidence.sites().keySet().stream()
                .filter(key -> !key.feature()).count();
        send(source, "summary", nativeStarts, evidence.sites().size() - nativeStarts, evidence.chunks().size());
        List<StructureCensusService.Region> regions = snapshot.regions().stream()
                .filter(region -> island == null || region.island().equals(island))
                .toList();
        // The summary line has already been sent when an unknown island is rejected here.
        if (island != null && regions.isEmpty()) {
            source.sendFailure(Component.translatable(TEXT + "unknown_island", island));
            return 0;
        }
        // Prints at most 16 regions; with 20 matching regions, 16 lines appear and are followed by
        // a "limited" line with the arguments 16 and 20.
        for (StructureCensusService.Region region : regions.stream()
                .limit(16).toList()) {
            StructureCensusMemory.Coverage coverage = region.coverage();
            // Each coverage count is sent next to expectedChunks, so the translation can show
            // three fractions: starts, feature pass and full.
            send(source, "region", region.dimension(), region.island(), region.status(),
                    coverage.startsChunks(), coverage.expectedChunks(),
                    coverage.featurePassChunks(), coverage.expectedChunks(),
                    coverage.fullChunks(), coverage.expectedChunks());
            if (island != null) {
                // The presence enum name is lowercased with Locale.ROOT to form a status.* key, so
                // the server's default locale cannot change the key.
                region.families().forEach((family, count) -> send(source, "family", family,
                        count.accepted(), count.generated(),
                        Component.translatable(TEXT + "status."
                                + count.presence().name().toLowerCase(Locale.ROOT))));
            }
        }
        if (regions.size() > 16) {
            send(source, "limited", 16, regions.size());
        }
        // Per-dimension totals appear only in the whole-census view.
        if (island == null) {
            snapshot.dimensions().forEach(dimension -> send(source, "dimension",
                    dimension.dimension(), dimension.observedChunks()));
        }
        send(source, "help");
        return 1;
    }

    /**
     * Reads sites only from the level the sender is in; a null selection lists all of them. An
     * empty result gets a different failure message depending on whether a site id was given.
     */
    private static int aerial(CommandSourceStack source, String selected) {
        List<StructureCensusService.AerialSite> sites = StructureCensusService
                .aerialSites(source.getLevel()).stream()
                .filter(site -> selected == null || site.id().equals(selected))
                .toList();
        if (sites.isEmpty()) {
            source.sendFailure(selected == null
                    ? Component.translatable(TEXT + "aerial.none")
                    : Component.translatable(TEXT + "aerial.unknown_site", selected));
            return 0;
        }
        for (StructureCensusService.AerialSite site : sites) {
            StructureCensusMemory.Coverage coverage = site.coverage();
            // The site status picks an aerial.status.* key, which is built the same way as the
            // family status keys.
            send(source, "aerial.site", site.id(), site.structure(),
                    Component.translatable(TEXT + "aerial.status."
                            + site.status().name().toLowerCase(Locale.ROOT)),
                    coverage.startsChunks(), coverage.expectedChunks(),
                    coverage.featurePassChunks(), coverage.expectedChunks(),
                    coverage.fullChunks(), coverage.expectedChunks());
        }
        return 1;
    }

    /**
     * The id comes from an identifier argument turned into a string, so it must match
     * Dimension::dimension exactly; the first match is used.
     */
    private static int dimension(CommandSourceStack source, String id) {
        StructureCensusService.View snapshot = StructureCensusService.snapshot(source.getServer());
        if (!snapshot.available()) {
            source.sendFailure(Component.translatable(TEXT + "unavailable"));
            return 0;
        }
        Optional<StructureCensusService.Dimension> selected = snapshot.dimensions().stream()
                .filter(value -> value.dimension().equals(id))
                .findFirst();
        if (selected.isEmpty()) {
            source.sendFailure(Component.translatable(TEXT + "unknown_dimension", id));
            return 0;
        }
        StructureCensusService.Dimension dimension = selected.get();
        send(source, "dimension", dimension.dimension(), dimension.observedChunks());
        // Families are sorted by name, so the output order does not depend on the map's iteration
        // order.
        dimension.families().entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .forEach(entry -> {
                    StructureCensusService.FamilyCount count = entry.getValue();
                    send(source, "family", entry.getKey(), count.accepted(), count.generated(),
                            Component.translatable(TEXT + "status."
                                    + count.presence().name().toLowerCase(Locale.ROOT)));
                });
        return 1;
    }

    /**
     * Builds the component lazily through the supplier. Passing false means the message is not
     * broadcast to other operators.
     */
    private static void send(CommandSourceStack source, String key, Object... arguments) {
        source.sendSuccess(() -> Component.translatable(TEXT + key, arguments), false);
    }
}

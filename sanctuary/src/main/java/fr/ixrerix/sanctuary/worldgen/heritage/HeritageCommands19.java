/*
 * Registers an operator-gated /sanctuary structures command that reports the structures planned by
 * the overworld's Sanctuary chunk generator. execute checks the dimension, the generator type and
 * the root generation. It then sends a header with site and link counts, one line per heritage
 * site, and, depending on the generation, transit access points, underground hall networks and the
 * mineral sanctuary chamber. If the checks fail it sends a failure message and returns 0.
 */
package fr.ixrerix.sanctuary.worldgen.heritage;

import com.mojang.brigadier.context.CommandContext;

import fr.ixrerix.sanctuary.operator.OperatorService;
import fr.ixrerix.sanctuary.worldgen.SanctuaryChunkGenerator;
import fr.ixrerix.sanctuary.worldgen.city.LostCityUnderground16;
import fr.ixrerix.sanctuary.worldgen.city.LostCityUndergroundStructures22;
import fr.ixrerix.sanctuary.worldgen.transit.TransitPiece21;
import fr.ixrerix.sanctuary.worldgen.transit.TransitPlan21;

import java.util.Locale;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public final class HeritageCommands19 {
    private HeritageCommands19() {
    }

    /**
     * Adds the command through Fabric's registration event. OperatorService::canCommand decides
     * who may run it, and the literal takes no arguments, so execute reads everything from the
     * source's level.
     */
    public static void register() {
        CommandRegistrationCallback.EVENT.register((dispatcher, registries, environment) -> dispatcher.register(
                Commands.literal("sanctuary").then(Commands.literal("structures")
                        .requires(OperatorService::canCommand)
                        .executes(HeritageCommands19::execute))));
    }

    private static int execute(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        ServerLevel level = source.getLevel();
        // Generations 19 through 24 qualify, but 19, 20 and 21 also need experimentalStructures.
        // For example, generation 20 without it falls through to the failure message, while 22
        // passes either way.
        if (Level.OVERWORLD.equals(level.dimension())
                && level.getChunkSource().getGenerator() instanceof SanctuaryChunkGenerator generator
                && (generator.rootGeneration() == 19 || generator.rootGeneration() == 20
                || generator.rootGeneration() == 21 || generator.rootGeneration() == 22
                || generator.rootGeneration() == 23 || generator.rootGeneration() == 24)
                && (generator.rootGeneration() == 22 || generator.rootGeneration() == 23
                || generator.rootGeneration() == 24 || generator.experimentalStructures())) {
            HeritagePlan19 plan = generator.heritagePlan19();
            // The false argument keeps these lines from being broadcast to other operators.
            source.sendSuccess(() -> Component.translatable(
                    "sanctuary.heritage.header", plan.sites().size(), plan.links().size()), false);
            for (HeritagePlan19.Site site : plan.sites()) {
                source.sendSuccess(() -> Component.translatable(
                        "sanctuary.heritage.entry",
                        Component.translatable("sanctuary.heritage.kind." + site.kind().name()
                                .toLowerCase(Locale.ROOT)),
                        site.entry().x(), site.entry().y(), site.entry().z()), false);
            }
            // Transit access points are listed from generation 21 onward. Only ACCESS modules are
            // shown, each at the position TransitPiece21.locator gives it.
            if (generator.rootGeneration() == 21 || generator.rootGeneration() == 22
                    || generator.rootGeneration() == 23 || generator.rootGeneration() == 24) {
                for (var module : generator.transitPlan21().modules()) {
                    if (module.kind() != TransitPlan21.Kind.ACCESS) continue;
                    BlockPos at = TransitPiece21.locator(module);
                    source.sendSuccess(() -> Component.translatable(
                            "sanctuary.transit.entry", at.getX(), at.getY(), at.getZ()), false);
                }
            }
            if (generator.rootGeneration() == 22 || generator.rootGeneration() == 23
                    || generator.rootGeneration() == 24) {
                // Underground hall networks are listed only for generations 22 to 24, each at the
                // position LostCityUndergroundStructures22.locator gives it.
                for (LostCityUnderground16.Network network : generator.undergroundHall22().networks()) {
                    BlockPos at =
                            LostCityUndergroundStructures22.locator(network);
                    source.sendSuccess(() -> Component.translatable(
                            "sanctuary.underground_hall.entry", at.getX(), at.getY(), at.getZ()), false);
                }
            }
            // The mineral sanctuary line appears only for generations 23 and 24, and only when
            // that plan is not empty.
            if ((generator.rootGeneration() == 23 || generator.rootGeneration() == 24)
                    && !generator.mineralSanctuary23().isEmpty()) {
                BlockPos at = generator.mineralSanctuary23().chamber().locator();
                source.sendSuccess(() -> Component.translatable(
                        "sanctuary.mineral_sanctuary.entry", at.getX(), at.getY(), at.getZ()), false);
            }
            // The result counts the sites, plus 1 for a non-empty mineral sanctuary in 23 or 24,
            // plus access modules and hall networks only for 22 to 24. For example, generation 22
            // with 4 sites, 2 access modules and 3 networks returns 4 + 0 + 2 + 3 = 9.
            return plan.sites().size()
                    + ((generator.rootGeneration() == 23 || generator.rootGeneration() == 24)
                    && !generator.mineralSanctuary23().isEmpty() ? 1 : 0)
                    + ((generator.rootGeneration() == 22 || generator.rootGeneration() == 23
                    || generator.rootGeneration() == 24)
                    ? (int) generator.transitPlan21().modules().stream()
                    .filter(module -> module.kind()
                            == TransitPlan21.Kind.ACCESS).count()
                    + generator.undergroundHall22().networks().size() : 0);
        }
        source.sendFailure(Component.translatable("sanctuary.heritage.unavailable"));
        return 0;
    }
}

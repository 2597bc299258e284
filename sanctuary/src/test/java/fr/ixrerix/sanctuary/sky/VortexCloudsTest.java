/*
 * Adds an extra level driven by ExpansionChunkGenerator, whose biome source is given a holder for
 * every biome it requires. It then joins two players. The one whose client accepts the
 * VortexClouds.Settings payload gets exactly one settings entry for that level, and the other gets
 * none. Settings also refuses 63 in its last field.
 */
package fr.ixrerix.sanctuary.sky;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import fr.ixrerix.sanctuary.SanctuaryMod;
import fr.ixrerix.sanctuary.expansion.ExpansionBiomeSource;
import fr.ixrerix.sanctuary.expansion.ExpansionChunkGenerator;
import fr.ixrerix.sanctuary.progression.SanctuaryWorld;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** On join, each level made by the expansion generator sends its cloud vortex to clients that take it. */
class VortexCloudsTest {
    @Test
    void joinSendsOneVortexPerExpansionLevel(@TempDir Path dir) {
        SanctuaryWorld world = new SanctuaryWorld(dir, true);
        ResourceKey<Level> lab = ResourceKey.create(Level.OVERWORLD.registryKey(), SanctuaryMod.id("lab"));
        // Each required biome name becomes a reference holder around a fresh Biome, so the source
        // is given every biome it lists.
        List<Holder<Biome>> biomes = ExpansionBiomeSource.REQUIRED_BIOMES.stream()
                .<Holder<Biome>>map(name -> new Holder.Reference<>(ResourceKey.create(Registries.BIOME, Identifier.parse(name)), new Biome()))
                .toList();
        world.addLevel(lab, new ExpansionChunkGenerator(new ExpansionBiomeSource(biomes), 512));
        ServerPlayer ana = world.player("Ana", false, VortexClouds.Settings.TYPE);
        // The settings carry the level id, two zeros, and the 512 passed to the generator.
        assertEquals(List.of(new VortexClouds.Settings(lab.identifier(), 0, 0, 512)), world.join(ana));
        ServerPlayer old = world.player("Bob", false);
        // Bob is made without the Settings type, so join sends him nothing.
        assertEquals(List.of(), world.join(old));
        // The last field is refused at 63, while 512 is accepted above.
        assertThrows(IllegalArgumentException.class, () -> new VortexClouds.Settings(lab.identifier(), 0, 0, 63));
    }
}

/*
 * Checks ruby and sapphire after Launcher.start() boots the mod. For each gem the item must be
 * registered, each of its block, ore and deepslate ore items must be a BlockItem bound to the
 * block with the same id, and an ore_<id> placed feature must be added through BiomeModifications.
 * It then runs the creative tab modify events on outputs seeded with the emerald entries and
 * checks that the gems are inserted right after them. Finally it places a GemOreFeature on a
 * MapLevel.
 */
package fr.ixrerix.sanctuary.gems;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.ixrerix.sanctuary.MapLevel;
import fr.ixrerix.sanctuary.SanctuaryMod;

import java.util.List;

import net.fabricmc.fabric.api.biome.v1.BiomeModifications;
import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.fabricmc.fabric.api.creativetab.v1.FabricCreativeModeTabOutput;
import net.fabricmc.loader.impl.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** Ruby and sapphire: registered gems, blocks and ores, shown after emerald, generated in tagged biomes only. */
class GemsTest {
    @Test
    void rubyAndSapphireAreRegisteredListedAfterEmeraldAndGenerated() {
        // Registration happens while the launcher starts, so every registry lookup below depends
        // on this call running first.
        Launcher.start();
        for (String id : List.of("ruby", "sapphire")) {
            assertTrue(BuiltInRegistries.ITEM.containsKey(SanctuaryMod.id(id)));
            for (String block : List.of(id + "_block", id + "_ore", "deepslate_" + id + "_ore")) {
                assertTrue(BuiltInRegistries.ITEM.getValue(SanctuaryMod.id(block)) instanceof BlockItem item
                        && item.getBlock() == BuiltInRegistries.BLOCK.getValue(SanctuaryMod.id(block)), block);
            }
            assertTrue(BiomeModifications.FEATURES.contains(ResourceKey.create(Registries.PLACED_FEATURE, SanctuaryMod.id("ore_" + id))));
        }
        FabricCreativeModeTabOutput ingredients = new FabricCreativeModeTabOutput();
        // The output is seeded with emerald so the modify event has an anchor to insert after;
        // only the first three entries are checked.
        ingredients.accept(Items.EMERALD);
        CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.INGREDIENTS).invoker().modifyOutput(ingredients);
        assertEquals(List.of(Items.EMERALD, Gems.RUBY.gem(), Gems.SAPPHIRE.gem()), ingredients.entries().subList(0, 3));
        FabricCreativeModeTabOutput natural = new FabricCreativeModeTabOutput();
        natural.accept(Blocks.EMERALD_ORE);
        natural.accept(Blocks.DEEPSLATE_EMERALD_ORE);
        CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.NATURAL_BLOCKS).invoker().modifyOutput(natural);
        // Each gem ore follows emerald ore, and each deepslate gem ore follows deepslate emerald
        // ore, so the exact list interleaves the two groups.
        assertEquals(List.of(Blocks.EMERALD_ORE, Gems.RUBY.ore(), Gems.SAPPHIRE.ore(), Blocks.DEEPSLATE_EMERALD_ORE,
                Gems.RUBY.deepslateOre(), Gems.SAPPHIRE.deepslateOre()), natural.entries());
        // Outside a Sanctuary world the gem ore feature places nothing.
        assertFalse(new GemOreFeature(new net.minecraft.world.level.levelgen.feature.OreFeature())
                .place(new MapLevel(), null, RandomSource.create(1L), BlockPos.ZERO));
    }
}

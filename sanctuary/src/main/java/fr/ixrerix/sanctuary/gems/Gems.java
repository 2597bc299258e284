/*
 * Registers two gem families, ruby and sapphire, each made of a gem item, a storage block and a
 * stone and a deepslate ore, with a block item for each block. The static fields call family()
 * during class initialization, so every object is registered before register() runs. register()
 * then registers the gem ore feature type and adds each family's placed feature to biomes in that
 * family's tag. It also places the new entries in three creative tabs, right after their emerald
 * counterparts.
 */
package fr.ixrerix.sanctuary.gems;

import fr.ixrerix.sanctuary.SanctuaryMod;

import java.util.List;

import net.fabricmc.fabric.api.biome.v1.BiomeModifications;
import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.util.valueproviders.UniformInt;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DropExperienceBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.levelgen.GenerationStep;

/// Ruby and sapphire items, blocks and ores; ore generation is driven by
/// data-defined placed features and biome tags.
public final class Gems {
    /**
     * The id field is the base name that every registry name and data key for the family is built
     * from.
     */
    public record Family(String id, Item gem, Block block, Block ore, Block deepslateOre) {
    }

    /**
     * Calling register() first initializes the class, so these registrations finish before the
     * creative tab listeners refer to the items.
     */
    public static final Family RUBY = family("ruby", DyeColor.RED);
    public static final Family SAPPHIRE = family("sapphire", DyeColor.BLUE);
    /**
     * The biome loop in register() walks this list, so each family needs a matching biome tag and
     * placed feature in data.
     */
    public static final List<Family> FAMILIES = List.of(RUBY, SAPPHIRE);

    public static void register() {
        // Registers the feature type's codec under the id gem_ore, so data-defined configured
        // features can name it.
        Registry.register(
            BuiltInRegistries.FEATURE_TYPE,
            SanctuaryMod.id("gem_ore"),
            GemOreFeature.CODEC
        );

        for (Family family : FAMILIES) {
            // For ruby this builds the biome tag from "has_ore/ruby" and the placed feature key
            // from "ore_ruby".
            TagKey<Biome> biomes = TagKey.create(
                Registries.BIOME,
                SanctuaryMod.id("has_ore/" + family.id())
            );
            // Only a key is passed here, and it resolves to the data-defined placed feature, which
            // runs in the underground ores step of every biome carrying the tag.
            BiomeModifications.addFeature(
                context -> context.hasTag(biomes),
                GenerationStep.Decoration.UNDERGROUND_ORES,
                ResourceKey.create(Registries.PLACED_FEATURE, SanctuaryMod.id("ore_" + family.id()))
            );
        }

        // insertAfter keeps the argument order, giving emerald, ruby, sapphire.
        CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.INGREDIENTS)
            .register(entries -> entries.insertAfter(
                Items.EMERALD,
                RUBY.gem(),
                SAPPHIRE.gem()
            ));

        CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.BUILDING_BLOCKS)
            .register(entries -> entries.insertAfter(
                Blocks.EMERALD_BLOCK,
                RUBY.block(),
                SAPPHIRE.block()
            ));

        CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.NATURAL_BLOCKS)
            .register(entries -> {
                // Two inserts so that stone ores follow the emerald ore and deepslate ores follow
                // the deepslate emerald ore.
                entries.insertAfter(
                    Blocks.EMERALD_ORE,
                    RUBY.ore(),
                    SAPPHIRE.ore()
                );
                entries.insertAfter(
                    Blocks.DEEPSLATE_EMERALD_ORE,
                    RUBY.deepslateOre(),
                    SAPPHIRE.deepslateOre()
                );
            });
    }

    /**
     * Registers the gem item under the bare id, then three blocks, each with its own block item.
     * For "ruby" the names are ruby, ruby_block, ruby_ore and deepslate_ruby_ore.
     */
    private static Family family(String id, DyeColor color) {
        Identifier itemId = SanctuaryMod.id(id);
        Item gem = Registry.register(
            BuiltInRegistries.ITEM,
            itemId,
            new Item(new Item.Properties().setId(ResourceKey.create(Registries.ITEM, itemId)))
        );
        // Copies the emerald block's behaviour but takes its map colour from the given dye.
        Block block = block(
            id + "_block",
            new Block(properties(id + "_block", Blocks.EMERALD_BLOCK)
                .mapColor(color.getMapColor()))
        );
        // Breaking the ore gives a uniform 3 to 7 experience, both ends included, with the emerald
        // ore's other behaviour.
        Block ore = block(
            id + "_ore",
            new DropExperienceBlock(
                UniformInt.of(3, 7),
                properties(id + "_ore", Blocks.EMERALD_ORE)
            )
        );
        Block deepslateOre = block(
            "deepslate_" + id + "_ore",
            new DropExperienceBlock(
                UniformInt.of(3, 7),
                properties("deepslate_" + id + "_ore", Blocks.DEEPSLATE_EMERALD_ORE)
            )
        );
        return new Family(id, gem, block, ore, deepslateOre);
    }

    /**
     * Copies all of the parent's behaviour and sets the block key. The id passed in must be the
     * same one block() registers under, or the key and the registry entry will disagree.
     */
    private static BlockBehaviour.Properties properties(String id, Block parent) {
        return BlockBehaviour.Properties.ofFullCopy(parent)
            .setId(ResourceKey.create(Registries.BLOCK, SanctuaryMod.id(id)));
    }

    /**
     * Registers the block and a block item under one id. useBlockDescriptionPrefix makes the item
     * share the block's translation key.
     */
    private static Block block(String id, Block block) {
        Identifier blockId = SanctuaryMod.id(id);
        Registry.register(BuiltInRegistries.BLOCK, blockId, block);
        Registry.register(
            BuiltInRegistries.ITEM,
            blockId,
            new BlockItem(
                block,
                new Item.Properties()
                    .setId(ResourceKey.create(Registries.ITEM, blockId))
                    .useBlockDescriptionPrefix()
            )
        );
        return block;
    }

    private Gems() {
    }
}

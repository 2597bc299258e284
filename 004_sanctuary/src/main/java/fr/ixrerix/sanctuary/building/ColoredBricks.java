/*
 * For each dye color, registers a family of four blocks (bricks, slab, stairs, clay), each with a
 * matching block item, plus two plain items (clay ball and brick), all under names built from the
 * color name. Each block copies the behaviour of its vanilla counterpart but takes the dye's map
 * color. The families are stored in registration order and then added to two creative tabs, sorted
 * by a fixed color order and grouped by kind. families() stays empty until register() has run.
 */
package fr.ixrerix.sanctuary.building;

import fr.ixrerix.sanctuary.SanctuaryMod;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;

public final class ColoredBricks {
    public record Family(DyeColor color, Block bricks, Block slab, Block stairs, Block clay,
                         Item clayBall, Item brick) {}

    private static final List<Family> FAMILIES = new ArrayList<>();
    /**
     * Sort key for the creative tabs: a family's position is its color's index here, so RED (5)
     * follows BROWN (4); a color missing from the list gets -1 and sorts first.
     */
    private static final List<DyeColor> CREATIVE_COLORS = List.of(
            DyeColor.WHITE, DyeColor.LIGHT_GRAY, DyeColor.GRAY, DyeColor.BLACK,
            DyeColor.BROWN, DyeColor.RED, DyeColor.ORANGE, DyeColor.YELLOW,
            DyeColor.LIME, DyeColor.GREEN, DyeColor.CYAN, DyeColor.LIGHT_BLUE,
            DyeColor.BLUE, DyeColor.PURPLE, DyeColor.MAGENTA, DyeColor.PINK);

    /**
     * Returns a snapshot, so callers cannot change the registered list.
     */
    public static List<Family> families() { return List.copyOf(FAMILIES); }

    public static void register() {
        for (DyeColor color : DyeColor.values()) {
            String name = color.getName();
            // block() registers both the block and a block item under the same name, so each of
            // the four block kinds is also an item.
            Block bricks = block(name + "_bricks", new Block(properties(name + "_bricks", Blocks.BRICKS, color)));
            Block slab = block(name + "_brick_slab", new SlabBlock(properties(name + "_brick_slab", Blocks.BRICK_SLAB, color)));
            // The stairs take the bricks' default state as their base, so the bricks must be built
            // first.
            Block stairs = block(name + "_brick_stairs", new Stairs(
                    bricks, properties(name + "_brick_stairs", Blocks.BRICK_STAIRS, color)));
            Block clay = block(name + "_clay", new Block(properties(name + "_clay", Blocks.CLAY, color)));
            Item clayBall = item(name + "_clay_ball");
            Item brick = item(name + "_brick");
            FAMILIES.add(new Family(color, bricks, slab, stairs, clay, clayBall, brick));
        }
        // Fixes the display order once; both tab listeners below reuse this sorted list.
        List<Family> display = FAMILIES.stream()
                .sorted(Comparator.comparingInt(f -> CREATIVE_COLORS.indexOf(f.color()))).toList();
        // Groups by kind rather than by color: all bricks in color order, then all stairs, then
        // slabs, then clay.
        CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.COLORED_BLOCKS)
                .register(out -> {
                    for (Family f : display) out.accept(f.bricks);
                    for (Family f : display) out.accept(f.stairs);
                    for (Family f : display) out.accept(f.slab);
                    for (Family f : display) out.accept(f.clay);
                });
        // Same grouping for the two ingredient items: all clay balls first, then all bricks.
        CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.INGREDIENTS)
                .register(out -> {
                    for (Family f : display) out.accept(f.clayBall);
                    for (Family f : display) out.accept(f.brick);
                });
    }

    /**
     * Copies every setting of the vanilla source block, then overrides only the map color and sets
     * the block key from the same name that block() registers under; the two names must match.
     */
    private static BlockBehaviour.Properties properties(String id, Block source, DyeColor color) {
        return BlockBehaviour.Properties.ofFullCopy(source)
                .mapColor(color.getMapColor())
                .setId(ResourceKey.create(Registries.BLOCK, SanctuaryMod.id(id)));
    }

    private static Block block(String name, Block block) {
        Identifier id = SanctuaryMod.id(name);
        Registry.register(BuiltInRegistries.BLOCK, id, block);
        Registry.register(BuiltInRegistries.ITEM, id, new BlockItem(block, new Item.Properties()
                .setId(ResourceKey.create(Registries.ITEM, id)).useBlockDescriptionPrefix()));
        return block;
    }

    /**
     * Registers a plain item with no block and returns the registered instance.
     */
    private static Item item(String name) {
        Identifier id = SanctuaryMod.id(name);
        return Registry.register(BuiltInRegistries.ITEM, id, new Item(new Item.Properties()
                .setId(ResourceKey.create(Registries.ITEM, id))));
    }

    /**
     * Builds stairs from a base block by passing that block's default state to StairBlock.
     */
    private static final class Stairs extends StairBlock {
        Stairs(Block base, BlockBehaviour.Properties properties) { super(base.defaultBlockState(), properties); }
    }

    private ColoredBricks() {}
}

/*
 * Registers one colored brick set per dye color and lists the sets in two creative tabs. For each
 * color, register creates five blocks (bricks, slab, stairs, wall, clay), each with a matching
 * block item, plus two plain items, and records them in a Family. It also hooks creative tab
 * listeners that show the entries in a fixed color order. The properties, block and item helpers
 * build every id from the same name string, so block keys, item keys and registry ids agree.
 * families() returns a snapshot and stays empty until register has run.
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
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;

public final class ColoredBricks {
	/**
	 * Holds every object registered for one dye color, so other code can reach the whole set
	 * through families().
	 */
	public record Family(DyeColor color, Block bricks, Block slab, Block stairs, Block wall, Block clay,
						 Item clayBall, Item brick) {}

	/**
	 * Filled by register in DyeColor declaration order; tab display order comes from
	 * CREATIVE_COLORS instead.
	 */
	private static final List<Family> FAMILIES = new ArrayList<>();
	/**
	 * Sets only the creative tab order; a color absent from this list would get indexOf -1 and
	 * sort before all others.
	 */
	private static final List<DyeColor> CREATIVE_COLORS = List.of(DyeColor.WHITE, DyeColor.LIGHT_GRAY, DyeColor.GRAY, DyeColor.BLACK,
			DyeColor.BROWN, DyeColor.RED, DyeColor.ORANGE, DyeColor.YELLOW, DyeColor.LIME, DyeColor.GREEN,
			DyeColor.CYAN, DyeColor.LIGHT_BLUE, DyeColor.BLUE, DyeColor.PURPLE, DyeColor.MAGENTA, DyeColor.PINK);

	/**
	 * Returns a copy so callers cannot add to or remove from the registered set.
	 */
	public static List<Family> families() {
		return List.copyOf(FAMILIES);
	}

	public static void register() {
		for (DyeColor color : DyeColor.values()) {
			String name = color.getName();
			// The color name prefixes every id, for example "red" gives "red_bricks",
			// "red_brick_slab" and "red_brick_stairs".
			Block bricks = block(name + "_bricks", new Block(properties(name + "_bricks", Blocks.BRICKS, color)));
			Block slab = block(name + "_brick_slab", new SlabBlock(properties(name + "_brick_slab", Blocks.BRICK_SLAB, color)));
			// The stairs take the bricks block's default state as their base, so bricks must be
			// registered first.
			Block stairs = block(name + "_brick_stairs", new Stairs(bricks,
					properties(name + "_brick_stairs", Blocks.BRICK_STAIRS, color)));
			Block wall = block(name + "_brick_wall", new WallBlock(properties(name + "_brick_wall", Blocks.BRICK_WALL, color)));
			Block clay = block(name + "_clay", new Block(properties(name + "_clay", Blocks.CLAY, color)));
			Item clayBall = item(name + "_clay_ball");
			Item brick = item(name + "_brick");
			FAMILIES.add(new Family(color, bricks, slab, stairs, wall, clay, clayBall, brick));
		}
		// Sorted once here, and the listeners below reuse this list for every tab build.
		List<Family> display = FAMILIES.stream().sorted(Comparator.comparingInt(family -> CREATIVE_COLORS.indexOf(family.color()))).toList();
		CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.COLORED_BLOCKS).register(out -> {
			// Each pass adds one kind for all colors, so the tab shows every bricks block, then
			// every stairs block, and so on.
			display.forEach(family -> out.accept(family.bricks));
			display.forEach(family -> out.accept(family.stairs));
			display.forEach(family -> out.accept(family.slab));
			display.forEach(family -> out.accept(family.wall));
			display.forEach(family -> out.accept(family.clay));
		});
		CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.INGREDIENTS).register(out -> {
			display.forEach(family -> out.accept(family.clayBall));
			display.forEach(family -> out.accept(family.brick));
		});
	}

	private static BlockBehaviour.Properties properties(String id, Block source, DyeColor color) {
		// Copies all behaviour of the vanilla block, then replaces the map color with the dye's
		// and sets the block key that must equal the id later used in block().
		return BlockBehaviour.Properties.ofFullCopy(source).mapColor(color.getMapColor())
				.setId(ResourceKey.create(Registries.BLOCK, SanctuaryMod.id(id)));
	}

	private static Block block(String name, Block block) {
		Identifier id = SanctuaryMod.id(name);
		Registry.register(BuiltInRegistries.BLOCK, id, block);
		Registry.register(BuiltInRegistries.ITEM, id, new BlockItem(block, new Item.Properties()
				.setId(ResourceKey.create(Registries.ITEM, id)).useBlockDescriptionPrefix()));
		return block;
	}

	private static Item item(String name) {
		Identifier id = SanctuaryMod.id(name);
		return Registry.register(BuiltInRegistries.ITEM, id, new Item(
				new Item.Properties().setId(ResourceKey.create(Registries.ITEM, id))));
	}

	private ColoredBricks() {}

	private static final class Stairs extends StairBlock {
		Stairs(Block base, BlockBehaviour.Properties properties) {
			// Builds the stairs' state from the base block's default state.
			super(base.defaultBlockState(), properties);
		}
	}
}

/*
 * Defines the built-in construction plans, each with an id, a category and a factory. Every
 * factory fills a map of relative positions to block states and passes it to BuildPlan.normalized.
 * That call shifts the blocks to the origin and validates the limits, so each call to a factory
 * yields a fresh, checked plan.
 */
package fr.ixrerix.sanctuary.plans;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.piston.PistonBaseBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.SlabType;

public final class ConstructionCatalog {
    public record Entry(String id, String category, Supplier<BuildPlan> factory) {}
    /**
     * The factories run only when called, so each call builds and validates its plan again.
     */
    public static final List<Entry> ENTRIES = List.of(
            new Entry("fourneau", "machines", () -> cube("Fourneau", Blocks.FURNACE.defaultBlockState())),
            new Entry("fut", "machines", () -> cube("Fût", Blocks.BARREL.defaultBlockState())),
            new Entry("piston", "machines", () -> piston(false)),
            new Entry("sticky_piston", "machines", () -> piston(true)),
            new Entry("shelter", "buildings", ConstructionCatalog::shelter),
            new Entry("footbridge", "infrastructure", ConstructionCatalog::bridge),
            new Entry("path", "infrastructure", ConstructionCatalog::path),
            new Entry("lantern", "decoration", ConstructionCatalog::lantern),
            new Entry("bench", "decoration", ConstructionCatalog::bench));

    /**
     * Fills a 3 by 3 by 3 cube with one state, giving 27 blocks.
     */
    private static BuildPlan cube(String name, BlockState state) {
        Map<BlockPos, BlockState> blocks = new HashMap<>();
        for (int y = 0; y < 3; y++) for (int z = 0; z < 3; z++) for (int x = 0; x < 3; x++)
            blocks.put(new BlockPos(x, y, z), state);
        return BuildPlan.normalized(name, blocks);
    }

    /**
     * Builds a 3 by 3 wall in the x-y plane at z = 0, with every piston facing north. Both
     * variants use the same plan name.
     */
    private static BuildPlan piston(boolean sticky) {
        Map<BlockPos, BlockState> blocks = new HashMap<>();
        for (int y = 0; y < 3; y++) for (int x = 0; x < 3; x++)
            blocks.put(new BlockPos(x, y, 0), (sticky ? Blocks.STICKY_PISTON : Blocks.PISTON).defaultBlockState()
                    .setValue(PistonBaseBlock.FACING, Direction.NORTH));
        return BuildPlan.normalized("Super piston", blocks);
    }

    /**
     * Produces a 5 by 5 by 5 plan. It has a 25-plank floor at y = 0, oak log posts at the four
     * corners from y = 1 to 3, and a 25-slab bottom-half roof at y = 4, for 62 blocks in total.
     */
    private static BuildPlan shelter() {
        Map<BlockPos, BlockState> blocks = new HashMap<>();
        for (int x = 0; x < 5; x++) for (int z = 0; z < 5; z++) blocks.put(new BlockPos(x, 0, z), Blocks.OAK_PLANKS.defaultBlockState());
        for (int x : new int[]{0, 4}) for (int z : new int[]{0, 4}) for (int y = 1; y < 4; y++)
            blocks.put(new BlockPos(x, y, z), Blocks.OAK_LOG.defaultBlockState());
        for (int x = 0; x < 5; x++) for (int z = 0; z < 5; z++)
            blocks.put(new BlockPos(x, 4, z), Blocks.OAK_SLAB.defaultBlockState().setValue(SlabBlock.TYPE, SlabType.BOTTOM));
        return BuildPlan.normalized("Shelter", blocks);
    }

    /**
     * Builds a deck 3 blocks wide and 7 long from planks at y = 0. Slabs in their default state
     * sit above the two edge columns as rails, giving a 3 by 2 by 7 plan with 35 blocks.
     */
    private static BuildPlan bridge() {
        Map<BlockPos, BlockState> blocks = new HashMap<>();
        for (int z = 0; z < 7; z++) {
            for (int x = 0; x < 3; x++) blocks.put(new BlockPos(x, 0, z), Blocks.OAK_PLANKS.defaultBlockState());
            for (int x : new int[]{0, 2}) blocks.put(new BlockPos(x, 1, z), Blocks.OAK_SLAB.defaultBlockState());
        }
        return BuildPlan.normalized("Footbridge", blocks);
    }

    /**
     * Builds a single layer, 3 blocks wide and 7 long, with stone bricks down the middle column
     * and cobblestone on both edges.
     */
    private static BuildPlan path() {
        Map<BlockPos, BlockState> blocks = new HashMap<>();
        for (int x = 0; x < 3; x++) for (int z = 0; z < 7; z++)
            blocks.put(new BlockPos(x, 0, z), (x == 1 ? Blocks.STONE_BRICKS : Blocks.COBBLESTONE).defaultBlockState());
        return BuildPlan.normalized("Path", blocks);
    }

    /**
     * Builds a 1 by 5 by 1 column: a stone brick base, three fence posts, and a lantern on top.
     */
    private static BuildPlan lantern() {
        Map<BlockPos, BlockState> blocks = new HashMap<>();
        blocks.put(BlockPos.ZERO, Blocks.STONE_BRICKS.defaultBlockState());
        for (int y = 1; y <= 3; y++) blocks.put(new BlockPos(0, y, 0), Blocks.OAK_FENCE.defaultBlockState());
        blocks.put(new BlockPos(0, 4, 0), Blocks.LANTERN.defaultBlockState());
        return BuildPlan.normalized("Lantern", blocks);
    }

    /**
     * Places three default-state stairs in a row along x, giving a 3 by 1 by 1 plan.
     */
    private static BuildPlan bench() {
        Map<BlockPos, BlockState> blocks = new HashMap<>();
        for (int x = 0; x < 3; x++) blocks.put(new BlockPos(x, 0, 0), Blocks.OAK_STAIRS.defaultBlockState());
        return BuildPlan.normalized("Bench", blocks);
    }

    private ConstructionCatalog() {}
}

/*
 * Renders an underground module through the base module renderer while swapping materials by
 * module kind and position. Every block write is passed through material and then into a
 * ConnectedBlocks20 buffer wrapped around the real writer; chest writes skip material and go
 * straight to the buffer. For kinds other than ACCESS and GARAGE, render then adds a ring of
 * upside-down stairs below the ceiling, plus ceiling beams in pool rooms. Both return paths flush
 * the buffer.
 */
package fr.ixrerix.sanctuary.worldgen.city;

import fr.ixrerix.sanctuary.worldgen.detail.ConnectedBlocks20;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.storage.loot.LootTable;

public final class LostCityUnderground20 {
    private LostCityUnderground20() {}

    public static void render(LostCityUnderground16.Module module, LostCityRenderer.BlockWriter output) {
        ConnectedBlocks20.Buffer conjugated = ConnectedBlocks20.buffer(output);
        // Write adapter handed to the base renderer, so every block that renderer emits is
        // remapped first; chests keep their table and seed unchanged.
        LostCityRenderer.BlockWriter accepted = new LostCityRenderer.BlockWriter() {
            @Override public void set(int x, int y, int z, BlockState state) {
                conjugated.set(x, y, z, material(module, x, y, z, state));
            }
            @Override public void chest(int x, int y, int z, ResourceKey<LootTable> table, long seed) {
                conjugated.chest(x, y, z, table, seed);
            }
        };
        LostCityUnderground16.render(module, accepted);
        // ACCESS and GARAGE modules get no trim and stop after the base render.
        if (module.kind() == LostCityUnderground16.Kind.ACCESS
                || module.kind() == LostCityUnderground16.Kind.GARAGE) {
            conjugated.flush(); return;
        }
        // Trim sits two below the module height and one block in from each wall, so the wall shell
        // at index 0 and width-1 or depth-1 is never overwritten. These writes go to the buffer
        // directly, bypassing material.
        int y = module.height() - 2;
        Block cove = module.kind() == LostCityUnderground16.Kind.POOLROOM
                ? Blocks.POLISHED_DIORITE_STAIRS
                : module.kind() == LostCityUnderground16.Kind.EXPANSION_HALL
                ? Blocks.OAK_STAIRS
                : Blocks.TUFF_BRICK_STAIRS;
        for (int x = 2; x < module.width() - 2; x++) {
            conjugated.set(x, y, 1, cove(cove, Direction.NORTH));
            conjugated.set(x, y, module.depth() - 2, cove(cove, Direction.SOUTH));
        }
        for (int z = 2; z < module.depth() - 2; z++) {
            conjugated.set(1, y, z, cove(cove, Direction.WEST));
            conjugated.set(module.width() - 2, y, z, cove(cove, Direction.EAST));
        }
        if (module.kind() == LostCityUnderground16.Kind.POOLROOM) {
            // Each beam spans the inner depth with chiseled ends, and gets one stair bracket on
            // each side, one level lower, at both ends.
            for (int x : new int[]{8, 20, 34, 46}) {
                for (int z = 1; z < module.depth() - 1; z++) {
                    conjugated.set(x, y, z, (z == 1 || z == module.depth() - 2
                            ? Blocks.CHISELED_TUFF_BRICKS : Blocks.POLISHED_DIORITE).defaultBlockState());
                }
                for (int z : new int[]{1, module.depth() - 2}) {
                    conjugated.set(x - 1, y - 1, z, cove(Blocks.POLISHED_DIORITE_STAIRS, Direction.EAST));
                    conjugated.set(x + 1, y - 1, z, cove(Blocks.POLISHED_DIORITE_STAIRS, Direction.WEST));
                }
            }
        }
        conjugated.flush();
    }

    private static BlockState cove(Block block, Direction direction) {
        return block.defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING,
                direction).setValue(BlockStateProperties.HALF, Half.TOP);
    }

    private static BlockState material(LostCityUnderground16.Module module,
                                       int x, int y, int z, BlockState state) {
        // Stone at y 0 or lower, or any stone in a garage, becomes stone bricks and returns at
        // once, so those bricks never reach the wall rules below.
        if (state.is(Blocks.STONE) && (y <= 0
                || module.kind() == LostCityUnderground16.Kind.GARAGE)) return Blocks.STONE_BRICKS.defaultBlockState();
        boolean shell = x == 0 || z == 0 || x == module.width() - 1 || z == module.depth() - 1;
        boolean masonry = state.is(Blocks.STONE_BRICKS) || state.is(Blocks.CRACKED_STONE_BRICKS)
                || state.is(Blocks.MOSSY_STONE_BRICKS);
        if (shell && masonry && y > 2 && y < module.height() - 1) {
            // seam is the position along the wall: z on the x walls, x on the z walls. In a pool
            // room at y=8 with x=12 on wall z=0, 12 % 6 is 0, so the block becomes chiseled tuff
            // bricks.
            int seam = x == 0 || x == module.width() - 1 ? z : x;
            return switch (module.kind()) {
                case POOLROOM -> (y == 7 ? Blocks.POLISHED_DIORITE
                        : y == 8 && seam % 6 == 0 ? Blocks.CHISELED_TUFF_BRICKS
                        : Blocks.CALCITE).defaultBlockState();
                case EXPANSION_HALL -> (seam % 5 == 0 ? Blocks.STRIPPED_OAK_WOOD
                        : y < 5 ? Blocks.TUFF_BRICKS
                        : Blocks.SMOOTH_STONE).defaultBlockState();
                case SEWER, SEWER_OUTLET -> (seam % 6 == 0
                        ? Blocks.CHISELED_TUFF_BRICKS : Blocks.TUFF_BRICKS).defaultBlockState();
                case PASSAGE -> (y == 3 ? Blocks.POLISHED_GRANITE : Blocks.TUFF).defaultBlockState();
                default -> state;
            };
        }
        // Garage smooth stone at y=1, 17, 33 and so on, within two blocks of any edge, becomes
        // tuff bricks, chiseled wherever (x+z) is divisible by 8.
        if (module.kind() == LostCityUnderground16.Kind.GARAGE
                && state.is(Blocks.SMOOTH_STONE)
                && y >= 1 && (y - 1) % 16 == 0
                && (x <= 1 || z <= 1 || x >= module.width() - 2 || z >= module.depth() - 2)) {
            return ((x + z) % 8 == 0 ? Blocks.CHISELED_TUFF_BRICKS
                    : Blocks.TUFF_BRICKS).defaultBlockState();
        }
        if (module.kind() == LostCityUnderground16.Kind.EXPANSION_HALL
                && state.is(Blocks.DARK_OAK_STAIRS)) {
            // Only the facing is copied over, so the other stair properties fall back to oak stair
            // defaults.
            return Blocks.OAK_STAIRS.defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING,
                    state.getValue(BlockStateProperties.HORIZONTAL_FACING));
        }
        return state;
    }
}

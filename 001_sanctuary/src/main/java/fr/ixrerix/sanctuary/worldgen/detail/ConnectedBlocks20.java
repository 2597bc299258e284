/*
 * Buffers the blocks written for one generated piece, then on flush fixes the connection shapes of
 * stairs, iron bars, fences and walls from their buffered neighbors before passing everything on
 * to the destination writer. Writes go into an insertion-ordered map, and chests are tracked
 * beside it. Flush wraps that same map in a read-only Geometry view, so each pass reads the states
 * the passes before it wrote. The passes run in a fixed order: stairs, then bars and fences, then
 * walls from the top down. A buffer accepts writes and one flush; after that every call throws.
 */
package fr.ixrerix.sanctuary.worldgen.detail;

import fr.ixrerix.sanctuary.worldgen.city.LostCityRenderer;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FenceBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.StairsShape;
import net.minecraft.world.level.block.state.properties.WallSide;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class ConnectedBlocks20 {
    /**
     * Caps distinct positions per buffer. Rewriting a position already held does not count against
     * it.
     */
    public static final int MAX_BLOCKS = 262_144;
    /**
     * Only the horizontal sides are scanned, so property() never reaches its vertical case from
     * here.
     */
    private static final Direction[] SIDES = {Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST};
    /**
     * The region the bottom face of the block above must fully cover before raisePost gives a wall
     * a post.
     */
    private static final VoxelShape POST_TEST = Block.column(2.0, 0.0, 16.0);
    /**
     * One rotated box per horizontal side. A joined side becomes TALL only when the block above's
     * bottom face covers that side's box.
     */
    private static final Map<Direction, VoxelShape> WALL_TEST = Shapes.rotateHorizontal(Block.boxZ(2.0, 16.0, 0.0, 9.0));

    private ConnectedBlocks20() {
    }

    public static Buffer buffer(LostCityRenderer.BlockWriter destination) {
        return new Buffer(destination);
    }

    /** Buffers written blocks and applies local connection shapes once on flush. */
    public static final class Buffer implements LostCityRenderer.BlockWriter {
        private final LostCityRenderer.BlockWriter destination;
        /**
         * A LinkedHashMap keeps the order in which each position was first written. Putting a new
         * state at a known key does not move it, so flush writes in first-seen order.
         */
        private final Map<BlockPos, BlockState> blocks = new LinkedHashMap<>();
        /**
         * Holds only positions whose latest write was a chest.
         */
        private final Map<BlockPos, Chest> chests = new LinkedHashMap<>();
        private boolean flushed;

        private Buffer(LostCityRenderer.BlockWriter destination) {
            this.destination = Objects.requireNonNull(destination);
        }

        @Override
        public void set(int x, int y, int z, BlockState state) {
            checkOpen();
            BlockPos at = new BlockPos(x, y, z);
            admit(at);
            blocks.put(at, Objects.requireNonNull(state));
            // A plain write over a chest drops its loot entry, so flush sends that position as an
            // ordinary block.
            chests.remove(at);
        }

        @Override
        public void chest(int x, int y, int z, ResourceKey<LootTable> table, long seed) {
            checkOpen();
            BlockPos at = new BlockPos(x, y, z);
            admit(at);
            // A chest state goes into the map so neighbors see a chest during shape fixing. Flush
            // forwards the chest call for this position instead of the state.
            blocks.put(at, Blocks.CHEST.defaultBlockState());
            chests.put(at, new Chest(Objects.requireNonNull(table), seed));
        }

        public void flush() {
            checkOpen();
            // The flag is set before any work. A flush that fails part way still leaves the buffer
            // closed.
            flushed = true;
            if (blocks.isEmpty()) {
                return;
            }

            // The view holds the live map, not a copy. Each replaceAll below is therefore visible
            // to the next pass.
            BlockGetter view = new Geometry(blocks);
            // Stairs go first because the later passes test sturdy faces, which depend on the
            // stair shape. Stair shapes read only neighbor FACING and HALF, which this pass never
            // changes, so order within the pass does not matter.
            blocks.replaceAll((at, state) -> StairBlock.isStairs(state)
                    ? state.setValue(StairBlock.SHAPE, stairsShape(state, view, at))
                    : state);
            blocks.replaceAll((at, state) -> connected(state, view, at));
            // Walls are handled from the highest Y down. raisePost reads the UP of the wall above,
            // so that wall must be final first. Example: walls at Y 11 and Y 10; Y 11 is fixed
            // first, then Y 10 sees its post. toList snapshots the keys before the puts.
            blocks.keySet().stream()
                    .filter(at -> blocks.get(at).getBlock() instanceof WallBlock)
                    .sorted(Comparator.comparingInt(BlockPos::getY).reversed())
                    .toList()
                    .forEach(at -> blocks.put(at, wall(blocks.get(at), view, at)));

            // The finally empties both maps even if the destination throws. Any positions not yet
            // sent are lost, and the buffer stays flushed.
            try {
                for (Map.Entry<BlockPos, BlockState> entry : blocks.entrySet()) {
                    BlockPos at = entry.getKey();
                    Chest chest = chests.get(at);
                    if (chest == null) {
                        destination.set(at.getX(), at.getY(), at.getZ(), entry.getValue());
                    } else {
                        destination.chest(at.getX(), at.getY(), at.getZ(), chest.table(), chest.seed());
                    }
                }
            } finally {
                blocks.clear();
                chests.clear();
            }
        }

        private void admit(BlockPos at) {
            // A new position is refused once the cap is reached, before anything is changed. Known
            // positions always pass.
            if (!blocks.containsKey(at) && blocks.size() >= MAX_BLOCKS) {
                throw new IllegalArgumentException("Generation20 connection buffer exceeded its per-piece block budget");
            }
        }

        private void checkOpen() {
            if (flushed) {
                throw new IllegalStateException("A generation20 geometry buffer can be flushed only once");
            }
        }
    }

    private record Chest(ResourceKey<LootTable> table, long seed) {
    }

    /**
     * Other blocks are returned unchanged. For bars and fences, each side is set from the block's
     * own connection rule, using whether the neighbor's facing face is sturdy.
     */
    private static BlockState connected(BlockState state, BlockGetter view, BlockPos at) {
        if (!(state.getBlock() instanceof IronBarsBlock) && !(state.getBlock() instanceof FenceBlock)) {
            return state;
        }
        for (Direction direction : SIDES) {
            BlockPos neighborPos = at.relative(direction);
            BlockState neighbor = view.getBlockState(neighborPos);
            boolean sturdy = neighbor.isFaceSturdy(view, neighborPos, direction.getOpposite());
            boolean connects = state.getBlock() instanceof IronBarsBlock pane
                    ? pane.attachsTo(neighbor, sturdy)
                    : ((FenceBlock) state.getBlock()).connectsTo(neighbor, sturdy, direction.getOpposite());
            state = state.setValue(property(direction), connects);
        }
        return state;
    }

    /**
     * A side that does not join becomes NONE. It is TALL if the support covers that side's test
     * box and LOW otherwise. Joining uses the iron bars attach rule for every neighbor, or a fence
     * gate that connects toward this wall.
     */
    private static BlockState wall(BlockState state, BlockGetter view, BlockPos at) {
        BlockPos abovePos = at.above();
        BlockState above = view.getBlockState(abovePos);
        // Support is the downward face of the above block's collision shape. An empty shape covers
        // nothing, so every joined side stays LOW.
        VoxelShape support = above.getCollisionShape(view, abovePos).getFaceShape(Direction.DOWN);
        for (Direction direction : SIDES) {
            BlockPos neighborPos = at.relative(direction);
            BlockState neighbor = view.getBlockState(neighborPos);
            boolean sturdy = neighbor.isFaceSturdy(view, neighborPos, direction.getOpposite());
            boolean joins = ((IronBarsBlock) Blocks.IRON_BARS).attachsTo(neighbor, sturdy)
                    || neighbor.getBlock() instanceof FenceGateBlock
                    && FenceGateBlock.connectsToDirection(neighbor, direction.getOpposite());
            state = state.setValue(
                    WallBlock.PROPERTY_BY_DIRECTION.get(direction),
                    !joins ? WallSide.NONE : covered(support, WALL_TEST.get(direction)) ? WallSide.TALL : WallSide.LOW);
        }
        return state.setValue(WallBlock.UP, raisePost(state, above, support));
    }

    /**
     * Decides whether the wall gets a post. A post wall above forces one. So does a wall with no
     * sides, or one whose sides are not symmetric on an axis. A straight TALL run on either axis
     * never gets one. Any other case depends on the post-override tag or full cover of POST_TEST.
     */
    private static boolean raisePost(BlockState state, BlockState above, VoxelShape support) {
        if (above.getBlock() instanceof WallBlock && above.getValue(WallBlock.UP)) {
            return true;
        }

        WallSide shapeN = state.getValue(WallBlock.NORTH);
        WallSide shapeS = state.getValue(WallBlock.SOUTH);
        WallSide shapeW = state.getValue(WallBlock.WEST);
        WallSide shapeE = state.getValue(WallBlock.EAST);
        boolean noN = shapeN == WallSide.NONE;
        boolean noS = shapeS == WallSide.NONE;
        boolean noW = shapeW == WallSide.NONE;
        boolean noE = shapeE == WallSide.NONE;
        // Example: north LOW, east LOW, south and west NONE. Then noN != noS, so this corner gets
        // a post.
        if (noN && noS && noW && noE || noN != noS || noW != noE) {
            return true;
        }

        if (shapeN == WallSide.TALL && shapeS == WallSide.TALL
                || shapeE == WallSide.TALL && shapeW == WallSide.TALL) {
            return false;
        }
        return above.is(BlockTags.WALL_POST_OVERRIDE) || covered(support, POST_TEST);
    }

    /**
     * True when no part of the test shape lies outside support, that is, when the support fully
     * covers the test.
     */
    private static boolean covered(VoxelShape support, VoxelShape test) {
        return !Shapes.joinIsNotEmpty(test, support, BooleanOp.ONLY_FIRST);
    }

    private static BooleanProperty property(Direction direction) {
        return switch (direction) {
            case NORTH -> BlockStateProperties.NORTH;
            case EAST -> BlockStateProperties.EAST;
            case SOUTH -> BlockStateProperties.SOUTH;
            case WEST -> BlockStateProperties.WEST;
            default -> throw new IllegalArgumentException("Connections are horizontal");
        };
    }

    /**
     * A stair in front with the same half and a crosswise facing gives an outer corner. Failing
     * that, a stair behind gives an inner corner. Otherwise the stair stays STRAIGHT. Example:
     * facing NORTH with a front stair facing EAST gives OUTER_RIGHT, because EAST is not NORTH's
     * counter-clockwise WEST. The west neighbor must not be a north-facing stair of the same half.
     */
    private static StairsShape stairsShape(BlockState state, BlockGetter view, BlockPos at) {
        Direction facing = state.getValue(StairBlock.FACING);
        BlockState front = view.getBlockState(at.relative(facing));
        if (StairBlock.isStairs(front) && state.getValue(StairBlock.HALF) == front.getValue(StairBlock.HALF)) {
            Direction other = front.getValue(StairBlock.FACING);
            if (other.getAxis() != facing.getAxis() && canTakeShape(state, view, at, other.getOpposite())) {
                return other == facing.getCounterClockWise() ? StairsShape.OUTER_LEFT : StairsShape.OUTER_RIGHT;
            }
        }

        BlockState back = view.getBlockState(at.relative(facing.getOpposite()));
        if (StairBlock.isStairs(back) && state.getValue(StairBlock.HALF) == back.getValue(StairBlock.HALF)) {
            Direction other = back.getValue(StairBlock.FACING);
            if (other.getAxis() != facing.getAxis() && canTakeShape(state, view, at, other)) {
                return other == facing.getCounterClockWise() ? StairsShape.INNER_LEFT : StairsShape.INNER_RIGHT;
            }
        }
        return StairsShape.STRAIGHT;
    }

    /**
     * Blocks the corner only when the neighbor is a stair with the same facing and half, so a
     * straight run continues through it.
     */
    private static boolean canTakeShape(BlockState state, BlockGetter view, BlockPos at, Direction direction) {
        BlockState neighbor = view.getBlockState(at.relative(direction));
        return !StairBlock.isStairs(neighbor)
                || neighbor.getValue(StairBlock.FACING) != state.getValue(StairBlock.FACING)
                || neighbor.getValue(StairBlock.HALF) != state.getValue(StairBlock.HALF);
    }

    /**
     * A read-only BlockGetter over the buffered map. Unbuffered positions read as air, and there
     * are no block entities.
     */
    private static final class Geometry implements BlockGetter {
        private final Map<BlockPos, BlockState> blocks;
        private final int low;
        private final int high;

        Geometry(Map<BlockPos, BlockState> blocks) {
            this.blocks = blocks;
            // The bounds are computed once. The passes only replace values, never keys, so they
            // stay correct. The empty fallback is never used, because flush returns before
            // building a view over an empty map.
            this.low = blocks.keySet().stream().mapToInt(BlockPos::getY).min().orElse(0);
            this.high = blocks.keySet().stream().mapToInt(BlockPos::getY).max().orElse(0);
        }

        @Override
        public BlockState getBlockState(BlockPos at) {
            return blocks.getOrDefault(at, Blocks.AIR.defaultBlockState());
        }

        @Override
        public FluidState getFluidState(BlockPos at) {
            return getBlockState(at).getFluidState();
        }

        @Override
        public BlockEntity getBlockEntity(BlockPos at) {
            return null;
        }

        @Override
        public int getHeight() {
            // Inclusive span of the buffered Y range, and exact arithmetic throws on overflow.
            // Example: low -64 and high 319 give 384.
            return Math.addExact(Math.subtractExact(high, low), 1);
        }

        @Override
        public int getMinY() {
            return low;
        }
    }
}

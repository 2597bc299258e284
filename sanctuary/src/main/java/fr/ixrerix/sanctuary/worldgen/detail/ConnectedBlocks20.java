/*
 * Collects the blocks a piece writes and fixes up their connecting shapes before passing them on.
 * A Buffer stands between the piece and the real writer: set and chest only record positions.
 * flush then runs once, computing stair shapes, then fence and bar sides, then wall sides and
 * posts. Each pass reads neighbours through a Geometry view over the same map, and positions the
 * piece never wrote read as air, so connections form only among its own blocks. After flush the
 * buffer is empty and rejects further calls.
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

/**
 * Buffers a piece's blocks and resolves stair shapes and fence, bar and wall
 * connections among the buffered blocks before writing them out.
 */
public final class ConnectedBlocks20 {
  /**
   * Upper bound on distinct positions one buffer holds. Overwriting an already buffered position
   * never counts against it.
   */
  public static final int MAX_BLOCKS = 262_144;

  /**
   * The four horizontal neighbours checked by every connection pass; blocks above and below are
   * never tested for joining.
   */
  private static final Direction[] SIDES = {
      Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST
  };
  /**
   * Thin full-height column that the underside of the block above must fully cover for support
   * alone to raise a wall post.
   */
  private static final VoxelShape POST_TEST = Block.column(2.0D, 0.0D, 16.0D);
  /**
   * One test box per direction; a joined wall side becomes TALL only when the block above covers
   * the box for that side.
   */
  private static final Map<Direction, VoxelShape> WALL_TEST =
      Shapes.rotateHorizontal(Block.boxZ(2.0D, 16.0D, 0.0D, 9.0D));

  private ConnectedBlocks20() {
  }

  /**
   * Wraps a writer; nothing reaches it until the buffer is flushed.
   */
  public static Buffer buffer(LostCityRenderer.BlockWriter destination) {
    return new Buffer(destination);
  }

  public static final class Buffer implements LostCityRenderer.BlockWriter {
    private final LostCityRenderer.BlockWriter destination;
    /**
     * Keeps insertion order, so blocks reach the destination in the order the piece first wrote
     * them. A later write to the same position replaces the state but keeps its original slot.
     */
    private final Map<BlockPos, BlockState> blocks = new LinkedHashMap<>();
    /**
     * A buffered position is written out as a chest only while it has an entry here.
     */
    private final Map<BlockPos, Chest> chests = new LinkedHashMap<>();
    /**
     * Set at the start of flush, so even an empty or failed flush closes the buffer.
     */
    private boolean flushed;

    private Buffer(LostCityRenderer.BlockWriter destination) {
      this.destination = Objects.requireNonNull(destination);
    }

    @Override
    public void set(int x, int y, int z, BlockState state) {
      checkOpen();
      var at = new BlockPos(x, y, z);
      admit(at);
      blocks.put(at, Objects.requireNonNull(state));
      // A plain block overwriting a chest drops the chest record, so flush writes an ordinary
      // block there.
      chests.remove(at);
    }

    @Override
    public void chest(int x, int y, int z, ResourceKey<LootTable> table, long seed) {
      checkOpen();
      var at = new BlockPos(x, y, z);
      admit(at);
      // Neighbour passes see a default chest state here. The actual placement goes through
      // destination.chest with the table and seed.
      blocks.put(at, Blocks.CHEST.defaultBlockState());
      chests.put(at, new Chest(Objects.requireNonNull(table), seed));
    }

    public void flush() {
      checkOpen();
      flushed = true;
      if (blocks.isEmpty()) {
        return;
      }
      // The view reads this same map, so each later pass sees the results of the passes before it.
      var view = new Geometry(blocks);
      // A stair's shape depends only on its neighbours' facing and half, which this pass never
      // changes, so visiting order does not alter the result.
      blocks.replaceAll((at, state) -> StairBlock.isStairs(state)
          ? state.setValue(StairBlock.SHAPE, stairsShape(state, view, at))
          : state);
      // Runs after the stair pass, so fences and bars test face sturdiness against the final stair
      // shapes.
      blocks.replaceAll((at, state) -> connected(state, view, at));
      // Walls are resolved from the top down so a lower post sees the final state
      // of the wall above it.
      blocks.keySet().stream()
          .filter(at -> blocks.get(at).getBlock() instanceof WallBlock)
          .sorted(Comparator.comparingInt(BlockPos::getY).reversed())
          .toList()
          .forEach(at -> blocks.put(at, wall(blocks.get(at), view, at)));
      // Clears the maps even if the destination throws, so a failed flush leaves nothing buffered.
      try {
        for (var entry : blocks.entrySet()) {
          var at = entry.getKey();
          var chest = chests.get(at);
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
      // Only a new position can exceed the budget. With MAX_BLOCKS entries already stored, writing
      // to a stored position still succeeds.
      if (!blocks.containsKey(at) && blocks.size() >= MAX_BLOCKS) {
        throw new IllegalArgumentException(
            "Generation20 connection buffer exceeded its per-piece block budget");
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
   * Recomputes all four sides of an iron bars or fence block from its buffered neighbours. Any
   * other block, and every other property, is left unchanged.
   */
  private static BlockState connected(BlockState state, BlockGetter view, BlockPos at) {
    if (!(state.getBlock() instanceof IronBarsBlock) && !(state.getBlock() instanceof FenceBlock)) {
      return state;
    }
    for (var direction : SIDES) {
      var neighborPos = at.relative(direction);
      var neighbor = view.getBlockState(neighborPos);
      // Sturdiness is measured on the neighbour's face that points back at this block.
      var sturdy = neighbor.isFaceSturdy(view, neighborPos, direction.getOpposite());
      var connects = state.getBlock() instanceof IronBarsBlock pane
          ? pane.attachsTo(neighbor, sturdy)
          : ((FenceBlock) state.getBlock()).connectsTo(neighbor, sturdy, direction.getOpposite());
      state = state.setValue(property(direction), connects);
    }
    return state;
  }

  /**
   * Each side is set to NONE, LOW or TALL, and then the post is decided. A neighbour joins under
   * the iron bars attachment rule, or when it is a fence gate that connects in the direction of
   * this wall.
   */
  private static BlockState wall(BlockState state, BlockGetter view, BlockPos at) {
    var abovePos = at.above();
    var above = view.getBlockState(abovePos);
    // The underside of the block above. Air above gives an empty face, so every joined side
    // becomes LOW.
    var support = above.getCollisionShape(view, abovePos).getFaceShape(Direction.DOWN);
    for (var direction : SIDES) {
      var neighborPos = at.relative(direction);
      var neighbor = view.getBlockState(neighborPos);
      var sturdy = neighbor.isFaceSturdy(view, neighborPos, direction.getOpposite());
      var joins = ((IronBarsBlock) Blocks.IRON_BARS).attachsTo(neighbor, sturdy)
          || neighbor.getBlock() instanceof FenceGateBlock
          && FenceGateBlock.connectsToDirection(neighbor, direction.getOpposite());
      state = state.setValue(WallBlock.PROPERTY_BY_DIRECTION.get(direction), !joins
          ? WallSide.NONE
          : covered(support, WALL_TEST.get(direction)) ? WallSide.TALL : WallSide.LOW);
    }
    return state.setValue(WallBlock.UP, raisePost(state, above, support));
  }

  private static boolean raisePost(BlockState state, BlockState above, VoxelShape support) {
    // A wall above with a raised post forces a post here too, which is why the walls are processed
    // top down.
    if (above.getBlock() instanceof WallBlock && above.getValue(WallBlock.UP)) {
      return true;
    }
    var n = state.getValue(WallBlock.NORTH);
    var s = state.getValue(WallBlock.SOUTH);
    var w = state.getValue(WallBlock.WEST);
    var e = state.getValue(WallBlock.EAST);
    boolean noN = n == WallSide.NONE;
    boolean noS = s == WallSide.NONE;
    boolean noW = w == WallSide.NONE;
    boolean noE = e == WallSide.NONE;
    // A post rises when no side joins, or when a side and its opposite disagree, as at an end or a
    // corner. Example: only north LOW gives noN false and noS true, so there is a post.
    if (noN && noS && noW && noE || noN != noS || noW != noE) {
      return true;
    }
    // A straight run of tall sides needs no post.
    if (n == WallSide.TALL && s == WallSide.TALL || e == WallSide.TALL && w == WallSide.TALL) {
      return false;
    }
    // Otherwise the post rises only when the block above is tagged WALL_POST_OVERRIDE or its
    // underside covers POST_TEST.
    return above.is(BlockTags.WALL_POST_OVERRIDE) || covered(support, POST_TEST);
  }

  private static boolean covered(VoxelShape support, VoxelShape test) {
    // True when no part of the test shape lies outside the support face, that is, when the support
    // covers it completely.
    return !Shapes.joinIsNotEmpty(test, support, BooleanOp.ONLY_FIRST);
  }

  private static BooleanProperty property(Direction direction) {
    return switch (direction) {
      case NORTH -> BlockStateProperties.NORTH;
      case EAST -> BlockStateProperties.EAST;
      case SOUTH -> BlockStateProperties.SOUTH;
      case WEST -> BlockStateProperties.WEST;
      // Vertical directions never reach here, since callers pass only members of SIDES.
      default -> throw new IllegalArgumentException("Connections are horizontal");
    };
  }

  /**
   * Looks in front first: a stair there with the same half, facing across this stair's axis, gives
   * an outer corner. Then it looks behind, which gives an inner corner. Example: this stair faces
   * north and the stair in front faces west, the counter-clockwise turn of north, so the shape is
   * OUTER_LEFT.
   */
  private static StairsShape stairsShape(BlockState state, BlockGetter view, BlockPos at) {
    var facing = state.getValue(StairBlock.FACING);
    var front = view.getBlockState(at.relative(facing));
    if (StairBlock.isStairs(front)
        && state.getValue(StairBlock.HALF) == front.getValue(StairBlock.HALF)) {
      var other = front.getValue(StairBlock.FACING);
      if (other.getAxis() != facing.getAxis() && canTakeShape(state, view, at, other.getOpposite())) {
        return other == facing.getCounterClockWise() ? StairsShape.OUTER_LEFT : StairsShape.OUTER_RIGHT;
      }
    }
    var back = view.getBlockState(at.relative(facing.getOpposite()));
    if (StairBlock.isStairs(back)
        && state.getValue(StairBlock.HALF) == back.getValue(StairBlock.HALF)) {
      var other = back.getValue(StairBlock.FACING);
      if (other.getAxis() != facing.getAxis() && canTakeShape(state, view, at, other)) {
        return other == facing.getCounterClockWise() ? StairsShape.INNER_LEFT : StairsShape.INNER_RIGHT;
      }
    }
    return StairsShape.STRAIGHT;
  }

  private static boolean canTakeShape(
      BlockState state,
      BlockGetter view,
      BlockPos at,
      Direction direction
  ) {
    var neighbor = view.getBlockState(at.relative(direction));
    // Refuses the corner only when the stair on that side has the same facing and half, since that
    // stair continues a straight run.
    return !StairBlock.isStairs(neighbor)
        || neighbor.getValue(StairBlock.FACING) != state.getValue(StairBlock.FACING)
        || neighbor.getValue(StairBlock.HALF) != state.getValue(StairBlock.HALF);
  }

  /**
   * Read-only view over the live buffer map. Fluids come only from the buffered states, and there
   * are no block entities.
   */
  private static final class Geometry implements BlockGetter {
    private final Map<BlockPos, BlockState> blocks;
    private final int low;
    private final int high;

    Geometry(Map<BlockPos, BlockState> blocks) {
      this.blocks = blocks;
      // The height range spans only the buffered blocks. An empty map would give 0, but flush
      // never builds a view for one.
      low = blocks.keySet().stream().mapToInt(BlockPos::getY).min().orElse(0);
      high = blocks.keySet().stream().mapToInt(BlockPos::getY).max().orElse(0);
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
      // Throws instead of wrapping if the span does not fit in an int.
      return Math.addExact(Math.subtractExact(high, low), 1);
    }

    @Override
    public int getMinY() {
      return low;
    }
  }
}

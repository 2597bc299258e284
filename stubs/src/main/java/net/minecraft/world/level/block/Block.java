// Stand-in for Minecraft's Block: only what Sanctuary calls.
package net.minecraft.world.level.block;

public class Block extends net.minecraft.world.level.block.state.BlockBehaviour {
    public static final int UPDATE_CLIENTS = 2;
    public static final int UPDATE_ALL = 3;

    private net.minecraft.world.level.block.state.BlockState defaultState;

    public Block(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }

    public final net.minecraft.world.level.block.state.BlockState defaultBlockState() {
        if (defaultState == null) defaultState = new net.minecraft.world.level.block.state.BlockState(this);
        return defaultState;
    }

    /**
     * Drops nothing in this stub; Minecraft spawns the stack as an item entity.
     */
    public static void popResource(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos, net.minecraft.world.item.ItemStack stack) {
    }

    /**
     * These shape helpers ignore their bounds and return a bare VoxelShape, unlike Minecraft's
     * sized boxes.
     */
    public static net.minecraft.world.phys.shapes.VoxelShape column(double width, double minY, double maxY) {
        return new net.minecraft.world.phys.shapes.VoxelShape();
    }

    public static net.minecraft.world.phys.shapes.VoxelShape boxZ(double width, double minY, double maxY, double minZ) {
        return new net.minecraft.world.phys.shapes.VoxelShape();
    }

    public static final int UPDATE_KNOWN_SHAPE = 16;

    public static final int UPDATE_MOVE_BY_PISTON = 64;

    protected final net.minecraft.world.level.block.state.StateDefinition<Block, net.minecraft.world.level.block.state.BlockState> stateDefinition = new net.minecraft.world.level.block.state.StateDefinition<>(this);

    /** Sixteenths of a block, as block shapes are written. */
    public static net.minecraft.world.phys.shapes.VoxelShape box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        return new net.minecraft.world.phys.shapes.VoxelShape();
    }

    protected final void registerDefaultState(net.minecraft.world.level.block.state.BlockState state) {
        defaultState = state;
    }

    protected void createBlockStateDefinition(net.minecraft.world.level.block.state.StateDefinition.Builder<Block, net.minecraft.world.level.block.state.BlockState> builder) {
    }

    public net.minecraft.world.level.block.state.StateDefinition<Block, net.minecraft.world.level.block.state.BlockState> getStateDefinition() {
        return stateDefinition;
    }

    public net.minecraft.world.level.block.state.BlockState getStateForPlacement(net.minecraft.world.item.context.BlockPlaceContext context) {
        return defaultBlockState();
    }

    /** The registered BlockItem that places this block (the game links them when the item is registered), else air. */
    public net.minecraft.world.item.Item asItem() {
        for (net.minecraft.world.item.Item item : net.minecraft.core.registries.BuiltInRegistries.ITEM) {
            if (item instanceof net.minecraft.world.item.BlockItem blockItem && blockItem.getBlock() == this) return item;
        }
        return net.minecraft.world.item.Items.AIR;
    }

    /** The block's translation key, block.<namespace>.<path> (as Item's, "unknown" for a block never registered). */
    public net.minecraft.network.chat.MutableComponent getName() {
        net.minecraft.resources.Identifier id = net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(this);
        return net.minecraft.network.chat.Component.translatable(id == null ? "block.unknown" : "block." + id.getNamespace() + "." + id.getPath());
    }

    /**
     * Moves no entities here; Minecraft lifts those caught inside the new shape.
     */
    public static net.minecraft.world.level.block.state.BlockState pushEntitiesUp(net.minecraft.world.level.block.state.BlockState before, net.minecraft.world.level.block.state.BlockState after, net.minecraft.world.level.LevelAccessor level, net.minecraft.core.BlockPos pos) {
        return after;
    }

    public static final net.minecraft.core.IdMapper<net.minecraft.world.level.block.state.BlockState> BLOCK_STATE_REGISTRY = new net.minecraft.core.IdMapper<>();

    public static int getId(net.minecraft.world.level.block.state.BlockState state) {
        return state == null ? 0 : Math.max(0, BLOCK_STATE_REGISTRY.getId(state));
    }

    public static net.minecraft.world.level.block.state.BlockState stateById(int id) {
        net.minecraft.world.level.block.state.BlockState state = BLOCK_STATE_REGISTRY.byId(id);
        return state == null ? net.minecraft.world.level.block.Blocks.AIR.defaultBlockState() : state;
    }
    /**
     * Fixed NONE and 0.6 in this stub; Minecraft reads both from the block's properties.
     */
    public net.minecraft.world.level.material.MapColor defaultMapColor() { return net.minecraft.world.level.material.MapColor.NONE; }
    public float getFriction() { return 0.6F; }
}

// Stand-in for Minecraft's BlockBehaviour: only what Sanctuary calls.
package net.minecraft.world.level.block.state;

public abstract class BlockBehaviour implements net.minecraft.world.level.ItemLike {
    private final java.util.Optional<net.minecraft.resources.ResourceKey<net.minecraft.world.level.storage.loot.LootTable>> drops;
    /** What a piston does to the block, and how long it takes to break (negative: unbreakable). */
    final net.minecraft.world.level.material.PushReaction pushReaction;
    final float destroyTime;

    /** The loot table blocks/<id> of the block's id, none when built with noLootTable(). */
    protected BlockBehaviour(Properties properties) {
        // A null id gives no loot table here; the game throws when the block id was never set.
        net.minecraft.resources.Identifier id = properties.id == null ? null : properties.id.identifier();
        drops = properties.noLootTable || id == null ? java.util.Optional.empty() : java.util.Optional.of(net.minecraft.resources.ResourceKey.create(
                net.minecraft.core.registries.Registries.LOOT_TABLE, id.withPath("blocks/" + id.getPath())));
        pushReaction = properties.pushReaction;
        destroyTime = properties.destroyTime;
    }

    public final java.util.Optional<net.minecraft.resources.ResourceKey<net.minecraft.world.level.storage.loot.LootTable>> getLootTable() {
        return drops;
    }

    /** Block settings; only the id and noLootTable (for the loot table), the strength and the push reaction are kept. */
    public static class Properties {
        private net.minecraft.resources.ResourceKey<net.minecraft.world.level.block.Block> id;
        private boolean noLootTable;
        private net.minecraft.world.level.material.PushReaction pushReaction = net.minecraft.world.level.material.PushReaction.NORMAL;
        private float destroyTime;

        public static Properties of() {
            return new Properties();
        }

        public static Properties ofFullCopy(BlockBehaviour block) {
            // Copies nothing: the result has default settings, while the game copies the given
            // block's properties.
            return new Properties();
        }

        /**
         * Sets only the destroy time; the game also sets explosion resistance from it.
         */
        public Properties strength(float strength) { destroyTime = strength; return this; }
        public Properties noOcclusion() { return this; }
        public Properties noLootTable() { noLootTable = true; return this; }
        public Properties dynamicShape() { return this; }
        public Properties pushReaction(net.minecraft.world.level.material.PushReaction reaction) { pushReaction = reaction; return this; }
        public Properties setId(net.minecraft.resources.ResourceKey<net.minecraft.world.level.block.Block> id) { this.id = id; return this; }
        public Properties mapColor(net.minecraft.world.level.material.MapColor color) { return this; }
        public Properties isSuffocating(StatePredicate predicate) { return this; }
        public Properties isViewBlocking(ViewPredicate predicate) { return this; }
    }

    protected void onPlace(BlockState state, net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos, BlockState oldState, boolean movedByPiston) {
    }

    protected void neighborChanged(BlockState state, net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.Block neighbor, net.minecraft.world.level.redstone.Orientation orientation, boolean movedByPiston) {
    }

    protected boolean triggerEvent(BlockState state, net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos, int id, int param) {
        return false;
    }

    protected void tick(BlockState state, net.minecraft.server.level.ServerLevel level, net.minecraft.core.BlockPos pos, net.minecraft.util.RandomSource random) {
    }

    protected net.minecraft.world.phys.shapes.VoxelShape getShape(BlockState state, net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos, net.minecraft.world.phys.shapes.CollisionContext context) {
        return net.minecraft.world.phys.shapes.Shapes.block();
    }

    protected net.minecraft.world.phys.shapes.VoxelShape getOcclusionShape(BlockState state) {
        return net.minecraft.world.phys.shapes.Shapes.block();
    }

    protected boolean propagatesSkylightDown(BlockState state) {
        return false;
    }

    protected int getLightDampening(BlockState state) {
        // Always 15 here; the game gives 15 only to solid-rendering states, else 0 or 1 by
        // skylight.
        return 15;
    }

    protected float getShadeBrightness(BlockState state, net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos) {
        return 1.0F;
    }

    protected BlockState rotate(BlockState state, net.minecraft.world.level.block.Rotation rotation) {
        return state;
    }

    protected BlockState mirror(BlockState state, net.minecraft.world.level.block.Mirror mirror) {
        return state;
    }

    protected java.util.List<net.minecraft.world.item.ItemStack> getDrops(BlockState state, net.minecraft.world.level.storage.loot.LootParams.Builder params) {
        // Always empty; the game rolls the block's loot table.
        return java.util.List.of();
    }

    protected net.minecraft.world.item.ItemStack getCloneItemStack(net.minecraft.world.level.LevelReader level, net.minecraft.core.BlockPos pos, BlockState state, boolean includeData) {
        // Always empty; the game returns a stack of the block's item.
        return net.minecraft.world.item.ItemStack.EMPTY;
    }

    protected void affectNeighborsAfterRemoval(BlockState state, net.minecraft.server.level.ServerLevel level, net.minecraft.core.BlockPos pos, boolean movedByPiston) {
    }

    protected net.minecraft.world.InteractionResult useWithoutItem(BlockState state, net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos, net.minecraft.world.entity.player.Player player, net.minecraft.world.phys.BlockHitResult hit) {
        return net.minecraft.world.InteractionResult.PASS;
    }

    @FunctionalInterface
    public interface StatePredicate {
        boolean test(BlockState state, net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos);
    }

    @FunctionalInterface
    public interface ViewPredicate {
        boolean test(BlockState state, net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos, Object box);
    }
}

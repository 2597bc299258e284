// Stand-in for Minecraft's BlockState: only what Sanctuary calls.
package net.minecraft.world.level.block.state;

public class BlockState {
    public static final com.mojang.serialization.Codec<BlockState> CODEC = com.mojang.serialization.Codec.of("block_state");
    private static final net.minecraft.world.level.material.FluidState NO_FLUID = new net.minecraft.world.level.material.FluidState();
    private final net.minecraft.world.level.block.Block block;
    private final java.util.Map<net.minecraft.world.level.block.state.properties.Property<?>, Object> values;

    public BlockState(net.minecraft.world.level.block.Block block) {
        this(block, java.util.Map.of());
    }

    private BlockState(net.minecraft.world.level.block.Block block, java.util.Map<net.minecraft.world.level.block.state.properties.Property<?>, Object> values) {
        this.block = block;
        this.values = values;
    }

    public net.minecraft.world.level.block.Block getBlock() {
        return block;
    }

    public boolean is(net.minecraft.world.level.block.Block other) {
        return block == other;
    }

    public boolean isAir() {
        return block == net.minecraft.world.level.block.Blocks.AIR;
    }

    /** Anything but air and liquids counts as solid. */
    public boolean isSolid() {
        return !isAir() && block != net.minecraft.world.level.block.Blocks.WATER && block != net.minecraft.world.level.block.Blocks.LAVA;
    }

    public boolean hasProperty(net.minecraft.world.level.block.state.properties.Property<?> property) {
        return values.containsKey(property);
    }

    /** Unset properties read as absent, as on a block that does not carry them. */
    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T getValue(net.minecraft.world.level.block.state.properties.Property<T> property) {
        Object value = values.get(property);
        if (value == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + block);
        return (T) value;
    }

    /** The block's states are shared: one object per block and property values, as in the game. */
    private static final java.util.Map<BlockState, BlockState> SHARED = new java.util.concurrent.ConcurrentHashMap<>();

    public <T extends Comparable<T>, V extends T> BlockState setValue(net.minecraft.world.level.block.state.properties.Property<T> property, V value) {
        // Adds a property the state lacks, where the game throws IllegalArgumentException; the
        // result is interned in SHARED.
        java.util.LinkedHashMap<net.minecraft.world.level.block.state.properties.Property<?>, Object> copy = new java.util.LinkedHashMap<>(values);
        copy.put(property, java.util.Objects.requireNonNull(value));
        BlockState state = new BlockState(block, java.util.Collections.unmodifiableMap(copy));
        return java.util.Objects.requireNonNullElse(SHARED.putIfAbsent(state, state), state);
    }

    /** Which properties a block carries is not known here, so the value is always set. */
    public <T extends Comparable<T>, V extends T> BlockState trySetValue(net.minecraft.world.level.block.state.properties.Property<T> property, V value) {
        return setValue(property, value);
    }

    public java.util.Collection<net.minecraft.world.level.block.state.properties.Property<?>> getProperties() {
        return values.keySet();
    }

    /** Turns the facing the state carries, if any. */
    public BlockState rotate(net.minecraft.world.level.block.Rotation rotation) {
        BlockState result = this;
        for (var property : java.util.List.of(net.minecraft.world.level.block.state.properties.BlockStateProperties.HORIZONTAL_FACING, net.minecraft.world.level.block.state.properties.BlockStateProperties.FACING)) {
            if (values.get(property) instanceof net.minecraft.core.Direction direction) result = result.setValue(property, rotation.rotate(direction));
        }
        return result;
    }

    @Override public boolean equals(Object other) {
        return other instanceof BlockState state && state.block == block && state.values.equals(values);
    }

    @Override public int hashCode() {
        return java.util.Objects.hash(block, values);
    }

    public net.minecraft.world.level.material.PushReaction getPistonPushReaction() {
        return ((BlockBehaviour) block).pushReaction;
    }

    public net.minecraft.world.level.material.MapColor getMapColor(net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos) {
        return net.minecraft.world.level.material.MapColor.NONE;
    }

    public boolean is(net.minecraft.tags.TagKey<net.minecraft.world.level.block.Block> tag) {
        // Always false here; the game tests whether the block is in the tag.
        return false;
    }

    /** States carry no fluid here. */
    public net.minecraft.world.level.material.FluidState getFluidState() {
        return NO_FLUID;
    }

    public boolean isFaceSturdy(net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos, net.minecraft.core.Direction direction) {
        return false;
    }

    public net.minecraft.world.phys.shapes.VoxelShape getCollisionShape(net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos) {
        // Taken from isSolid; the game uses the block's own collision shape.
        return isSolid() ? net.minecraft.world.phys.shapes.Shapes.block() : net.minecraft.world.phys.shapes.Shapes.empty();
    }

    public boolean canSurvive(net.minecraft.world.level.LevelReader level, net.minecraft.core.BlockPos pos) {
        // Always true; the game asks the block.
        return true;
    }

    public boolean hasBlockEntity() {
        // Always false, even for blocks with an entity, unlike the game.
        return false;
    }

    public boolean ignitedByLava() {
        return false;
    }

    public boolean liquid() {
        return !getFluidState().isEmpty();
    }

    public boolean isCollisionShapeFullBlock(net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos) {
        return isSolid();
    }

    public boolean isSingletonState() {
        return values.isEmpty();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public java.util.List<net.minecraft.world.level.block.state.properties.Property.Value<?>> getValues() {
        java.util.List<net.minecraft.world.level.block.state.properties.Property.Value<?>> result = new java.util.ArrayList<>();
        values.forEach((property, value) -> result.add(new net.minecraft.world.level.block.state.properties.Property.Value((net.minecraft.world.level.block.state.properties.Property) property, (Comparable) value)));
        return result;
    }

    public int getLightEmission() {
        return 0;
    }

    public net.minecraft.world.level.block.SoundType getSoundType() {
        return new net.minecraft.world.level.block.SoundType();
    }

    public float getDestroySpeed(net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos) {
        return ((BlockBehaviour) block).destroyTime;
    }

    public float getDestroyProgress(net.minecraft.world.entity.player.Player player, net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos) {
        // Always 0; the game derives it from the player and the block's hardness.
        return 0.0F;
    }
    public boolean isSignalSource() { return false; }
    public int getSignal(net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos, net.minecraft.core.Direction direction) { return 0; }
    /**
     * Returns PASS without calling the block's useWithoutItem, which the game does.
     */
    public net.minecraft.world.InteractionResult useWithoutItem(net.minecraft.world.level.Level level, net.minecraft.world.entity.player.Player player, net.minecraft.world.phys.BlockHitResult hit) { return net.minecraft.world.InteractionResult.PASS; }
    /**
     * Returns TRY_WITH_EMPTY_HAND without calling the block's useItemOn, which the game does.
     */
    public net.minecraft.world.InteractionResult useItemOn(net.minecraft.world.item.ItemStack stack, net.minecraft.world.level.Level level, net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand, net.minecraft.world.phys.BlockHitResult hit) { return net.minecraft.world.InteractionResult.TRY_WITH_EMPTY_HAND; }
    /**
     * Returns false; the game passes the event to the block's triggerEvent.
     */
    public boolean triggerEvent(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos, int type, int data) { return false; }
    public void handleNeighborChanged(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.Block neighbor, net.minecraft.world.level.redstone.Orientation orientation, boolean moved) { block.neighborChanged(this, level, pos, neighbor, orientation, moved); }
    public net.minecraft.world.phys.shapes.VoxelShape getShape(net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos) { return new net.minecraft.world.phys.shapes.VoxelShape(); }
    public boolean canOcclude() { return !isAir(); }
    public boolean isSolidRender() { return canOcclude(); }
    public boolean emissiveRendering() { return false; }
    public long getSeed(net.minecraft.core.BlockPos pos) { return net.minecraft.util.Mth.getSeed(pos.getX(), pos.getY(), pos.getZ()); }
    public net.minecraft.world.phys.Vec3 getOffset(net.minecraft.core.BlockPos pos) { return net.minecraft.world.phys.Vec3.ZERO; }
    public int getLightDampening() { return canOcclude() ? 15 : 0; }
    public net.minecraft.world.level.block.RenderShape getRenderShape() { return isAir() ? net.minecraft.world.level.block.RenderShape.INVISIBLE : net.minecraft.world.level.block.RenderShape.MODEL; }
}

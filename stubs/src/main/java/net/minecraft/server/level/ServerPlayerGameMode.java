// Stand-in for Minecraft's ServerPlayerGameMode: only what Sanctuary calls.
package net.minecraft.server.level;

public class ServerPlayerGameMode {
    protected final ServerPlayer player;
    private boolean isDestroyingBlock;
    private boolean hasDelayedDestroy;
    private net.minecraft.core.BlockPos destroyPos = net.minecraft.core.BlockPos.ZERO;
    private net.minecraft.world.level.GameType gameModeForPlayer = net.minecraft.world.level.GameType.SURVIVAL;

    public ServerPlayerGameMode(ServerPlayer player) { this.player = player; }
    public net.minecraft.world.level.GameType getGameModeForPlayer() { return gameModeForPlayer; }
    public boolean changeGameModeForPlayer(net.minecraft.world.level.GameType type) { boolean changed = type != gameModeForPlayer; gameModeForPlayer = type; return changed; }
    /**
     * Breaks nothing and reports failure, and useItemOn below always passes, where the game acts
     * on the block.
     */
    public boolean destroyBlock(net.minecraft.core.BlockPos pos) { return false; }

    public net.minecraft.world.InteractionResult useItemOn(ServerPlayer player, net.minecraft.world.level.Level level, net.minecraft.world.item.ItemStack stack, net.minecraft.world.InteractionHand hand, net.minecraft.world.phys.BlockHitResult hit) {
        return net.minecraft.world.InteractionResult.PASS;
    }
}

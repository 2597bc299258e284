/*
 * Runs one vein operation. At creation it snapshots the selected positions, their states, the held
 * slot, the tool stack object and a copy of it, and the game mode. Each tick re-checks those
 * snapshots, the heartbeat and reach. It then spends one tick of mining time charging blocks in
 * selection order and draws a shared crack stage on all of them. Once every block is charged it
 * switches to breaking, destroying at most 16 blocks per tick through MiningManager.destroy. tick
 * returns false to end the operation, and the owner then calls stop to clear the cracks.
 */
package fr.ixrerix.sanctuary.mining;

import fr.ixrerix.sanctuary.progression.ProgressEffects;
import fr.ixrerix.sanctuary.progression.ProgressRecord;

import java.util.List;

import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;

final class MiningSession {
    private final ServerPlayer player;
    private final ServerLevel level;
    private final BlockPos origin;
    private final List<BlockPos> blocks;
    private final List<BlockState> states;
    private final int rank, slot;
    private final GameType mode;
    private final ItemStack tool;
    private ItemStack expected;
    /**
     * crack starts at -2, a stage never requested, so the first update, even a clear, always
     * reaches the clients.
     */
    private int lastHeartbeat, chargeIndex, nextBreak, crack = -2;
    private double progress;
    private boolean breaking, sounded;

    private MiningSession(ServerPlayer player, BlockPos origin, int rank, List<BlockPos> blocks) {
        this.player = player;
        this.level = player.level();
        this.origin = origin.immutable();
        this.rank = rank;
        this.blocks = blocks;
        // States are captured once; any block whose current state differs from its snapshot ends
        // the operation.
        this.states = blocks.stream().map(level::getBlockState).toList();
        this.slot = player.getInventory().getSelectedSlot();
        this.tool = player.getMainHandItem();
        // The copy is re-taken after each break, so durability lost to the operation's own breaks
        // does not count as a tool swap.
        this.expected = tool.copy();
        this.mode = player.gameMode.getGameModeForPlayer();
        refresh();
    }

    static MiningSession create(ServerPlayer player, BlockPos origin, int rank) {
        // Refuses while any container other than the player's own inventory is open.
        if (player.containerMenu != player.inventoryMenu) return null;
        List<BlockPos> blocks = VeinSelection.collect(player, origin, rank);
        return blocks.isEmpty() ? null : new MiningSession(player, origin, rank, blocks);
    }

    int size() { return blocks.size(); }
    void refresh() { lastHeartbeat = level.getServer().getTickCount(); }

    boolean tick() {
        ProgressRecord earned = ProgressEffects.get(player);
        if (!player.isAlive() || player.isSpectator() || player.level() != level || earned == null
                || earned.mining() < rank || player.gameMode.getGameModeForPlayer() != mode
                || player.containerMenu != player.inventoryMenu
                || level.getServer().getTickCount() - lastHeartbeat > 12 || !sameTool()
                || !MiningReach.within(player, origin, 0)) return false;
        // Once breaking has begun, only per-block checks apply, in breakBatch.
        if (breaking) return breakBatch();
        if (!VeinSelection.eligible(level, origin)
                || !tool.canDestroyBlock(level.getBlockState(origin), level, origin, player)) return false;
        // Every block is re-validated on each charging tick, not only the one being charged.
        for (int i = 0; i < blocks.size(); i++) {
            if (!VeinSelection.permitted(player, blocks.get(i)) || level.getBlockState(blocks.get(i)) != states.get(i))
                return false;
        }
        // time is the one tick of work to spend; charged caps completions at 16 blocks per tick.
        double time = 1;
        int charged = 0;
        while (time > 0 && chargeIndex < blocks.size() && charged < 16) {
            double delta = player.isCreative() ? 16 : states.get(chargeIndex)
                    .getDestroyProgress(player, level, blocks.get(chargeIndex));
            // The negated test also rejects NaN as well as zero or negative progress.
            if (!(delta > 0)) return false;
            delta = Math.min(16, delta);
            // needed is the fraction of a tick that finishes this block. Progress 0.5 at delta
            // 0.25 needs 2 ticks, so progress becomes 0.75 and the tick ends. Delta 4 from 0 needs
            // 0.25, leaving 0.75 for the next block.
            double needed = (1 - progress) / delta;
            if (needed > time) {
                progress += time * delta;
                time = 0;
            } else {
                time -= needed;
                progress = 0;
                ++chargeIndex;
                ++charged;
            }
        }
        // Stage is the overall charged fraction scaled to 0 to 9, e.g. 3 of 8 blocks done plus 0.5
        // progress gives 10 × 3.5 / 8 = 4.375, so stage 4.
        updateCracks(Math.min(9, (int) (10 * (chargeIndex + progress) / blocks.size())));
        if (chargeIndex >= blocks.size()) {
            breaking = true;
            // The cracks are cleared before the first block is destroyed.
            updateCracks(-1);
            return breakBatch();
        }
        return true;
    }

    private boolean sameTool() {
        // Requires the same slot, the very same stack object in hand, and contents equal to the
        // last snapshot.
        return player.getInventory().getSelectedSlot() == slot && player.getMainHandItem() == tool
                && ItemStack.matches(tool, expected);
    }

    private boolean breakBatch() {
        // nextBreak advances before the checks, and any failure ends the whole operation rather
        // than skipping the block.
        for (int processed = 0; nextBreak < blocks.size() && processed++ < 16; ) {
            if (!sameTool() || !player.isAlive()) return false;
            int index = nextBreak++;
            BlockPos pos = blocks.get(index);
            BlockState state = states.get(index);
            if (!VeinSelection.permitted(player, pos) || level.getBlockState(pos) != state
                    || !VeinSelection.eligible(level, pos)) return false;
            // Invoke the real callback before every member so any claim/protection veto applies to
            // the exact block.
            if (AttackBlockCallback.EVENT.invoker().interact(player, level,
                    InteractionHand.MAIN_HAND, pos, Direction.UP) != InteractionResult.PASS) return false;
            // Re-checked because callback listeners may have changed the tool, the block or the
            // permissions.
            if (!sameTool() || level.getBlockState(pos) != state || !VeinSelection.permitted(player, pos)) return false;
            if (!MiningManager.destroy(player, pos)) return false;
            // A destroy that reports success but leaves the state unchanged also ends the
            // operation.
            if (level.getBlockState(pos) == state) return false;
            // the vanilla break effect is replaced for this block, so draw the particles here and
            // play a single sound for the whole vein.
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, state),
                    pos.getX() + .5, pos.getY() + .5, pos.getZ() + .5, 8, .3, .3, .3, .03);
            // sounded limits the operation to one break sound, taken from the first broken block.
            if (!sounded) {
                SoundType sound = state.getSoundType();
                level.playSound(null, pos, sound.getBreakSound(), SoundSource.BLOCKS, .3f, sound.getPitch());
                sounded = true;
            }
            if (!expected.isEmpty() && tool.isEmpty()) return false; // durability broke; stop safely.
            // The snapshot is refreshed so the next sameTool check accepts this break's durability
            // loss.
            expected = tool.copy();
        }
        // Returns false once every block has been broken, which makes the owner stop the session.
        return nextBreak < blocks.size();
    }

    void stop() { updateCracks(-1); }

    private void updateCracks(int stage) {
        if (crack == stage) return;
        crack = stage;
        // Each block gets its own breaker id, 5,000,000 + player id × 257 + index, e.g. player 3,
        // block 10 gives 5,000,781. With at most 256 blocks, one player's ids do not run into the
        // next player's range.
        for (int i = 0; i < blocks.size(); i++) level.destroyBlockProgress(
                5_000_000 + player.getId() * 257 + i, blocks.get(i), stage);
    }
}

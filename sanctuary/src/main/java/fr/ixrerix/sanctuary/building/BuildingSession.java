/*
 * Holds the server-side state of one multi-block placement run for a player. create() returns null
 * unless a valid plan with targets exists; the constructor snapshots the selected slot, game mode
 * and held stack. Each tick() re-checks that the player, mode, menu, stack and reach are
 * unchanged, then places the next targets and reports whether to continue. refresh() must be
 * called at least every 12 server ticks, or the next tick() ends the session.
 */
package fr.ixrerix.sanctuary.building;

import fr.ixrerix.sanctuary.progression.ProgressEffects;
import fr.ixrerix.sanctuary.progression.ProgressRecord;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.phys.BlockHitResult;

final class BuildingSession {
    private final ServerPlayer player;
    private final ServerLevel level;
    private final BuildSelection.Plan plan;
    private final int rank;
    private final int slot;
    private final GameType mode;
    private final ItemStack stack;
    /**
     * Copy of the held stack as it was after the session's last own placement; any other
     * difference means something else changed the stack.
     */
    private ItemStack expected;
    private int heartbeat;
    /**
     * Index of the next target in the plan.
     */
    private int index;
    private int ticks;

    private BuildingSession(ServerPlayer player, BuildSelection.Plan plan, int rank) {
        this.player = player;
        this.plan = plan;
        this.rank = rank;
        level = player.level();
        slot = player.getInventory().getSelectedSlot();
        mode = player.gameMode.getGameModeForPlayer();
        stack = player.getMainHandItem();
        // A copy rather than the same object, so later changes to the live stack show up as a
        // mismatch.
        expected = stack.copy();
        refresh();
    }

    static BuildingSession create(ServerPlayer player, BlockPos origin, int rank) {
        // Only starts while the player's own inventory menu is open, with no other container.
        if (player.containerMenu != player.inventoryMenu) return null;
        BlockHitResult hit = BuildSelection.aimed(player, origin);
        if (hit == null) return null;
        BuildSelection.Plan plan = BuildSelection.plan(player, hit, rank);
        return plan == null || plan.targets().isEmpty() ? null : new BuildingSession(player, plan, rank);
    }

    int size() { return plan.targets().size(); }
    void refresh() { heartbeat = level.getServer().getTickCount(); }

    /**
     * Requires the very same ItemStack object in the same slot (identity, not equality) and
     * matching content with the snapshot.
     */
    private boolean sameStack() {
        return !stack.isEmpty() && player.getInventory().getSelectedSlot() == slot
                && player.getMainHandItem() == stack && ItemStack.matches(stack, expected);
    }

    boolean tick() {
        ProgressRecord earned = ProgressEffects.get(player);
        // Returning false ends the session; this happens on death, spectator mode, a level or game
        // mode change, an opened container, a progression building level below the rank, a
        // heartbeat older than 12 ticks, a changed stack, lost permission or being out of reach.
        if (!player.isAlive() || player.isSpectator() || player.level() != level || earned == null
                || earned.building() < rank || player.gameMode.getGameModeForPlayer() != mode
                || player.containerMenu != player.inventoryMenu
                || level.getServer().getTickCount() - heartbeat > 12 || !sameStack()
                || !BuildSelection.permitted(player, plan.hit().getBlockPos())
                || !BuildReach.within(player, plan.hit().getBlockPos(), 0d)) return false;
        // Outside creative, placement only happens every other tick
        if (!player.isCreative() && ++ticks % 2 != 0) return true;

        // Creative places up to 16 targets per tick; otherwise one every second tick. For example,
        // 40 targets in creative take three ticks (16, 16, 8).
        int budget = player.isCreative() ? 16 : 1;
        for (int processed = 0; index < plan.targets().size() && processed < budget; processed++) {
            BuildSelection.Target target = plan.targets().get(index++);
            // Checked before each placement because the previous placement may have used up or
            // changed the stack.
            if (!sameStack()) return false;
            // Targets without a usable context are skipped, yet they still advance the index and
            // use part of the budget.
            if (BuildSelection.context(player, target) != null) {
                InteractionResult result = BuildingManager.place(player, target, stack, expected);
                // A placement that does not consume the action ends the whole session.
                if (!result.consumesAction()) return false;
                // Sends the placed block's sound only when the state changed, and only to this
                // player, at half volume and 0.8 times its pitch.
                if (level.getBlockState(target.pos()) != target.before()) {
                    SoundType sound = level.getBlockState(target.pos()).getSoundType();
                    player.connection.send(new ClientboundSoundPacket(Holder.direct(sound.getPlaceSound()), SoundSource.BLOCKS,
                            target.pos().getX() + .5d, target.pos().getY() + .5d,
                            target.pos().getZ() + .5d, .5f, sound.getPitch() * .8f, level.getRandom().nextLong()));
                }
                // Re-snapshots after placement, since placing may have shrunk the stack; without
                // this, the next sameStack() would fail.
                expected = stack.copy();
                player.inventoryMenu.broadcastChanges();
            }
        }
        // Continues only while targets remain and the stack is not empty.
        return index < plan.targets().size() && !stack.isEmpty();
    }
}

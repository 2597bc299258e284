/*
 * Works out which player inventory slots a companion may touch, and stages edits over them so that
 * nothing is written unless the live inventory still matches what was read. The slot list comes
 * from the player's unlocked progression rows, mapped through the hotbar layout. Plan and the
 * transfer methods follow the same pattern: copy the slots into a before list and an after list,
 * change only the after copies, then compare the live slots with before and write after back only
 * if they match. A Plan is built, changed through take and give calls, and then committed. A
 * transfer is computed at once and returned as a Runnable that repeats the check before writing
 * both sides.
 */
package fr.ixrerix.sanctuary.companion;

import fr.ixrerix.sanctuary.inventory.HotbarRows;
import fr.ixrerix.sanctuary.inventory.SanctuaryOverflowAccess;
import fr.ixrerix.sanctuary.progression.ProgressEffects;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Unlock-bound inventory access for companions, plus an all-or-nothing inventory plan. */
public final class CompanionInventory {
    private CompanionInventory() {
    }

    /** Physical slots of the player's unlocked inventory rows; hotbar slots are left out unless requested. */
    public static List<Integer> slots(ServerPlayer player, boolean includeHotbar) {
        // With no progress data, or with overflow access not readable, the result is empty. A Plan
        // then sees zero slots, and a transfer moves nothing and returns null.
        var progress = ProgressEffects.get(player);
        if (progress == null || !SanctuaryOverflowAccess.of(player).readable()) {
            return List.of();
        }

        var slots = new ArrayList<Integer>();
        // Each unlocked row gives nine logical indices, row * 9 + column, which HotbarRows turns
        // into a physical slot; for example, row 1 and column 2 is logical 11. Physical slots
        // below 9 count as hotbar and are dropped when includeHotbar is false.
        for (int row = 0; row < progress.inventoryRows(); row++) {
            for (int column = 0; column < 9; column++) {
                int slot = HotbarRows.physicalAddress(player, row * 9 + column);
                if (includeHotbar || slot >= 9) {
                    slots.add(slot);
                }
            }
        }
        // The order of this list matters, because Plan.valid compares a fresh result with equals,
        // which checks both order and content.
        return List.copyOf(slots);
    }

    /**
     * Index i of slots, before and after always refers to the same physical slot. take and give
     * change only after, and the inventory is untouched until commit.
     */
    public static final class Plan {
        private final ServerPlayer player;
        private final List<Integer> slots;
        private final List<ItemStack> before;
        private final List<ItemStack> after;

        public Plan(final ServerPlayer player) {
            this.player = player;
            this.slots = CompanionInventory.slots(player, true);
            // before keeps copies so later live changes can be detected, and after is a second set
            // of copies, so staged shrink and grow never reach before or the inventory.
            this.before = slots.stream().map(slot -> player.getInventory().getItem(slot).copy()).toList();
            this.after = new ArrayList<>(before.stream().map(ItemStack::copy).toList());
        }

        public int count(final Predicate<ItemStack> predicate) {
            // Counts from after, so the result already reflects earlier staged takes and gives in
            // this plan.
            return after.stream().filter(predicate).mapToInt(ItemStack::getCount).sum();
        }

        public boolean take(final Item item, int amount) {
            return take(stack -> stack.is(item), amount);
        }

        public boolean take(final Predicate<ItemStack> predicate, int amount) {
            // A negative amount or too few matching items fails with nothing changed. Otherwise
            // items come from the first matching slots in order: with matching stacks of 5 and 64
            // and an amount of 20, the first drops to 0 and the second to 49.
            if (amount < 0 || count(predicate) < amount) {
                return false;
            }
            for (final var stack : after) {
                if (!predicate.test(stack)) {
                    continue;
                }
                int removed = Math.min(amount, stack.getCount());
                // A stack shrunk to zero stays in after as an empty entry, so a later give can
                // fill that slot.
                stack.shrink(removed);
                amount -= removed;
                if (amount == 0) {
                    break;
                }
            }
            return true;
        }

        public boolean give(final ItemStack incoming) {
            // Works on a copy of after, so a partial fit leaves the plan unchanged. The first pass
            // tops up stacks with the same item and components up to their max stack size, and the
            // second pass fills empty slots with at most one full stack each. For example, 70
            // items with a max of 64, one slot at 60 and two empty slots give 4, then 64, then 2.
            var next = new ArrayList<>(after.stream().map(ItemStack::copy).toList());
            var remaining = incoming.copy();
            for (int index = 0; index < next.size() && !remaining.isEmpty(); index++) {
                var stack = next.get(index);
                if (!stack.isEmpty() && ItemStack.isSameItemSameComponents(stack, remaining)) {
                    // Math.max(0, ...) keeps moved from going negative if a stack already holds
                    // more than its max.
                    int moved = Math.min(remaining.getCount(), Math.max(0, stack.getMaxStackSize() - stack.getCount()));
                    stack.grow(moved);
                    remaining.shrink(moved);
                }
            }
            for (int index = 0; index < next.size() && !remaining.isEmpty(); index++) {
                if (next.get(index).isEmpty()) {
                    int moved = Math.min(remaining.getCount(), remaining.getMaxStackSize());
                    next.set(index, remaining.copyWithCount(moved));
                    remaining.shrink(moved);
                }
            }
            // Any leftover means the whole stack does not fit, so the plan keeps its old after
            // list.
            if (!remaining.isEmpty()) {
                return false;
            }
            after.clear();
            after.addAll(next);
            return true;
        }

        public boolean valid() {
            // The plan is stale if the unlocked slots changed or if any live slot differs from its
            // before copy in item, components or count.
            if (!slots.equals(CompanionInventory.slots(player, true))) {
                return false;
            }
            for (int index = 0; index < slots.size(); index++) {
                if (!ItemStack.matches(before.get(index), player.getInventory().getItem(slots.get(index)))) {
                    return false;
                }
            }
            return true;
        }

        public void commit() {
            // A stale plan throws IllegalStateException before any slot is written. Otherwise the
            // after stacks are written, the inventory is marked changed and the open menu
            // broadcasts the update.
            if (!valid()) {
                throw new IllegalStateException("Inventory changed during companion transaction");
            }
            for (int index = 0; index < slots.size(); index++) {
                player.getInventory().setItem(slots.get(index), after.get(index));
            }
            player.getInventory().setChanged();
            player.containerMenu.broadcastChanges();
        }
    }

    /** Prepares a bounded transfer from the player inventory to a container; the returned action applies it only if neither side changed. */
    public static Runnable transfer(final ServerPlayer player, final Container destination, final int maximumStacks,
            final boolean requireDestinationItem) {
        // An empty selected stack turns off item filtering, so any source stack may move.
        return transferSelected(player, destination, maximumStacks, requireDestinationItem, ItemStack.EMPTY);
    }

    /** Selected mode moves only source stacks with the selected item and components. */
    public static Runnable transferSelected(final ServerPlayer player, final Container destination, final int maximumStacks,
            final boolean requireDestinationItem, final ItemStack selected) {
        // null here, and below when nothing moves, tells the caller there is no action to run.
        // Containers with more than 108 slots are refused.
        if (destination == null || !destination.stillValid(player) || destination.getContainerSize() > 108) {
            return null;
        }

        var source = player.getInventory();
        // Only non-hotbar unlocked slots are used as the source.
        var sourceSlots = slots(player, false);
        var sourceBefore = sourceSlots.stream().map(slot -> source.getItem(slot).copy()).toList();
        var sourceAfter = new ArrayList<>(sourceBefore.stream().map(ItemStack::copy).toList());
        var destinationBefore = new ArrayList<ItemStack>();
        for (int index = 0; index < destination.getContainerSize(); index++) {
            destinationBefore.add(destination.getItem(index).copy());
        }
        var destinationAfter = new ArrayList<>(destinationBefore.stream().map(ItemStack::copy).toList());

        int used = 0;
        // maximumStacks limits how many source slots give up at least one item, not how many
        // destination slots are used; the loop stops once that many have moved.
        for (int index = 0; index < sourceAfter.size() && used < maximumStacks; index++) {
            var stack = sourceAfter.get(index);
            // A source stack is skipped if it is empty, if it differs from a non-empty selected
            // stack, or if requireDestinationItem is set and the destination snapshot holds no
            // stack of the same item and components.
            if (stack.isEmpty()
                    || !selected.isEmpty() && !ItemStack.isSameItemSameComponents(stack, selected)
                    || requireDestinationItem && destinationBefore.stream().noneMatch(item -> !item.isEmpty()
                    && ItemStack.isSameItemSameComponents(item, stack))) {
                continue;
            }
            int beforeCount = stack.getCount();
            // First pass tops up matching stacks, second pass fills empty slots.
            for (int pass = 0; pass < 2; pass++) {
                for (int target = 0; target < destinationAfter.size() && !stack.isEmpty(); target++) {
                    var at = destinationAfter.get(target);
                    // (pass == 0) == at.isEmpty() skips empty targets in pass 0 and occupied ones
                    // in pass 1, so existing stacks fill before empty slots. The container's
                    // canPlaceItem is asked for every target.
                    if (!destination.canPlaceItem(target, stack) || ((pass == 0) == at.isEmpty()) || !at.isEmpty()
                            && !ItemStack.isSameItemSameComponents(at, stack)) {
                        continue;
                    }
                    // The limit is the smaller of the item's max and the container's max. For a 64
                    // limit, a target holding 50 takes at most 14 more.
                    int limit = Math.min(stack.getMaxStackSize(), destination.getMaxStackSize(stack));
                    int moved = Math.min(stack.getCount(), Math.max(0, limit - at.getCount()));
                    if (moved > 0) {
                        if (at.isEmpty()) {
                            // copyWithCount makes a new stack, so destinationAfter never shares an
                            // object with sourceAfter.
                            destinationAfter.set(target, stack.copyWithCount(moved));
                        } else {
                            at.grow(moved);
                        }
                        stack.shrink(moved);
                    }
                }
            }
            if (stack.getCount() != beforeCount) {
                used++;
            }
        }
        if (used == 0) {
            return null;
        }

        // Every validity and snapshot check runs before any write, so a throw leaves both the
        // inventory and the container as they were.
        return () -> {
            if (!destination.stillValid(player)) {
                throw new IllegalStateException("Container became invalid");
            }
            for (int index = 0; index < sourceSlots.size(); index++) {
                if (!ItemStack.matches(source.getItem(sourceSlots.get(index)), sourceBefore.get(index))) {
                    throw new IllegalStateException("Source changed");
                }
            }
            for (int index = 0; index < destinationAfter.size(); index++) {
                if (!ItemStack.matches(destination.getItem(index), destinationBefore.get(index))) {
                    throw new IllegalStateException("Destination changed");
                }
            }
            for (int index = 0; index < sourceSlots.size(); index++) {
                source.setItem(sourceSlots.get(index), sourceAfter.get(index));
            }
            for (int index = 0; index < destinationAfter.size(); index++) {
                destination.setItem(index, destinationAfter.get(index));
            }
            source.setChanged();
            destination.setChanged();
            player.containerMenu.broadcastChanges();
        };
    }
}

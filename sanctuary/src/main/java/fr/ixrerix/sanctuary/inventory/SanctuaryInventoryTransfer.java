package fr.ixrerix.sanctuary.inventory;

import java.util.List;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/** Transfer helpers and menu range checks for the extended player storage. */
public final class SanctuaryInventoryTransfer {
    private SanctuaryInventoryTransfer() {}

    /**
     * Moves as much of source as fits and shrinks it in place; returns whether anything moved.
     */
    public static boolean move(
        ItemStack source, List<Slot> targets
    ) {
        int before = source.getCount();
        // Targets are used in the caller's order. First fill existing
        // compatible stacks, then the empty compatible slots.
        for (Slot slot : targets) {
            ItemStack target = slot.getItem();
            if (source.isEmpty()) break;
            // A slot holding the source itself is skipped, so the stack is never merged into
            // itself.
            if (source == target || target.isEmpty()
                || !slot.mayPlace(source)
                || !ItemStack.isSameItemSameComponents(source, target))
                continue;
            // The max with 0 keeps the amount from going negative for stacks already over the slot
            // limit.
            int moved = Math.min(source.getCount(), Math.max(0,
                slot.getMaxStackSize(target) - target.getCount()));
            if (moved > 0) {
                target.grow(moved); source.shrink(moved); slot.setChanged();
            }
        }
        for (Slot slot : targets) {
            if (source.isEmpty()) break;
            if (!slot.getItem().isEmpty() || !slot.mayPlace(source)) continue;
            int moved = Math.min(source.getCount(), slot.getMaxStackSize(source));
            if (moved > 0) {
                slot.setByPlayer(source.split(moved)); slot.setChanged();
            }
        }
        return source.getCount() != before;
    }

    /** End of the 27 storage slots that follow the player inventory start. */
    public static int vanillaStorageEnd(int playerInventoryStart) {
        // Example: a start of 9 gives an end of 36.
        return playerInventoryStart + 27;
    }

    public static int hotbarStart(int playerInventoryEnd) {
        return playerInventoryEnd - 9;
    }

    public static boolean isFullPlayerRange(
        int startIndex, int endIndex,
        int playerInventoryStart, int playerInventoryEnd
    ) {
        return startIndex == playerInventoryStart
            && endIndex == playerInventoryEnd;
    }

    public static boolean isVanillaStorageRange(
        int startIndex, int endIndex, int playerInventoryStart
    ) {
        return startIndex == playerInventoryStart
            && endIndex == vanillaStorageEnd(playerInventoryStart);
    }

    public static boolean isHotbarRange(
        int startIndex, int endIndex, int playerInventoryEnd
    ) {
        return startIndex == hotbarStart(playerInventoryEnd)
            && endIndex == playerInventoryEnd;
    }

    public static boolean shouldAppendOverflow(
        int startIndex, int endIndex,
        int playerInventoryStart, int playerInventoryEnd
    ) {
        return isFullPlayerRange(startIndex, endIndex,
            playerInventoryStart, playerInventoryEnd)
            || isVanillaStorageRange(startIndex, endIndex,
                playerInventoryStart);
    }

    /**
     * Also accepts a range that starts at the player inventory and already
     * reaches past the end of the overflow slots.
     */
    public static boolean shouldAppendOverflow(
        int startIndex, int endIndex,
        int playerInventoryStart, int playerInventoryEnd,
        int overflowEnd
    ) {
        if (shouldAppendOverflow(startIndex, endIndex,
            playerInventoryStart, playerInventoryEnd)) return true;
        // Example: start 9, player end 45 and overflow end 63; an end index of 63 or more matches.
        return startIndex == playerInventoryStart
            && overflowEnd > playerInventoryEnd
            && endIndex >= overflowEnd;
    }

    /** Player and Sanctuary storage are treated as one bank even though
     * they are distinct containers. */
    public static boolean isPlayerStorage(Container container) {
        return container instanceof Inventory
            || container instanceof SanctuaryOverflowContainer;
    }

    /** Groups an overflow container with the given player inventory, when
     * one is given. */
    public static Container groupingContainer(
        Container container, Inventory inventory
    ) {
        if (container instanceof SanctuaryOverflowContainer
            && inventory != null)
            return inventory;
        return container;
    }

    public static boolean sameInventoryGroup(
        Container first, Container second
    ) {
        // Null never matches, not even another null.
        if (first == null || second == null) return false;
        if (first == second) return true;
        return isPlayerStorage(first) && isPlayerStorage(second);
    }

    public static boolean sameInventoryGroup(Slot first, Slot second) {
        return first != null && second != null
            && sameInventoryGroup(first.container, second.container);
    }
}

/*
 * Presents the furnaces or barrels of one machine as a single flat WorldlyContainer. Global slot i
 * maps to member i / stride and local slot i % stride. Each access looks the member up again, so a
 * slot whose block is unloaded or is not the expected block entity reads as empty and ignores
 * writes. Validity follows Multiblocks.ready, and sided access defers to members that are
 * themselves WorldlyContainers.
 */
package fr.ixrerix.sanctuary.multiblock;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.FurnaceBlockEntity;

/** Vue serveur réunissant les slots des fours ou des tonneaux d’une machine multibloc. */
public final class MultiblockContainer implements WorldlyContainer {
    private final List<BlockPos> positions;
    private final int stride;
    public final ServerLevel level;
    public final MultiblockData.Machine machine;

    public MultiblockContainer(ServerLevel level, MultiblockData.Machine machine) {
        this.level = level;
        this.machine = machine;
        positions = machine.members();
        // Slots per member: 3 for a furnace, 27 for a barrel.
        stride = machine.furnace() ? 3 : 27;
    }

    /**
     * Returns null when the slot is out of range, its member's chunk is unloaded, or the member is
     * not a furnace (or barrel) block entity. Example for barrels: slot 60 is member 60 / 27 = 2,
     * local slot 60 % 27 = 6.
     */
    public BaseContainerBlockEntity cell(int slot) {
        if (slot < 0 || slot >= getContainerSize()) return null;
        BlockPos pos = positions.get(slot / stride);
        if (!level.hasChunkAt(pos)) return null;
        BlockEntity be = level.getBlockEntity(pos);
        return (machine.furnace() ? be instanceof FurnaceBlockEntity : be instanceof BarrelBlockEntity) ? (BaseContainerBlockEntity) be : null;
    }

    public int local(int slot) {
        return slot % stride;
    }

    @Override
    public int getContainerSize() {
        // Counts 27 members times stride: 81 slots for furnaces, 729 for barrels.
        return 27 * stride;
    }

    @Override
    public boolean isEmpty() {
        // Unloaded or wrong members count as empty, since getItem returns EMPTY for them.
        for (int i = 0; i < getContainerSize(); i++) if (!getItem(i).isEmpty()) return false;
        return true;
    }

    @Override
    public ItemStack getItem(int i) {
        BaseContainerBlockEntity c = cell(i);
        return c == null ? ItemStack.EMPTY : c.getItem(local(i));
    }

    @Override
    public ItemStack removeItem(int i, int n) {
        BaseContainerBlockEntity c = cell(i);
        return c == null ? ItemStack.EMPTY : c.removeItem(local(i), n);
    }

    @Override
    public ItemStack removeItemNoUpdate(int i) {
        BaseContainerBlockEntity c = cell(i);
        return c == null ? ItemStack.EMPTY : c.removeItemNoUpdate(local(i));
    }

    @Override
    public void setItem(int i, ItemStack s) {
        BaseContainerBlockEntity c = cell(i);
        if (c != null) {
            c.setItem(local(i), s);
            // Only the member that holds the slot is marked changed.
            c.setChanged();
        }
    }

    @Override
    public void setChanged() {
        // Steps by stride so each member's first slot is hit once and each member is marked once.
        for (int i = 0; i < getContainerSize(); i += stride) {
            BaseContainerBlockEntity c = cell(i);
            if (c != null) c.setChanged();
        }
    }

    @Override
    public boolean stillValid(Player player) {
        return Multiblocks.ready(level, machine);
    }

    @Override
    public boolean canPlaceItem(int i, ItemStack s) {
        BaseContainerBlockEntity c = cell(i);
        return c != null && c.canPlaceItem(local(i), s);
    }

    @Override
    public void clearContent() {
        // Writes EMPTY to every slot; slots without a member are skipped by setItem.
        for (int i = 0; i < getContainerSize(); i++) setItem(i, ItemStack.EMPTY);
    }

    @Override
    public int[] getSlotsForFace(Direction side) {
        // A worldly member contributes only the global slots whose local index appears in its own
        // face list. Any other present member exposes all its slots, and a missing member exposes
        // none.
        ArrayList<Integer> result = new ArrayList<>();
        for (int i = 0; i < getContainerSize(); i++) {
            BaseContainerBlockEntity c = cell(i);
            if (c instanceof WorldlyContainer w) {
                for (int s : w.getSlotsForFace(side)) if (local(i) == s) result.add(i);
            } else if (c != null) result.add(i);
        }
        return result.stream().mapToInt(Integer::intValue).toArray();
    }

    @Override
    public boolean canPlaceItemThroughFace(int i, ItemStack s, Direction side) {
        BaseContainerBlockEntity c = cell(i);
        // Without a worldly member this falls back to canPlaceItem, which is false for a missing
        // member.
        return c instanceof WorldlyContainer w ? w.canPlaceItemThroughFace(local(i), s, side) : canPlaceItem(i, s);
    }

    @Override
    public boolean canTakeItemThroughFace(int i, ItemStack s, Direction side) {
        BaseContainerBlockEntity c = cell(i);
        // A non-worldly member allows taking from any slot; a missing member allows none.
        return c instanceof WorldlyContainer w ? w.canTakeItemThroughFace(local(i), s, side) : c != null;
    }
}

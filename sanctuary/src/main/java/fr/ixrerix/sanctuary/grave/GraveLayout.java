/*
 * Records where each stack a player held sat when captured, then sorts the stacks actually dropped
 * back into those places. Addresses 0–53 are inventory rows by physical row, 54–57 armor, 58–60
 * accessories, 61 offhand, 62–65 the crafting grid and 66 the cursor stack, with overflow from 67
 * to 107. Each collect call first claims cells holding that very instance, then any cell with the
 * same item and components, and spills the rest to overflow or the excess list.
 */
package fr.ixrerix.sanctuary.grave;

import fr.ixrerix.sanctuary.inventory.AccessoryAccess;
import fr.ixrerix.sanctuary.inventory.AccessoryContainer;
import fr.ixrerix.sanctuary.inventory.HotbarRows;
import fr.ixrerix.sanctuary.inventory.SanctuaryInventoryCapacity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public final class GraveLayout {
    public static final int MAIN = 67;

    /**
     * Info requires rows from 1 to 6, visibleRows from rows up to 6, and hotbar below visibleRows;
     * anything else throws.
     */
    public record Info(int rows, int visibleRows, int hotbar) {
        public Info {
            if (rows < 1 || rows > 6 || visibleRows < rows
                    || visibleRows > 6 || hotbar < 0 || hotbar >= visibleRows)
                throw new IllegalArgumentException("Invalid death layout");
        }

        public void write(CompoundTag tag) {
            tag.putInt("layout", 1);
            tag.putInt("inventory_rows", rows);
            tag.putInt("visible_rows", visibleRows);
            tag.putInt("hotbar_row", hotbar);
        }
    }

    private record Cell(ItemStack reference, ItemStack snapshot, int address) {}

    private final List<Cell> cells = new ArrayList<>();
    private final List<ItemStack> ordered = new ArrayList<>(Collections.nCopies(GraveContainer.SIZE, ItemStack.EMPTY));
    private final List<ItemStack> excess = new ArrayList<>();
    /**
     * Holds the count still unclaimed at each captured address, set to the stack count at capture.
     */
    private final int[] remaining = new int[MAIN];
    public final Info info;

    private GraveLayout(ServerPlayer player) {
        // Visible rows are raised to reach the selected hotbar row so validation passes; hotbar 3
        // with 2 visible rows gives 4.
        info = new Info(SanctuaryInventoryCapacity.unlockedRows(player),
                Math.max(SanctuaryInventoryCapacity.visibleRows(player), HotbarRows.selected(player) + 1),
                HotbarRows.selected(player));
        for (int backing = 0; backing < 54; backing++) {
            // Backing index 20 is backing row 2, column 2, and its row is then translated to the
            // physical row.
            remember(player.getInventory().getItem(HotbarRows.address(backing)), HotbarRows.physicalRow(player, backing / 9) * 9 + backing % 9);
        }
        List<EquipmentSlot> armor = List.of(EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET);
        for (int index = 0; index < 4; index++) remember(player.getItemBySlot(armor.get(index)), 54 + index);
        AccessoryContainer accessory = AccessoryAccess.of(player);
        remember(accessory.getItem(AccessoryContainer.HEAD), 58);
        remember(accessory.getItem(AccessoryContainer.CAPE), 59);
        remember(accessory.getItem(AccessoryContainer.FAMILIAR), 60);
        remember(player.getOffhandItem(), 61);
        for (int index = 0; index < 4; index++) remember(player.inventoryMenu.getSlot(index + 1).getItem(), 62 + index);
        remember(player.containerMenu.getCarried(), 66);
    }

    private void remember(ItemStack stack, int address) {
        if (stack.isEmpty()) return;
        // The live stack serves the identity match, and the copy keeps the captured item and
        // components for the second pass.
        cells.add(new Cell(stack, stack.copy(), address));
        remaining[address] = stack.getCount();
    }

    public static GraveLayout capture(ServerPlayer player) {
        return new GraveLayout(player);
    }

    public static Info read(ItemStack head) {
        CompoundTag root = head.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        CompoundTag tag = root.getCompound("sanctuary:grave").orElse(null);
        // A missing tag or a layout marker other than 1 gives null, as do values Info rejects;
        // absent ints default to 0 or -1, which fail.
        if (tag == null || tag.getIntOr("layout", 0) != 1) return null;
        try {
            return new Info(tag.getIntOr("inventory_rows", 0), tag.getIntOr("visible_rows", 0),
                    tag.getIntOr("hotbar_row", -1));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    public void collect(ItemStack actual) {
        ItemStack rest = actual.copy();
        for (int pass = 0; pass < 2; pass++) for (Cell cell : cells) {
            if (rest.isEmpty()) return;
            // Example: with 64 dirt captured first at one address and 10 at another, a new 70-dirt
            // instance skips pass 0 and then fills 64 and 6.
            if (remaining[cell.address] == 0 || pass == 0 && cell.reference != actual || !ItemStack.isSameItemSameComponents(cell.snapshot, rest)) continue;
            int count = Math.min(remaining[cell.address], rest.getCount());
            remaining[cell.address] -= count;
            if (ordered.get(cell.address).isEmpty()) ordered.set(cell.address, rest.copyWithCount(count)); else ordered.get(cell.address).grow(count);
            rest.shrink(count);
        }
        if (rest.isEmpty()) return;
        for (int index = MAIN; index < GraveContainer.SIZE; index++) if (ordered.get(index).isEmpty()) {
            // The whole remainder takes the first empty overflow slot, and once all 41 are used it
            // goes to excess.
            ordered.set(index, rest);
            return;
        }
        excess.add(rest);
    }

    public List<ItemStack> items() {
        return ordered;
    }

    public List<ItemStack> excess() {
        return excess;
    }
}

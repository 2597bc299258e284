/*
 * Shows a grave's storage next to the player's own inventory, gear and crafting grid in one menu.
 * Slots 0–107 view the grave and refuse placement, and 108–143 are the standard inventory rows.
 * Slots 144–151 mirror gear slots and 152–156 mirror the crafting result and grid, each mirror
 * passing its rules to the slot it copies. Four data slots send the layout and the end of used
 * overflow storage to the client. Shift-clicks from the grave fill gear first and then the
 * inventory, and other shift-clicks go to the player's own inventory menu.
 */
package fr.ixrerix.sanctuary.grave;

import fr.ixrerix.sanctuary.inventory.AccessoryAccess;
import fr.ixrerix.sanctuary.inventory.AccessorySlot;
import fr.ixrerix.sanctuary.inventory.SanctuaryInventoryTransfer;
import fr.ixrerix.sanctuary.mixin.SlotCraftAccess;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import net.minecraft.resources.Identifier;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public final class GraveInventoryMenu extends AbstractContainerMenu {
    /**
     * These are the start indexes of the slot groups; GEAR and CRAFT hold only while 36 standard
     * inventory slots follow the 108 storage slots.
     */
    public static final int STORAGE = 108;
    public static final int GEAR = 144;
    public static final int CRAFT = 152;
    private final Container source;
    private final BooleanSupplier valid;
    /**
     * Clicks and shift-clicks on this exact stack instance are ignored; an empty anchor turns that
     * guard off.
     */
    private final ItemStack anchor;
    private int rows = 1;
    private int visibleRows = 1;
    /**
     * extra is written only through the fourth data slot's set, while get computes the value on
     * demand.
     */
    private int hotbar;
    private int extra;

    public GraveInventoryMenu(int id, Inventory inv) {
        // Builds the menu with empty storage, no anchor, no validity limit and the smallest legal
        // layout, which the first three data slots then overwrite.
        this(id, inv, new SimpleContainer(STORAGE), ItemStack.EMPTY, () -> true, new GraveLayout.Info(1, 1, 0));
    }

    public GraveInventoryMenu(int id, Inventory inv, Container source, ItemStack anchor, BooleanSupplier valid, GraveLayout.Info info) {
        super(GraveService.INVENTORY_MENU, id);
        this.source = source;
        this.anchor = anchor;
        this.valid = valid;
        rows = info.rows();
        visibleRows = info.visibleRows();
        hotbar = info.hotbar();
        for (int index = 0; index < STORAGE; index++) addSlot(new Slot(source, index, -10000, -10000) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return false;
            }
        });
        addStandardInventorySlots(inv, 190, 102);
        // These are menu indexes in the player's inventory menu; positions 4–6 are rebuilt as
        // accessory slots at accessory indexes 2, 1 and 0 instead of reusing those native slots.
        int[] natives = {5, 6, 7, 8, 2, 1, 0, 45};
        for (int index = 0; index < natives.length; index++) {
            int nativeSlot = natives[index];
            Slot original = index >= 4 && index <= 6 ? new AccessorySlot(AccessoryAccess.of(inv.player), nativeSlot) : inv.player.inventoryMenu.getSlot(nativeSlot);
            addSlot(mirror(original));
        }
        // Mirrors inventory menu slots 0–4, the crafting result and 2×2 grid, as menu indexes
        // 152–156.
        for (int index = 0; index < 5; index++) addSlot(mirror(inv.player.inventoryMenu.getSlot(index)));
        // Data slot order is fixed as rows, visible rows, hotbar row and overflow end, so both
        // sides must add them in this order.
        for (int field = 0; field < 4; field++) {
            int kind = field;
            addDataSlot(new DataSlot() {
                @Override
                public int get() {
                    return switch (kind) {
                        case 0 -> rows;
                        case 1 -> visibleRows;
                        case 2 -> hotbar;
                        default -> {
                            // position of the last occupied overflow slot, counted from 1
                            int end = 0;
                            // For example, with items only at storage 67 and 70, end becomes 4,
                            // and an empty overflow area gives 0.
                            for (int index = GraveLayout.MAIN; index < STORAGE; index++) {
                                if (!source.getItem(index).isEmpty()) end = index - GraveLayout.MAIN + 1;
                            }
                            yield end;
                        }
                    };
                }

                @Override
                public void set(int value) {
                    switch (kind) {
                        // Received values are clamped to the ranges GraveLayout.Info accepts, and
                        // the overflow end is capped at 41 slots.
                        case 0 -> rows = Math.clamp(value, 1, 6);
                        case 1 -> visibleRows = Math.clamp(value, 1, 6);
                        case 2 -> hotbar = Math.clamp(value, 0, 5);
                        default -> extra = Math.clamp(value, 0, STORAGE - GraveLayout.MAIN);
                    }
                }
            });
        }
    }

    /**
     * Builds a slot on the same container and index, placed off screen, that passes placement,
     * pickup, stack limits, icon, activity and every take, set and craft callback to the original
     * so its rules still apply.
     */
    private static Slot mirror(Slot original) {
        return new Slot(original.container, original.getContainerSlot(), -10000, -10000) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return original.mayPlace(stack);
            }

            @Override
            public boolean mayPickup(Player player) {
                return original.mayPickup(player);
            }

            @Override
            public int getMaxStackSize() {
                return original.getMaxStackSize();
            }

            @Override
            public int getMaxStackSize(ItemStack stack) {
                return original.getMaxStackSize(stack);
            }

            @Override
            public Identifier getNoItemIcon() {
                return original.getNoItemIcon();
            }

            @Override
            public boolean isActive() {
                return original.isActive();
            }

            @Override
            public boolean isFake() {
                return original.isFake();
            }

            @Override
            public ItemStack remove(int count) {
                return original.remove(count);
            }

            @Override
            public ItemStack safeClone(Player player) {
                return original.safeClone(player);
            }

            @Override
            public void setByPlayer(ItemStack stack, ItemStack previous) {
                original.setByPlayer(stack, previous);
            }

            @Override
            public void onTake(Player player, ItemStack stack) {
                original.onTake(player, stack);
            }

            @Override
            public void onQuickCraft(ItemStack stack, ItemStack previous) {
                original.onQuickCraft(stack, previous);
            }

            // onSwapCraft is protected on the original, so it is reached through the mixin
            // accessor interface.
            @Override
            protected void onSwapCraft(int count) {
                ((SlotCraftAccess) original).sanctuary$onSwapCraft(count);
            }
        };
    }

    public int rows() {
        return rows;
    }

    public int visibleRows() {
        return visibleRows;
    }

    public int hotbar() {
        return hotbar;
    }

    public boolean hasExtra() {
        return extra > 0;
    }

    @Override
    public boolean stillValid(Player player) {
        return player.isAlive() && valid.getAsBoolean();
    }

    @Override
    public void clicked(int slot, int button, ContainerInput input, Player player) {
        if (!stillValid(player)) return;
        if (!anchor.isEmpty()) {
            // A click on the slot holding the anchor instance, or a number-key swap whose
            // inventory slot holds it, is dropped; identity is compared, not equality.
            if (slot >= 0 && slot < slots.size() && slots.get(slot).getItem() == anchor) return;
            if (input == ContainerInput.SWAP && button >= 0 && button < player.getInventory().getContainerSize() && player.getInventory().getItem(button) == anchor) return;
        }
        super.clicked(slot, button, input, player);
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        // This also runs the player inventory menu's close handling, because the mirrored crafting
        // slots act on that menu's containers.
        player.inventoryMenu.removed(player);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        if (index < 0 || index >= slots.size() || !stillValid(player) || slots.get(index).getItem() == anchor) return ItemStack.EMPTY;
        // A player-side slot is matched to the inventory menu slot with the same container and
        // container index and moved by that menu's rules; with no match nothing moves.
        if (index >= STORAGE) {
            Slot externalSourceSlot = slots.get(index);
            for (Slot nativeSlot : player.inventoryMenu.slots) if (nativeSlot.container == externalSourceSlot.container && nativeSlot.getContainerSlot() == externalSourceSlot.getContainerSlot()) return player.inventoryMenu.quickMoveStack(player, nativeSlot.index);
            return ItemStack.EMPTY;
        }
        Slot sourceSlot = slots.get(index);
        ItemStack source = sourceSlot.getItem();
        if (source.isEmpty()) return ItemStack.EMPTY;
        ItemStack result = source.copy();
        ArrayList<Slot> targets = new ArrayList<>();
        // Targets come in order: gear mirrors 144–147 and 149–150, skipping 148 and offhand 151,
        // then the 36 standard slots, since the second filter drops every index from 144 up.
        for (int candidate = 0; candidate < 7; candidate++) if (candidate != 4) targets.add(slots.get(GEAR + candidate));
        for (Slot candidate : slots.subList(STORAGE, slots.size())) if (candidate.index < GEAR || candidate.index >= GEAR + 13) targets.add(candidate);
        if (!SanctuaryInventoryTransfer.move(source, targets)) return ItemStack.EMPTY;
        // An emptied slot is set to EMPTY, and a partly moved one is marked changed so its smaller
        // count is saved and synced.
        if (source.isEmpty()) sourceSlot.set(ItemStack.EMPTY);
        else sourceSlot.setChanged();
        return result;
    }
}

/*
 * Shows a 108-slot grave as a six-row chest of 54 slots per page, with menu buttons choosing page
 * 0 or 1. A Page view shifts indexes by the page on the server, and a data slot sends the page
 * number to the client. Grave slots refuse placement, shift-clicks move only from the grave into
 * the player's slots, and every click is dropped once the grave or player is no longer valid.
 */
package fr.ixrerix.sanctuary.grave;

import fr.ixrerix.sanctuary.inventory.SanctuaryInventoryTransfer;

import java.util.function.BooleanSupplier;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public final class GraveMenu extends ChestMenu {
    private final Page page;
    private final ItemStack anchor;

    public GraveMenu(int id, Inventory inv) {
        // Builds the menu with empty storage and no validity limit as a client Page, which reads
        // indexes unshifted.
        this(id, inv, new Page(new SimpleContainer(GraveContainer.SIZE), () -> true, true), ItemStack.EMPTY);
    }

    public GraveMenu(int id, Inventory inv, GraveContainer source, ItemStack anchor) {
        this(id, inv, new Page(source, source::valid, false), anchor);
    }

    public GraveMenu(int id, Inventory inv, GraveContainer source, ItemStack anchor, BooleanSupplier valid) {
        // The extra condition must hold along with the container's own validity.
        this(id, inv, new Page(source, () -> source.valid() && valid.getAsBoolean(), false), anchor);
    }

    private GraveMenu(int id, Inventory inv, Page page, ItemStack anchor) {
        super(GraveService.MENU, id, inv, page, 6);
        this.page = page;
        this.anchor = anchor;
        for (int index = 0; index < 54; index++) {
            Slot original = slots.get(index);
            // Chest slots are rebuilt to refuse placement; slots.set skips addSlot, so index is
            // set by hand to keep menu indexes right.
            Slot slot = new Slot(page, index, original.x, original.y) {
                @Override
                public boolean mayPlace(ItemStack stack) {
                    return false;
                }
            };
            slot.index = index;
            slots.set(index, slot);
        }
        addDataSlot(new DataSlot() {
            @Override
            public int get() {
                return page.number;
            }

            @Override
            public void set(int value) {
                page.number = Math.clamp(value, 0, 1);
            }
        });
    }

    public int page() {
        return page.number;
    }

    @Override
    public boolean clickMenuButton(Player player, int button) {
        // Page changes are refused while a stack is on the cursor, and broadcastFullState then
        // resends every slot for the new page.
        if (button < 0 || button > 1 || !stillValid(player) || !getCarried().isEmpty()) return false;
        page.number = button;
        broadcastFullState();
        return true;
    }

    @Override
    public boolean stillValid(Player player) {
        return player.isAlive() && page.stillValid(player);
    }

    @Override
    public void clicked(int slot, int button, ContainerInput input, Player player) {
        if (!stillValid(player)) return;
        if (!anchor.isEmpty()) {
            // Clicks on the slot holding the anchor instance, or number-key swaps of it, are
            // ignored by identity.
            if (slot >= 0 && slot < slots.size() && slots.get(slot).getItem() == anchor) return;
            if (input == ContainerInput.SWAP && button >= 0 && button < player.getInventory().getContainerSize() && player.getInventory().getItem(button) == anchor) return;
        }
        super.clicked(slot, button, input, player);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        if (index < 0 || index >= 54 || !stillValid(player)) return ItemStack.EMPTY;
        Slot slot = slots.get(index);
        ItemStack source = slot.getItem();
        if (source.isEmpty()) return ItemStack.EMPTY;
        ItemStack result = source.copy();
        // The targets are the player slots that ChestMenu adds after the 54 grave slots.
        if (!SanctuaryInventoryTransfer.move(source, slots.subList(54, slots.size()))) return ItemStack.EMPTY;
        if (source.isEmpty()) slot.set(ItemStack.EMPTY); else slot.setChanged();
        return result;
    }

    private static final class Page implements Container {
        final Container source;
        final BooleanSupplier valid;
        /**
         * A client view's first 54 source entries already hold the synced page, so no offset
         * applies there.
         */
        final boolean client;
        int number;

        Page(Container source, BooleanSupplier valid, boolean client) {
            this.source = source;
            this.valid = valid;
            this.client = client;
        }

        int at(int index) {
            // Example: on the server, page 1 slot 5 reads source index 59.
            return index + (client ? 0 : number * 54);
        }

        @Override
        public int getContainerSize() {
            return 54;
        }

        @Override
        public boolean isEmpty() {
            // isEmpty and clearContent cover only the current page.
            for (int index = 0; index < 54; index++) if (!getItem(index).isEmpty()) return false;
            return true;
        }

        @Override
        public ItemStack getItem(int index) {
            return source.getItem(at(index));
        }

        @Override
        public ItemStack removeItem(int index, int count) {
            return source.removeItem(at(index), count);
        }

        @Override
        public ItemStack removeItemNoUpdate(int index) {
            return source.removeItemNoUpdate(at(index));
        }

        @Override
        public void setItem(int index, ItemStack stack) {
            source.setItem(at(index), stack);
        }

        @Override
        public void setChanged() {
            // Forwarding here triggers GraveContainer's save when the source is one.
            source.setChanged();
        }

        @Override
        public boolean stillValid(Player player) {
            return valid.getAsBoolean();
        }

        @Override
        public boolean canPlaceItem(int index, ItemStack stack) {
            return false;
        }

        @Override
        public void clearContent() {
            for (int index = 0; index < 54; index++) source.setItem(at(index), ItemStack.EMPTY);
        }
    }
}

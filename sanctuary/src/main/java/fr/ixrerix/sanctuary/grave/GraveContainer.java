/*
 * Holds a grave's 108 stacks, loaded from an item-contents component, and sends a fresh snapshot
 * of every slot to the save callback each time it is marked changed. Items can be taken out but
 * never placed in.
 */
package fr.ixrerix.sanctuary.grave;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;

public final class GraveContainer extends SimpleContainer {
    public static final int SIZE = 108;
    private final BooleanSupplier valid;
    private final Consumer<ItemContainerContents> save;

    public GraveContainer(ItemContainerContents contents, BooleanSupplier valid, Consumer<ItemContainerContents> save) {
        super(SIZE);
        this.valid = valid;
        this.save = save;
        contents.copyInto(getItems());
    }

    public boolean valid() {
        return valid.getAsBoolean();
    }

    @Override
    public void setChanged() {
        super.setChanged();
        save.accept(ItemContainerContents.fromItems(getItems()));
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack stack = super.removeItemNoUpdate(slot);
        // The base removal clears the slot without marking a change, so this call is what gets the
        // removal saved.
        setChanged();
        return stack;
    }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        return false;
    }
}

/*
 * Holds one player's 18 overflow slots and the selected Sanctuary hotbar row, and saves them with
 * the player's data. read clears the container and decodes a schema-1 record of exactly 18 stacks.
 * If decoding fails, the raw compound is kept as unreadable: that locks every slot, and write
 * stores it back unchanged. write skips both keys for an inactive player whose row is 0 and whose
 * slots are empty.
 */
package fr.ixrerix.sanctuary.inventory;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import fr.ixrerix.sanctuary.SanctuaryMod;

import java.util.List;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public final class SanctuaryOverflowContainer extends SimpleContainer {
    private static final String KEY = "sanctuary:inventory";
    private record Saved(int schema, List<ItemStack> items) {}
    /**
     * intRange(1, 1) accepts only schema 1. The list must hold exactly 18 entries, so any other
     * length fails to decode.
     */
    private static final Codec<Saved> CODEC = RecordCodecBuilder.create(i ->
        i.group(
            Codec.intRange(1, 1).fieldOf("schema").forGetter(Saved::schema),
            ItemStack.OPTIONAL_CODEC.listOf(SanctuaryInventoryCapacity.EXTRA_SLOTS,
                    SanctuaryInventoryCapacity.EXTRA_SLOTS)
                .fieldOf("items").forGetter(Saved::items)
        ).apply(i, Saved::new));
    private final Player owner;
    private CompoundTag unreadable;
    private int hotbarRow;
    public SanctuaryOverflowContainer(Player owner) {
        super(SanctuaryInventoryCapacity.EXTRA_SLOTS); this.owner = owner;
    }
    public Player owner() { return owner; }
    public int hotbarRow() { return hotbarRow; }
    public boolean readable() { return unreadable == null; }
    public void hotbarRow(int row) {
        if (row < 0 || row >= SanctuaryInventoryCapacity.MAX_ROW_COUNT)
            throw new IllegalArgumentException(
                "Invalid Sanctuary hotbar row");
        hotbarRow = row;
    }
    /**
     * With 6 rows unlocked, slots 0 to 17 are open; with 5 rows, slots 0 to 8; with 4 or fewer,
     * the bound is 0 or negative and no slot is open.
     */
    public boolean isUnlocked(int slot) {
        return unreadable == null
            && SanctuaryInventoryCapacity.active(owner)
            && slot >= 0 && slot < (SanctuaryInventoryCapacity
                .unlockedRows(owner)
                - SanctuaryInventoryCapacity.VANILLA_ROW_COUNT)
                * SanctuaryInventoryCapacity.ROW_SIZE;
    }
    @Override public boolean stillValid(Player player) {
        return owner == player;
    }
    /**
     * Changes are reported through the owner's inventory rather than tracked separately.
     */
    @Override public void setChanged() { owner.getInventory().setChanged(); }

    public void read(ValueInput input) {
        clearContent();
        unreadable = null;
        // The setter throws for a saved row outside 0 to 5, so a bad row aborts read with an
        // exception.
        hotbarRow(input.getIntOr("sanctuary:hotbar_row", 0));
        // Without the key, the container stays empty and readable.
        if (input.child(KEY).isEmpty()) return;
        Optional<Saved> saved = input.read(KEY, CODEC);
        if (saved.isEmpty()) {
            // If the data is not even a compound tag, read throws.
            unreadable = input.read(KEY, CompoundTag.CODEC)
                .orElseThrow(() -> new IllegalStateException(
                    "Invalid Sanctuary inventory"));
            SanctuaryMod.LOGGER.error(
                "Unreadable Sanctuary inventory for {}; original data retained",
                owner.getUUID());
            return;
        }
        for (int i = 0; i < SanctuaryInventoryCapacity.EXTRA_SLOTS; i++)
            getItems().set(i, saved.get().items().get(i));
    }
    public void write(ValueOutput output) {
        if (hotbarRow != 0
            || SanctuaryInventoryCapacity.active(owner))
            output.putInt("sanctuary:hotbar_row", hotbarRow);
        // While unreadable, the retained tag is written in place of the slot contents.
        if (unreadable != null) output.store(KEY, CompoundTag.CODEC, unreadable);
        else if (!isEmpty() || SanctuaryInventoryCapacity.active(owner)) {
            output.store(KEY, CODEC, new Saved(1,
                List.copyOf(getItems())));
        }
    }
    public void copyFrom(SanctuaryOverflowContainer other) {
        hotbarRow = other.hotbarRow;
        // The tag is copied, so the two containers do not share one mutable compound.
        unreadable = other.unreadable == null ? null : other.unreadable.copy();
        for (int i = 0; i < SanctuaryInventoryCapacity.EXTRA_SLOTS; i++)
            getItems().set(i, other.getItem(i).copy());
    }
}

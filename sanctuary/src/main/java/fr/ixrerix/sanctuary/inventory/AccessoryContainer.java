/*
 * Holds a player's three accessory slots and a separate head-block tag, and saves both with the
 * player. Every slot write is checked by accepts. Saved accessories that fail to decode are kept
 * verbatim as unreadable, which blocks setItem and is written back unchanged. Head-slot changes
 * first call HeadBlockService.release, and setChanged marks the owner's inventory dirty and
 * publishes through AccessoryService.
 */
package fr.ixrerix.sanctuary.inventory;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import fr.ixrerix.sanctuary.SanctuaryMod;
import fr.ixrerix.sanctuary.cosmetics.AccessoryService;
import fr.ixrerix.sanctuary.cosmetics.HeadBlockService;

import java.util.List;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public final class AccessoryContainer extends SimpleContainer {
    public static final int FAMILIAR = 0;
    public static final int CAPE = 1;
    public static final int HEAD = 2;
    public static final int SIZE = 3;

    private static final String KEY = "sanctuary:accessories";

    private record Saved(int schema, List<ItemStack> items) {
    }

    /**
     * The schema must be exactly 1 and the list must hold exactly SIZE stacks; empty stacks are
     * allowed in it.
     */
    private static final Codec<Saved> RAW =
            RecordCodecBuilder.create(instance -> instance.group(
                    Codec.intRange(1, 1).fieldOf("schema").forGetter(Saved::schema),
                    ItemStack.OPTIONAL_CODEC.listOf(SIZE, SIZE).fieldOf("items").forGetter(Saved::items)
            ).apply(instance, Saved::new));

    /**
     * Runs accepts on every slot, so for example two capes stacked in CAPE fail decoding and read
     * falls back to keeping the raw tag.
     */
    private static final Codec<Saved> CODEC = RAW.validate(saved -> {
        for (int slot = 0; slot < SIZE; slot++) {
            if (!accepts(slot, saved.items().get(slot))) {
                return DataResult.error(() -> "Invalid accessory equipment");
            }
        }
        return DataResult.success(saved);
    });

    private final Player owner;
    /**
     * Raw saved tag kept when decoding failed; while non-null, readable() is false and setItem
     * throws.
     */
    private CompoundTag unreadable;
    private CompoundTag headBlockData;

    public boolean hasHeadBlockData() {
        return this.headBlockData != null;
    }

    /**
     * One-shot hand-off: returns the retained tag and clears it, so a second call returns null.
     */
    public CompoundTag takeHeadBlockData() {
        CompoundTag result = this.headBlockData;
        this.headBlockData = null;
        return result;
    }

    public void retainHeadBlockData(CompoundTag data) {
        this.headBlockData = data;
    }

    /**
     * expected is compared by identity, so it must be the very stack now in HEAD. The write goes
     * straight to the backing list, skipping setItem, so no release and no readable check happen.
     */
    public void replaceHeadState(ItemStack expected, ItemStack replacement) {
        if (getItem(HEAD) != expected || !accepts(HEAD, replacement)) {
            throw new IllegalStateException("Stale head block transformation");
        }

        getItems().set(HEAD, replacement);
        setChanged();
    }

    public AccessoryContainer(Player owner) {
        super(SIZE);
        this.owner = owner;
    }

    public Player owner() {
        return this.owner;
    }

    public boolean readable() {
        return this.unreadable == null;
    }

    /**
     * Out-of-range slots are refused and an empty stack fits any valid slot. Otherwise the count
     * must be 1: HEAD takes any item, FAMILIAR a spawn egg and CAPE only the ZERO_CAPE item.
     */
    public static boolean accepts(int slot, ItemStack stack) {
        if (slot < 0 || slot >= SIZE) {
            return false;
        }

        if (stack.isEmpty()) {
            return true;
        }

        return stack.getCount() == 1
                && (slot == HEAD
                || slot == FAMILIAR && stack.getItem() instanceof SpawnEggItem
                || slot == CAPE && stack.is(AccessoryService.ZERO_CAPE));
    }

    @Override
    public int getMaxStackSize() {
        return 1;
    }

    @Override
    public boolean stillValid(Player player) {
        return this.owner == player;
    }

    /**
     * Invalid writes throw instead of being ignored. The head is released only when a different
     * stack instance replaces the current one.
     */
    @Override
    public void setItem(int slot, ItemStack stack) {
        if (!readable() || !accepts(slot, stack)) {
            throw new IllegalArgumentException("Invalid accessory slot write");
        }

        if (slot == HEAD && getItem(slot) != stack) {
            HeadBlockService.release(this.owner);
        }

        super.setItem(slot, stack);
    }

    @Override
    public ItemStack removeItem(int slot, int count) {
        // Zero-count removals leave the head untouched.
        if (slot == HEAD && count > 0) {
            HeadBlockService.release(this.owner);
        }
        return super.removeItem(slot, count);
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        if (slot == HEAD) {
            HeadBlockService.release(this.owner);
        }
        return super.removeItemNoUpdate(slot);
    }

    @Override
    public void clearContent() {
        HeadBlockService.release(this.owner);
        super.clearContent();
    }

    /**
     * Does not call the superclass; instead it marks the owner's inventory changed and publishes
     * the accessories.
     */
    @Override
    public void setChanged() {
        this.owner.getInventory().setChanged();
        AccessoryService.publish(this.owner);
    }

    /**
     * Slots are emptied first, so a missing key leaves an empty container rather than stale items.
     */
    public void read(ValueInput input) {
        for (int slot = 0; slot < SIZE; slot++) {
            getItems().set(slot, ItemStack.EMPTY);
        }

        this.unreadable = null;
        // Read before the key check so the head-block tag loads even when no accessories were
        // saved.
        this.headBlockData = input.read("sanctuary:head_block", CompoundTag.CODEC).orElse(null);
        if (input.child(KEY).isEmpty()) {
            return;
        }

        Optional<Saved> saved = input.read(KEY, CODEC);
        if (saved.isEmpty()) {
            // If the value is not even a compound tag, loading fails with an exception.
            this.unreadable = input.read(KEY, CompoundTag.CODEC)
                    .orElseThrow(() -> new IllegalStateException("Invalid accessory data"));
            SanctuaryMod.LOGGER.error("Unreadable accessories for {}; original data retained", this.owner.getUUID());
            return;
        }

        for (int slot = 0; slot < SIZE; slot++) {
            // Filled through the backing list so setItem's checks and head release are skipped.
            getItems().set(slot, saved.get().items().get(slot));
        }
    }

    public void write(ValueOutput output) {
        // A live head-block state from HeadBlockService takes priority over the retained tag.
        CompoundTag active = HeadBlockService.save(this.owner);
        CompoundTag data = active == null ? this.headBlockData : active;
        if (data != null) {
            output.store("sanctuary:head_block", CompoundTag.CODEC, data);
        }

        if (this.unreadable != null) {
            output.store(KEY, CompoundTag.CODEC, this.unreadable);
        } else if (!isEmpty() || SanctuaryInventoryCapacity.active(this.owner)) {
            output.store(KEY, CODEC, new Saved(1, List.copyOf(getItems())));
        }
    }

    /**
     * Deep-copies the tags and stacks through the backing list, so neither setChanged nor
     * publishing runs.
     */
    public void copyFrom(AccessoryContainer other) {
        CompoundTag active = HeadBlockService.save(other.owner);
        CompoundTag data = active == null ? other.headBlockData : active;
        this.headBlockData = data == null ? null : data.copy();
        this.unreadable = other.unreadable == null ? null : other.unreadable.copy();
        for (int slot = 0; slot < SIZE; slot++) {
            getItems().set(slot, other.getItem(slot).copy());
        }
    }
}

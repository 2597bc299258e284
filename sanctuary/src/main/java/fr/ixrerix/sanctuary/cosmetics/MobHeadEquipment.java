/*
 * Holds the head item a mob wears, with its saved block data, and reads and writes both under one
 * key in the mob's save data. read resets all state, then either accepts a schema 1 record holding
 * exactly one item or keeps the raw tag as unreadable. write returns that raw tag untouched,
 * writes nothing for an empty head, or writes schema, item and block data, preferring live block
 * data from HeadBlockService over the copy from the last read.
 */
package fr.ixrerix.sanctuary.cosmetics;

import fr.ixrerix.sanctuary.SanctuaryMod;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public final class MobHeadEquipment {
    public static final String KEY = "sanctuary:mob_head";
    final Mob owner;
    ItemStack stack = ItemStack.EMPTY;
    /**
     * Block data from the last read, written back when HeadBlockService has no live data.
     */
    CompoundTag saved;
    /**
     * Non-null marks a record that could not be parsed; readable reports this.
     */
    CompoundTag unreadable;

    public MobHeadEquipment(Mob owner) {
        this.owner = owner;
    }

    public boolean readable() {
        return unreadable == null;
    }

    public void read(ValueInput input) {
        // Resetting first keeps a second read from leaving data from the earlier one.
        stack = ItemStack.EMPTY;
        unreadable = null;
        saved = null;
        var raw = input.read(KEY, CompoundTag.CODEC).orElse(null);
        if (raw == null) {
            return;
        }
        var data = TagValueInput.create(ProblemReporter.DISCARDING, owner.level().registryAccess(), raw);
        var item = data.read("item", ItemStack.CODEC).orElse(ItemStack.EMPTY);
        // Accepted only with schema 1 and a single-item stack; anything else is kept raw.
        if (raw.getIntOr("schema", 0) != 1 || item.isEmpty() || item.getCount() != 1) {
            // Keep the raw tag so it is written back unchanged
            unreadable = raw;
            SanctuaryMod.LOGGER.error("Unreadable mob head preserved for {}", owner.getUUID());
            return;
        }
        stack = item;
        saved = raw.getCompound("block").orElse(null);
    }

    public void write(ValueOutput output) {
        if (unreadable != null) {
            output.store(KEY, CompoundTag.CODEC, unreadable);
            return;
        }
        if (stack.isEmpty()) {
            return;
        }
        var live = HeadBlockService.save(owner);
        // Live block data wins; the stored tag is the fallback.
        var block = live == null ? saved : live;
        var data = output.child(KEY);
        data.putInt("schema", 1);
        data.store("item", ItemStack.CODEC, stack);
        if (block != null) {
            data.store("block", CompoundTag.CODEC, block);
        }
    }
}

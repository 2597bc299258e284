/*
 * Tags item stacks with a familiar UUID stored in the stack's custom data under KEY, as a compound
 * holding schema 1 and the UUID as a string.
 */
package fr.ixrerix.sanctuary.familiar;

import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public final class FamiliarIdentity {
    public static final String KEY = "sanctuary:familiar_identity";

    private FamiliarIdentity() {
    }

    public static boolean present(ItemStack stack) {
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().contains(KEY);
    }

    public static UUID get(ItemStack stack) {
        CompoundTag custom = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        // Returns null unless the entry has exactly that shape: schema int 1, a string uuid, and
        // no other keys.
        if (!(custom.get(KEY) instanceof CompoundTag tag)
                || !(tag.get("schema") instanceof IntTag schema) || schema.intValue() != 1
                || !(tag.get("uuid") instanceof StringTag id) || tag.size() != 2)
            return null;
        try {
            // A string that isn't a valid UUID also yields null.
            return UUID.fromString(id.value());
        } catch (IllegalArgumentException invalid) {
            return null;
        }
    }

    public static ItemStack assign(ItemStack stack, UUID uuid) {
        // present checks only the key, so even a malformed entry that get rejects blocks
        // reassignment. A tagged copy is returned and the input stack is left as it was.
        if (present(stack))
            throw new IllegalArgumentException("Existing familiar identity must be preserved");
        ItemStack result = stack.copy();
        CompoundTag identity = new CompoundTag();
        identity.putInt("schema", 1);
        identity.putString("uuid", uuid.toString());
        CustomData.update(DataComponents.CUSTOM_DATA, result, (CompoundTag custom) -> custom.put(KEY, identity));
        return result;
    }

}

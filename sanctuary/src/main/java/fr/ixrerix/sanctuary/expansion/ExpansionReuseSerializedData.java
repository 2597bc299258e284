/*
 * Declares setters for reuse NBT data and its serialized reuse marker.
 */
package fr.ixrerix.sanctuary.expansion;

import net.minecraft.nbt.CompoundTag;

public interface ExpansionReuseSerializedData {
    void sanctuary$originalReuseNbt(CompoundTag reuseNbt);
    void sanctuary$serializedReuseMarker(String marker);
}

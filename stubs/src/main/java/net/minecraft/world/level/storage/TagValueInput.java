// Stand-in for Minecraft's TagValueInput: only what Sanctuary calls.
package net.minecraft.world.level.storage;

public class TagValueInput {
    /**
     * Ignores the tag; the result reads no values.
     */
    public static ValueInput create(net.minecraft.util.ProblemReporter reporter, net.minecraft.core.HolderLookup.Provider registries, net.minecraft.nbt.CompoundTag tag) { return new ValueInput(); }
}

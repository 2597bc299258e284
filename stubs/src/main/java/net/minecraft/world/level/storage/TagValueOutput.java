// Stand-in for Minecraft's TagValueOutput: only what Sanctuary calls.
package net.minecraft.world.level.storage;

public class TagValueOutput extends ValueOutput {
    private final net.minecraft.nbt.CompoundTag output = new net.minecraft.nbt.CompoundTag();

    public static TagValueOutput createWithContext(net.minecraft.util.ProblemReporter reporter, net.minecraft.core.HolderLookup.Provider registries) {
        return new TagValueOutput();
    }

    /**
     * Always empty, since nothing written here is kept.
     */
    public net.minecraft.nbt.CompoundTag buildResult() {
        return output;
    }
}

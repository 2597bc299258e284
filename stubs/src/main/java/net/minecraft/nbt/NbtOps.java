// Stand-in for Minecraft's NbtOps: names the NBT form for codecs (which encode nothing here).
package net.minecraft.nbt;

import com.mojang.serialization.DynamicOps;

public class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    protected NbtOps() {
    }

    @Override
    public Tag empty() {
        return new CompoundTag();
    }
}

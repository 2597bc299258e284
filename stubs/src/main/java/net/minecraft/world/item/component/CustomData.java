// Stand-in for Minecraft's CustomData: only what Sanctuary calls.
package net.minecraft.world.item.component;

public final class CustomData {
    public static final CustomData EMPTY = new CustomData(new net.minecraft.nbt.CompoundTag());
    private final net.minecraft.nbt.CompoundTag tag;

    private CustomData(net.minecraft.nbt.CompoundTag tag) { this.tag = tag; }
    public static CustomData of(net.minecraft.nbt.CompoundTag tag) { return new CustomData(tag.copy()); }
    public net.minecraft.nbt.CompoundTag copyTag() { return tag.copy(); }
    public static void update(net.minecraft.core.component.DataComponentType<CustomData> type, net.minecraft.world.item.ItemStack stack, java.util.function.Consumer<net.minecraft.nbt.CompoundTag> change) {
        net.minecraft.nbt.CompoundTag copy = stack.getOrDefault(type, EMPTY).copyTag();
        change.accept(copy);
        stack.set(type, copy.size() == 0 ? null : new CustomData(copy));
    }
    @Override public boolean equals(Object o) { return o instanceof CustomData other && tag.equals(other.tag); }
    @Override public int hashCode() { return tag.hashCode(); }
}

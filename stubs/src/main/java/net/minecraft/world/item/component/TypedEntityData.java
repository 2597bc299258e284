// Stand-in for Minecraft's TypedEntityData: only what Sanctuary calls.
package net.minecraft.world.item.component;

/**
 * loadInto does nothing in this stub, while Minecraft loads the stored tag into the target.
 */
public final class TypedEntityData<T> {
    private final T type;
    private final net.minecraft.nbt.CompoundTag tag;

    private TypedEntityData(T type, net.minecraft.nbt.CompoundTag tag) {
        this.type = type;
        this.tag = tag;
    }

    public static <T> TypedEntityData<T> of(T type, net.minecraft.nbt.CompoundTag tag) {
        return new TypedEntityData<>(type, tag.copy());
    }

    public T type() {
        return type;
    }

    public net.minecraft.nbt.CompoundTag getUnsafe() {
        return tag;
    }

    public void loadInto(net.minecraft.world.entity.Entity entity) {
    }

    public void loadInto(net.minecraft.world.level.block.entity.BlockEntity entity, net.minecraft.core.HolderLookup.Provider registries) {
    }
}

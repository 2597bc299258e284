// Stand-in for Minecraft's TypedEntityData: only what Sanctuary calls.
package net.minecraft.world.item.component;

public class TypedEntityData<T> {
}

// Stand-in for Minecraft's DataComponentType: only what Sanctuary calls.
package net.minecraft.core.component;

public class DataComponentType<T> {
}

// Stand-in for Minecraft's DataComponentMap: only what Sanctuary calls.
package net.minecraft.core.component;

public class DataComponentMap {
}

// Stand-in for Minecraft's DataComponents: only what Sanctuary calls.
package net.minecraft.core.component;

public class DataComponents {
}

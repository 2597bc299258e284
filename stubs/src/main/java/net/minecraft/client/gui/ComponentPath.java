// Stand-in for Minecraft's ComponentPath: only what Sanctuary calls.
package net.minecraft.client.gui;

public interface ComponentPath {
}

// Stand-in for Minecraft's CycleButton: only what Sanctuary calls.
package net.minecraft.client.gui.components;

public class CycleButton<T> {
}

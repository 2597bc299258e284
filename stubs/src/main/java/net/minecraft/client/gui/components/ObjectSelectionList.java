// Stand-in for Minecraft's ObjectSelectionList: only what Sanctuary calls.
package net.minecraft.client.gui.components;

public class ObjectSelectionList<T> {
}

// Stand-in for Minecraft's EditBox: only what Sanctuary calls.
package net.minecraft.client.gui.components;

public class EditBox {
}

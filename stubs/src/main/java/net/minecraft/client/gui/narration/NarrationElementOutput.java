// Stand-in for Minecraft's NarrationElementOutput: only what Sanctuary calls.
package net.minecraft.client.gui.narration;

public class NarrationElementOutput {
}

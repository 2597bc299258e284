// Stand-in for Minecraft's NarratedElementType: only what Sanctuary calls.
package net.minecraft.client.gui.narration;

public class NarratedElementType {
}

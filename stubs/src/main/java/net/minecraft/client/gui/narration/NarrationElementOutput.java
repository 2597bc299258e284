// Stand-in for Minecraft's NarrationElementOutput: only what Sanctuary calls.
package net.minecraft.client.gui.narration;

import net.minecraft.network.chat.Component;

public interface NarrationElementOutput {
    default void add(NarratedElementType type, Component text) { }
}

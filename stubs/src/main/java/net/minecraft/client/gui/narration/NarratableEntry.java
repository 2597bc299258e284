// Stand-in for the host's NarratableEntry: only what Sanctuary calls.
package net.minecraft.client.gui.narration;

public interface NarratableEntry {
}

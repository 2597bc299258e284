// Stand-in for the host's DebugScreenEntryList: only what Sanctuary calls.
package net.minecraft.client.gui.components.debug;

public class DebugScreenEntryList {
    /**
     * Always false in this stub, whatever the entry.
     */
    public boolean isCurrentlyEnabled(Object entry) { return false; }
}

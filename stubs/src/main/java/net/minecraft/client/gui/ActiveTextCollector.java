// Stand-in for the host's ActiveTextCollector: only what Sanctuary calls.
package net.minecraft.client.gui;

public interface ActiveTextCollector {
}

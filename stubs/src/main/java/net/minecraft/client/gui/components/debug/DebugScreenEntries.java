// Stand-in for Minecraft's DebugScreenEntries: only what Sanctuary calls.
package net.minecraft.client.gui.components.debug;

public class DebugScreenEntries {
    public static final net.minecraft.resources.Identifier VISUALIZE_CHUNKS_ON_SERVER = net.minecraft.resources.Identifier.withDefaultNamespace("visualize_chunks_on_server");
}

// Stand-in for Minecraft's GenerationChunkHolder: only what Sanctuary calls.
package net.minecraft.server.level;

public class GenerationChunkHolder {
}

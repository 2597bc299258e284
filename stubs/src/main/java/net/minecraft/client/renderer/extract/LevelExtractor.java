// Stand-in for Minecraft's LevelExtractor: only what Sanctuary calls.
package net.minecraft.client.renderer.extract;

public class LevelExtractor {
}

// Stand-in for Minecraft's LightEngine: only what Sanctuary calls.
package net.minecraft.world.level.lighting;

public class LightEngine {
}

// Stand-in for Minecraft's WaterFogEnvironment: only what Sanctuary calls.
package net.minecraft.client.renderer.fog.environment;

public class WaterFogEnvironment {
}

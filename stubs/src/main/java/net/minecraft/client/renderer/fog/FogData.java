// Stand-in for Minecraft's FogData: only what Sanctuary calls.
package net.minecraft.client.renderer.fog;

public class FogData {
}

// Stand-in for Minecraft's OitStage: only what Sanctuary calls.
package net.minecraft.client.renderer.oit;

public class OitStage {
}

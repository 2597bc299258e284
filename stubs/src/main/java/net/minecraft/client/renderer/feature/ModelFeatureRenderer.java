// Stand-in for Minecraft's ModelFeatureRenderer: only what Sanctuary calls.
package net.minecraft.client.renderer.feature;

public class ModelFeatureRenderer {
}

// Stand-in for Minecraft's BakedQuad: only what Sanctuary calls.
package net.minecraft.client.resources.model.geometry;

public class BakedQuad {
}

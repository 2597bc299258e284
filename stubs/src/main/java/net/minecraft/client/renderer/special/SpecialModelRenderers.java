// Stand-in for Minecraft's SpecialModelRenderers: only what Sanctuary calls.
package net.minecraft.client.renderer.special;

public class SpecialModelRenderers {
}

// Stand-in for Minecraft's SpecialModelRenderer: only what Sanctuary calls.
package net.minecraft.client.renderer.special;

public interface SpecialModelRenderer<T> {
}

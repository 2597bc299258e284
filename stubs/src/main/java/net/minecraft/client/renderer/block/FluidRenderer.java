// Stand-in for Minecraft's FluidRenderer: only what Sanctuary calls.
package net.minecraft.client.renderer.block;

public class FluidRenderer {
    public interface Output {
    }
}

// Stand-in for Minecraft's RabbitRenderState: only what Sanctuary calls.
package net.minecraft.client.renderer.entity.state;

public class RabbitRenderState {
}

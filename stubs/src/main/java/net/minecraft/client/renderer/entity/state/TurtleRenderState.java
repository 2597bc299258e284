// Stand-in for Minecraft's TurtleRenderState: only what Sanctuary calls.
package net.minecraft.client.renderer.entity.state;

public class TurtleRenderState extends LivingEntityRenderState {
    public boolean isOnLand;
}

// Stand-in for Minecraft's LightEngine: only what Sanctuary calls.
package net.minecraft.world.level.lighting;

public class LightEngine {
    public static int getLightDampeningInto(net.minecraft.world.level.block.state.BlockState from, net.minecraft.world.level.block.state.BlockState to, net.minecraft.core.Direction direction, int dampening) { return dampening; }
}
